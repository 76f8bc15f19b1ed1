package com.prirovio.language;

import io.dcloud.core.util.StringUtil;

import java.util.List;

/**
 * The hover text (HTML) of a completion, built on demand.
 */
public abstract class AbstractCompletionInfo {
	public static final String NEW_LINE = "<br />";

	public abstract String getProposalInfo();

	/** The examples (already HTML) under a "示例" heading; empty text gives "". */
	protected String getExample(String examples) {
		if (StringUtil.isEmpty(examples)) {
			return "";
		}
		return "<div style='line-height:18px'><b>示例:</b></div>" + examples;
	}

	/** The platform names as one line, "平台: a, b"; no names give "". */
	protected String getUserAgents(List<String> userAgents) {
		if (userAgents == null || userAgents.isEmpty()) {
			return "";
		}
		return "<div style='line-height:18px'>平台: " + StringUtil.join(", ", userAgents) + "</div>";
	}
}
