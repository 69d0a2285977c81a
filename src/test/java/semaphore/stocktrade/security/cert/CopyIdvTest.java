/*
 * Copies a certificate into the app through a local RelayServer. CopyIdv shows a number of twelve
 * digits in groups of four. Uploader sends a certificate directory made under the cache dir with
 * that number. After the confirm button the screen finishes, and the certificate appears in the
 * user list. The relay's address reaches the app through the stocktrade.relayAddr system property,
 * which the finally block clears before closing the relay.
 */
package semaphore.stocktrade.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Vector;

import semaphore.stocktrade.shinhan.R;
import stubs.certs.MakeTestCert;
import stubs.relay.RelayServer;
import stubs.relay.Uploader;

@RunWith(RobolectricTestRunner.class)
public class CopyIdvTest {

	interface Check {
		boolean done();
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s, idling the main looper each time so posted work
	 * runs. The final assertion fails on a timeout.
	 */
	static void waitFor(Check check) throws InterruptedException {
		for (int i = 0; i < 200 && !check.done(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(check.done());
	}

	@Test
	public void copyThroughRelayLandsInList() throws Exception {
		File pcDir = MakeTestCert.make(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pc"),
				"cn=홍길순,ou=HTS,ou=증권,o=SignKorea,c=KR", "Tq7!mZ2#pL", 365);
		RelayServer relay = RelayServer.start(0, null);
		// The port the relay actually uses is read back with getPort.
		System.setProperty("stocktrade.relayAddr", "127.0.0.1:" + relay.getPort());
		try {
			CopyIdv screen = Robolectric.buildActivity(CopyIdv.class).setup().get();
			TextView number = screen.findViewById(R.id.randomNumber);
			// 14 characters means 12 digits and 2 hyphens, and appears once the number has
			// arrived.
			waitFor(() -> number.getText().length() == 14);
			assertTrue(number.getText().toString().matches("\\d{4}-\\d{4}-\\d{4}"));
			assertTrue(Uploader.upload("127.0.0.1", relay.getPort(), number.getText().toString(), pcDir).startsWith("OK"));
			// The number must be uploaded before this click, since the screen then fetches and
			// installs the certificate and finishes.
			screen.findViewById(R.id.btnIdv2).performClick();
			waitFor(screen::isFinishing);
			Vector<KSCertificate> certs = KSCertificateLoader.getUserCertificateList(screen);
			assertEquals(1, certs.size());
			// The stored subject comes back with upper-case attribute names although it was made
			// in lower case.
			assertEquals("CN=홍길순,OU=HTS,OU=증권,O=SignKorea,C=KR", certs.get(0).getSubjectDn());
		} finally {
			System.clearProperty("stocktrade.relayAddr");
			relay.close();
		}
	}
}
