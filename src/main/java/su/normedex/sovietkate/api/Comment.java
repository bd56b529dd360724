package su.normedex.sovietkate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long cid;
	public long from_id;
	public long date;
	public String message;
	public ArrayList<Attachment> attachments;
	public int like_count;
	public boolean user_like;
	public boolean deleted;
	/**
	 * The photo of a photo comment.
	 */
	public long pid;
	/**
	 * The post of a wall comment, when the reply names it.
	 */
	public WallMessage post;
	public long reply_to_uid;
	public long reply_to_cid;
	/**
	 * The comment this one sits under in a thread; 0 for a top-level comment.
	 */
	public long parent_stack;
	public ArrayList<Comment> thread_comments = new ArrayList<Comment>();
	public int thread_count;
	/**
	 * Filled by CommentListAdapter.parseProfileLinks from the [id|name] links in the text.
	 */
	public String reply_to_user_name;
	public ArrayList<String> replyCids;
	public ArrayList<String> replyUsers;

	public static Comment parse(JSONObject o) throws JSONException
	{
		Comment c = new Comment();
		c.cid = o.optLong("id", o.optLong("cid"));
		c.from_id = o.optLong("from_id");
		c.date = o.optLong("date");
		c.message = Api.unescape(o.optString("text"));
		c.attachments = Attachment.parseAll(o);
		JSONObject likes = o.optJSONObject("likes");
		if (likes != null) {
			c.like_count = likes.optInt("count");
			c.user_like = likes.optInt("user_likes") == 1;
		}
		c.deleted = o.optBoolean("deleted");
		c.pid = o.optLong("pid");
		c.reply_to_uid = o.optLong("reply_to_user");
		c.reply_to_cid = o.optLong("reply_to_comment");
		JSONArray parents = o.optJSONArray("parents_stack");
		if (parents != null && parents.length() > 0)
			c.parent_stack = parents.getLong(parents.length() - 1);
		JSONObject thread = o.optJSONObject("thread");
		if (thread != null) {
			c.thread_count = thread.optInt("count");
			c.thread_comments = parseComments(thread.optJSONArray("items"));
		}
		// A wall_reply attachment names its post by owner_id and post_id.
		if (o.has("post_id")) {
			c.post = new WallMessage();
			c.post.id = o.optLong("post_id");
			c.post.to_id = o.optLong("owner_id");
		}
		return c;
	}

	public static ArrayList<Comment> parseComments(JSONArray a) throws JSONException
	{
		ArrayList<Comment> comments = new ArrayList<Comment>();
		if (a == null)
			return comments;
		for (int i = 0; i < a.length(); ++i)
			comments.add(parse(a.getJSONObject(i)));
		return comments;
	}
}
