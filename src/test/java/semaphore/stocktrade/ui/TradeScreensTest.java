/*
 * Opens the trading screens through Robolectric against a TradeServer and a SiseServer on free
 * ports, both fed from a temporary copy of the test data, after a login run by TestLogin. setUp
 * routes every app-handler message into a queue, waits for message 3 as the end of login, and sets
 * the account password. tearDown logs out, disconnects the shared SiseAgent and closes both
 * servers. The helpers poll with waitFor, press the newest visible positive dialog button, read
 * session query answers through a Handler and walk the order tabs' stock picker. The tests check
 * orders, corrections, cancels, query pages, settings and the tab layout against what the servers
 * answer.
 */
package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import semaphore.stocklib.WebControl;
import semaphore.stocktrade.AppHandler;
import semaphore.stocktrade.Globals;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.HogaInfo;
import semaphore.stocktrade.core.SearchIntent;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.WarningChecker;
import semaphore.stocktrade.shinhan.StandIns;
import semaphore.stocktrade.shinhan.TestLogin;
import semaphore.stocktrade.shinhan.XSession;
import semaphore.stocktrade.sise.SiseAgent;
import semaphore.stocktrade.tradecore.R;

import stubs.sise.SiseServer;
import stubs.trade.TradeServer;
import stubs.web.WebServer;

/** The trading screens, each opened as TradeMain opens it, against the sise and trade stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TradeScreensTest {
	private TradeServer trade;
	private SiseServer sise;
	private XSession session;
	private File data;

	@Before
	public void setUp() throws Exception {
		TradeApp.swi = 10;
		TradeApp.as = TradeApp.re = "passed";
		// Each test works on its own copy of the data, so orders placed in one test do not change
		// the holdings seen by another.
		data = StandIns.copyData(Files.createTempDirectory("screens").toFile());
		trade = TradeServer.start(0, data);
		sise = SiseServer.start(0, data);
		LinkedBlockingQueue<Message> ui = new LinkedBlockingQueue<>();
		// Overriding sendMessageAtTime catches every send and post made through the app handler,
		// so none of them reach a looper; each is copied into ui.
		TradeApp.setAppHandler(new AppHandler(null) {
			@Override
			public boolean sendMessageAtTime(Message m, long t) {
				return ui.add(Message.obtain(m));
			}
		});
		TradeMain.setSelectedStock("005930", "삼성전자");
		session = new XSession();
		SiseAgent.getInstance().setServerAddress("127.0.0.1", sise.getPort(), "testuser");
		// Uses the first entry that listFiles returns for the test user's certificate directory.
		TestLogin.start(session, new File(data, "certs/testuser").listFiles()[0], trade.getPort());
		// Each poll waits up to 40 s. A timeout yields null and fails with "not logged in", and
		// any message other than 3 is skipped.
		for (Message m; (m = ui.poll(40, TimeUnit.SECONDS)) == null || m.what != 3; )
			assertNotNull("not logged in", m);
		session.getSelectedAccount().setPassword("0000", "0000");
	}

	@After
	public void tearDown() {
		TradeMain.setUserTabIndex(false);
		session.doLogout(true);
		SiseAgent.getInstance().disconnect();
		trade.close();
		sise.close();
	}

	/**
	 * Same polling as in SiseAgentTest, but with a 20 s limit, since logins, queries and orders
	 * make several round trips to the servers.
	 */
	static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !ok.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
		}
	}

	/**
	 * setup() runs create, start and resume, so the returned screen is already resumed.
	 */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static <T extends Activity> T open(Class<T> c) {
		return open(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	/**
	 * Scans the shown dialogs from newest to oldest. It returns the positive button of the first
	 * AlertDialog that is showing and has that button visible, or null, so dialogs without a
	 * positive button are passed over.
	 */
	private static Button positive() {
		List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Button b = shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog ? ((AlertDialog) shown.get(i)).getButton(DialogInterface.BUTTON_POSITIVE) : null;
			if (b != null && b.getVisibility() == View.VISIBLE)
				return b;
		}
		return null;
	}

	/**
	 * Idling after the click runs whatever the button posted, such as sending the order.
	 */
	static void confirm(String what) throws InterruptedException {
		waitFor(what, () -> positive() != null);
		positive().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final List<Message> results = new ArrayList<>();

	/** What the session answers for a query page (what 1 rows, what 3 deposit), as the screens receive it. */
	private Message query(String title, int what) throws InterruptedException {
		results.clear();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				results.add(Message.obtain(m));
			}
		};
		// The search intent is set on the session before the query is sent, so the answer is
		// parsed for that page.
		session.setCurrentSearchIntent(session.getSearchQuery(title));
		session.sendSearchQuery(title, h);
		// Waits for the reply marked with arg2 99, but returns the first message of the requested
		// kind, which may have arrived earlier.
		waitFor(title, () -> results.stream().anyMatch(m -> m.what == what && m.arg2 == 99));
		return results.stream().filter(m -> m.what == what).findFirst().get();
	}

	/**
	 * Returns null when no row has that code, so callers calling getValue on the result then
	 * throw.
	 */
	private StockData row(String title, String code) throws InterruptedException {
		for (StockData d : (StockData[]) query(title, 1).obj)
			if (d.getStockNo().equals(code))
				return d;
		return null;
	}

	/**
	 * If several items carry the label, the last one stays selected. Idling lets the selection
	 * listener run.
	 */
	private static void select(Spinner s, String label) {
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(label))
				s.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitQuote(String code) throws InterruptedException {
		// Parsing drops the leading zeros, so "000660" becomes 660 and can be compared with nCode.
		int c = Integer.parseInt(code);
		// Waits until the latest quote belongs to this stock with a positive price and the top
		// book level has a price, so forms reading SiseAgent see the new stock.
		waitFor("quote " + code, () -> SiseAgent.getLastSisePacket().nCode == c && SiseAgent.getLastSisePacket().nowValue > 0
				&& SiseAgent.getLastHogaPacket().getHogaList()[0].getPrice() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the form's order through its confirm dialog; returns the trade stand-in's answer. */
	private static String order(BaseTradeForm f) throws InterruptedException {
		// Resetting first means only a toast raised by this order can end the wait. The returned
		// text is used by correctionFillsThePickedOpenOrder as the order number.
		ShadowToast.reset();
		f.btnOrder.performClick();
		confirm("order confirm");
		waitFor("order result", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks the row of code from the order tab's picker (a SearchResultForm) and returns to the tab. */
	private static void pick(ActivityController<? extends BaseTradeForm> c, String code) throws InterruptedException {
		// Clicking the stock field starts the picker for a result; its intent is then opened by
		// hand as a SearchResultForm.
		c.get().findViewById(R.id.stockInfo).performClick();
		Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// Pausing and stopping the tab mirrors it being covered by the picker, and restart and
		// resume below mirror the picker closing.
		c.pause().stop();
		SearchResultForm r = open(SearchResultForm.class, picker);
		GridView g = r.findViewById(R.id.gvStockList);
		waitFor("picker rows", () -> g.getCount() > 0);
		for (int i = 0; i < g.getCount(); i++)
			if (((StockData) g.getItemAtPosition(i)).getStockNo().equals(code))
				g.performItemClick(null, i, 0);
		// Clicking the matching row must finish the picker.
		assertTrue(r.isFinishing());
		c.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buyTakesThePickedStockWithKeypadPasswordAndIsFilled() throws Exception {
		// With no password stored, the keypad screen must be used, and its planPassword extra
		// becomes the account password.
		session.getSelectedAccount().setPassword(null, null);
		ActivityController<MaesuForm> c = Robolectric.buildActivity(MaesuForm.class).setup();
		MaesuForm f = c.get();
		f.findViewById(R.id.pwdAccount).performClick();
		IntentForResult keypad = shadowOf(f).getNextStartedActivityForResult();
		shadowOf(f).receiveResult(keypad.intent, Activity.RESULT_OK, new Intent().putExtra("planPassword", "0000"));
		assertEquals("0000", session.getSelectedAccount().getEncryptedPassword());

		f.findViewById(R.id.stockInfo).performClick();
		IntentForResult picker = shadowOf(f).getNextStartedActivityForResult();
		assertEquals("semaphore.stockguru.SelectStock", picker.intent.getAction());
		c.pause().stop();
		// The picker answers with the code as the int 660 and a name; waitQuote then expects the
		// zero-padded code 000660.
		shadowOf(f).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("stockCode", 660).putExtra("companyName", "SK하이닉스"));
		c.restart().resume();
		waitQuote("000660");
		assertEquals("SK하이닉스", ((TextView) f.findViewById(R.id.companyName)).getText().toString());
		// After the quote arrives, the price field steps by 100 for this stock.
		assertEquals(100, f.edtPrice.stepValue);
		select(f.findViewById(R.id.opderOption), "시장가");
		f.edtAmount.setText("2");
		// With the price warning on and its base at 100000, a 2-share market order exceeds it, so
		// a warning dialog comes before the order confirm.
		WarningChecker.setWarningOrderNoti(true, false, false);
		WarningChecker.WPriceBase = 100000;
		try {
			ShadowToast.reset();
			f.btnOrder.performClick();
			assertEquals("경고기준 주문확인", WarningChecker.title.toString());
			confirm("warning");
			confirm("order confirm");
			waitFor("order result", () -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			WarningChecker.WPriceBase = 1500000000L;
			WarningChecker.setWarningOrderNoti(false, false, false);
		}
		// sellPicksFromHoldingsWithSellableQuantity shows 10 shares held, so the 2 bought bring
		// the holding to 12.
		assertEquals("12", row("보유잔고", "000660").getValue("잔고수량"));
	}

	/**
	 * Returns the first showing AlertDialog that has a list view, which is how the list-choice
	 * dialogs are told apart from message dialogs.
	 */
	private static AlertDialog selector() {
		for (Dialog d : ShadowAlertDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null)
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void cashBuyOfAFlaggedStockShowsItsRiskNotice() throws Exception {
		WebServer web = WebServer.start(0, data);
		// The service URL is read from this system property, so pointing it at the WebServer lets
		// the risk check get an answer; the finally block clears it again.
		System.setProperty("stocktrade.serviceUrl", "http://127.0.0.1:" + web.getPort());
		try {
			TradeMain.setSelectedStock("012340", "모의관리종목");
			MaesuForm f = open(MaesuForm.class);
			select(f.findViewById(R.id.opderOption), "시장가");
			f.edtAmount.setText("1");
			f.btnOrder.performClick();
			waitFor("risk notice", () -> ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("관리종목, 시장경보종목(투자경고), 단기과열종목\n")));
		} finally {
			System.clearProperty("stocktrade.serviceUrl");
			web.close();
		}
	}

	@Test
	public void buyPricesFromBookCurrentPriceAndGetsMaxQuantity() throws Exception {
		MaesuForm f = open(MaesuForm.class);
		waitQuote("005930");
		ListView book = f.findViewById(R.id.hogaList);
		// The book is expected to show 22 rows once filled, and row 5 is taken as an ask level.
		waitFor("book", () -> book.getCount() == 22);
		HogaInfo ask = (HogaInfo) book.getItemAtPosition(5);
		book.performItemClick(null, 5, 0);
		assertEquals(TradeMain.dfPrice.format(ask.getPrice()), f.edtPrice.getText().toString());
		// the stand-in ticks on its own thread, so the price may move during the click
		String before = TradeMain.dfPrice.format(SiseAgent.getCurrentPrice());
		f.findViewById(R.id.btnCurrentPrice).performClick();
		String shown = f.edtPrice.getText().toString();
		// The shown price is only checked against a second read when it differs from the price
		// taken before the click.
		if (!shown.equals(before))
			assertEquals(TradeMain.dfPrice.format(SiseAgent.getCurrentPrice()), shown);

		f.edtPrice.setText("71,500");
		f.btnRate.performClick();
		waitFor("max quantity", () -> selector() != null);
		AlertDialog d = selector();
		assertEquals(2, d.getListView().getCount());
		shadowOf(d).clickOnItem(0);
		// 139 × 71,500 = 9,938,500, just under the 10,000,000 deposit that the inquiry page
		// reports.
		assertEquals("139", f.edtAmount.getText().toString());
	}

	@Test
	public void decimalPriceIsReadInHundredthsFromANumberField() throws Exception {
		MaesuForm f = open(MaesuForm.class);
		waitQuote("005930");
		select(f.findViewById(R.id.opderOption), "시장가");
		// Choosing the market option turns the price field into a plain number field.
		assertEquals(InputType.TYPE_CLASS_NUMBER, f.edtPrice.getInputType() & InputType.TYPE_MASK_CLASS);
		select(f.findViewById(R.id.opderOption), "지정가");
		f.edtPrice.setText("12.5");
		f.edtAmount.setText("1");
		// "12.5" is read in hundredths: 12.5 × 100 = 1250.
		assertEquals(1250, f.getOrderPrice());
		f.btnOrder.performClick();
		waitFor("order confirm", () -> positive() != null);
		TextView body = positive().getRootView().findViewById(R.id.txtDialogMsg);
		assertTrue(body.getText().toString(), body.getText().toString().contains("가격: 12.50"));
	}

	@Test
	public void sellPicksFromHoldingsWithSellableQuantity() throws Exception {
		ActivityController<MaedoForm> c = Robolectric.buildActivity(MaedoForm.class).setup();
		MaedoForm f = c.get();
		pick(c, "000660");
		waitQuote("000660");
		// Picking a holding fills its sellable quantity of 10. Selling 4 leaves 6.
		assertEquals("10", f.edtAmount.getText().toString());
		f.edtAmount.setText("4");
		f.edtPrice.setText("178,200");
		order(f);
		assertEquals("6", row("보유잔고", "000660").getValue("잔고수량"));
	}

	@Test
	public void creditRepayPicksFromCreditHoldingsWithLoanDate() throws Exception {
		// Account 1 holds the credit holdings and needs its own password.
		session.setSelectedAccount(1).setPassword("1111", "1111");
		ActivityController<MaedoForm> c = Robolectric.buildActivity(MaedoForm.class).setup();
		MaedoForm f = c.get();
		select(f.findViewById(R.id.payType), "자기융자");
		pick(c, "005930");
		assertEquals("자기융자", ((Spinner) f.findViewById(R.id.payType)).getSelectedItem().toString());
		// Picking from credit holdings also fills the loan date and the 20 shares held on credit.
		assertEquals("2024/01/02", f.edtDate.getText().toString());
		assertEquals("20", f.edtAmount.getText().toString());
	}

	/** Places a buy of 005930 from the buy tab. */
	private String buy(String option, String price, int qty) throws InterruptedException {
		MaesuForm b = open(MaesuForm.class);
		waitQuote("005930");
		select(b.findViewById(R.id.opderOption), option);
		b.edtPrice.setText(price);
		b.edtAmount.setText("" + qty);
		return order(b);
	}

	/**
	 * The pay type is chosen before picking, because it decides which list the picker offers.
	 */
	private ActivityController<JungjungForm> jungjung(String payType, String code) throws InterruptedException {
		ActivityController<JungjungForm> c = Robolectric.buildActivity(JungjungForm.class).setup();
		select(c.get().findViewById(R.id.payType), payType);
		pick(c, code);
		return c;
	}

	@Test
	public void correctionFillsThePickedOpenOrder() throws Exception {
		String no = buy("지정가", "70,000", 10);
		JungjungForm f = jungjung("주문 정정", "005930").get();
		// The toast returned by order starts with the order number shown on the correction form.
		assertTrue(no, no.startsWith(((TextView) f.findViewById(R.id.orderNo)).getText().toString()));
		assertEquals("70,000", f.edtPrice.getText().toString());
		assertEquals("10", f.edtAmount.getText().toString());
		f.edtPrice.setText("71,500");
		order(f);
		// Correcting the price to 71,500 fills the order, leaving nothing open. The 100 shares
		// held before plus the 10 bought make 110.
		assertEquals(0, ((StockData[]) query("미체결내역", 1).obj).length);
		assertEquals("110", row("보유잔고", "005930").getValue("잔고수량"));
	}

	@Test
	public void cancelRemovesThePickedOpenOrder() throws Exception {
		buy("지정가", "70,000", 3);
		JungjungForm f = jungjung("주문 취소", "005930").get();
		assertTrue(f.btnOrder.getText().toString().endsWith("취소"));
		order(f);
		assertEquals(0, ((StockData[]) query("미체결내역", 1).obj).length);
	}

	@Test
	public void reservationCancelRemovesThePickedReservation() throws Exception {
		buy("지정가(예약)", "70,000", 2);
		assertEquals(1, ((StockData[]) query("예약주문", 1).obj).length);
		order(jungjung("예약 취소", "005930").get());
		assertEquals(0, ((StockData[]) query("예약주문", 1).obj).length);
	}

	@Test
	public void fillsListEveryOrderOfTheDayAndOpenOrdersOnlyTheOpenOne() throws Exception {
		// The market buy of 2 fills, while the limit buy of 1 at 70,000 stays open. Both count as
		// orders of the day.
		buy("시장가", "", 2);
		buy("지정가", "70,000", 1);
		StockData[] all = (StockData[]) query("체결내역", 1).obj;
		assertEquals(2, all.length);
		assertTrue(Arrays.asList(all[0].getValue("체결량"), all[1].getValue("체결량")).contains("2"));
		assertEquals(1, ((StockData[]) query("미체결내역", 1).obj).length);
	}

	@Test
	public void creditHoldingDetailShowsEveryField() throws Exception {
		session.setSelectedAccount(1).setPassword("1111", "1111");
		TradeMain.selectStockData(row("신용보유잔고", "005930"));
		StockDataForm d = open(StockDataForm.class, new Intent().putExtra("title", "신용보유잔고"));
		StockDataAdapter a = (StockDataAdapter) ((ListView) d.findViewById(R.id.infoGrid)).getAdapter();
		// The detail page must have a value for every field of a credit holding row.
		assertFalse(a.getData().toString(), a.getData().containsValue(null));
	}

	@Test
	public void inquiryTabOpensEveryQueryWithItsRows() throws Exception {
		// One open order and one reservation make sure the open-orders and reservation pages have
		// rows.
		buy("지정가", "70,000", 1);
		buy("지정가(예약)", "70,000", 1);
		session.getAccounts().get(1).setPassword("1111", "1111");
		SearchChoiceForm s = open(SearchChoiceForm.class);
		ListView l = (ListView) shadowOf(s).getContentView();
		// The inquiry list offers six pages, and each one must ask for details on click.
		assertEquals(6, l.getCount());
		for (int i = 0; i < l.getCount(); i++) {
			l.performItemClick(null, i, 0);
			Intent q = shadowOf(s).getNextStartedActivity();
			assertTrue(q.getBooleanExtra("showDetailOnClick", false));
			if (q.getComponent().getClassName().equals(YesookumForm.class.getName())) {
				YesookumForm y = open(YesookumForm.class, q);
				StockDataAdapter a = (StockDataAdapter) ((ListView) y.findViewById(R.id.infoGrid)).getAdapter();
				// The deposit page fills its adapter with more than 20 fields.
				waitFor("deposit", () -> a.getData() != null && a.getData().size() > 20);
				assertEquals("10,000,000", a.getData().get("03|예수금"));
				continue;
			}
			SearchResultForm r = open(SearchResultForm.class, q);
			if (l.getItemAtPosition(i).toString().equals("신용보유잔고"))
				((Spinner) r.findViewById(R.id.accountList)).setSelection(1);
			GridView g = r.findViewById(R.id.gvStockList);
			waitFor("rows of " + l.getItemAtPosition(i), () -> g.getCount() > 0);
			session.setSelectedAccount(0);
		}
	}

	@Test
	public void holdingRowShowsItsDetailAndGoesToFavourites() throws Exception {
		SearchChoiceForm s = open(SearchChoiceForm.class);
		ListView l = (ListView) shadowOf(s).getContentView();
		// Position 2 of the inquiry list is the holdings page, which has 2 rows.
		l.performItemClick(null, 2, 0);
		SearchResultForm r = open(SearchResultForm.class, shadowOf(s).getNextStartedActivity());
		GridView g = r.findViewById(R.id.gvStockList);
		waitFor("holdings", () -> g.getCount() == 2);
		r.findViewById(R.id.btnShowInfo).performClick();
		// The info button clears the grid at once and reloads it.
		assertEquals(0, g.getCount());
		waitFor("holdings again", () -> g.getCount() == 2);
		g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
		StockDataForm d = open(StockDataForm.class, shadowOf(r).getNextStartedActivity());
		StockDataAdapter a = (StockDataAdapter) ((ListView) d.findViewById(R.id.infoGrid)).getAdapter();
		assertEquals("삼성전자", a.getData().get("0|종목명"));
		assertTrue(a.getData().containsValue("100"));

		ShadowToast.reset();
		shadowOf(r).clickMenuItem(R.id.addfavlist);
		waitFor("favourite pages", () -> selector() != null);
		// Item 2 of the page dialog is chosen; the favourites request then reaches the sise server
		// as command 36.
		shadowOf(selector()).clickOnItem(2);
		waitFor("favourites answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("잔고종목을 관심종목에 추가"));
		assertTrue(sise.getCommands().contains(36));
	}

	/**
	 * A 100-pixel-wide scroller whose child is laid out contentWidth wide, so it can scroll
	 * contentWidth − 100 pixels.
	 */
	private static SyncScrollHZScrollView scroller(Activity a, int contentWidth) {
		SyncScrollHZScrollView v = new SyncScrollHZScrollView(a);
		View content = new View(a);
		v.addView(content);
		v.layout(0, 0, 100, 10);
		content.layout(0, 0, contentWidth, 10);
		return v;
	}

	@Test
	public void holdingsFormFeesTypeListGridHeightAndScrollSync() throws Exception {
		SearchChoiceForm s = open(SearchChoiceForm.class);
		((ListView) shadowOf(s).getContentView()).performItemClick(null, 2, 0);
		SearchResultForm r = open(SearchResultForm.class, shadowOf(s).getNextStartedActivity());

		SearchIntent q = r.getIntent();
		q.topInputOption.setEnable(true);
		q.topInputOption.setDisplayType(new String[] {"전체", "매수"}, 0);
		r.setTopInput();
		SearchResultFormTopInput top = r.findViewById(R.id.llTopInputArea);
		assertEquals(2, top.spnSearchType.getCount());
		// A null type array must leave the spinner empty rather than keeping the old items.
		q.topInputOption.arrType = null;
		top.updateType();
		assertEquals(0, top.spnSearchType.getCount());
		q.topInputOption.setEnable(false); // the page is kept for later searches

		SimpleGridView g = new SimpleGridView(r);
		g.setNumColumns(3);
		g.setAdapter(new ArrayAdapter<>(r, android.R.layout.simple_list_item_1, Arrays.asList("1", "2", "3", "4", "5", "6", "7")));
		g.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// 7 items in 3 columns make 3 rows. Each row is a cell plus vertical padding plus 1 pixel,
		// and one header height is added.
		assertEquals(3 * (SearchResultForm.gridCellHeight + g.getPaddingTop() + g.getPaddingBottom() + 1) + SearchResultForm.gridHeaderHeight, g.getMeasuredHeight());

		// Clears the sync registrations left by other scrollers before registering these two.
		SyncScrollHZScrollView.SyncMng.resetReq();
		SyncScrollHZScrollView wide = scroller(r, 1000), narrow = scroller(r, 300);
		wide.register(1, true);
		narrow.register(2, false);
		wide.scrollTo(500, 0);
		// Wide can scroll 900 pixels and narrow only 200, so scrolling wide to 500 moves narrow to
		// its 200 limit.
		assertEquals(200, narrow.getScrollX());
		assertEquals(500, wide.getScrollX());

		((Spinner) r.findViewById(R.id.accountList)).setAdapter(new ArrayAdapter<>(r, android.R.layout.simple_spinner_item,
				Arrays.asList(new TradeAccount("1", "", "1", "", "10:20:30:40:50:60"))));
		// The fee for "30" is looked up on the account that the spinner shows, whose fee string is
		// built just above.
		assertEquals(30, r.get수수료("30"), 0);
	}

	@Test
	public void accountPageLeftBeforeTheRestartNoticeShowsNoDialog() throws Exception {
		ActivityController<WebControl> c = Robolectric.buildActivity(WebControl.class,
				new Intent().putExtra(WebControl.urlTag, "http://127.0.0.1:1/m")).setup();
		WebView w = c.get().findViewById(R.id.wvNotice);
		// Reports a finished page whose action is idcreate, then destroys the screen before its
		// delayed work is due. After 3 s of idling, no dialog may appear.
		shadowOf(w).getWebViewClient().onPageFinished(w, "http://127.0.0.1:1/m?action=idcreate");
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The tabs as TradeMain adds them: indicator text and the form each opens. */
	private static String tabs(TradeMain m) {
		TabHost th = m.getTabHost();
		StringBuilder b = new StringBuilder();
		// Selects each of the four tabs in turn, reading its indicator text and the short class
		// name of the screen it opens.
		for (int i = 0; i < 4; i++) {
			th.setCurrentTab(i);
			TabHost.TabSpec t = shadowOf(th).getCurrentTabSpec();
			b.append(((TextView) shadowOf(t).getIndicatorAsView().findViewById(R.id.tabsText)).getText()).append(':')
					.append(shadowOf(t).getContentAsIntent().getComponent().getShortClassName()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void tradeMainHasFourTabsAndItsMenu() throws Exception {
		ActivityController<TradeMain> c = Robolectric.buildActivity(TradeMain.class).setup();
		TradeMain m = c.get();
		assertEquals("매수:semaphore.stocktrade.ui.MaesuForm 매도:semaphore.stocktrade.ui.MaedoForm 정정/취소:semaphore.stocktrade.ui.JungjungForm "
				+ "조회:semaphore.stocktrade.ui.SearchChoiceForm", tabs(m));
		shadowOf(m).clickMenuItem(R.id.settings);
		assertEquals(Preferences.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		shadowOf(m).clickMenuItem(R.id.sendLog);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(m).getNextStartedActivity().getAction());
		shadowOf(m).clickMenuItem(R.id.logout);
		// Logging out ends TradeMain with result 999 and logs the session out.
		assertEquals(999, shadowOf(m).getResultCode());
		assertTrue(m.isFinishing());
		assertFalse(session.isLogedin());
	}

	private static void clickPref(Preferences p, String key) {
		ListAdapter a = p.getListView().getAdapter();
		// Finds the list position whose item is the very Preference object for the key, then
		// clicks it like a user would.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == p.findPreference(key))
				p.getListView().performItemClick(null, i, 0);
	}

	@Test
	public void settingsPersistAndTakeEffect() throws Exception {
		Preferences p = open(Preferences.class);
		assertEquals(TradeApp.getProgramVersion(), p.findPreference("prefVersion").getSummary());
		clickPref(p, "usePresetPrice");
		// Toggling this setting shows a dialog at once.
		clickPref(p, "sellTabToFirst");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		p.onBackPressed();
		MaesuForm f = open(MaesuForm.class);
		waitQuote("005930");
		// With the preset price turned off, the buy form leaves the price empty even after a quote
		// arrives.
		assertEquals("", f.edtPrice.getText().toString());
		// Globals are reloaded from the saved preferences, so TradeMain opens with the sell tab
		// first.
		Globals.setGlobalsFromPref(RuntimeEnvironment.getApplication(), 4);
		assertTrue(tabs(open(TradeMain.class)).startsWith("매도:"));

		p = open(Preferences.class);
		clickPref(p, "prefGotoTongPersonalInfo");
		Intent web = shadowOf(p).getNextStartedActivity();
		WebControl w = open(WebControl.class, web);
		assertEquals("https://policy.example/mobilestock/contents/m_privaterule3.htm", shadowOf((WebView) w.findViewById(R.id.wvNotice)).getLastLoadedUrl());
		clickPref(p, "prefCustomerSupport");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(p).getNextStartedActivity().getAction());
		clickPref(p, "prefGoStore");
		// The store link opens an intent whose data uses the market scheme.
		assertEquals("market", shadowOf(p).getNextStartedActivity().getData().getScheme());
	}
}
