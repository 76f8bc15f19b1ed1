package com.prirovio.language.js.strategy;

import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/** One source of JS completion proposals for a location. */
public interface IStrategy {
	void setIndexHelper(JSIndexQueryHelper indexHelper);

	/** Strategies this one calls; they get the same index helper and init. */
	IStrategy[] getDependStrategies();

	void init(Options option, TextDocument document, Project project);

	Collection<ICompletionProposal> compute(LocationInfo location, int offset);

	/** Parameter details of the call at the location, or null/empty when this strategy has none. */
	List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset);
}
