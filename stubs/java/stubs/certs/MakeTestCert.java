// Stand-in for a certificate authority: makes a test user's certificate directory (test data only).
package stubs.certs;

import com.selvetra.ks.KSCertificateManager;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Makes storeRoot/&lt;serial hex&gt;/ with signCert.der (RSA 2048, sha256RSA, issued by a test CA
 * whose key lives only in this JVM, valid from a day ago for daysValid days) and signPri.key
 * (encrypted under password as KSCertificateManager does).
 * Usage: MakeTestCert storeRoot dn password [daysValid]
 */
public class MakeTestCert {
	public static final String CA_DN = "CN=Test CA,O=Test,C=KR";
	public static final String POLICY = "2.5.29.32.0";
	static final long DAY = 24L * 3600 * 1000;
	private static KeyPair caKey;

	public static File make(File storeRoot, String dn, String password, int daysValid) throws Exception {
		KeyPair user = newKey();
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(CA_DN),
				new BigInteger(63, new SecureRandom()), new Date(now - (Math.max(0, -daysValid) + 1) * DAY),
				new Date(now + daysValid * DAY), new X500Principal(dn), user.getPublic());
		b.addExtension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(POLICY))));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey().getPrivate())).getEncoded();
		return KSCertificateManager.save(storeRoot, der,
				KSCertificateManager.encryptKey(user.getPrivate().getEncoded(), password), null, null);
	}

	private static synchronized KeyPair caKey() throws Exception {
		if (caKey == null) caKey = newKey();
		return caKey;
	}

	private static KeyPair newKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: MakeTestCert storeRoot dn password [daysValid]");
			System.exit(2);
		}
		System.out.println(make(new File(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 365));
	}
}
