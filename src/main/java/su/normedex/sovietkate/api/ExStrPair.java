/*
 * Reads category objects, each with an optional id, name and subcategory list, into a list; each
 * field stays null when its key is missing.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category with its subcategories, as in public_category_list of groups.getSettings.
 */
public class ExStrPair
{
	public String id;
	public String name;
	public ArrayList<StrPair> sublist;

	public static ExStrPair parse(JSONObject o) throws JSONException
	{
		ExStrPair p = new ExStrPair();
		if (o.has("id"))
			p.id = o.getString("id");
		if (o.has("name"))
			p.name = Api.unescape(o.getString("name"));
		JSONArray sub = o.optJSONArray("subtypes_list");
		// sublist stays null, not empty, when the category has no subtypes_list.
		if (sub != null)
			p.sublist = StrPair.parsePairs(sub);
		return p;
	}

	public static ArrayList<ExStrPair> parsePairs(JSONArray a) throws JSONException
	{
		ArrayList<ExStrPair> out = new ArrayList<ExStrPair>();
		for (int i = 0; i < a.length(); ++i) {
			// Elements that are not objects are skipped instead of failing the whole list.
			if (a.get(i) instanceof JSONObject)
				out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

}
