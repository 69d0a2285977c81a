/*
 * Abstract trading session built on SiseAgent, with the most recently constructed instance kept as
 * a process-wide singleton. Login has two stages: doLogin stores a passport (isActive), and a
 * subclass later supplies the account list through setTradeAccounts (isLogedin). The
 * selected-account index points into that list and is reset to 0 whenever the list is replaced.
 * doLogout clears the list and, depending on the caller and the disconnect flag, the saved
 * credentials, passport and connection. Subclasses implement query sending, orders, price
 * extraction and secure keyboard handling.
 */
package semaphore.stocktrade.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

import semaphore.stocktrade.AppHandler;
import semaphore.stocktrade.SecureActivity;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.sise.SiseAgent;
import semaphore.stocktrade.ui.TradeHandler;
import semaphore.stocktrade.util.Util;
import semaphore.stocktrade.util.mlog;

public abstract class TradeSession extends SiseAgent {
    /**
     * MSG_ERROR sits at Integer.MIN_VALUE, below every other code here, which run from 1 to 9.
     */
    public static final int MSG_ERROR = Integer.MIN_VALUE;
    public static final int MSG_SEARCH_RESULT = 1;
    public static final int MSG_MAX_AVAILABLE = 2;
    public static final int MSG_YESUKUM_DATA = 3;
    public static final int MSG_MAX_AVAILABLE2 = 4;
    public final static int MSG_ENABLE_REFRESH_BUTTON = 5;
    public final static int MSG_SEARCH_RESULT_TOPDATA = 6;
    public final static int MSG_SEARCH_REQ_SELECT_STOCK = 7;
    public final static int MSG_SEARCH_RESULT_ETCDATA = 8;
    public final static int MSG_TRADE_REQUEST_DATA = 9;

    public static final String NAME_PERIOD_RESERV = "기간예약";
    public static final String KEY_PERIOD_RESERV_TYPE = "기간예약타입";
    public static final String KEY_PERIOD_RESERV_STARTDATE = "기간예약시작일";
    public static final String KEY_PERIOD_RESERV_ENDDATE = "기간예약종료일";
    public static final String TYPE_PERIOD_RESERV_ALLVOL = "전량";
    public static final String TYPE_PERIOD_RESERV_RESTVOL = "잔량";

    public static final int ARGS_LAST_DATA = 99;

    /**
     * Stays "" until setDeviceID fills it with a 12-character value.
     */
    public String deviceID = "";
    public static boolean enableExtraBtn = false;
    public static String titleExtraBtn = "추가";

    /**
     * Overwritten by every constructor call, so getInstance returns the latest session, or null
     * before any is built.
     */
    private static TradeSession instance = null;

    protected TradePassport passport;
    private ArrayList<TradeAccount> tradeAccounts;
    private Intent currentSearchIntent = null;
    /**
     * Index into tradeAccounts; it is not range-checked when set.
     */
    private int selectedAccountIndex;
    public int sanghanGa = 0;

    private SearchIntent[] searchIntents;

    protected TradeSession(SearchIntent[] queries, boolean checkAvailable) {
        super(checkAvailable);
        instance = this;

        this.searchIntents = queries;
    }

    public Intent getCurrentSearchIntent() {
        return currentSearchIntent;
    }

    public void setCurrentSearchIntent(Intent intent) {
        this.currentSearchIntent = intent;
    }

    /**
     * 전화번호, Android ID, IP 순으로 12자리 기기 ID를 만든다.
     */
    public void setDeviceID(Context ctx) {
        TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

		String main;
        String extra;

		// getLine1Number can return null, so it is normalized to "" before trimming.
		String phoneNo = tMgr.getLine1Number();
		if ( phoneNo==null )
			phoneNo = "";
        phoneNo = phoneNo.trim();

        extra = "";
        // Numbers shorter than 4 characters fall through to the Android ID. A "+82" prefix is
        // replaced by "0", e.g. "+821012345678" becomes "01012345678", giving "P01012345678",
        // exactly 12 characters. Other numbers get twelve zeros appended, so the final cut to 12
        // characters still yields a full-length ID.
        if ( phoneNo.length()>=4 ) {
            if ( phoneNo.startsWith("+82") )
                extra = Util.getOnlyNumberString("0" + phoneNo.substring(3));
            else
                extra = Util.getOnlyNumberString(phoneNo+"000000000000");
         }

        // The phone source is marked with prefix "P" and the Android ID with "R"; the IP source
        // gets no letter.
        if ( extra!=null && extra.length()>0 ) {
            main = "P" + extra;    // Phone prefix
        }else {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if ( androidId==null )
                androidId = "";
            androidId = androidId.trim();
            extra = Util.getOnlyNumberString(androidId);
            if ( extra!=null && extra.length()>0 )
                main = "R" + extra;   // Android ID prefix
            else {

                String ipAddress = Util.getIPFormat(TradeApp.ClientIP,false);
                String[] ip = ipAddress.split("\\.");
                if ( ip.length>=4 && !ipAddress.equals("127.0.0.1") ) {
                    // IP 각 자리를 3자리씩 채움
                    extra = String.format("%03d%03d%03d%03d", Integer.parseInt(ip[0]),Integer.parseInt(ip[1]),Integer.parseInt(ip[2]),Integer.parseInt(ip[3]));
                }else {
                    extra = Util.getIPFormat(TradeApp.PublicIP,false);
                }
                main = Util.getOnlyNumberString(extra + "000000000000");
            }
        }
        // Padding with twelve spaces before cutting keeps the result at exactly 12 characters:
        // short IDs get trailing spaces and long ones are truncated.
        main = (main+"            ").substring(0,12);
		deviceID = main;
    }

    public boolean isActive() {
        return passport != null;
    }

    public static TradeSession getInstance() {
        return instance;
    }

    public TradePassport getPassport() {
        return passport;
    }

    /**
     * Clearing the accounts makes isLogedin false until the subclass calls setTradeAccounts.
     * Cancelling the progress dialog runs loginCancelListener.
     */
    public void doLogin(TradePassport passport) {
        this.passport = passport;
        this.tradeAccounts = null;

        mlog.l("goLogin, set tradeAccounts to null");

        TradeApp.showProgress("로그인", "로그인 절차 처리 중입니다.", loginCancelListener);
    }

    public void doLogout(boolean disconnectSession) {

        // When the caller package matches the configured manager name, saved credentials and the
        // passport are kept. Only the accounts are cleared, the session is optionally dropped, and
        // the app is force-finished in auto mode. Exceptions on this path are swallowed.
        if (!Util.isEmpty(TradeApp.STMComInfo.nameStockTradeManager) && TradeApp.callerPackageName.equals(TradeApp.STMComInfo.nameStockTradeManager))
        {
            try {
                tradeAccounts = null;
                if (disconnectSession) {
                    super.removePendingRequests();
                    super.disconnect();
                }

                if (TradeApp.calledByAutoProc)
                    TradeApp.doForceFinish();
            } catch (Exception e) {
            }
            return;
        }
        // Otherwise the saved user ID and all password entries are blanked with commit(), which
        // writes synchronously. The passport is cleared only when disconnecting, and the finally
        // block resets TradeApp.re even if an exception occurs.
        try {
            SharedPreferences prefs = TradeApp.getSharedPreferences();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("userId", "");
            edit.putString("userPassword", "");
            edit.putString("userPasswordEnc", "");
            edit.putString("certPassword", "");
            edit.putString("certPasswordEnc", "");
            edit.commit();

            Log.i("jdoe", "doLogout, set tradeAccounts to null");
            this.tradeAccounts = null;

            if (disconnectSession) {
                passport = null;
                super.removePendingRequests();
                super.disconnect();
            }
        } catch (Exception e) {
            handleException(-1, e);
        } finally {
            TradeApp.re = "";
        }
    }

    public boolean isLogedin() {
        return tradeAccounts != null;
    }

    protected void notifyConnecting() {
        TradeApp.showProgress(null, "네트웍 연결 중입니다.", connectCancelListener);
    }

    DialogInterface.OnCancelListener loginCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public synchronized void onCancel(DialogInterface dialog) {
            // The connection is dropped first, so doLogout is told not to disconnect a second
            // time.
            disconnect();
            doLogout(false);
        }
    };

    DialogInterface.OnCancelListener connectCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public synchronized void onCancel(DialogInterface dialog) {
            disconnect();
        }
    };

    public ArrayList<TradeAccount> getAccounts() {
        return this.tradeAccounts;
    }

    /**
     * The index is stored before get(), so a null list or an out-of-range index throws but still
     * leaves the bad index in place.
     */
    public TradeAccount setSelectedAccount(int selected) {
        selectedAccountIndex = selected;
        return this.tradeAccounts.get(selected);
    }

    /**
     * Returns null before login or after logout, when the list is null.
     */
    public TradeAccount getSelectedAccount() {
        if (this.tradeAccounts == null)
            return null;
        else
            return this.tradeAccounts.get(selectedAccountIndex);
    }

    public int getSelectedAccountIndex() {
        return selectedAccountIndex;
    }

    public SearchIntent getSearchQuery(int trCode) {
		// Scans from the end, so if codes repeat, the entry latest in the array wins; returns null
		// when nothing matches.
		for ( int i = this.searchIntents.length ; --i>=0 ; )
			if (this.searchIntents[i].getTrCode().equals(trCode))
				return this.searchIntents[i];

		return null;
	}

	/**
	 * Same backward scan, matched on each intent's toString().
	 */
	public SearchIntent getSearchQuery(String queryName) {
		for ( int i = this.searchIntents.length ; --i>=0 ; )
			if ( this.searchIntents[i].toString().equals(queryName) )
				return searchIntents[i];

		return null;
	}

	public SearchIntent[] getSearchQueries() {
		return searchIntents;
	}

	protected void setTradeAccounts(ArrayList<TradeAccount> accountList) {
        if (accountList != null) {
            mlog.l("TradeSession, setTradeAccounts size=" + accountList.size());
        }
        this.tradeAccounts = accountList;

        // Reset on every replacement, including a null or empty list, so a previous index never
        // carries over.
        selectedAccountIndex = 0;
    }

    public static void setExtraBtn(boolean enable, String title) {
        enableExtraBtn = enable;
        // A null or empty title keeps the current button title.
        if (title != null && title.length() > 0) {
            titleExtraBtn = title;
        }
    }

    /**
     * Logs out, finishes the current activity if there is one, and when bExitProgram is set runs
     * the doExitProgram hook and then ends the process with System.exit(0).
     */
    public void doLogoutWithViewFinish(boolean disconnectSession, boolean bExitProgram) {
        doLogout(disconnectSession);
        AppHandler appHandler = TradeApp.getAppHandler();
        if (appHandler != null && appHandler.getActivity() != null) {
            appHandler.getActivity().finish();
        }
        if (bExitProgram) {
            getInstance().doExitProgram();
            System.runFinalization();
            System.exit(0);
        }
    }

    public abstract SearchIntent sendSearchQuery(String title, Handler handler);

    public abstract void sendTR(int tranCode, String accountText);

    /**
     * No-op hooks that subclasses may override.
     */
    public void doExtraBtn() {
    }

    public void sendTR(int tranCode, Object tranValue) {
    }

    public void sendTR(String tranCode, Object tranValue) {
    }

    public void sendTR(String tranCode, Object param, Handler handler) {
    }

    public void doExitProgram() {
    }

    public abstract ArrayList<TradeHandler> getTradeHandlers(int accountCount);

    public abstract ArrayList<OrderOption> getOptionList();
    public abstract void sendOrderRequest(OrderArgs params, Object obj);

    // 옵션별 max 주문 조회
    public abstract void calcMaxOrderAmount(int orderPrice, OrderOption option, OrderType type, Handler handler);

    public abstract String getPriceType(StockData data);
    public abstract int getOrderPrice(StockData data);
    public abstract int getOrderNo(StockData data);


    /**
     * Opens a secure input screen for the given request ID. dispatchSecureInputResult receives the
     * matching requestCode, resultCode and Intent.
     */
    public abstract void showSecureKeyboard(SecureActivity activity, int recID, boolean isSecurityKey, String prevPin);

    public abstract void dispatchSecureInputResult(SecureActivity activity, int requestCode, int resultCode, Intent data);

}
