// Stand-in for the in-house framework that hosts these services (not served anywhere): only what the services use.
package com.framework.exception;

/** Ends a request: the host rolls its transaction back and answers with this code and message. */
public class RollBackException extends RuntimeException {
	public static final int DEFAULT_CODE = 5000;

	private final int code;

	public RollBackException(String message) {
		this(message, DEFAULT_CODE);
	}

	public RollBackException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
