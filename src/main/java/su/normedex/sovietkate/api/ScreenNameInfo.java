/*
 * Reads what a screen name resolves to, its type and object id, from JSON.
 */
package su.normedex.sovietkate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenNameInfo
{
	public String type; // user,group
	public long object_id;

	public static ScreenNameInfo parse(JSONObject o) throws JSONException
	{
		ScreenNameInfo s = new ScreenNameInfo();
		// A null object gives an empty result instead of null.
		if (o == null) return s;
		s.type = o.optString("type");
		s.object_id = o.optLong("object_id");
		return s;
	}
}
