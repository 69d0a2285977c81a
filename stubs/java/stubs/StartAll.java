/*
 * Starts every loopback stand-in for the outside hosts (README): the sise server (19100), the
 * trade server (19200), the service web server (19300, handing out the trade server's address)
 * and the certificate relay (19400), all over one data folder (default stubs/data). When the
 * test user's certificate (certs/testuser) is missing there, it is made first with
 * stubs.certs.MakeTestCert (DN TEST_DN, password TEST_CERT_PASSWORD).
 */
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.certs.MakeTestCert;
import stubs.relay.RelayServer;
import stubs.sise.SiseServer;
import stubs.trade.TradeServer;
import stubs.web.WebServer;

public class StartAll {
	public static final String TEST_DN = "CN=testuser,OU=HTS,O=Test,C=KR";
	public static final String TEST_CERT_PASSWORD = "cert1234!";

	/** Makes dataDir/certs/testuser (signCert.der, signPri.key) unless it is there. */
	public static File testUserCert(File dataDir) throws Exception {
		File dir = new File(dataDir, "certs/testuser");
		if (!new File(dir, "signCert.der").exists()) {
			File made = MakeTestCert.make(new File(dataDir, "certs/.made"), TEST_DN, TEST_CERT_PASSWORD, 365);
			dir.mkdirs();
			for (File f : made.listFiles())
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return dir;
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/data");
		testUserCert(data);
		SiseServer sise = SiseServer.start(SiseServer.DEFAULT_PORT, data);
		TradeServer trade = TradeServer.start(19200, data);
		System.setProperty("stubs.web.tradeServer", "127.0.0.1:" + trade.getPort());
		WebServer web = WebServer.start(WebServer.DEFAULT_PORT, data);
		RelayServer relay = RelayServer.start(RelayServer.DEFAULT_PORT, data);
		System.out.println("sise 127.0.0.1:" + sise.getPort() + ", trade 127.0.0.1:" + trade.getPort() + ", web http://127.0.0.1:"
				+ web.getPort() + ", relay 127.0.0.1:" + relay.getPort() + " (data " + data + "; Ctrl-C stops)");
		Thread.currentThread().join();
	}
}
