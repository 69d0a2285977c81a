package semaphore.stocktrade.shinhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.jaldevex.net.PacketDecoder;
import com.jaldevex.net.PacketEncoder;
import com.selvetra.ks.KSCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

import semaphore.stocktrade.AppHandler;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.OrderArgs;
import semaphore.stocktrade.core.OrderOption;
import semaphore.stocktrade.core.OrderType;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.retrofit.Api_Interface;
import semaphore.stocktrade.ui.SearchResultForm;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.ui.YesookumForm;
import stubs.trade.TradeServer;

/** XSession against the trade stand-in, as the trading screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class XSessionTest {
	/**
	 * These are the what codes the app handler receives. Alerts carry a String[] with the server
	 * text at index 1, notices carry a String, and START_TRADING marks a finished login.
	 */
	private static final int ALERT = 0, NOTIFY = 1, START_TRADING = 3;
	private final LinkedBlockingQueue<Message> ui = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<Message> results = new LinkedBlockingQueue<>();
	/**
	 * Overriding sendMessageAtTime catches every send and post before it reaches the looper, so
	 * results are read on the test thread without idling. Message.obtain copies the message, so
	 * the queue does not hold the sender's own object.
	 */
	private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public boolean sendMessageAtTime(Message m, long t) {
			return results.add(Message.obtain(m));
		}
	};
	private TradeServer server;
	private XSession session;
	private File certDir;

	@Before
	public void setUp() throws Exception {
		TradeApp.swi = 10;
		TradeApp.as = TradeApp.re = "passed";
		File data = StandIns.copyData(Files.createTempDirectory("trade").toFile());
		server = TradeServer.start(0, data);
		// The first entry under certs/testuser is the certificate directory that holds
		// signCert.der.
		certDir = new File(data, "certs/testuser").listFiles()[0];
		// The handler is set before the session is created, so every UI message the session posts
		// lands in ui.
		TradeApp.setAppHandler(new AppHandler(null) {
			@Override
			public boolean sendMessageAtTime(Message m, long t) {
				return ui.add(Message.obtain(m));
			}
		});
		session = new XSession();
	}

	@After
	public void tearDown() {
		// Runs after every test, including ones that never logged in or whose connection was
		// already dropped.
		session.doLogout(false);
		server.close();
	}

	/**
	 * Mirrors LoginForm: the passport gets the user id, both passwords and the certificate, and
	 * setServerAddress follows doLogin. The outcome arrives only as messages on ui.
	 */
	private void login(String password) throws Exception {
		XPassport p = new XPassport();
		Context ctx = RuntimeEnvironment.getApplication();
		p.setUserId(ctx, "testuser", (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE), "");
		p.setUserPassword(password, "");
		p.setCertPassword("Cert1234!", "");
		p.setUserCert(new KSCertificate(Files.readAllBytes(new File(certDir, "signCert.der").toPath()), certDir.getPath()));
		session.doLogin(p);
		session.setServerAddress("127.0.0.1", server.getPort(), "phone");
	}

	/**
	 * Logs in with the right password and blocks until START_TRADING. It then gives the selected
	 * account the password 0000, so later queries and orders on that account carry one.
	 */
	private TradeAccount loggedIn() throws Exception {
		login("test1234");
		await(ui, START_TRADING);
		TradeAccount acc = session.getSelectedAccount();
		acc.setPassword("0000", "");
		return acc;
	}

	/**
	 * Waits up to 20 seconds for each message, drops messages with other what codes, and fails
	 * naming the wanted code if nothing arrives in time. Dropped messages are gone for later
	 * waits.
	 */
	private static Message await(LinkedBlockingQueue<Message> q, int what) throws InterruptedException {
		for (;;) {
			Message m = q.poll(20, TimeUnit.SECONDS);
			assertNotNull("no message " + what, m);
			if (m.what == what)
				return m;
		}
	}

	private StockData[] query(XSearchIntent page) throws Exception {
		session.setCurrentSearchIntent(page);
		// A list page's reply arrives with what 1 and a StockData[]; deposit queries below arrive
		// with what 3 and a column map.
		session.sendSearchQuery("", resultHandler);
		return (StockData[]) await(results, 1).obj;
	}

	private long deposit(String column) throws Exception {
		session.setCurrentSearchIntent(XSearchIntent.예수금_page);
		session.sendSearchQuery("", resultHandler);
		// Columns are keyed like "03|예수금" and hold comma-grouped numbers, so "1,234,000" parses as
		// 1234000.
		return Long.parseLong(((HashMap<String, String>) await(results, 3).obj).get(column).replace(",", ""));
	}

	private String order(OrderArgs args, int tab, int handler) throws Exception {
		// ui is cleared first so an earlier notice is not taken as this order's answer.
		ui.clear();
		session.sendOrderRequest(args, XOrderType.getTradeHandlers(tab).get(handler).getOrderType());
		for (;;) {
			String notice = (String) await(ui, NOTIFY).obj;
			// Notices ending in 조회완료 are skipped, and the first other notice is returned; the
			// tests find the order number at its start.
			if (!notice.endsWith("조회완료"))
				return notice;
		}
	}

	private static OrderOption option(String label) {
		for (OrderOption o : XOrderOption.getOptionList())
			if (o.toString().equals(label))
				return o;
		// Fails the test naming any label that is not in the option list.
		throw new AssertionError(label);
	}

	private StockData holding(XSearchIntent page, String code) throws Exception {
		for (StockData d : query(page))
			if (d.getStockNo().equals(code))
				return d;
		// Returns null when the page lists no holding with that code, so the callers then fail on
		// the null.
		return null;
	}

	@Test
	public void loginGivesTheAccountsAndKeepsTheBriefSignature() throws Exception {
		loggedIn();
		assertEquals(2, session.getAccounts().size());
		assertEquals("27012345601", session.getAccounts().get(0).getAccountNo());
		assertTrue(session.DigitalSignature.length() > 300);
	}

	@Test
	public void wrongPasswordShowsTheServerMessageAndLogsOut() throws Exception {
		login("wrong");
		String[] alert = (String[]) await(ui, ALERT).obj;
		assertTrue(alert[1], alert[1].contains("비밀번호"));
		// Logout happens asynchronously, so this polls for up to 5 seconds (100 times 50 ms).
		for (int i = 0; i < 100 && session.isActive(); i++)
			Thread.sleep(50);
		assertFalse(session.isActive());
	}

	@Test
	public void openBuyIsCorrectedToThePriceAndFills() throws Exception {
		TradeAccount acc = loggedIn();
		long cash = deposit("03|예수금");
		String no = order(new OrderArgs(acc, option("지정가"), "005930", "삼성전자", 10, 70000, null), TradeMain.getTabIndex_매수(), 0);
		StockData[] open = query(XSearchIntent.미체결내역_page);
		assertEquals(1, open.length);
		assertTrue(no, no.startsWith(open[0].getOrderNo() + "\r\n"));
		assertEquals(70000, open[0].getOrderPrice());
		// Ten shares at 70,000 hold 700,000, which the withdrawable amount shows while the order
		// is open.
		assertEquals(cash - 700000, deposit("06|인출가능금"));

		TradeMain.selectStockData(open[0]);
		// The correction to 71,500 fills at once: the open list empties, and the deposit drops by
		// 10 × 71,500 = 715,000 from the first reading.
		order(new OrderArgs(acc, open[0], "005930", "삼성전자", 10, 71500, null), TradeMain.getTabIndex_정정(), 0);
		assertEquals(0, query(XSearchIntent.미체결내역_page).length);
		assertEquals(cash - 715000, deposit("03|예수금"));
		assertEquals("110", holding(XSearchIntent.보유잔고_page, "005930").getValue("잔고수량"));
	}

	@Test
	public void cancelReleasesTheHeldCash() throws Exception {
		TradeAccount acc = loggedIn();
		long free = deposit("06|인출가능금");
		order(new OrderArgs(acc, option("지정가"), "000660", "SK하이닉스", 3, 150000, null), TradeMain.getTabIndex_매수(), 0);
		StockData[] open = query(XSearchIntent.미체결내역_page);
		// Three shares at 150,000 hold 450,000 of withdrawable cash. Cancelling through handler 1
		// of the correction tab gives all of it back.
		assertEquals(free - 450000, deposit("06|인출가능금"));
		TradeMain.selectStockData(open[0]);
		order(new OrderArgs(acc, open[0], "000660", "SK하이닉스", 3, 0, null), TradeMain.getTabIndex_정정(), 1);
		assertEquals(0, query(XSearchIntent.미체결내역_page).length);
		assertEquals(free, deposit("06|인출가능금"));
	}

	@Test
	public void sellAtMarketFillsAndCreditHoldingsAreListed() throws Exception {
		TradeAccount acc = loggedIn();
		long cash = deposit("03|예수금");
		order(new OrderArgs(acc, option("시장가"), "000660", "SK하이닉스", 4, 0, null), TradeMain.getTabIndex_매도(), 0);
		assertEquals("6", holding(XSearchIntent.보유잔고_page, "000660").getValue("매도가능"));
		// The market sell of four fills at 178,200 per share, so the deposit rises by 712,800.
		assertEquals(cash + 4 * 178200, deposit("03|예수금"));

		// Account 1 needs its own password, 1111, before its credit holdings can be queried.
		session.setSelectedAccount(1).setPassword("1111", "");
		StockData credit = holding(XSearchIntent.신용보유잔고_page, "005930");
		assertEquals("자기융자", credit.getValue("신용구분명"));
		assertEquals("20", credit.getValue("잔고수량"));
	}

	@Test
	public void reservationIsListedAndCancelled() throws Exception {
		TradeAccount acc = loggedIn();
		String no = order(new OrderArgs(acc, option("지정가(예약)"), "035420", "NAVER", 2, 180000, null), TradeMain.getTabIndex_매수(), 0);
		StockData[] resv = query(XSearchIntent.예약주문_page);
		assertEquals(1, resv.length);
		// A reservation notice puts " )" after the order number, where a normal order's notice has
		// a line break.
		assertTrue(no, no.startsWith(resv[0].getOrderNo() + " )"));
		TradeMain.selectStockData(resv[0]);
		// Handler 2 of the correction tab cancels a reservation.
		order(new OrderArgs(acc, resv[0], "035420", "NAVER", 2, 0, null), TradeMain.getTabIndex_정정(), 2);
		assertEquals(0, query(XSearchIntent.예약주문_page).length);
	}

	@Test
	public void maxQuantityComesFromCashAndPrice() throws Exception {
		loggedIn();
		TradeMain.setSelectedStock("005930", "삼성전자");
		OrderType cashBuy = XOrderType.getTradeHandlers(TradeMain.getTabIndex_매수()).get(0).getOrderType();
		// Asks for the largest quantity of the selected stock at 71,500 for a cash buy; the reply
		// arrives with what 2 and two strings.
		session.calcMaxOrderAmount(71500, option("지정가"), cashBuy, resultHandler);
		String[] max = (String[]) await(results, 2).obj;
		assertEquals("139", max[0]);
		assertEquals("349", max[1]);
	}

	@Test
	public void serverCloseLogsOut() throws Exception {
		loggedIn();
		server.close();
		await(ui, NOTIFY);
		for (int i = 0; i < 100 && session.isLogedin(); i++)
			Thread.sleep(50);
		assertFalse(session.isLogedin());
	}

	@Test
	public void requestFrameAndHeaderMatchWhatXPacketReads() throws Exception {
		loggedIn();
		// The header for TR 0108 with a five-byte body must be exactly HEADER_SIZE bytes long for
		// XPacket to find the body after it. The flag passed as true appears as '1' at offset 92,
		// and XPacket reads a packet size of 99 back.
		byte[] header = session.toTRHeader("0108", 5, true);
		assertEquals(XPacket.HEADER_SIZE, header.length);
		byte[] body = "hello".getBytes();
		XPacket p = new XPacket(session, new PacketDecoder(MyHelper.combine(header, body)));
		assertEquals("0108", p.trCode);
		assertEquals(99, p.packetSize);
		assertEquals('1', (char) header[92]);
		assertEquals("hello", new String(p.MessageData));

		PacketEncoder enc = new PacketEncoder();
		new XSession.TradeRequest("3340", true, body, 0, 0).writeInto(enc);
		// The agent frame is SEMA, a six-digit length that counts the whole frame (31 characters
		// here), the command data, the TR code padded to twelve, then the body.
		assertEquals("SEMA000031data3340        hello", new String(enc.getData()));
	}

	@Test
	public void passportWithoutThePhonePermissionKeepsTheSessionDevice() {
		Context ctx = RuntimeEnvironment.getApplication();
		TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Without the phone permission the passport reads no number and takes the session's device
		// id instead.
		shadowOf(tel).setReadPhoneStatePermission(false);
		XPassport p = new XPassport();
		p.setUserId(ctx, "testuser", tel, "");
		assertEquals(session.deviceID, p.getPhoneNo());
	}

	@Test
	public void searchPagesAreBuiltOnce() {
		XSearchIntent[] pages = XSearchIntent.getSearchItems(TradeApp.getInstance(), SearchResultForm.class, YesookumForm.class);
		// The second call returns the very same array, so the pages are built once and shared.
		assertSame(pages, XSearchIntent.getSearchItems(TradeApp.getInstance(), SearchResultForm.class, YesookumForm.class));
	}

	@Test
	public void agentReplyParsesAndABadLengthGivesNull() {
		XPacket p = new XPacket(session);
		// The frame is SEMA, the length 000022 matching its 22 characters, the command clos, four
		// zeros, then the data abcd. A length containing a non-digit makes recvPacket return null
		// instead of throwing.
		TradeAgentInfo r = p.recvPacket(new PacketDecoder("SEMA000022clos0000abcd".getBytes()));
		assertEquals("clos", r.cmd);
		assertEquals("abcd", new String(r.packetData));
		assertNull(p.recvPacket(new PacketDecoder("SEMA00002xclos0000abcd".getBytes())));
	}

	@Test
	public void joinListupAndDepositRequestsCarryTheirFields() throws Exception {
		String join = XProtocol.JoinListupInputStr("27012345601", "0000", "005930", "1", "Y");
		// The last field of the join request, starting at offset 32, carries the flag Y.
		assertEquals("Y", join.substring(32).trim());
		// Retrofit needs a response converter to create the call. This one returns null and never
		// runs, because only the built request is checked and no network is touched.
		Request deposit = new Retrofit.Builder().baseUrl("http://127.0.0.1/").addConverterFactory(new Converter.Factory() {
			public Converter<ResponseBody, ?> responseBodyConverter(Type t, Annotation[] a, Retrofit r) {
				return b -> null;
			}
		}).build().create(Api_Interface.class).senddeposit("h", "b").request();
		assertEquals("application/x-www-form-urlencoded", deposit.body().contentType().toString());
		assertNotNull(deposit.header("apikey"));
	}
}
