/*
 * Holds privacy values as a list of strings, filled from a JSON array or a comma-separated string
 * and joined back by toString; static helpers map the four known value names to the codes 0 to 3
 * and back.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Privacy
{
	public ArrayList<String> privacy;

	/**
	 * Unknown or null names give -1; for example "friends_of_friends" gives 2.
	 */
	public static int getIntFromPrivacyValue(String privacyValue)
	{
		int value = -1;
		if ("all".equals(privacyValue)) {
			value = 0;
		} else if ("friends".equals(privacyValue)) {
			value = 1;
		} else if ("friends_of_friends".equals(privacyValue)) {
			value = 2;
		} else if ("only_me".equals(privacyValue)) {
			value = 3;
		}
		return value;
	}

	public static String getPrivacyValueFromInt(int privacyValue)
	{
		// Codes outside 0 to 3 give null.
		if (privacyValue > -1) {
			if (privacyValue == 0) return "all";
			if (privacyValue == 1) return "friends";
			if (privacyValue == 2) return "friends_of_friends";
			if (privacyValue == 3) return "only_me";
		}
		return null;
	}

	public static Privacy parse(JSONArray o) throws JSONException
	{
		if (o == null) return null;
		Privacy p = new Privacy();
		p.privacy = new ArrayList<String>();
		for (int i = 0; i < o.length(); i++) {
			p.privacy.add(o.getString(i));
		}
		return p;
	}

	public static Privacy parseString(String o)
	{
		if (o == null) return null;
		Privacy p = new Privacy();
		p.privacy = new ArrayList<String>();
		// A string without a comma becomes a one-item list.
		if (!o.contains(",")) {
			p.privacy.add(o);
		} else {
			String[] arr = o.split(",");
			for (int i = 0; i < arr.length; i++) {
				p.privacy.add(arr[i]);
			}
		}
		return p;
	}

	public String getFirstValue()
	{
		if (privacy != null && privacy.size() > 0) {
			return privacy.get(0);
		}
		return null;
	}

	public String toString()
	{
		// A null list gives null, while an empty list gives an empty string.
		if (privacy == null) return null;
		String s = "";
		for (String value : privacy) {
			if (s.length() > 0) {
				s += ",";
			}
			s += value;
		}
		return s;
	}

}
