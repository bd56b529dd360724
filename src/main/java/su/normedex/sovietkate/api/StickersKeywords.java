/*
 * Builds a lookup from each keyword to the sticker ids it suggests, read from a JSON dictionary of
 * word groups.
 */
package su.normedex.sovietkate.api;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickersKeywords
{
	public HashMap<String, int[]> map = new HashMap<String, int[]>();


	public static StickersKeywords parse(JSONObject o) throws JSONException
	{
		StickersKeywords sk = new StickersKeywords();
		JSONArray keywords = o.getJSONArray("dictionary");
		for (int i = 0; i < keywords.length(); ++i) {
			JSONObject k = keywords.getJSONObject(i);
			JSONArray stickers = k.getJSONArray("user_stickers");
			// Groups with no stickers are skipped. All words of a group share one array, and a
			// word seen again in a later group replaces the earlier mapping.
			if (stickers.length() == 0) continue;
			int[] s = new int[stickers.length()];
			for (int j = 0; j < stickers.length(); ++j) {
				s[j] = stickers.getInt(j);
			}
			JSONArray words = k.getJSONArray("words");
			for (int j = 0; j < words.length(); ++j) {
				sk.map.put(words.getString(j), s);
			}
		}
		return sk;
	}
}
