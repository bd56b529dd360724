/*
 * Reads a place's latitude and longitude as text, leaving both null when the text form does not
 * hold exactly two values.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Geo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String lat;
	public String lon;

	/**
	 * Posts give coordinates as "lat lon" text, messages as {latitude, longitude}.
	 */
	public static Geo parse(JSONObject o) throws JSONException
	{
		Geo g = new Geo();
		JSONObject c = o.optJSONObject("coordinates");
		if (c != null) {
			// A missing number reads as NaN and is stored as the text "NaN".
			g.lat = String.valueOf(c.optDouble("latitude"));
			g.lon = String.valueOf(c.optDouble("longitude"));
		} else {
			// "59.9 30.3" splits into two parts; any other count of parts leaves both fields null.
			String[] parts = o.optString("coordinates").trim().split("\\s+");
			if (parts.length == 2) {
				g.lat = parts[0];
				g.lon = parts[1];
			}
		}
		return g;
	}
}
