package io.dcloud.editor.js.contentassist.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Functions (owning type to names) whose completion opens content assist again at once. */
public class JSContentAssistRules {
	public static final Map<String, List<String>> reOpenContentAssistRules = new HashMap<String, List<String>>();

	static {
		// Their first argument is a string or object with its own value list.
		reOpenContentAssistRules.put("Document", List.of("getElementById", "querySelector", "querySelectorAll",
				"getElementsByClassName", "getElementsByTagName", "createElement"));
		reOpenContentAssistRules.put("Element", List.of("getAttribute", "setAttribute", "addEventListener"));
		reOpenContentAssistRules.put("Window", List.of("addEventListener"));
		reOpenContentAssistRules.put("NodeRequire", List.of("require"));
	}
}
