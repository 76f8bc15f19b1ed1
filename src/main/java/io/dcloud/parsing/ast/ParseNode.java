/*
 * A mutable parse-tree node with a type, an inclusive [start, end] range, a parent link and a
 * child list that is created on the first add. addChild sets the link in both directions.
 * getNodeAtOffset walks down through the children to the deepest node that covers an offset. The
 * child array and the iterator work on a fresh copy of the list.
 */
package io.dcloud.parsing.ast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The base node shared by the JavaScript and HTML trees. Offsets are inclusive.
 */
public class ParseNode implements IParseNode {
	private static final IParseNode[] NO_CHILDREN = new IParseNode[0];

	private final short fType;
	private int fStart;
	private int fEnd;
	private IParseNode fParent;
	private List<IParseNode> fChildren;

	public ParseNode(short type, int start, int end) {
		fType = type;
		fStart = start;
		fEnd = end;
	}

	public short getNodeType() {
		return fType;
	}

	public IParseNode getParent() {
		return fParent;
	}

	public void setParent(IParseNode parent) {
		fParent = parent;
	}

	public IParseNode[] getChildren() {
		// Passing the zero-length constant makes toArray allocate a new, correctly sized array on
		// each call; a node with no list returns the shared empty array.
		return fChildren == null ? NO_CHILDREN : fChildren.toArray(NO_CHILDREN);
	}

	public int getChildCount() {
		return fChildren == null ? 0 : fChildren.size();
	}

	public IParseNode getChild(int index) {
		return index >= 0 && index < getChildCount() ? fChildren.get(index) : null;
	}

	public IParseNode getFirstChild() {
		return getChild(0);
	}

	public IParseNode getLastChild() {
		return getChild(getChildCount() - 1);
	}

	public void addChild(IParseNode child) {
		if (child == null) {
			return;
		}
		if (fChildren == null) {
			fChildren = new ArrayList<>();
		}
		fChildren.add(child);
		child.setParent(this);
	}

	public int getIndex() {
		if (fParent == null) {
			return -1;
		}
		return Arrays.asList(fParent.getChildren()).indexOf(this);
	}

	public IParseNode getNodeAtOffset(int offset) {
		if (!contains(offset)) {
			return null;
		}
		// Children are tried in order and the first hit wins: a node [0-9] with a child [2-5]
		// returns the child for offset 3 and itself for offset 7.
		for (IParseNode child : this) {
			IParseNode found = child.getNodeAtOffset(offset);
			if (found != null) {
				return found;
			}
		}
		return this;
	}

	public String getText() {
		return "";
	}

	public int getStartingOffset() {
		return fStart;
	}

	public int getEndingOffset() {
		return fEnd;
	}

	public void setLocation(int start, int end) {
		fStart = start;
		fEnd = end;
	}

	public int getLength() {
		// Both ends count, so [4-6] has length 3; an end before the start gives 0 rather than a
		// negative length.
		return Math.max(0, fEnd - fStart + 1);
	}

	public boolean contains(int offset) {
		return fStart <= offset && offset <= fEnd;
	}

	public Iterator<IParseNode> iterator() {
		return Arrays.asList(getChildren()).iterator();
	}
}
