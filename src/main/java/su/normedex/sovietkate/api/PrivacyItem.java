/*
 * Builds one privacy setting from a JSON object by copying its key, title and section and its two
 * string arrays into lists; parseArray does the same for each object of a JSON array.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyItem implements Serializable
{

	private static final long serialVersionUID = 1L;

	public String key;
	public String title;
	public ArrayList<String> value;
	public ArrayList<String> supported_values;
	public String section;

	/**
	 * Every field is read with a get call, so a missing key or array throws JSONException and
	 * aborts the whole parseArray call.
	 */
	public static PrivacyItem parse(JSONObject o) throws JSONException
	{
		PrivacyItem p = new PrivacyItem();
		p.key = o.getString("key");
		p.title = o.getString("title");
		JSONArray jsonArray;
		jsonArray = o.getJSONArray("value");
		p.value = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			p.value.add(jsonArray.getString(i));
		}
		jsonArray = o.getJSONArray("supported_values");
		p.supported_values = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			p.supported_values.add(jsonArray.getString(i));
		}
		p.section = o.getString("section");
		return p;
	}

	public static ArrayList<PrivacyItem> parseArray(JSONArray array) throws JSONException
	{
		// A null array gives null rather than an empty list.
		if (array == null) return null;
		ArrayList<PrivacyItem> out = new ArrayList<PrivacyItem>();
		for (int i = 0; i < array.length(); i++) {
			PrivacyItem v = PrivacyItem.parse(array.getJSONObject(i));
			if (v != null)
				out.add(v);
		}
		return out;
	}
}
