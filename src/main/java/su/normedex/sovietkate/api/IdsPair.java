package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object id with its owner, e.g. a photo or a copy of a post.
 */
public class IdsPair implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long id;
	public long owner_id;

	/**
	 * A copy in notifications names its author in from_id when owner_id is absent.
	 */
	public static IdsPair parse(JSONObject o) throws JSONException
	{
		IdsPair p = new IdsPair();
		p.id = o.optLong("id");
		p.owner_id = o.has("owner_id") ? o.getLong("owner_id") : o.optLong("from_id");
		return p;
	}

}
