package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game
{
	public String title;
	public String genre;
	public String icon_200;
	public int members_count;
	/**
	 * Ids of the friends who play it; null when the response has none.
	 */
	public long[] friends;
	/**
	 * The app's package on the phone's store, used to launch or install it.
	 */
	public String platform_id;

	public static Game parse(JSONObject o) throws JSONException
	{
		Game g = new Game();
		g.title = Api.unescape(o.optString("title"));
		g.genre = o.optString("genre");
		g.icon_200 = o.has("icon_200") ? o.getString("icon_200") : o.optString("icon_150", null);
		g.members_count = o.optInt("members_count");
		JSONArray friends = o.optJSONArray("friends");
		if (friends != null) {
			g.friends = new long[friends.length()];
			for (int i = 0; i < friends.length(); ++i)
				g.friends[i] = friends.getLong(i);
		}
		g.platform_id = o.optString("platform_id", null);
		return g;
	}

	public static ArrayList<Game> parseGames(JSONArray a) throws JSONException
	{
		ArrayList<Game> out = new ArrayList<Game>();
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i) {
			out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

}
