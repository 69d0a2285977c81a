package semaphore.stocktrade.shinhan;

import android.content.Context;
import android.content.Intent;

import com.selvetra.ks.KSCertificateLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.sise.SiseAgent;
import stubs.sise.SiseServer;
import stubs.trade.TradeServer;
import stubs.web.WebServer;

/** The sise, trade and web stand-ins on free loopback ports over a copy of stubs/data, and the parent app's launch intent pointed at them. */
public class StandIns implements AutoCloseable {
	final File data;
	final SiseServer sise;
	final TradeServer trade;
	final WebServer web;

	StandIns(File tmp) throws Exception {
		data = copyData(tmp);
		sise = SiseServer.start(0, data);
		trade = TradeServer.start(0, data);
		System.setProperty("stubs.web.tradeServer", "127.0.0.1:" + trade.getPort());
		web = WebServer.start(0, data);
		System.setProperty("stocktrade.serviceUrl", "http://127.0.0.1:" + web.getPort());
	}

	/** Copies stubs/data into dir, since the stand-ins change their data. */
	public static File copyData(File dir) throws Exception {
		for (File f : new File("stubs/data").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dir;
	}

	/** What the stock-client app sends: its user code, the sise server, the trade-server lookup URL and the stock to open. */
	static Intent launchIntent(Context c, Class<?> cls, int sisePort, int webPort) {
		return new Intent(c, cls).putExtra("userId", "tong0001").putExtra("serverAddr", "127.0.0.1").putExtra("serverPort", sisePort)
				.putExtra("tradeServerInfoUrl", "http://127.0.0.1:" + webPort + "/tradeserverinfo.aspx").putExtra("stockCode", 5930)
				.putExtra("companyName", "삼성전자").putExtra("tabIndex", 0);
	}

	Intent launchIntent(Context c, Class<?> cls) {
		return launchIntent(c, cls, sise.getPort(), web.getPort());
	}

	/** Copies the user's certificate, which the trade stand-in keeps under data/certs/&lt;user&gt;, into the app's certificate store. */
	static void installCert(Context c, File data, String user) throws Exception {
		File dir = new File(KSCertificateLoader.getStoreDir(c), user);
		dir.mkdirs();
		for (File f : new File(data, "certs/" + user).listFiles()[0].listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The session lives as long as the process; a test starts like a fresh process. */
	static void dropSession() throws Exception {
		if (TradeSession.getInstance() != null) {
			TradeSession.getInstance().disconnect();
			SiseAgent.getInstance().disconnect();
		}
		for (Class<?> c : new Class<?>[] { TradeSession.class, SiseAgent.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	public void close() throws Exception {
		web.close();
		trade.close();
		sise.close();
		System.clearProperty("stocktrade.serviceUrl");
	}
}
