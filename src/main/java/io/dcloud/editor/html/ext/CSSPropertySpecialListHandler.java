package io.dcloud.editor.html.ext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.language.Completion;
import com.prirovio.language.LanguageServer;

import io.dcloud.core.logging.IdeLog;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Proposes the property names of the CSS data, ls/data/css/properties.json: property -> its
 * "values", or the special value "type" of its values.
 */
public class CSSPropertySpecialListHandler extends ValuesSpecialListHandler {

	private static JsonObject fProperties;

	public CSSPropertySpecialListHandler() {
		super(Completion.Type.PROPERTY);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		properties().keySet().forEach(property -> values.put(property, ""));
	}

	/** Read once; empty when unreadable. */
	static synchronized JsonObject properties() {
		if (fProperties == null) {
			fProperties = new JsonObject();
			try (Reader reader = Files.newBufferedReader(Paths.get(LanguageServer.getPluginPath(), "ls/data/css/properties.json"))) {
				fProperties = JsonParser.parseReader(reader).getAsJsonObject();
			} catch (Exception e) {
				IdeLog.logError(null, e);
			}
		}
		return fProperties;
	}
}
