/*
 * Base for screens that need a selected account and its password. initAccountPanel binds a spinner
 * to the session's account list and a password field that opens the secure keypad. Picking an
 * account either reuses its stored password and calls onAccountChanged, or clears it and opens the
 * keypad. The keypad result comes back through handleSecureDataInput and is stored on the selected
 * account. Messages posted to SecureAccountHandler clear, fill or enable the password field.
 */
package semaphore.stocktrade.core;

import android.app.Activity;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import semaphore.stocktrade.AppHandler;
import semaphore.stocktrade.SecureActivity;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

public class SecureAccountActivity extends SecureActivity implements OnClickListener {
	/**
	 * Message codes handled by SecureAccountHandler; they start at 97, presumably to stay clear of
	 * codes the base AppHandler handles.
	 */
	public static final int CLEAR_ACCOUNT_PASSWORD = 97;
	public static final int ENABLE_ACCOUNT_PASSWORD = 98;
	public static final int FILL_ACCOUNT_PASSWORD = 99;
	public static final int SHOW_DELAY_MSG = 100;
	public static final int RESET_RESULT_DATA = 101;
	
	private Spinner accountList;
	/**
	 * Shows the plain password and is clickable to open the keypad; it stays null until
	 * initAccountPanel runs.
	 */
	protected TextView pwdAccount;

	/**
	 * Handles a message in two chains: the first for clear, fill and notice messages, the second
	 * for enable. Every code other than ENABLE_ACCOUNT_PASSWORD also reaches
	 * AppHandler.handleMessage, including the three handled above.
	 */
	static class SecureAccountHandler extends AppHandler {
		SecureAccountHandler(Activity activity) { super(activity);}
		public void handleMessage(Message msg) {
			if (msg.what == CLEAR_ACCOUNT_PASSWORD) {
				SecureAccountActivity ac = (SecureAccountActivity) super.getActivity();
				ac.pwdAccount.setText(null);
				ac.getSelectedAccount().setPassword(null, null);
			} else if (msg.what == FILL_ACCOUNT_PASSWORD) {
				// obj must be a String array holding the plain pin and then the encrypted pin;
				// shorter arrays are ignored.
				if (msg.obj != null) {
					SecureAccountActivity ac = (SecureAccountActivity) super.getActivity();
					String[] args = (String[])msg.obj;
					if (args.length > 1) {
						ac.pwdAccount.setText(args[0]);
						ac.getSelectedAccount().setPassword(args[0], args[1]);
					}
				}
			} else if (msg.what == SecureAccountActivity.SHOW_DELAY_MSG) {
				if (msg.obj != null) {
					TradeApp.showNotify(msg.obj.toString());
				}
			}

			// arg1 equal to 1 enables the field; any other value disables it.
			if (msg.what == ENABLE_ACCOUNT_PASSWORD) {
				SecureAccountActivity ac = (SecureAccountActivity) super.getActivity();
				ac.pwdAccount.setEnabled(msg.arg1 == 1 ? true : false);
			} else
				super.handleMessage(msg);
		}
	}

	@Override
	protected AppHandler createHandler() {
		return new SecureAccountHandler(this);
	}

	/**
	 * Needs the layout set first, since it looks up R.id.accountList and R.id.pwdAccount. With no
	 * session or no accounts it closes the screen; with no accounts it also logs the session out.
	 */
	protected void initAccountPanel() {
		TradeSession ts = TradeSession.getInstance();
        if (ts == null) {
            Log.d("lcw", "SecureAccountActivity, initAccountPanel, finish() 1");
            this.finish();
            return;
        }

		ArrayList<TradeAccount> accounts = ts.getAccounts();
		if (accounts == null || accounts.size() == 0) {
            Log.d("lcw", "SecureAccountActivity, initAccountPanel, accounts == null or size = 0");
            Log.d("lcw", "SecureAccountActivity, initAccountPanel, finish() 2");
            TradeSession.getInstance().doLogout(true);
            this.finish();
            return;
		}

		this.accountList = (Spinner) findViewById(R.id.accountList);
		this.accountList.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openOptionsMenu();
				return true;
			}
		});

		// The adapter wraps the session's own account list, so positions match the session's
		// account indices.
		ArrayAdapter<TradeAccount> adapter = new ArrayAdapter<TradeAccount>(this, android.R.layout.simple_spinner_item, accounts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.accountList.setAdapter(adapter);
		this.accountList.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TradeSession ts = TradeSession.getInstance();
				// Choosing the already selected position only re-announces the account if it has a
				// password; this also covers the spinner's callback for its initial selection.
				if (ts.getSelectedAccountIndex() == position) {
					TradeAccount a = ts.getSelectedAccount();
					if (a != null && !Util.isEmpty(a.getPlainPassword()))
						onAccountChanged(a);
					return;
				} else {
					// Switching accounts updates the session first and resets subclass results, so
					// old data for the previous account is not shown.
					TradeAccount a = ts.setSelectedAccount(position);
					SecureAccountActivity.this.resetResultData();
					// An account without a stored password is cleared and the keypad opens for it;
					// one with a password is shown and announced at once.
					if (Util.isEmpty(a.getPlainPassword())) {
						a.setPassword(null, null);
						SecureAccountActivity.this.pwdAccount.setText(null);
						showTransKey(position);
					} else {
						SecureAccountActivity.this.pwdAccount.setText(a.getPlainPassword());
						onAccountChanged(a);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.pwdAccount = (TextView) findViewById(R.id.pwdAccount);
		this.pwdAccount.setOnClickListener(this);
		this.pwdAccount.setHint(TradeApp.msgAccountPasswordInputHint);
	}

	/**
	 * setSelectedAccount with the current index is used to fetch the selected account, whose
	 * password is then wiped.
	 */
	protected void clearAccountPassword() {
		TradeSession ts = TradeSession.getInstance();
		ts.setSelectedAccount(ts.getSelectedAccountIndex()).setPassword(null, null);
		this.pwdAccount.setText(null);
	}
	
	private void showTransKey(int accountIndex) {
		TradeSession ts = TradeSession.getInstance();
		ts.showSecureKeyboard(this, accountIndex, true, TradeApp.msgAccountPasswordKeypadTitle);
	}
	
	@Override
	public void onClick(View v) {
		// The keypad is opened for the spinner's position, which matches the session's account
		// index.
		if (v.getId() == R.id.pwdAccount) {
			showTransKey(this.accountList.getSelectedItemPosition());
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        
        // accountList is null if initAccountPanel has not run or returned early, in which case
        // nothing is synced.
        if (this.accountList != null) {
            int selectedAccountIndex = TradeSession.getInstance().getSelectedAccountIndex();
            this.accountList.setSelection(selectedAccountIndex);

            this.pwdAccount.setText(this.getSelectedAccount().getPlainPassword());
        }
    }

	/**
	 * An empty encrypted pin, such as from a cancelled keypad, changes nothing. The pin is stored
	 * on the account currently selected in the spinner.
	 */
	@Override
	public final void handleSecureDataInput(int accountIndex, String plainPin, String encryptedPin) {
		TradeSession.getInstance();
		if (encryptedPin == null || encryptedPin.length() == 0)
			return;

		TradeAccount a = getSelectedAccount();
		a.setPassword(plainPin, encryptedPin);
		pwdAccount.setText(plainPin);
		onAccountChanged(a);
	}

	/**
	 * Subclass hook run after an account gets a usable password; by default it sends the
	 * "onAccountChanged" transaction with an empty argument.
	 */
	protected boolean onAccountChanged(TradeAccount a) {
		TradeSession.getInstance().sendTR("onAccountChanged", "");
		return true;
	}

	/**
	 * Throws NullPointerException if called before initAccountPanel has set accountList.
	 */
	public final TradeAccount getSelectedAccount() {
		return (TradeAccount) this.accountList.getSelectedItem();
	}

	/**
	 * Only the encrypted password counts: an account that has just a plain one fails this check
	 * and triggers the password-request alert.
	 */
	public boolean confirmAccount() {
		TradeAccount account = getSelectedAccount();
		if (account != null && !Util.isEmpty(account.getEncryptedPassword()))
			return true;
		TradeApp.showAlert(null, TradeApp.msgPasswordRequest);
		return false;
	}

	/**
	 * Hook called when the selected account changes; subclasses clear their shown results here.
	 */
	protected boolean resetResultData() {return true;}
}
