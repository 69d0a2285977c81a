/*
 * Static helpers for a password and key-file library. They cover password-policy checks that
 * report each broken rule with a numbered KSException, KSSeed-based CBC encryption and decryption
 * with or without 16-byte padding, file reads and writes, in-place wiping of sensitive arrays, and
 * choice of the shared static translator. getPasswdFromTranskeyEncData joins several of them:
 * codec turns codecKey into the key, deriveKey turns the secret into the IV, decryption yields a
 * zero-terminated password, and removeBytes wipes the intermediates. isStrongPassword calls
 * isValidPasswordEx, which first calls isValidPassword.
 */
package com.selvetra.ks;

import com.signkorea.securedata.ProtectedData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class KSUtil {
	public static final int TYPE_LANGUAGE_KR = 1;
	public static final int TYPE_LANGUAGE_US = 2;
	public static final String ver = "1.10.23";
	
	/**
	 * Null until set. getTranslator fills in KOREAN on first read, so setLanguage or setTranslator
	 * must come first to get another one.
	 */
	private static KSTranslator translator;
	
	/**
	 * Shared by removeBytes to overwrite arrays with random bytes before zeroing them.
	 */
	private static final SecureRandom random = new SecureRandom();
	
	private static final byte[] codecKey = new byte[] {};
	
	/**
	 * Compares lengths first, then returns false at the first differing byte; a null argument
	 * throws NullPointerException.
	 */
	public static boolean bytesCmp(byte[] first, byte[] second) {
		int len = first.length;
		if (len != second.length) {
			return false;
		}
		
		for (int i = 0; i < len; i++) {
			if (first[i] != second[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns '\0' instead of throwing when digit or radix is out of range. Otherwise digits below
	 * 10 map to '0'..'9' and larger ones to lowercase letters, e.g. digit 11 gives 'a' - 10 + 11 =
	 * 'b'.
	 */
	public static char forDigit(int digit, int radix) {
		if (digit >= radix || digit < 0) {
			return '\0';
		}
		if (radix < 2 || radix > 36) {
			return '\0';
		}
		if (digit < 10) {
			return (char) ('0' + digit);
		}
		return (char) ('a' - 10 + digit);
	}
	
	public static byte[] getPasswdFromTranskeyEncData(byte[] secret, byte[] encData)
    		throws KSException {
        byte[] key = codec(codecKey);
        byte[] iv = deriveKey(secret);
        KSSeed seed = new KSSeed();
        byte[] passwd;
        try {
            // If decryption throws, the finally block still wipes key and iv; removeBytes skips
            // null, which covers deriveKey returning null.
            byte[] plain = seed.CBCDecrypt(encData, key, iv);
            // the password ends at the first zero byte
            int len = 0;
            // With no zero byte, len reaches plain.length and the whole buffer is kept; a leading
            // zero yields an empty password.
            while ((len < plain.length) && (plain[len] != 0)) {
                ++len;
            }
            passwd = new byte[len];
            System.arraycopy(plain, 0, passwd, 0, len);
            // The decrypted buffer is wiped once the password bytes are copied out, so only passwd
            // leaves this method.
            KSUtil.removeBytes(plain);
        }
        finally {
        	removeBytes(key);
        	removeBytes(iv);
        }
        
        return passwd;
	}
	
	public static int getTimeNum(byte[] date) {
        // Each field is two ASCII digits, so bytes '1','2' give (0x31-0x30)*10 + 0x32-0x30 = 12.
        // date must hold at least six bytes, in year, month, day order.
        int year = (date[0] - 0x30) * 10 + date[1] - 0x30;
        int month = (date[2] - 0x30) * 10 + date[3] - 0x30;
        int day = (date[4] - 0x30) * 10 + date[5] - 0x30;
        int[] monthOffsets = new int[]{};
        
        int days = year * 365 + monthOffsets[month - 1] + day;
        // Leap days are approximated as one per four years, plus one more once past February; e.g.
        // year 24 in month 3 gives 6 + 1 = 7.
        int leapDays = year / 4;
        if(month > 2) {
            leapDays += 1;
        }
        
        return days + leapDays;
	}
	
	public static KSTranslator getTranslator() {
        KSUtil.translator = KSUtil.translator == null ?
        		KSTranslator.KOREAN : KSUtil.translator;
        return KSUtil.translator;
	}
	
	public static String getVersion() {
        return ver;
	}
	
	public static byte[] intToByte(int value) {
        return new byte[]{};
	}
	
	/**
	 * True for 0x00–0x1f and 0x7f–0x9f, so 0x7f counts as a control character and 0xa0 does not.
	 */
	public static boolean isISOControl(char c) {
        return c <= 0x9f && (c <= 0x1f || c >= 0x7f);
    }
	
	/**
	 * Clears the ProtectedData in finally, whether the check returns or throws.
	 */
	public static boolean isStrongPassword(ProtectedData protectedData)
    		throws KSException {
		try {
			return isValidPasswordEx(protectedData.getData());
		} finally {
			protectedData.clear();
		}
	}
	
	/**
	 * Never returns false: it returns true or throws. A length under 10 gives -1501. A quote,
	 * backslash or pipe gives -1505 as soon as the scan meets it. After the scan, a missing
	 * letter, digit or symbol gives -1502, -1503 or -1504 in that order. For example, "abcdefghij"
	 * passes the length test and fails with -1503.
	 */
	@Deprecated 
	public static boolean isValidPassword(byte[] pwdArray) 
      											throws KSException {
		if (pwdArray.length < 10) {
	        throw new KSException(-1501);
		}
        boolean hasLetter = false;
        boolean hasDigit = false;
        boolean hasSymbol = false;

        // Bytes at or above 0x80 are negative in Java, so they count as none of letter, digit or
        // symbol.
        for (byte b : pwdArray) {
        	if (b == '\'' || b == '\\' || b == '|' || b == '\"') {
        		throw new KSException(-1505);
        	}
        	
        	if (isLetter(b)) {
        		hasLetter = true;
        	}
        	if (isDigit(b)) {
        		hasDigit = true;
        	}
        	if (isSymbol(b)) {
        		hasSymbol = true;
        	}
        }
        
        if (!hasLetter) {
        	throw new KSException(-1502);
        }
        if (!hasDigit) {
        	throw new KSException(-1503);
        }
        if (!hasSymbol) {
        	throw new KSException(-1504);
        }
        
        return true;
	}
	
	public static boolean isValidPasswordEx(byte[] pwd) 
 			throws KSException {
        int i;

        // The base rules run first, so their error codes take precedence over the run checks
        // below.
        if(!KSUtil.isValidPassword(pwd)) {
            return false;
        }

        // repeated characters
        int repeatCount = 0;
        // repeatCount counts adjacent equal pairs in a row: "aaa" has two and passes, while "aaaa"
        // reaches three and throws -1506.
        for(i = 0; i < pwd.length - 1; ++i) {
            if(pwd[i] == pwd[i + 1]) {
                ++repeatCount;
                if(repeatCount == 3) {
                    throw new KSException(-1506);
                }
            }
            else if(repeatCount > 0) {
                repeatCount = 0;
            }
        }

        // repeated pairs of characters
        int pairCount = 0;
        // Compares each position with the one two ahead: "abab" gives one match and passes, while
        // "ababa" matches at i=0 and i=1 and throws -1507.
        for(i = 0; i < pwd.length - 3; ++i) {
            if(pwd[i] == pwd[i + 2] && pwd[i + 1] == pwd[i + 3]) {
                ++pairCount;
                if(pairCount == 2) {
                    throw new KSException(-1507);
                }
            }
            else if(pairCount > 0) {
                pairCount = 0;
            }
        }

        // repeated groups of three characters
        for(i = 0; i < pwd.length - 5; ++i) {
            if(pwd[i] == pwd[i + 3]) {
                if(pwd[i + 1] != pwd[i + 4]) {
                    continue;
                }

                if(pwd[i + 2] != pwd[i + 5]) {
                    continue;
                }

                throw new KSException(-1508);
            }
        }

        // ascending sequences
        i = 0;
        int ascCount = 0;
        int descCount = 0;
        while(true) {
            if(i >= pwd.length - 1) {
                break;
            }

            // Byte values are compared, so three rising steps in a row, as in "1234" or "abcd",
            // throw -1509, while "123" passes.
            if(pwd[i] == pwd[i + 1] - 1) {
                ++ascCount;
                if(ascCount == 3) {
                    throw new KSException(-1509);
                }
            }
            else {
                if(ascCount > 0) {
                    ascCount = 0;
                }
            }

            ++i;
        }

        // descending sequences
        i = 0;
        while(true) {
            if(i >= pwd.length - 1) {
                // Reaching the end here means every check passed.
                return true;
            }

            // Mirror of the rising check: "4321" throws the same -1509.
            if(pwd[i] == pwd[i + 1] + 1) {
                ++descCount;
                if(descCount == 3) {
                    throw new KSException(-1509);
                }
            }
            else {
                if(descCount > 0) {
                    descCount = 0;
                }
            }

            ++i;
        }
	}
	
	/**
	 * Strips a /signCert.der or /signPri.key name to get a directory, testing the certificate name
	 * first. It returns that directory plus /signPri.key when that file exists and the contains
	 * test holds; otherwise the result comes from the second branch or stays null.
	 */
	public static String makeKeyFilePath(String path) {
        File keyFile;
        if(path.contains("/signCert.der")) {
            path = path.replace("/signCert.der", "");
        }
        else if(path.contains("/signPri.key")) {
            path = path.replace("/signPri.key", "");
        }

        String result = null;
        keyFile = new File(path + "/signPri.key");
        if(keyFile.exists() && path.contains("")) {
            result = path + "/signPri.key";
        }
        else if(path.contains("")) {
            result = path;
            if(result.contains("")) {
                result = result.replace("", "");
            }
        }
        return result;
	}
	
	public static String makeSignCertFilePath(String path) {
        File certFile;
        if(path.contains("/signCert.der")) {
            path = path.replace("/signCert.der", "");
        }
        else if(path.contains("/signPri.key")) {
            path = path.replace("/signPri.key", "");
        }

        String result = null;
        certFile = new File(path + "/signCert.der");
        if(certFile.exists() && path.contains("")) {
            result = path + "/signCert.der";
        }
        else if(path.contains("")) {
        	result = path;
            if(result.contains("")) {
                result = result.replace("", "");
            }
        }
        // Unlike makeKeyFilePath, this never returns null: it falls back to the stripped
        // directory.
        if(result == null) {
            result = path;
        }

        return result;
	}
	
	public static byte[] readFile(String path) throws IOException {
        if(path == null || path.length() == 0) {
            throw new IOException("invalid path");
        }

        File file = new File(path);
        if(!file.exists()) {
            throw new IOException("no exist keyfile");
        }

        // The file length is cast to int, and an empty file yields null rather than an empty
        // array, so callers must check for it.
        int length = (((int) file.length()));
        if(length == 0) {
            return null;
        }

        byte[] data = new byte[length];
        FileInputStream stream = new FileInputStream(path);
        stream.read(data);
        stream.close();
        return data;
	}
	
	/**
	 * Works in place: the caller's array is first filled with random bytes and ends all zeros.
	 */
	public static void removeBytes(byte[] data) {
        if(data == null) {
            return;
        }

        KSUtil.random.nextBytes(data);
        int i;
        for(i = 0; i < data.length; ++i) {
            data[i] = 0;
        }
	}
	
	public static void saveFile(String path, byte[] data) throws IOException {
        FileOutputStream stream = new FileOutputStream(path);
        stream.write(data);
        stream.close();
	}
	
	public static void saveFile(String path, byte[] data, int offset, int length)
			throws IOException {
        FileOutputStream stream = new FileOutputStream(path);
        stream.write(data, offset, length);
        stream.close();
	}
	
	/**
	 * With append true, data goes to the end of an existing file; with false, the file is
	 * truncated as in saveFile.
	 */
	public static void saveFileAppend(String path, byte[] data, boolean append)
			throws IOException {
        FileOutputStream stream = new FileOutputStream(path, append);
        stream.write(data);
        stream.close();
	}
	
	/**
	 * Values other than the two TYPE_LANGUAGE constants leave the current translator as it is.
	 */
	public static void setLanguage(int language) {
		if (language == TYPE_LANGUAGE_KR) {
			setTranslator(KSTranslator.KOREAN);
		}
		if (language == TYPE_LANGUAGE_US) {
			setTranslator(KSTranslator.ENGLISH);
		}
	}
	
	public static void setTranslator(KSTranslator newTranslator) {
		KSUtil.translator = newTranslator;
	}
	
	/**
	 * XORs each byte with mask, restarting the mask every 16 bytes, so index 16 uses mask[0]
	 * again. The output is a new array of the same length, and applying codec twice returns the
	 * input.
	 */
	public static byte[] codec(byte[] data) {
        int i;
        byte[] mask = new byte[]{};
        byte[] result = new byte[data.length];
        int maskIndex = 0;
        for(i = 0; i < data.length; ++i) {
            if(maskIndex >= 16) {
                maskIndex = 0;
            }

            result[i] = ((byte) (data[i] ^ mask[maskIndex]));
            ++maskIndex;
        }

        return result;
	}
	
	/**
	 * Takes the last plaintext byte as the pad length. If it is outside 1..16, it prints a message
	 * and returns null; otherwise it drops that many bytes, e.g. a final 0x04 removes four. Any
	 * exception also yields null.
	 */
	public static byte[] decryptSeed(byte[] cipher, byte[] key, byte[] ivData) {
        byte[] result = null;
        try {
            byte[] plain = new KSSeed().CBCDecrypt(cipher, key, ivData);
            int padLength = plain[plain.length - 1];
            if(padLength < 1 || padLength > 16) {
            	System.out.println("invalid padding");
            	return result;
            }

            byte[] unpadded = new byte[plain.length - padLength];
            System.arraycopy(plain, 0, unpadded, 0, plain.length - padLength);
            return unpadded;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return result;
	}
	
	/**
	 * Returns the raw decrypted blocks, or null if decryption throws.
	 */
	public static byte[] decryptSeedNoPadding(
				byte[] cipher, byte[] key, byte[] iv) {
        byte[] plain = null;
        try {
            plain = new KSSeed().CBCDecrypt(cipher, key, iv);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return plain;
	}
	
	/**
	 * Positive when to is later than from under getTimeNum's day count.
	 */
	public static int diffTime(byte[] from, byte[] to) {
        return KSUtil.getTimeNum(to) - KSUtil.getTimeNum(from);
	}
	
	public static byte[] encryptSeed(byte[] plain, byte[] key, byte[] iv) {
        byte[] enc = null;
        // Always adds 1 to 16 bytes, each equal to the count: 5 bytes gain eleven 0x0b bytes to
        // fill 16, and 16 bytes gain a whole block of 0x10 to make 32. A KSException yields null.
        int padLength = 16 - plain.length % 16;
        byte[] padded = new byte[plain.length + padLength];
        System.arraycopy(plain, 0, padded, 0, plain.length);

        int i;
        for(i = 0; i < padLength; ++i) {
            padded[plain.length + i] = ((byte) padLength);
        }

        try {
            enc = new KSSeed().CBCEncrypt(padded, key, iv);
        }
        catch(KSException e) {
            e.printStackTrace();
        }

        return enc;
	}
	
	public static byte[] encryptSeedNoPadding(byte[] plain, byte[] key, byte[] iv) {
        byte[] enc;
        // Input must already be a multiple of 16 bytes. Otherwise it prints a message and returns
        // null, as it also does on KSException.
        if(plain.length % 16 != 0) {
        	System.out.println("invalid block size!!!!");
            return null;
        }
        
        try {
        	enc = new KSSeed().CBCEncrypt(plain, key, iv);
        }
        catch(KSException e) {
            e.printStackTrace();
            return null;
        }
        
        return enc;
	}
	
	private static boolean isDigit(byte b) {
		// ['0', '9']
		return ('0' <= b && b <= '9');
	}
	
	private static boolean isLetter(byte b) {
		// ['a', 'z']=['A', 'Z']
		return (('a' <= b && b <= 'z') || ('A' <= b && b <= 'Z'));
	}
	
	private static boolean isSymbol(byte b) {
		// [' ', '/']=[0x20, 0x2f], [':', '@']=[0x3a, 0x40], 
		// ['[', '`']=[0x5b, 0x60], ['{', '~']=[0x7b, 0x7e]
		return (0x20 <= b && b <= 0x2f) || (0x3a <= b && b <= 0x40) ||  
			   (0x5b <= b && b <= 0x60) ||  (0x7b <= b && b <= 0x7e);
	}
	
	/**
	 * Returns null if KeyDeriver throws KSException; getPasswdFromTranskeyEncData uses the result
	 * as its IV.
	 */
	private static byte[] deriveKey(byte[] secret) {
        byte[] derived = null;
        byte[] salt = new byte[]{};
        KeyDeriver keyDeriver = new KeyDeriver();
        try {
            derived = keyDeriver.deriveKey(secret, salt, 0x400, 16);
        } catch (KSException e) {
        	e.printStackTrace();
        }
        
        return derived;
	}
	
}
