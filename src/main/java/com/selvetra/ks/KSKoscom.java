/*
 * Produces signatures with a stored certificate's private key. sign reads signCert.der and the
 * encrypted key from the directory, decrypts the key with the password through
 * KSCertificateManager.decryptKey and builds an RSA private key. It then makes either a CMS
 * SignedData or a plain signature and copies it into the caller's buffer. KSException codes pass
 * through, read failures give ERR_READ, any other failure gives ERR_SIGN, and a buffer that is too
 * small gives ERR_BUFFER.
 */
package com.selvetra.ks;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs with the certificate of a store directory. koscomSign writes a DER CMS SignedData
 * (SHA-256 with RSA, data attached, signer certificate included); koscomBriefSign writes a bare
 * PKCS #1 v1.5 SHA256withRSA signature. Both return the length written, or a negative code.
 */
public class KSKoscom {
	public static final int ERR_SIGN = -2101;
	public static final int ERR_BUFFER = -2102;

	/** The certificate's SubjectPublicKeyInfo (DER), or null. */
	public static byte[] getPubKey(byte[] signCertDer) {
		// Returns null when the bytes do not parse as a certificate.
		try {
			return new KSCertificate(signCertDer, null).getX509().getPublicKey().getEncoded();
		} catch (KSException e) {
			return null;
		}
	}

	public static int koscomSign(byte[] out, byte[] data, String certPath, String pwd) {
		return sign(true, out, data, certPath, pwd);
	}

	public static int koscomBriefSign(byte[] out, byte[] data, String certPath, String pwd) {
		return sign(false, out, data, certPath, pwd);
	}

	private static int sign(boolean cms, byte[] out, byte[] data, String certPath, String pwd) {
		byte[] sig;
		try {
			byte[] certDer = KSUtil.readFile(KSUtil.makeSignCertFilePath(certPath));
			// A wrong password stops here with ERR_WRONG_PASSWORD.
			byte[] pkcs8 = KSCertificateManager.decryptKey(KSUtil.readFile(KSUtil.makeKeyFilePath(certPath)), pwd);
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			// The decrypted key bytes are wiped once the PrivateKey has been built.
			KSUtil.removeBytes(pkcs8);
			if (cms) {
				X509CertificateHolder cert = new X509CertificateHolder(certDer);
				CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
				gen.addCertificate(cert);
				// true places the data itself inside the SignedData.
				sig = gen.generate(new CMSProcessableByteArray(data), true).getEncoded();
			} else {
				Signature s = Signature.getInstance("SHA256withRSA");
				s.initSign(key);
				s.update(data);
				sig = s.sign();
			}
		} catch (KSException e) {
			return e.getCode();
		} catch (IOException e) {
			return KSCertificateManager.ERR_READ;
		} catch (Exception e) {
			e.printStackTrace();
			return ERR_SIGN;
		}
		// out must hold the whole signature, or nothing is copied. A 2048-bit key gives a 256-byte
		// brief signature.
		if (sig.length > out.length) {
			return ERR_BUFFER;
		}
		System.arraycopy(sig, 0, out, 0, sig.length);
		return sig.length;
	}
}
