/*
 * Runs a VK OAuth login in a WebView and reads the result from the redirect url. Three modes come
 * from the intent: a group token when group_id is set, a security validation when validation_uri
 * is given, and otherwise a user login that adds an account. parseUrl runs on each page start and
 * from a poll of the current url once per second. On the first redirect url it sets the result,
 * cancels the login notification and finishes.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.TokenHider;
import com.elvaza.utils.Utils;

import su.normedex.sovietkate.account.Account;
import su.normedex.sovietkate.api.Auth;
import su.normedex.sovietkate.notifications.LoginNotification;

public class LoginActivity extends BaseActivity {
	
	WebView webview;
	long group_id;
	boolean from_login;
	boolean validation_mode = false;
	
	/**
	 * Takes the text between "error=" and the next "&", and returns the url beside it for error
	 * reporting.
	 */
	public static String[] parseError(String url) throws Exception{
		
		String error = Utils.extractPattern(url, "error=(.*?)&");
		Log.i("Kate.LoginActivity", "error=" + error);
		return new String[] {error, url};
		
	}
	
	Handler handler = new Handler();
	/**
	 * Polls the current url every second alongside onPageStarted, rescheduling itself until the
	 * activity is finishing.
	 */
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			String url = webview.getUrl();
			parseUrl(url);
			if (!isFinishing())
				handler.postDelayed(this, 1000);
		}
	};
	
	
	private void parseUrl(String url) {
		if (url==null) return;
		String[] res;
		try {
			if (KApplication.is_dev)
				Log.i("Kate.LoginActivity","url=" + TokenHider.hideAccessToken(url));
			// Only redirect urls are acted on; any other page is left alone.
			if (url.startsWith(Auth.redirect_url) || url.startsWith("http://api.vk.com/blank.html")){
				
				// On error or fail nothing is parsed and no result is set, but the activity still
				// finishes below.
				if (url.contains("error=")||url.contains("fail=")) {
				} else {
					Intent intent = null;
					if (group_id!=0){
						// group token
						String t=Auth.parseGroupRedirectUrl(url,group_id);
						intent = new Intent();
						intent.putExtra("access_token", t);
					}
					else{
						// regular user login
						if (!validation_mode) {
							Account account = new Account();
							res=Auth.parseRedirectUrl(url);
							account.access_token = res[0];
							account.mid = res[1];
							KApplication.addAccount(account);
						}
						
					}
					// On success, an existing session has its token replaced and the accounts
					// saved; when started from login, a new account is added and flagged in the
					// result intent.
					if (validation_mode) {
						boolean success;
						res = null;
						try{ 
							// a redirect url that can't be parsed counts as failure
							res = Auth.parseRedirectUrl(url);
						} catch(Throwable ex){ res = null; }
						
						success = (res!=null) && (!TextUtils.isEmpty(res[0]));
						
						if(success){
							if(!from_login){
								if(KApplication.session != null){
									KApplication.session.setAccessToken(res[0]);
									KApplication.accountManager.saveAccounts();
								}
							} else {
								Account account = new Account();
								account.access_token = res[0];
								account.mid = res[1];
								KApplication.addAccount(account);
								intent = new Intent();
								intent.putExtra("account_created", true);
							}
						}
					} 
					// The intent stays null for a plain user login, so the result is RESULT_OK
					// with no data.
					setResult(RESULT_OK, intent);
				}
				if (url.contains("error=")) {
					res= parseError(url);
					Helper.reportError(new Exception(res[0]), res[1]);
				}
				// Polling stops before finishing, so parseUrl isn't run again for the same
				// redirect.
				handler.removeCallbacks(runnable);
				LoginNotification.cancel(KApplication.current);
				finish();
			}
		} catch (Exception e) {
			Helper.reportError(e);
			e.printStackTrace();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		String validation_uri = getIntent().getStringExtra("validation_uri");
		// A non-empty validation_uri switches to validation mode, which loads that uri instead of
		// the auth url.
		if(!TextUtils.isEmpty(validation_uri)){
			validation_mode = true;
		}
		from_login = getIntent().getBooleanExtra("from_login",false);
		group_id = getIntent().getLongExtra("group_id",0);
		setHeaderTitle(R.string.app_name);
		if(validation_mode){
			setHeaderTitle(R.string.kate_action_security);
		}
		webview=(WebView)findViewById(R.id.webview);
		ProxyManager.setProxyIfRequired(webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Cache and cookies are cleared before loading, so the page starts without state from an
		// earlier session.
		webview.clearCache(true);
		webview.getSettings().setSavePassword(false);
		webview.setWebViewClient(new FacebookWebViewClient());
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		if(!validation_mode){
			String settings=Auth.getSettings();
			// group access needs a reduced scope
			if (group_id!=0) settings="messages,photos,docs";
			String urlAuth=Auth.getUrl(KateConstants.API_ID, settings);
			if (group_id!=0){
				// The auth url asks for a token for this group only, with the reduced scope set
				// above.
				urlAuth=urlAuth+"&group_ids="+Long.toString(group_id);
			}
			webview.loadUrl(urlAuth);
		} else {
			webview.loadUrl(validation_uri);
		}
		handler.postDelayed(runnable,1000);
		if (group_id!=0) displayToast(R.string.close_page);
	}
	
	@Override
	protected void onDestroy() {
		// Removes the pending poll so it doesn't run after the activity is gone.
		handler.removeCallbacks(runnable);		
		super.onDestroy();
	}

	class FacebookWebViewClient extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			showProgressBar(false);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressBar(true);
			parseUrl(url);
		}
	}
}
