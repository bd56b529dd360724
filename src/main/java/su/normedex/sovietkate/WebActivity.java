/*
 * Shows a web page in a WebView with a progress indicator, and resolves wiki page links before
 * loading them. A link that VkLinkParser reports as a PAGE with an owner and either an id or a
 * domain is passed to the session's getPageUrl on a background thread, and the returned URL is
 * loaded back on the UI thread by loadPageByUrl. Other clicked links go to Helper.openVK_COMlink,
 * except those containing "?api_view=", which load in place. Intent extras supply the title, the
 * URL and an optional document id, owner and access key used by the save menu item.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvaza.utils.ProxyManager;

import su.normedex.sovietkate.links.VkLink;
import su.normedex.sovietkate.links.VkLinkParser;
import su.normedex.sovietkate.links.VkLinkType;
import su.normedex.sovietkate.session.Callback;

public class WebActivity extends BaseActivity {

	/**
	 * Shows the progress bar from page start until finish or error, and decides which clicked
	 * links the WebView loads itself (return false) and which are handled here (return true).
	 */
	class GifWebViewClient extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			showProgressBar(false);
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

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			Log.i("Kate.WebActivity", url);
			// URLs carrying "?api_view=" load in the WebView without being parsed as links.
			if(url.contains("?api_view=")){
				return false;
			}

			VkLink link = VkLinkParser.parse(url);
			if(link == null){
				return false;
			}
			// The domain wins over the numeric id when both are set; for owner "-1" and id "5"
			// this calls getPageUrl(-1, 5, null, false). No progress flag is passed because the
			// page start callback shows the bar once the resolved URL loads.
			if (link.type == VkLinkType.PAGE && link.owner_id != null && (link.id != null || link.domain != null)){
				if(link.domain != null){
					getPageUrl(Long.parseLong(link.owner_id), null, link.domain, false);
				}
				else{
					getPageUrl(Long.parseLong(link.owner_id), Long.parseLong(link.id), null, false);
				}
				return true;
			}
			// Every other link is left to Helper, whose result decides whether the WebView still
			// loads it.
			return Helper.openVK_COMlink(url, WebActivity.this);
		}
	}

	private WebView web_view;
	private String url = null;
	/**
	 * Holds 0 when the intent has no document id, which hides the save item.
	 */
	private Long document_id;
	/**
	 * Taken from the intent, but replaced by the page owner when the URL is a wiki page link.
	 */
	private Long owner_id;
	private String access_key;
	private String title;

	@Override
	protected boolean fillMenuItems(Menu menu){
		menu.add(0, 0, 0, R.string.openinbrowser);
		// Auto-unboxes document_id, so this relies on onCreate having set it; 0 means no document
		// to save.
		if(document_id != 0){
			menu.add(0, 1, 0, R.string.save_doc_to_myaccount);
		}
		menu.add(0, 2, 0, R.string.btnClose);

		return true;
	}

	/**
	 * Does nothing without a session; show_progress is true only for the initial load from
	 * onCreate, so link clicks don't toggle the bar twice.
	 */
	private void getPageUrl(final long group_id, final Long page_id, final String page_title, final boolean show_progress) {
		if(KApplication.session == null){
			return;
		}
		final Callback download_page_callback = new Callback(this){
			@Override
			public void ready(Object js) {
				if(show_progress){
					showProgressBar(false);
				}

				// The session result is cast to String and treated as the URL to load; a null
				// result is ignored by loadPageByUrl.
				loadPageByUrl((String)js);
			}

			@Override
			public void error(Throwable ex) {
				if(show_progress){
					showProgressBar(false);
				}
			}
		};

		if(show_progress){
			showProgressBar(true);
		}
		// The session request runs on its own thread so the UI thread is not blocked.
		Thread t = new Thread(new Runnable(){
			public void run()
			{
				KApplication.session.getPageUrl(group_id, page_id, page_title, download_page_callback, WebActivity.this);
			}
		});
		t.start();
	}

	private void loadPageByUrl(final String page_url){
		// Skips late results after the activity is finishing or destroyed (onDestroy nulls
		// web_view).
		if(isFinishing() || web_view == null || page_url == null){
			return;
		}
		// Posts to the UI thread because the callback may arrive on the worker thread and WebView
		// calls must run on the UI thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				web_view.loadUrl(page_url);
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.web);
			setupMenuButton();

			String title_str = getIntent().getStringExtra("su.normedex.sovietkate.title");
			if(title_str != null){
				title = title_str;
			}
			// Falls back to the attached page string when the intent has no title.
			if(title == null){
				title = getString(R.string.attached_page);
			}
			setHeaderTitle(title);

			url = getIntent().getStringExtra("su.normedex.sovietkate.url");
			if(url == null || url.length() == 0){
				finish();
				return;
			}
			if(!url.toLowerCase().startsWith("http")){
				url = "http://" + url;
			}

			document_id = getIntent().getLongExtra("document_id", 0);
			owner_id = getIntent().getLongExtra("owner_id", 0);
			access_key = getIntent().getStringExtra("access_key");

			web_view = (WebView)findViewById(R.id.web_view);
			ProxyManager.setProxyIfRequired(web_view);
			web_view.getSettings().setSupportZoom(true);
			web_view.getSettings().setBuiltInZoomControls(true);
			web_view.getSettings().setJavaScriptEnabled(true);
			web_view.getSettings().setSavePassword(false);
			GifWebViewClient gif_web_view_client = new GifWebViewClient();
			web_view.setWebViewClient(gif_web_view_client);
			Long page_id = null;
			String page_name = null;
			if(url != null){
				VkLink link = VkLinkParser.parse(url);
				// Only a page link with an owner plus an id or a domain is resolved through
				// getPageUrl; any other URL, or a parser miss, loads directly below.
				if(link != null && link.type == VkLinkType.PAGE && link.owner_id != null && (link.id != null || link.domain != null)){
					owner_id = Long.parseLong(link.owner_id);
					if (link.domain != null) {
						page_name = link.domain;
					} else {
						page_id = Long.parseLong(link.id);
					}
				}
			}

			if(owner_id != null && (page_id != null || page_name != null)){
				getPageUrl(owner_id, page_id, page_name, true);
			}
			else{
				web_view.loadUrl(url);
			}

			Log.i("Kate.WebActivity", "url=" + url);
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
				((ViewGroup)web_view.getParent()).removeAllViews();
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
        // Back steps through the WebView history first and reaches the default handling only when
        // there is nothing to go back to.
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
		// Ids match fillMenuItems: 0 opens the URL in a browser, 1 saves the document, 2 closes.
		switch (item.getItemId()){
		case 0:
			Helper.openUrlInBrowser(url, this, true);
			return true;
		case 1:
			GifViewActivity.addToMyDocs(owner_id, document_id, access_key, this);
			return true;
		case 2:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
