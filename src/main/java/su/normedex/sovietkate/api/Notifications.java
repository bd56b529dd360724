package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of notifications.get with the users and communities it names. Serializable because
 * the last answer is kept in a cache file.
 */
public class Notifications implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ArrayList<Notification> notifications = new ArrayList<Notification>();
	public ArrayList<User> profiles = new ArrayList<User>();
	public ArrayList<Group> groups = new ArrayList<Group>();

	public static Notifications parse(JSONObject o) throws JSONException
	{
		Notifications ns = new Notifications();
		JSONArray items = o.optJSONArray("items");
		if (items != null) {
			for (int i = 0; i < items.length(); ++i)
				ns.notifications.add(Notification.parse(items.getJSONObject(i)));
		}
		JSONArray profiles = o.optJSONArray("profiles");
		if (profiles != null)
			ns.profiles = User.parseUsers(profiles);
		JSONArray groups = o.optJSONArray("groups");
		if (groups != null)
			ns.groups = Group.parseGroups(groups);
		return ns;
	}

}
