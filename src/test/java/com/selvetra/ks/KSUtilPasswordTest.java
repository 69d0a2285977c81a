package com.selvetra.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.signkorea.securedata.ProtectedData;

import org.junit.Test;

public class KSUtilPasswordTest {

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
		assertEquals(0, pd.getData()[0]);
	}

	@Test
	public void eachRuleHasItsCode() {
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
}
