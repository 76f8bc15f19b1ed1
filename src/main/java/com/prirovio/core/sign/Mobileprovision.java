package com.prirovio.core.sign;

import java.security.cert.Certificate;

/**
 * What packaging reads from a provisioning profile.
 */
public class Mobileprovision {

	private final String fApplicationIdentifier;
	private final boolean fSupportApsEnvironment;
	private final Certificate[] fCertificates;

	public Mobileprovision(String applicationIdentifier, boolean supportApsEnvironment, Certificate[] certificates) {
		fApplicationIdentifier = applicationIdentifier;
		fSupportApsEnvironment = supportApsEnvironment;
		fCertificates = certificates;
	}

	/** The entitlement's application identifier without its team prefix (com.example.*). */
	public String getApplicationIdentifier() {
		return fApplicationIdentifier;
	}

	/** Whether the entitlements hold aps-environment (push). */
	public boolean isSupportApsEnvironment() {
		return fSupportApsEnvironment;
	}

	/** The developer certificates. */
	public Certificate[] getCertificates() {
		return fCertificates;
	}
}
