/*
 * Encrypts or decrypts with SEED in CBC mode, one 16-byte block at a time. Input that is not whole
 * blocks, or whose key or IV is not 16 bytes, is rejected with ERR_INVALID_INPUT.
 */
package com.selvetra.ks;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** SEED in CBC mode without padding: the data is a whole number of 16-byte blocks. */
public class KSSeed {
	public static final int ERR_INVALID_INPUT = -2001;

	public byte[] CBCEncrypt(byte[] data, byte[] key, byte[] iv) throws KSException {
		return run(true, data, key, iv);
	}

	public byte[] CBCDecrypt(byte[] data, byte[] key, byte[] iv) throws KSException {
		return run(false, data, key, iv);
	}

	private static byte[] run(boolean encrypt, byte[] data, byte[] key, byte[] iv) throws KSException {
		if (data == null || key == null || iv == null || data.length % 16 != 0
				|| key.length != 16 || iv.length != 16) {
			throw new KSException(ERR_INVALID_INPUT);
		}
		// A new cipher is built on each call, so no chaining state carries over between calls.
		BlockCipher cipher = CBCBlockCipher.newInstance(new SEEDEngine());
		cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		// No padding is added or removed: 32 bytes in give 32 bytes out.
		for (int i = 0; i < data.length; i += 16) {
			cipher.processBlock(data, i, out, i);
		}
		return out;
	}
}
