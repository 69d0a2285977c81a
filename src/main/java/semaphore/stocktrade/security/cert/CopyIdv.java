package semaphore.stocktrade.security.cert;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;

import java.io.IOException;
import java.util.Hashtable;

import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.shinhan.R;
import semaphore.stocktrade.util.Util;

/**
 * Moves a certificate in two steps: generate an approval number, then import the certificate and
 * key. Worker threads fill the fields below and post a message code; only the handler touches the
 * views.
 */
public class CopyIdv extends Activity {
	KSICRProtocol icrp;

    static final String logPrefix = "[CopyIdv]";

	/* 액비티비 내에서 사용되는 변수들  */
	/* Variables used in Activity */
	Button btnIdv1;
	Button btnIdv2;
	int position=0;

	TextView  guideTv;   //  인증서 이동에 대한 안내문구 텍스트뷰
	TextView  guideURL;  //  인증서 이동 거래전에 필요한 URL 안내 텍스트뷰
	TextView  randomNumber; //  난수 텍스트뷰

	/* 인증서 이동 거래시 인증센터로부터 발급받아 사용할 정보들 */
	/* Information received from the certification center for transfer certificates */
    String codeR1="";
	String messageR1="";
	String userRandomNumber;

	String codeR2="";
	String messageR2="";
	byte userCertByte[];
	byte userKeyByte[];
	byte userKmCertByte[];
	byte userKmKeyByte[];

	/* 복사된 인증서에 대한 정보 */
	/*  Information about copied certificate */
	KSCertificate copiedCert;
	String copiedCertDn = "";
	String copiedCertPolicy = "";

    /* 인증서 이동 거래시 반환되는 코드를 사용자가 읽기쉬운 정보로 바꿔주기 위한 코드, 메세지 */
    /* Codes, messages for user friendly */
    static final String CODE_SUCC_R1 = "SC200";
    static final String CODE_SUCC_R2 = "SC201";
    static final String CODE_SUCC_R2_KM = "SC203";
    final static String CODE_FAIL_NULL_CERT = "PT115";

    /**
     * Static, so it is shared by all instances. onCreate resets it, and so do a successful first
     * step and the third duplicate.
     */
    static int retryImport1Start = 0;

	/* 인증서 이동 거래 결과 및 화면 상태 변경 메세지를 처리한다  */
	/* Handler receives messages for transfer results and screen state changes */
	Handler handler = new Handler() {
		// Codes: 1/3 first step ok or failed, 6 duplicate number, 2/4/5 import done, failed or
		// save failed, 8 not exported on PC yet, 9/10 show the generate or import button, 11 start
		// the first step.
		public void handleMessage(Message msg) { 
			
			switch(msg.what) {
			case 1:  // 승인번호 생성 거래가 성공했을때
                // The next branch slices the number into three groups of four, so anything but
                // exactly 12 characters is treated as an error. For example, "123456789012" shows
                // as "1234-5678-9012".
                if (Util.isEmpty(userRandomNumber) || userRandomNumber.length() != 12){
                    showToast("[승인번호오류] 아래의 [인증번호 생성]버튼을 이용하여 재시도 바랍니다.");
                    Log.e("dbg",logPrefix + "userRandomNumber=" + Util.guardNull(userRandomNumber));
                    handler.sendMessage(handler.obtainMessage(9));
                }
                else{
					Log.d("dbg",logPrefix+"승인번호생성성공 : codeR1="+Util.guardNull(codeR1)+", messageR1:"+Util.guardNull(messageR1));
					retryImport1Start = 0;

					guideTv.setText(R.string.str_guide_move1);
					guideURL.setText(R.string.str_moveURL);
					randomNumber.setText(userRandomNumber.substring(0,4)+"-"+userRandomNumber.substring(4,8)+"-"+userRandomNumber.substring(8,12));
					// Showing the import button (10) is the only way the second step can start.
					handler.sendMessage(handler.obtainMessage(10));
				}
				break;
			case 2:  // 인증서가져오기 거래가 성공했을때
			{
				showToast("인증서 이동이 완료되었습니다.");
				TradeApp.slog("인증서가져오기 완료", logPrefix+"codeR2="+Util.guardNull(codeR2)+", 받아온 인증서 DN="+ Util.guardNull(copiedCertDn)+ ", 받아온 인증서 정책 ="+ Util.guardNull(copiedCertPolicy));
				CopyIdv.this.finish(); /* 여기서 크게 중요한 코드는 아니나 인증서가 복사된 경우 ACTIVITY를 종료한다. */
			}
			break;

				case 3:  // 인증번호생성 거래가 실패했을때
				{
					showToast("인증번호를 생성하지 못했습니다. \n아래의 [인증번호 생성]버튼을 이용하여 재시도 바랍니다.");
					Log.e("dbg",logPrefix+"codeR1="+Util.guardNull(codeR1)+", msg1="+Util.guardNull(messageR1));
					handler.sendMessage(handler.obtainMessage(9));
				}
				break;
			case 4:  // 인증서 이동거래가 실패했을때
			{
				showToast("인증서를 가져오지 못했습니다. 재시도 바랍니다.");
				Log.e("dbg",logPrefix+"codeR2="+Util.guardNull(codeR2)+", msg2="+Util.guardNull(messageR2));
				CopyIdv.this.finish(); /* 여기서 크게 중요한 코드는 아니나 인증서 이동 거래에 실패한 경우 ACTIVITY를 종료한다. */
			}
			break;
			case 5:  // 인증서 저장 작업이 실패했을때
			{
				showToast("인증서 저장에 문제가 생겼습니다. 재시도 바랍니다.");
				Log.e("dbg",logPrefix+"msg.what==5");
				CopyIdv.this.finish();  /* 여기서 크게 중요한 코드는 아니나 인증서 이동 거래에 실패한 경우 ACTIVITY를 종료한다. */
			}
			break;
			case 8:   // PC에서 인증서를 아직 내보내지 않은 경우
			{
				showToast("PC에서 인증서 내보내기 과정을 먼저 수행하세요.");
				Log.e("dbg",logPrefix + " codeR2="+Util.guardNull(codeR2)+", msg2="+Util.guardNull(messageR2));
				handler.sendMessage(handler.obtainMessage(10));
			}
			break;
				case 6:   /* 전송되어 온 인증번호가 중복된 값으로 판단되어질 때 자동으로 인증번호를 2회까지 재생성한다 */
				{
					// The counter is incremented before the check, so duplicates at counts 1 and 2
					// regenerate automatically. The third duplicate gives up and shows the
					// generate button.
					retryImport1Start++;
					Log.e("dbg",logPrefix + "msg.what==6 자동으로 인증번호 재생성, retryImport1Start="+retryImport1Start);
					if(retryImport1Start>2){
						retryImport1Start=0;
						showToast("중복인증번호가 생성되었습니다. \n아래의 [인증번호 생성]버튼을 이용하여 재시도 바랍니다.");
						handler.sendMessage(handler.obtainMessage(9));
					}
					else import1Start();
				}
				break;
			case 9:
				btnIdv1.setEnabled(true);
				btnIdv1.setVisibility(View.VISIBLE);

				btnIdv2.setEnabled(false);
				btnIdv2.setVisibility(View.GONE);
				break;
			case 10:
				btnIdv1.setEnabled(false);
				btnIdv1.setVisibility(View.GONE);

				btnIdv2.setEnabled(true);
				btnIdv2.setVisibility(View.VISIBLE);
				break;

			case 11:
				import1Start();
				break;
			default:
				
				Log.e("dbg",logPrefix+"정의되지않은 메세지. skip!");
				break;
			}
		} 
	};

    // Oncreate
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    /* 레이아웃을 설정한다.  */
		setContentView(R.layout.copyidv_page);
		
        /* 레이아웃 상의 버튼에 대해 클릭 이벤트를 설정한다.(setOnClickListener안의 버튼이 눌려진 경우 이벤트가 처리됨)  */
		
        // 화면출력컴포넌트
		guideTv = (TextView)findViewById(R.id.guide_move1);
		guideURL = (TextView)findViewById(R.id.guide_URL);
		randomNumber = (TextView)findViewById(R.id.randomNumber);
		
		/* 인증번호 생성버튼에 대한 이벤트 설정 */
		btnIdv1 = (Button)findViewById(R.id.btnIdv1);
		btnIdv1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 1단계 거래 시작
				import1Start();
			} 
		});
		
	  	/* 인증서 가져오기버튼에 대한 이벤트 설정 */
		btnIdv2 = (Button)findViewById(R.id.btnIdv2);
		btnIdv2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				import2Start();
			} 
		});
	
		retryImport1Start = 0;  // 인증번호 재생성 시작숫자 초기화(자동생성시 3회이상 중복번호 방지)
		guideTv.setText("  인증번호 자동 생성중입니다. 잠시만 기다려 주시기 바랍니다.");
		// Posted rather than called, so the first step starts from the message loop after onCreate
		// returns.
		handler.sendMessage(handler.obtainMessage(11));
	}

	public void import1Start(){
		Thread t = new Thread(new Runnable(){
			public void run() { 
				Hashtable<String,Object> resultData; //결과값을 받을 해쉬테이블
				// Each first step creates a fresh protocol object. The second step uses whichever
				// object the latest first step left here.
				icrp = new KSICRProtocol(MysignInfo.relaySvrIP1,MysignInfo.relaySvrPort1); //KSICRProtocol 초기화

				resultData = icrp.import1(); // 1단계 거래 시작
				codeR1 = (String)resultData.get("CODE");
				messageR1 = (String)resultData.get("MESSAGE");
				userRandomNumber = (String)resultData.get("RANDOMNUMBER");

				if(codeR1.equals(CODE_SUCC_R1)){  // 1단계 거래가 성공하는 경우의 핸들링
                    handler.sendMessage(handler.obtainMessage(1));
				}
				else if(codeR1.equals("PT118")){
                    handler.sendMessage(handler.obtainMessage(6));
				}
				else handler.sendMessage(handler.obtainMessage(3));
			} 
		}); 
		t.start();
	}

	public void import2Start(){
		Thread t = new Thread(new Runnable(){
			public void run() {
				Hashtable<String,Object> resultData; //결과값을 받을 해쉬테이블
				// Relies on icrp set by import1Start. This thread reads resultData and never
				// touches views.
				resultData = icrp.import2();  // 2단계거래시작
				codeR2 = (String)resultData.get("CODE");
				messageR2 = (String)resultData.get("MESSAGE");
				
				if(codeR2.equals(CODE_SUCC_R2)){  //  2단계 거래가 성공하는 경우의 핸들링
					userCertByte = (byte[])resultData.get("CERT");
					userKeyByte = (byte[])resultData.get("KEY");
					
					//받아온 인증서를 파일로 저장한다. 
					try {
						icrp.saveCertAndKey(userCertByte, userKeyByte, CopyIdv.this);
						//복사된 인증서에 대한 정보를 가져오는 부분
						try {
							// Parsing only feeds the DN and policy that are logged. A parse
							// failure blanks them, and the transfer is still reported as done
							// because saving has already succeeded.
							copiedCert = new KSCertificate(userCertByte,"");
							copiedCertDn = copiedCert.getSubjectDn();
							copiedCertPolicy = copiedCert.getPolicy();
						} catch (KSException e) {
							copiedCertDn = "";
							copiedCertPolicy = "";
						}
						handler.sendMessage(handler.obtainMessage(2));
					} catch (IOException e) {
						handler.sendMessage(handler.obtainMessage(5));
					}
				}
				else if(codeR2.equals(CODE_SUCC_R2_KM)){  //  2단계 거래가 성공하는 경우(KM 인증서가 함께 내려오는 경우)의 핸들링
					userCertByte = (byte[])resultData.get("CERT");
					userKeyByte = (byte[])resultData.get("KEY");
					userKmCertByte = (byte[])resultData.get("KMCERT");
					userKmKeyByte =(byte[])resultData.get("KMKEY");
					
					//받아온 인증서를 파일로 저장한다. 
					try {
						icrp.saveCertAndKey(userCertByte, userKeyByte, userKmCertByte, userKmKeyByte, CopyIdv.this);
						//복사된 인증서에 대한 정보를 가져오는 부분
						try {
							copiedCert = new KSCertificate(userCertByte,"");
							copiedCertDn = copiedCert.getSubjectDn();
							copiedCertPolicy = copiedCert.getPolicy();
						} catch (KSException e) {
							copiedCertDn = "";
							copiedCertPolicy = "";
						}
						handler.sendMessage(handler.obtainMessage(2));
					} catch (IOException e) {
						handler.sendMessage(handler.obtainMessage(5));
					}
				}
				else if(codeR2.equals(CODE_FAIL_NULL_CERT)) handler.sendMessage(handler.obtainMessage(8));
				else handler.sendMessage(handler.obtainMessage(4));
			} 
		}); 
		t.start();
	}

	// 받은 문자열 Toast로 화면에 출력. 고정된 시간동안을 화면에 보여졌다가 바로 사라짐.
	void showToast(String str){
	
		//Toast토스트를 화면에 보여주기위해서 사용한다
		//getApplicationContext()는 현재 어플의 정보를 알아올때 사용한다
		//두번째인자 : 지속시간 (LENGTH_LONG : 장시간, LENGTH_SHORT : 단시간 
		  Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show(); 
		Log.d("dbg",logPrefix+"노출메세지="+str);
	}
}
