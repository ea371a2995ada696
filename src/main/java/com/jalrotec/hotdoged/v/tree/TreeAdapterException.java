/*
 * Checked exception used by tree adapter construction and row filling; its constructors only pass
 * message and cause to Exception.
 */
package com.jalrotec.hotdoged.v.tree;

public class TreeAdapterException extends Exception {

	public TreeAdapterException() {
		super();
	}

	public TreeAdapterException(String detailMessage) {
		super(detailMessage);
	}

	public TreeAdapterException(Throwable throwable) {
		super(throwable);
	}

	public TreeAdapterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
}
