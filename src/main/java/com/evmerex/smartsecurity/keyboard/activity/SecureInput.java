/*
 * Hosts a SecureKeyboard at the bottom of a screen marked FLAG_SECURE on Honeycomb and later, and
 * builds a password from the key codes it reports through KeyEventOccurred. The key layout comes
 * from the static keySetString, which onCreate fills from the "keySets" extra and getKeySets
 * splits into lists. Typed characters collect in password while the text field shows
 * passwordHidden. Enter returns the password to the caller as the "planPassword" extra and
 * finishes.
 */
package com.evmerex.smartsecurity.keyboard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmerex.smartsecurity.keyboard.R;
import com.evmerex.smartsecurity.keyboard.lib.SecureKeyboard;

import java.util.ArrayList;

public class SecureInput extends Activity implements SecureKeyboard.KeyEventListener {
	
	/**
	 * Static, so it outlives this activity: a launch without a "keySets" extra reuses whatever an
	 * earlier instance stored.
	 */
	static String keySetString;
	
	public interface PasswordInputListener {
		ArrayList<ArrayList<String>> getKeySets();
		void onPasswordEnter(String plainPassword, String password);
	}

	
	EditText etSecureText;

	String password = "";
	String passwordHidden = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
					WindowManager.LayoutParams.FLAG_SECURE); // 화면캡쳐 방지
			Log.i("", "SecureInput setFlags FLAG_SECURE");
		}

		String title = getIntent().getStringExtra("title");
		if(title == null) title = "";
		String keySets = getIntent().getStringExtra("keySets");
		if(keySets != null) keySetString = keySets;
		
		setContentView(R.layout.f_secure_keyboard);
		((TextView)findViewById(R.id.tvTitle)).setText(title);
		LinearLayout llKeyboardHolder = (LinearLayout)findViewById(R.id.llKeyboardHolder);
		etSecureText = (EditText)findViewById(R.id.etSecureText);
		SecureKeyboard secureKeyBoard = new SecureKeyboard(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.gravity = Gravity.BOTTOM;
		llKeyboardHolder.addView(secureKeyBoard, lp);

		secureKeyBoard.setKeys(getKeySets(), false);
		secureKeyBoard.setKeyEventListener(this);
	}
	
	/**
	 * Each element of the outer split of keySetString becomes one key set, and each element of its
	 * inner split becomes one key label, in split order. keySetString must already be non-null.
	 */
	public ArrayList<ArrayList<String>> getKeySets() {
		ArrayList<ArrayList<String>> keySets = new ArrayList<ArrayList<String>>();
		String[] setStr = keySetString.split("");
		for(int i=0; i<setStr.length; i++) {
			String[] charStr = setStr[i].split("");
			ArrayList<String> keys = new ArrayList<String>();
			for(int j=0; j<charStr.length; j++)
				keys.add(charStr[j]);
			keySets.add(keys);
		}
		return keySets;
	}

	private void onPasswordEnter(String plainPassword, String password) {
		Intent iResult = new Intent();
		iResult.putExtra("planPassword", plainPassword);
		// Echoes an int extra from the launching intent back to the caller, with 0 when it was
		// absent.
		iResult.putExtra("", getIntent().getIntExtra("", 0));
		setResult(1, iResult);
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only the view is cleared; the password and passwordHidden fields keep their contents.
		if(etSecureText != null) etSecureText.setText("");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void KeyEventOccurred(int keyCode) {
		switch (keyCode) {
			case 8: //backspace
				if(password.length() == 0) {
					etSecureText.setText(passwordHidden);
					return;
				}
				password = password.substring(0, password.length() - 1);
				passwordHidden = passwordHidden.substring(0, passwordHidden.length() - 1);
				
				etSecureText.setText(passwordHidden);
				return;
			case 9:
				etSecureText.setText(passwordHidden);
				return;
			case 32:
				// Space gets no special handling: it breaks out to the append below as the 0x20
				// character.
				keyCode = 0x20;
				break;
			case 12: case 13: // keys that add no character
				etSecureText.setText(passwordHidden);
				return;
			case 10: //enter
				onPasswordEnter(password, password);
				// This still runs after onPasswordEnter, since finish does not end the current
				// method.
				etSecureText.setText(passwordHidden);
				return;
		}
		password = password+(char)keyCode;
		// passwordHidden keeps only the newest character because the previous last character is
		// replaced: typing a then b leaves password "ab" but passwordHidden "b".
		if(passwordHidden.length() > 0) {
			passwordHidden = passwordHidden.substring(0, passwordHidden.length() - 1)+""+(char)keyCode;
		} 
		else
			passwordHidden = passwordHidden+(char)keyCode;
		
		etSecureText.setText(passwordHidden);
	}
}
