package io.dcloud.editor.js.contentassist;

import io.dcloud.editor.js.parsing.ast.*;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the `this.name = value` assignments of a function body; nested functions other than
 * arrow functions have their own this and are skipped.
 */
public class ThisAssignmentCollector implements JSTreeWalker {
	private final List<JSAssignmentNode> fAssignments = new ArrayList<>();

	@Override
	public void visit(JSNode node) {
		if (node instanceof JSFunctionNode && !((JSFunctionNode) node).isArrow()) {
			return;
		}
		if (node instanceof JSAssignmentNode && node.getNodeType() == JSNode.ASSIGN) {
			JSNode left = ((JSAssignmentNode) node).getLeftHandSide();
			if (left instanceof JSGetPropertyNode && ((JSGetPropertyNode) left).getLeftHandSide() instanceof JSThisNode
					&& ((JSGetPropertyNode) left).getRightHandSide() != null) {
				fAssignments.add((JSAssignmentNode) node);
			}
		}
		JSTreeWalker.super.visit(node);
	}

	public List<JSAssignmentNode> getAssignments() {
		return fAssignments;
	}
}
