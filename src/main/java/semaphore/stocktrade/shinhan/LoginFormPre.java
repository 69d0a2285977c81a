/*
 * Gate screen that must be passed before login: it shows a notice and asks for phone-state and
 * storage permissions, plus READ_PHONE_NUMBERS on API 30 (R) and later. onCreate checks the three
 * base permissions; if they are already granted it calls checkPermission at once, otherwise it
 * waits for a tap on btnSetting. checkPermission either forwards to LoginForm or calls
 * requestPermissions, whose answer comes back in onRequestPermissionsResult. The intent that
 * launched this activity is kept in stockintent and reused, with its target class changed, so the
 * caller's extras reach LoginForm.
 */
package semaphore.stocktrade.shinhan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LoginFormPre extends Activity {
	Activity mContext;
	TextView notice;
	TextView personalData;
	Intent stockintent;
	public static final int MY_PERMISSIONS_REQUEST = 20170206;
	public static final int REQUEST_CODE_SETTING_ACTIVITY = 20170209;

	/**
	 * Used by the denial dialog: its button finishes this activity instead of going on to login.
	 */
	DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	// Proceeds to the login screen only when every requested permission was granted
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A single non-granted entry is enough to refuse, e.g. results {GRANTED, DENIED, GRANTED}
		// set this to true.
		boolean anyDenied = false;
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST:
			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; i++)
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
						anyDenied = true;
				if (anyDenied) {
					new AlertDialog.Builder(this).setTitle("확인").setCancelable(false)
							.setMessage("사용권한이 없어 어플을 시작할 수 없습니다.").setPositiveButton("확인", positiveClickListener).show();
				} else {
					// Retargets the original launch intent rather than creating a new one, so
					// every extra passed to this screen is handed on to LoginForm.
					stockintent.setClass(this, LoginForm.class);
					startActivity(stockintent);
					finish();
				}
			} else {
				// An empty result array gives the same message but no listener, so the dialog only
				// closes and the screen stays, letting the user tap the button again.
				new AlertDialog.Builder(this).setTitle("확인").setCancelable(false).setMessage("사용권한이 없어 어플을 시작할 수 없습니다.")
						.setPositiveButton("확인", null).show();
			}
			return;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permission_core);
		mContext = this;
		stockintent = getIntent();
		notice = findViewById(R.id.textview_notice);
		notice.setText("고객님의 안전하고 편리한\n신한금융투자 거래모듈 이용을 위해\n다음 권한의 허용이 필요합니다.");
		personalData = findViewById(R.id.personal_data);
		personalData.setPaintFlags(personalData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		findViewById(R.id.btnSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPermission();
			}
		});

		// Only the three base permissions are tested here, even on API 30+; checkPermission then
		// also checks READ_PHONE_NUMBERS there and requests it if it is missing.
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						"android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						"android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			checkPermission();
		}

		// show the personal data policy
		personalData.setOnClickListener((View v) -> {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("url", "http://policy.example/Web/Policy/PrivatePolicy.aspx?p=2");
            startActivity(intent);
        });
	}

	/**
	 * The check is on resultCode, not requestCode, so the recheck runs only when the returning
	 * activity sets REQUEST_CODE_SETTING_ACTIVITY as its result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == REQUEST_CODE_SETTING_ACTIVITY) {
			checkPermission();
		}
	}

	public void onResume() {
		super.onResume();
	}

	private void checkPermission() {
		// From API 30 the set of required permissions grows from three to four.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (ContextCompat.checkSelfPermission(this,
					"android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this,
							"android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this,
							"android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this,
							"android.permission.READ_PHONE_NUMBERS") == PackageManager.PERMISSION_GRANTED) {
				finish();
				stockintent.setClass(this, LoginForm.class);
				startActivity(stockintent);
			} else {
				// The answer is delivered to onRequestPermissionsResult under
				// MY_PERMISSIONS_REQUEST; already-granted entries in the array are included too.
				ActivityCompat.requestPermissions(mContext,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE",
								"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
								"android.permission.READ_PHONE_NUMBERS" },
						MY_PERMISSIONS_REQUEST);
			}
		} else {
			if (ContextCompat.checkSelfPermission(this,
					"android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this,
							"android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this,
							"android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
				finish();
				stockintent.setClass(this, LoginForm.class);
				startActivity(stockintent);
			} else {
				ActivityCompat.requestPermissions(mContext,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE",
								"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE" },
						MY_PERMISSIONS_REQUEST);
			}
		}
	}
}
