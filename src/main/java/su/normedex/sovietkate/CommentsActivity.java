/*
 * Shows and manages the comment thread of one content item: photo, wall post, video, note, group
 * topic or market item, chosen by an integer comment type. From this screen the user can write,
 * reply to, like, edit, delete and report comments. onCreate reads the item, type and optional
 * parent comment from the intent, then builds a PageCommentList subclass whose page downloads
 * route back through downloadComments. The list's change events and every Callback end in
 * requeryOnUiThread, which copies list.getComments() into commentDatas and the adapter. Network
 * calls start on background threads, and their Callbacks update the database cache, the paged list
 * and the progress bar. Reply state is built by reply() and cleared after a successful save or a
 * result from the new-comment screen.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.SmileHelper;

import java.util.ArrayList;
import java.util.Collections;

import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.CommentList;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.data.NotifyObject;
import su.normedex.sovietkate.data.PageCommentList;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.smile.SmilePagerAdapter;

/**
 * The comment_type values map to APIs as follows: 0 photo, 1 wall, 2 video, 3 note, 4 group topic,
 * 5 market item. This matches the session calls chosen in downloadComments and removeComment.
 */
public class CommentsActivity extends BaseActivity{
	private ListView lv_comment_list;
	/**
	 * Item id and owner id come from intent extras. For type 4 the owner id is negated by
	 * getCorrectOwnerId before it goes into links, likes, new comments and moderation checks.
	 */
	private long content_id;
	private long content_owner_id;
	/**
	 * True only for top-level wall comments (type 1 with no parent). It swaps the group menu item
	 * for date sorting, skips the cache on start, and turns deleted comments that have replies
	 * into placeholders instead of removing them.
	 */
	public boolean is_new;
	private int comment_type;
	/**
	 * When true, the first load goes through downloadLastPage instead of offset 0, and cached
	 * comments are not shown first.
	 */
	private boolean last_page;
	EditText editText;
	ImageButton sendButton;
	/**
	 * When false, onCreate hides the write panel and displayContextMenu offers no reply item.
	 */
	boolean can_post;
	/**
	 * Current reply target, set by reply(). It is kept as a string and parsed back to a Long in
	 * send().
	 */
	String reply_to_cid;
	String reply_to_user_name;
	/**
	 * These two lists run in parallel: replyCids.get(i) is the comment id for replyUsers.get(i).
	 * They hold earlier reply targets of the same draft and are filled only for topics (type 4).
	 */
	ArrayList<String> replyCids = new ArrayList<String>();
	ArrayList<String> replyUsers = new ArrayList<String>();
	/**
	 * Parsed once when the activity object is created. Long.parseLong throws if the session id is
	 * not a decimal number.
	 */
	private long account_id = Long.parseLong(KApplication.session.getMid());
	/**
	 * Nonzero when this screen shows the replies of one comment, as opened by showAllReplies. It
	 * goes into every download and serves as the reply target when no comment was picked.
	 */
	private long parent_comment_id;

	/**
	 * Owns paging, grouping and sorting. commentDatas is only a snapshot of its getComments()
	 * output.
	 */
	PageCommentList list;
	private CommentListAdapter comment_list_adapter;
	/**
	 * Read from the preference when the activity is constructed; the group menu item toggles it
	 * and stores it back.
	 */
	boolean is_grouped = isGrouped();
	boolean is_sorted = false;
	boolean is_sorted_by_date = false;
	
	
	
	/**
	 * Defaults to true when the preference has never been stored.
	 */
	public static boolean isGrouped() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(grouped_pref_name, true);
	}

	/**
	 * commit() writes synchronously, so the value is on disk before the menu handler returns.
	 */
	private static void setGrouped(boolean grouped) {
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean(
				grouped_pref_name, grouped).commit();
	}

	static String grouped_pref_name = "comments_grouped";
	
	/**
	 * Called when the list changes on its own, for example after loadPage fetches a placeholder
	 * page. It rebuilds the rows without scrolling.
	 */
	private NotifyObject.EventsListener listChangeListener = new NotifyObject.EventsListener() {
		@Override
		public void onChange() {
			requeryOnUiThread();
		}
	};


	private void copyLink(long comment_id) {
		String link = getLink(comment_id);
		Helper.copyText(link,this);
	}




	/**
	 * List view positions index directly into this list. requeryOnUiThread replaces it with a new
	 * object and hands the same object to the adapter, so both always point at the same rows.
	 */
	ArrayList<PageCommentList.CommentData> commentDatas = new ArrayList<PageCommentList.CommentData>();
	/**
	 * Shared counter that the two deletion callbacks in removeRecentComments add to. It is reset
	 * to zero at the start of each run.
	 */
	int removed_posts = 0;

	/**
	 * Each row is one of three kinds. A comment row opens the action dialog using the CommentTag
	 * stored as the row view's tag. A placeholder row downloads its page, and a "show all replies"
	 * row opens a nested screen for that parent.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
			PageCommentList.CommentData data = commentDatas.get(position);
			if (data.type== PageCommentList.CommentData.ItemType.COMMENT){
				displayContextMenu((CommentTag)(view.getTag()));
			}
			if (data.type== PageCommentList.CommentData.ItemType.EMPTY_PAGE){
				// Only this page is fetched. listChangeListener then refreshes the rows once the
				// list reports the change.
				list.loadPage(data.page_number, CommentsActivity.this);
			}
			if (data.type== PageCommentList.CommentData.ItemType.SHOW_ALL_REPLIES){
				showAllReplies(data.parent_comment_id);
			}
		}

	};


	/**
	 * Only wall (1) and topic (4) have a last-page request in downloadLastPage. onCreate calls
	 * this before any download, so an intent asking for the last page of any other type fails at
	 * startup with this exception.
	 */
	private void checkLastPageSupport() {
		if (comment_type!=4 && comment_type !=1){
			if (last_page)
				throw new RuntimeException("Last page not supported for this comment type yet. See downloadLastPage() method.");

		}
	}

	/**
	 * Page length for every download. A refresh asks for the next page at offset list.count; for
	 * example, with 70 comments loaded it requests comments 70 to 104.
	 */
	int page_size = 35;

	/**
	 * Picks the session call by comment_type. parent_id is passed only to the wall request. The
	 * topic request takes page_size and offset in the reverse order and gets zeros in the two
	 * slots before them. A type outside 0 to 5 starts no request.
	 */
	private void downloadComments(int offset, long parent_id, Callback callback) {
		if (comment_type==1)
			KApplication.session.getWallComments(content_owner_id, content_id, offset, page_size, false, null, parent_id,  callback, CommentsActivity.this);
		else if (comment_type==0) 
			KApplication.session.getPhotoComments(content_id, content_owner_id, offset, page_size, null, callback, CommentsActivity.this);
		else if (comment_type==3) {
			KApplication.session.getNoteComments(content_id, content_owner_id, offset, page_size, callback, CommentsActivity.this);
		}
		else if (comment_type==2) 
			KApplication.session.getVideoComments(content_id, content_owner_id, offset, page_size, null, callback, CommentsActivity.this);
		else if (comment_type==4)
			KApplication.session.getGroupTopicComments(content_owner_id,content_id, 0, 0, page_size, offset, false, null ,callback,CommentsActivity.this);
		else if (comment_type==5)
			KApplication.session.getMarketComments(content_owner_id, content_id, offset, page_size, null, callback, CommentsActivity.this);
	}

	/**
	 * The true argument in each call requests the last page. The wall call also gets parent id 0,
	 * so it always reads top-level comments.
	 */
	private void downloadLastPage() {
		if (comment_type==4)
			KApplication.session.getGroupTopicComments(content_owner_id,content_id, 0, 0, page_size, 0, true,null ,callback_last_page,CommentsActivity.this);
		if (comment_type==1)
			KApplication.session.getWallComments(content_owner_id, content_id, 0, page_size, true, null, 0L, callback_last_page, CommentsActivity.this);
	}

	private Callback callback_last_page = new Callback(this) {
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
		// Missing authors are fetched, and the received order is reversed before the list is
		// reset. reset gets true to mark this as a last-page load, and the view then scrolls to
		// the end.
		public void ready(Object result) {
			CommentList commentList = (CommentList)result;
			Helper.getMissingUsers(commentList.comments);
			Collections.reverse(commentList.comments);
			list.reset(commentList, page_size, true);
			requeryOnUiThread(true);
			showProgressBar(false);
		}
	};

	private OnClickListener sendClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			send(null);
		}
	};

	/**
	 * Selects the final row. With no rows this passes -1.
	 */
	private void scrollToEnd(){
		lv_comment_list.setSelection(commentDatas.size()-1);
	}



	/**
	 * sticker_id is null for a typed message. A sticker may be sent with an empty text field, but
	 * a text-only send needs non-empty text.
	 */
	private void send(Integer sticker_id) {
		String text = editText.getText().toString();
		if (TextUtils.isEmpty(text) && sticker_id==null) {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// For topics, "Name," mentions in the text become post links. Example: replyUsers=[Ann],
		// replyCids=[12], target Bob with id 34. The text "Ann, Bob, hi" becomes "[post12|Ann],
		// [post34|Bob], hi".
		if (comment_type==4 && reply_to_cid!=null && reply_to_user_name!=null && reply_to_user_name.length()>0){
			for (int i=0;i<replyUsers.size();i++){
				String cid = replyCids.get(i);
				String user = replyUsers.get(i);
				text = text.replace(user+",","[post"+cid+"|"+user+"],");
			}
			text = text.replace(reply_to_user_name+",","[post"+reply_to_cid+"|"+reply_to_user_name+"],");
		}
		// The send button stays disabled until callback_save re-enables it on success or error, so
		// a second tap cannot start a duplicate post.
		enableFieldAndButtonsInUI(false);
		showProgressBar(true);
		final String comment_text = text;
		new Thread() {
			public void run() {
				// The reply target has this priority: the picked comment first, then the parent of
				// this reply screen, then none, which gives a top-level comment.
				Long reply_to_cid_num = reply_to_cid!=null?Long.valueOf(reply_to_cid):
					(parent_comment_id>0? parent_comment_id: null);
				NewCommentActivity.createComment(comment_type, getCorrectOwnerId(), content_id, comment_text, reply_to_cid_num, null, sticker_id, callback_save, CommentsActivity.this);
			}
		}.start();

	}
	/**
	 * Opens the full editor with the same reply-target priority as send(). The current draft goes
	 * with it.
	 */
	private View.OnClickListener addAttachmentClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			String reply = reply_to_cid!=null? reply_to_cid: (parent_comment_id>0? Long.toString(parent_comment_id): null);
			showNewCommentActivity(reply,reply_to_user_name);
		}
	};

	private Callback callback_save = new Callback(this) {
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			enableFieldAndButtonsInUI(true);
		}
		// The result is either a list of ids or a single id. When the list has exactly two ids and
		// this is the top-level screen, the first is treated as the new comment and the second as
		// its parent, and only that branch is reloaded. Otherwise the next page after list.count
		// is fetched.
		public void ready(Object result) {
			ArrayList<Long> cids = new ArrayList<Long>();
			if (result instanceof ArrayList)
				cids.addAll((ArrayList<Long>)result);
			else
				cids.add((Long)result);
			if (cids.size()>0){
				if (cids.size()==2 && parent_comment_id==0)
					refreshReplyInThread(cids.get(0), cids.get(1));
				else
					refreshInThread();
			}
			showProgressBar(false);
			enableFieldAndButtonsInUI(true);
			// The text field is cleared through runOnUiThread because this callback can run off
			// the UI thread.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					editText.setText("");
				}
			});

			// All reply state is dropped so the next message is a plain comment.
			reply_to_cid = null;
			reply_to_user_name = null;
			replyCids.clear();
			replyUsers.clear();
		}
	};

	

	/**
	 * These numeric ids are matched in onOptionsItemSelected: 23 refresh, 56 scroll, 1 group, 3
	 * date sort, 2 like sort. Grouping and date sort are disabled while like sort is on. is_new
	 * decides which of the two is offered.
	 */
	@Override
	protected boolean fillMenuItems(Menu menu) {
		menu.add(0, 23, 500 , R.string.Update);
		menu.add(0, 56, 1000, R.string.menu_scroll_to_end);
		if (!is_new){
			MenuItem group_item = menu.add(0, 1, 1000, R.string.menu_comments_group);
			group_item.setCheckable(true);
			group_item.setChecked(is_grouped); //now only in replies
			group_item.setEnabled(!is_sorted);
		}else{
			MenuItem sort_date_item = menu.add(0, 3, 1000, R.string.sort);
			sort_date_item.setCheckable(true);
			sort_date_item.setChecked(is_sorted_by_date);
			sort_date_item.setEnabled(!is_sorted);
		}
		MenuItem sort_item = menu.add(0, 2, 1000, R.string.menu_sort_likes);
		sort_item.setCheckable(true);
		sort_item.setChecked(is_sorted);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so the checked and enabled states always
		// reflect the current flags.
		menu.clear();
		fillMenuItems(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case 23:
				refreshInThread();
				return true;
			case 56:
				scrollToEnd();
				return true;
			case 1:
				// Grouping is saved as the default for later screens. The list keeps its own copy
				// of each flag, so every toggle must also be copied into list before the rows are
				// rebuilt.
				is_grouped = !is_grouped;
				setGrouped(is_grouped);
				list.is_grouped = is_grouped;
				requeryOnUiThread();
				return true;
			case 2:
				is_sorted = !is_sorted;
				list.is_sorted = is_sorted;
				requeryOnUiThread();
				return true;
			case 3:
				is_sorted_by_date = !is_sorted_by_date;
				list.is_sorted_by_date = is_sorted_by_date;
				requeryOnUiThread();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}




	@Override
	protected void onSearchButton() {
		// Passes the same extra keys this activity reads in onCreate, so the search screen gets
		// the same item.
		Intent intent = new Intent();
		intent.setClass(this, CommentsSearchActivity.class);
		intent.putExtra("su.normedex.sovietkate.current_owner_id", content_owner_id);
		intent.putExtra("su.normedex.sovietkate.current_photo_pid", content_id);
		intent.putExtra("su.normedex.sovietkate.comment_type", comment_type);
		startActivity(intent);
	}



	@Override
	protected void onDestroy() {
		// The adapter may be null if displayData failed to create it.
		if (comment_list_adapter!=null)
			comment_list_adapter.Destroy();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_activity);
		setHeaderTitle(R.string.comments_title);
		setupMenuButton();
		setupRefreshButton();
		setupSearchButton();
		lv_comment_list = (ListView)findViewById(R.id.lv_comment_list);
		lv_comment_list.setOnItemClickListener(onItemClickListener);

		content_owner_id = getIntent().getLongExtra("su.normedex.sovietkate.current_owner_id", 0);
		content_id = getIntent().getLongExtra("su.normedex.sovietkate.current_photo_pid", 0);
		comment_type = getIntent().getIntExtra("su.normedex.sovietkate.comment_type", 0);
		last_page = getIntent().getBooleanExtra("last_page", false);
		can_post = getIntent().getBooleanExtra("can_post", true);
		parent_comment_id = getIntent().getLongExtra("parent_comment_id",0);
		// Wall is the only type that is_new applies to, and only on the top-level screen.
		this.is_new = comment_type==1 && parent_comment_id==0;
		if (!can_post){
			findViewById(R.id.rl_write).setVisibility(View.GONE);
		}

		checkLastPageSupport();
		// This subclass binds paging to this screen's parent comment, so every page the list loads
		// stays in the same reply thread.
		list = new PageCommentList(){
			@Override
			public void downloadComments(int offset, Callback callback) {
				CommentsActivity.this.downloadComments(offset, parent_comment_id, callback);
			}
		};
		list.addEventsListener(listChangeListener);
		list.is_grouped = is_grouped;
		list.is_new = is_new;
		displayData();
		// Cached comments appear at once, then a fresh download replaces them. Any failure is
		// reported and shown as a toast, and the input setup below still runs.
		try{
			if (!last_page && !is_new)
				displayFromCache();
			reloadInThread();
		}catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

		sendButton = (ImageButton) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(sendClick);
		findViewById(R.id.add_attachment).setOnClickListener(addAttachmentClick);
		editText = (EditText) findViewById(R.id.message_text);
		if (BaseActivity.Theme == R.style.DarkThemeOneBarOldNoBar)
			editText.setBackgroundResource(R.drawable.edittext_dark);

		smileKeyboard = new SmileKeyboard();
		// Notes (type 3) get the keyboard without smiles.
		boolean show_smiles = comment_type!=3;
		smileKeyboard.init(this, findViewById(R.id.smiles_fl), listener, show_smiles);
		smileKeyboard.registerEditText(editText);
	}

	SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {

		@Override
		public void stickersConfigure() {
			showMyStickersActivity();
		}
		@Override
		public void selected(String value) {
			addSmile(value);
		}
		@Override
		public void backspace() {
			SmileHelper.sendBackspace(editText);
		}
		@Override
		public void stickerSelected(Integer sticker_id) {
			// A chosen sticker is posted at once, together with any text already typed.
			send(sticker_id);
		}
	};


	/**
	 * Reopens this activity for the same item with a parent id, so the new screen shows only that
	 * comment's replies.
	 */
	private void showAllReplies(long parent_id) {
		Intent intent = new Intent();
		intent.setClass(this, CommentsActivity.class);
		intent.putExtra("su.normedex.sovietkate.current_owner_id", content_owner_id);
		intent.putExtra("su.normedex.sovietkate.current_photo_pid", content_id);
		intent.putExtra("su.normedex.sovietkate.comment_type", comment_type);
		intent.putExtra("parent_comment_id", parent_id);
		startActivity(intent);

	}

	private void showMyStickersActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MyStickersActivity.class);
		// Request code 3 is handled in onActivityResult, which refreshes the sticker pages.
		startActivityForResult(intent,3);
	}

	private void showNewCommentActivity(String reply_to_cid, String reply_to_user_name){
		Intent intent = new Intent();
		intent.setClass(this, NewCommentActivity.class);
		intent.putExtra("su.normedex.sovietkate.pid", String.valueOf(content_id));
		intent.putExtra("su.normedex.sovietkate.owner_id", String.valueOf(getCorrectOwnerId()));
		intent.putExtra("su.normedex.sovietkate.comment_type", comment_type);
		intent.putExtra("su.normedex.sovietkate.reply_to_cid", reply_to_cid);
		intent.putExtra("su.normedex.sovietkate.reply_to_user_name", reply_to_user_name);
		// Mention prefixes are removed from the draft because the editor receives the reply target
		// separately. Example: "Ann, Bob, hi" with replyUsers=[Ann] and target Bob becomes "hi".
		String text = editText.getText().toString();
		if (!TextUtils.isEmpty(reply_to_user_name)){
			for (String user : replyUsers)
				text = text.replace(user+", ", "");
			text = text.replace(reply_to_user_name+", ", "");
		}
		intent.putExtra("text", text);
		if (comment_type==4){
			intent.putStringArrayListExtra("su.normedex.sovietkate.replyCids", replyCids);
			intent.putStringArrayListExtra("su.normedex.sovietkate.replyUsers", replyUsers);
		}
		// Request code 0 is handled in onActivityResult, which clears reply state and reloads.
		startActivityForResult(intent,0); 
	}



	/**
	 * Builds a share link from the type, owner, item and comment ids. Example: type 4,
	 * content_owner_id 5, content_id 7, comment 9 gives the path topic-5_7 with query post=9. For
	 * a note (type 3) the type part stays empty.
	 */
	private String getLink( long comment_id) {
		String text_type ="";
		if (comment_type==4)
			text_type="topic";
		else if (comment_type==0)
			text_type="photo";
		else if (comment_type==2)
			text_type="video";
		else if (comment_type==5)
			text_type="product";
		else if (comment_type==1)
			text_type="wall";
		String comment_item = (comment_type==4)? "post":"reply"; 
		String link = "http://vk.com/"+text_type+String.valueOf(getCorrectOwnerId())+"_"+ String.valueOf(content_id)+"?"+comment_item+"="+String.valueOf(comment_id);
		return link;
	}



	/**
	 * Topic ids are kept with a positive owner id but are addressed with a negative one. Example:
	 * owner 5 is returned as -5.
	 */
	private long getCorrectOwnerId() {
		if (comment_type == 4)
			return -content_owner_id;
		else
			return content_owner_id;
	}

	private void sendToFriend(long comment_id) {
		String link = getLink(comment_id);
		Intent intent = new Intent();
		intent.setClass(this, MembersActivity.class);
		intent.putExtra("su.normedex.sovietkate.only_members", false);
		intent.putExtra("su.normedex.sovietkate.new_message", true);
		intent.putExtra("shared_text", link);
		startActivity(intent);
	}

	/**
	 * The cache is read with the account id, and the list is filled from it before any network
	 * result arrives.
	 */
	private void displayFromCache() {
		ArrayList<Comment> comments = KApplication.db.fetchCommentList(content_id, comment_type, content_owner_id, account_id);
		list.initFromCache(comments);
		requeryOnUiThread();
	}

	private void displayData(){
		try{
			// The adapter is given the current commentDatas object, which requeryOnUiThread later
			// replaces.
			comment_list_adapter = new CommentListAdapter(commentDatas, this);
			lv_comment_list.setAdapter(comment_list_adapter);
		}catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds the action list from permissions and comment state. Each entry carries a code that
	 * the click handler switches on, so the order of entries in the dialog does not affect the
	 * action taken.
	 */
	private void displayContextMenu(final CommentTag commentTag){
		if (commentTag==null){
			return;
		}
		try{
			Long my_id = Long.parseLong(KApplication.session.getMid());

			// Deletion is allowed for one's own comment, on one's own item, on any item with a
			// negative owner id, and for any topic comment.
			boolean can_remove = my_id.equals(commentTag.user_id) || my_id == content_owner_id || content_owner_id<0 || comment_type ==4;
			// A comment whose author id is negative was posted by a group. If the local database
			// records this user as its admin or editor, deletion is allowed too.
			if (!can_remove && commentTag.user_id<0) //group could remove all
				if (KApplication.db.isAdminOrEditorInGroup(my_id, -commentTag.user_id))
					can_remove = true;

			boolean is_deleted = false;
			if (commentTag.comment!=null && commentTag.comment.deleted)
				is_deleted = true;

			final ArrayList<String> urls = Helper.extractUrl(commentTag.message,true);
			final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
			// Reply is offered only when posting is allowed, the comment is not one's own, and the
			// type is not a note.
			if (can_post && !my_id.equals(commentTag.user_id))
				if (comment_type == 1 || comment_type ==4 || comment_type ==0 || comment_type ==2 || comment_type ==5)
					menus.add(new MenuItemDetails(R.string.need_reply, 4));
			// A deleted comment offers only a link copy here, plus reply when that was added
			// above.
			if (is_deleted){
				menus.add(new MenuItemDetails(R.string.copy_link, 16));
			}else{
				if (comment_type == 1 || comment_type ==4 || comment_type ==0 || comment_type ==2 || comment_type ==5){
					if (!commentTag.like)
						menus.add(new MenuItemDetails(R.string.like, 5));
					else
						menus.add(new MenuItemDetails(R.string.unlike, 6));
				}
				menus.add(new MenuItemDetails(R.string.likes_list, 7));
				menus.add(new MenuItemDetails(R.string.send_to_friend, 17));
				if (comment_type==1)
					menus.add(new MenuItemDetails(R.string.post_repost, 18));

				if (commentTag.comment.reply_to_cid>0)
					menus.add(new MenuItemDetails(R.string.reply_to_who, 15));

				if (urls.size()>0)
					menus.add(new MenuItemDetails(R.string.links_list, 2));
				menus.add(new MenuItemDetails(R.string.comment_copy, 3));
				menus.add(new MenuItemDetails(R.string.copy_link, 16));

				// Editing is allowed for one's own comment, for a topic comment when the user is
				// admin or editor of its group, and for a comment written as a group the user
				// administers or edits.
				if (
						my_id.equals(commentTag.user_id) //own comment
						|| (comment_type ==4 && KApplication.db.isAdminOrEditorInGroup(my_id, -getCorrectOwnerId()))  //editor or admin of comments group
						|| (content_owner_id<0 && (content_owner_id==commentTag.user_id && KApplication.db.isAdminOrEditorInGroup(my_id, -getCorrectOwnerId()))  //admin or editor of walls group
								|| (commentTag.user_id <0 && KApplication.db.isAdminOrEditorInGroup(my_id, -commentTag.user_id))))   //owner of this comment
					menus.add(new MenuItemDetails(R.string.menu_edit, 8));
				// Blocking needs a group context (a topic or a negative owner), someone else's
				// comment, and moderator rights in that group.
				if ( (comment_type==4 || content_owner_id<0)  //group
						&& !my_id.equals(commentTag.user_id)
						&& KApplication.db.isModerInGroup(my_id, -getCorrectOwnerId()))
					menus.add(new MenuItemDetails(R.string.block_user, 9));
				if (can_remove)
					menus.add(new MenuItemDetails(R.string.delete, 1));		
				// Reporting covers photo, wall, video and market comments that the user did not
				// write.
				if ((comment_type ==1 || comment_type ==0 || comment_type ==2 || comment_type ==5) && account_id!=commentTag.user_id) //not own comment
					menus.add(new MenuItemDetails(R.string.menu_report, 13));

			}
			// With nothing to offer, no dialog is shown.
			if (menus.size()==0){
				return;
			}
			AlertDialog dialog = new AlertDialog.Builder(this).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (menus.get(item).code){
					case 1:
						confirmRemoveComment(commentTag.comment_id, commentTag.user_id);
						break;
					case 2:
						Helper.displayLinksMenu(urls, CommentsActivity.this);
						break;
					case 3:
						Helper.copyText(commentTag.message, CommentsActivity.this);
						break;
					case 4:
						reply(commentTag);
						break;
					case 5:
						setLike(commentTag.comment_id, commentTag.comment, true);
						break;
					case 6:
						setLike(commentTag.comment_id, commentTag.comment, false);
						break;
					case 7:
						showLikes(commentTag.comment_id);
						break;
					case 8:
						editComment(commentTag.comment_id, commentTag.comment);
						break;
					case 9:
						Helper.showGroupBlockActivity(content_owner_id,commentTag.user_id, CommentsActivity.this);
						break;
					// Only types 0, 1, 2 and 5 add code 13, so the final branch serves wall
					// comments.
					case 13:
						if (comment_type==0)
							new ReportHelper(CommentsActivity.this).showReportPhotoCommentDialog(commentTag.comment_id, content_owner_id);
						else if (comment_type==2)
							new ReportHelper(CommentsActivity.this).showReportVideoCommentDialog(commentTag.comment_id, content_owner_id);
						else if (comment_type==5)
							new ReportHelper(CommentsActivity.this).showReportMarketCommentDialog(commentTag.comment_id, content_owner_id);
						else
							new ReportHelper(CommentsActivity.this).showReportPostCommentDialog(commentTag.comment_id, content_owner_id);
						break;
					case 15:
						// Opens the comment that this one answers, passing the parent_stack value
						// as the thread parent.
						replyToWho(commentTag.comment.reply_to_cid, commentTag.comment.parent_stack);
						break;
					case 16:
						copyLink(commentTag.comment.cid);
						break;
					case 17:
						sendToFriend(commentTag.comment.cid);
						break;
					case 18:
						// Repost is added only for wall comments (type 1), so content_owner_id
						// here is the wall owner.
						new RepostHelper(CommentsActivity.this, null).createRepostDialog(commentTag.comment.cid, content_owner_id, 0L, false);
						break;

					}
				}

			}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}

	}

	private void replyToWho(long comment_id, long parent) {
		Intent intent = new Intent();
		intent.setClass(this, CommentRepliesActivity.class);
		intent.putExtra("comment_id", comment_id);
		intent.putExtra("content_id", content_id);
		intent.putExtra("content_owner_id", content_owner_id);
		intent.putExtra("content_type", comment_type);
		intent.putExtra("parent_comment_id", parent);
		startActivity(intent);
	}

	/**
	 * Sets the reply target from the tapped comment and pre-fills the text field with the
	 * mentioned names.
	 */
	private void reply(CommentTag commentTag){
		try{
			//группа сложная, надо хранить комменты в которых есть [id|user] которые мы вдобавок сами сделали
			if (comment_type == 4 && reply_to_user_name!=null && reply_to_cid!=null ){
				replyCids.add(reply_to_cid);
				replyUsers.add(reply_to_user_name);
			}

			reply_to_cid = String.valueOf(commentTag.comment_id);
			// The name comes from the tag first. Otherwise it is looked up in the local database:
			// a positive from_id is a user whose first name is taken, and any other id is negated
			// and looked up as a group. If nothing is found, the previous name stays.
			if (commentTag.user_name!=null && commentTag.user_name.length()>0){
				reply_to_user_name = commentTag.user_name;
			}
			else if (commentTag.comment!=null)
			{
				long user_id = commentTag.comment.from_id;
				if (user_id>0){
					User user = KApplication.db.fetchUser(user_id);
					if (user!=null)
						reply_to_user_name = user.first_name;				
				}
				else{
					Group group = KApplication.db.fetchGroup(-1* user_id);
					if (group!=null)
						reply_to_user_name = group.name;	
				}

			}
			
			// Builds the mention prefix. Example: history [Ann] and target Bob gives "Ann, Bob, "
			// with the cursor placed at the end.
			String text = "";
			if (reply_to_user_name!=null){
				for (String x : replyUsers){
					if (x!=null && x.length()>0)
						text += x + ", ";
				}		
				text += reply_to_user_name+", ";
				editText.setText(text);
				editText.setSelection(editText.getText().length());
			}else
				editText.setText("");
			editText.requestFocus();
			// The keyboard is requested 200 ms after focus is set, rather than immediately.
			editText.postDelayed(new Runnable() {
				public void run() {       
					InputMethodManager imm =(InputMethodManager) CommentsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
				}
			}, 200);

		}catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * Opens the editor in edit mode. Request code 2 makes onActivityResult reload the whole
	 * thread.
	 */
	private void editComment(long comment_id, Comment comment) {
		Intent intent = new Intent(this, NewCommentActivity.class);
		intent.putExtra("su.normedex.sovietkate.edit", true);
		intent.putExtra("su.normedex.sovietkate.cid", comment_id);
		intent.putExtra("su.normedex.sovietkate.pid", String.valueOf(content_id));
		intent.putExtra("su.normedex.sovietkate.owner_id", String.valueOf(getCorrectOwnerId()));
		intent.putExtra("su.normedex.sovietkate.comment_type", comment_type);
		intent.putExtra("su.normedex.sovietkate.comment", comment);
		startActivityForResult(intent, 2);
	}


	/**
	 * The comment is deleted only after the user confirms with the positive button. The author id
	 * is passed on for the follow-up moderation dialog.
	 */
	void confirmRemoveComment(final Long commentId, final long spammer_id) {
		DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeComment(commentId, spammer_id);
			}};
			AlertDialog dialog = new AlertDialog.Builder(this).
					setMessage(R.string.really_delete_comment).
					setPositiveButton(R.string.yes, confirm_listener).
					setNegativeButton(R.string.no, null).
					create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
	}


	private Callback callback_refresh = new Callback(this) {
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
		// Appends the page fetched at offset list.count. An empty page changes nothing except
		// hiding the progress bar.
		public void ready(Object result) {
			CommentList comments = (CommentList) result;
			showProgressBar(false);
			if (comments.comments.size()==0){
				return;
			}
			Helper.getMissingUsers(comments.comments);
			list.addPage(comments);
			requeryOnUiThread(true);
		}
	};

	private void refreshInThread() {
		new Thread() {
			public void run() {
				showProgressBar(true);
				downloadComments(list.count, parent_comment_id, callback_refresh);
			};
		}.start();
	}


	/**
	 * Works only for wall comments. The parameter parent_comment_id shadows the field of the same
	 * name. comment_id goes into the request slot where downloadComments passes null, with offset
	 * 0, and the result is merged under its parent via addRepliesToComment.
	 */
	private void refreshReplyInThread(final long comment_id, final long parent_comment_id) {
		if (comment_type !=1)
			return;
		Callback callback_reply_refresh = new Callback(this) {
			public void error(Throwable ex) {
				super.error(ex);
				showProgressBar(false);
			}
			public void ready(Object result) {
				CommentList comments = (CommentList) result;
				showProgressBar(false);
				if (comments.comments.size()==0){
					return;
				}
				Helper.getMissingUsers(comments.comments);
				list.addRepliesToComment(parent_comment_id, comments);
				requeryOnUiThread(true);
			}

		};
		new Thread() {
			public void run() {
				showProgressBar(true);
				KApplication.session.getWallComments(content_owner_id, content_id, 0, page_size, false, comment_id, parent_comment_id,  callback_reply_refresh, CommentsActivity.this);
			};
		}.start();
	}

	private void reloadInThread() {
		new Thread() {
			public void run() {
				showProgressBar(true);
				// A normal load starts at offset 0. A last-page screen fetches its page through
				// downloadLastPage instead.
				if (!last_page)
					downloadComments(0, parent_comment_id, callback_reload);
				else
					downloadLastPage();
			};
		}.start();
	}

	private Callback callback_reload = new Callback(this) {
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
		// Replaces the database rows for this item with the downloaded page by deleting them and
		// then inserting each comment, and logs how long this took. The rows are keyed only by
		// item, type and owner, so a reply screen's reload writes its comments under the same key.
		public void ready(Object result) {
			CommentList commentList = (CommentList) result;

			long start = System.currentTimeMillis();
			KApplication.db.deleteComments(content_id, comment_type, content_owner_id);
			for (Comment comment:commentList.comments){
				KApplication.db.createComment(comment, content_id, comment_type, content_owner_id, account_id);
			}
			Log.i("Kate.CommentsActivity", "Recreate comments duration "+(System.currentTimeMillis()-start)+" ms");
			Helper.getMissingUsers(commentList.comments);
			// Passing false marks this as a normal first-page load, in contrast with
			// callback_last_page.
			list.reset(commentList, page_size, false);
			requeryOnUiThread();
			showProgressBar(false);
		}
	};

	private void requeryOnUiThread(){
		requeryOnUiThread(false);
	}

	/**
	 * Reads the list on the UI thread because background callbacks call this. The new snapshot
	 * becomes both commentDatas and the adapter's list before the view is told to redraw.
	 */
	private void requeryOnUiThread(final boolean scroll_to_end){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				commentDatas = list.getComments();
				comment_list_adapter.list = commentDatas;
				comment_list_adapter.notifyDataSetChanged();
				if (scroll_to_end)
					scrollToEnd();
			}
		});
	}

	/**
	 * Likes or unlikes a comment in the background, using the item type string that matches
	 * comment_type.
	 */
	void setLike(final Long comment_id, final Comment comment, final boolean like){
		Callback callback_like = new Callback(this) {
			@Override
			public void error(Throwable ex) {
				super.error(ex);
				if (ex instanceof KException){
					KException e = (KException)ex;
					// For error codes 230 and 231, the requested like state is still written to
					// the database with a null count, and the rows are refreshed.
					if (e.error_code==230 || e.error_code==231){
						KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, null, like, account_id);
						requeryOnUiThread();
					}
				}
			}
			@Override
			public void ready(Object result) {
				Long response = (Long) result;
				// The returned count goes to the database, while the in-memory comment is adjusted
				// by one so the row updates without a reload.
				KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, response, like, account_id);
				comment.user_like=like;
				if (like)
					comment.like_count++;
				else
					comment.like_count--;
				requeryOnUiThread();
			}
		};
		new Thread() {
			public void run() {
				Long owner_id = getCorrectOwnerId();
				String item_type;
				// Wall (1) and note (3) comments both use the plain "comment" type.
				if (comment_type==0)
					item_type="photo_comment";
				else if (comment_type==2)
					item_type="video_comment";
				else if (comment_type==5)
					item_type="market_comment";
				else if (comment_type==4)
					item_type="topic_comment";
				else
					item_type="comment";
				if (like)
					KApplication.session.addLike(owner_id,comment_id, item_type, null, callback_like , CommentsActivity.this);
				else
					KApplication.session.deleteLike(owner_id, item_type, comment_id, callback_like , CommentsActivity.this);
			};
		}.start();

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 is a new comment from the editor, 2 is an edit, and 3 is the sticker settings
		// screen.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			reply_to_cid = null;
			reply_to_user_name = null;
			replyCids.clear();
			replyUsers.clear();
			clearEditText();
			long comment_id = 0;
			long parent_comment_id = 0;
			if (data!=null){
				comment_id = data.getLongExtra("comment_id", 0);
				parent_comment_id = data.getLongExtra("parent_comment_id", 0);
			}
			// Only the top-level screen reloads a single reply branch, and only when the editor
			// returned both ids. Otherwise the next page is fetched.
			if (comment_id!=0 && parent_comment_id!=0 && this.parent_comment_id==0)
				refreshReplyInThread(comment_id,parent_comment_id);
			else
				refreshInThread();
		}
		if (requestCode == 2 && resultCode == RESULT_OK)
			reloadInThread();
		if (requestCode==3){
			int index = SmileKeyboard.NO_PAGE;
			// Without a result, NO_PAGE is passed on to updatePages.
			if (data!=null)
				index = data.getIntExtra("index", SmileKeyboard.NO_PAGE);
			smileKeyboard.updatePages(index);
		}

	}


	/**
	 * Offers bulk deletion and blocking of the author after a deletion. It does nothing for one's
	 * own comments, for items with a positive owner id, and when the local database lists the user
	 * as not a moderator of that group.
	 */
	private void confirmRemoveRecentComments(final long spammer_id){	
		if (spammer_id == Long.parseLong(KApplication.session.getMid()))
			return;
		if (getCorrectOwnerId()>0)
			return; //do not display this dialog on user walls
		Long my_id = Long.parseLong(KApplication.session.getMid());
		if (!KApplication.db.isModerInGroup(my_id, -getCorrectOwnerId()))
			return;
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialog_view = inflater.inflate(R.layout.delete_recent, null);
		dialog_view.findViewById(R.id.delete).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				removeRecentComments(spammer_id);
			}});

		dialog_view.findViewById(R.id.block).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Helper.showGroupBlockActivity(content_owner_id, spammer_id, CommentsActivity.this);
			}});

		AlertDialog dialog = new AlertDialog.Builder(this).
				setTitle(R.string.recent).
				setView(dialog_view).
				setPositiveButton(R.string.cancel, null).
				create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Deletes the author's recent comments on the group wall and in its topics, and adds both
	 * counts to removed_posts. Topic errors are ignored because that callback's error() is empty.
	 */
	private void removeRecentComments(final long spammer_id) {
		new Thread() {
			public void run() {
				removed_posts = 0;
				KApplication.session.deleteRecentWallComments(getCorrectOwnerId(), spammer_id, new Callback(CommentsActivity.this) {
					public void ready(Object result) {
						Long removed_now = (Long) result;
						removed_posts += removed_now;
					}}, CommentsActivity.this);
				KApplication.session.deleteRecentTopicComments(-getCorrectOwnerId(), spammer_id, new Callback(CommentsActivity.this) {
					public void error(Throwable e) {}
					public void ready(Object result) {
						Long removed_now = (Long) result;
						removed_posts += removed_now;
					}}, CommentsActivity.this);
				displayToast(getString(R.string.deleted)+": "+removed_posts);
			};
		}.start();
	}
	
	/**
	 * The item is deleted through the session call that matches comment_type. After this method
	 * starts the deletion thread, it immediately offers the bulk-delete dialog.
	 */
	protected void removeComment(final Long commentId, final long spammer_id){
		showProgressBar(true);
		final Callback callback_delete = new Callback(this) {
			public void error(Throwable ex) {
				super.error(ex);
				showProgressBar(false);
			}
			public void ready(Object result) {
				showProgressBar(false);
				// A false result leaves the list and the cache untouched.
				if ((Boolean) result) {
					KApplication.db.deleteComment(content_id, comment_type, content_owner_id, commentId);
					Comment comment = list.getComment(commentId);
					if (comment!=null){
						// On a top-level wall screen, a deleted comment that still has replies is
						// emptied in place, so its replies keep their parent row.
						if (is_new && comment.thread_count>0){
							comment.deleted = true;
							comment.from_id = 0;
							comment.message = "";
							comment.attachments.clear();
							comment.like_count = 0;
						}
						else
							list.deleteComment(commentId);
					}else
						list.deleteComment(commentId);
					requeryOnUiThread();
				}
			}
		};
		new Thread() {
			public void run() {
				if (comment_type==1)
					KApplication.session.deleteWallComment(content_owner_id, commentId, callback_delete, CommentsActivity.this);
				else if (comment_type == 0)
					KApplication.session.deletePhotoComment(content_id, content_owner_id, commentId, callback_delete, CommentsActivity.this);
				else if (comment_type==3){
					KApplication.session.deleteNoteComment(content_owner_id, commentId, callback_delete, CommentsActivity.this);
				}

				else if (comment_type == 2)
					KApplication.session.deleteVideoComment(content_owner_id, commentId, callback_delete, CommentsActivity.this);
				else if (comment_type == 4)
					KApplication.session.deleteGroupTopicComment(content_owner_id, content_id, commentId, callback_delete, CommentsActivity.this);
				if (comment_type == 5)
					KApplication.session.deleteMarketComment(content_owner_id, commentId, callback_delete, CommentsActivity.this);
			};
		}.start();
		confirmRemoveRecentComments(spammer_id);
	}

	/**
	 * Uses the same item type strings as setLike, together with the corrected owner id.
	 */
	private void showLikes(long comment_id) {
		Intent intent = new Intent();
		intent.setClass(this, LikesActivity.class);
		intent.putExtra("su.normedex.sovietkate.item_id", comment_id);
		intent.putExtra("su.normedex.sovietkate.owner_id", getCorrectOwnerId());
		String item_type = "comment";
		if (comment_type==4)
			item_type="topic_comment";
		else if (comment_type==0)
			item_type="photo_comment";
		else if (comment_type==2)
			item_type="video_comment";
		else if (comment_type==5)
			item_type="market_comment";
		intent.putExtra("su.normedex.sovietkate.item_type", item_type);
		startActivity(intent);
	}
	
	
	
	private void addSmile(String smile) {
		// The smile code is turned into an image span and inserted at the end of the current
		// selection.
		SpannableStringBuilder content = new SpannableStringBuilder(smile);
		SmileHelper.insertSmiles(this, smile, content, false);
		editText.getText().insert(editText.getSelectionEnd(), content);
	}
	
	private void clearEditText() {
		if (editText!=null)
			editText.setText("");
	}

	
	/**
	 * Only the send button is toggled. The change runs on the UI thread because Callbacks call
	 * this.
	 */
	private void enableFieldAndButtonsInUI(final boolean enable){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				sendButton.setEnabled(enable);
			}
		});
	}
	
}
