package io.dcloud.editor.js.parsing.ast;

import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.ParseNode;
import io.dcloud.parsing.lexer.IRange;

/**
 * A node of the JavaScript tree. Offsets are inclusive document offsets; toString() is the source
 * text of the node. The kind is told by the class and by getNodeType() (the constants below).
 */
public class JSNode extends ParseNode {
	public static final short ASSIGN = 1; // plain '='
	public static final short COMPOUND_ASSIGN = 2, IDENTIFIER = 3, THIS = 4, STRING = 5, NUMBER = 6, REGEX = 7,
			TRUE = 8, FALSE = 9, NULL = 10, ARRAY = 11, OBJECT = 12, NAME_VALUE_PAIR = 13, METHOD = 14, FUNCTION = 15,
			ARROW = 16, PARAMETERS = 17, ARGUMENTS = 18, INVOKE = 19, CONSTRUCT = 20, GET_PROPERTY = 21,
			GET_ELEMENT = 22, UNARY = 23, POSTFIX = 24, BINARY = 25, CONDITIONAL = 26, SPREAD = 27, STATEMENTS = 28,
			VAR = 29, DECLARATION = 30, RETURN = 31, WITH = 32, IF = 33, FOR = 34, WHILE = 35, DO = 36, TRY = 37,
			CATCH = 38, FINALLY = 39, THROW = 40, IMPORT = 41, EXPORT = 42, FROM = 43, CLASS = 44, ROOT = 45;

	public JSNode(short type, int start, int end) {
		super(type, start, end);
	}

	public int getStart() {
		return getStartingOffset();
	}

	/** Calls the walker's visit with this node; the walker decides whether to descend. */
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}

	/** The source text of the node (the default text of every node but identifiers and methods). */
	@Override
	public String getText() {
		return toString();
	}

	@Override
	public String toString() {
		JSParseRootNode root = getRoot();
		return root == null ? "" : root.getText(getStartingOffset(), getEndingOffset());
	}

	/**
	 * The documentation from a {@code /** ... *}{@code /} comment right before this node, or right before
	 * the declaration, assignment, pair or export holding it; null when there is none.
	 */
	public DocumentationBlock getDocumentation() {
		JSParseRootNode root = getRoot();
		if (root == null) {
			return null;
		}
		for (IParseNode node = this; node instanceof JSNode && !(node instanceof JSParseRootNode); node = node.getParent()) {
			IRange comment = root.getCommentBefore(node.getStartingOffset());
			if (comment != null) {
				String text = root.getText(comment.getStartingOffset(), comment.getEndingOffset());
				return text.startsWith("/**") ? DocumentationBlock.parse(text) : null;
			}
			if (!(node.getParent() instanceof JSDeclarationNode || node.getParent() instanceof JSVarNode
					|| node.getParent() instanceof JSAssignmentNode || node.getParent() instanceof JSNameValuePairNode
					|| node.getParent() instanceof JSExportDeclarationNode)) {
				break;
			}
		}
		return null;
	}

	JSParseRootNode getRoot() {
		IParseNode node = this;
		while (!(node instanceof JSParseRootNode) && node.getParent() != null) {
			node = node.getParent();
		}
		return node instanceof JSParseRootNode ? (JSParseRootNode) node : null;
	}

	/** Child at index as a JSNode, or null. */
	JSNode child(int index) {
		IParseNode child = getChild(index);
		return child instanceof JSNode ? (JSNode) child : null;
	}
}
