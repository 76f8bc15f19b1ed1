package io.dcloud.editor.js.inferencing;

import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A scope of a JS tree: the root or a function, with the symbols declared in it (as properties of
 * getObject(), each holding the nodes assigned to the name) and its nested function scopes.
 */
public class JSScope {
	private final JSScope fParent;
	private final JSNode fNode;
	private final JSPropertyCollection fObject = new JSPropertyCollection();
	private final List<JSScope> fChildren = new ArrayList<>();

	public JSScope(JSScope parent, JSNode node) {
		fParent = parent;
		fNode = node;
		if (parent != null) {
			parent.fChildren.add(this);
		}
	}

	/** The scope tree of a parsed script: declarations, parameters, function names, imports and assignments. */
	public static JSScope build(JSParseRootNode root) {
		JSScope global = new JSScope(null, root);
		new Builder(global).visit(root);
		return global;
	}

	/** Declares the name here; a null value declares it without a value. */
	public void addSymbol(String name, JSNode value) {
		if (name != null && !name.isEmpty()) {
			fObject.addProperty(name).addValue(value);
		}
	}

	public boolean hasLocalSymbol(String name) {
		return fObject.getProperty(name) != null;
	}

	/** The symbol seen from here: this scope's or the nearest enclosing one's; null when none. */
	public JSPropertyCollection getSymbol(String name) {
		for (JSScope s = this; s != null; s = s.fParent) {
			if (s.hasLocalSymbol(name)) {
				return s.fObject.getProperty(name);
			}
		}
		return null;
	}

	public List<String> getLocalSymbolNames() {
		return fObject.getPropertyNames();
	}

	public JSPropertyCollection getObject() {
		return fObject;
	}

	public JSScope getParentScope() {
		return fParent;
	}

	/** The root or function node of this scope. */
	public JSNode getNode() {
		return fNode;
	}

	/** The innermost scope holding the offset, this one when no nested scope does. */
	public JSScope getScopeAtOffset(int offset) {
		for (JSScope child : fChildren) {
			if (child.fNode.getStartingOffset() < offset && offset <= child.fNode.getEndingOffset()
					|| offset == child.fNode.getEndingOffset() + 1 && !isClosed(child.fNode)) {
				return child.getScopeAtOffset(offset);
			}
		}
		return this;
	}

	/** A function whose text ends with '}' is closed; an arrow's expression body or an unfinished one is not. */
	private static boolean isClosed(JSNode node) {
		return node.toString().endsWith("}");
	}

	/** Fills the scopes while walking the tree. */
	private static class Builder implements JSTreeWalker {
		private JSScope fCurrent;

		Builder(JSScope scope) {
			fCurrent = scope;
		}

		@Override
		public void visit(JSNode node) {
			if (node instanceof JSFunctionNode) {
				visitFunction((JSFunctionNode) node);
				return;
			}
			if (node instanceof JSVarNode) {
				for (IParseNode child : node) {
					if (child instanceof JSDeclarationNode) {
						JSDeclarationNode d = (JSDeclarationNode) child;
						declare(d.getIdentifier(), d.getValue());
					}
				}
			} else if (node instanceof JSClassNode) {
				JSClassNode c = (JSClassNode) node;
				fCurrent.addSymbol(c.getNameNode() == null ? null : c.getNameNode().getName(), c);
			} else if (node instanceof JSImportDeclarationNode) {
				for (IParseNode child : node) {
					if (child instanceof JSIdentifierNode) {
						fCurrent.addSymbol(child.getText(), node);
					} else if (child instanceof JSObjectNode) {
						for (IParseNode pair : child) {
							if (pair instanceof JSNameValuePairNode) {
								JSNode local = ((JSNameValuePairNode) pair).getValue();
								fCurrent.addSymbol(local != null ? local.getText() : ((JSNameValuePairNode) pair).getNameString(),
										node);
							}
						}
					}
				}
			} else if (node instanceof JSAssignmentNode && node.getNodeType() == JSNode.ASSIGN) {
				JSAssignmentNode a = (JSAssignmentNode) node;
				if (a.getLeftHandSide() instanceof JSIdentifierNode && !(a.getLeftHandSide() instanceof JSThisNode)) {
					String name = a.getLeftHandSide().getText();
					JSScope owner = fCurrent;
					while (owner.fParent != null && !owner.hasLocalSymbol(name)) {
						owner = owner.fParent;
					}
					owner.addSymbol(name, a.getRightHandSide());
				}
			} else if (node instanceof JSControlNode && node.getNodeType() == JSNode.CATCH
					&& node.getFirstChild() instanceof JSNode && !(node.getFirstChild() instanceof JSStatementsNode)) {
				declare((JSNode) node.getFirstChild(), null);
			}
			JSTreeWalker.super.visit(node);
		}

		private void visitFunction(JSFunctionNode fn) {
			String name = fn.getNameNode().getName();
			IParseNode parent = fn.getParent();
			boolean declaration = !(fn instanceof JSMethodNode) && (parent instanceof JSStatementsNode
					|| parent instanceof JSParseRootNode || parent instanceof JSExportDeclarationNode);
			if (declaration) {
				fCurrent.addSymbol(name, fn);
			}
			JSScope outer = fCurrent;
			fCurrent = new JSScope(outer, fn);
			if (!declaration && !(fn instanceof JSMethodNode)) {
				// a named function expression sees its own name
				fCurrent.addSymbol(name, fn);
			}
			if (fn.getParameters() != null) {
				for (IParseNode param : fn.getParameters()) {
					if (param instanceof JSAssignmentNode) {
						declare(((JSAssignmentNode) param).getLeftHandSide(), ((JSAssignmentNode) param).getRightHandSide());
					} else if (param instanceof JSNode) {
						declare((JSNode) param, null);
					}
				}
			}
			if (fn.getBody() != null) {
				fn.getBody().accept(this);
			}
			fCurrent = outer;
		}

		/** Declares the name, or every name of a pattern ({a, b}, [a, b], ...rest), in the current scope. */
		private void declare(JSNode target, JSNode value) {
			if (target instanceof JSIdentifierNode) {
				fCurrent.addSymbol(target.getText(), value);
			} else if (target instanceof JSNameValuePairNode) {
				JSNameValuePairNode pair = (JSNameValuePairNode) target;
				declare(pair.getValue() != null ? pair.getValue() : pair.getName(), null);
			} else if (target instanceof JSAssignmentNode) {
				declare(((JSAssignmentNode) target).getLeftHandSide(), ((JSAssignmentNode) target).getRightHandSide());
			} else if (target != null && !(target instanceof JSFunctionNode)) {
				for (IParseNode child : target) {
					if (child instanceof JSNode) {
						declare((JSNode) child, null);
					}
				}
			}
		}
	}
}
