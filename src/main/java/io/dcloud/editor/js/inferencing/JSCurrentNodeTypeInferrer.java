package io.dcloud.editor.js.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Infers the type a value is expected to have from where it stands: the parameter of the call it is
 * passed to, the property of the object literal or member it is assigned to, the element type of the
 * array holding it, or ComponentOptions for the default export of a single-file component. Each type
 * maps to the allowed values of that parameter or property (given with the first type only).
 */
public class JSCurrentNodeTypeInferrer {
	private final Project fProject;
	private final JSIndexQueryHelper fIndexHelper;
	private final JSNode fNode;
	private final JSAssistNodeTypeInferrer fInferrer;

	public JSCurrentNodeTypeInferrer(JSScope scope, Project project, TextDocument document, JSIndexQueryHelper indexHelper,
			JSNode node) {
		fProject = project;
		fIndexHelper = indexHelper;
		fNode = node;
		fInferrer = new JSAssistNodeTypeInferrer(scope, project, document);
	}

	/** The expected types of the node given at construction. */
	public Map<String, List<ValueElement>> getExpectedTypes(List<String> parentTypes) {
		return getExpectedTypes(fNode, parentTypes, 0);
	}

	/**
	 * The expected types of the node with their allowed values; the types of the object owning the
	 * target parameter or property are added to parentTypes.
	 */
	private Map<String, List<ValueElement>> getExpectedTypes(IParseNode node, List<String> parentTypes, int depth) {
		Map<String, List<ValueElement>> result = new LinkedHashMap<>();
		IParseNode parent = node == null ? null : node.getParent();
		if (parent == null || depth > 8) {
			return result;
		}
		if (parent instanceof JSArgumentsNode) {
			int index = node.getIndex();
			for (FunctionElement f : getCalledFunctions(parent.getParent(), parentTypes)) {
				List<ParameterElement> params = f.getParameters();
				if (index < params.size()) {
					put(result, params.get(index).getTypes(), params.get(index).getValues());
				}
			}
		} else if (parent instanceof JSNameValuePairNode && node == ((JSNameValuePairNode) parent).getValue()) {
			List<String> owners = new ArrayList<>(getExpectedTypes(parent.getParent(), new ArrayList<>(), depth + 1).keySet());
			parentTypes.addAll(owners);
			putMembers(result, owners, ((JSNameValuePairNode) parent).getNameString());
		} else if (parent instanceof JSAssignmentNode && node == ((JSAssignmentNode) parent).getRightHandSide()
				&& ((JSAssignmentNode) parent).getLeftHandSide() instanceof JSGetPropertyNode) {
			JSGetPropertyNode target = (JSGetPropertyNode) ((JSAssignmentNode) parent).getLeftHandSide();
			if (target.getRightHandSide() != null) {
				List<String> owners = JSAssistNodeTypeInferrer.names(fInferrer.getTypes(target.getLeftHandSide()));
				parentTypes.addAll(owners);
				putMembers(result, owners, target.getRightHandSide().getText());
			}
		} else if (parent instanceof JSArrayNode) {
			for (String arrayType : getExpectedTypes(parent, parentTypes, depth + 1).keySet()) {
				String element = elementType(arrayType);
				if (element != null) {
					result.putIfAbsent(element, new ArrayList<>());
				}
			}
		} else if (parent instanceof JSExportDeclarationNode && node instanceof JSObjectNode
				&& ((JSExportDeclarationNode) parent).isDefault() && parent.getParent() instanceof JSParseRootNode
				&& ((JSParseRootNode) parent.getParent()).isSFC()) {
			result.put("ComponentOptions", new ArrayList<>());
		}
		return result;
	}

	/** The indexed functions a call or new expression reaches; the callee's owner types go to parentTypes. */
	private List<FunctionElement> getCalledFunctions(IParseNode call, List<String> parentTypes) {
		Index index = fProject.getIndex();
		boolean construct = call instanceof JSConstructNode;
		JSNode callee = construct ? ((JSConstructNode) call).getExpression()
				: call instanceof JSInvokeNode ? ((JSInvokeNode) call).getExpression() : null;
		List<PropertyElement> members = new ArrayList<>();
		if (!construct && callee instanceof JSGetPropertyNode && ((JSGetPropertyNode) callee).getRightHandSide() != null) {
			JSGetPropertyNode gp = (JSGetPropertyNode) callee;
			List<String> owners = JSAssistNodeTypeInferrer.names(fInferrer.getTypes(gp.getLeftHandSide()));
			parentTypes.addAll(owners);
			for (String owner : owners) {
				members.addAll(ParseUtil.getMembers(fIndexHelper, index, owner, gp.getRightHandSide().getText()));
			}
		} else if (construct && callee != null
				|| callee instanceof JSIdentifierNode && ParseUtil.getEqualsIdentifierNode(callee).isEmpty()) {
			// a global function, or the constructors of the type (kept with it or with the global type)
			if (construct) {
				members.addAll(fIndexHelper.getTypeMembers(index, callee.toString()));
			}
			members.addAll(fIndexHelper.getTypeMembers(index, JSTypeUtil.getDefaultGlobalType(), callee.toString()));
		}
		List<FunctionElement> result = new ArrayList<>();
		for (PropertyElement p : members) {
			if (p instanceof FunctionElement && (!construct || ((FunctionElement) p).isConstructor())) {
				result.add((FunctionElement) p);
			}
		}
		return result;
	}

	private void putMembers(Map<String, List<ValueElement>> result, List<String> owners, String name) {
		for (String owner : owners) {
			// "Object<X>": every property value is an X
			if (owner.startsWith("Object<") && owner.endsWith(">")) {
				result.putIfAbsent(owner.substring(7, owner.length() - 1), new ArrayList<>());
			}
			for (PropertyElement p : ParseUtil.getMembers(fIndexHelper, fProject.getIndex(), owner, name)) {
				put(result, p.getTypeNames(), p.getValues());
			}
		}
	}

	private static void put(Map<String, List<ValueElement>> result, List<String> types, List<ValueElement> values) {
		boolean first = true;
		for (String type : types) {
			List<ValueElement> list = result.computeIfAbsent(type, t -> new ArrayList<>());
			if (first) {
				list.addAll(values);
				first = false;
			}
		}
	}

	/** "Array<X>" and "X[]" give X; other names null. */
	private static String elementType(String type) {
		if (type.startsWith("Array<") && type.endsWith(">")) {
			return type.substring(6, type.length() - 1);
		}
		return type.endsWith("[]") ? type.substring(0, type.length() - 2) : null;
	}
}
