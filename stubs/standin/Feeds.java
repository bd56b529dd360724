/*
 * Feed, recommendation and notification answers here come only from objects in the store, put in
 * newest() order, unlike the VK API, which draws them from its own services.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static standin.Methods.M;
import static standin.Methods.byIds;
import static standin.Methods.comments;
import static standin.Methods.feed;
import static standin.Methods.keep;
import static standin.Methods.list;
import static standin.Methods.newest;
import static standin.Methods.page;

/**
 * Part of the stand-in VK API server: the news feed, notifications, bookmarks, market, sticker
 * store, gifts, games and stories, all worked out from the store.
 */
final class Feeds {
    /** What happened to the user's things since the given time: likes, comments, replies, wall posts. */
    static List<JSONObject> notifications(Req r, long since) throws Exception {
        // Only four kinds of entry are built here: likes of the user's posts, photos and videos,
        // others' posts on the user's wall, comments on the user's things, and replies.
        // Notification objects already in the store are added to these. The VK API also sends
        // types such as follow, friend_accepted and mention.
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (String kind : new String[]{"post", "photo", "video"})
            for (JSONObject o : r.s.list(kind)) {
                if (o.optLong("owner_id") != r.uid)
                    continue;
                JSONArray likes = new JSONArray();
                for (Long u : Store.longs(o, "_likes"))
                    if (u != r.uid)
                        likes.put(new JSONObject().put("from_id", u));
                if (likes.length() > 0)
                    l.add(new JSONObject().put("type", "like_" + kind).put("date", o.optLong("date"))
                            .put("parent", r.s.out(kind, o, r.uid)).put("feedback", new JSONObject().put("count", likes.length()).put("items", likes)));
                if (kind.equals("post") && o.optLong("from_id") != r.uid)
                    l.add(new JSONObject().put("type", "wall").put("date", o.optLong("date")).put("feedback", r.s.out(kind, o, r.uid)));
            }
        for (JSONObject c : r.s.list("comment")) {
            if (c.optLong("from_id") == r.uid)
                continue;
            String type = c.optString("_type");
            JSONObject parent = r.s.find(type, c.optLong("owner_id"), c.optLong("_item"));
            if (c.optLong("reply_to_user") == r.uid)
                l.add(new JSONObject().put("type", "reply_comment").put("date", c.optLong("date")).put("feedback", r.s.out("comment", c, r.uid))
                        .put("parent", r.s.out("comment", r.s.find("comment", null, c.optLong("reply_to_comment")) == null ? c
                                : r.s.find("comment", null, c.optLong("reply_to_comment")), r.uid)));
            else if (parent != null && parent.optLong("owner_id") == r.uid && !type.equals("topic"))
                l.add(new JSONObject().put("type", "comment_" + type).put("date", c.optLong("date")).put("parent", r.s.out(type, parent, r.uid))
                        .put("feedback", r.s.out("comment", c, r.uid)));
        }
        for (JSONObject n : r.s.list("notification"))
            if (n.optLong("_to") == r.uid)
                l.add(r.s.out("notification", n, r.uid));
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject n : newest(l))
            if (n.optLong("date") > since)
                out.add(n);
        return out;
    }

    /** Bookmarked things of a kind: what the user liked. */
    static List<JSONObject> liked(Req r, String kind) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject o : r.s.list(kind))
            if (Store.has(o, "_likes", r.uid))
                l.add(o);
        return newest(l);
    }

    /** The owners source_ids names: ids, and friends, following, groups, pages and list{N} of the user. */
    static List<Long> sources(Req r) {
        List<Long> l = r.ids("source_ids");
        for (String x : r.str("source_ids", "").split(",")) {
            x = x.trim();
            if (x.equals("friends"))
                l.addAll(Store.longs(r.s.user(r.uid), "_friends"));
            for (JSONObject u : r.s.list("user"))
                if (x.equals("following") && Store.has(u, "_requests", r.uid))
                    l.add(u.optLong("id"));
            for (JSONObject g : r.s.list("group"))
                if ((x.equals("groups") || x.equals("pages")) && Store.has(g, "_members", r.uid) && x.equals("pages") == "page".equals(g.optString("type")))
                    l.add(-g.optLong("id"));
            if (x.matches("list\\{?\\d+}?"))
                l.addAll(Store.longs(r.s.find("news_list", null, Long.parseLong(x.replaceAll("\\D", ""))), "_members"));
        }
        return l;
    }

    static JSONObject wrapped(Req r, String type, String kind, List<JSONObject> l) throws Exception {
        JSONObject o = page(r, kind, l, r.flag("extended"));
        JSONArray items = o.getJSONArray("items"), w = new JSONArray();
        for (int i = 0; i < items.length(); ++i)
            w.put(new JSONObject().put("type", type).put(type, items.get(i)));
        return o.put("items", w);
    }

    static void register() {
        M.put("newsfeed.get", r -> {
            List<Long> sources = r.has("source_ids") ? sources(r) : Methods.subscriptions(r, r.uid);
            JSONObject me = r.s.user(r.uid);
            // Only wall posts are ever listed, and this handler never reads the filters parameter.
            // The VK API can also return photo, photo_tag, wall_photo, friend, audio and video
            // items.
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject p : r.s.list("post"))
                if (sources.contains(p.optLong("owner_id")) && !Store.has(me, "_news_banned", p.optLong("owner_id"))
                        && !Store.has(me, "_ignored", "post" + p.optLong("owner_id") + "_" + p.optLong("id"))
                        && p.optLong("date") >= r.lng("start_time", 0) && p.optLong("date") <= r.lng("end_time", Long.MAX_VALUE)
                        && p.optLong("publish_date") <= Store.now())
                    l.add(p);
            return feed(r, newest(l));
        });
        M.put("newsfeed.getRecommended", r -> {
            List<Long> mine = Methods.subscriptions(r, r.uid);
            List<JSONObject> l = new ArrayList<JSONObject>();
            // Every post of a community the user does not follow counts as recommended, newest
            // first, whereas the VK API picks its own recommendations.
            for (JSONObject p : r.s.list("post"))
                if (!mine.contains(p.optLong("owner_id")) && p.optLong("owner_id") < 0)
                    l.add(p);
            return feed(r, newest(l));
        });
        M.put("newsfeed.getComments", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject p : r.s.list("post")) {
                boolean mine = p.optLong("owner_id") == r.uid || p.optLong("from_id") == r.uid;
                for (JSONObject c : r.s.list("comment"))
                    if ("post".equals(c.optString("_type")) && c.optLong("_item") == p.optLong("id") && c.optLong("owner_id") == p.optLong("owner_id")
                            && c.optLong("from_id") == r.uid)
                        mine = true;
                if (mine && !Store.has(r.s.user(r.uid), "_unsubscribed", p.optLong("owner_id") + "_" + p.optLong("id")))
                    l.add(p);
            }
            JSONObject f = feed(r, newest(l));
            // the last comments of each post, oldest first, under its comments
            for (int i = 0; i < f.getJSONArray("items").length(); ++i) {
                JSONObject p = f.getJSONArray("items").getJSONObject(i);
                List<JSONObject> last = new ArrayList<JSONObject>();
                for (JSONObject c : newest(r.s.list("comment")))
                    if ("post".equals(c.optString("_type")) && c.optLong("_item") == p.optLong("id") && c.optLong("owner_id") == p.optLong("owner_id")
                            && last.size() < r.num("last_comments_count", 0))
                        last.add(0, c);
                p.getJSONObject("comments").put("list", r.s.outAll("comment", last, r.uid));
            }
            r.s.extend(f, r.uid);
            return f;
        });
        M.put("newsfeed.search", r -> page(r, "post", newest(Methods.search(r.s.list("post"), r.str("q", ""))), r.flag("extended")));
        M.put("newsfeed.getLists", list("news_list"));
        M.put("newsfeed.addBan", r -> {
            for (Long u : r.ids("user_ids"))
                Store.put(r.s.user(r.uid), "_news_banned", u);
            for (Long g : r.ids("group_ids"))
                Store.put(r.s.user(r.uid), "_news_banned", -g);
            return 1;
        });
        M.put("newsfeed.deleteBan", r -> {
            for (Long u : r.ids("user_ids"))
                Store.drop(r.s.user(r.uid), "_news_banned", u);
            for (Long g : r.ids("group_ids"))
                Store.drop(r.s.user(r.uid), "_news_banned", -g);
            return 1;
        });
        M.put("newsfeed.getBanned", r -> {
            boolean ext = r.flag("extended");
            JSONArray members = new JSONArray(), groups = new JSONArray();
            for (Long id : Store.longs(r.s.user(r.uid), "_news_banned")) {
                JSONObject o = id > 0 ? r.s.user(id) : r.s.group(id);
                if (o != null)
                    (id > 0 ? members : groups).put(ext ? r.s.out(id > 0 ? "user" : "group", o, r.uid) : Math.abs(id));
            }
            return new JSONObject().put(ext ? "profiles" : "members", members).put("groups", groups);
        });
        M.put("newsfeed.ignoreItem", r -> {
            Store.put(r.s.user(r.uid), "_ignored", r.str("type", "wall").replace("wall", "post") + r.owner() + "_" + r.lng("item_id", 0));
            return 1;
        });
        M.put("newsfeed.unsubscribe", r -> {
            Store.put(r.s.user(r.uid), "_unsubscribed", r.owner() + "_" + r.lng("item_id", 0));
            return 1;
        });
        M.put("notifications.get", r -> {
            JSONObject me = r.s.user(r.uid);
            List<JSONObject> l = notifications(r, r.lng("start_time", 0));
            JSONObject o = page(r, "notification", new ArrayList<JSONObject>(), false);
            JSONArray items = new JSONArray();
            // Only the first count entries are ever given, since this handler reads no start_from,
            // whereas the VK API pages on with start_from and next_from; count still reports the
            // whole list, e.g. 45 entries with count 30 give 30 items and count 45.
            for (int i = 0; i < l.size() && i < r.num("count", 30); ++i)
                items.put(l.get(i));
            o.put("items", items).put("count", l.size()).put("last_viewed", me.optLong("_viewed"));
            r.s.extend(o, r.uid);
            return o;
        });
        M.put("notifications.markAsViewed", r -> {
            r.s.user(r.uid).put("_viewed", Store.now());
            return 1;
        });

        // ---- bookmarks: pages and links the user added, and what the user liked
        M.put("fave.getPages", r -> {
            boolean users = !"groups".equals(r.p.get("type"));
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (Long id : Store.longs(r.s.user(r.uid), "_fave_pages"))
                if (users == id > 0 && (id > 0 ? r.s.user(id) : r.s.group(id)) != null)
                    l.add(id > 0 ? r.s.user(id) : r.s.group(id));
            return wrapped(r, users ? "user" : "group", users ? "user" : "group", l);
        });
        M.put("fave.get", r -> {
            String type = r.str("item_type", "post");
            if (type.equals("link")) {
                List<JSONObject> l = new ArrayList<JSONObject>();
                for (JSONObject f : r.s.list("fave_link"))
                    if (f.optLong("_uid") == r.uid)
                        l.add(f);
                return wrapped(r, "link", "fave_link", l);
            }
            return wrapped(r, type, type, liked(r, type));
        });
        M.put("fave.getPhotos", r -> page(r, "photo", liked(r, "photo"), false));
        M.put("fave.addPage", r -> {
            Store.put(r.s.user(r.uid), "_fave_pages", r.has("user_id") ? r.need("user_id") : -r.need("group_id"));
            return 1;
        });
        M.put("fave.removePage", r -> {
            Store.drop(r.s.user(r.uid), "_fave_pages", r.has("user_id") ? r.need("user_id") : -r.need("group_id"));
            return 1;
        });
        M.put("fave.addLink", r -> {
            r.s.add("fave_link", new JSONObject().put("_uid", r.uid).put("url", r.str("link", "")).put("title", r.str("link", "")));
            return 1;
        });
        M.put("fave.removeLink", r -> {
            for (JSONObject f : new ArrayList<JSONObject>(r.s.list("fave_link")))
                if (f.optLong("_uid") == r.uid && f.optString("id").equals(r.p.get("link_id")))
                    r.s.remove("fave_link", f);
            return 1;
        });

        // ---- market
        M.put("market.getAlbums", list("market_album", "owner_id"));
        M.put("market.get", list("market", "owner_id", "album_id=_albums"));
        M.put("market.getById", byIds("market", "item_ids", true));
        comments("market", "market", "item_id", null);

        // ---- sticker store, gifts, games, stories
        M.put("store.getProducts", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject p : r.s.list("sticker_pack"))
                if (!r.str("filters", "").contains("purchased") || Store.has(p, "_owners", r.uid))
                    l.add(p);
            JSONObject o = page(r, "sticker_pack", l, false);
            // active is 1 for every pack here, whereas the VK API reports whether the user has the
            // pack switched on.
            for (int i = 0; i < l.size(); ++i)
                o.getJSONArray("items").getJSONObject(i).put("purchased", Store.has(l.get(i), "_owners", r.uid) ? 1 : 0).put("active", 1);
            return o;
        });
        M.put("store.getStockItems", r -> {
            JSONObject o = page(r, "sticker_pack", r.s.list("sticker_pack"), false);
            JSONArray items = new JSONArray();
            for (int i = 0; i < o.getJSONArray("items").length(); ++i) {
                JSONObject p = o.getJSONArray("items").getJSONObject(i);
                p.put("purchased", Store.has(r.s.list("sticker_pack").get(i), "_owners", r.uid) ? 1 : 0);
                items.put(new JSONObject().put("type", "stickers").put("product", p).put("title", p.optString("title")));
            }
            return o.put("items", items);
        });
        M.put("store.getStickersKeywords", r -> {
            JSONArray dict = new JSONArray();
            for (JSONObject p : r.s.list("sticker_pack")) {
                JSONObject words = p.optJSONObject("_words");
                if (words != null && Store.has(p, "_owners", r.uid))
                    for (java.util.Iterator<String> it = words.keys(); it.hasNext(); ) {
                        String w = it.next();
                        dict.put(new JSONObject().put("words", new JSONArray().put(w)).put("user_stickers", words.getJSONArray(w)));
                    }
            }
            return new JSONObject().put("count", dict.length()).put("dictionary", dict);
        });
        M.put("gifts.get", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject g : r.s.list("gift"))
                if (g.optLong("_to") == r.lng("user_id", r.uid))
                    l.add(g);
            return page(r, "gift", newest(l), false);
        });
        M.put("apps.getCatalog", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject a : r.s.list("app"))
                if (!"installed".equals(r.p.get("filter")) || Store.has(a, "_users", r.uid))
                    l.add(a);
            return page(r, "app", l, r.flag("extended"));
        });
        M.put("stories.get", r -> {
            List<Long> sources = Methods.subscriptions(r, r.uid);
            JSONArray items = new JSONArray();
            for (Long owner : sources) {
                JSONArray a = new JSONArray();
                for (JSONObject s : r.s.list("story"))
                    if (s.optLong("owner_id") == owner && s.optLong("expires_at", Long.MAX_VALUE) > Store.now())
                        a.put(r.s.out("story", s, r.uid));
                if (a.length() > 0)
                    items.put(a);
            }
            for (int i = 0; i < items.length(); ++i)
                for (int j = 0; j < items.getJSONArray(i).length(); ++j) {
                    JSONObject s = items.getJSONArray(i).getJSONObject(j);
                    Store.put(r.s.find("story", s.optLong("owner_id"), s.optLong("id")), "_viewers", r.uid);
                }
            return new JSONObject().put("count", items.length()).put("items", items);
        });
        M.put("stories.delete", Methods.delete("story", "story_id"));
        M.put("stories.getViewers", r -> {
            JSONObject s = Methods.mine(r, Methods.get(r, "story", r.owner(), r.need("story_id")));
            JSONArray a = new JSONArray();
            for (Long u : Store.longs(s, "_viewers"))
                if (u != s.optLong("owner_id"))
                    a.put(u);
            return new JSONObject().put("count", a.length()).put("items", a);
        });
        M.put("stories.getPhotoUploadServer", r -> Methods.upload(r, "story", r.uid, ""));
        M.put("stories.report", keep("report"));
    }
}
