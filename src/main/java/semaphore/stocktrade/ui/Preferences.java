/*
 * Shows the trade module's settings screen from one of two XML layouts, chosen by
 * Globals.disableOrderSet. The web layout only wires the customer-support, store and
 * privacy-policy entries and the version summary. The full layout also seeds checkboxes from
 * Globals and calls extentedPreference to add or drop the multilogin checkbox. Clicks go to
 * onPreferenceClick, which opens mail, the store or a WebControl page. Changes go to
 * onPreferenceChange, which sends the multilogin value through TradeSession or confirms a restart
 * for sellTabToFirst. Going back copies stored preferences into Globals with setGlobalsFromPref
 * before closing.
 */
package semaphore.stocktrade.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.WindowManager;

import semaphore.stocklib.Etc;
import semaphore.stocklib.WebControl;
import semaphore.stocktrade.Globals;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.mlog;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener, android.preference.Preference.OnPreferenceChangeListener {
	
	Context context;
	
	Preference prefCustomerSupport;
	Preference prefGoStore;
	Preference prefGotoTongPersonalInfo;
	
	static final int POST_INIT = 1;
	/**
	 * Created only by extentedPreference, and only for the two agent names it checks.
	 * onPreferenceChange uses it only for the multilogin key, which exists only when this was
	 * created.
	 */
	CheckBoxPreference woori;

	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		context = this;
		
		// The web layout has none of the order checkboxes, so this branch only looks up the link
		// entries and registers no change listener.
		if ( Globals.disableOrderSet ) {
			addPreferencesFromResource(R.xml.preference_web);
			
			// findPreference gives null for a key absent from the loaded XML, so these keys must
			// exist in both layouts or the next call throws.
			prefCustomerSupport = findPreference("prefCustomerSupport");
	    	prefCustomerSupport.setOnPreferenceClickListener(this);
	    	prefGoStore = findPreference("prefGoStore");
	    	prefGoStore.setOnPreferenceClickListener(this);
	    	prefGotoTongPersonalInfo = findPreference("prefGotoTongPersonalInfo");
	    	prefGotoTongPersonalInfo.setOnPreferenceClickListener(this);

	    	Preference prefVersion = findPreference("prefVersion");
	    	prefVersion.setSummary(TradeApp.getProgramVersion());
		} else {
			addPreferencesFromResource(R.xml.preference);
	    	
	    	PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	    	// The shown state comes from Globals, not from the stored value. enableNumKeyset
	    	// decides whether the user may toggle it at all.
	    	CheckBoxPreference chkboxUseNumKeyset = (CheckBoxPreference) findPreference("useNumKeyset");
	    	chkboxUseNumKeyset.setChecked(Globals.useNumKeyset);
	    	chkboxUseNumKeyset.setEnabled(Globals.enableNumKeyset);
	    	Log.i("lcwPre", "Preference.... onCreate() : Globals.enableNumKeyset="+Globals.enableNumKeyset+", Globals.useNumKeyset="+Globals.useNumKeyset);
	    	
	    	CheckBoxPreference chkboxUsePresetPrice = (CheckBoxPreference) findPreference("usePresetPrice");
	    	chkboxUsePresetPrice.setChecked(Globals.usePresetPrice);
	    	CheckBoxPreference chkboxSellTabToFirst = (CheckBoxPreference) findPreference("sellTabToFirst");
	    	// Among the checkboxes, only sellTabToFirst is intercepted here, because changing it
	    	// requires a restart.
	    	chkboxSellTabToFirst.setOnPreferenceChangeListener(this);
	    	
	    	prefCustomerSupport = findPreference("prefCustomerSupport");
	    	prefCustomerSupport.setOnPreferenceClickListener(this);

	    	prefGoStore = findPreference("prefGoStore");
	    	prefGoStore.setOnPreferenceClickListener(this);

	    	prefGotoTongPersonalInfo = findPreference("prefGotoTongPersonalInfo");
	    	prefGotoTongPersonalInfo.setOnPreferenceClickListener(this);

	    	Preference prefVersion = findPreference("prefVersion");
	    	prefVersion.setSummary(TradeApp.getProgramVersion());
	    	
	    	// Must run after addPreferencesFromResource, since it looks up tradeCat and
	    	// mainPreference in the loaded hierarchy.
	    	extentedPreference();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Loads the stored preferences back into Globals so the rest of the app sees the edits
		// made on this screen.
		Globals.setGlobalsFromPref(getBaseContext(), 0);
		finish();
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		if ( hasFocus ) {
			// Every focus gain posts POST_INIT to the handler after 300 ms.
			handler.sendEmptyMessageDelayed(POST_INIT, 300);
		}
	}
	
	// callback from 2nd activity when user has finished using it
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 하위 16비트만 요청 코드로 사용
		requestCode = requestCode & 0x0000FFFF;
		super.onActivityResult(requestCode, resultCode, data);
		
		// After the low 16 bits are kept, a code such as 0x00012710 becomes 0x2710, which is 9999.
		// A 9999 request answered with a 9999 result closes this screen as well.
		if ( requestCode == 9999 && resultCode == 9999 ) {
			finish();
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Only the three link entries register this listener, and each of them has a key.
		final String key = preference.getKey();
		Log.d("lcw", "pref key="+key);

		if ( key.equals("prefCustomerSupport") ) {
			{
				// The mail body is a blank request area followed by TradeApp build info for this
				// class. The chooser lets the user pick a mail app.
				String mail = "요청내용:\n\n\n----------------------------------\n"
										+ TradeApp.buildInfoBody(getClass().getName())
										;

				Intent intent = 
						Intent.createChooser(Etc.createEmailIntent("증권통고객지원팀<support@mail.example >", 
								"", 
								"증권통 ["+TradeApp.getTradeAgentName( TradeApp.AgentName)+"] 거래모듈 문의", 
								mail), "메일 보내기");
				startActivity(intent);
			}
		} else if ( key.equals("prefGoStore") ) {
			Globals.gotoMyStorePage(this);
		} else if ( key.equals("prefGotoTongPersonalInfo") ) {
			Intent intent = new Intent( this, WebControl.class);
			intent.putExtra(WebControl.urlTag, "https://policy.example/mobilestock/contents/m_privaterule3.htm");
			intent.putExtra(WebControl.toolBarTitleTag, "개인정보 처리방침");
			startActivity(intent);
		}
		
		// Returning false lets the framework continue its default click handling.
		return false;
	}
	
	void extentedPreference() {
		PreferenceScreen mainPreference = (PreferenceScreen) findPreference("mainPreference");
		 
		PreferenceCategory cat = (PreferenceCategory) findPreference("tradeCat");
		// Without tradeCat, nothing is added or removed.
		if (cat == null)
			return;
		 
		
		// 멀티로그인
		if ( TradeApp.AgentName.equals("woorituja") || TradeApp.AgentName.equals( "woorimug" ) ) {
			// Built in code with the key AgentName + "multilogin". Its state is read from
			// TradeApp's shared preferences and defaults to false.
			woori = new CheckBoxPreference(this);										
			woori.setKey( TradeApp.AgentName + "multilogin" );
			woori.setTitle( "멀티로그인을 허용합니다" );
			mlog.h( TradeApp.AgentName + "multilogin = " + TradeApp.getSharedPreferences().getBoolean( TradeApp.AgentName + "multilogin", false) );
			cat.addPreference( woori );
			
			woori.setChecked( TradeApp.getSharedPreferences().getBoolean( TradeApp.AgentName + "multilogin", false) ); 
			woori.setOnPreferenceChangeListener( this );
			
			// A negative alive-tab index means no logged-in session, so the box is disabled and
			// its summary asks the user to log in first.
			if ( TradeMain.getAliveTabIndex() < 0  ) {
				woori.setEnabled( false );
				woori.setSummary( "로그인후 사용가능합니다." );
			} else {
				woori.setEnabled( true );
			}
		} else {
			// 멀티로그인 설정을 할 수 없으면 해당 설정을 아예 숨긴다
			if ( mainPreference == null )
				return;

			// Other agents cannot use multilogin, so the whole category is removed.
			mainPreference.removePreference( cat );
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();
		
		// Without a live tab the change is rejected by returning false, so the box keeps its old
		// state. With one, the new value goes to TradeSession.sendTR under the preference key.
		if ( key.equals( TradeApp.AgentName + "multilogin" ) ) {
			if ( TradeMain.getAliveTabIndex() >= 0 ) {
				woori.setChecked( woori.isChecked() );
				TradeSession.getInstance().sendTR(key, newValue);
			} else {
				TradeApp.showNotify( "로그인 후 설정가능합니다." );
				return false;
			}
			
			return true;	
		}
		
		// The change is still accepted (returns true below). The non-cancelable dialog's OK writes
		// preferences into Globals, closes the screen and exits the process, so the new tab order
		// applies on the next start.
		if ( preference.getKey().equals("sellTabToFirst") ) {
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("설정 변경 확인");
			alert.setMessage("해당 설정을 적용하기 위해서는 프로그램을 재시작해야 합니다. \n\n자동 종료 후 거래모듈을 재시작하시기 바랍니다.\n");
			alert.setCancelable(false);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "확인", new TradeApp.ConfirmListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int arg1) {
					Globals.setGlobalsFromPref(Preferences.this.getBaseContext(), 0);
					Preferences.this.finish();
					
					TradeSession.getInstance().doExitProgram();
					System.runFinalization();   
					System.exit(0);
				}
			});

			// show can throw once the window token is gone. Catching and logging keeps the change
			// accepted.
			try {
				alert.show();
			} catch(WindowManager.BadTokenException e) {
				Log.e("lcw", "WindowManager.BadTokenException e = " + e.getMessage());
			} catch (Exception e) {
				Log.e("lcw", "showConfirm Exception e = " + e.getMessage());
			}
		}

		return true;
	}
}
