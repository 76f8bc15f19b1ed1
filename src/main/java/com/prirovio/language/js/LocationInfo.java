package com.prirovio.language.js;

import io.dcloud.editor.js.contentassist.LocationType;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;

/** Where the cursor stands in a JS AST; filled by JSContentProcessor.getLocation. */
public class LocationInfo {
	/** The innermost node at the cursor (the root when none). */
	public IParseNode activeNode;
	/** The top-level statement holding the active node. */
	public IParseNode statement;
	public LocationType type = LocationType.NONE;
	/** The text the chosen proposal replaces. */
	public IRange range;
	/** The character before the cursor. */
	public char activeChar;
	public boolean autoActivated;
	/** The type `this` stands for where the code says so (such as Vue in a component), else null. */
	public String context;
}
