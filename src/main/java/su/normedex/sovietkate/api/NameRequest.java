/*
 * Reads a name change request from JSON, keeping id and both names null when their keys are
 * absent.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NameRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Long id;
	/**
	 * processing, declined, success and so on.
	 */
	public String status;
	public String first_name;
	public String last_name;

	public static NameRequest parse(JSONObject o) throws JSONException
	{
		// A null object gives a null result rather than an empty request.
		if (o == null) return null;
		NameRequest r = new NameRequest();
		if (o.has("id"))
			r.id = o.getLong("id");
		// status is an empty string, never null, when the key is missing.
		r.status = o.optString("status");
		if (o.has("first_name"))
			r.first_name = Api.unescape(o.getString("first_name"));
		if (o.has("last_name"))
			r.last_name = Api.unescape(o.getString("last_name"));
		return r;
	}

}
