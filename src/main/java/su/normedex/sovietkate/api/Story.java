/*
 * Parses stories with their id, owner and an optional photo or video, and flattens an array of
 * story arrays into one list.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story
{
	public long id;
	public long owner_id;
	public Photo photo;
	public Video video;

	public static Story parse(JSONObject o) throws JSONException
	{
		Story s = new Story();
		s.id = o.getLong("id");
		s.owner_id = o.getLong("owner_id");
		if (o.has("photo")) s.photo = Photo.parse(o.getJSONObject("photo"));
		if (o.has("video")) s.video = Video.parse(o.getJSONObject("video"));
		return s;
	}

	static ArrayList<Story> parseStories(JSONArray o) throws JSONException
	{
		ArrayList<Story> out = new ArrayList<>();
		for (int i = 0; i < o.length(); ++i) {
			JSONArray a = o.getJSONArray(i);
			// Each inner array is walked from its last element, so stories within a group come out
			// reversed while the groups keep their order.
			for (int j = a.length() - 1; j >= 0; --j) {
				out.add(parse(a.getJSONObject(j)));
			}
		}
		return out;
	}
}
