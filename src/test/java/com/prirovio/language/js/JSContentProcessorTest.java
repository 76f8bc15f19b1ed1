/*
 * Exercises JavaScript completion and call-signature details on real files in a temporary project.
 * The processor helper removes the '|' caret marker and writes the text both to disk and into a
 * TextDocument. It picks a vue or js scope from the file name, adds two natures to the project and
 * initialises a new processor. The options helper turns the marker's index into the request
 * offset. The complete helper keys proposals by name, so proposals with the same name collapse to
 * the last one. The tests cover member, identifier, object-literal and string-value proposals, as
 * well as getFuncDetail.
 */
package com.prirovio.language.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirovio.language.Completion;
import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JS completion as the server runs it for source.js: new processor, init, computeCompletions/getFuncDetail. */
class JSContentProcessorTest {
	@TempDir
	Path dir;

	private JSContentProcessor processor(String file, String text) throws Exception {
		Path path = dir.resolve(file);
		Files.createDirectories(path.getParent());
		// The file is also written to disk, so project-wide lookups see the same text as the
		// document; files that a test writes before this call are part of the project too.
		Files.writeString(path, text.replace("|", ""));
		TextDocument doc = new TextDocument(text.replace("|", ""));
		doc.setURI(path.toUri());
		// Names ending in .vue are handled as HTML-based pages, and every other name as plain
		// script.
		doc.setScope(file.endsWith(".vue") ? "source.vue.html" : "source.js");
		Project project = new Project(dir.toString());
		// Both natures are added so that project-dependent proposals, such as the options snippet
		// and the store lookup below, are offered.
		project.addNature("UniApp");
		project.addNature("UniApp_Vue");
		JSContentProcessor processor = new JSContentProcessor();
		processor.init(doc, project);
		return processor;
	}

	private static Options options(String text) {
		Options options = new Options();
		// The first '|' gives the offset; since the marker is the only character removed, the same
		// index is the caret position in the stripped text.
		options.offset = text.indexOf('|');
		return options;
	}

	/** The proposals at '|' by name. */
	private Map<String, Completion> complete(String file, String text) throws Exception {
		Map<String, Completion> result = new HashMap<>();
		for (ICompletionProposal p : processor(file, text).computeCompletions(options(text))) {
			// Every proposal is cast to Completion, so a proposal of any other class would throw
			// ClassCastException here.
			result.put(((Completion) p).name, (Completion) p);
		}
		return result;
	}

	@Test
	void memberCompletion() throws Exception {
		Map<String, Completion> uni = complete("a.js", "uni.|");
		assertTrue(uni.containsKey("request") && uni.containsKey("navigateTo"), uni.keySet().toString());
		// hover text: header, owner, platforms, description, example
		String info = uni.get("request").info.getProposalInfo();
		assertTrue(info.contains("request") && info.contains("Uni") && info.contains("H5") && info.contains("Sends a network request.")
				&& info.contains("uni.request({"), info);
		// A string literal gets String members, and window gets global members.
		assertTrue(complete("a.js", "'abc'.|").keySet().containsAll(List.of("indexOf", "toString")));
		assertTrue(complete("a.js", "window.|").keySet().containsAll(List.of("console", "alert")));
		assertTrue(complete("a.js", "var s = 'x';\ns.sub|").containsKey("substring"));
		// Inside a constructor function, this offers the fields assigned to it plus inherited
		// Object members such as hasOwnProperty.
		Map<String, Completion> self = complete("a.js", "function Counter() {\n this.count = 0;\n this.|\n}");
		assertTrue(self.keySet().containsAll(List.of("count", "hasOwnProperty")), self.keySet().toString());
		// a function held by a variable or a key: its own this assignments
		assertTrue(complete("a.js", "var Panel = function () { this.title = 'x'; this.| }").containsKey("title"));
		assertTrue(complete("a.js", "var o = { key: function () { this.title = 'x'; this.| } }").containsKey("title"));
		// Inside a with block, the object's properties are offered as plain names.
		assertTrue(complete("a.js", "var obj = { size: 1 };\nwith (obj) {\n si|\n}").containsKey("size"));
		// in a comment nothing
		assertTrue(complete("a.js", "// uni.|").isEmpty());
	}

	@Test
	void identifierCompletion() throws Exception {
		// A second file in the project root defines sharedHelper, so identifiers are also gathered
		// from other project files.
		Files.writeString(dir.resolve("lib.js"), "function sharedHelper(a) { return a; }\n");
		Map<String, Completion> names = complete("a.js",
				"var total = 1;\nexport function exported() {}\nfunction run(limit) {\n var local = 'x';\n |\n}");
		assertTrue(names.keySet().containsAll(List.of("total", "run", "limit", "local", "arguments", "var", "const", "uni",
				"parseInt", "String", "sharedHelper", "exported")), names.keySet().toString());
		// The proposal info for local names String, which is inferred from its string initialiser.
		assertTrue(names.get("local").info.getProposalInfo().contains("String"));
		assertEquals(Completion.Type.FUNCTION, names.get("run").type);
		// arguments is offered only inside a function body, so it is missing at top level.
		assertFalse(complete("a.js", "var total = 1;\n|").containsKey("arguments"));
	}

	@Test
	void objectLiteralPropertyCompletion() throws Exception {
		Map<String, Completion> props = complete("a.js", "uni.request({\n |");
		assertTrue(props.keySet().containsAll(List.of("url", "method", "success")), props.keySet().toString());
		// Inside the options object, only option names are offered and not the members of uni.
		assertFalse(props.containsKey("request"));
		// Plain options and callback options get different snippet ids; the callback id only has
		// to start with its prefix.
		assertEquals("_object_property_callback.js", props.get("url").applySnippetId);
		assertTrue(props.get("success").applySnippetId.startsWith("_object_func_callback.js"));
		// uni.request offers its options snippet in a uni-app project
		assertEquals("_json_object.js", complete("a.js", "uni.req|").get("request").applySnippetId);
	}

	@Test
	void stringValueCompletion() throws Exception {
		// the project index is built on first use: its files first
		Files.createDirectories(dir.resolve("store/modules"));
		Files.writeString(dir.resolve("store/modules/state.js"), "const state = { count: 0 };\nexport default state;\n");
		Files.writeString(dir.resolve("store/modules/mutations.js"), "const mutations = { increment(state) {}, reset(state) {} };\nexport default mutations;\n");
		Files.writeString(dir.resolve("store/index.js"), "import Vue from 'vue'\nimport Vuex from 'vuex'\nimport state from './modules/state'\n"
				+ "import mutations from './modules/mutations'\nconst store = new Vuex.Store({ state, mutations })\nexport default store\n");
		Files.writeString(dir.resolve("main.js"), "import Vue from 'vue'\nimport store from './store'\nVue.prototype.$store = store\n");
		Files.createDirectories(dir.resolve("cloudfunctions-aliyun/login"));
		Files.writeString(dir.resolve("cloudfunctions-aliyun/login/package.json"), "{\"dependencies\": {\"md5\": \"1.0.0\"}}");
		Map<String, Completion> methods = complete("a.js", "uni.request({ url: 'a', method: '|' })");
		// The method value offers exactly two proposals, GET and POST.
		assertEquals(2, methods.size(), methods.keySet().toString());
		assertTrue(methods.keySet().containsAll(List.of("GET", "POST")));
		// Vuex: the store's state and mutations through Vue.$store, each imported from its own file
		String page = "<template><view></view></template>\n<script>\nexport default {\n methods: {\n  add() {\n   this.$store.commit('|')\n  }\n }\n}\n</script>\n";
		// The store is found through the Vue.prototype.$store assignment in main.js, and its state
		// and mutations through their imports, so all three names are offered inside commit('').
		assertTrue(complete("pages/index.vue", page).keySet().containsAll(List.of("count", "increment", "reset")));
		// this in a component stands for Vue
		assertTrue(complete("pages/index.vue", page.replace("this.$store.commit('|')", "this.|")).containsKey("$store"));
		// cloud function dependencies
		assertTrue(complete("cloudfunctions-aliyun/login/index.js", "const md5 = require('|')").containsKey("md5"));
	}

	@Test
	void funcDetail() throws Exception {
		String text = "uni.request(|)";
		// getFuncDetail returns one map per matching signature, keyed by the names read below.
		List<HashMap<String, Object>> details = processor("a.js", text).getFuncDetail(options(text));
		assertEquals(1, details.size());
		assertEquals("request", details.get(0).get("methodName"));
		// Each parameter is a single string that joins the name, the bracketed type and the
		// description with ~~~.
		assertEquals(List.of("options~~~[RequestOptions]~~~What to send."), details.get(0).get("parametersInfo"));
		assertEquals("[RequestTask]", details.get(0).get("returnTypes"));
		// For this text the opening parenthesis is at 11 and the caret at 12, yet initOffset is
		// 10.
		assertEquals(10, details.get(0).get("initOffset"));
		// An unknown function gives an empty detail list.
		assertTrue(processor("a.js", "foo(|)").getFuncDetail(options("foo(|)")).isEmpty());
	}
}
