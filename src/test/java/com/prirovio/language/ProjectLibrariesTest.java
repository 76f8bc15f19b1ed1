/*
 * Checks how Project keeps its library list in a setting.json under the app data directory;
 * appDataDir is swapped for each test and restored afterwards. setUp computes where that file must
 * be: a projects folder named by the MD5 of the project's absolute path, with forward slashes. The
 * tests then check adding, merging, removing and listing libraries. Other keys in the file must be
 * kept, and a malformed file must read as no libraries.
 */
package com.prirovio.language;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectLibrariesTest {
	@TempDir
	Path fTemp;
	private String fSavedAppData;
	private Project fProject;
	private File fSetting;

	@BeforeEach
	void setUp() throws Exception {
		fSavedAppData = LanguageServer.appDataDir;
		LanguageServer.appDataDir = fTemp.resolve("appdata").toString();
		File dir = Files.createDirectories(fTemp.resolve("proj")).toFile();
		fProject = new Project(dir.getPath());
		// Backslashes become forward slashes before the UTF-8 bytes of the path are hashed.
		byte[] md5 = MessageDigest.getInstance("MD5")
				.digest(dir.getAbsolutePath().replace('\\', '/').getBytes(StandardCharsets.UTF_8));
		// %032x pads the unsigned digest to 32 hex digits, which keeps leading zeros that
		// BigInteger.toString would drop.
		String name = String.format("%032x", new BigInteger(1, md5));
		fSetting = new File(LanguageServer.appDataDir, "projects/" + name + "/setting.json");
	}

	@AfterEach
	void tearDown() {
		LanguageServer.appDataDir = fSavedAppData;
	}

	private Set<String> listed() {
		return new HashSet<>(Arrays.asList(fProject.libraries()));
	}

	private Map<?, ?> settingFile() throws Exception {
		return new Gson().fromJson(Files.readString(fSetting.toPath()), Map.class);
	}

	@Test
	void addMergeRemoveAndList() throws Exception {
		assertEquals(0, fProject.libraries().length);
		fProject.addLibraries(new String[] { "vue", "lodash" });
		assertTrue(fSetting.isFile());
		fProject.addLibraries(new String[] { "lodash", "axios" });
		List<?> stored = (List<?>) settingFile().get("libraries");
		// lodash is added twice but stored once: two calls of two names each leave three entries.
		assertEquals(3, stored.size());
		assertEquals(Set.of("vue", "lodash", "axios"), listed());

		fProject.removeLibraries(new String[] { "lodash" });
		assertEquals(Set.of("vue", "axios"), listed());
		assertTrue(fProject.hasLibrary("vue"));
		assertFalse(fProject.hasLibrary("lodash"));
	}

	@Test
	void otherKeysOfTheFileAreKept() throws Exception {
		fSetting.getParentFile().mkdirs();
		// An existing unrelated key must survive every add and remove.
		Files.writeString(fSetting.toPath(), "{\"theme\":\"dark\"}");
		fProject.addLibraries(new String[] { "vue" });
		fProject.addLibraries(new String[] { "vue", "axios" });
		assertEquals("dark", settingFile().get("theme"));
		assertEquals(Set.of("vue", "axios"), listed());
		fProject.removeLibraries(new String[] { "vue" });
		assertEquals("dark", settingFile().get("theme"));
		assertEquals(Set.of("axios"), listed());
	}

	@Test
	void malformedSettingGivesNoLibraries() throws Exception {
		fSetting.getParentFile().mkdirs();
		// Truncated JSON reads as no libraries, and hasLibrary returns false instead of failing.
		Files.writeString(fSetting.toPath(), "{\"libraries\": [\"vue\",");
		assertEquals(0, fProject.libraries().length);
		assertFalse(fProject.hasLibrary("vue"));
	}
}
