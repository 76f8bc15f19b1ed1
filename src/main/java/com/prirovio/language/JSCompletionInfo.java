/*
 * Builds and caches the HTML tooltip shown for a JavaScript completion proposal from one property
 * or function element. getProposalInfo joins, in order, the header, the owner line, platform or
 * reference info, the description and the examples. Each helper returns an empty string or a None
 * placeholder when its data is missing.
 */
package com.prirovio.language;

import com.prirovio.core.utils.StringUtil;

import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.UserAgentElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;

import java.util.ArrayList;
import java.util.List;

public class JSCompletionInfo extends AbstractCompletionInfo {
	private PropertyElement fProperty;
	/**
	 * Holds the first result built; with a null element the empty string is still cached, so later
	 * calls skip rebuilding.
	 */
	private  String fProposalInfoCache=null;

	public JSCompletionInfo(PropertyElement prop) {
		fProperty = prop;
	}

	public String getProposalInfo() {
		if(fProposalInfoCache!=null) {
			return fProposalInfoCache;
		}
		StringBuffer sb = new StringBuffer();
		if (fProperty != null) {
			sb.append(getHeader(fProperty));
			sb.append(getSource(fProperty));
			sb.append(getUserAgent(fProperty));
			sb.append(getDesc(fProperty));
			sb.append(getExample(fProperty));
			sb.append(NEW_LINE);
		}
		return (fProposalInfoCache=sb.toString());
	}

	private String getExample(PropertyElement prop) {
		StringBuffer sb = new StringBuffer();
		if (prop.getExamples() != null && !prop.getExamples().isEmpty()) {
			for (String example : prop.getExamples()) {
				sb.append("<p>"+example +"</p>");
			}
			// Each example is wrapped in its own paragraph, and the joined text goes through the
			// inherited single-string overload; with no examples the empty string is returned.
			return getExample(sb.toString());
		}
		return sb.toString();
	}

	private String getDesc(PropertyElement prop) {
		String desc = StringUtil.isNotEmpty(prop.getDescription()) ? prop.getDescription() : "";
		if (!StringUtil.isEmpty(desc)) {
			desc="<p>"+desc + "</p>";
		}
		return desc;
	}

	private String getUserAgent(PropertyElement prop) {
		List<UserAgentElement> userAgents = prop.getUserAgents();
		if (userAgents != null) {
			// 平台为 url 的条目，其版本字段存放的是参考链接
			for (UserAgentElement userAgent : userAgents) {
				// The loop stops at the first url entry and shows only that link. Without one,
				// including when the list is null, the inherited formatter renders the agent names
				// instead.
				if ("url".equals(userAgent.getPlatform())) {
					String url = userAgent.getVersion();
					return "<br /><br /><b>参考："
							+ "</b><br /><a href='" + url + "'>" + url + "</a>";
				}
			}
		}
		return getUserAgents(prop.getUserAgentNames());
	}

	private String getSource(PropertyElement prop) {
		String type = StringUtil.avoidNull(prop.getOwningType());
		String loc = StringUtil.avoidNull(prop.getSource());
		if (StringUtil.isNotEmpty(loc)) {
			loc = " - " + loc;
		}
		// For example, owning type Array with no source gives Array, while no type and source
		// core.js gives " - core.js"; None appears only when both are empty.
		String result = type + loc;
		if (StringUtil.isEmpty(result)) {
			return "<div style='line-height:18px'>所属对象:" + "None" + "</div>";
		}
		return "<div style='line-height:18px'>所属对象: " + result + "</div>";
	}
	private String getHeader(PropertyElement prop) {
		String html = "<div style='line-height:18px'><b>" + prop.getName() + "</b></div>";
		// Functions list their return types under the return-value label, and other properties
		// list their declared types under the type label. Each name passes through
		// JSTypeUtil.getClassType and the results are comma-joined, so two types give A,B and none
		// gives None.
		if (prop instanceof FunctionElement) {
			FunctionElement fn = (FunctionElement) prop;
			List<String> typeNames = new ArrayList<String>();
			for (String type : fn.getReturnTypeNames()) {
				typeNames.add(JSTypeUtil.getClassType(type));
			}
			String typeSignaure = StringUtil.join(",", typeNames);
			if (StringUtil.isEmpty(typeSignaure)) {
				typeSignaure = "None";
			}
			html += "<div style='line-height:18px'>返回值: " + typeSignaure + "</div>";
		} else {
			List<String> typeNames = new ArrayList<String>();
			for (String type : prop.getTypeNames()) {
				typeNames.add(JSTypeUtil.getClassType(type));
			}
			String typeSignaure = StringUtil.join(",", typeNames);
			if (StringUtil.isEmpty(typeSignaure)) {
				typeSignaure = "None";
			}
			html += "<div style='line-height:18px'>类型: " + typeSignaure + "</div>";
		}
		return html;
	}
}
