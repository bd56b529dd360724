/*
 * Reads countries from JSON into id and name pairs; a null array gives an empty list.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country
{
	public long cid;
	public String name;

	public static Country parse(JSONObject o) throws JSONException
	{
		Country c = new Country();
		// getLong throws when "id" is missing, which aborts the whole parseCountries call.
		c.cid = o.getLong("id");
		c.name = Api.unescape(o.optString("title"));
		return c;
	}

	public static ArrayList<Country> parseCountries(JSONArray a) throws JSONException
	{
		ArrayList<Country> out = new ArrayList<Country>();
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i) {
			out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

}
