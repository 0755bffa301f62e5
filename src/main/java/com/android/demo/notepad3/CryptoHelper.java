package com.android.demo.notepad3;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Locks note bodies with a passphrase. The text is encrypted with AES in CBC mode under a key
 * derived from the passphrase by PBKDF2 with a random salt, and an HMAC over salt, IV and data
 * tells a wrong passphrase apart. The result is hex text: salt, IV, data, then the HMAC.
 */
public class CryptoHelper {
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;
	private static final int ITERATIONS = 10000;
	private static final SecureRandom random = new SecureRandom();

	private final int keyBytes;
	private char[] password;

	/**
	 * @param strength 1 for 128-bit AES keys, 2 for 256-bit ones
	 */
	public CryptoHelper(int strength) {
		// Only strength 1 or 2 gives a key length AES accepts: 16 or 32 bytes. A value such as 3
		// gives 48 bytes, which fails when the cipher is set up.
		keyBytes = 16 * strength;
	}

	public void setPassword(String pass) {
		// Must be called before encrypt or decrypt, because every key is derived from this
		// passphrase.
		password = pass.toCharArray();
	}

	public String encrypt(String plaintext) throws CryptoHelperException {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(iv);
		try {
			byte[] key = deriveKey(salt);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(
					plaintext.getBytes(StandardCharsets.UTF_8));
			// Layout is 16 salt, 16 IV, the padded data, then 32 MAC bytes. For example, "secret"
			// pads to one 16-byte block, so the output is 80 bytes, or 160 hex characters.
			byte[] out = new byte[SALT_LENGTH + IV_LENGTH + data.length + MAC_LENGTH];
			System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(data, 0, out, SALT_LENGTH + IV_LENGTH, data.length);
			// The MAC covers everything before its own slot: salt, IV and data.
			byte[] mac = mac(key, out, out.length - MAC_LENGTH);
			System.arraycopy(mac, 0, out, out.length - MAC_LENGTH, MAC_LENGTH);
			return toHex(out);
		} catch (GeneralSecurityException e) {
			throw new CryptoHelperException(e.toString());
		}
	}

	public String decrypt(String ciphertext) throws CryptoHelperException {
		if (!isHexString(ciphertext)) {
			throw new CryptoHelperException("Not an encrypted text");
		}
		byte[] in = fromHex(ciphertext);
		// CBC with padding always yields at least one block, so zero or fewer data bytes cannot be
		// ciphertext.
		int dataLength = in.length - SALT_LENGTH - IV_LENGTH - MAC_LENGTH;
		if (dataLength <= 0) {
			throw new CryptoHelperException("Encrypted text too short");
		}
		try {
			byte[] key = deriveKey(Arrays.copyOfRange(in, 0, SALT_LENGTH));
			byte[] mac = mac(key, in, in.length - MAC_LENGTH);
			// The MAC is checked before decrypting, so a wrong passphrase or changed bytes is
			// refused without ever trying to unpad. MessageDigest.isEqual compares in time that
			// does not depend on where the bytes differ.
			if (!MessageDigest.isEqual(mac,
					Arrays.copyOfRange(in, in.length - MAC_LENGTH, in.length))) {
				throw new CryptoHelperException("Wrong passphrase");
			}
			byte[] iv = Arrays.copyOfRange(in, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
			byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in,
					SALT_LENGTH + IV_LENGTH, dataLength);
			return new String(data, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new CryptoHelperException(e.toString());
		}
	}

	/**
	 * True for text that can be ciphertext, by the rule of Notepadv3's SMS import: hex digits in
	 * either case, a multiple of 4 and at least 16 of them.
	 */
	public static boolean isHexString(String text) {
		// A multiple of 4 is also even, so fromHex never meets a half byte. Sixteen hex digits are
		// 8 bytes, still too short for decrypt, which needs more than 64.
		return text.length() % 4 == 0 && text.length() >= 16
				&& text.matches("[0-9a-fA-F]+");
	}

	/** The AES key followed by the HMAC key. */
	private byte[] deriveKey(byte[] salt) throws GeneralSecurityException {
		// A single PBKDF2 run yields both keys, AES first and HMAC last. At strength 1 that is 16
		// + 32 = 48 bytes, requested as 384 bits.
		PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS,
				(keyBytes + MAC_LENGTH) * 8);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(spec).getEncoded();
	}

	private Cipher cipher(int mode, byte[] key, byte[] iv)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, keyBytes, "AES"),
				new IvParameterSpec(iv));
		return cipher;
	}

	private byte[] mac(byte[] key, byte[] data, int length)
			throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, keyBytes, MAC_LENGTH, "HmacSHA256"));
		mac.update(data, 0, length);
		return mac.doFinal();
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The mask gives 0..255, so each byte prints as exactly two digits; -1 becomes "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Two hex digits parse to 0..255, and the cast wraps 128..255 back to negative bytes.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
