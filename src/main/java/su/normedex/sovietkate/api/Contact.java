/*
 * Reads contact objects into a list, setting each field only when its key is present so that
 * absent ones stay null.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null for a contact that is only a phone or an email.
	 */
	public Long user_id;
	public String desc;
	public String phone;
	public String email;

	public static Contact parse(JSONObject o) throws JSONException
	{
		Contact c = new Contact();
		// Each get call is reached only after has() confirms the key, so a missing key never
		// throws.
		if (o.has("user_id"))
			c.user_id = o.getLong("user_id");
		if (o.has("desc"))
			c.desc = Api.unescape(o.getString("desc"));
		if (o.has("phone"))
			c.phone = o.getString("phone");
		if (o.has("email"))
			c.email = o.getString("email");
		return c;
	}

	public static ArrayList<Contact> parseContacts(JSONArray a) throws JSONException
	{
		ArrayList<Contact> out = new ArrayList<Contact>();
		// Keeps the array order, one Contact per element.
		for (int i = 0; i < a.length(); ++i) {
			out.add(parse(a.getJSONObject(i)));
		}
		return out;
	}

}
