/*
 * Reads a wiki page attachment from JSON, taking id and group_id from the newer keys and falling
 * back to pid and gid, each 0 when both are absent.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wiki page attachment.
 */
public class Page implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long id;
	public long group_id;
	public String title;

	public static Page parse(JSONObject o) throws JSONException
	{
		Page p = new Page();
		p.id = o.optLong("id", o.optLong("pid"));
		p.group_id = o.optLong("group_id", o.optLong("gid"));
		p.title = Api.unescape(o.optString("title"));
		return p;
	}
}
