/*
 * Builds a project's release outputs: makePackage zips the resources into a .wgt archive, and
 * export copies them to a www folder. Both go under the project's unpackage directory, named by
 * the appid read from manifest.json. Both use the same resource filter, which must leave out
 * unpackage/ because the outputs are written inside the project tree being read.
 */
package com.prirovio.pack.core;

import com.google.gson.Gson;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Project;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Packs a project's app resources: everything but unpackage/, node_modules/ and dot-files, with
 * manifest.json at the root.
 */
public class PackageMaker {

	private static final FileFilter RESOURCES = FileUtil::isProjectResource;

	/** Zips the resources to unpackage/release/&lt;appid&gt;.wgt. */
	public static File makePackage(PackageMakeRequest request) throws IOException {
		File project = new File(request.project);
		// appid is read first, so a manifest without one throws before any folder or file is
		// created.
		File wgt = new File(project, Project.PROJECT_UNPACKAGE_DIR + "/release/" + appid(project) + ".wgt");
		wgt.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(wgt))) {
			zip(project, "", out);
		}
		return wgt;
	}

	/** Copies the resources to unpackage/resources/&lt;appid&gt;/www, replacing an older copy. */
	public static File export(ExportAppRequest request) throws IOException {
		File project = new File(request.project);
		File www = new File(project, Project.PROJECT_UNPACKAGE_DIR + "/resources/" + appid(project) + "/www");
		FileUtils.deleteDirectory(www);
		FileUtils.copyDirectory(project, www, RESOURCES);
		return www;
	}

	private static String appid(File project) throws IOException {
		String json = FileUtils.readFileToString(new File(project, Project.MAIN_CONFIG), StandardCharsets.UTF_8);
		ManifastConfiguration manifest = new Gson().fromJson(json, ManifastConfiguration.class);
		if (manifest == null || StringUtil.isBlank(manifest.getAppid())) {
			// Gson gives null for an empty manifest file, so that case lands here too.
			throw new IOException(Project.MAIN_CONFIG + "中缺少appid");
		}
		return manifest.getAppid();
	}

	private static void zip(File dir, String prefix, ZipOutputStream out) throws IOException {
		// Entry names are built from the prefix with "/" separators, so project/pages/a.js becomes
		// entry pages/a.js whatever the platform's separator.
		for (File file : dir.listFiles(RESOURCES)) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				zip(file, name + "/", out);
			} else {
				out.putNextEntry(new ZipEntry(name));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
	}
}
