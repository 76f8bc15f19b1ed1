/*
 * Drives the packaging request handler through its JSON method interface. It covers validation of
 * iOS and Android signing settings, building a wgt archive, exporting the www folder and checking
 * Android permission entries. The call helper sends a method name with params serialised to JSON
 * and returns the answer's result object, or the whole answer when there is no result. validate
 * makes a real key with keytool, copies it into a JKS store and embeds its certificate in
 * generated provisioning profiles. It then changes fields of a good request and expects only the
 * matching manifest-path keys, where an empty result means no problems.
 */
package com.prirovio.pack.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageHandlerTest {

	@TempDir
	Path fDir;

	/**
	 * One handler instance serves every request made in a test.
	 */
	private final PackageHandler fHandler = new PackageHandler();

	/**
	 * The manifest uses single quotes, which Gson's lenient parsing accepts; its appid __UNI__1
	 * names the output files, its Push permission makes a profile without aps-environment invalid,
	 * and it has one Android uses-permission entry.
	 */
	private static final String MANIFEST = "{'name':'demo','appid':'__UNI__1','versionName':'1.0','versionCode':'100',"
			+ "'permissions':{'Push':{}},'plus':{'distribute':{'google':{'packagename':'com.example.app','permissions':"
			+ "['<uses-permission android:name=\"android.permission.CAMERA\"/>']}}}}";

	/** The answer's result (or the whole answer when it is an error). */
	private JsonObject call(String method, JsonObject params) {
		JsonObject answer = JsonParser.parseString(fHandler.handleRequest(method, params.toString())).getAsJsonObject();
		// Checking for result lets field-error maps and error answers both come back as a
		// JsonObject.
		return answer.has("result") ? answer.getAsJsonObject("result") : answer;
	}

	/** A signed-looking profile: binary bytes around the plist. */
	private String profile(String name, String appId, boolean aps, byte[] cert) throws Exception {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
				+ "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>"
				+ "<key>DeveloperCertificates</key><array><data>" + Base64.getMimeEncoder().encodeToString(cert)
				+ "</data></array><key>Entitlements</key><dict><key>application-identifier</key><string>ABCDE12345."
				+ appId + "</string>" + (aps ? "<key>aps-environment</key><string>production</string>" : "")
				+ "</dict></dict></plist>";
		File file = fDir.resolve(name).toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Binary bytes before and after the XML make the file resemble a signed profile, so
			// the reader has to find the plist inside binary data.
			out.write(new byte[] { 0x30, (byte) 0x80, 6, 9, 0 });
			out.write(plist.getBytes(StandardCharsets.UTF_8));
			out.write(new byte[] { 0, (byte) 0xa0, 0x31 });
		}
		return file.getPath();
	}

	@Test
	void validate() throws Exception {
		String p12 = fDir.resolve("ios.p12").toString();
		// keytool from the running JDK creates an RSA key pair in a PKCS12 file; inheritIO sends
		// its output to the test log, and waitFor must return 0.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "key", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", p12, "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			store.load(in, "secret".toCharArray());
		}
		// An empty JKS store gets the same key and chain under the alias android, so both stores
		// share one certificate and one password.
		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setKeyEntry("android", store.getKey("key", "secret".toCharArray()), "secret".toCharArray(),
				store.getCertificateChain("key"));
		String jksFile = fDir.resolve("android.jks").toString();
		try (FileOutputStream out = new FileOutputStream(jksFile)) {
			jks.store(out, "secret".toCharArray());
		}
		byte[] cert = store.getCertificate("key").getEncoded();

		// The request field is spelled manifast, and every signing option is filled in with
		// matching values.
		JsonObject good = JsonParser.parseString("{'project':'" + fDir + "','projectNature':'App','manifast':" + MANIFEST
				+ ",'iosEnable':true,'iphoneEnable':true,'iosCertEnable':true,'iosAppID':'com.example.app','iosCertfile':'"
				+ p12 + "','iosCertPassword':'secret','iosProfile':'" + profile("app", "com.example.app", true, cert)
				+ "','androidEnable':true,'androidCertEnable':true,'androidCertfile':'" + jksFile
				+ "','androidCertPassword':'secret','androidCertAlias':'android'}").getAsJsonObject();
		assertEquals(new JsonObject(), call("pack/validate", good));

		JsonObject request = good.deepCopy();
		request.addProperty("iosCertPassword", "wrong");
		request.addProperty("androidCertPassword", "wrong");
		JsonObject result = call("pack/validate", request);
		// Wrong passwords for both stores give one key each, one on the apple side and one on the
		// google side.
		assertEquals(Set.of("manifest.plus.distribute.apple.password", "manifest.plus.distribute.google.password"),
				result.keySet());

		request = good.deepCopy();
		request.addProperty("iosAppID", "com.other.app");
		// An app id that the profile does not cover is reported under apple.appid.
		assertEquals(Set.of("manifest.plus.distribute.apple.appid"), call("pack/validate", request).keySet());
		request.addProperty("iosAppID", "com.example.other");
		// The wildcard profile com.example.* accepts com.example.other, so this request is valid
		// again.
		request.addProperty("iosProfile", profile("wild", "com.example.*", true, cert));
		assertEquals(new JsonObject(), call("pack/validate", request));

		request = good.deepCopy();
		request.addProperty("iosProfile", profile("nopush", "com.example.app", false, cert));
		// Without aps-environment, the profile conflicts with the manifest's Push permission.
		assertEquals(Set.of("manifest.plus.distribute.apple.mobileprovision"), call("pack/validate", request).keySet());

		request = good.deepCopy();
		request.addProperty("androidCertAlias", "other");
		// An alias that is missing from the JKS is reported under aliasname.
		assertEquals(Set.of("manifest.plus.distribute.google.aliasname"), call("pack/validate", request).keySet());
		// issue 16: a PKCS12 Android keystore with a wrong password; a file that is no keystore
		request.addProperty("androidCertfile", p12);
		request.addProperty("androidCertPassword", "wrong");
		// The PKCS12 file used as the Android keystore with a wrong password is still reported as
		// a password error.
		assertEquals(Set.of("manifest.plus.distribute.google.password"), call("pack/validate", request).keySet());
		request.addProperty("androidCertfile", good.get("iosProfile").getAsString());
		// A file that is not a keystore at all is reported under keystore instead.
		assertEquals(Set.of("manifest.plus.distribute.google.keystore"), call("pack/validate", request).keySet());
		// iOS with no device flag and no devices in the manifest
		request = good.deepCopy();
		request.addProperty("iphoneEnable", false);
		// With iphoneEnable off and no devices in the manifest, the devices key is reported.
		assertEquals(Set.of("manifest.plus.distribute.apple.devices"), call("pack/validate", request).keySet());

		// a wrong JSON type is a field error keyed by the manifest's path, not an error answer
		request = good.deepCopy();
		request.getAsJsonObject("manifast").addProperty("plus", "oops");
		result = call("pack/validate", request);
		assertEquals(Set.of("manifest.plus"), result.keySet());
		// The message is Gson's type error, which names the expected BEGIN_OBJECT token.
		assertTrue(result.get("manifest.plus").getAsString().contains("BEGIN_OBJECT"));

		request = good.deepCopy();
		request.getAsJsonObject("manifast").addProperty("versionCode", "1.0");
		// A versionCode of '1.0' is rejected under manifest.versionCode.
		assertEquals(Set.of("manifest.versionCode"), call("pack/validate", request).keySet());
	}

	@Test
	void makeExportAndPermissions() throws Exception {
		// The manifest on disk starts with a line comment, so the handler's reader has to accept
		// comments.
		Files.writeString(fDir.resolve("manifest.json"), "// app\n" + MANIFEST);
		// One page file sits beside files under unpackage, node_modules and .hbuilderx, and the
		// archive and the export are expected to leave out the latter three.
		for (String name : new String[] { "pages/index/index.html", "unpackage/dist/a.js", "node_modules/m/b.js",
				".hbuilderx/launch.json" }) {
			Files.createDirectories(fDir.resolve(name).getParent());
			Files.writeString(fDir.resolve(name), "x");
		}
		JsonObject params = new JsonObject();
		params.addProperty("project", fDir.toString());
		String wgt = JsonParser.parseString(fHandler.handleRequest("pack/make", params.toString())).getAsJsonObject()
				.get("result").getAsString();
		// The wgt is named after the appid and placed under unpackage/release.
		assertEquals(fDir.resolve("unpackage/release/__UNI__1.wgt").toString(), wgt);
		Set<String> entries = new HashSet<>();
		try (ZipFile zip = new ZipFile(wgt)) {
			zip.stream().forEach(entry -> entries.add(entry.getName()));
		}
		// Only the manifest and the page end up in the archive.
		assertEquals(Set.of("manifest.json", "pages/index/index.html"), entries);

		String www = JsonParser.parseString(fHandler.handleRequest("pack/export", params.toString())).getAsJsonObject()
				.get("result").getAsString();
		assertEquals(fDir.resolve("unpackage/resources/__UNI__1/www").toString(), www);
		assertTrue(new File(www, "pages/index/index.html").isFile());
		assertFalse(new File(www, "unpackage").exists() || new File(www, ".hbuilderx").exists()
				|| new File(www, "node_modules").exists());

		JsonObject request = JsonParser.parseString("{'androidEnable':true,'project':'" + fDir + "','manifast':"
				+ MANIFEST + "}").getAsJsonObject();
		// The manifest's single uses-permission entry passes.
		assertEquals(new JsonObject(), call("pack/validatePermission", request));
		request.getAsJsonObject("manifast").getAsJsonObject("plus").getAsJsonObject("distribute")
				.getAsJsonObject("google").getAsJsonArray("permissions").add("<uses-feature android:name=\"x\"/>");
		JsonObject result = call("pack/validatePermission", request);
		// A uses-feature entry is reported under the permissions path, and the message quotes it.
		assertTrue(result.get("manifest.plus.distribute.google.permissions").getAsString().contains("uses-feature"));
	}
}
