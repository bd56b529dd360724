/*
 * Reads a photo or video album from a JSON object into a serializable value. The cover address is
 * taken directly or from a nested photo, and a JSON array is turned into a list of such albums.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo album.
 */
public class Album implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long aid;
	public long owner_id;
	public String title;
	public String description;
	public String thumb_src;
	public int size;
	/**
	 * Who may see the album; not kept when the album is stored as an attachment.
	 */
	public transient Privacy privacy;

	public static Album parse(JSONObject o) throws JSONException
	{
		Album a = new Album();
		// The id comes from "id", falls back to "aid", and is 0 when neither key is present.
		a.aid = o.optLong("id", o.optLong("aid"));
		a.owner_id = o.optLong("owner_id");
		a.title = Api.unescape(o.optString("title"));
		a.description = Api.unescape(o.optString("description"));
		a.thumb_src = o.optString("thumb_src", null);
		JSONObject thumb = o.optJSONObject("thumb");
		// A direct thumb_src wins. Only when it is missing is the nested thumb object parsed as a
		// photo so its src can be used.
		if (a.thumb_src == null && thumb != null)
			a.thumb_src = Photo.parse(thumb).src;
		a.size = o.optInt("size");
		a.privacy = Video.parsePrivacy(o.opt("privacy_view"));
		return a;
	}

	public static ArrayList<Album> parseAlbums(JSONArray a) throws JSONException
	{
		ArrayList<Album> albums = new ArrayList<Album>();
		// A null array gives an empty list, never null.
		if (a == null)
			return albums;
		for (int i = 0; i < a.length(); ++i)
			albums.add(parse(a.getJSONObject(i)));
		return albums;
	}
}
