/*
 * Checks the shapes of the JavaScript parse trees that completion code walks: store modules and
 * their options, component scripts, partly typed code, shifted offsets and doc comments. The parse
 * helper goes through ParserPoolFactory with the js content type id. startingOffsetShiftsEveryNode
 * instead builds a JSParser directly so it can pass its own parse state. Assertions reach children
 * by index, so they pin down the tree layout as well as the node types.
 */
package io.dcloud.editor.js.parsing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

class JSParserTest {
	private static JSParseRootNode parse(String source) {
		return (JSParseRootNode) ParserPoolFactory.parse("com.aptana.contenttype.js", new JSParseState(source))
				.getRootNode();
	}

	@Test
	void storeModuleAsTheVuexLookupWalksIt() {
		JSParseRootNode root = parse("import Vuex from 'vuex'\nimport state from './state'\n"
				+ "export default new Vuex.Store({state, mutations: {increment(state) {state.count++}}, actions: {}})");
		// The from node keeps the quotes around the module path.
		assertEquals("'./state'", ((JSImportDeclarationNode) root.getChild(1)).getFromNode().toString());
		IParseNode construct = root.getChild(2).getChild(0);
		assertInstanceOf(JSConstructNode.class, construct);
		JSObjectNode options = (JSObjectNode) ((JSConstructNode) construct).getArguments().getChild(0);
		JSNameValuePairNode shorthand = (JSNameValuePairNode) options.getChild(0);
		// A shorthand property has a name node but no value node.
		assertNull(shorthand.getValue());
		assertEquals("state", shorthand.getName().getText());
		JSNameValuePairNode mutations = (JSNameValuePairNode) options.getChild(1);
		JSNameValuePairNode increment = (JSNameValuePairNode) mutations.getValue().getChild(0);
		assertNull(increment.getValue());
		// A method property has no value either; its name node is the JSMethodNode itself.
		assertEquals("increment", ((JSMethodNode) increment.getName()).getMethodName());
		// getProperties keeps source order, and copying the key set preserves that order.
		assertEquals(List.of("state", "mutations", "actions"), List.copyOf(options.getProperties().keySet()));
	}

	@Test
	void componentScript() {
		String source = "export default {\n  data() { if (a) return {count: 0}; return {n: `x${y}`} },\n"
				+ "  methods: { add() { this.$store.commit('increment') }, f: x => x * 2 }\n}";
		JSObjectNode component = (JSObjectNode) parse(source).getChild(0).getChild(0);
		JSFunctionNode data = (JSFunctionNode) component.getProperties().get("data");
		// Both return statements of data are collected, with the early one inside the if first.
		assertEquals(2, data.getReturnNodes().size());
		assertInstanceOf(JSObjectNode.class, data.getReturnNodes().get(0).getExpression());

		int at = source.indexOf("'increment'");
		// The offset of the opening quote resolves to the whole string node.
		JSStringNode string = (JSStringNode) parse(source).getNodeAtOffset(at);
		assertEquals("'increment'", string.getText());
		// getText keeps the quotes, while getString drops them.
		assertEquals("increment", string.getString());
		// Two levels up from the argument is the call node, whose callee is the full property
		// chain.
		JSInvokeNode invoke = (JSInvokeNode) string.getParent().getParent();
		assertInstanceOf(JSGetPropertyNode.class, invoke.getExpression());
		assertEquals("this.$store.commit", invoke.getExpression().toString());
		JSObjectNode methods = (JSObjectNode) component.getProperties().get("methods");
		assertEquals(JSNode.ARROW, methods.getProperties().get("f").getNodeType());
	}

	@Test
	void unfinishedCodeStillGivesATree() {
		JSParseRootNode root = parse("function f() {\n  this.count = 0\n}\nuni.");
		JSAssignmentNode assignment = (JSAssignmentNode) ((JSFunctionNode) root.getChild(0)).getBody().getChild(0);
		assertEquals(1, assignment.getNodeType());
		// The trailing "uni." becomes a property access with an empty right side that ends where
		// the root ends.
		JSGetPropertyNode last = (JSGetPropertyNode) root.getLastChild();
		assertEquals("uni", last.getLeftHandSide().getText());
		assertEquals("", last.getRightHandSide().getText());
		assertEquals(root.getEndingOffset(), last.getEndingOffset());

		// an unclosed object and string run to the end; a keyword on the next line is not the name
		root = parse("uni.request({ url: 'abc");
		// In "uni.request({ url: 'abc", offset 20 is the 'a' after the quote at 19, and its parent
		// is the url pair.
		JSNameValuePairNode pair = (JSNameValuePairNode) root.getNodeAtOffset(20).getParent();
		assertEquals("url", pair.getName().getText());
		assertNotNull(pair.getColon());
		assertEquals("'abc", pair.getValue().getText());
		// The property name after "this." is left empty because var on the next line starts a new
		// statement.
		root = parse("if (a) { this.\n var b = 1 }");
		IParseNode block = root.getChild(0).getChild(1);
		assertEquals("", ((JSGetPropertyNode) block.getChild(0)).getRightHandSide().getText());
		assertInstanceOf(JSVarNode.class, block.getChild(1));

		// Markup, stray brackets, an open template literal and an unclosed comment must each still
		// produce a root.
		for (String text : new String[] { "<view class=\"a\">{{ x }}</view>", "})] ) ( {", "a ? : `${", "/*" }) {
			assertNotNull(parse(text));
		}
	}

	@Test
	void startingOffsetShiftsEveryNode() {
		String prefix = "window._pages_=";
		// A starting offset equal to minus the prefix length shifts every node, so the object
		// after the prefix starts at 0.
		JSParseState state = new JSParseState(prefix + "{\"pages\": []}", -prefix.length(), true, true);
		JSParseRootNode root = (JSParseRootNode) new JSParser().parse(state).getRootNode();
		JSObjectNode object = (JSObjectNode) ((JSAssignmentNode) root.getChild(0)).getRightHandSide();
		assertEquals(0, object.getStartingOffset());
		// After the shift, the key's opening quote is at 1, so offset 3 falls inside "pages".
		JSStringNode key = (JSStringNode) root.getNodeAtOffset(3);
		assertEquals(1, key.getStartingOffset());
		assertEquals("\"pages\"", key.toString());
		assertSame(key, ((JSNameValuePairNode) key.getParent()).getName());
	}

	@Test
	void documentationBeforeAFunction() {
		JSParseRootNode root = parse("/**\n * Adds.\n * @param {Number|String} a the first\n * @return {Number}\n */\n"
				+ "var add = function(a) {};\n// plain\nfunction g() {}");
		// The documentation is attached to the function value inside the var declaration, which is
		// reached here by child index.
		JSNode add = (JSNode) root.getChild(0).getChild(0).getChild(1);
		DocumentationBlock block = add.getDocumentation();
		assertEquals("Adds.", block.getText());
		assertEquals("a", block.getParams().get(0).getName());
		// A union type written in braces is split into its member types.
		assertEquals(List.of("Number", "String"), block.getParams().get(0).getTypes());
		assertEquals(List.of("Number"), block.getReturn().getTypes());
		// A plain line comment is not documentation, so g has none.
		assertNull(((JSNode) root.getChild(1)).getDocumentation());
	}
}
