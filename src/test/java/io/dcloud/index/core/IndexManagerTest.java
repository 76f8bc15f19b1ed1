/*
 * Checks what the index and JSIndexQueryHelper report for two small on-disk projects built in a
 * JUnit temp directory. The first test indexes SDocML metadata through the shared IndexManager and
 * checks types, members, globals and completion proposals, including that an unparseable file is
 * logged to standard error and kept out. The second gives a project the uni-app Vue nature and
 * checks project globals, module exports, a Vuex store set on Vue.prototype, cloud functions and
 * core Uni metadata.
 */
package io.dcloud.index.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirovio.language.Completion;
import com.prirovio.language.Project;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexManagerTest {
	@TempDir
	Path dir;

	/**
	 * Paths are relative to the temp directory; parent directories are created first so nested
	 * paths such as lib/shapes.sdocml can be written.
	 */
	private void write(String path, String text) throws Exception {
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/**
	 * Keeps iteration order, so assertions on these lists also check ordering.
	 */
	private static List<String> names(Collection<? extends PropertyElement> props) {
		return props.stream().map(PropertyElement::getName).collect(Collectors.toList());
	}

	@Test
	void indexesSDocMLAndSkipsAMalformedFile() throws Exception {
		write("lib/shapes.sdocml", "<javascript><class type=\"Shape\" desc=\"A shape.\">"
				+ "<constructor name=\"Shape\"><parameter name=\"sides\" type=\"Number\" usage=\"required\"/></constructor>"
				+ "<method name=\"area\"><return-type type=\"Number\"/></method></class>"
				+ "<class type=\"Util\"><property name=\"version\" type=\"String\"/></class>"
				+ "<alias name=\"S\" type=\"Shape\"/></javascript>");
		// The root element is never closed, so this file cannot be parsed.
		write("lib/broken.sdocml", "<javascript><class type=\"Broken\">");
		// Standard error is swapped for a buffer around getIndex so the parse error message can be
		// checked; the stream flushes on every write.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		Index index;
		try {
			index = IndexManager.instance().getIndex(dir.toUri());
		} finally {
			// Restored in finally so a failing getIndex does not leave standard error redirected
			// for other tests.
			System.setErr(err);
		}
		assertTrue(log.toString().contains("broken.sdocml"), log.toString());
		// File types are keyed by file URI string, so absence here means the broken file was not
		// indexed at all.
		assertFalse(index.getFileTypes().containsKey(dir.resolve("lib/broken.sdocml").toFile().toURI().toString()));

		JSIndexQueryHelper helper = JSIndexQueryHelper.createIndexHelper(new Project(dir.toString()), null);
		List<String> types = helper.getTypes(index).stream().map(TypeElement::getName).collect(Collectors.toList());
		assertEquals(List.of("Shape", "Util"), types);
		// the constructor left Shape for the global type; Shape's other members are owned by Function<Shape>
		Collection<PropertyElement> shape = helper.getTypeMembers(index, "Shape");
		assertEquals(List.of("area"), names(shape));
		assertEquals("Function<Shape>", shape.iterator().next().getOwningType());
		Collection<PropertyElement> globals = helper.getGlobals(index, null, null);
		// S appears twice because the alias yields two globals.
		assertEquals(List.of("Shape", "Util", "S", "S"), names(globals));
		// Position order here is Shape constructor, Util, alias copy of the constructor, alias
		// naming Class<Shape>.
		PropertyElement[] g = globals.toArray(new PropertyElement[0]);
		assertTrue(((FunctionElement) g[0]).isConstructor());
		// the alias copies its target and also names the class form of it
		assertTrue(g[2] instanceof FunctionElement && ((FunctionElement) g[2]).isConstructor());
		assertEquals("sides", ((FunctionElement) g[2]).getParameters().get(0).getName());
		assertEquals(List.of("Class<Shape>"), g[3].getTypeNames());
		// Util declares no constructor, so its global is simply typed Util.
		assertEquals(List.of("Util"), g[1].getTypeNames());
		List<String> proposals = helper.getAllCacheProposals(index, false).stream()
				.map(p -> ((Completion) p).name).collect(Collectors.toList());
		// Proposals follow the globals' order, duplicates included.
		assertEquals(List.of("Shape", "Util", "S", "S"), proposals);
	}

	@Test
	void findsProjectGlobalsExportsStoreCloudFunctionsAndCoreTypes() throws Exception {
		write("common/util.js", "/** Formats a date. */\nfunction formatDate(d) { return ''; }\nvar VERSION = '1.0';\n"
				+ "export function sum(a, b) { return a + b; }\n");
		write("store/index.js", "export default new Vuex.Store({ state: {} })\n");
		write("main.js", "import Vue from 'vue'\nimport store from './store'\nVue.prototype.$store = store\n"
				+ "function appMain() {}\n");
		write("cloudfunctions-aliyun/login/index.js", "exports.main = async (event) => event\n");
		Project project = new Project(dir.toString());
		project.addNature(Project.NATURE_UNIAPP_VUE);
		// The nature is added before getIndex so the indexed metadata can include the uni-app
		// parts.
		Index index = project.getIndex();
		JSIndexQueryHelper helper = project.getJSIndexQueryHelper(null);

		// Queried from main.js: neither appMain, declared in main.js itself, nor the exported sum
		// appears, only util.js's plain function and var.
		Collection<PropertyElement> globals = helper.getGlobals(index, project, dir.resolve("main.js").toFile().toURI().toString());
		assertEquals(List.of("formatDate", "VERSION"), names(globals));
		assertEquals("Formats a date.", globals.iterator().next().getDescription());
		// The type String comes from the '1.0' initializer.
		assertEquals(List.of("String"), globals.toArray(new PropertyElement[0])[1].getTypeNames());
		// A module's exports form a type named by its path without extension plus ".exports".
		assertEquals(List.of("sum"), names(helper.getTypeMembers(index, "common/util.exports")));
		assertEquals(List.of("cloudfunctions-aliyun/login/index.exports"), helper.getTypes(index).stream()
				.map(TypeElement::getName).filter(n -> n.startsWith("cloud")).collect(Collectors.toList()));
		Collection<PropertyElement> store = helper.getTypeMembers(index, "Vue", "$store");
		// The import of './store' resolves to store/index.js, so $store takes that module's
		// exports type.
		assertEquals(List.of("store/index.exports"), store.iterator().next().getTypeNames());
		// Each cloud function is named by its directory.
		assertEquals(List.of("login"), List.copyOf(helper.getCloudFunctions(index, project.getURI())));

		// core metadata: Uni applies to UniApp_Vue projects only
		FunctionElement request = (FunctionElement) helper.getTypeMembers(index, "Uni", "request").iterator().next();
		assertEquals(List.of("RequestOptions"), request.getParameters().get(0).getTypes());
		assertEquals(List.of("GET", "POST"), helper.getTypeMembers(index, "RequestOptions", "method").iterator().next()
				.getValues().stream().map(v -> v.getName()).collect(Collectors.toList()));
		// Same index, but a project without the uni-app nature sees no Uni members.
		assertTrue(JSIndexQueryHelper.createIndexHelper(new Project(dir.toString()), null).getTypeMembers(index, "Uni")
				.isEmpty());
	}
}
