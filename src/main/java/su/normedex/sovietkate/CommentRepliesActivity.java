/*
 * Shows one comment together with the chain of comments it replies to, for photo, wall post,
 * video, group topic or market content chosen by the content_type extra. onCreate reads the ids,
 * attaches an empty adapter and starts reloadInThread. Each answer from downloadComments goes to
 * callback_reload for the first comment and to callback_next for every earlier one; each handler
 * adds its comment to commentDatas and requests the next link until the chain ends.
 * requeryOnUiThread pushes a copy of commentDatas into the adapter after every change. Tapping a
 * row opens a menu for liking, viewing likes, links, copying, blocking, removing or reporting, and
 * each network action runs on a new thread.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.CommentList;
import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.data.PageCommentList;
import su.normedex.sovietkate.session.Callback;

public class CommentRepliesActivity extends BaseActivity {

	private ListView lv_comment_list;

	private CommentListAdapter comment_list_adapter;
	/**
	 * Id of the comment whose reply chain is shown; the first request made by reloadInThread asks
	 * for it.
	 */
	private long comment_id;
	/**
	 * Id of a forwarded comment to fetch once the reply chain runs out; the callbacks zero it when
	 * it arrives or when it is requested directly.
	 */
	private long parent_comment_id;
	/**
	 * For topics getCorrectOwnerId uses its negation as the owner id; for other types a negative
	 * value makes can_remove pass for every comment.
	 */
	private long content_owner_id;
	private long content_id;
	/**
	 * Also 2 selects the video calls and 5 the market calls throughout, while 3 only appears in
	 * the note branch of removeComment.
	 */
	private int comment_type; // 0 фото 1 пост 4 топик
	private long account_id;

	public CommentRepliesActivity() {
		super();
		// Read once at construction, so the user id used for like and spam checks stays fixed for
		// this activity; parseLong throws if the session id is not numeric.
		this.account_id = Long.parseLong(KApplication.session.getMid());
	}

	/**
	 * Handles the answer for the requested comment and starts a new list with it as the only
	 * entry.
	 */
	private Callback callback_reload = new Callback(this) {
		@Override
		public void error(Throwable exception) {
			super.error(exception);
			showProgressBar(false);
		}

		@Override
		public void ready(Object result) {
			final CommentList comments = (CommentList) result;

			if (comments.comments.size() == 0) {
				showProgressBar(false);
				return;
			}
			
			// The server may return a comment other than the one asked for; the chain then climbs
			// to its parent_stack id through callback_next, or stops if there is none.
			if(comments.comments.get(0).cid!=requested_comment){
				if(comments.comments.get(0).parent_stack!=0){
					downloadComments(0, callback_next, comments.comments.get(0).parent_stack, 0);
				} else {
					showProgressBar(false);
				}
				return;
			}

			// Clearing it here keeps the forwarded comment from being fetched a second time below.
			if (comments.comments.get(0).cid == parent_comment_id) { // пересланный коммент
				parent_comment_id = 0;
			}

			Helper.getMissingUsers(comments.comments);

			// A reload starts a fresh list, so entries from an earlier run are never kept.
			commentDatas = new ArrayList<PageCommentList.CommentData>();
			commentDatas.add(new PageCommentList.CommentData(comments.comments.get(0)));
			requeryOnUiThread();
			CommentListAdapter.parseProfileLinks(comments.comments.get(0));

			// Example: the requested comment 50 replies to 40, so 40 is requested next with the
			// forwarded id passed along.
			if (comments.comments.get(0).reply_to_cid != 0) { // надо дозагрузить
				downloadComments(0, callback_next, comments.comments.get(0).reply_to_cid, parent_comment_id);
			} else {
				if (parent_comment_id != 0) { // догружать пересланный коммент
					downloadComments(0, callback_next, parent_comment_id, 0);
					parent_comment_id = 0;
				} else {
					showProgressBar(false);
				}
			}
		}
	};

	/**
	 * Handles every request after the first, with the same steps as callback_reload except that it
	 * inserts at index 0.
	 */
	private Callback callback_next = new Callback(this) {
		@Override
		public void error(Throwable exception) {

			super.error(exception);
			showProgressBar(false);
		}

		@Override
		public void ready(Object result) {

			final CommentList comments = (CommentList) result;

			if (comments.comments.size() == 0) {
				showProgressBar(false);
				return;
			}
			
			if(comments.comments.get(0).cid!=requested_comment){
				if(comments.comments.get(0).parent_stack!=0){
					downloadComments(0, callback_next, comments.comments.get(0).parent_stack, 0);
				} else {
					showProgressBar(false);
				}
				return;
			}

			if (comments.comments.get(0).cid == parent_comment_id) { // пересланный коммент
				parent_comment_id = 0;
			}

			Helper.getMissingUsers(comments.comments);

			// Prepending puts ancestors above their replies: requesting 50 gives [50], then 40
			// gives [40, 50], then 30 gives [30, 40, 50], and a reply_to_cid of 0 ends the chain.
			commentDatas.add(0, new PageCommentList.CommentData(comments.comments.get(0)));
			requeryOnUiThread();
			CommentListAdapter.parseProfileLinks(comments.comments.get(0));

			if (comments.comments.get(0).reply_to_cid != 0) { // надо дозагрузить
				downloadComments(0, callback_next, comments.comments.get(0).reply_to_cid, parent_comment_id);
			} else {
				if (parent_comment_id != 0) { // догружать пересланный коммент
					downloadComments(0, callback_next, parent_comment_id, 0);
					parent_comment_id = 0;
				} else {
					showProgressBar(false);
				}
			}
		}
	};

	/**
	 * Working list in chain order, oldest first; the adapter only ever sees copies made by
	 * requeryOnUiThread.
	 */
	ArrayList<PageCommentList.CommentData> commentDatas = new ArrayList<PageCommentList.CommentData>();

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() { // Клик по лайку/комменту

		public void onItemClick(AdapterView<?> a, View v, int position, long id) {

			// The tapped row's tag, expected to be a CommentTag; a null tag returns early in
			// displayContextMenu.
			CommentTag comment = (CommentTag) v.getTag();
			displayContextMenu(comment);

		}
	};

	private void displayContextMenu(final CommentTag c) {

		if (c == null) {
			return;
		}
		try {
			final Long my_id = Long.parseLong(KApplication.session.getMid());
			// Removal is offered for one's own comment, on one's own content, on any negatively
			// owned content and on every topic comment; removeComment only changes local data when
			// the request reports success.
			boolean can_remove = (my_id.equals(c.user_id) || my_id == content_owner_id || content_owner_id < 0 || comment_type == 4);

			final ArrayList<String> urls = Helper.extractUrl(c.message, true);

			// Each entry pairs a label with a code; the dialog looks the code up by position, so
			// the order of adding is the order shown.
			final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();

			if (comment_type == 1 || comment_type == 4 || comment_type == 0 || comment_type == 2 || comment_type == 5) {
				if (!c.like) {
					menus.add(new MenuItemDetails(R.string.like_this, 5));
				} else {
					menus.add(new MenuItemDetails(R.string.like_remove, 6));
				}
			}

			menus.add(new MenuItemDetails(R.string.Look_likes, 7));

			if (urls.size() > 0) {
				menus.add(new MenuItemDetails(R.string.Open_link, 2));
			}
			menus.add(new MenuItemDetails(R.string.Copy_text, 3));
			// Blocking needs group-owned content or a topic, someone else's comment, and the user
			// listed as a moderator of that group; the double negation yields the group id, e.g.
			// topic owner 123 becomes -123 and back to 123, and wall owner -77 becomes 77.
			if ((comment_type == 4 || content_owner_id < 0) && !my_id.equals(c.user_id) && KApplication.db.isModerInGroup(my_id, -getCorrectOwnerId())) {
				menus.add(new MenuItemDetails(R.string.Block_user, 9));
			}
			if (can_remove) {
				menus.add(new MenuItemDetails(R.string.Remove, 1));
			}

			// Spam reporting covers every type except topics and skips the user's own comments.
			if(comment_type==1||comment_type==0||comment_type==2||comment_type==5){
				if (account_id!=c.user_id){
					menus.add(new MenuItemDetails(R.string.report_spam,13));
				}
			}

			if (menus.size() == 0) {
				return;
			}

			AlertDialog dialog = new AlertDialog.Builder(this).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					switch (menus.get(item).code) {
					case 1:
						confirmRemoveComment(c.comment_id);
						break;
					case 2:
						Helper.displayLinksMenu(urls, CommentRepliesActivity.this);
						break;
					case 3:
						Helper.copyText(c.message, CommentRepliesActivity.this);
						break;
					case 5:
						setLike(c.comment_id, c.comment, true);
						break;
					case 6:
						setLike(c.comment_id, c.comment, false);
						break;
					case 7:
						showLikes(c.comment_id);
						break;
					case 9:
						Helper.showGroupBlockActivity(content_owner_id, c.user_id, CommentRepliesActivity.this);
						break;
					// Picks the report dialog by content type; any type other than 0, 2 or 5 uses
					// the post dialog.
					case 13:
						if (comment_type == 0) {
							new ReportHelper(CommentRepliesActivity.this).showReportPhotoCommentDialog(c.comment_id, content_owner_id);
						} else if (comment_type == 2) {
							new ReportHelper(CommentRepliesActivity.this).showReportVideoCommentDialog(c.comment_id, content_owner_id);
						} else if (comment_type== 5) {
							new ReportHelper(CommentRepliesActivity.this).showReportMarketCommentDialog(c.comment_id, content_owner_id);
						}
						else {
							new ReportHelper(CommentRepliesActivity.this).showReportPostCommentDialog(c.comment_id, content_owner_id);
						}

					default:
					}
				}
			}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Called before any data arrives, so the adapter starts on the empty list and later updates
	 * replace its list.
	 */
	private void displayData() {
		try {
			comment_list_adapter = new CommentListAdapter(commentDatas, this);
			lv_comment_list.setAdapter(comment_list_adapter);
		} catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Set by each downloadComments call; the callbacks compare the first returned cid with it to
	 * see whether the requested comment came back.
	 */
	long requested_comment=0;
	/**
	 * Page size for each request, although only the first returned comment is used.
	 */
	int page_size=30;

	/**
	 * Sends one request for the current content type and hands the answer to callback; types
	 * outside 0, 1, 2, 4 and 5 send no request.
	 */
	private void downloadComments(int offset, Callback callback, long requested, long forward_cid) {
		requested_comment=requested;
				
		// A forwarded id equal to the requested one is dropped, so the same comment is not asked
		// for twice.
		if (requested == forward_cid) {
			forward_cid=0;
		}
		if (comment_type == 1) {
			// Only wall requests carry forward_cid; the other types ignore it.
			KApplication.session.getWallComments(content_owner_id, content_id, offset, page_size, false, requested, forward_cid, callback, this);
		} else if(comment_type == 0){
			KApplication.session.getPhotoComments(content_id, content_owner_id, offset, page_size, requested, callback, this);
		} else if(comment_type== 2){
			KApplication.session.getVideoComments(content_id, content_owner_id, offset, page_size, requested, callback, this);
		}
		else if(comment_type == 4){
			// Topic requests pass fixed values for the other arguments and no page_size.
			KApplication.session.getGroupTopicComments(content_owner_id, content_id, 0, 0, 1, offset, false, requested, callback, this);
		}
		else if(comment_type == 5){
			KApplication.session.getMarketComments(content_owner_id, content_id, offset, page_size, requested, callback, this);
		}
	}

	/**
	 * Negates the owner id for topics only; e.g. a topic owner of 123 becomes -123, while a wall
	 * owner of -77 stays -77.
	 */
	private long getCorrectOwnerId() {
		long correct_owner_id = 0;
		if (comment_type == 4) {
			correct_owner_id=-content_owner_id;
		} else {
			correct_owner_id=content_owner_id;
		}
		return correct_owner_id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		
		setHeaderTitle(R.string.reply_topic_title2);
		

		lv_comment_list = (ListView) findViewById(R.id.list);
		lv_comment_list.setOnItemClickListener(onItemClickListener);
		// The requested comment stays last in list order, so stacking from the bottom keeps it at
		// the bottom with its ancestors above it.
		lv_comment_list.setStackFromBottom(true);
		lv_comment_list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		comment_id = getIntent().getLongExtra("comment_id", 0);
		content_owner_id = getIntent().getLongExtra("content_owner_id", 0);
		content_id = getIntent().getLongExtra("content_id", 0);
		comment_type = getIntent().getIntExtra("content_type", 0);
		parent_comment_id = getIntent().getLongExtra("parent_comment_id", 0);
		
		// The input box is hidden; this screen only shows existing comments and acts on them.
		findViewById(R.id.comment_input).setVisibility(View.GONE);
		
		// The adapter must exist before reloadInThread starts, because requeryOnUiThread in the
		// callbacks writes into it.
		displayData();
		try {
			reloadInThread();
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Turns the progress bar on and asks for comment_id, passing parent_comment_id as the
	 * forwarded id; the callbacks turn the bar off when the chain ends or a request fails.
	 */
	private void reloadInThread() {
		new Thread() {
			@Override
			public void run() {
				showProgressBar(true);
				downloadComments(0, callback_reload, comment_id, parent_comment_id);
			}
		}.start();
	}

	private void requeryOnUiThread() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The adapter gets a copy, so later changes to commentDatas do not reach it until
				// the next requery.
				comment_list_adapter.list = new ArrayList<PageCommentList.CommentData>(commentDatas);
				comment_list_adapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// The null check covers a destroy that happens before displayData has set the adapter.
		if (comment_list_adapter != null)
			comment_list_adapter.Destroy();

		super.onDestroy();
	}

	private void showLikes(long id) {
		Intent intent = new Intent();
		intent.setClass(this, LikesActivity.class);
		intent.putExtra("su.normedex.sovietkate.item_id", id);
		intent.putExtra("su.normedex.sovietkate.owner_id", getCorrectOwnerId());
		// These type names match the ones setLike sends: 4 topic, 0 photo, 2 video, 5 market, and
		// anything else a wall comment.
		intent.putExtra("su.normedex.sovietkate.item_type", comment_type == 4 ? "topic_comment" : comment_type == 0 ? "photo_comment" : comment_type == 2 ? "video_comment" : comment_type== 5 ? "market_comment" : "comment");
		startActivity(intent);
	}

	/**
	 * Removal runs only after the user confirms; cancelling or tapping outside does nothing.
	 */
	void confirmRemoveComment(final Long id) {
		DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				removeComment(id);
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.Remove_comment_confirm).setPositiveButton(R.string.Remove, confirm_listener)
				.setNegativeButton(R.string.Cancel, null).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	void setLike(final Long comment_id, final Comment comment, final boolean like) {
		Callback callback_like = new Callback(this) {

			public void error(Throwable exception) {
				super.error(exception);
				// For server error codes 230 or 231 the local database is still set to the
				// requested like state, with a null count.
				if (exception instanceof KException) {
					int error_code = ((KException) exception).error_code;
					if (error_code == 230 || error_code == 231) {
						KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, null, like, account_id);
						requeryOnUiThread();
					}
				}
			}

			@Override
			public void ready(Object result) {

				// The result is the new like total; the cached comment's flag is set and its count
				// moves by one to match, e.g. 4 becomes 5 on a like.
				Long likes_count = (Long) result;

				KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, likes_count, like, account_id);
				comment.user_like = like;
				if (like)
					comment.like_count++;
				else
					comment.like_count--;
				requeryOnUiThread();
			}
		};

		new Thread() {
			@Override
			public void run() {
				Long correct_owner_id = 0L;
				String type_name = "comment";
				correct_owner_id = getCorrectOwnerId();

				switch (comment_type) {
				case 4:
					type_name = "topic_comment";
					break;
				case 0:
					type_name = "photo_comment";
					break;		
				case 2:
					type_name = "video_comment";
					break;
				case 5:
					type_name = "market_comment";
					break;
				}

				if (like) {
					KApplication.session.addLike(correct_owner_id, comment_id, type_name, null, callback_like, CommentRepliesActivity.this);
				} else {
					KApplication.session.deleteLike(correct_owner_id, type_name, comment_id, callback_like, CommentRepliesActivity.this);
				}
			}
		}.start();
	}

	public void deleteComment(long c_id) {
		// Removes only the first entry with that cid; the break is required because removing
		// inside a for-each loop would throw ConcurrentModificationException on the next step.
		for (PageCommentList.CommentData cd : commentDatas) {
			if (cd.comment.cid == c_id) {
				commentDatas.remove(cd);
				break;
			}
		}
	}

	protected void removeComment(final Long id) {

		showProgressBar(true);
		// On success the comment is removed from the database and from commentDatas before the
		// list is refreshed; a false result changes nothing.
		Callback callback_delete = new Callback(this) {
			public void error(Throwable exception) {
				super.error(exception);
				showProgressBar(false);
			}

			@Override
			public void ready(Object result) {
				showProgressBar(false);
				Boolean complete = (Boolean) result;
				if (complete) {
					KApplication.db.deleteComment(content_id, comment_type, content_owner_id, id);
					deleteComment(id);
					requeryOnUiThread();
				}

			}
		};

		new Thread() {
			@Override
			public void run() {
				// Exactly one delete call runs, chosen by comment_type; type 3 uses the note call,
				// and any other type sends nothing.
				if (comment_type == 1) {
					KApplication.session.deleteWallComment(content_owner_id, id, callback_delete, CommentRepliesActivity.this);
				} else if (comment_type == 0) {
					KApplication.session.deletePhotoComment(content_id, content_owner_id, id, callback_delete, CommentRepliesActivity.this);
				} else if (comment_type == 3) {
					KApplication.session.deleteNoteComment(content_owner_id, id, callback_delete, CommentRepliesActivity.this);
				} else if (comment_type == 2) {
					KApplication.session.deleteVideoComment(content_owner_id, id, callback_delete, CommentRepliesActivity.this);
				} else if (comment_type == 4) {
					KApplication.session.deleteGroupTopicComment(content_owner_id, content_id, id, callback_delete, CommentRepliesActivity.this);
				}
				if (comment_type == 5) {
					KApplication.session.deleteMarketComment(content_owner_id, id, callback_delete, CommentRepliesActivity.this);
				}

			}
		}.start();
	}	
}
