package com.prirovio.pack.core;

import com.prirovio.core.mobile.model.ManifastConfiguration;

/**
 * A pack/validate or pack/validatePermission request, read by gson.
 */
public class PackageValidateRequest {

	/** The project folder and its nature. */
	public String project;
	public String projectNature;
	public ManifastConfiguration manifast;

	public boolean iosEnable;
	public boolean iphoneEnable;
	public boolean ipadEnable;
	public boolean iosCertEnable;
	public String iosAppID;
	/** The PKCS12 key store, its password and the provisioning profile. */
	public String iosCertfile;
	public String iosCertPassword;
	public String iosProfile;

	public boolean androidEnable;
	public boolean androidCertEnable;
	/** The JKS (or PKCS12) key store, its password and the key's alias. */
	public String androidCertfile;
	public String androidCertPassword;
	public String androidCertAlias;
}
