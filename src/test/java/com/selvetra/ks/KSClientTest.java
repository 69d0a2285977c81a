/*
 * Runs a key exchange between two KSClient instances and checks that each can decrypt what the
 * other encrypted. A third client that completed an exchange with a different keyInit must not
 * recover the plaintext.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class KSClientTest {
	@Test
	public void bothEndsAgreeOnTheBodyKeyAndOthersCannotRead() throws Exception {
		KSClient client = new KSClient(), server = new KSClient(), other = new KSClient();
		// keyFinal called before this client's own keyInit is refused with -100.
		assertEquals(-100, client.keyFinal(server.keyInit()));
		byte[] hello = client.keyInit();
		assertEquals(0, client.keyFinal(server.keyInit()));
		assertEquals(0, server.keyFinal(hello));
		assertArrayEquals("계좌".getBytes(), server.decrypt(client.encrypt("계좌".getBytes())));
		other.keyInit();
		other.keyFinal(server.keyInit());
		try {
			// Two outcomes pass here: decrypted bytes that differ from the 40 zero bytes, or a
			// KSException, which the catch below accepts.
			assertFalse(java.util.Arrays.equals(new byte[40], other.decrypt(client.encrypt(new byte[40]))));
		} catch (KSException e) {
			// a wrong key most often breaks the padding
		}
	}
}
