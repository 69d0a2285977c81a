/*
 * Logs testuser in on a given XSession the way LoginForm does. It fills an XPassport with the user
 * id, the login and certificate passwords and the certificate from certDir, then calls doLogin and
 * only afterwards setServerAddress with the trade port.
 */
package semaphore.stocktrade.shinhan;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.selvetra.ks.KSCertificate;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Starts testuser's login on a session, as LoginForm does (XPassport is package-private). */
public class TestLogin {
	/**
	 * certDir must hold signCert.der. The outcome is not awaited here, so callers wait for the
	 * session's own messages.
	 */
	public static void start(XSession session, File certDir, int tradePort) throws Exception {
		XPassport p = new XPassport();
		Context ctx = RuntimeEnvironment.getApplication();
		p.setUserId(ctx, "testuser", (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE), "");
		p.setUserPassword("test1234", "");
		p.setCertPassword("Cert1234!", "");
		p.setUserCert(new KSCertificate(Files.readAllBytes(new File(certDir, "signCert.der").toPath()), certDir.getPath()));
		session.doLogin(p);
		session.setServerAddress("127.0.0.1", tradePort, "testuser");
	}
}
