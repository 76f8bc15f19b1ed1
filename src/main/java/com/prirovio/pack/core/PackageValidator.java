/*
 * Checks a packaging request before a build and returns a map from manifest field path to error
 * message, which is empty when nothing is wrong. validate first runs the general manifest
 * verification for the selected platforms. Only when that finds nothing does it check the iOS p12
 * certificate against its profile and the Android keystore. The certificate checks write into the
 * map they are given, so validate relies on that mutation and not on their return value.
 */
package com.prirovio.pack.core;

import com.prirovio.core.mobile.model.Distribute;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.mobile.model.Plus;
import com.prirovio.core.mobile.model.ios.AppleProfile;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification.VerificationPlatform;
import com.prirovio.core.sign.Mobileprovision;
import com.prirovio.core.sign.SignUtils;
import com.prirovio.language.Project;

import io.dcloud.core.logging.IdeLog;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class PackageValidator {

	public static Map<String, String> validate(PackageValidateRequest request) {
		// VerificationPlatform.ALL is a shared constant, so setPackaging changes it for every
		// later reader. It is set to true here and to false only when neither platform is enabled,
		// and IOS and ANDROID are chosen without a setPackaging call.
		VerificationPlatform platform = VerificationPlatform.ALL;
		platform.setPackaging(true);
		if (request.iosEnable && !request.androidEnable) {
			platform = VerificationPlatform.IOS;
		} else if (!request.iosEnable && request.androidEnable) {
			platform = VerificationPlatform.ANDROID;
		} else if (!request.iosEnable && !request.androidEnable) {
			platform.setPackaging(false);
		}
		// Missing plus, distribute and apple sections are created on the request's own manifest,
		// changing it in place, so setDevices has an object to write to.
		if (request.iosEnable) {
			Plus plus = request.manifast.getPlus();
			if (plus == null) {
				plus = new Plus();
				request.manifast.setPlus(plus);
			}
			Distribute distribute = plus.getDistribute();
			if (distribute == null) {
				distribute = new Distribute();
				plus.setDistribute(distribute);
			}
			AppleProfile apple = distribute.getApple();
			if (apple == null) {
				apple = new AppleProfile();
				distribute.setApple(apple);
			}
			// "devices" : "iphone"、"ipad"、"universal"
			if(request.iphoneEnable && !request.ipadEnable){
				apple.setDevices("iphone");
			}else if(!request.iphoneEnable && request.ipadEnable){
				apple.setDevices("ipad");
			}else if(request.iphoneEnable && request.ipadEnable){
				apple.setDevices("universal");
			}
		}
		Project pro = new Project(request.project);
		pro.addNature(request.projectNature);
		Map<String, String> result = ManifastConfigurationVerification.verify(request.manifast, pro, platform);// 先检查非证书问题
		// Any general error is returned at once, so certificate problems show up only after the
		// manifest itself passes.
		if (!result.isEmpty()) {
			return result;
		}
		if (request.iosEnable && request.iosCertEnable) {// 检查证书
			checkAppleCert(request, result);
		}
		if (request.androidEnable && request.androidCertEnable) {// 检查证书
			checkAndroidCert(request, result);
		}
		return result;
	}

	/**
	 * 验证权限
	 * 
	 * @param request
	 */
	public static Map<String, String> validatePermission(PackageValidateRequest request) {
		if (request.androidEnable) {
			return ManifastConfigurationVerification.verifyPermission(request.manifast, new Project(request.project),
					VerificationPlatform.ALL);
		}
		return new HashMap<String, String>();
	}

	/**
	 * 检查苹果证书
	 * 
	 * @param request
	 * @param result
	 */
	private static Map<String, String> checkAppleCert(PackageValidateRequest request, Map<String, String> result) {
		ManifastConfiguration appConfig = request.manifast;
		String appid = request.iosAppID;
		String password = request.iosCertPassword;
		String profileFile = request.iosProfile;
		String certFile = request.iosCertfile;

		KeyStore keyStore = null;
		try {
			keyStore = SignUtils.getKeyStore("PKCS12", certFile, password);
		} catch (Exception e) {
			// These message patterns are recorded as a wrong password and anything else as an
			// invalid p12; in either case keyStore stays null.
			if (e.getMessage().startsWith("failed to decrypt safe contents entry")
					|| e.getMessage().startsWith("Sequence tag error")
					|| e.getMessage().contains("keystore password was incorrect")) {
				result.put("manifest.plus.distribute.apple.password", "私钥密码不正确");
			} else {
				result.put("manifest.plus.distribute.apple.p12", "私钥证书不是有效的p12文件");
			}
			e.printStackTrace();
		}

		Mobileprovision profile = SignUtils.getMobileprovision(new File(profileFile));
		// A wildcard id becomes a regex by escaping dots and replacing * with .*, so
		// "ABC.com.demo.*" turns into ABC\.com\.demo\..*, which accepts "ABC.com.demo.app" and
		// rejects "ABC.com.other". An id without * must equal the app id exactly.
		if (profile == null) {
			result.put("manifest.plus.distribute.apple.mobileprovision", "profile文件不是有效的mobileprovision文件");
		} else if ((!profile.getApplicationIdentifier().contains("*")
				&& !appid.equals(profile.getApplicationIdentifier()))
				|| (profile.getApplicationIdentifier().contains("*")
						&& !appid.matches(profile.getApplicationIdentifier().replace(".", "\\.").replace("*", ".*")))) {
			result.put("manifest.plus.distribute.apple.appid",
					"AppID与profile文件不匹配, profile文件中AppID为 " + profile.getApplicationIdentifier());
		} else if (!profile.isSupportApsEnvironment() && appConfig.getPermissions() != null
				&& appConfig.getPermissions().getPush() != null) {
			// A profile without push support is flagged only when the manifest's permissions
			// include a push entry.
			result.put("manifest.plus.distribute.apple.mobileprovision",
					"profile文件不支持推通知功能，但manifest.json中选择了Push(消息推送)模块，请重新生成profile文件或去除Push模块");
		}

		// Matching certificates needs both files, so if either failed to load the check ends here.
		if (keyStore == null || profile == null) {
			return result;
		}
		try {
			Certificate[] profileCerts = profile.getCertificates();
			Enumeration<String> aliases = keyStore.aliases();
			// The first profile certificate that equals any p12 certificate ends the search; only
			// its dates are checked, and the method returns without the mismatch errors.
			while (aliases.hasMoreElements()) {
				Certificate keyStoreCert = keyStore.getCertificate(aliases.nextElement());
				for (Certificate profileCert : profileCerts) {
					if (profileCert.equals(keyStoreCert)) {
						if (profileCert instanceof X509Certificate) {
							try {
								((X509Certificate) profileCert).checkValidity();
							} catch (CertificateExpiredException e) {
								result.put("manifest.plus.distribute.apple.p12", "证书文件已过期，请重新生成证书");
							} catch (CertificateNotYetValidException e) {
								result.put("manifest.plus.distribute.apple.p12", "证书文件尚未生效");
							}
						}
						return result;
					}
				}
			}
			// put replaces an earlier value under the same key, so this message overwrites a push
			// error already stored under the mobileprovision key.
			result.put("manifest.plus.distribute.apple.p12", "profile文件与私钥证书文件不匹配");
			result.put("manifest.plus.distribute.apple.mobileprovision", "profile文件与私钥证书文件不匹配");
		} catch (KeyStoreException e) {
		}
		// A KeyStoreException while listing aliases is ignored, and result is returned with
		// whatever it already holds.
		return result;
	}

	/**
	 * 检查安卓证书
	 * 
	 * @param request
	 * @param result
	 */
	private static Map<String, String> checkAndroidCert(PackageValidateRequest request, Map<String, String> result) {
		String alias = request.androidCertAlias;
		String password = request.androidCertPassword;
		String certFile = request.androidCertfile;

		KeyStore keyStore = null;
		try {
			keyStore = SignUtils.getKeyStore("JKS", certFile, password);
		} catch (Exception e) {
			// This message is recorded as a password error, and the exception is not logged.
			if (e.getMessage().startsWith("Keystore was tampered with, or password was incorrect")) {
				result.put("manifest.plus.distribute.google.password", "私钥密码不正确 ");
			} else if (e instanceof IOException && "Invalid keystore format".equalsIgnoreCase(e.getMessage())) {
				// 使用PKCS12进行打开一次
				try {
					// The second attempt is made only for an IOException whose message equals
					// "Invalid keystore format", ignoring case, and it uses the same file and
					// password.
					keyStore = SignUtils.getKeyStore("PKCS12", certFile, password);
				} catch (Exception e1) {
					if (e1.getMessage().startsWith("failed to decrypt safe contents entry")
							|| e1.getMessage().startsWith("Sequence tag error")
							|| e1.getMessage().contains("keystore password was incorrect")) {
						result.put("manifest.plus.distribute.google.password", "私钥密码不正确");
					} else {
						result.put("manifest.plus.distribute.google.keystore", "证书文件不是有效的keystore文件");
					}
					IdeLog.logError(e1);
				}
			} else {
				result.put("manifest.plus.distribute.google.keystore", "证书文件不是有效的keystore文件");
				IdeLog.logError(e);
			}
		}
		if (keyStore != null) {
			try {
				if (!keyStore.containsAlias(alias)) {
					result.put("manifest.plus.distribute.google.aliasname", "证书别名不正确");
				} else {
					// The key is read with the store password, so a key protected by a different
					// password raises UnrecoverableKeyException and is reported as a password
					// error.
					keyStore.getKey(alias, password.toCharArray());
					Certificate cert = keyStore.getCertificate(alias);
					if (cert instanceof X509Certificate) {
						try {
							((X509Certificate) cert).checkValidity();
						} catch (CertificateExpiredException e) {
							result.put("manifest.plus.distribute.google.keystore", "证书文件已过期，请重新生成证书");
						} catch (CertificateNotYetValidException e) {
							result.put("manifest.plus.distribute.google.keystore", "证书文件尚未生效");
						}

					}
				}
			} catch (KeyStoreException e) {
			} catch (UnrecoverableKeyException e) {
				result.put("manifest.plus.distribute.google.password", "证书密码不正确");
			} catch (NoSuchAlgorithmException e) {
			}
		}

		// KeyStoreException and NoSuchAlgorithmException are dropped, so after those failures the
		// map may hold no error at all.
		return result;
	}
}
