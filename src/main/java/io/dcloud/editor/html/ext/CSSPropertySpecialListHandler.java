package io.dcloud.editor.html.ext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.language.Completion;
import com.prirovio.language.LanguageServer;

import io.dcloud.core.logging.IdeLog;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Proposes the CSS property names of the CSS data, ls/data/css/properties.json: each property maps
 * to its "values" and to the special value "type" its values have.
 */
public class CSSPropertySpecialListHandler extends ValuesSpecialListHandler {

	private static Map<String, JsonObject> sProperties;

	public CSSPropertySpecialListHandler() {
		super(Completion.Type.PROPERTY);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		for (String property : properties().keySet()) {
			values.put(property, "");
		}
	}

	/** The CSS data, read once; empty when it cannot be read. */
	static synchronized Map<String, JsonObject> properties() {
		if (sProperties == null) {
			sProperties = new LinkedHashMap<>();
			File file = new File(LanguageServer.getPluginPath(), "ls/data/css/properties.json");
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
					sProperties.put(entry.getKey(), entry.getValue().getAsJsonObject());
				}
			} catch (IOException | RuntimeException e) {
				IdeLog.logError(null, e);
			}
		}
		return sProperties;
	}
}
