/*
 * Provides nested content assist for uni-app projects in "source.nml" and "source.vue.html"
 * documents. It decides which regions it handles, which attributes carry script, which loop
 * directive name applies, which Vue instance members become global script symbols, and which
 * components a page imports. Every feature depends on isEnableProcess, which requires the "UniApp"
 * nature and one of the two scopes.
 */
package com.prirovio.language.html;

import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Options;
import com.prirovio.language.Project;

import io.dcloud.core.IMap;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class UniAppPageContentProcessor extends AbstractNestedContentProcessor implements INestedContentProcessor {

	@Override
	public ITypedRegion matches(Project project, IDocument document, Options option) {
		if (isEnableProcess()) {
			// The parent's match is tried first, then the template partitioner; a bad offset there
			// is printed and leaves null.
			ITypedRegion region = super.matches(project, document, option);
			if (region == null) {// 判断是否是template partitioner区域
				try {
					region = getPartitionWithTemplatePartitioner(document, option.offset);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
			return region;
		}
		return null;
	}

	/**
	 * Each call reads the project nature and the document scope again, so the result follows the
	 * current document.
	 */
	protected boolean isEnableProcess() {
		return getProject().hasNature("UniApp")
				&& ("source.nml".equals(getDocument().getScope()) || "source.vue.html".equals(getDocument().getScope()));
	}

	@Override
	public ICompletionProposal[] computeCompletions(Project project, IDocument document, ITypedRegion region,
			Options option) {
		return super.computeCompletions(project, document, region, option);
	}

	@Override
	protected void registerGlobalSymbol(JSScope globalScope, VueInstance vue) {
		// Methods, data, computed attributes and properties are all added to the same global
		// scope, so template expressions can refer to any of them by name.
		for (Map.Entry<String, JSNode> var : vue.getMethods(true).entrySet()) {
			globalScope.addSymbol(var.getKey(), var.getValue());
		}
		for (Map.Entry<String, JSNode> var : vue.getDatas().entrySet()) {
			globalScope.addSymbol(var.getKey(), var.getValue());
		}
		for (Map.Entry<String, JSNode> var : vue.getComputeAttrs().entrySet()) {
			globalScope.addSymbol(var.getKey(), var.getValue());
		}
		for (Map.Entry<String, JSNode> var : vue.getProperties().entrySet()) {
			globalScope.addSymbol(var.getKey(), var.getValue());
		}

	}

	@Override
	protected String getForDirectiveName() {
		// Vue templates use "v-for" and nml pages use "for"; any other scope keeps the parent's
		// name.
		if ("source.vue.html".equals(getDocument().getScope())) {
			return "v-for";
		} else if ("source.nml".equals(getDocument().getScope())) {
			return "for";
		}
		return super.getForDirectiveName();
	}

	@Override
	public boolean hasAttrubute(String elementName, String attributeName, IRange activeRange) {
		if (isEnableProcess()) {
			if ("source.vue.html".equals(getDocument().getScope())) {
				// Vue templates recognise the "v-", ":" and "@" prefixes, while nml attributes
				// count only when their lowercased name matches an event name from the index, so
				// "Tap" matches an indexed "tap".
				return (attributeName.startsWith("v-") || attributeName.startsWith(":") || attributeName.startsWith("@"));
			} else {
				HTMLIndexQueryHelper queryHelper = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
				List<EventElement> events = queryHelper.getEvents();
				// The event-name set is rebuilt from the index on every call.
				final Set<String> fgEventsMap = new HashSet<String>(CollectionsUtil.map(events, new IMap<EventElement, String>() {
					public String map(EventElement item) {
						return item.getName();
					}
				}));
				return fgEventsMap.contains(attributeName.toLowerCase());
			}
		}
		return false;
	}

	@Override
	public ICompletionProposal[] computeAttrubuteValues(Project project, IDocument document, IRange activeRange,
			String elementName, String attributeName, Options option) {
		return super.computeAttrubuteValues(project, document, activeRange, elementName, attributeName, option);
	}

	@Override
	public boolean supportComponents() {
		return isEnableProcess();
	}

	@Override
	public Set<String> getComponents() {
		// A set, so a component imported twice is listed once.
		Set<String> importComps = new HashSet<>();
		try {
			HTMLParser htmlparser = new HTMLParser();
			HTMLParseState htmlstate = new HTMLParseState(getDocument().get());
			// Nested languages are not parsed, since only the element names and attributes of the
			// markup are needed.
			htmlstate.setParseNestedLanguage(false);
			IParseRootNode htmlroot = htmlparser.parse(htmlstate).getRootNode();
			// Only elements yielded by iterating the root are checked, and each "import" element
			// adds its non-blank name attribute.
			for (IParseNode child : htmlroot) {
				if (child instanceof HTMLElementNode) {
					HTMLElementNode el = (HTMLElementNode) child;
					if ("import".equals(el.getName())) {
						String compName = el.getAttributeValue("name");
						if (StringUtil.isNotBlank(compName)) {
							importComps.add(compName);
						}
					}
				}
			}
		} catch (Exception e) {
			// A parse failure is printed and whatever names were gathered so far are returned.
			e.printStackTrace();
		}
		return importComps;
	}

}
