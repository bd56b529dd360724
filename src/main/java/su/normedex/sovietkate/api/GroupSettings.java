/*
 * Reads a community's editable settings from JSON field by field, leaving each absent key's field
 * null. Category and subject choices come in as pair lists through StrPair and ExStrPair.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of groups.getSettings, and the values groups.edit sends. Fields left null are
 * neither shown nor sent.
 */
public class GroupSettings
{
	public String title;
	public String description;
	public String address;
	public String website;
	public Integer access;
	public String subject;
	public ArrayList<StrPair> subject_list;
	public String public_category;
	public String public_subcategory;
	public ArrayList<ExStrPair> public_category_list;
	/**
	 * The founding date of a public page, "dd.mm.yyyy" or "dd.mm".
	 */
	public String public_date;
	public Integer wall;
	public Integer photos;
	public Integer video;
	public Integer audio;
	public Integer docs;
	public Integer topics;
	public Integer wiki;
	public Integer links;
	public Integer events;
	public Integer places;
	public Integer contacts;

	public static GroupSettings parse(JSONObject o) throws JSONException
	{
		GroupSettings gs = new GroupSettings();
		// The has checks are what keep absent string fields null; getString alone would throw on a
		// missing key.
		if (o.has("title"))
			gs.title = Api.unescape(o.getString("title"));
		if (o.has("description"))
			gs.description = Api.unescape(o.getString("description"));
		if (o.has("address"))
			gs.address = o.getString("address");
		if (o.has("website"))
			gs.website = o.getString("website");
		gs.access = User.optInteger(o, "access");
		if (o.has("subject"))
			gs.subject = o.getString("subject");
		// The one variable a holds first subject_list, then public_category_list; each list is
		// parsed only when its array exists.
		JSONArray a = o.optJSONArray("subject_list");
		if (a != null)
			gs.subject_list = StrPair.parsePairs(a);
		if (o.has("public_category"))
			gs.public_category = o.getString("public_category");
		if (o.has("public_subcategory"))
			gs.public_subcategory = o.getString("public_subcategory");
		a = o.optJSONArray("public_category_list");
		if (a != null)
			gs.public_category_list = ExStrPair.parsePairs(a);
		if (o.has("public_date"))
			gs.public_date = o.getString("public_date");
		// The access level and each section value are read the same way, through User.optInteger.
		gs.wall = User.optInteger(o, "wall");
		gs.photos = User.optInteger(o, "photos");
		gs.video = User.optInteger(o, "video");
		gs.audio = User.optInteger(o, "audio");
		gs.docs = User.optInteger(o, "docs");
		gs.topics = User.optInteger(o, "topics");
		gs.wiki = User.optInteger(o, "wiki");
		gs.links = User.optInteger(o, "links");
		gs.events = User.optInteger(o, "events");
		gs.places = User.optInteger(o, "places");
		gs.contacts = User.optInteger(o, "contacts");
		return gs;
	}

}
