/*
 * Builds User objects from users.get-style JSON and offers id helpers for communities that act as
 * senders. parse fills each field from its key through the helpers opt, optUnescaped and
 * optInteger, so missing or JSON-null keys leave reference fields null instead of empty strings or
 * zeros, while primitive counters stay 0 when absent. parseUsers maps a whole array through parse.
 * The static helpers convert between a community id and the negative id that stands for it as a
 * user id.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long uid;
	public String first_name;
	public String last_name;
	public String nickname;
	/**
	 * The screen name, e.g. "id5" or a chosen short name.
	 */
	public String domain;
	public String status;
	public Audio status_audio;
	/**
	 * "deleted" or "banned" for a deactivated page.
	 */
	public String deactivated;

	public String photo; // 50px
	public String photo_medium_rec; // 100px, square
	public String photo_200;
	public String photo_big; // 200px, original shape
	public String photo_400_orig;
	/**
	 * The part of the original photo the user chose as the avatar.
	 */
	public Rect crop_photo_rect;

	/**
	 * Never null after parse: a missing online flag reads as 0 and becomes false.
	 */
	public Boolean online;
	public Boolean online_mobile;
	/**
	 * Unix time in seconds; 0 when unknown.
	 */
	public long last_seen;

	/**
	 * 1 female, 2 male; null when unknown.
	 */
	public Integer sex;
	public String birthdate; // d.M.yyyy or d.M
	public Integer city;
	public Integer country;
	public Integer relation;
	public Long relation_partner_id;
	public String relation_partner_first_name;
	public String relation_partner_last_name;
	public ArrayList<Relative> relatives;

	public String mobile_phone;
	public String home_phone;
	public String site;
	public String skype;
	public String facebook;
	public String facebook_name;
	public String twitter;
	public String livejournal;
	public String instagram;

	public String university_name;
	public String faculty_name;
	public Integer graduation;

	public String activities;
	public String interests;
	public String music;
	public String movies;
	public String tv;
	public String books;
	public String games;
	public String about;
	public String quotes;

	/**
	 * Primitive counters are 0 both when the counters object is missing and when a key in it is
	 * absent; only the boxed counters can be null.
	 */
	public int friends_count;
	public Integer online_friends_count;
	public Integer mutual_friends_count;
	public int albums_count;
	public int photo_count;
	public int user_photos_count;
	public int audios_count;
	public int videos_count;
	public int user_videos_count;
	public int notes_count;
	public int groups_count;
	public int followers_count;
	public int gifts_count;
	/**
	 * Wall posts; the users.get counters have none, so it is filled from the wall.
	 */
	public Integer posts_count;

	public Integer verified;
	public Integer rate;
	public Integer is_favorite;
	public Integer can_write_private_message;
	public Integer blacklisted;
	public Integer blacklisted_by_me;
	public Boolean is_closed;

	/**
	 * The manager role in a community: creator, administrator, editor, moderator.
	 */
	public String role;
	/**
	 * Who invited this member to a chat.
	 */
	public Long invited_by;
	/**
	 * The ids of the owner's friend lists this friend is in, joined with commas, e.g. "28,3".
	 */
	public String friends_list_ids;

	/**
	 * A rectangle in percent of the photo's width and height.
	 */
	public static class Rect implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Only the vertical bounds are kept; parse defaults them to 0 and 100, the full height.
		 */
		public double y1;
		public double y2;
	}

	/**
	 * Messages from a community carry its id negated as the sender, the "virtual user".
	 */
	public static boolean isVirtualUser(long uid)
	{
		// Example: a community with id 42 appears as sender -42, so -42 counts as virtual and
		// virtualUserIdToGroupId(-42) gives 42.
		return uid < 0;
	}

	public static long virtualUserIdToGroupId(long uid)
	{
		return -uid;
	}

	public static long groupIdToVirtualUserId(long gid)
	{
		return -gid;
	}

	public static User parse(JSONObject o) throws JSONException
	{
		User u = new User();
		// getLong, not optLong: an object without id throws JSONException, which aborts the whole
		// parseUsers call.
		u.uid = o.getLong("id");
		u.first_name = Api.unescape(o.optString("first_name"));
		u.last_name = Api.unescape(o.optString("last_name"));
		u.nickname = optUnescaped(o, "nickname");
		u.domain = opt(o, "screen_name");
		u.status = optUnescaped(o, "status");
		// When status is missing or JSON null, the activity key is read instead.
		if (u.status == null)
			u.status = optUnescaped(o, "activity");
		JSONObject status_audio = o.optJSONObject("status_audio");
		if (status_audio != null)
			u.status_audio = Audio.parse(status_audio);
		// Null when the key is absent.
		u.deactivated = opt(o, "deactivated");

		u.photo = opt(o, "photo_50");
		u.photo_medium_rec = opt(o, "photo_100");
		u.photo_200 = opt(o, "photo_200");
		u.photo_big = opt(o, "photo_200_orig");
		u.photo_400_orig = opt(o, "photo_400_orig");
		JSONObject crop_photo = o.optJSONObject("crop_photo");
		// The rect is only made when crop_photo holds a crop object; otherwise crop_photo_rect
		// stays null.
		if (crop_photo != null && crop_photo.optJSONObject("crop") != null) {
			JSONObject crop = crop_photo.getJSONObject("crop");
			u.crop_photo_rect = new Rect();
			u.crop_photo_rect.y1 = crop.optDouble("y", 0);
			u.crop_photo_rect.y2 = crop.optDouble("y2", 100);
		}

		u.online = o.optInt("online") == 1;
		u.online_mobile = o.optInt("online_mobile") == 1;
		// last_seen stays 0 when the object is missing or has no time.
		JSONObject last_seen = o.optJSONObject("last_seen");
		if (last_seen != null)
			u.last_seen = last_seen.optLong("time");

		u.sex = optInteger(o, "sex");
		u.birthdate = opt(o, "bdate");
		// city and country come as objects and only their id is kept; a missing object leaves the
		// field null.
		JSONObject city = o.optJSONObject("city");
		if (city != null)
			u.city = city.optInt("id");
		JSONObject country = o.optJSONObject("country");
		if (country != null)
			u.country = country.optInt("id");
		u.relation = optInteger(o, "relation");
		JSONObject partner = o.optJSONObject("relation_partner");
		if (partner != null) {
			u.relation_partner_id = partner.optLong("id");
			u.relation_partner_first_name = Api.unescape(partner.optString("first_name"));
			u.relation_partner_last_name = Api.unescape(partner.optString("last_name"));
		}
		// A key present but not holding an array passes null to parseRelatives.
		if (o.has("relatives"))
			u.relatives = Relative.parseRelatives(o.optJSONArray("relatives"));

		u.mobile_phone = opt(o, "mobile_phone");
		u.home_phone = opt(o, "home_phone");
		u.site = opt(o, "site");
		u.skype = opt(o, "skype");
		u.facebook = opt(o, "facebook");
		u.facebook_name = optUnescaped(o, "facebook_name");
		u.twitter = opt(o, "twitter");
		u.livejournal = opt(o, "livejournal");
		u.instagram = opt(o, "instagram");

		u.university_name = optUnescaped(o, "university_name");
		u.faculty_name = optUnescaped(o, "faculty_name");
		u.graduation = optInteger(o, "graduation");

		u.activities = optUnescaped(o, "activities");
		u.interests = optUnescaped(o, "interests");
		u.music = optUnescaped(o, "music");
		u.movies = optUnescaped(o, "movies");
		u.tv = optUnescaped(o, "tv");
		u.books = optUnescaped(o, "books");
		u.games = optUnescaped(o, "games");
		u.about = optUnescaped(o, "about");
		u.quotes = optUnescaped(o, "quotes");

		JSONObject counters = o.optJSONObject("counters");
		if (counters != null) {
			u.friends_count = counters.optInt("friends");
			u.online_friends_count = optInteger(counters, "online_friends");
			u.mutual_friends_count = optInteger(counters, "mutual_friends");
			u.albums_count = counters.optInt("albums");
			u.photo_count = counters.optInt("photos");
			u.user_photos_count = counters.optInt("user_photos");
			u.audios_count = counters.optInt("audios");
			u.videos_count = counters.optInt("videos");
			u.user_videos_count = counters.optInt("user_videos");
			u.notes_count = counters.optInt("notes");
			u.groups_count = counters.optInt("groups");
			u.followers_count = counters.optInt("followers");
			u.gifts_count = counters.optInt("gifts");
		}

		u.verified = optInteger(o, "verified");
		u.rate = optInteger(o, "rate");
		u.is_favorite = optInteger(o, "is_favorite");
		u.can_write_private_message = optInteger(o, "can_write_private_message");
		u.blacklisted = optInteger(o, "blacklisted");
		u.blacklisted_by_me = optInteger(o, "blacklisted_by_me");
		// Checked with has so that a missing key leaves is_closed null rather than false.
		if (o.has("is_closed"))
			u.is_closed = o.optBoolean("is_closed");

		u.role = opt(o, "role");
		// invited_by stays null when absent; a present value that is not a number throws.
		if (o.has("invited_by"))
			u.invited_by = o.getLong("invited_by");
		JSONArray lists = o.optJSONArray("lists");
		// An empty lists array leaves friends_list_ids null; join puts commas between elements,
		// e.g. [28,3] gives "28,3".
		if (lists != null && lists.length() > 0)
			u.friends_list_ids = lists.join(",");
		return u;
	}

	/**
	 * A null array gives an empty list; one bad element throws and no partial list is returned.
	 */
	public static ArrayList<User> parseUsers(JSONArray a) throws JSONException
	{
		ArrayList<User> out = new ArrayList<User>();
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i) {
			out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

	/**
	 * A missing key or a JSON null gives null.
	 */
	static String opt(JSONObject o, String key)
	{
		// isNull is true both for an absent key and for JSON null, so {"site":null} and {} both
		// give null, while {"site":"x"} gives "x".
		return o.isNull(key) ? null : o.optString(key);
	}

	static String optUnescaped(JSONObject o, String key)
	{
		return o.isNull(key) ? null : Api.unescape(o.optString(key));
	}

	/**
	 * Same null rule; a present value that is not a number becomes 0 through optInt.
	 */
	static Integer optInteger(JSONObject o, String key)
	{
		return o.isNull(key) ? null : Integer.valueOf(o.optInt(key));
	}

}
