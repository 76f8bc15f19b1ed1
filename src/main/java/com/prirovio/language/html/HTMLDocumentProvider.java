/*
 * Installs a partitioner that splits an HTML document into typed regions for tags, script, style
 * and template content. The partitioner builds its region list lazily from HTMLScanner tokens and
 * fills gaps with the default type, so the regions run in order from zero and cover the whole
 * text. The list stays cached until any document change drops it, and both partition queries read
 * it.
 */
package com.prirovio.language.html;

import com.prirovio.language.IDocumentProvider;

import io.dcloud.editor.html.parsing.HTMLScanner;
import io.dcloud.editor.html.parsing.HTMLScanner.Kind;
import io.dcloud.editor.html.parsing.HTMLScanner.Token;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;

/**
 * Attaches the HTML partitioner: opening tags, closing tags, the opening script and style tags,
 * script, style and template content, and the default type for text, comments and the rest.
 */
public class HTMLDocumentProvider implements IDocumentProvider {
	public static final String HTML_TAG = "__html_tag";
	public static final String HTML_TAG_CLOSE = "__html_tag_close";
	public static final String HTML_SCRIPT = "__html_script";
	public static final String HTML_STYLE = "__html_style";
	public static final String JS_DEFAULT = "__js_default";
	public static final String CSS_DEFAULT = "__css_default";
	public static final String HTML_TEMPLATE = "__html_template";

	@Override
	public void connect(IDocument document) {
		IDocumentPartitioner partitioner = new HTMLPartitioner();
		// connect stores the document that regions() reads, so it has to run before the
		// partitioner is asked for anything.
		partitioner.connect(document);
		document.setDocumentPartitioner(partitioner);
	}

	/** Partitions the whole document again after each change; the documents are short-lived. */
	private static class HTMLPartitioner implements IDocumentPartitioner {
		private IDocument fDocument;
		private List<ITypedRegion> fRegions;

		public void connect(IDocument document) {
			fDocument = document;
			fRegions = null;
		}

		public void disconnect() {
			fDocument = null;
			fRegions = null;
		}

		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		public boolean documentChanged(DocumentEvent event) {
			// Any edit throws away the cached regions, so the next query scans the whole text
			// again; true reports the partitioning as changed.
			fRegions = null;
			return true;
		}

		public String[] getLegalContentTypes() {
			return new String[] { IDocument.DEFAULT_CONTENT_TYPE, HTML_TAG, HTML_TAG_CLOSE, HTML_SCRIPT, HTML_STYLE,
					JS_DEFAULT, CSS_DEFAULT, HTML_TEMPLATE };
		}

		public String getContentType(int offset) {
			return getPartition(offset).getType();
		}

		/** The partitions overlapping the range, cut to it. */
		public ITypedRegion[] computePartitioning(int offset, int length) {
			// Clipping to an empty range would drop every region, so the whole partition at the
			// offset is returned instead.
			if (length == 0) {
				return new ITypedRegion[] { getPartition(offset) };
			}
			List<ITypedRegion> result = new ArrayList<>();
			for (ITypedRegion r : regions()) {
				int start = Math.max(offset, r.getOffset());
				// Example: a region at 10 of length 10 and a range at 15 of length 20 give start
				// 15 and end 20, so the clipped region is at 15 with length 5.
				int end = Math.min(offset + length, r.getOffset() + r.getLength());
				if (start < end) {
					result.add(new TypedRegion(start, end - start, r.getType()));
				}
			}
			return result.toArray(new ITypedRegion[0]);
		}

		/** The partition holding the offset; the end of the document belongs to the last one. */
		public ITypedRegion getPartition(int offset) {
			List<ITypedRegion> regions = regions();
			for (ITypedRegion r : regions) {
				// Regions are contiguous, so the first one ending after the offset holds it: with
				// regions 0 to 5 and 5 to 12, offset 5 falls in the second.
				if (offset < r.getOffset() + r.getLength()) {
					return r;
				}
			}
			// An offset at or past the end gets the last region; the list is never empty, because
			// regions() always adds at least one.
			return regions.get(regions.size() - 1);
		}

		private List<ITypedRegion> regions() {
			if (fRegions == null) {
				String src = fDocument.get();
				List<ITypedRegion> regions = new ArrayList<>();
				int pos = 0;
				for (Token t : HTMLScanner.scan(src)) {
					if (t.start > pos) {
						regions.add(new TypedRegion(pos, t.start - pos, IDocument.DEFAULT_CONTENT_TYPE));
					}
					regions.add(new TypedRegion(t.start, t.end - t.start, typeOf(t)));
					pos = t.end;
				}
				// Covers text after the last token; a document with no tokens still gets one
				// default region, of length zero if the text is empty.
				if (pos < src.length() || regions.isEmpty()) {
					regions.add(new TypedRegion(pos, src.length() - pos, IDocument.DEFAULT_CONTENT_TYPE));
				}
				fRegions = regions;
			}
			return fRegions;
		}

		private static String typeOf(Token t) {
			if (t.kind == Kind.END_TAG) {
				return HTML_TAG_CLOSE;
			} else if (t.kind == Kind.RAW) {
				// RAW tokens are element content: a style body is CSS, a template body is
				// template, and any other body is JavaScript.
				return t.isStyle() ? CSS_DEFAULT : t.isTemplate() ? HTML_TEMPLATE : JS_DEFAULT;
			}
			return t.isScript() ? HTML_SCRIPT : t.isStyle() ? HTML_STYLE : HTML_TAG;
		}
	}
}
