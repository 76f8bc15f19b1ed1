package com.prirovio.core.sign;

import io.dcloud.core.logging.IdeLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads signing files: key stores and provisioning profiles.
 */
public class SignUtils {

	/**
	 * Loads a key store of the given type; the loader's exception goes to the caller. JKS is strict:
	 * with keystore.type.compat on (read as the store is made) it would read PKCS12 files too.
	 */
	public static KeyStore getKeyStore(String type, String file, String password) throws Exception {
		String compat = Security.getProperty("keystore.type.compat");
		Security.setProperty("keystore.type.compat", "JKS".equals(type) ? "false" : compat);
		KeyStore keyStore = KeyStore.getInstance(type);
		Security.setProperty("keystore.type.compat", compat);
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	/**
	 * Reads a provisioning profile: a signed file holding an XML plist. Null when the file holds no
	 * such plist.
	 */
	public static Mobileprovision getMobileprovision(File file) {
		try {
			// The plist sits unencrypted inside the signed data; one byte per char keeps offsets.
			byte[] bytes = Files.readAllBytes(file.toPath());
			String text = new String(bytes, StandardCharsets.ISO_8859_1);
			int start = text.indexOf("<?xml");
			int end = text.indexOf("</plist>", start);
			if (start < 0 || end < 0) {
				return null;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The plist DOCTYPE names a remote DTD: never fetch it.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element plist = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(bytes, start, end + "</plist>".length() - start))
					.getDocumentElement();
			Map<String, Element> top = dict(firstElement(plist.getFirstChild()));
			Map<String, Element> entitlements = dict(top.get("Entitlements"));
			String id = entitlements.get("application-identifier").getTextContent().trim();
			List<Certificate> certificates = new ArrayList<>();
			CertificateFactory x509 = CertificateFactory.getInstance("X.509");
			for (Element data = firstElement(top.get("DeveloperCertificates").getFirstChild()); data != null; data = firstElement(data.getNextSibling())) {
				byte[] der = Base64.getMimeDecoder().decode(data.getTextContent().trim());
				certificates.add(x509.generateCertificate(new ByteArrayInputStream(der)));
			}
			return new Mobileprovision(id.substring(id.indexOf('.') + 1),
					entitlements.containsKey("aps-environment"), certificates.toArray(new Certificate[0]));
		} catch (Exception e) {
			IdeLog.logError(e);
			return null;
		}
	}

	/** A plist dict's entries: each key element's text to the element after it. */
	private static Map<String, Element> dict(Element dict) {
		Map<String, Element> entries = new HashMap<>();
		Element key = firstElement(dict.getFirstChild());
		while (key != null) {
			Element value = firstElement(key.getNextSibling());
			entries.put(key.getTextContent().trim(), value);
			key = value == null ? null : firstElement(value.getNextSibling());
		}
		return entries;
	}

	/** The first element from this node on among its siblings, or null. */
	private static Element firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
