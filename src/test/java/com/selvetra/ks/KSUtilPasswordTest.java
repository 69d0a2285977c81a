/*
 * Exercises KSUtil's password checks and its file and cipher helpers. isStrongPassword is checked
 * on ProtectedData, and isValidPasswordEx is checked for the code each rejected password produces.
 * saveFile is checked for replacing a file and for writing a sub-range, and decryptSeed is checked
 * for its result on bad padding.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.signkorea.securedata.ProtectedData;

import org.junit.Test;

import java.io.File;

public class KSUtilPasswordTest {

	/**
	 * Passes only if isValidPasswordEx throws a KSException with exactly this code. If the
	 * password is accepted, the test fails with the password as its message.
	 */
	private static void assertRejected(String pwd, int code) {
		try {
			KSUtil.isValidPasswordEx(pwd.getBytes());
			fail(pwd);
		} catch (KSException e) {
			assertEquals(pwd, code, e.getCode());
		}
	}

	@Test
	public void strongPasswordPassesAndIsWiped() throws KSException {
		ProtectedData pd = new ProtectedData("Tq7!mZ2#pL".getBytes());
		assertTrue(KSUtil.isStrongPassword(pd));
		// After the check, the first byte of the data reads 0, so isStrongPassword clears the
		// buffer it was handed.
		assertEquals(0, pd.getData()[0]);
	}

	@Test
	public void eachRuleHasItsCode() {
		// The codes run from -1501 to -1509, one per password. Both an ascending digit run (1234)
		// and a descending one (4321) must give -1509.
		assertRejected("Ab1!", -1501);
		assertRejected("Tq7!mZ2#p'", -1505);
		assertRejected("1357924680!", -1502);
		assertRejected("Tqx!mZy#pL", -1503);
		assertRejected("Tq7xmZ2ypL", -1504);
		assertRejected("Taaaa7!mZ2", -1506);
		assertRejected("Tq7!ababab", -1507);
		assertRejected("Tq7!k9#k9#", -1508);
		assertRejected("Tq7!mZ1234", -1509);
		assertRejected("Tq7!mZ4321", -1509);
	}

	@Test
	public void saveFileReplacesAndBadPaddingDecryptsToNull() throws Exception {
		File f = File.createTempFile("ksutil", ".der");
		f.deleteOnExit();
		KSUtil.saveFile(f.getPath(), new byte[] { 1, 2, 3 });
		KSUtil.saveFile(f.getPath(), new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 4, 5 }, KSUtil.readFile(f.getPath()));
		// Offset 1 and length 1 write only the middle byte, 7, and the file holds that byte alone
		// afterwards.
		KSUtil.saveFile(f.getPath(), new byte[] { 6, 7, 8 }, 1, 1);
		assertArrayEquals(new byte[] { 7 }, KSUtil.readFile(f.getPath()));

		byte[] key = new byte[16], iv = new byte[16], plain = new byte[32];
		// A last byte of 17 cannot be a pad length for a 16-byte block. So unpadded encryption
		// followed by decryptSeed gives null rather than an exception, while a padded round trip
		// returns the input.
		plain[31] = 17;
		assertNull(KSUtil.decryptSeed(KSUtil.encryptSeedNoPadding(plain, key, iv), key, iv));
		assertArrayEquals(new byte[] { 9 }, KSUtil.decryptSeed(KSUtil.encryptSeed(new byte[] { 9 }, key, iv), key, iv));
	}
}
