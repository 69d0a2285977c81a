/*
 * Drives LoginForm through startup and login. StandIns provides the launch intent, installed
 * certificates and a web endpoint whose reports tests read, all under a temporary data folder.
 * Startup runs a scan task and a notice / integrity / stock-code thread, so tests wait with until,
 * which pumps the main looper. Login goes through certificate selection, two keypad results and
 * the login button, then on to TradeMain. setUp resets the static session, two TradeApp fields and
 * the stock code list so that earlier tests leave nothing behind. tearDown closes StandIns and
 * clears the hash list property.
 */
package semaphore.stocktrade.shinhan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.evmerex.smartsecurity.keyboard.activity.SecureInput;
import com.telsarix.enginesdk.av.EngineManagerWrapper;
import com.telsarix.enginesdk.av.ListScanAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.security.cert.CertListForm;
import semaphore.stocktrade.ui.TradeMain;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Application app;
	StandIns stands;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		stands = new StandIns(tmp.newFolder("data"));
		StandIns.dropSession();
		// Undoes what behindTheCheck set in an earlier test, so each test starts with the check
		// not passed.
		TradeApp.as = TradeApp.re = null;
		// Starts from an empty list, so the lookups in showsTheNoticeAndLoadsTheStockCodes prove
		// the codes were loaded during this startup.
		StockCodeMng.setStockCodeList(new ArrayList<String>());
	}

	@After
	public void tearDown() throws Exception {
		stands.close();
		System.clearProperty(EngineManagerWrapper.HASH_LIST_PROPERTY);
	}

	/** Runs the main looper until done holds; fails after 20 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// The condition is tested before each pass, so a condition that is already true returns at
		// once without idling. The timeout assertion runs before each idle.
		for (long stop = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < stop);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static AlertDialog shownAlert(String text) {
		// ProgressDialog is also an AlertDialog and is skipped. Only dialogs still showing count.
		// String.valueOf turns a null message into "null" rather than throwing. The first match is
		// returned.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))
				return (AlertDialog) d;
		return null;
	}

	/** Starts the form and waits for the scan and the notice / integrity / stock-code thread to end. */
	LoginForm start(Intent launch) throws InterruptedException {
		LoginForm form = Robolectric.buildActivity(LoginForm.class, launch).setup().get();
		// Both must hold: the scan task has released its singleton and the notice check is
		// finished.
		until(() -> ListScanAsyncTask.getInstance() == null && TradeApp.isFinishedNoticeCheck());
		return form;
	}

	/** A test of what lies behind the integrity check starts where a passed check leaves off. */
	static void behindTheCheck() {
		// Tests that skip this call, such as tokenRefusalStopsTheLogin, end with the login button
		// disabled.
		TradeApp.swi = 10;
		TradeApp.as = TradeApp.cr.encrypt("64");
		TradeApp.re = TradeApp.as;
	}

	static void keypad(LoginForm form, int field, String typed) {
		form.findViewById(field).performClick();
		Intent keypad = shadowOf(form).getNextStartedActivity();
		// The field must open SecureInput. Result code 1 with planPassword is what SecureInput
		// returns.
		assertEquals(SecureInput.class.getName(), keypad.getComponent().getClassName());
		shadowOf(form).receiveResult(keypad, 1, new Intent().putExtra("planPassword", typed));
	}

	LoginForm logIn(Intent launch, String user, String password) throws Exception {
		// The certificate is installed before the form starts, so the form picks it up on its own
		// and the cert field shows the user.
		StandIns.installCert(app, stands.data, user);
		behindTheCheck();
		LoginForm form = start(launch);
		// The login button only becomes enabled after startup finishes.
		until(() -> form.btnLogin.isEnabled());
		assertTrue(form.edtCert.getText().toString().contains(user));
		form.edtUserId.setText(user);
		keypad(form, R.id.edtUserPw, password);
		keypad(form, R.id.edtCertPw, "Cert1234!");
		// Each character is shown as one asterisk, so "test1234" becomes eight asterisks.
		assertEquals(password.replaceAll(".", "*"), form.edtUserPw.getText().toString());
		form.btnLogin.performClick();
		return form;
	}

	@Test
	public void logsInToTradeMainWithTheAccountsAndTheLaunchStock() throws Exception {
		// stockCode 35720 must come out as "035720", and tabIndex 1 must select TradeMain's second
		// tab.
		Intent launch = stands.launchIntent(app, LoginForm.class).putExtra("stockCode", 35720).putExtra("companyName", "카카오").putExtra("tabIndex", 1);
		LoginForm form = logIn(launch, "testuser", "test1234");
		// Login completes asynchronously, so the test waits for the next activity to be started.
		until(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent main = shadowOf(form).getNextStartedActivity();
		assertEquals(TradeMain.class.getName(), main.getComponent().getClassName());
		assertTrue(form.isFinishing());
		ArrayList<String> accounts = new ArrayList<String>();
		for (TradeAccount a : TradeSession.getInstance().getAccounts())
			accounts.add(a.getAccountNo());
		// The two account numbers for testuser come from the StandIns data.
		assertEquals("[27012345601, 27012345602]", accounts.toString());
		assertEquals("testuser", TradeApp.getSharedPreferences().getString("userId", ""));
		assertEquals("035720 카카오", TradeMain.getSelectedStockNo() + " " + TradeMain.getSelectedCompanyName());
		assertEquals(1, Robolectric.buildActivity(TradeMain.class, main).setup().get().getTabHost().getCurrentTab());
	}

	@Test
	public void unjoinedUserJoinsTheMobileServiceThenLogsIn() throws Exception {
		// newuser has not joined the mobile service. Declining the offer leaves the user logged
		// out, and the offer returns on the next attempt. Accepting it leads to a join message,
		// after which login reaches TradeMain.
		LoginForm form = logIn(stands.launchIntent(app, LoginForm.class), "newuser", "new1234");
		until(() -> shownAlert("미가입 고객") != null);
		shownAlert("미가입 고객").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		form.btnLogin.performClick();
		until(() -> shownAlert("미가입 고객") != null);
		assertFalse(TradeSession.getInstance().isLogedin());
		shownAlert("미가입 고객").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shownAlert("서비스가입이 완료되었습니다.") != null);
		form.btnLogin.performClick();
		until(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertEquals(TradeMain.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnTheCertListKeepsTheChosenCert() throws Exception {
		StandIns.installCert(app, stands.data, "testuser");
		StandIns.installCert(app, stands.data, "newuser");
		LoginForm form = start(stands.launchIntent(app, LoginForm.class));
		form.edtCert.performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		CertListForm list = Robolectric.buildActivity(CertListForm.class, pick).setup().get();
		ListView lv = list.getListView();
		// Picks the second entry. Its result is passed back under the same request, and the cert
		// field then shows that entry's subject DN.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		String second = form.edtCert.getText().toString();
		assertEquals(((CertListForm.CertItem) lv.getAdapter().getItem(1)).userCert.getSubjectDn(), second);
		form.edtCert.performClick();
		list = Robolectric.buildActivity(CertListForm.class, pick = shadowOf(form).getNextStartedActivity()).setup().get();
		// Leaving the list with back returns no choice, and the field keeps the earlier selection.
		list.onBackPressed();
		shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(second, form.edtCert.getText().toString());
	}

	@Test
	public void keypadResultWithoutASessionIsDropped() throws Exception {
		// The activity is only created, not resumed, so no session exists. The keypad result below
		// is ignored and the field stays empty.
		LoginForm form = Robolectric.buildActivity(LoginForm.class, stands.launchIntent(app, LoginForm.class)).create().get();
		until(() -> TradeApp.isFinishedNoticeCheck());
		assertNull(TradeSession.getInstance());
		form.onActivityResult(LoginForm.REQ_USER_PW, 1, new Intent().putExtra("planPassword", "test1234"));
		assertEquals("", form.edtUserPw.getText().toString());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LoginForm form = logIn(stands.launchIntent(app, LoginForm.class), "testuser", "wrong");
		until(() -> shownAlert("비밀번호가 일치하지 않습니다.") != null);
		assertFalse(TradeSession.getInstance().isLogedin());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void tokenRefusalStopsTheLogin() throws Exception {
		// Starts without behindTheCheck. The alert carrying TradeApp.er appears once a phone ID is
		// known, the login button stays disabled, and a report containing errnotify.aspx?skey=
		// reaches the web endpoint.
		LoginForm form = start(stands.launchIntent(app, LoginForm.class));
		until(() -> shownAlert(TradeApp.er) != null && TradeSession.getInstance().getPhoneId().length() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TradeApp.er, TradeApp.er.startsWith("[shinhan] "));
		assertEquals("", TradeApp.as);
		assertFalse(form.btnLogin.isEnabled());
		until(() -> stands.web.getReports().toString().contains("errnotify.aspx?skey="));
	}

	@Test
	public void showsTheNoticeAndLoadsTheStockCodes() throws Exception {
		start(stands.launchIntent(app, LoginForm.class));
		// The notice toast appears after startup. The stock code table maps "005930" to 5930 and
		// 19990 to "019990", and sConnTime holds 14 characters.
		until(() -> ShadowToast.showedToast("[신한금융투자] 모의 서버에 연결되었습니다. 거래시간은 09:00~15:30 입니다."));
		assertEquals(5930, StockCodeMng.getIntCode("005930"));
		assertEquals("019990", StockCodeMng.getPubCode(19990));
		assertEquals(14, TradeApp.sConnTime.length());
	}

	@Test
	public void scansInstalledAppsBeforeTheForm() throws Exception {
		File apk = tmp.newFile("bad.apk");
		Files.write(apk.toPath(), "not an app".getBytes());
		File list = tmp.newFile("hashes.lst");
		// %064x pads with zeros to 64 hex digits, because BigInteger drops leading zero bytes.
		// This keeps the hash in the same form as per-byte hex.
		String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))));
		Files.write(list.toPath(), (hash + " Test.Dropper\n").getBytes());
		System.setProperty(EngineManagerWrapper.HASH_LIST_PROPERTY, list.getPath());
		PackageInfo bad = new PackageInfo();
		bad.packageName = "com.example.bad";
		bad.applicationInfo = new android.content.pm.ApplicationInfo();
		bad.applicationInfo.packageName = bad.packageName;
		bad.applicationInfo.sourceDir = apk.getPath();
		// The installed package's sourceDir points at the hashed file, so scanning installed apps
		// reads this file.
		shadowOf(app.getPackageManager()).installPackage(bad);
		behindTheCheck();

		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// overrideExecutor holds the scan's runnable instead of running it. This exposes the state
		// before the scan: progress showing, an empty phone ID and the login button disabled.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		LoginForm form = Robolectric.buildActivity(LoginForm.class, stands.launchIntent(app, LoginForm.class)).setup().get();
		assertTrue(form.scanProgress.isShowing());
		assertEquals("", TradeSession.getInstance().getPhoneId());
		assertFalse(form.btnLogin.isEnabled());
		// Runs the held scan on its own thread. The detection alert names the malware and the
		// package, the progress dialog closes, and login is enabled afterwards.
		new Thread(held.get(0)).start();
		until(() -> shownAlert("malware name: Test.Dropper, target: com.example.bad") != null);
		assertFalse(form.scanProgress.isShowing());
		until(() -> form.btnLogin.isEnabled());
	}

	@Test
	public void tradeManagerGetsTheDialogsAsBroadcasts() throws Exception {
		// These extras mark the form as launched by the trade manager app. Notices must then
		// arrive as broadcasts with the auto-check action and TradeApp.er in their message extra.
		Intent launch = stands.launchIntent(app, LoginForm.class).putExtra("whosecallme", "semaphore.stocktrademanager")
				.putExtra("calledbyautoproc", true).putExtra("stocktradename", "신한");
		start(launch);
		// Notices are broadcast from worker threads too, so read a copy of the list.
		until(() -> {
			for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
				if (TradeApp.STMComInfo.tagAutoCheckResponce.equals(i.getAction())
						&& i.getStringExtra(TradeApp.STMComInfo.tagAutoCheckMessageStr).contains(TradeApp.er))
					return true;
			return false;
		});
		// In this mode the same message must not also appear as a dialog.
		assertNull(shownAlert(TradeApp.er));
	}
}
