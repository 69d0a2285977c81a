// Stand-in for the PC-side program that exports a certificate to the relay under a number.
package stubs.relay;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** Usage: Uploader [host:]port number certDir  (the number as shown, dashes allowed). */
public class Uploader {
	static final String[] FILES = { "signCert.der", "signPri.key", "kmCert.der", "kmPri.key" };

	/** Sends certDir's certificate and key (and KM pair when present); returns the relay's answer line. */
	public static String upload(String host, int port, String number, File certDir) throws IOException {
		StringBuilder line = new StringBuilder("UPLOAD ").append(number.replace("-", ""));
		boolean km = new File(certDir, FILES[2]).exists() && new File(certDir, FILES[3]).exists();
		for (int i = 0; i < (km ? 4 : 2); i++) {
			line.append(' ').append(Base64.getEncoder().encodeToString(Files.readAllBytes(new File(certDir, FILES[i]).toPath())));
		}
		try (Socket s = new Socket(host, port)) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(line.append('\n').toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: Uploader [host:]port number certDir");
			System.exit(2);
		}
		int colon = args[0].lastIndexOf(':');
		String answer = upload(colon < 0 ? "127.0.0.1" : args[0].substring(0, colon),
				Integer.parseInt(args[0].substring(colon + 1)), args[1], new File(args[2]));
		System.out.println(answer);
		System.exit(answer != null && answer.startsWith("OK") ? 0 : 1);
	}
}
