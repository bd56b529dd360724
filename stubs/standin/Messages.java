/*
 * Registers a handler for each messages method in the shared table M; read methods gather the
 * records the caller can see and pass them to list for paging, and writes change stored records
 * and send long poll events to the affected members.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.Methods.M;
import static standin.Methods.message;
import static standin.Methods.newest;
import static standin.Methods.page;

/**
 * Part of the stand-in VK API server: the messages.* methods. A message is kept once and seen by
 * every member of its conversation; writes tell the members' long polls.
 */
final class Messages {
    /** The dialogs of the user: {conversation, last_message}, newest first. */
    static List<JSONObject> conversations(Req r) throws Exception {
        Map<Long, JSONObject> last = new LinkedHashMap<Long, JSONObject>();
        for (JSONObject m : newest(r.s.list("message")))
            if (r.s.sees(m, r.uid) && !last.containsKey(Store.peerOf(m, r.uid)))
                last.put(Store.peerOf(m, r.uid), m);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (Map.Entry<Long, JSONObject> e : last.entrySet())
            l.add(new JSONObject().put("conversation", r.s.conversation(r.uid, e.getKey())).put("last_message", r.s.outMessage(e.getValue(), r.uid)));
        return l;
    }

    static JSONObject mine(Req r, long id) throws Exception {
        JSONObject m = r.s.find("message", null, id);
        if (m == null || !r.s.sees(m, r.uid))
            throw Req.invalid("message_id");
        return m;
    }

    static JSONObject list(Req r, List<JSONObject> l) throws Exception {
        JSONObject o = page(r, "message", l, true);
        JSONArray convs = new JSONArray();
        List<Long> peers = new ArrayList<Long>();
        for (JSONObject m : l)
            if (!peers.contains(Store.peerOf(m, r.uid))) {
                peers.add(Store.peerOf(m, r.uid));
                convs.put(r.s.conversation(r.uid, Store.peerOf(m, r.uid)));
            }
        return o.put("conversations", convs);
    }

    static long peer(Req r) throws Exception {
        if (r.has("peer_id"))
            return r.need("peer_id");
        if (r.has("chat_id"))
            return Store.CHAT_PEER + r.need("chat_id");
        if (r.has("user_id"))
            return r.need("user_id");
        for (JSONObject u : r.s.list("user"))
            if (u.optString("screen_name").equals(r.p.get("domain")))
                return u.optLong("id");
        throw Req.invalid("peer_id");
    }

    static void register() {
        M.put("messages.getConversations", r -> {
            List<JSONObject> all = conversations(r), l = new ArrayList<JSONObject>();
            int unread = 0;
            for (JSONObject c : all) {
                boolean u = c.getJSONObject("conversation").optInt("unread_count") > 0;
                if (u)
                    unread++;
                if (u || !"unread".equals(r.p.get("filter")))
                    l.add(c);
            }
            JSONArray items = new JSONArray();
            for (int i = r.num("offset", 0); i < l.size() && i < r.num("offset", 0) + r.num("count", 20); ++i)
                items.put(l.get(i));
            JSONObject o = new JSONObject().put("count", l.size()).put("items", items).put("unread_count", unread);
            if (r.flag("extended"))
                r.s.extend(o, r.uid);
            return o;
        });
        M.put("messages.getHistory", r -> {
            List<JSONObject> l = newest(r.s.history(r.uid, peer(r)));
            if (r.flag("rev"))
                java.util.Collections.reverse(l);
            return list(r, l);
        });
        M.put("messages.get", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject m : r.s.list("message"))
                if (r.s.sees(m, r.uid) && (m.optLong("from_id") == r.uid) == r.flag("out")
                        && (r.lng("time_offset", 0) == 0 || m.optLong("date") > Store.now() - r.lng("time_offset", 0))
                        && ((r.num("filters", 0) & 8) == 0 || Store.has(m, "_important", r.uid)))
                    l.add(m);
            return list(r, newest(l));
        });
        M.put("messages.getById", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (Long id : r.ids("message_ids")) {
                JSONObject m = r.s.find("message", null, id);
                if (m != null && r.s.sees(m, r.uid))
                    l.add(m);
            }
            return list(r, l);
        });
        M.put("messages.search", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject m : Methods.search(r.s.list("message"), r.str("q", "")))
                if (r.s.sees(m, r.uid) && (!r.has("peer_id") || Store.peerOf(m, r.uid) == r.lng("peer_id", 0)))
                    l.add(m);
            return list(r, newest(l));
        });
        M.put("messages.searchDialogs", r -> {
            JSONArray a = new JSONArray();
            String q = r.str("q", "").toLowerCase();
            for (JSONObject u : r.s.list("user"))
                if (r.s.friends(r.uid, u.optLong("id")) && (u.optString("first_name") + " " + u.optString("last_name")).toLowerCase().contains(q))
                    a.put(r.s.out("user", u, r.uid).put("type", "profile"));
            for (JSONObject c : r.s.list("chat"))
                if (Store.has(c, "_members", r.uid) && c.optString("title").toLowerCase().contains(q))
                    a.put(new JSONObject().put("type", "chat").put("id", c.optLong("id")).put("title", c.optString("title"))
                            .put("peer_id", Store.CHAT_PEER + c.optLong("id")).put("users", new JSONArray(Store.longs(c, "_members"))));
            return a;
        });
        // The random_id parameter is never read, so each repeated call with the same random_id
        // stores a new message, whereas VK uses random_id to drop duplicate sends.
        M.put("messages.send", r -> {
            long peer = peer(r);
            if (peer > Store.CHAT_PEER)
                Methods.chat(r, peer - Store.CHAT_PEER);
            else if (peer > 0 && r.s.user(peer) == null || peer < 0 && r.s.group(peer) == null)
                throw Req.invalid("peer_id");
            else if (peer > 0 && Store.has(r.s.user(peer), "_banned", r.uid))
                throw new Req.ApiError(900, "Can't send messages for users from blacklist");
            long from = r.has("group_id") ? -r.lng("group_id", 0) : r.uid;
            JSONObject m = new JSONObject().put("from_id", from).put("_to", peer).put("text", r.str("message", ""));
            JSONArray att = Methods.attachments(r, r.str("attachment", ""));
            if (r.has("sticker_id")) {
                String base = "https://vk.com/images/stickers/" + r.lng("sticker_id", 0) + "/";
                att.put(new JSONObject().put("type", "sticker").put("sticker", new JSONObject().put("sticker_id", r.lng("sticker_id", 0))
                        .put("photo_64", base + "64b.png").put("photo_128", base + "128b.png").put("photo_256", base + "256b.png")
                        .put("images", new JSONArray().put(new JSONObject().put("url", base + "128b.png").put("width", 128).put("height", 128)))));
            }
            m.put("attachments", att);
            JSONArray fwd = new JSONArray();
            for (Long id : r.ids("forward_messages"))
                fwd.put(r.s.outMessage(mine(r, id), r.uid).put("peer_id", 0));
            m.put("fwd_messages", fwd);
            if (r.has("lat"))
                m.put("geo", new JSONObject().put("type", "point").put("coordinates",
                        new JSONObject().put("latitude", r.str("lat", "0")).put("longitude", r.str("long", "0"))));
            r.s.add("message", m);
            r.s.markRead(from, Store.peerOf(m, from), m.optLong("id"));
            r.s.announce(4, m);
            return m.optLong("id");
        });
        M.put("messages.edit", r -> {
            JSONObject m = mine(r, r.need("message_id"));
            if (m.optLong("from_id") != r.uid)
                throw new Req.ApiError(909, "Can't edit this message, because it's too old");
            m.put("text", r.str("message", "")).put("update_time", Store.now());
            if (r.has("attachment"))
                m.put("attachments", Methods.attachments(r, r.str("attachment", "")));
            r.s.announce(5, m);
            return 1;
        });
        M.put("messages.delete", r -> {
            JSONObject o = new JSONObject();
            for (Long id : r.ids("message_ids")) {
                JSONObject m = mine(r, id);
                List<Long> who = r.flag("delete_for_all") && m.optLong("from_id") == r.uid ? r.s.members(m.optLong("from_id"), m.optLong("_to")) : java.util.Collections.singletonList(r.uid);
                for (Long u : who) {
                    Store.put(m, "_deleted", u);
                    r.s.event(u, new JSONArray().put(2).put(id).put(128).put(Store.peerOf(m, u)));
                }
                o.put(String.valueOf(id), 1);
            }
            return o;
        });
        M.put("messages.deleteConversation", r -> {
            long peer = peer(r), last = 0;
            for (JSONObject m : r.s.history(r.uid, peer)) {
                Store.put(m, "_deleted", r.uid);
                last = Math.max(last, m.optLong("id"));
            }
            return new JSONObject().put("last_deleted_id", last);
        });
        M.put("messages.markAsRead", r -> {
            long peer = r.has("peer_id") ? r.need("peer_id") : 0, upTo = 0;
            for (Long id : r.ids("message_ids")) {
                JSONObject m = mine(r, id);
                peer = Store.peerOf(m, r.uid);
                upTo = Math.max(upTo, id);
            }
            if (upTo == 0)
                for (JSONObject m : r.s.history(r.uid, peer))
                    upTo = Math.max(upTo, m.optLong("id"));
            r.s.markRead(r.uid, peer, upTo);
            r.s.event(r.uid, new JSONArray().put(6).put(peer).put(upTo));
            for (Long u : r.s.members(r.uid, peer))
                if (u != r.uid)
                    r.s.event(u, new JSONArray().put(7).put(peer > Store.CHAT_PEER ? peer : r.uid).put(upTo));
            return 1;
        });
        M.put("messages.markAsImportant", r -> {
            JSONArray a = new JSONArray();
            for (Long id : r.ids("message_ids")) {
                JSONObject m = mine(r, id);
                if (r.flag("important"))
                    Store.put(m, "_important", r.uid);
                else
                    Store.drop(m, "_important", r.uid);
                a.put(id);
            }
            return a;
        });
        // The type parameter is ignored here, and the handler always sends a typing event (61 for
        // a dialog, 62 for a chat), whereas VK reads type to choose the kind of activity shown.
        M.put("messages.setActivity", r -> {
            long peer = peer(r);
            for (Long u : r.s.members(r.uid, peer))
                if (u != r.uid)
                    r.s.event(u, peer > Store.CHAT_PEER ? new JSONArray().put(62).put(r.uid).put(peer - Store.CHAT_PEER) : new JSONArray().put(61).put(r.uid).put(1));
            return 1;
        });
        // The long poll key returned is just the caller's access token, whereas VK issues a
        // separate session key for the long poll server.
        M.put("messages.getLongPollServer", r -> new JSONObject().put("key", r.p.get("access_token"))
                .put("server", StandIn.LP_HOST + "/im").put("ts", r.s.ts()).put("pts", r.s.ts()));
        M.put("messages.getConversationsById", r -> {
            JSONArray a = new JSONArray();
            for (Long p : r.ids("peer_ids"))
                a.put(r.s.conversation(r.uid, p));
            return new JSONObject().put("count", a.length()).put("items", a);
        });
        M.put("messages.getChat", r -> {
            JSONObject c = Methods.chat(r, r.need("chat_id"));
            JSONObject o = r.s.out("chat", c, r.uid).put("type", "chat").put("admin_id", c.optLong("admin_id"));
            JSONArray users = new JSONArray();
            for (Long u : Store.longs(c, "_members"))
                users.put(r.has("fields") && r.s.user(u) != null ? r.s.out("user", r.s.user(u), r.uid) : (Object) u);
            return o.put("users", users).put("members_count", users.length());
        });
        M.put("messages.getConversationMembers", r -> {
            JSONObject c = Methods.chat(r, r.need("peer_id") - Store.CHAT_PEER);
            JSONArray items = new JSONArray(), profiles = new JSONArray();
            for (Long u : Store.longs(c, "_members")) {
                // Every member's invited_by is set to the chat's admin_id in this stub, whereas VK
                // reports the user who actually invited that member.
                items.put(new JSONObject().put("member_id", u).put("invited_by", c.optLong("admin_id")).put("is_admin", u == c.optLong("admin_id")));
                if (r.s.user(u) != null)
                    profiles.put(r.s.out("user", r.s.user(u), r.uid));
            }
            return new JSONObject().put("count", items.length()).put("items", items).put("profiles", profiles).put("groups", new JSONArray());
        });
        M.put("messages.createChat", r -> {
            JSONArray members = new JSONArray().put(r.uid);
            for (Long u : r.ids("user_ids"))
                if (u != r.uid)
                    members.put(u);
            JSONObject c = r.s.add("chat", new JSONObject().put("title", r.str("title", "")).put("admin_id", r.uid).put("_members", members));
            message(r, r.uid, Store.CHAT_PEER + c.optLong("id"), "", Methods.act("chat_create", null, c.optString("title")));
            return c.optLong("id");
        });
        M.put("messages.editChat", r -> {
            JSONObject c = Methods.chat(r, r.need("chat_id"));
            c.put("title", r.str("title", ""));
            message(r, r.uid, Store.CHAT_PEER + c.optLong("id"), "", Methods.act("chat_title_update", null, c.optString("title")));
            return 1;
        });
        M.put("messages.addChatUser", r -> {
            JSONObject c = Methods.chat(r, r.need("chat_id"));
            if (Store.put(c, "_members", r.need("user_id")))
                message(r, r.uid, Store.CHAT_PEER + c.optLong("id"), "", Methods.act("chat_invite_user", r.need("user_id"), null));
            return 1;
        });
        M.put("messages.removeChatUser", r -> {
            JSONObject c = Methods.chat(r, r.need("chat_id"));
            if (r.need("user_id") != r.uid && c.optLong("admin_id") != r.uid)
                throw new Req.ApiError(15, "Access denied: can't remove this user");
            message(r, r.uid, Store.CHAT_PEER + c.optLong("id"), "", Methods.act("chat_kick_user", r.need("user_id"), null));
            Store.drop(c, "_members", r.need("user_id"));
            return 1;
        });
        M.put("messages.deleteChatPhoto", r -> {
            JSONObject c = Methods.chat(r, r.need("chat_id"));
            c.remove("photo_50");
            c.remove("photo_100");
            c.remove("photo_200");
            JSONObject m = message(r, r.uid, Store.CHAT_PEER + c.optLong("id"), "", Methods.act("chat_photo_remove", null, null));
            return new JSONObject().put("message_id", m.optLong("id")).put("chat", r.s.out("chat", c, r.uid));
        });
        M.put("messages.setChatPhoto", r -> Uploads.chatPhoto(r));
        M.put("messages.getChatPreview", r -> {
            JSONObject c = byLink(r);
            JSONObject o = new JSONObject().put("preview", new JSONObject().put("admin_id", c.optLong("admin_id")).put("title", c.optString("title"))
                    .put("members", new JSONArray(Store.longs(c, "_members"))).put("members_count", Store.longs(c, "_members").size())
                    .putOpt("local_id", Store.has(c, "_members", r.uid) ? (Object) c.optLong("id") : null));
            Handlers.users(r, c, "_members");
            JSONArray profiles = new JSONArray();
            for (JSONObject u : Handlers.users(r, c, "_members"))
                profiles.put(r.s.out("user", u, r.uid));
            return o.put("profiles", profiles);
        });
        M.put("messages.joinChatByInviteLink", r -> {
            JSONObject c = byLink(r);
            if (Store.put(c, "_members", r.uid))
                message(r, r.uid, Store.CHAT_PEER + c.optLong("id"), "", Methods.act("chat_invite_user_by_link", r.uid, null));
            return new JSONObject().put("chat_id", c.optLong("id"));
        });
        M.put("messages.pin", r -> {
            long peer = r.need("peer_id");
            JSONObject m = mine(r, r.need("message_id"));
            JSONObject c = Methods.chat(r, peer - Store.CHAT_PEER);
            c.put("_pinned", m.optLong("id"));
            message(r, r.uid, peer, "", Methods.act("chat_pin_message", r.uid, m.optString("text")));
            return r.s.outMessage(m, r.uid);
        });
        M.put("messages.unpin", r -> {
            JSONObject c = Methods.chat(r, r.need("peer_id") - Store.CHAT_PEER);
            c.remove("_pinned");
            message(r, r.uid, r.need("peer_id"), "", Methods.act("chat_unpin_message", r.uid, null));
            return 1;
        });
        M.put("messages.allowMessagesFromGroup", r -> {
            Store.put(Handlers.group(r), "_allowed", r.uid);
            return 1;
        });
        M.put("messages.denyMessagesFromGroup", r -> {
            Store.drop(Handlers.group(r), "_allowed", r.uid);
            return 1;
        });
    }

    static JSONObject byLink(Req r) throws Exception {
        for (JSONObject c : r.s.list("chat"))
            if (c.has("_link") && r.str("link", "").endsWith(c.optString("_link")))
                return c;
        throw Req.invalid("link");
    }
}
