package io.dcloud.build.util;

/**
 * Unchecked, so it passes through the assist code: a computation that must stop throws it.
 */
public class TimeoutException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
