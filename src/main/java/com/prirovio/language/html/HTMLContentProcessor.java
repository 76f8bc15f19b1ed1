/*
 * Computes completions at a caret in an HTML page. computeCompletions first hands script and style
 * content partitions to a fresh JS or CSS processor. It then lets each nested processor (the Vue
 * and uni-app ones) claim the offset. Failing both, findTag scans the text with HTMLScanner to
 * find the opening tag around the caret, and position reads that tag's attributes up to the caret
 * to decide between tag names, attribute names and attribute values. Proposals go into
 * insertion-ordered sets, so a name offered by two sources appears once, in first-seen order. The
 * static getActiveScriptRange needs the document's partitioner, here HTMLDocumentProvider's, and
 * the CSS and nested processors call it too.
 */
package com.prirovio.language.html;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Completion;
import com.prirovio.language.IDocumentProvider;
import com.prirovio.language.Options;
import com.prirovio.language.css.CSSContentProcessor;
import com.prirovio.language.js.JSContentProcessor;

import io.dcloud.editor.common.extensions.ISpecialListHandler;
import io.dcloud.editor.common.extensions.ISpecialValueListLocationType;
import io.dcloud.editor.common.extensions.SpecialValueLocationType;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.editor.html.contentassist.model.ValueElement;
import io.dcloud.editor.html.parsing.HTMLScanner;
import io.dcloud.editor.html.parsing.HTMLScanner.Kind;
import io.dcloud.editor.html.parsing.HTMLScanner.Token;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Content assist for HTML pages; the documents are partitioned by HTMLDocumentProvider.
 */
public class HTMLContentProcessor extends CommonContentProcessor {

	/** Where the offset stands in an opening tag. */
	private enum Place {
		TAG, ATTRIBUTE, VALUE
	}

	/** The offset's place in an opening tag: the word typed (or the whole value) from start to end. */
	static class TagPosition {
		final Place kind;
		final String element;
		final String attribute;
		/**
		 * Document offsets. For TAG and ATTRIBUTE, start is where the typed word begins and end is
		 * the caret; for VALUE, start and end are the value's first character and its closing
		 * quote (or the end of an unquoted value).
		 */
		final int start;
		final int end;

		TagPosition(Place kind, String element, String attribute, int start, int end) {
			this.kind = kind;
			this.element = element;
			this.attribute = attribute;
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Script and style blocks complete through the JS and CSS processors; a region a nested
	 * processor claims (a Vue template, a {{ }} expression) through it; in an opening tag the tag
	 * names, attribute names or attribute values.
	 */
	public ICompletionProposal[] computeCompletions(Options option) {
		IDocument document = getJFaceDocument();
		int offset = option.offset;
		List<INestedContentProcessor> nested = getNestedProcessors();
		try {
			// A caret inside a script or style content partition, or right after its last
			// character, belongs wholly to the block's language; a partition type beginning
			// "__css_" picks CSS, any other script type picks JS.
			IRange block = getActiveScriptRange(document, offset);
			if (block != null) {
				if (document.getPartition(block.getStartingOffset()).getType().startsWith("__css_")) {
					CSSContentProcessor css = new CSSContentProcessor();
					css.init(getDocument(), getProject());
					return css.computeCompletions(option);
				}
				JSContentProcessor js = new JSContentProcessor();
				js.init(getDocument(), getProject());
				return js.computeCompletions(option);
			}
			// Asked in list order; the first non-null result wins, and a null one (say, a template
			// with no {{ }} expression at the caret) falls through to the tag completion below.
			for (INestedContentProcessor processor : nested) {
				ITypedRegion region = processor.matches(getProject(), document, option);
				ICompletionProposal[] result = region == null ? null
						: processor.computeCompletions(getProject(), document, region, option);
				if (result != null) {
					return result;
				}
			}
		} catch (BadLocationException e) {
			// An offset the partitioner rejects gives an empty list rather than an error.
			return new ICompletionProposal[0];
		}
		String text = document.get();
		// A '<' right before the caret starts a tag name with nothing typed yet, so the word is
		// empty at the caret and no scan is needed.
		TagPosition position = offset > 0 && text.charAt(offset - 1) == '<'
				? new TagPosition(Place.TAG, "", null, offset, offset)
				: findTag(text, 0, offset);
		if (position == null) {
			return new ICompletionProposal[0];
		}
		Set<ICompletionProposal> result = new LinkedHashSet<>();
		// Inclusive end, so it is empty when start equals the caret; for "<di|" with the caret at
		// 3 and start 1, it covers "di".
		IRange word = new Range(position.start, offset - 1);
		HTMLIndexQueryHelper html = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		if (position.kind == Place.TAG) {
			addElements(result, nested, html, word);
		} else if (position.kind == Place.ATTRIBUTE) {
			for (AttributeElement attribute : html.getAttributes(position.element)) {
				result.add(Completion.create(Completion.Type.ATTRIBUTE, attribute.getName(), attribute.getDescription(), word));
			}
			for (EventElement event : html.getEvents()) {
				result.add(Completion.create(Completion.Type.EVENT, event.getName(), event.getDescription(), word));
			}
			// The Vue framework data's attributes of this element mix events, offered with an "@"
			// prefix, and plain attributes; anything not an EventElement is cast as an
			// AttributeElement.
			ElementElement vueElement = VueTagProvider.getElement(getProject(), position.element);
			for (Object attribute : VueTagProvider.getAttributes(getProject(), vueElement)) {
				if (attribute instanceof EventElement) {
					EventElement event = (EventElement) attribute;
					result.add(Completion.create(Completion.Type.EVENT, "@" + event.getName(), event.getDescription(), word));
				} else {
					AttributeElement a = (AttributeElement) attribute;
					result.add(Completion.create(Completion.Type.ATTRIBUTE, a.getName(), a.getDescription(), word));
				}
			}
		} else {
			// The whole value without its quotes, made inclusive; a nested processor that claims
			// the attribute (a directive, for example) completes all of it as an expression, and
			// its result is returned unchanged.
			IRange value = new Range(position.start, position.end - 1);
			for (INestedContentProcessor processor : nested) {
				if (processor.hasAttrubute(position.element, position.attribute, value)) {
					return processor.computeAttrubuteValues(getProject(), document, value, position.element,
							position.attribute, option);
				}
			}
			// Plain values replace only the last whitespace-separated word before the caret: in
			// class="a b|" start walks back from the caret past 'b' and stops at the space, so "a"
			// stays.
			int start = offset;
			while (start > position.start && !Character.isWhitespace(text.charAt(start - 1))) {
				start--;
			}
			addValues(result, html, position, new Range(start, offset - 1), offset);
		}
		return result.toArray(new ICompletionProposal[0]);
	}

	/** The nested processors of the page, each initialized with this document. */
	protected List<INestedContentProcessor> getNestedProcessors() {
		// A new list on each call; its order is the priority computeCompletions asks them in.
		List<INestedContentProcessor> nested = List.of(new HTMLVueContentProcessor(), new UniAppPageContentProcessor());
		for (INestedContentProcessor processor : nested) {
			processor.init(getDocument(), getProject());
		}
		return nested;
	}

	/** HTML elements, Vue framework tags, project components and the components nested processors allow. */
	private void addElements(Set<ICompletionProposal> result, List<INestedContentProcessor> nested,
			HTMLIndexQueryHelper html, IRange word) {
		List<ElementElement> elements = new ArrayList<>(html.getElements());
		elements.addAll(VueTagProvider.getElements(getProject()));
		for (ElementElement element : elements) {
			result.add(Completion.create(Completion.Type.ELEMENT, element.getName(), element.getDescription(), word));
		}
		// Collects component names from the project index, its easycoms, the nested processors and
		// the page's own Vue instance, dropping duplicates before they become proposals.
		Set<String> components = new LinkedHashSet<>();
		Index index = getProject().getIndex();
		components.addAll(index.getComponents().keySet());
		components.addAll(index.getEasycoms().keySet());
		for (INestedContentProcessor processor : nested) {
			if (processor.supportComponents()) {
				components.addAll(processor.getComponents());
				// Parsed once for each nested processor that supports components.
				VuePage page = VuePage.parse(getProject(), getDocument());
				if (page != null) {
					for (String name : page.getVueInstance().getComponents()) {
						components.add(VueInstance.convertComponentName(name));
					}
				}
			}
		}
		for (String component : components) {
			result.add(Completion.create(Completion.Type.ELEMENT, component, "component", word));
		}
	}

	/** The attribute's values from the HTML and Vue framework data, and its special value type's list. */
	private void addValues(Set<ICompletionProposal> result, HTMLIndexQueryHelper html, TagPosition position, IRange word,
			int offset) {
		List<AttributeElement> attributes = new ArrayList<>();
		for (AttributeElement attribute : html.getAttributes(position.element)) {
			if (attribute.getName().equals(position.attribute)) {
				attributes.add(attribute);
			}
		}
		AttributeElement vueAttribute = VueTagProvider.getAttribute(getProject(), position.element, position.attribute);
		if (vueAttribute != null) {
			attributes.add(vueAttribute);
		}
		// Each matching attribute offers its listed values, and its type may also name a special
		// list handler, which adds its own proposals as an HTML location.
		for (AttributeElement attribute : attributes) {
			for (ValueElement value : attribute.getValues()) {
				result.add(Completion.create(Completion.Type.VALUE, value.getName(), value.getDescription(), word));
			}
			ISpecialListHandler handler = SPEC_MAPS.get(attribute.getType());
			if (handler != null) {
				handler.init(getDocument(), getProject());
				if (handler instanceof ISpecialValueListLocationType) {
					((ISpecialValueListLocationType) handler).setLocationType(SpecialValueLocationType.IN_HTML);
				}
				handler.doComputeSpecialProposals(offset, word, result, true);
			}
		}
	}

	/**
	 * The opening tag holding the offset (also inside a text/x-template script), found from base, the
	 * document offset of the text; null when the offset is in none.
	 */
	static TagPosition findTag(String text, int base, int offset) {
		// Only opening tags count, and only with the caret after their '<'. A caret exactly at a
		// tag's end counts only when its last character is not '>', so one just after a closed tag
		// is outside it. A text/x-template raw token holding the caret is rescanned on its own
		// text, with base at its document offset so the positions come out in document offsets.
		for (Token t : HTMLScanner.scan(text)) {
			int start = base + t.start;
			int end = base + t.end;
			if (t.kind == Kind.RAW && t.isTemplate() && start <= offset && offset <= end) {
				return findTag(text.substring(t.start, t.end), start, offset);
			}
			if (t.kind == Kind.START_TAG && start < offset
					&& (offset < end || offset == end && text.charAt(t.end - 1) != '>')) {
				return position(text, base, t, offset - base);
			}
		}
		return null;
	}

	/** Reads the tag's attributes up to the offset (lo, in the text). */
	private static TagPosition position(String text, int base, Token t, int lo) {
		// The first index after "<name": for "<div" at 0, i is 4, and a caret at 2 gives TAG with
		// the word starting at 1.
		int i = t.start + 1 + t.name.length();
		if (lo <= i) {
			return new TagPosition(Place.TAG, t.name, null, base + t.start + 1, base + lo);
		}
		// Skips whitespace and '/', then reads an attribute name up to '=', '>', '/' or
		// whitespace; a name reaching the caret is being typed.
		while (i < lo) {
			if (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '/') {
				i++;
				continue;
			}
			int nameStart = i;
			while (i < lo && "=>/".indexOf(text.charAt(i)) < 0 && !Character.isWhitespace(text.charAt(i))) {
				i++;
			}
			if (i == lo) {
				return new TagPosition(Place.ATTRIBUTE, t.name, null, base + nameStart, base + lo);
			}
			String attribute = text.substring(nameStart, i);
			while (i < lo && Character.isWhitespace(text.charAt(i))) {
				i++;
			}
			// Only a name followed by '=' has a value; a name without one is passed over.
			if (i < lo && text.charAt(i) == '=') {
				i++;
				while (i < lo && Character.isWhitespace(text.charAt(i))) {
					i++;
				}
				// A caret right after '=' (and any spaces) with no value begun gives no position
				// and so no proposals.
				if (i == lo) {
					return null;
				}
				char quote = text.charAt(i);
				boolean quoted = quote == '"' || quote == '\'';
				int valueStart = quoted ? i + 1 : i;
				int close = valueStart;
				// A quoted value ends at its matching quote; an unquoted one at whitespace or '>';
				// either way not past the tag's end.
				while (close < t.end && (quoted ? text.charAt(close) != quote
						: !Character.isWhitespace(text.charAt(close)) && text.charAt(close) != '>')) {
					close++;
				}
				// The caret inside the value or at its end gives VALUE; otherwise reading resumes
				// after the value and its closing quote.
				if (lo <= close) {
					return new TagPosition(Place.VALUE, t.name, attribute, base + valueStart, base + close);
				}
				i = quoted ? close + 1 : close;
			}
		}
		// The caret stands after whitespace following the attributes, so an empty attribute name
		// is being started there.
		return new TagPosition(Place.ATTRIBUTE, t.name, null, base + lo, base + lo);
	}

	@Override
	protected IDocumentProvider getDocumentProvider() {
		return new HTMLDocumentProvider();
	}

	/**
	 * The script or style content partition holding the offset, or ending right before it (a caret
	 * just before the closing tag); null when there is none.
	 */
	public static IRange getActiveScriptRange(IDocument document, int offset) throws BadLocationException {
		// At a boundary getPartition gives the partition that begins there, so offset - 1 is tried
		// to catch a caret just before a closing tag.
		ITypedRegion region = document.getPartition(offset);
		if (!isScriptContent(region) && offset > 0) {
			region = document.getPartition(offset - 1);
		}
		if (!isScriptContent(region)) {
			return null;
		}
		// The inclusive end is the partition's last character.
		return new Range(region.getOffset(), region.getOffset() + region.getLength() - 1);
	}

	private static boolean isScriptContent(ITypedRegion region) {
		// Content partitions of script and style blocks have types beginning "__js_" or "__css_";
		// tags, text and other partitions do not.
		return region.getType().startsWith("__js_") || region.getType().startsWith("__css_");
	}
}
