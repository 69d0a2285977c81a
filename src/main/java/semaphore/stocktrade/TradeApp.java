/*
 * Holds the trading module's process-wide static state and routes UI requests from any thread to
 * one registered AppHandler as Message codes. Each show method packs its arguments into msg.obj.
 * When the launching intent names the manager package, it also broadcasts an internal notice, and
 * for automatic runs it skips the dialog. Connection lifetime follows activity start and stop
 * through connection_expire_t and delayed CLOSE_CONNECTIONS or REQUEST_CONNECTIONS messages.
 * Worker threads fetch remote XML for notices, a token check and the stock code list, then report
 * to caller Handlers with the MSG_FINISHED codes. onCreate must run before getInstance-based
 * helpers, and setAppHandler must run before show methods, which drop messages while no handler is
 * set.
 */
package semaphore.stocktrade;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import semaphore.stocklib.Etc;
import semaphore.stocklib.LogCollector;
import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.sise.SiseAgent;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.ZCrypto;

/**
 * Abstract because subclasses must supply getLoginActivity, which doForceFinish uses to recognise
 * the login screen before finishing it.
 */
public abstract class TradeApp extends Application {
    /**
     * Codes sent to caller Handlers rather than the AppHandler. 411 follows a new-type notice
     * check that showed nothing, 412 carries er as obj after a failed token result, and 414
     * follows a stock code download.
     */
    public static final int MSG_AUTO_LOGIN = 111;
    public static final int MSG_FINISHED_NEWNOTICECHECK = 411;
    public static final int MSG_FINISHED_TESTCHECK = 412;
    public static final int MSG_FINISHED_STOCKCODEMNGCHECK = 414;
    static public boolean DEBUG = false;
    static public boolean DEBUG_DUMP = false;
    /**
     * Built by setB during onCreate; _slog checks for null before using it, while other callers
     * assume onCreate has already run.
     */
    public static ZCrypto cr = null;
    public static final int RequestCodeDivider = 65535;
    /**
     * onCreate passes pi - 100 + 64 to setA, so with pi at 100 the argument is 64, and any change
     * to pi shifts that argument by the same amount.
     */
    public static int pi = 100;
    /**
     * Stays 0 until setGlobalConstants runs, so dipToPixel returns 0 for any input before an
     * activity has set it.
     */
    public static float density = 0.0f;
    public static int displayWidth = 0;
    public static String AgentName = "";
    public static boolean isStageServerMode = false;
    /**
     * Default text; onCreate replaces it before setA copies it into er, and the token check
     * prefixes it with the agent name.
     */
    public static String fe = "에러입니다. 잠시 후 재시도 바랍니다.";
    public static String msgAccountPasswordKeypadTitle = "";
    public static String msgAccountPasswordInputHint = "비밀번호";
    public static String msgPasswordRequest = "선택된 계좌의 비밀 번호를 입력하십시오";
    /**
     * When false, closeConnections returns without disconnecting; activityStarted sets it back to
     * true.
     */
    public static boolean autoDisconnect = true;
    static public int swi = 0;
    /**
     * dConnTime and sConnTime are set and cleared together; isSaveTimeEmpty treats the pair as
     * empty if either one is missing.
     */
    public static Date dConnTime = null;
    public static String sConnTime;
    /**
     * Message codes handled by the AppHandler; the layout of msg.obj for each code is fixed by the
     * show method that posts it.
     */
    static final int SHOW_ALERT = 0;
    static final int SHOW_NOTI = 1;
    static final int SHOW_PROGRESS = 2;
    static final int START_TRADING = 3;
    static final int HIDE_PROGRESS = 4;
    static final int SHOW_CONFIRM = 6;
    static final int SHOW_LOGIN = 7;
    static final int CLOSE_CONNECTIONS = 8;
    static final int START_ACTIVITY = 9;
    static final int SHOW_CONFIRM_CUSTOMVIEW = 10;
    static final int SHOW_CUSTOM_VIEWALERTDIALOG = 11;
    static final int SHOW_CONFIRMWITHHYPERLINK = 401;
    static final int SHOW_CONFIRMWITHBUTTONTEXT = 413;
    static final int SHOW_CONFIRM_CUSTOM = 415;
    static final int SHOW_CONFIRM_CUSTOM_AND_BTN_TEXT = 416;
    static final int REQUEST_CONNECTIONS = 99;
    static final int FINISH_TOP_ACTIVITY = 98;
    public static final int SELECT_CERT = 1;
    public static final String deviceName = "android";
    public static String deviceUserId = "";
    public static final String keyUserId = "userId";
    private static final String sharedPreferenceKey = "semaphore.stocktrade";
    /**
     * Milliseconds between activityStopped and the scheduled CLOSE_CONNECTIONS; a value of 0 or
     * less schedules no close.
     */
    public static int socketDisconnectionDelay = 10000; // 10초
    /**
     * Long.MAX_VALUE means no stop is pending: setAppHandler stores it and activityStarted
     * compares against it.
     */
    static long connection_expire_t;
    public static final String supportEMail = "";
    public static String ClientIP = "";
    public static String PublicIP = "";
    /**
     * as holds the encrypted seed from sendTradeNoticeCheck. re is set to as after an OK token
     * result, and while re is non-empty later old-type checks skip the token request.
     */
    public static String as;
    public static String re;
    public static String versionName = "";
    static private TradeApp appContext = null;
    static private AppHandler handler = null;
    static private String cryptoKey;
    static private String customKey;
    static private boolean checkPossLoan = false;
    /**
     * One listener shared by every notice popup; the notice worker thread blocks on it with
     * waitResult until the dialog is answered.
     */
    static private ConfirmListener noticeListener = new ConfirmListener();
    private static boolean noticeCheckFinished = false;
    private static Handler noticeCheckCaller = null;
    private static Handler testCheckCaller = null;
    private static String PossLoanUrl = "";
    public static String er;
    /**
     * The last error report query, stored statically so the background sender in sendErrorNotify
     * reads it when its thread runs.
     */
    private static String errorNotifyUrl = "";
    public static String er2;
    public static String stockTradeNameStr = "";
    // 리플렉션으로 조회한 결과 객체
    static Object lon;

    /**
     * Intent extra keys, the broadcast action and the result codes exchanged with the manager
     * package when it launches this module.
     */
    public static class STMComInfo {
        public static final String nameStockTradeManager = "semaphore.stocktrademanager";

        public static final String tagCallerPackageNameStr = "whosecallme"; // semaphore.stocktrademanager 에서 호출된 경우 포함되는 값
        public static final String tagCalledByAutoProcBool = "calledbyautoproc"; // semaphore.stocktrademanager 호출될때 포함 되는 값
        public static final String tagResStockTradePackNameStr = "resstocktradepackname";
        public static final String tagResStockTradeAgentNameStr = "resstocktradeagentname";
        public static final String tagAutoCheckActionCodeInt = "autocheckactioncode"; // 실행 명령 코드 값
        public static final String tagStockTradeNameStr = "stocktradename"; // [ logon ] 출력용 문자열
        public static final String tagAutoCheckResponce = "semaphore.stocktrademanager.autocheck.reponse";
        public static final String tagAutoCheckResultInt = "autocheckresult";
        public static final String tagAutoCheckMessageStr = "tagAutoCheckMessage";
        public static final String tagBCActionFinish = "semaphore.stocktrademanager.finish";

        // 응답 코드 정의
        public static final int T_정상응답 = 1;
        /**
         * Values placed in tagAutoCheckResultInt by sendBroadcastToStockTradeManagerApp: show
         * methods send T_내부알림 and startTrading sends T_정상응답.
         */
        public static final int T_에러응답 = 2;
        public static final int T_응답없음 = 3;
        public static final int T_제어기능 = 7;
        public static final int T_내부알림 = 8; // tagAutoCheckMessageStr 부차 정보 사용
        public static final int T_내부에러 = 9;

        // 명령 코드
        public static final int A_로그인확인 = 1;

    }

    public static boolean checkPossLoan() {
        return checkPossLoan;
    }

    public static String getPossLoanUrl() {
        return PossLoanUrl;
    }

    /**
     * Bridges dialog callbacks on the main thread to a worker thread that blocks in waitResult;
     * every show method that takes one calls reset before posting, so earlier answers never leak
     * into a new dialog.
     */
    static public class ConfirmListener implements DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
        /**
         * True only after onClick; cancel and dismiss both leave it false.
         */
        boolean selectedOK = false; // 항목 선택을 OK 로 한것인지 Cancel 등으로 닫힌 것인지에 대한 정보
        int response;
        boolean hasResponse;

        /**
         * -1 marks "no button"; onCancel also stores -1, so a cancel and a never-answered dialog
         * report the same value.
         */
        private void reset() {
            response = -1;
            hasResponse = false;
            selectedOK = false;
        }

        @Override
        public synchronized void onClick(DialogInterface d, int which) {
            response = which;
            hasResponse = true;
            selectedOK = true;
            notifyAll();
        }

        @Override
        public synchronized void onCancel(DialogInterface d) {
            response = -1;
            hasResponse = true;
            selectedOK = false;
            notifyAll();
        }

        /**
         * Leaves response untouched, so a dismiss that follows onClick keeps the clicked button
         * index while still clearing selectedOK.
         */
        @Override
        public synchronized void onDismiss(DialogInterface d) {
            hasResponse = true;
            selectedOK = false;
            notifyAll();
        }

        /**
         * Returns at once if a callback has already fired, otherwise blocks on the monitor until
         * one of the three callbacks calls notifyAll. Calling it on the main thread would stall
         * the dialog callbacks that are meant to wake it.
         */
        public synchronized int waitResult() throws InterruptedException {
            if (hasResponse)
                return response;
            wait();
            return response;
        }

        public boolean isSelectedOK() {
            return selectedOK;
        }
    }

    /**
     * Reads metrics from the activity's default display; density feeds dipToPixel and displayWidth
     * is the display width in pixels.
     */
    public static void setGlobalConstants(Activity a) {
        DisplayMetrics met = new DisplayMetrics();
        WindowManager wm = null;
        wm = a.getWindowManager();
        wm.getDefaultDisplay().getMetrics(met);
        density = met.density; // dipToPixel 처리를 위한 density 값 참조
        displayWidth = wm.getDefaultDisplay().getWidth();
    }

    /**
     * Truncates toward zero, e.g. density 2.75 and 10 dip give 27.5, stored as 27.
     */
    public static int dipToPixel(double dip) {
        return (int) (dip * density);
    }

    /**
     * Runs from the delayed CLOSE_CONNECTIONS message. Example: a stop at t=1000 with a 10000 ms
     * delay sets the expiry to 11000, and the message at about 11000 gives diff ≥ 0, so both
     * sessions disconnect. If setAppHandler has reset the expiry to Long.MAX_VALUE, diff is
     * negative and nothing closes.
     */
    final void closeConnections() {
        long diff = System.currentTimeMillis() - connection_expire_t;
        Log.d("TradeLog","TraddApp, closeConnections="+diff);
        if (diff < 0 || !autoDisconnect) {
            // activity resumed during passing time
            return;
        }
        Log.d("TradeLog","TraddApp, now close connections...");
        if (SiseAgent.getInstance() != null) {
            SiseAgent.getInstance().disconnect();
        }
        if (TradeSession.getInstance() != null) {
            TradeSession.getInstance().disconnect();
        }
    }

    /**
     * Runs from the REQUEST_CONNECTIONS message that activityStarted schedules after a stop.
     */
    final void requestConnections() {
        TradeSession.getInstance().onConnectionRequest();
    }

    static public AppHandler getAppHandler() {
        return handler;
    }

    /**
     * Registering a handler marks the app as in the foreground: the expiry goes to Long.MAX_VALUE,
     * which turns any already queued close into a no-op.
     */
    static public void setAppHandler(AppHandler h) {
        handler = h;
        connection_expire_t = Long.MAX_VALUE;
    }

    /**
     * Acts only for the registered handler, and only if a stop has set a real expiry, in which
     * case reconnection is requested 100 ms later. connection_expire_t itself is left unchanged
     * here.
     */
    static public void activityStarted(AppHandler h) {
        autoDisconnect = true;

        if (handler == h) {
            if (connection_expire_t != Long.MAX_VALUE) {
                handler.sendEmptyMessageDelayed(REQUEST_CONNECTIONS, 100);
            }
            return;
        }
    }

    /**
     * Ignores handlers other than the registered one; removing queued CLOSE_CONNECTIONS first
     * means repeated stops leave a single pending close timed from the latest stop.
     */
    static public void activityStopped(AppHandler h) {
        if (handler == h) {
            connection_expire_t = System.currentTimeMillis() + socketDisconnectionDelay;
            if (socketDisconnectionDelay > 0) {
                handler.removeMessages(CLOSE_CONNECTIONS);
                handler.sendEmptyMessageDelayed(CLOSE_CONNECTIONS, socketDisconnectionDelay);
            }
        }
    }

    static public void finishTopActivity() {
        if (handler == null)
            return;
        handler.sendEmptyMessage(FINISH_TOP_ACTIVITY);
    }

    /**
     * Order matters: appContext is set first so getInstance works, fe is replaced before setA
     * copies it into er, and setA builds cr before anything decrypts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;

        fe = "거래모듈이 정상적이지 않습니다. 거래모듈을 사용할 수 없습니다.";

        // With pi at 100 this passes 64 together with the package name into the reflective chain
        // in setA.
        setA(this.getPackageName(), TradeApp.pi - 100 + 64);

        Globals.setGlobalsFromPref(this, 4);
    }

    static public TradeApp getInstance() {
        return TradeApp.appContext;
    }

    static public void showLogin() {
        if (handler == null)
            return;
        handler.sendEmptyMessage(SHOW_LOGIN);
    }

    /**
     * The first test is on a non-empty constant, so the branch depends on callerPackageName. For a
     * manager launch it broadcasts the title and message as T_내부알림 without finishing, and in auto
     * mode it returns before any dialog is posted.
     */
    static public void showConfirmOnlyWithCustomView(String title,
                                                     String message, int layout, ConfirmListener listener) {

        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showConfirmOnly:(" + title + ")" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        // The listener is reset even when no handler is registered and the message is then
        // dropped, so a thread waiting on it would never be woken.
        Message msg = new Message();
        listener.reset();
        msg.what = SHOW_CONFIRM_CUSTOMVIEW;
        // Slot 4 is fixed at true here; showConfirmCustomView passes its checkNewLine argument in
        // the same slot.
        msg.obj = new Object[] { title, message, layout, listener, true};
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showConfirmCustomView(String title,
                                             String message, int layout, ConfirmListener listener, boolean checkNewLine) {

        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showConfirmOnly:(" + title + ")" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        listener.reset();
        msg.what = SHOW_CONFIRM_CUSTOMVIEW;
        msg.obj = new Object[] { title, message, layout, listener, checkNewLine};
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showAlert(String title, String message) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showAlert:(" + title + ")" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        msg.what = SHOW_ALERT;
        // SHOW_ALERT carries a two-element String array rather than an Object array.
        msg.obj = new String[] { title, message };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showNotify(String message) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showNotify:" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        msg.what = SHOW_NOTI;
        msg.obj = message;
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    /**
     * Unlike the other show methods it sends no broadcast; for an automatic manager launch it only
     * suppresses the progress dialog.
     */
    static public void showProgress(String title, String message,
                                    DialogInterface.OnCancelListener cancelListener) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        msg.what = SHOW_PROGRESS;
        msg.obj = new Object[] { title, message, cancelListener };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showConfirm(String title, String message,
                                   ConfirmListener listener) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showConfirm:(" + title + ")" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        listener.reset();
        msg.what = SHOW_CONFIRM;
        // The trailing false separates this from showConfirmOnly, which posts the same
        // SHOW_CONFIRM code with true.
        msg.obj = new Object[] { title, message, listener, false };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    /**
     * Defaults to a cancelable dialog with colour value 4; these custom variants do no manager
     * check and accept a null listener.
     */
    static public void showConfirmCustom(SpannableStringBuilder title, SpannableStringBuilder content1,
            SpannableStringBuilder content2, SpannableStringBuilder content3, SpannableStringBuilder bottomText, ConfirmListener listener) {

        showConfirmCustom(title, content1, content2, content3, bottomText, listener, false, 4);

    }

    static public void showConfirmCustom(SpannableStringBuilder title, SpannableStringBuilder content1,
            SpannableStringBuilder content2, SpannableStringBuilder content3, SpannableStringBuilder bottomText,
            ConfirmListener listener, boolean nonCancelable) {

        showConfirmCustom(title, content1, content2, content3, bottomText, listener, nonCancelable, 4);

    }

    /**
     * Eight-slot obj layout that the handler reads for SHOW_CONFIRM_CUSTOM: four texts, bottom
     * text, listener, nonCancelable, colour.
     */
    static public void showConfirmCustom(SpannableStringBuilder title, SpannableStringBuilder content1,
            SpannableStringBuilder content2, SpannableStringBuilder content3, SpannableStringBuilder bottomText,
            ConfirmListener listener, boolean nonCancelable, int color) {

        Message msg = new Message();
        if(listener != null) {
            listener.reset();
        }
        msg.what = SHOW_CONFIRM_CUSTOM;
        msg.obj = new Object[] { title, content1, content2, content3, bottomText, listener, nonCancelable, color };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showConfirmCustomAndBtnText(SpannableStringBuilder title, SpannableStringBuilder content1,
            SpannableStringBuilder content2, SpannableStringBuilder content3, SpannableStringBuilder bottomText,
            ConfirmListener listener, boolean nonCancelable, int color, String btnPositiveText, String btnNegativeText) {

        Message msg = new Message();
        if(listener != null) {
            listener.reset();
        }
        msg.what = SHOW_CONFIRM_CUSTOM_AND_BTN_TEXT;
        // Same layout as showConfirmCustom with the positive and negative button texts appended as
        // slots 8 and 9.
        msg.obj = new Object[] { title, content1, content2, content3, bottomText, listener, nonCancelable, color, btnPositiveText, btnNegativeText };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showConfirmOnly(String title, String message,
                                       ConfirmListener listener) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showConfirmOnly:(" + title + ")" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        listener.reset();
        msg.what = SHOW_CONFIRM;
        msg.obj = new Object[] { title, message, listener, true };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showConfirmWithHyperLink(String title, String message, ConfirmListener listener, String hyperLink, String linkMessage) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showConfirmWithHyperLink:(" + title + ")" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        listener.reset();
        msg.what = SHOW_CONFIRMWITHHYPERLINK;
        // Slot 3 false means OK and Cancel; showConfirmOnlyWithHyperLink posts the same code with
        // true. The link URL and its label follow in slots 4 and 5.
        msg.obj = new Object[] { title, message, listener, false, hyperLink, linkMessage };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showConfirmOnlyWithHyperLink(String title, String message, ConfirmListener listener, String hyperLink, String linkMessage) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showConfirmOnlyWithHyperLink:(" + title + ")" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        listener.reset();
        msg.what = SHOW_CONFIRMWITHHYPERLINK;
        msg.obj = new Object[] { title, message, listener, true, hyperLink, linkMessage };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showConfirmWithBtnText(String title, String message, ConfirmListener listener,
            DialogInterface.OnClickListener btnNegativeListener, DialogInterface.OnCancelListener cancelListener,
            String btnPositiveText, String btnNegativeText) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showConfirmWithBtnText:(" + title + ")" + message, false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        listener.reset();
        msg.what = SHOW_CONFIRMWITHBUTTONTEXT;
        // The negative button and cancel events go to the separate listeners passed in, while the
        // ConfirmListener is still reset.
        msg.obj = new Object[] { title, message, listener, btnNegativeListener, cancelListener, btnPositiveText, btnNegativeText };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void showCustomAlertDialog(String title, View customView, ConfirmListener listener
            , DialogInterface.OnClickListener btnPositiveListener
            , DialogInterface.OnClickListener btnNegativeListener
            , String btnPositiveText, String btnNegativeText) {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            // The broadcast carries only the title, because the body is a View.
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_내부알림, "showCustomAlertDialog:(" + title + ")", false);
            if(calledByAutoProc) {
                return;
            }
        }

        Message msg = new Message();
        listener.reset();
        msg.what = SHOW_CUSTOM_VIEWALERTDIALOG;
        msg.obj = new Object[] { title, customView, listener, btnPositiveListener, btnNegativeListener, btnPositiveText, btnNegativeText };
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    static public void hideProgress() {
        Message msg = new Message();
        msg.what = HIDE_PROGRESS;
        if (handler == null)
            return;
        handler.sendMessage(msg);
    }

    /**
     * For a manager launch it reports login success; in auto mode forceFinish is true, so
     * doForceFinish exits the process before START_TRADING is posted.
     */
    static public void startTrading() {
        if (!Util.isEmpty(STMComInfo.nameStockTradeManager) && callerPackageName.equals(STMComInfo.nameStockTradeManager)) {
            sendBroadcastToStockTradeManagerApp(STMComInfo.T_정상응답, "[" + stockTradeNameStr + "]" + "로그인성공", calledByAutoProc);
        }

        Message msg = new Message();
        msg.what = START_TRADING;
        handler.sendMessage(msg);
    }

    /**
     * Posts the intent so the AppHandler starts the activity from its own context.
     */
    public static void startMyActivity(Intent intent) {
        Message msg = new Message();
        msg.what = START_ACTIVITY;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    /**
     * Set from the launching intent by setStockMasterData or initAppInfo. The empty-string default
     * keeps the equals checks in the show methods from meeting null and means no manager launch.
     */
    static public String callerPackageName = "";
    static public boolean calledByAutoProc = false;
    static public int calledAutoCheckActionCode = 1;

    /**
     * Copies launch extras into static state: the user id, preset stock code and hoga (-1 when
     * absent), the buy or sell tab and the isDanilga flag. Unlike initAppInfo it only logs when
     * server details are present.
     */
    public static boolean setStockMasterData(Activity a) {
        Intent intent = a.getIntent();
        deviceUserId = intent.getStringExtra(keyUserId); // extraData from intent
        String serverAddress = intent.getStringExtra("serverAddr");
        int serverPort = intent.getIntExtra("serverPort", -1);

        boolean siseInfoGiven = (serverAddress != null && serverPort > 0 && deviceUserId != null);
        if (siseInfoGiven) {
            Log.d("TradeLog","TradeApp [Sise] call : core initAppInfo setStockMasterData" );
        }

        TradeMain.tongSelectedStockCode = intent.getIntExtra("stockCode", -1);
        TradeMain.tongSelectedHoga = intent.getIntExtra("hoga", -1);

        int intSelectedItemOrdBS = intent.getIntExtra("tabIndex", 0);
        // A tabIndex of 0 or an absent extra selects the buy tab; any other value, e.g. 1 or 2,
        // selects the sell tab.
        if (intSelectedItemOrdBS == 0) {
            TradeMain.tongSelectedBuySell = TradeMain.getTabIndex_매수();
        } else {
            TradeMain.tongSelectedBuySell = TradeMain.getTabIndex_매도();
        }

        boolean isDanilga = intent.getBooleanExtra("isDanilga", false);
        TradeMain.tongSelectedIsDanilga = (isDanilga ? 1 : 0);
        Log.d("TradeLog", "[0.1초주문]"+"*** tongSelectedStockCode=" + TradeMain.tongSelectedStockCode + ", tongSelectedHoga=" + TradeMain.tongSelectedHoga + ", tongSelectedBuySell=" + TradeMain.tongSelectedBuySell + ", isDanilga=" + TradeMain.tongSelectedIsDanilga);

        // 호출 앱 정보 확인
        callerPackageName = Util.guardNull(intent.getStringExtra(STMComInfo.tagCallerPackageNameStr));
        calledByAutoProc = intent.getBooleanExtra(STMComInfo.tagCalledByAutoProcBool, false);
        calledAutoCheckActionCode = intent.getIntExtra(STMComInfo.tagAutoCheckActionCodeInt, STMComInfo.A_로그인확인);
        stockTradeNameStr = Util.guardNull(intent.getStringExtra(STMComInfo.tagStockTradeNameStr));

        return true;
    }

    /**
     * Same extraction as setStockMasterData, plus display constants. It hands the server address
     * to SiseAgent only when address, a positive port and the user id are all present.
     */
    public boolean initAppInfo(Activity currentActivity) {
        TradeApp.getInstance();
        setGlobalConstants(currentActivity); // 기기에 따른 density, 좌표계 값 설정

        Intent intent = currentActivity.getIntent();
        deviceUserId = intent.getStringExtra(keyUserId); // extraData from intent
        String serverAddress = intent.getStringExtra("serverAddr");
        int serverPort = intent.getIntExtra("serverPort", -1);

        boolean siseInfoGiven = (serverAddress != null && serverPort > 0 && deviceUserId != null);
        if (siseInfoGiven) {
            Log.d("TradeLog","TradeApp [Sise] call : core initAppInfo" );
            SiseAgent.getInstance().setServerAddress(serverAddress, serverPort, deviceUserId);
        }

        TradeMain.tongSelectedStockCode = intent.getIntExtra("stockCode", -1);
        TradeMain.tongSelectedHoga = intent.getIntExtra("hoga", -1);

        int intSelectedItemOrdBS = intent.getIntExtra("tabIndex", 0);
        if (intSelectedItemOrdBS == 0) {
            TradeMain.tongSelectedBuySell = TradeMain.getTabIndex_매수();
        } else {
            TradeMain.tongSelectedBuySell = TradeMain.getTabIndex_매도();
        }

        boolean isDanilga = intent.getBooleanExtra("isDanilga", false);
        TradeMain.tongSelectedIsDanilga = (isDanilga ? 1 : 0);
        Log.d("TradeLog", "[0.1초주문]"+"*** tongSelectedStockCode=" + TradeMain.tongSelectedStockCode + ", tongSelectedHoga=" + TradeMain.tongSelectedHoga + ", tongSelectedBuySell=" + TradeMain.tongSelectedBuySell + ", isDanilga=" + TradeMain.tongSelectedIsDanilga);

        // 호출 앱 정보 확인
        callerPackageName = Util.guardNull(intent.getStringExtra(STMComInfo.tagCallerPackageNameStr));
        calledByAutoProc = intent.getBooleanExtra(STMComInfo.tagCalledByAutoProcBool, false);
        calledAutoCheckActionCode = intent.getIntExtra(STMComInfo.tagAutoCheckActionCodeInt, STMComInfo.A_로그인확인);
        stockTradeNameStr = Util.guardNull(intent.getStringExtra(STMComInfo.tagStockTradeNameStr));

        return true;
    }

    /**
     * Needs onCreate to have run, because it goes through getInstance.
     */
    public static SharedPreferences getSharedPreferences() {
        return TradeApp.getInstance().getSharedPreferences(
                sharedPreferenceKey, Activity.MODE_PRIVATE);
    }

    /**
     * Runs the check on a new thread in one of two modes. The old type stores caller as
     * testCheckCaller and handles the server message, server time, token check and stock code
     * list. The new type stores noticeCheckCaller and shows a new notice popup. The finished flag
     * is cleared before the thread starts and set at its end.
     */
    private static void sendTradeNoticeCheck(final String deviceUserId, final String agentName, final int buildNo
            , final boolean isStageServerMode, final String customMsg, final boolean isOldType, final Handler caller) {

        final String uid;
        final String devMode;

        if(isOldType){
            testCheckCaller = caller;
        }
        else {
            noticeCheckCaller = caller;
        }
        finishedNoticeCheck(false);

        uid = deviceUserId;
        // "y" only when the caller asked for stage server mode.
        devMode = isStageServerMode ? "y" : "n"; // dev모드로 서버접근 할 경우 "y", 그외만 "n"
        Thread d = new Thread(new Runnable() {

            @Override
            public void run() {
                String sendUrl =
                        "https://trade-service.example/app/tradenoticecheck.aspx?"
                                + "uid=" + uid
                                + "&agent=" + agentName + "&v=" + buildNo + "&dev="
                                + devMode;
                if (customMsg != null) {
                    sendUrl += ("&message=" + customMsg);
                }
                // Old-type requests, and callers whose Handler class name contains LoginFormFake,
                // send u=false; all others send u=true.
                if(isOldType || (caller != null && caller.getClass().getName().contains("LoginFormFake"))){
                    sendUrl += "&u=false";
                }
                else {
                    sendUrl += "&u=true";
                }

                // A null document skips all parsing, but the token and stock code steps below
                // still run.
                Document document = Etc.readXmlDoc(sendUrl);
                boolean hasNewNotice = false;

                if (document != null) {
                    // Any missing node throws inside the try and is ignored. The server time goes
                    // through setSaveTime(serverTime, true), which falls back to the device clock
                    // when the value is empty.
                    if(isOldType) {
                        NodeList moduleNoticeNode = document.getElementsByTagName("message");
                        String str = "";
                        try {
                            str =
                                    moduleNoticeNode.item(0).getChildNodes().item(0).getNodeValue();
                            showNotify(str);
                        } catch (Exception e) {
                        }

                        // 서버 시간 동기 처리
                        String serverTime = "";
                        NodeList serverTimeNode = document.getElementsByTagName("ServerTime");
                        try {
                            serverTime = serverTimeNode.item(0).getChildNodes().item(0).getNodeValue();
                            setSaveTime(serverTime, true);
                        } catch (Exception e) {
                            Log.e("TradeLog", "connTime.setTime() Exception!!!! " + e.getMessage());
                            e.printStackTrace();

                        }
                    }
                    else if(Util.isEmpty(callerPackageName)
                            || !callerPackageName.equals(STMComInfo.nameStockTradeManager)
                            || !calledByAutoProc) {
                        // 자동 점검으로 호출된 경우에는 새공지 체크를 하지 않음
                        if(caller != null && !caller.getClass().getName().contains("LoginFormFake")) {
                            NodeList titlesStrings = document.getElementsByTagName("MessageItem");
                            try {
                                Element fstElmnt = (Element) titlesStrings.item(0);
                                if (fstElmnt != null) {
                                    final String messageTitle = Util.safeGetNodeValue(fstElmnt.getElementsByTagName("Title").item(0).getChildNodes());
                                    final String messageContent = Util.safeGetNodeValue(fstElmnt.getElementsByTagName("Body").item(0).getChildNodes());
                                    // Both title and body must be non-empty; Popup and MessageUrl
                                    // are optional and default to empty strings.
                                    if (!Util.isEmpty(messageTitle) && !Util.isEmpty(messageContent)) {
                                        String isPopup = "";
                                        String messageUrl = "";

                                        try {
                                            isPopup = Util.safeGetNodeValue(fstElmnt.getElementsByTagName("Popup").item(0).getChildNodes());
                                        } catch (Exception e) {
                                        }
                                        try {
                                            messageUrl = Util.safeGetNodeValue(fstElmnt.getElementsByTagName("MessageUrl").item(0).getChildNodes());
                                        } catch (Exception e) {
                                        }

                                        try {
                                            Thread.sleep(100);

                                            // Only Popup equal to "Y" together with a non-empty
                                            // URL gives the hyperlink dialog; otherwise a
                                            // single-button confirm is shown.
                                            if (isPopup.equals("Y") && !Util.isEmpty(messageUrl))
                                                showConfirmOnlyWithHyperLink(messageTitle, messageContent, noticeListener, messageUrl, "자세한 내용 확인");
                                            else
                                                showConfirmOnly(messageTitle, messageContent, noticeListener);

                                            Log.d("TradeLog", "new notice check!!! title=" + messageTitle + ", popup=" + isPopup);
                                            // Blocks this worker thread until the popup is
                                            // answered. hasNewNotice is set after the catch, so it
                                            // becomes true even if posting or waiting throws, and
                                            // MSG_FINISHED_NEWNOTICECHECK is then not sent.
                                            noticeListener.waitResult(); // 공지사항 팝업 확인까지 대기
                                        } catch (Exception ex) {
                                        }
                                        hasNewNotice = true;
                                    }
                                }
                            } catch (Exception ex0) {
                            }
                        }
                    }
                }

                // Runs only for the old type and only while re is empty; it first ensures a
                // connection time exists, because sConnTime goes into the payload.
                if (isOldType && Util.isEmpty(re)) {
                    if (isSaveTimeEmpty())
                        setSaveTime();
                    try {
                        Random r = new SecureRandom();
                        // customKey, when set by the four-argument overload, replaces the
                        // decrypted key as the first payload field.
                        String decKey = cr.decrypt("");
                        if (!Util.isEmpty(customKey)) {
                            decKey = customKey;
                        }
                        // Payload fields are joined by '|': key, the decrypted as, sConnTime and a
                        // SecureRandom int. The result is encrypted with a separate ZCrypto and
                        // URL-encoded into the request.
                        String encData = decKey + '|'
                                + cr.decrypt(as)
                                + '|'
                                + sConnTime
                                + '|'
                                + r.nextInt();
                        encData = new ZCrypto(
                                cr.decrypt(""))
                                .encrypt(encData);

                        String url =
                                "https://trade-service.example/app/TradeToken.aspx?t="
                                        + URLEncoder.encode(encData);
                        // If readXmlDoc yields no document the call on it throws, and the outer
                        // catch logs exception2 without notifying testCheckCaller.
                        NodeList resultString = Etc.readXmlDoc(url).getElementsByTagName("Result");
                        try {
                            String result = resultString.item(0).getChildNodes().item(0).getNodeValue();
                            Log.i("TradeLog", "result=" + result);
                            if (!Util.isEmpty(AgentName))
                                er = "[" + AgentName + "] " + fe;
                            // OK copies as into re so later old-type checks skip this step. Any
                            // other result reports the error, clears as and sends
                            // MSG_FINISHED_TESTCHECK with er.
                            if (result.equals("OK")) {
                                re = as;
                            } else {
                                slog("result err=" + result + ", msg=" + er);
                                // The tag shows at most the first 10 characters of as plus its
                                // length, e.g. a 24-character value gives its first 10 characters
                                // and "/cs:24".
                                String tagStr = er + "(r:" + result + "/k:" + decKey + "/cv:";
                                as = Util.guardNull(as);
                                if(as.length() > 10) tagStr += as.substring(0,10);
                                else  tagStr += as;

                                tagStr += "/cs:" + as.length()+ ")";
                                // finish is true, so the report goes out on its own thread rather
                                // than this one.
                                sendErrorNotify("check-result", tagStr, uid, true);
                                as = "";
                                if (testCheckCaller != null) {
                                    Message message = new Message();
                                    message.what = MSG_FINISHED_TESTCHECK;
                                    message.obj = er;
                                    testCheckCaller.sendMessage(message);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("TradeLog", "exception1 : ");
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        Log.e("TradeLog", "exception2 : ");
                        e.printStackTrace();

                    }
                }

                // 종목코드 DB
                if (isOldType && !StockCodeMng.checkDownloaded()) {
                    StockCodeMng.setStockCodeList(readStockCodeMngURL());
                    if (testCheckCaller != null) {
                        testCheckCaller.sendEmptyMessage(MSG_FINISHED_STOCKCODEMNGCHECK);
                    }
                }

                // Marks completion in both modes; the caller message goes out only for the new
                // type when no popup was shown.
                noticeCheckFinished = true;
                if(!isOldType && !hasNewNotice) {
                    if (noticeCheckCaller != null) {
                        // 새공지가 표시되지 않은 경우 호출측에 완료 알림
                        noticeCheckCaller.sendEmptyMessage(MSG_FINISHED_NEWNOTICECHECK);
                    }
                }
            }
        });
        d.start();
    }

    /**
     * The extra argument is stored as customKey for the token payload, not sent as the message
     * query parameter.
     */
    public static String sendTradeNoticeCheck(Activity a, String agentName, Handler caller, String customMsg) {
        customKey = customMsg;
        return sendTradeNoticeCheck(a, agentName, caller);
    }
    /**
     * Records the agent name and version, derives as once, starts the old-type check only when the
     * user id extra exists, and always ends with setStockMasterData. It returns versionName, which
     * is empty if the package lookup fails.
     */
    public static String sendTradeNoticeCheck(Activity a, String agentName, Handler caller) {
        AgentName = agentName;
        String deviceUserId = a.getIntent().getStringExtra(keyUserId);
        versionName = "";
        PackageManager packageManager = a.getPackageManager();
        int buildNo = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(a.getPackageName(), 0);
            versionName = packageInfo.versionName;
            buildNo = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //- ignore
        }
        TradeApp.swi = 10;

        if (deviceUserId != null) {
            final boolean isStageServerMode = a.getIntent().getBooleanExtra("isStageServerMode",
                    false);

            // Runs only while as is empty and after setA has filled lon. The first array element's
            // method result is parsed to an int seed, which stays 0 for an empty array, and as
            // becomes the encrypted decimal text, e.g. seed 0 gives encrypt("0").
            if(Util.isEmpty(as) && lon != null && cr != null) {
                try {
                    Field field1 = lon.getClass().getField(cr.decrypt(""));
                    Object objVal = field1.get(lon);
                    int seed = 0;
                    Object[] objs = (Object[]) objVal;
                    if (objs != null && objs.length > 0) {
                        Method method2 = objs[0].getClass().getMethod(cr.decrypt(""));
                        String objVal2 = method2.invoke(objs[0], (Object[]) null).toString();
                        seed = Util.tryParseInt0(objVal2);
                    }
                    as = Util.guardNull(cr.encrypt(seed + ""));
                } catch (Exception e) {
                    Log.e("TradeLog", "sendTradeNoticeCheck() Exception!");
                    e.printStackTrace();
                }
            }
            sendTradeNoticeCheck(deviceUserId, AgentName, buildNo, isStageServerMode, null, true, caller);
        }

        setStockMasterData(a);

        return versionName;
    }

    /**
     * Reads the user id under a key obtained from cr. If it is present the new-type check starts;
     * if it is absent a non-null caller receives message 535 with a string from cr as obj.
     */
    public static void sendTradeNoticeCheckNew(Activity a, String agentName, Handler caller) {
        String deviceUserId = a.getIntent().getStringExtra(cr.decrypt(""));
        int buildNo = 0;
        PackageManager packageManager = a.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(a.getPackageName(), 0);
            buildNo = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            //- ignore
        }

        if (deviceUserId != null) {
            final boolean isStageServerMode = a.getIntent().getBooleanExtra("isStageServerMode",
                    false);
            sendTradeNoticeCheck(deviceUserId, agentName, buildNo, isStageServerMode, null, false,caller);
        } else if(caller != null) { // deviceUserId = null
            Message message = new Message();
            message.what = 535;
            message.obj = cr.decrypt("");
            caller.sendMessage(message);
        }
    }

    /**
     * Sends without waiting; the h parameter is Etc.BKDRHash of uid, and any failure ends the
     * thread silently.
     */
    public static void sendTradeNotify(String uid, String action, String agentName, String norifyMsg) {
        final String sendUrl =
                String.format(
                        "https://trade-service.example/app/tradenotify.aspx?uid=%s&u=%s&a=%s&cmd=trade&val=%s&h=%s",
                        uid, action, agentName, norifyMsg, Etc.BKDRHash(uid));

        final Thread d = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Etc.readXmlDoc(sendUrl);
                } catch (Exception e) {
                    return;
                }
            }
        });
        d.start();
    }

    /**
     * Reads the response line by line into the list; on any error it logs and returns the lines
     * read so far, which may be none.
     */
    static ArrayList<String> readStockCodeMngURL() {
        ArrayList<String> data = new ArrayList<String>();
        BufferedReader br = null;
        try {
            String theUrl = "https://trade-service.example/app/corpinfo/stockcodespecial.aspx";
            URL url = new URL(Etc.serviceUrl(theUrl));
            URLConnection ucon = url.openConnection();

            br = new BufferedReader(new InputStreamReader(ucon.getInputStream()));

            String str = null;
            while ((str = br.readLine()) != null) {
                data.add(str);
            }
            br.close();
        } catch (Exception e) {
            Log.i("TradeLog", "stock list downloading error:" + e.toString());
            e.printStackTrace();
        } finally {
            app.Util.close(br);
        }
        return data;
    }

    /**
     * Must run before any cr.decrypt call; setA calls it before its reflective lookups.
     */
    private void setB() {
        cryptoKey = "YOUR_KEY";
        cr = new ZCrypto(cryptoKey);
    }

    /**
     * Sets er and er2, builds cr, then runs a reflective chain. It calls a no-argument method on
     * this, then calls a method taking a class named through cr and an int on that result, passing
     * s1 and j. The final object is kept in lon; on failure lon stays null and seed derivation is
     * skipped.
     */
    private void setA(String s1, int j) {
        er = fe;
        er2 = getString(R.string.ew2);

        setB();
        try {
            // 리플렉션으로 조회한 결과를 lon 에 보관
            Method method1 = getClass().getMethod(cr.decrypt(""));
            Object objVal = method1.invoke(this, (Object[]) null);
            Class[] paramType = new Class[2];
            paramType[0] = Class.forName(cr.decrypt(""));
            paramType[1] = int.class;
            Method method2 = objVal.getClass().getMethod(cr.decrypt(""), paramType);
            lon = method2.invoke(objVal, s1, j);

        } catch (Exception e) {
            Log.e("TradeLog", "--- Exception");
            e.printStackTrace();
        }
    }

    public static void setPossLoanCheck(boolean enable, String url) {
        checkPossLoan = enable;
        PossLoanUrl = url;
    }

    /**
     * Matches agentName against fixed codes; a null, empty or unlisted name yields an empty
     * string.
     */
    private static String _getTK(String agentName) {
        String tk = "";
        if (agentName != null && agentName.length() > 0) {
            if (agentName.equals("etrade")) {
                tk = "";
            } else if (agentName.equals("hyundai")) {
                tk = "";
            } else if (agentName.equals("sk2")) {
                tk = "";
            }

        }
        return tk;
    }

    private static void finishedNoticeCheck(boolean finished) {
        noticeCheckFinished = finished;
    }
    public static boolean isFinishedNoticeCheck() {
        return noticeCheckFinished;
    }

    public static String getProgramVersion() {
        PackageManager packageManager = TradeApp.getInstance().getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(getInstance().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //- ignore

        }
        return versionName;
    }

    /**
     * Builds the support mail body from a notice header, agent name and version, manufacturer and
     * model, OS release and SDK level, the device user id and the given class name.
     */
    public static String buildInfoBody(String className){
        String info = "";
        info += "아래 정보는 효과적인 고객지원을 위해 제공되는 정보입니다.\n" +
                "제공을 원치 않으시면 삭제 후 전송 하십시오.";

        String programVersion = getProgramVersion();
        SharedPreferences preference = TradeApp.getSharedPreferences();
        String deviceUserId = TradeApp.deviceUserId;
        preference.getString("accountID", "");

        info += ("\n프로그램버전: " + AgentName + " " + programVersion);
        info += ("\n기기정보: " + Build.MANUFACTURER + "["
                + Build.MODEL + "]");
        info += ("" + Build.VERSION.RELEASE + "("
                + Build.VERSION.SDK_INT + ")");
        info += ("\n개인화코드: " + deviceUserId);
        info += ("\nClassName: " + className);
        info += "\n";
        return info;
    }

    /**
     * Maps an agent code to its display name and returns unknown codes unchanged; v must not be
     * null, since equals is called on it.
     */
    public static String getTradeAgentName(String v)
    {
        if(v.equals("hyundai"))
            return "KB증권";
        else if(v.equals("tongyang"))
            return "유안타증권";
        else if(v.equals("mirae"))
            return "미래에셋증권";
        else if(v.equals("etrade"))
            return "이베스트투자증권";
        else if(v.equals("woorimug"))
            return "NH투자증권";
        else if(v.equals("hankook"))
            return "한국투자증권";
        else if(v.equals("kiwoom"))
            return "키움증권";
        else if(v.equals("hana"))
            return "하나금융투자";
        else if(v.equals("sk"))
            return "SK증권";
        else if(v.equals("daishin"))
            return "대신증권";
        else if(v.equals("shinhan"))
            return "신한금융투자";
        else if(v.equals("ibk"))
            return "IBK투자증권";
        else if(v.equals("etofuture"))
            return "선물배틀";

        return v;
    }

    /**
     * Writes the last 1000 collected log lines to a file in internal storage, then opens a mail
     * chooser with that file attached through a FileProvider URI. Returns before the chooser if
     * the package name cannot be read.
     */
    public static void sendLogFile(String className) {

        LogCollector collector = new LogCollector(getInstance().getBaseContext());
        ArrayList<String> lines = collector.collect();

        // 앱 내부 저장소의 로그 디렉터리
        File fileDir = new File(getInstance().getBaseContext().getFilesDir() + "/.StockTradeLogs");

        if(!fileDir.exists()) {
            fileDir.mkdirs();
        }
        final File file = new File(fileDir, "log.txt");
        try {
            file.createNewFile();
            FileWriter fw = new FileWriter(file);
            int pos = 0;
            int count = 1000;
            int index = lines.size() - count;
            for(String line: lines){
                if(pos++ >= index) {
                    fw.write(line+"\n");
                }
            }
            fw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        String subject = "[증권통 "+getTradeAgentName(AgentName)+" 거래모듈 로그] 제목을 입력해 주세요.";
        String body = TradeApp.buildInfoBody(className);
        String packageName = "";
        Intent intent = Etc.createEmailIntent("", supportEMail, subject, body);
        // Add attachment
        PackageManager pm = getInstance().getBaseContext().getPackageManager();
        try {
            packageName = pm.getPackageInfo(getInstance().getBaseContext().getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(Util.isEmpty(packageName))
            return ;

        // The authority is the package name plus ".file.provider".
        Uri imageUri = FileProvider.getUriForFile( getInstance().getBaseContext(), packageName + ".file.provider",file);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Send
        Intent chooser = Intent.createChooser(intent, "메일 보내기");
        // NEW_TASK is needed because the chooser is started from the application context rather
        // than from an activity.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getInstance().getBaseContext().startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public abstract Class getLoginActivity();

    public static void resetSaveTime() {
        sConnTime = "";
        dConnTime = null;
    }

    /**
     * Stamps the connection time from the device clock, clearing any previous pair first.
     */
    public static void setSaveTime() {
        if (!isSaveTimeEmpty())
            resetSaveTime();

        sConnTime = Util.convertDateToString(dConnTime = Calendar.getInstance().getTime());
        printSaveTime("conn [This System]");
    }

    /**
     * An empty serverTime falls back to the device clock only when isNewTime is true; otherwise
     * the previous pair is kept. A non-empty value is stored as given and parsed into dConnTime.
     */
    public static void setSaveTime(String serverTime, boolean isNewTime) {

        if (Util.isEmpty(serverTime)) {
            Log.e("TradeLog", "ServerTime is empty!!! use system time");
            if(isNewTime) setSaveTime();
            return;
        }

        sConnTime = serverTime;

        dConnTime = Util.convertStringToDate(serverTime);
        printSaveTime("conn [Server]");
    }

    public static boolean isSaveTimeEmpty() {
        return (Util.isEmpty(sConnTime) || dConnTime == null);
    }

    public static void printSaveTime(String tag) {

        if (!isSaveTimeEmpty()) {
            Log.i("TradeLog", tag + " : time=" + dConnTime.toLocaleString() + "" + sConnTime);
        } else {
            Log.i("TradeLog", tag + " : time is empty.....");
        }
    }

    /**
     * Gathers a uid (deviceUserId when none is passed; it returns if both are empty), version
     * name, network type and subtype, operator, OS, model and the session deviceID. Each probe
     * keeps its default on failure. finish true sends from a new thread; false sends on the
     * caller's thread.
     */
    private static void sendErrorNotify(final String action, String msg, String uid, boolean finish) {
        String vc = "";
        String diviceOsVersion = "";
        int networkType = -1;
        int networkSubType = -1;
        String operatorName = "";
        String deviceModel = "";
        String phoneNum = "";

        if (Util.isEmpty(uid)) {
            uid = Util.guardNull(deviceUserId);
        }
        if(Util.isEmpty(uid)) {
            Log.e("TradeLog", "sendErrorNotify() : uid is null or empty!");
            return;
        }

        try {
            PackageManager packageManager = TradeApp.getInstance().getPackageManager();
            if(packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(getInstance().getPackageName(), 0);
                if(packageInfo != null) {
                    vc = Util.guardNull(packageInfo.versionName);
                }
            }
        } catch (Exception e) {
            vc = "";
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNet = cm.getActiveNetworkInfo();
                if(activeNet != null) {
                    networkType = activeNet.getType();
                    networkSubType = activeNet.getSubtype();
                }
            }
        } catch (Exception e) {
            networkSubType = -1;
        }

        try {
            TelephonyManager t = (TelephonyManager) getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (t != null)
                operatorName = Util.guardNull(t.getNetworkOperatorName());
            else
                operatorName = "";
        } catch (Exception e) {
            operatorName = "";
        }

        try {
            diviceOsVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
            try {
                deviceModel = Build.MANUFACTURER + "[" + Build.MODEL + "]";

                if(TradeSession.getInstance() != null) {
                    phoneNum = Util.guardNull( TradeSession.getInstance().deviceID );
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            diviceOsVersion = "";
        }

        try {
            String sendUrl = "https://trade-service.example/app/errnotify.aspx"
                    + "?skey=" + URLEncoder.encode(
                    new ZCrypto(cr.decrypt("")).
                            encrypt(String.format("uid=%s&a=%s&vn=%s&m=%s&type=%s&os=%s&dm=%s&nettype=%d&subnettype=%d&p=%s&operator=%s"
                                    , Util.guardNull(uid), Util.guardNull(TradeApp.AgentName)
                                    , Util.guardNull(vc)
                                    , Util.guardNull(msg+"*") //- error msg
                                    , Util.guardNull(action)  //- check-result 등
                                    , Util.guardNull(diviceOsVersion) // os version
                                    , Util.guardNull(deviceModel) // device model
                                    , networkType
                                    , networkSubType
                                    , Util.guardNull(phoneNum) // device id
                                    , Util.guardNull(operatorName) // network operator name
                            )));

            String fUrl = sendUrl;
            // Stored in the static field because the background sender below reads errorNotifyUrl,
            // not the local variable.
            errorNotifyUrl = sendUrl;

            if(!finish) {
                Etc.readXmlDoc(fUrl);
            }
        } catch (Exception e) {
            // ignore
        }

        if(finish) {
            // 백그라운드로 전송
            Thread d = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String fUrl = errorNotifyUrl;
                        Etc.readXmlDoc(fUrl);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            d.start();
        }
    }

    /**
     * Broadcasts the module's package id, agent name, action code, display name, result code and
     * message under the manager's response action. forceFinish then calls doForceFinish, and every
     * exception is swallowed.
     */
    public static void sendBroadcastToStockTradeManagerApp(int result, String message, boolean forceFinish) {
        try {
            if(getInstance() == null) {
                Log.e("TradeLog","sendBroadcastToStockTradeManagerApp, getInstance() is null");
                return;
            }

            Intent iraw = new Intent();
            iraw.putExtra(STMComInfo.tagResStockTradePackNameStr, Globals.packID);
            iraw.putExtra(STMComInfo.tagResStockTradeAgentNameStr, AgentName);
            iraw.putExtra(STMComInfo.tagAutoCheckActionCodeInt, calledAutoCheckActionCode);
            iraw.putExtra(STMComInfo.tagStockTradeNameStr, stockTradeNameStr);
            iraw.putExtra(STMComInfo.tagAutoCheckResultInt, result);
            iraw.putExtra(STMComInfo.tagAutoCheckMessageStr, message);
            iraw.setAction(STMComInfo.tagAutoCheckResponce);

            getInstance().sendBroadcast(iraw);
            if(forceFinish)
                doForceFinish(); // force finish
        } catch (Exception ex) {

        }

    }

    /**
     * If the registered handler's activity is an instance of the login class it is finished first;
     * the process then exits with status 0 in every case that reaches the exit call.
     */
    public static void doForceFinish() {
        try {
            if(handler != null) {
                Activity finishActivity = handler.getActivity();
                if(finishActivity != null && getInstance().getLoginActivity().isInstance(finishActivity)) {
                    Log.d("TradeLog","AppHandler, processMsg, finish LoginForm");
                    finishActivity.finish();
                }
            }

            System.runFinalization();
            System.exit(0);
        } catch (Exception ex) {

        }
    }

    public static String getTK(String agentName) {
        return _getTK(agentName);
    }

    /**
     * These overloads default to INFO level and an empty caller tag before reaching _slog.
     */
    public static void slog(String msg) {
        slog(Log.INFO, "", msg);
    }
    public static void slog(String caller, String msg) {slog(Log.INFO, caller, msg);}
    public static void slog(int logLevel, String msg) {
        slog(logLevel, "", msg);
    }

    public static void slog(int logLevel, String caller, String msg) {
        _slog(logLevel, caller, msg);
    }

    /**
     * Refuses an empty message or a null cr. DEBUG_DUMP logs plain text with a marker, otherwise
     * the message is encrypted. ASSERT is logged as a warning, unknown levels as info, and
     * exceptions are dropped.
     */
    private static void _slog(int logLevel, String caller, String msg) {

        if(Util.isEmpty(msg)
                || cr == null) {
            Log.e("TradeLog", "slog error! msg=" + Util.guardNull(msg) +", caller="+Util.guardNull(caller));

            return ;
        }

        try {
            String output = "";
            String header = "[slog]";

            if(!Util.isEmpty(caller)) {
                header = "[slog:" + caller + "]";

            }

            if(DEBUG_DUMP) {
                output = header + "[*DEBUGON*]"+msg;
            }
            else {
                output = header + cr.encrypt(msg);

            }

            switch(logLevel){
                case Log.VERBOSE:
                    Log.v("TradeLog", output);
                    break;
                case Log.DEBUG:
                    Log.d("TradeLog", output);
                    break;
                case Log.INFO:
                    Log.i("TradeLog", output);
                    break;
                case Log.WARN:
                case Log.ASSERT:
                    Log.w("TradeLog", output);
                    break;
                case Log.ERROR:
                    Log.e("TradeLog", output);
                    break;
                default:
                    Log.i("TradeLog", output);
                    break;
            }

        } catch (Exception e) {
        }


    }

    public static void removeTopActivity(Activity a) {}
}
