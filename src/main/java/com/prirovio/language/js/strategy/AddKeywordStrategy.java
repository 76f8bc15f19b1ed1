/*
 * Adds each JavaScript keyword, then each ES6 keyword, as a keyword completion, whatever the
 * cursor location.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.editor.js.JSLanguageConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * 加入JavaScript 关键字
 */
public class AddKeywordStrategy extends CommonStrategy {

	@Override
	protected void doCompute(Collection<ICompletionProposal> result,
			LocationInfo location, int offset) {
		AssistHelper.checkState();
		// Every keyword completion shares the source path keyword and a description such as The
		// 'var' keyword.
		String filepath="keyword";
		for (String name : JSLanguageConstants.KEYWORDS) {
			String description = "The '"+name+"' keyword";
			Completion c = createCompletion(name, description,filepath, Completion.Type.KEYWORD, -1);
			result.add(c);
		}
	    // The ES6 list is added after the classic one, so a name in both lists yields two
	    // completions.
	    for (String name : JSLanguageConstants.ES6_KEYWORDS) {
	    	String description = "The '"+name+"' keyword";
	        Completion c = createCompletion(name, description,filepath, Completion.Type.KEYWORD, -1);
	        result.add( c);
	      }
	}

	@Override
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
		// Keywords have no function details, so null is returned.
		return null;
	}
}
