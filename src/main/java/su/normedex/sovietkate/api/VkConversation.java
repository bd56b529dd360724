/*
 * Reads the pinned message out of conversations replies. parseConversations first builds a map of
 * users from profiles, then parses each item with that map so a pinned message can point at its
 * sender; the one-argument parse passes an empty map, so its senders are always null.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog's settings as messages.getConversationsById gives them; the app reads its pinned
 * message.
 */
public class VkConversation
{
	public static class PinnedMessage
	{
		public long id;
		public long date;
		public String text;
		/**
		 * The sender, when the reply's profiles hold them.
		 */
		public User senderUser;
	}

	/**
	 * Null when nothing is pinned.
	 */
	public PinnedMessage pinned_message;

	public static VkConversation parse(JSONObject o) throws JSONException
	{
		return parse(o, new HashMap<Long, User>());
	}

	static VkConversation parse(JSONObject o, HashMap<Long, User> users) throws JSONException
	{
		VkConversation c = new VkConversation();
		JSONObject settings = o.optJSONObject("chat_settings");
		// A missing chat_settings, or settings without a pinned message, leaves pinned_message
		// null.
		JSONObject pinned = settings != null ? settings.optJSONObject("pinned_message") : null;
		if (pinned != null) {
			PinnedMessage p = new PinnedMessage();
			p.id = pinned.optLong("id");
			p.date = pinned.optLong("date");
			p.text = pinned.optString("text");
			// A sender not found in the map gives a null senderUser.
			p.senderUser = users.get(pinned.optLong("from_id"));
			c.pinned_message = p;
		}
		return c;
	}

	/**
	 * Reads the whole reply: {items: [conversation...], profiles: [...]}.
	 */
	public static ArrayList<VkConversation> parseConversations(JSONObject response) throws JSONException
	{
		HashMap<Long, User> users = new HashMap<Long, User>();
		JSONArray profiles = response.optJSONArray("profiles");
		if (profiles != null)
			for (int i = 0; i < profiles.length(); ++i) {
				User u = User.parse(profiles.getJSONObject(i));
				// Profiles must be mapped before items are read; a repeated id keeps the later
				// profile.
				users.put(u.uid, u);
			}
		ArrayList<VkConversation> result = new ArrayList<VkConversation>();
		JSONArray items = response.optJSONArray("items");
		if (items != null)
			for (int i = 0; i < items.length(); ++i)
				result.add(parse(items.getJSONObject(i), users));
		return result;
	}
}
