package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBanItem
{
	/**
	 * Exactly one of user and group is set, after the item's type.
	 */
	public User user;
	public Group group;
	public BanInfo banInfo;

	/**
	 * The banned owner's id: the user id, or the negated group id for a banned community.
	 */
	public long getId()
	{
		if (user != null)
			return user.uid;
		return -group.gid;
	}

	public static GroupBanItem parse(JSONObject o) throws JSONException
	{
		GroupBanItem b = new GroupBanItem();
		if ("group".equals(o.optString("type")))
			b.group = Group.parse(o.getJSONObject("group"));
		else
			b.user = User.parse(o.getJSONObject("profile"));
		JSONObject ban_info = o.optJSONObject("ban_info");
		if (ban_info != null)
			b.banInfo = BanInfo.parse(ban_info);
		return b;
	}

	/**
	 * Parses the items of groups.getBanned.
	 */
	public static ArrayList<GroupBanItem> parseItems(JSONArray a) throws JSONException
	{
		ArrayList<GroupBanItem> out = new ArrayList<GroupBanItem>();
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i) {
			out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

}
