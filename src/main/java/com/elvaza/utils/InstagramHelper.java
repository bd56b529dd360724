package com.elvaza.utils;

import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the picture behind a link to an Instagram post: the page is downloaded and its og:image
 * meta tag read. The callback is called on the download thread.
 */
public class InstagramHelper {

	public interface Callback {
		void completed(String photoUrl);

		void error();
	}

	private static final Pattern OG_IMAGE = Pattern.compile(
			"<meta[^>]+property=[\"']og:image[\"'][^>]+content=[\"']([^\"']+)[\"']"
			+ "|<meta[^>]+content=[\"']([^\"']+)[\"'][^>]+property=[\"']og:image[\"']", Pattern.CASE_INSENSITIVE);

	private final Callback callback;

	public InstagramHelper(Callback callback) {
		this.callback = callback;
	}

	/**
	 * A post or reel on instagram.com (any subdomain) or instagr.am.
	 */
	public static boolean isInstagramLink(String link) {
		if (link == null)
			return false;
		Uri uri = Uri.parse(link);
		String host = uri.getHost();
		String path = uri.getPath();
		if (host == null || path == null)
			return false;
		host = host.toLowerCase();
		boolean instagram_host = host.equals("instagram.com") || host.endsWith(".instagram.com") || host.equals("instagr.am");
		return instagram_host && (path.startsWith("/p/") || path.startsWith("/reel/"));
	}

	public void getPhotoUrl(final String link) {
		new Thread() {
			public void run() {
				String photo_url = null;
				HttpURLConnection con = null;
				try {
					con = ProxyManager.getConnection(new URL(link));
					con.setConnectTimeout(30000);
					con.setReadTimeout(30000);
					UserAgent.set(con);
					String page = Utils.convertStreamToString(new BufferedInputStream(con.getInputStream(), 8192));
					Matcher m = OG_IMAGE.matcher(page);
					if (m.find())
						photo_url = Html.fromHtml(m.group(1) != null ? m.group(1) : m.group(2)).toString();
				} catch (Throwable ex) {
					ex.printStackTrace();
				} finally {
					if (con != null)
						con.disconnect();
				}
				Log.i("Kate.InstagramHelper", "photo_url=" + photo_url);
				if (photo_url != null)
					callback.completed(photo_url);
				else
					callback.error();
			}
		}.start();
	}
}
