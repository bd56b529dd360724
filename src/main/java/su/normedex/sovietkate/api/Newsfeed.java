package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the news feed (or of a news search) with the users and groups it names.
 */
public class Newsfeed
{
	public ArrayList<NewsItem> items = new ArrayList<NewsItem>();
	public ArrayList<User> profiles = new ArrayList<User>();
	public ArrayList<Group> groups = new ArrayList<Group>();
	/**
	 * Where the next page starts; null on the last page.
	 */
	public String new_from;

	public static Newsfeed parse(JSONObject o) throws JSONException
	{
		Newsfeed f = new Newsfeed();
		JSONArray items = o.optJSONArray("items");
		if (items != null)
			for (int i = 0; i < items.length(); ++i)
				f.items.add(NewsItem.parse(items.getJSONObject(i)));
		JSONArray profiles = o.optJSONArray("profiles");
		if (profiles != null)
			for (int i = 0; i < profiles.length(); ++i)
				f.profiles.add(User.parse(profiles.getJSONObject(i)));
		JSONArray groups = o.optJSONArray("groups");
		if (groups != null)
			for (int i = 0; i < groups.length(); ++i)
				f.groups.add(Group.parse(groups.getJSONObject(i)));
		f.new_from = o.optString("next_from", o.optString("new_from", null));
		return f;
	}
}
