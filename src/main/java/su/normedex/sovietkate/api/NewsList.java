/*
 * Turns the JSON of a user's news lists into NewsList objects: parseLists walks an array and hands
 * each element to parse, which reads the id and the title.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's own news list.
 */
public class NewsList
{
	public long id;
	public String title;

	public static NewsList parse(JSONObject o) throws JSONException
	{
		NewsList l = new NewsList();
		l.id = o.optLong("id");
		l.title = Api.unescape(o.optString("title"));
		return l;
	}

	/**
	 * A null array gives an empty list rather than null, so callers can iterate without a check.
	 */
	public static ArrayList<NewsList> parseLists(JSONArray a) throws JSONException
	{
		ArrayList<NewsList> lists = new ArrayList<NewsList>();
		if (a == null)
			return lists;
		for (int i = 0; i < a.length(); ++i)
			lists.add(parse(a.getJSONObject(i)));
		return lists;
	}
}
