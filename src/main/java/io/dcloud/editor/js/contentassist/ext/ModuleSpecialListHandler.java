package io.dcloud.editor.js.contentassist.ext;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.prirovio.core.utils.URIUtils;
import com.prirovio.language.Completion;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.html.ext.ValuesSpecialListHandler;
import io.dcloud.editor.js.contentassist.model.TypeElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Proposes the modules a script can require: the dependencies of the project's package.json, and
 * the project's modules (the index's "<path>.exports" types) as paths relative to the script.
 */
public class ModuleSpecialListHandler extends ValuesSpecialListHandler {

	private static final String EXPORTS = ".exports";

	public ModuleSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		File packageJson = getProject().getFile("package.json");
		if (packageJson.isFile()) {
			try {
				JsonElement dependencies = JsonParser
						.parseString(new String(Files.readAllBytes(packageJson.toPath()), StandardCharsets.UTF_8))
						.getAsJsonObject().get("dependencies");
				if (dependencies != null && dependencies.isJsonObject()) {
					for (String name : dependencies.getAsJsonObject().keySet()) {
						addValue(values, name, "package.json");
					}
				}
			} catch (Exception e) {
				IdeLog.logError(null, e);
			}
		}
		String self = getProject().getRelativeDocumentPath(getURI()).toString();
		for (TypeElement type : getProject().getJSIndexQueryHelper(getDocument()).getTypes(getIndex())) {
			String path = type.getName();
			if (!path.endsWith(EXPORTS) || self.startsWith(path.substring(0, path.length() - EXPORTS.length()) + ".")) {
				continue;
			}
			path = path.substring(0, path.length() - EXPORTS.length());
			String module = URIUtils.relativeURI(getURI().toString(), getProjectURI().resolve(path).toString());
			values.putIfAbsent(module.startsWith("../") ? module : "./" + module, "");
		}
	}
}
