package com.prirovio.launcher.core.exception;

/** A device operation failed; the message says why. */
public class OperateException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperateException(String message) {
		super(message);
	}
}
