/*
 * Stands in for the service web server (the trade-service, stockinfo, policy and other *.example
 * hosts the app names): plain HTTP on loopback. It answers the trade-server lookup with the
 * address in the setting stubs.web.tradeServer (default 127.0.0.1:19200), the notice checks with
 * the texts in notice.properties and the server's clock, the integrity token with a refusal
 * (always), the stock code list and each stock's risk flags from stocks.csv, the public-IP query
 * with the caller's address and the info pages with a plain HTML page; error and trade reports
 * are recorded (getReports, and printed).
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebServer {
	public static final int DEFAULT_PORT = 19300;

	private final HttpServer server;
	private final File dir;
	private final List<String> reports = new CopyOnWriteArrayList<>();

	public static WebServer start(int port, File dataDir) throws IOException {
		return new WebServer(port, dataDir);
	}

	private WebServer(int port, File dataDir) throws IOException {
		dir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", x -> {
			try {
				handle(x);
			} catch (Exception e) {
				reply(x, 500, "text/plain", e.toString());
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	/** The error / trade reports received so far, each as "name?query". */
	public List<String> getReports() {
		return reports;
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
		String query = x.getRequestURI().getRawQuery();
		switch (name) {
		case "tradeserverinfo.aspx":
			xml(x, "<tradeserver>" + System.getProperty("stubs.web.tradeServer", "127.0.0.1:19200") + "</tradeserver>");
			break;
		case "tradenoticecheck.aspx":
			xml(x, notice());
			break;
		case "tradetoken.aspx":
			xml(x, "<Result>FAIL</Result>");
			break;
		case "errnotify.aspx":
		case "tradenotify.aspx":
			reports.add(name + "?" + query);
			System.out.println("web: report " + name + "?" + query);
			xml(x, "<Result>OK</Result>");
			break;
		case "stockcodespecial.aspx":
			StringBuilder list = new StringBuilder();
			for (String[] s : stocks())
				list.append(Integer.parseInt(s[0])).append(',').append(s[0]).append('\n');
			reply(x, 200, "text/plain; charset=UTF-8", list.toString());
			break;
		case "stockcodevent.aspx":
			String code = URLDecoder.decode(query == null ? "" : query.replaceFirst("^.*code=([^&]*).*$", "$1"), "UTF-8");
			for (String[] s : stocks())
				if (code.matches("\\d+") && Integer.parseInt(s[0]) == Integer.parseInt(code)) {
					reply(x, 200, "text/plain; charset=UTF-8", s[3] + "," + s[4] + "," + s[5] + "," + s[6] + "," + s[7] + "," + s[8] + "," + s[9]);
					return;
				}
			reply(x, 404, "text/plain", "no such stock");
			break;
		case "pubipaddress.aspx":
			reply(x, 200, "text/plain", x.getRemoteAddress().getAddress().getHostAddress());
			break;
		default:
			if (name.endsWith(".aspx") || name.endsWith(".htm"))
				reply(x, 200, "text/html; charset=UTF-8", "<html><head><title>" + name + "</title></head><body><h1>" + path + "</h1><p>Stand-in page.</p></body></html>");
			else
				reply(x, 404, "text/plain", "not found");
		}
	}

	/** The old check reads message and ServerTime, the new one MessageItem (only when a title is set). */
	private String notice() throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(new File(dir, "notice.properties").toPath(), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		String doc = "<message>" + esc(p.getProperty("message", "")) + "</message><ServerTime>"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "</ServerTime>";
		if (!p.getProperty("title", "").isEmpty())
			doc += "<MessageItem><Title>" + esc(p.getProperty("title")) + "</Title><Body>" + esc(p.getProperty("body", ""))
					+ "</Body><Popup>" + p.getProperty("popup", "N") + "</Popup><MessageUrl>" + esc(p.getProperty("url", "")) + "</MessageUrl></MessageItem>";
		return "<result>" + doc + "</result>";
	}

	private List<String[]> stocks() throws IOException {
		List<String[]> rows = new ArrayList<>();
		List<String> lines = Files.readAllLines(new File(dir, "stocks.csv").toPath(), StandardCharsets.UTF_8);
		for (String l : lines.subList(1, lines.size()))
			if (!l.trim().isEmpty())
				rows.add(l.trim().split(","));
		return rows;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void xml(HttpExchange x, String body) throws IOException {
		reply(x, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
	}

	private static void reply(HttpExchange x, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		WebServer w = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("web server on 127.0.0.1:" + w.getPort());
		Thread.currentThread().join();
	}
}
