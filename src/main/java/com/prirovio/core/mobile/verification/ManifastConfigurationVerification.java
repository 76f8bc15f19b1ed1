/*
 * Checks a parsed manifest and returns its errors as a map from manifest path to message; an empty
 * map means every check passed. verify always checks name, appid, versionName and versionCode.
 * Only when the platform's packaging flag is on does it go on to check the Apple devices, the
 * Android package name, or both. verifyPermission checks the Android permission entries on its
 * own. The packaging flag lives on the enum constant itself, so a setPackaging call holds for
 * every later check made with that constant.
 */
package com.prirovio.core.mobile.verification;

import com.prirovio.core.mobile.model.AndroidProfile;
import com.prirovio.core.mobile.model.Distribute;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.mobile.model.ios.AppleProfile;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

/**
 * Checks a manifest; errors are keyed by the manifest path of the field (manifest.name).
 */
public class ManifastConfigurationVerification {

	/**
	 * Compared case-sensitively, so "iPhone" or "Universal" fails.
	 */
	private static final Set<String> DEVICES = Set.of("iphone", "ipad", "universal");
	/**
	 * Used with matches(), so the whole entry must be one self-closing element, with only
	 * surrounding whitespace allowed, and the quoted name must not be empty.
	 */
	private static final Pattern USES_PERMISSION = Pattern
			.compile("\\s*<uses-permission\\s+android:name\\s*=\\s*\"[^\"]+\"\\s*/>\\s*");

	/** The platforms checked; with packaging off the distribute settings are not checked. */
	public enum VerificationPlatform {
		ALL, IOS, ANDROID;

		private boolean fPackaging = true;

		public boolean isPackaging() {
			return fPackaging;
		}

		public void setPackaging(boolean packaging) {
			fPackaging = packaging;
		}
	}

	public static Map<String, String> verify(ManifastConfiguration manifest, Project project,
			VerificationPlatform platform) {
		Map<String, String> errors = new HashMap<>();
		if (StringUtil.isBlank(manifest.getName())) {
			errors.put("manifest.name", "应用名称不能为空");
		}
		if (StringUtil.isBlank(manifest.getAppid())) {
			errors.put("manifest.appid", "appid不能为空");
		}
		if (StringUtil.isBlank(manifest.getVersionName())) {
			errors.put("manifest.versionName", "版本名称不能为空");
		}
		// Only ASCII digits with nothing else pass: "100" passes, while "1.0", "-1" and "" fail.
		if (manifest.getVersionCode() == null || !manifest.getVersionCode().matches("\\d+")) {
			errors.put("manifest.versionCode", "版本号必须是整数");
		}
		// With packaging off, a missing plus or distribute node is never reported.
		if (!platform.isPackaging()) {
			return errors;
		}
		// A missing plus or distribute node leaves distribute null, and the checks below then
		// report a missing devices or packagename.
		Distribute distribute = manifest.getPlus() == null ? null : manifest.getPlus().getDistribute();
		// ALL and IOS check the Apple node; ALL and ANDROID check the Android node.
		if (platform != VerificationPlatform.ANDROID) {
			AppleProfile apple = distribute == null ? null : distribute.getApple();
			if (apple == null || apple.getDevices() == null || !DEVICES.contains(apple.getDevices())) {
				errors.put("manifest.plus.distribute.apple.devices", "支持的设备必须是iphone、ipad或universal");
			}
		}
		if (platform != VerificationPlatform.IOS) {
			AndroidProfile google = distribute == null ? null : distribute.getGoogle();
			// SourceVersion.isName wants dot-separated Java identifiers that are not keywords:
			// "com.example.app" passes, while "com.1app" and "com.new.app" fail.
			if (google == null || google.getPackagename() == null || !SourceVersion.isName(google.getPackagename())) {
				errors.put("manifest.plus.distribute.google.packagename", "Android包名不是有效的Java包名");
			}
		}
		return errors;
	}

	/** Each Android permission must be a uses-permission element; the first bad one is named. */
	public static Map<String, String> verifyPermission(ManifastConfiguration manifest, Project project,
			VerificationPlatform platform) {
		Map<String, String> errors = new HashMap<>();
		Distribute distribute = manifest.getPlus() == null ? null : manifest.getPlus().getDistribute();
		List<String> permissions = distribute == null || distribute.getGoogle() == null ? null
				: distribute.getGoogle().getPermissions();
		// No Android node, or no permission list, gives an empty map.
		if (permissions != null) {
			for (String permission : permissions) {
				if (permission == null || !USES_PERMISSION.matcher(permission).matches()) {
					// A null entry appears as "null" in the message.
					errors.put("manifest.plus.distribute.google.permissions", "权限配置格式不正确: " + permission);
					break;
				}
			}
		}
		return errors;
	}
}
