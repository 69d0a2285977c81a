package com.selvetra.ks;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session key agreement (ECDH P-256, public keys X.509-encoded) and body cipher (AES-256/CBC, the
 * IV leads each body). Both ends run the same steps: keyInit gives the own public key, keyFinal
 * takes the peer's, and the SHA-256 of the shared secret becomes the AES key.
 */
public class KSClient {
	private KeyPair pair;
	private SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public synchronized byte[] keyInit() throws KSException {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec("secp256r1"), random);
			pair = g.generateKeyPair();
			key = null;
			return pair.getPublic().getEncoded();
		} catch (Exception e) {
			throw new KSException(-2001);
		}
	}

	/** Returns 0 when the key is set, -100 when keyInit has to run first. */
	public synchronized int keyFinal(byte[] reply) throws KSException {
		if (pair == null)
			return -100;
		try {
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(pair.getPrivate());
			ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(reply)), true);
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(ka.generateSecret()), "AES");
			pair = null;
			return 0;
		} catch (Exception e) {
			throw new KSException(-2002);
		}
	}

	public byte[] encrypt(byte[] data) throws KSException {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		byte[] body = cipher(Cipher.ENCRYPT_MODE, iv, data, 0);
		byte[] out = Arrays.copyOf(iv, 16 + body.length);
		System.arraycopy(body, 0, out, 16, body.length);
		return out;
	}

	public byte[] decrypt(byte[] data) throws KSException {
		if (data == null || data.length < 16)
			throw new KSException(-2003);
		return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16), data, 16);
	}

	private byte[] cipher(int mode, byte[] iv, byte[] data, int off) throws KSException {
		SecretKeySpec k = key;
		if (k == null)
			throw new KSException(-2004);
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, k, new IvParameterSpec(iv));
			return c.doFinal(data, off, data.length - off);
		} catch (Exception e) {
			throw new KSException(-2003);
		}
	}
}
