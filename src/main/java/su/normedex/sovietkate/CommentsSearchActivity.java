/*
 * Searches the comments of one wall post, photo, note, video, group topic or market item by text,
 * and acts on the comments that match. The intent supplies the owner, the item and the comment
 * type. A search first shows matches from the local database, then a background download of the
 * first page replaces the list, and scrolling near the end appends further pages. Every change to
 * the raw comments list goes through requeryOnUiThread, which filters it by the lowercased query
 * and swaps the adapter rows on the UI thread. Tapping a row opens a menu whose entries depend on
 * authorship, ownership and group roles, leading to reply, like, edit, delete, report, link and
 * share actions.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.CommentList;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.data.PageCommentList;
import su.normedex.sovietkate.session.Callback;

public class CommentsSearchActivity extends BaseActivity {

	String reply_to_cid;

	String reply_to_user_name;
	EditText tb_search;
    private CommentListAdapter comment_list_adapter;
    private ListView lv_comment_list;

    /**
     * Parsed from the session when the activity object is built, so the session must already hold
     * a numeric member id. It is compared with comment authors to hide the report entry on one's
     * own comments.
     */
    private long account_id=Long.parseLong(KApplication.session.getMid());
    /**
     * Both ids come from intent extras and default to 0. For group topics the owner id is kept
     * positive and negated by getCorrectOwnerId.
     */
    private long content_owner_id;
    private long content_id;
    /**
     * Selects the comment source as dispatched in downloadComments: 1 wall, 0 photo, 3 note, 2
     * video, 4 group topic, 5 market item.
     */
    private int comment_type;
    /**
     * Paging state: -1 before any search, 1 while a request runs, 0 when the last page was full so
     * more may exist, 3 when a short page ended the list, 2 after an error. Only 0 lets scrolling
     * start another load.
     */
    private int state=-1;

    
    /**
     * Handles the first page of a search. It replaces rather than appends, so the cached comments
     * read by loadFromCache are dropped once the network page arrives.
     */
    private Callback callback_reload =new Callback(this){
    	@Override
		public void error(Throwable ex) 
    	{
    		super.error(ex);
    		showProgressBar(false);
    		state=2;
    	};
	    
	    @Override
	    public void ready(Object obj) 
	    {
	    	// The cast assumes every session call used with this callback delivers a CommentList.
	    	CommentList result= (CommentList)obj;
	    	
	    	// A page shorter than page_size means the server has no more. With page_size 100, a
	    	// page of 100 comments sets 0 and a page of 37 sets 3.
	    	state=result.comments.size()<page_size?3:0;
	    	comments.clear();
	    	comments.addAll(result.comments);
	    	requeryOnUiThread();
	    	showProgressBar(false);
	    };
	    
    };
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    }

    /**
     * Lowercased search text, set only by searchClick after a non-empty check; filter compares
     * each message against it.
     */
    String query;
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(2131427399);
        setHeaderTitle(2131624504);
        lv_comment_list = (ListView) findViewById(R.id.comment_list);
        lv_comment_list.setOnItemClickListener(onItemClickListener);
        lv_comment_list.setOnScrollListener(scrollListener);

        tb_search=(EditText)findViewById(R.id.search_query);
        tb_search.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		   {
		       @Override
		       public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		       {
		    	   // Treats every common editor action as a search and consumes it, including
		    	   // IME_NULL, which a hardware Enter key sends.
		    	   if (actionId == EditorInfo.IME_ACTION_SEARCH||
		    		actionId == EditorInfo.IME_ACTION_DONE||
		    		actionId == EditorInfo.IME_ACTION_GO||
		    		actionId == EditorInfo.IME_NULL||
		    		actionId == EditorInfo.IME_ACTION_NEXT||
		    		   actionId == EditorInfo.IME_ACTION_SEND) {
		    		   searchClick();
		           return true;
		       }
		       return false;
		   }
		});
        // Absent extras default to 0, and a comment type of 0 makes downloadComments fetch photo
        // comments.
        Intent i= getIntent();
		content_owner_id = i.getLongExtra("su.normedex.sovietkate.current_owner_id", 0);
		content_id = i.getLongExtra("su.normedex.sovietkate.current_photo_pid", 0);
		comment_type=getIntent().getIntExtra("su.normedex.sovietkate.comment_type", 0);
		findViewById(R.id.btn_search).setOnClickListener(search_OnClickListener);
        // Only attaches an empty adapter; nothing is loaded until the first search.
        displayData();
    }
	

	/**
	 * Number of comments requested per page, and the threshold that decides whether another page
	 * may exist.
	 */
	int page_size=100;
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener() 
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
			// True when the last visible row reaches the second-to-last item. For example, first
			// 90, 9 visible and total 100 gives 99 >= 99.
			boolean loadMore = 
					firstVisibleItem + visibleItemCount >= totalItemCount-1;
					if(loadMore && state==0)
					{
						Log.i("CommentsSearchActivity","Loading more");
						// Setting state to 1 before the thread starts stops repeated onScroll
						// calls from starting a second load.
						state=1;
						loadMore();
						showProgressBar(true);
					}
		}
	};

	/**
	 * Appends a further page. It returns early when the activity is finishing, so a late reply
	 * does not touch a closing screen.
	 */
	private su.normedex.sovietkate.session.Callback load_more_callback=new Callback(this)
	{
		   @Override
		    public void ready(Object obj) 
			{
			   if(isFinishing())return;
			   CommentList result= (CommentList)obj;
			   state=result.comments.size()<page_size?3:0;
			   comments.addAll(result.comments);
			   
			   
			   
			   requeryOnUiThread();
				showProgressBar(false);
			};
			@Override
			public void error(Throwable ex) 
			{
				super.error(ex);
				state=2;
				showProgressBar(false);
			}
	};

	private void loadMore() 
	{
			new Thread()
			{
				 @Override
				public void run() 
				 {
					 // No request is made when there is no session.
					 if (KApplication.session==null)
					 {return;}
					 // The offset is the count of raw downloaded comments, not of the filtered
					 // rows shown, so the next page follows directly after what is held.
					 downloadComments(comments.size(),load_more_callback);
				}
			}.start();
		
	}
	private AdapterView.OnItemClickListener onItemClickListener =new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// The adapter sets a CommentTag on each row view; displayContextMenu ignores a null
			// tag.
			CommentTag tag=(CommentTag) view.getTag();
			displayContextMenu(tag);
		}
	};
	
    ArrayList<Comment> comments=new ArrayList<Comment>();
    /**
     * Filtering and row building run on the calling thread, which is a worker thread when called
     * from callbacks. Only the adapter swap and the notify go to the UI thread. A fresh list is
     * assigned each time, so the adapter never sees a list that is still being built.
     */
    private void requeryOnUiThread() 
    {
    	ArrayList<Comment> filtered=filter(comments);
    	Helper.getMissingUsers(filtered);
    	final ArrayList<PageCommentList.CommentData> all=new ArrayList<PageCommentList.CommentData>();
    	for (Comment comment : filtered) 
    	{
    		CommentListAdapter.parseProfileLinks(comment);
    		all.add(new PageCommentList.CommentData(comment));
    	}
    	
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				comment_list_adapter.list=all;
				comment_list_adapter.notifyDataSetChanged();	
			}
		});
		
	}
	/**
	 * Flattens matches from top-level comments and their direct replies into one list, in order. A
	 * reply is included whenever its own text matches, even if its parent does not, and a matching
	 * parent does not bring its replies along. Replies of replies are not examined.
	 */
	private ArrayList<Comment> filter(ArrayList<Comment> comments) 
	{
		ArrayList <Comment>result=new ArrayList<Comment>();
		for (Comment comment : comments) 
		{
			if(comment.message.toLowerCase().contains(query))
			{
				result.add(comment);
			}
			if(comment.thread_comments.size()>0)
			{
				for (Comment threaded : comment.thread_comments) 
				{
					if(threaded.message.toLowerCase().contains(query))
					{
						result.add(threaded);
					}
				}
			}
		}
		return result;
	}
	private void displayData() {
        try {
        	comment_list_adapter =new CommentListAdapter(new ArrayList<PageCommentList.CommentData>(),this);
        	// A failure while building the adapter is reported and shown as a toast, and the list
        	// is left without an adapter.
        	lv_comment_list.setAdapter(comment_list_adapter);
		} catch (Exception ex) {
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
    }
	
	/**
	 * Only group topics negate the stored owner id, so 123 becomes -123; other types return it
	 * unchanged.
	 */
	private long getCorrectOwnerId()
	{
		return comment_type==4?-content_owner_id:content_owner_id;
	}
	private void showLikes(long comment_id)
	{
		Intent i=new Intent();
		i.setClass(this, LikesActivity.class);
		i.putExtra("su.normedex.sovietkate.item_id", comment_id);
		i.putExtra("su.normedex.sovietkate.owner_id", getCorrectOwnerId());
		// These item types match the ones chosen in setLike; wall (1) and note (3) comments fall
		// back to the plain comment type.
		String item_type=comment_type==4?"topic_comment":
			comment_type==0?"photo_comment":
				comment_type==2?"video_comment":
					comment_type==5?"market_comment":
						"comment";
		i.putExtra("su.normedex.sovietkate.item_type",item_type);
		startActivity(i);
	}
	
	private View.OnClickListener search_OnClickListener= new View.OnClickListener()
	{
	    @Override  public void onClick(View v) 
	    {
	    	searchClick();
	    }
	};
	private void searchClick() 
	{
		// Lowercasing here matches the lowercasing of each message in filter, which makes the
		// match case-insensitive.
		String query=tb_search.getText().toString().toLowerCase();
		if(TextUtils.isEmpty(query))
		{
			return;
		}
		this.query=query;
		// The order matters. The cache is read first and the cached matches are shown at once,
		// then the network reload starts. The reload callback later replaces the list.
		loadFromCache();
		requeryOnUiThread();
		reloadInThread();
		
	}
	private void loadFromCache() 
	{
		// Replaces the whole raw list with the stored comments for this item and account, so
		// results from a previous search are discarded.
		comments=KApplication.db.fetchCommentList(content_id, comment_type, content_owner_id, account_id);
	}
	private void reloadInThread()
	{
		new Thread(){
			@Override
			public void run() 
			{
				showProgressBar(true);
				state=1;
				// Offset 0 restarts paging from the first page.
				downloadComments(0, callback_reload);
			}	
		}.start();
	}
	
	/**
	 * Dispatches to the session call for the comment type; each call delivers its result to the
	 * given callback. For any other type nothing is requested, so the callback never runs.
	 */
	private void downloadComments(int offset,Callback callback)
	{
		if(comment_type==1)
		{
			KApplication.session.getWallComments(content_owner_id, content_id, offset, page_size, false, null, 0, callback, this);
		}
		else if(comment_type==0)
		{
			KApplication.session.getPhotoComments(content_id, content_owner_id, offset, page_size, null, callback, this);
		}
		else if(comment_type==3)
		{
			KApplication.session.getNoteComments(content_id, content_owner_id, offset, page_size, callback, this);
		}
		else if(comment_type==2)
		{
			KApplication.session.getVideoComments(content_id, content_owner_id, offset, page_size, null, callback, this);
		}
		else if(comment_type==4)
		{
			// The topic call takes the page size before the offset, unlike the other calls.
			KApplication.session.getGroupTopicComments(content_owner_id, content_id, 0, 0, page_size,offset, false,null, callback, this);
		}
		else if(comment_type==5)
		{
			KApplication.session.getMarketComments(content_owner_id, content_id, offset, page_size, null, callback, this);
		}
		
	}
	
	 /**
	  * Removal happens only on the positive button; the negative button and a touch outside just
	  * close the dialog.
	  */
	 void confirmRemoveComment(final Long comment_id, final long owner_id) 
		{
		    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) 
		        {
		            switch (which) 
		            {
		            case AlertDialog.BUTTON_POSITIVE:
		                //Yes button clicked
		                removeComment(comment_id,owner_id);
		                
		                break;
		            case AlertDialog.BUTTON_NEGATIVE:
		            	
		                break;
		            }
		        }
		    };

		    AlertDialog b = new AlertDialog.Builder(this)
		        .setMessage(2131624006)
		        .setPositiveButton(2131625371, dialogClickListener)
		        .setNegativeButton(2131624827, null).create();
		    b.setCanceledOnTouchOutside(true);
		    b.show();
		}
	/**
	 * Each entry pairs a title resource with an action code. The dialog maps the chosen position
	 * back through menus, so the order of the adds sets the display order while the switch
	 * dispatches on codes.
	 */
	private void displayContextMenu(final CommentTag commentTag) 
	{
		if(commentTag==null ){ return;}
		try
	    {
			final Long my_id= Long.parseLong(KApplication.session.getMid());
			
			// Deletion is offered for one's own comment, on one's own content, on any group-owned
			// content or topic, or on a comment posted by a group the user administers or edits.
			// Because of short-circuiting, the group lookup runs only for a negative author id.
			boolean can_remove=
					my_id.equals(commentTag.user_id)||
					(my_id.longValue()==content_owner_id)||
					content_owner_id<0||
					comment_type==4||
					commentTag.user_id<0&&KApplication.db.isAdminOrEditorInGroup(my_id, -commentTag.user_id);
			
			final ArrayList<String> urls=	Helper.extractUrl(commentTag.message, true);
			final ArrayList<MenuItemDetails> menus=new ArrayList<MenuItemDetails>();
			
			// Replying is offered on other people's comments for every type except notes (3).
			if(!my_id.equals(commentTag.user_id)&&(comment_type==1||comment_type==4||comment_type==0||comment_type==2||comment_type==5))
			{
				menus.add(new MenuItemDetails(2131624606, 4));
			}
			if(comment_type==1||comment_type==4||comment_type==0||comment_type==2||comment_type==5)
			{
				// Exactly one of the two entries is added: like when the comment is not liked,
				// unlike when it is.
				if(!commentTag.like)
				{
					menus.add(new MenuItemDetails(2131624214, 5));
				}
				else
				{
					menus.add(new MenuItemDetails(2131624213, 6));
				}
			}
			menus.add(new MenuItemDetails(2131625366, 7));
			
			menus.add(new MenuItemDetails(2131624505, 17));
			// Shown only when this comment answers another comment.
			if(commentTag.comment.reply_to_cid>0)
			{
				menus.add(new MenuItemDetails(2131625005, 15));
			}
			if(urls.size()>0)							
			{
				menus.add(new MenuItemDetails(2131624730, 2));
			}
			menus.add(new MenuItemDetails(2131624104, 3));
			menus.add(new MenuItemDetails(2131624404, 16));
			
			// Editing requires authorship, or admin or editor rights in the group for a topic
			// comment, for a comment posted as the group on group-owned content, or for the group
			// that posted the comment.
			if(my_id.equals(commentTag.user_id)||
					(comment_type==4&&KApplication.db.isAdminOrEditorInGroup(my_id,-getCorrectOwnerId()))||
					(content_owner_id<0&&content_owner_id==commentTag.user_id&&KApplication.db.isAdminOrEditorInGroup(my_id,-getCorrectOwnerId()))||
					(commentTag.user_id<0&&KApplication.db.isAdminOrEditorInGroup(my_id, -commentTag.user_id)))
			{
				menus.add(new MenuItemDetails(2131624424, 8));
			}
			// Blocking the author needs moderator rights in the owning group and is never offered
			// for one's own comment.
			if((comment_type==4||(content_owner_id<0))&&
					(!my_id.equals(commentTag.user_id))&&
					KApplication.db.isModerInGroup(my_id, -getCorrectOwnerId()))
			{
				menus.add(new MenuItemDetails(2131624691, 9));
			}
			if(can_remove)
			{
				menus.add(new MenuItemDetails(2131624110, 1));
			}
			// Reporting covers wall, photo, video and market comments that the current account did
			// not write.
			if((comment_type==1||comment_type==0||comment_type==2||comment_type==5)&&(account_id!=commentTag.user_id))
			{
				menus.add(new MenuItemDetails(2131624400, 13));
			}
			if(menus.size()==0){ return;}
		    AlertDialog b = new AlertDialog.Builder(this)
		        .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int which) 
		            {
		            	int code = menus.get(which).code;
		            switch (code) 
		            {
					case 1:
						confirmRemoveComment(commentTag.comment_id,commentTag.user_id);
						break;
					case 2:
		            	Helper.displayLinksMenu(urls,CommentsSearchActivity.this);
						break;
					case 3:
		            	Helper.copyText(commentTag.message, CommentsSearchActivity.this);
						break;
					case 4:
		            	reply(commentTag);
						break;
					case 5:
		            	setLike(commentTag.comment_id,commentTag.comment, true);
						break;
					case 6:
		            	setLike(commentTag.comment_id,commentTag.comment, false);
						break;
					case 7:
		            	showLikes(commentTag.comment_id);
						break;
					case 8:
		            	editComment(commentTag.comment_id,commentTag.comment);
						break;
					case 9:
						Helper.showGroupBlockActivity(content_owner_id,commentTag.user_id,CommentsSearchActivity.this);
						break;
					case 13:
						 if(comment_type==0)
						 {
							 new ReportHelper(CommentsSearchActivity.this).showReportPhotoCommentDialog(commentTag.comment_id, content_owner_id);
						 }
						 else if(comment_type==2)
						 {
							 new ReportHelper(CommentsSearchActivity.this).showReportVideoCommentDialog(commentTag.comment_id, content_owner_id);
						 }
						 else if(comment_type==5)
						 {
							 new ReportHelper(CommentsSearchActivity.this).showReportMarketCommentDialog(commentTag.comment_id, content_owner_id);
						 }
						 else
						 {
							 new ReportHelper(CommentsSearchActivity.this).showReportPostCommentDialog(commentTag.comment_id, content_owner_id);
						 }
						break;
					case 15:
						replyToWho(commentTag.comment.reply_to_cid);
						break;
					case 16:
						copyLink(commentTag.comment.cid);
						break;
					case 17:
						sendToFriend(commentTag.comment.cid);
						break;
					}
		            }
		        }).create();
		    b.setCanceledOnTouchOutside(true);
		    b.show();
		    
	    }catch (Throwable t) 
	    {
	    	Helper.reportError(t);
			t.printStackTrace();
		}
		
	}
	
	private void sendToFriend(long commentId) 
	{
		// Opens the members picker in new-message mode with the comment link as the text to share.
		String link=getLink(commentId);
		Intent intent = new Intent();
		intent.setClass(this, MembersActivity.class);
	    intent.putExtra("su.normedex.sovietkate.only_members", false);
	    intent.putExtra("su.normedex.sovietkate.new_message", true);
	    intent.putExtra("shared_text", link);
	    startActivity(intent);
		
	}
	private void copyLink(long commentId) 
	{
		String link=getLink(commentId);
		Helper.copyText(link, this);
		
	}
	
	/**
	 * Builds a web link from the type, the corrected owner id, an underscore and the item id,
	 * followed by a query that names the comment. For example, photo 7 of owner 5 with comment 9
	 * gives photo5_7?reply=9, and the same ids in a topic of group 5 give topic-5_7?post=9. Notes
	 * get an empty type.
	 */
	private String getLink(long cid)
	{
		String type="";
		if(comment_type==4)//topic
		{
			type="topic";
		}
		else if(comment_type==0)
		{
			type="photo";
		}
		else if(comment_type==2)
		{
			type="video";
		}
		else if(comment_type==5)
		{
			type="product";
		}
		else if(comment_type==1)
		{
			type="wall";
		}
		String param=comment_type==4?"post":"reply";
		String url="http://vk.com/"+type+String.valueOf(getCorrectOwnerId())+"_"+String.valueOf(content_id)+"?"+param+"="+String.valueOf(cid);
		return url;
	}
	/**
	 * Opens the replies screen for the comment this one answers, passing the item and type so the
	 * screen can find it.
	 */
	private void replyToWho(long cid) 
	{
		Intent intent = new Intent();
		intent.setClass(this, CommentRepliesActivity.class);
		intent.putExtra("comment_id", cid);
		intent.putExtra("content_id", content_id);
		intent.putExtra("content_owner_id", content_owner_id);
		intent.putExtra("content_type", comment_type);
		startActivity(intent);
	}
	/**
	 * The display name comes from the tag if it has one. Otherwise it comes from the cached user
	 * for a positive author id, or from the cached group for the negated author id. Any failure is
	 * reported instead of opening the editor.
	 */
	private void reply(final CommentTag commentTag) 
	{
		try {
			reply_to_cid=String.valueOf(commentTag.comment_id);
			if(commentTag.user_name!=null&&commentTag.user_name.length()>0)
			{
				 reply_to_user_name=commentTag.user_name;
			}
			else if(commentTag.comment!=null)
			{
				long uid=commentTag.comment.from_id;
				if(uid>0)
				{
					User user=KApplication.db.fetchUser(uid);
					if(user!=null) reply_to_user_name= user.first_name;
				}
				else
				{
					Group group=KApplication.db.fetchGroup(uid*-1);
					if(group!=null)
					{
						reply_to_user_name=group.name;
					}
				}
			}
			 showNewCommentActivity(reply_to_cid, reply_to_user_name);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		
	}
	private void showNewCommentActivity(String reply_to_cid,String reply_to_user_name) 
	{
		Intent i=new Intent();
		i.setClass(this, NewCommentActivity.class);
		// Ids are passed as strings, and the owner id is the corrected one, which is negative for
		// topics.
		i.putExtra("su.normedex.sovietkate.pid", String.valueOf(content_id));
		i.putExtra("su.normedex.sovietkate.owner_id",String.valueOf(getCorrectOwnerId()));
		i.putExtra("su.normedex.sovietkate.comment_type",comment_type);
		i.putExtra("su.normedex.sovietkate.reply_to_cid",reply_to_cid);
		i.putExtra("su.normedex.sovietkate.reply_to_user_name",reply_to_user_name);
		startActivityForResult(i,0);	}
	
	/**
	 * The request runs on a worker thread. The callback updates the database and the comment
	 * object, then refilters so the row shows the new state.
	 */
	void setLike(final Long comment_id,final Comment comment, final boolean like)
	{
		final Callback callback_like=new Callback(this)
		{
			@Override
			public void ready(final Object obj) 
			{
					// The result is stored in the database as the server's like count, while the
					// in-memory count is stepped by one: liking a comment with 4 likes shows 5.
					final Long likes=(Long)obj;
					KApplication.db.updateCommentLikes(comment_id,content_id,content_owner_id,comment_type,likes,like,account_id);
					comment.user_like=like;
					if(like)
					{
						comment.like_count++;
					}
					else
					{
						comment.like_count--;
					}
					requeryOnUiThread();
			};
			@Override
			public void error(Throwable ex) 
			{
				super.error(ex);
				if(ex instanceof KException)
				{
					int error_code=((KException) ex).error_code;
					// For error codes 230 and 231 the local like flag is still set as requested,
					// and the database is updated with a null count; the in-memory count is left
					// as it was.
					if(error_code==230||error_code==231)
					{
						KApplication.db.updateCommentLikes(comment_id,content_id,content_owner_id,comment_type,null,like,account_id);
						comment.user_like=like;
						requeryOnUiThread();
					}
				}
			}		
		};
		
		new Thread(){
			@Override
			public void run() 
			{
				Long owner_id=getCorrectOwnerId();
				String item_type="comment";
				// Types without a case here, wall and note, keep the plain comment item type.
				switch (comment_type) 
				{
				case 0:
				{
					item_type="photo_comment";
				}break;
				case 4:
				{
					item_type="topic_comment";
				}break;
				case 5:
				{
					item_type="market_comment";
				}break;
				case 2:
				{
					item_type="video_comment";
				}break;
				}
			if(like)
			{
				KApplication.session.addLike(owner_id,comment_id, item_type, null, callback_like, CommentsSearchActivity.this);
			}
			else
			{
				// deleteLike takes the item type before the item id, the reverse of addLike.
				KApplication.session.deleteLike(owner_id,item_type, comment_id, callback_like, CommentsSearchActivity.this);
			}

			}
		}.start();
	}

    /**
     * Opens the editor in edit mode with the comment object, started with request code 2, while
     * replies use 0.
     */
    private void editComment(long comment_id,Comment comment)
    {	
    	Intent i=new Intent();
		i.setClass(this,NewCommentActivity.class);
		i.putExtra("su.normedex.sovietkate.edit", true);
		i.putExtra("su.normedex.sovietkate.cid", comment_id);
		i.putExtra("su.normedex.sovietkate.pid", String.valueOf(content_id));
		i.putExtra("su.normedex.sovietkate.owner_id", String.valueOf(getCorrectOwnerId()));
		i.putExtra("su.normedex.sovietkate.comment_type",comment_type);
		i.putExtra("su.normedex.sovietkate.comment",comment);
		startActivityForResult(i, 2);
    	
    }
    
	@Override
	protected void onDestroy() 
	{
		// The adapter is null when its construction in displayData threw.
		if(comment_list_adapter!=null)
		{
			comment_list_adapter.Destroy();
		}
		super.onDestroy();
	}

	    /**
	     * Removes comments whose cid matches, searching depth first. A match is removed together
	     * with its replies; otherwise its replies are searched. The list's iterator must support
	     * remove.
	     */
	    private void removeFromList(Iterable<Comment> list, long cid)
	    {
	    	for (Iterator<Comment> it=list.iterator(); it.hasNext();)
	    	{
	    		Comment c=it.next();
	    		if(c.cid==cid) it.remove();
	    		else removeFromList(c.thread_comments, cid);
	    	}
	    }

	    protected void removeComment(final Long comment_id,final long owner_id) 
	    {
	    	showProgressBar(true);
			final Callback callback_delete=new Callback(this)
			{
				@Override
				public void error(Throwable ex) 
				{
					super.error(ex);
					
					showProgressBar(false);
				}
				
			    @Override
			    public void ready(Object obj) 
			    {
			    	showProgressBar(false);
			    	// Only a true result removes the comment from the database and from the raw
			    	// list before refiltering; a false result leaves everything as it is.
			    	boolean result=(Boolean)obj;
					if(result)
					{
						KApplication.db.deleteComment(content_id, comment_type, content_owner_id, comment_id);
						removeFromList(comments, comment_id);
						requeryOnUiThread();
					}
			    };
				
			};
	    	new Thread(){
				@Override
				public void run() 
				{
					// The dispatch follows the same type codes as downloadComments; only photo and
					// topic deletions also pass the item id.
					if(comment_type==1)
					{
						KApplication.session.deleteWallComment(content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
					}
					else if(comment_type==0)
					{
						KApplication.session.deletePhotoComment(content_id, content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
					}
					else if(comment_type==3)
					{
						KApplication.session.deleteNoteComment(content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
					}
					else if(comment_type==2)
					{
						//video
						KApplication.session.deleteVideoComment(content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
					}
					else if(comment_type==4)
					{
						KApplication.session.deleteGroupTopicComment(content_owner_id, content_id, comment_id, callback_delete, CommentsSearchActivity.this);
					}
					if(comment_type==5)
					{
						KApplication.session.deleteMarketComment(content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
					}
					
				}
			}.start();
	    }

}
