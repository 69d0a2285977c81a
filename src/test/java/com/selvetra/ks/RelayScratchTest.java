package com.selvetra.ks;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.selvetra.icrp.KSICRProtocol;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.io.File;
import java.util.Hashtable;
import stubs.certs.MakeTestCert;
import stubs.relay.RelayServer;
import stubs.relay.Uploader;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RelayScratchTest {
	@Test
	public void copies() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File pc = new File(ctx.getCacheDir(), "pc");
		File dir = MakeTestCert.make(pc, "cn=홍길순,ou=HTS,ou=증권,o=SignKorea,c=KR", "Tq7!mZ2#pL", 10);
		RelayServer relay = RelayServer.start(0, null);
		System.setProperty("stocktrade.relayAddr", "127.0.0.1:" + relay.getPort());
		try {
			KSICRProtocol p = new KSICRProtocol("203.0.113.10", 10500);
			Hashtable<String, Object> r = p.import1();
			assertEquals("SC200", r.get("CODE"));
			String n = (String) r.get("RANDOMNUMBER");
			assertEquals(12, n.length());
			assertEquals("PT115", p.import2().get("CODE"));
			assertTrue(Uploader.upload("127.0.0.1", relay.getPort(), n.substring(0,4)+"-"+n.substring(4,8)+"-"+n.substring(8), dir).startsWith("OK"));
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
