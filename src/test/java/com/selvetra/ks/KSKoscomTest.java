package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import stubs.certs.MakeTestCert;

/** Signing and password change on a store directory (until XPassportTest and CertScreensTest compile). */
public class KSKoscomTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signaturesVerifyAndPasswordChanges() throws Exception {
		File dir = MakeTestCert.make(tmp.getRoot(), "cn=홍길동-1234567,ou=HTS,ou=SK,ou=증권,o=SignKorea,c=KR", "Tq7!mZ2#pL", 365);
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(KSKoscom.getPubKey(KSUtil.readFile(dir + "/signCert.der"))));
		byte[] data = "testuser1".getBytes();
		byte[] out = new byte[8192];

		int n = KSKoscom.koscomSign(out, data, dir.getPath(), "Tq7!mZ2#pL");
		CMSSignedData cms = new CMSSignedData(Arrays.copyOf(out, n));
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(pub)));
		assertEquals("testuser1", new String((byte[]) cms.getSignedContent().getContent()));

		n = KSKoscom.koscomBriefSign(out, data, dir.getPath(), "Tq7!mZ2#pL");
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(pub);
		s.update(data);
		assertTrue(s.verify(Arrays.copyOf(out, n)));
		assertEquals(-1001, KSKoscom.koscomBriefSign(out, data, dir.getPath(), "Wrong!pw99"));

		byte[] key = KSUtil.readFile(dir + "/signPri.key");
		assertEquals(-1001, KSCertificateManager.changePwd(dir.getPath(), "Wrong!pw99", "New!pw9x7Q"));
		assertArrayEquals(key, KSUtil.readFile(dir + "/signPri.key"));
		assertEquals(0, KSCertificateManager.changePwd(dir.getPath(), "Tq7!mZ2#pL", "New!pw9x7Q"));
		assertEquals(256, KSKoscom.koscomBriefSign(out, data, dir.getPath(), "New!pw9x7Q"));
	}
}
