package su.normedex.sovietkate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class VkStatus
{
	public String text;

	/**
	 * status.get gives {"text": ...}; a missing text reads as an empty string.
	 */
	public static VkStatus parse(JSONObject o) throws JSONException
	{
		VkStatus s = new VkStatus();
		s.text = Api.unescape(o.optString("text"));
		return s;
	}

}
