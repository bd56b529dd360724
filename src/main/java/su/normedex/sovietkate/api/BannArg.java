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
	 * Parses account.getBanned. Items are owner ids: positive ones go to members, negative ones
	 * to groups as positive group ids.
	 */
	public static BannArg parse(JSONObject o) throws JSONException
	{
		BannArg b = new BannArg();
		JSONArray items = o.optJSONArray("items");
		if (items == null) return b;
		for (int i = 0; i < items.length(); ++i) {
			long id = items.getLong(i);
			if (id < 0)
				b.groups.add(-id);
			else
				b.members.add(id);
		}
		return b;
	}

}
