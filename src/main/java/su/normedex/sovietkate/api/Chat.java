package su.normedex.sovietkate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat
{
	public String photo_100;
	/**
	 * 1 when the account left the chat or was removed from it.
	 */
	public Integer left;
	public Integer kicked;

	public static Chat parse(JSONObject o) throws JSONException
	{
		Chat c = new Chat();
		c.photo_100 = o.optString("photo_100", null);
		if (o.has("left"))
			c.left = o.optInt("left");
		if (o.has("kicked"))
			c.kicked = o.optInt("kicked");
		return c;
	}
}
