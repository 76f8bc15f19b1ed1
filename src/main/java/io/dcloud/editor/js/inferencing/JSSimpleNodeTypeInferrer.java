package io.dcloud.editor.js.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.parsing.ast.JSNode;

import java.util.ArrayList;
import java.util.List;

/** The cheap inference used when time runs short: the type a value shows by its own form, no lookups. */
public class JSSimpleNodeTypeInferrer {

	public JSSimpleNodeTypeInferrer(JSScope scope, Project project, TextDocument document) {
	}

	public List<String> getTypes(JSNode node) {
		List<String> result = new ArrayList<>();
		String type = JSAssistNodeTypeInferrer.literalType(node);
		if (type != null) {
			result.add(type);
		}
		return result;
	}
}
