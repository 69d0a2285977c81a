/*
 * Application object for this trading module, built on TradeApp. The constructor reads the
 * testMode field and sets DEBUG_DUMP, isStageServerMode and test login values from it; with
 * publish, dumps are off, the live server is used and testUserID is null. initAppInfo reads the
 * launch intent, fetches an XML document from tradeServerInfoUrl, takes host:port from its
 * tradeserver element and passes them to XSession. Static fields such as isStageServerMode and
 * finishedStockClient are shared with other classes.
 */
package semaphore.stocktrade.shinhan;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.w3c.dom.Document;

import semaphore.stocklib.Etc;
import semaphore.stocktrade.TradeApp;

public class XApp extends TradeApp
{
	public static  boolean isStageServerMode = true;
	public static final String agentCodeName = "shinhan";
	public static final String agentName = "신한금융투자";

	public static boolean finishedStockClient = false;

	/**
	 * Chooses the constructor branch; only testRealServer and the two stage modes fill in test
	 * credentials.
	 */
	TestMode testMode = TestMode.publish;

	public enum TestMode
	{
		publish,			// 실서버 출시모드
		testPublish,		// 실서버 개발자 테스트 모드
		testRealServer,		// 실서버 개발자 테스트 모드, 투자자가 로그인 하는 모드
		testStageServer,		// 검증서버 개발자 테스트 모드
		testStageServer2	// 검증서버 개발자 테스트 모드, 투자자가 로그인 하는 모드
	}

	public static String testUserID;
	public static String testUserPass;
	public static String testAccPass;
	public static String testCertPass;
	public static String testUserDN;

	public static boolean checkAVFirst = true;

	public XApp()
	{
		getInstance().DEBUG = false;
		switch(testMode)
		{
			case publish:
			{
				getInstance().DEBUG_DUMP 	= false;
				XApp.isStageServerMode 	= false;

				testUserID			= null;
				break;
			}

			case testPublish:
			{
				getInstance().DEBUG_DUMP 	= true;
				XApp.isStageServerMode 	= false;

				testUserID			= null;
				break;
			}

			case testRealServer:
			{
				getInstance().DEBUG_DUMP 	= true;
				XApp.isStageServerMode 	= false;

				testUserID    		= "testuser1";
				testUserPass  		= "USER_PASSWORD";
				testAccPass   		= "ACCOUNT_PASSWORD";
				testCertPass  		= "CERT_PASSWORD";
				testUserDN    		= "cn=홍길동-1234567,ou=HTS,ou=SK,ou=증권,o=SignKorea,c=KR";
				break;
			}

			case testStageServer:
			{
				getInstance().DEBUG_DUMP 	= true;
				XApp.isStageServerMode 	= true;

				testUserID    		= "testuser2";
				testUserPass  		= "STAGE_PASSWORD";
				testAccPass   		= "STAGE_PASSWORD";
				testCertPass  		= "CERT_PASSWORD";
				testUserDN    		= "cn=홍길순,ou=HTS,ou=키움닷컴,ou=증권,o=SignKorea,c=KR";
				break;
			}

			case testStageServer2:
			{
				getInstance().DEBUG_DUMP 	= true;
				XApp.isStageServerMode 	= true;

				testUserID    		= "testuser1";
				testUserPass  		= "USER_PASSWORD";
				testAccPass   		= "ACCOUNT_PASSWORD";
				testCertPass  		= "CERT_PASSWORD";
				testUserDN    		= "cn=홍길동-1234567,ou=HTS,ou=SK,ou=증권,o=SignKorea,c=KR";
				break;
			}
		}
	}

	@Override
	public Class getLoginActivity()
	{
		return LoginForm.class;
	}

	@Override
	public boolean initAppInfo(Activity acty) {
		Intent parent = acty.getIntent();

		// The launch intent is captured before the superclass setup runs.
		super.initAppInfo(acty);

		String userId       	= parent.getStringExtra("userId");
		Log.d("lcw","initAppInfo:serverip="+XSession.getInstance().getServerIP());

		// This local value shadows the static field, which is updated only later, after the
		// phone-id early return.
		boolean isStageServerMode  	= parent.getBooleanExtra("isStageServerMode", false);
		String tradeServerInfoUrl  	= parent.getStringExtra("tradeServerInfoUrl");

		if(tradeServerInfoUrl == null) {
			Log.d("lcw","tradeServerInfoUrl is null");
			return false;
		}

		Log.i("lcw", "isStageServerMode=" + isStageServerMode + ", tradeServerInfoUrl=" + tradeServerInfoUrl);

		String site = "shinhan";
		// The query ends in "type=", with "dev" added only in stage mode, so the live type is an
		// empty value.
		String url = tradeServerInfoUrl+"?site="+site+"&type=";
		if(isStageServerMode) {
			Log.d("lcw","isStageServerMode;");
			url+="dev";
		}

		// A phone id that is already set returns true without a fetch, and the static stage flag
		// keeps its old value.
		if(XSession.getInstance().getPhoneId().length()>0) {
			Log.d("lcw","phoneId already setted="+XSession.getInstance().getPhoneId());
			return true;
		}
		TradeApp.showNotify("거래 서버 정보를 얻고 있습니다.");
		XApp.isStageServerMode = isStageServerMode;
		Document doc =Etc.readXmlDoc(url);
		Log.d("lcw","tradeServerInfoUrl = "+url);
		if(doc == null)
			return false;
		// Reads the text of the first tradeserver element, e.g.
		// <tradeserver>host:9000</tradeserver>.
		String tradeServer = doc.getElementsByTagName("tradeserver").item(0).getChildNodes().item(0).getNodeValue();
		Log.d("lcw","new tradeServer="+tradeServer);

		parent.getStringExtra("proxyAddr");
		parent.getIntExtra("proxyPort", -1);

		// E.g. "host:9000" gives address "host" and port 9000; a value with no colon makes
		// hostAndPort[1] throw.
		String hostAndPort[] = tradeServer.split(":");
		String tradeAddr  	= hostAndPort[0];
		int tradePort     	= Integer.parseInt(hostAndPort[1]);


		// The address is set only when a userId extra was given and the port is positive, yet the
		// method returns true either way.
		if (tradeAddr != null && tradePort > 0 && userId != null)
			XSession.getInstance().setServerAddress(tradeAddr, tradePort, userId);

		return true;
	}
}
