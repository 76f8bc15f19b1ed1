package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * Times: CSS durations with their units.
 */
public class TimeSpecialListHandler extends ValuesSpecialListHandler {

	public TimeSpecialListHandler() {
		super(Completion.Type.VALUE, "0s", "0.3s", "1s", "100ms", "300ms", "500ms");
	}
}
