/*
 * Gives JavaScript completions, call details and help links. All three go through locate, which
 * picks the script to parse (the whole document, or in a page the JavaScript block around the
 * offset), parses it with document offsets and builds a LocationInfo: the deepest node at the
 * cursor, its statement, a location type, the Vue context and the character before the offset. The
 * location type selects the strategies; each is prepared with the index helper and the options
 * before it is asked, and their answers are concatenated in strategy order.
 */
package com.prirovio.language.js;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Completion;
import com.prirovio.language.Help;
import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.html.HTMLContentProcessor;
import com.prirovio.language.html.HTMLDocumentProvider;
import com.prirovio.language.js.strategy.*;

import io.dcloud.build.util.TimeoutException;
import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.js.contentassist.LocationType;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.UserAgentElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.JSParser;
import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * JavaScript content assist: parses the script (the whole document, or the script block around the
 * offset in a page), locates the cursor and merges what the strategies for that location give.
 */
public class JSContentProcessor extends CommonContentProcessor {
	/** The type `this` stands for in a component's options object. */
	private static final String VUE_CONTEXT = "Vue";

	public ICompletionProposal[] computeCompletions(Options option) {
		LocationInfo location = locate(option);
		if (location == null) {
			return new ICompletionProposal[0];
		}
		if (location.type == LocationType.IN_OBJECT_LITERAL_PROPERTY) {
			// CommonStrategy gives property names their snippets there
			getDocument().addLocationType("object.property.js");
		}
		List<ICompletionProposal> result = new ArrayList<>();
		for (IStrategy strategy : getStrategies(location.type)) {
			prepare(strategy, option);
			// A strategy may answer null, which adds nothing.
			Collection<ICompletionProposal> proposals = strategy.compute(location, option.offset);
			if (proposals != null) {
				result.addAll(proposals);
			}
		}
		// proposals without their own range replace the typed prefix
		for (ICompletionProposal p : result) {
			if (p instanceof Completion && ((Completion) p).replaceOffset < 0) {
				((Completion) p).replaceOffset = location.range.getStartingOffset();
				((Completion) p).replaceLength = location.range.getLength();
			}
		}
		return result.toArray(new ICompletionProposal[0]);
	}

	/**
	 * The details of the function called where the offset stands (inside its parentheses): name,
	 * parameters as name~~~types~~~description, return types and the offset where the name ends.
	 */
	public List<HashMap<String, Object>> getFuncDetail(Options option) {
		List<HashMap<String, Object>> result = new ArrayList<>();
		LocationInfo location = locate(option);
		// No location means no call, and an empty list comes back.
		JSInvokeNode call = location == null ? null : getCall(location.activeNode, option.offset);
		if (call == null || call.getExpression() == null) {
			return result;
		}
		// the strategies answer for the called name, as if completing it
		JSNode callee = call.getExpression();
		// For obj.foo(...) the callee is the property access, and only foo is looked up.
		JSNode name = callee instanceof JSGetPropertyNode ? ((JSGetPropertyNode) callee).getRightHandSide() : callee;
		// The cursor's location is reused, so statement, range and context still describe the
		// cursor; only the node and its type change.
		location.activeNode = name;
		// The type is taken one past the name's last character, as if the name had just been typed
		// there.
		location.type = getLocationType(name, name.getEndingOffset() + 1);
		for (IStrategy strategy : getStrategies(location.type)) {
			prepare(strategy, option);
			List<HashMap<String, Object>> details = strategy.getFuncDetail(location, option.offset);
			if (details != null) {
				result.addAll(details);
			}
		}
		return result;
	}

	/** The reference link (a "url" platform entry in the metadata) of the member or global at the offset. */
	@Override
	public Help openHelp(TextDocument doc, int offset, Project project) {
		// locate reads the document and project set here, so init has to come first.
		init(doc, project);
		Options option = new Options();
		option.offset = offset;
		LocationInfo location = locate(option);
		if (location == null || !(location.activeNode instanceof JSIdentifierNode)) {
			return null;
		}
		JSGetPropertyNode gp = ParseUtil.getGetPropertyNode(location.activeNode, location.statement);
		// Without a property access, the name is looked up on the default global type; otherwise
		// it is looked up on each type the object before the dot may have.
		List<TypeElement> owners = gp == null ? List.of(JSTypeUtil.createEmptyType(JSTypeUtil.getDefaultGlobalType()))
				: ParseUtil.getParentObjectTypes(project, doc, location.activeNode, gp, offset, false, location.context);
		for (TypeElement owner : owners) {
			for (PropertyElement p : ParseUtil.getMembers(project.getJSIndexQueryHelper(doc), project.getIndex(),
					owner.getName(), location.activeNode.getText())) {
				for (UserAgentElement ua : p.getUserAgents()) {
					// The first user agent with the "url" platform wins, and its version field
					// holds the link.
					if ("url".equals(ua.getPlatform())) {
						Help help = new Help();
						help.url = ua.getVersion();
						return help;
					}
				}
			}
		}
		return null;
	}

	/** Where the cursor stands in the tree; the type says which strategies answer. */
	public LocationInfo getLocation(JSParseRootNode ast, int offset) {
		LocationInfo info = new LocationInfo();
		IParseNode node = findNode(ast, offset);
		info.activeNode = node;
		IParseNode statement = node;
		// Climbs to the outermost node below the root or a statements block, which is the
		// statement holding the cursor.
		while (statement.getParent() != null && !(statement.getParent() instanceof JSParseRootNode)
				&& !(statement.getParent() instanceof JSStatementsNode)) {
			statement = statement.getParent();
		}
		info.statement = statement;
		// Inside a comment the type is NONE, which gets no strategies.
		info.type = inComment(ast, offset) ? LocationType.NONE : getLocationType(node, offset);
		info.context = getVueOptions(node) != null ? VUE_CONTEXT : null;
		// The parsed source begins at the script's offset: with a script at 100 and offset 105,
		// index 4 is the character before the cursor; out of range gives 0.
		int index = offset - 1 - ast.getSourceOffset();
		info.activeChar = index >= 0 && index < ast.getSource().length() ? ast.getSource().charAt(index) : 0;
		return info;
	}

	/** Parses length characters of the document from startOffset; node offsets are document offsets. */
	protected JSParseRootNode getAst(TextDocument document, int startOffset, int length) {
		try {
			// Passing startOffset makes node offsets document offsets, which the offset
			// comparisons everywhere else rely on.
			JSParseState state = new JSParseState(document.get(startOffset, length), startOffset, true, true);
			IParseNode ast = new JSParser().parse(state).getRootNode();
			return ast instanceof JSParseRootNode ? (JSParseRootNode) ast : null;
		} catch (TimeoutException e) {
			// A timeout reaches the caller, while any other parse failure is logged and ends as
			// null, so locate gives no location.
			throw e;
		} catch (Exception e) {
			IdeLog.logError(null, e);
			return null;
		}
	}

	/** Parses the script around the offset and locates the cursor; null outside any script. */
	private LocationInfo locate(Options option) {
		TextDocument doc = getDocument();
		// The whole document, from 0 to its last character.
		IRange script = new Range(0, doc.get().length() - 1);
		if (isPage(doc)) {
			try {
				IDocument document = doc.asJFaceDocument();
				// A page without a partitioner gets the HTML one here, so the partition types
				// checked below exist.
				if (document.getDocumentPartitioner() == null) {
					new HTMLDocumentProvider().connect(document);
				}
				script = HTMLContentProcessor.getActiveScriptRange(document, option.offset);
				// Only JavaScript content passes: the partition must have a "__js_" type, so style
				// and template blocks are left out.
				if (script == null || !document.getPartition(script.getStartingOffset()).getType().startsWith("__js_")) {
					return null;
				}
			} catch (BadLocationException e) {
				return null;
			}
		}
		JSParseRootNode ast = getAst(doc, script.getStartingOffset(), script.getLength());
		if (ast == null) {
			return null;
		}
		// Marks single-file components (.vue, .nvue, any case), which getVueOptions needs to find
		// the default export.
		ast.setSFC(String.valueOf(doc.getFileName()).toLowerCase().matches(".*\\.n?vue"));
		LocationInfo location = getLocation(ast, option.offset);
		String prefix = option.prefix == null ? "" : option.prefix;
		// Ends at offset - 1: prefix "fo" at offset 20 gives 18 to 19, and no prefix gives 20 to
		// 19, an empty range.
		location.range = new Range(option.offset - prefix.length(), option.offset - 1);
		// Auto-activation means nothing typed yet, right after a dot or a quote.
		location.autoActivated = prefix.isEmpty() && (location.activeChar == '.' || location.activeChar == '\''
				|| location.activeChar == '"');
		return location;
	}

	private static boolean isPage(TextDocument doc) {
		// String.valueOf turns a missing scope or file name into the text "null", which matches
		// none of the tests.
		String scope = String.valueOf(doc.getScope());
		return scope.startsWith("text.html") || scope.equals("source.vue.html") || scope.equals("source.nml")
				|| String.valueOf(doc.getFileName()).toLowerCase().matches(".*\\.(n?vue|html?)");
	}

	private IStrategy[] getStrategies(LocationType type) {
		switch (type) {
		case IN_PROPERTY_NAME:
			return new IStrategy[] { new AddPropertyStrategy() };
		case IN_VARIABLE_NAME:
			// Fresh strategies on each call; their order here is the order of their proposals.
			return new IStrategy[] { new AddSymbolInScopeStrategy(true), new AddWithPropertyStrategy(),
					new AddKeywordStrategy(), new AddCoreLibraryStrategy(AddCoreLibraryStrategy.ALL),
					new AddProjectLibraryStrategy(AddProjectLibraryStrategy.ALL), new AddExportFuncStrategy() };
		case IN_OBJECT_LITERAL_PROPERTY:
			return new IStrategy[] { new AddObjectLiteralPropertyStrategy() };
		case IN_STRING:
			return new IStrategy[] { new AddStringValueStrategy() };
		default:
			return new IStrategy[0];
		}
	}

	private void prepare(IStrategy strategy, Options option) {
		// The index helper is set before init, so init can use it.
		strategy.setIndexHelper(getProject().getJSIndexQueryHelper(getDocument()));
		strategy.init(option, getDocument(), getProject());
	}

	/**
	 * The deepest node the cursor touches: one holding the character before the offset, or an empty
	 * name (not typed yet) at the offset.
	 */
	private static IParseNode findNode(IParseNode node, int offset) {
		for (IParseNode child : node) {
			// A node that ends before it starts is an empty name not typed yet; it counts only at
			// the exact offset.
			boolean emptyAt = child.getEndingOffset() < child.getStartingOffset() && child.getStartingOffset() == offset;
			// Otherwise the child holding the character before the cursor; the first such child
			// wins and the search descends until no child matches.
			if (emptyAt || child.getStartingOffset() <= offset - 1 && offset - 1 <= child.getEndingOffset()) {
				return findNode(child, offset);
			}
		}
		return node;
	}

	private static boolean inComment(JSParseRootNode ast, int offset) {
		for (IRange c : ast.getComments()) {
			if (c.getStartingOffset() < offset && offset <= c.getEndingOffset()
					|| offset == c.getEndingOffset() + 1 && !ast.getText(c.getStartingOffset(), c.getEndingOffset()).endsWith("*/")) {
				return true;
			}
		}
		return false;
	}

	private static LocationType getLocationType(IParseNode node, int offset) {
		IParseNode parent = node.getParent();
		if (node instanceof JSStringNode) {
			String text = node.toString();
			// Closed when the last character repeats the opening quote: 'ab' is closed, 'ab is
			// not.
			boolean closed = text.length() > 1 && text.charAt(text.length() - 1) == text.charAt(0);
			// For 'ab' at 10 to 13, offset 13 (before the closing quote) is inside and 14 is not;
			// unclosed 'ab at 10 to 12 allows 13, the end of its text.
			if (offset <= node.getStartingOffset() || offset > node.getEndingOffset() + (closed ? 0 : 1)) {
				return LocationType.NONE;
			}
			// A string used as an object key is completed as a property name.
			return parent instanceof JSNameValuePairNode && ((JSNameValuePairNode) parent).getName() == node
					? LocationType.IN_OBJECT_LITERAL_PROPERTY : LocationType.IN_STRING;
		}
		// Numbers and other literals, and parameter lists, get no completions.
		if (node instanceof JSLiteralNode || node instanceof JSParametersNode) {
			return LocationType.NONE;
		}
		if (node instanceof JSIdentifierNode) {
			if (parent instanceof JSGetPropertyNode && ((JSGetPropertyNode) parent).getRightHandSide() == node) {
				return LocationType.IN_PROPERTY_NAME;
			}
			if (parent instanceof JSNameValuePairNode && ((JSNameValuePairNode) parent).getName() == node
					|| parent instanceof JSMethodNode && parent.getFirstChild() == node) {
				return LocationType.IN_OBJECT_LITERAL_PROPERTY;
			}
			// a name being declared
			if (parent instanceof JSParametersNode || parent instanceof JSFunctionNode
					|| parent instanceof JSDeclarationNode && ((JSDeclarationNode) parent).getIdentifier() == node) {
				return LocationType.NONE;
			}
			return LocationType.IN_VARIABLE_NAME;
		}
		if (node instanceof JSGetPropertyNode) {
			JSNode lhs = ((JSGetPropertyNode) node).getLeftHandSide();
			// The cursor must be past the dot: with a at 10 and the dot at 11, offset 12 completes
			// a property, while offset 11 still completes a variable.
			return lhs != null && offset > lhs.getEndingOffset() + 1 ? LocationType.IN_PROPERTY_NAME
					: LocationType.IN_VARIABLE_NAME;
		}
		// Inside the braces of an object literal, the cursor stands at a property name.
		if (node instanceof JSObjectNode) {
			return LocationType.IN_OBJECT_LITERAL_PROPERTY;
		}
		return LocationType.IN_VARIABLE_NAME;
	}

	/**
	 * The component's options object around the node (where `this` is Vue): the default export of a
	 * single-file component or the argument of new Vue(...); else null.
	 */
	public static JSObjectNode getVueOptions(IParseNode node) {
		for (IParseNode n = node; n != null; n = n.getParent()) {
			// Only object literals can be options objects; the walk continues up through nested
			// ones.
			if (!(n instanceof JSObjectNode)) {
				continue;
			}
			IParseNode p = n.getParent();
			if (p instanceof JSExportDeclarationNode && ((JSExportDeclarationNode) p).isDefault()
					&& p.getParent() instanceof JSParseRootNode && ((JSParseRootNode) p.getParent()).isSFC()) {
				return (JSObjectNode) n;
			}
			if (p instanceof JSArgumentsNode && p.getParent() instanceof JSConstructNode
					&& VUE_CONTEXT.equals(String.valueOf(((JSConstructNode) p.getParent()).getExpression()))) {
				return (JSObjectNode) n;
			}
		}
		return null;
	}

	/** The innermost call whose parentheses hold the offset. */
	private static JSInvokeNode getCall(IParseNode node, int offset) {
		// Walks up from the cursor's node, so the innermost call whose arguments hold the offset
		// is returned.
		for (IParseNode n = node; n != null; n = n.getParent()) {
			if (n instanceof JSInvokeNode) {
				JSArgumentsNode args = ((JSInvokeNode) n).getArguments();
				boolean closed = args != null && args.toString().endsWith(")");
				if (args != null && args.getStartingOffset() < offset
						&& (offset <= args.getEndingOffset() || !closed && offset == args.getEndingOffset() + 1)) {
					return (JSInvokeNode) n;
				}
			}
		}
		return null;
	}
}
