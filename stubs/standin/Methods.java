/*
 * Runs the API methods against the store: call looks the method name up in the table M, which the
 * static block fills through Handlers.register, and runs its handler, or throws error 3 when the
 * name is missing. The factories here (list, byIds, create, edit, delete, set, keep, comments)
 * build handlers from shared steps. Those steps select items of a kind by request parameters,
 * filter them by text, sort them newest first and cut one page by offset and count. Edit, delete
 * and set first pass through mine, which allows the owner, a group admin or the author. execute
 * evaluates a small expression of nested API calls by re-entering call.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in VK API server: the API methods (version 5.131) over the store. Alike
 * methods share one generic handler (list, get by ids, create, edit, delete, comments, likes,
 * albums); the table below binds each method name to its handler and kind. Unknown methods get
 * error 3.
 */
final class Methods {
    interface H {
        Object run(Req r) throws Exception;
    }

    static final Map<String, H> M = new HashMap<String, H>();

    static Object call(Req r) throws Exception {
        H h = M.get(r.method);
        if (h == null)
            throw new Req.ApiError(3, "Unknown method passed");
        return h.run(r);
    }

    // ---- generic pieces

    static final String[] SYSTEM = {"access_token", "v", "lang", "https", "captcha_sid", "captcha_key", "extended", "fields", "count", "offset",
            "group_id", "owner_id", "from_group", "random_id", "name_case", "photo_sizes", "need_system", "need_covers", "sort", "rev"};

    static boolean system(String k) {
        for (String s : SYSTEM)
            if (s.equals(k))
                return true;
        return false;
    }

    /** Items of kind whose fields equal the given request parameters ("param" or "param=field"). */
    static List<JSONObject> where(Req r, String kind, String... filters) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject o : r.s.list(kind)) {
            boolean ok = true;
            for (String f : filters) {
                String param = f.contains("=") ? f.substring(0, f.indexOf('=')) : f;
                String field = f.contains("=") ? f.substring(f.indexOf('=') + 1) : f;
                String v = param.equals("owner_id") ? String.valueOf(r.owner()) : r.p.get(param);
                if (v != null && v.length() > 0 && !v.equals(o.optString(field)) && !Store.has(o, field, v))
                    ok = false;
            }
            if (ok)
                l.add(o);
        }
        return l;
    }

    /** Keeps the items with q in one of their texts. */
    static List<JSONObject> search(List<JSONObject> l, String q) {
        if (q == null || q.length() == 0)
            return l;
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : l)
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = k.startsWith("_") ? null : o.opt(k);
                if (v instanceof String && ((String) v).toLowerCase().contains(q.toLowerCase())) {
                    out.add(o);
                    break;
                }
            }
        return out;
    }

    static List<JSONObject> newest(List<JSONObject> l) {
        List<JSONObject> s = new ArrayList<JSONObject>(l);
        Collections.sort(s, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = Long.compare(b.optLong("date"), a.optLong("date"));
                return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
            }
        });
        return s;
    }

    /** {count, items} of one page (offset, count), with profiles and groups when extended=1. */
    static JSONObject page(Req r, String kind, List<JSONObject> l, boolean extended) throws Exception {
        int offset = Math.max(0, r.num("offset", 0)), count = r.num("count", 100);
        JSONArray items = new JSONArray();
        for (int i = offset; i < l.size() && i < offset + count; ++i)
            items.put(kind.equals("message") ? r.s.outMessage(l.get(i), r.uid) : r.s.out(kind, l.get(i), r.uid));
        JSONObject o = new JSONObject().put("count", l.size()).put("items", items);
        if (extended)
            r.s.extend(o, r.uid);
        return o;
    }

    static H list(final String kind, final String... filters) {
        return new H() {
            public Object run(Req r) throws Exception {
                List<JSONObject> l = newest(search(where(r, kind, filters), r.str("q", r.str("query", null))));
                if (r.flag("rev"))
                    Collections.reverse(l);
                return page(r, kind, l, r.flag("extended"));
            }
        };
    }

    static JSONObject get(Req r, String kind, long owner, long id) throws Req.ApiError {
        JSONObject o = r.s.find(kind, owner, id);
        if (o == null)
            throw Req.invalid(kind + " " + owner + "_" + id);
        return o;
    }

    /** Objects named by "owner_id" pairs (or plain ids) in param, as an array or {items} when extended. */
    static H byIds(final String kind, final String param, final boolean wrap) {
        return new H() {
            public Object run(Req r) throws Exception {
                List<JSONObject> l = new ArrayList<JSONObject>();
                List<long[]> pairs = r.pairs(param);
                if (pairs.isEmpty())
                    for (Long id : r.ids(param))
                        pairs.add(new long[]{0, id});
                for (long[] p : pairs) {
                    JSONObject o = r.s.find(kind, p[0] == 0 ? null : p[0], p[1]);
                    if (o != null)
                        l.add(o);
                }
                if (wrap || r.flag("extended") && kind.equals("post"))
                    return page(r, kind, l, r.flag("extended"));
                return r.s.outAll(kind, l, r.uid);
            }
        };
    }

    /** Whether the user may change what owner owns: the owner, or a manager of the group. */
    static boolean manages(Req r, long owner) {
        if (owner == r.uid)
            return true;
        JSONObject g = owner < 0 ? r.s.group(owner) : null;
        return g != null && Store.has(g, "_admins", r.uid);
    }

    static JSONObject mine(Req r, JSONObject o) throws Req.ApiError {
        if (!manages(r, o.optLong("owner_id", r.uid)) && o.optLong("from_id", o.optLong("user_id")) != r.uid)
            throw new Req.ApiError(15, "Access denied");
        return o;
    }

    /** Copies the request's content parameters onto o: message becomes text, attachments are looked up. */
    static JSONObject fill(Req r, JSONObject o, String... rename) throws Exception {
        for (Map.Entry<String, String> e : r.p.entrySet()) {
            String k = e.getKey();
            if (system(k) || k.endsWith("_id") || k.endsWith("_ids") || k.equals("attachment") || k.equals("attachments"))
                continue;
            for (int i = 0; i + 1 < rename.length; i += 2)
                if (rename[i].equals(k))
                    k = rename[i + 1];
            o.put(k.equals("message") ? "text" : k, e.getValue());
        }
        String att = r.str("attachments", r.str("attachment", null));
        if (att != null)
            o.put("attachments", attachments(r, att));
        return o;
    }

    static final String[][] ATTACH = {{"photo", "photo"}, {"video", "video"}, {"audio", "audio"}, {"doc", "doc"}, {"wall", "post"},
            {"poll", "poll"}, {"market", "market"}, {"note", "note"}, {"audio_playlist", "playlist"}};

    /** "photo1_2,doc-3_4,https://..." as the API's attachment objects. */
    static JSONArray attachments(Req r, String list) throws Exception {
        JSONArray a = new JSONArray();
        for (String x : list.split(",")) {
            x = x.trim();
            if (x.startsWith("http")) {
                a.put(new JSONObject().put("type", "link").put("link", new JSONObject().put("url", x).put("title", x)));
                continue;
            }
            for (String[] t : ATTACH)
                if (x.matches(t[0] + "-?\\d+_\\d+.*")) {
                    long[] p = new Req(r.s, "", java.util.Collections.singletonMap("a", x)).pairs("a").get(0);
                    JSONObject o = r.s.find(t[1], p[0], p[1]);
                    JSONObject voice = o == null || o.optJSONObject("preview") == null ? null : o.getJSONObject("preview").optJSONObject("audio_msg");
                    if (voice != null) // a voice message's document goes as the voice message
                        a.put(new JSONObject().put("type", "audio_message").put("audio_message",
                                new JSONObject(voice.toString()).put("id", o.optLong("id")).put("owner_id", o.optLong("owner_id"))));
                    else if (o != null)
                        a.put(new JSONObject().put("type", t[0]).put(t[0], r.s.out(t[1], o, r.uid)));
                    break;
                }
        }
        return a;
    }

    static H create(final String kind, final String idKey, final String... rename) {
        return new H() {
            public Object run(Req r) throws Exception {
                JSONObject o = fill(r, new JSONObject(), rename);
                long owner = r.owner();
                o.put("owner_id", owner);
                o.put("from_id", r.flag("from_group") && owner < 0 ? owner : r.uid);
                r.s.add(kind, o);
                return idKey == null ? o.optLong("id") : idKey.equals("*") ? r.s.out(kind, o, r.uid) : new JSONObject().put(idKey, o.optLong("id"));
            }
        };
    }

    static H edit(final String kind, final String idParam, final Object answer, final String... rename) {
        return new H() {
            public Object run(Req r) throws Exception {
                JSONObject o = mine(r, get(r, kind, r.owner(), r.need(idParam)));
                fill(r, o, rename);
                return answer != null ? answer : new JSONObject().put(idParam, o.optLong("id"));
            }
        };
    }

    static H delete(final String kind, final String idParam) {
        return new H() {
            public Object run(Req r) throws Exception {
                JSONObject o = mine(r, get(r, kind, r.owner(), r.need(idParam)));
                r.s.remove(kind, o);
                if (kind.equals("photo_album"))
                    for (JSONObject p : new ArrayList<JSONObject>(r.s.list("photo")))
                        if (p.optLong("album_id") == o.optLong("id") && p.optLong("owner_id") == o.optLong("owner_id"))
                            r.s.remove("photo", p);
                return 1;
            }
        };
    }

    /** Sets field of the object named by idParam to value (pin, close, fix...). */
    static H set(final String kind, final String idParam, final String field, final Object value) {
        return new H() {
            public Object run(Req r) throws Exception {
                mine(r, get(r, kind, r.owner(), r.need(idParam))).put(field, value);
                return 1;
            }
        };
    }

    /** A record kept in the store (reports, events, devices); answers 1. */
    static H keep(final String kind) {
        return new H() {
            public Object run(Req r) throws Exception {
                JSONObject o = new JSONObject(r.p).put("method", r.method).put("_uid", r.uid);
                o.remove("access_token");
                r.s.add(kind, o);
                return 1;
            }
        };
    }

    /** The comment family of one kind: get, create, edit, delete, report. */
    static void comments(String section, final String type, final String itemParam, final String createKey) {
        M.put(section + ".getComments", new H() {
            public Object run(Req r) throws Exception {
                List<JSONObject> l = new ArrayList<JSONObject>();
                long item = r.need(itemParam);
                for (JSONObject c : r.s.list("comment"))
                    if (type.equals(c.optString("_type")) && c.optLong("_item") == item && c.optLong("owner_id") == r.owner()
                            && (!r.has("comment_id") || c.optLong("reply_to_comment") == r.lng("comment_id", 0)))
                        l.add(c);
                if (!"desc".equals(r.str("sort", "asc")))
                    Collections.reverse(l = newest(l));
                else
                    l = newest(l);
                JSONObject o = page(r, "comment", l, true);
                o.put("current_level_count", l.size());
                return o;
            }
        });
        M.put(section + ".createComment", new H() {
            public Object run(Req r) throws Exception {
                long item = r.need(itemParam);
                JSONObject parent = get(r, type, r.owner(), item);
                if (parent.optInt("_closed") == 1)
                    throw new Req.ApiError(15, "Access denied");
                JSONObject c = fill(r, new JSONObject(), "reply_to_comment", "reply_to_comment");
                c.put("owner_id", r.owner()).put("from_id", r.flag("from_group") ? r.owner() : r.uid).put("_type", type).put("_item", item)
                        .put(type.equals("post") ? "post_id" : type + "_id", item);
                if (r.has("reply_to_comment")) {
                    JSONObject to = r.s.find("comment", null, r.lng("reply_to_comment", 0));
                    c.put("reply_to_comment", r.lng("reply_to_comment", 0));
                    if (to != null)
                        c.put("reply_to_user", to.optLong("from_id"));
                }
                r.s.add("comment", c);
                JSONArray stack = new JSONArray();
                if (c.has("reply_to_comment"))
                    stack.put(c.optLong("reply_to_comment"));
                return createKey == null ? (Object) c.optLong("id") : new JSONObject().put(createKey, c.optLong("id")).put("parents_stack", stack);
            }
        });
        M.put(section + ".editComment", edit("comment", "comment_id", 1));
        M.put(section + ".deleteComment", delete("comment", "comment_id"));
        M.put(section + ".reportComment", keep("report"));
    }

    /** The users who liked (filter likes) or shared (filter copies) an object. */
    static List<Long> likers(Req r, JSONObject o, String type, boolean copies) {
        if (!copies)
            return Store.longs(o, "_likes");
        List<Long> l = new ArrayList<Long>();
        for (JSONObject p : r.s.list("post"))
            if (o.optString("id").equals(p.optString("_copy_id")) && o.optString("owner_id").equals(p.optString("_copy_owner")))
                l.add(p.optLong("owner_id"));
        return l;
    }

    static String likeKind(String type) {
        if (type.contains("comment"))
            return "comment";
        return type.equals("post") ? "post" : type;
    }

    static JSONObject upload(Req r, String what, long owner, String extra) throws Exception {
        return new JSONObject().put("upload_url", "https://" + StandIn.UPLOAD_HOST + "/upload/" + what + "?user=" + r.uid + "&owner=" + owner + extra)
                .put("user_id", r.uid).put("album_id", r.lng("album_id", what.equals("wall") ? -7 : 0));
    }

    static long albumId(String a) {
        if ("profile".equals(a))
            return -6;
        if ("wall".equals(a))
            return -7;
        if ("saved".equals(a))
            return -15;
        try {
            return Long.parseLong(a);
        } catch (Exception e) {
            return 0;
        }
    }

    /** A message from the user (or group) to peer; tells every member's long poll. */
    static JSONObject message(Req r, long from, long peer, String text, JSONObject action) throws Exception {
        JSONObject m = new JSONObject().put("from_id", from).put("_to", peer).put("text", text == null ? "" : text);
        if (action != null)
            m.put("action", action);
        r.s.add("message", m);
        r.s.markRead(from, Store.peerOf(m, from), m.optLong("id"));
        r.s.announce(4, m);
        return m;
    }

    static JSONObject chat(Req r, long chat_id) throws Req.ApiError {
        JSONObject c = r.s.find("chat", null, chat_id);
        if (c == null || !Store.has(c, "_members", r.uid))
            throw new Req.ApiError(917, "You don't have access to this chat");
        return c;
    }

    static JSONObject act(String type, Object member, String text) throws Exception {
        JSONObject a = new JSONObject().put("type", type);
        if (member != null)
            a.put("member_id", member);
        if (text != null)
            a.put("text", text);
        return a;
    }

    /** The posts of a feed as newsfeed items. */
    static JSONObject feed(Req r, List<JSONObject> posts) throws Exception {
        int offset = (int) r.lng("start_from", 0), count = r.num("count", 50);
        JSONArray items = new JSONArray();
        for (int i = offset; i < posts.size() && i < offset + count; ++i) {
            JSONObject o = r.s.out("post", posts.get(i), r.uid);
            o.put("type", "post").put("source_id", o.optLong("owner_id")).put("post_id", o.optLong("id"));
            items.put(o);
        }
        JSONObject f = new JSONObject().put("items", items).put("count", posts.size());
        if (offset + count < posts.size())
            f.put("next_from", String.valueOf(offset + count));
        r.s.extend(f, r.uid);
        return f;
    }

    static List<Long> subscriptions(Req r, long uid) {
        List<Long> l = new ArrayList<Long>(Store.longs(r.s.user(uid), "_friends"));
        l.add(uid);
        for (JSONObject g : r.s.list("group"))
            if (Store.has(g, "_members", uid))
                l.add(-g.optLong("id"));
        return l;
    }

    /** Runs the calls of an execute code: "return EXPR;" with API.section.method({...}), [..], .key and [n]. */
    static Object execute(Req r, JSONTokener t) throws Exception {
        // Unlike VK's execute, which runs VKScript with variables, conditions and loops, this
        // reads only one expression. That expression is an array, an API call (a word starting
        // with A whose name after its first three characters is the method), or a plain JSON
        // value, followed by any .key or [n] steps. Each call gets a copy of the request's
        // parameters without code, under the same user.
        skip(t);
        char c = t.next();
        Object v;
        if (c == '[') {
            JSONArray a = new JSONArray();
            while (true) {
                skip(t);
                if (t.next() == ']')
                    break;
                t.back();
                a.put(execute(r, t));
                skip(t);
                if (t.next() != ',')
                    t.back();
            }
            v = a;
        } else if (c == 'A') {
            StringBuilder name = new StringBuilder();
            for (char x = t.next(); x != '('; x = t.next())
                name.append(x);
            JSONObject args = (JSONObject) t.nextValue();
            t.next();
            Map<String, String> p = new HashMap<String, String>(r.p);
            p.remove("code");
            for (Iterator<String> it = args.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, String.valueOf(args.get(k)));
            }
            Req sub = new Req(r.s, name.substring(3), p);
            sub.uid = r.uid;
            v = call(sub);
        } else {
            t.back();
            v = t.nextValue();
        }
        while (true) {
            char x = t.next();
            if (x == '.') {
                StringBuilder k = new StringBuilder();
                for (x = t.next(); Character.isLetterOrDigit(x) || x == '_'; x = t.next())
                    k.append(x);
                t.back();
                v = v instanceof JSONObject ? ((JSONObject) v).opt(k.toString()) : null;
            } else if (x == '[') {
                int i = Integer.parseInt(String.valueOf(t.nextValue()));
                t.next();
                v = v instanceof JSONArray ? ((JSONArray) v).opt(i) : null;
            } else {
                t.back();
                return v;
            }
        }
    }

    static void skip(JSONTokener t) throws Exception {
        char c;
        do
            c = t.next();
        while (c == ' ' || c == '\n' || c == '\t');
        t.back();
    }

    static {
        Handlers.register();
    }
}
