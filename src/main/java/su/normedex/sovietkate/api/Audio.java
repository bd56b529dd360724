package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A negative aid marks a voice message: it holds the negated message or document id.
	 */
	public long aid;
	public long owner_id;
	public String artist;
	public String title;
	public long duration;
	public String url;
	public Long lyrics_id;
	public String access_key;
	public int track_genre_id;
	/**
	 * Set for podcast episodes, which come with their own url.
	 */
	boolean podcast;

	public boolean isPodcast()
	{
		return podcast;
	}

	public static Audio parse(JSONObject o) throws JSONException
	{
		Audio a = new Audio();
		a.aid = o.optLong("id", o.optLong("aid"));
		a.owner_id = o.optLong("owner_id");
		a.artist = Api.unescape(o.optString("artist"));
		a.title = Api.unescape(o.optString("title"));
		a.duration = o.optLong("duration");
		a.url = o.optString("url", null);
		if (o.has("lyrics_id"))
			a.lyrics_id = o.optLong("lyrics_id");
		a.access_key = o.optString("access_key", null);
		a.track_genre_id = o.optInt("track_genre_id", o.optInt("genre_id"));
		return a;
	}

	public static Audio parsePodcast(JSONObject o) throws JSONException
	{
		Audio a = parse(o);
		a.podcast = true;
		return a;
	}

	/**
	 * An audio_message object: its id is negated into aid so that it plays as a voice message.
	 */
	public static Audio parseVoice(JSONObject o) throws JSONException
	{
		Audio a = new Audio();
		a.aid = -o.optLong("id");
		a.owner_id = o.optLong("owner_id");
		a.duration = o.optLong("duration");
		a.url = o.has("link_mp3") ? o.optString("link_mp3") : o.optString("link_ogg", null);
		a.access_key = o.optString("access_key", null);
		a.artist = "";
		a.title = "";
		return a;
	}

	public static ArrayList<Audio> parseAudios(JSONArray a) throws JSONException
	{
		ArrayList<Audio> audios = new ArrayList<Audio>();
		if (a == null)
			return audios;
		for (int i = 0; i < a.length(); ++i)
			audios.add(parse(a.getJSONObject(i)));
		return audios;
	}
}
