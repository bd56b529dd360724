/*
 * Reads privacy sections, each a name and a title, from a JSON object or from every object of an
 * array into a list.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySection
{
	public String name;
	public String title;

	public static PrivacySection parse(JSONObject o) throws JSONException
	{
		PrivacySection p = new PrivacySection();
		// Both keys are required; a missing one throws JSONException.
		p.name = o.getString("name");
		p.title = o.getString("title");
		return p;
	}

	public static ArrayList<PrivacySection> parseArray(JSONArray array) throws JSONException
	{
		// Null input yields null, not an empty list.
		if (array == null) return null;
		ArrayList<PrivacySection> out = new ArrayList<PrivacySection>();
		for (int i = 0; i < array.length(); i++) {
			PrivacySection v = PrivacySection.parse(array.getJSONObject(i));
			if (v != null)
				out.add(v);
		}
		return out;
	}

}
