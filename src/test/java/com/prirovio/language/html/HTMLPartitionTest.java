/*
 * Checks how the HTML document provider splits a page into typed partitions, and how the HTML
 * parser builds its tree. The partitioned helper connects a provider to a fresh JFace document,
 * and type reads the partition type at an offset found by searching for a snippet, so every
 * partition check relies on connect having run first. Other tests cover the page content
 * processor's import scan, the active script range lookup, and the parser's offsets, attributes
 * and nested-language switch.
 */
package com.prirovio.language.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirovio.language.TextDocument;

import io.dcloud.editor.html.parsing.HTMLParseRootNode;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.Set;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.junit.jupiter.api.Test;

class HTMLPartitionTest {

	private static IDocument partitioned(String text) {
		IDocument doc = new Document(text);
		// Connecting is what gives the document its HTML partitions, which every later
		// getPartition call relies on.
		new HTMLDocumentProvider().connect(doc);
		return doc;
	}

	private static String type(IDocument doc, String text, int shift) throws Exception {
		// The offset is the first occurrence of text plus shift, so a snippet that also appears
		// earlier in the page would be measured there instead; type(doc, "</text>", 3) lands on
		// the 'e' inside the closing tag name.
		return doc.getPartition(doc.get().indexOf(text) + shift).getType();
	}

	@Test
	void importedComponentsOfAnNmlPage() {
		UniAppPageContentProcessor processor = new UniAppPageContentProcessor();
		// Only the first import is expected: the blank name and the import nested inside a view
		// are both left out of getComponents.
		processor.init(new TextDocument("<import name=\"comp-a\" src=\"./a.nml\"/>\n<import name=\" \"/>\n"
				+ "<view><import name=\"inner\"/></view>"), null);
		assertEquals(Set.of("comp-a"), processor.getComponents());
	}

	@Test
	void vuePagePartitions() throws Exception {
		String js = "\nexport default { data() { return { a: 1 < 2 } } }\n";
		String page = "<template>\n\t<view class=\"a\">\n\t\t<text>hi</text>\n\t</view>\n</template>\n<script>" + js
				+ "</script>\n<style lang=\"scss\">\n.a { color: red; }\n</style>\n";
		IDocument doc = partitioned(page);
		// An offset of 2 into "view class" falls inside the opening tag's name, so it is in the
		// tag partition.
		assertEquals("__html_tag", type(doc, "view class", 2));
		assertEquals("__html_tag_close", type(doc, "</text>", 3));
		assertEquals("__dftl_partition_content_type", type(doc, "hi", 0));

		int jsStart = page.indexOf(js);
		assertEquals("__js_default", type(doc, "return", 0));
		// An offset of 20 characters into the script body yields a range that covers exactly js,
		// including its leading and trailing newlines.
		IRange range = HTMLContentProcessor.getActiveScriptRange(doc, jsStart + 20);
		assertEquals(jsStart, range.getStartingOffset());
		assertEquals(js.length(), range.getLength());
		// a caret right before </script> is still in the script
		assertEquals(jsStart, HTMLContentProcessor.getActiveScriptRange(doc, jsStart + js.length()).getStartingOffset());

		// the style tag as HTMLHyperlinkDetector reads its lang
		range = HTMLContentProcessor.getActiveScriptRange(doc, page.indexOf("color"));
		assertEquals("__css_default", type(doc, "color", 0));
		// The partition just before the style body is the opening style tag, so its text is read
		// from there and a closing tag is appended to give the parser a complete element.
		ITypedRegion prev = doc.getPartition(range.getStartingOffset() - 1);
		assertEquals("__html_style", prev.getType());
		String styleTag = doc.get(prev.getOffset(), prev.getLength()) + "</style>";
		HTMLParseRootNode root = (HTMLParseRootNode) new HTMLParser().parse(new HTMLParseState(styleTag)).getRootNode();
		assertEquals("scss", ((HTMLElementNode) root.getChild(0)).getAttributeValue("lang"));
		// An offset inside the template has no script range, so the lookup yields null.
		assertNull(HTMLContentProcessor.getActiveScriptRange(doc, page.indexOf("view")));
	}

	@Test
	void templateScriptIsOnePartition() throws Exception {
		IDocument doc = partitioned("<body><script type=\"text/x-template\" id=\"t\"><div>{{a}}</div></script>"
				+ "<SCRIPT>var b;</SCRIPT></body>");
		// The template-typed script tag is itself a script partition, but its body stays one
		// template partition instead of being split into HTML tags; the uppercase SCRIPT that
		// follows still gets JavaScript partitions.
		assertEquals("__html_script", type(doc, "script type", 0));
		assertEquals("__html_template", type(doc, "<div>", 1));
		assertEquals("__html_template", type(doc, "</div>", 2));
		assertEquals("__js_default", type(doc, "var", 0));
	}

	@Test
	void realPageParses() {
		String page = "<div id=main hidden><!-- <p> --><img src=\"a.png\"><ul><li>a<li>b</ul><span>x";
		// The second argument starts offsets at 10, so each expected offset below adds 10 to an
		// index in page.
		IParseNode root = new HTMLParser().parse(new HTMLParseState(page, 10)).getRootNode();
		assertEquals(1, root.getChildCount());
		HTMLElementNode div = (HTMLElementNode) root.getChild(0);
		assertEquals("main", div.getAttributeValue("id"));
		// An attribute written without a value reads as an empty string, while an absent attribute
		// reads as null.
		assertEquals("", div.getAttributeValue("hidden"));
		assertNull(div.getAttributeValue("class"));
		// The comment, and the p inside it, add no element child, which leaves img, ul and span.
		assertEquals(3, div.getChildCount());
		HTMLElementNode ul = (HTMLElementNode) div.getChild(1);
		assertEquals(2, ul.getChildCount());
		// The ul ends on the last character of its closing tag, which is the index of </ul> plus
		// 4.
		assertEquals(10 + page.indexOf("</ul>") + 4, ul.getEndingOffset());
		// The unclosed first li ends on the character just before the next <li>.
		assertEquals(10 + page.indexOf("<li>b") - 1, ul.getChild(0).getEndingOffset());
		// The unclosed span and div both run to the last character of the page.
		assertEquals(10 + page.length() - 1, div.getEndingOffset());
		assertEquals("span", ((HTMLElementNode) div.getChild(2)).getName());
	}

	@Test
	void nestedScriptOnlyWhenAsked() {
		String page = "<p></p><script>var a = 1;</script>";
		HTMLParseState state = new HTMLParseState(page);
		IParseNode script = new HTMLParser().parse(state).getRootNode().getChild(1);
		assertTrue(script.getChild(0) instanceof JSParseRootNode);
		assertEquals(page.indexOf("var"), script.getChild(0).getStartingOffset());
		// Turning off nested parsing on the same state makes a reparse leave the script element
		// with no children.
		state.setParseNestedLanguage(false);
		assertEquals(0, new HTMLParser().parse(state).getRootNode().getChild(1).getChildCount());
	}
}
