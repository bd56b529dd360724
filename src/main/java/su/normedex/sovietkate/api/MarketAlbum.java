/*
 * Reads a market album's id, title and optional cover photo from JSON; parseAlbums does the same
 * for each element of an array.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketAlbum
{
	public long id;
	public String title;
	public Photo photo;

	public static MarketAlbum parse(JSONObject o) throws JSONException
	{
		MarketAlbum a = new MarketAlbum();
		// A missing id reads as 0.
		a.id = o.optLong("id");
		a.title = Api.unescape(o.optString("title"));
		JSONObject photo = o.optJSONObject("photo");
		if (photo != null)
			a.photo = Photo.parse(photo);
		return a;
	}

	public static ArrayList<MarketAlbum> parseAlbums(JSONArray a) throws JSONException
	{
		ArrayList<MarketAlbum> albums = new ArrayList<MarketAlbum>();
		if (a == null)
			return albums;
		for (int i = 0; i < a.length(); ++i)
			albums.add(parse(a.getJSONObject(i)));
		return albums;
	}
}
