/*
 * Parses one statistics entry: visitors and value are required, while code and name default to
 * empty strings when absent.
 */
package su.normedex.sovietkate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsValue
{
	public int visitors;
	public String value;
	public String code;
	public String name;

	public static StatsValue parse(JSONObject o) throws JSONException
	{
		StatsValue v = new StatsValue();
		v.visitors = o.getInt("visitors");
		v.value = o.getString("value");
		v.code = o.optString("code");
		v.name = o.optString("name");
		return v;
	}

}
