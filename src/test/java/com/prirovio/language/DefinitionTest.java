/*
 * Runs the server's language/definition request on HTML, Vue and JavaScript files written into a
 * temporary project. Each case sends the file path, a scope derived from the extension and an
 * offset inside a marker substring. It then checks the file name and target offset of the returned
 * definitions. The static appDataDir is swapped for the test and restored in finally, so later
 * tests see the old value.
 */
package com.prirovio.language;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;

import java.nio.file.*;
import java.util.regex.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** language/definition on each route, in an HTML page and a Vue page of one project. */
class DefinitionTest {
	@TempDir
	Path fDir;

	/**
	 * The page has an id, two classes and an onclick handler whose targets are in its script and
	 * style blocks, plus a call to helper, which exists only in util.js.
	 */
	static final String HTML = "<div id=\"main\" class=\"card big\" onclick=\"save()\"></div>\n\n<script>\n"
			+ "function save(a) { return a + helper() }\n</script>\n<style>\n#main { }\n.card { }\n</style>";
	static final String VUE = "<template><view><my-button @click=\"save\"></my-button>{{ count }}</view></template>\n"
			+ "<script>\nimport MyButton from './my-button.vue'\nexport default { components: { MyButton },"
			+ " data() { return { count: 0 } }, methods: { save() {} } }\n</script>\n"
			+ "<style lang=\"scss\">\n$c: red;\n.a { color: $c }\n</style>\n<style lang=\"less\">.b { color: @main-color; }</style>";
	/**
	 * The var line comes first, so a searchText pattern that matched too loosely would find offset
	 * 0 instead of the function declaration.
	 */
	static final String UTIL = "var d = 1;\nfunction formatDate(d) {}";

	/** The definitions of the word after the first `at` of the page's text. */
	JsonArray go(String file, String text, String at) {
		JsonObject p = new JsonObject(), r = new JsonObject();
		p.addProperty("project", fDir.toString());
		p.addProperty("file", fDir.resolve(file).toString());
		p.addProperty("scope", file.endsWith(".vue") ? "source.vue.html" : file.endsWith(".js") ? "source.js" : "text.html.basic");
		// One past the marker's start lands inside the word: for "save()" at index i the request
		// asks about offset i + 1.
		p.addProperty("offset", text.indexOf(at) + 1);
		r.addProperty("method", "language/definition");
		r.add("params", p);
		JsonObject answer = LanguageServer.handle(r.toString());
		assertNull(answer.get("error"));
		return answer.get("result").isJsonNull() ? new JsonArray() : answer.getAsJsonArray("result");
	}

	static void is(JsonArray defs, int i, String file, int target) {
		JsonObject d = defs.get(i).getAsJsonObject();
		// Only the end of the path is compared, because the temporary directory's absolute path
		// changes on each run.
		assertTrue(d.get("filePath").getAsString().endsWith(file), d.toString());
		assertEquals(target, d.get("targetStartOffset").getAsInt(), d.toString());
	}

	@Test
	void routes() throws Exception {
		Files.writeString(fDir.resolve("index.html"), HTML);
		Files.writeString(fDir.resolve("index.vue"), VUE);
		Files.writeString(fDir.resolve("util.js"), "function helper() {}");
		Files.createDirectories(fDir.resolve("css"));
		Files.writeString(fDir.resolve("css/app.css"), ".card { }");
		Files.writeString(fDir.resolve("css/vars.less"), "@main-color: #f00;");
		Files.writeString(fDir.resolve("main.js"), "formatDate(1)");
		Files.writeString(fDir.resolve("util2.js"), UTIL);
		String saved = LanguageServer.appDataDir;
		LanguageServer.appDataDir = fDir.resolve("appdata").toString();
		try {
			new Project(fDir.toString()).addLibraries(new String[] { "vue.2.x" });
			// handler, script identifiers (parameter, project global), #id in a style block, a class
			is(go("index.html", HTML, "save()"), 0, "index.html", HTML.indexOf("save(a"));
			is(go("index.html", HTML, " a +"), 0, "index.html", HTML.indexOf("a)"));
			// For a definition in another file, as helper in util.js, the expected target offset
			// is -1.
			is(go("index.html", HTML, "helper()"), 0, "util.js", -1);
			// The #main selector leads to the div that carries that id, which starts at offset 0.
			is(go("index.html", HTML, "#main {"), 0, "index.html", 0);
			// The class card has two definitions: the page's own .card rule comes first and the
			// rule in css/app.css second.
			JsonArray card = go("index.html", HTML, "card big");
			assertEquals(2, card.size());
			is(card, 0, "index.html", HTML.indexOf(".card"));
			is(card, 1, "app.css", 0);
			// An offset in the blank lines between the tags has no definitions.
			assertEquals(0, go("index.html", HTML, "\n\n").size());
			// component tag, Vue method and data, a variable in a scss block
			is(go("index.vue", VUE, "my-button @"), 0, "index.vue", VUE.indexOf("import"));
			is(go("index.vue", VUE, "\"save"), 0, "index.vue", VUE.indexOf("save()"));
			is(go("index.vue", VUE, " count }"), 0, "index.vue", VUE.indexOf("count: 0"));
			is(go("index.vue", VUE, "$c }"), 0, "index.vue", VUE.indexOf("$c:"));
			// issue 17: a less variable from another file is marked in the page's offsets; a JS
			// global in another file comes with a searchText finding its declaration
			JsonArray less = go("index.vue", VUE, "@main");
			is(less, 0, "vars.less", 0);
			// The startOffset marks where @main is used in the page, while the target offset
			// points into vars.less.
			assertEquals(VUE.indexOf("@main"), less.get(0).getAsJsonObject().get("startOffset").getAsInt());
			JsonArray js = go("main.js", "formatDate(1)", "formatDate");
			is(js, 0, "util2.js", -1);
			// searchText is compiled as a regex, and its first match in util2.js must start at the
			// function declaration, not at the var line.
			Matcher m = Pattern.compile(js.get(0).getAsJsonObject().get("searchText").getAsString()).matcher(UTIL);
			assertTrue(m.find() && m.start() == UTIL.indexOf("function"), js.toString());
		} finally {
			LanguageServer.appDataDir = saved;
		}
	}
}
