/*
 * Stands in for the broker's trade server: loopback TCP speaking the "SEMA" frames and TR packets
 * that XSession writes. Users, accounts, holdings and credit holdings come from plain files in the
 * data folder (users.csv, accounts.csv, holdings.csv, credit.csv; names and prices from stocks.csv;
 * each user's certificate from the store folder users.csv names, made there at start if missing);
 * orders, executions and reservations live in memory. KSClient is the key agreement's other end.
 */
package stubs.trade;

import com.selvetra.ks.KSClient;

import stubs.certs.MakeTestCert;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TradeServer {
	static final Charset KR = Charset.forName("EUC-KR");

	static class User { String id, pw; X509Certificate cert; boolean joined; }
	static class Account { String no, product, user, pw, alias; long cash, held; Map<String, Lot> stock = new LinkedHashMap<>(); List<Lot> credit = new ArrayList<>(); }
	/** A holding; type 0 cash, 1 유통융자, 3 자기융자 (credit lots carry loan and loan date). */
	static class Lot { String code, date = ""; int type, qty, selling; long avg, loan; }
	static class Order { String acc, code, date = "", time, fillTime = ""; int no, orgNo, side, qty, open, filled, price, fillPrice, ptype, credit; long hold; Lot lot; }
	static class Resv { String acc, code, product, date, time; int no, side, qty, price, ptype; }
	static class Stock { String name; int price; }

	private final ServerSocket server;
	private final List<Conn> conns = new ArrayList<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Stock> stocks = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final List<Resv> resvs = new ArrayList<>();
	private int orderSeq = 1000, resvSeq = 0;

	public static TradeServer start(int port, File dataDir) throws IOException {
		TradeServer t = new TradeServer(port, dataDir);
		Thread th = new Thread(t::accept, "TradeServer");
		th.setDaemon(true);
		th.start();
		return t;
	}

	public static void main(String[] args) throws Exception {
		TradeServer t = start(args.length > 0 ? Integer.parseInt(args[0]) : 19200, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("TradeServer on 127.0.0.1:" + t.getPort());
		Thread.currentThread().join();
	}

	private TradeServer(int port, File dir) throws IOException {
		for (String[] r : csv(dir, "stocks.csv", -1)) {
			Stock s = new Stock();
			s.name = r[1];
			s.price = Integer.parseInt(r[3]);
			stocks.put(r[0], s);
		}
		for (String[] r : csv(dir, "users.csv", 6)) {
			User u = new User();
			u.id = r[0];
			u.pw = r[1];
			u.joined = r[2].equals("Y");
			u.cert = loadCert(new File(dir, r[4]), r[5], r[3]);
			users.put(u.id, u);
		}
		for (String[] r : csv(dir, "accounts.csv", -1)) {
			Account a = new Account();
			a.no = r[0];
			a.product = r[1];
			a.user = r[2];
			a.pw = r[3];
			a.alias = r[4];
			a.cash = Long.parseLong(r[5]);
			accounts.put(a.no, a);
		}
		for (String[] r : csv(dir, "holdings.csv", -1))
			accounts.get(r[0]).stock.put(r[1], lot(r[1], 0, Integer.parseInt(r[2]), Long.parseLong(r[3]), 0, ""));
		for (String[] r : csv(dir, "credit.csv", -1))
			accounts.get(r[0]).credit.add(lot(r[1], Integer.parseInt(r[2]), Integer.parseInt(r[3]), Long.parseLong(r[4]), Long.parseLong(r[5]), r[6]));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	private static List<String[]> csv(File dir, String name, int limit) throws IOException {
		List<String[]> rows = new ArrayList<>();
		List<String> lines = Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
		for (String l : lines.subList(1, lines.size()))
			if (!l.trim().isEmpty())
				rows.add(l.trim().split(",", limit));
		return rows;
	}

	/** The certificate in the user's store folder; made there by MakeTestCert when the folder has none. */
	private static X509Certificate loadCert(File store, String dn, String certPassword) throws IOException {
		File[] dirs = store.listFiles(d -> new File(d, "signCert.der").exists());
		try {
			File dir = dirs != null && dirs.length > 0 ? dirs[0] : MakeTestCert.make(store, dn, certPassword, 365);
			try (InputStream in = new FileInputStream(new File(dir, "signCert.der"))) {
				return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Lot lot(String code, int type, int qty, long avg, long loan, String date) {
		Lot l = new Lot();
		l.code = code;
		l.type = type;
		l.qty = qty;
		l.avg = avg;
		l.loan = loan;
		l.date = date;
		return l;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Sends "clos" to every client, then stops. */
	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		synchronized (conns) {
			for (Conn c : conns) {
				try {
					c.frame("clos", new byte[0]);
				} catch (IOException e) {
				}
				try {
					c.s.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Conn c = new Conn(server.accept());
				synchronized (conns) {
					conns.add(c);
				}
				Thread th = new Thread(c, "TradeConn");
				th.setDaemon(true);
				th.start();
			} catch (IOException e) {
			}
		}
	}

	private static String now(String f) {
		return new SimpleDateFormat(f).format(new Date());
	}

	/** Fixed-width field writer: text left-aligned and space-padded in EUC-KR, numbers zero-padded. */
	static class W extends ByteArrayOutputStream {
		W t(String s, int n) {
			byte[] b = s.getBytes(KR);
			write(b, 0, Math.min(b.length, n));
			for (int i = b.length; i < n; i++)
				write(' ');
			return this;
		}

		W d(long v, int n) {
			return t(String.format("%0" + n + "d", v), n);
		}

		/** A number in a text column: right-aligned, space-padded. */
		W n(long v, int n) {
			return t(String.format("%" + n + "d", v), n);
		}
	}

	/** Fixed-width field reader. */
	static class F {
		final byte[] b;
		int p;

		F(byte[] b) {
			this.b = b;
		}

		String s(int n) {
			String r = new String(b, Math.min(p, b.length), Math.max(0, Math.min(n, b.length - p)), KR).trim();
			p += n;
			return r;
		}

		int i(int n) {
			String s = s(n);
			return s.isEmpty() ? 0 : Integer.parseInt(s);
		}
	}

	class Conn implements Runnable {
		final Socket s;
		final OutputStream out;
		KSClient ks;
		User user;

		Conn(Socket s) throws IOException {
			this.s = s;
			out = s.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				for (;;) {
					byte[] h = new byte[14];
					in.readFully(h);
					String hs = new String(h, StandardCharsets.ISO_8859_1);
					if (!hs.startsWith("SEMA"))
						throw new IOException("bad frame " + hs);
					byte[] rest = new byte[Integer.parseInt(hs.substring(4, 10)) - 14];
					in.readFully(rest);
					String cmd = hs.substring(10, 14);
					if (cmd.equals("open"))
						frame("open", new byte[0]);
					else if (cmd.equals("data"))
						packet(Arrays.copyOfRange(rest, 12, rest.length));
				}
			} catch (Exception e) {
			} finally {
				synchronized (conns) {
					conns.remove(this);
				}
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}

		void frame(String cmd, byte[] body) throws IOException {
			synchronized (out) {
				out.write(("SEMA" + String.format("%06d", 18 + body.length) + cmd + "0000").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
			}
		}

		void reply(String tr, String ret, byte[] body, boolean enc) throws Exception {
			if (enc)
				body = ks.encrypt(body);
			String h = String.format("%05d%-4s%-14s%-16s%-1s%-6s%d%d%-17s%-3s%-20s%d%d%-2s%d%d", 94 + body.length, tr, "",
					user == null ? "" : user.id, " ", now("HHmmss"), 3, 1, " ", "101", "", 1, 1, ret, enc ? 1 : 0, ret.equals("00") ? 0 : 1);
			W w = new W();
			w.write(h.getBytes(StandardCharsets.ISO_8859_1));
			w.write(body);
			frame("data", w.toByteArray());
		}

		void ok(String tr, W body) throws Exception {
			reply(tr, "00", body.toByteArray(), true);
		}

		void fail(String tr, String ret, String code, String msg) throws Exception {
			reply(tr, ret, new W().t("거래서버", 14).t(code, 5).t(msg, msg.getBytes(KR).length).toByteArray(), false);
		}

		void packet(byte[] p) throws Exception {
			String tr = new String(p, 5, 4, StandardCharsets.ISO_8859_1);
			byte[] body = Arrays.copyOfRange(p, 94, p.length);
			if (p[92] == '1')
				body = ks.decrypt(body);
			F f = new F(body);
			if (tr.equals("9000")) {
				ks = new KSClient();
				byte[] mine = ks.keyInit();
				ks.keyFinal(body);
				reply(tr, "00", mine, false);
			} else if (tr.equals("0108")) {
				User u = users.get(f.s(12));
				if (u != null && !u.pw.equals(f.s(128)))
					fail(tr, "99", "01001", "비밀번호가 일치하지 않습니다.");
				else
					ok(tr, new W().t(u == null ? "5" : "0", 1).t(u == null ? "" : u.cert.getSubjectX500Principal().getName(), 200));
			} else if (tr.equals("0111") || tr.equals("0109")) {
				login(tr, f);
			} else if (user == null) {
				fail(tr, "99", "01100", "로그인 후 이용하십시오.");
			} else {
				Account a = accounts.get(f.s(11));
				if (!tr.equals("1131"))
					f.s(2);
				if (a == null || !a.user.equals(user.id) || !a.pw.equals(f.s(128))) {
					fail(tr, "99", "02001", "계좌번호 또는 계좌 비밀번호가 맞지 않습니다.");
					return;
				}
				synchronized (TradeServer.this) {
					account(tr, a, f);
				}
			}
		}

		void login(String tr, F f) throws Exception {
			String id = f.s(12);
			User u = users.get(id);
			boolean pwOk = u != null && u.pw.equals(f.s(128));
			String flag = tr.equals("0109") ? f.s(1) : null;
			if (!pwOk) {
				fail(tr, "99", "01001", "아이디 또는 비밀번호가 일치하지 않습니다.");
			} else if (!verifyCms(u.cert, id.getBytes(StandardCharsets.UTF_8), decode(f.s(4000)))) {
				fail(tr, "99", "01002", "전자서명 검증에 실패하였습니다.");
			} else if (flag != null) {
				u.joined = flag.equals("0");
				reply(tr, "00", new byte[0], false);
			} else if (!u.joined) {
				reply(tr, "98", new W().t("거래서버", 14).t("모바일 서비스 미가입 고객입니다.", 40).toByteArray(), false);
			} else {
				user = u;
				W w = new W();
				List<Account> mine = new ArrayList<>();
				for (Account a : accounts.values())
					if (a.user.equals(id))
						mine.add(a);
				w.t(id, 60).d(mine.size(), 3);
				for (Account a : mine)
					w.t(" ", 1).t(a.no, 11).t(a.product, 2).t(a.alias, 10);
				ok(tr, w);
			}
		}

		void account(String tr, Account a, F f) throws Exception {
			W w = new W();
			switch (tr) {
			case "3340":
				w.t(a.no, 11).t(a.product, 2).d(a.cash, 12).d(a.cash, 12).d(a.cash, 12).d(a.cash - a.held, 12).d(0, 12)
						.d(a.held, 12).d(0, 12).d(a.cash - a.held, 12).d(a.cash - a.held, 12).d(0, 12);
				break;
			case "3341":
				long loans = 0;
				for (Lot l : a.credit)
					loans += l.loan;
				w.t(a.no, 11).t(a.product, 2).d(a.cash, 12).d(a.held, 12).d(0, 12).d(a.cash - a.held, 12).d((a.cash - a.held) * 100 / 40, 12)
						.d(loans, 12).d(0, 12).n(0, 12).n(0, 12).d(0, 12).d(a.cash - a.held, 12).n(0, 12).n(0, 12);
				break;
			case "3351":
				w.t(a.no, 11).t(a.product, 2).t("5", 1).t("1", 1).t("1", 1).t("N", 1).t("", 50).d(a.stock.size(), 3);
				for (Lot l : a.stock.values()) {
					int px = stocks.get(l.code).price;
					w.t("A" + l.code, 12).t(stocks.get(l.code).name, 40).n(l.qty, 12).n(l.qty - l.selling, 12).n(l.selling, 12)
							.d(l.avg * l.qty, 12).d(l.avg, 12).d(px, 12).d((long) px * l.qty, 12);
					profit(w, l, px);
				}
				break;
			case "3352":
				w.t(a.no, 11).t(a.product, 2).t("1", 1).t("N", 1).t("", 50).d(a.credit.size(), 3);
				for (Lot l : a.credit) {
					int px = stocks.get(l.code).price;
					w.t("A" + l.code, 12).t(stocks.get(l.code).name, 20).n(l.qty, 12).n(l.qty - l.selling, 12).d(l.type, 1).t("", 1)
							.t(l.type == 3 ? "자기융자" : "유통융자", 20).d(l.avg, 12).d(px, 12).d((long) px * l.qty, 12);
					profit(w, l, px);
					w.n(l.loan, 12).t(l.date, 8).t("", 8).n(0, 12);
				}
				break;
			case "3433":
				f.s(2);
				boolean all = f.s(1).equals("1");
				List<Order> list = new ArrayList<>();
				for (Order o : orders)
					if (o.acc.equals(a.no) && (all || o.open > 0))
						list.add(o);
				w.t(a.no, 11).t(a.product, 2).t(all ? "1" : "2", 1).t("1", 1).t("0", 1).t(now("yyyyMMdd"), 8).t("N", 1).t("", 50).d(list.size(), 3);
				for (Order o : list)
					w.t("A" + o.code, 12).t(stocks.get(o.code).name, 40).n(o.filled, 12).d(o.fillPrice, 12).n(o.open, 12)
							.t((o.credit > 0 ? "신용" : "현금") + (o.side == 2 ? "매수" : "매도"), 10).n(o.qty, 12).d(o.price, 12).n(o.no, 10).n(o.orgNo, 10)
							.t(o.time, 8).t(o.fillTime, 8).t(o.ptype == 3 ? "시장가" : "지정가", 20).d(o.ptype, 2)
							.d(o.side == 2 || o.credit == 0 ? o.credit : (o.credit - 1) * 11, 2).t(o.credit == 0 ? "보통" : "신용", 10).t(o.date, 8);
				break;
			case "1131":
				String print = f.s(8);
				List<Resv> rl = new ArrayList<>();
				for (Resv r : resvs)
					if (r.acc.equals(a.no))
						rl.add(r);
				w.t(a.no, 11).t(print, 8).t("0", 1).t("0", 1).t("N", 1).t("", 50).d(rl.size(), 3);
				for (Resv r : rl)
					w.t("A", 1).t(r.code, 11).t(r.product, 2).t(stocks.get(r.code).name, 20).n(r.qty, 12).n(r.price, 12)
							.t(r.side == 2 ? "매수" : "매도", 10).d(r.ptype, 2).t("", 10).n(r.no, 6).t(r.date, 10).t(r.time, 8)
							.t("", 120).n(r.qty, 12).n(r.price, 12).t("", 10);
				break;
			case "5023": {
				Stock st = stocks.get(f.s(12).substring(1));
				int ptype = f.i(2), price = f.i(8);
				boolean credit = f.i(1) > 0;
				long unit = Math.max(1, ptype == 3 || price <= 0 ? st.price : price);
				long free = a.cash - a.held;
				w.t(a.no, 11).t("00", 2).d(free * 100 / 40 / unit, 11).d(credit ? free * 100 / 40 / unit : free / unit, 11);
				break;
			}
			case "3014":
			case "3044":
				change(tr, a, f);
				return;
			default:
				order(tr, a, f);
				return;
			}
			ok(tr, w);
		}

		void profit(W w, Lot l, int px) {
			long p = ((long) px - l.avg) * l.qty;
			w.t(p > 0 ? "2" : p < 0 ? "5" : "3", 1).d(Math.abs(p), 12).t(l.avg == 0 ? "0" : String.format("%.2f", (px - l.avg) * 100.0 / l.avg), 12);
		}

		/** 3012, 3016 (cash / credit orders) and 3042, 3046 (their reservations). */
		void order(String tr, Account a, F f) throws Exception {
			Order o = new Order();
			o.acc = a.no;
			o.side = f.i(1);
			o.code = f.s(12).substring(1);
			o.qty = f.i(10);
			o.price = f.i(10);
			o.ptype = f.i(2);
			f.s(tr.equals("3042") ? 4 : 2);
			if (tr.equals("3016") || tr.equals("3046")) {
				o.date = f.s(8);
				o.credit = f.i(1);
				f.s(tr.equals("3046") ? 2 : 0);
			}
			String err = stocks.get(o.code) == null ? "종목코드를 확인하십시오." : o.qty <= 0 || o.ptype != 3 && o.price <= 0 ? "주문수량과 가격을 확인하십시오."
					: !verifyBrief(f.s(1024)) ? "전자서명 검증에 실패하였습니다." : null;
			boolean resv = tr.equals("3042") || tr.equals("3046");
			if (err == null && resv) {
				Resv r = new Resv();
				r.acc = a.no;
				r.product = a.product;
				r.code = o.code;
				r.side = o.side;
				r.qty = o.qty;
				r.price = o.price;
				r.ptype = o.ptype;
				r.date = now("yyyy/MM/dd");
				r.time = now("HH:mm:ss");
				r.no = ++resvSeq;
				resvs.add(r);
				o.no = r.no;
			} else if (err == null) {
				err = place(a, o);
			}
			if (err != null) {
				fail(tr, "99", "03001", err);
				return;
			}
			W w = new W().t(a.no, 11).t(a.product, 2).d(o.side, 1).t("A" + o.code, 12).d(o.qty, 14).d(o.price, 14).d(o.ptype, 2).t("0", 1);
			if (!tr.equals("3012") && !tr.equals("3042"))
				w.t(o.date, 8).t("1", 1);
			if (resv)
				w.t("0", 1).t("0", 1).n(o.no, 18).t("예약주문이 접수되었습니다.", 120);
			else
				w.n(o.no, 10).t(o.open == 0 ? "주문이 체결되었습니다." : "주문이 접수되었습니다.", 35).t("", 35).t("", 35);
			ok(tr, w);
		}

		/** 3014 correct (action 3) / cancel (4) an open order; 3044 cancels a reservation. */
		void change(String tr, Account a, F f) throws Exception {
			int action = f.i(1);
			String code = f.s(12).substring(1);
			int qty = f.i(10), price = f.i(10);
			f.s(tr.equals("3044") ? 5 : 3);
			int org = f.i(tr.equals("3044") ? 18 : 10);
			f.s(1);
			if (!verifyBrief(f.s(1024))) {
				fail(tr, "99", "03001", "전자서명 검증에 실패하였습니다.");
				return;
			}
			W w = new W().t(a.no, 11).t(a.product, 2).d(action, 1).t("A" + code, 12).d(qty, 14).d(price, 14).t("", 2).t("0", 1);
			if (tr.equals("3044")) {
				Resv r = null;
				for (Resv x : resvs)
					if (x.no == org && x.acc.equals(a.no))
						r = x;
				if (r == null) {
					fail(tr, "99", "03002", "취소할 예약주문이 없습니다.");
					return;
				}
				resvs.remove(r);
				ok(tr, w.t("0", 1).t("0", 1).n(org, 18).n(org, 18).t("예약주문이 취소되었습니다.", 120));
				return;
			}
			Order o = null;
			for (Order x : orders)
				if (x.no == org && x.acc.equals(a.no) && x.open > 0)
					o = x;
			if (o == null) {
				fail(tr, "99", "03002", "정정/취소할 수 있는 주문이 없습니다.");
				return;
			}
			qty = qty <= 0 || qty > o.open ? o.open : qty;
			long release = o.hold * qty / o.open;
			o.hold -= release;
			a.held -= release;
			o.open -= qty;
			if (o.side == 1)
				o.lot.selling -= qty;
			int no = o.no;
			if (action == 3) {
				Order n = new Order();
				n.acc = a.no;
				n.code = o.code;
				n.side = o.side;
				n.credit = o.credit;
				n.date = o.date;
				n.qty = qty;
				n.price = price;
				n.ptype = o.ptype == 3 && price <= 0 ? 3 : 0;
				n.orgNo = o.no;
				String err = place(a, n);
				if (err != null) {
					o.hold += release;
					a.held += release;
					o.open += qty;
					if (o.side == 1)
						o.lot.selling += qty;
					fail(tr, "99", "03001", err);
					return;
				}
				no = n.no;
			}
			ok(tr, w.t("", 10).n(no, 10).t(action == 3 ? "정정주문이 접수되었습니다." : "취소주문이 접수되었습니다.", 35).t("", 35).t("", 35));
		}

		/** Books an order: a buy holds its cost (40% for credit), a sell its quantity; then it may fill. */
		String place(Account a, Order o) {
			long unit = o.ptype == 3 ? stocks.get(o.code).price : o.price;
			if (o.side == 2) {
				long need = unit * o.qty * (o.credit > 0 ? 40 : 100) / 100;
				if (need > a.cash - a.held)
					return "주문가능금액이 부족합니다.";
				o.hold = need;
				a.held += need;
			} else {
				Lot l = o.credit == 0 ? a.stock.get(o.code) : null;
				for (Lot c : a.credit)
					if (o.credit > 0 && c.code.equals(o.code) && c.type == o.credit - 1 && c.date.equals(o.date))
						l = c;
				if (l == null || l.qty - l.selling < o.qty)
					return "매도가능수량이 부족합니다.";
				l.selling += o.qty;
				o.lot = l;
			}
			o.no = ++orderSeq;
			o.open = o.qty;
			o.time = now("HHmmss");
			orders.add(o);
			int px = stocks.get(o.code).price;
			if (o.ptype == 3 || (o.side == 2 ? o.price >= px : o.price <= px))
				fill(a, o, px);
			return null;
		}

		void fill(Account a, Order o, int px) {
			long value = (long) px * o.open;
			if (o.side == 2) {
				a.held -= o.hold;
				o.hold = 0;
				long loan = o.credit > 0 ? value * 60 / 100 : 0;
				a.cash -= value - loan;
				Lot l = o.credit == 0 ? a.stock.get(o.code) : null;
				for (Lot c : a.credit)
					if (o.credit > 0 && c.code.equals(o.code) && c.type == o.credit && c.date.equals(now("yyyyMMdd")))
						l = c;
				if (l == null) {
					l = lot(o.code, o.credit, 0, 0, 0, o.credit > 0 ? now("yyyyMMdd") : "");
					if (o.credit > 0)
						a.credit.add(l);
					else
						a.stock.put(o.code, l);
				}
				l.avg = (l.avg * l.qty + value) / (l.qty + o.open);
				l.qty += o.open;
				l.loan += loan;
			} else {
				Lot l = o.lot;
				long loan = l.loan * o.open / l.qty;
				l.loan -= loan;
				l.qty -= o.open;
				l.selling -= o.open;
				a.cash += value - loan;
				if (l.qty == 0 && !a.credit.remove(l))
					a.stock.remove(o.code);
			}
			o.filled = o.open;
			o.fillPrice = px;
			o.open = 0;
			o.fillTime = now("HHmmss");
		}

		boolean verifyBrief(String b64) {
			try {
				Signature sig = Signature.getInstance("SHA256withRSA");
				sig.initVerify(user.cert.getPublicKey());
				sig.update(user.id.getBytes(StandardCharsets.UTF_8));
				return sig.verify(Arrays.copyOf(decode(b64), (((RSAPublicKey) user.cert.getPublicKey()).getModulus().bitLength() + 7) / 8));
			} catch (Exception e) {
				return false;
			}
		}
	}

	/** Base64 padded with 'A' to its field: cut at the first '='; the filler's zero bytes stay, so a reader takes the first DER object or the modulus length. */
	static byte[] decode(String b64) {
		int e = b64.indexOf('=');
		return Base64.getDecoder().decode(e < 0 ? b64 : b64.substring(0, e));
	}

	static boolean verifyCms(X509Certificate cert, byte[] data, byte[] der) {
		try {
			ContentInfo ci = ContentInfo.getInstance(new ASN1InputStream(der).readObject());
			CMSSignedData sd = new CMSSignedData(ci);
			if (sd.getSignedContent() == null)
				sd = new CMSSignedData(new CMSProcessableByteArray(data), ci);
			else if (!Arrays.equals((byte[]) sd.getSignedContent().getContent(), data))
				return false;
			SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
			return si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (Exception e) {
			return false;
		}
	}
}
