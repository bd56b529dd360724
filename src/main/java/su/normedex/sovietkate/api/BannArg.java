/*
 * Holds two id lists read from one reply; both start empty and stay empty when their key is
 * missing.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannArg
{
	public ArrayList<Long> members = new ArrayList<Long>();
	public ArrayList<Long> groups = new ArrayList<Long>();

	/**
	 * Parses newsfeed.getBanned: the ids of the users (members) and groups hidden from the news.
	 */
	public static BannArg parse(JSONObject o) throws JSONException
	{
		BannArg b = new BannArg();
		JSONArray members = o.optJSONArray("members");
		// The null check sits in the loop condition, so a missing array skips the loop instead of
		// failing.
		for (int i = 0; members != null && i < members.length(); ++i)
			b.members.add(members.getLong(i));
		JSONArray groups = o.optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); ++i)
			b.groups.add(groups.getLong(i));
		return b;
	}

}
