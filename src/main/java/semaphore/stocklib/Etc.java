package semaphore.stocklib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import android.content.Intent;
import android.util.Log;

import semaphore.stocktrade.sise.SiseConnection;

/** HTTP and small helpers shared by the trade module. */
public class Etc {
	public static final SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyyMMdd");

	/**
	 * The service URLs are fixed to `*.example` hosts; the system property stocktrade.serviceUrl
	 * (e.g. http://127.0.0.1:19300) points them at another server. Unset, the URL stays as given.
	 */
	public static String serviceUrl(String url) {
		String base = System.getProperty("stocktrade.serviceUrl");
		if (base == null || url == null)
			return url;
		return url.replaceFirst("^https?://[^/]*\\.example(:\\d+)?", base);
	}

	/** GETs the URL and parses the answer as XML; null on any failure. */
	public static Document readXmlDoc(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(serviceUrl(url)).openConnection();
			try (InputStream in = con.getInputStream()) {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			Log.i("TradeLog", "readXmlDoc " + url + ": " + e);
			return null;
		}
	}

	/** POSTs data's text to the URL (a GET when data is null) and returns the answer's body. */
	public static String uploadHttpData(String url, Object data) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(serviceUrl(url)).openConnection();
		try {
			if (data != null) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(data.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; )
					body.write(buf, 0, n);
				return body.toString("UTF-8");
			}
		} finally {
			con.disconnect();
		}
	}

	public static String BKDRHash(String str) {
		return SiseConnection.BKDRHash(str);
	}

	/** A mail intent; each non-empty address is a recipient. */
	public static Intent createEmailIntent(String to1, String to2, String subject, String body) {
		ArrayList<String> to = new ArrayList<String>();
		for (String a : new String[] { to1, to2 })
			if (a != null && a.trim().length() > 0)
				to.add(a.trim());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[0]));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}
}
