/*
 * Resolves the JS name at an offset to where it is declared. processAST picks the identifier,
 * climbs the scope chain to the scope that declares it, and walks that scope for the first
 * declaring identifier. Failing that, it tries each raw non-template script block of the page,
 * parsed alone. Last, it tries the project index's globals of that name, whose Definitions carry a
 * search pattern instead of offsets.
 */
package com.prirovio.language.js;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.html.parsing.HTMLScanner;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A name goes to where it is declared: in the scopes at the offset, else at the top of the page's
 * scripts, else to the files of the project's globals of that name.
 */
public class JSHyperlinkDetector implements IHyperlinkDetector {

	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		return processAST(doc, project, (JSParseRootNode) ParserPoolFactory.parse(ParserPoolFactory.JS, doc.get(), 0).getRootNode(), offset);
	}

	public Definition[] processAST(TextDocument doc, Project project, JSParseRootNode ast, int offset) {
		// Trying offset-1 as well catches a cursor standing just past the name's last character,
		// where the node at offset is whatever follows it.
		IParseNode at = ast.getNodeAtOffset(offset), id = at instanceof JSIdentifierNode ? at : ast.getNodeAtOffset(offset - 1);
		// a property name (a.b) is no symbol
		if (!(id instanceof JSIdentifierNode) || id instanceof JSThisNode || id.getParent() instanceof JSGetPropertyNode && id.getIndex() == 1) {
			return null;
		}
		String name = id.getText();
		JSScope s = JSScope.build(ast).getScopeAtOffset(offset);
		// Climbing from the innermost scope outward lets an inner declaration shadow an outer one
		// of the same name.
		while (s != null && !s.hasLocalSymbol(name)) {
			s = s.getParentScope();
		}
		if (s == null) {
			for (HTMLScanner.Token t : HTMLScanner.scan(doc.get())) {
				// The s == null test keeps the first block that declares the name; later blocks
				// are still scanned but ignored.
				if (s == null && t.isScript() && !t.isTemplate() && t.kind == HTMLScanner.Kind.RAW) {
					s = JSScope.build((JSParseRootNode) ParserPoolFactory.parse(ParserPoolFactory.JS, doc.get(t.start, t.end - t.start), t.start).getRootNode());
					s = s.hasLocalSymbol(name) ? s : null;
				}
			}
		}
		if (s == null) {
			return project.getJSIndexQueryHelper(doc).getGlobals(project.getIndex(), project, doc.getURI().toString()).stream()
					.filter(p -> name.equals(p.getName())).map(p -> def(id, project.getFile(p.getSource()).getPath(), -1, -1))
					.toArray(Definition[]::new);
		}
		List<Definition> defs = new ArrayList<>();
		// the first identifier declaring it in the scope, inner functions left out but their names
		JSNode scope = s.getNode();
		scope.accept(new JSTreeWalker() {
			public void visit(JSNode n) {
				// Climbs out of object and array literals, name-value pairs and assignment left
				// sides, so an identifier inside a pattern such as {a: [b]} = x is judged by what
				// holds the whole pattern; c ends as p's child on that path.
				IParseNode c = n, p = n.getParent();
				while (p instanceof JSNameValuePairNode || p instanceof JSObjectNode || p instanceof JSArrayNode
						|| p instanceof JSAssignmentNode && c.getIndex() == 0) {
					c = p;
					p = p.getParent();
				}
				// A hit is a parameter, a part of an import, an assignment target, or the first
				// child of a declaration, class or non-method function; defs.isEmpty() keeps only
				// the first hit in walk order.
				if (defs.isEmpty() && n instanceof JSIdentifierNode && name.equals(n.getText()) && (p instanceof JSParametersNode
						|| p instanceof JSImportDeclarationNode || c instanceof JSAssignmentNode || c.getIndex() == 0 && (p instanceof JSDeclarationNode
								|| p instanceof JSClassNode || p instanceof JSFunctionNode && !(p instanceof JSMethodNode)))) {
					defs.add(def(id, FileUtil.ajust(doc.getURI().toString()), n.getStartingOffset(), n.getEndingOffset()));
				}
				// The scope node itself is always entered, but of a nested function only the name
				// is visited, since its body's declarations belong to its own scope.
				if (n == scope || !(n instanceof JSFunctionNode)) {
					JSTreeWalker.super.visit(n);
				} else {
					((JSFunctionNode) n).getNameNode().accept(this);
				}
			}
		});
		return defs.toArray(new Definition[0]);
	}

	private static Definition def(IParseNode id, String file, int start, int end) {
		Definition d = new Definition();
		d.startOffset = id.getStartingOffset();
		d.endOffset = id.getEndingOffset() + 1;
		d.filePath = file;
		d.targetStartOffset = start;
		d.targetEndOffset = end;
		// a hit in another file has no offsets: a pattern for its declaration there
		String n = id.getText().replace("$", "\\$");
		// $ is escaped so the name matches literally: for $el the pattern finds "let $el" or "$el:
		// function" but not "let $elx".
		d.searchText = start < 0 ? "(function|class|var|let|const)\\s+" + n + "(?![\\w$])|(?<![\\w$])" + n + "\\s*:\\s*function" : null;
		return d;
	}
}
