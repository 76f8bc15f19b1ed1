/*
 * Turns one file into a list of TypeElement. requestIndex reads the file, takes the whole text for
 * .js or each script block's body otherwise, parses every block and feeds each root to one shared
 * Collector, whose result() is kept in fTypes. submitIndex then stores that list in the project's
 * index under the file URI, and saveIndex has JSIndexCacher rebuild its completions from what was
 * stored, so the three calls must come in that order. The Collector holds state across all blocks
 * of one file: the global type, the exports type, a Vue type, class types by name and default
 * imports by local name.
 */
package io.dcloud.editor.js.contentassist.index;

import com.prirovio.index.service.IndexRequest;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.index.core.AbstractRemoteFileIndexingParticipant;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Indexes a .js file, or the scripts of a .vue/.nvue file: top-level functions and variables as
 * members of the global type, X.prototype.m = ... and classes as members of X, the module's exports
 * (module.exports, exports.x, export ...) as the type "<project-relative path without
 * extension>.exports", and a store imported from a project module and set as Vue.prototype.$store
 * or passed as new Vue({store}) as Vue's "$store", typed with that module's exports type.
 */
public class JSFileIndexingParticipant extends AbstractRemoteFileIndexingParticipant {
	/**
	 * Non-greedy body with DOTALL, so each script element is its own match even across lines; the
	 * [^>]* part skips attributes such as lang or setup.
	 */
	private static final Pattern SCRIPT = Pattern.compile("<script\\b[^>]*>(.*?)</script>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Result of the last requestIndex, read by submitIndex; null when reading or parsing failed,
	 * which makes the index drop the file.
	 */
	private List<TypeElement> fTypes;

	/** Puts the file's types into its project's index (a null list drops the file). */
	public static void submitTypeElements(IndexRequest request, List<TypeElement> types) {
		request.getProject().getIndex().setTypes(request.getIndexURI().toString(), types);
	}

	@Override
	public void requestIndex(IndexRequest request, IProgressMonitor monitor) {
		// Reset first, so a failure below leaves null rather than the previous file's types.
		fTypes = null;
		try {
			File file = new File(request.getIndexURI());
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			List<String> scripts = new ArrayList<>();
			// Only a .js name keeps the whole text; any other file contributes only its script
			// bodies, and with no script tags the result is just the empty global type.
			if (file.getName().endsWith(".js")) {
				scripts.add(text);
			} else {
				for (Matcher m = SCRIPT.matcher(text); m.find();) {
					scripts.add(m.group(1));
				}
			}
			// One Collector for all blocks, so a declaration in one script block and an assignment
			// in another end up in the same types.
			Collector collector = new Collector(new File(getProject(request).getURI()), file);
			for (String script : scripts) {
				// Each block is parsed on its own, so offsets in its tree count from the start of
				// the block, not the file.
				collector.collect(
						ParserPoolFactory.parse(ParserPoolFactory.JS, new JSParseState(script, 0, true, true)).getRootNode());
			}
			fTypes = collector.result();
		} catch (Exception e) {
			// Any read or parse error is only logged; fTypes stays null and submitIndex then
			// removes the file from the index.
			IdeLog.logError(null, e);
		}
	}

	@Override
	public void submitIndex(IndexRequest request) {
		submitTypeElements(request, fTypes);
	}

	@Override
	public void saveIndex(IndexRequest request, Index index) {
		// Must follow submitIndex, because flushProposal reads the types back from the index.
		JSIndexCacher.getInstance().flushProposal(index, request.getIndexURI());
	}

	/** Gathers the types of one file. */
	private static class Collector {
		private final File fRoot;
		private final File fFile;
		private final String fSource;
		/**
		 * Receives top-level functions, variables and class constructors.
		 */
		private final TypeElement fGlobal = JSTypeUtil.createGlobalType(JSTypeUtil.getDefaultGlobalType());
		/**
		 * Named from the project-relative path: root /p and file /p/store/index.js give
		 * "store/index.exports".
		 */
		private final TypeElement fExports;
		/**
		 * Only ever receives $store, and is left out of the result while empty.
		 */
		private final TypeElement fVue = new TypeElement("Vue");
		/**
		 * Insertion-ordered, so classes appear in the result in first-seen order; getClass creates
		 * an empty type on first mention.
		 */
		private final Map<String, TypeElement> fClasses = new LinkedHashMap<>();
		/** Local name of a default import -> the exports type of the project module. */
		private final Map<String, String> fImports = new HashMap<>();

		Collector(File root, File file) {
			fRoot = root;
			fFile = file;
			// Used as each member's source; if the file is not under the root, URI.relativize
			// returns the file URI unchanged and this is its absolute path.
			fSource = root.toURI().relativize(file.toURI()).getPath();
			fExports = new TypeElement(withoutExtension(fSource) + ".exports");
		}

		/**
		 * Two passes per block: the loop looks only at top-level statements, then scan walks the
		 * whole tree. Imports are recorded in the first pass, so a store assigned later in the
		 * same block can be typed.
		 */
		void collect(IParseNode root) {
			for (IParseNode child : root) {
				// Anonymous function declarations are skipped because they have no name to index.
				if (child instanceof JSFunctionNode && !((JSFunctionNode) child).getNameNode().getName().isEmpty()) {
					fGlobal.addProperty(member(((JSFunctionNode) child).getNameNode().getName(), (JSFunctionNode) child));
				} else if (child instanceof JSVarNode) {
					addDeclarations(fGlobal, child);
				} else if (child instanceof JSClassNode) {
					addClass((JSClassNode) child);
				} else if (child instanceof JSImportDeclarationNode && child.getChild(0) instanceof JSIdentifierNode
						&& ((JSImportDeclarationNode) child).getFromNode() instanceof JSStringNode) {
					// Only a default import with a string source is recorded; resolveModule
					// returns null for packages, so import Vue from 'vue' records nothing.
					String module = resolveModule(((JSStringNode) ((JSImportDeclarationNode) child).getFromNode()).getString());
					if (module != null) {
						// The same type name the imported file gives its own exports, which links
						// the two files in the index.
						fImports.put(child.getChild(0).getText(), module + ".exports");
					}
				} else if (child instanceof JSExportDeclarationNode) {
					addExport((JSExportDeclarationNode) child);
				}
			}
			scan(root);
		}

		/**
		 * Meant to run after every block is collected; it marks constructors and assembles the
		 * list.
		 */
		List<TypeElement> result() {
			for (PropertyElement p : fGlobal.getProperties()) {
				// function X() {} with X.prototype members, or a class X, is X's constructor
				if (p instanceof FunctionElement && fClasses.containsKey(p.getName())) {
					((FunctionElement) p).setIsConstructor(true);
					// The function gets a type named like the class.
					p.addType(p.getName());
				}
			}
			// The global type comes first, even with no members, then classes in first-seen order.
			List<TypeElement> result = new ArrayList<>(List.of(fGlobal));
			result.addAll(fClasses.values());
			for (TypeElement t : List.of(fExports, fVue)) {
				// Empty exports and Vue types are omitted, so a file without exports adds no
				// ".exports" type that ModuleSpecialListHandler could propose.
				if (t.hasProperties()) {
					result.add(t);
				}
			}
			return result;
		}

		/** Assignments and new Vue({...}) anywhere in the script. */
		private void scan(IParseNode node) {
			// Only plain = is handled, so += and other compound assignments are ignored; the
			// target must be a property access such as a.b.
			if (node instanceof JSAssignmentNode && node.getNodeType() == JSNode.ASSIGN
					&& ((JSAssignmentNode) node).getLeftHandSide() instanceof JSGetPropertyNode) {
				JSAssignmentNode a = (JSAssignmentNode) node;
				addAssignment((JSGetPropertyNode) a.getLeftHandSide(), a.getRightHandSide());
			} else if (node instanceof JSConstructNode && "Vue".equals(((JSConstructNode) node).getExpression().toString())
					&& ((JSConstructNode) node).getArguments().getChild(0) instanceof JSObjectNode) {
				// The callee text must be exactly "Vue" and the first argument an object literal;
				// with no store key, null is passed and addStore does nothing.
				addStore(((JSObjectNode) ((JSConstructNode) node).getArguments().getChild(0)).getProperties().get("store"));
			}
			// Recurses into every child, including the node just handled, so nested assignments
			// and constructs are found too.
			for (IParseNode child : node) {
				scan(child);
			}
		}

		/**
		 * Checked in order: module.exports = {...} copies object members, exports.x = ... adds x,
		 * Vue.prototype.$store = s adds the store, X.prototype.m = ... adds m to class X,
		 * X.prototype = {...} adds each member to X.
		 */
		private void addAssignment(JSGetPropertyNode lhs, JSNode rhs) {
			String object = lhs.getLeftHandSide().toString();
			String name = lhs.getRightHandSide().getText();
			// Tested on the whole target first, because for module.exports itself the object part
			// is only "module".
			if ("module.exports".equals(lhs.toString())) {
				addObjectMembers(fExports, rhs);
			} else if ("module.exports".equals(object) || "exports".equals(object)) {
				fExports.addProperty(member(name, rhs));
			} else if ("Vue.prototype".equals(object) && "$store".equals(name)) {
				addStore(rhs);
			} else if (object.endsWith(".prototype")) {
				// Strips the suffix: "Foo.prototype" gives class "Foo".
				getClass(object.substring(0, object.length() - ".prototype".length())).addProperty(member(name, rhs));
			} else if ("prototype".equals(name)) {
				addObjectMembers(getClass(object), rhs);
			}
		}

		/**
		 * The value's text must be a default-import name; store = createStore() or an inline
		 * object finds no entry in fImports and is ignored.
		 */
		private void addStore(IParseNode value) {
			String type = value == null ? null : fImports.get(value.getText());
			// one $store a file, however many times it is set
			if (type != null && fVue.getProperty("$store") == null) {
				PropertyElement store = new PropertyElement();
				store.setName("$store");
				store.addType(type);
				store.setSource(fSource);
				fVue.addProperty(store);
			}
		}

		/**
		 * Routed by the declaration's first child, e.g. export const a = 1 adds a, export default
		 * {...} adds the object's members, export default 42 adds a member named "default".
		 */
		private void addExport(JSExportDeclarationNode node) {
			IParseNode first = node.getChild(0);
			if (first instanceof JSVarNode) {
				addDeclarations(fExports, first);
			} else if (first instanceof JSClassNode) {
				addClass((JSClassNode) first);
				// An exported class becomes both a class type and an exports member; addClass also
				// adds its constructor to the global type.
				fExports.addProperty(member(((JSClassNode) first).getNameNode().getName(), (JSClassNode) first));
			} else if (first instanceof JSFunctionNode && !((JSFunctionNode) first).getNameNode().getName().isEmpty()) {
				fExports.addProperty(member(((JSFunctionNode) first).getNameNode().getName(), (JSFunctionNode) first));
			} else if (first instanceof JSObjectNode && node.isDefault()) {
				addObjectMembers(fExports, (JSObjectNode) first);
			} else if (first instanceof JSObjectNode) {
				// export {a, b as c}: the pair b holds c
				for (Map.Entry<String, IParseNode> e : ((JSObjectNode) first).getProperties().entrySet()) {
					// Looks the local name up among the globals collected so far; a declaration
					// that appears after the export list is not found yet, so the member gets no
					// type.
					PropertyElement local = fGlobal.getProperty(e.getKey());
					PropertyElement exported = local instanceof FunctionElement ? new FunctionElement((FunctionElement) local)
							: local != null ? new PropertyElement(local) : new PropertyElement();
					exported.setName(e.getValue().getText());
					exported.setOwningType(null);
					fExports.addProperty(exported);
				}
			} else if (first instanceof JSNode && node.isDefault()) {
				// Any other default export, e.g. export default 42 or export default someName,
				// becomes a member named "default" typed by typeOf.
				fExports.addProperty(member("default", (JSNode) first));
			}
		}

		/**
		 * Destructuring declarations are skipped, since their identifier is not a plain identifier
		 * node.
		 */
		private void addDeclarations(TypeElement owner, IParseNode var) {
			for (IParseNode decl : var) {
				if (decl instanceof JSDeclarationNode && ((JSDeclarationNode) decl).getIdentifier() instanceof JSIdentifierNode) {
					JSDeclarationNode d = (JSDeclarationNode) decl;
					String name = ((JSIdentifierNode) d.getIdentifier()).getName();
					// const Foo = class {...}: the anonymous class's members go to a class type
					// named after the variable; a named class expression adds no class type here.
					if (d.getValue() instanceof JSClassNode && ((JSClassNode) d.getValue()).getNameNode().getName().isEmpty()) {
						addClassMembers(getClass(name), (JSClassNode) d.getValue());
					}
					// Added even without an initializer; member then gets a null value and a null
					// type.
					owner.addProperty(member(name, d.getValue()));
				}
			}
		}

		/**
		 * Anonymous class declarations add nothing.
		 */
		private void addClass(JSClassNode node) {
			String name = node.getNameNode().getName();
			if (!name.isEmpty()) {
				addClassMembers(getClass(name), node);
				// A global of the same name already collected, such as an earlier function X, is
				// kept and no constructor is added.
				if (fGlobal.getProperty(name) == null) {
					IParseNode method = node.getBody().getProperties().get("constructor");
					// Built from the body's constructor method when there is one, else a
					// FunctionElement with nothing but a name and source.
					FunctionElement constructor = method instanceof JSMethodNode ? (FunctionElement) member(name, (JSMethodNode) method)
							: new FunctionElement();
					constructor.setName(name);
					constructor.setSource(fSource);
					fGlobal.addProperty(constructor);
				}
			}
		}

		private void addClassMembers(TypeElement type, JSClassNode node) {
			// The superclass expression's text, e.g. Base or ns.Base, becomes the parent type
			// name.
			if (node.getSuperClass() != null) {
				type.addParentType(node.getSuperClass().toString());
			}
			node.getBody().getProperties().forEach((key, value) -> {
				// constructor is left out here, since addClass turns it into the global
				// constructor function.
				if (!"constructor".equals(key) && value instanceof JSNode) {
					type.addProperty(member(key, (JSNode) value));
				}
			});
		}

		/**
		 * A non-object value, e.g. module.exports = someFunction, adds no members.
		 */
		private void addObjectMembers(TypeElement type, JSNode object) {
			if (object instanceof JSObjectNode) {
				((JSObjectNode) object).getProperties().forEach((key, value) -> {
					if (value instanceof JSNode) {
						type.addProperty(member(key, (JSNode) value));
					}
				});
			}
		}

		private TypeElement getClass(String name) {
			return fClasses.computeIfAbsent(name, TypeElement::new);
		}

		/** A function member for a function value, else a property typed by the value. */
		private PropertyElement member(String name, JSNode value) {
			PropertyElement prop;
			DocumentationBlock doc = value == null ? null : value.getDocumentation();
			if (value instanceof JSFunctionNode) {
				prop = new FunctionElement();
				// A function without a doc comment gets an empty DocumentationBlock, so
				// applyDocumentation is never given null.
				JSTypeUtil.applyDocumentation((FunctionElement) prop, (JSFunctionNode) value,
						doc != null ? doc : new DocumentationBlock(null, List.of(), null));
			} else {
				prop = new PropertyElement();
				// A non-function value gets one type from typeOf, possibly null.
				prop.addType(value == null ? null : typeOf(value));
				prop.setDescription(doc == null ? null : doc.getText());
			}
			prop.setName(name);
			prop.setSource(fSource);
			return prop;
		}

		/**
		 * Literals map to built-in type names, new X(...) to the callee text, an identifier to the
		 * exports type of a default import of that name, anything else to null; e.g. const s =
		 * store, with store imported from './store' resolving to store/index.js, gives
		 * "store/index.exports".
		 */
		private String typeOf(JSNode value) {
			switch (value.getNodeType()) {
			case JSNode.STRING:
				return "String";
			case JSNode.NUMBER:
				return "Number";
			case JSNode.TRUE:
			case JSNode.FALSE:
				return "Boolean";
			case JSNode.REGEX:
				return "RegExp";
			case JSNode.ARRAY:
				return "Array";
			case JSNode.OBJECT:
				return "Object";
			case JSNode.CLASS:
				return JSTypeUtil.toClassType(((JSClassNode) value).getNameNode().getName());
			case JSNode.CONSTRUCT:
				return ((JSConstructNode) value).getExpression().toString();
			case JSNode.IDENTIFIER:
				return fImports.get(value.getText());
			default:
				return null;
			}
		}

		/**
		 * The project-relative path without extension of a "./", "../" or "@/" module that exists
		 * as a .js/.vue/.nvue file or a folder with index.js; null for other modules.
		 */
		private String resolveModule(String spec) {
			File base;
			if (spec.startsWith("./") || spec.startsWith("../")) {
				base = new File(fFile.getParentFile(), spec);
			} else if (spec.startsWith("@/")) {
				// The "@/" prefix is dropped and the rest is taken from the source root.
				base = new File(JSIndexReader.getSourceRoot(fRoot), spec.substring(2));
			} else {
				return null;
			}
			// Tried in order: the spec as written, then with .js, .vue, .nvue, then as a folder
			// with index.js; the first one that is a file wins.
			for (String candidate : new String[] { "", ".js", ".vue", ".nvue", "/index.js" }) {
				File file = new File(base.getPath() + candidate);
				if (file.isFile()) {
					// Normalized before relativizing so ../ segments collapse: in pages/a/a.vue,
					// '../../store' finds store/index.js and returns "store/index".
					return withoutExtension(fRoot.toURI().relativize(file.toURI().normalize()).getPath());
				}
			}
			return null;
		}

		private static String withoutExtension(String path) {
			int dot = path.lastIndexOf('.');
			// A dot only counts after the last slash, so "a.b/c" stays unchanged while "a.b/c.js"
			// gives "a.b/c".
			return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
		}
	}
}
