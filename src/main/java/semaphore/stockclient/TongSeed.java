package semaphore.stockclient;

import semaphore.stocktrade.util.ZCrypto;

/** Encrypts the ids that Globals passes on to the stock-client app. */
public class TongSeed {
	private static final ZCrypto cipher = new ZCrypto("semaphore.stockclient");

	public static String Enc(String s) {
		return cipher.encrypt(s);
	}
}
