package io.dcloud.core.util;

import io.dcloud.core.logging.IdeLog;

/**
 * Measures the steps of one task: each logTaskCostTime logs the milliseconds since the log was
 * created or last restarted.
 */
public class TimeLogUtils {
	private long fStart = System.currentTimeMillis();

	public static TimeLogUtils getTimeLog() {
		return new TimeLogUtils();
	}

	/** Logs "task: N ms" and, when restart is true, measures the next step from now. */
	public void logTaskCostTime(String task, boolean restart) {
		long now = System.currentTimeMillis();
		IdeLog.logInfo(null, task + ": " + (now - fStart) + " ms");
		if (restart) {
			fStart = now;
		}
	}
}
