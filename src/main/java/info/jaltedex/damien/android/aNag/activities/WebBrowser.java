/*
 * Opens the intent's data URI in a WebView with JavaScript and built-in zoom turned on. Load
 * progress is shown in the window's progress bar. Load errors appear as toasts. HTTP auth requests
 * are answered with the username and password from the extras. The back key walks the page history
 * before it closes the activity.
 */
package info.jaltedex.damien.android.aNag.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import info.jaltedex.damien.android.aNag.R;

public class WebBrowser extends BaseActivity {
	private WebView webview = null;
	
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content, which BaseActivity's action bar
		// already adds, or the call throws.
		getWindow().requestFeature( Window.FEATURE_PROGRESS );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_simplewebview);
		applyInsets(R.id.root_layout);
		
		webview = (WebView) findViewById(R.id.wv_webview);
		
		Bundle b = getIntent().getExtras();
		// Extras are required even though the URL itself comes from the intent's data, not from
		// the extras.
		if(b == null) {
			this.finish();
			return;
		}
		Uri uri = getIntent().getData();
		
		final String title = b.getString("title");
		// A missing or empty title leaves the default activity title.
		if( title != null && title.equals("") == false) {
			setTitle(title);
		}
		
		final String username = b.getString("username");
		final String password = b.getString("password");
		
		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);
		
		final Activity activity = this;
		
		webview.setWebChromeClient( new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebView reports 0 to 100 and Activity.setProgress expects 0 to 10000, so 45
				// becomes 4500.
				activity.setProgress(progress * 100);
			}
		});
		
		webview.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(WebBrowser.this, "Error: " + description, Toast.LENGTH_LONG).show();
			}
			
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// The handler proceeds when both username and password were passed in the extras,
				// and is cancelled otherwise.
				if(username != null && password != null) {
					handler.proceed(username, password);
				} else {
					handler.cancel();
				}
			}
		});
		
		webview.loadUrl(uri.toString());
	}
	
	public void onDestroy() {
		super.onDestroy();
		Log.d("WebBrowser", "Destroying webview");
		// The WebView is torn down with the activity, and the field is set to null.
		webview.destroy();
		webview = null;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps back in history while it can and otherwise closes the activity;
		// returning true consumes the key in both cases.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			if(webview.canGoBack() == true) {
				webview.goBack();
			} else {
				finish();
			}
			return true;
		}
	
		// Other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
