/*
 * Turns JSON into Product records with an id, purchase flag, title and sticker id array;
 * parseProducts reads items that are products themselves, and parseStockItems reads items that
 * each wrap one under "product".
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int id;
	public boolean purchased;
	public String title;
	public int[] sticker_ids;

	private static Product parse(JSONObject o) throws JSONException
	{
		Product p = new Product();
		p.id = o.getInt("id");
		// Only the integer 1 counts as purchased; a missing key reads as 0 and so false.
		p.purchased = o.optInt("purchased") == 1;
		p.title = o.optString("title");
		JSONObject stickers = o.optJSONObject("stickers");
		// Without a "stickers" object, sticker_ids stays null rather than empty.
		if (stickers != null) {
			JSONArray arr = stickers.optJSONArray("sticker_ids");
			int l = arr.length();
			p.sticker_ids = new int[l];
			for (int i = 0; i < l; ++i) {
				p.sticker_ids[i] = arr.getInt(i);
			}
		}
		return p;
	}

	public static ArrayList<Product> parseProducts(JSONObject o) throws JSONException
	{
		ArrayList<Product> a = new ArrayList<Product>();
		// The input must carry an "items" array, since optJSONArray returns null otherwise and the
		// length() call then fails.
		JSONArray json_items = o.optJSONArray("items");
		for (int i = 0; i < json_items.length(); ++i) {
			a.add(parse(json_items.optJSONObject(i)));
		}
		return a;
	}

	public static ArrayList<Product> parseStockItems(JSONObject o) throws JSONException
	{
		ArrayList<Product> a = new ArrayList<Product>();
		JSONArray json_items = o.optJSONArray("items");
		for (int i = 0; i < json_items.length(); ++i) {
			JSONObject json_product = json_items.optJSONObject(i).optJSONObject("product");
			a.add(parse(json_product));
		}
		return a;
	}

}
