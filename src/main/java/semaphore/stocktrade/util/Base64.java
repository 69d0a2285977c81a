/*
 * Encodes len bytes of src, starting at off, through android.util.Base64.
 */
package semaphore.stocktrade.util;

/** Base64 without line breaks. */
public class Base64 {
	public static String encodeBytes(byte[] src, int off, int len) {
		return android.util.Base64.encodeToString(src, off, len, android.util.Base64.NO_WRAP);
	}
}
