/*
 * Shows a web page in a WebView, taking the page address from the urlTag intent extra and loading
 * it in onResume through Etc.serviceUrl. Link clicks are routed by shouldOverrideUrlLoading: some
 * go to other apps through ACTION_VIEW intents, the rest load in the same view. When a finished
 * page carries one of four account action values, the activity sets a result and schedules a
 * restart dialog through handler, and onDestroy drops that pending message. The finishOnBackTag
 * extra decides whether Back closes the screen or steps back through the page history.
 */
package semaphore.stocklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import semaphore.stocktrade.tradecore.R;

public class WebControl extends Activity {

	/**
	 * Intent extra keys read by this activity for the page address, the Back behavior and the
	 * toolbar title.
	 */
	public static String urlTag = "com.evmerex.android.webcontrol.url";
	public static String finishOnBackTag = "com.evmerex.android.webcontrol.finishonback";
	public static String toolBarTitleTag = "com.evmerex.android.webcontrol.toolbartitle";

	WebControl activity;
	WebView noticeWeb;
	ProgressBar pbWebView;
	Button closeButton;
	ProgressDialog dialog;
    boolean finishOnBack = false;
    Toolbar toolbar;
    String toolBarTitle;
    
	static final int RESTART_APP = 1;
	/**
	 * The dialog's positive button only finishes this activity; it takes no other step itself.
	 */
	private void restartApp(){
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    WebControl.this.finish();
                }
            }
        };

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("프로그램 재시작")
        	.setIcon(R.drawable.exit);
        ad.setMessage("변경된 설정을 적용하기 위하여 프로그램을 재시작 합니다.")
                .setPositiveButton("확인", listener)
                .show();
    }

	/**
	 * Built with no looper argument, so it runs on the thread that creates the activity, where the
	 * delayed RESTART_APP message is delivered.
	 */
	public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == RESTART_APP){
        		restartApp();
        	}
        }
    };

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("lcw", "WebControl-onCreate");
	    // Window features must be requested before setContentView, so this call stays above it.
	    requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.notice);
		activity = this;
		pbWebView = (ProgressBar) findViewById(R.id.pbWebView);
		noticeWeb = (WebView) findViewById(R.id.wvNotice);
		noticeWeb.getSettings().setSupportZoom(true);
		noticeWeb.getSettings().setJavaScriptEnabled(true);
		noticeWeb.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY); 
		
	
		finishOnBack = getIntent().getBooleanExtra(finishOnBackTag, false);
		
		toolbar	= (Toolbar)findViewById(R.id.toolbar);
		// The title is applied only when a URL containing m_privaterule3.htm is requested.
		toolBarTitle	= getIntent().getStringExtra(toolBarTitleTag);
		toolbar.setNavigationIcon(R.drawable.prev_wh);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
     			finish();
     		}
     	});
		
		noticeWeb.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The marker is removed before the URL goes to another app:
				// "page?id=1&target=browser" opens as "page?id=1". This check runs first, so even
				// an https link with the marker is handled here.
				if (url.contains("&target=browser")) {
					String webUrl = url.replace("&target=browser", "");
					Intent viewIntent = new Intent("android.intent.action.VIEW",
							Uri.parse(webUrl));
					startActivity(viewIntent);
					return true;
				}else if(url.contains("m_privaterule3.htm")){
					toolbar.setVisibility(View.VISIBLE);
					toolbar.setTitle(toolBarTitle);
				}else if (url.startsWith("http://market.android.com/")
						|| url.startsWith("market://")
						|| url.startsWith("tel:") || url.startsWith("mailto:")
						|| url.startsWith("geo:") 
						|| url.startsWith("https://") || url.contains(".mp4")
						|| url.startsWith("rtsp://")) {
					// https links, .mp4 files and the listed schemes open in another app, while
					// plain http links stay in this view.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					return true;
				}

				// Any other URL loads in this WebView, and returning true stops the default
				// handling.
				view.loadUrl(url);
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbWebView.setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				pbWebView.setVisibility(View.GONE);
				String action = null;
	            try {
	                // A URL that fails to parse leaves action null, so no result is set.
	                Uri uri = Uri.parse(url);
	                action		= uri.getQueryParameter("action");
	            } catch (Exception e) {}
	            
	            if(action != null && (action.equals("idconnect") 
	            		|| action.equals("iddisconnect")
	            		|| action.equals("idcreate")
	            		|| action.equals("favtitlechange"))){
	            	// Result 9999 tells the caller that one of these account actions ran. The
	            	// restart dialog appears 2 seconds later through the handler, unless the screen
	            	// is destroyed first.
	            	setResult(9999);
	            	handler.sendEmptyMessageDelayed(RESTART_APP, 2000);
	            }
			}
		});

		noticeWeb.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				pbWebView.setProgress(progress);
			}
		});
		
		// Downloads are not saved here; the URL is passed to whichever app handles a view intent.
		noticeWeb.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent viewIntent = new Intent("android.intent.action.VIEW");
				viewIntent.setData(Uri.parse(url));
				startActivity(viewIntent);

			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webcontrol, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refreshWeb) {
			noticeWeb.reload();
		}
		// Returns false even after a refresh, so the event is not marked as consumed.
		return false;
	}

	@Override
	public void onBackPressed() {
	    // With finishOnBack set, Back closes at once and ignores the page history.
	    if(finishOnBack){
	    	finish();
	    }else if(noticeWeb.canGoBack()){
	    	noticeWeb.goBack();
	    }else{
	    	Log.i("lcw", "webview finish");
	    	finish();
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i("lcw", "Notice-onStart");
	}

	/**
	 * Holds the last address loaded, so resuming with the same extra keeps the current page
	 * instead of reloading it.
	 */
	String currentUrlStr	= "";
	@Override
	public void onResume() {
		super.onResume();
		Log.i("lcw", "Notice-onResume");
		String url = (String) getIntent().getCharSequenceExtra(urlTag);
		if(!currentUrlStr.equals(url)) {
			noticeWeb.clearView();
			noticeWeb.loadUrl(Etc.serviceUrl(url));
			currentUrlStr	= url;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("lcw", "Notice-onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("lcw", "Notice-onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending restart message so the dialog is not shown after this activity is
		// destroyed.
		handler.removeMessages(RESTART_APP);
		Log.i("lcw", "Notice-onDestroy");
	}

}
