/*
 * Reads relatives, each an id, a type and an optional name, from JSON; parseRelatives skips any
 * array entry that is not an object and returns null for a null array.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Relative
{
	public long id; // user
	public String type; // parent,child,etc...
	public String name;

	public static Relative parse(JSONObject o) throws JSONException
	{
		Relative g = new Relative();

		// Each field is set only when its key is present; name is passed through Api.unescape.
		if (o.has("id"))
			g.id = o.getLong("id");
		if (o.has("type"))
			g.type = o.getString("type");
		if (o.has("name"))
			g.name = Api.unescape(o.getString("name"));

		return g;
	}

	public static ArrayList<Relative> parseRelatives(JSONArray o) throws JSONException
	{
		if (o == null)
			return null;
		ArrayList<Relative> out = new ArrayList<Relative>();
		for (int i = 0; i < o.length(); i++) {
			if (o.get(i) instanceof JSONObject) {
				Relative v = Relative.parse((JSONObject) o.get(i));
				out.add(v);
			}
		}
		return out;
	}
}
