/*
 * Builds function completions from the cloud function names that the project's JS index reports
 * for this document, skipping empty names and the name "common".
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.parsing.lexer.IRange;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class CloudFunctionSpecialListHandler extends CommonSpecialListHandler {

	IRange _replaceRange;

	@Override
	public void doComputeSpecialProposals(int offset, IRange repalceRange, Set<ICompletionProposal> result,
			boolean isHTML) {

		this._replaceRange = repalceRange;
		JSIndexQueryHelper queryHelper = getProject().getJSIndexQueryHelper(getDocument());
		// The list comes from the index rather than the file system, so it reflects whatever the
		// index last recorded.
		Collection<String> values = queryHelper.getCloudFunctions(getIndex(), getProjectURI());
		for (Iterator<String> it = values.iterator(); it.hasNext();) {
			String funcName = it.next();
			if(funcName.isEmpty() || "common".equals(funcName)) {
				continue;
			}
			
			Completion c = Completion.create(Completion.Type.FUNCTION, funcName, funcName, this._replaceRange);
			result.add(c);
		}
	}
}
