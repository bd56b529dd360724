/*
 * Builds serializable Note objects from API JSON; parseNotes maps each array element through
 * parse, which accepts both the newer and the older field names.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long nid;
	public long owner_id;
	public String title;
	public String text;
	public long date;
	/**
	 * Comment count.
	 */
	public int ncom;

	public static Note parse(JSONObject o) throws JSONException
	{
		Note n = new Note();
		// The newer key wins and the older one is the fallback, e.g. {"nid":7} gives nid 7; with
		// neither key the value is 0.
		n.nid = o.optLong("id", o.optLong("nid"));
		n.owner_id = o.optLong("owner_id");
		n.title = Api.unescape(o.optString("title"));
		n.text = o.optString("text", null);
		n.date = o.optLong("date");
		// The comment count uses the same fallback: comments first, then ncom, then 0.
		n.ncom = o.optInt("comments", o.optInt("ncom"));
		return n;
	}

	public static ArrayList<Note> parseNotes(JSONArray a) throws JSONException
	{
		ArrayList<Note> notes = new ArrayList<Note>();
		if (a == null)
			return notes;
		for (int i = 0; i < a.length(); ++i)
			notes.add(parse(a.getJSONObject(i)));
		return notes;
	}
}
