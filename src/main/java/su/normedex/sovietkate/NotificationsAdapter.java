/*
 * Binds a list of notifications to the rows of a list view. getView picks one of two row layouts
 * through getItemViewType and getLayoutByViewType, then branches on the notification's type string
 * to a display method. That method fills the row from the notification's parent object (the liked,
 * copied or commented item) and its feedback object (a list of user ids, a list of IdsPair, a
 * comment or a wall post). Authors are found by a linear lookup in the profiles and groups carried
 * by the same Notifications object, which displayNewData replaces as a whole. The display methods
 * tag each clickable image, and shared click listeners read that tag back to open a profile,
 * group, photo, video or market item.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.utils.SmileHelper;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.GroupTopic;
import su.normedex.sovietkate.api.IdsPair;
import su.normedex.sovietkate.api.MarketItem;
import su.normedex.sovietkate.api.Notification;
import su.normedex.sovietkate.api.Notifications;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.db.DataHelper;

/**
 * Rows are recycled by view type, so each display method sets or hides the shared preview and
 * original-text views itself rather than relying on a freshly inflated layout.
 */
public class NotificationsAdapter extends BaseAdapter
{
	/**
	 * The current data set. getCount, getItem, getView and the getUser and getGroup lookups all
	 * read it, and displayNewData swaps it as a whole, so profiles and groups always come from the
	 * same response as the notifications.
	 */
	private Notifications notifications;
	/**
	 * Host activity, used to inflate rows and user blocks, to format relative times and smileys,
	 * and as the context from which the click listeners open profiles, groups, videos and market
	 * items.
	 */
	BaseActivity activity;

	/**
	 * Shared by every row that shows a photo preview; the clicked view must carry a Photo tag,
	 * which displayPhoto sets together with this listener.
	 */
	View.OnClickListener photoClickListener = new  View.OnClickListener()
	{
		public void onClick(View v)
		{
			photoClick(v, activity);
		}
	};

	View.OnClickListener user_photo_OnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The tag is a boxed user id set by the display methods or displayUsers next to this
			// listener; a tag of any other type makes the cast fail.
			long uid = (Long)v.getTag();
			Helper.ShowProfile(Long.toString(uid), activity);

		}
	};

	/**
	 * Set only by displayVideo, which tags the thumbnail with the Video object itself, so the menu
	 * gets the full video along with its id, owner and access key.
	 */
	private View.OnClickListener videoClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Video video = (Video) v.getTag();
			// Only the video's id, owner id, access key and the object itself are passed; every
			// other argument is null or false.
			new VideoMenu(activity, null, null).display(null, video.vid, video.owner_id, video.access_key, false, false, false, video, null, null, null);
		}
	};

	/**
	 * Paired with displayMarketItem, which puts the MarketItem in the tag; its id and owner id are
	 * what the item screen is opened with.
	 */
	private View.OnClickListener marketClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			MarketItem item=(MarketItem)v.getTag();
			Helper.openMarketItem(item.id, item.owner_id, activity);
		}
	};

	/**
	 * Reads a boxed group id from the tag; the mention, comment and wall-publish display methods
	 * set it when the author turned out to be a group.
	 */
	View.OnClickListener groupClickListener = new  View.OnClickListener()
	{
		public void onClick(View v)
		{
			Helper. showGroup ((Long) v.getTag(), activity);			
		}
	};

	/**
	 * Starts with a new Notifications object so the field refers to an object before the first
	 * displayNewData call.
	 */
	public NotificationsAdapter(BaseActivity activity)
	{
		notifications = new Notifications();
		this.activity = activity;
	}

	/**
	 * Replaces the whole data set, including the profiles and groups the lookups use, then asks
	 * the list to rebind its visible rows from the new data.
	 */
	public void displayNewData(Notifications notifications)
	{
		this.notifications = notifications;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return notifications.notifications.size();
	}

	@Override
	public Object getItem(int position)
	{
		return notifications.notifications.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are plain positions, so an id does not stay with a notification when the data set
		// changes.
		return position;
	}

	// 1 for notifications that show a feedback author and text, 0 for the rest
	@Override
	public int getItemViewType(int position)
	{

		// Like, copy, follow and friend types get layout 0; a type found in neither list also
		// falls through to 0 at the end.
		Notification n = notifications.notifications.get(position);
		if (n.type.equals("like_photo") ||
			n.type.equals("copy_photo") ||
			n.type.equals("like_video") ||
			n.type.equals("like_post") ||
			n.type.equals("copy_post") ||
			n.type.equals("copy_video") ||
			n.type.equals("like_comment") ||
			n.type.equals("like_comment_photo") ||
			n.type.equals("like_comment_video") ||
			n.type.equals("like_comment_topic") ||
			n.type.equals("follow") ||
			n.type.equals("friend_accepted"))
			return 0;
		// Comment, reply, wall and mention types get layout 1. Their display methods look up
		// user_photo, user_name and feedback_text, so a type added to getView's dispatch must also
		// be listed here to get the same layout as its peers.
		if (n.type.equals("comment_photo") ||
			n.type.equals("comment_video") ||
			n.type.equals("comment_post") ||
			n.type.equals("reply_comment") ||
			n.type.equals("reply_comment_photo") ||
			n.type.equals("reply_comment_video") ||
			n.type.equals("reply_comment_market") ||
			n.type.equals("wall") ||
			n.type.equals("wall_publish") ||
			n.type.equals("mention") ||
			n.type.equals("mention_comments") ||
			n.type.equals("mention_comment_photo") ||
			n.type.equals("mention_comment_video") ||
			n.type.equals("reply_topic"))
			return 1;

		return 0;
	}

	/**
	 * Must equal the number of distinct values getItemViewType returns, 0 and 1, so the list keeps
	 * one recycle pool per layout and never hands a row of one layout to a position of the other.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view already has the layout for this position's view type, because the list
		// only passes back views from the matching pool; only a new view needs inflating.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(activity);
			// attachToRoot is false so the list, not the inflater, adds the row to the parent,
			// while the parent still supplies layout parameters.
			convertView = inflater.inflate(getLayoutByViewType(getItemViewType(position)), parent, false);
		}
		// Binding runs inside a catch-all: a failed cast or null field in one notification is
		// printed and reported, and the row is still returned with whatever was set before the
		// failure, so one bad item does not take down the list.
		try {
			Notification n = notifications.notifications.get(position);
			// Dispatch is by exact type string. A type with no branch here leaves the row as it
			// was inflated or as the previous row recycled into it left it.
			if (n.type.equals("like_photo"))
			{
				displayLikePhoto(convertView, n);
			}
			else if (n.type.equals("copy_photo"))
			{
				displayCopyPhoto(convertView, n);
			}
			else if (n.type.equals("copy_video"))
			{
				displayCopyVideo(convertView, n);
			}
			else if (n.type.equals("like_post"))
			{
				displayLikePost(convertView, n);
			}
			else if (n.type.equals("copy_post"))
			{
				displayCopyPost(convertView, n);
			}
			else if (n.type.equals("follow"))
			{
				displayFollow(convertView, n);
			}
			else if (n.type.equals("friend_accepted"))
			{
				displayFriendAccepted(convertView, n);
			}
			else if (n.type.equals("comment_photo"))
			{
				displayCommentPhoto(convertView, n);
			}
			else if (n.type.equals("comment_post"))
			{
				displayCommentPost(convertView, n);
			}
			else if (n.type.equals("wall"))
			{
				displayWall(convertView, n);
			}
			else if (n.type.equals("wall_publish"))
			{
				displayWallPublish(convertView,n);
			}
			else if (n.type.equals("comment_video"))
			{
				displayCommentVideo(convertView, n);
			}
			else if (n.type.equals("reply_comment"))
			{
				displayReplyComment(convertView, n);
			}
			else if (n.type.equals("reply_comment_photo"))
			{
                displayReplyCommentPhoto(convertView, n);
			}
			else if (n.type.equals("mention_comment_photo"))
			{
				displayMentionCommentPhoto(convertView, n);
			}
			else if (n.type.equals("mention_comment_video"))
			{
				displayMentionCommentVideo(convertView, n);
			}
			else if (n.type.equals("reply_comment_video"))
			{
				displayReplyCommentVideo(convertView, n);
			}
			else if(n.type.equals("reply_comment_market")){
				displayReplyCommentMarket(convertView, n);
			}
			else if (n.type.equals("reply_topic"))
			{
				displayReplyTopic(convertView, n);
			}
			else if (n.type.equals("like_comment"))
			{
				displayLikeComment(convertView, n);
			}
			else if (n.type.equals("like_comment_photo"))
			{
				displayLikeCommentPhoto(convertView, n);
			}
			else if (n.type.equals("like_comment_video"))
			{
				displayLikeCommentVideo(convertView, n);
			}
			else if (n.type.equals("like_comment_topic"))
			{
				displayLikeCommentTopic(convertView, n);
			}
			else if (n.type.equals("like_video"))
			{
				displayLikeVideo(convertView, n);
			}
			else if (n.type.equals("mention"))
			{
				displayMention(convertView, n);
			}
			else if (n.type.equals("mention_comments"))
			{
				displayMentionInComment(convertView, n);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return convertView;
	}

	/**
	 * Texts longer than 200 characters keep their first 199 and get "..." appended; for example, a
	 * 250-character post becomes 202 characters. A text of exactly 200 is returned unchanged, and
	 * a null text fails on length().
	 */
	private String cropLongText(String text)
	{
		if (text.length() > 200)
			return text.substring(0, 199) + "...";
		return text;
	}

	/**
	 * Maps the view type to a layout; any value other than 1 yields the plain notification layout.
	 */
	private int getLayoutByViewType(int viewType)
	{
		switch (viewType)
		{
		case 0:
			return R.layout.notification;
		case 1:
			return R.layout.notification_feedback;
		default:
			return R.layout.notification;
		}
	}

	/**
	 * Returns the first photo among the attachments, or null for a null list or one with no photo;
	 * later photos are ignored.
	 */
	private Photo getAttachedPhoto(ArrayList<Attachment> atts)
	{
		if (atts != null)
		{
			for (Attachment att : atts)
			{
				if (att.type.equals("photo"))
				{
					return att.photo;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scan as getAttachedPhoto, returning the first video attachment or null.
	 */
	private Video getAttachedVideo(ArrayList<Attachment> atts)
	{
		if (atts != null)
		{
			for (Attachment att : atts)
			{
				if (att.type.equals("video"))
					return att.video;
			}
		}
		return null;
	}

	/**
	 * Friend rows have no item preview: the photo slot and original text are hidden, and the
	 * feedback is read directly as a list of user ids.
	 */
	private void displayFriendAccepted(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.accepted_your_request_addressed_to);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.add_friend);
		displayPhoto(convertView, null);
		displayOriginalText(convertView, null);
		
		displayUsers(convertView, n.feedback);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}

	/**
	 * Same shape as displayFriendAccepted, with the follow label; the feedback is again a plain
	 * list of user ids.
	 */
	private void displayFollow(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.user_s_followed_you);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.add_friend);
		displayPhoto(convertView, null);
		displayOriginalText(convertView, null);
		
		displayUsers(convertView, n.feedback);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}

	/**
	 * For a copied video the video itself is the parent and the preview; there is no original
	 * text.
	 */
	private void displayCopyVideo(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_published_a_copy_of_your_video);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_copy);
		displayVideo(convertView, (Video)n.parent);
		displayOriginalText(convertView, null);
		
		// For copy notifications the feedback is a list of IdsPair, not plain ids, so the owner
		// ids are pulled out first because displayUsers expects an ArrayList of Long.
		ArrayList<Long> user_ids = new ArrayList<Long>();
		for (IdsPair id : (ArrayList<IdsPair>)n.feedback)
		{
			user_ids.add(id.owner_id);
		}
		displayUsers(convertView, user_ids);

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}

	/**
	 * The copied post is the parent; its first attached photo, if any, becomes the preview and its
	 * cropped text the original text.
	 */
	private void displayCopyPost(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_published_a_copy_of_your_post);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_copy);
		WallMessage wm = (WallMessage)n.parent;
		// Runs on the message before its attachments and text are read, so those reads see the
		// message as this call leaves it.
		DataHelper.repostCompatibilityHack(wm);
		displayPhoto(convertView, getAttachedPhoto(wm.attachments));
		displayOriginalText(convertView, cropLongText(wm.text));
		
		ArrayList<Long> user_ids = new ArrayList<Long>();
		for (IdsPair id : (ArrayList<IdsPair>)n.feedback)
		{
			user_ids.add(id.owner_id);
		}
		displayUsers(convertView, user_ids);

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}
	
	/**
	 * Photo counterpart of displayCopyVideo: the parent photo is the preview and the copiers come
	 * from the IdsPair feedback.
	 */
	private void displayCopyPhoto(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_published_a_copy_of_your_photo);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_copy);
		displayPhoto(convertView, (Photo)n.parent);
		displayOriginalText(convertView, null);
		
		ArrayList<Long> user_ids = new ArrayList<Long>();
		for (IdsPair id : (ArrayList<IdsPair>)n.feedback)
		{
			user_ids.add(id.owner_id);
		}
		displayUsers(convertView, user_ids);

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

	}

	/**
	 * For a mention the feedback itself is the wall post holding the mention; it supplies the
	 * preview photo and the feedback text, while the original-text line stays hidden.
	 */
	private void displayMention(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_notifications_mention);
		WallMessage wm = (WallMessage)n.feedback;
		displayPhoto(convertView, getAttachedPhoto(wm.attachments));
		displayOriginalText(convertView, null);
		
		// A positive from_id names a user; zero or a negative value is looked up as a group by the
		// negated value, so from_id -15 looks up group 15.
		if (wm.from_id > 0)
		{
			User user = getUser(wm.from_id);
			if (user != null)
			{
				((TextView) convertView.findViewById(R.id.user_name)).setText(user.first_name + " " + user.last_name);
				ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
				KApplication.getImageLoader().DisplayImage(user.photo, user_photo, true, 90, Helper.getAvaStubId(), true);
				user_photo.setOnClickListener(user_photo_OnClickListener);
				user_photo.setTag(user.uid);
				user_photo.setContentDescription(user.first_name + " " + user.last_name);
			}
		}
		else
		{
			Group group = getGroup(-wm.from_id);
			if (group != null)
			{
				((TextView) convertView.findViewById(R.id.user_name)).setText(group.name);
				ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
				KApplication.getImageLoader().DisplayImage(group.photo, user_photo, true, 90, Helper.getAvaStubId(), true);
				user_photo.setOnClickListener(groupClickListener);
				user_photo.setTag(group.gid);
				user_photo.setContentDescription(group.name);
			}
		}
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		// Profile links are removed before cropping, so the 200-character limit applies to the
		// text as shown.
		comment_text.setText(cropLongText(CommentListAdapter.removeProfileLinks(wm.text)));
		comment_text.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The parent is the post that was commented on and the feedback is the comment containing the
	 * mention; the action label is a literal string rather than a string resource.
	 */
	private void displayMentionInComment(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText("\u0423\u043f\u043e\u043c\u044f\u043d\u0443\u043b(\u0430) \u0432\u0430\u0441 \u0432 \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438");
		
		WallMessage wm = (WallMessage)n.parent;
		// Applied to the post before its attachments and text are read, as in the other post-based
		// rows.
		DataHelper.repostCompatibilityHack(wm);
		displayPhoto(convertView, getAttachedPhoto(wm.attachments));
		String text = cropLongText(wm.text);
		displayOriginalText(convertView, text);
		
		Comment comment = (Comment)n.feedback;
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
		// The author is resolved as a user or as a group by the sign of from_id; when neither is
		// found, the name and photo url stay empty strings.
		if (comment.from_id > 0)
		{
			User user = getUser(comment.from_id);
			if (user != null)
			{
				user_name = user.first_name + " " + user.last_name;
				photo_url = user.photo;
				user_photo.setOnClickListener(user_photo_OnClickListener);
				user_photo.setTag(user.uid);
			}
		}
		else
		{
			Group group = getGroup(-comment.from_id);
			if (group != null)
			{
				user_name = group.name;
				photo_url = group.photo;
				user_photo.setOnClickListener(groupClickListener);
				user_photo.setTag(group.gid);
			}
		}
		
		((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
		KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
		user_photo.setContentDescription(text);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		comment_text.setVisibility(View.VISIBLE);
        // The attachment summary is appended to the message first, then profile links are removed
        // and smileys rendered over the combined text.
        String atext = attachmentsToText(comment.attachments, comment.message);
		comment_text.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(atext)));
	}

	
	/**
	 * Same layout as the comment-mention row with the video as parent; when the feedback comment
	 * is null, the author block and feedback text are not filled.
	 */
	private void displayMentionCommentVideo(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText("\u0423\u043f\u043e\u043c\u044f\u043d\u0443\u043b(\u0430) \u0432\u0430\u0441 \u0432 \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438");
		
		displayVideo(convertView, (Video) n.parent);
		displayOriginalText(convertView, null);
		
		Comment comment = (Comment)n.feedback;
		if (comment != null)
		{
			String user_name = "";
			String photo_url = "";
			ImageView user_photo = (ImageView) convertView.findViewById(R.id.user_photo);
			if (comment.from_id > 0)
			{
				User user = getUser(comment.from_id);
				if (user != null)
				{
					user_name = user.first_name + " " + user.last_name;
					photo_url = user.photo;
					user_photo.setOnClickListener(user_photo_OnClickListener);
					user_photo.setTag(user.uid);
				}
			}
			else
			{
				Group group = getGroup(-comment.from_id);
				if (group != null)
				{
					user_name = group.name;
					photo_url = group.photo;
					user_photo.setOnClickListener(groupClickListener);
					user_photo.setTag(group.gid);
				}
			}

			((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
			KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
			user_photo.setContentDescription(user_name);
		}
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		if (comment != null)
		{
			TextView comment_text = (TextView) convertView.findViewById(R.id.feedback_text);
			comment_text.setVisibility(View.VISIBLE);
            String atext = attachmentsToText(comment.attachments, comment.message);
			comment_text.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(atext)));
		}

	}
	
	/**
	 * Photo counterpart of displayMentionCommentVideo: the parent photo is the preview, and the
	 * author block and feedback text are filled only when the comment is present.
	 */
	private void displayMentionCommentPhoto(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText("\u0423\u043f\u043e\u043c\u044f\u043d\u0443\u043b(\u0430) \u0432\u0430\u0441 \u0432 \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438");
		displayPhoto(convertView, (Photo) n.parent);
		displayOriginalText(convertView, null);
		
		Comment comment = (Comment)n.feedback;
		if (comment !=null){
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView) convertView.findViewById(R.id.user_photo);
		if (comment.from_id > 0)
		{
			User user= getUser(comment.from_id);
			if (user != null)
			{
				user_name = user.first_name + " " + user.last_name;
				photo_url = user.photo;
				user_photo.setOnClickListener(user_photo_OnClickListener);
				user_photo.setTag(user.uid);
			}
		}
		else
		{
			Group group= getGroup(-comment.from_id);
			if (group != null)
			{
				user_name = group.name;
				photo_url = group.photo;
				user_photo.setOnClickListener(groupClickListener);
				user_photo.setTag(group.gid);
			}
		}

		((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
		KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
		user_photo.setContentDescription(user_name);
		}
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
		
		if (comment != null)
		{
			TextView comment_text = (TextView) convertView.findViewById(R.id.feedback_text);
			comment_text.setVisibility(View.VISIBLE);
            String atext = attachmentsToText(comment.attachments, comment.message);
			comment_text.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(atext)));
		}
	}

	/**
	 * For a reply under a video, the video comes from n.video, while the parent is the user's own
	 * comment, whose message is shown as original text.
	 */
	private void displayReplyCommentVideo(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.replied_to_your_comment_in_the_video);
		displayVideo(convertView, n.video);
		displayOriginalText(convertView, ((Comment)n.parent).message);
		
		Comment comment = (Comment)n.feedback;
		if (comment != null)
		{
			String user_name = "";
			String photo_url = "";
			ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
			if (comment.from_id > 0)
			{
				User user = getUser(comment.from_id);
				if (user != null)
				{
					user_name = user.first_name + " " + user.last_name;
					photo_url = user.photo;
					user_photo.setOnClickListener(user_photo_OnClickListener);
					user_photo.setTag(user.uid);
				}
			}
			else
			{
				Group group = getGroup(-comment.from_id);
				if (group != null)
				{
					user_name = group.name;
					photo_url = group.photo;
					user_photo.setOnClickListener(groupClickListener);
					user_photo.setTag(group.gid);
				}
			}
			
			((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
			KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
			user_photo.setContentDescription(user_name);
		}
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		if (comment != null)
		{
			TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
			comment_text.setVisibility(View.VISIBLE);
            String atext = attachmentsToText(comment.attachments, comment.message);
			comment_text.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(atext)));
		}
	}
	
	/**
	 * Reply under a market item: the item comes from n.market and the user's own comment is the
	 * parent, shown as original text.
	 */
	private void displayReplyCommentMarket(View convertView, Notification n) {
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.response_to_your_comment);
		// The market item takes the shared preview slot through displayMarketItem, so a click on
		// it opens the item instead of a photo.
		displayMarketItem(convertView, n.market);
		displayOriginalText(convertView, ((Comment)n.parent).message);
		Comment comment = (Comment)n.feedback;
		if (comment != null) {
			String user_name = "";
			String photo_url = "";
			ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
			if (comment.from_id > 0) {
				User user = getUser(comment.from_id);
				if (user != null) {
					user_name = user.first_name + " " + user.last_name;
					photo_url = user.photo;
					user_photo.setOnClickListener(user_photo_OnClickListener);
					user_photo.setTag(user.uid);
				}
			}
			else {
				Group group = getGroup(-comment.from_id);
				if (group != null) {
					user_name = group.name;
					photo_url = group.photo;
					user_photo.setOnClickListener(groupClickListener);
					user_photo.setTag(group.gid);
				}
			}

			((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
			KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
			user_photo.setContentDescription(user_name);
		}

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		if (comment != null) {
			TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
			comment_text.setVisibility(View.VISIBLE);
	        String atext = attachmentsToText(comment.attachments, comment.message);
			comment_text.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(atext)));
		}
	}
	
	/**
	 * Reply without a preview: the parent comment's text, with profile links removed, is the
	 * original text, and the reply is the feedback.
	 */
	private void displayReplyComment(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.response_to_your_comment);
		Comment comment_parent = (Comment)n.parent;
		displayPhoto(convertView, null);
		displayOriginalText(convertView, CommentListAdapter.removeProfileLinks(comment_parent.message));
		
		Comment comment = (Comment)n.feedback;
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
		if (comment.from_id > 0)
		{
			User user = getUser(comment.from_id);
			if (user != null)
			{
				user_name = user.first_name + " " + user.last_name;
				photo_url = user.photo;
				user_photo.setOnClickListener(user_photo_OnClickListener);		
				user_photo.setTag(user.uid);
			}
		}
		else
		{
			Group group = getGroup(-comment.from_id);
			if (group != null)
			{
				user_name = group.name;
				photo_url = group.photo;
				user_photo.setOnClickListener(groupClickListener);
				user_photo.setTag(group.gid);
			}
		}
		
		((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
		KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
		user_photo.setContentDescription(user_name);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		comment_text.setVisibility(View.VISIBLE);
        String atext = attachmentsToText(comment.attachments, comment.message);
		comment_text.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(atext)));
	}

    /**
     * Builds the feedback text as the message plus a parenthesized attachment summary from
     * DialogsAdapter. For example, "Nice" with attachments gives "Nice (" + summary + ")", and an
     * empty message gives just the parenthesized part. With null or empty attachments the message
     * is returned unchanged, even if it is null.
     */
    private String attachmentsToText(ArrayList<Attachment> attachments, String text){
        String result = text;
        if ((attachments != null) && (attachments.size() > 0)) {
            // A space is added only when there is text to separate from the summary.
            if (!TextUtils.isEmpty(result)) result += " ";
            result += "(" + DialogsAdapter.getAttachmnetsText(activity, attachments) + ")";
        }
        return result;
    }

	/**
	 * A missing parent comment becomes an empty string, which displayOriginalText then hides.
	 */
	private void displayReplyCommentPhoto(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_answered_on_your_comment_in_the_photo);
		
		// The photo comes from n.photo, while the parent holds the user's own comment.
		Comment comment_parent = (Comment)n.parent;
		String comment_parsed = "";
		if (comment_parent != null)
			comment_parsed = comment_parent.message;
		
		displayPhoto(convertView, n.photo);
		displayOriginalText(convertView, CommentListAdapter.removeProfileLinks(comment_parsed));
		
		Comment comment = (Comment)n.feedback;
		if (comment != null)
		{
			String user_name = "";
			String photo_url = "";
			ImageView user_photo = (ImageView) convertView.findViewById(R.id.user_photo);
			if (comment.from_id > 0)
			{
				User user = getUser(comment.from_id);
				if (user != null)
				{
					user_name = user.first_name + " " + user.last_name;
					photo_url = user.photo;
					user_photo.setOnClickListener(user_photo_OnClickListener);
					user_photo.setTag(user.uid);
				}
			}
			else
			{
				Group group = getGroup(-comment.from_id);
				if (group != null)
				{
					user_name = group.name;
					photo_url = group.photo;
					user_photo.setOnClickListener(groupClickListener);
					user_photo.setTag(group.gid);
				}
			}
			
			((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
			KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
			user_photo.setContentDescription(user_name);
		}

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
		
		if (comment != null)
		{
			TextView comment_text = (TextView) convertView.findViewById(R.id.feedback_text);
			comment_text.setVisibility(View.VISIBLE);
            String atext = attachmentsToText(comment.attachments, comment.message);
			comment_text.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(atext)));
		}
	}
	
	/**
	 * In a topic reply the parent is a GroupTopic, and its title, not a comment, is shown as
	 * original text.
	 */
	private void displayReplyTopic(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.response_to_your_comment_in_the_discussion);
		GroupTopic comment_parent = (GroupTopic)n.parent;
		displayPhoto(convertView, null);
		displayOriginalText(convertView, comment_parent.title);
		
		Comment comment = (Comment)n.feedback;
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
		if (comment.from_id > 0)
		{
			User user = getUser(comment.from_id);
			if (user != null)
			{
				user_name = user.first_name + " " + user.last_name;
				photo_url = user.photo;
				user_photo.setOnClickListener(user_photo_OnClickListener);
				user_photo.setTag(user.uid);
			}
		}
		else
		{
			Group group = getGroup(-comment.from_id);
			if (group != null)
			{
				user_name = group.name;
				photo_url = group.photo;
				user_photo.setOnClickListener(groupClickListener);
				user_photo.setTag(group.gid);
			}
		}
		
		((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
		KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
		user_photo.setContentDescription(user_name);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		comment_text.setVisibility(View.VISIBLE);
        String atext = attachmentsToText(comment.attachments, comment.message);
		comment_text.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(atext)));
	}

	/**
	 * Community post row: the feedback is the new post, its first photo is preferred over its
	 * first video for the preview, and the author is looked up only as a group through the negated
	 * from_id.
	 */
	private void displayWallPublish(View convertView, Notification n)
	{
		WallMessage wm = (WallMessage)n.feedback;
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.published_a_new_post);
		Photo at_photo = getAttachedPhoto(wm.attachments);
		Video at_video = getAttachedVideo(wm.attachments);
		if (at_photo != null)
			displayPhoto(convertView, at_photo);
		else
		if (at_video != null)
			displayVideo(convertView, at_video);
		else
			displayPhoto(convertView, null);
		displayOriginalText(convertView, null);
		
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
		Group group = getGroup (-wm.from_id);
		if (group != null)
		{
			user_name = group.name;
			photo_url = group.photo;
			user_photo.setOnClickListener(groupClickListener);
			user_photo.setTag(group.gid);
			
			((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
			KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
			user_photo.setContentDescription(user_name);
		}

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		// The post text is cropped and smileys are rendered, but no attachment summary is added
		// and profile links are kept.
		String atext = cropLongText(wm.text);
		comment_text.setText(SmileHelper.getSmiledText(activity, atext));
		comment_text.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same preview and text rules as displayWallPublish, but the author is looked up only as a
	 * user, by the plain from_id.
	 */
	private void displayWall(View convertView, Notification n)
	{
		WallMessage wm = (WallMessage)n.feedback;
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.your_profile_available_a_new_publication);
		Photo at_photo = getAttachedPhoto(wm.attachments);
		Video at_video = getAttachedVideo(wm.attachments);
		if (at_photo != null)
			displayPhoto(convertView, at_photo);
		else
		if (at_video != null)
			displayVideo(convertView, at_video);
		else
			displayPhoto(convertView, null);
		displayOriginalText(convertView, null);
		
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
		User user = getUser(wm.from_id);
		if (user != null)
		{
			user_name = user.first_name + " " + user.last_name;
			photo_url = user.photo;
			user_photo.setOnClickListener(user_photo_OnClickListener);
			user_photo.setTag(user.uid);

			((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
			KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
			user_photo.setContentDescription(user_name);
		}

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		String atext = cropLongText(wm.text);
		comment_text.setText(SmileHelper.getSmiledText(activity, atext));
		comment_text.setVisibility(View.VISIBLE);
	}
		
	/**
	 * Comment on the user's video: the video is the parent and preview and the comment is the
	 * feedback; the feedback text gets the attachment summary, but profile links are not removed.
	 */
	private void displayCommentVideo(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_comment_in_video);
		displayVideo(convertView, (Video)n.parent);
		displayOriginalText(convertView, null);
		
		Comment comment = (Comment)n.feedback;
		
		// The author may be a user or, with a negative from_id, a group.
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
		if (comment.from_id > 0)
		{
			User user = getUser(comment.from_id);
			if (user != null)
			{
				user_name = user.first_name + " " + user.last_name;
				photo_url = user.photo;
				user_photo.setOnClickListener(user_photo_OnClickListener);
				user_photo.setTag(user.uid);
			}
		}
		else
		{
			Group group = getGroup(-comment.from_id);
			if (group != null)
			{
				user_name = group.name;
				photo_url = group.photo;
				user_photo.setOnClickListener(groupClickListener);
				user_photo.setTag(group.gid);
			}
		}
		((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
		KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
		user_photo.setContentDescription(user_name);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		comment_text.setVisibility(View.VISIBLE);
        String atext = attachmentsToText(comment.attachments, comment.message);
		comment_text.setText(SmileHelper.getSmiledText(activity, atext));
		
	}
	
	/**
	 * Comment on a post: the post is the parent, its first photo becomes the preview and its
	 * cropped text the original text, and the comment is the feedback.
	 */
	private void displayCommentPost(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.user_comment_on_post);
		WallMessage wm = (WallMessage)n.parent;
		DataHelper.repostCompatibilityHack(wm);
		Photo at_photo = getAttachedPhoto(wm.attachments);
		displayPhoto(convertView, at_photo);
		String wm_parsed = cropLongText(wm.text);
		displayOriginalText(convertView, wm_parsed);
		
		Comment comment = (Comment)n.feedback;
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
		if (comment.from_id > 0)
		{
			User user = getUser(comment.from_id);
			if (user != null)
			{
				user_name = user.first_name + " " + user.last_name;
				photo_url = user.photo;
				user_photo.setOnClickListener(user_photo_OnClickListener);
				user_photo.setTag(user.uid);

			}
		}
		else
		{
			Group group = getGroup(-comment.from_id);
			if (group != null)
			{
				user_name = group.name;
				photo_url = group.photo;
				user_photo.setOnClickListener(groupClickListener);
				user_photo.setTag(group.gid);
			}
		}
		
		((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
		KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
		user_photo.setContentDescription(wm_parsed);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		comment_text.setVisibility(View.VISIBLE);
        String atext = attachmentsToText(comment.attachments, comment.message);
		comment_text.setText(SmileHelper.getSmiledText(activity, atext));
	}

	/**
	 * Photo comment row: the parent photo is the preview, there is no original text, and the
	 * comment text gets the attachment summary without profile-link removal.
	 */
	private void displayCommentPhoto(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_comment_on_photo);
		displayPhoto(convertView, (Photo)n.parent);
		displayOriginalText(convertView, null);
		
		Comment comment = (Comment)n.feedback;
		String user_name = "";
		String photo_url = "";
		ImageView user_photo = (ImageView)convertView.findViewById(R.id.user_photo);
		if (comment.from_id > 0)
		{
			User user = getUser(comment.from_id);
			if (user != null)
			{
				user_name = user.first_name + " " + user.last_name;
				photo_url = user.photo;
				user_photo.setOnClickListener(user_photo_OnClickListener);
				user_photo.setTag(user.uid);

			}
		}
		else
		{
			Group group = getGroup(-comment.from_id);
			if (group != null)
			{
				user_name = group.name;
				photo_url = group.photo;
				user_photo.setOnClickListener(groupClickListener);
				user_photo.setTag(group.gid);
			}
		}
		
		((TextView) convertView.findViewById(R.id.user_name)).setText(user_name);
		KApplication.getImageLoader().DisplayImage(photo_url, user_photo, true, 90, Helper.getAvaStubId(), true);
		user_photo.setContentDescription(user_name);

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);

		TextView comment_text = (TextView)convertView.findViewById(R.id.feedback_text);
		comment_text.setVisibility(View.VISIBLE);
        String atext = attachmentsToText(comment.attachments, comment.message);
		comment_text.setText(SmileHelper.getSmiledText(activity, atext));
	}

	/**
	 * The liked comment is the parent and the photo comes from n.photo; a null parent gives an
	 * empty and therefore hidden original text.
	 */
	private void displayLikeCommentPhoto(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_like_your_comment_in_the_photo);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_like);
		Comment comment_parent = (Comment)n.parent;
		Photo photo = n.photo;
		String comment_parent_parsed = "";
		if (comment_parent != null){
			comment_parent_parsed = comment_parent.message;
		}
		displayPhoto(convertView, photo);
		displayOriginalText(convertView, CommentListAdapter.removeProfileLinks(comment_parent_parsed));
		
		displayUsers(convertView, n.feedback);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}
	
	/**
	 * Topic variant: there is no preview, and the liked comment's text, without profile links, is
	 * the original text.
	 */
	private void displayLikeCommentTopic(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_like_your_comment_in_the_discussion);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_like);
		Comment comment_parent = (Comment)n.parent;
		displayPhoto(convertView, null);
		displayOriginalText(convertView, CommentListAdapter.removeProfileLinks(comment_parent.message));
		
		displayUsers(convertView, n.feedback);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}
	
	/**
	 * Video variant: the video comes from n.video and the liked comment's message is shown
	 * unchanged as original text.
	 */
	private void displayLikeCommentVideo(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_like_your_comment_in_the_video);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_like);
		displayVideo(convertView, n.video);
		displayOriginalText(convertView, ((Comment)n.parent).message);
		
		displayUsers(convertView, n.feedback);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}
	
	/**
	 * Like on a plain comment: the comment's first attached photo, if any, is the preview and its
	 * text is the original text.
	 */
	private void displayLikeComment(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_like_your_comment);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_like);
		Comment comment = (Comment)n.parent;
		Photo at_photo = getAttachedPhoto(comment.attachments);
		
		displayPhoto(convertView, at_photo);
		displayOriginalText(convertView, CommentListAdapter.removeProfileLinks(comment.message));
		
		displayUsers(convertView, n.feedback);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}

	/**
	 * Uses the same photo slot as displayPhoto and displayVideo. A null item hides the slot;
	 * otherwise the thumbnail is loaded and the view tagged for marketClick.
	 */
	private void displayMarketItem(View convertView, MarketItem item) {
		ImageView photo = (ImageView)convertView.findViewById(R.id.photo);

		if (item == null) {
			photo.setVisibility(View.GONE);
			return;
		}
		photo.setVisibility(View.VISIBLE);
		KApplication.getImageLoader().DisplayImage(item.thumb_photo, photo, true, 130, R.drawable.no_foto, false);
		photo.setTag(item);
		photo.setOnClickListener(marketClick);
	}

	/**
	 * Shows the photo's src in the shared preview slot and tags it for photoClickListener. A null
	 * photo hides the slot, so a recycled row does not keep the previous row's image.
	 */
	private void displayPhoto(View convertView, Photo photo)
	{
		ImageView photo_view = (ImageView)convertView.findViewById(R.id.photo);
		if (photo == null)
		{
			photo_view.setVisibility(View.GONE);
		}
		else
		{
			photo_view.setVisibility(View.VISIBLE);
			KApplication.getImageLoader().DisplayImage(photo.src, photo_view, true, 130, R.drawable.no_foto, false);
			photo_view.setTag(photo);
			photo_view.setOnClickListener(photoClickListener);
		}
	}
	
	/**
	 * Video counterpart of displayPhoto: loads the video's image into the same slot and tags the
	 * Video for videoClick; null hides the slot.
	 */
	private void displayVideo(View convertView, Video video)
	{
		ImageView photo_view = (ImageView)convertView.findViewById(R.id.photo);
		if (video == null)
		{
			photo_view.setVisibility(View.GONE);
		}
		else
		{
			photo_view.setVisibility(View.VISIBLE);
			KApplication.getImageLoader().DisplayImage(video.image, photo_view, true, 130, R.drawable.no_foto, false);
			photo_view.setTag(video);
			photo_view.setOnClickListener(videoClick);
		}
	}

	/**
	 * A photo preview wins over a video; with neither, the slot is hidden.
	 */
	private void displayLikePost(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_like_your_post);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_like);
		WallMessage wm = (WallMessage)n.parent;
		DataHelper.repostCompatibilityHack(wm);
		Photo at_photo = getAttachedPhoto(wm.attachments);
		Video at_video = getAttachedVideo(wm.attachments);
		if (at_photo != null)
			displayPhoto(convertView, at_photo);
		else if (at_video != null)
			displayVideo(convertView, at_video);
		else
			displayPhoto(convertView, null);
		String parent_text = wm.text;
		// When the post text is empty and the first attached video has a title, the title stands
		// in, so an empty post with a video titled "Trip" shows "Trip". The check uses that video
		// even when a photo was chosen as preview.
		if ((at_video != null) && !TextUtils.isEmpty(at_video.title) && TextUtils.isEmpty(parent_text))
			parent_text = at_video.title;
		parent_text =  cropLongText (parent_text);
		displayOriginalText(convertView, parent_text);
		
		displayUsers(convertView, n.feedback);

		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}

	/**
	 * The liked photo is the parent and preview, with no original text, and the likers come from
	 * the feedback id list.
	 */
	private void displayLikePhoto(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_likes_a_photo);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_like);
		displayPhoto(convertView, (Photo) n.parent);
		displayOriginalText(convertView, null);
		
		displayUsers(convertView, n.feedback);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
	}
	
	/**
	 * Video counterpart of displayLikePhoto: the liked video is the parent and preview.
	 */
	private void displayLikeVideo(View convertView, Notification n)
	{
		((TextView) convertView.findViewById(R.id.action)).setText(R.string.users_like_your_video);
		ImageView stat = (ImageView)convertView.findViewById(R.id.stat_icon);
		stat.setImageResource(R.drawable.not_like);
		displayVideo(convertView, (Video)n.parent);
		displayOriginalText(convertView, null);
		
		displayUsers(convertView, n.feedback);
		
		String ago = Helper.getAgo(activity, n.date);
		((TextView) convertView.findViewById(R.id.additional_info)).setText(ago);
		
	}
	
	/**
	 * Null and empty text both hide the line; otherwise it is shown with smileys rendered.
	 */
	private void displayOriginalText(View convertView, String text)
	{
		TextView original_text_lbl = (TextView) convertView.findViewById(R.id.original_text);
		if (!TextUtils.isEmpty(text))
		{			
			original_text_lbl.setVisibility(View.VISIBLE);
			original_text_lbl.setText(SmileHelper.getSmiledText(activity, text));
		}
		else
		{
			original_text_lbl.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds one user block per id, in list order, with name and avatar from the current profiles.
	 * The argument must be an ArrayList of Long or null, which is why the copy rows convert their
	 * IdsPair lists first.
	 */
	private void displayUsers(View convertView, Object user_ids)
	{
		ArrayList<Long> ids = (ArrayList<Long>)user_ids;
		ViewGroup container = (ViewGroup)convertView.findViewById(R.id.container);
		// Cleared first because a recycled row still holds the previous row's user blocks; a null
		// id list leaves the container empty.
		container.removeAllViews();
		
		if (ids != null)
		{
			for (int i = 0; i < ids.size(); i++)
			{
				User user = getUser(ids.get(i));
				// Inflated against the container for its layout parameters but not attached, so
				// the addView call below does the single insertion.
				ViewGroup user_item = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.user_block2, container, false);
				
				((TextView)user_item.findViewById(R.id.user_name)).setText(user.first_name + " " + user.last_name);
				ImageView photo = (ImageView)user_item.findViewById(R.id.user_block_photo);
				KApplication.getImageLoader().DisplayImage(user.photo, photo, true, 90, Helper.getAvaStubId(), true);
				photo.setOnClickListener(user_photo_OnClickListener);
				photo.setTag(user.uid);
				photo.setContentDescription(user.first_name + " " + user.last_name);
				
				container.addView(user_item);
			}
		}
	}

	/**
	 * Linear scan of the current profiles; returns the first user with a matching uid, or null.
	 */
	private User getUser(Long uid)
	{
		for (User user : notifications.profiles)
		{
			if (user.uid == uid)
				return user;
		}
		return null;
	}
	
	/**
	 * Linear scan of the current groups by gid, returning the first match or null; callers pass
	 * the positive gid, negating a group author's from_id first.
	 */
	private Group getGroup(Long gid)
	{
		for (Group group : notifications.groups)
		{
			if (group.gid == gid)
				return group;
		}
		return null;
	}

	/**
	 * Static so it can be used with any activity: opens the photo viewer on a one-item list built
	 * from the clicked view's Photo tag.
	 */
	public static void photoClick(View v, Activity activity)
	{
		Photo photo = (Photo)v.getTag();
		ArrayList<Photo> photos = new ArrayList<Photo>();
		photos.add(photo);
		Intent intent = new Intent(activity, PhotoViewerActrivity.class);
		// Position 0 selects the single photo in the list passed next.
		intent.putExtra("su.normedex.sovietkate.position", 0);
		intent.putExtra("su.normedex.sovietkate.photos", photos);
		activity.startActivity(intent);
	}

}
