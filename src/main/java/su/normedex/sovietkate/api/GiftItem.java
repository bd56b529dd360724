/*
 * Turns a received-gift JSON object into a GiftItem, and a JSON array of them into a list.
 * parseGifts calls parse once per element, in order, and Gift.parse fills the nested gift when it
 * is present.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One gift a user received.
 */
public class GiftItem
{
	/**
	 * Null or 0 when the sender is hidden.
	 */
	public Long from_id;
	public String message;
	public long date;
	public Gift gift;
	public Integer privacy;

	public static GiftItem parse(JSONObject o) throws JSONException
	{
		GiftItem g = new GiftItem();
		// The has check keeps from_id null when the key is absent, where optLong alone would give
		// 0.
		if (o.has("from_id"))
			g.from_id = o.optLong("from_id");
		g.message = Api.unescape(o.optString("message"));
		g.date = o.optLong("date");
		JSONObject gift = o.optJSONObject("gift");
		if (gift != null)
			g.gift = Gift.parse(gift);
		// privacy stays null unless the key exists.
		if (o.has("privacy"))
			g.privacy = o.optInt("privacy");
		return g;
	}

	public static ArrayList<GiftItem> parseGifts(JSONArray a) throws JSONException
	{
		ArrayList<GiftItem> gifts = new ArrayList<GiftItem>();
		// A null array gives an empty list, not null.
		if (a == null)
			return gifts;
		for (int i = 0; i < a.length(); ++i)
			gifts.add(parse(a.getJSONObject(i)));
		return gifts;
	}
}
