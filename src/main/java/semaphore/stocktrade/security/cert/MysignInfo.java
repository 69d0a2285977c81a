/*
 * Holds shared constants for signing types and server endpoints; CopyIdv builds its KSICRProtocol
 * from relaySvrIP1 and relaySvrPort1.
 */
package semaphore.stocktrade.security.cert;

public interface MysignInfo {

	/**
	 * Three distinct integer codes, one per signing type.
	 */
	public static final int TYPE_KOSCOM_SIGN = 1;
	public static final int TYPE_KOSCOM_SIGN_BRIEF = 2;
	public static final int TYPE_CMS_SIGN = 3;

	public static final String RAIP = "203.0.113.20";
	public static final int RAPort = 19610;
	public static final byte SignMsg = 0x10;
	//인증센터 서버 접속 정보
	public static final String relaySvrIP1 = "203.0.113.10";
	/**
	 * import2Start reuses the connection import1Start opened with this pair, so a change applies
	 * from the next number request.
	 */
	public static final int relaySvrPort1 = 10500;
	public static final String relaySvrIP2 = "203.0.113.10";
	public static final int relaySvrPort2 = 10500;
	public static final String verifySvrIP = "203.0.113.30";
	public static final int verifySvrPort = 9000;
	public static final String crlSvrIP = "192.168.0.16";
	public static final int crlSvrPort = 9500;
	public static final String encSvrIP = "203.0.113.30";
	public static final int encSvrPort = 9000;	
	
}
