/*
 * Manages the store's certificate directories and the password protection of their private keys.
 * save writes the files into a directory named by the hex serial number. deleteCert removes a
 * directory's files and then the directory. changePwd decrypts the key file with the old password
 * and writes it back under the new one. encryptKey and decryptKey convert between PrivateKeyInfo
 * bytes and the PBES2 structure, and KSKoscom also uses decryptKey for signing.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stores, deletes and re-keys certificates. signPri.key is a PKCS #8 EncryptedPrivateKeyInfo:
 * PBES2 with PBKDF2-HMAC-SHA256 (KeyDeriver) and SEED-CBC (KSSeed) under the certificate password.
 */
public class KSCertificateManager {
	public static final int ERR_WRONG_PASSWORD = -1001;
	public static final int ERR_READ = -3001;
	public static final int ERR_WRITE = -3003;
	/**
	 * PBKDF2 iteration count for keys written here. decryptKey takes the count from the file
	 * instead, so keys written with other counts still open.
	 */
	static final int ITERATIONS = 2048;

	public static int deleteCert(String path) {
		File dir = new File(path);
		// listFiles returns null when the path is not a readable directory.
		File[] files = dir.listFiles();
		if (files == null) {
			return ERR_READ;
		}
		for (File f : files) {
			// Deletion results are ignored; if any entry remains, the directory delete fails and
			// ERR_WRITE is returned.
			f.delete();
		}
		return dir.delete() ? 0 : ERR_WRITE;
	}

	public static int changePwd(String path, String oldPwd, String newPwd) {
		String keyPath = KSUtil.makeKeyFilePath(path);
		byte[] pkcs8;
		try {
			// A wrong old password arrives as ERR_WRONG_PASSWORD through the KSException code.
			pkcs8 = decryptKey(KSUtil.readFile(keyPath), oldPwd);
		} catch (IOException e) {
			return ERR_READ;
		} catch (KSException e) {
			return e.getCode();
		}
		try {
			// Writes the key back to the same path, encrypted under the new password with a fresh
			// salt and IV.
			KSUtil.saveFileAppend(keyPath, encryptKey(pkcs8, newPwd), false);
		} catch (IOException e) {
			return ERR_WRITE;
		} catch (KSException e) {
			return e.getCode();
		} finally {
			// The decrypted key is wiped whether or not the write succeeded.
			KSUtil.removeBytes(pkcs8);
		}
		return 0;
	}

	/** Writes a certificate directory (named by the serial number) under root; the KM pair may be null. */
	public static File save(File root, byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey) throws IOException {
		File dir;
		try {
			// Parsing the certificate both checks it and yields the directory name. An invalid
			// certificate becomes an IOException carrying the KSException message.
			dir = new File(root, new KSCertificate(cert, null).getSerialNumberHex());
		} catch (KSException e) {
			throw new IOException(e.getMessage());
		}
		// An existing directory with the same serial number is reused.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		KSUtil.saveFileAppend(dir + "/signCert.der", cert, false);
		KSUtil.saveFileAppend(dir + "/signPri.key", key, false);
		// The KM pair is written only when both parts are present.
		if (kmCert != null && kmKey != null) {
			KSUtil.saveFileAppend(dir + "/kmCert.der", kmCert, false);
			KSUtil.saveFileAppend(dir + "/kmPri.key", kmKey, false);
		}
		return dir;
	}

	public static byte[] encryptKey(byte[] pkcs8, String pwd) throws KSException {
		SecureRandom random = new SecureRandom();
		// Each encryption gets a new random 8-byte salt and 16-byte IV, so the same key and
		// password give different files.
		byte[] salt = new byte[8];
		byte[] iv = new byte[16];
		random.nextBytes(salt);
		random.nextBytes(iv);
		// 16 bytes, the SEED key size.
		byte[] key = new KeyDeriver().deriveKey(pwd.getBytes(StandardCharsets.UTF_8), salt, ITERATIONS, 16);
		byte[] enc = KSUtil.encryptSeed(pkcs8, key, iv);
		// The derived key is wiped as soon as the data is encrypted.
		KSUtil.removeBytes(key);
		// Records salt, iteration count, key length, PRF and IV in the output, so decryptKey can
		// rebuild the same key.
		PBES2Parameters params = new PBES2Parameters(
				new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, ITERATIONS, 16,
						new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))),
				new EncryptionScheme(KISAObjectIdentifiers.id_seedCBC, new DEROctetString(iv)));
		try {
			return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, params), enc).getEncoded();
		} catch (IOException e) {
			throw new KSException(ERR_WRITE);
		}
	}

	/** The PKCS #8 PrivateKeyInfo in keyFile; a password that does not open it gives ERR_WRONG_PASSWORD. */
	static byte[] decryptKey(byte[] keyFile, String pwd) throws KSException {
		try {
			// Every parameter comes from the file itself: salt and iteration count from
			// PBKDF2Params, and the IV from the SEED-CBC parameters. Only the key length of 16 is
			// fixed.
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(keyFile);
			PBES2Parameters params = PBES2Parameters.getInstance(info.getEncryptionAlgorithm().getParameters());
			PBKDF2Params kdf = PBKDF2Params.getInstance(params.getKeyDerivationFunc().getParameters());
			byte[] iv = ASN1OctetString.getInstance(params.getEncryptionScheme().getParameters()).getOctets();
			byte[] key = new KeyDeriver().deriveKey(pwd.getBytes(StandardCharsets.UTF_8), kdf.getSalt(),
					kdf.getIterationCount().intValue(), 16);
			byte[] plain = KSUtil.decryptSeed(info.getEncryptedData(), key, iv);
			KSUtil.removeBytes(key);
			// A wrong password yields bytes that are not a PrivateKeyInfo, so parsing throws or
			// returns null. Both cases, like a file that is not an EncryptedPrivateKeyInfo, end in
			// ERR_WRONG_PASSWORD.
			if (plain != null && PrivateKeyInfo.getInstance(plain) != null) {
				return plain;
			}
		} catch (RuntimeException e) {
			// garbage after decryption: the password is wrong
		}
		throw new KSException(ERR_WRONG_PASSWORD);
	}
}
