package io.dcloud.editor.js.parsing.ast;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

/**
 * The root of a JavaScript tree: holds the source (for toString() of the nodes) and the comments.
 */
public class JSParseRootNode extends JSNode implements IParseRootNode {
	private final String fSource;
	private final List<IRange> fComments = new ArrayList<>();
	private boolean fSFC;

	/** offset: the document offset of the source's first character. */
	public JSParseRootNode(String source, int offset) {
		super(ROOT, offset, offset + source.length() - 1);
		fSource = source;
	}

	public String getSource() {
		return fSource;
	}

	/** The document offset of the source's first character. */
	public int getSourceOffset() {
		return getStartingOffset();
	}

	/** Whether the script is the script block of a single-file component. */
	public boolean isSFC() {
		return fSFC;
	}

	public void setSFC(boolean sfc) {
		fSFC = sfc;
	}

	/** The comments in source order, as document ranges. */
	public List<IRange> getComments() {
		return fComments;
	}

	public void addComment(IRange comment) {
		fComments.add(comment);
	}

	/** The comment that ends right before offset, with only blanks between, or null. */
	public IRange getCommentBefore(int offset) {
		for (int i = fComments.size() - 1; i >= 0; i--) {
			IRange c = fComments.get(i);
			if (c.getEndingOffset() < offset) {
				return getText(c.getEndingOffset() + 1, offset - 1).isBlank() ? c : null;
			}
		}
		return null;
	}

	/** The source text from start to end, both inclusive document offsets. */
	public String getText(int start, int end) {
		int base = getStartingOffset();
		int s = Math.max(0, start - base), e = Math.min(fSource.length(), end - base + 1);
		return s < e ? fSource.substring(s, e) : "";
	}

	@Override
	public String toString() {
		return fSource;
	}
}
