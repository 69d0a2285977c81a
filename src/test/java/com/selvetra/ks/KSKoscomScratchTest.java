package com.selvetra.ks;

import static org.junit.Assert.*;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import stubs.certs.MakeTestCert;

public class KSKoscomScratchTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signs() throws Exception {
		File dir = MakeTestCert.make(tmp.getRoot(), "cn=홍길동-1234567,ou=HTS,ou=SK,ou=증권,o=SignKorea,c=KR", "Tq7!mZ2#pL", 365);
		byte[] out = new byte[8192];
		int n = KSKoscom.koscomSign(out, "testuser1".getBytes(), dir.getPath(), "Tq7!mZ2#pL");
		assertTrue("" + n, n > 0);
		CMSSignedData sd = new CMSSignedData(Arrays.copyOf(out, n));
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(h)));
		assertEquals("testuser1", new String((byte[]) sd.getSignedContent().getContent()));
		n = KSKoscom.koscomBriefSign(out, "testuser1".getBytes(), dir.getPath(), "Tq7!mZ2#pL");
		assertEquals(256, n);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(KSKoscom.getPubKey(KSUtil.readFile(dir + "/signCert.der")))));
		s.update("testuser1".getBytes());
		assertTrue(s.verify(Arrays.copyOf(out, n)));
		assertEquals(-1001, KSKoscom.koscomBriefSign(out, "x".getBytes(), dir.getPath(), "wrong"));
		KSCertificate c = new KSCertificate(KSUtil.readFile(dir + "/signCert.der"), dir.getPath());
		System.out.println(c.getSubjectDn() + " | " + c.getIssuerDn() + " | " + c.getIssuerName() + " | " + c.getPolicy() + " | " + c.getVersion() + " | " + c.getSerialNumberInt() + " | " + c.getSignatureAlgorithm() + " | " + c.getNotBefore() + " | " + c.getNotAfter() + " | " + c.getExpiredTime() + " | " + c.isExpiredTime());
		assertEquals(0, KSCertificateManager.changePwd(dir.getPath(), "Tq7!mZ2#pL", "New!pw9x7Q"));
		assertEquals(-1001, KSCertificateManager.changePwd(dir.getPath(), "Tq7!mZ2#pL", "New!pw9x7Q"));
		assertEquals(256, KSKoscom.koscomBriefSign(out, "x".getBytes(), dir.getPath(), "New!pw9x7Q"));
		assertEquals(0, KSCertificateManager.deleteCert(dir.getPath()));
		assertFalse(dir.exists());
	}
}
