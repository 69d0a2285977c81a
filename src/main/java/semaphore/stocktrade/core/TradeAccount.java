/*
 * Holds one trading account: its trimmed number, display number and name, a risk-management type,
 * an extra field, and two password strings. setPassword checks TradeApp.cr once. If a cipher is
 * present, both passwords are stored encrypted and the getters decrypt them on each read.
 * Otherwise they are kept as given.
 */
package semaphore.stocktrade.core;

import android.util.Log;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.util.Util;

public class TradeAccount
{
	private String accNo;
	private String dispNo;
	private String accName;
	private String rmsType;
	private String extraField = "";

	/**
	 * Records which mode setPassword chose, so the getters know whether the stored values must be
	 * decrypted.
	 */
	private boolean isSecPW = false;
	private String encryptedPassword, plainPassword;

	public TradeAccount(String accNo, String accName, String dispNo)
	{
		// trim() is called on each argument, so accNo, accName and dispNo must be non-null or
		// construction throws a NullPointerException.
		this.accNo = accNo.trim();
		this.accName = accName.trim();
		this.dispNo = dispNo.trim();
		this.rmsType = "";
	}

	public TradeAccount(String accNo, String accName, String dispNo, String rmsType) {
		this.accNo = accNo.trim();
		this.accName = accName.trim();
		this.dispNo = dispNo.trim();
		this.rmsType = rmsType;
	}

	public TradeAccount(String accNo, String accName, String dispNo, String rmsType, String extraField) {
		// Delegates so the same trimming applies; rmsType and extraField are stored untrimmed.
		this(accNo, accName, dispNo, rmsType);
		this.extraField = extraField;
	}

	public void setPassword(String plainPW, String encryptedPW)
	{
		if ( TradeApp.cr == null ) {
			isSecPW = false;
			this.plainPassword = plainPW;
			this.encryptedPassword = encryptedPW;
			Log.e("jdoe", "TradeAccount : isSecPW is false!!!! ");
		}
		else
		{
			isSecPW = true;

			this.plainPassword = encrypt(plainPW);
			this.encryptedPassword = encrypt(encryptedPW);
		}
	}

	// 보안 모드이면 저장된 값을 복호화해서 돌려준다
	public String getEncryptedPassword() {
		if ( !isSecPW )
			return Util.guardNull(this.encryptedPassword);
		return Util.guardNull(decrypt(this.encryptedPassword));
	}

	// 보안 모드이면 저장된 값을 복호화해서 돌려준다
	public String getPlainPassword()
	{
		if ( !isSecPW )
			return Util.guardNull(this.plainPassword);
		return Util.guardNull(decrypt(this.plainPassword));
	}

	@Override
	public String toString()
	{
		// With dispNo "123-45" and accName "Main" the result is "123-45(Main)"; a null or empty
		// name yields just "123-45".
		if(accName == null || accName.length() == 0)
			return dispNo;
		else
			return dispNo + "(" + accName + ")";
	}

	public String getAccountNo()
	{
		return accNo;
	}

	public String getRmsType() {
		return rmsType;
	}

	public String getExtraField() {
		return extraField;
	}

	private static String encrypt(String s)
	{
		// Empty input or a missing cipher yields "" without calling the cipher.
		if (Util.isEmpty(s) || TradeApp.cr==null) {
			return "";
		}

		return TradeApp.cr.encrypt(s);
	}

	private static String decrypt(String s)
	{
		if (Util.isEmpty(s) || TradeApp.cr==null) {
			return "";
		}

		return TradeApp.cr.decrypt(s);
	}
}
