/*
 * Shows two password fields. Tapping either one opens SecureInput for a result, with request code
 * 1 for the alphanumeric field and 2 for the numeric one. onActivityResult then writes the
 * returned "planPassword" extra into the field that matches that code.
 */
package com.evmerex.smartsecurity.keyboard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evmerex.smartsecurity.keyboard.R;

public class Main extends Activity {
	EditText etAlnumPassword, etNumPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		setTitle("Secure Keypad Demo");
		
		etAlnumPassword = (EditText) findViewById(R.id.etAlnumPassword);
		etAlnumPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iSecure = new Intent(Main.this, SecureInput.class);
				// Both launches pass the same keySets extra, so both fields get the same key
				// layout and only the request code tells them apart.
				iSecure.putExtra("keySets", "");
				Main.this.startActivityForResult(iSecure, 1);
			}
		});
		
		etNumPassword = (EditText) findViewById(R.id.etNumPassword);
		etNumPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iSecure = new Intent(Main.this, SecureInput.class);
				iSecure.putExtra("keySets", "");
				Main.this.startActivityForResult(iSecure, 2);
			}
		});

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The field is chosen by requestCode alone whenever data is non-null; resultCode is not
		// consulted.
		if(requestCode == 1 && data != null) {
			String plainPassword = data.getStringExtra("planPassword");
			etAlnumPassword.setText(plainPassword);
		}
		if(requestCode == 2 && data != null) {
			String plainPassword = data.getStringExtra("planPassword");
			etNumPassword.setText(plainPassword);
		}		
	}
	
	
	
}
