/*
 * Builds a discussion topic from JSON; parseTopics parses each array element and then stamps every
 * topic with the group id the caller passes.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTopic implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long tid;
	/**
	 * Positive group id.
	 */
	public long gid;
	public String title;
	public long created;
	public long created_by;
	public long updated;
	public long updated_by;
	public int is_closed;
	public int is_fixed;
	public int comments;

	/**
	 * A board.getTopics item carries no group, so gid stays 0 unless the object has an owner_id
	 * (as a topic in notifications does); parseTopics sets it.
	 */
	public static GroupTopic parse(JSONObject o) throws JSONException
	{
		GroupTopic t = new GroupTopic();
		t.tid = o.getLong("id");
		// Math.abs turns a community's negative owner id into the positive gid, e.g. -123 becomes
		// 123; an absent owner_id gives 0.
		t.gid = Math.abs(o.optLong("owner_id"));
		t.title = Api.unescape(o.optString("title"));
		t.created = o.optLong("created");
		t.created_by = o.optLong("created_by");
		t.updated = o.optLong("updated");
		t.updated_by = o.optLong("updated_by");
		t.is_closed = o.optInt("is_closed");
		t.is_fixed = o.optInt("is_fixed");
		t.comments = o.optInt("comments");
		return t;
	}

	public static ArrayList<GroupTopic> parseTopics(JSONArray a, long gid) throws JSONException
	{
		ArrayList<GroupTopic> out = new ArrayList<GroupTopic>();
		if (a == null) return out;
		for (int i = 0; i < a.length(); ++i) {
			GroupTopic t = parse(a.getJSONObject(i));
			// The caller's gid replaces whatever parse read, even a gid taken from owner_id.
			t.gid = gid;
			out.add(t);
		}
		return out;
	}

}
