package com.jalrotec.hotdoged.export;

/**
 * Checked exception of the application. A wrapped cause gives the message cause.toString().
 */
public class HotdogedException extends Exception {
	private static final long serialVersionUID = 1L;

	public HotdogedException(String message) {
		super(message);
	}

	public HotdogedException(Throwable cause) {
		super(cause);
	}
}
