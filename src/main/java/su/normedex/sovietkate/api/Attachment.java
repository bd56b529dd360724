package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One attachment of a message, post or comment. type names which field is set. Forwarded
 * messages are attachments of type "message", and a place is one of type "geo".
 */
public class Attachment implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The database row of a stored attachment; 0 for one fresh from the server.
	 */
	public long id;
	public String type;
	public Photo photo;
	public Video video;
	public Audio audio;
	public Document document;
	public Graffiti graffiti;
	public Link link;
	public Note note;
	public VkPoll poll;
	public Page page;
	public Album album;
	public Geo geo;
	public Gift gift;
	public Sticker sticker;
	public WallMessage wallMessage;
	public Comment comment;
	public Message message;

	/**
	 * Reads one {type, <type>: {...}} object. Types the app does not show give null.
	 */
	public static Attachment parse(JSONObject o) throws JSONException
	{
		Attachment a = new Attachment();
		a.type = o.optString("type");
		JSONObject x = o.optJSONObject(a.type);
		if (x == null)
			return null;
		if (a.type.equals("photo") || a.type.equals("posted_photo"))
			a.photo = Photo.parse(x);
		else if (a.type.equals("video"))
			a.video = Video.parse(x);
		else if (a.type.equals("audio"))
			a.audio = Audio.parse(x);
		else if (a.type.equals("audio_message")) {
			a.type = "audio";
			a.audio = Audio.parseVoice(x);
		} else if (a.type.equals("podcast")) {
			a.type = "audio";
			a.audio = Audio.parsePodcast(x);
		} else if (a.type.equals("doc"))
			a.document = Document.parse(x);
		else if (a.type.equals("graffiti"))
			a.graffiti = Graffiti.parse(x);
		else if (a.type.equals("link"))
			a.link = Link.parse(x);
		else if (a.type.equals("note"))
			a.note = Note.parse(x);
		else if (a.type.equals("poll"))
			a.poll = VkPoll.parse(x);
		else if (a.type.equals("page"))
			a.page = Page.parse(x);
		else if (a.type.equals("album"))
			a.album = Album.parse(x);
		else if (a.type.equals("gift"))
			a.gift = Gift.parse(x);
		else if (a.type.equals("sticker"))
			a.sticker = Sticker.parse(x);
		else if (a.type.equals("wall"))
			a.wallMessage = WallMessage.parse(x);
		else if (a.type.equals("wall_reply"))
			a.comment = Comment.parse(x);
		else
			return null;
		return a;
	}

	public static ArrayList<Attachment> parseAttachments(JSONArray a) throws JSONException
	{
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();
		if (a == null)
			return attachments;
		for (int i = 0; i < a.length(); ++i) {
			Attachment att = parse(a.getJSONObject(i));
			if (att != null)
				attachments.add(att);
		}
		return attachments;
	}

	/**
	 * The attachments of a message, post or comment object, with its geo place and forwarded
	 * messages after them.
	 */
	static ArrayList<Attachment> parseAll(JSONObject o) throws JSONException
	{
		ArrayList<Attachment> attachments = parseAttachments(o.optJSONArray("attachments"));
		JSONObject geo = o.optJSONObject("geo");
		if (geo != null) {
			Attachment a = new Attachment();
			a.type = "geo";
			a.geo = Geo.parse(geo);
			attachments.add(a);
		}
		JSONObject reply = o.optJSONObject("reply_message");
		if (reply != null)
			attachments.add(message(Message.parse(reply)));
		JSONArray fwd = o.optJSONArray("fwd_messages");
		if (fwd != null)
			for (int i = 0; i < fwd.length(); ++i)
				attachments.add(message(Message.parse(fwd.getJSONObject(i))));
		return attachments;
	}

	private static Attachment message(Message m)
	{
		Attachment a = new Attachment();
		a.type = "message";
		a.message = m;
		return a;
	}
}
