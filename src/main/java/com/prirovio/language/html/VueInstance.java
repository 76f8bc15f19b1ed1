package com.prirovio.language.html;

import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options object of a Vue instance: its components, methods, data, computed attributes and
 * props, each name with the node defining it. Names written as identifiers (`components: {MyButton}`,
 * `mixins: [base]`) are looked up in the script's top-level symbols.
 */
public class VueInstance {
	private final JSObjectNode fOptions;
	private final JSScope fScope;

	VueInstance(JSObjectNode options, JSParseRootNode script) {
		this(options, JSScope.build(script));
	}

	public VueInstance(JSObjectNode options, JSScope scope) {
		fOptions = options;
		fScope = scope;
	}

	/** The tag of a component: MyButton and myButton give my-button, as Vue hyphenates. */
	public static String convertComponentName(String name) {
		return name.replaceAll("\\B([A-Z])", "-$1").toLowerCase();
	}

	public Collection<String> getComponents() {
		return members("components").keySet();
	}

	/** Where the component is defined in the page (its import or declaration), or null. */
	public IParseNode getComponentNode(String name) {
		return resolve(members("components").get(name));
	}

	/** The methods; with mixins, also those of the mixins defined in the script (own ones win). */
	public Map<String, JSNode> getMethods(boolean withMixins) {
		Map<String, JSNode> methods = members("methods");
		JSNode mixins = withMixins ? resolve(option("mixins")) : null;
		if (mixins instanceof JSArrayNode) {
			for (IParseNode mixin : mixins) {
				JSNode object = resolve(mixin);
				if (object instanceof JSObjectNode && object != fOptions) {
					new VueInstance((JSObjectNode) object, fScope).getMethods(true).forEach(methods::putIfAbsent);
				}
			}
		}
		return methods;
	}

	/** The properties of the object data() returns (its last object return), or of a data object. */
	public Map<String, JSNode> getDatas() {
		JSNode data = resolve(option("data"));
		if (data instanceof JSFunctionNode) {
			JSFunctionNode fn = (JSFunctionNode) data;
			data = fn.getBody() instanceof JSObjectNode ? fn.getBody() : null;
			for (JSReturnNode ret : fn.getReturnNodes()) {
				JSNode value = resolve(ret.getExpression());
				if (value instanceof JSObjectNode) {
					data = value;
				}
			}
		}
		return members(data);
	}

	public Map<String, JSNode> getComputeAttrs() {
		return members("computed");
	}

	/** Props as an array of names (each with its string node) or as an object. */
	public Map<String, JSNode> getProperties() {
		JSNode props = resolve(option("props"));
		if (props instanceof JSArrayNode) {
			Map<String, JSNode> result = new LinkedHashMap<>();
			for (IParseNode item : props) {
				if (item instanceof JSStringNode) {
					result.put(((JSStringNode) item).getString(), (JSNode) item);
				}
			}
			return result;
		}
		return members(props);
	}

	private IParseNode option(String name) {
		return fOptions.getProperties().get(name);
	}

	private Map<String, JSNode> members(String option) {
		return members(resolve(option(option)));
	}

	private static Map<String, JSNode> members(JSNode object) {
		Map<String, JSNode> result = new LinkedHashMap<>();
		if (object instanceof JSObjectNode) {
			((JSObjectNode) object).getProperties().forEach((name, value) -> result.put(name, (JSNode) value));
		}
		return result;
	}

	/** An identifier's first top-level value (a declaration's value, an import), else the node itself. */
	private JSNode resolve(IParseNode node) {
		if (node instanceof JSIdentifierNode) {
			JSPropertyCollection symbol = fScope.getSymbol(node.getText());
			if (symbol != null && !symbol.getValues().isEmpty()) {
				return symbol.getValues().get(0);
			}
		}
		return node instanceof JSNode ? (JSNode) node : null;
	}
}
