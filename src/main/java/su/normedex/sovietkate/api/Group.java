/*
 * Builds a community from its API JSON object, reading each optional block (cover, market,
 * ban_info, counters) only when it is present, so fields of missing blocks keep their defaults.
 * Nested objects go to Audio, Contact, Link and Page parsers, and closestImage picks cover urls by
 * width. parseGroups applies parse to each element of an array.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long gid;
	public String name;
	public String photo; // 50px
	public String photo_medium; // 100px
	public String photo_big; // 200px
	/**
	 * 0 open, 1 closed, 2 private.
	 */
	public Integer is_closed;
	/**
	 * 0 group, 1 public page, 2 event.
	 */
	public Integer type;
	public boolean is_member;
	public boolean is_admin;
	/**
	 * 1 moderator, 2 editor, 3 administrator.
	 */
	public int admin_level;
	public Integer members_count;
	public Integer verified;
	/**
	 * Unix time in seconds of an event's start.
	 */
	public Long start_date;
	public String status;
	public Audio status_audio;
	public String description;
	public String wiki_page;
	public String cover_400;
	public String cover_800;
	public Boolean can_message;
	public boolean can_see_all_posts;
	public Integer is_favorite;
	public Integer is_messages_blocked;
	public ArrayList<Contact> contacts;
	public ArrayList<Link> links;
	/**
	 * Who invited the current user, in groups.getInvites.
	 */
	public Long invited_by;

	public Boolean market_enabled;
	/** 0 where the community names no market contact. */
	public Long market_contact_id = 0L;
	public Page market_wiki;

	/**
	 * Set when the current user is banned in the community.
	 */
	public Long ban_info_end_date;
	public String ban_info_comment;
	public Integer ban_info_reason;

	public Integer photos_count;
	public Integer albums_count;
	public Integer topics_count;
	public Integer videos_count;
	public Integer audios_count;
	public Integer docs_count;
	/**
	 * Wall posts; the community counters have none, so it is filled from the wall.
	 */
	public Integer posts_count;

	public static Group parse(JSONObject o) throws JSONException
	{
		Group g = new Group();
		// getLong throws JSONException when id is missing, so an object without an id fails the
		// whole parse, and the whole list in parseGroups.
		g.gid = o.getLong("id");
		g.name = Api.unescape(o.optString("name"));
		g.photo = User.opt(o, "photo_50");
		g.photo_medium = User.opt(o, "photo_100");
		g.photo_big = User.opt(o, "photo_200");
		g.is_closed = User.optInteger(o, "is_closed");
		String type = o.optString("type");
		// Any other type string, or a missing one, leaves type null.
		if ("group".equals(type))
			g.type = 0;
		else if ("page".equals(type))
			g.type = 1;
		else if ("event".equals(type))
			g.type = 2;
		// Only an exact 1 counts as true; a missing key reads as 0 and so as false.
		g.is_member = o.optInt("is_member") == 1;
		g.is_admin = o.optInt("is_admin") == 1;
		g.admin_level = o.optInt("admin_level");
		g.members_count = User.optInteger(o, "members_count");
		g.verified = User.optInteger(o, "verified");
		if (o.has("start_date"))
			g.start_date = o.getLong("start_date");
		g.status = User.optUnescaped(o, "status");
		JSONObject status_audio = o.optJSONObject("status_audio");
		if (status_audio != null)
			g.status_audio = Audio.parse(status_audio);
		g.description = User.optUnescaped(o, "description");
		g.wiki_page = User.opt(o, "wiki_page");

		JSONObject cover = o.optJSONObject("cover");
		// Covers are read only when cover.enabled is 1; otherwise both cover urls stay null.
		JSONArray images = cover != null && cover.optInt("enabled") == 1 ? cover.optJSONArray("images") : null;
		if (images != null) {
			// Each target width is matched separately, so both fields can end up with the same url
			// when only one image exists.
			g.cover_400 = closestImage(images, 400);
			g.cover_800 = closestImage(images, 800);
		}

		// can_message stays null when the key is absent, which keeps unknown apart from false.
		if (o.has("can_message"))
			g.can_message = o.optInt("can_message") == 1;
		// Without the field nothing is known to be hidden.
		g.can_see_all_posts = o.optInt("can_see_all_posts", 1) == 1;
		g.is_favorite = User.optInteger(o, "is_favorite");
		g.is_messages_blocked = User.optInteger(o, "is_messages_blocked");
		JSONArray contacts = o.optJSONArray("contacts");
		if (contacts != null)
			g.contacts = Contact.parseContacts(contacts);
		JSONArray links = o.optJSONArray("links");
		if (links != null) {
			g.links = new ArrayList<Link>();
			for (int i = 0; i < links.length(); ++i)
				g.links.add(Link.parse(links.getJSONObject(i)));
		}
		if (o.has("invited_by"))
			g.invited_by = o.getLong("invited_by");

		// Without a market object, market_enabled stays null and market_contact_id keeps its
		// initial 0.
		JSONObject market = o.optJSONObject("market");
		if (market != null) {
			g.market_enabled = market.optInt("enabled") == 1;
			if (market.has("contact_id"))
				g.market_contact_id = market.getLong("contact_id");
			JSONObject wiki = market.optJSONObject("wiki");
			if (wiki != null)
				g.market_wiki = Page.parse(wiki);
		}

		JSONObject ban_info = o.optJSONObject("ban_info");
		if (ban_info != null) {
			// end_date is kept as null unless present, so a ban with no end date has a null
			// ban_info_end_date.
			if (ban_info.has("end_date"))
				g.ban_info_end_date = ban_info.getLong("end_date");
			g.ban_info_comment = User.optUnescaped(ban_info, "comment");
			g.ban_info_reason = User.optInteger(ban_info, "reason");
		}

		// Counters lack posts, so parse never sets posts_count.
		JSONObject counters = o.optJSONObject("counters");
		if (counters != null) {
			g.photos_count = User.optInteger(counters, "photos");
			g.albums_count = User.optInteger(counters, "albums");
			g.topics_count = User.optInteger(counters, "topics");
			g.videos_count = User.optInteger(counters, "videos");
			g.audios_count = User.optInteger(counters, "audios");
			g.docs_count = User.optInteger(counters, "docs");
		}
		return g;
	}

	/**
	 * The url of the image whose width is nearest to the given one.
	 */
	private static String closestImage(JSONArray images, int width) throws JSONException
	{
		String url = null;
		// Starting at the largest int makes the first image always win the first comparison, so a
		// non-empty array always yields a url.
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < images.length(); ++i) {
			JSONObject image = images.getJSONObject(i);
			// An image without width counts as width 0.
			int d = Math.abs(image.optInt("width") - width);
			// The strict comparison keeps the earlier image on a tie. Example with widths 200,
			// 510, 807: for 400 the distances are 200, 110 and 407, giving the 510 image; for 800
			// they are 600, 290 and 7, giving the 807 one.
			if (d < best) {
				best = d;
				url = image.optString("url");
			}
		}
		// An empty array returns null.
		return url;
	}

	public static ArrayList<Group> parseGroups(JSONArray a) throws JSONException
	{
		ArrayList<Group> out = new ArrayList<Group>();
		// A null array yields an empty list.
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i) {
			out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

}
