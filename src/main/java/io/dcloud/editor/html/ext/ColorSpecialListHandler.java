/*
 * Proposes a fixed list of colour values as VALUE completions: common names, transparent, and hex,
 * rgb and rgba forms.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

/**
 * Colours: CSS colour names and forms.
 */
public class ColorSpecialListHandler extends ValuesSpecialListHandler {

	public ColorSpecialListHandler() {
		super(Completion.Type.VALUE, "black", "white", "red", "green", "blue", "yellow", "orange", "gray", "purple",
				"transparent", "#000000", "#FFFFFF", "rgb(0, 0, 0)", "rgba(0, 0, 0, 0.5)");
	}
}
