/*
 * Fetches the size in bytes of a remote file on a new background thread, by opening a connection
 * through ProxyManager and reading its Content-Length. The callback runs on that background
 * thread.
 */
package com.elvaza.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Mp3InfoHelper {

	private Mp3InfoCallback	callback;
	
	public Mp3InfoHelper(Mp3InfoCallback callback)
	{
		this.callback = callback;
	}
	
	public void getLength(final String url)
	{
		(new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = ProxyManager.getConnection(new URL(url));
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					UserAgent.set(conn);
					conn.connect();
					// getContentLength gives -1 when the server sends no length, and that value is
					// passed on unchanged.
					long size = conn.getContentLength();
					if(callback != null)
						callback.completed(size);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					if(conn != null) conn.disconnect();
				}
			}

		}).start();
	}
	
	//------------------------------------------------------------------------------------
	
	public interface Mp3InfoCallback
	{
		public void completed(long size);
	}
}
