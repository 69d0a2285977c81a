/*
 * Fetches a certificate from a relay server in two steps and saves it into the local store.
 * import1 asks for a one-time number and keeps it. import2 sends that number back and receives the
 * certificate, the key and optionally the KM pair, Base64-decoded into the result table. Each
 * request opens its own socket with a 15-second connect and read timeout and reads one
 * tab-separated line. Failures come back as results with code IO000 or IO001 instead of
 * exceptions.
 */
package com.selvetra.icrp;

import android.content.Context;
import android.util.Base64;

import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Client of the certificate relay. One request line per connection ("IMPORT1" or
 * "IMPORT2 <number>"), one answer line "CODE\tMESSAGE[\tfield...]": import1's field is the
 * 12-digit number, import2's are the Base64 certificate and key (plus the KM pair with SC203).
 * The system property stocktrade.relayAddr (host:port) replaces the address given.
 */
public class KSICRProtocol {
	static final int TIMEOUT = 15000;
	static final String[] IMPORT2_KEYS = { "CERT", "KEY", "KMCERT", "KMKEY" };

	private final String host;
	private final int port;
	/**
	 * Set by import1 and sent by import2; it stays empty until import1 gets an answer with a third
	 * field.
	 */
	private String randomNumber = "";

	public KSICRProtocol(String host, int port) {
		String relay = System.getProperty("stocktrade.relayAddr");
		// Splits at the last colon, so the port is what follows it. A port that is not a number
		// throws NumberFormatException.
		if (relay != null && relay.lastIndexOf(':') > 0) {
			host = relay.substring(0, relay.lastIndexOf(':'));
			port = Integer.parseInt(relay.substring(relay.lastIndexOf(':') + 1));
		}
		this.host = host;
		this.port = port;
	}

	public Hashtable<String, Object> import1() {
		String[] answer = request("IMPORT1");
		// Only a third field replaces the number. Otherwise the previous number stays and is still
		// reported.
		if (answer.length > 2) {
			randomNumber = answer[2];
		}
		Hashtable<String, Object> result = result(answer);
		result.put("RANDOMNUMBER", randomNumber);
		return result;
	}

	public Hashtable<String, Object> import2() {
		String[] answer = request("IMPORT2 " + randomNumber);
		Hashtable<String, Object> result = result(answer);
		// Fields from index 2 on map in order to CERT, KEY, KMCERT and KMKEY. Extra fields are
		// ignored, and missing ones leave their keys absent.
		for (int i = 2; i < answer.length && i - 2 < IMPORT2_KEYS.length; i++) {
			result.put(IMPORT2_KEYS[i - 2], Base64.decode(answer[i], Base64.DEFAULT));
		}
		return result;
	}

	public void saveCertAndKey(byte[] cert, byte[] key, Context context) throws IOException {
		saveCertAndKey(cert, key, null, null, context);
	}

	public void saveCertAndKey(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context context) throws IOException {
		KSCertificateManager.save(KSCertificateLoader.getStoreDir(context), cert, key, kmCert, kmKey);
	}

	private static Hashtable<String, Object> result(String[] answer) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		// answer always has at least one element: split returns one element for a line without
		// tabs, and the error arrays have two.
		result.put("CODE", answer[0]);
		result.put("MESSAGE", answer.length > 1 ? answer[1] : "");
		return result;
	}

	private String[] request(String line) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			// Limit -1 keeps empty trailing fields, so "OK\t\t" yields three elements.
			return answer == null ? new String[] { "IO001", "no answer" } : answer.split("\t", -1);
		} catch (IOException e) {
			// Connect, timeout and read errors all become code IO000 with the exception text.
			return new String[] { "IO000", String.valueOf(e) };
		}
	}
}
