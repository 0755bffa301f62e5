/*
 * Encrypts and decrypts through CryptoHelper with 128-bit keys, checking that output is fresh hex
 * that round-trips, and that bad input raises CryptoHelperException.
 */
package com.android.demo.notepad3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The passphrase lock's rules: what it writes, and what it refuses to read. */
public class CryptoHelperTest {
	private static CryptoHelper crypto(String passphrase) {
		CryptoHelper crypto = new CryptoHelper(1);
		crypto.setPassword(passphrase);
		return crypto;
	}

	@Test
	public void encryptsToFreshHexThatDecryptsBack() throws CryptoHelperException {
		// Non-ASCII characters check the UTF-8 round trip.
		String text = "Größe: 3 €\nline two";
		String first = crypto("pw").encrypt(text);
		// Random salt and IV make each encryption of the same text differ.
		assertNotEquals(first, crypto("pw").encrypt(text));
		assertEquals(true, CryptoHelper.isHexString(first));
		assertEquals(text, crypto("pw").decrypt(first));
	}

	@Test
	public void refusesWrongPassphraseTamperingAndNonCiphertext() throws CryptoHelperException {
		String cipher = crypto("pw").encrypt("secret");
		char last = cipher.charAt(cipher.length() - 1);
		// Changing the last hex digit alters the HMAC, so the MAC check fails.
		String tampered = cipher.substring(0, cipher.length() - 1) + (last == '0' ? '1' : '0');
		// Four cases: the wrong passphrase and the tampered text both fail the MAC check. "plain
		// text" fails the hex test, having a space and length 10. The 32 zeros are hex but make 16
		// bytes, leaving 16 − 16 − 16 − 32 < 0 bytes of data, so that text is too short.
		for (String[] c : new String[][] { { "other", cipher }, { "pw", tampered },
				{ "pw", "plain text" }, { "pw", "00000000000000000000000000000000" } }) {
			try {
				crypto(c[0]).decrypt(c[1]);
				fail("decrypted " + c[1] + " with " + c[0]);
			} catch (CryptoHelperException expected) {
			}
		}
	}
}
