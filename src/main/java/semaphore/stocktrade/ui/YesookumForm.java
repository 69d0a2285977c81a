/*
 * Shows the 예수금 query result in a list. A refresh click or a 9900 message confirms the account and
 * calls onAccountChanged, which clears the list, disables refresh and sends the query named by the
 * intent's trCode extra, with this handler as the reply target. Data arrives as MSG_YESUKUM_DATA
 * and fills the adapter, and the last chunk re-enables refresh. Message 200 logs out and ends the
 * process after a dialog.
 */
package semaphore.stocktrade.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.HashMap;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.SecureAccountActivity;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.mlog;

/**
 *  예수금 출력 화면
 */
public class YesookumForm extends SecureAccountActivity implements View.OnClickListener {

	private StockDataAdapter listAdapter;
	/**
	 * This handler is created with the activity, so every session reply below runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            // arg1 carries the error number and obj the message text.
            case 200:
            {
                doFinish(""+msg.arg1, (String)msg.obj);
            }
            break;

			case TradeSession.MSG_YESUKUM_DATA:
				mlog.h("MSG_YESUKUM_DATA rcv");
				// Cancels any queued RESET_RESULT_DATA so it cannot wipe rows that have just
				// arrived.
				handler.removeMessages(RESET_RESULT_DATA);
				// Only the last chunk enables refresh; earlier chunks leave it off until then or
				// until the 10-second fallback.
				if (msg.arg2 == TradeSession.ARGS_LAST_DATA)
					setEnableRefreshButton();
				listAdapter.setData((HashMap) msg.obj, true);
				listAdapter.notifyDataSetChanged();
				break;

			case RESET_RESULT_DATA:
				resetResultData();
				break;
				
			case TradeSession.MSG_ENABLE_REFRESH_BUTTON:				
			    setEnableRefreshButton();			
				break;

			case 9900: // 재조회				
				mlog.h("9900 rcv");
				reRequest();				
				break;
			}
		}
	};
	
	/**
	 * Sends the query again only if the account panel confirms an account.
	 */
	void reRequest() {
		if (super.confirmAccount())
			onAccountChanged(super.getSelectedAccount());
	}
	
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yesookum);		
		
		super.initAccountPanel();
		
		// onAccountChanged dereferences btnRefresh, so it must be assigned before any refresh.
		btnRefresh = (Button) findViewById(R.id.btnShowInfo);
        btnRefresh.setOnClickListener(this);
      		
		ListView lv = (ListView) findViewById(R.id.infoGrid);
		listAdapter = new StockDataAdapter(getLayoutInflater());
		lv.setAdapter(listAdapter);
		
	}
	
		Button btnRefresh;
		
		void setEnableRefreshButton()
		{
			
			btnRefresh.setEnabled(true);
			
		}

	public void onResume() {
		super.onResume(); 
		
		// The result is ignored here, and no query is sent on resume.
		super.confirmAccount();
	}

	public void onPause() {
		super.onPause();
	
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnShowInfo) {
			if (super.confirmAccount())
				onAccountChanged(super.getSelectedAccount());			
		} else {
			super.onClick(v);
		}
	}
	
	private void doFinish(final String errno, String msg)
    {Log.e("lcw", "YesookumForm *" + errno + "* " + msg);
	// Logs out before showing the dialog, so the session is already closed whatever the user does.
	// Any exception while building the dialog is swallowed.
	try
      {           
          TradeSession.getInstance().doLogout(true);

			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle("확인");
			// The dialog cannot be dismissed, and its only button finishes the activity and calls
			// System.exit(0).
			b.setCancelable(false);
			b.setMessage(msg).setPositiveButton("확인", new DialogInterface.OnClickListener()
	      
						{						

						 public void onClick(DialogInterface dialog, int which) 
						  {							
						
							  if(which == DialogInterface.BUTTON_POSITIVE)
							  {
								  finish();
								  TradeSession.getInstance().doExitProgram();
								  System.runFinalization();
								  System.exit(0);
							  }
						  }
						}).show();  
      }
      catch (Exception e){}
    }
		

   @Override
    public boolean onAccountChanged(TradeAccount account)
    {
        // Clears old rows first so results from another account never mix with the new reply.
        doResetResultData();
        btnRefresh.setEnabled(false);
        // This is a fallback that turns refresh back on after 10000 ms if no last chunk arrives.
        handler.sendEmptyMessageDelayed(TradeSession.MSG_ENABLE_REFRESH_BUTTON, 10000);  

        Intent intent = getIntent();
        String trCode = intent.getStringExtra("trCode");

        TradeSession.getInstance().sendSearchQuery(trCode, handler);
        TradeApp.showProgress("예수금 조회", "자료 수신 중입니다.", null);            
        
        return true;
    }

    @Override
    protected boolean resetResultData() {
    	return doResetResultData();
    }
    
	/**
	 * Returns false when called before onCreate has created the adapter.
	 */
	boolean doResetResultData() {
		if (listAdapter == null) {
			Log.e("lcw", "doResetResultData() : (Yeasu) listAdapter is null");
			return false;
		}
		listAdapter.setData((HashMap) null, true);
		return true;
	}


}
