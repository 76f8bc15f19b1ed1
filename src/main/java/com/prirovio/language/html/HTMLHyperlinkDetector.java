/*
 * Resolves go-to-definition requests at a caret offset in HTML-like documents by choosing a
 * strategy from the document partition under the caret. JavaScript partitions are parsed and
 * handed to the shared JS detector. CSS partitions are routed to a less, scss or stylus detector
 * when the enclosing style tag names one, otherwise to the CSS detector. In markup, tag names are
 * first resolved to Vue components or indexed elements, then inline on* event handler text is
 * parsed as JavaScript, and anything else falls back to the CSS detector.
 */
package com.prirovio.language.html;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.RegularUtils;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.css.CSSHyperlinkDetector;
import com.prirovio.language.js.JSHyperlinkDetector;

import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.parsing.HTMLParseRootNode;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.js.contentassist.index.JSIndexReader;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.parsing.IParseState;
import io.dcloud.parsing.ParseResult;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;

public class HTMLHyperlinkDetector implements IHyperlinkDetector {

	/**
	 * Static, so every instance of this class and its subclasses shares these two detectors.
	 */
	static JSHyperlinkDetector jsDetector = new JSHyperlinkDetector();
	static CSSHyperlinkDetector cssDetector = new CSSHyperlinkDetector();

	/**
	 * Group 1 captures an on* attribute name and group 2 its single- or double-quoted value,
	 * limited to the listed characters, so handler text containing other characters is not found.
	 */
	public static final String JS_EVENT_PATTERN = "[\\s]+(on[a-zA-Z]+)[\\s]*=[\\s]*[\"']([\\{\\}'(,)\\.\\s=:;_a-zA-Z0-9-]*)[\"']";

	private static final String JS_EVENT_PREFIX = "javascript:";

	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		Definition[] result = null;

		IDocument document = doc.asJFaceDocument();

		// The partition types checked below come from the document partitioner, so one is
		// connected when the document has none yet.
		if (document.getDocumentPartitioner() == null) {
			HTMLDocumentProvider provider = new HTMLDocumentProvider();
			provider.connect(document);
		}

		try {
			ITypedRegion region = document.getPartition(offset);
			// The active script range around the caret is parsed whole, so definitions can come
			// from anywhere in that block.
			if (region.getType().startsWith("__js_")) {
				result = detectJavaScript(doc, offset, project, document);
				return result;
			} else if (region.getType().startsWith("__css_")) {
				try {
					IRange range = HTMLContentProcessor.getActiveScriptRange(document, offset);

					// The partition just before the style content is read as the opening style
					// tag, because its attributes decide the stylesheet language.
					ITypedRegion prevRegion = document.getPartition(range.getStartingOffset() - 1);
					if (prevRegion != null && prevRegion.getType().equals("__html_style")) {
						// A closing tag is appended so the lone opening tag parses as a complete
						// element, which is then read as the root's first child.
						String styleTag = document.get(prevRegion.getOffset(), prevRegion.getLength()) + "</style>";
						HTMLParser nestParser = new HTMLParser();
						IParseState parseState = new HTMLParseState(styleTag);
						ParseResult parseResult = nestParser.parse(parseState);
						if (parseResult != null) {
							IParseRootNode tagroot = parseResult.getRootNode();
							HTMLParseRootNode htmltag = (HTMLParseRootNode) tagroot;
							HTMLElementNode tagNode = (HTMLElementNode) htmltag.getChild(0);

							String lang = tagNode.getAttributeValue("lang");
							// 该css区域使用特殊语言 less scss stylus
							if (lang != null) {
								IHyperlinkDetector detector = null;
								String scope = doc.getScope();
								if ("less".equals(lang)) {
									scope = "source.css.less";
									detector = LanguageServer.getLanguage(scope).getHyperlinkDetector(scope);
								} else if ("scss".equals(lang)) {
									scope = "source.css.scss";
									detector = LanguageServer.getLanguage(scope).getHyperlinkDetector(scope);
								} else if ("stylus".equals(lang)) {
									scope = "source.stylus";
									detector = LanguageServer.getLanguage(scope).getHyperlinkDetector(scope);
								}

								if (detector != null) {
									// The sub-document covers only the style block, so the caret
									// offset is rebased by subtracting the block start.
									TextDocument subDoc = doc.sub(range, scope);
									subDoc.setLangId(lang);
									Definition[] defs = detector.gotoDefinitions(subDoc, offset - range.getStartingOffset(), project);
									if (defs != null && defs.length > 0) {
										for (Definition def : defs) {
											// Definitions that point back into this same file
											// carry offsets relative to the sub-document and are
											// shifted by the block start; for example, a target at
											// 12 in a block starting at 300 becomes 312. Negative
											// offsets are left unchanged.
											def.filePath = FileUtil.ajust(def.filePath);
											File targetFile = new File(def.filePath);
											File selfFile = new File(doc.getURI());
											if (targetFile.compareTo(selfFile) == 0) {
												if (def.targetStartOffset >= 0) {
													def.targetStartOffset += range.getStartingOffset();
													def.targetEndOffset += range.getStartingOffset();
												}
												if (def.startOffset >= 0) {
													def.startOffset += range.getStartingOffset();
													def.endOffset += range.getStartingOffset();
												}
											}
										}
									}
									// Once a language-specific detector exists its answer is
									// returned even when null or empty, with no fallback to the
									// CSS detector.
									return defs;
								}

							}

						}
					}

				} catch (Exception e) {
					// Any failure while reading or parsing the style tag is only printed, and
					// control falls through to the id lookup below.
					System.err.println(e.getMessage());
				}

				// Reached for plain CSS, an unrecognised lang value, a missing style tag or any
				// failure above.
				return cssDetector.gotoIdDefinitions(doc, offset, project);
			}

			// Tag-name definitions win over inline event handlers when non-empty.
			Definition[] tagDefs = detectTagDefinitions(region, offset, project, doc, document);

			if (tagDefs != null && tagDefs.length > 0) {
				return tagDefs;
			}

			try {
				IRegion lineRegion = document.getLineInformationOfOffset(offset);
				String line = doc.get(lineRegion.getOffset(), lineRegion.getLength());

				// Only the caret's line is scanned, so an attribute value spanning several lines
				// is not matched.
				IRegion[] regions = RegularUtils.matchs(JS_EVENT_PATTERN, line, 2);
				if (regions == null || regions.length == 0) {
					return cssDetector.gotoDefinitions(doc, offset, project);
				}
				int lineOffset = offset - lineRegion.getOffset();
				IRegion targetRegion = null;
				for (IRegion r : regions) {
					// Both ends are inclusive, so a caret just past the last character still
					// selects the span; a span at 10 with length 5 matches line offsets 10 to 15.
					if (r.getOffset() <= lineOffset && (r.getOffset() + r.getLength() >= lineOffset)) {
						targetRegion = r;
						break;
					}
				}

				if (targetRegion != null) {
					String jsEventFuncName = line.substring(targetRegion.getOffset(),
							targetRegion.getOffset() + targetRegion.getLength());

					int start = targetRegion.getOffset();
					int length = targetRegion.getLength();
					// A leading "javascript:" is dropped from both the text and the span; a value
					// "javascript:go()" at column 20 with length 15 becomes column 31 with length
					// 4.
					if (StringUtil.isNotEmpty(jsEventFuncName) && jsEventFuncName.startsWith(JS_EVENT_PREFIX)) {
						jsEventFuncName = jsEventFuncName.replaceFirst(JS_EVENT_PREFIX, "");
						start += JS_EVENT_PREFIX.length();
						length -= JS_EVENT_PREFIX.length();
					}

					IRegion range = new Region(lineRegion.getOffset() + start, length);

					IParseNode ast = null;
					try {
						// The handler text is parsed as JavaScript on its own, with its absolute
						// document start passed along; if parsing throws, ast stays null and
						// result stays null.
						ParseResult pr = ParserPoolFactory.parse("com.aptana.contenttype.js",
								document.get(range.getOffset(), range.getLength()), range.getOffset());
						ast = pr.getRootNode();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (ast instanceof JSParseRootNode) {
						result = jsDetector.processAST(doc, project, (JSParseRootNode) ast, offset);
					}

				} else {
					// The caret is on a line with handlers but outside all of them.
					return cssDetector.gotoDefinitions(doc, offset, project);
				}

			} catch (BadLocationException e) {
				e.printStackTrace();
			}

		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		// Null when a location lookup failed or the handler did not parse to a JavaScript root.
		return result;
	}

	/**
	 * Returns definitions only when the caret lies on the name inside an opening or closing tag
	 * partition, and null otherwise. Vue components declared in the same page are tried first,
	 * then indexed elements after applying any easycom name mapping.
	 */
	protected Definition[] detectTagDefinitions(ITypedRegion region, int offset, Project project, TextDocument doc, IDocument document)
			throws BadLocationException {
		String tagName = "";
		int startOffset = -1;
		int endOffset = -1;
		// For an opening tag without attributes the angle brackets are stripped, so "<view>" at 50
		// gives "view" spanning 51 to 55. With attributes the name runs from after "<" up to the
		// first space.
		if ("__html_tag".equals(region.getType())) {
			tagName = document.get(region.getOffset(), region.getLength());
			int spaceIndex = tagName.indexOf(" ");
			// 无属性的
			if (spaceIndex == -1) {
				tagName = tagName.substring(1, tagName.length() - 1);
				startOffset = region.getOffset() + 1;
				endOffset = startOffset + tagName.length();
			} else {
				tagName = tagName.substring(1, spaceIndex);
				startOffset = region.getOffset() + 1;
				endOffset = startOffset + tagName.length();
			}
		} else if ("__html_tag_close".equals(region.getType())) {
			// A closing tag "</view>" at 50 with length 7 gives the name "view" spanning 52 to 56,
			// just before ">".
			tagName = document.get(region.getOffset(), region.getLength());
			tagName = tagName.replace("</", "").replace(">", "").trim();
			startOffset = region.getOffset() + 2;
			endOffset = region.getOffset() + region.getLength() - 1;
		}
		// The start is exclusive and the end inclusive, so a caret sitting right before the first
		// letter of the name does not match.
		if (startOffset < offset && endOffset >= offset) {
			List<Definition> defs = new ArrayList<>();
			// 优先判断vue页面
			VuePage page = VuePage.parse(project, doc);
			if (page != null) {
				VueInstance vue = page.getVueInstance();
				Collection<String> comps = vue.getComponents();
				for (String comp : comps) {
					// Registered component names are converted before comparison with the tag
					// name; a match targets the component's declaration node in this same file.
					if (tagName.equals(VueInstance.convertComponentName(comp))) {
						IParseNode compNode = vue.getComponentNode(comp);
						if (compNode != null) {
							Definition d = new Definition();
							d.startOffset = startOffset;
							d.endOffset = endOffset;
							d.filePath = FileUtil.ajust(doc.getURI().toString());
							d.targetStartOffset = compNode.getStartingOffset();
							d.targetEndOffset = compNode.getEndingOffset();
							defs.add(d);
						}
					}
				}

				// Vue matches end the search; with none, lookup continues in the project index.
				if (!defs.isEmpty()) {
					return defs.toArray(new Definition[0]);
				}
			}
			HTMLIndexQueryHelper queryHelper = HTMLIndexQueryHelper.createIndexHelper(project, doc);
			JSIndexReader reader = new JSIndexReader();
			// An easycom entry replaces the tag name with its mapped value before the element
			// lookup.
			Map<String, String> easycoms = reader.getEasycoms(project.getIndex(), false);
			if (easycoms.containsKey(tagName)) {
				tagName = easycoms.get(tagName);
			}
			ElementElement ee = queryHelper.getElement(project.getIndex(), tagName);
			if (ee != null) {
				List<String> files = ee.getDocuments();
				if (CollectionsUtil.isNotEmpty(files)) {
					for (String file : files) {
						Definition d = new Definition();
						d.startOffset = startOffset;
						d.endOffset = endOffset;
						d.filePath = FileUtil.ajust(file);
						// Target offsets stay at -1 and a pattern for an "export default {" object
						// is supplied in their place.
						d.targetStartOffset = -1;
						d.targetEndOffset = -1;
						d.searchText = "export[\\s]+default[\\s]*{";
						defs.add(d);
					}
					return defs.toArray(new Definition[0]);
				}
			}
		}
		return null;
	}

	protected Definition[] detectJavaScript(TextDocument doc, int offset, Project project, IDocument document)
			throws BadLocationException {
		IParseNode ast;
		Definition[] result = null;
		// The whole active script range is parsed; a parse failure is printed and null is
		// returned.
		IRange range = HTMLContentProcessor.getActiveScriptRange(document, offset);

		try {
			ParseResult pr = ParserPoolFactory.parse("com.aptana.contenttype.js",
					document.get(range.getStartingOffset(), range.getLength()), range.getStartingOffset());
			ast = pr.getRootNode();
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		if (ast instanceof JSParseRootNode) {
			JSParseRootNode rootNode = (JSParseRootNode) ast;
			// The root is marked as a single-file component when the document is a Vue file,
			// before the shared detector walks it.
			rootNode.setSFC(doc.isVue());
			result = jsDetector.processAST(doc, project, rootNode, offset);
		}
		return result;
	}

}
