package io.dcloud.editor.js.inferencing;

import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.parsing.ast.IParseNode;

import java.util.List;

/**
 * Type-name helpers. "Class<X>" names the constructor object X itself (its static side),
 * "Function<X>" a function returning X; the global object is the type "Window".
 */
public class JSTypeUtil {
	private static final String CLASS_PREFIX = "Class<";
	private static final String FUNCTION_PREFIX = "Function<";
	private static final String GLOBAL_TYPE = "Window";

	public static String getDefaultGlobalType() {
		return GLOBAL_TYPE;
	}

	public static TypeElement createGlobalType(String name) {
		return new TypeElement(name);
	}

	/** A type with the name and no members, so callers look its members up in the index. */
	public static TypeElement createEmptyType(String name) {
		return new TypeElement(name);
	}

	public static String toClassType(String typeName) {
		return CLASS_PREFIX + typeName + ">";
	}

	public static String toFunctionType(String typeName) {
		return FUNCTION_PREFIX + typeName + ">";
	}

	public static boolean isClassType(String typeName) {
		return typeName != null && typeName.startsWith(CLASS_PREFIX) && typeName.endsWith(">");
	}

	public static boolean isFunctionType(String typeName) {
		return typeName != null && typeName.startsWith(FUNCTION_PREFIX) && typeName.endsWith(">");
	}

	/** "Class<X>" gives X; any other name is returned as it is (null stays null). */
	public static String getClassType(String typeName) {
		if (isClassType(typeName)) {
			return typeName.substring(CLASS_PREFIX.length(), typeName.length() - 1);
		}
		return typeName;
	}

	/** "Function<X>" gives X; any other name is returned as it is. */
	public static String getFunctionReturnType(String typeName) {
		if (isFunctionType(typeName)) {
			return typeName.substring(FUNCTION_PREFIX.length(), typeName.length() - 1);
		}
		return typeName;
	}

	public static boolean hasContains(List<TypeElement> types, String name) {
		if (types != null && name != null) {
			for (TypeElement type : types) {
				if (name.equals(type.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Gives the property the inferred type name. */
	public static void applySignature(PropertyElement property, String typeName) {
		property.addType(typeName);
	}

	/**
	 * Gives the function the comment's description, its parameters (those of the function node,
	 * typed by the @param tag of the same name, else the tags themselves) and its @return types.
	 */
	public static void applyDocumentation(FunctionElement function, JSNode node, DocumentationBlock block) {
		function.setDescription(block.getText());
		List<DocumentationBlock.Tag> tags = block.getParams();
		if (node instanceof JSFunctionNode && ((JSFunctionNode) node).getParameters() != null) {
			for (IParseNode param : ((JSFunctionNode) node).getParameters()) {
				// a parameter with a default value is "name = value"
				IParseNode name = param instanceof JSAssignmentNode ? ((JSAssignmentNode) param).getLeftHandSide() : param;
				ParameterElement element = new ParameterElement();
				element.setName(name.getText());
				for (DocumentationBlock.Tag tag : tags) {
					if (element.getName().equals(tag.getName())) {
						tag.getTypes().forEach(element::addType);
						element.setDescription(tag.getText());
					}
				}
				function.addParameter(element);
			}
		} else {
			for (DocumentationBlock.Tag tag : tags) {
				ParameterElement element = new ParameterElement();
				element.setName(tag.getName());
				tag.getTypes().forEach(element::addType);
				element.setDescription(tag.getText());
				function.addParameter(element);
			}
		}
		if (block.getReturn() != null) {
			block.getReturn().getTypes().forEach(function::addReturnType);
		}
	}
}
