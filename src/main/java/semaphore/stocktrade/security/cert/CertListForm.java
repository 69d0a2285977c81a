/*
 * Shows the user certificates found by KSCertificateLoader as a list, with each one wrapped in a
 * map-based CertItem that CertItemAdapter turns into a row. The list is built once in onCreate and
 * rebuilt by a Handler message posted from onResume and onRestart, so coming back from CertMenu
 * shows any deletion. A tap either ends the screen with the tapped index as the result code, when
 * started with selectOnly, or opens CertMenu with that index. The other screens reload the list
 * and index it by that position, so the row order must match the loader's order.
 */
package semaphore.stocktrade.security.cert;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import semaphore.stocktrade.shinhan.R;

/**
 * 사용자 인증서 리스트 화면
 */
public class CertListForm extends ListActivity {

    ListView userCertList;
    CertItemAdapter userCertAdapter;
    ArrayList<CertItem> userCertItem;
    Handler handler;
    /**
     * When true, the screen acts as a picker: a tap finishes it with the row index instead of
     * opening the menu.
     */
    boolean selectOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.userCertList = super.getListView();

        Intent intent = getIntent();
        // Defaults to false when the caller passes no selectOnly extra.
        selectOnly = intent.getBooleanExtra("selectOnly", false);

        /**
         * 사용자 인증서를 리스트에 보여주는 형식에 맞게 담아준다.
         */
        userCertItem = new ArrayList<CertItem>();

        /**
         * 사용자 인증서 목록을 읽는다.
         */
        Vector<KSCertificate> userCertificates = null;
        // On a loader error the list falls back to empty, so the screen still opens with no rows.
        try{
            userCertificates = KSCertificateLoader.getUserCertificateList(this);
        }catch(KSException e){
            e.printStackTrace();
            userCertificates = new Vector<KSCertificate>();
        }

        /**
         * 인증서 정보를 기록한다.
         */
        for(int i = 0 ; i < userCertificates.size() ; i++)
        {
            // A certificate that throws here is left out, and every later row then sits one
            // position lower than its index in the loader's list.
            try {
                userCertItem.add(new CertItem(userCertificates.elementAt(i)));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The adapter holds this same ArrayList, so clearing and refilling userCertItem in the
        // handler changes what it shows once notifyDataSetChanged runs.
        userCertAdapter = new CertItemAdapter(this, R.layout.certitem, userCertItem);
        userCertList.setAdapter(userCertAdapter);

        userCertList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                // The result code itself carries the index; for example, tapping the third row
                // finishes with result code 2 and an empty Intent.
                if ( selectOnly ) {
                    setResult(position, new Intent());
                    finish();
                }
                else {
                    // The list is not refreshed from a result callback; the reload posted from
                    // onRestart and onResume brings in changes when this screen returns.
                    Intent intent = new Intent(getApplication(), CertMenu.class);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 0);
                }

            }
        });

        // Created on the main thread in onCreate, so handleMessage runs there and can touch the
        // adapter directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // The list is cleared before loading; if loading fails, the method returns with
                // the list already empty and without notifying the adapter.
                userCertItem.clear();
                /**
                 * 사용자 인증서 리스트를 READ 한다.
                 */
                Vector<KSCertificate> userCertificates = null;
                try{
                    userCertificates = KSCertificateLoader.getUserCertificateList(CertListForm.this.getApplication());
                }catch(KSException e){
                    e.printStackTrace();
                    return;
                }

                /**
                 * 인증서 정보를 기록한다.
                 */
                for(int i = 0 ; i < userCertificates.size() ; i++)
                {
                    try {
                        userCertItem.add(new CertItem(userCertificates.elementAt(i)));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // Tells the ListView to redraw from the refilled list.
                userCertAdapter.notifyDataSetChanged();
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume posts one reload message; the first resume after onCreate re-reads the list
        // that onCreate just built.
        Message msg = handler.obtainMessage();
        handler.sendMessage(msg);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onResume always follows onRestart, so a return to this screen posts two reload messages
        // and the list is read twice.
        Message msg = handler.obtainMessage();
        handler.sendMessage(msg);
    }

    /**
     * 사용자 인증서 리스트를 보여주기 위한 ArrayAdapter
     *
     */
    public class CertItemAdapter extends ArrayAdapter<CertItem> {
        /**
         * This is the same list object that the activity fills, and getView indexes it by row
         * position.
         */
        ArrayList<CertItem> certItem;
        public CertItemAdapter(Context context, int textViewResourceId, ArrayList<CertItem> object) {
            super(context, textViewResourceId, object);
            this.certItem = object;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row view from the ListView is reused when one is supplied; certitem is
            // inflated only for new rows.
            if(v == null){
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.certitem, null);
            }

            CertItem item = certItem.get(position);
            if(item != null){
                TextView policy = (TextView)v.findViewById(R.id.policy);
                TextView subjectName = (TextView)v.findViewById(R.id.subject);
                TextView issuer = (TextView)v.findViewById(R.id.issuer);
                TextView expiredTime = (TextView)v.findViewById(R.id.expire);
                ImageView imgCert = (ImageView)v.findViewById(R.id.imgCert);

                // Each view is filled only if the inflated layout contains it.
                if(policy != null){
                    policy.setText((String)item.get(CertItem.POLICY));
                }
                if(subjectName != null){
                    subjectName.setText((String)item.get(CertItem.SUBJECTNAME));
                }
                if(issuer != null){
                    issuer.setText((String)item.get(CertItem.ISSUERNAME));
                }
                if(expiredTime != null){
                    expiredTime.setText((String)item.get(CertItem.EXPIREDTIME));
                }
                if(imgCert != null){

                    // The sign of the stored isExpiredTime() value picks the icon: zero gives
                    // icon_expire, a negative value gives icon_expired and a positive value gives
                    // icon_normal. For example, -3 shows icon_expired.
                    int imgIndex = ((Integer)item.get(CertItem.EXPIREDIMG)).intValue();

                    if(imgIndex == 0){
                        imgCert.setBackgroundResource(R.drawable.icon_expire);
                    }else if(imgIndex < 0){
                        imgCert.setBackgroundResource(R.drawable.icon_expired);
                    }else if(imgIndex > 0){
                        imgCert.setBackgroundResource(R.drawable.icon_normal);
                    }
                }
            }
            return v;
        }
    }

    /**
     * 사용자 인증서 정보를 담고 있는 개체
     *
     */
    public class CertItem extends HashMap<String, Object>{

        private static final long serialVersionUID = 1L;

        /**
         * 사용자 인증서 정보의 KEY 값 정의
         */
        public static final String POLICY = "policy", SUBJECTNAME = "subjectName",
                                   ISSUERNAME = "issuerName", EXPIREDTIME = "expiredTime",
                                   EXPIREDIMG = "expiredImg";

        /**
         * Kept next to the map entries so callers can reach the whole certificate through
         * getUserCert.
         */
        public KSCertificate userCert;
        public String userCertPath;
        boolean selectable = true;

        /**
         * Copies display text from the certificate into the map under the key constants.
         * Concatenating with "" turns a null into the text "null", while SUBJECTNAME is stored as
         * returned and may stay null.
         */
        public CertItem(KSCertificate cert) throws UnsupportedEncodingException{

            this.userCert = cert;
            put(POLICY, "" + userCert.getPolicy());
            put(SUBJECTNAME, userCert.getSubjectDn());
            put(EXPIREDTIME, "" + userCert.getExpiredTime());
            put(ISSUERNAME, "" + userCert.getIssuerName());
            int expiredImg = userCert.isExpiredTime();
            // Stored boxed because the map holds Objects, and getView unboxes it with a cast to
            // Integer.
            put(EXPIREDIMG, new Integer(expiredImg));
        }

        public KSCertificate getUserCert(){
            return this.userCert;
        }
    }
}
