/*
 * Shows the page named by the "url" extra in a full-screen WebView, after Etc.serviceUrl remaps
 * its host.
 */
package semaphore.stocktrade.shinhan;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import semaphore.stocklib.Etc;

public class WebViewActivity extends Activity {
	WebView webView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		// A plain WebViewClient keeps followed links inside this view.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(Etc.serviceUrl(getIntent().getStringExtra("url")));
	}

	public void onBackPressed() {
		if (webView.canGoBack())
			webView.goBack();
		else
			finish();
	}
}
