/*
 * Drives language/completion against Vue, nml, HTML, CSS and JavaScript files in a temporary
 * project, with cursor positions marked by '|'. setUp swaps the static appDataDir and
 * reinitialises the Vue tag provider. It also writes a package.json with two dependencies, one of
 * them installed under node_modules, and a component under components/. tearDown restores the
 * directory and runs init again, so a tag set loaded from a test plugin folder does not carry over
 * to later tests. Each check collects only the proposal names.
 */
package com.prirovio.language;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirovio.language.html.VueTagProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTML, Vue and CSS completion through the server's language/completion. */
class HTMLCompletionTest {
	@TempDir
	Path fDir;
	private String fSavedAppData;

	private static final String VUE = "<template><view :class=\"|\"><my-button @click=\"|\"></my-button>"
			+ "<text v-for=\"(row, i) in list\">{{ | }}</text></view></template>\n"
			+ "<script>\nimport MyButton from '@/components/my-button.vue'\nexport default {\n"
			+ "components: { MyButton },\nprops: ['title'],\ndata() { return { list: [], count: 0 } },\n"
			+ "computed: { total() { return 1 } },\nmethods: { save() {} }\n}\n</script>\n"
			+ "<style>\n.card { col| }\n</style>";

	@BeforeEach
	void setUp() throws Exception {
		fSavedAppData = LanguageServer.appDataDir;
		LanguageServer.appDataDir = fDir.resolve("appdata").toString();
		VueTagProvider.init();
		write("package.json", "{\"dependencies\": {\"element-ui\": \"2\", \"left-pad\": \"1\"}}");
		write("node_modules/left-pad/package.json", "{\"name\": \"left-pad\"}");
		write("components/my-card/my-card.vue", "<template><view/></template>");
	}

	@AfterEach
	void tearDown() {
		LanguageServer.appDataDir = fSavedAppData;
		VueTagProvider.init();
	}

	private void write(String file, String text) throws Exception {
		Path path = fDir.resolve(file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
	}

	/** The names proposed at the n-th '|' of the text (the others removed). */
	private List<String> complete(String file, String scope, String nature, String text, int n) throws Exception {
		// Finds the n-th '|' and then subtracts n, because the n earlier markers are removed from
		// the written text: for markers at 24, 47 and 80 with n = 2, the offset is 80 - 2 = 78.
		int offset = -1;
		for (int i = 0; i <= n; i++) {
			offset = text.indexOf('|', offset + 1);
		}
		offset -= n;
		// All the markers are removed from the written file, not only the n-th one; the request
		// names the file but carries no text.
		write(file, text.replace("|", ""));
		JsonObject params = new JsonObject();
		params.addProperty("project", fDir.toString());
		JsonArray natures = new JsonArray();
		natures.add(nature);
		params.add("natures", natures);
		params.addProperty("file", fDir.resolve(file).toString());
		params.addProperty("scope", scope);
		params.addProperty("offset", offset);
		JsonObject request = new JsonObject();
		request.addProperty("id", 1);
		request.addProperty("method", "language/completion");
		request.add("params", params);
		JsonObject answer = LanguageServer.handle(request.toString());
		assertNull(answer.get("error"), String.valueOf(answer.get("error")));
		List<String> names = new ArrayList<>();
		for (JsonElement c : answer.getAsJsonArray("result")) {
			names.add(c.getAsJsonObject().get("name").getAsString());
		}
		return names;
	}

	@Test
	void tagNames() throws Exception {
		// The inserted marker at my-button comes after the :class marker, so it is asked for with
		// n = 1; the expected names include library tags, the slot-scope attribute, the component
		// folder's my-card and the imported my-button.
		List<String> names = complete("pages/a.vue", "source.vue.html", "UniApp", VUE.replace("<my-button", "<|my-button"), 1);
		assertTrue(names.containsAll(List.of("view", "el-button", "slot-scope", "my-card", "my-button")), names.toString());
		names = complete("pages/b.nml", "source.nml", "UniApp", "<import name=\"foo-bar\" src=\"./x\"></import>\n<div><|</div>", 0);
		assertTrue(names.containsAll(List.of("foo-bar", "div")), names.toString());
		// an unknown dependency without vetur adds no tags; no Vue instance, no page components
		write("package.json", "{\"dependencies\": {\"left-pad\": \"1\"}}");
		names = complete("pages/c.vue", "source.vue.html", "UniApp", "<template><|</template>", 0);
		assertFalse(names.contains("el-button") || names.contains("my-button"), names.toString());
		// a known library whose built-in tags did not load adds none
		write("package.json", "{\"dependencies\": {\"element-ui\": \"2\"}}");
		// init runs while ls.plugin points at a folder whose data/vue directory is empty, and the
		// property is cleared right after so later inits do not see it.
		Files.createDirectories(fDir.resolve("plugin/ls/data/vue"));
		System.setProperty("ls.plugin", fDir.resolve("plugin").toString());
		try {
			VueTagProvider.init();
		} finally {
			System.clearProperty("ls.plugin");
		}
		names = complete("pages/c.vue", "source.vue.html", "UniApp", "<template><|</template>", 0);
		assertTrue(names.contains("view") && !names.contains("el-button"), names.toString());
	}

	@Test
	void attributeNamesAndValues() throws Exception {
		// There are three cursors: 0 for el-button attribute names, 1 for the values of size, and
		// 2 for class values taken from the style block's .big rule.
		String page = "<template><el-button |></el-button><el-button size=\"|\" class=\"|\"/></template><style>.big {}</style>";
		List<String> names = complete("pages/a.vue", "source.vue.html", "UniApp", page, 0);
		assertTrue(names.containsAll(List.of("size", "@click", "class", "onclick")), names.toString());
		// Comparing whole lists checks both the exact values and their order.
		assertEquals(List.of("medium", "small", "mini"), complete("pages/a.vue", "source.vue.html", "UniApp", page, 1));
		assertTrue(complete("pages/a.vue", "source.vue.html", "UniApp", page, 2).contains("big"));
	}

	@Test
	void vueExpressions() throws Exception {
		// Cursors 0 to 2 are the :class, @click and mustache positions; data, methods, computed
		// and props are expected at each, but the v-for names row and i only at 2.
		for (int n = 0; n < 3; n++) {
			List<String> names = complete("pages/a.vue", "source.vue.html", "UniApp", VUE, n);
			assertTrue(names.containsAll(List.of("save", "list", "count", "total", "title")), n + " " + names);
			assertEquals(n == 2, names.contains("row") && names.contains("i"), n + " " + names);
		}
		String html = "<div id=\"app\" v-if=\"|\"></div><script>new Vue({ data: { shown: true } })</script>";
		// Before the project adds vue.2.x, the data of an HTML page's new Vue call is not
		// proposed; the addLibraries request below changes that.
		assertFalse(complete("index.html", "text.html.basic", "Web", html, 0).contains("shown"));
		// Backslashes in the path are doubled so the hand-built JSON string stays valid on
		// Windows.
		LanguageServer.handle("{\"id\":2,\"method\":\"project/addLibraries\",\"params\":{\"project\":\""
				+ fDir.toString().replace("\\", "\\\\") + "\",\"libraries\":[\"vue.2.x\"]}}");
		assertTrue(complete("index.html", "text.html.basic", "Web", html, 0).contains("shown"));
		// a page without a Vue instance still completes the expression
		assertTrue(complete("index.html", "text.html.basic", "Web", "<p v-if=\"|\"></p>", 0).contains("window"));
	}

	@Test
	void css() throws Exception {
		assertTrue(complete("pages/a.vue", "source.vue.html", "UniApp", VUE, 3).contains("color"));
		assertTrue(complete("a.css", "source.css", "Web", ".a { display: |; }", 0).contains("flex"));
		// A bare word in a CSS file is completed as a selector, so HTML tag names such as div are
		// expected.
		assertTrue(complete("a.css", "source.css", "Web", "di|", 0).contains("div"));
		// strings typed HTMLString and CSSStyleString in JS
		String js = "var e = document.getElementById('a'); e.innerHTML = '<di|'; e.style.cssText = 'color: red; dis|';";
		assertTrue(complete("a.js", "source.js", "Web", js, 0).contains("div"));
		assertTrue(complete("a.js", "source.js", "Web", js, 1).contains("display"));
	}
}
