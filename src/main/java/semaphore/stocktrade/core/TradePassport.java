package semaphore.stocktrade.core;

/**
 * The logged-in user's credentials as the session uses them.
 */
public interface TradePassport {
    public byte[] performCertSign(byte[] data, boolean pkcs1);
    public String getUserId();
    public String getUserPassword();
    public void saveLoginState();
    public String getPhoneNo();
    public byte[] getPublicKey();
    public int getidType();
}
