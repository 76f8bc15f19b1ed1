package io.dcloud.core.logging;

/**
 * Log lines go to standard error, never standard output, which carries the server's answers. The
 * first argument of the two-argument forms names the source and may be null.
 */
public final class IdeLog {
	private IdeLog() {
	}

	public static void logInfo(Object source, String message) {
		write("INFO", source, message, null);
	}

	public static void logError(Object source, String message) {
		write("ERROR", source, message, null);
	}

	public static void logError(Object source, Throwable error) {
		write("ERROR", source, error == null ? null : error.getMessage(), error);
	}

	public static void logError(Throwable error) {
		logError(null, error);
	}

	private static synchronized void write(String level, Object source, String message, Throwable error) {
		StringBuilder sb = new StringBuilder("[").append(level).append("] ");
		if (source != null) {
			sb.append(source).append(": ");
		}
		sb.append(message);
		System.err.println(sb);
		if (error != null) {
			error.printStackTrace(System.err);
		}
	}
}
