/*
 * Searches the posts of one wall for a typed query and shows the results in a list, loading
 * further pages as the user scrolls. A search runs on a background thread, and its callback
 * replaces the shared wall_messages list. Scrolling near the end starts loadMore, whose callback
 * appends to that list instead. Both callbacks go through fillItems, which sets the paging state
 * and asks requeryOnUiThread to redraw the adapter. Tapping or long-pressing a row opens an action
 * dialog; those actions call the session and then redraw from the same list.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.utils.RepostHelper;

import java.util.ArrayList;

import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.session.Callback;

public class SearchWallActivity extends BaseActivity 
{
	private SearchWallAdapter adapter;
	private ListView lv_search_list;
	private EditText tb_search;
	private ImageButton btn_search;
	/**
	 * Paging state: -1 before any search, 1 while a request is pending, 0 when another page may
	 * exist, 2 after a failed request, 3 once a short or null page ends paging; the scroll
	 * listener only loads more in state 0.
	 */
	private int state = -1;
	/**
	 * True when the wall shown is the signed-in account's own; the share action then refuses
	 * editing.
	 */
	private boolean is_me = false;
	/**
	 * Page size for every request; fillItems also compares each returned page against half of it.
	 */
	private int count = 20;
	/**
	 * Recomputed from the current list size just before each load-more request.
	 */
	private int offset = 0;
	private long owner_id;
	private long account_id;
	private String domain;
	/**
	 * Starts from the intent extra and is changed after a successful pin or unpin; it decides
	 * whether the menu offers pin (25) or unpin (26).
	 */
	private long pinned_post_id;
	private String query;
	/**
	 * Toggled from the options menu and passed to searchWall as 1, or as null when off.
	 */
	private boolean owners_only = false;
	/**
	 * The list the adapter displays: a new search replaces it, load-more appends to it and like
	 * updates change its items in place.
	 */
	private ArrayList<WallMessage> wall_messages = new ArrayList<WallMessage>();
	/**
	 * Both style flags are read once in onCreate and decide divider and border styling.
	 */
	private boolean card_style_news = false;
	private boolean old_style_news = false;
	
	/**
	 * Short two-action dialog for rows tagged "reply": code 5 opens the post the reply belongs to,
	 * code 6 copies the tag text.
	 */
	private void CreateContextMenuForComment(final NewsItemTag tag)
	{
		try
		{
			final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
			menus.add(new MenuItemDetails(2131624878, 5));
			menus.add(new MenuItemDetails(2131624104, 6));
			
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setItems(MenuItemDetails.toArray(menus), 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which_item) {
							try
							{
								// The tapped position is mapped back through menus to an action
								// code, so entries can be added conditionally without the switch
								// depending on their order.
								int code = menus.get(which_item).code;
								switch (code)
								{
								case 5:
									String post_id = tag.post_id;
									String wall_owner_id = tag.wall_owner_id;
									
									Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), false, false, SearchWallActivity.this);
									break;
								case 6:
									Helper.copyText(tag.text, SearchWallActivity.this);
									break;
								}
							}
							catch (Throwable ex)
							{
								ex.printStackTrace();
								Helper.reportError(ex);
							}
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		}
		catch (Throwable ex)
		{
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	//поиск
	private void doSearch() 
	{
		// Set before the thread starts so the scroll listener cannot begin a load-more while the
		// first page is pending.
		state = 1;
		
		Thread thread = new Thread()
		{
			public void run()
			{
				showProgressBar(true);
				// Offset is always 0 here and the result goes to search_callback, which replaces
				// the list rather than appending.
				KApplication.session.searchWall(owner_id, domain, query, owners_only ? 1 : null, count, 0, null, search_callback, SearchWallActivity.this);
	        }
		};
		thread.start();
	}
	
	/**
	 * Stores a page of results, replacing the list for a new search or appending for load-more,
	 * then picks the next paging state and redraws.
	 */
	private void fillItems(ArrayList<WallMessage> wall_messages, boolean replace)
	{
		if (wall_messages != null)
		{
			if (replace)
			{
				this.wall_messages = wall_messages;
			}
			else
			{
				for (WallMessage wall_message : wall_messages)
					this.wall_messages.add(wall_message);
			}
			// Only the size of this page counts, not the total; with count 20, a page of 11 sets
			// state 0 and a page of 10 sets state 3.
			if (wall_messages.size() > count/2)
				state = 0; //можно ещё грузить, если есть
			else
				state = 3;//уже ничего не грузим больше
			// The first redraw shows the posts at once; a second redraw follows only if
			// WallFragment.getUsers or getGroups returns true for this page.
			requeryOnUiThread();
			
			boolean from_profiles=WallFragment.getUsers(wall_messages);
			//если из групп
			boolean from_groups=WallFragment.getGroups(wall_messages);
			if(from_profiles||from_groups)
			{
				requeryOnUiThread();
			}
		}
		else
		{
			// A null page stops paging and leaves the displayed list as it was.
			state = 3;//это сообщение о том, что ничего больше не грузим
		}
	}
	
	private void loadMore()
	{	
		Thread th = new Thread()
		{
			public void run()
			{
				if (KApplication.session==null) 
					return;
				// The next page starts right after the last loaded post; for example, after two
				// pages of 20, the request uses offset 40.
				offset = wall_messages.size();
				KApplication.session.searchWall(owner_id, domain, query, owners_only ? 1 : null, count, offset, null, callback_load_more, SearchWallActivity.this);
	        }
		};
		th.start();
	};
	//поиск
	private View.OnClickListener search_OnClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			onSearch();
		}
	};

	/**
	 * Result handler for a fresh search; on error, state 2 blocks scroll paging until the next
	 * search sets state 1 again.
	 */
	private Callback search_callback=new Callback(this)
	{
		public void ready(Object o) 
		{
			ArrayList<WallMessage> wall_messages = (ArrayList<WallMessage>) o;
			fillItems(wall_messages, true);
			showProgressBar(false);
		}
		public void error(Throwable ex)
		{
			super.error(ex);
			state = 2;
			showProgressBar(false);
		}
	};

	/**
	 * Same as search_callback except that results are appended, so earlier pages stay in the list.
	 */
	private Callback callback_load_more=new Callback(this)
	{
		public void ready(Object o) 
		{
			ArrayList<WallMessage> wall_messages = (ArrayList<WallMessage>) o;
			fillItems(wall_messages, false);
			showProgressBar(false);
		}
		public void error(Throwable ex)
		{
			super.error(ex);
			state = 2;
			showProgressBar(false);
	   	}
	};
	
	/**
	 * Rows without a tag are ignored; reply rows get the short menu; otherwise
	 * NewsFragment.clickOpensNews() decides whether a tap opens the post or shows the full action
	 * menu.
	 */
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			NewsItemTag tag = (NewsItemTag) view.getTag();
			if (tag == null)
				return;
			if (tag.type == "reply")
			{
				CreateContextMenuForComment(tag);
			}
			else if (NewsFragment.clickOpensNews())
			{
				String post_id = tag.post_id;
				String wall_owner_id = tag.wall_owner_id;
				Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), tag.is_suggested, false,SearchWallActivity.this);
			}
			else
				CreateContextMenu(tag);
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener=new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			// When taps open posts, the long press is the way to reach the full action menu.
			if (!NewsFragment.clickOpensNews())
				return false;//обработку выполняет onItemClick
			NewsItemTag tag = (NewsItemTag) view.getTag();
			if (tag == null)
				return true;
			if (tag.type == "reply")
				return false;
			CreateContextMenu(tag);
			return true;
		}
	};
	
	/**
	 * Builds the action list for one post from its row tag, adding entries only when the signed-in
	 * account may use them, and then runs the chosen action by its code.
	 */
	protected void CreateContextMenu(final NewsItemTag tag)
	{
		try
		{
			final String post_id = tag.post_id;
			final long long_post_id = Long.parseLong(post_id);
			final String wall_owner_id = tag.wall_owner_id;
			final String post_owner_id = String.valueOf(tag.post_owner_id);
			// Deletion is offered when the account wrote the post or owns the wall, or when the
			// wall id is negative; negative wall ids are the ones the code treats as groups.
			boolean can_delete = KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) ||//свой пост
				KApplication.session.getMid().equals(wall_owner_id) || //на своей стене
				Long.parseLong(wall_owner_id) < 0;//в группе
			boolean i_like = tag.i_like;
			
			final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
			
			// The open-post entry (13) is only needed when a tap does not already open the post.
			if (!NewsFragment.clickOpensNews())
				menus.add(new MenuItemDetails(getString(2131624977)+" ("+getString(2131624730)+")", 13));
			menus.add(new MenuItemDetails(2131624493, 1));
			menus.add(new MenuItemDetails(2131624491, 2));
			if (!i_like)
				menus.add(new MenuItemDetails(2131624214, 3));
			else
				menus.add(new MenuItemDetails(2131624213, 4));
			menus.add(new MenuItemDetails(2131625366, 8));
			menus.add(new MenuItemDetails(2131624635, 15));
			menus.add(new MenuItemDetails(2131625367, 18));
			menus.add(new MenuItemDetails(2131624402, 6));

			// Code 21 opens the group block screen. It needs a group wall and a known author other
			// than the wall and the viewer, plus moderator rights in group -owner_id; for example,
			// owner_id -5 checks group 5.
			if (owner_id<0 && tag.post_owner_id!=null && tag.post_owner_id!=owner_id && tag.post_owner_id!=account_id && KApplication.db.isModerInGroup(account_id, -1*owner_id))
			{
				menus.add(new MenuItemDetails(2131624691, 21));
			}
			
			if (can_delete)
				menus.add(new MenuItemDetails(2131624110, 7));
			// Since && binds tighter than ||, these are two alternatives: the account's own post
			// on its own user wall, or a post on a group wall authored by the group itself while
			// the account is an admin or editor there.
			if (owner_id > 0 && KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) && KApplication.session.getMid().equals(wall_owner_id)//это запись на своей стене
					|| owner_id < 0 && wall_owner_id.equals(post_owner_id) && KApplication.db.isAdminOrEditorInGroup(account_id, - 1 * owner_id)/*есть права на удаление*/)
			{
				// Compared with pinned_post_id, so the menu offers to unpin the post that is
				// pinned and to pin any other.
				if (long_post_id == pinned_post_id)
					menus.add(new MenuItemDetails(2131624688, 26));
				else
					menus.add(new MenuItemDetails(2131624558, 25));
			}

			
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setItems(MenuItemDetails.toArray(menus), 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which_item) {
							try
							{
								int code = menus.get(which_item).code;
								switch (code)
								{
								case 1:
									Helper.ShowComments(1, long_post_id, Long.parseLong(wall_owner_id), SearchWallActivity.this);
									break;
								case 2:
									Helper.ShowCreateComment(post_id, wall_owner_id, SearchWallActivity.this);
									break;
								case 3:
									setLike(post_id, wall_owner_id, true);
									break;
								case 4:
									setLike(post_id, wall_owner_id, false);
									break;
								case 6:
									Helper.createCopyContextMenu(tag.text, tag.wall_owner_id, tag.post_id, SearchWallActivity.this);
									break;
								case 7:
									removePost(post_id, wall_owner_id);
									break;
								case 8:
									NewsFragment.showLikes(post_id, wall_owner_id, SearchWallActivity.this);
									break;
								case 13:
									Helper.showWallPost(long_post_id, Long.parseLong(wall_owner_id), false, true, SearchWallActivity.this);
									break;
								case 15:
									// is_group is true when the post's author id equals the wall
									// id; editing while sharing additionally requires that this is
									// not the account's own wall.
									boolean is_group = wall_owner_id.equals(post_owner_id);
									boolean can_edit = is_group && !is_me;
									Helper.showShareDialog(SearchWallActivity.this, post_id, post_owner_id, can_edit, is_group, repostCallback, null,false);
									break;
								case 18:
									NewsFragment.showLikes(post_id, wall_owner_id, true, SearchWallActivity.this);
									break;
								case 21:
									Helper.showGroupBlockActivity(-1*owner_id, tag.post_owner_id, SearchWallActivity.this);
									break;
								case 25:
									pinUnpinPost(owner_id, long_post_id, true);
									break;
								case 26:
									pinUnpinPost(owner_id, long_post_id, false);
									break;
								}
							}
							catch (Throwable ex)
							{
								ex.printStackTrace();
								Helper.reportError(ex);
							}
						}
						
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		}
		catch (Throwable ex)
		{
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * After a repost the list is only redrawn from memory; no new search request is made.
	 */
	private RepostHelper.RepostCallback repostCallback=new RepostHelper.RepostCallback() 
	{	
		public void success(WallMessage msg) 
		{
			requeryOnUiThread();
		}
	};

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

    	setContentView(2131427590);
    	
    	setHeaderTitle(2131624621);
		setupMenuButton();
		setupRefreshButton();
		setButtonsBg();
    	
    	Intent il = getIntent();
    	// A missing owner extra reads as 0; if the domain extra is also absent, the account's own
    	// wall is used.
    	owner_id = il.getLongExtra("su.normedex.sovietkate.owner_id", 0);
    	domain = il.getStringExtra("su.normedex.sovietkate.domain");
    	pinned_post_id = il.getLongExtra("pinned_post_id", 0);

    	account_id = Long.parseLong(KApplication.session.getMid());
    	if (owner_id == 0 && domain == null)
			owner_id = account_id;
    	// Compared after the fallback, so opening without extras counts as the account's own wall.
    	is_me = owner_id == account_id; 
    	
		
		// list            
		lv_search_list = (ListView) findViewById(R.id.lv_serach_list);
		lv_search_list.setOnItemClickListener(onItemClickListener);
    	lv_search_list.setOnItemLongClickListener(onItemLongClickListener);
        // listener, чтобы держать сигнал состояния
        lv_search_list.setOnScrollListener(scrollListener);
		
        // text boxes
        tb_search = (EditText) findViewById(R.id.tb_search);
        tb_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Search, go, next, done, send and IME_NULL all submit the query; returning true
				// consumes the action.
				if (actionId==EditorInfo.IME_ACTION_SEARCH || actionId==EditorInfo.IME_NULL  || actionId==EditorInfo.IME_ACTION_GO ||
					actionId==EditorInfo.IME_ACTION_NEXT || actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_SEND)
				{
					onSearch();
					return true;
				}
				return false;
			}
		});
        
        btn_search = (ImageButton) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(search_OnClickListener);
        
    	old_style_news = NewsCursorAdapter.getOldStyleFlag(this);
    	card_style_news = NewsCursorAdapter.getCardStyleFlag(this);
		
		// Card style without old style removes list dividers and colours the border under the
		// search box according to Theme, with a default for any other theme.
		if (!old_style_news && card_style_news)
		{
			lv_search_list.setDividerHeight(0);
			View border_top=findViewById(R.id.border_below_edittext);
			switch (Theme)
			{
			case 2131689633:
				border_top.setBackgroundResource(2131099779);
				break;
			case 2131689637:
				border_top.setBackgroundResource(2131099782);
				break;
			case 2131689645:
				border_top.setBackgroundResource(2131099745);
				break;
			case 2131689657:
				border_top.setBackgroundResource(2131099676);
				break;
			default:
				border_top.setBackgroundResource(2131099781);
			}
		}
				
		NewsFragment.setupWideDivider(card_style_news, old_style_news, lv_search_list);

		// content_type 1 for a positive owner id, 2 otherwise, which includes group walls and
		// walls opened by domain with owner 0.
		int content_type;
		if (owner_id > 0)
			content_type = 1;
		else
			content_type = 2;
		adapter = new SearchWallAdapter(this, content_type);
		lv_search_list.setAdapter(adapter);
		
		// A hashtag extra fills the box, puts the cursor at the end and searches at once.
		String hashtag = getIntent().getStringExtra("su.normedex.sovietkate.hashtag");
		if (hashtag != null)
		{
			tb_search.setText(hashtag);
			tb_search.setSelection(tb_search.getText().length());
			onSearch();
		}
	};
    
	/**
	 * The adapter is destroyed and nulled, so any requeryOnUiThread runnable that runs afterwards
	 * returns without drawing.
	 */
	public void onDestroy() 
	{
		if (adapter != null)
		{
			adapter.destroy();
		}
		adapter = null;
		if (lv_search_list != null)
			lv_search_list.setAdapter(null);
		lv_search_list = null;
		super.onDestroy();
	}
	
	private void onSearch() 
	{
		// Every search re-reads the box, so refresh and the owners-only toggle rerun whatever is
		// typed; an empty box starts nothing.
		query = tb_search.getText().toString();
		if (!(query == null || query.equals(""))) 
			doSearch();
	}
	
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener()
	{
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) 
        {
            // With an empty list, no load-more is attempted before the first results arrive.
            if(totalItemCount==0) 
            	return;
            // Triggers within two rows of the end; for example, 10 hidden plus 8 visible rows give
            // 18, which is at least 20 - 2.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 2;
            if(loadMore && state==0)
            {
            	// началась загрузка новой порции данных
            	Log.i("Kate.SearchWallActivity", "Loading more");
            	// Set on the UI thread before the worker starts, so further onScroll calls during
            	// the request do not start duplicate loads.
            	state=1;
            	loadMore();
            	showProgressBar(true);
            }
        }
        
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
	};

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt each time it is shown, so its check mark always follows owners_only.
		menu.clear();
		fillMenuItems(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	protected boolean fillMenuItems(Menu menu)
	{
		// Item id 1 is the id that onOptionsItemSelected checks to toggle owners_only.
		MenuItem item = menu.add(0, 1, 1000, 2131624871); 
		item.setCheckable(true);
		item.setChecked(owners_only);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menu_item_id = item.getItemId();
		if (menu_item_id == 1)
		{
			// The current query is rerun with the new filter from offset 0, replacing the list.
			owners_only = !owners_only;
			onSearch();
		}

		return super.onOptionsItemSelected(item);
	}

	 
	/**
	 * Callbacks arrive on worker threads, so the redraw is posted to the UI thread and skipped if
	 * the activity is finishing or the adapter is already destroyed.
	 */
	private void requeryOnUiThread()
	{
		runOnUiThread(new Runnable()
        {
			public void run()
			{
				if (isFinishing())
					return;
				if (adapter == null)
					return; 
				
				adapter.displayNewData(wall_messages); //отобразить заново с новыми данными
            }
        });
	}
	
	/**
	 * On success the returned count and the new like flag are written into the matching post; on
	 * KException 215 or 216 the flag is still updated but the count is left as it was.
	 */
	private void setLike(String post_id_text, String owner_id_text, final boolean like)
	{
		final Long post_id =Long.parseLong(post_id_text);
		final Long owner_id =Long.parseLong(owner_id_text);
		NewsFragment.setLikeInternal(like, owner_id, post_id, new Callback(SearchWallActivity.this)
		{
			public void error(Throwable ex)
			{
				super.error(ex);
				if (ex instanceof KException)
				{
					int error_code = ((KException) ex).error_code;
					// Passing null as likes makes updatePostLikes keep the current like_count.
					if (error_code == 215 || error_code == 216)
					{
						updatePostLikes(post_id, owner_id, null, like);
					}
				}
			}
			public void ready(Object o)
			{
				Long likes = (Long)o;
				updatePostLikes(post_id, owner_id, likes, like);
			}
		}, SearchWallActivity.this, false);
	}

	/**
	 * Updates the first matching post in memory and redraws even when no post matched.
	 */
	private void updatePostLikes(Long post_id, Long owner_id, Long likes, boolean user_like)
	{
		for (WallMessage wm:wall_messages)
		{
			// Only posts with post_type 0 and the same id and wall are changed.
			if (wm.post_type!=0 || wm.id!=post_id || wm.to_id!=owner_id)
				continue;
			if (likes!=null)
				wm.like_count = (int)likes.longValue();
			wm.user_like = user_like;
			break;
		}
		requeryOnUiThread();
	}
	
	/**
	 * Asks for confirmation first; only the positive button starts the removal thread.
	 */
	protected void removePost(String post_id_text, final String wall_owner_id_text) {
		final Long post_id = Long.parseLong(post_id_text);
		final Long wall_owner_id =Long.parseLong(wall_owner_id_text);
		DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						Callback callback = new  Callback(SearchWallActivity.this)
						{
							public void ready(Object data)
							{
								boolean success = (Boolean)data;
								if (!success)
									return;
								// The local database row is deleted only after the server reports
								// success; a false result changes nothing.
								KApplication.db.deleteWallPost(post_id, wall_owner_id);
								requeryOnUiThread();
							}
						};
						KApplication.session.removeWallPost(post_id, wall_owner_id, callback, SearchWallActivity.this);
					}
				});
				thread.start();
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(2131624008)
		.setPositiveButton(2131625371, dialog_listener)
		.setNegativeButton(2131624827, null).create();
		dialog.show();
	}
	
	//закрепление-открепление поста на стене
	private void pinUnpinPost(final long wall_owner_id, final long post_id, final boolean pin)
	{
		// Pins or unpins a post on a worker thread with the progress bar showing; only a result of
		// 1 counts as success.
		Callback cb=new Callback(this)
		{
			public void ready(Object o)
			{
				showProgressBar(false);
				Integer result = (Integer)o;
				if (result != null && result == 1)
				{
					// Updating this field makes the next menu for this post offer the opposite
					// action, and RESULT_OK tells the caller that the pin changed.
					pinned_post_id = pin?post_id:0;
					setResult(RESULT_OK);
				}
			}
			public void error(Throwable ex)
			{
				super.error(ex);
				showProgressBar(false);
			}
		};
		showProgressBar(true);
		PinUnpinPostThread thread = new PinUnpinPostThread(wall_owner_id, post_id, pin, cb);
		thread.start();
	}
	
	/**
	 * Carries the arguments to the worker thread; run picks pinPost or unpinPost, and both report
	 * to the same callback.
	 */
	private class PinUnpinPostThread extends Thread
	{
		private long wall_owner_id, post_id;
		private Callback cb;
		private boolean pin;
		
		public PinUnpinPostThread(long wall_owner_id, long post_id, boolean pin, Callback cb)
		{
			 this.wall_owner_id = wall_owner_id;
			 this.post_id = post_id;
			 this.pin = pin;
			 this.cb = cb;
		}
		
		public void run()
		{
			if (pin)
				KApplication.session.pinPost(wall_owner_id, post_id, cb, SearchWallActivity.this);
			else
				KApplication.session.unpinPost(wall_owner_id, post_id, cb, SearchWallActivity.this);
		}
	}
	
	/**
	 * Refresh reruns the search for the current box text, replacing the list from the first page.
	 */
	@Override
	protected void onRefreshButton()
	{
		onSearch();
	}
}
