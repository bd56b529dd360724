package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an invitation link shows about a chat before joining it.
 */
public class ChatPreview
{
	public String title;
	/**
	 * The chat id in the account's own numbering, set only when the account is already in it.
	 */
	public Long local_id;
	public ArrayList<User> profiles = new ArrayList<User>();

	/**
	 * Reads the whole reply: {preview: {...}, profiles: [...]}.
	 */
	public static ChatPreview parse(JSONObject o) throws JSONException
	{
		ChatPreview p = new ChatPreview();
		JSONObject preview = o.optJSONObject("preview");
		if (preview == null)
			preview = o;
		p.title = Api.unescape(preview.optString("title"));
		if (preview.optLong("local_id") != 0)
			p.local_id = preview.optLong("local_id");
		JSONArray profiles = o.optJSONArray("profiles");
		if (profiles != null)
			for (int i = 0; i < profiles.length(); ++i)
				p.profiles.add(User.parse(profiles.getJSONObject(i)));
		return p;
	}
}
