/*
 * A checked exception carrying a message; its constructor is package-private, so only this package
 * can create it.
 */
package com.jalrotec.quoter;

public class QuoterException extends Exception {
	QuoterException(String cause) {
		super(cause);
	}
}
