/*
 * Maps a wall post's JSON onto a Serializable WallMessage. parse calls itself for each entry of
 * copy_history, so every post of a repost chain becomes a WallMessage with the same fields. It
 * also flattens the likes, reposts, comments and views objects into plain counters and flags.
 * postType turns the post_type string into a small code, parseStatistics turns the ad list into
 * pairs, and parsePosts maps a whole array of posts.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wall post. copy_owner_id and copy_text describe a repost; DataHelper.repostCompatibilityHack
 * fills them from copy_history.
 */
public class WallMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long id;
	/**
	 * The wall owner.
	 */
	public long to_id;
	public long from_id;
	public long date;
	public String text;
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	public ArrayList<WallMessage> copy_history;
	public long copy_owner_id;
	public String copy_text;
	public long signer_id;
	/**
	 * 0 post, 1 copy, 2 postponed, 3 suggested, 4 reply.
	 */
	public int post_type;
	public boolean is_pinned;
	public long like_count;
	public boolean user_like;
	public long reposts_count;
	public boolean user_reposted;
	public int comment_count;
	public boolean comment_can_post = true;
	public Integer views;
	/**
	 * Promoted posts only.
	 */
	public String ad_data;
	public String track_code;
	public ArrayList<String[]> statistics;

	public static WallMessage parse(JSONObject o) throws JSONException
	{
		WallMessage w = new WallMessage();
		w.id = o.optLong("id");
		// The wall owner comes from "owner_id", with "to_id" as the fallback; it is 0 when both
		// are missing.
		w.to_id = o.optLong("owner_id", o.optLong("to_id"));
		w.from_id = o.optLong("from_id");
		w.date = o.optLong("date");
		w.text = Api.unescape(o.optString("text"));
		w.attachments = Attachment.parseAll(o);
		JSONArray copy = o.optJSONArray("copy_history");
		// copy_history stays null when the key is absent, and becomes an empty list for an empty
		// array.
		if (copy != null) {
			w.copy_history = new ArrayList<WallMessage>();
			for (int i = 0; i < copy.length(); ++i)
				w.copy_history.add(parse(copy.getJSONObject(i)));
		}
		w.signer_id = o.optLong("signer_id");
		// A missing post_type reads as "", which postType maps to 0.
		w.post_type = postType(o.optString("post_type"));
		w.is_pinned = o.optInt("is_pinned") == 1;
		JSONObject likes = o.optJSONObject("likes");
		if (likes != null) {
			w.like_count = likes.optLong("count");
			w.user_like = likes.optInt("user_likes") == 1;
		}
		JSONObject reposts = o.optJSONObject("reposts");
		if (reposts != null) {
			w.reposts_count = reposts.optLong("count");
			w.user_reposted = reposts.optInt("user_reposted") == 1;
		}
		JSONObject comments = o.optJSONObject("comments");
		if (comments != null) {
			w.comment_count = comments.optInt("count");
			// can_post defaults to 1, so a comments object without it still allows posting, as
			// does a post with no comments object at all.
			w.comment_can_post = comments.optInt("can_post", 1) == 1;
		}
		JSONObject views = o.optJSONObject("views");
		// views stays null without a views object, so an unknown count is kept apart from 0.
		if (views != null)
			w.views = views.optInt("count");
		// The null fallback leaves these fields null when the key is absent, instead of an empty
		// string.
		w.ad_data = o.optString("ad_data", null);
		w.track_code = o.optString("track_code", null);
		w.statistics = parseStatistics(o.optJSONArray("ads_statistics"));
		return w;
	}

	static int postType(String type)
	{
		// Only exact matches count: "suggest" gives 3, while "" or "Copy" gives 0.
		if (type.equals("copy")) return 1;
		if (type.equals("postpone")) return 2;
		if (type.equals("suggest")) return 3;
		if (type.equals("reply")) return 4;
		return 0;
	}

	/**
	 * Ad tracking urls as {type, url} pairs; null when there are none.
	 */
	static ArrayList<String[]> parseStatistics(JSONArray a)
	{
		if (a == null)
			return null;
		ArrayList<String[]> stats = new ArrayList<String[]>();
		for (int i = 0; i < a.length(); ++i) {
			JSONObject s = a.optJSONObject(i);
			// Entries that are not objects are skipped; a missing type or url becomes "".
			if (s != null)
				stats.add(new String[]{s.optString("type"), s.optString("url")});
		}
		return stats;
	}

	public static ArrayList<WallMessage> parsePosts(JSONArray a) throws JSONException
	{
		ArrayList<WallMessage> posts = new ArrayList<WallMessage>();
		// A missing array gives an empty list, never null.
		if (a == null)
			return posts;
		for (int i = 0; i < a.length(); ++i)
			posts.add(parse(a.getJSONObject(i)));
		return posts;
	}
}
