package com.prirovio.language;

import io.dcloud.parsing.lexer.IRange;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * One completion proposal. Its public fields are what the server sends. replaceOffset and
 * selectionOffset are -1 when not set; a null replaceString means the name is inserted. There is
 * deliberately no equals/hashCode: two proposals with the same name are two entries.
 */
public class Completion implements ICompletionProposal {

	public enum Type {
		DEFALUT, ATTRIBUTE, FUNCTION, KEYWORD, FILE, ELEMENT, EVENT, VALUE, PROPERTY
	}

	public Type type = Type.DEFALUT;
	/** The text inserted (unless replaceString is set) and matched against the prefix. */
	public String name;
	/** The text shown in the list. */
	public String displayName;
	public String description;
	/** Where the proposal comes from: a project-relative file, a library or "keyword". */
	public String filePath;
	/** The hover text; sent as its getProposalInfo(). */
	public AbstractCompletionInfo info;
	/** Higher ranks first; -1 is the default. */
	public int priority = -1;
	public int replaceOffset = -1;
	public int replaceLength;
	public String replaceString;
	/** The caret offset after applying, or -1 for the end of the inserted text. */
	public int selectionOffset = -1;
	/** Whether the editor opens completion again after applying. */
	public boolean triggerAssist;
	/** The snippet(s) the editor applies instead of the plain text, comma separated. */
	public String applySnippetId;

	public static Completion create(Type type, String name, String description, IRange replaceRange) {
		Completion c = new Completion();
		c.type = type;
		c.name = name;
		c.displayName = name;
		c.description = description;
		if (replaceRange != null) {
			c.replaceOffset = replaceRange.getStartingOffset();
			c.replaceLength = replaceRange.getLength();
		}
		return c;
	}

	public static Completion create(Type type, String name, String description, String filePath, int selectionOffset,
			int priority) {
		return create(type, name, description, filePath, selectionOffset, priority, null);
	}

	public static Completion create(Type type, String name, String description, String filePath, int selectionOffset,
			int priority, IRange replaceRange) {
		Completion c = create(type, name, description, replaceRange);
		c.filePath = filePath;
		c.selectionOffset = selectionOffset;
		c.priority = priority;
		return c;
	}

	/** The text that applying inserts. */
	public String getReplacementString() {
		return replaceString != null ? replaceString : name;
	}

	/** Replaces replaceLength characters at replaceOffset; without a replaceOffset nothing changes. */
	@Override
	public void apply(IDocument document) {
		if (replaceOffset < 0) {
			return;
		}
		try {
			document.replace(replaceOffset, replaceLength, getReplacementString());
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Point getSelection(IDocument document) {
		if (selectionOffset >= 0) {
			return new Point(selectionOffset, 0);
		}
		if (replaceOffset >= 0) {
			return new Point(replaceOffset + getReplacementString().length(), 0);
		}
		return null;
	}

	@Override
	public String getAdditionalProposalInfo() {
		return info != null ? info.getProposalInfo() : description;
	}

	@Override
	public String getDisplayString() {
		return displayName;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public IContextInformation getContextInformation() {
		return null;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
