/*
 * Keeps the app's HTTP proxy settings in default shared preferences and applies them in three
 * places: HttpURLConnections opened through getConnection, static fields on Api via putProxyToApi,
 * and WebViews via setProxyIfRequired. Whether the proxy is on depends both on a stored flag and
 * on Slicer.isInSlice for a stored percentage. The 'extra_custom_proxy' flag decides whether
 * address and port come from ExtraFeatures or from the stored server and port. WebView proxying
 * picks a reflection route by SDK level, and each route logs and returns false on failure. On SDK
 * 19 and later the proxy also goes into JVM-wide system properties, which setEnabled(false)
 * clears.
 */
package com.elvaza.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.http.HttpHost;

import ru.sellavio.katextra.ExtraFeatures;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.api.Api;

public class ProxyManager {


    /**
     * A direct connection is used unless the proxy is enabled and both a non-empty address and a
     * non-zero port are set. For example, port 0 or an empty server falls back to
     * url.openConnection().
     */
    public static HttpURLConnection getConnection(URL url) throws IOException {
        Proxy proxy = null;

        String proxyAddr = getProxyAddr();
        Integer port = getProxyPort();
        if (getEnabled() && !TextUtils.isEmpty(proxyAddr) && port != null && port != 0) {
            if (getProxyType() == 2) {
                // Type 2 uses no socket proxy: the target URL is rewritten through
                // Api.makeApiProxyUrl and that URL is opened directly.
                String apiUrl = Api.makeApiProxyUrl(url.toString());
                return (HttpURLConnection) new URL(apiUrl).openConnection();
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddr, port));
            }
        }

        if (proxy != null) {
            return (HttpURLConnection) url.openConnection(proxy);
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    public static boolean getEnabled(){
        // Outside the slice the proxy reads as disabled whatever the stored flag says. The percent
        // defaults to 100.
        if (!Slicer.isInSlice(getPercent()))
            return false;
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("proxy_enabled", false);
    }

    private static Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException,
            IllegalAccessException {
        // Accessibility is switched on only for the read and then set back to its previous value.
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(classInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }

    private static int getPercent(){
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("proxy_percent", 100);
    }

    public static int getPort(){
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("proxy_port", 0);
    }

    public static String getProxyAddr(){
        // getProxyPort checks the same flag, so address and port are taken from the same source.
        if (PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("extra_custom_proxy", false))
            return ExtraFeatures.getProxyAddr();
        return getServer();
    }

    /**
     * The boxed return is why callers test the port for null before using it.
     */
    public static Integer getProxyPort(){
        if (PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("extra_custom_proxy", false))
            return ExtraFeatures.getProxyPort();
        return getPort();
    }

    public static int getProxyType(){
        return 1;
    }

    public static String getServer(){
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("proxy_server", "");
    }

    public static void putProxyToApi(){
        // Copies the current settings into Api's static fields. Values stored through setServer,
        // setPort or setPercent reach Api only when this runs again.
        Api.proxy_enabled = getEnabled();
        Api.proxy_type = getProxyType();
        Api.proxy_addr=getProxyAddr();
        Api.proxy_port=getProxyPort();
    }

    public static void setEnabled(boolean enabled){
        // Outside the slice the call is ignored: nothing is stored and Api is not updated.
        if (!Slicer.isInSlice(getPercent())) {
            Log.i("Kate.ProxyManager","not in slice");
            return;
        }
        // commit writes synchronously, so putProxyToApi below reads the new flag.
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("proxy_enabled", enabled).commit();
        putProxyToApi();
        if (enabled){
            KApplication.enableOkHttp();
        } else {
            // Clears the JVM-wide properties that setProxyKKPlus sets.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    public static void setPercent(int percent){
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("proxy_percent", percent).commit();
    }

    public static void setPort(int port){
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("proxy_port", port).commit();
    }

    private static boolean setProxy(WebView webview, String host, int port) {
        // SDK 13 and below, 14 to 15, 16 to 18, and 19 and up each take a different internal
        // route; e.g. SDK 17 goes to setProxyJB.
        if (Build.VERSION.SDK_INT <= 13) {
            // Up to Honeycomb
            return setProxyUpToHC(webview, host, port);
        } else if (Build.VERSION.SDK_INT <= 15) {
            // Ice Cream Sandwich
            return setProxyICS(webview, host, port);
        } else if (Build.VERSION.SDK_INT <= 18) {
            // Jelly Bean
            return setProxyJB(webview, host, port);
        } else {
            // KitKat and later
            return setProxyKKPlus(webview, host, port);
        }
    }

    private static boolean setProxyICS(WebView webview, String host, int port) {
        try {
            // Chain: WebView.mWebViewCore, then WebViewCore.mBrowserFrame, then the static
            // BrowserFrame.sJavaBridge. That bridge's updateProxy receives a new
            // ProxyProperties(host, port, null).
            Log.d("Kate.ProxyManager", "Setting proxy with 4.0 API.");
            // JavaBridge's method
            Class<?> jwcJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Method updateProxyInstanceMethod = jwcJavaBridgeClass.getDeclaredMethod("updateProxy", Class.forName("android.net.ProxyProperties"));

            Class<?> webviewCoreClass = Class.forName("android.webkit.WebViewCore");
            Field mJavaBridgeField = webviewCoreClass.getDeclaredField("mBrowserFrame");

            // WebViewCore instance
            Class<?> webViewClassicClass = Class.forName("android.webkit.WebView");
            Field mWebViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            Object mWebViewCoreFieldInstance = getFieldValueSafely(mWebViewCoreField, webview);

            // BrowserFrame instance
            Object mJavaBridgeFieldInstance = getFieldValueSafely(mJavaBridgeField,mWebViewCoreFieldInstance);

            // JavaBridge instance
            Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            Object sJavaBridgeFieldInstance = getFieldValueSafely(sJavaBridgeField,mJavaBridgeFieldInstance);

            Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class,int.class,String.class);
            Object proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(host,port,null);

            // Update the proxy used by the JavaBridge
            updateProxyInstanceMethod.invoke(sJavaBridgeFieldInstance, proxyPropertiesInstance);
            Log.d("Kate.ProxyManager", "Setting proxy with 4.0 API successful!");
            return true;
        } catch (Exception ex) {
            Log.e("Kate.ProxyManager", "failed to set HTTP proxy: " + ex);
            return false;
        }
    }

    public static void setProxyIfRequired(WebView wv){
        // Unlike getConnection, this accepts a port of 0. Only an empty address or a null port
        // skips the WebView, and setProxy's result is not used.
        if (!getEnabled())
            return;
        String addr = getProxyAddr();
        Integer port = getProxyPort();
        if (!TextUtils.isEmpty(addr) && port != null) {
            setProxy(wv, addr, port);
        }
    }

    private static boolean setProxyJB(WebView webview, String host, int port) {
        Log.d("Kate.ProxyManager", "Setting proxy with 4.1 - 4.3 API.");
        try {
            // Same chain as the 4.0 route, except that WebViewCore is reached through the static
            // WebViewClassic.fromWebView, invoked with a null receiver.
            Class webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            Class webViewCustClass = Class.forName("android.webkit.WebView");
            Method getWebViewClassicMethod = webViewClassicClass.getDeclaredMethod("fromWebView", webViewCustClass);
            Object webViewClassicInstance = getWebViewClassicMethod.invoke(null, webview);
            Field webViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
            Object webViewCoreInstance = getFieldValueSafely(webViewCoreField, webViewClassicInstance);
            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Object browserFrame = getFieldValueSafely(browserFrameField, webViewCoreInstance);
            Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            Object sJavaBridge = getFieldValueSafely(sJavaBridgeField, browserFrame);
            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

            // Create Instance ProxyProperties(host, port, null)
            Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
            Object proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(host, port, null);
            Class jwebCoreJavaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Method updateProxyInstanceMethod = jwebCoreJavaBridgeClass.getDeclaredMethod("updateProxy", proxyPropertiesClass);
            updateProxyInstanceMethod.invoke(sJavaBridge, proxyPropertiesInstance);
        } catch (Exception ex) {
            Log.e("Kate.ProxyManager", "Setting proxy with >= 4.1 API failed with error: " + ex.getMessage());
            return false;
        }

        Log.d("Kate.ProxyManager", "Setting proxy with 4.1 - 4.3 API successful!");
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean setProxyKKPlus(WebView webview, String host, int port) {
        Log.d("Kate.ProxyManager", "Setting proxy with >= 4.4 API.");
        Context appContext = webview.getContext().getApplicationContext();
        // The system properties are set before the reflective part, so they stay in place even
        // when notifying receivers fails and false is returned.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");
        try {
            // Walks every broadcast receiver the app registered, through Application.mLoadedApk
            // and LoadedApk.mReceivers. Each receiver whose class name contains
            // "ProxyChangeListener" gets onReceive called directly with a PROXY_CHANGE intent.
            Class applictionClass = Class.forName("android.app.Application");
            Field mLoadedApkField = applictionClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap)mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap)receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
            Log.d("Kate.ProxyManager", "Setting proxy with >= 4.4 API successful!");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setProxyType(int type){
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("proxy_type", type).commit();
        putProxyToApi();
    }

    public static void setProxyTypeByCheckResult(int checkResult){
        // Check results map to types: 1 gives type 1 and 3 gives type 2. Any other value, e.g. 2,
        // leaves the stored type unchanged.
        if (checkResult == 1)
            setProxyType(1);
        if (checkResult == 3)
            setProxyType(2);
    }


    private static boolean setProxyUpToHC(WebView webview, String host, int port) {
        Log.d("Kate.ProxyManager", "Setting proxy with <= 3.2 API.");

        // Route for SDK 13 and below: Network.getInstance(context), then its mRequestQueue, then
        // that queue's mProxyHost field, which is overwritten with an HttpHost for the given host
        // and port.
        HttpHost proxyServer = new HttpHost(host, port);
        // Getting network
        Class networkClass = null;
        Object networkInstance = null;
        try {
            networkClass = Class.forName("android.webkit.Network");
            if (networkClass == null) {
                Log.e("Kate.ProxyManager", "failed to get class for android.webkit.Network");
                return false;
            }
            Method getInstanceMethod = networkClass.getMethod("getInstance", Context.class);
            if (getInstanceMethod == null) {
                Log.e("Kate.ProxyManager", "failed to get getInstance method");
            }
            networkInstance = getInstanceMethod.invoke(networkClass, webview.getContext());

        } catch (Exception ex) {
            Log.e("Kate.ProxyManager", "error getting network: " + ex);
            return false;
        }
        if (networkInstance == null) {
            Log.e("Kate.ProxyManager", "error getting network : null");
            return false;
        }


        // Getting Field : RequestQueue mRequestQueue
        Object requestQueueObject = null;
        try {
            Field requestQueueField = networkClass.getDeclaredField("mRequestQueue");
            requestQueueObject = getFieldValueSafely(requestQueueField, networkInstance);
        } catch (Exception ex) {
            Log.e("Kate.ProxyManager", "error getting field value");
            return false;
        }
        if (requestQueueObject == null) {
            Log.e("Kate.ProxyManager", "Request queue is null");
            return false;
        }


        // Getting Field : HttpHost mProxyHost
        Field mProxyHostField = null;
        try {
            Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
            mProxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
        } catch (Exception ex) {
            Log.e("Kate.ProxyManager", "error getting proxy host field");
            return false;
        }

        // The field's previous accessibility is saved and restored in the finally block whether or
        // not the set succeeds.
        boolean temp = mProxyHostField.isAccessible();

        try {
            mProxyHostField.setAccessible(true);
            mProxyHostField.set(requestQueueObject, proxyServer);
        } catch (Exception e) {
            Log.e("Kate.ProxyManager", "error setting proxy host");
            return false;
        } finally {
            mProxyHostField.setAccessible(temp);
        }

        Log.d("Kate.ProxyManager", "Setting proxy with <= 3.2 API successful!");

        return true;
    }

    public static void setServer(String server){
        // Only stores the value; no connection or WebView is reconfigured here.
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("proxy_server", server).commit();
    }
}
