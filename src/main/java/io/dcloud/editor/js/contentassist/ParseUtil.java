package io.dcloud.editor.js.contentassist;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.htmlext.DomProperties;
import io.dcloud.editor.js.inferencing.JSCurrentNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/** Static helpers over the JS tree for content assist: scopes, enclosing nodes, inferred types. */
public class ParseUtil {
	/** The scope trees of the scripts parsed last, each built on first use (a scope holds its root). */
	private static final Map<IParseNode, JSScope> SCOPES = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<IParseNode, JSScope> eldest) {
			return size() > 16;
		}
	});
	private static final String[] MODULE_EXTENSIONS = { ".js", ".vue", ".nvue" };

	/** The scope tree of the whole script holding the node, or null outside a JS tree. */
	public static JSScope getGlobalScope(IParseNode node) {
		IParseNode root = node;
		while (root != null && root.getParent() != null) {
			root = root.getParent();
		}
		if (!(root instanceof JSParseRootNode)) {
			return null;
		}
		return SCOPES.computeIfAbsent(root, r -> JSScope.build((JSParseRootNode) r));
	}

	/** The innermost scope at the offset in the script holding the node, or null. */
	public static JSScope getScopeAtOffset(IParseNode node, int offset) {
		JSScope global = getGlobalScope(node);
		return global == null ? null : global.getScopeAtOffset(offset);
	}

	/** The member access whose name is the active node (`a.b|`, `a.|`), or null. */
	public static JSGetPropertyNode getGetPropertyNode(IParseNode activeNode, IParseNode statement) {
		if (activeNode instanceof JSGetPropertyNode) {
			return (JSGetPropertyNode) activeNode;
		}
		IParseNode parent = activeNode == null ? null : activeNode.getParent();
		if (parent instanceof JSGetPropertyNode && ((JSGetPropertyNode) parent).getRightHandSide() == activeNode) {
			return (JSGetPropertyNode) parent;
		}
		return null;
	}

	/**
	 * The types of the object left of the dot; "this" stays among them only with includeThis (a
	 * plain `this.` then gives "this", whose members the this-strategy adds, also with a context).
	 */
	public static List<TypeElement> getParentObjectTypes(Project project, TextDocument document, IParseNode activeNode,
			JSGetPropertyNode node, int offset, boolean includeThis, String context) {
		if (node == null) {
			return new ArrayList<>();
		}
		JSAssistNodeTypeInferrer inferrer = new JSAssistNodeTypeInferrer(getScopeAtOffset(node, offset), project, document);
		inferrer.setContextType(includeThis && node.getLeftHandSide() instanceof JSThisNode ? null : context);
		List<TypeElement> types = inferrer.getTypes(node.getLeftHandSide());
		if (!includeThis) {
			types.removeIf(t -> "this".equals(t.getName()));
		}
		return types;
	}

	/** The expected types of the node at the cursor with their allowed values; the owner types go to parentTypes. */
	public static Map<String, List<ValueElement>> infererCurrentNodeType(IParseNode activeNode, int offset,
			List<String> parentTypes, Project project, TextDocument document) {
		JSNode node = (JSNode) activeNode;
		JSCurrentNodeTypeInferrer inferrer = new JSCurrentNodeTypeInferrer(getScopeAtOffset(node, offset), project, document,
				project.getJSIndexQueryHelper(document), node);
		return inferrer.getExpectedTypes(parentTypes);
	}

	/** The expected types of an object literal (the inferrer's node) with their allowed values. */
	public static Map<String, List<ValueElement>> getLiteralPropertyType(JSNode node, JSCurrentNodeTypeInferrer inferrer,
			Index index, JSIndexQueryHelper indexHelper) {
		return inferrer.getExpectedTypes(new ArrayList<>());
	}

	/** The nearest function around the node (not the node itself), or null. */
	public static JSFunctionNode getContainerFunction(JSNode node) {
		IParseNode n = node == null ? null : node.getParent();
		while (n != null && !(n instanceof JSFunctionNode)) {
			n = n.getParent();
		}
		return (JSFunctionNode) n;
	}

	/** The function's own name, else the name it is assigned to; null when none (a declared or keyed function). */
	public static String getFunctionName(JSFunctionNode function) {
		if (function == null) {
			return null;
		}
		String name = function.getNameNode().getName();
		if (!name.isEmpty()) {
			return name;
		}
		IParseNode parent = function.getParent();
		if (parent instanceof JSAssignmentNode) {
			return getAssignmentLeftNodeName((JSAssignmentNode) parent);
		}
		return null;
	}

	/** The assigned target as written, such as "Foo.prototype.bar". */
	public static String getAssignmentLeftNodeName(JSAssignmentNode assignment) {
		JSNode left = assignment.getLeftHandSide();
		return left == null ? null : left.toString();
	}

	/** The with statements whose body holds the node, innermost first. */
	public static Queue<JSWithNode> getContainingWithNodes(JSNode node) {
		Queue<JSWithNode> result = new LinkedList<>();
		IParseNode child = node;
		for (IParseNode n = node == null ? null : node.getParent(); n != null; child = n, n = n.getParent()) {
			if (n instanceof JSWithNode && ((JSWithNode) n).getExpression() != child) {
				result.add((JSWithNode) n);
			}
		}
		return result;
	}

	/** Keeps one member per name: the one whose owner comes first in types (the most specific). */
	public static List<PropertyElement> filterParentProperty(List<String> types, List<PropertyElement> properties) {
		Map<String, PropertyElement> kept = new LinkedHashMap<>();
		for (PropertyElement p : properties) {
			kept.merge(String.valueOf(p.getName()), p, (a, b) -> rank(types, b) < rank(types, a) ? b : a);
		}
		return new ArrayList<>(kept.values());
	}

	private static int rank(List<String> types, PropertyElement p) {
		int i = types.indexOf(p.getOwningType());
		return i < 0 ? Integer.MAX_VALUE : i;
	}

	/**
	 * The other side of where a node stands: for a name, the last value bound to it; for an assigned
	 * value, the target (`a.b = |`: a.b); for a property value, its pair; for an argument, the call.
	 */
	public static JSNode getEqualsExpressNode(IParseNode node) {
		if (node instanceof JSIdentifierNode) {
			List<JSNode> values = getEqualsIdentifierNode(node);
			if (!values.isEmpty()) {
				return values.get(values.size() - 1);
			}
		}
		IParseNode parent = node == null ? null : node.getParent();
		if (parent instanceof JSAssignmentNode) {
			JSAssignmentNode a = (JSAssignmentNode) parent;
			return node == a.getRightHandSide() ? a.getLeftHandSide() : a.getRightHandSide();
		}
		if (parent instanceof JSNameValuePairNode && ((JSNameValuePairNode) parent).getValue() == node) {
			return (JSNode) parent;
		}
		if (parent instanceof JSDeclarationNode && ((JSDeclarationNode) parent).getIdentifier() == node) {
			return ((JSDeclarationNode) parent).getValue();
		}
		if (parent instanceof JSArgumentsNode && parent.getParent() instanceof JSNode) {
			return (JSNode) parent.getParent();
		}
		return null;
	}

	/** The values bound to the name in the scope where it is written (an import binds its declaration). */
	public static List<JSNode> getEqualsIdentifierNode(IParseNode node) {
		if (!(node instanceof JSIdentifierNode) || node instanceof JSThisNode) {
			return new ArrayList<>();
		}
		JSScope scope = getScopeAtOffset(node, node.getStartingOffset());
		JSPropertyCollection symbol = scope == null ? null : scope.getSymbol(node.getText());
		return symbol == null ? new ArrayList<>() : new ArrayList<>(symbol.getValues());
	}

	/** The values of `a.b` read from this script: property b of the object literals bound to a. */
	public static List<JSNode> getPropertyValues(JSGetPropertyNode node) {
		List<JSNode> result = new ArrayList<>();
		JSNode lhs = node.getLeftHandSide();
		if (node.getRightHandSide() == null) {
			return result;
		}
		List<JSNode> owners = lhs instanceof JSGetPropertyNode ? getPropertyValues((JSGetPropertyNode) lhs)
				: lhs instanceof JSObjectNode ? List.of(lhs) : getEqualsIdentifierNode(lhs);
		for (JSNode owner : owners) {
			if (owner instanceof JSObjectNode) {
				IParseNode value = ((JSObjectNode) owner).getProperties().get(node.getRightHandSide().getText());
				if (value instanceof JSNode) {
					result.add((JSNode) value);
				}
			}
		}
		return result;
	}

	/** The members named name of the type and its ancestors, the most specific first. */
	public static List<PropertyElement> getMembers(JSIndexQueryHelper helper, Index index, String type, String name) {
		List<String> chain = helper.getTypeAncestorNames(index, type);
		chain.add(0, type);
		List<PropertyElement> result = new ArrayList<>();
		for (PropertyElement p : helper.getTypeMembers(index, chain)) {
			if (name.equals(p.getName())) {
				result.add(p);
			}
		}
		return result;
	}

	/**
	 * The exports type of a project module named by a string node ('./store', '@/utils/a'), as the
	 * index names it: the project-relative path without extension plus ".exports"; null for packages.
	 */
	public static String getModuleType(Project project, TextDocument document, JSNode module) {
		if (!(module instanceof JSStringNode) || project == null || document == null || document.getURI() == null) {
			return null;
		}
		String ref = ((JSStringNode) module).getString();
		File file;
		if (ref.startsWith("./") || ref.startsWith("../")) {
			file = new File(document.getURI().resolve(ref));
		} else if (ref.startsWith("@/")) {
			file = new File(project.getSourceLocation(), ref.substring(2));
		} else {
			return null;
		}
		String path = file.getPath();
		for (String ext : MODULE_EXTENSIONS) {
			if (path.endsWith(ext)) {
				path = path.substring(0, path.length() - ext.length());
			}
		}
		if (!exists(path) && exists(path + "/index")) {
			path = path + "/index";
		}
		return project.getURI().relativize(new File(path).toURI()).getPath() + ".exports";
	}

	private static boolean exists(String path) {
		for (String ext : MODULE_EXTENSIONS) {
			if (new File(path + ext).isFile()) {
				return true;
			}
		}
		return false;
	}

	/** The type whose members a value of the named type has: arrays and functions by their base type. */
	public static String toMemberType(String type) {
		if (type == null) {
			return null;
		}
		if (type.endsWith("[]") || type.startsWith("Array<")) {
			return "Array";
		}
		return type.startsWith("Function<") || type.startsWith("Function(") ? "Function" : type;
	}

	/**
	 * The element a value is set on, from getEqualsExpressNode's target: `el.className = |` or
	 * `el.setAttribute('type', |)` gives tag div when el holds document.createElement('div'); else tagName.
	 */
	public static DomProperties inferrerDomProperties(JSNode node, String tagName) {
		DomProperties result = new DomProperties();
		result.setTagName(tagName);
		JSNode target = node instanceof JSInvokeNode ? ((JSInvokeNode) node).getExpression() : node;
		if (target instanceof JSGetPropertyNode && (target != node || ((JSGetPropertyNode) target).getRightHandSide() != null)) {
			for (JSNode value : getEqualsIdentifierNode(((JSGetPropertyNode) target).getLeftHandSide())) {
				if (value instanceof JSInvokeNode && value.getFirstChild() != null
						&& value.getFirstChild().toString().endsWith("createElement")
						&& ((JSInvokeNode) value).getArguments().getFirstChild() instanceof JSStringNode) {
					result.setTagName(((JSStringNode) ((JSInvokeNode) value).getArguments().getFirstChild()).getString());
				}
			}
		}
		return result;
	}

	/** Whether an owner type of the value is a URI string type. */
	public static boolean isParentContainURIType(List<String> parentTypes) {
		for (String type : parentTypes) {
			if (type != null && type.endsWith("URIString")) {
				return true;
			}
		}
		return false;
	}

	/** The easycom rules of pages.json: pattern to component path. */
	public static Map<String, String> getEasycomRules(String pagesJson) {
		// pages.json may hold comments, which the lenient gson parser skips
		Map<String, String> rules = new LinkedHashMap<>();
		JsonElement root = new JsonParser().parse(pagesJson);
		JsonElement easycom = root.isJsonObject() ? root.getAsJsonObject().get("easycom") : null;
		if (easycom instanceof JsonObject && ((JsonObject) easycom).get("custom") instanceof JsonObject) {
			for (Map.Entry<String, JsonElement> e : ((JsonObject) easycom).getAsJsonObject("custom").entrySet()) {
				if (e.getValue().isJsonPrimitive()) {
					rules.put(e.getKey(), e.getValue().getAsString());
				}
			}
		}
		return rules;
	}
}
