/*
 * Shows the details of one user certificate and offers to delete it or change its password. The
 * certificate is chosen by reloading the loader's list and taking the element at the position
 * extra sent by CertListForm. Deletion runs after a confirm dialog and finishes the screen on
 * success. The change button opens Change with the same position.
 */
package semaphore.stocktrade.security.cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;

import java.util.Vector;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.shinhan.R;

/**
 * 인증서 관리 시 사용되는 MenuActivity
 */
public class CertMenu extends Activity {

    KSCertificate userCert;
    int position;
    Button btnDelete, btnChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_page);

        Vector<KSCertificate> userCertList = null;
        // If loading fails, onCreate returns after setContentView, so the page shows no details
        // and the buttons get no listeners.
        try{
            userCertList = KSCertificateLoader.getUserCertificateList(this);
        }catch(KSException e){
            e.printStackTrace();
            return;
        }

        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        // position must be a valid index into the reloaded list, or elementAt throws
        // ArrayIndexOutOfBoundsException; for example, position 3 fails when there are only 3
        // certificates.
        position = b.getInt("position");
        userCert = userCertList.elementAt(position);

        ((TextView)findViewById(R.id.txtVer)).setText(userCert.getVersion());
        ((TextView)findViewById(R.id.txtSerial)).setText(userCert.getSerialNumberInt());
        ((TextView)findViewById(R.id.txtAlg)).setText(userCert.getSignatureAlgorithm());
        ((TextView)findViewById(R.id.txtIssuer)).setText(userCert.getIssuerDn());
        ((TextView)findViewById(R.id.txtSubject)).setText(userCert.getSubjectDn());
        ((TextView)findViewById(R.id.txtBefore)).setText(userCert.getNotBefore());
        ((TextView)findViewById(R.id.txtAfter)).setText(userCert.getNotAfter());

        btnDelete = (Button)findViewById(R.id.btnDelete);
        btnChange = (Button)findViewById(R.id.btnChange);

        btnDelete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // One listener serves both dialog buttons and switches on which button was
                // pressed.
                DialogInterface.OnClickListener  confirmDelete = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // A return value of 0 counts as success; any other value shows the
                                // error alert and keeps the screen open.
                                if(KSCertificateManager.deleteCert(userCert.getPath()) == 0)
                                {
                                    TradeApp.showNotify("인증서를 성공적으로 삭제하였습니다.");
                                    // Finishing returns to CertListForm, whose reload on restart
                                    // and resume drops the deleted row.
                                    finish();
                                }
                                else
                                {
                                    TradeApp.showAlert("인증서 삭제 오류",
                                            "인증서 삭제를 실패하였습니다.");
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;

                            default:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(CertMenu.this);
                builder.setTitle("");
                builder.setMessage("인증서를 삭제하시겠습니까?").setPositiveButton("", confirmDelete);
                builder.setNegativeButton("", confirmDelete).show();
            }
        });

        btnChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Change reloads the list itself and uses this same position to find the
                // certificate.
                Intent intent = new Intent(getApplication(), Change.class);
                intent.putExtra("position", position);
                startActivity(intent);

            }
        });
    }
}
