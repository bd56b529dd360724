/*
 * Lists the account's notifications and turns a tapped one into a reply, a comment view or a post
 * view. Creating the view loads the cached notifications on a worker thread, shows them, and then
 * requests fresh ones; the callback replaces the shared notifications field, redraws the adapter
 * on the UI thread, writes the cache and marks notifications viewed. A tap builds a dialog whose
 * entries depend on the notification's type string. The chosen code (1 reply, 2 all comments, 3 go
 * to post) dispatches to a per-type handler that casts parent, feedback, photo, video or market
 * into the matching API object. Comment screens receive 0 for photos, 1 for wall posts, 2 for
 * videos, 4 for topics and 5 for market items.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.sellavio.katextra.ExtraFeatures;
import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.GroupTopic;
import su.normedex.sovietkate.api.MarketItem;
import su.normedex.sovietkate.api.Notification;
import su.normedex.sovietkate.api.Notifications;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.notifications.RepliesNotification;
import su.normedex.sovietkate.session.Callback;

public class NotificationsFragment extends BaseFragment
{
	public static int count = 30;

	/**
	 * Written by the worker thread (cache) and by the callback, read on the UI thread by taps and
	 * the adapter; while it is null taps do nothing.
	 */
	Notifications notifications;

	/**
	 * Parsed from the session's member id; stays 0 when onCreate finds no session.
	 */
	long account_id;
	int scroll_to_pos = -1;
	NotificationsAdapter adapter;

	/**
	 * Replaces notifications wholesale, so the adapter always redraws the latest complete result.
	 */
	Callback callback = new Callback(getActivity()) {
		@Override
		public void ready(Object result_) {
			notifications = (Notifications)result_;
			showProgressBar(false);
			requeryOnUiThread();
			// Saving the server result as the cache means the next opening shows it before its own
			// request finishes.
			RepliesLogic.saveCache(notifications);
            // Passes a null callback, so the outcome of marking as viewed is not handled here.
            KApplication.session.markNotificationsAsViewed(null, getActivity());
		}
		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Without a session nothing is parsed or cancelled, and onCreateView likewise skips
		// loading.
		if(KApplication.session==null)
			return;
		account_id = Long.parseLong(KApplication.session.getMid());
		// The replies notification is cleared because the user is now looking at them.
		RepliesNotification.cancel(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the refresh item (id 23) that onOptionsItemSelected handles.
        fillMenuItems(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
	protected boolean fillMenuItems(Menu menu) {
		// Id 23 is matched by the switch in onOptionsItemSelected; 500 sets its order in the menu.
		menu.add(0, 23, 500, R.string.refresh);
		return true;
	}

	@Override
	protected void onRefreshButton() {
		onRefresh();
	}

	
	private ListView lv_posts_news_list;

	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			if(notifications==null)
				return;
			// arg2 is the list position and indexes notifications.notifications directly, so
			// adapter rows must follow that list's order.
			Notification select = notifications.notifications.get(arg2);
			displayContextMenu(select);
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View contentView = inflater.inflate(R.layout.post_newsscr, container, false);
		initSwipeRefreshLayout(contentView);
        lv_posts_news_list = (ListView) contentView.findViewById(R.id.lv_posts_news);
        lv_posts_news_list.setOnItemClickListener(onItemClickListener);
        // The host activity must be a BaseActivity or this cast throws.
        adapter = new NotificationsAdapter((BaseActivity)getActivity());
        lv_posts_news_list.setAdapter(adapter);

		if(KApplication.session!=null) {
			readCacheAndRefreshInThread();
		}
		return contentView;
    }

	@Override
	public void onDestroy() {
		// With adapter null, a requery still queued from a worker thread becomes a no-op because
		// its Runnable checks adapter first.
		adapter = null;
		lv_posts_news_list.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * The progress bar is shown on the UI thread, then the cache is read and displayed before the
	 * network request starts, so cached items appear first; refreshInThread starts a second thread
	 * for that request.
	 */
	private void readCacheAndRefreshInThread() {
        showProgressBar(true);

        new Thread() {
            public void run() {
        		notifications = RepliesLogic.readCache();
                requeryOnUiThread();
                refreshInThread();
            }
        }.start();
    }

    void refreshInThread() {
    	new Thread() {
			public void run() {
		        // showProgressBar is called here from the worker thread.
		        showProgressBar(true);
		    	Refresh();
			}
		}.start();
	}   
         
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId())
		{
		case 23: {
			onRefresh();
			return true;
		}
		}
        return super.onOptionsItemSelected(item);
    }

    private void onRefresh() {
    	refreshInThread();
	}

	void Refresh()
	{
		// Passes 1L as the second argument and ExtraFeatures.getRepliesCount() as the fifth; the
		// answer arrives in callback.
		KApplication.session.getNotifications(null, 1L, null, null, ExtraFeatures.getRepliesCount(), callback, getActivity());
    }

    /**
     * Only reached through the reply entry; "wall" and "wall_publish" open the account's own wall
     * instead of a composer, and other types do nothing.
     */
    protected void replyNotification(Notification select) {
		if(select.type.equals("reply_topic")) {
			replyTopicClick(select);
		}
		else if(select.type.equals("wall"))
		{
			wallClick();
		}
		else if(select.type.equals("wall_publish"))
		{
			wallClick();
		}
		else if(select.type.equals("comment_post"))
		{
			commentPostClick(select);
		}
		else if(select.type.equals("mention_comments"))
		{
			commentPostClick(select);
		}
		else if(select.type.equals("reply_comment"))
		{
			replyCommentClick(select);
		}
		else if(select.type.equals("comment_photo"))
		{
			photoCommentClick(select);
		}
		else if(select.type.equals("comment_video"))
		{
			videoCommentClick(select);
		}
		else if(select.type.equals("reply_comment_video"))
		{
			replyVideoCommentClick(select);
		}
		else if(select.type.equals("reply_comment_market"))
		{
			replyMarketCommentClick(select);
		}
		else if(select.type.equals("reply_comment_photo"))
		{
			replyPhotoCommentClick(select);
		}
		else if(select.type.equals("mention_comment_photo"))
		{
			replyMentionPhotoCommentClick(select);
		}
		else if(select.type.equals("mention_comment_video"))
		{
			replyMentionVideoCommentClick(select);
		}
    }

	private void replyMentionVideoCommentClick(Notification select) {
		// For mentions the video sits in parent, while reply_comment_video reads it from the
		// notification's video field.
		Video video = (Video)select.parent;
		final Comment comment = (Comment)select.feedback;
		replyForComment(video.vid, video.owner_id, 2, comment);
	}

	private void replyMentionPhotoCommentClick(Notification select) {
		final Photo photo = (Photo)select.parent;
		final Comment comment = (Comment)select.feedback;
		// Photo owner ids are strings and are parsed; a NumberFormatException is caught in the
		// dialog listener and reported with the type.
		replyForComment(photo.pid, Long.parseLong(photo.owner_id), 0, comment);
	}

	private void replyPhotoCommentClick(Notification select) {
		Photo photo = select.photo;
		final Comment comment = (Comment)select.feedback;
		replyForComment(photo.pid, Long.parseLong(photo.owner_id), 0, comment);
	}

	private void replyMarketCommentClick(Notification select) {
		MarketItem market = select.market;
		final Comment comment = (Comment)select.feedback;
		replyForComment(market.id, market.owner_id, 5, comment);
	}

	private void replyVideoCommentClick(Notification select) {
		Video video = select.video;
		final Comment comment = (Comment)select.feedback;
		replyForComment(video.vid, video.owner_id, 2, comment);
	}

	private void videoCommentClick(Notification select) {
		Video video = (Video)select.parent;
		final Comment comment = (Comment)select.feedback;
		replyForComment(video.vid, video.owner_id, 2, comment);
	}

	private void photoCommentClick(Notification select) {
		final Photo photo = (Photo)select.parent;
		final Comment comment = (Comment)select.feedback;
		replyForComment(photo.pid, Long.parseLong(photo.owner_id), 0, comment);
	}

	private void replyCommentClick(Notification select) {
		Comment parent_comment = (Comment)select.parent;
		final Comment comment = (Comment)select.feedback;
		// The parent is a comment, so the reply goes to the wall post it belongs to.
		replyForComment(parent_comment.post.id, parent_comment.post.to_id, 1, comment);
	}

	private void commentPostClick(Notification select) {
		WallMessage parent = (WallMessage)select.parent;
		final Comment comment = (Comment)select.feedback;
		replyForComment(parent.id, parent.to_id, 1, comment);
	}

	private void replyTopicClick(Notification select) {
		GroupTopic parent = (GroupTopic)select.parent;
		final Comment comment = (Comment)select.feedback;
		// The topic's owner is passed as the negated group id, so gid 42 becomes -42, matching how
		// replyForComment treats negative ids as groups.
		replyForComment(parent.tid, -parent.gid, 4, comment);
	}

	/**
	 * Ids travel as strings and comment_type as an int; the feedback comment's cid marks which
	 * comment is being answered.
	 */
	private void replyForComment(long post_id, long owner_id, int comment_type, Comment comment) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), NewCommentActivity.class);
		intent.putExtra("su.normedex.sovietkate.pid", String.valueOf(post_id));
		intent.putExtra("su.normedex.sovietkate.owner_id", String.valueOf(owner_id));
		intent.putExtra("su.normedex.sovietkate.comment_type", comment_type);
		intent.putExtra("su.normedex.sovietkate.reply_to_cid", String.valueOf(comment.cid));

		String reply_to_name = null;
		// A positive from_id is looked up as a user and gives the first name; otherwise the id is
		// negated for a group lookup, so -15 reads group 15. If neither is found the name extra is
		// omitted.
		if(comment.from_id>0) {
			User user = KApplication.db.fetchUser(comment.from_id);
            if(user!=null)
                reply_to_name = user.first_name;
        }
		else
		{
			Group user = KApplication.db.fetchGroup(comment.from_id*-1);
            if(user!=null)
                reply_to_name = user.name;
		}

		if(reply_to_name!=null)
			intent.putExtra("su.normedex.sovietkate.reply_to_user_name", reply_to_name);

		startActivity(intent);
	}

	/**
	 * Opens the signed-in account's wall, not a wall taken from the notification.
	 */
	private void wallClick() {
		long id = Long.parseLong(KApplication.session.getMid());
		ProfileFragment.ShowWallAcivity(getActivity(), id);
	}

	/**
	 * Example: "comment_post" gets three entries (go to post, reply, all comments), "like_post"
	 * gets only go to post, "wall" gets go to post and reply, and a type in neither list gets
	 * none.
	 */
	private void displayContextMenu(final Notification select) {
		try {
			final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
			String type = select.type;
			if(type.equals("like_post")
					|| type.equals("comment_post")
					|| type.equals("mention")
					|| type.equals("like_comment")
					|| type.equals("wall")
					|| type.equals("wall_publish")
					|| type.equals("copy_post")
					|| type.equals("reply_comment")
					|| type.equals("mention_comments")
				)
			{
				menus.add(new MenuItemDetails(R.string.go_to_post, 3));
			}
			if(type.equals("reply_topic")
					|| type.equals("wall")
					|| type.equals("wall_publish")
					|| type.equals("comment_post")
					|| type.equals("reply_comment")
					|| type.equals("comment_photo")
					|| type.equals("comment_video")
					|| type.equals("mention_comment_photo")
					|| type.equals("mention_comment_video")
					|| type.equals("mention_comments")
					|| type.equals("reply_comment_video")
					|| type.equals("reply_comment_photo")
					|| type.equals("reply_comment_market")
					)
			{
				menus.add(new MenuItemDetails(R.string.reply, 1));
				if(!type.equals("wall") && !type.equals("wall_publish"))
					menus.add(new MenuItemDetails(R.string.all_comments, 2));
			}

			// Nothing applies to this type, so no dialog is shown.
			if(menus.size()==0)
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			DialogInterface.OnClickListener event = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int selected) {
					try {
						// selected is a position in menus, so the code stored with it chooses the
						// action.
						switch (menus.get(selected).code) {
							case 1:
								replyNotification(select);
								break;
							case 2:
								commentsNotification(select);
								break;
							case 3:
								openNotification(select);
								break;
						}
					}catch(Throwable ex){
						ex.printStackTrace();
						Helper.reportError(ex, "type="+select.type);
					}
				}
			};
			builder = builder.setItems(MenuItemDetails.toArray(menus), event);

			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
		catch(Throwable ex)
		{
            Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	private void commentsNotification(Notification select) {
		if(select.type.equals("reply_topic")) {
			GroupTopic parent = (GroupTopic)select.parent;
			// Unlike replyForComment, the group id is passed positive here; only topics and wall
			// posts add the true argument.
			Helper.ShowComments(4, parent.tid, parent.gid, true, getActivity());
		}
		else if(select.type.equals("comment_post") || select.type.equals("mention_comments"))
		{
			WallMessage parent = (WallMessage)select.parent;
			Helper.ShowComments(1, parent.id, parent.to_id, true, getActivity());
		}
		else if(select.type.equals("reply_comment"))
		{
			Comment parent = (Comment)select.parent;
			Helper.ShowComments(1, parent.post.id, parent.post.to_id, true, getActivity());
		}
		else if(select.type.equals("comment_photo"))
		{
			final Photo parent = (Photo)select.parent;
			Helper.ShowComments(0, parent.pid, Long.parseLong(parent.owner_id), getActivity());
		}
		else if(select.type.equals("mention_comment_photo"))
		{
			final Photo parent = (Photo)select.parent;
			Helper.ShowComments(0, parent.pid, Long.parseLong(parent.owner_id), getActivity());
		}
		else if(select.type.equals("mention_comment_video"))
		{
			Video video = (Video)select.parent;
			Helper.ShowComments(2, video.vid, video.owner_id, getActivity());
		}
		else if(select.type.equals("comment_video"))
		{
			Video video = (Video)select.parent;
			Helper.ShowComments(2, video.vid, video.owner_id, getActivity());
		}
		else if(select.type.equals("reply_comment_video"))
		{
			Video video = select.video;
			Helper.ShowComments(2, video.vid, video.owner_id, getActivity());
		}
		else if(select.type.equals("reply_comment_market"))
		{
			MarketItem market = select.market;
			Helper.ShowComments(5, market.id, market.owner_id, getActivity());
		}
		else if(select.type.equals("reply_comment_photo"))
		{
			Photo photo = select.photo;
			Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id), getActivity());
		}
	}

	private void openNotification(Notification select) {
		WallMessage parent;
		// Types offering "go to post" that match neither of the first two branches ("mention",
		// "wall", "wall_publish") fall to the final branch, which treats feedback itself as the
		// post.
		if(select.type.equals("like_post") || select.type.equals("comment_post") || select.type.equals("copy_post")|| select.type.equals("mention_comments"))
		{
			parent = (WallMessage)select.parent;
		}
		else if(select.type.equals("like_comment") || select.type.equals("reply_comment"))
		{
			Comment parent1 = (Comment)select.parent;
			parent = parent1.post;
		}
		else
		{
			parent = ((WallMessage)select.feedback);
		}
		Intent intent = new Intent(getActivity(), WallMessageActivity.class);
		// These extras are longs, while replyForComment sends its ids as strings.
		intent.putExtra("post_id", parent.id);
		intent.putExtra("owner_id", parent.to_id);
		startActivity(intent);
	}

	private void requeryOnUiThread() {
		if(getActivity()==null)
			return;
		if(getActivity().isFinishing())
			return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Passes the whole current list to the adapter, so each call redraws from the
				// latest cache or server result.
				if(adapter!=null && notifications!=null)
					adapter.displayNewData(notifications);
			}
		});
	}

}
