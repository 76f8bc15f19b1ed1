package io.dcloud.editor.js.contentassist.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSLiteralNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSOperatorNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;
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
	private JSIndexQueryHelper fIndexHelper;
	private List<TypeElement> fTypes = new ArrayList<>();
	private final Set<JSNode> fActive = new HashSet<>();

	public JSAssistNodeTypeInferrer(JSScope scope, Project project, TextDocument document) {
		fScope = scope;
		fProject = project;
		fDocument = document;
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
		if (node instanceof JSThisNode) {
			add(result, fContextType != null && !fContextType.isEmpty() ? fContextType : THIS);
		} else if (node instanceof JSIdentifierNode) {
			collectName((JSIdentifierNode) node, result);
		} else if (node instanceof JSStringNode) {
			add(result, "String");
		} else if (node instanceof JSLiteralNode) {
			short t = node.getNodeType();
			add(result, t == JSNode.NUMBER ? "Number" : t == JSNode.REGEX ? "RegExp" : t == JSNode.NULL ? null : "Boolean");
		} else if (node instanceof JSArrayNode) {
			add(result, "Array");
		} else if (node instanceof JSFunctionNode || node instanceof JSClassNode) {
			add(result, "Function");
		} else if (node instanceof JSObjectNode) {
			TypeElement type = objectType((JSObjectNode) node);
			result.put("Object#" + node.getStartingOffset(), type);
		} else if (node instanceof JSConstructNode) {
			JSNode expr = ((JSConstructNode) node).getExpression();
			add(result, expr == null ? null : expr.toString());
		} else if (node instanceof JSGetPropertyNode) {
			JSGetPropertyNode gp = (JSGetPropertyNode) node;
			List<JSNode> values = ParseUtil.getPropertyValues(gp);
			if (!values.isEmpty()) {
				addAll(result, values);
			} else if (gp.getRightHandSide() != null) {
				for (PropertyElement p : members(infer(gp.getLeftHandSide()), gp.getRightHandSide().getText())) {
					addTypes(result, p, false);
				}
			}
		} else if (node instanceof JSInvokeNode) {
			collectCall((JSInvokeNode) node, result);
		} else if (node instanceof JSAssignmentNode) {
			addNode(result, ((JSAssignmentNode) node).getRightHandSide());
		} else if (node instanceof JSDeclarationNode) {
			addNode(result, ((JSDeclarationNode) node).getValue());
		} else if (node instanceof JSOperatorNode) {
			String op = ((JSOperatorNode) node).getOperator();
			if (node.getNodeType() == JSNode.CONDITIONAL) {
				addNode(result, node.getChild(1));
				addNode(result, node.getChild(2));
			} else if ("||".equals(op) || "&&".equals(op) || "??".equals(op)) {
				addNode(result, node.getChild(0));
				addNode(result, node.getChild(1));
			}
		}
	}

	private void collectName(JSIdentifierNode node, Map<String, TypeElement> result) {
		String name = node.getName();
		// the scope where the name is written; fScope for a node outside a parsed script
		JSScope scope = ParseUtil.getScopeAtOffset(node, node.getStartingOffset());
		if (scope == null) {
			scope = fScope;
		}
		JSPropertyCollection symbol = scope == null ? null : scope.getSymbol(name);
		if (symbol != null) {
			for (JSNode value : symbol.getValues()) {
				if (value instanceof JSImportDeclarationNode) {
					String module = ParseUtil.getModuleType(fProject, fDocument, ((JSImportDeclarationNode) value).getFromNode());
					if (module != null) {
						add(result, module);
					} else {
						globals(name, result);
					}
				} else {
					addNode(result, value);
				}
			}
			return;
		}
		globals(name, result);
	}

	/** The types of the global of that name (a member of the global type) in the index. */
	private void globals(String name, Map<String, TypeElement> result) {
		if (getIndexHelper() == null) {
			return;
		}
		for (PropertyElement p : getIndexHelper().getTypeMembers(fProject.getIndex(), JSTypeUtil.getDefaultGlobalType(), name)) {
			addTypes(result, p, false);
		}
	}

	private void collectCall(JSInvokeNode call, Map<String, TypeElement> result) {
		JSNode callee = call.getExpression();
		if (callee instanceof JSIdentifierNode && "require".equals(callee.getText()) && call.getArguments() != null) {
			add(result, ParseUtil.getModuleType(fProject, fDocument, (JSNode) call.getArguments().getFirstChild()));
			return;
		}
		// functions of this script: the types of what they return
		List<JSNode> values = callee instanceof JSIdentifierNode ? ParseUtil.getEqualsIdentifierNode(callee)
				: callee instanceof JSGetPropertyNode ? ParseUtil.getPropertyValues((JSGetPropertyNode) callee) : List.of();
		boolean local = false;
		for (JSNode value : values) {
			if (value instanceof JSFunctionNode) {
				local = true;
				for (JSReturnNode r : ((JSFunctionNode) value).getReturnNodes()) {
					addNode(result, r.getExpression());
				}
			}
		}
		if (local) {
			return;
		}
		// indexed functions: their return types
		Map<String, TypeElement> calleeTypes = new LinkedHashMap<>();
		if (callee instanceof JSGetPropertyNode && ((JSGetPropertyNode) callee).getRightHandSide() != null) {
			JSGetPropertyNode gp = (JSGetPropertyNode) callee;
			for (PropertyElement p : members(infer(gp.getLeftHandSide()), gp.getRightHandSide().getText())) {
				addTypes(calleeTypes, p, true);
			}
		} else if (callee instanceof JSIdentifierNode && values.isEmpty()) {
			if (getIndexHelper() != null) {
				for (PropertyElement p : getIndexHelper().getTypeMembers(fProject.getIndex(),
						JSTypeUtil.getDefaultGlobalType(), callee.getText())) {
					addTypes(calleeTypes, p, true);
				}
			}
		}
		result.putAll(calleeTypes);
	}

	/** An object literal as a type holding its properties, each typed by its value. */
	private TypeElement objectType(JSObjectNode object) {
		TypeElement type = new TypeElement("Object");
		for (IParseNode child : object) {
			if (!(child instanceof JSNameValuePairNode)) {
				continue;
			}
			JSNameValuePairNode pair = (JSNameValuePairNode) child;
			JSNode value = pair.getValue() != null ? pair.getValue() : pair.getName();
			PropertyElement property = value instanceof JSFunctionNode ? new FunctionElement() : new PropertyElement();
			property.setName(pair.getNameString());
			if (!(value instanceof JSFunctionNode)) {
				for (TypeElement t : infer(value)) {
					property.addType(t.getName());
				}
			} else {
				property.addType("Function");
			}
			type.addProperty(property);
		}
		return type;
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
			} else if (!THIS.equals(type.getName()) && getIndexHelper() != null) {
				result.addAll(ParseUtil.getMembers(getIndexHelper(), fProject.getIndex(), type.getName(), name));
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

	private void addAll(Map<String, TypeElement> result, List<JSNode> nodes) {
		for (JSNode n : nodes) {
			addNode(result, n);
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

	private JSIndexQueryHelper getIndexHelper() {
		if (fIndexHelper == null && fProject != null) {
			fIndexHelper = fProject.getJSIndexQueryHelper(fDocument);
		}
		return fIndexHelper;
	}
}
