package semaphore.stocktrade.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Symmetric string cipher: AES-CBC under a key derived from the given key string, Base64 output
 * (no line breaks) so the result fits URLs and preferences. Undecodable input decrypts to "".
 */
public class ZCrypto {
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public ZCrypto(String keyString) {
		byte[] h;
		try {
			h = MessageDigest.getInstance("SHA-256").digest(Util.guardNull(keyString).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		key = new SecretKeySpec(Arrays.copyOf(h, 16), "AES");
		iv = new IvParameterSpec(Arrays.copyOfRange(h, 16, 32));
	}

	public String encrypt(String plain) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key, iv);
			return Base64.encodeToString(c.doFinal(Util.guardNull(plain).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public String decrypt(String encrypted) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key, iv);
			return new String(c.doFinal(Base64.decode(Util.guardNull(encrypted), Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
