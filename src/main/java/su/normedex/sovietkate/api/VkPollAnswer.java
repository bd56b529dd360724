/*
 * Reads one poll answer from API JSON; a missing number becomes 0.
 */
package su.normedex.sovietkate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class VkPollAnswer
{
	public long id;
	public String text;
	public long votes;
	/**
	 * Share of the votes in whole percent.
	 */
	public int rate;

	public static VkPollAnswer parse(JSONObject o) throws JSONException
	{
		VkPollAnswer a = new VkPollAnswer();
		a.id = o.optLong("id");
		a.text = Api.unescape(o.optString("text"));
		a.votes = o.optLong("votes");
		// A rate of 33.5 becomes 34, since Math.round rounds halves up; a missing rate gives 0.
		a.rate = (int) Math.round(o.optDouble("rate", 0));
		return a;
	}
}
