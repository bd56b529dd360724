/*
 * Binds wall post rows from a database cursor into list item views, using NewsCursorAdapter's
 * static helpers for layout and display. newView inflates an old-style or new-style row. bindView
 * reads one cursor row, fills the NewsItemTag and ViewHolder kept on the view, and wires the like,
 * comment and repost listeners, which read their ids back from view tags. Attachments are fetched
 * per _id and cached until notifyDataSetChanged or clearAttachmentsCache empties the cache. A
 * successful repost requeries the cursor on the UI thread.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.utils.GroupCache;
import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.SpamHelper;
import com.elvaza.utils.UserCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.WallMessage;

public class WallMessageListAdapter extends CursorAdapter {

    /**
     * Keyed by the row's _id column and filled lazily in bindView, so binding a row again skips
     * the database. Every notifyDataSetChanged clears it, which forces a fresh fetch.
     */
    HashMap<Long, ArrayList<Attachment>> attachments_cache = new HashMap<Long, ArrayList<Attachment>>();

    GroupCache groupCache = new GroupCache();
    UserCache userCache = new UserCache();

    /**
     * Read once when the adapter is built, and also passed to AttachmentsHelper and createView. A
     * changed setting therefore takes effect only with a new adapter.
     */
    boolean big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
    boolean collapse_news = true;
    /**
     * Posts the user has expanded, passed to cropLongText together with the post date. The set
     * lives as long as the adapter, so an expanded post stays expanded when its row is rebound.
     */
    HashSet<Long> open_news = new HashSet<Long>();
    boolean old_style_news = false;
    boolean card_style_news = false;
    private View.OnClickListener itemMenuClickListener = null;
    /**
     * The signed-in account id. The repost listener compares it with the poster's id to choose the
     * share options.
     */
    long account_id;

    View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewsCursorAdapter.profileClick(v, activity);
        }
    };    
    private BaseActivity activity;
    AttachmentsHelper attachmentsHelper;
    /**
     * Held weakly so the adapter does not keep the fragment alive. fragment.get() returns null
     * once the fragment has been collected.
     */
    WeakReference<Fragment> fragment;    
        
    private View.OnClickListener likesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {           
            // bindView set the tags on this view. i_like is inverted, so a tap flips the current
            // like state.
            NewsFragment.setLike((String)v.getTag(R.id.post_id), (String)v.getTag(R.id.wall_owner_id), !(Boolean)v.getTag(R.id.i_like), activity, getCursor(), account_id, false);
        }
    };
    
    private View.OnClickListener commentsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String post_id=(String)v.getTag(R.id.post_id);
            String wall_owner_id=(String)v.getTag(R.id.wall_owner_id);
            // bindView stored the ids as strings, so they are parsed back here.
            Helper.ShowComments(1, Long.valueOf(Long.parseLong(post_id)), Long.parseLong(wall_owner_id), activity);
        }
    };

    private View.OnClickListener repostsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	String post_id=(String)v.getTag(R.id.post_id);
            String wall_owner_id=(String)v.getTag(R.id.wall_owner_id);
            String sharing_from_id = (String)v.getTag(R.id.sharing_from_id); 
            // Example: account 10 shares a post by group -5 from wall -5. Here is_own_post is
            // false and from_wall_owner is true, so can_commercial is true. If account 10 shares
            // its own post from its own wall, can_commercial is false.
            boolean is_own_post = String.valueOf(account_id).equals (sharing_from_id);
            boolean from_wall_owner = sharing_from_id.equals(wall_owner_id);
            boolean can_commercial = from_wall_owner && !is_own_post;
            Helper.showShareDialog(activity,post_id,wall_owner_id, can_commercial, from_wall_owner, repostCallback, fragment.get(), false);
        }
    };
    
    private RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback(){
		@Override
		public void success(WallMessage post){
			//Запрашиваем обновление стены
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {					
                    // The runnable is posted to the UI thread because the cursor backs the visible
                    // list. Requerying reloads the rows so the new repost shows.
                    if (getCursor() != null) getCursor().requery();
				}
			});
		}
	};
	    
    public WallMessageListAdapter(BaseActivity act, Cursor cursor, Fragment fragment,
                             View.OnClickListener itemMenuClickListener, int attachmentsLineLimit) {
        super(act, cursor);
        activity = act;
        this.itemMenuClickListener = itemMenuClickListener;
        this.fragment = new WeakReference<Fragment>(fragment);
        // Needs an active session. A null session or a non-numeric id fails here.
        account_id = Long.parseLong(KApplication.session.getMid());

        // Example: with card style on and old style off, pad2 is 20 and pad3 is 0. With old style
        // on, pad2 becomes 0 and pad3 becomes 12, whatever the card setting is. pad is non-zero
        // only in the tablet UI.
        int pad = KApplication.isTabletUi ? KApplication.LEFT_PANE_PROFILE_MIN_WIDTH : 0;
        int pad2 = NewsCursorAdapter.getCardStyleFlag(act) ? 20 : 0;
        pad2 = NewsCursorAdapter.getOldStyleFlag(activity) ? 0 : pad2;
        int pad3 = NewsCursorAdapter.getOldStyleFlag(activity) ? 12 : 0;
        attachmentsHelper = new AttachmentsHelper(activity,big_photos, pad, NewsCursorAdapter.getOldStyleFlag(activity), pad2, pad3, attachmentsLineLimit);
        // Long posts are collapsed unless the user has turned this setting off.
        collapse_news = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_collapse_news", true);
        old_style_news = NewsCursorAdapter.getOldStyleFlag(activity);
        card_style_news = NewsCursorAdapter.getCardStyleFlag(activity);
    }

    
    @Override
    public void bindView (View view, Context context, Cursor cursor){
        try{
            NewsItemTag tag = (NewsItemTag)view.getTag();
            // Views without a NewsItemTag or a ViewHolder are left as they are.
            if (tag == null) return;
            ViewHolder holder = tag.view_holder;
            if (holder == null) return;

            // Views are recycled, so fields shown for an earlier row are hidden before this row
            // fills them in.
            NewsCursorAdapter.hideFields(holder);
            
            String post_id=Long.toString(cursor.getLong(cursor.getColumnIndex("post_id")));
            String owner_id=Long.toString(cursor.getLong(cursor.getColumnIndex("to_id")));
            String text=cursor.getString(cursor.getColumnIndex("text"));
            Long from_id = cursor.getLong(cursor.getColumnIndex("from_id"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            String copy_text=cursor.getString(cursor.getColumnIndex("copy_text"));

            boolean is_spam=false;
            // Both the post text and the reposted text are checked, so spam in either one marks
            // the post.
            if (SpamHelper.isHideSpamEnabled()){
                is_spam = SpamHelper.isSpam(text) || SpamHelper.isSpam(copy_text);
            }

            tag.date = date;
            tag.post_id=post_id;
            tag.wall_owner_id=owner_id;
            // A value of 1 in the like column means the account has liked this post.
            tag.i_like = cursor.getLong(cursor.getColumnIndex("like"))==1;
            tag.text=text;
            tag.post_owner_id = from_id;
            int column_index = cursor.getColumnIndex("is_pinned");
            // The pinned column is optional and is read only when the cursor has it.
            if (column_index!=-1) tag.is_pinned = cursor.getInt(column_index)==1;
            
            String name="";
            String photo_medium="";
            // A positive from_id is a user, whose name is built from first and last names.
            // Example: first "Ann" with no last name gives "Ann", and no first name with last
            // "Lee" gives " Lee". Other ids take the group's name and photo columns.
            if (from_id>0) {
                String first_name=cursor.getString(cursor.getColumnIndex("first_name"));
                String last_name=cursor.getString(cursor.getColumnIndex("last_name"));
                if (first_name!=null) name += first_name;
                if (last_name!=null) name+=" "+last_name;
                photo_medium=cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
            }
            else{
                name=cursor.getString(cursor.getColumnIndex("name"));
                photo_medium=cursor.getString(cursor.getColumnIndex("photo_medium"));
            }

            NewsCursorAdapter.displayProfile(holder, name, from_id, user_photo_OnClickListener, photo_medium);
            
            View more_text = view.findViewById(R.id.more_text);
            more_text.setVisibility(View.GONE);
            TextView tv_news_text = (TextView) view
                    .findViewById(R.id.tv_posts_news_text);
            // Null or empty text hides the text view altogether.
            if (text != null && !text.equals("")) {
                tv_news_text.setVisibility(View.VISIBLE);
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                NewsCursorAdapter.spannableLink(ssb, activity, false);
                // When collapsing is on, cropLongText may shorten the text and show more_text.
                // Posts in open_news are left at full length.
                if (collapse_news)
                    NewsCursorAdapter.cropLongText(ssb, more_text, open_news, date,
                            this, tag);
                tv_news_text
                        .setText(SmileHelper.getSmiledText(activity, ssb));
            } else
                tv_news_text.setVisibility(View.GONE);

            Long copy_owner_id = cursor.getLong(cursor.getColumnIndex("copy_owner_id"));
            NewsCursorAdapter.displayRetweet(holder, copy_owner_id, groupCache, userCache, tag, copy_text, false, null);
            tag.copy_owner_id = copy_owner_id;
            tag.copy_text = copy_text;
            String ago = Helper.getAgo(activity, date);
            // The pinned label is appended after the relative time.
            if (tag.is_pinned) ago+=" "+context.getString(R.string.pinned);
            holder.tv_posts_news_ago.setText(ago);
            // The value stays -1 when the cursor has no post_type column. Missing, 0 and 1 show
            // the counters. 2 (scheduled) and 3 (suggested) hide them.
            int post_type = -1;
            int post_type_index = cursor.getColumnIndex("post_type");
            if (post_type_index!=-1) post_type = cursor.getInt(post_type_index);
            if (post_type<2) {
                long comments_count = cursor.getLong(cursor.getColumnIndex("comments_count"));
                NewsCursorAdapter.displayCommentsCount (holder, comments_count, false);
                long like_count = cursor.getLong(cursor.getColumnIndex("likes_count"));
                NewsCursorAdapter.displayLikeCount(like_count, tag.i_like, holder.likes_view, holder.tv_posts_news_like_count, holder.likes_heart, false);
                long reposts_count = cursor.getLong(cursor.getColumnIndex("reposts_count"));
                int reposted_index = cursor.getColumnIndex("reposted");
                // A null reposted value counts as not reposted.
                boolean reposted = !cursor.isNull(reposted_index) && cursor.getLong(reposted_index)==1;
                NewsCursorAdapter.displayRepostsCount(holder, reposts_count, false, reposted);
            } else {
                NewsCursorAdapter.hideCountViews(holder);
            }
                        
            long _id = cursor.getLong(cursor.getColumnIndex("_id"));
    		tag._id = _id;
    		// The first bind of an _id loads its attachments from the database, and later binds
    		// reuse the cached list.
    		ArrayList<Attachment> cache_attachments = attachments_cache.get(_id);
    		if (cache_attachments == null) {   
    			Long user_id = Long.parseLong(KApplication.session.getMid());
    			cache_attachments = KApplication.db.fetchAttachments(0, _id, user_id, false);  
    			attachments_cache.put(_id, cache_attachments);    			
    		}
    		// The cached list itself is emptied, so the entry stays empty until the cache is
    		// cleared.
    		if (is_spam) cache_attachments.clear();
    		ViewGroup attachments_cont = (ViewGroup) view.findViewById(R.id.attachments_container);
    		ViewGroup attachments_stub_cont = (ViewGroup)view.findViewById(R.id.attachments_stub_container);
    		attachmentsHelper.displayAttachments (null, tag, holder, post_id, owner_id, 
    				cache_attachments, activity, holder.photo_container, holder.links_container,
    				attachments_cont, attachments_stub_cont, null, Long.valueOf(Long.parseLong(owner_id)),
    				null, null, null);            

            long signer_id = cursor.getLong(cursor.getColumnIndex("signer_id"));
            TextView original_name = (TextView)view.findViewById(R.id.post_original_name);
            NewsCursorAdapter.displaySigner(signer_id, original_name, userCache, null, null, null);
            tag.signer_id = signer_id;
            
            NewsCursorAdapter.displayOnlineState(view,cursor);
            
            // Type 2 keeps the date as the publish date. Type 3 marks the post as suggested. Any
            // other value clears both, so a recycled tag keeps no stale state.
            if (post_type != -1){
        		if (post_type==2) {
        			if (holder.tv_post_type != null){
        				holder.tv_post_type.setVisibility(View.VISIBLE);
                		holder.tv_post_type.setText(R.string.scheduled_post);
        			}
            		tag.publish_date = date;
            		tag.is_suggested = false;
            		
        		} else if (post_type==3){
        			if (holder.tv_post_type != null){
        				holder.tv_post_type.setVisibility(View.VISIBLE);
        				holder.tv_post_type.setText(R.string.suggested);
        			}
        			tag.publish_date = null;
            		tag.is_suggested = true;
            		
        		} else {
        			if (holder.tv_post_type != null) holder.tv_post_type.setVisibility(View.GONE);
            		tag.publish_date = null;
            		tag.is_suggested = false;
        		}
        	} else {
        		if (holder.tv_post_type != null) holder.tv_post_type.setVisibility(View.GONE);
        		tag.publish_date = null;
        		tag.is_suggested = false;
        	}

            // Click handlers are attached only when the counters are visible. Their tags carry the
            // ids the listeners read.
            if (post_type<2) {
                holder.likes_view.setTag(R.id.post_id, tag.post_id);
                holder.likes_view.setTag(R.id.wall_owner_id, String.valueOf(tag.wall_owner_id));
                holder.likes_view.setTag(R.id.i_like, Boolean.valueOf(tag.i_like));
                holder.likes_view.setOnClickListener(likesClickListener);
                holder.comments_view.setTag(R.id.post_id, tag.post_id);
                holder.comments_view.setTag(R.id.wall_owner_id, String.valueOf(tag.wall_owner_id));
                holder.comments_view.setOnClickListener(commentsClickListener);
                holder.reposts_view.setTag(R.id.post_id, tag.post_id);
                holder.reposts_view.setTag(R.id.wall_owner_id, tag.wall_owner_id);
                // The poster's id is stored as a string, because repostsClickListener compares it
                // with strings.
                holder.reposts_view.setTag(R.id.sharing_from_id, String.valueOf(tag.post_owner_id));
                holder.reposts_view.setOnClickListener(repostsClickListener);
            }

			if (itemMenuClickListener != null) {
	            ImageView menu_button = (ImageView) view.findViewById(R.id.menu_button);
	            if (menu_button != null){
	            	menu_button.setVisibility(View.VISIBLE);
	            	menu_button.setOnClickListener(itemMenuClickListener);
	            	// The whole tag goes on the menu button, so the shared menu listener can tell
	            	// which post was tapped.
	            	menu_button.setTag(tag);
	            }
	        }
			NewsCursorAdapter.displayViews(cursor, holder);
			NewsCursorAdapter.displaySpam(view, holder, is_spam, old_style_news, original_name);
        }
    	catch (Throwable ex) {
            //catch для любой ошибки, не только исключений, скажем OutOfMemory
            Helper.reportError(ex);
            // Any failure, including errors like OutOfMemoryError, is reported and logged. The row
            // then stays partly bound instead of crashing the list.
            ex.printStackTrace();
    	}
    }
    
    public void clearAttachmentsCache(){
    	attachments_cache.clear();
    }
    
    public void destroy(){
    	// attachmentsHelper is null after this call, so the adapter should not bind rows again.
    	attachmentsHelper.destroy();
    	attachmentsHelper = null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	try{
		    return super.getView(position, convertView, parent);
    	} catch (Throwable ex) {
            //catch для любой ошибки, не только исключений, скажем OutOfMemory
            Helper.reportError(ex);
            // The failure is reported first and then rethrown wrapped, so the list still fails
            // visibly.
            throw new RuntimeException(ex);
    	}
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {        
        // The layout is chosen by the old-style setting that was read in the constructor.
        int layout = old_style_news ? R.layout.posts_news_item_old_style : R.layout.posts_news_item_new_style;
        View view = NewsCursorAdapter.createView(context, parent, big_photos, layout);
        // The card background applies only to the new-style layout.
        if (!old_style_news && card_style_news){
        	View card = view.findViewById(R.id.card_layout);
        	if (card != null) card.setBackgroundResource(NewsCursorAdapter.getCardBgByTheme());
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged(){
    	// The cache is cleared before super notifies the list, so the rebinds it triggers fetch
    	// fresh attachments.
    	clearAttachmentsCache ();
    	super.notifyDataSetChanged();
    }    
    
}
