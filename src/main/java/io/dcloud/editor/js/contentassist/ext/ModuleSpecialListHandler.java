package io.dcloud.editor.js.contentassist.ext;

import com.prirovio.core.utils.URIUtils;
import com.prirovio.language.Completion;

import io.dcloud.editor.html.ext.ValuesSpecialListHandler;
import io.dcloud.editor.js.contentassist.model.TypeElement;

import java.io.File;
import java.util.Map;

/**
 * Proposes the modules a script can require: the packages installed in node_modules, and the
 * project's modules (the index's "<path>.exports" types) as paths relative to the script.
 */
public class ModuleSpecialListHandler extends ValuesSpecialListHandler {

	public ModuleSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		File[] packages = getProject().getFile("node_modules").listFiles(File::isDirectory);
		for (File module : packages == null ? new File[0] : packages) {
			values.put(module.getName(), "");
		}
		String self = getProject().getRelativeDocumentPath(getURI()).toString();
		for (TypeElement type : getProject().getJSIndexQueryHelper(getDocument()).getTypes(getIndex())) {
			String path = type.getName().replaceFirst("\\.exports$", "");
			if (!path.equals(type.getName()) && !self.startsWith(path + ".")) {
				String module = URIUtils.relativeURI(getURI().toString(), getProjectURI().resolve(path).toString());
				values.putIfAbsent(module.startsWith("../") ? module : "./" + module, "");
			}
		}
	}
}
