package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link attachment, or one of a group's links (those come with id, name and desc).
 */
public class Link implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String id;
	public String url;
	public String title;
	public String description;
	public String image_src;
	/**
	 * The preview photo of a link attachment, if any.
	 */
	public Photo photo;

	public static Link parse(JSONObject o) throws JSONException
	{
		Link l = new Link();
		if (o.has("id"))
			l.id = o.optString("id");
		l.url = o.optString("url");
		l.title = Api.unescape(o.optString("title", o.optString("name")));
		l.description = Api.unescape(o.optString("description", o.optString("desc")));
		l.image_src = o.optString("photo_100", o.optString("photo_50", o.optString("image_src", null)));
		JSONObject photo = o.optJSONObject("photo");
		if (photo != null)
			l.photo = Photo.parse(photo);
		return l;
	}

	public static ArrayList<Link> parseLinks(JSONArray a) throws JSONException
	{
		ArrayList<Link> links = new ArrayList<Link>();
		if (a == null)
			return links;
		for (int i = 0; i < a.length(); ++i)
			links.add(parse(a.getJSONObject(i)));
		return links;
	}
}
