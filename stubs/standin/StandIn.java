/*
 * Serves HTTPS and HTTP on the loopback address through one Handler that routes each request by
 * path to the API, direct sign-in, long poll, uploads, media, update info, crash reports or time.
 * Every API call and sign-in runs holding the store's lock, and reset replaces the Store with a
 * fresh one built from seed.json. When a test runner loads these classes anew, each public entry
 * point forwards by reflection to the copy in the system class loader, so one server and one store
 * answer all of them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app calls: the VK API (api.vk.com and its proxy host), direct
 * sign-in (oauth.vk.com/token), the long-poll server, the upload servers, the media hosts
 * (photos, stickers, audio, video, documents, captcha images), the update server, the
 * crash-report server and the time server. Listens on 127.0.0.1, HTTPS on 443 and HTTP on 80;
 * the JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and the trust store
 * stubs/truststore.p12. Start with StandIn.start() (or run this class's main).
 */
public final class StandIn {
    static final String MEDIA_HOST = "sun1.userapi.com";
    static final String UPLOAD_HOST = "pu.vk.com";
    static final String LP_HOST = "lp.vk.com";
    static final String PASSWORD = "standin";

    /** The loopback address it listens on: -Dstandin.address, which the hosts file must match. */
    static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    static Store store;
    private static boolean started;
    private static HttpServer[] servers;
    private static final Map<String, long[]> flood = new HashMap<String, long[]>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on " + ADDRESS + ":443 and :80");
    }

    /**
     * Starts the server once. When the ports are taken already (by another process), that server
     * serves and this returns.
     */
    public static synchronized void start() {
        if (started || inSystemCopy("start") != HERE)
            return;
        try {
            store = new Store(new JSONObject(new String(read("seed.json"), "UTF-8")));
            InetAddress lo = InetAddress.getByName(ADDRESS);
            HttpsServer https;
            try {
                https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            } catch (BindException e) {
                started = true;
                return;
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new java.io.ByteArrayInputStream(read("standin.p12")), PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            Handler h = new Handler();
            https.createContext("/", h);
            http.createContext("/", h);
            https.setExecutor(Executors.newCachedThreadPool());
            http.setExecutor(Executors.newCachedThreadPool());
            https.start();
            http.start();
            servers = new HttpServer[]{https, http};
            started = true;
        } catch (Exception e) {
            throw new RuntimeException("stand-in server did not start", e);
        }
    }

    /** Stops the server, as when it is down; start() brings it back with the seed. */
    public static synchronized void stop() {
        if (inSystemCopy("stop") != HERE)
            return;
        if (servers != null)
            for (HttpServer s : servers)
                s.stop(0);
        servers = null;
        started = false;
    }

    /** Puts the store back to the seed, when started (each test starts from it). */
    public static synchronized void reset() {
        if (inSystemCopy("reset") != HERE)
            return;
        if (store == null)
            return;
        try {
            store = new Store(new JSONObject(new String(read("seed.json"), "UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException("stand-in seed", e);
        }
    }

    /**
     * Sets how many requests a second one token may make before error 6 (config
     * requests_per_second) until the next reset; returns the limit it had.
     */
    public static synchronized int floodLimit(int perSecond) {
        Object r = inSystemCopy("floodLimit", new Class<?>[]{int.class}, perSecond);
        if (r != HERE)
            return (Integer) r;
        start();
        synchronized (store) {
            int old = store.config.optInt("requests_per_second", 30);
            try {
                store.config.put("requests_per_second", perSecond);
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
            return old;
        }
    }

    /** What the store holds of a kind (crash_report, for one), as a JSON array's text. */
    public static synchronized String held(String kind) {
        Object r = inSystemCopy("held", new Class<?>[]{String.class}, kind);
        if (r != HERE)
            return (String) r;
        start();
        synchronized (store) {
            return new JSONArray(store.list(kind)).toString();
        }
    }

    private static final Object HERE = new Object();

    private static Object inSystemCopy(String method) {
        return inSystemCopy(method, new Class<?>[0]);
    }

    /**
     * Robolectric loads the app's classes anew in each of its sandboxes; one server, the copy that
     * the JVM's own class loader holds, serves them all. Runs the method there and returns its
     * result, unless this is it (HERE).
     */
    private static Object inSystemCopy(String method, Class<?>[] types, Object... args) {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StandIn.class.getClassLoader() == system)
            return HERE;
        try {
            return system.loadClass(StandIn.class.getName()).getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("stand-in server: " + method, e);
        }
    }

    /** A file of stubs/standin: from the project's folder, else from the class path. */
    static byte[] read(String name) throws IOException {
        File f = new File("stubs/standin/" + name);
        InputStream in = f.exists() ? new FileInputStream(f) : StandIn.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException("no " + name);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> query(String s, Map<String, String> into) throws IOException {
        if (s != null && s.length() > 0)
            for (String pair : s.split("&")) {
                if (pair.isEmpty())
                    continue;
                int i = pair.indexOf('=');
                if (i < 0)
                    into.put(URLDecoder.decode(pair, "UTF-8"), "");
                else
                    into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        return into;
    }

    static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getPath();
                Map<String, String> p = query(ex.getRequestURI().getRawQuery(), new LinkedHashMap<String, String>());
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                    query(new String(body, "UTF-8"), p);
                if (path.startsWith("/method/"))
                    json(ex, 200, api(path.substring(8), p));
                else if (path.equals("/token"))
                    token(ex, p);
                else if (path.equals("/im"))
                    json(ex, 200, poll(p));
                else if (path.startsWith("/upload/"))
                    json(ex, 200, Uploads.upload(store, path.substring(8), p, type, body));
                else if (path.startsWith("/m/") || path.startsWith("/images/stickers/") || path.equals("/captcha.php"))
                    media(ex, path, p);
                else if (path.equals("/info.json"))
                    json(ex, 200, store.config.optJSONObject("update"));
                else if (path.equals("/errors/report.ashx")) {
                    synchronized (store) {
                        store.add("crash_report", new JSONObject().put("data", p.get("data")).put("project_id", p.get("project_id")));
                    }
                    send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
                } else if (path.equals("/time/seconds-since-unix-epoch.php"))
                    send(ex, 200, "text/plain", String.valueOf(Store.now()).getBytes("UTF-8"));
                else if (path.equals("/"))
                    send(ex, 200, "text/html", "<html><body>OK</body></html>".getBytes("UTF-8"));
                else
                    send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } finally {
                ex.close();
            }
        }
    }

    static void json(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", String.valueOf(o).getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    /** One API call: {"response": ...} or {"error": {...}}. */
    static JSONObject api(String method, Map<String, String> p) throws Exception {
        JSONObject r = new JSONObject();
        try {
            Req req = new Req(store, method, p);
            synchronized (store) {
                req.uid = authorize(method, p);
                r.put("response", Methods.call(req));
            }
        } catch (Exception ex) {
            Req.ApiError e = ex instanceof Req.ApiError ? (Req.ApiError) ex : new Req.ApiError(1, "Unknown error occurred: " + ex);
            if (!(ex instanceof Req.ApiError))
                ex.printStackTrace();
            JSONObject err = new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage());
            JSONArray params = new JSONArray();
            params.put(new JSONObject().put("key", "method").put("value", method));
            for (Map.Entry<String, String> en : p.entrySet())
                if (!en.getKey().equals("access_token"))
                    params.put(new JSONObject().put("key", en.getKey()).put("value", en.getValue()));
            err.put("request_params", params);
            if (e.extra != null)
                for (java.util.Iterator<String> it = e.extra.keys(); it.hasNext(); ) {
                    String k = it.next();
                    err.put(k, e.extra.get(k));
                }
            r = new JSONObject().put("error", err);
        }
        return r;
    }

    /** The user of the token; errors 5 (no such token), 6 (flood), 14 (captcha), 17 (validation). */
    static long authorize(String method, Map<String, String> p) throws Exception {
        String token = p.get("access_token");
        Long uid = token == null ? null : store.tokens.get(token);
        if (uid == null) {
            if (method.equals("utils.getServerTime") || method.startsWith("database."))
                return 0;
            throw new Req.ApiError(5, "User authorization failed: invalid access_token (4).");
        }
        long sec = Store.now();
        synchronized (flood) {
            long[] f = flood.get(token);
            if (f == null || f[0] != sec)
                flood.put(token, f = new long[]{sec, 0});
            // The limit here comes from the seed's config and defaults to 30 a second per token,
            // well above the 3 a second VK allows a user token.
            if (++f[1] > store.config.optInt("requests_per_second", 30))
                throw new Req.ApiError(6, "Too many requests per second");
        }
        String word = store.config.optString("captcha_word", null);
        // In this stub a captcha is asked only when some parameter holds the seed's captcha word
        // and captcha_key differs from the configured key, whereas VK decides by its own rules.
        if (word != null && !store.config.optString("captcha_key").equals(p.get("captcha_key")))
            for (Map.Entry<String, String> en : p.entrySet())
                if (!en.getKey().equals("access_token") && en.getValue().toLowerCase().contains(word)) {
                    String sid = String.valueOf(Math.abs(en.getValue().hashCode()));
                    throw new Req.ApiError(14, "Captcha needed", new JSONObject().put("captcha_sid", sid)
                            .put("captcha_img", "https://api.vk.com/captcha.php?sid=" + sid + "&s=1"));
                }
        JSONObject u = store.user(uid);
        if (u != null && u.has("_validation"))
            throw new Req.ApiError(17, "Validation required: please open redirect_uri in browser",
                    new JSONObject().put("redirect_uri", "https://m.vk.com/login?act=security_check&api_hash=" + token));
        return uid;
    }

    /** Direct sign-in: oauth.vk.com/token?grant_type=password&username=..&password=.. */
    static void token(HttpExchange ex, Map<String, String> p) throws Exception {
        JSONObject r;
        int code = 200;
        synchronized (store) {
            JSONObject found = null;
            for (JSONObject u : store.list("user"))
                if (u.has("_login") && u.optString("_login").equalsIgnoreCase(String.valueOf(p.get("username"))))
                    found = u;
            String word = store.config.optString("captcha_word", null);
            boolean captcha = false;
            if (word != null && !store.config.optString("captcha_key").equals(p.get("captcha_key")))
                for (String v : p.values())
                    captcha |= v.toLowerCase().contains(word);
            if (!"password".equals(p.get("grant_type"))) {
                r = new JSONObject().put("error", "unsupported_grant_type").put("error_description", "grant_type is not supported");
                code = 400;
            } else if (captcha) {
                String sid = String.valueOf(Math.abs(String.valueOf(p.get("username")).hashCode()));
                r = new JSONObject().put("error", "need_captcha").put("captcha_sid", sid)
                        .put("captcha_img", "https://api.vk.com/captcha.php?sid=" + sid + "&s=1");
                code = 401;
            } else if (found == null || !found.optString("_password").equals(p.get("password"))) {
                r = new JSONObject().put("error", "invalid_client").put("error_description", "Username or password is incorrect");
                code = 401;
            } else if (found.has("_validation")) {
                r = new JSONObject().put("error", "need_validation").put("error_description", "please open redirect_uri in browser")
                        .put("redirect_uri", "https://m.vk.com/login?act=security_check&user=" + found.optLong("id"));
                code = 401;
            } else {
                String token = newToken(found.optLong("id"));
                r = new JSONObject().put("access_token", token).put("expires_in", 0).put("user_id", found.optLong("id"));
            }
        }
        json(ex, code, r);
    }

    static String newToken(long uid) {
        String token = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(uid) + Long.toHexString(Store.now());
        store.tokens.put(token, uid);
        return token;
    }

    /** A long-poll wait: lp.vk.com/im?act=a_check&key=..&ts=..&wait=.. */
    static JSONObject poll(Map<String, String> p) throws Exception {
        Long uid;
        synchronized (store) {
            uid = store.tokens.get(p.get("key"));
        }
        if (uid == null)
            return new JSONObject().put("failed", 2);
        long ts = Long.parseLong(p.containsKey("ts") ? p.get("ts") : "0");
        if (ts > store.ts())
            return new JSONObject().put("failed", 1).put("ts", store.ts());
        // The wait is capped at longpoll_wait_max (3 seconds by default), whereas VK's long-poll
        // server holds the request for the wait asked for.
        int wait = Math.min(Integer.parseInt(p.containsKey("wait") ? p.get("wait") : "0"), store.config.optInt("longpoll_wait_max", 3));
        long now = store.ts();
        JSONArray updates = store.updates(uid, ts, wait);
        return new JSONObject().put("ts", updates.length() > 0 ? store.ts() : now).put("updates", updates);
    }

    // ---- media: uploaded bytes, or small generated files by the name's extension

    static void media(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] b;
        synchronized (store) {
            b = store.media.get(path);
        }
        // Any path without uploaded bytes still answers 200 with a generated file chosen by its
        // extension, where a real media host would not find it.
        if (path.equals("/captcha.php"))
            b = image(120, 50, Color.WHITE, store.config.optString("captcha_key"));
        else if (b == null && name.endsWith(".json"))
            b = "{\"v\":\"5.5.2\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":128,\"h\":128,\"layers\":[]}".getBytes("UTF-8");
        else if (b == null && name.endsWith(".mp3"))
            b = mp3(2);
        else if (b == null && name.endsWith(".gif"))
            b = gif(path);
        else if (b == null && (name.endsWith(".mp4") || name.endsWith(".txt")))
            b = ("stand-in file " + path).getBytes("UTF-8");
        else if (b == null)
            b = image(128, 128, new Color(0xff000000 | (path.hashCode() & 0x7f7f7f)), null);
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".gif") ? "image/gif" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".txt") ? "text/plain" : name.endsWith(".jpg") ? "image/jpeg" : "image/png";
        if (b.length > 8 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            type = "image/png";
        send(ex, 200, type, b);
    }

    /** A plain solid image, with a text on it when given (the captcha's key). */
    static byte[] image(int w, int h, Color c, String text) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        if (text != null)
            try {
                g.setColor(Color.BLACK);
                g.drawString(text, 10, h / 2 + 5);
            } catch (Throwable noFonts) {
                // a headless JVM without fonts: the key stays in the seed only
            }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] gif(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_INDEXED);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xff000000 | (path.hashCode() & 0x7f7f7f)));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz), about the given seconds long. */
    static byte[] mp3(int seconds) {
        int frames = seconds * 38, size = 417;
        byte[] b = new byte[frames * size];
        for (int i = 0; i < frames; ++i) {
            b[i * size] = (byte) 0xFF;
            b[i * size + 1] = (byte) 0xFB;
            b[i * size + 2] = (byte) 0x90;
            b[i * size + 3] = (byte) 0x44;
        }
        return b;
    }

    /** The number in a string the stand-in made, like the upload id in "[{"upload":12}]". */
    static long number(String s, String key) {
        Matcher m = Pattern.compile(key + "\\D*(\\d+)").matcher(String.valueOf(s));
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }
}
