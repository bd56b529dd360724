package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City
{
	public long cid;
	public String name;
	public String area;
	public String region;

	/**
	 * area and region come only from database.getCities; they stay null when absent.
	 */
	public static City parse(JSONObject o) throws JSONException
	{
		City c = new City();
		c.cid = o.getLong("id");
		c.name = Api.unescape(o.optString("title"));
		if (o.has("area"))
			c.area = Api.unescape(o.getString("area"));
		if (o.has("region"))
			c.region = Api.unescape(o.getString("region"));
		return c;
	}

	/**
	 * The name: SearchParamsActivity's city field shows it when a city is picked from its list.
	 */
	@Override
	public String toString()
	{
		return name;
	}

	public static ArrayList<City> parseCities(JSONArray a) throws JSONException
	{
		ArrayList<City> out = new ArrayList<City>();
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i) {
			out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

}
