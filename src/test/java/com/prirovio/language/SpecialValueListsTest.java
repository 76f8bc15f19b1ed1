/*
 * Checks string-value completion in a main.js of a project with the UniApp_Vue nature. The values
 * tested are file paths, page routes, CSS class names, callFunction and action names, colours,
 * attribute values and style values. setUp writes the fixture project before each test. complete
 * sends the code with its '|' removed, the cursor offset, and a prefix made of what was typed
 * after the opening quote. The second test replaces the SPEC_MAPS entry for String with a failing
 * handler and removes it in finally.
 */
package com.prirovio.language;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.dcloud.editor.html.ext.ColorSpecialListHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** String value completion through the special value lists, from language/completion on main.js. */
class SpecialValueListsTest {

	@TempDir
	Path fDir;

	@BeforeEach
	void project() throws IOException {
		// Of these two files only logo.png is an image, so the readme shows that the list filters
		// by extension.
		write("static/logo.png", "");
		write("static/readme.txt", "");
		write("pages/index/index.vue", "<template><view/></template>\n<style>.card { color: red; }</style>");
		write("pages/about/about.nvue", "<template><view/></template>");
		// The commented rule, the url(a.png) and the :hover suffix check that only real class
		// selectors are taken: title, btn-primary and note.
		write("common/app.css", "/* .commented {} */\n.title { background: url(a.png); }\n.btn-primary:hover, p.note { }");
		write("cloudfunctions-aliyun/login/index.js", "exports.main = async () => {};");
		// The file name addTime gives the name proposed for database().action.
		write("cloudfunctions-aliyun/uni-clientDB-actions/addTime.js", "module.exports = {};");
	}

	@Test
	void stringValuesComeFromTheSpecialLists() {
		// files by extension, reusing the project walk (a script not loaded by a page names them from the root)
		Set<String> images = complete("uni.getImageInfo({src: '|'})");
		assertTrue(images.contains("/static/logo.png"), images::toString);
		assertFalse(images.contains("/static/readme.txt"), images::toString);
		Set<String> pages = complete("uni.navigateTo({url: '/|'})");
		// The .vue page and the .nvue page both appear as routes without an extension.
		assertTrue(pages.contains("/pages/index/index") && pages.contains("/pages/about/about"), pages::toString);

		// class names of stylesheets and style blocks, reached through the attribute's own type
		Set<String> classes = complete("document.getElementById('a').setAttribute('class', '|')");
		assertTrue(classes.containsAll(Set.of("title", "btn-primary", "note", "card")), classes::toString);
		assertFalse(classes.contains("commented") || classes.contains("png"), classes::toString);

		assertTrue(complete("uniCloud.callFunction({name: '|'})").contains("login"));
		assertTrue(complete("uniCloud.database().action('|')").contains("addTime"));
		assertTrue(complete("uni.setNavigationBarColor({backgroundColor: '|'})").contains("#FFFFFF"));

		// the values of the attribute named in the call, of the element created
		Set<String> types = complete("var el = document.createElement('input');\nel.setAttribute('type', '|')");
		// The type values come from the input element created above; password is expected and
		// submit is not.
		assertTrue(types.contains("password"), types::toString);
		assertFalse(types.contains("submit"), types::toString);

		// the CSS values of the style property assigned
		Set<String> display = complete("document.getElementById('a').style.display = '|'");
		assertTrue(display.contains("flex"), display::toString);
	}

	@Test
	void aFailingHandlerLeavesTheOthersProposals() {
		// a handler failing for the string's first type: the allowed values, added after the lists, stay
		CommonContentProcessor.SPEC_MAPS.put("String", new ColorSpecialListHandler() {
			@Override
			protected void collectValues(Map<String, String> values) {
				throw new IllegalStateException("fails for this type");
			}
		});
		try {
			Set<String> methods = complete("uni.request({method: '|'})");
			assertTrue(methods.containsAll(Set.of("GET", "POST")), methods::toString);
		} finally {
			// SPEC_MAPS is static, so removing the entry keeps the failing handler out of other
			// tests.
			CommonContentProcessor.SPEC_MAPS.remove("String");
		}
	}

	private Set<String> complete(String code) {
		// The marker's index is also the cursor's index in the text sent, because the marker is
		// removed from the text.
		int offset = code.indexOf('|');
		JsonObject params = new JsonObject();
		params.addProperty("project", fDir.toString());
		JsonArray natures = new JsonArray();
		natures.add("UniApp_Vue");
		params.add("natures", natures);
		params.addProperty("file", fDir.resolve("main.js").toString());
		params.addProperty("scope", "source.js");
		params.addProperty("text", code.replace("|", ""));
		params.addProperty("offset", offset);
		// The prefix runs from just after the last quote before the cursor up to the cursor: for
		// "{url: '/|'}" it is "/", and for '|' it is empty.
		params.addProperty("prefix", code.substring(code.lastIndexOf('\'', offset - 1) + 1, offset));
		JsonObject request = new JsonObject();
		request.addProperty("id", 1);
		request.addProperty("method", "language/completion");
		request.add("params", params);
		JsonObject answer = LanguageServer.handle(request.toString());
		// answer::toString builds the failure message only if the assertion fails.
		assertFalse(answer.has("error"), answer::toString);
		Set<String> names = new HashSet<>();
		answer.getAsJsonArray("result").forEach(e -> names.add(e.getAsJsonObject().get("name").getAsString()));
		return names;
	}

	private void write(String path, String text) throws IOException {
		Path file = fDir.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
