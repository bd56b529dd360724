/*
 * Reads a document object along with its optional preview, which may carry thumbnail images, an
 * animation video and a voice message link with its duration; parseDocs maps an array of such
 * objects and gives an empty list for null.
 */
package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Document implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long id;
	public long owner_id;
	public String title;
	public String ext;
	public String url;
	public long size;
	public String access_key;
	/**
	 * Preview images: thumb is a small one, thumb_o the largest.
	 */
	public String thumb;
	public String thumb_o;
	/**
	 * The mp4 preview of an animation.
	 */
	public String video;
	public String audio_msg_link;
	public long audio_msg_duration;

	public static Document parse(JSONObject o) throws JSONException
	{
		Document d = new Document();
		// Prefers "id" and falls back to "did"; the id is 0 when neither key exists.
		d.id = o.optLong("id", o.optLong("did"));
		d.owner_id = o.optLong("owner_id");
		d.title = Api.unescape(o.optString("title"));
		d.ext = o.optString("ext", null);
		d.url = o.optString("url", null);
		d.size = o.optLong("size");
		d.access_key = o.optString("access_key", null);
		JSONObject preview = o.optJSONObject("preview");
		if (preview != null) {
			JSONObject photo = preview.optJSONObject("photo");
			JSONArray sizes = photo != null ? photo.optJSONArray("sizes") : null;
			// Thumbnails are looked up only when the preview has a non-empty sizes list; otherwise
			// thumb and thumb_o stay null.
			if (sizes != null && sizes.length() > 0) {
				d.thumb = Photo.sizeUrl(sizes, "msxo");
				d.thumb_o = Photo.sizeUrl(sizes, "oxyzw");
				// When the first lookup finds nothing, the largest image stands in as the small
				// one too.
				if (d.thumb == null)
					d.thumb = d.thumb_o;
			}
			JSONObject video = preview.optJSONObject("video");
			if (video != null)
				d.video = video.optString("src", null);
			JSONObject audio_msg = preview.optJSONObject("audio_msg");
			if (audio_msg != null) {
				d.audio_msg_duration = audio_msg.optLong("duration");
				// The mp3 link wins; the ogg link is used only when there is no mp3 one, and the
				// value is null when neither exists.
				d.audio_msg_link = audio_msg.optString("link_mp3", audio_msg.optString("link_ogg", null));
			}
		}
		return d;
	}

	public static ArrayList<Document> parseDocs(JSONArray a) throws JSONException
	{
		ArrayList<Document> docs = new ArrayList<Document>();
		if (a == null)
			return docs;
		for (int i = 0; i < a.length(); ++i)
			docs.add(parse(a.getJSONObject(i)));
		return docs;
	}
}
