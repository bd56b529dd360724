/*
 * Builds serializable Video objects from video JSON and forms a page link for them. parse reads
 * ids, texts and counts, picks preview images through imageUrl or, without an image array, from
 * the photo_* keys, collects the file links, and reads both privacy fields through parsePrivacy.
 * parseVideos maps an array through parse; getVideoUrl joins owner and video id onto a base
 * address from ExtraFeatures.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.sellavio.katextra.ExtraFeatures;

public class Video implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long vid;
	public long owner_id;
	public String title;
	public String description;
	public long duration;
	public long date;
	public int views;
	public String image;
	public String image_big;
	public String player;
	public String access_key;
	/**
	 * Stays 0, and user_likes stays null, when the reply has no likes object.
	 */
	public int like_count;
	public Boolean user_likes;
	public String mp4_240;
	public String mp4_360;
	public String mp4_480;
	public String mp4_720;
	public String mp4_1080;
	public String flv_320;
	public String live;
	public String external;
	/**
	 * Only own videos carry these; they are not kept when the video is stored.
	 */
	public transient Privacy privacy_view;
	public transient Privacy privacy_comment;

	public static Video parse(JSONObject o) throws JSONException
	{
		Video v = new Video();
		// Newer id key first, vid as fallback, 0 when both are missing.
		v.vid = o.optLong("id", o.optLong("vid"));
		v.owner_id = o.optLong("owner_id");
		v.title = Api.unescape(o.optString("title"));
		v.description = Api.unescape(o.optString("description"));
		v.duration = o.optLong("duration");
		v.date = o.optLong("date");
		v.views = o.optInt("views");
		v.player = o.optString("player", null);
		v.access_key = o.optString("access_key", null);
		// The image array is {url, width, height}: image is for lists, image_big for previews.
		JSONArray images = o.optJSONArray("image");
		if (images != null) {
			v.image = imageUrl(images, 300);
			v.image_big = imageUrl(images, 600);
		} else {
			// Without an image array, photo_320 is preferred over photo_130, and image_big falls
			// back to image when photo_800 is absent.
			v.image = o.optString("photo_320", o.optString("photo_130", null));
			v.image_big = o.optString("photo_800", v.image);
		}
		JSONObject likes = o.optJSONObject("likes");
		if (likes != null) {
			v.like_count = likes.optInt("count");
			v.user_likes = likes.optInt("user_likes") == 1;
		}
		JSONObject files = o.optJSONObject("files");
		if (files != null) {
			v.mp4_240 = files.optString("mp4_240", null);
			v.mp4_360 = files.optString("mp4_360", null);
			v.mp4_480 = files.optString("mp4_480", null);
			v.mp4_720 = files.optString("mp4_720", null);
			v.mp4_1080 = files.optString("mp4_1080", null);
			v.flv_320 = files.optString("flv_320", null);
			// The hls link wins over live when both are present.
			v.live = files.optString("hls", files.optString("live", null));
			v.external = files.optString("external", null);
		}
		v.privacy_view = parsePrivacy(o.opt("privacy_view"));
		v.privacy_comment = parsePrivacy(o.opt("privacy_comment"));
		return v;
	}

	/**
	 * The narrowest image at least min_width wide, or the widest one when none is that wide.
	 */
	private static String imageUrl(JSONArray images, int min_width)
	{
		// Example with widths 130, 320 and 800: min_width 300 gives the 320 image and 600 gives
		// the 800 one; with only 130 and 160, both calls give 160, the widest.
		JSONObject fit = null, widest = null;
		for (int i = 0; i < images.length(); ++i) {
			JSONObject im = images.optJSONObject(i);
			int w = im.optInt("width");
			if (w >= min_width && (fit == null || w < fit.optInt("width")))
				fit = im;
			if (widest == null || w > widest.optInt("width"))
				widest = im;
		}
		if (fit == null)
			fit = widest;
		// An empty array leaves both candidates null and gives null.
		return fit != null ? fit.optString("url", null) : null;
	}

	/**
	 * The API gives privacy as {category: ...}; older replies give an array of values.
	 */
	static Privacy parsePrivacy(Object o) throws JSONException
	{
		if (o instanceof JSONObject)
			return Privacy.parseString(((JSONObject) o).optString("category", null));
		if (o instanceof JSONArray)
			return Privacy.parse((JSONArray) o);
		// Any other value, including a missing key, gives null.
		return null;
	}

	public static ArrayList<Video> parseVideos(JSONArray a) throws JSONException
	{
		ArrayList<Video> videos = new ArrayList<Video>();
		if (a == null)
			return videos;
		for (int i = 0; i < a.length(); ++i)
			videos.add(parse(a.getJSONObject(i)));
		return videos;
	}

	public String getVideoUrl()
	{
		return getVideoUrl(owner_id, vid);
	}

	/**
	 * Example: owner -5 and vid 7 give the base followed by "/video-5_7".
	 */
	public static String getVideoUrl(long owner_id, long vid)
	{
		return ExtraFeatures.getVideoUrl() + "/video" + owner_id + "_" + vid;
	}
}
