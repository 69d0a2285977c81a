/*
 * Changes the password of one certificate, found as in the menu screen by reloading the list and
 * taking the position extra. A tap on any of the three password fields opens the SecureInput
 * activity with a request code derived from that field's id, and onActivityResult routes the
 * returned text back into the matching field. OK checks that the new password is not empty and
 * matches the confirmation, then calls KSCertificateManager.changePwd and finishes only when it
 * returns 0.
 */
package semaphore.stocktrade.security.cert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.evmerex.smartsecurity.keyboard.activity.SecureInput;

import java.util.Vector;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.shinhan.R;
import semaphore.stocktrade.util.Util;

public class Change extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

    TextView oldPwdText, newPwdText, confirmPwdText;
    Button btnOK, btnCancel;
    Handler handler;
    KSCertificate userCert;
    int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.change_page);

        Vector<KSCertificate> userCertList = null;
        try{
            userCertList = KSCertificateLoader.getUserCertificateList(this);
        }catch(KSException e){
            // On a loader error the screen shows a toast and closes at once, so the code below
            // always has a list.
            Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // As in the menu screen, the position has to be a valid index into the reloaded list.
        position = b.getInt("position");
        userCert = userCertList.elementAt(position);

        oldPwdText = (EditText)findViewById(R.id.editPwd1);
        newPwdText = (EditText)findViewById(R.id.editPwd2);
        confirmPwdText = (EditText)findViewById(R.id.editPwd3);

        oldPwdText.setOnClickListener(this);
        newPwdText.setOnClickListener(this);
        confirmPwdText.setOnClickListener(this);

        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);

        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
    }

    /**
     * The field id goes through Util.getSmallRequestCode before it is used as a request code.
     * handleSecureDataInput applies the same mapping to each field id to tell which field a result
     * belongs to.
     */
    public void showSecureKeyboard(int requestCode, boolean oneTime, String title) {

        Intent secureInput = new Intent(getApplication(), SecureInput.class);
        secureInput.putExtra("title", title);

        if(oneTime) {
            secureInput.putExtra("keySets", "");
            startActivityForResult(secureInput, Util.getSmallRequestCode(requestCode));
        } else {
            secureInput.putExtra("keySets", "");
            startActivityForResult(secureInput, Util.getSmallRequestCode(requestCode));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes through the secure input dispatch; request codes that match
        // no field fall through handleSecureDataInput without effect.
        dispatchSecureInputResult(requestCode, resultCode, data);
    }

    public void dispatchSecureInputResult(int requestCode, int resultCode, Intent data) {

        Log.d("", "cert > chage: dispatchSecureInputResult: requestCode=" + requestCode + ",resultCode=" + resultCode);

        // 키패드 입력 취소시
        if( resultCode == Activity.RESULT_CANCELED ) {
            return;
        }

        // With no data Intent the value stays empty and is later reported with length 0; a missing
        // extra gives null, which is reported with -1.
        String value = "";
        if( data != null ) {
            value = data.getStringExtra("planPassword");
        }

        // The same string is passed both as the plain text and as the value whose length is
        // checked.
        handleSecureDataInput(requestCode, value, value);
    }

    public void onClick(View v) {

        switch(v.getId()){
            case R.id.editPwd1:
                showSecureKeyboard(R.id.editPwd1, false, "");
                break;
            case R.id.editPwd2:
                showSecureKeyboard(R.id.editPwd2, false, "");
                break;
            case R.id.editPwd3:
                showSecureKeyboard(R.id.editPwd3, false, "");
                break;
            case R.id.btnOK:
                // Values are read from the fields filled by the keypad result. The old password is
                // not checked for emptiness here and goes straight to changePwd.
                String oldPwd = oldPwdText.getText().toString();
                String newPwd = newPwdText.getText().toString();

                if(Util.isEmpty(newPwd)){
                    //변경할 비밀번호를 입력하지 않았습니다.
                    Toast.makeText(getApplicationContext(), "변경할 비밀번호를 입력하지 않았습니다.", Toast.LENGTH_LONG).show();
                    return;
                }else if(!newPwd.equals(confirmPwdText.getText().toString())){
                    Toast.makeText(getApplicationContext(), "변경할 비밀번호가 일치하지 않습니다.", Toast.LENGTH_LONG).show();
                    return;
                }

                int result = KSCertificateManager.changePwd(userCert.getPath(), oldPwd, newPwd);

                // Only these three error codes and 0 give feedback; any other return value leaves
                // the screen open with no message.
                if(result == KSCertificateManager.ERR_WRONG_PASSWORD || result == KSCertificateManager.ERR_READ || result == KSCertificateManager.ERR_WRITE){
                    Toast.makeText(getApplicationContext(), "비밀번호 변경을 실패했습니다. [" + result + "]", Toast.LENGTH_LONG).show();
                }else if(result == 0){
                    Toast.makeText(getApplicationContext(), "비밀번호 변경이 완료되었습니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

            // This is the last case, so no break is needed.
            case R.id.btnCancel:
                finish();
        }
    }

    public void handleSecureDataInput(int requestCode, String plainText, String encData) {

        // Each branch fills its field only when the returned value is not empty; otherwise it
        // shows the retry notice with the length, which is 0 for an empty value and -1 for null.
        if (requestCode == Util.getSmallRequestCode(R.id.editPwd1)){
            if (encData != null && encData.length() > 0) {
                oldPwdText.setText(plainText);
            } else {
                TradeApp.showNotify("암호 입력에 실패했습니다. 다시 입력해 주십시오:"
                        + (encData != null ? encData.length() : "-1"));
            }
        } else if (requestCode == Util.getSmallRequestCode(R.id.editPwd2)) {
            if (encData != null && encData.length() > 0) {
                newPwdText.setText(plainText);
            } else {
                TradeApp.showNotify("암호 입력에 실패했습니다. 다시 입력해 주십시오:"
                        + (encData != null ? encData.length() : "-1"));
            }
        } else if (requestCode == Util.getSmallRequestCode(R.id.editPwd3)) {
            if (encData != null && encData.length() > 0) {
                confirmPwdText.setText(plainText);
            } else {
                TradeApp.showNotify("암호 입력에 실패했습니다. 다시 입력해 주십시오:"
                        + (encData != null ? encData.length() : "-1"));
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // The Next action opens the secure keypad for the view below, using its next-focus-down id
        // as the request code; any other action is handed back to the view. Returning true marks
        // every action as handled.
        if(actionId == EditorInfo.IME_ACTION_NEXT)
            showSecureKeyboard(v.getNextFocusDownId(), false, "");
        else
            v.onEditorAction(actionId);
        return true;
    }
}
