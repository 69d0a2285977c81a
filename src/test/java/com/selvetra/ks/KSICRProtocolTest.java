package com.selvetra.ks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.selvetra.icrp.KSICRProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Hashtable;

import stubs.certs.MakeTestCert;
import stubs.relay.RelayServer;
import stubs.relay.Uploader;

/** A copy through the relay into the store (until CopyIdvTest compiles). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KSICRProtocolTest {
	@Test
	public void copyLandsInList() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File pcDir = MakeTestCert.make(new File(ctx.getCacheDir(), "pc"), "cn=홍길순,ou=HTS,ou=증권,o=SignKorea,c=KR", "Tq7!mZ2#pL", 10);
		RelayServer relay = RelayServer.start(0, null);
		System.setProperty("stocktrade.relayAddr", "127.0.0.1:" + relay.getPort());
		try {
			KSICRProtocol p = new KSICRProtocol("203.0.113.10", 10500);
			Hashtable<String, Object> r = p.import1();
			assertEquals("SC200", r.get("CODE"));
			String n = (String) r.get("RANDOMNUMBER");
			assertEquals("PT115", p.import2().get("CODE"));
			assertTrue(Uploader.upload("127.0.0.1", relay.getPort(), n, pcDir).startsWith("OK"));
			r = p.import2();
			assertEquals("SC201", r.get("CODE"));
			p.saveCertAndKey((byte[]) r.get("CERT"), (byte[]) r.get("KEY"), ctx);
			assertEquals("PT116", p.import2().get("CODE"));
			assertEquals(1, KSCertificateLoader.getUserCertificateList(ctx).size());
			assertEquals(0, KSCertificateLoader.getUserCertificateList(ctx).get(0).isExpiredTime());
		} finally {
			System.clearProperty("stocktrade.relayAddr");
			relay.close();
		}
	}
}
