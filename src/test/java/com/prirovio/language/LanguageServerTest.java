/*
 * Tests the server's line-based loop and its completion in Vue scripts. The first test feeds five
 * request lines, including an unknown method and a line that is not JSON. It expects one output
 * line per input, with errors answered in place. The second writes a Vuex store, a main.js and a
 * page into a temporary project. It then asks, through handle, for completions and function
 * details at '|' cursors.
 */
package com.prirovio.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageServerTest {

	@Test
	void answersEachLineAndKeepsGoingAfterErrors(@TempDir Path dir) throws Exception {
		LanguageServer.appDataDir = dir.resolve("appdata").toString();
		// Backslashes are doubled so the path stays valid inside hand-written JSON.
		String project = dir.toString().replace("\\", "\\\\");
		String input = "{\"id\":1,\"method\":\"project/addLibraries\",\"params\":{\"project\":\"" + project
				+ "\",\"libraries\":[\"vue.2.x\"]}}\n"
				+ "{\"id\":2,\"method\":\"nothing/here\"}\n"
				+ "not json\n"
				+ "{\"id\":3,\"method\":\"project/addLibraries\",\"params\":{\"project\":\"" + project
				+ "\",\"libraries\":[\"vue.2.x\",\"jquery\"]}}\n"
				+ "{\"id\":4,\"method\":\"project/libraries\",\"params\":{\"project\":\"" + project + "\"}}\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LanguageServer.run(new BufferedReader(new StringReader(input)), new PrintStream(out, true, "UTF-8"));

		String[] lines = out.toString("UTF-8").split("\n");
		// Five answers for five input lines show that the bad lines do not stop the loop.
		assertEquals(5, lines.length);
		assertEquals("{\"id\":2,\"error\":\"unknown method nothing/here\"}", lines[1]);
		// The answer to the unparsable line starts with the error key, with no id in front of it.
		assertEquals(true, lines[2].startsWith("{\"error\":"), lines[2]);
		// The order of the listed libraries is not fixed, so both orders are accepted; jquery from
		// request 3 joins vue.2.x from request 1 and gives exactly two entries.
		assertEquals(true, lines[4].matches("\\{\"id\":4,\"result\":\\[\"(vue.2.x\",\"jquery|jquery\",\"vue.2.x)\"\\]\\}"),
				lines[4]);
	}

	/** Vue components in script: this. members, component options, templates, Vuex names once, funcDetail in a page. */
	@Test
	void vueComponentScripts(@TempDir Path dir) throws Exception {
		LanguageServer.appDataDir = dir.resolve("appdata").toString();
		Files.createDirectories(dir.resolve("store"));
		Files.writeString(dir.resolve("store/index.js"), "import Vuex from 'vuex'\n"
				+ "const store = new Vuex.Store({ state: { n: 0 }, mutations: { increment(state) {} } })\nexport default store\n");
		Files.writeString(dir.resolve("main.js"), "import Vue from 'vue'\nimport store from './store'\n"
				+ "Vue.prototype.$store = store\nnew Vue({ store })\n");
		String page = "<template><view>{{ msg }}</view></template>\n<script>\nexport default {\n"
				+ " data() { return { msg: 'hi', items: [] } },\n methods: {\n  go() { this.| },\n  run(n) { uni.request( ) }\n }\n}\n</script>";
		String vue = "pages/a/a.vue";
		// After this. the instance members are expected: data keys, methods, and the $store that
		// main.js sets on Vue.prototype.
		assertTrue(names(request(dir, "completion", vue, page)).containsAll(List.of("msg", "items", "go", "run", "$store")));
		// Moves the cursor to the start of the export default object, where component options are
		// expected; the first proposal must carry this applySnippetId.
		JsonArray options = request(dir, "completion", vue, page.replace("default {", "default { |").replace("this.|", "this."))
				.getAsJsonArray();
		assertTrue(names(options).containsAll(List.of("data", "methods", "template")), options.toString());
		assertEquals("_object_property_callback.js", options.get(0).getAsJsonObject().get("applySnippetId").getAsString());
		// Inside commit('') exactly the store's mutation and state names are expected, each once
		// and sorted.
		assertEquals(List.of("increment", "n"), names(request(dir, "completion", vue, page.replace("this.|", "this.$store.commit('|')"))));
		// With the cursor inside uni.request( the detail names request as its method.
		JsonElement detail = request(dir, "funcDetail", vue, page.replace("this.|", "this.").replace("request( ", "request(| "));
		assertEquals("request", detail.getAsJsonArray().get(0).getAsJsonObject().get("methodName").getAsString());
		// a Vue.component template offers the component's data, props and computed attributes
		new Project(dir.toString()).addLibraries(new String[] { "vue.2.x" });
		String component = "Vue.component('my-item', { props: ['label'], data: function () { return { size: 1 } },"
				+ " computed: { area: function () {} }, template: '<div :title=\"\">{{ | }}</div>' })";
		assertTrue(names(request(dir, "completion", "a.js", component)).containsAll(List.of("size", "label", "area")));
	}

	private static JsonElement request(Path dir, String method, String file, String text) {
		JsonObject params = new JsonObject();
		params.addProperty("project", dir.toString());
		JsonArray natures = new JsonArray();
		natures.add("UniApp");
		natures.add("UniApp_Vue");
		params.add("natures", natures);
		params.addProperty("file", dir.resolve(file).toString());
		params.addProperty("scope", file.endsWith(".vue") ? "source.vue.html" : "source.js");
		// The text is sent in the request with the marker removed, and offset is the marker's
		// index in that text; no file is written.
		params.addProperty("offset", text.indexOf('|'));
		params.addProperty("text", text.replace("|", ""));
		JsonObject request = new JsonObject();
		request.addProperty("method", "language/" + method);
		request.add("params", params);
		return LanguageServer.handle(request.toString()).get("result");
	}

	private static List<String> names(JsonElement result) {
		List<String> names = new ArrayList<>();
		result.getAsJsonArray().forEach(c -> names.add(c.getAsJsonObject().get("name").getAsString()));
		// Sorting lets the tests compare lists without depending on the order of the proposals.
		names.sort(null);
		return names;
	}
}
