/*
 * Checks completion and help requests on JSON files in a temporary project. ask writes the file,
 * parses the natures from a JSON array string, places the offset one past the marker's start and
 * sends an empty prefix. It returns the raw result element for the assertions. The expected key
 * proposals depend on the file, whether pages.json, a uniCloud/database schema or manifest.json.
 * Help URLs are expected only when the nature list holds UniApp_Vue.
 */
package com.prirovio.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONCompletionTest {
	@TempDir
	Path fDir;

	private JsonElement ask(String method, String file, String natures, String text, String marker) throws Exception {
		Path path = fDir.resolve(file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
		JsonObject params = new JsonObject();
		params.addProperty("project", fDir.toString());
		// The natures come from text, so a caller passes "[]" to send an empty list.
		params.add("natures", com.google.gson.JsonParser.parseString(natures));
		params.addProperty("file", path.toString());
		params.addProperty("scope", "source.json");
		// For the marker "\"\"}" the offset falls between the two quotes, where a key or a value
		// is being typed.
		params.addProperty("offset", text.indexOf(marker) + 1);
		params.addProperty("prefix", "");
		return LanguageServer.handle("{\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}").get("result");
	}

	private Set<String> names(JsonElement result) {
		Set<String> names = new HashSet<>();
		result.getAsJsonArray().forEach(c -> names.add(c.getAsJsonObject().get("name").getAsString()));
		return names;
	}

	@Test
	void completesPagesAndSchemaFiles() throws Exception {
		String uni = "[\"UniApp_Vue\"]";
		JsonElement style = ask("language/completion", "pages.json", uni,
				"{\"pages\": [{\"path\": \"pages/index/index\", \"style\": {\"\"}}]}", "\"\"}");
		assertTrue(names(style).contains("navigationBarTitleText"), style.toString());
		for (JsonElement c : style.getAsJsonArray()) {
			if (c.getAsJsonObject().get("name").getAsString().equals("navigationBarTitleText")) {
				// The navigationBarTitleText proposal must carry this applySnippetId.
				assertEquals("_json_object_string.js", c.getAsJsonObject().get("applySnippetId").getAsString());
			}
		}

		// A value position inside style proposes exactly the two navigationStyle values.
		assertEquals(Set.of("custom", "default"), names(ask("language/completion", "pages.json", uni,
				"{\"pages\": [{\"style\": {\"navigationStyle\": \"\"}}]}", "\"\"}")));
		assertTrue(names(ask("language/completion", "uniCloud/database/user.schema.json", uni,
				"{\"properties\": {\"name\": {\"\"}}}", "\"\"}")).contains("bsonType"));
		// manifest.json gives an empty array of proposals rather than null.
		assertEquals(0, ask("language/completion", "manifest.json", uni, "{\"\"}", "\"\"").getAsJsonArray().size());
	}

	@Test
	void helpOnlyInUniAppVueProjects() throws Exception {
		String uni = "[\"UniApp_Vue\"]";
		assertEquals("http://uniapp.dcloud.io/frame?id=pagesjson",
				ask("language/help", "pages.json", uni, "{}", "{").getAsJsonObject().get("url").getAsString());
		assertEquals("http://uniapp.dcloud.io/frame?id=manifestjson",
				ask("language/help", "manifest.json", uni, "{}", "{").getAsJsonObject().get("url").getAsString());
		assertEquals("https://uniapp.dcloud.net.cn/uniCloud/schema", ask("language/help",
				"uniCloud/database/a.schema.json", uni, "{}", "{").getAsJsonObject().get("url").getAsString());
		// Without the UniApp_Vue nature, help on pages.json gives a JSON null result.
		assertTrue(ask("language/help", "pages.json", "[]", "{}", "{").isJsonNull());
	}
}
