/*
 * Supplies Vue component tags and attributes for HTML completion. init() reads the bundled JSON
 * files from the plugin's data directory into a static map keyed by a short framework name. Each
 * query re-reads the project's dependencies through getFrameWorks. Known UI libraries map to the
 * built-in entries; any other dependency is loaded from a "vetur" section in its own package.json.
 * getElements, getElement, getAttributes and getAttribute turn the resulting Tag and Attr records
 * into editor model elements, and getAttribute chains getElement and then getAttributes. Without
 * init(), only frameworks declared through dependency package.json files are found.
 */
package com.prirovio.language.html;

import com.google.gson.Gson;
import com.prirovio.core.utils.CollectionsUtil;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;

import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.editor.html.contentassist.model.ValueElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class VueTagProvider {

	/**
	 * Stays null until init() finds the data directory; getFrameWork then finds no framework.
	 */
	private static Map<String, VueFrameWork> fFrameworks;

	/**
	 * One component tag read from a tags JSON file; attributes holds attribute names, which
	 * getAttributes later looks up in a framework's attrs map.
	 */
	public static class Tag {
		public String name;
		public String description;
		public List<String> attributes;
	}

	/**
	 * One attribute entry; when isEvent is true, getAttributes offers it as an EventElement with
	 * no options instead of an AttributeElement.
	 */
	public static class Attr {
		public String name;
		public String description;
		public List<String> options;
		public boolean isEvent;
	}

	/**
	 * Either map stays null when its JSON file parses to an empty or null map, so getElements and
	 * getAttributes check for null before use.
	 */
	public static class VueFrameWork {
		private Map<String, Tag> tags;
		private Map<String, Attr> attrs;

		public Map<String, Tag> getTags() {
			return tags;
		}

		public void setTags(Map<String, Tag> tags) {
			this.tags = tags;
		}

		public Map<String, Attr> getAttrs() {
			return attrs;
		}

		public void setAttrs(Map<String, Attr> attrs) {
			this.attrs = attrs;
		}
	}

	/**
	 * With Map.class as the target, Gson yields nested JSON objects as maps and arrays as lists,
	 * which the instanceof and cast steps in loadFramework rely on.
	 */
	private static Gson jsonHelper = new Gson();

	/**
	 * Each bundled framework is kept under the short key that getFrameWorks asks for, and only
	 * when loadFramework returns non-null. A second call builds a fresh map that replaces the
	 * first.
	 */
	public static void init() {
		String pluginPath = LanguageServer.getPluginPath();
		String vueDirPath = pluginPath + "/ls/data/vue/";
		File vueDir = new File(vueDirPath);
		if (!vueDir.exists()) {
			System.err.println("can't not load builtin vue framework tags");
			return;
		}
		fFrameworks = new HashMap<String, VueFrameWork>();
		VueFrameWork f = loadFramework(vueDirPath + "element-helper-json/element-tags.json",
				vueDirPath + "element-helper-json/element-attributes.json");
		if (f != null) {
			fFrameworks.put("element", f);
		}
		f = loadFramework(vueDirPath + "vue-onsenui-helper-json/vue-onsenui-tags.json",
				vueDirPath + "vue-onsenui-helper-json/vue-onsenui-attributes.json");
		if (f != null) {
			fFrameworks.put("onsen", f);
		}

		f = loadFramework(vueDirPath + "bootstrap-vue-helper-json/tags.json",
				vueDirPath + "bootstrap-vue-helper-json/attributes.json");
		if (f != null) {
			fFrameworks.put("bootstrap", f);
		}

		f = loadFramework(vueDirPath + "buefy-helper-json/tags.json", vueDirPath + "buefy-helper-json/attributes.json");
		if (f != null) {
			fFrameworks.put("buefy", f);
		}
		f = loadFramework(vueDirPath + "vuetify-helper-json/tags.json",
				vueDirPath + "vuetify-helper-json/attributes.json");
		if (f != null) {
			fFrameworks.put("vuetify", f);
		}
		f = loadFramework(vueDirPath + "gridsome-helper-json/gridsome-tags.json",
				vueDirPath + "gridsome-helper-json/gridsome-attributes.json");
		if (f != null) {
			fFrameworks.put("gridsome", f);
		}
	}

	public static VueFrameWork getFrameWork(String name) {
		return fFrameworks == null ? null : fFrameworks.get(name);
	}

	/**
	 * Each file is a JSON object keyed by name, and values that are not objects are skipped.
	 * Attribute keys of the form "tag/attr" are matched per element by getAttributes before plain
	 * names. Returns null only when a file cannot be read.
	 */
	private static VueFrameWork loadFramework(String tagJsonFile, String attrJsonFile) {
		try {
			VueFrameWork frameWork = new VueFrameWork();
			String contents = FileUtils.readFileToString(new File(tagJsonFile));
			Map<?, ?> tags = jsonHelper.fromJson(contents, Map.class);
			if (CollectionsUtil.isNotEmpty(tags)) {
				Map<String, Tag> allTags = new HashMap<String, Tag>();
				for (Object key : tags.keySet()) {
					String tagName = key.toString();
					Object obj = tags.get(key);
					if (obj instanceof Map) {
						Tag tag = new Tag();
						tag.name = tagName;
						Map<?, ?> properties = (Map<?, ?>) obj;
						tag.description = (String) properties.get("description");
						tag.attributes = (List<String>) properties.get("attributes");
						allTags.put(tag.name, tag);
					}
				}
				frameWork.setTags(allTags);
			}
			String attrContents = FileUtils.readFileToString(new File(attrJsonFile));
			Map<?, ?> attrs = jsonHelper.fromJson(attrContents, Map.class);
			if (CollectionsUtil.isNotEmpty(attrs)) {
				Map<String, Attr> allAttrs = new HashMap<String, Attr>();
				for (Object key : attrs.keySet()) {
					String attrName = key.toString();
					Object obj = attrs.get(key);
					if (obj instanceof Map) {
						Attr attr = new Attr();
						attr.name = attrName;
						Map<?, ?> properties = (Map<?, ?>) obj;
						attr.description = (String) properties.get("description");
						attr.options = (List<String>) properties.get("options");
						// For example, {"type":"method"} gives an event, while {"type":"string"}
						// or an entry without a type gives a plain attribute.
						attr.isEvent = properties.containsKey("type") && "method".equals(properties.get("type"));
						allAttrs.put(attr.name, attr);
					}
				}
				frameWork.setAttrs(allAttrs);
			}
			return frameWork;
		} catch (IOException e) {
			System.err.println("load vue framework " + tagJsonFile + " with error:" + e.getMessage());
		}
		return null;
	}

	/**
	 * Re-reads package.json dependencies on every call, with no caching. The list follows the
	 * map's key order. A known library maps to a built-in framework, left out when it did not load.
	 * Any other dependency is tried through its own package.json.
	 */
	public static List<VueFrameWork> getFrameWorks(Project project) {
		List<VueFrameWork> frameworks = new ArrayList<VueFrameWork>();
		Map<?, ?> pkgInfos = project.getPkgInfo();
		if (pkgInfos != null && pkgInfos.containsKey("dependencies")) {
			// Keys are package names, for example "element-ui", which selects the built-in
			// "element" framework.
			Map<?, ?> dependencies = (Map<?, ?>) pkgInfos.get("dependencies");
			Set<?> keySet = dependencies.keySet();
			for (Object key : keySet) {
				String keyStr = (String) key;
				if ("element-ui".equals(keyStr)) {
					frameworks.add(getFrameWork("element"));
				} else if ("vue-onsenui".equals(keyStr)) {
					frameworks.add(getFrameWork("onsen"));
				} else if ("bootstrap-vue".equals(keyStr)) {
					frameworks.add(getFrameWork("bootstrap"));
				} else if ("buefy".equals(keyStr)) {
					frameworks.add(getFrameWork("buefy"));
				} else if ("vuetify".equals(keyStr)) {
					frameworks.add(getFrameWork("vuetify"));
				} else if ("gridsome".equals(keyStr)) {
					frameworks.add(getFrameWork("gridsome"));
				} else {
					// root/node_modules/(keyStr)/package.json
					Map<?, ?> modulePkgInfo = project.getPkgInfo(keyStr);
					// Yields a framework only if the module's package.json declares both vetur
					// tags and attributes paths.
					VueFrameWork f = loadFramework(modulePkgInfo, keyStr, project);
					if (f != null) {
						frameworks.add(f);
					}
				}
			}
		}
		// Drops the nulls that getFrameWork returns for built-in frameworks that were not loaded.
		frameworks.removeAll(Collections.singleton(null));
		return frameworks;
	}

	/**
	 * Both the tags and attributes paths are needed. Each is resolved against
	 * node_modules/name/package.json, so "dist/tags.json" in module foo becomes the absolute path
	 * of node_modules/foo/dist/tags.json.
	 */
	private static VueFrameWork loadFramework(Map<?, ?> pkgInfos, String name, Project project) {
		if (pkgInfos == null) {
			return null;
		}
		if (pkgInfos.containsKey("vetur")) {
			Map<?, ?> veturInfo = (Map<?, ?>) pkgInfos.get("vetur");
			if (veturInfo.containsKey("tags") && veturInfo.containsKey("attributes")) {
				String tagsPath = (String) veturInfo.get("tags");
				String attrsPath = (String) veturInfo.get("attributes");
				File file = project.getFile("node_modules/" + name + "/package.json");
				tagsPath = new File(file.toURI().resolve(tagsPath)).getAbsolutePath();
				attrsPath = new File(file.toURI().resolve(attrsPath)).getAbsolutePath();
				return loadFramework(tagsPath, attrsPath);
			}
		}
		return null;
	}

	/**
	 * Only attribute names listed on the element are looked up, in every active framework. An
	 * element-scoped key "name/attr" wins over a global "attr", and a name found in two frameworks
	 * is returned twice. A null element gives an empty list.
	 */
	public static Collection<Object> getAttributes(Project project, ElementElement element) {
		List<Object> attrElements = new ArrayList<Object>();
		if (element == null) {
			return attrElements;
		}
		List<VueFrameWork> frameworks = getFrameWorks(project);

		String elementName = element.getName();
		List<String> attrs = element.getAttributes();

		if (frameworks != null) {
			for (VueFrameWork framework : frameworks) {
				Map<String, Attr> _attrs = framework.getAttrs();
				if (_attrs == null) {
					continue;
				}
				for (String attr : attrs) {
					Attr _attr = null;
					if (_attrs.containsKey(elementName + "/" + attr)) {
						_attr = _attrs.get(elementName + "/" + attr);
					} else if (_attrs.containsKey(attr)) {
						_attr = _attrs.get(attr);
					}
					if (_attr != null) {
						if (_attr.isEvent) {
							EventElement eventEl = new EventElement();
							eventEl.setDescription(_attr.description);
							eventEl.setName(attr);
							eventEl.setElement(elementName);
							attrElements.add(eventEl);
						} else {
							// Each option becomes a completion value; when options is null the
							// attribute carries no values.
							AttributeElement attrEl = new AttributeElement(attr);
							attrEl.setDescription(_attr.description);
							attrEl.setElement(elementName);
							if (_attr.options != null) {
								for (String val : _attr.options) {
									ValueElement valEl = new ValueElement();
									valEl.setName(val);
									attrEl.addValue(valEl);
								}
							}
							attrElements.add(attrEl);
						}

					}
				}
			}
		}

		return attrElements;
	}

	/**
	 * Searches getElements, so frameworks are rebuilt on every call; the first exact name match
	 * wins, including the appended slot-scope entry. elementName must be non-null.
	 */
	public static ElementElement getElement(Project project, String elementName) {
		Collection<ElementElement> elements = getElements(project);
		if (elements != null) {
			for (ElementElement el : elements) {
				if (elementName.equals(el.getName())) {
					return el;
				}
			}
		}
		return null;
	}

	/**
	 * Builds one ElementElement per tag of each active framework, copying the tag's attribute
	 * names so getAttributes can resolve them later.
	 */
	public static Collection<ElementElement> getElements(Project project) {
		List<VueFrameWork> frameworks = getFrameWorks(project);
		List<ElementElement> elements = new ArrayList<ElementElement>();
		if (CollectionsUtil.isNotEmpty(frameworks)) {
			for (VueFrameWork framework : frameworks) {
				Map<String, Tag> tags = framework.getTags();
				if (tags != null) {
					for (Tag tag : tags.values()) {
						ElementElement el = new ElementElement();
						el.setName(tag.name);
						el.setDescription(tag.description);
						el.setRelatedClass(tag.name);
						if (tag.attributes != null) {
							for (String attr : tag.attributes) {
								el.addAttribute(attr);
							}
						}
						elements.add(el);
					}
				}
			}
		}
		// Appended on every call, even when no framework is active, so the returned list always
		// has at least this entry.
		ElementElement slot_scope = new ElementElement();
		slot_scope.setName("slot-scope");
		slot_scope.setDescription("作用域插槽");
		elements.add(slot_scope);
		
		return elements;
	}

	/**
	 * Only AttributeElement results are matched, so event names return null. When getElement finds
	 * nothing, getAttributes receives null and returns an empty list, so the result is null.
	 */
	public static AttributeElement getAttribute(Project project, String elementName, String attributeName) {
		if (StringUtil.isEmpty(elementName) || StringUtil.isEmpty(attributeName)) {
			return null;
		}

		ElementElement el = getElement(project, elementName);
		Collection<Object> attrs = getAttributes(project, el);
		for (Object attrObj : attrs) {
			if (attrObj instanceof AttributeElement) {
				AttributeElement attr = (AttributeElement) attrObj;
				if (attributeName.equals(attr.getName())) {
					return attr;
				}
			}
		}
		return null;
	}
}
