/*
 * Holds a comment row's data, which the replies screen reads from the tapped view's tag.
 */
package su.normedex.sovietkate;

import su.normedex.sovietkate.api.Comment;

//структура комментария в теге

public class CommentTag{
	public Comment comment;
	public long user_id;
	public long comment_id;
	public boolean like;
	public String user_name;
	public String message;
}
