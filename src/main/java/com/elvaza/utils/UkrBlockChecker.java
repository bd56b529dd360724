/*
 * Probes reachability of the API and the site in four ways at once, one thread per probe, and
 * folds the outcomes into the status code documented above check. Threads write Boolean results
 * into a synchronized list by index, check joins them all, and arrayToResult reads the list. Probe
 * 0 goes through ProxyManager's HTTP proxy, 1 and 2 connect directly, and 3 goes through the API
 * proxy URL.
 */
package com.elvaza.utils;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.api.Api;

//скачивает по ссылкам, проверяя доступность vk.com, api.vk.com
public class UkrBlockChecker {
	/**
	 * Must equal the number of probe cases, since arrayToResult reads slots 0 to 3.
	 */
	static int check_count=4;
	private static class MyThread extends Thread{
		public int index;
		public void run(){
			try{
				Boolean result = null;
				switch(index){
				case 0:
					result=checkUrlWithProxyOkHttp("https://api.vk.com");
					break;
				case 1:
					result=checkUrl("https://api.vk.com");
					break;
				case 2:
					result=checkUrl("https://vk.com");
					break;
				case 3:
					result=checkUrl(Api.makeApiProxyUrl("https://api.vk.com"));
					break;
				}
				results.set(index, result);
			} catch(Throwable ex){
				ex.printStackTrace();
				Helper.reportError(ex);  
			}
		}
	}

	static List<Boolean> results;
	//0 - api.vk.com и vk.com доступны напрямую
	//1 - напрямую не доступны, через прокси api.vk.com доступен
	//2 - не доступны ни напрямую, ни через прокси
	//3 - доступен только api-прокси
	public static int check() {
		try{
			makeResultsArray();
			ArrayList<Thread> threads=new ArrayList<Thread>();
			startThreads(threads);
			waitThreadsToFinish(threads);
			Log.i("Kate.BlockChecker", results.toString());
			return arrayToResult();
		}catch(Throwable ex){
			ex.printStackTrace();
			return 1;
		}
	}

	private static int arrayToResult() {
		// Order decides overlaps: both direct probes succeeding gives 0 even if the proxies fail;
		// otherwise proxy success gives 1 before API-proxy success gives 3. For [false, true,
		// false, true] the result is 3. A null slot makes unboxing throw, and check then returns
		// 1.
		if(results.get(1) && results.get(2)) return 0;
		if(results.get(0)) return 1;//через прокси скачать получилось, а напрямую нет - блокируют
		if(results.get(3)) return 3;
		return 2;
	}

	private static void waitThreadsToFinish(ArrayList<Thread> threads) {
		for(Thread thread: threads){
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static void startThreads(ArrayList<Thread> threads) {
		for(int i=0;i<check_count;++i){
			MyThread thread=new MyThread();
			thread.index=i;
			threads.add(thread);
			thread.start();
		}
	}

	private static void makeResultsArray() {
		ArrayList<Boolean> array=new ArrayList<Boolean>(check_count);
		for(int i=0;i<check_count;++i){
			array.add(null);
		}
		results = Collections.synchronizedList(array);
	}

	public static boolean checkUrlWithProxyOkHttp(String url){
		try{
			OkHttpClient client = new OkHttpClient();
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyManager.getServer(), ProxyManager.getPort()));
			client.setProxy(proxy);
			Request request = new Request.Builder().url(url).build();
			client.newCall(request).execute().body().close();
			return true;
		}catch(Throwable ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	private static Boolean checkUrl(String url) {
		HttpURLConnection urlConnection = null;
		try{
			URL mUrl=new URL(url);
			urlConnection = (HttpURLConnection)mUrl.openConnection();
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(3000);
			// Any HTTP status, even an error, counts as reachable; only connection failures or the
			// 3-second timeouts give false.
			urlConnection.getResponseCode();
			return true;
		} catch(Throwable ex) {
			ex.printStackTrace();
			return false;
		} finally{
			if(urlConnection!=null) urlConnection.disconnect();
		}
	}
}
