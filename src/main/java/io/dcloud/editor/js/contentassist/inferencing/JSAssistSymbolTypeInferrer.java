package io.dcloud.editor.js.contentassist.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.parsing.ast.IParseNode;

/** Turns the symbols of one scope into properties typed by what is assigned to them. */
public class JSAssistSymbolTypeInferrer {
	private final JSScope fScope;
	private final JSAssistNodeTypeInferrer fInferrer;
	private final boolean fReturnTypes;

	/** returnTypes: whether a function symbol gets the inferred types of what it returns. */
	public JSAssistSymbolTypeInferrer(JSScope scope, Project project, TextDocument document, boolean returnTypes) {
		fScope = scope;
		fReturnTypes = returnTypes;
		fInferrer = new JSAssistNodeTypeInferrer(scope, project, document);
	}

	/** The property of that name in the collection, or an empty one. */
	public JSPropertyCollection getSymbolProperty(JSPropertyCollection object, String name) {
		JSPropertyCollection property = object == null ? null : object.getProperty(name);
		return property != null ? property : new JSPropertyCollection();
	}

	/**
	 * The symbol of this scope as a property: a function (with its parameter names) when a function is
	 * assigned to it, else a property with the types of its values; null when the scope has no such symbol.
	 */
	public PropertyElement getSymbolPropertyElement(String name) {
		JSPropertyCollection symbol = fScope.getObject().getProperty(name);
		if (symbol == null) {
			return null;
		}
		PropertyElement result = null;
		for (JSNode value : symbol.getValues()) {
			if (value instanceof JSFunctionNode) {
				result = function((JSFunctionNode) value);
				break;
			}
		}
		if (result == null) {
			result = new PropertyElement();
			for (JSNode value : symbol.getValues()) {
				for (TypeElement type : fInferrer.getTypes(value)) {
					result.addType(type.getName());
				}
			}
		}
		result.setName(name);
		return result;
	}

	private FunctionElement function(JSFunctionNode fn) {
		FunctionElement f = new FunctionElement();
		if (fn.getParameters() != null) {
			for (IParseNode param : fn.getParameters()) {
				ParameterElement p = new ParameterElement();
				p.setName(param.toString());
				f.addParameter(p);
			}
		}
		if (fReturnTypes) {
			for (JSReturnNode r : fn.getReturnNodes()) {
				for (TypeElement type : fInferrer.getTypes(r.getExpression())) {
					f.addReturnType(type.getName());
				}
			}
		}
		return f;
	}
}
