/*
 * Builds a sticker with its id and up to three image URLs taken from a JSON object.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sticker implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long id;

	public String photo_64;
	public String photo_128;
	public String photo_256;

	public static Sticker parse(JSONObject o)
	{
		Sticker s = new Sticker();
		s.id = o.optLong("sticker_id");
		JSONArray a = o.optJSONArray("images_with_background");
		// Sort the images into size slots by their height
		for (int i = 0; a != null && i < a.length(); ++i) {
			JSONObject image = a.optJSONObject(i);
			int h = image.optInt("height");
			String url = image.optString("url");
			// For example height 128 fills photo_128, and images 384 or taller are dropped; a
			// later image in the same slot replaces an earlier one.
			if (h < 96) s.photo_64 = url;
			else if (h < 192) s.photo_128 = url;
			else if (h < 384) s.photo_256 = url;
		}
		return s;
	}

}
