package com.prirovio.launcher.tools;

public class LauncherTools {

	/** Shows a status line; standard output carries only the server's answers, so it goes to standard error. */
	public static void showStatusLine(String message) {
		System.err.println(message);
	}
}
