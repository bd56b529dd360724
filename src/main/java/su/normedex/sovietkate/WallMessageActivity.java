/*
 * Shows one wall post on its own screen. onCreate picks a launch source from the intent extras:
 * cached attachment bytes, a stored post id, a news row or a serialized post. It draws the post
 * into a news-item view built by NewsCursorAdapter, then usually refreshes it from the server on a
 * worker thread. Server results arrive in the shared callback, which replaces wall, may cache it,
 * loads missing users and groups, and redraws on the UI thread. The wall and tag fields are shared
 * by every listener and the options menu, so most actions do nothing until displayData has run at
 * least once.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.utils.AdEvents;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.RepostHelper.RepostCallback;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.db.DataHelper;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ColorTheme;

public class WallMessageActivity extends BaseActivity {
	/**
	 * The post model being shown. It is null until one of the display paths loads it, which is why
	 * nearly every listener checks it first.
	 */
	WallMessage wall;
	/**
	 * View tag created by NewsCursorAdapter.createView and replaced on every redraw; the menu,
	 * long presses and the repost check read post ids from it.
	 */
	NewsItemTag tag;
	/**
	 * Set in onCreate from the owner_id extra: true when it equals the account id or is negative.
	 * Example: owner_id -5 gives true; a missing extra (0) with a non-zero account gives false.
	 */
	boolean can_remove;
	long account_id;
	AttachmentsHelper attachmentsHelper;	
	/**
	 * From the intent. It suppresses the server refresh in displayPostById and, together with a
	 * positive _id, triggers getCommentCanPost in onCreate.
	 */
	boolean dont_refresh = false;
	/**
	 * Passed to AttachmentsHelper; onCreate sets 9 for attachment posts, 1 or 2 by the owner id
	 * sign, and 3 for news rows and serialized posts.
	 */
	int source;
	/**
	 * Intent extra; only a positive value enables the edit and close/open comments menu items.
	 */
	private long _id;
	private ImageButton btn_likes;
	private ImageButton btn_comments;
	private ImageButton btn_retweets;
	private TextView tv_likes_count;
	private TextView tv_comments_count;
	private TextView tv_retweets_count;
	private ImageView iv_liked_marker;
	private ImageView iv_retweeted_marker;
	private TextView tv_wall_text;
	GroupCache groupCache = new GroupCache();
	UserCache userCache = new UserCache();
	/**
	 * When false, posts returned by the server are not written to the database.
	 */
	boolean cache_post = true;
	/**
	 * Set by displayData when post_type is 2; fillMenuItems then omits the regular post actions.
	 */
	boolean is_postponed = false;
	boolean is_suggested = false;
	/**
	 * Filled by checkOriginalPostIdsAndShow from the first copy_history entry; both stay null for
	 * posts that are not reposts.
	 */
	Long original_owner_id = null;
	Long original_post_id = null;
	/**
	 * true если клик по кнопке тулбара "открыть первоисточник"
	 */
	boolean show_original_post = false;
	/**
	 * Becomes true once enableCopyPartText succeeds, which drops the "copy part" menu item.
	 */
	private boolean textIsSelectable = false;
	/**
	 * Intent flag for advertising posts: it turns on AdEvents reporting and switches the report
	 * dialog.
	 */
	boolean ad = false;


	/**
	 * displayData tags the row with the author id under walltag_from_id before attaching this
	 * listener, and profileClick receives that clicked view.
	 */
	OnClickListener author_OnClickListener = new OnClickListener(){

		public void onClick(View v) {	
			NewsCursorAdapter.profileClick(v, WallMessageActivity.this);
			
		}	                  
	};

	
	/**
	 * Shared by refresh and showOriginalPost, so each server reload of the post goes through here.
	 * It redraws through displayDataOnUiThread instead of calling displayData directly. An empty
	 * result only hides the progress bar and keeps the post already shown.
	 */
	private Callback callback = new Callback(this){

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
		
		@SuppressWarnings("unchecked")
		public void ready(Object obj) {
			ArrayList<WallMessage> arr = (ArrayList<WallMessage>)obj;
			if (arr.size() == 0 )
			{
				showProgressBar(false);
				return;
			}
			wall = arr.get(0);
			// This runs before DataHelper.repostCompatibilityHack, so the original ids are read
			// from copy_history before that call sees the post.
			checkOriginalPostIdsAndShow();
			DataHelper.repostCompatibilityHack(wall);
			if (cache_post){
				// The whole returned list is cached under the current account.
				KApplication.db.createOrUpdateWallPosts(arr, account_id);
			}
			// Missing names and avatars are fetched on this thread before the redraw, so
			// displayData can find them in the database and group cache.
			getMissingUsersAndGroups();
			displayDataOnUiThread();
			showProgressBar(false);
			
		}
	};

	/**
	 * Only the first copy_history entry is used, and only when its post_type is 0. If the "open
	 * original post" menu item is pending, the original is opened as soon as the ids are known.
	 */
	private void checkOriginalPostIdsAndShow() {
		if (wall == null || wall.copy_history == null)
			return;
		if (wall.copy_history.size() > 0) {
			WallMessage copy_post = wall.copy_history.get(0);
			if (copy_post != null && copy_post.post_type == 0)
			{
				original_post_id = copy_post.id;
				original_owner_id = copy_post.to_id;
				if (show_original_post)
					showOriginalPost(null, null);
			}
		}
	} 
	
	/**
	 * The user of the reposted source wins over the group; if neither was resolved into tag, the
	 * click does nothing.
	 */
	OnClickListener retweetClick = new OnClickListener(){

		public void onClick(View v) {
			if (tag.copy_owner_user != null)
				Helper.ShowProfile(Long.toString(tag.copy_owner_user.uid), WallMessageActivity.this);
			else if (tag.copy_owner_group != null)
				NewsCursorAdapter.ShowGroup(tag.copy_owner_group.gid, WallMessageActivity.this);
		}
   };
   
	/**
	 * For ad posts it also reports the click with a post key built as owner_post. Example: to_id
	 * -10 and id 55 give "-10_55".
	 */
	OnClickListener signerClick = new OnClickListener(){

		public void onClick(View v) {
			Helper.ShowProfile(Long.toString(wall.signer_id), WallMessageActivity.this);
			if (!TextUtils.isEmpty(wall.ad_data))
				AdEvents.reportSignerClick(wall.to_id+"_"+wall.id, wall.ad_data, wall.track_code);
		}
   };
   

	/**
	 * Asks the server to open or close comments on a worker thread. wall.comment_can_post is
	 * flipped only when the server returns true, and fillMenuItems reads that flag the next time
	 * the menu is built.
	 */
	private void closeOpenComments(final boolean open_comments){
		Callback _callback = new Callback(this){

			@Override
			public void error(Throwable ex) {
				super.error(ex);
				showProgressBar(false);
			}
		
			@SuppressWarnings("unchecked")
			public void ready(Object obj) {
				showProgressBar(false);
				Boolean success = (Boolean)obj;
				if (success)
					wall.comment_can_post = open_comments;
			}
		};
		
		showProgressBar(true);
		final Callback __callback = _callback; 
		new Thread() {
            public void run() {
			   if (open_comments)
				   KApplication.session.wallOpenComments(wall.to_id, wall.id, __callback, WallMessageActivity.this);
			   else
				   KApplication.session.wallCloseComments(wall.to_id, wall.id, __callback, WallMessageActivity.this);
			}
		}.start();	
	}
	
	private static String pattern_string = "(#\\w*)(@\\w*)?";
	private static Pattern pattern = Pattern.compile(pattern_string);
	
	/**
	 * Match positions come from a toString snapshot and stay valid because setting spans does not
	 * change the text. Any exception is reported together with the text, and the builder keeps
	 * whatever spans were already set.
	 */
	static void createHashtagLinks(SpannableStringBuilder ssb, Activity activity, boolean is_group_activity, final boolean ad,
			final List<String[]> statistics, final String post_ids, final String ad_data, final String track_code){
	
		try{
			ArrayList<GroupLink> matches = new ArrayList<GroupLink>();
			Matcher matcher = pattern.matcher(ssb.toString());
			while (matcher.find())
			{
				GroupLink gl = new GroupLink();
				gl.index = matcher.start();
				gl.len = matcher.group(0).length();
				gl.link = matcher.group(1);
				gl.domain = matcher.group(2);
			    matches.add(gl);
			}
			
			for (final GroupLink gl: matches) {
			    ClickableSpan clickableSpan = createLinkSpan(activity, gl, is_group_activity, ad, statistics, post_ids, ad_data, track_code);
			    ssb.setSpan(clickableSpan, gl.index, gl.index + gl.len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			  }
		}catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex, ssb.toString());
		}
	}
	
	
	/**
	 * Only when is_group_activity is true does the span start a search, and for ad posts report
	 * the link. Otherwise it returns a URLSpan with an empty address.
	 */
	private static ClickableSpan createLinkSpan(final Activity activity, final GroupLink group_link, final boolean is_group_activity, final boolean ad,
		final List<String[]> statistics, final String post_ids, final String ad_data, final String track_code) {
		if (!is_group_activity)
			return new URLSpan(""); 
		
		return new ClickableSpan(){

				@Override
				public void onClick(View arg0) {
					if (activity == null)
						return;
					startNewsSearch(activity, group_link);
					
					if (ad){
						String link = group_link.link;
						if (!TextUtils.isEmpty(group_link.domain))
							link = group_link.link+group_link.domain;
						AdEvents.reportPostLinkClick(statistics, post_ids, ad_data, track_code, link);
					}
				}
			
		};
		
	}
		
	/**
	 * With a domain, it searches that wall for the tag, passing the domain without its leading
	 * "@". Example: "#news@club" sends domain "club" and hashtag "#news". Without a domain it
	 * opens a news search for the hashtag.
	 */
	private static void startNewsSearch(Activity activity, GroupLink group_link){
		Intent _intent = null;
		if (!TextUtils.isEmpty(group_link.domain)){
			_intent = new Intent(activity, SearchWallActivity.class);
			_intent.putExtra("su.normedex.sovietkate.domain", group_link.domain.substring(1));
		}
		else{
			_intent = new Intent(activity, SearchActivity.class);
			_intent.putExtra("su.normedex.sovietkate.search_news", true);
		}
		_intent.putExtra("su.normedex.sovietkate.hashtag", group_link.link);
	    activity.startActivity(_intent);
	}
 	
	/**
	 * Reads one object with Java serialization. It returns null for null input and for IO or
	 * class-loading errors; only those two exceptions are caught here, so a cast failure reaches
	 * the caller.
	 */
	public static WallMessage deserialize(byte[] data) {
		if (data == null)
			return null;
	    try {
	        ByteArrayInputStream bis = new ByteArrayInputStream(data);
	        ObjectInput in = new ObjectInputStream(bis);
	        Object o = in.readObject(); 
	        return (WallMessage)o;
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rebuilds the whole post view on each call, dropping the old children and replacing tag. It
	 * touches views, so worker threads call it through displayDataOnUiThread. Exceptions are
	 * reported and swallowed, which can leave a partly filled view.
	 */
	private void displayData(){
		if (wall == null)
			return; 
		try{
			boolean display_photos = NewsCursorAdapter.shouldDisplayBigPhotos();

			View _view = NewsCursorAdapter.createView(this, null, display_photos, 2131427637);
			View rowListItem = _view.findViewById(R.id.list_item_container);
			ViewGroup container = (ViewGroup)findViewById(R.id.layout_activity_wall_car_container);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			container.removeAllViews();
			container.addView(_view, params);

			// If the created view carries no tag or view holder, nothing else is drawn and the
			// menu stays empty.
			tag = (NewsItemTag)_view.getTag();
			if (tag == null)
				return;
			
			ViewHolder view_holder = tag.view_holder;
			if (view_holder == null)
				return;
			NewsCursorAdapter.hideFields(view_holder);

			String post_id = Long.toString(wall.id);
			String wall_owner_id = Long.toString(wall.to_id);

			String text = wall.text;
			Long post_owner_id = wall.from_id;
			
			tag.post_id = post_id;
			tag.wall_owner_id = wall_owner_id; 
			tag.i_like = wall.user_like;
			tag.text = text;
			tag.post_owner_id = post_owner_id;

			tag.copy_owner_id = wall.copy_owner_id;
			tag.copy_text = wall.copy_text;

			// A publish date is kept only for postponed posts; the edit menu item passes it on.
			if (wall.post_type == 2)
				tag.publish_date = wall.date;
			
			tag.signer_id = wall.signer_id;
			
			tag.comment_can_post = wall.comment_can_post;
			
			
			String name = "";
			String img_url = "";
			// A positive from_id is a user looked up in the database. Otherwise the id goes to
			// groupCache unchanged. If neither lookup finds anything, the name and photo stay
			// empty.
			if (wall.from_id > 0){
				User user = KApplication.db.fetchUser(wall.from_id);
				if (user != null){
					name = user.first_name + " " + user.last_name;
					img_url = user.photo_medium_rec;
				}
			}
			else{
				Group group = groupCache.get(wall.from_id);
				if (group != null){
					name = group.name;
					img_url = group.photo_medium;
				}
			}
			
			NewsCursorAdapter.displayProfile(view_holder, name, post_owner_id, author_OnClickListener, img_url);
			if (rowListItem != null){
				rowListItem.setTag(R.id.walltag_from_id, post_owner_id);
				rowListItem.setOnClickListener(author_OnClickListener);
			}
			// Ad posts store their tracking data on tag and attach tag to the photo and the row,
			// so clicks on them can be reported.
			if (ad){
				tag.statistics = wall.statistics;
				tag.ad_data = wall.ad_data;
				tag.track_code = wall.track_code;
				view_holder.img_posts_news_user_photo.setTag(tag);
				rowListItem.setTag(tag);
			}
			
			
			// Post key in owner_post form, used for link statistics and signer reporting.
			String post_ids = wall.to_id+"_"+wall.id;
			tv_wall_text = (TextView)_view.findViewById(R.id.news_text);	
			if (!TextUtils.isEmpty(text)){
        		tv_wall_text.setVisibility(View.VISIBLE);
				// Web links, mention links and hashtags are added to the same builder before
				// smiles are substituted. LinkMovementMethod is needed for the clickable spans to
				// react to taps.
				SpannableStringBuilder smiledText = new SpannableStringBuilder(text);
				Linkify.addWebLinks(smiledText, ad, wall.statistics, post_ids, wall.ad_data, wall.track_code);
				NewsCursorAdapter.spannableLink(smiledText, this, true, wall.statistics, post_ids, wall.ad_data, wall.track_code);
				createHashtagLinks(smiledText, this, true, ad, wall.statistics, post_ids, wall.ad_data, wall.track_code);
				
				smiledText = SmileHelper.getSmiledText(this, smiledText);
    		    tv_wall_text.setText(smiledText);
    			tv_wall_text.setMovementMethod(LinkMovementMethod.getInstance());
    		}
        	else
        		tv_wall_text.setVisibility(View.GONE);
			
			Long retweet_owner_id = wall.copy_owner_id;
			String retweet_text = wall.copy_text;

			NewsCursorAdapter.displayRetweet(view_holder, retweet_owner_id, groupCache, userCache, tag, retweet_text,true, this);
			
			String ago = Helper.getAgo(this, wall.date);

			view_holder.tv_posts_news_ago.setText(ago);
			attachmentsHelper = new AttachmentsHelper(this, display_photos, 0, false, 0, 0, source); 
			ViewGroup ll_photos = (ViewGroup)_view.findViewById(R.id.ll_photos);
			ViewGroup link_snippet_place = (ViewGroup)_view.findViewById(R.id.link_snippet);

			if (wall.attachments != null)
		 		attachmentsHelper.displayAttachments(null, 
		 				tag, view_holder, post_id, wall_owner_id, wall.attachments, this, 
		 				view_holder.photo_container, view_holder.links_container,
		 				ll_photos, link_snippet_place, null);	
			view_holder.original_name_layout.setOnClickListener(retweetClick);
			
			TextView txtSigner = (TextView)_view.findViewById(R.id.txtSigner);
			NewsCursorAdapter.displaySigner(wall.signer_id, txtSigner, userCache, post_ids, wall.ad_data, wall.track_code);
			txtSigner.setOnClickListener(signerClick);
			
			// Counters and markers are read from wall, so a redraw after a refresh picks up the
			// server counts.
			updateLikedMarker();

			// The comment count is only ever made visible here; a zero count leaves the view as
			// the layout defines it.
			if (wall.comment_count > 0){
				tv_comments_count.setText(String.valueOf(wall.comment_count));
				tv_comments_count.setVisibility(View.VISIBLE);
			}
			updateRetweetsMarker();
			
			// Postponed posts get their own header and lose the same two views that suggested
			// posts hide in onCreate.
			if (wall.post_type == 2){
				is_postponed = true;
				setHeaderTitle(R.string.postponed_post);
				findViewById(2131296630).setVisibility(View.GONE);
				findViewById(R.id.btn_retweet).setVisibility(View.GONE);
			}
			
			View ll_views = findViewById(R.id.ll_views);
			
			// A null view count hides the whole views row.
			if (wall.views != null){
				ll_views.setVisibility(View.VISIBLE);
				TextView tv_views = (TextView)findViewById(R.id.tv_views);
				tv_views.setText(Integer.toString(wall.views.intValue()));
			}
			else{				
				ll_views.setVisibility(View.GONE);
			}
			
		}catch (Exception e){
			Helper.reportError(e);
			e.printStackTrace();
		}	
	}
	
	private void displayDataOnUiThread() {
		runOnUiThread(new Runnable() {
	         public void run() {
		    	 displayData();
	         }
		});		
	}
	
	/**
	 * Shows the cached copy at once. A worker thread then loads missing users and groups, redraws,
	 * and requests a fresh copy, whose callback redraws again. It returns silently when the bytes
	 * are missing or cannot be deserialized.
	 */
	private void displayPostByAttachmentId(long attachment_id) {
		byte[] data = KApplication.db.fetchAttachmentBinary(attachment_id);
		wall = deserialize(data);
		if (wall == null)
			return;
		displayData();
		new Thread() {
            public void run() {
            	getMissingUsersAndGroups();
    			displayDataOnUiThread();
            	showProgressBar(true);
    			refresh(wall.id, wall.to_id);
    			displayDataOnUiThread();
    		}
		}.start();
	}
	
	/**
	 * Loads the stored post, with displayData doing nothing if none is found. Unless dont_refresh
	 * is set, a worker thread then asks the server for the same post.
	 */
	private void displayPostById(final long post_id, final long owner_id) {
		wall = KApplication.db.fetchWallPostFull(post_id, owner_id, account_id);
		displayData();
		if (dont_refresh)
			return;
		showProgressBar(true);
		new Thread() {
            public void run() {
            	refresh(post_id, owner_id);
			}
		}.start();	
	}
	
	/**
	 * Posts opened from a news row are shown only from the database, with no server refresh.
	 */
	private void displayPostByNewsId(long news_id) {
		wall = KApplication.db.fetchWallPostFromNews(news_id, account_id);
		displayData();
	}
	
	/**
	 * Shows the post passed in the intent, then refreshes it by its owner and post id.
	 */
	private void displaySerializedPost(WallMessage wall) {
		this.wall = wall;
		displayData();
		showProgressBar(true);
		new Thread() {
            public void run() {
            	refresh(WallMessageActivity.this.wall.id, WallMessageActivity.this.wall.to_id);
			}
		}.start();	
	}
	
	/**
	 * Needs API 11 or later and a drawn text view; otherwise nothing changes and the menu item
	 * stays.
	 */
	private void enableCopyPartText(){
		if (tv_wall_text != null && Build.VERSION.SDK_INT >= 11)
    	{
    		Helper.setTextIsSelectableWithReflection(tv_wall_text, true);
    		textIsSelectable = true;
    		displayToast(R.string.copy_text_select_part_text);
    	}
	}
	
	/**
	 * Asks the server whether comments may be posted and stores the answer in
	 * wall.comment_can_post, which the menu and the comments button read.
	 */
	private void getCommentCanPost() {
		if (wall == null)
			return;
		Callback _callback = new Callback(this){

			@Override
			public void error(Throwable ex) {
				super.error(ex);
				showProgressBar(false);
			}
		
			@SuppressWarnings("unchecked")
			public void ready(Object obj) {
				showProgressBar(false);
				wall.comment_can_post  = (Boolean)obj;
			}
		};
		showProgressBar(true);
		final Callback __callback = _callback;
		new Thread() {
            public void run() {
            	KApplication.session.getCommentCanPost(wall.to_id, wall.id, __callback, WallMessageActivity.this);
			}
		}.start();
	}

	/**
	 * Splits author, repost owner and signer by sign: positive ids go to the user fetch, negative
	 * ids are negated for the group fetch, and zero is skipped. Example: from_id -20,
	 * copy_owner_id 7, signer_id 0 give users [7] and groups [20]. wall must be non-null.
	 */
	private void getMissingUsersAndGroups() {
		ArrayList<Long> user_ids = new ArrayList<Long>();
		if (wall.from_id > 0)
			user_ids.add(wall.from_id);
		if (wall.copy_owner_id > 0)
			user_ids.add(wall.copy_owner_id);
		if (wall.signer_id > 0)
			user_ids.add(wall.signer_id);
		KApplication.getMissingUsers(user_ids);
		user_ids.clear();
		if (wall.from_id < 0)
			user_ids.add(-wall.from_id);
		if (wall.copy_owner_id < 0)
			user_ids.add(-wall.copy_owner_id);
		if (wall.signer_id < 0)
			user_ids.add(-wall.signer_id);
		KApplication.getMissingGroups(user_ids);
	}
	
	/**
	 * Requests the single post keyed owner_post; the result goes to the shared callback, which
	 * redraws.
	 */
	@SuppressWarnings("rawtypes")
	private void refresh(final long post_id, final long to_id) {
		final ArrayList posts = new ArrayList();
		posts.add(to_id+"_"+post_id);

		KApplication.session.getWallMessage(posts, callback, this);
	}
	

	/**
	 * Parsing errors propagate to the catch in onOptionsItemSelected. After confirmation, the post
	 * is removed on a worker thread; on success the local copy is deleted and the screen closes,
	 * and on failure nothing happens.
	 */
	private void removePost(final String post_id_str, final String owner_id_str){
		final Long post_id = Long.parseLong(post_id_str);
		final Long wall_owner_id = Long.parseLong(owner_id_str);
		
		DialogInterface.OnClickListener remove_post_OcClickListerner = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {
		            public void run() {
	
			    		 Callback remove_callback = new Callback(WallMessageActivity.this){

			    				public void ready(Object obj) {
			    					boolean success = (Boolean)obj;
			    					if (!success)
			    						return;
			    					KApplication.db.deleteWallPost(post_id, wall_owner_id);
			    					finish();
			    				}
						};
						KApplication.session.removeWallPost(post_id, wall_owner_id, remove_callback, WallMessageActivity.this);
		            }
		          }).start();
		    }
		  };
		
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.remove_wall_mess_question)
				.setPositiveButton(R.string.yes, remove_post_OcClickListerner)
				.setNegativeButton(R.string.no, null).create().show();
	}
	
	
	/**
	 * If the original ids are already known and the flag is set, it clears the flag and opens the
	 * original. Otherwise it refetches the current post by the given ids, and the shared callback
	 * opens the original through checkOriginalPostIdsAndShow while the flag is still true.
	 */
	private void showOriginalPost(String post_id, String owner_id){
		if (original_post_id != null && original_owner_id !=null && show_original_post){
			show_original_post = false;
			Helper.showWallPost(original_post_id, original_owner_id, false, false, this);
		}
		else if (post_id != null && owner_id != null){
			showProgressBar(true);
			final String __post_id = post_id;
        	final String __owner_id = owner_id;
			new Thread() {
	            public void run() {
			        @SuppressWarnings("rawtypes")
					ArrayList posts = new ArrayList();
			  	    posts.add(__owner_id+"_"+__post_id);
	
			    	KApplication.session.getWallMessage(posts, callback, WallMessageActivity.this);
				}
			}.start();
		}
	}
	
	/**
	 * Sends the opposite of the current like state, then updates the count and marker at once
	 * without waiting for the server.
	 */
	private OnClickListener likes_OnClickListerer = new OnClickListener(){
		public void onClick(View view){
			if (wall == null)
				return;
			NewsFragment.setLike(String.valueOf(wall.id), String.valueOf(wall.to_id), !wall.user_like, WallMessageActivity.this, null, account_id, ad);
			updateLikeCount();
			updateLikedMarker();
		}
	};
	
	/**
	 * Passes comment_can_post so the comments screen knows whether writing is allowed.
	 */
	private OnClickListener comments_OnClickListerer = new OnClickListener(){
		public void onClick(View view){
			if (wall != null)
				Helper.ShowComments(1, wall.id, wall.to_id, WallMessageActivity.this, wall.comment_can_post);
		}
	};

	/**
	 * The post counts as own when the tag's wall owner string equals the author id. A group repost
	 * is offered only for own posts that are not on the account's own wall. Example: wall owner
	 * "-30", author -30 and account 100 give true for both.
	 */
	private OnClickListener retweets_OnClickListerer = new OnClickListener(){
		public void onClick(View view){
			if (wall == null)
				return;
			
			String post_id = String.valueOf(wall.id);
			String wall_owner_id = String.valueOf(wall.to_id);
			
			boolean is_own = false;
			if (tag != null && tag.wall_owner_id != null){
				if (tag.wall_owner_id.equals(String.valueOf(tag.post_owner_id)))
					is_own = true;
			}
			boolean can_group_repost = is_own && account_id != wall.to_id;

			Helper.showShareDialog(WallMessageActivity.this, post_id, wall_owner_id, can_group_repost, is_own, repostCallback, null, ad);
		}
	};
	
	/**
	 * A repost also counts as a like here, so both user flags are set and both counts are taken
	 * from the returned post. Marker updates are posted to the UI thread.
	 */
	private RepostCallback repostCallback = new RepostCallback(){

		@Override
		public void success(WallMessage wall_repost) {
			if (wall == null)
				return;
			
			wall.like_count = wall_repost.like_count;
			wall.user_like = true;
			wall.user_reposted = true;
			wall.reposts_count = wall_repost.reposts_count;
			
			WallMessageActivity.this.runOnUiThread(new Runnable() {
		         public void run() {
		        	 updateLikedMarker();
		        	 updateRetweetsMarker();
		         }
			});		
		}
	};

	/**
	 * Unlike a personal repost, this leaves the user's like and repost flags unchanged and copies
	 * only the counts.
	 */
	private RepostCallback groupRepostCallback = new RepostCallback(){

		@Override
		public void success(WallMessage wall_repost) {
			if (wall == null)
				return;
			wall.reposts_count = wall_repost.reposts_count;
			wall.like_count = wall_repost.like_count;
			WallMessageActivity.this.runOnUiThread(new Runnable() {
		         public void run() {
		        	 updateRetweetsMarker();
		        	 updateLikedMarker();
		         }
			});		
		}
	};
	

	/**
	 * Flips the local like state and moves the count with it. Example: like_count 4 with user_like
	 * false becomes 5 with true.
	 */
	private void updateLikeCount() {
		if (wall == null)
			return;
		if (wall.user_like)
			wall.like_count--;
		else 
			wall.like_count++;
		wall.user_like = !wall.user_like;
	}

	/**
	 * The count is hidden at zero, and the marker is tinted with the theme like color when liked
	 * or with the fixed color 0xFFBBBBBB otherwise.
	 */
	private void updateLikedMarker() {
		if (wall != null && iv_liked_marker != null) {
			if (wall.like_count > 0) {
				tv_likes_count.setText(String.valueOf(wall.like_count));
				tv_likes_count.setVisibility(View.VISIBLE);
			} else {
				tv_likes_count.setVisibility(View.GONE);
			}
			
			iv_liked_marker.setColorFilter(wall.user_like ? ColorTheme.getColorTheme().getLikeColor() :
					0xFFBBBBBB);
		}
	}

	/**
	 * Same rules as updateLikedMarker, applied to reposts and user_reposted.
	 */
	private void updateRetweetsMarker() {
		if (wall != null && iv_retweeted_marker != null) {
			if (wall.reposts_count > 0) {
				tv_retweets_count.setText(String.valueOf(wall.reposts_count));
				tv_retweets_count.setVisibility(View.VISIBLE);
			} else {
				tv_retweets_count.setVisibility(View.GONE);
			}

			iv_retweeted_marker.setColorFilter(wall.user_reposted ? ColorTheme.getColorTheme().getLikeColor() :
					0xFFBBBBBB);
		}
	}	
	
	
	/**
	 * Opens the list of likers for the ids stored in tag; nothing opens before the first draw.
	 */
	private OnLongClickListener likes_OnLongClickListerer = new OnLongClickListener(){
		public boolean onLongClick(View view){
			if (tag != null){
				NewsFragment.showLikes(tag.post_id, tag.wall_owner_id, WallMessageActivity.this);
			}
			// Returning true consumes the long press, so the like click does not also run
			// when the touch ends.
			return true;
		}
	};
	
	/**
	 * Opens the comment editor directly, but only when commenting is allowed and the post has been
	 * drawn.
	 */
	private OnLongClickListener comments_OnLongClickListerer = new OnLongClickListener(){
		public boolean onLongClick(View view){
			if (wall != null && wall.comment_can_post && tag!=null)
				Helper.ShowCreateComment(tag.post_id, tag.wall_owner_id, WallMessageActivity.this);
			return true;
		}
	};
	
	/**
	 * Uses the same call as the "who reposted" menu item.
	 */
	private OnLongClickListener retweets_OnLongClickListerer = new OnLongClickListener(){
		public boolean onLongClick(View view){
			if (tag!= null){
				NewsFragment.showLikes(tag.post_id, tag.wall_owner_id, true, WallMessageActivity.this);
			}
			return true;
		}
	};
	
	
	
	
	/**
	 * The buttons and counter views are wired before any display call, because displayData writes
	 * into them. account_id is read before the loaders because they query by account. More than
	 * one load extra can be present; each later load overwrites wall and redraws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			setContentView(R.layout.activity_wall);
			
			setHeaderTitle(R.string.wall_post_title);
	        
			setupMenuButton();

			btn_likes = ((ImageButton)findViewById(R.id.btn_likes));
			btn_comments = ((ImageButton)findViewById(R.id.btn_comments));
			btn_retweets = ((ImageButton)findViewById(R.id.btn_retweets));
			
			btn_likes.setOnClickListener(likes_OnClickListerer);
			btn_likes.setOnLongClickListener(likes_OnLongClickListerer);
			btn_comments.setOnClickListener(comments_OnClickListerer);
			btn_comments.setOnLongClickListener(comments_OnLongClickListerer);
			btn_retweets.setOnClickListener(retweets_OnClickListerer);
			btn_retweets.setOnLongClickListener(retweets_OnLongClickListerer);
			
			tv_likes_count = (TextView)findViewById(R.id.timeline_like_count);
			tv_comments_count = (TextView)findViewById(R.id.timeline_comment_count);
			tv_retweets_count = (TextView)findViewById(R.id.timeline_retweet_count);
			iv_liked_marker = (ImageView) findViewById(R.id.timeline_like_state);
			iv_retweeted_marker = (ImageView) findViewById(R.id.timeline_retweet_state);
			
			
			// A non-numeric session id throws here and is caught by the outer handler, which skips
			// the rest of setup.
			account_id = Long.parseLong(KApplication.session.getMid());
			
			dont_refresh = getIntent().getBooleanExtra("dont_refresh", false);
			is_suggested = getIntent().getBooleanExtra("is_suggested", false);
			cache_post = getIntent().getBooleanExtra("cache_post", true);
			ad = getIntent().getBooleanExtra("ad", false);
			
			long attachment_id = getIntent().getLongExtra("attachment_id", 0);
			if (attachment_id != 0){
				source = 9;
				displayPostByAttachmentId(attachment_id);
			}
			
        	long post_id = getIntent().getLongExtra("post_id", 0);
    		long to_id = getIntent().getLongExtra("owner_id", 0);
    		if (post_id != 0 && to_id != 0){
    			// A positive owner means a user wall (source 1) and a negative owner means a group
    			// wall (source 2).
    			source = to_id > 0 ? 1 : 2;
    			displayPostById(post_id, to_id);
    		}
    		// This is computed even when no post_id extra was given, with to_id then 0.
    		can_remove = account_id == to_id || to_id < 0;

			long news_id = getIntent().getLongExtra("news_id", 0);
			if (news_id != 0){
				source = 3;
				displayPostByNewsId(news_id);
			}

			WallMessage wall_post = (WallMessage)getIntent().getSerializableExtra("post");
			if (wall_post != null){
				source = 3;
				displaySerializedPost(wall_post);
			}
			
			if (is_suggested)
			{
				setHeaderTitle(R.string.suggested_post);
				findViewById(2131296630).setVisibility(View.GONE);
				findViewById(R.id.btn_retweet).setVisibility(View.GONE);
			}

			_id = getIntent().getLongExtra("su.normedex.sovietkate._id", 0);
			// Only with dont_refresh, a positive _id, and a group wall or the account's own wall
			// is the comment permission fetched from the server.
			if (dont_refresh && _id > 0){
				if (to_id < 0 || to_id == account_id)
					getCommentCanPost();
			}
			
		} catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
    	return fillMenuItems(_menu);
    }

	/**
	 * Returns false, so no menu is shown, before the first draw or for suggested posts. Postponed
	 * posts skip the regular actions, but the edit, remove and report items still apply. Item ids
	 * here must match the cases in onOptionsItemSelected.
	 */
	protected boolean fillMenuItems(Menu _menu) {
		if (tag == null)
			return false;
    	
		if (is_suggested)
			return false;		
		if (!is_postponed){
			if (tag.copy_owner_id != null && tag.copy_owner_id != 0){
				_menu.add(Menu.NONE, 35, 909, R.string.open_original_post);
			}
	    
			if (wall.comment_can_post)
				_menu.add(Menu.NONE, 2, 1001, R.string.write_comment);
			_menu.add(Menu.NONE, 8, 1003, R.string.who_liked);
			_menu.add(Menu.NONE, 19, 1005, R.string.who_reposted);
			if (!textIsSelectable&&Build.VERSION.SDK_INT >= 11 )
				_menu.add(Menu.NONE, 5, 1006, R.string.copy_part_text);
			_menu.add(Menu.NONE, 6, 1007, R.string.copy_post_text);
			_menu.add(Menu.NONE, 7, 1009, R.string.copy_link);
		}
		// Editing needs a positive _id and permission for this author; the extra item closes or
		// opens comments according to the current flag.
		if (_id > 0 && WallFragment.canEdit(String.valueOf(tag.post_owner_id))){
			_menu.add(Menu.NONE, 11, 1010, R.string.edit_wall_post);
			if (wall.comment_can_post)
				_menu.add(Menu.NONE, 40, 1000, R.string.close_comments);
			else
				_menu.add(Menu.NONE, 41, 1000, R.string.open_comments);	
			}
		if (can_remove)
			_menu.add(Menu.NONE, 22, 1011, R.string.remove_wall_mess);
    	// The report item is hidden only when the account wrote the post.
    	if (account_id != tag.post_owner_id)
    		_menu.add(Menu.NONE, 23, 1013, R.string.report_friend);
    	return true;
	}


	/**
	 * Post and owner ids come from tag, so no action runs before the first draw. Ids that are not
	 * handled here, and any exception, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
			if (tag == null)
				return super.onOptionsItemSelected(item);
			
			String post_id_str = tag.post_id;
			String owner_id_str = tag.wall_owner_id;
			switch (item.getItemId()){		    
				case 2:
					Helper.ShowCreateComment(post_id_str, owner_id_str, WallMessageActivity.this);
					return true;
				case 11:
					// For reposts, the repost's own text is edited instead of the post text.
					String text = tag.text;
					if (tag.copy_owner_id != null && tag.copy_owner_id != 0){
						text = tag.copy_text;
					}
					WallFragment.editPost(post_id_str, owner_id_str, text, _id, tag.publish_date, false, false, tag.signer_id>0, !tag.comment_can_post, WallMessageActivity.this, null);
					return true;
				case 19:
					NewsFragment.showLikes(post_id_str, owner_id_str, true, WallMessageActivity.this);
					return true;
				case 8:
					NewsFragment.showLikes(post_id_str, owner_id_str, WallMessageActivity.this);
					return true;
				case 22:
					removePost(post_id_str, owner_id_str);
					return true;
				// The flag is set first so the reply, if a fetch is needed, opens the original
				// through the shared callback.
				case 35:
					show_original_post = true;
					showOriginalPost(post_id_str, owner_id_str);
					return true;
				case 6:
					Helper.copyText(tag.text, WallMessageActivity.this);
					return true;
				case 7:
					Helper.copyPostLink(owner_id_str, post_id_str, this);
					return true;
				case 5:
					enableCopyPartText();
					return true;
				case 40:
					closeOpenComments(false);
					return true;
				case 41:
					closeOpenComments(true);
					return true;
				// Ad posts get the ad report dialog keyed by ad_data; others are reported by post
				// id and author.
				case 23:
					if (!ad)
						new ReportHelper(this, tag.text, tag.copy_text).showReportPostDialog(Long.parseLong(tag.post_id), tag.post_owner_id);
					else
						new ReportHelper(this, tag.text, tag.copy_text).showReportAdDialog(wall.ad_data);
					return true;
			}
		}catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		}
    	return super.onOptionsItemSelected(item);
    }
	
    /**
     * The attachment helper is released and dropped before the activity is destroyed.
     */
    protected void onDestroy() {
    	if (attachmentsHelper != null)
    		attachmentsHelper.destroy();
    	attachmentsHelper = null;
        super.onDestroy();
    }
    

	/**
	 * A successful result with request code 11 carries the chosen group id and starts a repost to
	 * that group. A successful result with code 0 reloads the post from the server on a worker
	 * thread.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11 &&
				resultCode == RESULT_OK)
		{
			long group_id = data.getLongExtra("group_id", 0);
			new RepostHelper(this, groupRepostCallback).createRepostDialog(wall.id, wall.to_id, group_id, ad);
		}
		
		if (requestCode == 0 &&
				resultCode == RESULT_OK){
						
			showProgressBar(true);
			new Thread() {
	            public void run() {
	            	refresh(wall.id, wall.to_id);
				}
			}.start();	
		}
	}
 }
