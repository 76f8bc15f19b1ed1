package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Proposes the class names that the project's stylesheets and the style blocks of its pages
 * define, each described by the files defining it.
 */
public class ClassSpecialListHandler extends ValuesSpecialListHandler {

	private static final Pattern STYLE_BLOCK = Pattern.compile("<style[^>]*>(.*?)</style>",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
	/** The text before a "{" back to the previous "{", "}" or ";": a selector, also when nested. */
	private static final Pattern SELECTOR = Pattern.compile("([^{};]*)\\{");
	private static final Pattern CLASS = Pattern.compile("\\.(-?[_a-zA-Z][\\w-]*)");

	public ClassSpecialListHandler() {
		super(Completion.Type.VALUE);
	}

	@Override
	protected void collectValues(Map<String, String> values) {
		getProject().accept(file -> {
			String name = file.getName();
			if (file.isDirectory()) {
				return !name.startsWith(".") && !"node_modules".equals(name)
						&& !FileSpecialListHandler.UNPACKAGE_DIR.equals(name);
			}
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			boolean page = extension.matches("html|htm|vue|nvue");
			if (page || extension.matches("css|less|scss|sass|styl")) {
				String path = getProject().getRelativeDocumentPath(file.toURI()).toString();
				String text = read(file);
				if (!page) {
					addClasses(values, text, path);
				} else {
					Matcher style = STYLE_BLOCK.matcher(text);
					while (style.find()) {
						addClasses(values, style.group(1), path);
					}
				}
			}
			return false;
		}, Collections.<File>emptyList());
	}

	private static void addClasses(Map<String, String> values, String css, String path) {
		Matcher selector = SELECTOR.matcher(COMMENT.matcher(css).replaceAll(""));
		while (selector.find()) {
			Matcher name = CLASS.matcher(selector.group(1));
			while (name.find()) {
				addValue(values, name.group(1), path);
			}
		}
	}

	private static String read(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
