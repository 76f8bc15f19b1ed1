package com.prirovio.launcher.core.internal;

/** The base app to check or install: its bundle id, the package (.ipa) path and the version it carries. */
public class Apps {

	private final String fId;
	private final String fBasePath;
	private final String fBaseVersion;

	public Apps(String id, String basePath, String baseVersion) {
		fId = id;
		fBasePath = basePath;
		fBaseVersion = baseVersion;
	}

	public String getId() {
		return fId;
	}

	public String getBasePath() {
		return fBasePath;
	}

	public String getBaseVersion() {
		return fBaseVersion;
	}
}
