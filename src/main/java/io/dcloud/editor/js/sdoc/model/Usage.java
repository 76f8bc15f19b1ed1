package io.dcloud.editor.js.sdoc.model;

/**
 * How often a parameter appears, as SDocML writes it: "required", "optional", "zero-or-more",
 * "one-or-more".
 */
public enum Usage {
	UNKNOWN("unknown"), REQUIRED("required"), OPTIONAL("optional"), ZERO_OR_MORE("zero-or-more"),
	ONE_OR_MORE("one-or-more");

	private final String fName;

	Usage(String name) {
		fName = name;
	}

	/** The usage written as name, case ignored; null or an unknown name gives UNKNOWN. */
	public static Usage fromName(String name) {
		for (Usage usage : values()) {
			if (usage.fName.equalsIgnoreCase(name)) {
				return usage;
			}
		}
		return UNKNOWN;
	}
}
