/*
 * Reads id and name string pairs from JSON, one object at a time or from an array into a list.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrPair
{
	public String id;
	public String name;

	public static StrPair parse(JSONObject o) throws JSONException
	{
		StrPair g = new StrPair();

		if (o.has("id"))
			g.id = o.getString("id");
		// name is passed through Api.unescape, and absent keys leave fields null.
		if (o.has("name"))
			g.name = Api.unescape(o.getString("name"));

		return g;
	}

	public static ArrayList<StrPair> parsePairs(JSONArray o) throws JSONException
	{
		ArrayList<StrPair> out = new ArrayList<StrPair>();
		// Entries that are not JSON objects are skipped.
		for (int i = 0; i < o.length(); i++) {
			if (o.get(i) instanceof JSONObject) {
				StrPair v = StrPair.parse((JSONObject) o.get(i));
				out.add(v);
			}
		}
		return out;
	}

}
