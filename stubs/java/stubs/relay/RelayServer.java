// Stand-in for the certificate relay server that KSICRProtocol (CopyIdv) talks to.
package stubs.relay;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Loopback relay. One line per connection, one answer line "CODE\tMESSAGE[\tfield...]":
 * "IMPORT1" issues a new 12-digit number (SC200); "UPLOAD n f..." holds the Base64 fields
 * (certificate, key[, KM certificate, KM key]) under number n (OK); "IMPORT2 n" hands them over
 * once (SC201, SC203 with the KM pair), PT115 while nothing is uploaded, PT116 for an unknown number.
 */
public class RelayServer {
	public static final int DEFAULT_PORT = 19400;

	private final ServerSocket server;
	private final Map<String, String[]> uploads = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	private RelayServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "relay");
		t.setDaemon(true);
		t.start();
	}

	public static RelayServer start(int port, File dataDir) throws IOException {
		return new RelayServer(port);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				OutputStream out = s.getOutputStream();
				out.write((answer(line == null ? new String[] { "" } : line.split(" ")) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				if (!server.isClosed()) e.printStackTrace();
			}
		}
	}

	synchronized String answer(String[] req) {
		switch (req[0]) {
		case "IMPORT1": {
			String n;
			do {
				n = String.format("%012d", (random.nextLong() & Long.MAX_VALUE) % 1000000000000L);
			} while (uploads.containsKey(n));
			uploads.put(n, null);
			return "SC200\tnumber issued\t" + n;
		}
		case "UPLOAD":
			if (req.length != 4 && req.length != 6) return "PT119\tbad upload";
			if (!uploads.containsKey(req[1])) return "PT116\tunknown number";
			uploads.put(req[1], Arrays.copyOfRange(req, 2, req.length));
			return "OK\tuploaded";
		case "IMPORT2":
			if (req.length < 2 || !uploads.containsKey(req[1])) return "PT116\tunknown number";
			String[] f = uploads.get(req[1]);
			if (f == null) return "PT115\tnot uploaded yet";
			uploads.remove(req[1]);
			return (f.length == 4 ? "SC203" : "SC201") + "\tcertificate sent\t" + String.join("\t", f);
		default:
			return "PT100\tunknown request";
		}
	}

	public static void main(String[] args) throws Exception {
		RelayServer r = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, null);
		System.out.println("relay on 127.0.0.1:" + r.getPort());
		Thread.currentThread().join();
	}
}
