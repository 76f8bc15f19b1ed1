/*
 * Supplies Vue 2 content assist inside "__html_template" partitions, and only when the project has
 * the "vue.2.x" library; completions and attribute values are delegated unchanged to the parent
 * processor.
 */
package com.prirovio.language.html;

import com.prirovio.language.Options;
import com.prirovio.language.Project;

import io.dcloud.parsing.lexer.IRange;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

// __html_template
public class HTMLVueContentProcessor extends VuePageContentProcessor {

	/**
	 * Returns the partition only when it is a template partition; a disabled library, any other
	 * partition type or a bad offset gives null.
	 */
	@Override
	public ITypedRegion matches(Project project, IDocument document, Options option) {
		if (isEnableVuejs()) {
			try {
				int offset = option.offset;
				ITypedRegion region = document.getPartition(offset);
				if (region == null || !"__html_template".equals(region.getType())) {
					return null;
				}
				return region;
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean hasAttrubute(String elementName, String attributeName, IRange range) {
		if (attributeName == null) {
			return false;
		}
		return isEnableVuejs()
				&& (attributeName.startsWith("v-") || attributeName.startsWith(":") || attributeName.startsWith("@"));
	}

	@Override
	public ICompletionProposal[] computeCompletions(Project project, IDocument document, ITypedRegion region,
			Options option) {
		return super.computeCompletions(project, document, region, option);
	}

	@Override
	public ICompletionProposal[] computeAttrubuteValues(Project project, IDocument document, IRange activeRange,
			String elementName, String attributeName, Options option) {
		return super.computeAttrubuteValues(project, document, activeRange, elementName, attributeName, option);
	}

	@Override
	public boolean supportComponents() {
		return isEnableVuejs();
	}

	/**
	 * No components are listed, whether or not component support is enabled.
	 */
	@Override
	public Set<String> getComponents() {
		return Collections.emptySet();
	}

	private boolean isEnableVuejs() {
		return getProject().hasLibrary("vue.2.x");
	}
}
