package io.dcloud.build.util;

/**
 * Lets a long content-assist computation stop when its thread is interrupted (for example by a
 * caller that gave up waiting).
 */
public final class AssistHelper {
	private AssistHelper() {
	}

	/** Throws TimeoutException when the current thread has been interrupted. */
	public static void checkState() {
		if (Thread.currentThread().isInterrupted()) {
			throw new TimeoutException("content assist cancelled");
		}
	}
}
