package io.dcloud.editor.js.contentassist.model;

/**
 * A platform that supports a member. The platform "url" carries a reference link in its version.
 */
public class UserAgentElement {
	private String fPlatform;
	private String fVersion;

	public UserAgentElement(String platform, String version) {
		fPlatform = platform;
		fVersion = version;
	}

	public String getPlatform() {
		return fPlatform;
	}

	public String getVersion() {
		return fVersion;
	}
}
