/*
 * Stands in for the broker's market-data ("sise") server: loopback TCP, little-endian frames
 * (STX 2, cmd, total length, body). Registers phones (cmd 1), streams quotes (51) and order books
 * (61) for subscribed codes from a small market model read from stocks.csv, and stores
 * favourites per page (cmd 36, answered by cmd 70).
 */
package stubs.sise;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import semaphore.stocklib.Crypto;

public class SiseServer {
	public static final int DEFAULT_PORT = 19100;
	static final int TICK_MS = 300;

	static class Stock {
		int code, market, prevClose, price, open, high, low, volume, lastQty;
		boolean halt, etf;
		final int[] askQty = new int[10], bidQty = new int[10];
	}

	class Client implements Runnable {
		final Socket socket;
		final OutputStream out;
		final Set<Integer> sise = ConcurrentHashMap.newKeySet(), hoga = ConcurrentHashMap.newKeySet(),
				extra = ConcurrentHashMap.newKeySet();

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[12];
				for (;;) {
					in.readFully(head);
					ByteBuffer h = le(head);
					int stx = h.getInt(), cmd = h.getInt(), len = h.getInt();
					if (stx != 2 || len < 12)
						throw new IOException("bad frame " + stx + "/" + len);
					byte[] body = new byte[len - 12];
					in.readFully(body);
					commands.add(cmd);
					handle(cmd, body);
				}
			} catch (EOFException e) {
			} catch (IOException e) {
				if (!socket.isClosed())
					System.err.println("sise: client: " + e);
			} finally {
				clients.remove(this);
				close(socket);
			}
		}

		void handle(int cmd, byte[] body) throws IOException {
			ByteBuffer b = le(body);
			int code = body.length >= 4 ? b.getInt(0) : 0;
			switch (cmd) {
			case 1: {
				int n = body[body.length - 1] & 0xff;
				String text = new String(crypto.decrypt(Arrays.copyOfRange(body, body.length - 1 - n, body.length - 1)),
						StandardCharsets.UTF_8);
				String id = text.substring(text.indexOf(' ') + 1);
				phoneIds.add(id);
				System.out.println("sise: registered phone id " + id);
				break;
			}
			case 13: sise.add(code); sendQuote(this, code); break;
			case 15: sise.remove(code); break;
			case 20: hoga.add(code); sendBook(this, code, false); break;
			case 21: hoga.remove(code); break;
			case 23: extra.add(code); sendBook(this, code, true); break;
			case 24: extra.remove(code); break;
			case 36: {
				String list = new String(body, 4, body.length - 4, StandardCharsets.US_ASCII);
				int count = list.isEmpty() ? 0 : list.split("\\|").length;
				boolean ok = code >= 1 && code <= 10;
				if (ok)
					favourites.put(code, list);
				ByteBuffer r = le(new byte[136]);
				r.putInt(36).putInt(ok ? 0 : 1);
				r.put(((ok ? count + " stock(s) added to page " : "no such page ") + code).getBytes(StandardCharsets.UTF_8));
				send(this, 70, r.array());
				break;
			}
			}
		}
	}

	private final ServerSocket server;
	private final Map<Integer, Stock> stocks = new TreeMap<Integer, Stock>();
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();
	private final List<String> phoneIds = new CopyOnWriteArrayList<String>();
	private final List<Integer> commands = new CopyOnWriteArrayList<Integer>();
	private final Map<Integer, String> favourites = new ConcurrentHashMap<Integer, String>();
	private final Crypto crypto = new Crypto("CRYPTO_KEY_PLACEHOLDER");
	private final Random random = new Random();
	private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "sise-ticker");
		t.setDaemon(true);
		return t;
	});

	/** Starts the server on 127.0.0.1 (port 0: a free port), market read from dataDir/stocks.csv. */
	public static SiseServer start(int port, File dataDir) throws IOException {
		return new SiseServer(port, dataDir);
	}

	private SiseServer(int port, File dataDir) throws IOException {
		List<String> lines = Files.readAllLines(new File(dataDir, "stocks.csv").toPath(), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] f = line.split(",");
			if (f.length < 10)
				continue;
			Stock s = new Stock();
			s.code = Integer.parseInt(f[0]);
			s.market = Integer.parseInt(f[2]);
			s.prevClose = s.price = s.open = s.high = s.low = Integer.parseInt(f[3]);
			s.halt = f[4].equals("Y");
			s.etf = f[7].equals("Y");
			refillBook(s);
			stocks.put(s.code, s);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "sise-accept");
		t.setDaemon(true);
		t.start();
		ticker.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Phone ids from the registrations received so far. */
	public List<String> getPhoneIds() {
		return Collections.unmodifiableList(phoneIds);
	}

	/** Commands received so far, in order. */
	public List<Integer> getCommands() {
		return Collections.unmodifiableList(commands);
	}

	public void close() {
		ticker.shutdownNow();
		close(server);
		for (Client c : clients)
			close(c.socket);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Client c = new Client(server.accept());
				clients.add(c);
				Thread t = new Thread(c, "sise-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
			}
		}
	}

	static int tick(int price, boolean etf) {
		if (etf || price < 2000)
			return etf ? 5 : 1;
		return price < 5000 ? 5 : price < 20000 ? 10 : price < 50000 ? 50 : price < 200000 ? 100 : price < 500000 ? 500 : 1000;
	}

	int upper(Stock s) {
		int p = s.prevClose * 13 / 10, t = tick(p, s.etf);
		return p / t * t;
	}

	int lower(Stock s) {
		int p = s.prevClose * 7 / 10, t = tick(p, s.etf);
		return (p + t - 1) / t * t;
	}

	private synchronized void tick() {
		for (Stock s : stocks.values()) {
			if (s.halt)
				continue;
			int step = random.nextInt(3) - 1;
			int p = step > 0 ? s.price + tick(s.price, s.etf) : step < 0 ? s.price - tick(s.price - 1, s.etf) : s.price;
			if (p <= upper(s) && p >= lower(s))
				s.price = p;
			s.lastQty = 1 + random.nextInt(500);
			s.volume += s.lastQty;
			s.high = Math.max(s.high, s.price);
			s.low = Math.min(s.low, s.price);
			refillBook(s);
		}
		for (Client c : clients) {
			for (int code : c.sise)
				sendQuote(c, code);
			for (int code : c.hoga)
				sendBook(c, code, false);
			for (int code : c.extra)
				sendBook(c, code, true);
		}
	}

	private void refillBook(Stock s) {
		for (int i = 0; i < 10; i++) {
			s.askQty[i] = 100 + random.nextInt(5000);
			s.bidQty[i] = 100 + random.nextInt(5000);
		}
	}

	private synchronized void sendQuote(Client c, int code) {
		Stock s = stocks.get(code);
		if (s == null)
			return;
		int[] book = book(s);
		ByteBuffer b = le(new byte[140]);
		int state = s.price == upper(s) ? 1 : s.price == lower(s) ? 5 : s.price > s.prevClose ? 2 : s.price < s.prevClose ? 4 : 3;
		b.putInt(0).putInt(code).putInt(state).putInt(Math.abs(s.price - s.prevClose)).putInt(s.price).putInt(s.open)
				.putInt(s.high).putInt(s.low).putInt(book[0]).putInt(book[1]).putInt(s.volume);
		b.putLong(44, (long) s.volume * s.price);
		b.position(60);
		b.putInt(100_000_000).putInt(s.price).putInt(LocalTime.now().toSecondOfDay()).putInt(sum(s.bidQty))
				.putInt(sum(s.askQty)).putInt(s.lastQty);
		b.put(136, (byte) s.market);
		send(c, 51, b.array());
	}

	/** Best ask and best bid, then ask and bid prices by level (0 outside the daily limits). */
	private int[] book(Stock s) {
		int[] r = new int[22];
		int ask = s.price, bid = s.price - tick(s.price - 1, s.etf);
		for (int i = 0; i < 10; i++) {
			r[2 + 2 * i] = ask <= upper(s) ? ask : 0;
			r[3 + 2 * i] = bid >= lower(s) ? bid : 0;
			ask += tick(ask, s.etf);
			bid -= tick(bid - 1, s.etf);
		}
		r[0] = r[2];
		r[1] = r[3];
		return r;
	}

	private synchronized void sendBook(Client c, int code, boolean afterHours) {
		Stock s = stocks.get(code);
		if (s == null)
			return;
		int[] book = book(s);
		ByteBuffer b = le(new byte[200]);
		b.putInt(0).putInt(code);
		for (int i = 0; i < 10; i++) {
			boolean a = book[2 + 2 * i] > 0, d = book[3 + 2 * i] > 0;
			b.putInt(book[2 + 2 * i]).putInt(book[3 + 2 * i]).putInt(a ? s.askQty[i] : 0).putInt(d ? s.bidQty[i] : 0);
		}
		b.putInt(sum(s.askQty)).putInt(sum(s.bidQty)).putInt(afterHours ? 70 : 0).putInt(0).putInt(upper(s)).putInt(lower(s));
		b.putInt(196, LocalTime.now().toSecondOfDay());
		send(c, 61, b.array());
	}

	private static int sum(int[] a) {
		int n = 0;
		for (int v : a)
			n += v;
		return n;
	}

	private static void send(Client c, int cmd, byte[] body) {
		ByteBuffer f = le(new byte[12 + body.length]);
		f.putInt(2).putInt(cmd).putInt(12 + body.length).put(body);
		try {
			synchronized (c.out) {
				c.out.write(f.array());
				c.out.flush();
			}
		} catch (IOException e) {
			close(c.socket);
		}
	}

	private static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/** java stubs.sise.SiseServer [port [dataDir]] */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		SiseServer s = start(port, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("sise server on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
