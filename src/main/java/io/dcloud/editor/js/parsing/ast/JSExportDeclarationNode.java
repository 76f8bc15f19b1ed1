package io.dcloud.editor.js.parsing.ast;

/**
 * export default expression, export of a declaration (var, function, class), export {a, b as c} (an
 * object node of pairs) and export * from 'x'; a from clause comes last.
 */
public class JSExportDeclarationNode extends JSNode {
	private final boolean fDefault;

	public JSExportDeclarationNode(boolean isDefault, int start, int end) {
		super(EXPORT, start, end);
		fDefault = isDefault;
	}

	public boolean isDefault() {
		return fDefault;
	}
}
