/*
 * Parses a privacy settings object by handing its "settings" and "sections" arrays to PrivacyItem
 * and PrivacySection and keeping both lists side by side; a null object gives null.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySettings
{
	public ArrayList<PrivacyItem> settings;
	public ArrayList<PrivacySection> sections;

	public static PrivacySettings parse(JSONObject o) throws JSONException
	{
		if (o == null) return null;
		PrivacySettings p = new PrivacySettings();

		p.settings = PrivacyItem.parseArray(o.getJSONArray("settings"));
		p.sections = PrivacySection.parseArray(o.getJSONArray("sections"));

		return p;
	}

}
