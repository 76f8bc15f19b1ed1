/*
 * Turns JavaScript source into a JSParseRootNode tree and records every comment range in that
 * root. parse() reads the first token, then reads statements until EOF; each statement and
 * expression method starts at the current token and builds its node from child nodes. next() is
 * the only tokenizer; it keeps the current token (fType, fText, fStart, fEnd), fPrevEnd and
 * fNewline, and the rest of the parser reads these. fin() spans each node from its first token to
 * fPrevEnd, so a node's children must be read before fin() is called. Look-ahead uses a cloned
 * parser that shares the root but records no comments, and each template hole is read by a
 * sub-parser limited to that hole.
 */
package io.dcloud.editor.js.parsing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.parsing.IParseState;
import io.dcloud.parsing.ParseResult;
import io.dcloud.parsing.lexer.Range;

/**
 * An editor's JavaScript parser: a hand-written tokenizer and recursive-descent parser for ES5 and the
 * common ES2015+ forms. It never throws on unfinished code: a missing name becomes an empty identifier,
 * an unclosed bracket closes at the end of the input, and a token that starts no statement is skipped.
 */
public class JSParser implements Cloneable {
	/**
	 * fType starts at -1, meaning no token has been read yet; the regex rule in next() treats that
	 * like the start of the input.
	 */
	private static final int EOF = 0, NAME = 1, NUM = 2, STR = 3, TEMPLATE = 4, REGEX = 5, PUNCT = 6;
	/**
	 * These are tried in order and the first match wins, so longer operators come first: ">>>=" is
	 * matched before ">>>" and ">>". A character that starts none of them becomes a one-character
	 * PUNCT token.
	 */
	private static final String[] PUNCTS = { ">>>=", "...", "===", "!==", "**=", "<<=", ">>=", ">>>", "&&=", "||=",
			"??=", "=>", "==", "!=", "<=", ">=", "&&", "||", "??", "?.", "++", "--", "+=", "-=", "*=", "/=", "%=", "&=",
			"|=", "^=", "<<", ">>", "**" };
	/**
	 * A name in this set cannot be bound or used as an identifier, and primary() returns null for
	 * any of them it does not handle. This ends the expression at that name.
	 */
	private static final Set<String> RESERVED = Set.of("break", "case", "catch", "class", "const", "continue",
			"debugger", "default", "delete", "do", "else", "export", "extends", "finally", "for", "function", "if",
			"import", "in", "instanceof", "new", "return", "super", "switch", "this", "throw", "try", "typeof", "var",
			"void", "while", "with", "null", "true", "false");
	// names after which '/' starts a regular expression
	private static final Set<String> BEFORE_REGEX = Set.of("return", "typeof", "instanceof", "in", "of", "new",
			"delete", "void", "throw", "case", "do", "else", "yield", "await");
	/**
	 * typeof, void, delete and await arrive as NAME tokens, so unary() checks both NAME and PUNCT
	 * against this set.
	 */
	private static final Set<String> UNARY = Set.of("!", "~", "+", "-", "++", "--", "typeof", "void", "delete", "await");
	private static final Set<String> ASSIGN = Set.of("=", "+=", "-=", "*=", "/=", "%=", "**=", "<<=", ">>=", ">>>=",
			"&=", "|=", "^=", "&&=", "||=", "??=");
	/**
	 * A modifier is skipped only when another key follows it, so in `get() {}` or `static: 1` the
	 * word itself is the key.
	 */
	private static final Set<String> MODIFIERS = Set.of("get", "set", "static", "async");
	private static final Map<String, Integer> PRECEDENCE = new HashMap<>();
	static {
		// Levels run from 1 ("??") to 12 ("**"). instanceof and in are NAME tokens, which is why
		// binary() also accepts names.
		String[] levels = { "??", "||", "&&", "|", "^", "&", "== != === !==", "< > <= >= instanceof in", "<< >> >>>",
				"+ -", "* / %", "**" };
		for (int i = 0; i < levels.length; i++) {
			for (String op : levels[i].split(" ")) {
				PRECEDENCE.put(op, i + 1);
			}
		}
	}

	private String fSrc;
	/**
	 * fin(), ident() and empty() add this to source indices, so all node offsets are document
	 * offsets.
	 */
	private int fBase; // document offset of fSrc's first character
	private int fPos;
	/**
	 * This is the source length for the main parser, or the end of a template hole for a
	 * sub-parser; next() never reads past it.
	 */
	private int fLimit;
	private JSParseRootNode fRoot;
	// the current token is [fStart, fEnd) of fSrc; the previous one ended at fPrevEnd
	private int fType = -1;
	private int fStart;
	private int fEnd;
	private int fPrevEnd;
	private String fText = "";
	private boolean fNewline; // a line break before the current token
	/**
	 * Each hole is a pair {start, end} of source indices: from just after "${" to the index of its
	 * closing '}'.
	 */
	private List<int[]> fHoles; // the ${...} ranges of a template token
	/**
	 * This stops comment() from adding comments to the root it shares with the parser it was
	 * cloned from.
	 */
	private boolean fPeek; // a copy looking ahead

	public ParseResult parse(IParseState state) {
		fSrc = state.getSource();
		fBase = state.getStartingOffset();
		fLimit = fSrc.length();
		fRoot = new JSParseRootNode(fSrc, fBase);
		next();
		// Only statements that finish reading are added to the root, so on overflow the tree keeps
		// all complete top-level statements read before it.
		try {
			while (fType != EOF) {
				statementInto(fRoot);
			}
		} catch (StackOverflowError e) {
			// nesting too deep to read: keep what was read
		}
		return new ParseResult(fRoot);
	}

	// ---- statements

	/** Reads a statement into parent, or skips the token when none starts there. */
	private void statementInto(JSNode parent) {
		int at = fStart;
		parent.addChild(statement());
		// A token that starts no statement, such as a stray ')' or 'else', would otherwise be seen
		// again forever; skipping it keeps the loop moving.
		if (fStart == at) next();
	}

	private JSNode statement() {
		int s = fStart;
		if (is("{")) return block();
		if (eat(";")) return null;
		switch (fType == NAME ? fText : "") {
		case "var":
		case "const":
			return semi(var());
		case "let":
			// `let` declares only when a name, '[' or '{' follows; otherwise it is read as an
			// identifier, as in `let = 1`.
			if (ahead(p -> p.fType == NAME || p.is("[") || p.is("{"))) return semi(var());
			break;
		case "function":
			return function(s);
		case "if": {
			next();
			JSNode cond = paren(), then = statement();
			// Java evaluates the arguments left to right, so the else branch is read after the
			// then branch and before fin() sets the span. The node's children are condition, then
			// and else, with null for a missing else.
			return fin(new JSControlNode(JSNode.IF, 0, 0), s, cond, then, eatName("else") ? statement() : null);
		}
		case "for":
			return forNode();
		case "while":
			next();
			return fin(new JSControlNode(JSNode.WHILE, 0, 0), s, paren(), statement());
		case "do": {
			next();
			JSNode body = statement();
			return semi(fin(new JSControlNode(JSNode.DO, 0, 0), s, body, eatName("while") ? paren() : null));
		}
		case "with":
			next();
			return fin(new JSWithNode(0, 0), s, orEmpty(paren()), statement());
		case "return":
		case "throw": {
			JSNode node = isName("return") ? new JSReturnNode(0, 0) : new JSControlNode(JSNode.THROW, 0, 0);
			next();
			// A line break after return or throw ends the statement, so in `return\nx` nothing is
			// returned and x becomes its own statement.
			return semi(fin(node, s, fNewline || is(";") || is("}") ? null : expression()));
		}
		case "try":
			return tryNode();
		case "import":
			// `import(` and `import.` are expressions, dynamic import and import.meta; primary()
			// reads the keyword as an identifier.
			if (!ahead(p -> p.is("(") || p.is("."))) return importNode();
			break;
		case "export":
			return exportNode();
		}
		return semi(expression());
	}

	private JSNode semi(JSNode node) {
		eat(";");
		return node;
	}

	private JSStatementsNode block() {
		int s = fStart;
		next();
		JSStatementsNode block = new JSStatementsNode(0, 0);
		while (fType != EOF && !is("}")) {
			statementInto(block);
		}
		// An unclosed block ends at EOF, and close() then stretches the block's span to the end of
		// the input.
		close("}");
		return fin(block, s);
	}

	private JSNode blockOrNull() {
		return is("{") ? block() : null;
	}

	private JSNode paren() {
		// With no '(' the result is null and nothing is consumed, so callers may get a null
		// condition.
		if (!eat("(")) return null;
		JSNode e = expression();
		close(")");
		return e;
	}

	private JSVarNode var() {
		int s = fStart;
		JSVarNode var = new JSVarNode(0, 0);
		next();
		do {
			int ds = fStart;
			JSNode target = bindingTarget();
			// If no binding follows (for example `var ;`), the node keeps the declarations read so
			// far, possibly none.
			if (target == null) break;
			var.addChild(fin(new JSDeclarationNode(0, 0), ds, target, eat("=") ? assign() : null));
		} while (eat(","));
		return fin(var, s);
	}

	private JSNode bindingTarget() {
		if (fType == NAME && !RESERVED.contains(fText)) return ident();
		// Object and array patterns are read with the same code as object and array literals.
		return is("{") ? object() : is("[") ? array() : null;
	}

	private JSNode forNode() {
		int s = fStart;
		next();
		eatName("await");
		JSControlNode node = new JSControlNode(JSNode.FOR, 0, 0);
		eat("(");
		// A for-in or for-of node has three children (head, iterated expression, body); a classic
		// for has five, with null for an omitted test or update.
		node.addChild(isName("var") || isName("const") || isName("let") ? var() : expression());
		if (eatName("of") || eatName("in")) {
			node.addChild(expression());
		} else {
			eat(";");
			node.addChild(is(";") ? null : expression());
			eat(";");
			node.addChild(is(")") ? null : expression());
		}
		close(")");
		return fin(node, s, statement());
	}

	private JSNode tryNode() {
		int s = fStart;
		next();
		JSControlNode node = new JSControlNode(JSNode.TRY, 0, 0);
		node.addChild(blockOrNull());
		// The start is taken before 'catch' is eaten, so the catch node's span includes the
		// keyword.
		int cs = fStart;
		if (eatName("catch")) {
			JSNode param = null;
			if (eat("(")) {
				// The parameter is null for `catch {`. JSScope declares a catch parameter only
				// when the first child is not a block.
				param = bindingTarget();
				close(")");
			}
			node.addChild(fin(new JSControlNode(JSNode.CATCH, 0, 0), cs, param, blockOrNull()));
		}
		int fs = fStart;
		if (eatName("finally")) node.addChild(fin(new JSControlNode(JSNode.FINALLY, 0, 0), fs, blockOrNull()));
		return fin(node, s);
	}

	private JSNode importNode() {
		int s = fStart;
		next();
		JSImportDeclarationNode node = new JSImportDeclarationNode(0, 0);
		if (fType == NAME && !isName("from")) {
			node.addChild(ident());
			eat(",");
		}
		// The && chain stops at the first test that fails, so `* as` without a name adds nothing.
		if (eat("*") && eatName("as") && fType == NAME) node.addChild(ident());
		if (is("{")) node.addChild(specifiers());
		from(node);
		return semi(fin(node, s));
	}

	private JSNode exportNode() {
		int s = fStart;
		next();
		boolean isDefault = eatName("default");
		JSExportDeclarationNode node = new JSExportDeclarationNode(isDefault, 0, 0);
		if (isDefault) {
			// A function or class after `export default` is read as a statement, so its parent is
			// the export node. JSScope counts that parent as a declaration.
			node.addChild(isName("function") || isName("class") || isName("async") ? statement() : expression());
		} else if (eat("*")) {
			if (eatName("as") && fType == NAME) node.addChild(ident());
			from(node);
		} else if (is("{")) {
			node.addChild(specifiers());
			if (isName("from")) from(node);
		} else {
			node.addChild(statement());
		}
		return semi(fin(node, s));
	}

	/** from 'module' (or the module of import 'module') as a from clause of node. */
	private void from(JSNode node) {
		int s = fStart;
		// 'from' is optional, so `import 'mod'` also gets a clause. When no string follows, no
		// clause is added.
		eatName("from");
		if (fType == STR) node.addChild(fin(new JSFromClauseNode(0, 0), s, primary()));
	}

	/** {a, b as c}: pairs of a name and, after 'as', the local name. */
	private JSObjectNode specifiers() {
		int s = fStart;
		next();
		JSObjectNode node = new JSObjectNode(0, 0);
		do {
			if (fType != NAME && fType != STR) break;
			int ps = fStart;
			JSNode name = fType == STR ? primary() : ident();
			// The pair's value is the local name after 'as', or null; JSScope declares the value
			// if present, otherwise the name.
			node.addChild(fin(new JSNameValuePairNode(0, 0), ps, name, eatName("as") && fType == NAME ? ident() : null));
		} while (eat(","));
		close("}");
		return fin(node, s);
	}

	// ---- expressions

	private JSNode expression() {
		int s = fStart;
		JSNode e = assign();
		if (e == null || !is(",")) return e;
		// A sequence is flat: `a, b, c` gives one "," node with three children.
		JSOperatorNode sequence = new JSOperatorNode(JSNode.BINARY, ",", 0, 0);
		sequence.addChild(e);
		while (eat(",")) {
			sequence.addChild(assign());
		}
		return fin(sequence, s);
	}

	private JSNode assign() {
		int s = fStart;
		// Arrows are checked first because `(a, b) => c` would otherwise be read as a
		// parenthesized sequence.
		if (isArrow()) return arrow();
		JSNode left = conditional();
		if (left == null || fType != PUNCT || !ASSIGN.contains(fText)) return left;
		String op = fText;
		next();
		// The right side recurses into assign(), so `a = b = c` groups as a = (b = c).
		return fin(new JSAssignmentNode(op, 0, 0), s, left, assign());
	}

	private boolean isArrow() {
		return (fType == NAME || is("(")) && lookAhead(p -> {
			// lookAhead starts the copy at the current token. A line break after async means this
			// is not an async arrow.
			if (p.eatName("async") && p.fNewline) return false;
			if (p.fType == NAME) {
				p.next();
				return p.is("=>");
			}
			// For `(a, [b]) => c` the depth goes 1, 2, 1, 0; the loop stops after ')' and the
			// token after it must be "=>".
			int depth = 0;
			do {
				depth += p.is("(") || p.is("[") || p.is("{") ? 1 : p.is(")") || p.is("]") || p.is("}") ? -1 : 0;
				p.next();
			} while (depth > 0 && p.fType != EOF);
			return p.is("=>");
		});
	}

	private JSNode arrow() {
		int s = fStart;
		if (isName("async") && ahead(p -> p.fType == NAME || p.is("("))) next();
		int ps = fStart;
		// A single unparenthesized parameter is wrapped in a parameters node, so every arrow has
		// the same child layout as a function.
		JSParametersNode params = fType == NAME ? fin(new JSParametersNode(0, 0), ps, ident()) : params();
		eat("=>");
		JSNode body = is("{") ? block() : assign();
		// An arrow has no name, so its name node is empty at its start. A missing body becomes an
		// empty statements node; an expression body does not end with '}', which JSScope.isClosed
		// relies on.
		return fin(new JSFunctionNode(JSNode.ARROW, 0, 0), s, new JSIdentifierNode(fBase + s, ""), params,
				body != null ? body : fin(new JSStatementsNode(0, 0), fPrevEnd));
	}

	private JSNode conditional() {
		int s = fStart;
		JSNode cond = binary(1);
		if (cond == null || !eat("?")) return cond;
		JSNode then = assign();
		// Without ':' the third child is null.
		return fin(new JSOperatorNode(JSNode.CONDITIONAL, "?", 0, 0), s, cond, then, eat(":") ? assign() : null);
	}

	private JSNode binary(int min) {
		int s = fStart;
		JSNode left = unary();
		while (left != null && (fType == PUNCT || fType == NAME)) {
			Integer p = PRECEDENCE.get(fText);
			if (p == null || p < min) break;
			String op = fText;
			next();
			// The right side needs a higher level, so equal operators group left: `a - b - c`
			// gives (a - b) - c. "**" passes its own level and groups right: `2 ** 3 ** 2` gives 2
			// ** (3 ** 2). Every node starts at s, so each grouped left node spans from the first
			// operand.
			left = fin(new JSOperatorNode(JSNode.BINARY, op, 0, 0), s, left, binary("**".equals(op) ? p : p + 1));
		}
		return left;
	}

	private JSNode unary() {
		int s = fStart;
		String op = fText;
		if ((fType == PUNCT || fType == NAME) && UNARY.contains(op)) {
			next();
			return fin(new JSOperatorNode(JSNode.UNARY, op, 0, 0), s, unary());
		}
		JSNode e = call(false);
		op = fText;
		// A postfix ++ or -- must be on the same line as its operand; otherwise it belongs to the
		// next statement.
		if (e == null || !is("++") && !is("--") || fNewline) return e;
		next();
		return fin(new JSOperatorNode(JSNode.POSTFIX, op, 0, 0), s, e);
	}

	/** A primary with its member accesses and, unless noCall (the callee of new), its calls. */
	private JSNode call(boolean noCall) {
		int s = fStart;
		JSNode e;
		if (eatName("new")) {
			// The callee is read without calls, so in `new A(b)` the (b) becomes the construct's
			// arguments. `new A` with no parentheses gets an empty arguments node.
			JSNode callee = orEmpty(call(true));
			e = fin(new JSConstructNode(0, 0), s, callee, is("(") ? arguments() : fin(new JSArgumentsNode(0, 0), fPrevEnd));
		} else {
			e = primary();
		}
		while (e != null) {
			if (is(".") || is("?.")) {
				// After "?." a '(' or '[' is read by the next loop pass as a call or index; the
				// optional marker leaves no node.
				if (eat("?.") && (is("(") || is("["))) continue;
				eat(".");
				// a keyword on the next line starts the next statement: the name is not typed yet
				JSNode name = fType == NAME && (!fNewline || !RESERVED.contains(fText)) ? ident() : empty();
				e = fin(new JSGetPropertyNode(0, 0), s, e, name);
			} else if (eat("[")) {
				JSNode index = orEmpty(expression());
				close("]");
				e = fin(new JSGetElementNode(0, 0), s, e, index);
			} else if (is("(") && !noCall) {
				e = fin(new JSInvokeNode(0, 0), s, e, arguments());
			} else {
				break;
			}
		}
		return e;
	}

	private JSNode primary() {
		int s = fStart;
		if (fType == NUM || fType == REGEX || fType == STR) {
			JSNode node = fType == STR ? new JSStringNode(0, 0)
					: new JSLiteralNode(fType == NUM ? JSNode.NUMBER : JSNode.REGEX, 0, 0);
			next();
			return fin(node, s);
		}
		if (fType == TEMPLATE) {
			JSStringNode node = new JSStringNode(0, 0);
			for (int[] hole : fHoles) {
				node.addChild(subExpression(hole[0], hole[1]));
			}
			next();
			return fin(node, s);
		}
		if (eat("(")) {
			JSNode e = expression();
			close(")");
			// No node is made for the parentheses, so the result spans only the inner expression.
			return e;
		}
		if (is("[")) return array();
		if (is("{")) return object();
		switch (fType == NAME ? fText : "") {
		case "":
			// A non-name token that starts no expression, such as ')' or EOF, returns null.
			return null;
		case "this":
			next();
			return new JSThisNode(fBase + s);
		case "true":
		case "false":
		case "null": {
			JSNode node = new JSLiteralNode(isName("true") ? JSNode.TRUE : isName("false") ? JSNode.FALSE : JSNode.NULL, 0, 0);
			next();
			return fin(node, s);
		}
		case "function":
			return function(s);
		case "async":
			if (ahead(p -> p.isName("function") && !p.fNewline)) {
				next();
				return function(s);
			}
			break;
		case "class":
			return classNode();
		case "super":
		case "import":
			return ident();
		}
		return RESERVED.contains(fText) ? null : ident();
	}

	/** Parses the expression of a template hole [from, to). */
	private JSNode subExpression(int from, int to) {
		// The sub-parser shares the source, base and root, so hole nodes get document offsets and
		// their comments go to the same root. It starts with no previous token, so a '/' at the
		// start of a hole reads as a regex.
		JSParser parser = new JSParser();
		parser.fSrc = fSrc;
		parser.fBase = fBase;
		parser.fRoot = fRoot;
		parser.fPos = parser.fEnd = from;
		parser.fLimit = to;
		parser.next();
		return parser.expression();
	}

	private JSFunctionNode function(int s) {
		next();
		eat("*");
		// An anonymous function gets an empty name just after the previous token. A leading '*'
		// for a generator is skipped without a trace.
		JSIdentifierNode name = fType == NAME && !RESERVED.contains(fText) ? ident() : empty();
		JSParametersNode params = params();
		return fin(new JSFunctionNode(JSNode.FUNCTION, 0, 0), s, name, params, body());
	}

	private JSStatementsNode body() {
		// A missing body becomes an empty statements node at the previous token's end, and fin()
		// gives it an empty span.
		return is("{") ? block() : fin(new JSStatementsNode(0, 0), fPrevEnd);
	}

	private JSParametersNode params() {
		int s = fStart;
		return fin(eat("(") ? list(new JSParametersNode(0, 0), ")") : new JSParametersNode(0, 0), s);
	}

	private JSArgumentsNode arguments() {
		int s = fStart;
		next();
		return fin(list(new JSArgumentsNode(0, 0), ")"), s);
	}

	private JSArrayNode array() {
		int s = fStart;
		next();
		return fin(list(new JSArrayNode(0, 0), "]"), s);
	}

	/** Comma-separated elements up to close; an element that does not read ends the list. */
	private <T extends JSNode> T list(T parent, String close) {
		while (fType != EOF && !is(close)) {
			// Extra commas are skipped, so `[a,,b]` gives two children and the hole's position is
			// lost.
			if (eat(",")) continue;
			JSNode e = element();
			parent.addChild(e);
			// A missing comma, as in `f(a b)`, ends the list; close() then consumes nothing
			// because the token is neither ')' nor EOF.
			if (e == null || !is(",") && !is(close)) break;
		}
		close(close);
		return parent;
	}

	private JSNode element() {
		int s = fStart;
		return eat("...") ? fin(new JSOperatorNode(JSNode.SPREAD, "...", 0, 0), s, assign()) : assign();
	}

	/** An object literal or pattern, or a class body. */
	private JSObjectNode object() {
		int s = fStart;
		next();
		JSObjectNode object = new JSObjectNode(0, 0);
		while (fType != EOF && !is("}")) {
			// ';' is skipped so that class bodies, which reuse this method, can separate fields
			// with it.
			if (eat(",") || eat(";")) continue;
			JSNode member = is("...") ? element() : member();
			if (member == null) break;
			object.addChild(member);
		}
		close("}");
		return fin(object, s);
	}

	/** key: value, key = value (class field, default in a pattern), shorthand key, or a method. */
	private JSNode member() {
		int s = fStart;
		while ((fType == NAME && MODIFIERS.contains(fText) || is("*"))
				&& ahead(p -> p.fType == NAME || p.fType == STR || p.fType == NUM || p.is("[") || p.is("*"))) {
			next();
		}
		JSNode key;
		if (fType == NAME) {
			key = ident();
		} else if (fType == STR || fType == NUM) {
			key = primary();
		} else if (eat("[")) {
			key = orEmpty(assign());
			close("]");
		} else {
			return null;
		}
		JSNameValuePairNode pair = new JSNameValuePairNode(0, 0);
		if (is("(")) {
			JSParametersNode params = params();
			// A method is a pair whose only child is the method node (key, parameters, body). Both
			// spans start at s, so they include any modifiers.
			return fin(pair, s, fin(new JSMethodNode(0, 0), s, key, params, body()));
		}
		if (is(":") || is("=")) {
			// The colon range points at the ':' or '=' token; a shorthand pair has no colon range
			// and only a key child.
			pair.setColon(new Range(fBase + fStart, fBase + fStart));
			next();
			return fin(pair, s, key, assign());
		}
		return fin(pair, s, key);
	}

	private JSClassNode classNode() {
		int s = fStart;
		next();
		JSIdentifierNode name = fType == NAME && !RESERVED.contains(fText) ? ident() : empty();
		// The superclass is read with calls, so `extends mix(A)` keeps the call; the loop stops at
		// the '{' of the body.
		JSNode superClass = eatName("extends") ? call(false) : null;
		JSObjectNode body = is("{") ? object() : fin(new JSObjectNode(0, 0), fPrevEnd);
		return fin(new JSClassNode(0, 0), s, name, superClass, body);
	}

	private JSIdentifierNode ident() {
		JSIdentifierNode node = new JSIdentifierNode(fBase + fStart, fText);
		next();
		return node;
	}

	/** An empty name right after the previous token. */
	private JSIdentifierNode empty() {
		return new JSIdentifierNode(fBase + fPrevEnd, "");
	}

	private JSNode orEmpty(JSNode node) {
		return node != null ? node : empty();
	}

	/** Adds the children and spans the node from source index start to the end of the previous token. */
	private <T extends JSNode> T fin(T node, int start, JSNode... children) {
		for (JSNode child : children) {
			node.addChild(child);
		}
		// The end is inclusive, hence the -1. For source "a.b" at base 0, a node started at 0
		// after reading b has fPrevEnd 3 and spans (0, 2). A node that consumed nothing gets an
		// end one less than its start.
		node.setLocation(fBase + start, fBase + Math.max(start, fPrevEnd) - 1);
		return node;
	}

	private void close(String punct) {
		if (!eat(punct) && fType == EOF) {
			// At EOF the token end is moved to the input limit, so the enclosing node spans to the
			// last character.
			fPrevEnd = fLimit; // unclosed: the node runs to the end of the input
		}
	}

	// ---- tokens

	private boolean is(String punct) {
		return fType == PUNCT && fText.equals(punct);
	}

	private boolean isName(String name) {
		return fType == NAME && fText.equals(name);
	}

	private boolean eat(String punct) {
		boolean is = is(punct);
		if (is) next();
		return is;
	}

	private boolean eatName(String name) {
		boolean is = isName(name);
		if (is) next();
		return is;
	}

	/** Answers test on a copy of the parser moved to the next token. */
	private <T> T ahead(Function<JSParser, T> test) {
		return lookAhead(p -> {
			p.next();
			return test.apply(p);
		});
	}

	/** Answers test on a copy of the parser, which adds no comments. */
	private <T> T lookAhead(Function<JSParser, T> test) {
		try {
			// Object.clone copies the fields, so the copy moves on its own while sharing fSrc and
			// fRoot with this parser.
			JSParser copy = (JSParser) clone();
			copy.fPeek = true;
			return test.apply(copy);
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private char at(int i) {
		// Reading past the limit gives a line break, so scans that stop at line ends also stop at
		// the limit.
		return i < fLimit ? fSrc.charAt(i) : '\n';
	}

	private void next() {
		// EOF stays EOF, so extra calls at the end do nothing.
		if (fType == EOF) return;
		int prevType = fType;
		String prevText = fText;
		fPrevEnd = fEnd;
		fNewline = false;
		int p = fPos, e;
		for (char c; p < fLimit; p = e) {
			c = fSrc.charAt(p);
			e = p + 1;
			// fNewline drives the restricted productions: return or throw with nothing after it,
			// postfix operators and the keyword check after '.'.
			if (c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029') {
				fNewline = true;
			} else if (c == '/' && at(e) == '/') {
				while (at(e) != '\n' && at(e) != '\r') e++;
				comment(p, e);
			} else if (c == '/' && at(e) == '*') {
				e = fSrc.indexOf("*/", p + 2);
				// An unclosed block comment, or one whose end lies past this parser's limit, runs
				// to the limit.
				e = e < 0 || e + 2 > fLimit ? fLimit : e + 2;
				fNewline |= fSrc.substring(p, e).indexOf('\n') >= 0;
				comment(p, e);
			} else if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '\ufeff') {
				break;
			}
		}
		fStart = p;
		if (p >= fLimit) {
			fType = EOF;
			fText = "";
			fEnd = fPos = fLimit;
			return;
		}
		char c = fSrc.charAt(p);
		e = p + 1;
		// '#' (private names) and '\\' are allowed only as the first character, since neither
		// counts as an identifier part.
		if (Character.isJavaIdentifierStart(c) || c == '#' || c == '\\') {
			while (e < fLimit && Character.isJavaIdentifierPart(fSrc.charAt(e))) e++;
			fType = NAME;
		} else if (Character.isDigit(c) || c == '.' && Character.isDigit(at(e))) {
			boolean hex = c == '0' && (at(e) == 'x' || at(e) == 'X');
			// Letters, digits, '.' and '_' are all taken, and a sign only right after e or E in a
			// non-hex number. So `1.5e-3` is one token, but `0xE+1` stops before the '+'.
			for (char d = at(e); Character.isLetterOrDigit(d) || d == '.' || d == '_'
					|| (d == '+' || d == '-') && !hex && (at(e - 1) == 'e' || at(e - 1) == 'E'); d = at(++e)) {
			}
			fType = NUM;
		} else if (c == '\'' || c == '"') {
			// an unclosed string ends at the end of its line
			while (at(e) != c && at(e) != '\n' && at(e) != '\r') e += at(e) == '\\' ? 2 : 1;
			// Skipping two characters on a backslash can step past the limit, so the end is
			// clamped.
			e = Math.min(at(e) == c ? e + 1 : e, fLimit);
			fType = STR;
		} else if (c == '`') {
			fHoles = new ArrayList<>();
			for (; e < fLimit && fSrc.charAt(e) != '`'; e++) {
				if (fSrc.charAt(e) == '\\') {
					e++;
				} else if (fSrc.startsWith("${", e)) {
					int from = e + 2;
					// The hole ends at its closing '}'; the loop's e++ then steps past that brace.
					// An unclosed template runs to the limit.
					e = holeEnd(from);
					fHoles.add(new int[] { from, e });
				}
			}
			e = Math.min(e + 1, fLimit);
			fType = TEMPLATE;
		} else if (c == '/' && (prevType == -1 || prevType == PUNCT && !")".equals(prevText) && !"]".equals(prevText)
				|| prevType == NAME && BEFORE_REGEX.contains(prevText))) {
			for (boolean inClass = false; at(e) != '\n' && at(e) != '\r';) {
				char d = fSrc.charAt(e++);
				if (d == '\\') {
					e++;
				} else if (d == '[' || d == ']') {
					// A '/' inside a [...] class does not end the regex; a line break ends an
					// unclosed one.
					inClass = d == '[';
				} else if (d == '/' && !inClass) {
					break;
				}
			}
			while (e < fLimit && Character.isJavaIdentifierPart(fSrc.charAt(e))) e++;
			e = Math.min(e, fLimit);
			fType = REGEX;
		} else {
			for (String punct : PUNCTS) {
				if (fSrc.startsWith(punct, p) && !(punct.equals("?.") && Character.isDigit(at(p + 2)))) {
					e = p + punct.length();
					break;
				}
			}
			fType = PUNCT;
		}
		fEnd = fPos = e;
		fText = fSrc.substring(p, e);
	}

	private void comment(int start, int end) {
		// The stored range's end is inclusive, matching node spans.
		if (!fPeek) fRoot.addComment(new Range(fBase + start, fBase + end - 1));
	}

	/** The index of the '}' that closes a template hole starting at i, or the limit. */
	private int holeEnd(int i) {
		for (int depth = 1; i < fLimit; i++) {
			char d = fSrc.charAt(i);
			if (d == '\\') {
				i++;
			} else if (d == '\'' || d == '"' || d == '`') {
				// Quoted text is skipped, so a '}' inside a string in the hole does not close it.
				for (i++; i < fLimit && fSrc.charAt(i) != d; i++) {
					if (fSrc.charAt(i) == '\\') i++;
				}
			} else if (d == '{') {
				depth++;
			} else if (d == '}' && --depth == 0) {
				return i;
			}
		}
		return fLimit;
	}
}
