package io.dcloud.editor.html.ext;

import io.dcloud.editor.common.extensions.SpecialValueLocationType;

import java.io.File;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes page paths: the files of the given extensions without it ("/pages/a/a", "../a/a"),
 * never wrapped in url() nor rewritten for an HTML page, so the location stays IN_HTML.
 */
public class PageURISpecialListHandler extends ExtensionFileSpecialListHandler {

	public PageURISpecialListHandler(String... extensions) {
		super(extensions);
	}

	@Override
	public void setLocationType(SpecialValueLocationType specialValueLocationType) {
		super.setLocationType(SpecialValueLocationType.IN_HTML);
	}

	@Override
	public void createFileSpecialProposal(Set<ICompletionProposal> list, File file, String fname, String extend,
			boolean isHTML) {
		super.createFileSpecialProposal(list, file, fname.substring(0, fname.length() - extend.length() - 1), extend,
				isHTML);
	}
}
