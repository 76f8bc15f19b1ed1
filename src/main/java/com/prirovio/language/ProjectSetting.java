package com.prirovio.language;

/**
 * The settings file of a project (setting.json), as read by Gson.
 */
public class ProjectSetting {
	public String[] libraries;
}
