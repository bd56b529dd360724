package su.normedex.sovietkate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Counters
{
	public int notifications;
	public int groups;
	public int photos;

	/**
	 * account.getCounters leaves out counters that are zero, so a missing key reads as 0.
	 */
	public static Counters parse(JSONObject o) throws JSONException
	{
		Counters c = new Counters();
		if (o == null) return c;
		c.notifications = o.optInt("notifications");
		c.groups = o.optInt("groups");
		c.photos = o.optInt("photos");
		return c;
	}

}
