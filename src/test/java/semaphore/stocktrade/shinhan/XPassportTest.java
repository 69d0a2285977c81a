/*
 * Tests XPassport's certificate signing and the Util device-id helpers. The first test makes a
 * certificate in the app's store and loads it into a passport with its password. It then checks
 * both a bare SHA256withRSA signature and a CMS SignedData against the passport's public key, and
 * expects no signature under a wrong password. The second test checks byte-limited cutting and the
 * fallbacks Util takes when a local HTTP service replies with a single line.
 */
package semaphore.stocktrade.shinhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvetra.ks.KSCertificateLoader;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import semaphore.stocktrade.util.Util;
import stubs.certs.MakeTestCert;

@RunWith(RobolectricTestRunner.class)
public class XPassportTest {

	@Test
	public void signaturesVerifyWithCertificateKey() throws Exception {
		// Writes a fresh certificate with this subject and password into the store the loader
		// reads, which is why get(0) below picks it.
		MakeTestCert.make(KSCertificateLoader.getStoreDir(RuntimeEnvironment.getApplication()),
				"cn=홍길동-1234567,ou=HTS,ou=SK,ou=증권,o=SignKorea,c=KR", "Tq7!mZ2#pL", 365);
		XPassport p = new XPassport();
		p.setUserCert(KSCertificateLoader.getUserCertificateList(RuntimeEnvironment.getApplication()).get(0));
		p.setCertPassword("Tq7!mZ2#pL", "");
		assertEquals(2, p.getCertLevel());
		// getPublicKey returns X.509 SubjectPublicKeyInfo bytes, the form X509EncodedKeySpec
		// takes.
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(p.getPublicKey()));
		byte[] data = "testuser1".getBytes();

		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(pub);
		s.update(data);
		// With true the result is a bare signature over the data; with false it is a CMS
		// SignedData that embeds the signed content.
		assertTrue(s.verify(p.performCertSign(data, true)));

		CMSSignedData cms = new CMSSignedData(p.performCertSign(data, false));
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(pub)));
		assertEquals("testuser1", new String((byte[]) cms.getSignedContent().getContent()));

		p.setCertPassword("Wrong!pw99", "");
		// A wrong certificate password yields null rather than an exception.
		assertNull(p.performCertSign(data, true));
	}

	/** The device-id helpers: a text cut at a byte count, and service replies that do not have the fields asked for. */
	@Test
	public void utilCutsAtTheByteLimitAndFallsBackOnShortReplies() throws Exception {
		assertEquals("abc", Util.safeStrCut("abcdef", 3));
		// 가 counts as two bytes here, so a 3-byte cut cannot fit it and keeps ab, while a 4-byte
		// cut keeps it.
		assertEquals("ab", Util.safeStrCut("ab가나", 3));
		assertEquals("ab가", Util.safeStrCut("ab가나", 4));
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			byte[] b = "10.0.0.1\n".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		web.start();
		// Util takes the service base URL from this property. The finally block clears it and
		// stops the server even when an assertion fails.
		System.setProperty("stocktrade.serviceUrl", "http://127.0.0.1:" + web.getAddress().getPort());
		try {
			assertEquals("127000000001", Util.getPublicIP(false));
			assertEquals("A005930", Util.readStockCodeConvetURL("005930", "long"));
		} finally {
			System.clearProperty("stocktrade.serviceUrl");
			web.stop(0);
		}
	}
}
