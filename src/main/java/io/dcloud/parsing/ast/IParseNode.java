package io.dcloud.parsing.ast;

import io.dcloud.parsing.lexer.IRange;

/**
 * A node of a parse tree, iterable over its children.
 */
public interface IParseNode extends IRange, Iterable<IParseNode> {
	short getNodeType();

	IParseNode getParent();

	void setParent(IParseNode parent);

	IParseNode[] getChildren();

	int getChildCount();

	IParseNode getChild(int index);

	IParseNode getFirstChild();

	IParseNode getLastChild();

	void addChild(IParseNode child);

	/** The index of this node among its parent's children, or -1. */
	int getIndex();

	/** The deepest node whose range holds the offset, or null. */
	IParseNode getNodeAtOffset(int offset);

	String getText();
}
