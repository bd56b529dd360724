/*
 * Reads a gift's id and one image url.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Gift implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long id;
	public String thumb_256;

	public static Gift parse(JSONObject o) throws JSONException
	{
		Gift g = new Gift();
		g.id = o.optLong("id");
		// Takes thumb_256 when present, else thumb_96, else null.
		g.thumb_256 = o.optString("thumb_256", o.optString("thumb_96", null));
		return g;
	}
}
