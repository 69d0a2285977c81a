/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding under one key fixed at
 * construction; any failure surfaces as IllegalStateException.
 */
package semaphore.stocklib;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key made from the SHA-256 of the key string.
 */
public class Crypto {
	private final SecretKeySpec key;

	public Crypto(String key) {
		try {
			// SHA-256 gives 32 bytes, so the key is AES-256, and equal key strings give equal
			// keys.
			this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(byte[] data) {
		return run(Cipher.ENCRYPT_MODE, data);
	}

	public byte[] decrypt(byte[] data) {
		return run(Cipher.DECRYPT_MODE, data);
	}

	private byte[] run(int mode, byte[] data) {
		try {
			// A fresh Cipher on each call keeps the calls independent of one another.
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, key);
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
