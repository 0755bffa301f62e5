/*
 * A checked exception that carries only a message, with a fixed serialVersionUID for
 * serialization.
 */
package com.android.demo.notepad3;

public class CryptoHelperException extends Exception {

	private static final long serialVersionUID = 9198874648607918125L;

	public CryptoHelperException(String message) {
		super(message);
	}

}
