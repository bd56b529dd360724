package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user marked on a photo. x, y, x2 and y2 are percents of the photo's width and height.
 */
public class PhotoTag
{
	public long tag_id;
	public long uid;
	public long placer_id;
	public String tagged_name;
	public long pid;
	public Long owner_id;
	public double x;
	public double y;
	public double x2;
	public double y2;

	public static PhotoTag parse(JSONObject o) throws JSONException
	{
		PhotoTag t = new PhotoTag();
		t.tag_id = o.optLong("id", o.optLong("tag_id"));
		t.uid = o.optLong("user_id", o.optLong("uid"));
		t.placer_id = o.optLong("placer_id");
		t.tagged_name = Api.unescape(o.optString("tagged_name"));
		t.x = o.optDouble("x", 0);
		t.y = o.optDouble("y", 0);
		t.x2 = o.optDouble("x2", 0);
		t.y2 = o.optDouble("y2", 0);
		return t;
	}

	/**
	 * The tags of one photo; the reply does not name the photo, so its ids are given.
	 */
	public static ArrayList<PhotoTag> parseTags(JSONArray a, long owner_id, long pid) throws JSONException
	{
		ArrayList<PhotoTag> tags = new ArrayList<PhotoTag>();
		if (a == null)
			return tags;
		for (int i = 0; i < a.length(); ++i) {
			PhotoTag t = parse(a.getJSONObject(i));
			t.owner_id = owner_id;
			t.pid = pid;
			tags.add(t);
		}
		return tags;
	}
}
