/*
 * Answers are worked out from the store r.s alone, so friends, members, likes, counters and
 * statistics reflect only the objects kept there, where the VK API draws on its own data; handlers
 * below note where they read fewer parameters or give other values than the VK API.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static standin.Methods.M;
import static standin.Methods.byIds;
import static standin.Methods.comments;
import static standin.Methods.create;
import static standin.Methods.delete;
import static standin.Methods.edit;
import static standin.Methods.get;
import static standin.Methods.keep;
import static standin.Methods.list;
import static standin.Methods.mine;
import static standin.Methods.newest;
import static standin.Methods.page;
import static standin.Methods.set;
import static standin.Methods.where;

/**
 * Part of the stand-in VK API server: the table of API methods, each bound to a generic handler
 * of Methods or to a few lines over the store where the method's rule is its own (friends,
 * messages, groups, likes, uploads).
 */
final class Handlers {
    static void register() {
        // ---- users, friends, status, utils, database
        M.put("users.get", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            if (!r.has("user_ids"))
                l.add(r.s.user(r.uid));
            for (String x : r.str("user_ids", "").split(","))
                for (JSONObject u : r.s.list("user"))
                    if (x.trim().length() > 0 && (x.trim().equals(u.optString("id")) || x.trim().equals(u.optString("screen_name"))))
                        l.add(u);
            JSONArray a = r.s.outAll("user", l, r.uid);
            // Counters are added for every user asked for here, whereas the VK API fills them only
            // when a single user is requested.
            if (r.str("fields", "").contains("counters"))
                for (int i = 0; i < l.size(); ++i)
                    a.getJSONObject(i).put("counters", counters(r, l.get(i)));
            return a;
        });
        M.put("users.getFollowers", r -> page(r, "user", users(r, r.s.user(r.lng("user_id", r.uid)), "_requests"), false));
        M.put("users.getSubscriptions", r -> {
            List<Long> all = Methods.subscriptions(r, r.lng("user_id", r.uid));
            JSONArray users = new JSONArray(), groups = new JSONArray();
            for (Long id : all)
                if (id < 0)
                    groups.put(-id);
            for (JSONObject u : r.s.list("user"))
                if (Store.has(u, "_requests", r.lng("user_id", r.uid)))
                    users.put(u.optLong("id"));
            return new JSONObject().put("users", new JSONObject().put("count", users.length()).put("items", users))
                    .put("groups", new JSONObject().put("count", groups.length()).put("items", groups));
        });
        M.put("users.search", r -> {
            String q = r.str("q", "").toLowerCase();
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject u : r.has("group_id") ? users(r, group(r), "_members") : r.s.list("user")) {
                String a = u.optString("first_name") + " " + u.optString("last_name"), b = u.optString("last_name") + " " + u.optString("first_name");
                if ((a.toLowerCase().contains(q) || b.toLowerCase().contains(q) || u.optString("screen_name").equalsIgnoreCase(q)) && searched(r, u))
                    l.add(u);
            }
            return page(r, "user", l, false);
        });
        M.put("users.report", keep("report"));
        M.put("friends.get", r -> {
            List<JSONObject> l = users(r, r.s.user(r.lng("user_id", r.uid)), "_friends");
            if (r.has("list_id")) {
                JSONObject fl = r.s.find("friend_list", null, r.lng("list_id", 0));
                List<JSONObject> in = new ArrayList<JSONObject>();
                for (JSONObject u : l)
                    if (fl != null && Store.has(fl, "_members", u.optLong("id")))
                        in.add(u);
                l = in;
            }
            JSONObject o = page(r, "user", l, false);
            for (int i = 0; r.lng("user_id", r.uid) == r.uid && i < o.getJSONArray("items").length(); ++i) {
                JSONObject u = o.getJSONArray("items").getJSONObject(i);
                JSONArray lists = new JSONArray();
                for (JSONObject fl : r.s.list("friend_list"))
                    if (fl.optLong("_uid") == r.uid && Store.has(fl, "_members", u.optLong("id")))
                        lists.put(fl.optLong("id"));
                u.put("lists", lists);
            }
            if (!r.has("fields"))
                o.put("items", ids(l, r.num("offset", 0), r.num("count", 5000)));
            return o;
        });
        M.put("friends.getOnline", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject u : users(r, r.s.user(r.lng("user_id", r.uid)), "_friends"))
                if (u.optInt("online") == 1)
                    a.put(u.optLong("id"));
            return a;
        });
        M.put("friends.getMutual", r -> {
            JSONArray a = new JSONArray();
            for (Long id : Store.longs(r.s.user(r.lng("source_uid", r.uid)), "_friends"))
                if (r.s.friends(r.need("target_uid"), id))
                    a.put(id);
            return a;
        });
        M.put("friends.add", r -> {
            long id = r.need("user_id");
            JSONObject me = r.s.user(r.uid), him = r.s.user(id);
            if (him == null)
                throw Req.invalid("user_id");
            if (Store.drop(me, "_requests", id)) {
                Store.put(me, "_friends", id);
                Store.put(him, "_friends", r.uid);
                return 2;
            }
            // Sending the same request again gives 1 again here, where the VK API answers 4 for a
            // repeated request.
            Store.put(him, "_requests", r.uid);
            return 1;
        });
        M.put("friends.delete", r -> {
            long id = r.need("user_id");
            JSONObject me = r.s.user(r.uid), him = r.s.user(id);
            if (him == null)
                throw Req.invalid("user_id");
            // No suggestion_deleted flag is ever set here, unlike the VK API, which reports a
            // declined friend suggestion with it.
            JSONObject o = new JSONObject().put("success", 1);
            if (Store.drop(me, "_friends", id) | Store.drop(him, "_friends", r.uid)) {
                Store.put(me, "_requests", id);
                o.put("friend_deleted", 1);
            } else if (Store.drop(him, "_requests", r.uid))
                o.put("out_request_deleted", 1);
            else if (Store.drop(me, "_requests", id))
                o.put("in_request_deleted", 1);
            return o;
        });
        M.put("friends.areFriends", r -> {
            JSONArray a = new JSONArray();
            for (Long id : r.ids("user_ids")) {
                int st = r.s.friends(r.uid, id) ? 3 : Store.has(r.s.user(id), "_requests", r.uid) ? 1 : Store.has(r.s.user(r.uid), "_requests", id) ? 2 : 0;
                a.put(new JSONObject().put("user_id", id).put("friend_status", st));
            }
            return a;
        });
        M.put("friends.getRequests", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            if (r.flag("out")) {
                for (JSONObject u : r.s.list("user"))
                    if (Store.has(u, "_requests", r.uid))
                        l.add(u);
            } else if (!r.flag("suggested"))
                l = users(r, r.s.user(r.uid), "_requests");
            // With suggested set, the list stays empty here, whereas the VK API then returns
            // suggested friends; with extended, each item holds only user_id, without the request
            // message the VK API adds.
            JSONArray items = new JSONArray();
            for (JSONObject u : l)
                items.put(r.flag("extended") ? new JSONObject().put("user_id", u.optLong("id")) : (Object) u.optLong("id"));
            return new JSONObject().put("count", l.size()).put("items", items);
        });
        // Every user who is neither the caller nor a friend is suggested, in store order, and
        // filter is not read, whereas the VK API picks suggestions from sources such as mutual
        // friends.
        M.put("friends.getSuggestions", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject u : r.s.list("user"))
                if (u.optLong("id") != r.uid && !r.s.friends(r.uid, u.optLong("id")))
                    l.add(u);
            return page(r, "user", l, false);
        });
        M.put("friends.getLists", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject fl : r.s.list("friend_list"))
                if (fl.optLong("_uid") == r.lng("user_id", r.uid))
                    l.add(fl);
            return page(r, "friend_list", l, false);
        });
        M.put("friends.edit", r -> {
            long id = r.need("user_id");
            List<Long> lists = r.ids("list_ids");
            for (JSONObject fl : r.s.list("friend_list"))
                if (fl.optLong("_uid") == r.uid) {
                    Store.drop(fl, "_members", id);
                    if (lists.contains(fl.optLong("id")))
                        Store.put(fl, "_members", id);
                }
            return 1;
        });
        M.put("status.get", r -> {
            JSONObject o = r.has("group_id") ? r.s.group(r.lng("group_id", 0)) : r.s.user(r.lng("user_id", r.uid));
            return new JSONObject().put("text", o == null ? "" : o.optString("status"));
        });
        M.put("status.set", r -> {
            JSONObject o = r.has("group_id") ? r.s.group(r.lng("group_id", 0)) : r.s.user(r.uid);
            mine(r, new JSONObject().put("owner_id", r.has("group_id") ? -r.lng("group_id", 0) : r.uid));
            o.put("status", r.str("text", ""));
            return 1;
        });
        M.put("stats.get", r -> {
            // the days from date_to back to date_from (yyyy-MM-dd; the last week without them),
            // newest first
            JSONArray a = new JSONArray();
            long day = 24 * 3600, today = Store.now() / day * day;
            java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd");
            df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            long last = r.has("date_to") ? df.parse(r.str("date_to", "")).getTime() / 1000 : today;
            long first = r.has("date_from") ? df.parse(r.str("date_from", "")).getTime() / 1000 : today - 6 * day;
            for (long from = last; from >= first && from > last - 366 * day; from -= day) {
                int views = 0;
                // Views and visitors are not recorded anywhere here. Each post the community
                // published that day counts as one view plus one per like, and visitors are those
                // views capped at the member count, where the VK API reports counted visits. E.g.
                // two posts with 2 and 0 likes give 4 views; with 3 members, visitors is 3.
                for (JSONObject p : r.s.list("post"))
                    if (p.optLong("owner_id") == -r.lng("group_id", 0) && p.optLong("date") >= from && p.optLong("date") < from + day)
                        views += 1 + Store.longs(p, "_likes").size();
                a.put(new JSONObject().put("day", df.format(new java.util.Date(from * 1000)))
                        .put("views", views).put("visitors", Math.min(views, Store.longs(r.s.group(r.lng("group_id", 0)), "_members").size())));
            }
            return a;
        });
        M.put("stats.trackEvents", keep("event"));
        M.put("adsint.registerAdEvents", keep("event"));
        M.put("adsint.hideAd", keep("event"));
        M.put("adsint.reportAd", keep("report"));
        M.put("utils.getServerTime", r -> Store.now());
        M.put("utils.resolveScreenName", r -> {
            String n = r.str("screen_name", "");
            for (JSONObject u : r.s.list("user"))
                if (n.equals(u.optString("screen_name")) || n.equals("id" + u.optLong("id")))
                    return new JSONObject().put("type", "user").put("object_id", u.optLong("id"));
            for (JSONObject g : r.s.list("group"))
                if (n.equals(g.optString("screen_name")) || n.equals("club" + g.optLong("id")) || n.equals("public" + g.optLong("id")))
                    return new JSONObject().put("type", g.optString("type", "group")).put("object_id", g.optLong("id"));
            return new JSONArray();
        });
        M.put("database.getCitiesById", byIds("city", "city_ids", false));
        M.put("database.getCities", list("city", "country_id"));
        M.put("database.getCountriesById", byIds("country", "country_ids", false));
        M.put("database.getCountries", r -> page(r, "country", r.has("code") ? Methods.search(r.s.list("country"), null) : r.s.list("country"), false));

        // ---- account
        M.put("account.getCounters", r -> {
            JSONObject o = new JSONObject();
            count(o, "friends", Store.longs(r.s.user(r.uid), "_requests").size());
            int unread = 0;
            for (JSONObject c : conversations(r))
                if (c.optJSONObject("conversation").optInt("unread_count") > 0)
                    unread++;
            count(o, "messages", unread);
            int invites = 0;
            for (JSONObject g : r.s.list("group"))
                if (Store.has(g, "_invites", r.uid))
                    invites++;
            count(o, "groups", invites);
            count(o, "photos", tagged(r, r.uid, true).size());
            count(o, "notifications", notifications(r, r.s.user(r.uid).optLong("_viewed")).size());
            return o;
        });
        M.put("account.getBanned", r -> {
            List<JSONObject> l = users(r, r.s.user(r.uid), "_banned");
            JSONObject o = page(r, "user", l, false);
            return o.put("profiles", o.get("items")).put("groups", new JSONArray()).put("items", ids(l, r.num("offset", 0), r.num("count", 200)));
        });
        M.put("account.ban", r -> Store.put(r.s.user(r.uid), "_banned", r.need("owner_id")) ? 1 : 1);
        M.put("account.unban", r -> Store.drop(r.s.user(r.uid), "_banned", r.need("owner_id")) ? 1 : 1);
        M.put("account.getPrivacySettings", r -> {
            JSONObject mine = r.s.user(r.uid).optJSONObject("_privacy");
            JSONArray settings = new JSONArray();
            for (JSONObject p : r.s.list("privacy")) {
                // value in the app's form: the type or the ids, lists and "-" exceptions, as a list
                JSONObject o = new JSONObject(p.toString());
                String cat = mine == null ? null : mine.optString(p.optString("key"), null);
                if (cat == null)
                    cat = p.optJSONObject("value") != null ? p.getJSONObject("value").optString("category", "all") : p.optString("value", "all");
                o.put("value", new JSONArray(Arrays.asList(cat.split(","))));
                if (!o.has("supported_values"))
                    o.put("supported_values", new JSONArray(Arrays.asList("all", "friends", "friends_of_friends", "only_me", "nobody", "some")));
                settings.put(o);
            }
            return new JSONObject().put("settings", settings).put("sections", r.s.config.optJSONArray("privacy_sections"));
        });
        M.put("account.setPrivacy", r -> {
            JSONObject u = r.s.user(r.uid);
            if (u.optJSONObject("_privacy") == null)
                u.put("_privacy", new JSONObject());
            u.getJSONObject("_privacy").put(r.str("key", ""), r.str("value", "all"));
            return new JSONObject().put("category", r.str("value", "all"));
        });
        M.put("account.getProfileInfo", r -> r.s.out("user", r.s.user(r.uid), r.uid));
        M.put("account.saveProfileInfo", r -> {
            Methods.fill(r, r.s.user(r.uid));
            return new JSONObject().put("changed", 1);
        });
        M.put("account.setOnline", r -> online(r, 1));
        M.put("account.setOffline", r -> online(r, 0));
        M.put("account.registerDevice", keep("device"));
        // Every device of the caller is removed, and device_id is not read, whereas the VK API
        // unregisters only the device named by device_id.
        M.put("account.unregisterDevice", r -> {
            for (JSONObject d : new ArrayList<JSONObject>(r.s.list("device")))
                if (d.optLong("_uid") == r.uid)
                    r.s.remove("device", d);
            return 1;
        });
        M.put("account.changePassword", r -> {
            JSONObject u = r.s.user(r.uid);
            if (!u.optString("_password").equals(r.str("old_password", "")))
                throw new Req.ApiError(15, "Access denied: old password is wrong");
            u.put("_password", r.str("new_password", ""));
            return new JSONObject().put("token", StandIn.newToken(r.uid));
        });
        // The access_token passed in comes back unchanged, whereas the VK API issues a refreshed
        // token.
        M.put("auth.refreshToken", r -> new JSONObject().put("token", r.p.get("access_token")));

        // ---- wall and likes
        M.put("wall.get", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject p : where(r, "post", "owner_id"))
                if (!"owner".equals(r.p.get("filter")) || p.optLong("from_id") == p.optLong("owner_id"))
                    if (!"others".equals(r.p.get("filter")) || p.optLong("from_id") != p.optLong("owner_id"))
                        if ("postponed".equals(r.p.get("filter")) == (p.optLong("publish_date") > Store.now()))
                            l.add(p);
            l = newest(l);
            for (JSONObject p : new ArrayList<JSONObject>(l))
                if (p.optInt("is_pinned") == 1) {
                    l.remove(p);
                    l.add(0, p);
                }
            JSONObject o = page(r, "post", l, r.flag("extended"));
            if (!r.has("extended") && r.num("count", 100) <= 100 && r.has("filter"))
                return o;
            return o;
        });
        M.put("wall.getById", byIds("post", "posts", false));
        M.put("wall.search", r -> page(r, "post", newest(Methods.search(where(r, "post", "owner_id"), r.str("query", ""))), r.flag("extended")));
        M.put("wall.post", r -> {
            if (r.has("post_id")) {
                JSONObject p = mine(r, get(r, "post", r.owner(), r.need("post_id")));
                p.remove("publish_date");
                return new JSONObject().put("post_id", p.optLong("id"));
            }
            return create("post", "post_id").run(r);
        });
        M.put("wall.edit", edit("post", "post_id", null));
        M.put("wall.delete", delete("post", "post_id"));
        M.put("wall.repost", r -> {
            long[] src = new Req(r.s, "", java.util.Collections.singletonMap("o", r.str("object", ""))).pairs("o").get(0);
            JSONObject orig = get(r, "post", src[0], src[1]);
            long owner = r.has("group_id") ? -r.lng("group_id", 0) : r.uid;
            JSONObject p = new JSONObject().put("owner_id", owner).put("from_id", owner).put("text", r.str("message", ""))
                    .put("_copy_owner", orig.optLong("owner_id")).put("_copy_id", orig.optLong("id"));
            r.s.add("post", p);
            return new JSONObject().put("success", 1).put("post_id", p.optLong("id"))
                    .put("reposts_count", Methods.likers(r, orig, "post", true).size()).put("likes_count", Store.longs(orig, "_likes").size());
        });
        M.put("wall.pin", r -> {
            for (JSONObject p : where(r, "post", "owner_id"))
                p.remove("is_pinned");
            return set("post", "post_id", "is_pinned", 1).run(r);
        });
        M.put("wall.unpin", set("post", "post_id", "is_pinned", 0));
        M.put("wall.closeComments", set("post", "post_id", "_closed", 1));
        M.put("wall.openComments", set("post", "post_id", "_closed", 0));
        M.put("wall.reportPost", keep("report"));
        comments("wall", "post", "post_id", "comment_id");
        M.put("likes.add", r -> like(r, true));
        M.put("likes.delete", r -> like(r, false));
        M.put("likes.getList", r -> {
            JSONObject o = get(r, Methods.likeKind(r.str("type", "post")), r.owner(), r.need("item_id"));
            List<Long> l = Methods.likers(r, o, r.str("type", "post"), "copies".equals(r.p.get("filter")));
            JSONArray a = new JSONArray();
            for (int i = r.num("offset", 0); i < l.size() && i < r.num("offset", 0) + r.num("count", 100); ++i)
                a.put(l.get(i));
            return new JSONObject().put("count", l.size()).put("items", a);
        });
        M.put("execute", r -> {
            // Where the VK API runs the whole VKScript program, here only one leading return and
            // one trailing semicolon are cut off. The rest is handed to Methods.execute as a
            // single JSONTokener, so code with several statements reaches it whole.
            String code = r.str("code", "").trim().replaceFirst("^return\\s+", "").replaceFirst(";\\s*$", "");
            return Methods.execute(r, new JSONTokener(code));
        });

        // ---- photos
        M.put("photos.getAlbums", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            List<Long> only = r.ids("album_ids");
            if (r.flag("need_system"))
                for (Object[] sys : new Object[][]{{-6L, "Фотографии со страницы"}, {-7L, "Фотографии на стене"}, {-15L, "Сохранённые фотографии"}})
                    l.add(new JSONObject().put("id", sys[0]).put("owner_id", r.owner()).put("title", sys[1]));
            l.addAll(where(r, "photo_album", "owner_id"));
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject a : l)
                if (only.isEmpty() || only.contains(a.optLong("id")))
                    out.add(a);
            JSONObject o = page(r, "photo_album", out, false);
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject a = items.getJSONObject(i);
                for (JSONObject p : newest(r.s.list("photo")))
                    if (p.optLong("album_id") == a.optLong("id") && p.optLong("owner_id") == a.optLong("owner_id")) {
                        a.put("thumb_id", p.optLong("id")).put("thumb_src", p.optString("_url"));
                        break;
                    }
            }
            return o;
        });
        M.put("photos.createAlbum", r -> {
            JSONObject a = Methods.fill(r, new JSONObject()).put("owner_id", r.owner());
            a.put("created", Store.now()).put("updated", Store.now());
            r.s.add("photo_album", a);
            return r.s.out("photo_album", a, r.uid);
        });
        M.put("photos.editAlbum", edit("photo_album", "album_id", 1));
        M.put("photos.deleteAlbum", delete("photo_album", "album_id"));
        M.put("photos.get", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            List<Long> only = r.ids("photo_ids");
            for (JSONObject p : where(r, "photo", "owner_id"))
                if ((!r.has("album_id") || p.optLong("album_id") == Methods.albumId(r.str("album_id", ""))) && (only.isEmpty() || only.contains(p.optLong("id"))))
                    l.add(p);
            l = newest(l);
            if (!r.flag("rev"))
                java.util.Collections.reverse(l);
            return page(r, "photo", l, false);
        });
        M.put("photos.getAll", r -> page(r, "photo", newest(where(r, "photo", "owner_id")), false));
        M.put("photos.getUserPhotos", r -> page(r, "photo", newest(tagged(r, r.lng("user_id", r.uid), false)), false));
        M.put("photos.getNewTags", r -> page(r, "photo", newest(tagged(r, r.uid, true)), false));
        M.put("photos.getById", byIds("photo", "photos", false));
        M.put("photos.edit", edit("photo", "photo_id", 1, "caption", "text"));
        M.put("photos.copy", r -> {
            JSONObject p = get(r, "photo", r.owner(), r.need("photo_id"));
            JSONObject c = new JSONObject(p.toString()).put("owner_id", r.uid).put("album_id", -15).put("user_id", r.uid);
            c.remove("_likes");
            c.remove("date");
            return r.s.add("photo", c).optLong("id");
        });
        M.put("photos.delete", delete("photo", "photo_id"));
        M.put("photos.move", r -> {
            mine(r, get(r, "photo", r.owner(), r.need("photo_id"))).put("album_id", r.need("target_album_id"));
            return 1;
        });
        M.put("photos.makeMainProfilePhoto", r -> {
            JSONObject p = get(r, "photo", r.uid, r.need("photo_id"));
            avatar(r.s.user(r.uid), p.optString("_url"));
            return 1;
        });
        M.put("photos.report", keep("report"));
        M.put("photos.getTags", r -> {
            JSONArray a = get(r, "photo", r.owner(), r.need("photo_id")).optJSONArray("_tags");
            return a == null ? new JSONArray() : a;
        });
        M.put("photos.putTag", r -> {
            JSONObject p = get(r, "photo", r.owner(), r.need("photo_id"));
            JSONArray tags = p.optJSONArray("_tags");
            if (tags == null)
                p.put("_tags", tags = new JSONArray());
            JSONObject t = Methods.fill(r, new JSONObject()).put("id", tags.length() + 1).put("user_id", r.lng("user_id", 0))
                    .put("placer_id", r.uid).put("date", Store.now()).put("viewed", r.lng("user_id", 0) == r.uid ? 1 : 0);
            tags.put(t);
            return t.optLong("id");
        });
        M.put("photos.confirmTag", r -> tag(r, false));
        M.put("photos.removeTag", r -> tag(r, true));
        M.put("photos.getAllComments", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject c : r.s.list("comment"))
                if ("photo".equals(c.optString("_type")) && c.optLong("owner_id") == r.owner()) {
                    JSONObject p = r.s.find("photo", r.owner(), c.optLong("_item"));
                    if (p != null && (!r.has("album_id") || p.optLong("album_id") == r.lng("album_id", 0)))
                        l.add(c);
                }
            JSONObject o = page(r, "comment", newest(l), false);
            for (int i = 0; i < o.getJSONArray("items").length(); ++i) {
                JSONObject c = o.getJSONArray("items").getJSONObject(i);
                c.put("pid", c.optLong("photo_id"));
            }
            return o;
        });
        comments("photos", "photo", "photo_id", null);
        M.put("photos.getUploadServer", r -> {
            mine(r, get(r, "photo_album", r.owner(), r.need("album_id")));
            return Methods.upload(r, "album", r.owner(), "&album=" + r.lng("album_id", 0));
        });
        M.put("photos.getWallUploadServer", r -> Methods.upload(r, "wall", r.owner(), ""));
        M.put("photos.getMessagesUploadServer", r -> Methods.upload(r, "messages", r.uid, ""));
        M.put("photos.getOwnerPhotoUploadServer", r -> Methods.upload(r, "owner", r.owner(), ""));
        M.put("photos.getChatUploadServer", r -> Methods.upload(r, "chat", r.uid, "&chat=" + r.need("chat_id")));
        M.put("photos.save", r -> Uploads.photos(r, r.str("photos_list", ""), r.owner(), r.lng("album_id", 0)));
        M.put("photos.saveWallPhoto", r -> Uploads.photos(r, r.str("photo", ""), r.has("group_id") ? -r.lng("group_id", 0) : r.lng("user_id", r.uid), -7));
        M.put("photos.saveMessagesPhoto", r -> Uploads.photos(r, r.str("photo", ""), r.uid, -3));
        M.put("photos.saveOwnerPhoto", r -> {
            JSONArray a = Uploads.photos(r, r.str("photo", ""), r.uid, -6);
            String url = a.getJSONObject(0).optString("photo_604");
            avatar(r.s.user(r.uid), url);
            JSONObject post = r.s.add("post", new JSONObject().put("owner_id", r.uid).put("from_id", r.uid).put("text", "")
                    .put("attachments", new JSONArray().put(new JSONObject().put("type", "photo").put("photo", a.getJSONObject(0)))));
            return new JSONObject().put("photo_src", url).put("photo_src_big", url).put("photo_hash", "h" + a.getJSONObject(0).optLong("id"))
                    .put("saved", 1).put("post_id", post.optLong("id"));
        });

        // ---- audio
        M.put("audio.get", r -> {
            List<JSONObject> l = where(r, "audio", "owner_id", "album_id=_albums");
            List<Long> only = r.ids("audio_ids");
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject a : l)
                if (only.isEmpty() || only.contains(a.optLong("id")))
                    out.add(0, a); // the list reads as audio.reorder keeps it: highest index first
            return page(r, "audio", out, false);
        });
        M.put("audio.getById", byIds("audio", "audios", false));
        M.put("audio.getPopular", r -> r.s.outAll("audio", popular(r, null), r.uid));
        // user_id and target_audio are not read here. The list is the popularity ranking minus the
        // audio the caller owns, whereas the VK API bases recommendations on those parameters.
        M.put("audio.getRecommendations", r -> r.s.outAll("audio", popular(r, r.uid), r.uid));
        M.put("audio.search", r -> page(r, "audio", Methods.search(r.s.list("audio"), r.str("q", "")), false));
        M.put("audio.getLyrics", r -> {
            for (JSONObject a : r.s.list("audio"))
                if (a.optLong("lyrics_id") == r.need("lyrics_id"))
                    return new JSONObject().put("lyrics_id", a.optLong("lyrics_id")).put("text", a.optString("_lyrics"));
            throw Req.invalid("lyrics_id");
        });
        M.put("audio.add", r -> {
            JSONObject a = get(r, "audio", r.owner(), r.need("audio_id"));
            JSONObject c = new JSONObject(a.toString()).put("owner_id", r.has("group_id") ? -r.lng("group_id", 0) : r.uid)
                    .put("_orig", a.optLong("owner_id") + "_" + a.optLong("id"));
            c.remove("_albums");
            c.remove("date");
            return r.s.add("audio", c).optLong("id");
        });
        M.put("audio.delete", delete("audio", "audio_id"));
        M.put("audio.edit", r -> {
            JSONObject a = mine(r, get(r, "audio", r.owner(), r.need("audio_id")));
            Methods.fill(r, a, "text", "_lyrics");
            if (a.has("_lyrics") && !a.has("lyrics_id"))
                a.put("lyrics_id", a.optLong("id"));
            return a.optLong("lyrics_id");
        });
        M.put("audio.reorder", r -> {
            JSONObject a = mine(r, get(r, "audio", r.owner(), r.need("audio_id")));
            List<JSONObject> l = r.s.list("audio");
            JSONObject before = r.has("before") ? r.s.find("audio", r.owner(), r.lng("before", 0)) : null;
            JSONObject after = r.has("after") ? r.s.find("audio", r.owner(), r.lng("after", 0)) : null;
            l.remove(a);
            // lists read newest (highest index) first: "before" is shown above, so it sits later
            l.add(before != null ? l.indexOf(before) + 1 : after != null ? l.indexOf(after) : l.size(), a);
            return 1;
        });
        M.put("audio.setBroadcast", r -> {
            JSONArray a = new JSONArray();
            for (String t : r.str("target_ids", String.valueOf(r.uid)).split(",")) {
                JSONObject o = Long.parseLong(t) > 0 ? r.s.user(Long.parseLong(t)) : r.s.group(Long.parseLong(t));
                if (o == null)
                    continue;
                JSONArray audios = Methods.attachments(r, "audio" + r.str("audio", ""));
                if (audios.length() > 0)
                    o.put("status_audio", audios.getJSONObject(0).getJSONObject("audio"));
                else
                    o.remove("status_audio");
                a.put(Long.parseLong(t));
            }
            return a;
        });
        M.put("audio.getPlaylists", list("playlist", "owner_id"));
        M.put("audio.getPlaylistById", r -> r.s.out("playlist", get(r, "playlist", r.owner(), r.need("playlist_id")), r.uid));
        M.put("audio.createPlaylist", r -> {
            JSONObject p = Methods.fill(r, new JSONObject()).put("owner_id", r.owner());
            return r.s.out("playlist", r.s.add("playlist", p), r.uid);
        });
        M.put("audio.editPlaylist", edit("playlist", "playlist_id", 1));
        M.put("audio.deletePlaylist", delete("playlist", "playlist_id"));
        M.put("audio.followPlaylist", r -> {
            JSONObject src = get(r, "playlist", r.owner(), r.need("playlist_id"));
            JSONObject p = new JSONObject().put("owner_id", r.uid).put("title", src.optString("title")).put("original",
                    new JSONObject().put("owner_id", src.optLong("owner_id")).put("playlist_id", src.optLong("id")));
            r.s.add("playlist", p);
            for (JSONObject a : r.s.list("audio"))
                if (Store.has(a, "_albums", src.optLong("id")))
                    Store.put(a, "_albums", p.optLong("id"));
            return new JSONObject().put("owner_id", r.uid).put("playlist_id", p.optLong("id"));
        });
        M.put("audio.moveToAlbum", r -> albums(r, "audio", "audio_ids", get(r, "playlist", r.owner(), r.need("album_id")).optLong("id"), true));
        M.put("audio.removeFromAlbum", r -> albums(r, "audio", "audio_ids", get(r, "playlist", r.owner(), r.need("album_id")).optLong("id"), false));
        M.put("audio.getUploadServer", r -> Methods.upload(r, "audio", r.uid, ""));
        M.put("audio.save", r -> Uploads.audio(r));

        // ---- video
        M.put("video.get", r -> {
            if (r.has("videos"))
                return byIds("video", "videos", true).run(r);
            return page(r, "video", newest(where(r, "video", "owner_id", "album_id=_albums")), false);
        });
        M.put("video.getUserVideos", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject v : r.s.list("video"))
                if (Store.has(v, "_tags", r.lng("user_id", r.uid)))
                    l.add(v);
            return page(r, "video", l, false);
        });
        M.put("video.search", r -> page(r, "video", newest(Methods.search(r.s.list("video"), r.str("q", ""))), false));
        M.put("video.add", r -> {
            JSONObject v = get(r, "video", r.owner(), r.need("video_id"));
            JSONObject c = new JSONObject(v.toString()).put("owner_id", r.lng("target_id", r.uid)).put("_orig", v.optLong("owner_id") + "_" + v.optLong("id"));
            c.remove("_albums");
            c.remove("_likes");
            r.s.add("video", c);
            return 1;
        });
        M.put("video.delete", delete("video", "video_id"));
        M.put("video.edit", edit("video", "video_id", 1, "name", "title", "desc", "description"));
        M.put("video.getAlbums", r -> page(r, "video_album", where(r, "video_album", "owner_id"), false));
        M.put("video.addAlbum", r -> {
            JSONObject a = Methods.fill(r, new JSONObject()).put("owner_id", r.owner());
            return new JSONObject().put("album_id", r.s.add("video_album", a).optLong("id"));
        });
        M.put("video.getAlbumsByVideo", r -> {
            JSONArray a = new JSONArray();
            for (Long id : Store.longs(get(r, "video", r.owner(), r.need("video_id")), "_albums"))
                a.put(id);
            return a;
        });
        M.put("video.addToAlbum", r -> albums(r, "video", "video_id", r.need("album_id"), true));
        M.put("video.removeFromAlbum", r -> albums(r, "video", "video_id", r.need("album_id"), false));
        M.put("video.report", keep("report"));
        comments("video", "video", "video_id", null);
        M.put("video.save", r -> {
            JSONObject v = Methods.fill(r, new JSONObject(), "name", "title", "desc", "description").put("owner_id", r.owner()).put("duration", 0);
            r.s.add("video", v);
            return new JSONObject().put("upload_url", "https://" + StandIn.UPLOAD_HOST + "/upload/video?owner=" + r.owner() + "&video=" + v.optLong("id"))
                    .put("video_id", v.optLong("id")).put("owner_id", r.owner()).put("title", v.optString("title"));
        });

        // ---- docs, notes, pages
        M.put("docs.get", list("doc", "owner_id"));
        M.put("docs.getById", byIds("doc", "docs", false));
        M.put("docs.search", r -> page(r, "doc", Methods.search(r.s.list("doc"), r.str("q", "")), false));
        M.put("docs.add", r -> {
            JSONObject d = new JSONObject(get(r, "doc", r.owner(), r.need("doc_id")).toString()).put("owner_id", r.has("group_id") ? -r.lng("group_id", 0) : r.uid);
            d.remove("date");
            return r.s.add("doc", d).optLong("id");
        });
        M.put("docs.edit", edit("doc", "doc_id", 1));
        M.put("docs.delete", delete("doc", "doc_id"));
        M.put("docs.getUploadServer", r -> Methods.upload(r, "doc", r.owner(), "&type=" + r.str("type", "doc")));
        M.put("docs.save", r -> Uploads.doc(r));
        M.put("notes.get", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            List<Long> only = r.ids("note_ids");
            for (JSONObject n : r.s.list("note"))
                if (n.optLong("owner_id") == r.lng("user_id", r.uid) && (only.isEmpty() || only.contains(n.optLong("id"))))
                    l.add(n);
            return page(r, "note", newest(l), false);
        });
        M.put("notes.add", r -> {
            JSONObject n = Methods.fill(r, new JSONObject()).put("owner_id", r.uid);
            r.s.add("note", n);
            n.put("view_url", "https://m.vk.com/note" + r.uid + "_" + n.optLong("id"));
            return n.optLong("id");
        });
        M.put("notes.delete", r -> delete("note", "note_id").run(r));
        comments("notes", "note", "note_id", null);
        M.put("pages.get", r -> {
            for (JSONObject p : r.s.list("page"))
                if (p.optLong("group_id") == Math.abs(r.owner()) && (p.optString("id").equals(r.p.get("page_id")) || p.optString("title").equals(r.p.get("title"))))
                    return r.s.out("page", p, r.uid);
            throw new Req.ApiError(140, "Page not found");
        });

        // ---- groups, board, polls
        M.put("groups.getById", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (String x : r.str("group_ids", r.str("group_id", "")).split(","))
                for (JSONObject g : r.s.list("group"))
                    if (x.trim().equals(g.optString("id")) || x.trim().equals(g.optString("screen_name")))
                        l.add(g);
            JSONArray a = r.s.outAll("group", l, r.uid);
            for (int i = 0; i < a.length(); ++i) {
                long owner = -l.get(i).optLong("id");
                JSONArray links = new JSONArray();
                for (JSONObject k : r.s.list("link"))
                    if (k.optLong("owner_id") == owner)
                        links.put(r.s.out("link", k, r.uid));
                int goods = 0;
                for (JSONObject m : r.s.list("market"))
                    goods += m.optLong("owner_id") == owner ? 1 : 0;
                // Links, market and contacts are added to every group here, whereas the VK API
                // returns them only when they are named in fields.
                a.getJSONObject(i).put("links", links).put("market", new JSONObject().put("enabled", goods > 0 ? 1 : 0))
                        .put("contacts", l.get(i).optJSONArray("_contacts") == null ? new JSONArray() : l.get(i).getJSONArray("_contacts"));
            }
            return a;
        });
        M.put("groups.get", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject g : r.s.list("group"))
                if (Store.has(g, "_members", r.lng("user_id", r.uid)))
                    l.add(g);
            JSONObject o = page(r, "group", l, false);
            if (!r.flag("extended"))
                o.put("items", ids(l, r.num("offset", 0), r.num("count", 1000)));
            return o;
        });
        M.put("groups.search", r -> page(r, "group", Methods.search(r.s.list("group"), r.str("q", "")), false));
        M.put("groups.getInvites", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject g : r.s.list("group"))
                if (Store.has(g, "_invites", r.uid))
                    l.add(g);
            return page(r, "group", l, false);
        });
        M.put("groups.getMembers", r -> {
            JSONObject g = group(r);
            List<JSONObject> l = users(r, g, "managers".equals(r.p.get("filter")) ? "_admins" : "_members");
            if ("friends".equals(r.p.get("filter")))
                for (JSONObject u : new ArrayList<JSONObject>(l))
                    if (!r.s.friends(r.uid, u.optLong("id")))
                        l.remove(u);
            JSONObject o = page(r, "user", l, false);
            JSONObject roles = g.optJSONObject("_roles") == null ? new JSONObject() : g.getJSONObject("_roles");
            if ("managers".equals(r.p.get("filter")))
                for (int i = 0; i < o.getJSONArray("items").length(); ++i)
                    o.getJSONArray("items").getJSONObject(i).put("role", roles.optString(o.getJSONArray("items").getJSONObject(i).optString("id"), "administrator"));
            else if (!r.has("fields"))
                o.put("items", ids(l, r.num("offset", 0), r.num("count", 1000)));
            return o;
        });
        M.put("groups.getRequests", r -> page(r, "user", users(r, admin(r), "_requests"), false));
        M.put("groups.create", r -> {
            JSONObject g = Methods.fill(r, new JSONObject(), "title", "name").put("screen_name", "").put("is_closed", 0)
                    .put("type", r.str("type", "group")).put("_admins", new JSONArray().put(r.uid)).put("_members", new JSONArray().put(r.uid));
            r.s.add("group", g);
            g.put("screen_name", "club" + g.optLong("id"));
            return r.s.out("group", g, r.uid);
        });
        M.put("groups.join", r -> {
            JSONObject g = group(r);
            Store.drop(g, "_invites", r.uid);
            Store.put(g, g.optInt("is_closed") == 0 || Store.has(g, "_invited", r.uid) ? "_members" : "_requests", r.uid);
            return 1;
        });
        M.put("groups.leave", r -> {
            JSONObject g = group(r);
            Store.drop(g, "_members", r.uid);
            Store.drop(g, "_admins", r.uid);
            Store.drop(g, "_invites", r.uid);
            return 1;
        });
        M.put("groups.invite", r -> {
            JSONObject g = group(r);
            Store.put(g, "_invites", r.need("user_id"));
            Store.put(g, "_invited", r.need("user_id"));
            return 1;
        });
        M.put("groups.approveRequest", r -> {
            JSONObject g = admin(r);
            if (Store.drop(g, "_requests", r.need("user_id")))
                Store.put(g, "_members", r.need("user_id"));
            return 1;
        });
        M.put("groups.removeUser", r -> {
            JSONObject g = admin(r);
            Store.drop(g, "_members", r.need("user_id"));
            Store.drop(g, "_requests", r.need("user_id"));
            return 1;
        });
        M.put("groups.editManager", r -> {
            JSONObject g = admin(r);
            if (r.has("role"))
                Store.put(g, "_admins", r.need("user_id"));
            else
                Store.drop(g, "_admins", r.need("user_id"));
            if (g.optJSONObject("_roles") == null)
                g.put("_roles", new JSONObject());
            g.getJSONObject("_roles").put(String.valueOf(r.need("user_id")), r.p.get("role"));
            if (g.optJSONArray("_contacts") == null)
                g.put("_contacts", new JSONArray());
            JSONArray contacts = g.getJSONArray("_contacts");
            for (int i = contacts.length() - 1; i >= 0; --i)
                if (contacts.getJSONObject(i).optLong("user_id") == r.need("user_id"))
                    contacts.remove(i);
            if (r.flag("is_contact"))
                contacts.put(new JSONObject().put("user_id", r.need("user_id")).put("desc", r.str("contact_position", ""))
                        .put("phone", r.p.get("contact_phone")).put("email", r.p.get("contact_email")));
            return 1;
        });
        M.put("groups.getSettings", r -> {
            JSONObject g = admin(r);
            JSONObject o = r.s.out("group", g, r.uid);
            return o.put("title", g.optString("name"));
        });
        M.put("groups.edit", r -> {
            Methods.fill(r, admin(r), "title", "name");
            return 1;
        });
        M.put("groups.getBanned", r -> {
            JSONArray items = new JSONArray();
            JSONArray bans = admin(r).optJSONArray("_bans");
            for (int i = 0; bans != null && i < bans.length(); ++i) {
                JSONObject b = bans.getJSONObject(i);
                JSONObject u = r.s.user(b.optLong("owner_id"));
                // Only bans whose owner_id resolves to a user are listed, so banned communities
                // never appear, whereas the VK API also returns group entries.
                if (u != null && (!r.has("owner_id") || r.lng("owner_id", 0) == u.optLong("id")))
                    items.put(new JSONObject().put("type", "profile").put("profile", r.s.out("user", u, r.uid)).put("ban_info", b));
            }
            return new JSONObject().put("count", items.length()).put("items", items);
        });
        M.put("groups.ban", r -> {
            JSONObject g = admin(r);
            if (g.optJSONArray("_bans") == null)
                g.put("_bans", new JSONArray());
            JSONObject b = Methods.fill(r, new JSONObject()).put("owner_id", r.need("owner_id")).put("admin_id", r.uid).put("date", Store.now())
                    .put("end_date", r.lng("end_date", 0)).put("reason", r.num("reason", 0));
            g.getJSONArray("_bans").put(b);
            Store.drop(g, "_members", r.need("owner_id"));
            return 1;
        });
        M.put("groups.unban", r -> {
            JSONArray bans = admin(r).optJSONArray("_bans");
            for (int i = bans == null ? -1 : bans.length() - 1; i >= 0; --i)
                if (bans.getJSONObject(i).optLong("owner_id") == r.need("owner_id"))
                    bans.remove(i);
            return 1;
        });
        M.put("groups.addLink", r -> {
            admin(r);
            JSONObject l = new JSONObject().put("owner_id", -r.need("group_id")).put("url", r.str("link", "")).put("name", r.str("text", r.str("link", "")));
            return r.s.out("link", r.s.add("link", l), r.uid);
        });
        M.put("groups.editLink", r -> {
            admin(r);
            get(r, "link", -r.need("group_id"), r.need("link_id")).put("name", r.str("text", ""));
            return 1;
        });
        M.put("groups.deleteLink", r -> {
            admin(r);
            r.s.remove("link", get(r, "link", -r.need("group_id"), r.need("link_id")));
            return 1;
        });
        M.put("board.getTopics", r -> {
            List<JSONObject> l = where(r, "topic", "owner_id");
            List<JSONObject> s = newest(l);
            for (JSONObject t : new ArrayList<JSONObject>(s))
                if (t.optInt("is_fixed") == 1) {
                    s.remove(t);
                    s.add(0, t);
                }
            return page(r, "topic", s, r.flag("extended"));
        });
        M.put("board.addTopic", r -> {
            JSONObject t = new JSONObject().put("owner_id", -r.need("group_id")).put("title", r.str("title", ""))
                    .put("created", Store.now()).put("created_by", r.flag("from_group") ? -r.need("group_id") : r.uid)
                    .put("updated", Store.now()).put("updated_by", r.uid).put("is_closed", 0).put("is_fixed", 0);
            r.s.add("topic", t);
            JSONObject c = Methods.fill(r, new JSONObject()).put("owner_id", -r.need("group_id")).put("from_id", t.optLong("created_by"))
                    .put("_type", "topic").put("_item", t.optLong("id"));
            c.remove("title");
            r.s.add("comment", c);
            return t.optLong("id");
        });
        M.put("board.editTopic", r -> {
            admin(r);
            get(r, "topic", r.owner(), r.need("topic_id")).put("title", r.str("title", ""));
            return 1;
        });
        M.put("board.deleteTopic", r -> {
            admin(r);
            return delete("topic", "topic_id").run(r);
        });
        M.put("board.closeTopic", set("topic", "topic_id", "_closed", 1));
        M.put("board.openTopic", set("topic", "topic_id", "_closed", 0));
        M.put("board.fixTopic", set("topic", "topic_id", "is_fixed", 1));
        M.put("board.unfixTopic", set("topic", "topic_id", "is_fixed", 0));
        comments("board", "topic", "topic_id", null);
        M.put("polls.getById", r -> r.s.out("poll", get(r, "poll", r.owner(), r.need("poll_id")), r.uid));
        M.put("polls.create", r -> {
            JSONObject p = new JSONObject().put("owner_id", r.owner()).put("question", r.str("question", "")).put("anonymous", r.flag("is_anonymous"))
                    .put("multiple", r.flag("is_multiple")).put("created", Store.now()).put("author_id", r.uid);
            JSONArray in = new JSONArray(r.str("add_answers", "[]")), answers = new JSONArray();
            for (int i = 0; i < in.length(); ++i)
                answers.put(new JSONObject().put("id", i + 1).put("text", in.getString(i)));
            p.put("answers", answers);
            return r.s.out("poll", r.s.add("poll", p), r.uid);
        });
        M.put("polls.addVote", r -> vote(r, true));
        M.put("polls.deleteVote", r -> vote(r, false));
        M.put("polls.getVoters", r -> {
            JSONObject votes = get(r, "poll", r.owner(), r.need("poll_id")).optJSONObject("_votes");
            JSONArray a = new JSONArray();
            for (Long ans : r.ids("answer_ids")) {
                List<Long> l = Store.longs(votes, String.valueOf(ans));
                JSONArray items = new JSONArray();
                for (Long u : l.subList(Math.min(l.size(), r.num("offset", 0)), Math.min(l.size(), r.num("offset", 0) + r.num("count", 100))))
                    items.put(r.has("fields") ? r.s.out("user", r.s.user(u), r.uid) : (Object) u);
                a.put(new JSONObject().put("answer_id", ans).put("users", new JSONObject().put("count", l.size()).put("items", items)));
            }
            return a;
        });

        Messages.register();
        Feeds.register();
    }

    // ---- small helpers of the handlers above

    static List<JSONObject> users(Req r, JSONObject o, String key) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (Long id : Store.longs(o, key)) {
            JSONObject u = r.s.user(id);
            if (u != null)
                l.add(u);
        }
        return l;
    }

    /**
     * Whether u has what the users.search parameters ask for: a parameter left out, 0 or empty asks
     * for nothing; a user without the field asked about does not match.
     */
    static boolean searched(Req r, JSONObject u) {
        String[] bdate = u.optString("bdate").split("\\.");
        int day = bdate.length > 1 ? Integer.parseInt(bdate[0]) : 0, month = bdate.length > 1 ? Integer.parseInt(bdate[1]) : 0;
        int year = bdate.length > 2 ? Integer.parseInt(bdate[2]) : 0;
        long age = year == 0 ? -1 : java.time.temporal.ChronoUnit.YEARS.between(java.time.LocalDate.of(year, month, day), java.time.LocalDate.now());
        JSONObject city = u.optJSONObject("city"), country = u.optJSONObject("country"), personal = u.optJSONObject("personal");
        StringBuilder career = new StringBuilder();
        JSONArray jobs = u.optJSONArray("career");
        for (int i = 0; jobs != null && i < jobs.length(); i++)
            career.append(jobs.optJSONObject(i).optString("company")).append(' ').append(jobs.optJSONObject(i).optString("position")).append(' ');
        return is(r, "city", city == null ? 0 : city.optLong("id")) && is(r, "country", country == null ? 0 : country.optLong("id"))
                && is(r, "sex", u.optLong("sex")) && is(r, "status", u.optLong("relation"))
                && is(r, "birth_day", day) && is(r, "birth_month", month) && is(r, "birth_year", year)
                && (r.lng("age_from", 0) == 0 || age >= r.lng("age_from", 0)) && (r.lng("age_to", 0) == 0 || age >= 0 && age <= r.lng("age_to", 0))
                && (!r.flag("online") || u.optInt("online") == 1) && (!r.flag("has_photo") || u.has("photo_100"))
                && holds(r, "hometown", u.optString("home_town")) && holds(r, "interests", u.optString("interests"))
                && holds(r, "religion", personal == null ? "" : personal.optString("religion"))
                && holds(r, "company", career.toString()) && holds(r, "position", career.toString());
    }

    /** A number parameter of users.search that is left out or 0, or equals the user's value. */
    static boolean is(Req r, String k, long value) {
        return r.lng(k, 0) == 0 || r.lng(k, 0) == value;
    }

    /** A text parameter of users.search that is left out, or is found in the user's text. */
    static boolean holds(Req r, String k, String text) {
        return !r.has(k) || text.toLowerCase().contains(r.str(k, "").toLowerCase());
    }

    /** The users.get counters of u, counted in the store. */
    static JSONObject counters(Req r, JSONObject u) throws Exception {
        long id = u.optLong("id");
        int online = 0, mutual = 0, groups = 0, gifts = 0, tagged = 0;
        for (JSONObject f : users(r, u, "_friends")) {
            online += f.optInt("online");
            mutual += r.s.friends(r.uid, f.optLong("id")) ? 1 : 0;
        }
        for (JSONObject g : r.s.list("group"))
            groups += Store.has(g, "_members", id) ? 1 : 0;
        for (JSONObject g : r.s.list("gift"))
            gifts += g.optLong("_to") == id ? 1 : 0;
        for (JSONObject v : r.s.list("video"))
            tagged += Store.has(v, "_tags", id) ? 1 : 0;
        JSONObject c = new JSONObject().put("friends", Store.longs(u, "_friends").size()).put(id == r.uid ? "online_friends" : "mutual_friends", id == r.uid ? online : mutual)
                .put("followers", Store.longs(u, "_requests").size()).put("groups", groups).put("gifts", gifts).put("user_videos", tagged)
                .put("user_photos", tagged(r, id, false).size());
        for (String[] k : new String[][]{{"albums", "photo_album"}, {"photos", "photo"}, {"audios", "audio"}, {"videos", "video"}, {"notes", "note"}}) {
            int n = 0;
            for (JSONObject o : r.s.list(k[1]))
                n += o.optLong("owner_id") == id ? 1 : 0;
            c.put(k[0], n);
        }
        return c;
    }

    static JSONArray ids(List<JSONObject> l, int offset, int count) {
        JSONArray a = new JSONArray();
        for (int i = offset; i < l.size() && i < offset + count; ++i)
            a.put(l.get(i).optLong("id"));
        return a;
    }

    static void count(JSONObject o, String k, int n) throws Exception {
        if (n > 0)
            o.put(k, n);
    }

    static JSONObject group(Req r) throws Req.ApiError {
        JSONObject g = r.s.group(r.need("group_id"));
        if (g == null)
            throw Req.invalid("group_id");
        return g;
    }

    static JSONObject admin(Req r) throws Req.ApiError {
        JSONObject g = group(r);
        if (!Store.has(g, "_admins", r.uid))
            throw new Req.ApiError(15, "Access denied: you are not a manager of this community");
        return g;
    }

    static Object online(Req r, int on) throws Exception {
        JSONObject u = r.s.user(r.uid);
        if (u.optInt("online") != on) {
            u.put("online", on);
            u.put("last_seen", new JSONObject().put("time", Store.now()).put("platform", 4));
            for (Long f : Store.longs(u, "_friends"))
                r.s.event(f, new JSONArray().put(on == 1 ? 8 : 9).put(-r.uid).put(on == 1 ? 4 : 0).put(Store.now()));
        }
        return 1;
    }

    static Object like(Req r, boolean add) throws Exception {
        String type = r.str("type", "post");
        JSONObject o = get(r, Methods.likeKind(type), r.owner(), r.need("item_id"));
        if (add)
            Store.put(o, "_likes", r.uid);
        else
            Store.drop(o, "_likes", r.uid);
        return new JSONObject().put("likes", Store.longs(o, "_likes").size());
    }

    static void avatar(JSONObject u, String url) throws Exception {
        for (String k : new String[]{"photo_50", "photo_100", "photo_200", "photo_400_orig", "photo_max", "photo_max_orig"})
            u.put(k, url);
    }

    static List<JSONObject> tagged(Req r, long uid, boolean unconfirmed) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject p : r.s.list("photo")) {
            JSONArray tags = p.optJSONArray("_tags");
            for (int i = 0; tags != null && i < tags.length(); ++i)
                if (tags.optJSONObject(i).optLong("user_id") == uid && (!unconfirmed || tags.optJSONObject(i).optInt("viewed") == 0)) {
                    l.add(p);
                    break;
                }
        }
        return l;
    }

    static Object tag(Req r, boolean remove) throws Exception {
        JSONArray tags = get(r, "photo", r.owner(), r.need("photo_id")).optJSONArray("_tags");
        for (int i = tags == null ? -1 : tags.length() - 1; i >= 0; --i)
            if (tags.getJSONObject(i).optLong("id") == r.need("tag_id")) {
                if (remove)
                    tags.remove(i);
                else
                    tags.getJSONObject(i).put("viewed", 1);
            }
        return 1;
    }

    /** Audio most often added by users, leaving out what uid (when given) has already. */
    static List<JSONObject> popular(Req r, Long uid) {
        final java.util.Map<String, Integer> adds = new java.util.HashMap<String, Integer>();
        for (JSONObject a : r.s.list("audio"))
            if (a.has("_orig"))
                adds.put(a.optString("_orig"), adds.containsKey(a.optString("_orig")) ? adds.get(a.optString("_orig")) + 1 : 1);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject a : r.s.list("audio"))
            if (!a.has("_orig") && (uid == null || a.optLong("owner_id") != uid))
                l.add(a);
        // Ranking comes only from how many stored copies point back to an audio through _orig, not
        // from VK's charts, and genre_id is not read. Audio never copied ties at 0 and, since
        // Collections.sort is stable, keeps store order; e.g. an audio copied three times goes
        // ahead of one copied once.
        java.util.Collections.sort(l, (a, b) -> {
            Integer x = adds.get(a.optLong("owner_id") + "_" + a.optLong("id")), y = adds.get(b.optLong("owner_id") + "_" + b.optLong("id"));
            return Integer.compare(y == null ? 0 : y, x == null ? 0 : x);
        });
        return l;
    }

    /** Puts the objects named in idsParam (plain ids of the owner, or "owner_id" pairs) in album or out of it. */
    static Object albums(Req r, String kind, String idsParam, long album, boolean add) throws Exception {
        List<long[]> ids = r.pairs(idsParam);
        for (Long id : r.ids(idsParam))
            ids.add(new long[]{r.owner(), id});
        if (ids.isEmpty())
            throw Req.invalid(idsParam);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (long[] id : ids)
            found.add(mine(r, get(r, kind, id[0], id[1])));
        for (JSONObject o : found) {
            if (add)
                Store.put(o, "_albums", album);
            else
                Store.drop(o, "_albums", album);
        }
        return 1;
    }

    static Object vote(Req r, boolean add) throws Exception {
        JSONObject p = get(r, "poll", r.owner(), r.need("poll_id"));
        if (p.optJSONObject("_votes") == null)
            p.put("_votes", new JSONObject());
        JSONObject votes = p.getJSONObject("_votes");
        List<Long> answers = r.ids(add ? "answer_ids" : "answer_id");
        if (answers.isEmpty())
            answers = r.ids("answer_id");
        for (Long a : answers) {
            if (votes.optJSONArray(String.valueOf(a)) == null)
                votes.put(String.valueOf(a), new JSONArray());
            if (add)
                Store.put(votes, String.valueOf(a), r.uid);
            else
                Store.drop(votes, String.valueOf(a), r.uid);
        }
        return 1;
    }

    static List<JSONObject> conversations(Req r) throws Exception {
        return Messages.conversations(r);
    }

    static List<JSONObject> notifications(Req r, long since) throws Exception {
        return Feeds.notifications(r, since);
    }
}
