package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long pid;
	public long aid;
	/**
	 * Kept as text; callers parse it with Long.parseLong.
	 */
	public String owner_id;
	public String user_id;
	public String src;
	public String src_256;
	public String src_big;
	public String src_xbig;
	public String src_xxbig;
	public String src_xxxbig;
	public int width;
	public int height;
	public String phototext;
	public long created;
	public String access_key;
	public String lat;
	public String lon;
	/**
	 * Boxed so that counts the reply did not carry stay null.
	 */
	public Integer like_count;
	public Boolean user_likes;
	public Integer comments_count;
	public Boolean can_comment;
	public Integer tags_count;

	/**
	 * Sizes come as an array of {type, url or src, width, height}. The letters follow the API:
	 * s 75, m 130, x 604, y 807, z 1080, w 2560, and o..r the proportional crops.
	 */
	public static Photo parse(JSONObject o) throws JSONException
	{
		Photo p = new Photo();
		p.pid = o.optLong("id", o.optLong("pid"));
		p.aid = o.optLong("album_id", o.optLong("aid"));
		p.owner_id = String.valueOf(o.optLong("owner_id"));
		// 100 is the id the API puts for photos uploaded by a group itself.
		if (o.has("user_id") && o.optLong("user_id") != 100)
			p.user_id = String.valueOf(o.optLong("user_id"));
		p.phototext = Api.unescape(o.optString("text"));
		p.created = o.optLong("date", o.optLong("created"));
		p.access_key = o.optString("access_key", null);
		p.width = o.optInt("width");
		p.height = o.optInt("height");
		JSONArray sizes = o.optJSONArray("sizes");
		if (sizes != null)
			p.setSizes(sizes);
		if (o.has("lat") && o.has("long")) {
			p.lat = String.valueOf(o.optDouble("lat"));
			p.lon = String.valueOf(o.optDouble("long"));
		}
		JSONObject likes = o.optJSONObject("likes");
		if (likes != null) {
			p.like_count = likes.optInt("count");
			p.user_likes = likes.optInt("user_likes") == 1;
		}
		JSONObject comments = o.optJSONObject("comments");
		if (comments != null)
			p.comments_count = comments.optInt("count");
		if (o.has("can_comment"))
			p.can_comment = o.optInt("can_comment") == 1;
		JSONObject tags = o.optJSONObject("tags");
		if (tags != null)
			p.tags_count = tags.optInt("count");
		return p;
	}

	void setSizes(JSONArray sizes)
	{
		src = sizeUrl(sizes, "msx");
		src_big = sizeUrl(sizes, "xrqyzwpms");
		src_xbig = sizeUrl(sizes, "y");
		src_xxbig = sizeUrl(sizes, "z");
		src_xxxbig = sizeUrl(sizes, "w");
		// The smallest size at least 256 wide, else the widest one.
		JSONObject best = null, widest = null;
		for (int i = 0; i < sizes.length(); ++i) {
			JSONObject s = sizes.optJSONObject(i);
			int w = s.optInt("width");
			if (widest == null || w > widest.optInt("width"))
				widest = s;
			if (w >= 256 && (best == null || w < best.optInt("width")))
				best = s;
		}
		if (best == null)
			best = widest;
		if (best != null)
			src_256 = url(best);
		if ((width == 0 || height == 0) && widest != null) {
			width = widest.optInt("width");
			height = widest.optInt("height");
		}
		if (src == null)
			src = src_256;
		if (src_big == null)
			src_big = src_256;
	}

	/**
	 * Url of the first size whose type letter appears in types, tried in the order of types.
	 */
	static String sizeUrl(JSONArray sizes, String types)
	{
		for (int t = 0; t < types.length(); ++t) {
			String type = types.substring(t, t + 1);
			for (int i = 0; i < sizes.length(); ++i) {
				JSONObject s = sizes.optJSONObject(i);
				if (s != null && type.equals(s.optString("type")))
					return url(s);
			}
		}
		return null;
	}

	private static String url(JSONObject size)
	{
		return size.has("url") ? size.optString("url") : size.optString("src", null);
	}

	public static ArrayList<Photo> parsePhotos(JSONArray a) throws JSONException
	{
		ArrayList<Photo> photos = new ArrayList<Photo>();
		if (a == null)
			return photos;
		for (int i = 0; i < a.length(); ++i)
			photos.add(parse(a.getJSONObject(i)));
		return photos;
	}
}
