package io.dcloud.editor.js.contentassist.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.html.VueInstance;
import com.prirovio.language.js.JSContentProcessor;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Infers the types of an expression: literals, new X(), names through their scope values or the
 * project's globals, member access and calls through the index's property and return types, object
 * literals as types holding their own properties, and this as "this" unless a context type is set.
 * As a walker, visit(node) infers the node (without descending) for getTypes()/getTypeNames().
 */
public class JSAssistNodeTypeInferrer implements JSTreeWalker {
	private static final String THIS = "this";
	private static final int MAX_DEPTH = 12;

	private final JSScope fScope;
	private final Project fProject;
	private final TextDocument fDocument;
	private String fContextType;
	private final JSIndexQueryHelper fIndexHelper;
	private List<TypeElement> fTypes = new ArrayList<>();
	private final Set<JSNode> fActive = new HashSet<>();

	public JSAssistNodeTypeInferrer(JSScope scope, Project project, TextDocument document) {
		fScope = scope;
		fProject = project;
		fDocument = document;
		fIndexHelper = project.getJSIndexQueryHelper(document);
	}

	/** The type `this` stands for; null or empty keeps "this". */
	public void setContextType(String type) {
		fContextType = type;
	}

	@Override
	public void visit(JSNode node) {
		fTypes = infer(node);
	}

	/** The types of the last visited node. */
	public List<TypeElement> getTypes() {
		return fTypes;
	}

	public List<String> getTypeNames() {
		return names(fTypes);
	}

	/** The types of the node, in a list the caller may change. */
	public List<TypeElement> getTypes(IParseNode node) {
		return node instanceof JSNode ? infer((JSNode) node) : new ArrayList<>();
	}

	public static List<String> names(List<TypeElement> types) {
		List<String> result = new ArrayList<>();
		for (TypeElement t : types) {
			if (t.getName() != null && !result.contains(t.getName())) {
				result.add(t.getName());
			}
		}
		return result;
	}

	private List<TypeElement> infer(JSNode node) {
		Map<String, TypeElement> result = new LinkedHashMap<>();
		if (node == null || fActive.size() > MAX_DEPTH || !fActive.add(node)) {
			return new ArrayList<>();
		}
		try {
			collect(node, result);
		} finally {
			fActive.remove(node);
		}
		return new ArrayList<>(result.values());
	}

	private void collect(JSNode node, Map<String, TypeElement> result) {
		if (node instanceof JSThisNode && (fContextType == null || fContextType.isEmpty())) {
			add(result, THIS);
		} else if (node instanceof JSThisNode) {
			// in a component's options also a type holding the component's own members
			JSObjectNode options = JSContentProcessor.getVueOptions(node);
			if (options != null) {
				result.put("Vue#component", componentType(options));
			}
			add(result, fContextType);
		} else if (node instanceof JSIdentifierNode) {
			collectName((JSIdentifierNode) node, result);
		} else if (node instanceof JSObjectNode) {
			result.put("Object#" + node.getStartingOffset(), objectType((JSObjectNode) node));
		} else if (node instanceof JSGetPropertyNode) {
			JSGetPropertyNode gp = (JSGetPropertyNode) node;
			List<JSNode> values = ParseUtil.getPropertyValues(gp);
			values.forEach(v -> addNode(result, v));
			if (values.isEmpty() && gp.getRightHandSide() != null) {
				for (PropertyElement p : members(infer(gp.getLeftHandSide()), gp.getRightHandSide().getText())) {
					addTypes(result, p, false);
				}
			}
		} else if (node instanceof JSInvokeNode) {
			collectCall((JSInvokeNode) node, result);
		} else if (node instanceof JSAssignmentNode) {
			addNode(result, ((JSAssignmentNode) node).getRightHandSide());
		} else if (node.getNodeType() == JSNode.CONDITIONAL || "||".equals(node instanceof JSOperatorNode ? ((JSOperatorNode) node).getOperator() : null)) {
			// either side
			addNode(result, node.getChild(node.getChildCount() - 2));
			addNode(result, node.getChild(node.getChildCount() - 1));
		} else {
			add(result, literalType(node));
		}
	}

	/** The type a value shows by its own form (a literal, a function, new X()), or null. */
	public static String literalType(JSNode node) {
		if (node instanceof JSStringNode) {
			return "String";
		}
		if (node instanceof JSLiteralNode) {
			short t = node.getNodeType();
			return t == JSNode.NUMBER ? "Number" : t == JSNode.REGEX ? "RegExp" : t == JSNode.NULL ? null : "Boolean";
		}
		if (node instanceof JSConstructNode) {
			JSNode expr = ((JSConstructNode) node).getExpression();
			return expr == null ? null : expr.toString();
		}
		return node instanceof JSArrayNode ? "Array" : node instanceof JSObjectNode ? "Object"
				: node instanceof JSFunctionNode || node instanceof JSClassNode ? "Function" : null;
	}

	private void collectName(JSIdentifierNode node, Map<String, TypeElement> result) {
		// the scope where the name is written; fScope for a node outside a parsed script
		JSScope scope = ParseUtil.getScopeAtOffset(node, node.getStartingOffset());
		JSPropertyCollection symbol = scope != null ? scope.getSymbol(node.getName())
				: fScope != null ? fScope.getSymbol(node.getName()) : null;
		for (JSNode value : symbol != null ? symbol.getValues() : List.<JSNode>of()) {
			if (value instanceof JSImportDeclarationNode) {
				// a project module gives its exports type; a package (import Vue from 'vue') names the global
				String module = ParseUtil.getModuleType(fProject, fDocument, ((JSImportDeclarationNode) value).getFromNode());
				if (module == null) {
					globals(node.getName(), result, false);
				} else {
					add(result, module);
				}
			} else {
				addNode(result, value);
			}
		}
		if (symbol == null) {
			globals(node.getName(), result, false);
		}
	}

	/** The types (or, called, the return types) of the global of that name: a member of the global type. */
	private void globals(String name, Map<String, TypeElement> result, boolean called) {
		for (PropertyElement p : fIndexHelper.getTypeMembers(fProject.getIndex(), JSTypeUtil.getDefaultGlobalType(), name)) {
			addTypes(result, p, called);
		}
	}

	/** A call: require(module) its exports, a function of this script what it returns, an indexed one its return types. */
	private void collectCall(JSInvokeNode call, Map<String, TypeElement> result) {
		JSNode callee = call.getExpression();
		if (callee instanceof JSIdentifierNode && "require".equals(callee.getText()) && call.getArguments() != null) {
			add(result, ParseUtil.getModuleType(fProject, fDocument, (JSNode) call.getArguments().getFirstChild()));
			return;
		}
		List<JSNode> values = callee instanceof JSIdentifierNode ? ParseUtil.getEqualsIdentifierNode(callee)
				: callee instanceof JSGetPropertyNode ? ParseUtil.getPropertyValues((JSGetPropertyNode) callee) : List.of();
		for (JSNode value : values) {
			if (value instanceof JSFunctionNode) {
				((JSFunctionNode) value).getReturnNodes().forEach(r -> addNode(result, r.getExpression()));
			}
		}
		if (!values.isEmpty()) {
			return;
		}
		if (callee instanceof JSGetPropertyNode && ((JSGetPropertyNode) callee).getRightHandSide() != null) {
			JSGetPropertyNode gp = (JSGetPropertyNode) callee;
			for (PropertyElement p : members(infer(gp.getLeftHandSide()), gp.getRightHandSide().getText())) {
				addTypes(result, p, true);
			}
		} else if (callee instanceof JSIdentifierNode) {
			globals(callee.getText(), result, true);
		}
	}

	/** An object literal as a type holding its properties, each typed by its value. */
	private TypeElement objectType(JSObjectNode object) {
		TypeElement type = new TypeElement("Object");
		for (IParseNode child : object) {
			if (child instanceof JSNameValuePairNode) {
				JSNameValuePairNode pair = (JSNameValuePairNode) child;
				addProperty(type, pair.getNameString(), pair.getValue() != null ? pair.getValue() : pair.getName());
			}
		}
		return type;
	}

	/** The component's data, props and methods typed by their values, and its computed attributes. */
	private TypeElement componentType(JSObjectNode options) {
		TypeElement type = new TypeElement(fContextType);
		VueInstance vue = new VueInstance(options, ParseUtil.getGlobalScope(options));
		for (Map<String, JSNode> members : List.of(vue.getDatas(), vue.getProperties(), vue.getMethods(true))) {
			members.forEach((name, value) -> addProperty(type, name, value));
		}
		vue.getComputeAttrs().keySet().forEach(name -> addProperty(type, name, null));
		return type;
	}

	private void addProperty(TypeElement type, String name, JSNode value) {
		PropertyElement property = value instanceof JSFunctionNode ? new FunctionElement() : new PropertyElement();
		property.setName(name);
		infer(value).forEach(t -> property.addType(t.getName()));
		type.addProperty(property);
	}

	/** The members named name of the types and their ancestors, from the index. */
	private List<PropertyElement> members(List<TypeElement> types, String name) {
		List<PropertyElement> result = new ArrayList<>();
		for (TypeElement type : types) {
			if (type.hasProperties()) {
				PropertyElement p = type.getProperty(name);
				if (p != null) {
					result.add(p);
				}
			} else if (!THIS.equals(type.getName())) {
				result.addAll(ParseUtil.getMembers(fIndexHelper, fProject.getIndex(), type.getName(), name));
			}
		}
		return result;
	}

	/** A property's types; a function is "Function" unless called, then its return types. */
	private static void addTypes(Map<String, TypeElement> result, PropertyElement p, boolean called) {
		if (p instanceof FunctionElement && !called) {
			add(result, "Function");
			return;
		}
		for (String t : p.getTypeNames()) {
			add(result, called ? JSTypeUtil.getFunctionReturnType(t) : t);
		}
	}

	private void addNode(Map<String, TypeElement> result, IParseNode node) {
		if (node instanceof JSNode) {
			for (TypeElement t : infer((JSNode) node)) {
				result.putIfAbsent(t.hasProperties() ? "Object#" + result.size() : t.getName(), t);
			}
		}
	}

	private static void add(Map<String, TypeElement> result, String name) {
		name = ParseUtil.toMemberType(name);
		if (name != null && !name.isEmpty()) {
			result.putIfAbsent(name, JSTypeUtil.createEmptyType(name));
		}
	}
}
