/*
 * Collects the followed user ids and community ids from a users.getSubscriptions reply. Each list
 * is read from its own {items} block by readIds.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users and communities someone follows, as users.getSubscriptions gives them.
 */
public class InterestingPages
{
	/**
	 * Both lists start empty, so a reply missing either block still gives empty lists rather than
	 * null.
	 */
	public ArrayList<Long> users = new ArrayList<Long>();
	public ArrayList<Long> groups = new ArrayList<Long>();

	public static InterestingPages parse(JSONObject o) throws JSONException
	{
		InterestingPages ip = new InterestingPages();
		readIds(o.optJSONObject("users"), ip.users);
		readIds(o.optJSONObject("groups"), ip.groups);
		return ip;
	}

	private static void readIds(JSONObject list, ArrayList<Long> out) throws JSONException
	{
		// A missing block, or one without items, adds nothing.
		if (list == null) return;
		JSONArray items = list.optJSONArray("items");
		if (items == null) return;
		for (int i = 0; i < items.length(); ++i)
			out.add(items.getLong(i));
	}

}
