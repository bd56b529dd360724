package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a wall and the wall's total post count.
 */
public class WallResponse
{
	public ArrayList<WallMessage> items;
	public int total_count;

	public static WallResponse parse(JSONObject o) throws JSONException
	{
		WallResponse r = new WallResponse();
		r.total_count = o.optInt("count");
		r.items = WallMessage.parsePosts(o.optJSONArray("items"));
		return r;
	}
}
