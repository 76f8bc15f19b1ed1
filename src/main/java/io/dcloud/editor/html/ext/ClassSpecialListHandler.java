/*
 * Proposes CSS class names found by walking the project. A stylesheet file is scanned whole; for
 * html, vue and nvue pages, only the text inside style elements is scanned. Comments are stripped,
 * and each selector before a "{" is searched for ".name" tokens. addValue records each name with
 * the relative paths of the files that hold it.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.language.Completion;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Proposes the class names defined in the project's stylesheets and the style blocks of its pages.
 */
public class ClassSpecialListHandler extends ValuesSpecialListHandler {

	private static final Pattern STYLE = Pattern.compile("<style[^>]*>(.*?)</style>", Pattern.DOTALL);
	private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
	/** A selector: the text before "{" back to the previous "{", "}" or ";". */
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
				// A folder is entered only when it is a project resource.
				return FileUtil.isProjectResource(file);
			}
			boolean page = name.matches(".*\\.(html|vue|nvue)");
			if (page || name.matches(".*\\.(css|less|scss|sass|styl)")) {
				String path = getProject().getRelativeDocumentPath(file.toURI()).toString();
				// A file that cannot be read is skipped, and the walk goes on to the next file.
				try {
					String text = FileUtils.readFileToString(file, "UTF-8");
					if (page) {
						for (Matcher style = STYLE.matcher(text); style.find();) {
							addClasses(values, style.group(1), path);
						}
					} else {
						addClasses(values, text, path);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}, List.<File>of());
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
}
