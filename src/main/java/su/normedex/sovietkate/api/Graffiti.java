/*
 * Reads a graffiti's two image urls from the first key present in each chain, photo_200 then src
 * then url for the small one, and photo_586 then src_big then url for the big one.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Graffiti implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String src;
	public String src_big;

	public static Graffiti parse(JSONObject o) throws JSONException
	{
		Graffiti g = new Graffiti();
		// The null default makes both fields null when none of the keys is present.
		String url = o.optString("url", null);
		g.src = o.optString("photo_200", o.optString("src", url));
		g.src_big = o.optString("photo_586", o.optString("src_big", url));
		return g;
	}
}
