/*
 * Base class for the app's screens: it hides the title bar, marks the window secure, and keeps
 * TradeApp pointed at this screen's AppHandler. It also closes the screen when no TradeSession
 * exists, or when the session is not logged in and this is not the login screen. onStart and
 * onStop report start and stop to TradeApp under the same session check, so the calls stay paired.
 * Results from the secure keypad activity are passed to the session, which calls back into the
 * subclass through handleSecureDataInput.
 */
package semaphore.stocktrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.util.mlog;

public abstract class SecureActivity extends Activity {
	/**
	 * Created once in onCreate and re-registered with TradeApp on start and resume, so the
	 * foreground screen's handler is the one that receives messages.
	 */
	private AppHandler handler;
	
	public SecureActivity() {
	    super();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mlog.l("SecureActivity onCreate=" + this.getClass().getSimpleName());


        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays; API 11 is
        // the lowest level this code applies it on.
        if (Build.VERSION.SDK_INT >= 11) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            mlog.l("SecureActivity setFlags FLAG_SECURE");
        }
        
        handler = createHandler();
        TradeApp.setAppHandler(handler);
    }

    /**
     * Hook for subclasses to supply their own AppHandler subclass; SecureAccountActivity uses it
     * to handle its password messages.
     */
    protected AppHandler createHandler() {
        return new AppHandler(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mlog.l("SecureActivity onStart=" + this.getClass().getSimpleName());
        // Without a session the screen cannot work, so it closes before registering with TradeApp.
        if (TradeSession.getInstance() == null) {
            Log.d("lcw", "session is null, finishing, SecureActivity, onStart");
            finish();
            return;
        }
        mlog.l("SecureActivity onStart=" + this.getClass().getSimpleName());
        // Paired with TradeApp.activityStopped in onStop, which uses the same session check.
        TradeApp.activityStarted(handler);
        TradeApp.setAppHandler(handler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mlog.l("SecureActivity resume=" + this.getClass().getSimpleName());

        // The do/while(false) only forms a block; the return skips re-registering the handler for
        // a screen that is closing.
        do {
            TradeSession ts = TradeSession.getInstance();
            // 로그인되지 않은 상태이면 로그인 화면이 아닌 경우 종료
            if (ts != null && !ts.isLogedin() && !TradeApp.getInstance().getLoginActivity().isInstance(this)) {
                mlog.l("SecureActivity finishing=" + this.getClass().getSimpleName());
                this.finish();
                return;
            }
        } while (false);

        TradeApp.setAppHandler(handler);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mlog.l("SecureActivity stop=" + this.getClass().getSimpleName());
        // Without a session onStart reported no start either.
        if (TradeSession.getInstance() != null)
            TradeApp.activityStopped(handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mlog.l("SecureActivity onDestroy=" + this.getClass().getSimpleName());
    }

    /**
     * Only logs; without the super call no view state is written into outState.
     */
    @SuppressWarnings("unchecked")
    public void onSaveInstanceState(Bundle outState) {
        mlog.l("SecureActivity onSaveInstanceState");
    }

    /**
     * Only logs; no state is restored here.
     */
    @SuppressWarnings("unchecked")
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        mlog.l("SecureActivity: onRestoreInstanceState, now kill my shelf, because we cannot restore all the state");
    }

    // 보안 키패드 입력 결과를 세션으로 전달
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the process is recreated no session exists yet, and the result has nowhere to go.
        if (TradeSession.getInstance() != null)
            TradeSession.getInstance().dispatchSecureInputResult(this, requestCode, resultCode, data);
    }

    /**
     * Called with the outcome of the secure keypad; subclasses receive the plain and the encrypted
     * forms of the entered pin.
     */
    public abstract void handleSecureDataInput(int type, String plainPin, String encryptedPin);
}
