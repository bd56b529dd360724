package su.normedex.sovietkate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of comments.
 */
public class CommentList
{
	public ArrayList<Comment> comments = new ArrayList<Comment>();
	/**
	 * How many comments the level has: top-level comments, or the replies of one comment.
	 */
	public int count;

	public static CommentList parse(JSONObject o) throws JSONException
	{
		CommentList l = new CommentList();
		l.count = o.optInt("current_level_count", o.optInt("count"));
		l.comments = Comment.parseComments(o.optJSONArray("items"));
		return l;
	}
}
