/*
 * Base class for special-list handlers, holding the document and project that init stores. Every
 * accessor here reads those two fields, so init must run before any proposal computation.
 * Subclasses get helpers that turn name/description maps into completions with HTML hover text. A
 * further helper finds the HTML files that reference the current JS or CSS document through the
 * index and parses them.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.AbstractCompletionInfo;
import com.prirovio.language.Completion;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.common.extensions.ISpecialListHandler;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.parsing.HTMLParseRootNode;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public abstract class CommonSpecialListHandler implements ISpecialListHandler {

	private TextDocument fDocument;
	private Project fProject;

	@Override
	public void init(TextDocument document, Project project) {
		this.fDocument = document;
		this.fProject = project;
	}

	public TextDocument getDocument() {
		return this.fDocument;
	}

	public Project getProject() {
		return this.fProject;
	}

	/**
	 * Resolves a project-relative path against the project root folder.
	 */
	protected File getProjectMemeber(String htmlFile) {
		return new File(new File(this.getProjectURI()), htmlFile);
	}

	/**
	 * Each map entry becomes one completion, with the key as name and the value as description. A
	 * null type falls back to DEFALUT. The file path is the current document's project-relative
	 * path and is the same for every entry.
	 */
	protected void addProposals(IRange replaceRange, Set<ICompletionProposal> result, Map<String, String> resultMap,
			Completion.Type type, int priority,boolean isHTML) {
		if (type == null) {
			type = Completion.Type.DEFALUT;
		}
		for (Map.Entry<String, String> attr : resultMap.entrySet()) {

			String name = attr.getKey();
			String desc = attr.getValue();

			String filePath = getFilePath();
			result.add(createCompletion(type, name, desc, replaceRange, filePath, priority));
		}
	}

	protected Completion createCompletion(Completion.Type type, final String name, final String desc,
			IRange replaceRange, String filePath, int priority) {
		Completion c = Completion.create(type, name, desc, filePath, -1, priority, replaceRange);

		// Hover text shows the name in bold. A non-empty description is split on "<br />", and
		// each trimmed piece is appended to the project URI as a link. For example,
		// "pages/a.html<br /> pages/b.html" yields two links, labelled pages/a.html and
		// pages/b.html.
		c.info = new AbstractCompletionInfo() {
			@Override
			public String getProposalInfo() {
				StringBuffer sb = new StringBuffer();
				String header = "<div style='line-height:18px'><b>" + name + "</b></div>";
				sb.append(header);
				String descrition = StringUtil.isNotEmpty(desc) ? desc : "";
				if (StringUtil.isNotEmpty(descrition)) {
					String[] refFiles = desc.split("<br />");
					String refContent = "";
					URI uri = CommonSpecialListHandler.this.getProject().getURI();
					for (String refFile : refFiles) {
						refContent += "<p><a href=" + uri.toString() + refFile.trim() + ">" + refFile.trim() + "</a></p>";
					}
					String content = "<p>定义于: " + refContent + "</p>";
					sb.append(content);
				}
				return sb.toString();
			}
		};
		return c;
	}

	private String getFilePath() {
		return this.getProject().getRelativeDocumentPath(getDocument().getURI()).toString();
	}

	@Override
	public IRange getReplaceRange() {
		return null;
	}

	/**
	 * Returns an empty list when the document is neither JS nor CSS, or when the index maps no
	 * HTML files to this document's URI string. Each listed file is read from disk and parsed on
	 * every call. A file that fails is printed and skipped, so the result can be shorter than the
	 * set.
	 */
	protected List<HTMLParseRootNode> getHTMLRootNodesByReference(TextDocument document, HTMLIndexQueryHelper queryHelper) {
		List<HTMLParseRootNode> rootNodes = new ArrayList<>();

		Map<String, Set<String>> jsRefs = null;
		if (document.isJavascript()) {
			jsRefs = queryHelper.getJSReferences(getIndex());
		} else if (document.isCSS()) {
			jsRefs = queryHelper.getCSSReferences(getIndex());
		}
		if (jsRefs == null) {
			return rootNodes;
		}

		String location = getURI().toString();
		Set<String> htmlFiles = jsRefs.get(location);
		if (htmlFiles == null || htmlFiles.isEmpty()) {
			return rootNodes;
		}

		for (String htmlFile : htmlFiles) {
			try {
				File html = new File(new File(getProjectURI()), htmlFile);
				HTMLParseState htmlParseState = new HTMLParseState(FileUtils.readFileToString(html));
				IParseNode rootNode = ParserPoolFactory.parse("com.aptana.contenttype.html", htmlParseState).getRootNode();
				// Only HTML root nodes are kept; any other parse result is dropped silently.
				if (rootNode instanceof HTMLParseRootNode) {
					rootNodes.add((HTMLParseRootNode) rootNode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rootNodes;
	}

	/**
	 * Always asks for content assist to run again, whatever was chosen.
	 */
	public boolean checkNeedReContentAssist(String dispalyName, char activationChar) {
		return true;
	}

	protected URI getURI() {
		return getDocument().getURI();
	}

	protected URI getProjectURI() {
		return getProject().getURI();
	}

	protected Index getIndex() {
		return getProject().getIndex();
	}
}
