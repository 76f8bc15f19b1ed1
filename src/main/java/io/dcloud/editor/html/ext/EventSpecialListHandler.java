/*
 * Proposes, as EVENT completions, the event names that the HTML index helper returns for this
 * project and document. Each name maps to "", so no source file is listed, and a repeated name is
 * proposed once.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.EventElement;

import java.util.Map;

/**
 * Proposes the event names of the HTML data (click, for addEventListener).
 */
public class EventSpecialListHandler extends ValuesSpecialListHandler {

	public EventSpecialListHandler() {
		super(Completion.Type.EVENT);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		for (EventElement event : HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument()).getEvents()) {
			values.put(event.getName(), "");
		}
	}
}
