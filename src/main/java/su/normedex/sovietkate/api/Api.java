/*
 * Turns each public method into one or more remote calls through send. send form-encodes
 * name/value pairs, leaves out nulls, posts them over a ProxyManager connection and returns the
 * raw "response" value. Small static helpers then reshape that value: items, list, wrapped and ids
 * read lists given as a bare array or under "items", obj takes one object, and toInt, toLong and
 * ok read scalar answers, before the model classes' parse methods build the results. Static
 * settings such as user_agent and the proxy host apply to every instance, while each instance has
 * its own token, replaceable through setAccessToken. A few methods chain several requests (bulk
 * deletes, spam cleanup, the date-to-offset scan of a wall), and two bundle their work into a
 * single execute script.
 */
package su.normedex.sovietkate.api;

import com.elvaza.utils.ProxyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import ru.sellavio.katextra.ExtraFeatures;

/**
 * The VK API client. Every request is a POST of form parameters to ExtraFeatures.getSignedUrl()
 * plus the method name, with the access token and API_VERSION. An error answer is thrown as a
 * KException; otherwise the "response" value is parsed into what the caller's callback reads.
 */
public class Api {
    /**
     * Appended as v= after the token on every request body that send builds; it is the only
     * version setting, so all methods share it.
     */
    static final String API_VERSION = "5.131";
    /** Messages to a chat go to this peer id plus the chat id. */
    private static final long CHAT_PEER = 2000000000L;

    public static boolean is_dev = false;
    /**
     * When non-null, send sets it as the User-Agent header of each request; null leaves the
     * connection's default header. Static, so one value serves every Api instance and changing it
     * affects requests from all of them.
     */
    public static String user_agent;
    public static boolean proxy_enabled;
    public static int proxy_type;
    /**
     * Spliced into addresses by makeApiProxyUrl. A null port is written out as the text "null", so
     * both must be set before that method is used.
     */
    public static String proxy_addr;
    public static Integer proxy_port;

    /**
     * Sent with every request. A null token still sends an empty access_token field rather than
     * leaving it out. Public and mutable, so setAccessToken or a direct write changes the token
     * used by later calls on this instance.
     */
    public String access_token;
    String api_id;

    public Api(String access_token, String api_id) {
        this.access_token = access_token;
        this.api_id = api_id;
    }

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    /** The same API address through the api proxy host: "https://api.vk.com" becomes "https://host:port". */
    public static String makeApiProxyUrl(String url) {
        // Only the first match is replaced, and only when the host follows "://" exactly, so an
        // address on another host comes back unchanged. The dots are escaped, so a host such as
        // "apixvk.com" is not matched by accident.
        return url.replaceFirst("://api\\.vk\\.com", "://" + proxy_addr + ":" + proxy_port);
    }

    /** Texts come HTML-escaped, with <br> for line breaks. */
    public static String unescape(String text) {
        // A null text is returned as null instead of throwing, so callers can pass absent fields
        // straight through.
        if (text == null)
            return null;
        // &amp; is replaced last so each entity is decoded once: "&amp;lt;" becomes "&lt;",
        // whereas replacing &amp; first would turn it into "<". Both <br> and <br/> become
        // newlines. trim then drops leading and trailing whitespace, which includes a newline
        // produced by a trailing <br>.
        return text.replace("&quot;", "\"").replace("<br>", "\n").replace("&gt;", ">")
                .replace("&lt;", "<").replace("&#39;", "'").replace("<br/>", "\n").replace("&ndash;", "-")
                .replace("&#33;", "!").replace("&amp;", "&").trim();
    }

    public static String unescapeForPush(String text) {
        // Gives exactly the result of unescape, including null for null input.
        return unescape(text);
    }

    /**
     * Sends method with the given name/value pairs (null values are left out, booleans go as 1/0,
     * collections comma-separated) and returns the "response" value.
     */
    private Object send(String method, Object... params) throws IOException, JSONException, KException {
        // Collects name=value& pairs; the token and version are added after the loop, so the
        // finished body never ends with a stray '&'.
        StringBuilder body = new StringBuilder();
        // Walks the varargs two at a time as name then value. With an odd count the last name has
        // no value and is dropped. Example: ("owner_id", -5L, "text", null, "post_id", 7L) yields
        // "owner_id=-5&post_id=7&" before the token is added.
        for (int i = 0; i + 1 < params.length; i += 2) {
            Object v = params[i + 1];
            // Skipping nulls lets callers pass every optional parameter and have the absent ones
            // left out. That is why many methods below map a 0 id to null before calling.
            if (v == null)
                continue;
            String s;
            // Booleans become 1/0. Collections are joined with commas before encoding, so [3, 4]
            // is sent as "3%2C4" and an empty collection as an empty value rather than being left
            // out. Other values use toString, so a Long -5 gives "-5" and a String is taken as is.
            if (v instanceof Boolean)
                s = (Boolean) v ? "1" : "0";
            else if (v instanceof Collection) {
                StringBuilder sb = new StringBuilder();
                for (Object item : (Collection<?>) v)
                    sb.append(sb.length() > 0 ? "," : "").append(item);
                s = sb.toString();
            } else
                s = v.toString();
            // Only values are URL-encoded. Names are written as given, so they must be plain
            // parameter names without '=' or '&'.
            body.append(params[i]).append('=').append(URLEncoder.encode(s, "UTF-8")).append('&');
        }
        // The token is encoded like any other value; null becomes an empty string here instead of
        // being skipped like other nulls.
        body.append("access_token=").append(access_token == null ? "" : URLEncoder.encode(access_token, "UTF-8"));
        body.append("&v=").append(API_VERSION);
        // The method name is appended straight to the base address from
        // ExtraFeatures.getSignedUrl(); no separator is added here. Example: method "wall.get" is
        // written right after the last character of that address.
        String url = ExtraFeatures.getSignedUrl() + method;
        HttpURLConnection conn = ProxyManager.getConnection(new URL(url));
        String text;
        try {
            // 30-second limits for connecting and for each read. Exceeding either throws
            // SocketTimeoutException, an IOException, out of send.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream is called. The whole body is written
            // as UTF-8 and the stream is closed before the reply is read.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (user_agent != null)
                conn.setRequestProperty("User-Agent", user_agent);
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // getInputStream throws IOException for HTTP error statuses, so only a successful
            // reply reaches the JSON parsing. Errors reported by the API itself arrive in the body
            // and are handled below.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The reply is buffered in 8 KB chunks and decoded as UTF-8 in one piece at the end,
            // so a multi-byte character split across two reads still decodes correctly.
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) != -1; )
                out.write(buf, 0, n);
            is.close();
            text = out.toString("UTF-8");
        } finally {
            // disconnect runs in finally, so the connection is released even when writing or
            // reading throws.
            conn.disconnect();
        }
        // A body that is not a JSON object throws JSONException here, before any error check.
        JSONObject root = new JSONObject(text);
        JSONObject error = root.optJSONObject("error");
        // An "error" object takes precedence over any "response". The exception carries the code,
        // the message and the full request as address?body. Its captcha and redirect fields stay
        // null when absent, which lets a caller retry a method with captcha_key and captcha_sid.
        if (error != null) {
            KException e = new KException(error.optInt("error_code"), error.optString("error_msg"), url + "?" + body);
            e.captcha_img = error.optString("captcha_img", null);
            e.captcha_sid = error.optString("captcha_sid", null);
            e.redirect_uri = error.optString("redirect_uri", null);
            throw e;
        }
        // opt gives null when "response" is absent. The value may be an array, object, number,
        // string or boolean, and the helpers below normalize it for each method.
        return root.opt("response");
    }

    /**
     * Lets the list helpers take a parse method reference such as User::parse; a JSONException
     * thrown by the parser propagates to the caller unchanged.
     */
    interface Parser<T> {
        T parse(JSONObject o) throws JSONException;
    }

    /** The list of a response: the array itself, or its "items". */
    private static JSONArray items(Object r) {
        if (r instanceof JSONArray)
            return (JSONArray) r;
        // Null, a number, a string, or an object without an "items" array all give an empty array,
        // so the loops below never see null and simply produce empty lists.
        JSONArray a = r instanceof JSONObject ? ((JSONObject) r).optJSONArray("items") : null;
        return a != null ? a : new JSONArray();
    }

    /** Items given as bare ids are read as objects with that id. */
    private static <T> ArrayList<T> list(Object r, Parser<T> parser) throws JSONException {
        JSONArray a = items(r);
        ArrayList<T> out = new ArrayList<T>();
        for (int i = 0; i < a.length(); ++i) {
            // A bare entry is wrapped before parsing: items [5, 7] are parsed as {"id":5} and
            // {"id":7}, so one parser serves both object and id-only answers.
            Object o = a.get(i);
            out.add(parser.parse(o instanceof JSONObject ? (JSONObject) o : new JSONObject().put("id", o)));
        }
        return out;
    }

    /** Items that wrap the object under a key, like {"type":"post","post":{...}}. */
    private static <T> ArrayList<T> wrapped(Object r, String key, Parser<T> parser) throws JSONException {
        JSONArray a = items(r);
        ArrayList<T> out = new ArrayList<T>();
        for (int i = 0; i < a.length(); ++i) {
            // getJSONObject throws if an entry is not an object. An object lacking the key is
            // skipped, so the result can be shorter than the items array.
            JSONObject o = a.getJSONObject(i).optJSONObject(key);
            if (o != null)
                out.add(parser.parse(o));
        }
        return out;
    }

    /** Items given as ids, or as objects with "id" or "user_id". */
    private static ArrayList<Long> ids(Object r) throws JSONException {
        JSONArray a = items(r);
        ArrayList<Long> out = new ArrayList<Long>();
        for (int i = 0; i < a.length(); ++i) {
            JSONObject o = a.optJSONObject(i);
            // user_id wins over id when both exist: {"user_id":5,"id":9} yields 5. A bare entry
            // must be numeric, or getLong throws JSONException. An object with neither key also
            // throws.
            out.add(o == null ? a.getLong(i) : o.has("user_id") ? o.getLong("user_id") : o.getLong("id"));
        }
        return out;
    }

    private static JSONObject obj(Object r) {
        // An array yields its first element when that is an object, and null otherwise, including
        // for an empty array. Any other value is cast, so null stays null and a number or string
        // answer throws ClassCastException.
        if (r instanceof JSONArray)
            return ((JSONArray) r).optJSONObject(0);
        return (JSONObject) r;
    }

    private static Long toLong(Object r) {
        // Goes through text, so Integer 1 and "1" both give 1. null becomes "null" and, like an
        // object or array answer, throws NumberFormatException.
        return Long.valueOf(String.valueOf(r));
    }

    private static Integer toInt(Object r) {
        // Same text route as toLong. A value outside the int range, or any non-numeric answer,
        // throws NumberFormatException.
        return Integer.valueOf(String.valueOf(r));
    }

    private static Boolean ok(Object r) {
        // True when the answer prints as "1" (Integer 1, Long 1 or the string "1") or is JSON
        // true. 0, null, false and every other number give false.
        return "1".equals(String.valueOf(r)) || Boolean.TRUE.equals(r);
    }

    private static Long peer(Long uid, Long chat_id) {
        // Example: chat_id 5 gives 2000000005. chat_id null or 0 gives uid unchanged, which may
        // itself be null and then leaves peer_id out of the request.
        return chat_id != null && chat_id != 0 ? CHAT_PEER + chat_id : uid;
    }

    /** Album ids below zero stand for the system albums. */
    private static Object albumId(Long aid) {
        // null stays null so album_id is left out. -6, -7 and -15 are replaced by the names below;
        // any other id, including other negatives, is sent as the number.
        if (aid == null)
            return null;
        if (aid == -6)
            return "profile";
        if (aid == -7)
            return "wall";
        if (aid == -15)
            return "saved";
        return aid;
    }

    private static String join(Collection<?> a, Collection<?> b) {
        // Ids come first, then names, joined by commas: [1, 2] and ["abc"] give "1,2,abc". Either
        // list may be null.
        ArrayList<Object> all = new ArrayList<Object>();
        if (a != null)
            all.addAll(a);
        if (b != null)
            all.addAll(b);
        StringBuilder sb = new StringBuilder();
        for (Object item : all)
            sb.append(sb.length() > 0 ? "," : "").append(item);
        // Both lists null or empty give null rather than "", so send omits the parameter instead
        // of sending an empty value.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /*** auth and account ***/

    public String refreshToken(String receipt) throws IOException, JSONException, KException {
        // obj unwraps the answer object. A missing "token" gives null rather than the empty string
        // optString would otherwise return.
        return obj(send("auth.refreshToken", "receipt", receipt)).optString("token", null);
    }

    /**
     * Null arguments are left out, so a caller passes only the credentials it has. Returns the
     * answer's token, or null when absent.
     */
    public String changePassword(String new_password, String old_password, String restore_sid, String change_password_hash, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return obj(send("account.changePassword", "new_password", new_password, "old_password", old_password, "restore_sid", restore_sid,
                "change_password_hash", change_password_hash, "captcha_key", captcha_key, "captcha_sid", captcha_sid)).optString("token", null);
    }

    public Counters getCounters(String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return Counters.parse(obj(send("account.getCounters", "captcha_key", captcha_key, "captcha_sid", captcha_sid)));
    }

    public BannArg getBanned(boolean is_extended, String fields) throws IOException, JSONException, KException {
        return BannArg.parse(obj(send("newsfeed.getBanned", "extended", is_extended, "fields", fields)));
    }

    public ArrayList<User> getBlackList(Long offset, Long count) throws IOException, JSONException, KException {
        // extended is always 1, so the answer carries a "profiles" array requested with photo_100
        // and online. Only that array is parsed; when it is missing, list gets null and returns an
        // empty list.
        Object r = send("account.getBanned", "offset", offset, "count", count, "extended", 1, "fields", "photo_100,online");
        return list(obj(r).optJSONArray("profiles"), User::parse);
    }

    public Integer addToBlackList(long uid) throws IOException, JSONException, KException {
        // toInt expects a numeric answer; an object or missing answer throws
        // NumberFormatException.
        return toInt(send("account.ban", "owner_id", uid));
    }

    public Integer deleteFromBlackList(long uid) throws IOException, JSONException, KException {
        return toInt(send("account.unban", "owner_id", uid));
    }

    public PrivacySettings getPrivacySettings() throws IOException, JSONException, KException {
        return PrivacySettings.parse(obj(send("account.getPrivacySettings")));
    }

    /** The categories the server confirms as changed. */
    public ArrayList<String> setPrivacySettings(String key, String value) throws IOException, JSONException, KException {
        ArrayList<String> out = new ArrayList<String>();
        // The result is empty when no category comes back and has at most one entry otherwise.
        String category = obj(send("account.setPrivacy", "key", key, "value", value)).optString("category", null);
        if (category != null)
            out.add(category);
        return out;
    }

    public ProfileInfo getProfileInfo() throws IOException, JSONException, KException {
        return ProfileInfo.parse(obj(send("account.getProfileInfo")));
    }

    public SaveProdfileInfoResult saveProfileInfo(String first_name, String last_name, String maiden_name, Long cancel_request_id, Integer sex, Integer relation, Long relation_partner_id, String bdate, Integer bdate_visibility, String home_town, Integer country_id, Integer city_id) throws IOException, JSONException, KException {
        // Every argument left null is omitted from the request, so only the fields a caller fills
        // in are sent.
        return SaveProdfileInfoResult.parse(obj(send("account.saveProfileInfo", "first_name", first_name, "last_name", last_name,
                "maiden_name", maiden_name, "cancel_request_id", cancel_request_id, "sex", sex, "relation", relation,
                "relation_partner_id", relation_partner_id, "bdate", bdate, "bdate_visibility", bdate_visibility,
                "home_town", home_town, "country_id", country_id, "city_id", city_id)));
    }

    public void setOnline(String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // The answer is discarded; failure shows only as a thrown exception.
        send("account.setOnline", "captcha_key", captcha_key, "captcha_sid", captcha_sid);
    }

    public Integer setOffline() throws IOException, JSONException, KException {
        return toInt(send("account.setOffline"));
    }

    public Integer registerDevice(String token, String device_model, String system_version, Integer no_text, String settings, String device_id) throws IOException, JSONException, KException {
        // Null options, such as no_text or settings, are left out of the request.
        return toInt(send("account.registerDevice", "token", token, "device_model", device_model, "system_version", system_version,
                "no_text", no_text, "settings", settings, "device_id", device_id));
    }

    public Integer unregisterDevice(String device_id) throws IOException, JSONException, KException {
        return toInt(send("account.unregisterDevice", "device_id", device_id));
    }

    /*** users and friends ***/

    public ArrayList<User> getProfiles(ArrayList<Long> uids, ArrayList<String> domains, String fields, String name_case, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // join merges numeric ids and screen names into one user_ids value. With both empty the
        // parameter is dropped entirely.
        return list(send("users.get", "user_ids", join(uids, domains), "fields", fields, "name_case", name_case,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid), User::parse);
    }

    public ArrayList<User> getFollowers(Long uid, int offset, int count, String fields, String name_case) throws IOException, JSONException, KException {
        return list(send("users.getFollowers", "user_id", uid, "offset", offset, "count", count, "fields", fields, "name_case", name_case), User::parse);
    }

    public InterestingPages getSubscriptions(Long uid, int offset, int count, Integer extended) throws IOException, JSONException, KException {
        return InterestingPages.parse(obj(send("users.getSubscriptions", "user_id", uid, "offset", offset, "count", count, "extended", extended)));
    }

    public ArrayList<User> searchUser(String q, String fields, Long count, Long offset, Integer sort, Integer city, Integer country, String hometown, Integer university_country, Integer university, Integer university_year, Integer sex, Integer status, Integer age_from, Integer age_to, Integer birth_day, Integer birth_month, Integer birth_year, Integer online, Integer has_photo, Integer school_country, Integer school_city, Integer school, Integer school_year, String religion, String interests, String company, String position, Long gid) throws IOException, JSONException, KException {
        // gid is sent under the name group_id. Every null filter is omitted, so a caller sets only
        // the criteria it wants.
        return list(send("users.search", "q", q, "fields", fields, "count", count, "offset", offset, "sort", sort, "city", city,
                "country", country, "hometown", hometown, "university_country", university_country, "university", university,
                "university_year", university_year, "sex", sex, "status", status, "age_from", age_from, "age_to", age_to,
                "birth_day", birth_day, "birth_month", birth_month, "birth_year", birth_year, "online", online,
                "has_photo", has_photo, "school_country", school_country, "school_city", school_city, "school", school,
                "school_year", school_year, "religion", religion, "interests", interests, "company", company,
                "position", position, "group_id", gid), User::parse);
    }

    public ArrayList<User> searchUserExtended(String q, String fields, Long count, Long offset, Integer sort, Integer city, Integer country, String hometown, Integer university_country, Integer university, Integer university_year, Integer sex, Integer status, Integer age_from, Integer age_to, Integer birth_day, Integer birth_month, Integer birth_year, Integer online, Integer has_photo, Integer school_country, Integer school_city, Integer school, Integer school_year, String religion, String interests, String company, String position, Long gid) throws IOException, JSONException, KException {
        // Sends exactly the same request as searchUser with the same arguments in the same order.
        return searchUser(q, fields, count, offset, sort, city, country, hometown, university_country, university, university_year, sex,
                status, age_from, age_to, birth_day, birth_month, birth_year, online, has_photo, school_country, school_city, school,
                school_year, religion, interests, company, position, gid);
    }

    public Integer reportUser(long user_id, String type, String comment) throws IOException, JSONException, KException {
        return toInt(send("users.report", "user_id", user_id, "type", type, "comment", comment));
    }

    public ArrayList<User> getFriends(Long user_id, String fields, Integer list_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return list(send("friends.get", "user_id", user_id, "fields", fields, "list_id", list_id,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid), User::parse);
    }

    public ArrayList<Long> getOnlineFriends(Long uid) throws IOException, JSONException, KException {
        // ids accepts the answer either as a bare array of ids or as an object whose items hold
        // ids or objects.
        return ids(send("friends.getOnline", "user_id", uid));
    }

    public ArrayList<Long> getMutual(Long target_uid, Long source_uid) throws IOException, JSONException, KException {
        return ids(send("friends.getMutual", "target_uid", target_uid, "source_uid", source_uid));
    }

    public Long addFriend(Long uid, String text, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // The answer must be numeric; toLong throws NumberFormatException otherwise.
        return toLong(send("friends.add", "user_id", uid, "text", text, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    /** 1 when the friend was deleted, 2 when a friend request was cancelled or declined, else 0. */
    public Long deleteFriend(Long uid) throws IOException, JSONException, KException {
        JSONObject o = obj(send("friends.delete", "user_id", uid));
        // friend_deleted is checked first, so when it and a request flag are both 1 the result is
        // 1. Missing flags read as 0 through optInt, so an empty object gives 0.
        return o.optInt("friend_deleted") == 1 ? 1L : o.optInt("out_request_deleted") == 1 || o.optInt("in_request_deleted") == 1 ? 2L : 0L;
    }

    /** The friend_status: 0 none, 1 request sent, 2 request received, 3 friends. */
    public Integer isFriend(long user_id, Integer need_sign) throws IOException, JSONException, KException {
        // obj takes the first element when the answer is an array, so only the status for this one
        // user_id is read; a missing field gives 0.
        return obj(send("friends.areFriends", "user_ids", user_id, "need_sign", need_sign)).optInt("friend_status");
    }

    /** Rows of {user id, message, id of the user who suggested}. */
    public ArrayList<Object[]> getRequestsFriends(Integer out, boolean is_suggested) throws IOException, JSONException, KException {
        // extended is forced and suggested goes as 1/0. items accepts either answer shape.
        JSONArray a = items(send("friends.getRequests", "out", out, "suggested", is_suggested, "extended", 1));
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        for (int i = 0; i < a.length(); ++i) {
            JSONObject o = a.optJSONObject(i);
            // A bare id entry becomes a row with null message and null suggester, so row length
            // stays three in both shapes.
            if (o == null)
                rows.add(new Object[]{a.getLong(i), null, null});
            else
                rows.add(new Object[]{o.getLong("user_id"), o.optString("message", null), o.has("from") ? o.getLong("from") : null});
        }
        return rows;
    }

    public ArrayList<User> getSuggestions(String filter, String fields) throws IOException, JSONException, KException {
        // Null filter or fields are omitted from the request.
        return list(send("friends.getSuggestions", "filter", filter, "fields", fields), User::parse);
    }

    public ArrayList<FriendsList> friendsLists(Long user_id, boolean return_system) throws IOException, JSONException, KException {
        return list(send("friends.getLists", "user_id", user_id, "return_system", return_system), FriendsList::parse);
    }

    public Integer friendsEdit(long user_id, Collection<Integer> list_ids) throws IOException, JSONException, KException {
        // The list ids are sent comma-joined. An empty collection sends an empty list_ids value
        // instead of omitting it, while null omits it.
        return toInt(send("friends.edit", "user_id", user_id, "list_ids", list_ids));
    }

    /*** status, stats, utils, database ***/

    public VkStatus getStatus(Long uid, Long group_id) throws IOException, JSONException, KException {
        return VkStatus.parse(obj(send("status.get", "user_id", uid, "group_id", group_id)));
    }

    public String setStatus(String status_text, Long group_id) throws IOException, JSONException, KException {
        // String.valueOf keeps the raw answer as text, e.g. "1". A missing response becomes the
        // text "null" rather than null.
        return String.valueOf(send("status.set", "text", status_text, "group_id", group_id));
    }

    public ArrayList<PeriodStats> getStats(Long group_id, Long app_id, String date_from, String date_to) throws IOException, JSONException, KException {
        // Dates are passed as the given strings; null ids or dates are omitted.
        return list(send("stats.get", "group_id", group_id, "app_id", app_id, "date_from", date_from, "date_to", date_to), PeriodStats::parse);
    }

    public void trackEvents(String events) throws IOException, JSONException, KException {
        // The answer is discarded; only an exception reports failure.
        send("stats.trackEvents", "events", events);
    }

    public void registerAdEvents(String events) throws IOException, JSONException, KException {
        // The answer is discarded; only an exception reports failure.
        send("adsint.registerAdEvents", "events", events);
    }

    public Long getServerTime() throws IOException, JSONException, KException {
        // toLong reads the numeric answer.
        return toLong(send("utils.getServerTime"));
    }

    public ScreenNameInfo resolveScreenName(String screen_name) throws IOException, JSONException, KException {
        return ScreenNameInfo.parse(obj(send("utils.resolveScreenName", "screen_name", screen_name)));
    }

    public ArrayList<City> getCities(ArrayList<Long> cids) throws IOException, JSONException, KException {
        // cids are comma-joined into city_ids; a null list omits the parameter.
        return list(send("database.getCitiesById", "city_ids", cids), City::parse);
    }

    public ArrayList<City> getCitiesByCountry(int country, String q) throws IOException, JSONException, KException {
        // country is a primitive int and is always sent, even as 0.
        return list(send("database.getCities", "country_id", country, "q", q), City::parse);
    }

    public ArrayList<Country> getCountries(ArrayList<Long> cids) throws IOException, JSONException, KException {
        return list(send("database.getCountriesById", "country_ids", cids), Country::parse);
    }

    public ArrayList<Country> getCountriesByCode(Integer need_full, String code) throws IOException, JSONException, KException {
        // need_full is sent under the name need_all.
        return list(send("database.getCountries", "need_all", need_full, "code", code), Country::parse);
    }

    /*** wall ***/

    public WallResponse getWallMessages(Long owner_id, int count, int offset, String filter) throws IOException, JSONException, KException {
        // extended is always 1, and the whole answer object goes to WallResponse.parse.
        return WallResponse.parse(obj(send("wall.get", "owner_id", owner_id, "count", count, "offset", offset, "filter", filter, "extended", 1)));
    }

    public ArrayList<WallMessage> getWallMessage(ArrayList<String> posts) throws IOException, JSONException, KException {
        // posts are keys in the owner_post form (see getCommentCanPost), comma-joined into one
        // posts value.
        return list(send("wall.getById", "posts", posts, "extended", 1), WallMessage::parse);
    }

    public Integer getWallCount(long owner_id) throws IOException, JSONException, KException {
        // count 1 keeps the page small. Only the total "count" field is read, giving 0 when it is
        // absent.
        return obj(send("wall.get", "owner_id", owner_id, "count", 1)).optInt("count");
    }

    /** {wall posts, notes}; the notes count is asked for users only. */
    public Integer[] getWallNotesCount(long owner_id) throws IOException, JSONException, KException {
        // notes.get is called only for owner_id above 0; for 0 or below the second slot stays
        // null. The wall total then comes from a separate request.
        Integer notes = owner_id > 0 ? obj(send("notes.get", "user_id", owner_id, "count", 1)).optInt("count") : null;
        return new Integer[]{getWallCount(owner_id), notes};
    }

    /**
     * The offset of the newest post published at or before date, on a wall of count posts. Pages
     * of 100 are scanned from the top until that post is found.
     */
    public Integer getWallOffsetByDate(long owner_id, long date, int count) throws IOException, JSONException, KException {
        // offset counts the posts passed over so far and is the value returned.
        int offset = 0;
        while (true) {
            // Each page holds up to 100 posts starting at offset.
            JSONObject page = obj(send("wall.get", "owner_id", owner_id, "offset", offset, "count", 100));
            JSONArray a = page.optJSONArray("items");
            // An empty or missing page ends the scan, leaving offset at the number of posts
            // already passed over.
            if (a == null || a.length() == 0)
                break;
            // i moves past the posts newer than date; the first post at or before date stops it.
            int i = 0;
            // A pinned post sits on top out of date order, so it is not taken as the match.
            while (i < a.length() && (a.getJSONObject(i).optInt("is_pinned") == 1 || a.getJSONObject(i).optLong("date") > date))
                ++i;
            // A match on this page. Example: if the match is at index 3 of the second page, offset
            // becomes 100 + 3 = 103.
            if (i < a.length()) {
                offset += i;
                break;
            }
            // No match here: skip the whole page. Once offset reaches the total reported in the
            // page's "count", the scan stops, so a date older than every post gives that total.
            offset += a.length();
            if (offset >= page.optInt("count"))
                break;
        }
        return offset;
    }

    public ArrayList<WallMessage> searchWall(long owner_id, String domain, String query, Integer owners_only, int count, int offset, Integer extended) throws IOException, JSONException, KException {
        // Null owners_only and extended are omitted; owner_id, count and offset are primitives and
        // always sent.
        return list(send("wall.search", "owner_id", owner_id, "domain", domain, "query", query, "owners_only", owners_only,
                "count", count, "offset", offset, "extended", extended), WallMessage::parse);
    }

    /** post_id 0 makes a new post; another id publishes that suggested or postponed post. */
    public Long createWallPost(long owner_id, String text, ArrayList<String> attachments, String export, boolean only_friends, boolean from_group, boolean signed, String lat, String lon, Long publish_date, long post_id, boolean close_comments, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // Booleans go as 1/0 and are always sent. post_id 0 becomes null so it is omitted, and lon
        // is sent under the name long. Returns the answer's post_id, or 0 when absent.
        return obj(send("wall.post", "owner_id", owner_id, "message", text, "attachments", attachments, "services", export,
                "friends_only", only_friends, "from_group", from_group, "signed", signed, "lat", lat, "long", lon,
                "publish_date", publish_date, "post_id", post_id != 0 ? post_id : null, "close_comments", close_comments,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid)).optLong("post_id");
    }

    public Long editWallPost(long owner_id, long post_id, String text, ArrayList<String> attachments, String lat, String lon, long place_id, Long publish_date, boolean signed, boolean close_comments, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // place_id 0 is omitted, in the same way as post_id 0 in createWallPost. lon goes as long,
        // and the answer's post_id is returned, or 0 when absent.
        return obj(send("wall.edit", "owner_id", owner_id, "post_id", post_id, "message", text, "attachments", attachments,
                "lat", lat, "long", lon, "place_id", place_id != 0 ? place_id : null, "publish_date", publish_date,
                "signed", signed, "close_comments", close_comments, "captcha_key", captcha_key, "captcha_sid", captcha_sid)).optLong("post_id");
    }

    public Boolean removeWallPost(Long post_id, long wallOwnerId) throws IOException, JSONException, KException {
        // ok turns an answer of 1 into true and anything else into false.
        return ok(send("wall.delete", "owner_id", wallOwnerId, "post_id", post_id));
    }

    /** Deletes the latest count posts of the wall (filter as in wall.get); returns how many. */
    public Integer deleteLastWallPosts(long owner_id, int count, String filter) throws IOException, JSONException, KException {
        // ids reads the id of each post on the first page of count posts. The filter is passed as
        // given and omitted when null.
        ArrayList<Long> posts = ids(send("wall.get", "owner_id", owner_id, "count", count, "filter", filter));
        // One request per post. An exception stops the loop with earlier deletes already sent, and
        // no count is returned.
        for (Long post_id : posts)
            send("wall.delete", "owner_id", owner_id, "post_id", post_id);
        // The count is the number of ids fetched, each of which had a delete request complete
        // without error.
        return posts.size();
    }

    /** The post with its new likes and reposts counts. */
    public WallMessage repostWallPost(String object, String message, Long gid, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // Null message, group_id and captcha values are omitted from the request.
        JSONObject o = obj(send("wall.repost", "object", object, "message", message, "group_id", gid,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
        // A fresh WallMessage gets only the id, likes and reposts counts; its other fields keep
        // their defaults. Missing counts read as 0.
        WallMessage w = new WallMessage();
        w.id = o.optLong("post_id");
        w.like_count = o.optInt("likes_count");
        w.reposts_count = o.optInt("reposts_count");
        return w;
    }

    public Integer pinPost(Long owner_id, long post_id) throws IOException, JSONException, KException {
        return toInt(send("wall.pin", "owner_id", owner_id, "post_id", post_id));
    }

    public Integer unpinPost(Long owner_id, long post_id) throws IOException, JSONException, KException {
        return toInt(send("wall.unpin", "owner_id", owner_id, "post_id", post_id));
    }

    public Boolean wallCloseComments(long owner_id, long post_id) throws IOException, JSONException, KException {
        return ok(send("wall.closeComments", "owner_id", owner_id, "post_id", post_id));
    }

    public Boolean wallOpenComments(long owner_id, long post_id) throws IOException, JSONException, KException {
        return ok(send("wall.openComments", "owner_id", owner_id, "post_id", post_id));
    }

    public Boolean getCommentCanPost(long owner_id, long post_id) throws IOException, JSONException, KException {
        // The posts key is built as owner_post, e.g. "-5_7". getJSONObject(0) throws JSONException
        // when the post does not come back.
        JSONObject post = items(send("wall.getById", "posts", owner_id + "_" + post_id)).getJSONObject(0);
        JSONObject comments = post.optJSONObject("comments");
        // True only when comments.can_post is 1; a missing comments object gives false.
        return comments != null && comments.optInt("can_post") == 1;
    }

    public CommentList getWallComments(Long owner_id, Long post_id, int offset, int count, boolean reverse_order, Long start_comment_id, long parent_comment_id) throws IOException, JSONException, KException {
        // reverse_order picks desc, otherwise asc. parent_comment_id 0 is omitted; any other value
        // selects that thread through comment_id. Likes and extended data are always requested,
        // with up to 10 replies per thread.
        return CommentList.parse(obj(send("wall.getComments", "owner_id", owner_id, "post_id", post_id, "offset", offset, "count", count,
                "sort", reverse_order ? "desc" : "asc", "start_comment_id", start_comment_id,
                "comment_id", parent_comment_id != 0 ? parent_comment_id : null, "need_likes", 1, "extended", 1, "thread_items_count", 10)));
    }

    /** The new comment id, or {id, id of the thread's top comment} for a reply. */
    public Object createWallComment(Long owner_id, Long post_id, String text, Long reply_to_cid, ArrayList<String> attachments, Long from_group, Integer sticker_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        JSONObject o = obj(send("wall.createComment", "owner_id", owner_id, "post_id", post_id, "message", text,
                "reply_to_comment", reply_to_cid, "attachments", attachments, "from_group", from_group, "sticker_id", sticker_id,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
        // Callers must test the returned type: a Long for a top-level comment, or an
        // ArrayList<Long> of size two for a reply.
        JSONArray parents = o.optJSONArray("parents_stack");
        if (parents == null || parents.length() == 0)
            return o.getLong("comment_id");
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(o.getLong("comment_id"));
        // Example: comment_id 50 with parents_stack [10, 40] returns [50, 10], taking the first
        // stack entry.
        ids.add(parents.getLong(0));
        return ids;
    }

    public Boolean editWallComment(long cid, Long owner_id, String text, ArrayList<String> attachments, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return ok(send("wall.editComment", "owner_id", owner_id, "comment_id", cid, "message", text, "attachments", attachments,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean deleteWallComment(Long wallOwnerId, long comment_id) throws IOException, JSONException, KException {
        return ok(send("wall.deleteComment", "owner_id", wallOwnerId, "comment_id", comment_id));
    }

    /** Deletes the spammer's comments under the latest 10 posts; returns how many. */
    public Long deleteRecentWallComments(long owner_id, long spammer_id) throws IOException, JSONException, KException {
        long removed = 0;
        // ids reads the ids of the 10 latest posts. For each post, only the newest 100 comments
        // are checked.
        for (Long post_id : ids(send("wall.get", "owner_id", owner_id, "count", 10))) {
            JSONArray a = items(send("wall.getComments", "owner_id", owner_id, "post_id", post_id, "count", 100, "sort", "desc"));
            for (int i = 0; i < a.length(); ++i) {
                // from_id is compared with spammer_id; a comment without from_id reads 0.
                if (a.getJSONObject(i).optLong("from_id") != spammer_id)
                    continue;
                // Each delete is a separate request. An exception stops both loops with earlier
                // deletes already sent, and no count is returned.
                send("wall.deleteComment", "owner_id", owner_id, "comment_id", a.getJSONObject(i).getLong("id"));
                ++removed;
            }
        }
        return removed;
    }

    public Integer reportPost(long post_id, long owner_id, int reason) throws IOException, JSONException, KException {
        return toInt(send("wall.reportPost", "owner_id", owner_id, "post_id", post_id, "reason", reason));
    }

    public Integer reportPostComment(long comment_id, long owner_id, int reason) throws IOException, JSONException, KException {
        return toInt(send("wall.reportComment", "owner_id", owner_id, "comment_id", comment_id, "reason", reason));
    }

    /*** likes ***/

    /** The new likes count. */
    public Long addLike(Long owner_id, Long item_id, String type, String access_key, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // Returns the likes field of the answer, 0 when absent. A null access_key is omitted.
        return obj(send("likes.add", "type", type, "owner_id", owner_id, "item_id", item_id, "access_key", access_key,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid)).optLong("likes");
    }

    public Long deleteLike(Long owner_id, String type, Long item_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // The parameter order differs from addLike: type comes before item_id here. Returns the
        // likes field of the answer, 0 when absent.
        return obj(send("likes.delete", "type", type, "owner_id", owner_id, "item_id", item_id,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid)).optLong("likes");
    }

    /**
     * A script for execute with two likes.getList calls: %1$s is the type, %2$d owner_id, %3$d
     * item_id and %4$s the second call's filter. The first call always uses "copies". Each returns
     * only its items, with count 1000, so the script yields a two-element array.
     */
    private static final String LIKES_CODE = "return [API.likes.getList({\"type\":\"%1$s\",\"owner_id\":%2$d,\"item_id\":%3$d,\"filter\":\"copies\",\"count\":1000}).items,"
            + "API.likes.getList({\"type\":\"%1$s\",\"owner_id\":%2$d,\"item_id\":%3$d,\"filter\":\"%4$s\",\"count\":1000}).items];";

    /** {ids of those who shared, ids by filter}, in one execute call. */
    public ArrayList<ArrayList<Long>> getLikeUsersWithExecute(String item_type, long item_id, long owner_id, String filter) throws IOException, JSONException, KException {
        // Locale.US keeps the %d digits ASCII whatever the default locale. A null filter becomes
        // "likes". The cast throws ClassCastException when the response is not an array.
        JSONArray a = (JSONArray) send("execute", "code", String.format(java.util.Locale.US, LIKES_CODE, item_type, owner_id, item_id, filter == null ? "likes" : filter));
        ArrayList<ArrayList<Long>> out = new ArrayList<ArrayList<Long>>();
        // Slot 0 holds the "copies" ids and slot 1 the filtered ids. Each list is limited by the
        // script's count of 1000.
        out.add(ids(a.getJSONArray(0)));
        out.add(ids(a.getJSONArray(1)));
        return out;
    }

    /*** photos ***/

    public ArrayList<Album> getAlbums(Long oid, Collection<Long> aids, Integer need_system, Integer need_covers, Integer photo_sizes) throws IOException, JSONException, KException {
        // aids are comma-joined into album_ids. Null Integer options are omitted.
        return list(send("photos.getAlbums", "owner_id", oid, "album_ids", aids, "need_system", need_system, "need_covers", need_covers,
                "photo_sizes", photo_sizes), Album::parse);
    }

    public Album createAlbum(String title, Long gid, String privacy, String comment_privacy, String description) throws IOException, JSONException, KException {
        // Album.parse reads the returned object. The privacy strings are passed as given, and a
        // null gid is omitted.
        return Album.parse(obj(send("photos.createAlbum", "title", title, "group_id", gid, "privacy_view", privacy,
                "privacy_comment", comment_privacy, "description", description)));
    }

    public String editAlbum(long aid, Long oid, String title, String privacy, String comment_privacy, String description) throws IOException, JSONException, KException {
        // Returns the raw answer as text; a missing response becomes "null".
        return String.valueOf(send("photos.editAlbum", "album_id", aid, "owner_id", oid, "title", title, "privacy_view", privacy,
                "privacy_comment", comment_privacy, "description", description));
    }

    public Integer deleteAlbum(Long aid, Long gid) throws IOException, JSONException, KException {
        return toInt(send("photos.deleteAlbum", "album_id", aid, "group_id", gid));
    }

    public ArrayList<Photo> getPhotos(Long uid, Long aid, Integer offset, Integer count, boolean rev) throws IOException, JSONException, KException {
        // albumId turns -6, -7 and -15 into named albums. rev goes as 1/0, and extended and
        // photo_sizes are always 1.
        return list(send("photos.get", "owner_id", uid, "album_id", albumId(aid), "offset", offset, "count", count, "rev", rev,
                "extended", 1, "photo_sizes", 1), Photo::parse);
    }

    public ArrayList<Photo> getAllPhotos(Long owner_id, Integer offset, Integer count, boolean extended) throws IOException, JSONException, KException {
        return list(send("photos.getAll", "owner_id", owner_id, "offset", offset, "count", count, "extended", extended, "photo_sizes", 1), Photo::parse);
    }

    public ArrayList<Photo> getUserPhotos(Long uid, Integer offset, Integer count, boolean reverse) throws IOException, JSONException, KException {
        // reverse is sent as sort 1 or 0, not as rev.
        return list(send("photos.getUserPhotos", "user_id", uid, "offset", offset, "count", count, "sort", reverse ? 1 : 0,
                "extended", 1, "photo_sizes", 1), Photo::parse);
    }

    public ArrayList<Photo> getNewPhotoTags(Integer offset, Integer count) throws IOException, JSONException, KException {
        return list(send("photos.getNewTags", "offset", offset, "count", count), Photo::parse);
    }

    public ArrayList<Photo> getPhotosById(String photos, Integer extended, Integer photo_sizes) throws IOException, JSONException, KException {
        return list(send("photos.getById", "photos", photos, "extended", extended, "photo_sizes", photo_sizes), Photo::parse);
    }

    /**
     * %s takes the photo key as given; [0] keeps only the first returned photo object.
     */
    private static final String PHOTO_COUNTS_CODE = "return API.photos.getById({\"photos\":\"%s\",\"extended\":1,\"photo_sizes\":1})[0];";

    /**
     * The photo with its likes, comments and tags counts, in one execute call. The uploader's
     * user_id comes with photos.getById itself, so get_user_id needs nothing more.
     */
    public Photo getPhotoCountsByIdWithExecute(String photo, boolean get_user_id) throws IOException, JSONException, KException {
        Object r = send("execute", "code", String.format(PHOTO_COUNTS_CODE, photo));
        // An answer that is not an object, such as null or an array, gives null instead of
        // throwing.
        return r instanceof JSONObject ? Photo.parse((JSONObject) r) : null;
    }

    public Integer photoEdit(Long owner_id, long pid, String caption) throws IOException, JSONException, KException {
        return toInt(send("photos.edit", "owner_id", owner_id, "photo_id", pid, "caption", caption));
    }

    public Long photoCopy(long owner_id, long photo_id, String access_key) throws IOException, JSONException, KException {
        return toLong(send("photos.copy", "owner_id", owner_id, "photo_id", photo_id, "access_key", access_key));
    }

    public Integer deletePhoto(Long owner_id, Long photo_id) throws IOException, JSONException, KException {
        return toInt(send("photos.delete", "owner_id", owner_id, "photo_id", photo_id));
    }

    public Integer deletePhotos(ArrayList<IdsPair> photos) throws IOException, JSONException, KException {
        // One request per photo. An exception stops the loop with earlier requests already sent.
        for (IdsPair p : photos)
            send("photos.delete", "owner_id", p.owner_id, "photo_id", p.id);
        // 1 is returned once every request has finished without error; no answer is read.
        return 1;
    }

    public Integer movePhoto(Long owner_id, long target_album_id, long photo_id) throws IOException, JSONException, KException {
        return toInt(send("photos.move", "owner_id", owner_id, "target_album_id", target_album_id, "photo_id", photo_id));
    }

    public Integer movePhotos(ArrayList<IdsPair> photos, long target_album_id) throws IOException, JSONException, KException {
        // Same per-item loop as deletePhotos: one move per photo, and 1 once all succeed.
        for (IdsPair p : photos)
            send("photos.move", "owner_id", p.owner_id, "target_album_id", target_album_id, "photo_id", p.id);
        return 1;
    }

    public Integer makeMainProfilePhoto(Long photo_id) throws IOException, JSONException, KException {
        return toInt(send("photos.makeMainProfilePhoto", "photo_id", photo_id));
    }

    public Integer reportPhoto(long photo_id, long owner_id, int reason) throws IOException, JSONException, KException {
        return toInt(send("photos.report", "owner_id", owner_id, "photo_id", photo_id, "reason", reason));
    }

    public ArrayList<PhotoTag> getPhotoTagsById(Long pid, Long owner_id) throws IOException, JSONException, KException {
        // Null ids are omitted from the request but passed to parseTags as 0.
        return PhotoTag.parseTags(items(send("photos.getTags", "owner_id", owner_id, "photo_id", pid)),
                owner_id != null ? owner_id : 0, pid != null ? pid : 0);
    }

    public Long putPhotoTag(PhotoTag ptag, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // owner, photo, user ids and the x, y, x2, y2 coordinates are all read from ptag. The
        // answer is read as a Long.
        return toLong(send("photos.putTag", "owner_id", ptag.owner_id, "photo_id", ptag.pid, "user_id", ptag.uid,
                "x", ptag.x, "y", ptag.y, "x2", ptag.x2, "y2", ptag.y2, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Integer confirmPhotoTag(Long owner_id, long photo_id, long tag_id) throws IOException, JSONException, KException {
        return toInt(send("photos.confirmTag", "owner_id", owner_id, "photo_id", photo_id, "tag_id", tag_id));
    }

    public Integer removePhotoTag(Long owner_id, long photo_id, long tag_id) throws IOException, JSONException, KException {
        return toInt(send("photos.removeTag", "owner_id", owner_id, "photo_id", photo_id, "tag_id", tag_id));
    }

    public ArrayList<Comment> getAlbumComments(Long album_id, Long owner_id, Integer offset, Integer count) throws IOException, JSONException, KException {
        // Uses photos.getAllComments narrowed by album_id, always with need_likes 1.
        return list(send("photos.getAllComments", "owner_id", owner_id, "album_id", album_id, "offset", offset, "count", count,
                "need_likes", 1), Comment::parse);
    }

    public CommentList getPhotoComments(Long pid, Long owner_id, int offset, int count, Long start_comment_id) throws IOException, JSONException, KException {
        return CommentList.parse(obj(send("photos.getComments", "owner_id", owner_id, "photo_id", pid, "offset", offset, "count", count,
                "start_comment_id", start_comment_id, "need_likes", 1, "extended", 1)));
    }

    public Long createPhotoComment(Long pid, Long owner_id, String message, Long reply_to_cid, ArrayList<String> attachments, boolean from_group, Integer sticker_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // from_group is a primitive here and always sent as 1/0. In createWallComment it is a Long
        // and is omitted when null.
        return toLong(send("photos.createComment", "owner_id", owner_id, "photo_id", pid, "message", message,
                "reply_to_comment", reply_to_cid, "attachments", attachments, "from_group", from_group, "sticker_id", sticker_id,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean editPhotoComment(long cid, long pid, Long owner_id, String message, ArrayList<String> attachments, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return ok(send("photos.editComment", "owner_id", owner_id, "comment_id", cid, "message", message, "attachments", attachments,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean deletePhotoComment(long photo_id, Long photoOwnerId, long comment_id) throws IOException, JSONException, KException {
        return ok(send("photos.deleteComment", "owner_id", photoOwnerId, "comment_id", comment_id));
    }

    public Integer reportPhotoComment(long comment_id, long owner_id, int reason) throws IOException, JSONException, KException {
        return toInt(send("photos.reportComment", "owner_id", owner_id, "comment_id", comment_id, "reason", reason));
    }

    /*** uploads: each *GetUploadServer returns the upload_url, each save the saved object ***/

    public String photosGetUploadServer(long album_id, Long group_id) throws IOException, JSONException, KException {
        // getString throws JSONException when upload_url is missing, unlike the optString reads
        // elsewhere.
        return obj(send("photos.getUploadServer", "album_id", album_id, "group_id", group_id)).getString("upload_url");
    }

    public String photosGetWallUploadServer(Long user_id, Long group_id) throws IOException, JSONException, KException {
        return obj(send("photos.getWallUploadServer", "user_id", user_id, "group_id", group_id)).getString("upload_url");
    }

    public String photosGetMessagesUploadServer() throws IOException, JSONException, KException {
        return obj(send("photos.getMessagesUploadServer")).getString("upload_url");
    }

    public String photosGetOwnerPhotoUploadServer(Long owner_id) throws IOException, JSONException, KException {
        return obj(send("photos.getOwnerPhotoUploadServer", "owner_id", owner_id)).getString("upload_url");
    }

    public String photosGetChatUploadServer(long chat_id, Integer crop_x, Integer crop_y, Integer crop_width) throws IOException, JSONException, KException {
        // Crop values left null are omitted; chat_id is always sent.
        return obj(send("photos.getChatUploadServer", "chat_id", chat_id, "crop_x", crop_x, "crop_y", crop_y, "crop_width", crop_width)).getString("upload_url");
    }

    public String docsGetUploadServer(Long group_id, String type) throws IOException, JSONException, KException {
        return obj(send("docs.getUploadServer", "group_id", group_id, "type", type)).getString("upload_url");
    }

    public String getAudioUploadServer() throws IOException, JSONException, KException {
        return obj(send("audio.getUploadServer")).getString("upload_url");
    }

    public String storiesGetPhotoUploadServer() throws IOException, JSONException, KException {
        // add_to_news is always 1.
        return obj(send("stories.getPhotoUploadServer", "add_to_news", 1)).getString("upload_url");
    }

    public ArrayList<Photo> photosSave(String server, String photos_list, Long aid, Long group_id, String hash, String caption) throws IOException, JSONException, KException {
        // The upload result strings are passed through unchanged. A null aid or group_id is
        // omitted, and the saved photos come back as a list.
        return list(send("photos.save", "server", server, "photos_list", photos_list, "album_id", aid, "group_id", group_id,
                "hash", hash, "caption", caption), Photo::parse);
    }

    public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash, Long user_id, Long group_id) throws IOException, JSONException, KException {
        return list(send("photos.saveWallPhoto", "server", server, "photo", photo, "hash", hash, "user_id", user_id, "group_id", group_id), Photo::parse);
    }

    public ArrayList<Photo> saveMessagesPhoto(String server, String photo, String hash) throws IOException, JSONException, KException {
        return list(send("photos.saveMessagesPhoto", "server", server, "photo", photo, "hash", hash), Photo::parse);
    }

    /** {photo_src, photo_hash}. */
    public String[] saveOwnerPhoto(String server, String photo, String hash) throws IOException, JSONException, KException {
        // optString gives empty strings, not null, for missing fields.
        JSONObject o = obj(send("photos.saveOwnerPhoto", "server", server, "photo", photo, "hash", hash));
        return new String[]{o.optString("photo_src"), o.optString("photo_hash")};
    }

    /** The id of the service message about the new chat photo. */
    public Long setChatPhoto(String file) throws IOException, JSONException, KException {
        // Gives 0 when message_id is absent.
        return obj(send("messages.setChatPhoto", "file", file)).optLong("message_id");
    }

    public Document saveDoc(String file, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        JSONObject o = obj(send("docs.save", "file", file, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
        // The saved document may come under "doc" or as the object itself; either way
        // Document.parse gets the inner object.
        return Document.parse(o.has("doc") ? o.getJSONObject("doc") : o);
    }

    public Audio saveAudio(String server, String audio, String hash, String artist, String title) throws IOException, JSONException, KException {
        return Audio.parse(obj(send("audio.save", "server", server, "audio", audio, "hash", hash, "artist", artist, "title", title)));
    }

    /** {upload_url, video_id}. */
    public Object[] saveVideo(String name, String description, Long gid, String privacy_view, String privacy_comment, boolean is_private, String link) throws IOException, JSONException, KException {
        // is_private goes as 1/0. Null text fields and gid are omitted.
        JSONObject o = obj(send("video.save", "name", name, "description", description, "group_id", gid, "privacy_view", privacy_view,
                "privacy_comment", privacy_comment, "is_private", is_private, "link", link));
        // video_id stays null when absent, while upload_url defaults to an empty string.
        return new Object[]{o.optString("upload_url"), o.has("video_id") ? o.getLong("video_id") : null};
    }

    /*** audio ***/

    public ArrayList<Audio> getAudio(Long uid, Long gid, Long album_id, ArrayList<Long> aids, String access_key, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // A community id is negated into owner_id: gid 5 sends owner_id -5, and uid is not sent.
        // With gid null, uid is sent as owner_id.
        return list(send("audio.get", "owner_id", gid != null ? Long.valueOf(-gid) : uid, "album_id", album_id, "audio_ids", aids,
                "access_key", access_key, "captcha_key", captcha_key, "captcha_sid", captcha_sid), Audio::parse);
    }

    /** With over_http the stream addresses are given as http (the "audio_https" setting off). */
    public ArrayList<Audio> getAudioById(String audios, boolean over_http, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        ArrayList<Audio> list = list(send("audio.getById", "audios", audios, "captcha_key", captcha_key, "captcha_sid", captcha_sid), Audio::parse);
        for (Audio a : list)
            if (over_http && a.url != null)
                a.url = a.url.replaceFirst("^https://", "http://");
        return list;
    }

    public ArrayList<Audio> getAudioPopular(Integer genre_id) throws IOException, JSONException, KException {
        return list(send("audio.getPopular", "genre_id", genre_id), Audio::parse);
    }

    public ArrayList<Audio> getAudioRecommendations(String target_audio) throws IOException, JSONException, KException {
        return list(send("audio.getRecommendations", "target_audio", target_audio), Audio::parse);
    }

    public ArrayList<Audio> searchAudio(String q, String sort, String lyrics, Integer performer_only, Long count, Long offset, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return list(send("audio.search", "q", q, "sort", sort, "lyrics", lyrics, "performer_only", performer_only, "count", count,
                "offset", offset, "captcha_key", captcha_key, "captcha_sid", captcha_sid), Audio::parse);
    }

    public String getLyrics(Long lyrics_id) throws IOException, JSONException, KException {
        // Gives an empty string when text is absent.
        return obj(send("audio.getLyrics", "lyrics_id", lyrics_id)).optString("text");
    }

    /** The response as text; "1" means added. */
    public String addAudio(Long aid, Long oid, Long gid, String access_key, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return String.valueOf(send("audio.add", "audio_id", aid, "owner_id", oid, "group_id", gid, "access_key", access_key,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Integer deleteAudios(ArrayList<Long> audios, long owner_id) throws IOException, JSONException, KException {
        // One request per audio, all with the same owner_id. 1 is returned once every request
        // succeeds.
        for (Long audio_id : audios)
            send("audio.delete", "audio_id", audio_id, "owner_id", owner_id);
        return 1;
    }

    public Long editAudio(long owner_id, long audio_id, String artist, String title, String text, Integer genre_id, Integer no_search, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // Null fields are left out of the request; the answer is read as a Long.
        return toLong(send("audio.edit", "owner_id", owner_id, "audio_id", audio_id, "artist", artist, "title", title, "text", text,
                "genre_id", genre_id, "no_search", no_search, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean audioReorder(long audio_id, long owner_id, Long before, Long after) throws IOException, JSONException, KException {
        // A null before or after is omitted, so a caller may give either neighbour.
        return ok(send("audio.reorder", "audio_id", audio_id, "owner_id", owner_id, "before", before, "after", after));
    }

    public void audioSetBroadcast(String audio, String target_ids) throws IOException, JSONException, KException {
        // The answer is discarded; only an exception reports failure.
        send("audio.setBroadcast", "audio", audio, "target_ids", target_ids);
    }

    public ArrayList<AudioAlbum> getAudioAlbums(Long owner_id, Integer offset, Integer count) throws IOException, JSONException, KException {
        return list(send("audio.getPlaylists", "owner_id", owner_id, "offset", offset, "count", count), AudioAlbum::parse);
    }

    public AudioAlbum getPlaylistById(long owner_id, long playlist_id) throws IOException, JSONException, KException {
        return AudioAlbum.parse(obj(send("audio.getPlaylistById", "owner_id", owner_id, "playlist_id", playlist_id)));
    }

    /** The new playlist's id; gid is a community's id (null or 0 for the user's own). */
    public Long addAudioAlbum(String title, Long gid) throws IOException, JSONException, KException {
        // gid 5 sends owner_id -5; null or 0 omits owner_id. Returns the new id, or 0 when absent.
        return obj(send("audio.createPlaylist", "owner_id", gid != null && gid != 0 ? Long.valueOf(-gid) : null, "title", title)).optLong("id");
    }

    public Integer editAudioAlbum(String title, long album_id, long owner_id) throws IOException, JSONException, KException {
        return toInt(send("audio.editPlaylist", "owner_id", owner_id, "playlist_id", album_id, "title", title));
    }

    public Integer deleteAudioAlbum(long album_id, long owner_id) throws IOException, JSONException, KException {
        return toInt(send("audio.deletePlaylist", "owner_id", owner_id, "playlist_id", album_id));
    }

    public Long audioFollowPlaylist(long playlist_owner_id, long playlist_id, String access_key) throws IOException, JSONException, KException {
        // Returns the answer's playlist_id, or 0 when absent.
        return obj(send("audio.followPlaylist", "owner_id", playlist_owner_id, "playlist_id", playlist_id, "access_key", access_key)).optLong("playlist_id");
    }

    public Integer moveToAudioAlbum(String aids, long album_id, long owner_id) throws IOException, JSONException, KException {
        // aids is one preformatted string, sent as is.
        return toInt(send("audio.moveToAlbum", "owner_id", owner_id, "album_id", album_id, "audio_ids", aids));
    }

    public Integer removeFromAudioAlbum(String aids, long album_id, long owner_id) throws IOException, JSONException, KException {
        return toInt(send("audio.removeFromAlbum", "owner_id", owner_id, "album_id", album_id, "audio_ids", aids));
    }

    /*** video ***/

    public ArrayList<Video> getVideo(String videos, Long owner_id, Long album_id, String width, Long count, Long offset, boolean extended) throws IOException, JSONException, KException {
        // videos is a preformatted string; extended goes as 1/0, and null options are omitted.
        return list(send("video.get", "videos", videos, "owner_id", owner_id, "album_id", album_id, "width", width, "count", count,
                "offset", offset, "extended", extended), Video::parse);
    }

    public ArrayList<Video> getUserVideo(Long user_id) throws IOException, JSONException, KException {
        // Fixed count of 100 with no offset, so only one page is read.
        return list(send("video.getUserVideos", "user_id", user_id, "count", 100), Video::parse);
    }

    public ArrayList<Video> searchVideo(String q, Integer sort, Integer hd, Long count, Long offset, Integer adult, String filters) throws IOException, JSONException, KException {
        return list(send("video.search", "q", q, "sort", sort, "hd", hd, "count", count, "offset", offset, "adult", adult, "filters", filters), Video::parse);
    }

    public Integer addVideo(Long vid, Long oid, Long target_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return toInt(send("video.add", "target_id", target_id, "video_id", vid, "owner_id", oid, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    /** The response as text; "1" means deleted. */
    public String deleteVideo(Long vid, Long oid, long target_id) throws IOException, JSONException, KException {
        return String.valueOf(send("video.delete", "video_id", vid, "owner_id", oid, "target_id", target_id));
    }

    public Boolean editVideo(long video_id, Long owner_id, String name, String desc, String privacy_view, String privacy_comment, Integer repeat, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return ok(send("video.edit", "owner_id", owner_id, "video_id", video_id, "name", name, "desc", desc, "privacy_view", privacy_view,
                "privacy_comment", privacy_comment, "repeat", repeat, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public ArrayList<Album> getVideoAlbums(long owner_id, Integer offset, Integer count, boolean is_need_system) throws IOException, JSONException, KException {
        // Parsed with Album.parse, the same as photo albums. need_system goes as 1/0, and extended
        // is always 1.
        return list(send("video.getAlbums", "owner_id", owner_id, "offset", offset, "count", count, "need_system", is_need_system, "extended", 1), Album::parse);
    }

    public Long addVideoAlbum(Long group_id, String title, String privacy) throws IOException, JSONException, KException {
        // Gives 0 when album_id is absent; a null group_id is omitted.
        return obj(send("video.addAlbum", "group_id", group_id, "title", title, "privacy", privacy)).optLong("album_id");
    }

    public ArrayList<Long> getAlbumsByVideo(long target_id, Long vid, Long oid) throws IOException, JSONException, KException {
        // ids reads the album ids whether they come bare or under items.
        return ids(send("video.getAlbumsByVideo", "target_id", target_id, "owner_id", oid, "video_id", vid));
    }

    public Integer videoAddToAlbum(Long target_id, long album_id, long owner_id, long video_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return toInt(send("video.addToAlbum", "target_id", target_id, "album_id", album_id, "owner_id", owner_id, "video_id", video_id,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Integer removeVideoFromAlbum(long target_id, long album_id, Long vid, Long oid) throws IOException, JSONException, KException {
        return toInt(send("video.removeFromAlbum", "target_id", target_id, "album_id", album_id, "owner_id", oid, "video_id", vid));
    }

    public CommentList getVideoComments(long video_id, Long owner_id, int offset, int count, Long start_comment_id) throws IOException, JSONException, KException {
        return CommentList.parse(obj(send("video.getComments", "owner_id", owner_id, "video_id", video_id, "offset", offset, "count", count,
                "start_comment_id", start_comment_id, "need_likes", 1, "extended", 1)));
    }

    public Long createVideoComment(Long video_id, Long owner_id, String message, Long reply_to_comment, ArrayList<String> attachments, boolean from_group, Integer sticker_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return toLong(send("video.createComment", "owner_id", owner_id, "video_id", video_id, "message", message,
                "reply_to_comment", reply_to_comment, "attachments", attachments, "from_group", from_group, "sticker_id", sticker_id,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean editVideoComment(long cid, Long owner_id, String message, ArrayList<String> attachments, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return ok(send("video.editComment", "owner_id", owner_id, "comment_id", cid, "message", message, "attachments", attachments,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean deleteVideoComment(Long videoOwnerId, long comment_id) throws IOException, JSONException, KException {
        return ok(send("video.deleteComment", "owner_id", videoOwnerId, "comment_id", comment_id));
    }

    public Integer reportVideo(long video_id, long owner_id, int reason, String comment, String search_query) throws IOException, JSONException, KException {
        return toInt(send("video.report", "owner_id", owner_id, "video_id", video_id, "reason", reason, "comment", comment, "search_query", search_query));
    }

    public Integer reportVideoComment(long comment_id, long owner_id, int reason) throws IOException, JSONException, KException {
        return toInt(send("video.reportComment", "owner_id", owner_id, "comment_id", comment_id, "reason", reason));
    }

    /*** docs ***/

    public ArrayList<Document> getDocs(Long owner_id, Long count, Long offset) throws IOException, JSONException, KException {
        return list(send("docs.get", "owner_id", owner_id, "count", count, "offset", offset), Document::parse);
    }

    public ArrayList<Document> getDocsById(String docs) throws IOException, JSONException, KException {
        return list(send("docs.getById", "docs", docs), Document::parse);
    }

    public ArrayList<Document> searchDocs(String q, Integer count, Integer offset) throws IOException, JSONException, KException {
        return list(send("docs.search", "q", q, "count", count, "offset", offset), Document::parse);
    }

    public Long docsAdd(long owner_id, long document_id, String access_key, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // document_id is sent under the name doc_id.
        return toLong(send("docs.add", "owner_id", owner_id, "doc_id", document_id, "access_key", access_key,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean editDoc(long owner_id, long doc_id, String title, String tags) throws IOException, JSONException, KException {
        return ok(send("docs.edit", "owner_id", owner_id, "doc_id", doc_id, "title", title, "tags", tags));
    }

    public Integer deleteDoc(Long doc_id, Long owner_id) throws IOException, JSONException, KException {
        return toInt(send("docs.delete", "owner_id", owner_id, "doc_id", doc_id));
    }

    /*** notes and pages ***/

    public ArrayList<Note> getNotes(Long uid, ArrayList<Long> nids, String sort, Long count, Long offset) throws IOException, JSONException, KException {
        // nids are comma-joined into note_ids; null options are omitted.
        return list(send("notes.get", "user_id", uid, "note_ids", nids, "sort", sort, "count", count, "offset", offset), Note::parse);
    }

    public Long createNote(String title, String text) throws IOException, JSONException, KException {
        return toLong(send("notes.add", "title", title, "text", text));
    }

    public Integer deleteNote(Long nid) throws IOException, JSONException, KException {
        return toInt(send("notes.delete", "note_id", nid));
    }

    public CommentList getNoteComments(Long nid, Long owner_id, int offset, int count) throws IOException, JSONException, KException {
        return CommentList.parse(obj(send("notes.getComments", "note_id", nid, "owner_id", owner_id, "offset", offset, "count", count)));
    }

    public Long createNoteComment(Long nid, Long owner_id, String message, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return toLong(send("notes.createComment", "note_id", nid, "owner_id", owner_id, "message", message,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean editNoteComment(long cid, Long owner_id, String message, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return ok(send("notes.editComment", "comment_id", cid, "owner_id", owner_id, "message", message,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean deleteNoteComment(Long noteOwnerId, long comment_id) throws IOException, JSONException, KException {
        return ok(send("notes.deleteComment", "comment_id", comment_id, "owner_id", noteOwnerId));
    }

    /** The address the page is shown at. */
    public String getPageUrl(long owner_id, Long page_id, String title) throws IOException, JSONException, KException {
        // Gives an empty string when view_url is absent. A null page_id or title is omitted.
        return obj(send("pages.get", "owner_id", owner_id, "page_id", page_id, "title", title)).optString("view_url");
    }

    /*** groups ***/

    public ArrayList<Group> getGroups(ArrayList<Long> uids, ArrayList<String> domains, String fields) throws IOException, JSONException, KException {
        // join merges numeric ids and screen names into group_ids. With both empty, the parameter
        // is omitted.
        return list(send("groups.getById", "group_ids", join(uids, domains), "fields", fields), Group::parse);
    }

    public ArrayList<Group> getUserGroups(Long user_id, String fields, Integer count, Integer offset) throws IOException, JSONException, KException {
        // extended is always 1; null fields, count and offset are omitted.
        return list(send("groups.get", "user_id", user_id, "extended", 1, "fields", fields, "count", count, "offset", offset), Group::parse);
    }

    public ArrayList<Group> searchGroup(String q, Long count, Long offset, String fields) throws IOException, JSONException, KException {
        return list(send("groups.search", "q", q, "count", count, "offset", offset, "fields", fields), Group::parse);
    }

    public ArrayList<Group> getGroupsInvites(Long offset, Long count) throws IOException, JSONException, KException {
        return list(send("groups.getInvites", "offset", offset, "count", count), Group::parse);
    }

    public ArrayList<User> getGroupsMembers(long group_id, Integer count, Integer offset, String sort, String filter, String fields) throws IOException, JSONException, KException {
        return list(send("groups.getMembers", "group_id", group_id, "count", count, "offset", offset, "sort", sort, "filter", filter,
                "fields", fields), User::parse);
    }

    public ArrayList<User> getRequestsGroups(long group_id, String fields, Integer offset, Integer count) throws IOException, JSONException, KException {
        return list(send("groups.getRequests", "group_id", group_id, "fields", fields, "offset", offset, "count", count), User::parse);
    }

    public Group createGroup(String title, String description, String type, Integer subtype, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return Group.parse(obj(send("groups.create", "title", title, "description", description, "type", type, "subtype", subtype,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid)));
    }

    /** The response as text; "1" means joined or requested. */
    public String joinGroup(Long gid, Integer not_sure, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return String.valueOf(send("groups.join", "group_id", gid, "not_sure", not_sure, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public String leaveGroup(Long gid) throws IOException, JSONException, KException {
        // Returns the raw answer as text, "null" when absent.
        return String.valueOf(send("groups.leave", "group_id", gid));
    }

    public Integer deleteGroups(ArrayList<Long> groups) throws IOException, JSONException, KException {
        // Leaves each group with its own request; 1 once all succeed.
        for (Long group_id : groups)
            send("groups.leave", "group_id", group_id);
        return 1;
    }

    public Integer groupsInvite(long group_id, ArrayList<Long> users, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // The same captcha key and sid go with every invite in the loop, and 1 is returned once
        // all requests succeed.
        for (Long user_id : users)
            send("groups.invite", "group_id", group_id, "user_id", user_id, "captcha_key", captcha_key, "captcha_sid", captcha_sid);
        return 1;
    }

    public Integer groupsApproveRequest(long group_id, long user_id) throws IOException, JSONException, KException {
        return toInt(send("groups.approveRequest", "group_id", group_id, "user_id", user_id));
    }

    public Integer groupsRemoveUser(long group_id, long user_id) throws IOException, JSONException, KException {
        return toInt(send("groups.removeUser", "group_id", group_id, "user_id", user_id));
    }

    public Boolean removeUserFromGroup(long group_id, long user_id) throws IOException, JSONException, KException {
        // Sends the same request as groupsRemoveUser but reads the answer with ok, as a Boolean,
        // instead of toInt.
        return ok(send("groups.removeUser", "group_id", group_id, "user_id", user_id));
    }

    public Integer groupsEditManager(long group_id, long user_id, String role, Integer is_contact, String contact_position, String contact_phone, String contact_email) throws IOException, JSONException, KException {
        return toInt(send("groups.editManager", "group_id", group_id, "user_id", user_id, "role", role, "is_contact", is_contact,
                "contact_position", contact_position, "contact_phone", contact_phone, "contact_email", contact_email));
    }

    public GroupSettings getGroupSettings(long group_id) throws IOException, JSONException, KException {
        return GroupSettings.parse(obj(send("groups.getSettings", "group_id", group_id)));
    }

    public Integer editGroupSettings(long group_id, GroupSettings gs, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // Each field of gs is sent under the matching name, and any null field is left out.
        return toInt(send("groups.edit", "group_id", group_id, "title", gs.title, "description", gs.description, "address", gs.address,
                "website", gs.website, "access", gs.access, "subject", gs.subject, "public_category", gs.public_category,
                "public_subcategory", gs.public_subcategory, "public_date", gs.public_date, "wall", gs.wall, "photos", gs.photos,
                "video", gs.video, "audio", gs.audio, "docs", gs.docs, "topics", gs.topics, "wiki", gs.wiki, "links", gs.links,
                "events", gs.events, "places", gs.places, "contacts", gs.contacts, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public ArrayList<GroupBanItem> getGroupBannedUsers(long group_id, Long offset, Long count, Long user_id) throws IOException, JSONException, KException {
        // user_id is sent under the name owner_id.
        return list(send("groups.getBanned", "group_id", group_id, "offset", offset, "count", count, "owner_id", user_id), GroupBanItem::parse);
    }

    public Boolean addGroupBanUser(long group_id, long user_id, Long end_date, Integer reason, String comment, boolean comment_visible) throws IOException, JSONException, KException {
        // user_id goes as owner_id, and comment_visible as 1/0. Null end_date, reason and comment
        // are omitted.
        return ok(send("groups.ban", "group_id", group_id, "owner_id", user_id, "end_date", end_date, "reason", reason, "comment", comment,
                "comment_visible", comment_visible));
    }

    public Integer deleteGroupBanUser(long group_id, long user_id) throws IOException, JSONException, KException {
        return toInt(send("groups.unban", "group_id", group_id, "owner_id", user_id));
    }

    public Link addGroupLink(long group_id, String link, String text) throws IOException, JSONException, KException {
        return Link.parse(obj(send("groups.addLink", "group_id", group_id, "link", link, "text", text)));
    }

    public Integer editGroupLink(long group_id, long link_id, String text) throws IOException, JSONException, KException {
        return toInt(send("groups.editLink", "group_id", group_id, "link_id", link_id, "text", text));
    }

    public Integer deleteGroupLink(long group_id, long link_id) throws IOException, JSONException, KException {
        return toInt(send("groups.deleteLink", "group_id", group_id, "link_id", link_id));
    }

    /*** board ***/

    public ArrayList<GroupTopic> getGroupTopics(long gid, Integer order, int extended, int count, int offset) throws IOException, JSONException, KException {
        // gid is handed to parseTopics along with the items.
        return GroupTopic.parseTopics(items(send("board.getTopics", "group_id", gid, "order", order, "extended", extended, "count", count,
                "offset", offset)), gid);
    }

    public Long createGroupTopic(long gid, String title, String text, boolean from_group, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return toLong(send("board.addTopic", "group_id", gid, "title", title, "text", text, "from_group", from_group,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean editTopic(long group_id, long topic_id, String title) throws IOException, JSONException, KException {
        return ok(send("board.editTopic", "group_id", group_id, "topic_id", topic_id, "title", title));
    }

    public Boolean deleteGroupTopic(long gid, long tid) throws IOException, JSONException, KException {
        return ok(send("board.deleteTopic", "group_id", gid, "topic_id", tid));
    }

    public Boolean closeTopic(long group_id, long topic_id) throws IOException, JSONException, KException {
        return ok(send("board.closeTopic", "group_id", group_id, "topic_id", topic_id));
    }

    public Boolean openTopic(long group_id, long topic_id) throws IOException, JSONException, KException {
        return ok(send("board.openTopic", "group_id", group_id, "topic_id", topic_id));
    }

    public Boolean fixTopic(long group_id, long topic_id) throws IOException, JSONException, KException {
        return ok(send("board.fixTopic", "group_id", group_id, "topic_id", topic_id));
    }

    public Boolean unfixTopic(long group_id, long topic_id) throws IOException, JSONException, KException {
        return ok(send("board.unfixTopic", "group_id", group_id, "topic_id", topic_id));
    }

    public CommentList getGroupTopicComments(long gid, long tid, int photo_sizes, int extended, int count, int offset, boolean reverse_order, Long start_comment_id) throws IOException, JSONException, KException {
        // sort is desc when reverse_order is set, otherwise asc. need_likes is always 1.
        return CommentList.parse(obj(send("board.getComments", "group_id", gid, "topic_id", tid, "photo_sizes", photo_sizes,
                "extended", extended, "count", count, "offset", offset, "sort", reverse_order ? "desc" : "asc",
                "start_comment_id", start_comment_id, "need_likes", 1)));
    }

    public Long createGroupTopicComment(long gid, long tid, String text, ArrayList<String> attachments, boolean from_group, Integer sticker_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return toLong(send("board.createComment", "group_id", gid, "topic_id", tid, "message", text, "attachments", attachments,
                "from_group", from_group, "sticker_id", sticker_id, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean editGroupTopicComment(long cid, long gid, long tid, String text, ArrayList<String> attachments, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return ok(send("board.editComment", "group_id", gid, "topic_id", tid, "comment_id", cid, "message", text, "attachments", attachments,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean deleteGroupTopicComment(long gid, long tid, long cid) throws IOException, JSONException, KException {
        return ok(send("board.deleteComment", "group_id", gid, "topic_id", tid, "comment_id", cid));
    }

    /** Deletes the spammer's comments in the 10 latest topics of the group; returns how many. */
    public Long deleteRecentTopicComments(long owner_id, long spammer_id) throws IOException, JSONException, KException {
        long removed = 0;
        // owner_id is used as group_id throughout. order 1 with count 10 picks the topics scanned,
        // and ids reads each topic's id.
        for (Long topic_id : ids(send("board.getTopics", "group_id", owner_id, "order", 1, "count", 10))) {
            // Only the newest 100 comments of each topic are checked.
            JSONArray a = items(send("board.getComments", "group_id", owner_id, "topic_id", topic_id, "count", 100, "sort", "desc"));
            for (int i = 0; i < a.length(); ++i) {
                // A comment without from_id reads 0.
                if (a.getJSONObject(i).optLong("from_id") != spammer_id)
                    continue;
                // The comment is deleted within the same topic it was read from. An exception
                // stops the loops with earlier deletes already sent.
                send("board.deleteComment", "group_id", owner_id, "topic_id", topic_id, "comment_id", a.getJSONObject(i).getLong("id"));
                ++removed;
            }
        }
        return removed;
    }

    /*** polls ***/

    public VkPoll getPoll(long poll_id, long owner_id, long topic_id) throws IOException, JSONException, KException {
        // is_board goes as 1 whenever topic_id is non-zero, otherwise 0.
        return VkPoll.parse(obj(send("polls.getById", "owner_id", owner_id, "poll_id", poll_id, "is_board", topic_id != 0)));
    }

    public VkPoll createPoll(String question, boolean is_anonymous, Long owner_id, ArrayList<String> answers) throws IOException, JSONException, KException {
        // answers go as a JSON array string such as ["Yes","No"] rather than a comma list, so
        // commas inside an answer survive.
        return VkPoll.parse(obj(send("polls.create", "question", question, "is_anonymous", is_anonymous, "owner_id", owner_id,
                "add_answers", new JSONArray(answers).toString())));
    }

    public Integer addPollVote(long poll_id, long answer_id, long owner_id, long topic_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // The single answer id is sent under answer_ids. is_board is 1 for a non-zero topic_id.
        return toInt(send("polls.addVote", "owner_id", owner_id, "poll_id", poll_id, "answer_ids", answer_id, "is_board", topic_id != 0,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Integer deletePollVote(long poll_id, long answer_id, long owner_id, long topic_id) throws IOException, JSONException, KException {
        // Here the single id is sent as answer_id.
        return toInt(send("polls.deleteVote", "owner_id", owner_id, "poll_id", poll_id, "answer_id", answer_id, "is_board", topic_id != 0));
    }

    /** The voters of all the given answers together. */
    public ArrayList<User> getPollVoters(long poll_id, long owner_id, ArrayList<Long> answer_ids, Long count, Long offset, String fields, long topic_id) throws IOException, JSONException, KException {
        // answer_ids are comma-joined.
        JSONArray a = items(send("polls.getVoters", "owner_id", owner_id, "poll_id", poll_id, "answer_ids", answer_ids, "count", count,
                "offset", offset, "fields", fields, "is_board", topic_id != 0));
        ArrayList<User> users = new ArrayList<User>();
        // Each entry holds one answer's voters under users, and list reads that object's items.
        // The lists are concatenated in answer order, so a user found under two answers appears
        // twice.
        for (int i = 0; i < a.length(); ++i)
            users.addAll(list(a.getJSONObject(i).optJSONObject("users"), User::parse));
        return users;
    }

    /*** messages ***/

    /** Each conversation as its last message, with the conversation's read state and title. */
    public ArrayList<Message> getMessagesDialogs(long offset, int count, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // extended is always 1, and the whole answer object goes to Message.parseMessages.
        return Message.parseMessages(obj(send("messages.getConversations", "offset", offset, "count", count, "extended", 1,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid)));
    }

    public Integer getUnreadDialogsCount() throws IOException, JSONException, KException {
        // filter unread with count 1; only the total count is read, 0 when absent.
        return obj(send("messages.getConversations", "filter", "unread", "count", 1)).optInt("count");
    }

    /** me is the signed-in user; the peer is the chat when chat_id is set, else the user. */
    public ArrayList<Message> getMessagesHistory(long uid, long chat_id, long me, Long offset, int count, Long start_message_id, Integer rev) throws IOException, JSONException, KException {
        // peer picks the chat peer when chat_id is non-zero, otherwise the user. extended is
        // always 1.
        return Message.parseMessages(obj(send("messages.getHistory", "peer_id", peer(uid, chat_id), "offset", offset, "count", count,
                "start_message_id", start_message_id, "rev", rev, "extended", 1)));
    }

    public ArrayList<Message> getMessages(long time_offset, int count, String filters, Integer offset) throws IOException, JSONException, KException {
        return Message.parseMessages(obj(send("messages.get", "time_offset", time_offset, "count", count, "filters", filters, "offset", offset)));
    }

    public ArrayList<Message> getMessagesById(ArrayList<Long> message_ids) throws IOException, JSONException, KException {
        // message_ids are comma-joined.
        return Message.parseMessages(obj(send("messages.getById", "message_ids", message_ids, "extended", 1)));
    }

    public ArrayList<Message> searchMessages(String q, Long peer_id, int offset, int count, Integer preview_length, String date) throws IOException, JSONException, KException {
        return Message.parseMessages(obj(send("messages.search", "q", q, "peer_id", peer_id, "offset", offset, "count", count,
                "preview_length", preview_length, "date", date, "extended", 1)));
    }

    public ArrayList<SearchDialogItem> searchDialogs(String q, String fields, Integer limit) throws IOException, JSONException, KException {
        // items accepts either answer shape, and a null limit is omitted.
        JSONArray a = items(send("messages.searchDialogs", "q", q, "fields", fields, "limit", limit));
        ArrayList<SearchDialogItem> out = new ArrayList<SearchDialogItem>();
        for (int i = 0; i < a.length(); ++i) {
            JSONObject o = a.getJSONObject(i);
            SearchDialogItem d = new SearchDialogItem();
            // optString gives "" for a missing type, which falls through to the email branch.
            d.str_type = o.optString("type");
            if (d.str_type.equals("profile")) {
                d.type = SearchDialogItem.SDIType.USER;
                d.user = User.parse(o);
            } else if (d.str_type.equals("group")) {
                d.type = SearchDialogItem.SDIType.GROUP;
                d.group = Group.parse(o);
            } else if (d.str_type.equals("chat")) {
                d.type = SearchDialogItem.SDIType.CHAT;
                // A chat entry is parsed as a Message, and its title is then decoded and set from
                // the entry.
                d.chat = Message.parse(o);
                d.chat.title = unescape(o.optString("title"));
            } else {
                // Any type other than profile, group or chat is taken as email.
                d.type = SearchDialogItem.SDIType.EMAIL;
                d.email = o.optString("email");
            }
            out.add(d);
        }
        return out;
    }

    /** The new message's id as text. The peer is the chat when chat_id is set, else the user. */
    public String sendMessage(Long uid, long chat_id, String message, String title, String type, ArrayList<String> attachments, ArrayList<Long> forward_messages, String lat, String lon, Integer sticker_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // random_id is a fresh value from 0 up to Integer.MAX_VALUE - 1 on each call. Lists go
        // comma-joined as attachment and forward_messages, and lon as long. The answer is returned
        // as text.
        return String.valueOf(send("messages.send", "peer_id", peer(uid, chat_id), "message", message, "title", title, "type", type,
                "attachment", attachments, "forward_messages", forward_messages, "lat", lat, "long", lon, "sticker_id", sticker_id,
                "random_id", new Random().nextInt(Integer.MAX_VALUE), "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Integer editMessage(long message_id, String text, long peer_id, ArrayList<String> attachments, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // keep_forward_messages and keep_snippets are always 1.
        return toInt(send("messages.edit", "peer_id", peer_id, "message_id", message_id, "message", text, "attachment", attachments,
                "keep_forward_messages", 1, "keep_snippets", 1, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Integer deleteMessage(ArrayList<Long> message_ids, Integer delete_for_all, boolean report_spam) throws IOException, JSONException, KException {
        // report_spam goes as spam 1/0. The answer is discarded, and 1 is returned after success.
        send("messages.delete", "message_ids", message_ids, "delete_for_all", delete_for_all, "spam", report_spam);
        return 1;
    }

    public Integer deleteMessageThread(Long uid, Long chat_id) throws IOException, JSONException, KException {
        // With both ids null, peer_id is omitted from the request.
        send("messages.deleteConversation", "peer_id", peer(uid, chat_id));
        return 1;
    }

    public Integer deleteDialogs(ArrayList<Long> users, ArrayList<Long> chats) throws IOException, JSONException, KException {
        // Users first, then chats, with one request each; an exception stops the loop. A null list
        // throws NullPointerException.
        for (Long uid : users)
            deleteMessageThread(uid, null);
        for (Long chat_id : chats)
            deleteMessageThread(null, chat_id);
        return 1;
    }

    public Integer markAsRead(ArrayList<Long> mids, Long peer_id) throws IOException, JSONException, KException {
        return toInt(send("messages.markAsRead", "message_ids", mids, "peer_id", peer_id));
    }

    public void messageMarkAsImportant(Collection<Long> message_ids, boolean important) throws IOException, JSONException, KException {
        // important goes as 1/0.
        send("messages.markAsImportant", "message_ids", message_ids, "important", important);
    }

    public Integer setMessageActivity(Long uid, Long chat_id, boolean typing) throws IOException, JSONException, KException {
        // typing false gives a null type, so the type parameter is not sent at all.
        return toInt(send("messages.setActivity", "peer_id", peer(uid, chat_id), "type", typing ? "typing" : null));
    }

    /** {key, server, ts}. */
    public Object[] getLongPollServer(String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // lp_version is always 3.
        JSONObject o = obj(send("messages.getLongPollServer", "lp_version", 3, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
        // getString and getLong throw JSONException when key, server or ts is missing.
        return new Object[]{o.getString("key"), o.getString("server"), o.getLong("ts")};
    }

    public ArrayList<VkConversation> getConversationsById(long peer_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // The single peer id is sent as peer_ids.
        return VkConversation.parseConversations(obj(send("messages.getConversationsById", "peer_ids", peer_id, "extended", 1,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid)));
    }

    public Chat getChat(long chat_id, String fields) throws IOException, JSONException, KException {
        return Chat.parse(obj(send("messages.getChat", "chat_id", chat_id, "fields", fields)));
    }

    public ArrayList<User> getChatUsers(long chat_id, String fields) throws IOException, JSONException, KException {
        // The chat id becomes a peer id by adding CHAT_PEER: chat 5 is sent as 2000000005. Only
        // the profiles array is parsed.
        Object r = send("messages.getConversationMembers", "peer_id", CHAT_PEER + chat_id, "fields", fields);
        return list(obj(r).optJSONArray("profiles"), User::parse);
    }

    public Long chatCreate(ArrayList<Long> uids, String title) throws IOException, JSONException, KException {
        // uids are comma-joined, and the answer is read as a Long.
        return toLong(send("messages.createChat", "user_ids", uids, "title", title));
    }

    public Integer chatEdit(long chat_id, String title) throws IOException, JSONException, KException {
        return toInt(send("messages.editChat", "chat_id", chat_id, "title", title));
    }

    public Integer addUserToChat(long chat_id, long uid) throws IOException, JSONException, KException {
        return toInt(send("messages.addChatUser", "chat_id", chat_id, "user_id", uid));
    }

    public Integer removeUserFromChat(long chat_id, long uid) throws IOException, JSONException, KException {
        return toInt(send("messages.removeChatUser", "chat_id", chat_id, "user_id", uid));
    }

    /** The id of the service message about the removed photo. */
    public Long deleteChatPhoto(long chat_id) throws IOException, JSONException, KException {
        return obj(send("messages.deleteChatPhoto", "chat_id", chat_id)).optLong("message_id");
    }

    public ChatPreview messagesGetChatPreview(String link) throws IOException, JSONException, KException {
        return ChatPreview.parse(obj(send("messages.getChatPreview", "link", link)));
    }

    public Long messagesJoinChatByInviteLink(String link) throws IOException, JSONException, KException {
        // getLong throws JSONException when chat_id is missing.
        return obj(send("messages.joinChatByInviteLink", "link", link)).getLong("chat_id");
    }

    public Integer messagesPin(long peer_id, long message_id) throws IOException, JSONException, KException {
        // The answer is not read; 1 is returned once the call succeeds.
        send("messages.pin", "peer_id", peer_id, "message_id", message_id);
        return 1;
    }

    public Integer messagesUnpin(long peer_id) throws IOException, JSONException, KException {
        return toInt(send("messages.unpin", "peer_id", peer_id));
    }

    public Integer allowMessagesFromGroup(long group_id) throws IOException, JSONException, KException {
        return toInt(send("messages.allowMessagesFromGroup", "group_id", group_id));
    }

    public Integer denyMessagesFromGroup(long group_id) throws IOException, JSONException, KException {
        return toInt(send("messages.denyMessagesFromGroup", "group_id", group_id));
    }

    /*** newsfeed and notifications ***/

    public Newsfeed getNews(Long start_time, long count, Long end_time, String from, String source_ids, String filters, Integer max_photos, String captcha_key, String captcha_sid, String device_info) throws IOException, JSONException, KException {
        // from is sent as start_from, and null options are omitted.
        return Newsfeed.parse(obj(send("newsfeed.get", "start_time", start_time, "count", count, "end_time", end_time, "start_from", from,
                "source_ids", source_ids, "filters", filters, "max_photos", max_photos, "device_info", device_info,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid)));
    }

    public Newsfeed getRecommendedNews(Long start_time, long count, Long end_time, String from, Integer max_photos, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return Newsfeed.parse(obj(send("newsfeed.getRecommended", "start_time", start_time, "count", count, "end_time", end_time,
                "start_from", from, "max_photos", max_photos, "captcha_key", captcha_key, "captcha_sid", captcha_sid)));
    }

    public Newsfeed getNewsComments() throws IOException, JSONException, KException {
        // last_comments_count is fixed at 1.
        return Newsfeed.parse(obj(send("newsfeed.getComments", "last_comments_count", 1)));
    }

    public ArrayList<WallMessage> searchNews(String q, String from, int extended, Long start_time, Long end_time, long count, double latitude, double longitude, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // A latitude or longitude of 0 is omitted, so an exact 0.0 on either axis cannot be sent.
        return list(send("newsfeed.search", "q", q, "start_from", from, "extended", extended, "start_time", start_time, "end_time", end_time,
                "count", count, "latitude", latitude != 0 ? latitude : null, "longitude", longitude != 0 ? longitude : null,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid), WallMessage::parse);
    }

    public ArrayList<NewsList> getLists(String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return list(send("newsfeed.getLists", "captcha_key", captcha_key, "captcha_sid", captcha_sid), NewsList::parse);
    }

    public Integer addBan(Collection<Long> uids, Collection<Long> gids) throws IOException, JSONException, KException {
        // Either collection may be null to omit it; each is sent comma-joined.
        return toInt(send("newsfeed.addBan", "user_ids", uids, "group_ids", gids));
    }

    public Integer deleteBan(Collection<Long> uids, Collection<Long> gids) throws IOException, JSONException, KException {
        return toInt(send("newsfeed.deleteBan", "user_ids", uids, "group_ids", gids));
    }

    public Boolean ignoreItem(String type, long owner_id, long item_id) throws IOException, JSONException, KException {
        return ok(send("newsfeed.ignoreItem", "type", type, "owner_id", owner_id, "item_id", item_id));
    }

    public Integer newsfeedUnsubscribe(String type, Long owner_id, Long item_id) throws IOException, JSONException, KException {
        return toInt(send("newsfeed.unsubscribe", "type", type, "owner_id", owner_id, "item_id", item_id));
    }

    /** Hides the ad, or every post of its source with all_posts. */
    public Boolean ignoreAd(String ad_data, boolean all_posts) throws IOException, JSONException, KException {
        return ok(send("adsint.hideAd", "ad_data", ad_data, "objects_type", all_posts ? "source" : "ad"));
    }

    public Integer reportAd(String ad_data, String reason) throws IOException, JSONException, KException {
        return toInt(send("adsint.reportAd", "ad_data", ad_data, "reason", reason));
    }

    public Notifications getNotifications(String filters, Long start_time, Long end_time, Integer offset, Integer count) throws IOException, JSONException, KException {
        return Notifications.parse(obj(send("notifications.get", "filters", filters, "start_time", start_time, "end_time", end_time,
                "offset", offset, "count", count)));
    }

    public Integer markNotificationsAsViewed() throws IOException, JSONException, KException {
        return toInt(send("notifications.markAsViewed"));
    }

    /*** fave ***/

    public ArrayList<User> getFaveUsers(String fields, Integer count, Integer offset) throws IOException, JSONException, KException {
        // Each item wraps its profile under "user"; items without that key are skipped.
        return wrapped(send("fave.getPages", "type", "users", "fields", fields, "count", count, "offset", offset), "user", User::parse);
    }

    public ArrayList<Group> getFaveGroups(String fields, Integer count, Integer offset) throws IOException, JSONException, KException {
        return wrapped(send("fave.getPages", "type", "groups", "fields", fields, "count", count, "offset", offset), "group", Group::parse);
    }

    public ArrayList<WallMessage> getFavePosts(Integer count, Integer offset) throws IOException, JSONException, KException {
        // Each item wraps its post under "post", with extended always 1.
        return wrapped(send("fave.get", "item_type", "post", "count", count, "offset", offset, "extended", 1), "post", WallMessage::parse);
    }

    public ArrayList<Video> getFaveVideos(Integer count, Integer offset) throws IOException, JSONException, KException {
        return wrapped(send("fave.get", "item_type", "video", "count", count, "offset", offset, "extended", 1), "video", Video::parse);
    }

    public ArrayList<Link> getFaveLinks(Integer count, Integer offset) throws IOException, JSONException, KException {
        // Links are read from the "link" key, and no extended data is asked for.
        return wrapped(send("fave.get", "item_type", "link", "count", count, "offset", offset), "link", Link::parse);
    }

    public ArrayList<Photo> getFavePhotos(Integer count, Integer offset) throws IOException, JSONException, KException {
        // Parsed with list rather than wrapped, so each item is read as a photo object directly.
        return list(send("fave.getPhotos", "count", count, "offset", offset, "photo_sizes", 1), Photo::parse);
    }

    public Integer faveAddUser(long user_id) throws IOException, JSONException, KException {
        return toInt(send("fave.addPage", "user_id", user_id));
    }

    public Integer faveRemoveUser(long user_id) throws IOException, JSONException, KException {
        return toInt(send("fave.removePage", "user_id", user_id));
    }

    public Integer faveAddGroup(long group_id) throws IOException, JSONException, KException {
        // The same fave.addPage method serves users and groups; only the parameter name differs.
        return toInt(send("fave.addPage", "group_id", group_id));
    }

    public Integer faveRemoveGroup(long group_id) throws IOException, JSONException, KException {
        return toInt(send("fave.removePage", "group_id", group_id));
    }

    public Integer faveAddLink(String link) throws IOException, JSONException, KException {
        return toInt(send("fave.addLink", "link", link));
    }

    public Integer faveRemoveLink(String link_id) throws IOException, JSONException, KException {
        return toInt(send("fave.removeLink", "link_id", link_id));
    }

    /*** market ***/

    public ArrayList<MarketAlbum> getMarketAlbums(long owner_id, Integer offset, Integer count) throws IOException, JSONException, KException {
        return list(send("market.getAlbums", "owner_id", owner_id, "offset", offset, "count", count), MarketAlbum::parse);
    }

    public ArrayList<MarketItem> getMarketItems(long owner_id, Long album_id, Integer offset, Integer count) throws IOException, JSONException, KException {
        return list(send("market.get", "owner_id", owner_id, "album_id", album_id, "offset", offset, "count", count, "extended", 1), MarketItem::parse);
    }

    public ArrayList<MarketItem> getMarketItem(String item_ids) throws IOException, JSONException, KException {
        return list(send("market.getById", "item_ids", item_ids, "extended", 1), MarketItem::parse);
    }

    public CommentList getMarketComments(Long owner_id, Long item_id, int offset, int count, Long start_comment_id) throws IOException, JSONException, KException {
        return CommentList.parse(obj(send("market.getComments", "owner_id", owner_id, "item_id", item_id, "offset", offset, "count", count,
                "start_comment_id", start_comment_id, "need_likes", 1, "extended", 1)));
    }

    public Long createMarketComment(Long owner_id, Long post_id, String text, Long reply_to_cid, ArrayList<String> attachments, boolean from_group, Integer sticker_id, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        // post_id is sent under the name item_id.
        return toLong(send("market.createComment", "owner_id", owner_id, "item_id", post_id, "message", text, "reply_to_comment", reply_to_cid,
                "attachments", attachments, "from_group", from_group, "sticker_id", sticker_id, "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean editMarketComment(long cid, Long owner_id, String text, ArrayList<String> attachments, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        return ok(send("market.editComment", "owner_id", owner_id, "comment_id", cid, "message", text, "attachments", attachments,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid));
    }

    public Boolean deleteMarketComment(Long wallOwnerId, long comment_id) throws IOException, JSONException, KException {
        return ok(send("market.deleteComment", "owner_id", wallOwnerId, "comment_id", comment_id));
    }

    public Integer reportMarketComment(long comment_id, long owner_id, int reason) throws IOException, JSONException, KException {
        return toInt(send("market.reportComment", "owner_id", owner_id, "comment_id", comment_id, "reason", reason));
    }

    /*** store, gifts, apps, stories ***/

    public ArrayList<Product> getProducts(String filters, String type, boolean extended, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        Object r = send("store.getProducts", "filters", filters, "type", type, "extended", extended, "captcha_key", captcha_key, "captcha_sid", captcha_sid);
        // A bare array answer is wrapped as {"items": array}, so parseProducts always gets an
        // object. Any other non-object answer throws ClassCastException.
        return Product.parseProducts(r instanceof JSONArray ? new JSONObject().put("items", r) : (JSONObject) r);
    }

    public ArrayList<Product> getStockItems(String section, String type, boolean extended, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
        Object r = send("store.getStockItems", "section", section, "type", type, "extended", extended, "captcha_key", captcha_key, "captcha_sid", captcha_sid);
        // Same wrapping as getProducts, here for parseStockItems.
        return Product.parseStockItems(r instanceof JSONArray ? new JSONObject().put("items", r) : (JSONObject) r);
    }

    public StickersKeywords getStickersKeywords() throws IOException, JSONException, KException {
        return StickersKeywords.parse(obj(send("store.getStickersKeywords")));
    }

    public ArrayList<GiftItem> getGifts(Long user_id, Long offset, Long count) throws IOException, JSONException, KException {
        return list(send("gifts.get", "user_id", user_id, "offset", offset, "count", count), GiftItem::parse);
    }

    public ArrayList<Game> getGames() throws IOException, JSONException, KException {
        // Fixed filter "installed", platform "android", extended 1 and count 100.
        return list(send("apps.getCatalog", "filter", "installed", "platform", "android", "extended", 1, "count", 100), Game::parse);
    }

    /** items is a list of lists of stories, one per author. */
    public ArrayList<Story> getStories() throws IOException, JSONException, KException {
        // items accepts either answer shape, and the outer list is handed to parseStories as is.
        return Story.parseStories(items(send("stories.get")));
    }

    public Integer deleteStory(long owner_id, long story_id) throws IOException, JSONException, KException {
        return toInt(send("stories.delete", "owner_id", owner_id, "story_id", story_id));
    }

    public ArrayList<Long> storiesGetViewers(long owner_id, long story_id) throws IOException, JSONException, KException {
        // ids accepts viewers as bare ids or as objects, taking user_id before id.
        return ids(send("stories.getViewers", "owner_id", owner_id, "story_id", story_id));
    }
}
