/*
 * Reads audio album objects from JSON and turns an album's owner, id and access key back into a
 * playlist link or an attachment string; the instance helpers just pass their own fields to the
 * static builders.
 */
package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio album, also called a playlist.
 */
public class AudioAlbum
{
	public long album_id;
	public long owner_id;
	public String title;
	public String access_key;

	public static AudioAlbum parse(JSONObject o) throws JSONException
	{
		AudioAlbum a = new AudioAlbum();
		// Prefers "id" and falls back to "album_id", so both object shapes read; the id is 0 when
		// neither key is present.
		a.album_id = o.optLong("id", o.optLong("album_id"));
		a.owner_id = o.optLong("owner_id");
		a.title = Api.unescape(o.optString("title"));
		a.access_key = o.optString("access_key", null);
		return a;
	}

	public static ArrayList<AudioAlbum> parseAlbums(JSONArray a) throws JSONException
	{
		ArrayList<AudioAlbum> albums = new ArrayList<AudioAlbum>();
		if (a == null)
			return albums;
		for (int i = 0; i < a.length(); ++i)
			albums.add(parse(a.getJSONObject(i)));
		return albums;
	}

	public String getLink()
	{
		return getLink(album_id, owner_id, access_key);
	}

	/**
	 * A link of the form VkLinkParser reads back as a playlist.
	 */
	public static String getLink(long album_id, long owner_id, String access_key)
	{
		String link = "https://vk.com/music?z=audio_playlist" + owner_id + "_" + album_id;
		// An empty key is treated like a null one, so no parameter with an empty value is
		// appended.
		if (access_key != null && access_key.length() > 0)
			link += "&access_hash=" + access_key;
		return link;
	}

	public String getAttachmentString()
	{
		return getAttachmentString(album_id, owner_id, access_key);
	}

	/**
	 * "audio_playlist<owner>_<id>", then "_<access_key>" when there is one.
	 */
	public static String getAttachmentString(long album_id, long owner_id, String access_key)
	{
		// For owner -5, album 7 and key "k" this gives "audio_playlist-5_7_k"; without a key it
		// gives "audio_playlist-5_7".
		String s = "audio_playlist" + owner_id + "_" + album_id;
		if (access_key != null && access_key.length() > 0)
			s += "_" + access_key;
		return s;
	}
}
