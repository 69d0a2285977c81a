/*
 * Stretches a secret with a salt into keyLen key bytes through BouncyCastle's PKCS #5 generator; a
 * null array, or an iteration count or length below 1, throws KSException with ERR_INVALID_INPUT
 * before any work.
 */
package com.selvetra.ks;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/** PBKDF2 with HMAC-SHA256 (PKCS #5 v2). */
public class KeyDeriver {
	public static final int ERR_INVALID_INPUT = -2002;

	public byte[] deriveKey(byte[] secret, byte[] salt, int iterations, int keyLen) throws KSException {
		if (secret == null || salt == null || iterations < 1 || keyLen < 1) {
			throw new KSException(ERR_INVALID_INPUT);
		}
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
		gen.init(secret, salt, iterations);
		// The generator takes a length in bits, so keyLen 32 asks for 256 bits and yields 32
		// bytes.
		return ((KeyParameter) gen.generateDerivedParameters(keyLen * 8)).getKey();
	}
}
