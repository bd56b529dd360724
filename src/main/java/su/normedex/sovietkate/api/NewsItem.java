package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One news feed entry. type is the feed's type (post, photo, wall_photo, photo_tag, friend, note,
 * audio, video, ads) or, for search results, the post type (post, copy, reply). A repost is read
 * as DataHelper.repostCompatibilityHack gives a wall post: the original's author in copy_owner_id,
 * its text in text, the reposter's own text in copy_text, and its attachments after the item's own.
 */
public class NewsItem
{
	public String type;
	public long source_id;
	public long from_id;
	public long date;
	public long post_id;
	/**
	 * The item's own id, which for a reply is the comment's.
	 */
	public long comment_id;
	public String text;
	public long copy_owner_id;
	public String copy_text;
	public long signer_id;
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	public ArrayList<Photo> photos = new ArrayList<Photo>();
	public ArrayList<Photo> photo_tags = new ArrayList<Photo>();
	public ArrayList<Long> friends = new ArrayList<Long>();
	public ArrayList<Note> notes = new ArrayList<Note>();
	public int comment_count;
	public boolean comment_can_post = true;
	/**
	 * The comments shown under the item (newsfeed.getComments), as the JSON array text.
	 */
	public String comments_json;
	public int like_count;
	public boolean user_like;
	public int reposts_count;
	public boolean user_reposted;
	public Integer views;
	public String ad_data;
	public String ad_data_impression;
	public String track_code;
	public ArrayList<String[]> statistics;
	public int ads_id1;
	public int ads_id2;
	public String ads_title;
	public String age_restriction;

	public static NewsItem parse(JSONObject o) throws JSONException
	{
		NewsItem n = new NewsItem();
		n.type = o.has("type") ? o.optString("type") : o.optString("post_type", "post");
		n.source_id = o.optLong("source_id", o.optLong("owner_id"));
		n.from_id = o.optLong("from_id", n.source_id);
		n.date = o.optLong("date");
		n.comment_id = o.optLong("id");
		n.post_id = o.optLong("post_id", n.comment_id);
		n.text = Api.unescape(o.optString("text"));
		n.signer_id = o.optLong("signer_id");
		n.attachments = Attachment.parseAll(o);
		JSONArray copy = o.optJSONArray("copy_history");
		if (copy != null && copy.length() > 0) {
			WallMessage original = WallMessage.parse(copy.getJSONObject(0));
			n.copy_owner_id = original.from_id != 0 ? original.from_id : original.to_id;
			n.copy_text = n.text;
			n.text = original.text;
			n.attachments.addAll(original.attachments);
		}
		n.photos = Photo.parsePhotos(items(o, "photos"));
		n.photo_tags = Photo.parsePhotos(items(o, "photo_tags"));
		JSONArray friends = items(o, "friends");
		if (friends != null)
			for (int i = 0; i < friends.length(); ++i) {
				JSONObject f = friends.getJSONObject(i);
				n.friends.add(f.optLong("user_id", f.optLong("uid")));
			}
		n.notes = Note.parseNotes(items(o, "notes"));
		JSONArray audios = items(o, "audio");
		if (audios != null)
			for (int i = 0; i < audios.length(); ++i) {
				Attachment a = new Attachment();
				a.type = "audio";
				a.audio = Audio.parse(audios.getJSONObject(i));
				n.attachments.add(a);
			}
		JSONArray videos = items(o, "video");
		if (videos != null)
			for (int i = 0; i < videos.length(); ++i) {
				Attachment a = new Attachment();
				a.type = "video";
				a.video = Video.parse(videos.getJSONObject(i));
				n.attachments.add(a);
			}
		JSONObject comments = o.optJSONObject("comments");
		if (comments != null) {
			n.comment_count = comments.optInt("count");
			n.comment_can_post = comments.optInt("can_post", 1) == 1;
			JSONArray list = comments.optJSONArray("list");
			if (list != null)
				n.comments_json = list.toString();
		}
		JSONObject likes = o.optJSONObject("likes");
		if (likes != null) {
			n.like_count = likes.optInt("count");
			n.user_like = likes.optInt("user_likes") == 1;
		}
		JSONObject reposts = o.optJSONObject("reposts");
		if (reposts != null) {
			n.reposts_count = reposts.optInt("count");
			n.user_reposted = reposts.optInt("user_reposted") == 1;
		}
		JSONObject views = o.optJSONObject("views");
		if (views != null)
			n.views = views.optInt("count");
		n.ad_data = o.optString("ad_data", null);
		n.ad_data_impression = o.optString("ad_data_impression", null);
		n.track_code = o.optString("track_code", null);
		n.statistics = WallMessage.parseStatistics(o.optJSONArray("ads_statistics"));
		n.ads_id1 = o.optInt("ads_id1");
		n.ads_id2 = o.optInt("ads_id2");
		n.ads_title = o.optString("ads_title", null);
		n.age_restriction = o.optString("age_restriction", null);
		return n;
	}

	/**
	 * The items array of a {count, items} field, or null.
	 */
	private static JSONArray items(JSONObject o, String name)
	{
		JSONObject list = o.optJSONObject(name);
		return list != null ? list.optJSONArray("items") : null;
	}
}
