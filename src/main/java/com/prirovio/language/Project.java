/*
 * Models one workspace project rooted at a directory path. The constructor derives the absolute
 * path, the URI and the folder name once. A list of nature strings is consulted by the is* checks,
 * the source-root choice and the completion scope, while appid, compile and page settings are
 * stored as set by callers. Library lists live in a per-project setting.json under
 * LanguageServer.appDataDir/projects/<md5 of the slash-normalized absolute path>/; addLibraries,
 * removeLibraries and libraries each locate that file the same way, and hasLibrary reads through
 * libraries. Natures must be added before getSourceRoot, getFullCompletionScopes or
 * getEasycomRules can give nature-specific answers.
 */
package com.prirovio.language;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.index.core.Index;
import io.dcloud.index.core.IndexManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * Natures are plain strings supplied through addNature; nothing in this class infers them from
 * files on disk.
 */
public class Project {

	/**
	 * DCloud App Manifest File Name
	 */
	public static final String MAIN_CONFIG = "manifest.json"; //$NON-NLS-1$

	public static final String APP_STREAM_FILE_NAME = "appstream.json";

	/**
	 * Unpackage Directory Name
	 */
	public static final String PROJECT_UNPACKAGE_DIR = "unpackage"; //$NON-NLS-1$

	/**
	 * <p>
	 * Definition of the key String, which provides the dependencies of the
	 * project
	 * </p>
	 */
	public static final String DEPENDENCIES_KEY = "dependencies"; //$NON-NLS-1$

	/**
	 * <p>
	 * Definition of the key String, which provides the confusion of the
	 * project
	 * </p>
	 */
	public static final String JSON_CONFUSION = "confusion"; //$NON-NLS-1$

	/**
	 * <p>
	 * Definition of the WAP2APP's append CSS definition through server's
	 * configuration
	 * </p>
	 */
	public static final String WAP2APP_SERVER_APPEND_CSS = "server_index_append.css"; //$NON-NLS-1$

	/**
	 * <p>
	 * Definition of the WAP2APP's append CSS definition using the ending scheme
	 * of the appid
	 * </p>
	 */
	public static final String WAP2APP_APPID_APPEND_CSS = ".append.css"; //$NON-NLS-1$

	public static final String UNIAPP_VUE_TEMP_APPID = "__UNI__temp__"; //$NON-NLS-1$
	
	/**
	 * Compared by hasNature through List.contains, so matching is exact and case-sensitive.
	 */
	public static final String NATURE_QUICKAPP = "QuickApp"; //$NON-NLS-1$
	public static final String NATURE_UNIAPP = "UniApp"; //$NON-NLS-1$
	public static final String NATURE_UNIAPP_VUE = "UniApp_Vue"; //$NON-NLS-1$
	public static final String NATURE_WAP2APP = "Wap2App"; //$NON-NLS-1$
	public static final String NATURE_APP = "App"; //$NON-NLS-1$
	public static final String NATURE_WEB = "Web"; //$NON-NLS-1$
	public static final String NATURE_MINIAPP = "MiniApp"; //$NON-NLS-1$

	/**
	 * Project's location
	 */
	private URI uri;

	/**
	 * Project name
	 */
	private String name;

	/**
	 * Root as passed to the constructor; getFile resolves relative paths against it, and exists
	 * and isExternal test it directly.
	 */
	private File project;

	/**
	 * Absolute form of the root, returned unchanged by getLocation.
	 */
	private String path;
	/**
	 * 应用appid
	 */
	private String appid;
	/**
	 * 编译目录
	 */
	private String compilePath;
	/**
	 * 应用默认名称
	 */
	private String appName;
	/**
	 * 需要编译的页面
	 */
	private String[] compileFiles;

	public String pagePath;
	public String pageQuery;

	public static final String WAP2APP_APPID_PREFIX = "__W2A__"; //$NON-NLS-1$

	/**
	 * The "natures" applied to this project
	 */
	private List<String> fNatures = new ArrayList<>();

	/**
	 * Constructor.
	 * 
	 * @param projectPath
	 */
	public Project(String projectPath) {
		this.project = new File(projectPath);
		// getAbsolutePath resolves a relative projectPath against the process working directory at
		// construction time, and path and uri are derived from that result.
		this.path = this.project.getAbsolutePath();
		this.uri = this.project.toURI();
		// Last path segment, e.g. "/work/demo" gives "demo"; setName can replace it later.
		this.name = this.project.getName();
		init(projectPath);
	}

	public java.io.File getProjectFile() {
		return project;
	}

	/**
	 * Constructor.
	 * 
	 * @param containerURI
	 */
	public Project(URI containerURI) {
		// Delegates to the path constructor, so a file: URI and its path produce the same state.
		this(new File(containerURI).getAbsolutePath());
	}

	private void init(String projectPath) {
	}

	public boolean hasNature(String nature) {
		// A nature added twice is still just true here, since addNature keeps duplicates.
		return fNatures.contains(nature);
	}

	/**
	 * 是否是Wap2App项目
	 * 
	 * @return
	 */
	public boolean isWap2AppProject() {
		return hasNature(NATURE_WAP2APP);
	}

	public boolean isQuickApp() {
		return hasNature(NATURE_QUICKAPP);
	}

	public boolean isUniApp() {
		return hasNature(NATURE_UNIAPP);
	}

	public boolean isUniAppVue() {
		return hasNature(NATURE_UNIAPP_VUE);
	}

	public URI getURI() {
		return uri;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public Index getIndex() {
		// Looks the index up by project URI on every call instead of caching it.
		return IndexManager.instance().getIndex(getURI());
	}

	public boolean isNull() {
		return false;
	}

	/**
	 * Only the "es6" key is recognized: it is true exactly for QuickApp projects whatever
	 * defaultValue is; any other key returns defaultValue.
	 */
	public boolean getAttribute(String key, boolean defaultValue) {
		if ("es6".equals(key)) {
			return hasNature(NATURE_QUICKAPP);
		}
		return defaultValue;
	}

	public URI relativize(URI fileuri) {
		if (isNull()) {
			return fileuri;
		}
		// URI.relativize returns fileuri unchanged when it is not under the project URI, e.g.
		// file:/other/a.js stays absolute.
		return getURI().relativize(fileuri);
	}

	public URI getRelativeDocumentPath(URI uri) {
		return getURI().relativize(uri);
	}

	/**
	 * @param uri
	 * @return
	 */
	public URI getRelativeSourceRootPath(URI uri) {
		// Relative to src/ for a uni-app Vue project laid out with src/manifest.json and
		// src/pages.json, otherwise to the project root.
		return getSourceRoot().relativize(uri);
	}

	public URI getSourceRoot() {
		// src counts as the source root only when it holds both manifest.json and pages.json;
		// otherwise, and for every other nature, the project root is used.
		if (hasNature(NATURE_UNIAPP_VUE)) {
			if (getFile("src").exists() //$NON-NLS-1$
					&& getFile("src/manifest.json").exists() //$NON-NLS-1$
					&& getFile("src/pages.json").exists()) { //$NON-NLS-1$
				return getFile("src").toURI(); //$NON-NLS-1$
			}
		}
		return getURI();
	}

	public String encoderByMd5(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes());
			// Signum 1 makes the digest unsigned; toString(16) drops leading zero digits, so the
			// loop pads back to 32 hex digits, e.g. a 31-digit result gets one leading "0".
			String md5Str = new BigInteger(1, md5.digest()).toString(16);
			int md5Len = 32;
			if (md5Str.length() < md5Len) {
				int diff = md5Len - md5Str.length();
				for (int i = 0; i < diff; i++) {
					md5Str = "0" + md5Str;
				}
			}
			return md5Str;
		} catch (Exception e) {
			System.err.println("MD5加密出现错误");
		}
		return "";
	}

	public void addLibraries(String[] libraries) {
		File pro = new File(getURI());
		if (pro.exists()) {
			// Backslashes become slashes before hashing, so the same directory key comes out
			// whichever separator the platform uses.
			String md5Name = encoderByMd5(pro.getAbsolutePath().replace('\\', '/'));
			File config = new File(LanguageServer.appDataDir + "/projects/" + md5Name + "/setting.json"); //$NON-NLS-1$ //$NON-NLS-2$
			if (config.exists()) {
				try {
					String json = FileUtils.readFileToString(config);
					// Parsing into a raw map lets the other keys of setting.json be written back
					// together with the updated list.
					Map<String, Object> settings = new Gson().fromJson(json, HashMap.class);
					if (settings != null) {
						if (settings.containsKey("libraries")) {
							Object libs = settings.get("libraries");
							if (libs instanceof List<?>) {
								@SuppressWarnings("unchecked")
								List<String> list = (List<String>) libs;
								// Merging through a HashSet drops duplicates but not the old
								// order, e.g. [a,b] plus [b,c] becomes a, b, c in set order.
								Set<String> set = new HashSet<>();
								set.addAll(list);
								set.addAll(Arrays.asList(libraries));
								// The parsed list is refilled in place, so the map serialized
								// below already holds the merged list.
								list.clear();
								list.addAll(set);
							}
						} else {
							List<String> libs = new ArrayList<>();
							libs.addAll(Arrays.asList(libraries));
							settings.put("libraries", libs);
						}

						Gson gson = new GsonBuilder().setPrettyPrinting().create();
						String jsonContent = gson.toJson(settings);
						// Overwrites setting.json with pretty-printed JSON; an empty file parses
						// to null and skips this write.
						FileUtils.writeStringToFile(config, jsonContent);
					}
				} catch (IOException e) {
					IdeLog.logError(null, e);
				}
			} else {
				try {
					// With no settings file yet, a fresh ProjectSetting holding just these
					// libraries is written; Commons IO creates the missing parent directories.
					ProjectSetting setting = new ProjectSetting();
					setting.libraries = libraries;
					Gson gson = new GsonBuilder().setPrettyPrinting().create();
					String jsonContent = gson.toJson(setting);
					FileUtils.writeStringToFile(config, jsonContent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean hasLibrary(String library) {
		String libraries[] = libraries();
		if(libraries != null && libraries.length > 0) {
			// Exact, case-sensitive match against the list freshly read from setting.json on each
			// call.
			return Arrays.asList(libraries).contains(library);
		}
		return false;
	}

	public void removeLibraries(String[] libraries) {
		File pro = new File(getURI());
		if (pro.exists()) {
			String md5Name = encoderByMd5(pro.getAbsolutePath().replace('\\', '/'));
			File config = new File(LanguageServer.appDataDir + "/projects/" + md5Name + "/setting.json"); //$NON-NLS-1$ //$NON-NLS-2$
			if (config.exists()) {
				try {
					String json = FileUtils.readFileToString(config);
					@SuppressWarnings("unchecked")
					Map<String, Object> settings = new Gson().fromJson(json, HashMap.class);
					if (settings != null) {
						if (settings.containsKey("libraries")) {
							Object libs = settings.get("libraries");
							if (libs instanceof List<?>) {
								@SuppressWarnings("unchecked")
								List<String> list = (List<String>) libs;
								// List.remove drops only the first occurrence of each name; the
								// file is rewritten only when a libraries list already exists.
								for (String lib : libraries) {
									list.remove(lib);
								}

								Gson gson = new GsonBuilder().setPrettyPrinting().create();
								String jsonContent = gson.toJson(settings);
								FileUtils.writeStringToFile(config, jsonContent);
							}
						}

					}
				} catch (IOException e) {
					IdeLog.logError(null, e);
				}
			}
		}
	}

	public String[] libraries() {
		List<String> libs = new ArrayList<>();
		if(getURI() == null) {
			return libs.toArray(new String[0]);
		}
		File pro = new File(getURI());
		if (pro.exists()) {
			String md5Name = encoderByMd5(pro.getAbsolutePath().replace('\\', '/'));
			File config = new File(LanguageServer.appDataDir + "/projects/" + md5Name + "/setting.json"); //$NON-NLS-1$ //$NON-NLS-2$
			if (config.exists()) {
				String text = "";
				try {
					String json = FileUtils.readFileToString(config);
					text = json;
					// Binding to ProjectSetting means only its libraries field is read and other
					// keys are ignored.
					ProjectSetting setting = new Gson().fromJson(json, ProjectSetting.class);
					if (setting != null && setting.libraries != null) {
						return setting.libraries;
					}
				} catch (JsonSyntaxException e) {
					IdeLog.logError(null, e);
					// text holds the contents read before the parse failed, so the malformed JSON
					// is logged next to the exception.
					IdeLog.logError(null, text);
				} catch (IOException e) {
					IdeLog.logError(null, e);
				}
			}
		}
		// An empty array, not null, for a missing root, missing file, absent list or any read or
		// parse error.
		return libs.toArray(new String[0]);
	}

	public void accept(IProjectVisitor visitor, List<File> initFiles) {
		File projectFile = new File(getURI());
		if (projectFile.exists()) {
			// An explicit stack gives an iterative depth-first walk with no recursion depth limit
			// on deep trees.
			Stack<File> visitStack = new Stack<>();
			visitStack.push(projectFile);
			if(CollectionsUtil.isNotEmpty(initFiles)) {
				int len = initFiles.size();
				for(int i = 0; i < len; i++) {
					// initFiles are pushed in reverse after the root so they pop first in their
					// given order, e.g. [a,b] pushes b then a, visiting a, b and only then the
					// root.
					visitStack.push(initFiles.get(len - 1 - i));
				}
			}
			Set<String> visitedFiles = new HashSet<>();
			while (!visitStack.isEmpty()) {
				File file = visitStack.pop();
				// Keying visits by absolute path means a file reached twice, e.g. listed in
				// initFiles and found again inside the tree, is visited once; missing files are
				// skipped silently.
				if (file == null || !file.exists() || visitedFiles.contains(file.getAbsolutePath())) {
					continue;
				}
				visitedFiles.add(file.getAbsolutePath());
				try {
					// A false return prunes a directory: its children are never pushed.
					if (visitor.visit(file)) {
						if (file.isDirectory()) {
							File[] children = file.listFiles();
							// A folder that cannot be listed is passed over.
							for (File child : children == null ? new File[0] : children) {
								visitStack.push(child);
							}
						}
					}
				} catch (CoreException e) {
					// A CoreException carrying the shared CANCEL_STATUS object ends the whole
					// walk; any other is printed and the walk continues.
					if (e.getStatus() == Status.CANCEL_STATUS) {
						return;
					}
					e.printStackTrace();
				}
			}
		}
	}

	// @formatter:off
	public File getFile(String path) {
		// Resolves against the project root, not the source root.
		return new File(project, path);
	}
	public String getSourceLocation() {
		return new File(getSourceRoot()).getAbsolutePath();
	}
	public String getLocation() {
		return path;
	}
	public URI getLocationURI() {
		return getURI();
	}
	public void addNature(String projectNature) {
		if(StringUtil.isNotEmpty(projectNature)) {
			// Null and empty names are dropped; duplicates are kept.
			fNatures.add(projectNature);
		}
	}
	public JSIndexQueryHelper getJSIndexQueryHelper(TextDocument doc) {
		return JSIndexQueryHelper.createIndexHelper(this, doc);
	}
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
	public String getCompilePath() {
		if(StringUtil.isNotBlank(compilePath)) {
			// A non-blank compile path is made absolute against the working directory; null or
			// blank is returned as stored.
			return new File(compilePath).getAbsolutePath();
		}
		return compilePath;
	}
	public void setCompilePath(String compilePath) {
		this.compilePath = compilePath;
	}
	/**
	 * 应用名称
	 * @return
	 */
	public String getAppName() {
		return appName;
	}
	/**
	 * 应用名称
	 * @param appName
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	/**
	 * 编译文件
	 * @return
	 */
	public String[] getCompileFiles() {
		return compileFiles;
	}
	public void setCompileFiles(String[] compileFiles) {
		this.compileFiles = compileFiles;
	}
	public String getPagePath() {
		return pagePath;
	}
	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}
	public String getPageQuery() {
		return pageQuery;
	}
	public void setPageQuery(String pageQuery) {
		this.pageQuery = pageQuery;
	}
	/**
	 * Get package.json project meta files
	 * 
	 * @return {@link Map}
	 */
	public Map<?, ?> getPkgInfo() {
		File pkgFile = getFile("package.json");
		if (pkgFile.exists()) {
			try (FileReader reader = new FileReader(pkgFile)) {
				// The whole package.json as a Gson map; a missing file, read error or parse error
				// yields null.
				return new Gson().fromJson(reader, Map.class);
			} catch (JsonSyntaxException | JsonIOException | IOException e) {
				System.err.println("Parse project package.json with error : " + e.getMessage());
			}
		}
		return null;
	}
	/**
	 * Get package.json module meta files
	 * 
	 * @param module {@link String}
	 * @return {@link Map}
	 */
	public Map<?, ?> getPkgInfo(String module) {
		// module is joined as given, so a scoped name like @scope/pkg maps to
		// node_modules/@scope/pkg/package.json.
		File pkgFile = getFile("node_modules/" + module + "/package.json");
		if (pkgFile.exists()) {
			try (FileReader reader = new FileReader(pkgFile)) {
				return new Gson().fromJson(reader, Map.class);
			} catch (JsonSyntaxException | JsonIOException | IOException e) {
				System.err.println("Parse module " + module + " package.json with error : " + e.getMessage());
			}
		}
		return null;
	}
	/**
	 * Whether the project location exists.
	 * @return
	 */
	public boolean exists() {
		return project.exists();
	}
	/**
	 * 是否是外部项目
	 * @return
	 */
	public boolean isExternal() {
		// True only when the root path names an existing regular file rather than a directory.
		if(project.exists() && project.isFile()) {
			return true;
		}
		return false;
	}
	public String getFullCompletionScopes() {
		// Checked in this order, so a project with both QuickApp and MiniApp natures gets the
		// QuickApp scope.
		if(hasNature(NATURE_QUICKAPP)) {
			return "metadata:/QuickApp.js";
		} else if(hasNature(NATURE_MINIAPP)) {
			return "metadata:/Wx.js";
		} else if(hasNature(NATURE_UNIAPP_VUE)) {
			return "metadata:/Uni.js";
		}
		return "metadata:/js";
	}
	
	/**
	 * Filled on the first successful parse of pages.json and reused afterwards; nothing in this
	 * class resets it.
	 */
	private Map<String,String>fEasycomRules   = null;
	
	public Map<String,String>getEasycomRules(){
		try {
			File pagesFile = new File(getSourceLocation(),"pages.json");
			// These checks run before the cache, so a cached map is returned only while pages.json
			// exists under the source root and the project has the uni-app Vue nature.
			if(!pagesFile.exists()||!hasNature(Project.NATURE_UNIAPP_VUE)) {
				return Collections.emptyMap();
			}
			if(fEasycomRules != null) {
				return fEasycomRules;
			}
			String contents = FileUtils.readFileToString(pagesFile);
			fEasycomRules=ParseUtil.getEasycomRules(contents);
			return fEasycomRules;
		}catch(Exception e) {
			e.printStackTrace();
			return Collections.emptyMap();
		}

	}
	// @formatter:on
}
