/*
 * Reads a user's profile from a JSON object into a serializable record, leaving a field at its
 * default when its key is missing or JSON null. Names pass through Api.unescape, city and country
 * are flattened into id and title pairs, and the relation partner and name request come from
 * nested objects.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String first_name;
	public String last_name;
	public String maiden_name;
	public String status;
	/**
	 * Wrapper types such as sex, city, country and relation stay null when the response omits
	 * them, which keeps an absent value apart from 0.
	 */
	public Integer sex = null;
	public String birthdate;
	public int birthdate_visibility;
	public Integer city = null;
	public Integer country = null;
	public String title_city = null;
	public String title_country = null;
	public String home_town = null;
	public Integer relation;
	public Long relation_partner_id;
	public String relation_partner_first_name;
	public String relation_partner_last_name;
	public NameRequest nameRequest = null;

	public static ProfileInfo parse(JSONObject o) throws JSONException
	{
		ProfileInfo p = new ProfileInfo();

		if (!o.isNull("first_name"))
			p.first_name = Api.unescape(o.getString("first_name"));
		if (!o.isNull("last_name"))
			p.last_name = Api.unescape(o.getString("last_name"));
		if (!o.isNull("maiden_name"))
			p.maiden_name = Api.unescape(o.optString("maiden_name"));
		if (!o.isNull("sex"))
			p.sex = o.optInt("sex");
		if (!o.isNull("bdate"))
			p.birthdate = o.optString("bdate");
		// Read without a check, so a missing key gives 0.
		p.birthdate_visibility = o.optInt("bdate_visibility");

		// has is also true for a JSON null, and getJSONObject then throws, so city must be an
		// object whenever the key is present.
		if (o.has("city")) {
			p.city = o.getJSONObject("city").optInt("id");
			p.title_city = o.getJSONObject("city").optString("title");
		}

		if (o.has("country")) {
			p.country = o.getJSONObject("country").optInt("id");
			p.title_country = o.getJSONObject("country").optString("title");
		}

		if (!o.isNull("home_town")) {
			p.home_town = o.optString("home_town");
		}

		if (!o.isNull("relation")) {
			p.relation = o.optInt("relation");
		}

		if (!o.isNull("relation_partner")) {
			JSONObject rp = o.optJSONObject("relation_partner");
			if (rp != null) {
				p.relation_partner_id = rp.optLong("id");
				p.relation_partner_first_name = rp.optString("first_name");
				p.relation_partner_last_name = rp.optString("last_name");
			}
		}

		if (!o.isNull("name_request")) {
			p.nameRequest = NameRequest.parse(o.optJSONObject("name_request"));
		}

		return p;
	}

}
