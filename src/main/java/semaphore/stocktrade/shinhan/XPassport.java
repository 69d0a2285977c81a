/*
 * Carries one user's login identity: the user ID, plain and pre-encoded passwords for login and
 * for the certificate, the selected certificate, and a padded device identifier. Signing goes
 * through the certificate library with the stored certificate path and password, using a reusable
 * buffer. saveLoginState and saveBySaveInstanceState write the passwords encrypted with a key
 * loaded on first use through TradeApp.getTK, and decrypt reverses that encryption. setUserCert
 * must run before any method that reads the certificate, since those methods dereference cert
 * directly.
 */
package semaphore.stocktrade.shinhan;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSKoscom;
import com.selvetra.ks.KSUtil;

import java.io.IOException;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.TradePassport;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.ZCrypto;

class XPassport implements TradePassport
{
	/**
	 * phoneNo holds the session device ID set in setUserId, not the line number; the line number
	 * feeds only phoneFullNo.
	 */
	private String userId, phoneNo;
	public String phoneFullNo;
	private String userPasswd, certPasswd;
	private String userPasswd_enc, certPasswd_enc;
	private String serialNumber;
	KSCertificate cert;
	/**
	 * Empty until the key is first needed; setCK loads it.
	 */
	private String ck = "";

	/**
	 * Reused by every signing call. The library returns the signature length and only that prefix
	 * is copied out, so a returned array doesn't change on the next sign.
	 */
	private byte[] signBuffer = new byte[8192];

	XPassport()
	{

	}

	@Override
	public byte[] getPublicKey()
	{
		// Reads signCert.der from the certificate's directory. A read failure is logged and yields
		// null.
		try {
			return KSKoscom.getPubKey(KSUtil.readFile(cert.getPath() + "/signCert.der"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setUserPassword(String userPasswd, String userPasswd_enc)
	{
		this.userPasswd = userPasswd;
		this.userPasswd_enc = userPasswd_enc;
	}

	public void setUserCert(KSCertificate cert)
	{
		this.cert = cert;
	}

	public KSCertificate getUserCert()
	{
		return this.cert;
	}

	public void setCertPassword(String certPasswd, String certPasswd_enc)
	{
		this.certPasswd = certPasswd;
		this.certPasswd_enc = certPasswd_enc;
	}

	@Override
	public int getidType() {
		return 0;
	}


	@Override
	public byte[] performCertSign(byte[] data, boolean bPkcs1) {
		KSCertificate cert;
		int result;

		cert = getUserCert();

		// bPkcs1 picks the brief signing call, otherwise the full one. Both write into signBuffer
		// and return the used length, or a negative error code.
		if( bPkcs1 )
			result = KSKoscom.koscomBriefSign(signBuffer, data, cert.getPath(), certPasswd);
		else
			result = KSKoscom.koscomSign(signBuffer, data, cert.getPath(), certPasswd);

		if (result < 0)
		{
			Log.e("trade","KoscomSign Error=" + result);
			return null;
		}

		byte[] signData = new byte[result];
		System.arraycopy(signBuffer, 0, signData, 0, result);

		return signData;
	}

	public int getCertLevel()
	{
		// The check ignores case: "sha256rsa" or "SHA256RSA" gives level 2, and any other
		// algorithm gives level 1.
		String sigAlgorithm = getUserCert().getSignatureAlgorithm();
		sigAlgorithm = sigAlgorithm.toUpperCase();

		if(sigAlgorithm.equals("SHA256RSA"))
		{
			return 2;
		}
		else
		{
			return 1;
		}
	}

	public String getPassword()
	{
		return certPasswd;
	}

	public String getSerialNumberHex()
	{
		return cert.getSerialNumberHex();
	}


	public void saveLoginState()
	{
		SharedPreferences.Editor edit = TradeApp.getSharedPreferences().edit();

		// The user ID and device ID are stored as plain text. Each password is encrypted, and a
		// null or empty one is stored as an empty string.
		edit.putString("userId", userId);
		edit.putString("userPassword", encrypt(userPasswd));
		edit.putString("userPasswordEnc", encrypt(userPasswd_enc));
		edit.putString("phoneNo", phoneNo);

		// Certificate fields are saved only once a certificate has been set.
		if (cert != null)
		{
			edit.putString("certPassword", encrypt(certPasswd));
			edit.putString("certPasswordEnc", encrypt(certPasswd_enc));
			edit.putString("certSerial", cert.getSerialNumberHex());
		}

		edit.commit();
	}

	public void saveBySaveInstanceState( Bundle outState)
	{
		// Writes the same encrypted fields as saveLoginState, but into the Bundle and without the
		// user ID.
		outState.putString("userPassword", encrypt(userPasswd));
		outState.putString("userPasswordEnc", encrypt(userPasswd_enc));
		outState.putString("phoneNo", getPhoneNo());

		if (cert != null)
		{
			outState.putString("certPassword", encrypt(certPasswd));
			outState.putString("certPasswordEnc", encrypt(certPasswd_enc));
			outState.putString("certSerial", cert.getSerialNumberHex());
		}
	}

	public String getEncodedUserPassword()
	{
		return userPasswd_enc;
	}

	public String getUserId()
	{
		return this.userId;
	}

	public String getUserPassword()
	{
		return userPasswd;
	}

	public String getCertificationIssuerName()
	{
		return cert.getIssuerName();
	}

	public void setUserId(Context context, String userId, TelephonyManager tel, String deviceId)
	{
		this.userId = userId;
		// The phoneNo field takes the session device ID. The local phoneNo below shadows it and
		// only feeds phoneFullNo.
		this.phoneNo = TradeSession.getInstance().deviceID;

		String phoneNo = null;
		try {
			phoneNo = tel.getLine1Number();
		} catch (SecurityException e) {
			// Without the phone permission the number is unknown; the check below decides.
		}
		if (phoneNo == null) phoneNo = "";

		phoneNo = phoneNo.trim();
		// A line number drops a leading +82 and gets a P prefix, so "+821012345678" becomes
		// "P1012345678".
		if (phoneNo.length() > 0)
		{
			phoneNo = (phoneNo.startsWith("+82")) ? phoneNo.substring(3) : phoneNo;
			phoneNo = "P" + phoneNo;
		}
		else
		{
			// Without READ_PHONE_STATE the method returns early and
			// leaves phoneFullNo unchanged.
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return;

			// Next fallback: the Android ID with an R prefix.
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			androidId = androidId != null ? androidId : "";
			if (androidId.trim().length() > 0)
			{
				phoneNo = "R" + androidId.trim();
			}
			else
			{
				String[] ip = TradeSession.getInstance().getClientIP().split("\\.");
				if (ip.length < 4)
				{
					phoneNo = "nodeviceid";
				}
				else
				{
					phoneNo = String.format("%03d%03d%03d%03d", Integer.parseInt(ip[0]), Integer.parseInt(ip[1]),Integer.parseInt(ip[2]),Integer.parseInt(ip[3]));
				}
			}
		}

		// Pads with spaces, then cuts to exactly 15 characters. "P1012345678" gains four trailing
		// spaces, and a longer ID loses its tail.
		this.phoneFullNo =  (phoneNo + "               ").substring(0, 15);
	}

	public String getPhoneNo()
	{
		return phoneNo;
	}

	public String getPhoneFullNo()
	{
		return phoneFullNo;
	}


	private String encrypt(String str)
	{
		// Null or empty input gives an empty string without loading the key.
		if (Util.isEmpty(str)) return "";

		setCK();
		ZCrypto zc = new ZCrypto(ck);
		return zc.encrypt(str);
	}

	private void setCK()
	{
		// Loads the key only while it is still empty, so a successful load happens once per
		// instance.
		if (Util.isEmpty(ck)) ck = TradeApp.getTK("shinhan");
	}

	public String decrypt(String str)
	{
		if (Util.isEmpty(str)) return "";

		setCK();
		ZCrypto zc = new ZCrypto(ck);
		return zc.decrypt(str);
	}
}
