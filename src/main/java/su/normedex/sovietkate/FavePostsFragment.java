/*
 * Shows the account's favourite wall posts from a local database cursor and loads more from the
 * session as the user scrolls. onCreate opens the cursor and starts a background load of the first
 * page. posts_callback replaces the stored favourites and requeries the cursor on the UI thread.
 * After that, the scroll listener calls loadMore when the end of the list is near and state is 0.
 * callback_load_more appends each page and tracks offset and page size across empty replies. The
 * shared state field keeps scrolling from starting a second load while one is running.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class FavePostsFragment extends BaseFragment {
	//constants
	private long account_id;
	//

	//options
	private int post_page_size = 10; //number of posts on one page when autoscrolling
	//

	//other
	private Cursor cursor;
	/**
	 * Set in onCreateView; displayData and onDestroy both rely on it.
	 */
	private ListView lv_posts_list;

	WallMessageListAdapter posts_adapter;

	private int state = -1; //-1: first entry; 0: ready to load more; 1: loading more now; 2: load more error; 3: nothing to load

	int offset = 0;

	boolean card_style_news = false;
	boolean old_style_news = false;

	ScrollPauser pauser = new ScrollPauser();
	//

	//listeners
	private Callback posts_callback = new Callback(getActivity()) {
		@Override
		public void error(Throwable exception) {
			super.error(exception);
			showProgressBar(false);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			ArrayList messages = (ArrayList)data;
			// Delete before create: without it, stale rows from the previous refresh would stay in
			// the list.
			KApplication.db.deleteFavePosts(account_id);
			KApplication.db.createFavePosts(messages, account_id);
			requeryOnUiThread();
			boolean loaded_users = WallFragment.getUsers(messages);
			boolean loaded_groups = WallFragment.getGroups(messages);
			if (loaded_users || loaded_groups) //requery again so the loaded users and groups are shown
				requeryOnUiThread();
			// Offset moves by the requested page size, not by messages.size(), so a short page
			// still advances it by a full page.
			if (messages.size()>0) {
				offset += post_page_size;
				state = 0;
				showProgressBar(false);
			}
			else {//no posts were returned
				// An empty first page doubles the size and hands over to loadMore, so later pages
				// go through callback_load_more while state stays 1. For example 10 becomes 20.
				post_page_size *= 2;
				loadMore();
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows without a tag (for example, other views in the list) are ignored.
			NewsItemTag tag=(NewsItemTag)view.getTag();
			if (tag==null)
				return;
			if (NewsFragment.clickOpensNews()) {
				String post_id=tag.post_id;
				String wall_owner_id=tag.wall_owner_id;
				Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), false, true, getActivity());
			}
			else
				CreateContextMenu(tag);
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning false lets the click listener handle it, since a single click already
			// opens the menu in this mode.
			if (!NewsFragment.clickOpensNews())
				return false; //context menu is opened by a single click
			NewsItemTag tag=(NewsItemTag)view.getTag();
			if (tag==null)
				return true;
			CreateContextMenu(tag);
			return true;
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// An empty list would otherwise satisfy the end-of-list test at once and start a load
			// before any data is shown.
			if (totalItemCount==0) return;
			// True when the last visible row is within two of the end. For example, 5 first + 4
			// visible = 9 >= 10 - 2 = 8, so a load starts.
			boolean loadMore = /* maybe add a padding */
				firstVisibleItem + visibleItemCount >= totalItemCount-2;

			if(loadMore && state == 0) {
				Log.i("FavePostsFragment", "Loading more");
				// State is set to 1 before the thread starts, so the many onScroll calls during
				// one fling cannot start duplicate loads.
				state = 1;
				loadMore();
				showProgressBar(true);
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
	};

	/**
	 * Handles every page after the first. On an empty reply it doubles post_page_size and retries
	 * at the same offset until the size reaches 80. The sizes run 10, 20, 40, 80, and then state
	 * becomes 3 and paging stops for good.
	 */
	private Callback callback_load_more = new Callback(getActivity()) {
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			ArrayList messages = (ArrayList)data;
			KApplication.db.createFavePosts(messages, account_id);
			WallFragment.getUsers(messages);
			WallFragment.getGroups(messages);
			if (messages.size()>0) {
				// The offset is added before the size is reset. A non-empty reply at size 40 moves
				// offset by 40, and the next request asks for 10 again.
				offset += post_page_size;
				post_page_size = 10;
				state = 0;
				showProgressBar(false);
			}
			else if (post_page_size<80) {
				post_page_size *= 2;
				loadMore();
			}
			else {//no posts were returned
				state = 3;
				showProgressBar(false);
			}
			//requery on UI thread
			if (messages.size()>0)
				requeryOnUiThread();
		}

		@Override
		public void error(Throwable ex)
		{
			super.error(ex);
			// State 2 is never reset to 0 here, so scrolling stops requesting pages until
			// refreshInThread runs.
			state = 2;
			showProgressBar(false);
		}
	};
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account_id = Long.parseLong(KApplication.session.getMid());

		old_style_news = NewsCursorAdapter.getOldStyleFlag(getActivity());
		card_style_news = NewsCursorAdapter.getCardStyleFlag(getActivity());

		// Opens the cursor before onCreateView, which needs it for the adapter.
		fetchData(); //load data from cache inside DB
		refreshInThread(); //start loading and display data when done
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faveposts, container, false);

		lv_posts_list=(ListView)view.findViewById(R.id.lv_posts_list);
		lv_posts_list.setOnItemClickListener(onItemClickListener);
		lv_posts_list.setOnItemLongClickListener(onItemLongClickListener);
		lv_posts_list.setOnScrollListener(scrollListener);
		if (!old_style_news && card_style_news)
			lv_posts_list.setDividerHeight(0);

		NewsFragment.setupWideDivider(card_style_news, old_style_news, lv_posts_list);

		displayData();

		return view;
	}

	protected void CreateContextMenu(final NewsItemTag tag) {
		try {
			final String post_id=tag.post_id;
			final String wall_owner_id=tag.wall_owner_id;
			final boolean i_like=tag.i_like;
			ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
			// Adds an explicit open item only when a single click shows this menu instead of
			// opening the post.
			if (!NewsFragment.clickOpensNews()) {
				String title = getString(R.string.open_wall_post) + " (" + getString(R.string.open_comments) + ")";
				menus.add(new MenuItemDetails(title, 11));
			}
			menus.add(new MenuItemDetails(R.string.comment, 1));
			menus.add(new MenuItemDetails(R.string.write_comment, 2));
			if (!i_like)
				menus.add(new MenuItemDetails(R.string.add_to_faves, 3));
			else
				menus.add(new MenuItemDetails(R.string.remove_from_faves, 4));
			menus.add(new MenuItemDetails(R.string.repost, 8));
			menus.add(new MenuItemDetails(R.string.copy_text, 6));
			//create menu
			final ArrayList<MenuItemDetails> menus_final=menus;
			// The dialog reports a position (which). The position is mapped back through
			// menus_final to the stable code, so the order of the add calls above decides what
			// each row does.
			AlertDialog dlg=new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					try {
						int code=menus_final.get(which).code;
						switch (code) {
							case 6: //copy text
								Helper.copyText(tag.text, getActivity());
								break;
							case 11: //open post
								Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), false, true, getActivity());
								break;
							case 1: //show comments
								Helper.ShowComments(1, Long.parseLong(post_id), Long.parseLong(wall_owner_id), getActivity());
								break;
							case 2: //write comment
								Helper.ShowCreateComment(post_id, wall_owner_id, getActivity());
								break;
							case 3: //like
								// The cursor and account are passed along with the like change.
								NewsFragment.setLike(post_id, wall_owner_id, true, getActivity(), cursor, account_id, false);
								break;
							case 4: //unlike
								NewsFragment.setLike(post_id, wall_owner_id, false, getActivity(), cursor, account_id, false);
								break;
							case 8: //show likes
								NewsFragment.showLikes(post_id, wall_owner_id, getActivity());
								break;
						}
					}
					catch(Throwable ex){
						ex.printStackTrace();
						Helper.reportError(ex);
					}
				}
			}).create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
		catch(Throwable ex){
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	private void fetchData() {
		cursor = KApplication.db.fetchFavePosts(account_id);
		startManagingCursor(cursor); //TODO: use something else for all activities
	}

	void requeryOnUiThread() {
		// A detached fragment has no activity, so the requery is skipped.
		if (getActivity()==null) return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (cursor!=null) cursor.requery();
			}
		});
	}

	private void displayData() {
		// onCreateView can run again for the same fragment, so the previous adapter is destroyed
		// before a new one wraps the same cursor.
		if (posts_adapter != null)
			posts_adapter.destroy();
		posts_adapter = new WallMessageListAdapter((BaseActivity)getActivity(), cursor, (FavePostsFragment)this, null, 15);
		lv_posts_list.setAdapter(posts_adapter);
	}

	private void loadMore() {
		new Thread() {
			public void run() {
				// Reads post_page_size and offset when the thread runs, so callbacks that change
				// them just before calling loadMore take effect.
				KApplication.session.getFavePosts(post_page_size, offset, callback_load_more, getActivity());
			}	
		}.start();
	}

	private void refreshInThread() {
		state = 1; //avoid load more on scrolling
		// Resets the size that earlier empty pages may have doubled.
		post_page_size = 10;
		showProgressBar(true);
		new Thread() {
			public void run() {
				// Offset is reset here, and posts_callback advances it after the first page
				// arrives.
				offset = 0;
				KApplication.session.getFavePosts(post_page_size, 0, posts_callback, getActivity());
			}	
		}.start();
	}

	@Override
	public void onDestroy() {
		// The adapter is detached from the list before it is destroyed.
		if (lv_posts_list!=null) lv_posts_list.setAdapter(null);
		if (posts_adapter!=null)
			posts_adapter.destroy();
		posts_adapter=null;
		super.onDestroy();
	}

	@Override
	protected void onRefreshButton()
	{
		refreshInThread();
	}
}
