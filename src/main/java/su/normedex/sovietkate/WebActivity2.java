/*
 * Shows the URL from the "url" intent extra in a WebView sized to fit the page, with pinch zoom
 * and no on-screen zoom buttons. The header starts as the URL and is replaced by the page title
 * each time a page finishes loading, while the progress bar covers each load. The menu offers
 * opening in a browser or closing, and the back key walks the WebView history first.
 */
package su.normedex.sovietkate;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity2 extends BaseActivity {

	class WebViewClient2 extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			showProgressBar(false);
			// The header switches from the raw URL to the document title after each finished page.
			setHeaderTitle(view.getTitle());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressBar(true);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			showProgressBar(false);
		}
	}

	private WebView web_view;
	private String url = null;

	@Override
	protected boolean fillMenuItems(Menu menu){
		menu.add(0, 0, 0, R.string.openinbrowser);
		// Uses id 2 so onOptionsItemSelected shares the close id with WebActivity; there is no id
		// 1 here.
		menu.add(0, 2, 0, R.string.close);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.web);
			setupMenuButton();

			url = getIntent().getStringExtra("url");
			// Without a URL there is nothing to show, so the activity closes at once.
			if(url == null || url.length() == 0){
				finish();
				return;
			}
			setHeaderTitle(url);

			web_view = (WebView)findViewById(R.id.web_view);
			web_view.getSettings().setJavaScriptEnabled(true);
			web_view.getSettings().setSavePassword(false);
			web_view.getSettings().setLoadWithOverviewMode(true);
			web_view.getSettings().setUseWideViewPort(true);
			web_view.getSettings().setSupportZoom(true);
			web_view.getSettings().setBuiltInZoomControls(true);
			// setDisplayZoomControls exists only from API 11; false hides the zoom buttons while
			// pinch zoom stays on.
			if(Build.VERSION.SDK_INT >= 11){
				web_view.getSettings().setDisplayZoomControls(false);
			}
			WebViewClient2 web_view_client = new WebViewClient2();
			web_view.setWebViewClient(web_view_client);
			web_view.loadUrl(url);

			Log.i("Kate.WebActivity2", "url=" + url);
		}
		catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex, url);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		try{
			if(web_view != null){
				// Destroying the WebView releases it; web_view is then nulled so no later call
				// reaches it.
				web_view.destroy();
			}
		}
		catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		web_view = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back goes to the previous page when there is history, otherwise it falls through to the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && web_view != null && web_view.canGoBack()) {
        	web_view.goBack();
            return false;
        }
        else{
        	return super.onKeyDown(keyCode, event);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case 0:
			Helper.openUrlInBrowser(url, this, true);
			return true;
		case 2:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
