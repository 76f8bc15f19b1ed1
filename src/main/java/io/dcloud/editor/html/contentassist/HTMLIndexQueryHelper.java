package io.dcloud.editor.html.contentassist;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.editor.html.contentassist.model.ValueElement;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HTML elements, attributes and events from ls/data/html/html.json, project components from the
 * index, and which pages load a script or stylesheet. html.json holds
 * {"elements": [{name, description, attributes: [names]}], "attributes": [{name, element (absent
 * for global attributes), description, type (a special value type), values: [{name, description}]}], "events": [{name, description}]}.
 */
public class HTMLIndexQueryHelper {
	private static JsonObject fData;

	public static HTMLIndexQueryHelper createIndexHelper(Project project, TextDocument document) {
		return new HTMLIndexQueryHelper();
	}

	public List<ElementElement> getElements() {
		List<ElementElement> result = new ArrayList<>();
		for (JsonElement e : data().getAsJsonArray("elements")) {
			JsonObject o = e.getAsJsonObject();
			ElementElement element = new ElementElement();
			element.setName(string(o, "name"));
			element.setDescription(string(o, "description"));
			if (o.has("attributes")) {
				o.getAsJsonArray("attributes").forEach(a -> element.addAttribute(a.getAsString()));
			}
			result.add(element);
		}
		return result;
	}

	/**
	 * The HTML element of that name; else the project component of that tag, or of that file URI
	 * (as an easycom lookup gives), whose documents are its files; else null.
	 */
	public ElementElement getElement(Index index, String name) {
		for (ElementElement element : getElements()) {
			if (element.getName().equalsIgnoreCase(name)) {
				return element;
			}
		}
		for (Map.Entry<String, List<String>> e : index.getComponents().entrySet()) {
			if (e.getKey().equals(name) || e.getValue().contains(name)) {
				ElementElement element = new ElementElement();
				element.setName(e.getKey());
				for (String file : e.getKey().equals(name) ? e.getValue() : List.of(name)) {
					element.addDocument(file);
				}
				return element;
			}
		}
		if (name.startsWith("file:") && new File(URI.create(name)).isFile()) {
			ElementElement element = new ElementElement();
			element.setName(name);
			element.addDocument(name);
			return element;
		}
		return null;
	}

	/** The global attributes and those of the element. */
	public List<AttributeElement> getAttributes(String elementName) {
		List<AttributeElement> result = new ArrayList<>();
		for (JsonElement e : data().getAsJsonArray("attributes")) {
			JsonObject o = e.getAsJsonObject();
			String element = string(o, "element");
			if (element == null || element.equalsIgnoreCase(elementName)) {
				AttributeElement attribute = new AttributeElement(string(o, "name"));
				attribute.setElement(element);
				attribute.setDescription(string(o, "description"));
				attribute.setType(string(o, "type"));
				if (o.has("values")) {
					for (JsonElement v : o.getAsJsonArray("values")) {
						ValueElement value = new ValueElement();
						value.setName(string(v.getAsJsonObject(), "name"));
						value.setDescription(string(v.getAsJsonObject(), "description"));
						attribute.addValue(value);
					}
				}
				result.add(attribute);
			}
		}
		return result;
	}

	public List<EventElement> getEvents() {
		List<EventElement> result = new ArrayList<>();
		for (JsonElement e : data().getAsJsonArray("events")) {
			EventElement event = new EventElement();
			event.setName(string(e.getAsJsonObject(), "name"));
			event.setDescription(string(e.getAsJsonObject(), "description"));
			result.add(event);
		}
		return result;
	}

	/** Script file URI -> project-relative paths of the pages that load it. */
	public Map<String, Set<String>> getJSReferences(Index index) {
		return index.getJSReferences();
	}

	/** Stylesheet file URI -> project-relative paths of the pages that load it. */
	public Map<String, Set<String>> getCSSReferences(Index index) {
		return index.getCSSReferences();
	}

	/** Records the <script src> and <link rel="stylesheet" href> of a page of the index's project. */
	public static void indexReferences(Index index, File page) {
		try {
			String text = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
			HTMLParseState state = new HTMLParseState(text);
			state.setParseNestedLanguage(false);
			String pagePath = index.getRoot().relativize(page.toURI()).toString();
			collectReferences(index, new HTMLParser().parse(state).getRootNode(), page, pagePath);
		} catch (Exception e) {
			IdeLog.logError(null, e);
		}
	}

	private static void collectReferences(Index index, IParseNode node, File page, String pagePath) {
		for (IParseNode child : node) {
			if (child instanceof HTMLElementNode) {
				HTMLElementNode element = (HTMLElementNode) child;
				String name = element.getName().toLowerCase();
				String src = element.getAttributeValue("src");
				String href = element.getAttributeValue("href");
				String rel = element.getAttributeValue("rel");
				if ("script".equals(name) && src != null) {
					String uri = resolve(index, page, src);
					if (uri != null) {
						index.addJSReference(uri, pagePath);
					}
				} else if ("link".equals(name) && href != null && rel != null && rel.toLowerCase().contains("stylesheet")) {
					String uri = resolve(index, page, href);
					if (uri != null) {
						index.addCSSReference(uri, pagePath);
					}
				}
				collectReferences(index, child, page, pagePath);
			}
		}
	}

	/** The file URI of a local reference ("/x" from the project root), or null for a remote one. */
	private static String resolve(Index index, File page, String ref) {
		if (ref.isEmpty() || ref.contains("://") || ref.startsWith("//")) {
			return null;
		}
		ref = ref.replaceAll("[?#].*$", "");
		File file = ref.startsWith("/") ? new File(new File(index.getRoot()), ref.substring(1)) : new File(page.getParentFile(), ref);
		return file.toURI().normalize().toString();
	}

	private static synchronized JsonObject data() {
		if (fData == null) {
			File file = new File(LanguageServer.getPluginPath(), "ls/data/html/html.json");
			try {
				fData = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
						.getAsJsonObject();
			} catch (Exception e) {
				IdeLog.logError(null, e);
				fData = new JsonParser().parse("{\"elements\":[],\"attributes\":[],\"events\":[]}").getAsJsonObject();
			}
		}
		return fData;
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}
}
