/*
 * Reads friend list objects, each an id and a name; a null array gives an empty list.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsList
{
	public int lid;
	public String name;

	public static FriendsList parse(JSONObject o) throws JSONException
	{
		FriendsList l = new FriendsList();
		// getInt throws when "id" is missing or not a number, which aborts the whole parseLists
		// call.
		l.lid = o.getInt("id");
		l.name = Api.unescape(o.optString("name"));
		return l;
	}

	public static ArrayList<FriendsList> parseLists(JSONArray a) throws JSONException
	{
		ArrayList<FriendsList> out = new ArrayList<FriendsList>();
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i) {
			out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

}
