package io.dcloud.index.core;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.index.service.IndexRequest;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.js.contentassist.index.JSFileIndexingParticipant;
import io.dcloud.editor.js.contentassist.index.JSIndexReader;
import io.dcloud.editor.js.contentassist.index.SDocMLFileIndexingParticipant;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Holds one Index per project folder, built on first use by walking the folder. The core
 * metadata is the index of the folder ls/data/metadata, built the same way and shared.
 */
public class IndexManager {
	private static final IndexManager INSTANCE = new IndexManager();
	private static final String[] CLOUD_FUNCTION_ROOTS = { "cloudfunctions-aliyun", "cloudfunctions-tcb" };

	private final Map<URI, Index> fIndexes = new HashMap<>();

	public static IndexManager instance() {
		return INSTANCE;
	}

	/**
	 * The index of the folder, built on the first call. It is registered before the walk, so a
	 * participant asking for it while the walk runs gets the index being built.
	 */
	public synchronized Index getIndex(URI projectURI) {
		URI key = new File(projectURI).getAbsoluteFile().toURI().normalize();
		Index index = fIndexes.get(key);
		if (index == null) {
			index = new Index(key);
			fIndexes.put(key, index);
			build(index);
		}
		return index;
	}

	/** The index of the shipped metadata, under the plugin path. */
	public Index getCoreIndex() {
		return getIndex(new File(LanguageServer.getPluginPath(), "ls/data/metadata").toURI());
	}

	private void build(Index index) {
		File root = new File(index.getRoot());
		Project project = new Project(root.getAbsolutePath());
		List<File> files = new ArrayList<>();
		collect(root, files);
		index.setFileCount(files.size());
		NullProgressMonitor monitor = new NullProgressMonitor();
		for (File file : files) {
			String name = file.getName().toLowerCase();
			IndexRequest request = new IndexRequest(project, file.toURI());
			try {
				if (name.endsWith(".sdocml")) {
					// a fresh participant per file: one that failed keeps no list of another file
					new SDocMLFileIndexingParticipant().index(request, index, monitor);
				} else if (name.endsWith(".js") || name.endsWith(".vue") || name.endsWith(".nvue")) {
					new JSFileIndexingParticipant().index(request, index, monitor);
				} else if (name.endsWith(".html") || name.endsWith(".htm")) {
					HTMLIndexQueryHelper.indexReferences(index, file);
				}
			} catch (RuntimeException e) {
				IdeLog.logError(null, e);
			}
		}
		for (String cf : CLOUD_FUNCTION_ROOTS) {
			File[] functions = new File(root, cf).listFiles(File::isDirectory);
			if (functions != null) {
				for (File f : functions) {
					index.addCloudFunction(f.getName());
				}
			}
		}
		JSIndexReader.indexComponents(index, root, files);
	}

	/** Files under the folder, leaving out unpackage, node_modules and dot-folders. */
	private static void collect(File dir, List<File> result) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				if (FileUtil.isProjectResource(child)) {
					collect(child, result);
				}
			} else {
				result.add(child);
			}
		}
	}
}
