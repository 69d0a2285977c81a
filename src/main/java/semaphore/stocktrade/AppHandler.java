/*
 * Turns messages whose `what` codes are TradeApp constants into UI work on one activity: dialogs,
 * toasts, activity switches, and connection calls on the TradeApp singleton. handleMessage holds
 * this handler's monitor for each message. HIDE_PROGRESS only closes the progress dialog. Every
 * other code first clears the progress dialog and toast, then goes to processMsg. processMsg
 * unpacks `msg.obj` by array position and calls one of the show methods. The fields keep the most
 * recent dialog of each kind, so later messages can check, dismiss or replace them.
 */
package semaphore.stocktrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.BadTokenException;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import semaphore.stocktrade.TradeApp.ConfirmListener;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public class AppHandler extends Handler
{
	/**
	 * Set only by the constructor in this class. Every dialog, toast and intent below uses it as
	 * its context.
	 */
	private Activity topActivity = null;
	/**
	 * Last toast shown by SHOW_NOTI, kept so the next message can cancel it before doing its own
	 * work.
	 */
	private Toast notify = null;
	/**
	 * Last progress dialog. HIDE_PROGRESS and dismisDialogues dismiss it but keep the reference.
	 * Only reset clears it.
	 */
	private ProgressDialog progressDlg = null;
	/**
	 * `alert` is only set by showAlert, and SHOW_PROGRESS checks it. `confirmAlert` holds
	 * whichever confirm-style dialog was built last.
	 */
	private AlertDialog alert = null, confirmAlert = null;
	/**
	 * Shared handler for negative and progress buttons. Cancelling makes the dialog fire its own
	 * OnCancelListener, so a caller's listener still hears about the cancel.
	 */
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	};
	
	protected AppHandler(Activity activity)
	{
		topActivity = activity;
	}

    public final Activity getActivity()
    {
        return topActivity;
    }
	/**
	 * The whole switch runs under this handler's monitor. The inner `wait` calls are legal because
	 * that monitor is already held.
	 */
	public void handleMessage(Message msg)
	{
		synchronized (this)
		{
			switch (msg.what)
			{
				default:
					// Runs before every message except HIDE_PROGRESS, so a new alert or action
					// never appears on top of an old progress dialog or toast.
					dismisDialogues();
					if (topActivity == null)
					{
						// Waits at most 500 ms for an activity. If the field is still null, or the
						// wait throws, the message is dropped unprocessed.
						try{ synchronized(this){ wait(500); if (topActivity == null) return;} }
						catch (Exception e) { return; }
					}
					// retry up to three times, resetting the dialog state after each failure
					for (int i=0; i<3; i++)
					{
						try
						{
							processMsg(msg);
							break;
						}
						catch (Exception e) {
							reset();
                            // `topActivity` is non-null here because of the check above, so
                            // logging its `toString` cannot fail on null.
                            Log.e("lcw", topActivity.toString(), e);
							// Pauses 100 ms between attempts. If the pause is interrupted, the
							// loop ends and the message is lost. After three exceptions in a row
							// the message is discarded.
							try{ synchronized(this){ wait(100); } }
							catch (Exception e2) { break; }
						}
					}
					
					break;
				// Dismisses only the progress dialog and skips dismisDialogues, so a visible toast
				// stays up.
				case TradeApp.HIDE_PROGRESS: // cancel progress
					if (progressDlg != null)
					{
						try { progressDlg.dismiss(); }
						catch (Exception e)
                        {
                            Log.e("lcw", "AppHandler, progressDlg.dismiss fail="+e.getMessage());
                        }
					}
					break;
			}
		}
	}
	/**
	 * Each step swallows its own exception so that one failed dismissal cannot stop the message
	 * that follows. Alert and confirm dialogs are left as they are.
	 */
	private void dismisDialogues()
	{
		try
		{
			if (progressDlg != null)
			{
				try { progressDlg.dismiss(); }
				catch (Exception e) {
                    Log.e("lcw", "AppHandler, dismisDialogues fail="+e.getMessage());
                }
			}
			if (notify != null)
				notify.cancel();
		}catch (Exception e) {}
	}
	/**
	 * Returns null for null input, otherwise the object's `toString`.
	 */
	private String stringOrNull(Object obj)
	{
		if (obj == null)
			return null;
		return obj.toString();
		
	}
	/**
	 * Any exception thrown here, such as a wrong cast or an index past the array end, reaches the
	 * retry loop in handleMessage. Show methods that catch their own `show` failures log them and
	 * do not trigger a retry.
	 */
	private void processMsg(Message msg)
	{
		Object[] obj = null;
		
		switch(msg.what)
		{
			case TradeApp.SHOW_ALERT: // show alert
				// `msg.obj` must really be a `String[]`. A plain `Object[]` holding strings fails
				// this cast.
				obj = (String[]) msg.obj;
				showAlert((String)obj[0], (String)obj[1]);
				break;
			case TradeApp.FINISH_TOP_ACTIVITY: // end app
				topActivity.finish();
				break;
			case TradeApp.START_TRADING: // start app
                // Always opens TradeMain, but finishes the current activity only when it is an
                // instance of the login activity class.
                Intent i = new Intent(topActivity.getApplication(), TradeMain.class);
                topActivity.startActivity(i);
				if (TradeApp.getInstance().getLoginActivity().isInstance(topActivity)) {
                    Log.d("lcw", "AppHandler, processMsg, finish LoginForm");
                    topActivity.finish();
                }
				break;
			case TradeApp.SHOW_LOGIN: // show login
				// Unlike START_TRADING, this finishes the current activity unconditionally after
				// opening the login screen.
				Intent intent = new Intent(topActivity.getApplication(), TradeApp.getInstance().getLoginActivity());
                topActivity.startActivity(intent);
                Log.d("lcw", "AppHandler, processMsg, finish SHOW_LOGIN");
                topActivity.finish();
				break;
			case TradeApp.CLOSE_CONNECTIONS: // close connections
				TradeApp.getInstance().closeConnections();
				break;
			case TradeApp.REQUEST_CONNECTIONS: // check connections
				// The connection request is skipped while the login screen is the current
				// activity.
				if (!TradeApp.getInstance().getLoginActivity().isInstance(topActivity))
					TradeApp.getInstance().requestConnections();
				break;
			case TradeApp.SHOW_PROGRESS: // show progress
				// A visible showAlert dialog blocks new progress dialogs. Returning here also
				// skips the `break`, which has the same effect.
				if (alert != null && alert.isShowing())
					return;
				obj = (Object[]) msg.obj;
				showProgress((String)obj[0], (String)obj[1], (DialogInterface.OnCancelListener)obj[2]);
				break;
			case TradeApp.SHOW_CONFIRM: // show confirm
				obj = (Object[]) msg.obj;
				// Element 3 is unboxed to `boolean`, so a null there throws and starts a retry.
				showConfirm((String)obj[0], (String)obj[1], (ConfirmListener)obj[2], (Boolean)obj[3]);
				break;
			case TradeApp.SHOW_NOTI: // notify
				// The toast is stored in `notify` so the next message's dismisDialogues can cancel
				// it early.
				notify = Toast.makeText(topActivity, msg.obj.toString(), Toast.LENGTH_LONG);
				notify.show();
				break;
			case TradeApp.START_ACTIVITY: // start intent
				topActivity.startActivity((Intent)msg.obj);
				break;
			case TradeApp.SHOW_CONFIRMWITHBUTTONTEXT:
				obj = (Object[])msg.obj;
				// Expects seven elements: title, message, positive listener, negative listener,
				// cancel listener, positive label, negative label.
				showConfirmWithBtnText((String)obj[0], (String)obj[1], (ConfirmListener)obj[2], (DialogInterface.OnClickListener)obj[3], (DialogInterface.OnCancelListener)obj[4], (String)obj[5], (String)obj[6]);
				break;
			case TradeApp.SHOW_CONFIRMWITHHYPERLINK:
				obj = (Object[])msg.obj;
				showConfirmWithHyperlink((String)obj[0], (String)obj[1], (ConfirmListener)obj[2], (Boolean)obj[3], (String)obj[4], (String)obj[5]);
				break;
			case TradeApp.SHOW_CONFIRM_CUSTOM:
				obj = (Object[])msg.obj;
				// Eight elements: five styled texts, then listener, non-cancelable flag and color
				// code. The last two are unboxed, so nulls there throw.
				showConfirmCustom((SpannableStringBuilder)obj[0], (SpannableStringBuilder)obj[1], (SpannableStringBuilder)obj[2], (SpannableStringBuilder)obj[3], (SpannableStringBuilder)obj[4], (ConfirmListener)obj[5], (Boolean)obj[6], (Integer)obj[7]);			
				break;
			
			case TradeApp.SHOW_CONFIRM_CUSTOM_AND_BTN_TEXT:
				obj = (Object[])msg.obj;
				// Same layout as SHOW_CONFIRM_CUSTOM plus two trailing button labels, which
				// selects the ten-argument overload.
				showConfirmCustom((SpannableStringBuilder)obj[0], (SpannableStringBuilder)obj[1], (SpannableStringBuilder)obj[2], (SpannableStringBuilder)obj[3], (SpannableStringBuilder)obj[4], (ConfirmListener)obj[5], (Boolean)obj[6], (Integer)obj[7], (String)obj[8], (String)obj[9]);			
				break;
				
			case TradeApp.SHOW_CONFIRM_CUSTOMVIEW:
				obj = (Object[]) msg.obj;
				showConfirmCustomView((String)obj[0], (String)obj[1], (Integer)obj[2], (ConfirmListener)obj[3], (Boolean)obj[4]);
				break;	
				
			case TradeApp.SHOW_CUSTOM_VIEWALERTDIALOG:
				obj = (Object[]) msg.obj;
				showCustomAlertDialog((String)obj[0], (View)obj[1], (ConfirmListener)obj[2], (OnClickListener)obj[3], (OnClickListener)obj[4], (String)obj[5], (String)obj[6]);
				break;	
		}
	}
	/**
	 * With a listener, the dialog ignores back and outside touches and gets one button that
	 * cancels it, which then calls the listener. Without a listener it has no button and back
	 * dismisses it.
	 */
	private void showProgress(String title, String message, OnCancelListener listener)
	{
		progressDlg = new ProgressDialog(topActivity);
		progressDlg.setCancelable(listener==null);
		if(listener!=null)
		{
			progressDlg.setButton("취소", cancelListener);
		}
		progressDlg.setTitle(title);
		progressDlg.setMessage(message);
		progressDlg.setOnCancelListener(listener);
		progressDlg.show();
	}
	/**
	 * Drops the references without dismissing anything, so each retry builds fresh dialogs instead
	 * of touching ones left broken by the failed attempt.
	 */
	private void reset()
	{
		progressDlg = null;
		notify = null;
		alert = null;
		confirmAlert = null;
	}
	/**
	 * `ConfirmListener` is registered as click, cancel and dismiss listener. Because dismiss
	 * follows every close, a positive click reaches the listener and is followed by a dismiss
	 * callback.
	 */
	private void showConfirm(String title, String message, ConfirmListener listener, boolean nonCancelable)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);	
		// Cancelable dialogs get a negative button that cancels, so the listener sees a cancel and
		// then a dismiss.
		if (!nonCancelable)
			builder.setMessage("").setCancelable(true).setNegativeButton("취소", cancelListener);
		
		confirmAlert = builder.create();
		confirmAlert.setButton(AlertDialog.BUTTON_POSITIVE, "확인", listener);
		confirmAlert.setOnCancelListener(listener);
		confirmAlert.setOnDismissListener(listener);
		
		if (title != null)
			confirmAlert.setTitle(title);
		// Non-cancelable dialogs have no negative button and also ignore back, so the positive
		// button is the only way out.
		if (nonCancelable)
			confirmAlert.setCancelable(false);
			
		confirmAlert.setMessage(message);
		
		// Show failures are logged and swallowed, so the retry loop in handleMessage never runs
		// for them.
		try {
			
			confirmAlert.show();
			
		} catch (BadTokenException e) {
            Log.e("lcw", "WindowManager.BadTokenException e = "+e.getMessage());
		} catch (Exception e) {
			Log.e("lcw", "showConfirm Exception e = " +e.getMessage());
		}
		
	}
	
	private void showConfirmWithBtnText(String title, String message, ConfirmListener listener
			, OnClickListener negativeListener, OnCancelListener onCancelListener, String posiBtnTxt, String negiBtnTxt)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);	
		
		// The negative button appears only when a non-empty label is given. Its clicks go to
		// `negativeListener`, not to `cancelListener`.
		if (!TextUtils.isEmpty(negiBtnTxt))
			builder.setMessage("").setCancelable(true).setNegativeButton(negiBtnTxt, negativeListener);

		// An earlier confirm dialog is closed before its reference is overwritten, so at most one
		// built here stays on screen.
		if( null != confirmAlert) {
			confirmAlert.dismiss();
		}
		confirmAlert = builder.create();
		confirmAlert.setButton(AlertDialog.BUTTON_POSITIVE, posiBtnTxt, listener);
		
		// Only a cancel listener is attached. Unlike showConfirm, nothing is told about a dismiss.
		if (onCancelListener != null) {
			confirmAlert.setOnCancelListener(onCancelListener);
		}
		if (title != null) {
			confirmAlert.setTitle(title);
		}
			
		confirmAlert.setMessage(message);
		
		try {
			confirmAlert.show();
			
		} catch (BadTokenException e) {
			Log.e("lcw", "WindowManager.BadTokenException e = "+e.getMessage());
		} catch (Exception e) {
			Log.e("lcw", "showConfirm Exception e = " +e.getMessage());
		}
	}
	
	/**
	 * Both buttons are always added with the given labels and listeners, and the view and title
	 * are optional. A previous confirm dialog is closed first.
	 */
	private void showCustomAlertDialog(String title,View view, ConfirmListener listener
			, OnClickListener okLis, OnClickListener cancelLis, String posiBtnTxt, String negiBtnTxt){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);	
		
		if (view != null) {
			builder.setView(view);
		}
		if (title != null) {
			builder.setTitle(title);
		}
		
		builder.setPositiveButton(posiBtnTxt, okLis);
		builder.setNegativeButton(negiBtnTxt, cancelLis);
		
		if( null != confirmAlert) {
			confirmAlert.dismiss();
		}
		confirmAlert = builder.create();
		
		
		try {
			confirmAlert.show();
			
		} catch (BadTokenException e) {
			Log.e("lcw", "WindowManager.BadTokenException e = "+e.getMessage());
		} catch (Exception e) {
			Log.e("lcw", "showCustomAlertDialog Exception e = " +e.getMessage());
		}
	}
	
	/**
	 * Has no try/catch, so a failed `show` throws up to the retry loop. The result is stored in
	 * `alert`, which SHOW_PROGRESS checks.
	 */
	private void showAlert(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);	
		
		builder.setMessage("").setCancelable(true).setPositiveButton("확인", 
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

		alert = builder.create();
		
		if (title != null)
			alert.setTitle(title);
			
		alert.setMessage(message);
        alert.show();
	}
	
	/**
	 * Inflates `layoutId` with no parent and shows it with zero spacing around the view. The
	 * dialog text is not set, even though `title` and `message` are passed in.
	 */
	private void showConfirmCustomView(String title, String message,
			final int layoutId, ConfirmListener listener, boolean nonCancelable) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
		LayoutInflater inflater = LayoutInflater.from(topActivity);
		final View layout = inflater.inflate(layoutId, null);

		if (!nonCancelable)
			builder.setCancelable(true).setNegativeButton("취소", cancelListener);

		builder.setView(layout);
		
		confirmAlert = builder.create();
		confirmAlert.setView(layout, 0, 0, 0, 0);

		ConfirmListener dismissOnly = new ConfirmListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				}
		};	
		// A null listener is replaced with one that only dismisses, so the positive button always
		// closes the dialog.
		if (listener == null)
			listener = dismissOnly;
			
		confirmAlert.setButton(AlertDialog.BUTTON_POSITIVE, "확인", listener);
		confirmAlert.setOnCancelListener(listener);
		confirmAlert.setOnDismissListener(listener);

		confirmAlert.show();
	}
	/**
	 * Fills the `customalert` layout from five optional styled texts. Each section is shown only
	 * when its text is non-null and Util.isEmpty reports it non-empty. Otherwise that section is
	 * hidden.
	 */
	private void showConfirmCustom(SpannableStringBuilder titleText, SpannableStringBuilder topText, SpannableStringBuilder bodyText, SpannableStringBuilder tailText, SpannableStringBuilder subText, ConfirmListener listener, boolean nonCancelable, int color)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
		final LayoutInflater inflater = LayoutInflater.from(topActivity);
		final View layout = inflater.inflate(R.layout.customalert, null);

		LinearLayout dialogContents = (LinearLayout) layout.findViewById(R.id.llDialogContents); 
		
		// Color code 5 or 6 picks one of two fixed opaque backgrounds. Any other value, 0 for
		// example, falls through to black.
		switch (color) {
		case 5:
			dialogContents.setBackgroundColor(0xFFC87422);
			break;
		case 6:
			dialogContents.setBackgroundColor(0xFF9F2C2C);
			break;
		default:
			dialogContents.setBackgroundColor(Color.BLACK);
		}
			
		TextView title = (TextView) layout.findViewById(R.id.txtDialogTitle);
		if (titleText != null && Util.isEmpty(titleText.toString()) == false)
		{
			// `append` adds to whatever text the freshly inflated view already holds.
			title.append(titleText);
			title.setVisibility(View.VISIBLE);
		}
		else
			title.setVisibility(View.GONE);
		
		TextView top = (TextView) layout.findViewById(R.id.txtDialogTopMsg);
		if (topText != null && Util.isEmpty(topText.toString()) == false)
		{
			top.append(topText);
			top.setVisibility(View.VISIBLE);
		}
		else
		{
			top.setVisibility(View.GONE);
		}
		
		LinearLayout llDialogMsg = (LinearLayout) layout.findViewById(R.id.llDialogMsg);
		TextView body = (TextView) layout.findViewById(R.id.txtDialogMsg);
		if (bodyText != null && Util.isEmpty(bodyText.toString()) == false)
		{
			body.append(bodyText);
			
			body.setVisibility(View.VISIBLE);
			llDialogMsg.setVisibility(View.VISIBLE);
		}
		else
		{
			// For the body, the whole enclosing row is hidden, not just the TextView.
			llDialogMsg.setVisibility(View.GONE);
		}
		
		
		TextView tail = (TextView) layout.findViewById(R.id.txtDialogTailMsg);
		if (tailText != null && Util.isEmpty(tailText.toString()) == false)
		{
			tail.append(tailText);
			tail.setVisibility(View.VISIBLE);
		}
		else
		{
			tail.setVisibility(View.GONE);
		}
		
		LinearLayout llSubMsg = (LinearLayout) layout.findViewById(R.id.llSubMsg);
		if (subText != null && Util.isEmpty(subText.toString()) == false)
		{
			llSubMsg.setVisibility(View.VISIBLE);
			TextView subMsg = (TextView) layout.findViewById(R.id.txtDialogSubMsg);
			subMsg.append(subText);
		}
		else
		{
			llSubMsg.setVisibility(View.GONE);
		}
		
		// The negative button exists only when cancelable. Its label is fixed here, while the
		// overload below takes it as an argument.
		if (!nonCancelable)
			builder.setCancelable(true).setNegativeButton("취소", cancelListener);

		
		builder.setView(layout);
		
		confirmAlert = builder.create();
		confirmAlert.setView(layout, 0, 0, 0, 0);

		ConfirmListener dialogListener = new ConfirmListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{dialog.dismiss();}
		};
		
		// A non-null caller listener replaces the dismiss-only default and then gets click, cancel
		// and dismiss events.
		if (listener != null)
			dialogListener = listener;

		confirmAlert.setButton(AlertDialog.BUTTON_POSITIVE, "확인", dialogListener);
		confirmAlert.setOnCancelListener(dialogListener);
		confirmAlert.setOnDismissListener(dialogListener);

		confirmAlert.show();
	}
	/**
	 * Same as the eight-argument version, except the positive and negative buttons use the given
	 * labels.
	 */
	private void showConfirmCustom(SpannableStringBuilder titleText, SpannableStringBuilder topText, SpannableStringBuilder bodyText, SpannableStringBuilder tailText, SpannableStringBuilder subText, ConfirmListener listener, boolean nonCancelable, int color, String posiBtnTxt, String negiBtnTxt)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
		final LayoutInflater inflater = LayoutInflater.from(topActivity);
		final View layout = inflater.inflate(R.layout.customalert, null);

		LinearLayout dialogContents = (LinearLayout) layout.findViewById(R.id.llDialogContents); 
		
		switch (color) {
		case 5:
			dialogContents.setBackgroundColor(0xFFC87422);
			break;
		case 6:
			dialogContents.setBackgroundColor(0xFF9F2C2C);
			break;
		default:
			dialogContents.setBackgroundColor(Color.BLACK);
		}
			
		TextView title = (TextView) layout.findViewById(R.id.txtDialogTitle);
		if (titleText != null && Util.isEmpty(titleText.toString()) == false)
		{
			title.append(titleText);
			title.setVisibility(View.VISIBLE);
		}
		else
			title.setVisibility(View.GONE);
		
		TextView top = (TextView) layout.findViewById(R.id.txtDialogTopMsg);
		if (topText != null && Util.isEmpty(topText.toString()) == false)
		{
			top.append(topText);
			top.setVisibility(View.VISIBLE);
		}
		else
		{
			top.setVisibility(View.GONE);
		}
		
		LinearLayout llDialogMsg = (LinearLayout) layout.findViewById(R.id.llDialogMsg);
		TextView body = (TextView) layout.findViewById(R.id.txtDialogMsg);
		if (bodyText != null && Util.isEmpty(bodyText.toString()) == false)
		{
			body.append(bodyText);
			
			body.setVisibility(View.VISIBLE);
			llDialogMsg.setVisibility(View.VISIBLE);
		}
		else
		{
			llDialogMsg.setVisibility(View.GONE);
		}
		
		
		TextView tail = (TextView) layout.findViewById(R.id.txtDialogTailMsg);
		if (tailText != null && Util.isEmpty(tailText.toString()) == false)
		{
			tail.append(tailText);
			tail.setVisibility(View.VISIBLE);
		}
		else
		{
			tail.setVisibility(View.GONE);
		}
		
		LinearLayout llSubMsg = (LinearLayout) layout.findViewById(R.id.llSubMsg);
		if (subText != null && Util.isEmpty(subText.toString()) == false)
		{
			llSubMsg.setVisibility(View.VISIBLE);
			TextView subMsg = (TextView) layout.findViewById(R.id.txtDialogSubMsg);
			subMsg.append(subText);
		}
		else
		{
			llSubMsg.setVisibility(View.GONE);
		}
		
		// `negiBtnTxt` is used only for cancelable dialogs. For non-cancelable ones it is ignored.
		if (!nonCancelable)
			builder.setCancelable(true).setNegativeButton(negiBtnTxt, cancelListener);

		
		builder.setView(layout);
		
		confirmAlert = builder.create();
		confirmAlert.setView(layout, 0, 0, 0, 0);

		ConfirmListener dialogListener = new ConfirmListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{dialog.dismiss();}
		};
		
		if (listener != null)
			dialogListener = listener;

		confirmAlert.setButton(AlertDialog.BUTTON_POSITIVE, posiBtnTxt, dialogListener);
		confirmAlert.setOnCancelListener(dialogListener);
		confirmAlert.setOnDismissListener(dialogListener);

		confirmAlert.show();
	}
	
    /**
     * Returns without showing anything when Util.isEmpty reports the message empty. Otherwise it
     * behaves like showConfirm and, when a link is given, adds a centered clickable link under the
     * message.
     */
    public void showConfirmWithHyperlink(String title, String message, ConfirmListener listener, boolean nonCancelable, String hyperLink, String linkMessage)
    {
        if( Util.isEmpty(message) ) {return;}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(topActivity);
        if (!nonCancelable)
            builder.setMessage("").setCancelable(true).setNegativeButton("취소", cancelListener);

        confirmAlert = builder.create();
        confirmAlert.setButton(AlertDialog.BUTTON_POSITIVE, "확인", listener);
        confirmAlert.setOnCancelListener(listener);
        confirmAlert.setOnDismissListener(listener);

        if (title != null)
            confirmAlert.setTitle(title);

        if( null != hyperLink ) {
        	// The cut happens only when a link is present. For example, a 200-character message
        	// becomes its first 160 characters plus "...", which is 163 characters.
        	if(message.length()>160)
        	{
        		message = Util.trySubstring(message, 0, 160)+"...";
        	}
            // The link text is linkMessage, or the target itself when linkMessage is empty.
            final String urlMsg = "<a href=\"" + hyperLink + "\">" + (Util.isEmpty(linkMessage) ? hyperLink : linkMessage )+ "</a>";
            TextView tv = new TextView(topActivity);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(20);
            tv.setPadding(3,0,3,10);
            // `hyperLink` is placed inside the `href` attribute as it is, and Html.fromHtml turns
            // the markup into a clickable span.
            tv.setText(Html.fromHtml(urlMsg));
            // Without LinkMovementMethod, taps on the link span would do nothing.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            confirmAlert.setView(tv);
        }

        if (nonCancelable)
            confirmAlert.setCancelable(false);

        confirmAlert.setMessage(message);
        
        // There is no try/catch here, so a failed show goes to handleMessage's retry loop.
        confirmAlert.show();
    }
	
	  
}
