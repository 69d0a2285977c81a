/*
 * Runs the trading app's login screen: the user id comes from the text field, both passwords from
 * the session's secure keyboard and the certificate from the stored list or a picker, and the
 * login button turns them into an XPassport for session.doLogin. The first onStart either scans
 * installed packages for malware or goes straight to initAppInfo, and every end of the scan leads
 * there too. initAppInfo enables the button unless an integrity-check failure has set refused.
 */
package semaphore.stocktrade.shinhan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.telsarix.enginesdk.av.ListScanAsyncTask;
import com.telsarix.enginesdk.av.ListScanCallback;
import com.telsarix.enginesdk.av.ListScanElement;
import com.telsarix.enginesdk.av.ListScanResult;
import com.telsarix.enginesdk.av.ListScanTaskObserver;
import com.telsarix.enginesdk.av.MalwareInfo;
import com.telsarix.enginesdk.av.ScanResultLogger;

import java.util.ArrayList;
import java.util.Vector;

import semaphore.stocktrade.AppHandler;
import semaphore.stocktrade.SecureActivity;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.security.cert.CertListForm;
import semaphore.stocktrade.security.cert.CopyIdv;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public class LoginForm extends SecureActivity implements View.OnClickListener, ListScanCallback, ListScanTaskObserver {
	/**
	 * Request codes handed to showSecureKeyboard; handleSecureDataInput gets the same value as its
	 * type to tell which password arrived.
	 */
	static final int REQ_USER_PW = 101;
	static final int REQ_CERT_PW = 102;

	AppHandler handler;
	EditText edtUserId, edtUserPw, edtCert, edtCertPw;
	Button btnLogin;
	ProgressDialog scanProgress;
	/**
	 * Each password is kept both plain and encrypted as the secure keyboard returns it, and both
	 * forms go into the XPassport at login.
	 */
	String userPw, userPwEnc, certPw, certPwEnc;
	KSCertificate cert;
	/**
	 * Makes onStart run the scan or the server lookup only once per activity instance, not on
	 * every return to the foreground.
	 */
	boolean started = false;
	/**
	 * Once set, initAppInfo no longer enables the login button, even when its lookup finishes
	 * later.
	 */
	boolean refused = false;

	protected AppHandler createHandler() {
		// The handler is also kept in the field, because onCreate passes that field to the notice
		// checks.
		return handler = new AppHandler(this) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TradeApp.MSG_FINISHED_TESTCHECK:
					// 무결성 검증 실패: 로그인 불가
					refused = true;
					btnLogin.setEnabled(false);
					TradeApp.showAlert(XApp.agentName, (String) msg.obj);
					break;
				case 535:
					TradeApp.showNotify((String) msg.obj);
					break;
				case TradeApp.MSG_FINISHED_NEWNOTICECHECK:
				case TradeApp.MSG_FINISHED_STOCKCODEMNGCHECK:
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		edtUserId = findViewById(R.id.edtUserId);
		edtUserPw = findViewById(R.id.edtUserPw);
		edtCert = findViewById(R.id.edtCert);
		edtCertPw = findViewById(R.id.edtCertPw);
		btnLogin = findViewById(R.id.btnLogin);
		edtUserPw.setOnClickListener(this);
		edtCert.setOnClickListener(this);
		edtCertPw.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		findViewById(R.id.btnCopyCert).setOnClickListener(this);
		edtUserId.setText(TradeApp.getSharedPreferences().getString("userId", ""));
		TradeMain.setSelectedStock(getIntent()); // 부모 앱이 넘긴 종목과 탭

		TradeApp.sendTradeNoticeCheck(this, XApp.agentCodeName, handler);
		TradeApp.sendTradeNoticeCheckNew(this, XApp.agentCodeName, handler);
	}

	protected void onStart() {
		if (TradeSession.getInstance() == null)
			new XSession();
		super.onStart();
		if (started)
			return;
		started = true;
		if (XApp.checkAVFirst)
			startAVScan();
		else
			initAppInfo();
	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume while no certificate is held, so clearing cert before the copy
		// screen makes the return pick a certificate again.
		if (cert == null)
			selectCert(-1);
	}

	// 설치된 앱 전체를 악성코드 검사한 뒤 로그인 준비를 계속한다
	void startAVScan() {
		ArrayList<String> targets = new ArrayList<String>();
		for (PackageInfo pi : getPackageManager().getInstalledPackages(0))
			targets.add(pi.packageName);
		ScanResultLogger.initialize(getFilesDir() + "/avscan.log");
		// When the scan task cannot be set up, login preparation goes on at once and no progress
		// dialog is shown.
		if (!ListScanAsyncTask.initialize(new ListScanElement(this, targets), this, this)) {
			initAppInfo();
			return;
		}
		scanProgress = new ProgressDialog(this);
		scanProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		scanProgress.setTitle("악성코드 검사");
		scanProgress.setMessage("설치된 앱을 검사하고 있습니다.");
		// Not cancelable, so only done() closes it once the scan ends.
		scanProgress.setCancelable(false);
		scanProgress.show();
		ListScanAsyncTask.getInstance().execute();
	}

	public void onUpdateProgress(int percent, int done, int total) {
		// percent is used as it is, against the dialog's default maximum of 100.
		scanProgress.setProgress(percent);
	}

	public void onComplete(int code, ListScanElement element, ListScanResult result) {
		// Each detection adds one line, so two finds give the message plus two lines, and login
		// preparation still goes on afterwards.
		if (result.getDetectedCount() > 0) {
			String names = "";
			for (MalwareInfo info : result.getDetectedList())
				names += "\n" + info;
			TradeApp.showAlert("악성코드 검사", "악성코드가 발견되었습니다." + names);
		}
		initAppInfo();
	}

	public void onCancel(int code, ListScanElement element, ListScanResult result) {
		initAppInfo();
	}

	public void onScanError(int code, ListScanElement element) {
		TradeApp.showNotify("악성코드 검사를 하지 못했습니다. (" + code + ")");
		initAppInfo();
	}

	public void prepare() {
	}

	public void done(int code) {
		scanProgress.dismiss();
	}

	// 거래 서버 정보는 네트웍으로 얻으므로 UI 스레드 밖에서 조회
	void initAppInfo() {
		// The result is posted back with runOnUiThread because the button and the alerts must be
		// touched on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = TradeApp.getInstance().initAppInfo(LoginForm.this);
				runOnUiThread(new Runnable() {
					public void run() {
						// The button is enabled only when the lookup succeeded and no integrity
						// failure was reported.
						if (ok)
							btnLogin.setEnabled(!refused);
						else
							TradeApp.showAlert(XApp.agentName, "거래 서버 정보를 얻지 못했습니다. 잠시 후 다시 시도해 주십시오.");
					}
				});
			}
		}).start();
	}

	// index < 0: 저장된 인증서, 없으면 하나뿐인 인증서
	void selectCert(int index) {
		try {
			Vector<KSCertificate> certs = KSCertificateLoader.getUserCertificateList(this);
			String serial = TradeApp.getSharedPreferences().getString("certSerial", "");
			// The loop stops at the first serial match; a saved serial on the third certificate
			// gives index 2.
			for (int i = 0; index < 0 && i < certs.size(); i++)
				if (certs.elementAt(i).getSerialNumberHex().equals(serial))
					index = i;
			// With no match among several certificates nothing is selected and cert stays as it
			// was.
			if (index < 0 && certs.size() == 1)
				index = 0;
			// An index outside the list, including one returned by the picker, selects nothing.
			if (index >= 0 && index < certs.size()) {
				cert = certs.elementAt(index);
				edtCert.setText(cert.getSubjectDn());
			}
		} catch (Exception e) {
			TradeApp.showNotify("인증서를 읽지 못했습니다.");
		}
	}

	public void onClick(View v) {
		TradeSession session = TradeSession.getInstance();
		switch (v.getId()) {
		case R.id.edtUserPw:
			session.showSecureKeyboard(this, REQ_USER_PW, true, "접속 비밀번호");
			break;
		case R.id.edtCertPw:
			session.showSecureKeyboard(this, REQ_CERT_PW, true, "인증서 암호");
			break;
		case R.id.edtCert:
			startActivityForResult(new Intent(this, CertListForm.class).putExtra("selectOnly", true), TradeApp.SELECT_CERT);
			break;
		case R.id.btnCopyCert:
			// Cleared so that the next onResume selects again, picking up a newly copied
			// certificate.
			cert = null;
			startActivity(new Intent(this, CopyIdv.class));
			break;
		case R.id.btnLogin:
			String userId = edtUserId.getText().toString().trim();
			if (Util.isEmpty(userId) || Util.isEmpty(userPw) || cert == null || Util.isEmpty(certPw)) {
				TradeApp.showNotify("아이디, 접속 비밀번호, 인증서와 인증서 암호를 입력하십시오.");
				break;
			}
			session.setDeviceID(this);
			XPassport p = new XPassport();
			p.setUserId(this, userId, (TelephonyManager) getSystemService(TELEPHONY_SERVICE), session.deviceID);
			p.setUserPassword(userPw, userPwEnc);
			p.setUserCert(cert);
			p.setCertPassword(certPw, certPwEnc);
			session.doLogin(p);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TradeApp.SELECT_CERT) {
			// The picker's resultCode is used as the certificate's index in the list.
			if (data != null) // 뒤로 가기: 고른 인증서 그대로
				selectCert(resultCode);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	public void handleSecureDataInput(int type, String plainPin, String encryptedPin) {
		if (type == REQ_USER_PW) {
			userPw = plainPin;
			userPwEnc = encryptedPin;
			// The field shows one '*' per character, so "1234" appears as "****", while the real
			// value stays in the fields above.
			edtUserPw.setText(Util.guardNull(plainPin).replaceAll(".", "*"));
		} else if (type == REQ_CERT_PW) {
			certPw = plainPin;
			certPwEnc = encryptedPin;
			edtCertPw.setText(Util.guardNull(plainPin).replaceAll(".", "*"));
		}
	}
}
