/*
 * Parses a DER X.509 certificate once, in the constructor, and offers its fields as display
 * strings. The platform CertificateFactory builds the certificate, and Bouncy Castle reads the
 * policy extension. Any parse failure becomes KSException ERR_INVALID_CERT. Dates are formatted in
 * the device's default time zone, and isExpiredTime compares notAfter with the current clock.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/** An X.509 certificate of the store; path is the directory that holds it. */
public class KSCertificate {
	public static final int ERR_INVALID_CERT = -1101;
	/**
	 * Thirty days in milliseconds. The long literal keeps the product, 2,592,000,000, from
	 * overflowing int.
	 */
	static final long SOON = 30L * 24 * 3600 * 1000;

	private final X509Certificate cert;
	private final String path;
	private final String policy;

	public KSCertificate(byte[] certDer, String path) throws KSException {
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certDer));
			CertificatePolicies policies = CertificatePolicies.fromExtensions(
					new X509CertificateHolder(certDer).getExtensions());
			// Only the first policy's OID is kept; a certificate without the extension gives an
			// empty string.
			policy = policies == null ? "" : policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
		} catch (Exception e) {
			throw new KSException(ERR_INVALID_CERT);
		}
		this.path = path;
	}

	X509Certificate getX509() {
		return cert;
	}

	public String getPath() {
		return path;
	}

	public String getSubjectDn() {
		return cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
	}

	public String getIssuerDn() {
		return cert.getIssuerX500Principal().getName(X500Principal.RFC2253);
	}

	/** The issuer's organisation (O), or its common name (CN) when it has none. */
	public String getIssuerName() {
		String cn = "";
		// RFC 2253 puts no space after commas, so each part starts with its attribute name. The
		// first O= part is returned at once; without one, the last CN= part seen is returned, or
		// an empty string.
		for (String part : getIssuerDn().split(",")) {
			if (part.startsWith("O=")) return part.substring(2);
			if (part.startsWith("CN=")) cn = part.substring(3);
		}
		return cn;
	}

	public String getPolicy() {
		return policy;
	}

	public String getVersion() {
		// getVersion is 1 to 3, giving V1 to V3.
		return "V" + cert.getVersion();
	}

	public String getSerialNumberInt() {
		return cert.getSerialNumber().toString();
	}

	public String getSerialNumberHex() {
		return cert.getSerialNumber().toString(16);
	}

	/** A name like sha256RSA. */
	public String getSignatureAlgorithm() {
		String name = cert.getSigAlgName().toLowerCase(Locale.US);
		int with = name.indexOf("with");
		// Lower-cases the name, then upper-cases what follows "with" and drops "with":
		// SHA256withRSA becomes sha256RSA. A name without "with" stays lower-case.
		return with < 0 ? name : name.substring(0, with) + name.substring(with + 4).toUpperCase(Locale.US);
	}

	public String getNotBefore() {
		return format(cert.getNotBefore(), "yyyy-MM-dd HH:mm:ss");
	}

	public String getNotAfter() {
		return format(cert.getNotAfter(), "yyyy-MM-dd HH:mm:ss");
	}

	public String getExpiredTime() {
		return format(cert.getNotAfter(), "yyyy-MM-dd");
	}

	/** > 0 valid, 0 expires within 30 days, < 0 expired. */
	public int isExpiredTime() {
		long left = cert.getNotAfter().getTime() - System.currentTimeMillis();
		// With 40 days left this returns 1, with 10 days left 0, and after notAfter -1.
		return left < 0 ? -1 : left < SOON ? 0 : 1;
	}

	private static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
