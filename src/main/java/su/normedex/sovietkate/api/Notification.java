package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of notifications.get. What parent and feedback hold depends on type:
 * <ul>
 * <li>parent: a WallMessage for the post types (like_post, copy_post, comment_post,
 * mention_comments), a Photo or a Video for the other _photo and _video types, a GroupTopic for
 * reply_topic, and a Comment for like_comment* and reply_comment*. The object a parent comment
 * was left under goes to photo, video or market (or to the comment's post).</li>
 * <li>feedback: a WallMessage for wall, wall_publish and mention; a Comment for the comment_,
 * reply_ and mention_comment types; an ArrayList&lt;IdsPair&gt; of the copies for copy_*; and an
 * ArrayList&lt;Long&gt; of user ids for likes, follow and friend_accepted.</li>
 * </ul>
 */
public class Notification implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String type;
	public long date;
	public Object parent;
	public Object feedback;
	public Photo photo;
	public Video video;
	public MarketItem market;

	public static Notification parse(JSONObject o) throws JSONException
	{
		Notification n = new Notification();
		n.type = o.getString("type");
		n.date = o.optLong("date");
		String t = n.type;

		JSONObject p = o.optJSONObject("parent");
		if (p != null) {
			if (t.startsWith("like_comment") || t.startsWith("reply_comment")) {
				Comment c = Comment.parse(p);
				JSONObject post = p.optJSONObject("post");
				if (post != null)
					c.post = WallMessage.parse(post);
				if (p.has("photo"))
					n.photo = Photo.parse(p.getJSONObject("photo"));
				if (p.has("video"))
					n.video = Video.parse(p.getJSONObject("video"));
				if (p.has("market"))
					n.market = MarketItem.parse(p.getJSONObject("market"));
				n.parent = c;
			} else if (t.endsWith("_post") || t.equals("mention_comments")) {
				n.parent = WallMessage.parse(p);
			} else if (t.endsWith("_photo")) {
				n.parent = Photo.parse(p);
			} else if (t.endsWith("_video")) {
				n.parent = Video.parse(p);
			} else if (t.equals("reply_topic")) {
				n.parent = GroupTopic.parse(p);
			}
		}

		JSONObject f = o.optJSONObject("feedback");
		if (f != null) {
			if (t.equals("wall") || t.equals("wall_publish") || t.equals("mention")) {
				n.feedback = WallMessage.parse(f);
			} else if (t.startsWith("comment_") || t.startsWith("reply_") || t.startsWith("mention_comment")) {
				n.feedback = Comment.parse(f);
			} else if (t.startsWith("copy_")) {
				ArrayList<IdsPair> copies = new ArrayList<IdsPair>();
				JSONArray items = f.optJSONArray("items");
				for (int i = 0; items != null && i < items.length(); ++i)
					copies.add(IdsPair.parse(items.getJSONObject(i)));
				n.feedback = copies;
			} else {
				ArrayList<Long> ids = new ArrayList<Long>();
				JSONArray items = f.optJSONArray("items");
				for (int i = 0; items != null && i < items.length(); ++i)
					ids.add(items.getJSONObject(i).getLong("from_id"));
				n.feedback = ids;
			}
		}
		return n;
	}

}
