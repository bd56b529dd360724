package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the social network's data: the in-memory store behind the stand-in server, seeded
 * from stubs/standin/seed.json. Objects are kept per kind ("user", "group", "post", "photo", ...)
 * in the JSON form the VK API gives them; keys starting with "_" are the store's own (logins,
 * friends, members, likes, parents) and never leave it. Also keeps the sign-in tokens, the
 * uploaded and generated media bytes and the long-poll events.
 */
final class Store {
    static final long CHAT_PEER = 2000000000L;

    final Map<String, List<JSONObject>> kinds = new HashMap<String, List<JSONObject>>();
    final JSONObject config;
    final Map<String, Long> tokens = new HashMap<String, Long>();
    final Map<String, byte[]> media = new HashMap<String, byte[]>();
    final Map<String, String> mediaNames = new HashMap<String, String>();
    /** Long-poll events: {ts, user id, event array}. */
    final List<Object[]> events = new ArrayList<Object[]>();
    long ts = 1;

    Store(JSONObject seed) throws JSONException {
        config = seed.optJSONObject("config") != null ? seed.getJSONObject("config") : new JSONObject();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String kind = it.next();
            JSONArray a = seed.optJSONArray(kind);
            if (a != null)
                for (int i = 0; i < a.length(); ++i)
                    list(kind).add(new JSONObject(a.getJSONObject(i).toString().replace("\"media:", "\"https://" + StandIn.MEDIA_HOST + "/m/")));
        }
    }

    static long now() {
        // Not System.currentTimeMillis: Robolectric's sandbox replaces it with its own clock.
        return java.time.Instant.now().getEpochSecond();
    }

    String base(String host) {
        return "https://" + host;
    }

    List<JSONObject> list(String kind) {
        List<JSONObject> l = kinds.get(kind);
        if (l == null)
            kinds.put(kind, l = new ArrayList<JSONObject>());
        return l;
    }

    /** The object of the kind with this id (and owner, when owner is not null). */
    JSONObject find(String kind, Long owner, long id) {
        for (JSONObject o : list(kind))
            if (o.optLong("id") == id && (owner == null || !o.has("owner_id") || o.optLong("owner_id") == owner))
                return o;
        return null;
    }

    JSONObject user(long id) {
        return id > 0 ? find("user", null, id) : null;
    }

    JSONObject group(long id) {
        return find("group", null, Math.abs(id));
    }

    /** Adds the object with the next free id of its kind and the current date. */
    JSONObject add(String kind, JSONObject o) throws JSONException {
        long max = 0;
        for (JSONObject x : list(kind))
            max = Math.max(max, x.optLong("id"));
        o.put("id", max + 1);
        if (!o.has("date"))
            o.put("date", now());
        list(kind).add(o);
        return o;
    }

    boolean remove(String kind, JSONObject o) {
        return list(kind).remove(o);
    }

    // ---- sets kept as JSON arrays under "_" keys

    static boolean has(JSONObject o, String key, Object v) {
        JSONArray a = o.optJSONArray(key);
        if (a != null)
            for (int i = 0; i < a.length(); ++i)
                if (String.valueOf(a.opt(i)).equals(String.valueOf(v)))
                    return true;
        return false;
    }

    static boolean put(JSONObject o, String key, Object v) throws JSONException {
        if (has(o, key, v))
            return false;
        if (o.optJSONArray(key) == null)
            o.put(key, new JSONArray());
        o.getJSONArray(key).put(v);
        return true;
    }

    static boolean drop(JSONObject o, String key, Object v) {
        JSONArray a = o.optJSONArray(key);
        if (a != null)
            for (int i = 0; i < a.length(); ++i)
                if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) {
                    a.remove(i);
                    return true;
                }
        return false;
    }

    static List<Long> longs(JSONObject o, String key) {
        List<Long> l = new ArrayList<Long>();
        JSONArray a = o == null ? null : o.optJSONArray(key);
        if (a != null)
            for (int i = 0; i < a.length(); ++i)
                l.add(a.optLong(i));
        return l;
    }

    boolean friends(long a, long b) {
        JSONObject u = user(a);
        return u != null && has(u, "_friends", b);
    }

    // ---- rendering

    /**
     * The object as the API gives it to viewer: a copy without the store's own keys, with the
     * counters worked out from the store (likes, comments, members, sizes) and media on the host.
     */
    JSONObject out(String kind, JSONObject o, long viewer) throws JSONException {
        JSONObject r = new JSONObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_"))
                r.put(k, o.get(k));
        }
        // The can_like and can_publish values are fixed at 1 here for every viewer. The VK API
        // works them out for each viewer and object, for example giving 0 where liking is not
        // allowed.
        if (o.has("_likes") || kind.equals("post") || kind.equals("photo") || kind.equals("video") || kind.equals("comment"))
            r.put("likes", new JSONObject().put("count", longs(o, "_likes").size())
                    .put("user_likes", has(o, "_likes", viewer) ? 1 : 0).put("can_like", 1).put("can_publish", 1));
        String ctype = commentType(kind);
        if (ctype != null) {
            int n = 0;
            for (JSONObject c : list("comment"))
                if (ctype.equals(c.optString("_type")) && c.optLong("_item") == o.optLong("id") && c.optLong("owner_id") == o.optLong("owner_id"))
                    n++;
            if (kind.equals("topic") || kind.equals("note"))
                r.put("comments", n);
            else
                r.put("comments", new JSONObject().put("count", n).put("can_post", o.optInt("_closed") == 1 ? 0 : 1));
            if (kind.equals("market"))
                r.put("can_comment", o.optInt("_closed") == 1 ? 0 : 1);
            if (kind.equals("post")) {
                int reposts = 0;
                for (JSONObject p : list("post"))
                    if (o.optString("id").equals(p.optString("_copy_id")) && o.optString("owner_id").equals(p.optString("_copy_owner")))
                        reposts++;
                // In this stub, user_reposted is always 0, even when one of the viewer's own posts
                // copies this one. The VK API gives 1 when the current user has reposted the post.
                r.put("reposts", new JSONObject().put("count", reposts).put("user_reposted", 0));
                r.put("post_type", r.optString("post_type", "post"));
                if (o.has("_copy_id")) {
                    JSONObject src = find("post", o.optLong("_copy_owner"), o.optLong("_copy_id"));
                    if (src != null)
                        r.put("copy_history", new JSONArray().put(out("post", src, viewer)));
                }
                if (o.has("lat"))
                    r.put("geo", new JSONObject().put("type", "point").put("coordinates", o.optString("lat") + " " + o.optString("long")));
            }
        }
        if (kind.equals("group")) {
            r.put("members_count", longs(o, "_members").size());
            r.put("is_member", has(o, "_members", viewer) ? 1 : 0);
            boolean admin = has(o, "_admins", viewer);
            r.put("is_admin", admin ? 1 : 0);
            r.put("is_favorite", user(viewer) != null && has(user(viewer), "_fave_pages", -o.optLong("id")) ? 1 : 0);
            // Every admin gets admin_level 3 here. The VK API gives 1, 2 or 3 according to the
            // admin's role (moderator, editor or administrator).
            if (admin)
                r.put("admin_level", 3);
        }
        if (kind.equals("app")) {
            r.put("members_count", longs(o, "_users").size());
            JSONArray fr = new JSONArray();
            for (Long u : longs(o, "_users"))
                if (friends(viewer, u))
                    fr.put(u);
            r.put("friends", fr);
        }
        if (kind.equals("user")) {
            if (viewer != o.optLong("id"))
                r.put("friend_status", friends(viewer, o.optLong("id")) ? 3 : has(o, "_requests", viewer) ? 1 : 0);
            r.put("is_friend", friends(viewer, o.optLong("id")) ? 1 : 0);
            r.put("blacklisted_by_me", user(viewer) != null && has(user(viewer), "_banned", o.optLong("id")) ? 1 : 0);
            r.put("is_favorite", user(viewer) != null && has(user(viewer), "_fave_pages", o.optLong("id")) ? 1 : 0);
        }
        if (kind.equals("photo_album") || kind.equals("video_album") || kind.equals("playlist") || kind.equals("market_album")) {
            String items = kind.equals("photo_album") ? "photo" : kind.equals("video_album") ? "video" : kind.equals("playlist") ? "audio" : "market";
            int n = 0;
            for (JSONObject x : list(items))
                if (x.optLong("album_id") == o.optLong("id") && x.optLong("owner_id") == o.optLong("owner_id") || has(x, "_albums", o.optString("id")))
                    n++;
            r.put(kind.equals("photo_album") ? "size" : "count", n);
        }
        if (kind.equals("poll")) {
            JSONObject votes = o.optJSONObject("_votes");
            JSONArray answers = new JSONArray();
            JSONArray mine = new JSONArray();
            int total = 0;
            JSONArray a = o.optJSONArray("answers");
            for (int i = 0; a != null && i < a.length(); ++i) {
                JSONObject ans = new JSONObject(a.getJSONObject(i).toString());
                List<Long> voters = votes == null ? new ArrayList<Long>() : longs(votes, ans.optString("id"));
                ans.put("votes", voters.size());
                total += voters.size();
                if (voters.contains(viewer))
                    mine.put(ans.optLong("id"));
                answers.put(ans);
            }
            for (int i = 0; i < answers.length(); ++i)
                answers.getJSONObject(i).put("rate", total == 0 ? 0 : answers.getJSONObject(i).getInt("votes") * 100.0 / total);
            r.put("answers", answers).put("votes", total).put("answer_ids", mine);
            r.put("can_vote", mine.length() == 0 ? 1 : 0);
        }
        if (kind.equals("photo") && o.has("_url")) {
            String url = o.optString("_url");
            int w = o.optInt("_w", 604), h = o.optInt("_h", 604);
            JSONArray sizes = new JSONArray();
            // All five size types share the same url, width and height. The VK API gives each type
            // its own scaled copy with its own dimensions.
            for (String t : new String[]{"s", "m", "x", "y", "z"})
                sizes.put(new JSONObject().put("type", t).put("url", url).put("width", w).put("height", h));
            r.put("sizes", sizes).put("photo_75", url).put("photo_130", url).put("photo_604", url).put("photo_807", url).put("width", w).put("height", h);
        }
        if (kind.equals("photo"))
            r.put("tags", new JSONObject().put("count", o.optJSONArray("_tags") == null ? 0 : o.optJSONArray("_tags").length()));
        if (kind.equals("topic") && o.has("_closed"))
            r.put("is_closed", o.optInt("_closed"));
        return r;
    }

    static String commentType(String kind) {
        if (kind.equals("post") || kind.equals("photo") || kind.equals("video") || kind.equals("note") || kind.equals("topic") || kind.equals("market"))
            return kind;
        return null;
    }

    JSONArray outAll(String kind, Collection<JSONObject> l, long viewer) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : l)
            a.put(out(kind, o, viewer));
        return a;
    }

    /** Adds "profiles" and "groups" for every user and group that the answer names. */
    void extend(JSONObject response, long viewer) throws JSONException {
        Set<Long> ids = new LinkedHashSet<Long>();
        ids.add(viewer);
        refs(response, ids);
        JSONArray profiles = new JSONArray(), groups = new JSONArray();
        for (Long id : ids) {
            JSONObject o = id > 0 ? user(id) : id < 0 && id > -CHAT_PEER ? group(id) : null;
            if (o != null)
                (id > 0 ? profiles : groups).put(out(id > 0 ? "user" : "group", o, viewer));
        }
        response.put("profiles", profiles).put("groups", groups);
    }

    private static final String[] REF_KEYS = {"from_id", "owner_id", "user_id", "source_id", "signer_id", "created_by", "updated_by", "admin_id", "peer_id", "to_id", "reply_to_user", "member_id"};

    static void refs(Object o, Set<Long> ids) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (String k : REF_KEYS)
                if (j.opt(k) instanceof Number)
                    ids.add(j.optLong(k));
            for (Iterator<String> it = j.keys(); it.hasNext(); )
                refs(j.opt(it.next()), ids);
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); ++i)
                refs(a.opt(i), ids);
        }
    }

    // ---- long poll

    void event(long uid, JSONArray ev) {
        synchronized (events) {
            events.add(new Object[]{++ts, uid, ev});
            events.notifyAll();
        }
    }

    long ts() {
        synchronized (events) {
            return ts;
        }
    }

    /** The events for uid after since, waiting up to wait seconds for one. */
    JSONArray updates(long uid, long since, int wait) throws InterruptedException {
        long until = java.time.Instant.now().toEpochMilli() + wait * 1000L;
        synchronized (events) {
            while (true) {
                JSONArray a = new JSONArray();
                for (Object[] e : events)
                    if ((Long) e[0] > since && (Long) e[1] == uid)
                        a.put(e[2]);
                long left = until - java.time.Instant.now().toEpochMilli();
                if (a.length() > 0 || left <= 0)
                    return a;
                events.wait(left);
            }
        }
    }

    // ---- messages: one object per message, seen from each side

    /** The users who see a message to peer (a user, a group or a chat). */
    List<Long> members(long from, long peer) {
        List<Long> l = new ArrayList<Long>();
        if (peer > CHAT_PEER) {
            l.addAll(longs(find("chat", null, peer - CHAT_PEER), "_members"));
        } else {
            l.add(from);
            if (peer != from)
                l.add(peer);
        }
        return l;
    }

    /** The peer of message m as viewer sees it. */
    static long peerOf(JSONObject m, long viewer) {
        long to = m.optLong("_to");
        if (to > CHAT_PEER)
            return to;
        return m.optLong("from_id") == viewer ? to : m.optLong("from_id");
    }

    boolean sees(JSONObject m, long viewer) {
        return !has(m, "_deleted", viewer) && members(m.optLong("from_id"), m.optLong("_to")).contains(viewer);
    }

    JSONObject outMessage(JSONObject m, long viewer) throws JSONException {
        JSONObject r = out("message", m, viewer);
        r.put("peer_id", peerOf(m, viewer));
        r.put("out", m.optLong("from_id") == viewer ? 1 : 0);
        r.put("important", has(m, "_important", viewer));
        // The store's global message id is reused as conversation_message_id. The VK API numbers
        // messages separately within each conversation.
        r.put("conversation_message_id", m.optLong("id"));
        if (!r.has("attachments"))
            r.put("attachments", new JSONArray());
        if (!r.has("fwd_messages"))
            r.put("fwd_messages", new JSONArray());
        r.remove("likes");
        return r;
    }

    List<JSONObject> history(long viewer, long peer) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject m : list("message"))
            if (sees(m, viewer) && peerOf(m, viewer) == peer)
                l.add(m);
        return l;
    }

    /** The key of the read marks of a conversation: "read_<peer seen from viewer>". */
    long readUpTo(long uid, long peer) {
        JSONObject u = user(uid);
        JSONObject marks = u == null ? null : u.optJSONObject("_read");
        return marks == null ? 0 : marks.optLong(String.valueOf(peer));
    }

    void markRead(long uid, long peer, long upTo) throws JSONException {
        JSONObject u = user(uid);
        if (u == null)
            return;
        if (u.optJSONObject("_read") == null)
            u.put("_read", new JSONObject());
        if (u.getJSONObject("_read").optLong(String.valueOf(peer)) < upTo)
            u.getJSONObject("_read").put(String.valueOf(peer), upTo);
    }

    /** The conversation object of viewer with peer (5.131 form). */
    JSONObject conversation(long viewer, long peer) throws JSONException {
        long in_read = readUpTo(viewer, peer);
        long out_read = 0;
        if (peer > CHAT_PEER) {
            out_read = Long.MAX_VALUE;
            for (long m : members(viewer, peer))
                if (m != viewer)
                    out_read = Math.min(out_read, readUpTo(m, peer));
            if (out_read == Long.MAX_VALUE)
                out_read = 0;
        } else if (peer > 0) {
            out_read = readUpTo(peer, viewer);
        }
        int unread = 0;
        long last = 0;
        for (JSONObject m : history(viewer, peer)) {
            last = Math.max(last, m.optLong("id"));
            if (m.optLong("from_id") != viewer && m.optLong("id") > in_read)
                unread++;
        }
        JSONObject c = new JSONObject();
        c.put("peer", new JSONObject().put("id", peer).put("type", peer > CHAT_PEER ? "chat" : peer < 0 ? "group" : "user")
                .put("local_id", peer > CHAT_PEER ? peer - CHAT_PEER : Math.abs(peer)));
        c.put("in_read", in_read).put("out_read", out_read).put("last_message_id", last);
        if (unread > 0)
            c.put("unread_count", unread);
        // Writing is always allowed in this stub. The VK API sets allowed to false, with a reason,
        // when privacy settings or a ban forbid writing to the peer.
        c.put("can_write", new JSONObject().put("allowed", true));
        if (peer > CHAT_PEER) {
            JSONObject chat = find("chat", null, peer - CHAT_PEER);
            if (chat != null) {
                JSONObject s = new JSONObject();
                s.put("title", chat.optString("title")).put("owner_id", chat.optLong("admin_id"));
                JSONArray active = new JSONArray();
                for (Long id : longs(chat, "_members"))
                    active.put(id);
                // The state is fixed at "in" for any viewer. The VK API reports "kicked" or "left"
                // for a user who is no longer in the chat.
                s.put("active_ids", active).put("members_count", active.length()).put("state", "in");
                if (chat.has("photo_100"))
                    s.put("photo", new JSONObject().put("photo_50", chat.optString("photo_50", chat.optString("photo_100")))
                            .put("photo_100", chat.optString("photo_100")).put("photo_200", chat.optString("photo_200", chat.optString("photo_100"))));
                if (chat.has("_pinned")) {
                    JSONObject pm = find("message", null, chat.optLong("_pinned"));
                    if (pm != null)
                        s.put("pinned_message", outMessage(pm, viewer));
                }
                c.put("chat_settings", s);
            }
        }
        return c;
    }

    /** The long-poll event of a new or edited message, for uid (version 3, mode 2). */
    JSONArray lpMessage(int code, JSONObject m, long uid) throws JSONException {
        long peer = peerOf(m, uid);
        int flags = m.optLong("from_id") == uid ? 2 : 0;
        if (m.optLong("id") > (flags == 2 ? 0 : readUpTo(uid, peer)))
            flags |= 1;
        JSONObject extra = new JSONObject();
        if (peer > CHAT_PEER) {
            extra.put("from", String.valueOf(m.optLong("from_id")));
            JSONObject chat = find("chat", null, peer - CHAT_PEER);
            extra.put("title", chat == null ? "" : chat.optString("title"));
        } else
            extra.put("title", " ... ");
        JSONObject action = m.optJSONObject("action");
        if (action != null) {
            extra.put("source_act", action.optString("type"));
            if (action.has("member_id"))
                extra.put("source_mid", String.valueOf(action.optLong("member_id")));
            if (action.has("text"))
                extra.put("source_text", action.optString("text"));
        }
        JSONObject att = new JSONObject();
        JSONArray a = m.optJSONArray("attachments");
        for (int i = 0; a != null && i < a.length(); ++i) {
            JSONObject x = a.getJSONObject(i);
            String type = x.optString("type");
            JSONObject o = x.optJSONObject(type);
            att.put("attach" + (i + 1) + "_type", type);
            if (o != null)
                att.put("attach" + (i + 1), o.optLong("owner_id") + "_" + o.optLong("id"));
        }
        return new JSONArray().put(code).put(m.optLong("id")).put(flags).put(peer).put(m.optLong("date"))
                .put(m.optString("text")).put(extra).put(att);
    }

    /** Tells every member of the message's conversation about it. */
    void announce(int code, JSONObject m) throws JSONException {
        for (long uid : members(m.optLong("from_id"), m.optLong("_to")))
            if (!has(m, "_deleted", uid))
                event(uid, lpMessage(code, m, uid));
    }
}
