/*
 * Builds a market item from JSON, reading price, photos and likes only from the blocks present,
 * and parseItems maps an array onto a list of them.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long id;
	public long owner_id;
	public String title;
	public String description;
	public String price_text;
	public String thumb_photo;
	/**
	 * Present only when the item was asked for with its photos.
	 */
	public ArrayList<Photo> photos;
	public int like_count;
	public boolean user_likes;
	public boolean can_comment;

	public static MarketItem parse(JSONObject o) throws JSONException
	{
		MarketItem m = new MarketItem();
		m.id = o.optLong("id");
		m.owner_id = o.optLong("owner_id");
		m.title = Api.unescape(o.optString("title"));
		m.description = Api.unescape(o.optString("description"));
		JSONObject price = o.optJSONObject("price");
		// price_text is null without a price object, and an empty string when the object has no
		// text.
		if (price != null)
			m.price_text = price.optString("text");
		// The null default keeps thumb_photo null rather than empty when absent.
		m.thumb_photo = o.optString("thumb_photo", null);
		JSONArray photos = o.optJSONArray("photos");
		if (photos != null)
			m.photos = Photo.parsePhotos(photos);
		JSONObject likes = o.optJSONObject("likes");
		// Without a likes object, like_count stays 0 and user_likes false.
		if (likes != null) {
			m.like_count = likes.optInt("count");
			m.user_likes = likes.optInt("user_likes") == 1;
		}
		// Only a value of 1 allows comments; a missing key means false.
		m.can_comment = o.optInt("can_comment") == 1;
		return m;
	}

	public static ArrayList<MarketItem> parseItems(JSONArray a) throws JSONException
	{
		ArrayList<MarketItem> items = new ArrayList<MarketItem>();
		if (a == null)
			return items;
		for (int i = 0; i < a.length(); ++i)
			items.add(parse(a.getJSONObject(i)));
		return items;
	}
}
