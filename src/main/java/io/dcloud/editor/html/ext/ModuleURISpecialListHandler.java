package io.dcloud.editor.html.ext;

/**
 * Modules a script can import: scripts, JSON files and single-file components.
 */
public class ModuleURISpecialListHandler extends ExtensionFileSpecialListHandler {

	public ModuleURISpecialListHandler() {
		super("js", "ts", "json", "vue", "nvue");
	}
}
