package io.dcloud.editor.js.contentassist.index;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.index.core.Index;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Project components: every .vue/.nvue file under a "components" folder is a component named by
 * its file name; easycom maps tags to component files by the autoscan convention
 * (components/NAME/NAME.vue, also inside uni_modules) and by the custom rules of pages.json.
 */
public class JSIndexReader {
	private static final Pattern GROUP = Pattern.compile("\\([^()]*\\)");
	private static final Pattern TEMPLATE_GROUP = Pattern.compile("\\$(\\d)");

	/** Tag -> component file: file URI strings, or project-relative paths when relative is true. */
	public Map<String, String> getEasycoms(Index index, boolean relative) {
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : index.getEasycoms().entrySet()) {
			String file = e.getValue();
			result.put(e.getKey(), relative ? index.getRoot().relativize(URI.create(file)).toString() : file);
		}
		return result;
	}

	/** Records the components and easycom tags of the walked project files. */
	public static void indexComponents(Index index, File root, List<File> files) {
		File sourceRoot = getSourceRoot(root);
		Map<String, String> rules = Map.of();
		boolean autoscan = true;
		File pages = new File(sourceRoot, "pages.json");
		if (pages.exists()) {
			try {
				String json = Files.readString(pages.toPath(), StandardCharsets.UTF_8);
				rules = ParseUtil.getEasycomRules(json);
				autoscan = !json.matches("(?s).*\"autoscan\"\\s*:\\s*false.*");
			} catch (Exception e) {
				IdeLog.logError(null, e);
			}
		}
		for (File file : files) {
			String name = file.getName();
			if (!name.endsWith(".vue") && !name.endsWith(".nvue")) {
				continue;
			}
			String tag = name.substring(0, name.lastIndexOf('.'));
			File parent = file.getParentFile();
			String uri = file.toURI().toString();
			if (isComponentsFolder(parent) || isComponentsFolder(parent.getParentFile())) {
				index.addComponent(tag, uri);
				if (autoscan && parent.getName().equals(tag) && isComponentsFolder(parent.getParentFile())) {
					index.putEasycom(tag, uri);
				}
			}
		}
		for (Map.Entry<String, String> rule : rules.entrySet()) {
			try {
				applyRule(index, rule.getKey(), rule.getValue(), sourceRoot, root);
			} catch (Exception e) {
				IdeLog.logError(null, e);
			}
		}
	}

	/** "src" when it holds pages.json and manifest.json, else the project folder. */
	public static File getSourceRoot(File root) {
		File src = new File(root, "src");
		return new File(src, "pages.json").exists() && new File(src, "manifest.json").exists() ? src : root;
	}

	private static boolean isComponentsFolder(File dir) {
		return dir != null && "components".equals(dir.getName());
	}

	/**
	 * A rule such as "^my-(.*)" -> "some-lib/components/my-$1.vue": the files the path
	 * template matches ("@/" is the source root, else node_modules) each give the tag made by putting
	 * the template's $N values into the pattern's groups.
	 */
	private static void applyRule(Index index, String pattern, String template, File sourceRoot, File root)
			throws Exception {
		// the pattern without its ^ and $ anchors
		String bare = pattern.replaceAll("^\\^|\\$$", "");
		boolean inSource = template.startsWith("@/");
		String path = inSource ? template.substring(2) : template;
		File base = inSource ? sourceRoot : new File(root, "node_modules");
		int dollar = path.indexOf('$');
		if (dollar < 0) {
			// a fixed path: the pattern itself is the tag
			File file = new File(base, path);
			if (file.exists()) {
				index.putEasycom(bare, file.toURI().toString());
			}
			return;
		}
		// the template as a regex over base-relative paths: $N is a path segment part
		StringBuilder regex = new StringBuilder();
		Matcher m = TEMPLATE_GROUP.matcher(path);
		int last = 0;
		while (m.find()) {
			regex.append(Pattern.quote(path.substring(last, m.start())));
			String group = "g" + m.group(1);
			regex.append(regex.indexOf("(?<" + group + ">") < 0 ? "(?<" + group + ">[^/]+)" : "\\k<" + group + ">");
			last = m.end();
		}
		regex.append(Pattern.quote(path.substring(last)));
		Pattern fileRegex = Pattern.compile(regex.toString());
		Pattern tagRegex = Pattern.compile(pattern);
		File dir = new File(base, path.substring(0, path.lastIndexOf('/', dollar) + 1));
		if (!dir.isDirectory()) {
			return;
		}
		try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath(), 4)) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk::iterator) {
				String rel = base.toPath().relativize(p).toString().replace('\\', '/');
				Matcher fm = fileRegex.matcher(rel);
				if (!fm.matches()) {
					continue;
				}
				Matcher gm = GROUP.matcher(bare);
				StringBuilder tag = new StringBuilder();
				int n = 0;
				while (gm.find()) {
					n++;
					gm.appendReplacement(tag, Matcher.quoteReplacement(regex.indexOf("(?<g" + n + ">") < 0 ? "" : fm.group("g" + n)));
				}
				gm.appendTail(tag);
				if (tagRegex.matcher(tag).matches()) {
					index.putEasycom(tag.toString(), p.toFile().toURI().toString());
				}
			}
		}
	}
}
