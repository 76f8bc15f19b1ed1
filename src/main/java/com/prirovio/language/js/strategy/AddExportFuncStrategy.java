/*
 * Offers the functions the current module puts on its exports object as function completions. The
 * module name is the document's path relative to the project with its extension removed. The index
 * is then queried for the members of the type named after it plus .exports.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * 将在exports对象上的方法查找出来
 */
public class AddExportFuncStrategy extends CommonStrategy {
	

	@SuppressWarnings("deprecation")
	@Override
	protected void doCompute(Collection<ICompletionProposal> result,
			LocationInfo location, int offset) {
		JSIndexQueryHelper helper = getProject().getJSIndexQueryHelper(getDocument());
		URI relativeToRoot = getProject().getRelativeDocumentPath(getDocument().getURI());
		// For a relative path lib/util.js, the queried type name becomes lib/util.exports.
		String moduleName = Path.fromPortableString(relativeToRoot.getPath()).removeFileExtension().toPortableString();
		String typeName = moduleName+".exports";
		Collection<PropertyElement> properties = helper.getTypeMembers(getIndex(), typeName);
		for( PropertyElement prop : properties){
			// Non-function members are skipped; each function completion is built from its name,
			// description and source.
			if(prop instanceof FunctionElement){
				Completion completion = createCompletion(prop.getName(),prop.getDescription(),prop.getSource(),Completion.Type.FUNCTION,-1); 
				result.add(completion);
			}
		}
	}

	@Override
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
		// Export functions offer no function details, so this returns null.
		return null;
	}
}
