/*
 * Shows the users who picked one answer of a poll, fetched page by page into a list.
 * refreshInThread starts a worker thread that asks the session for the first page at offset 0. Its
 * callback replaces voters and hands the list to the adapter on the UI thread. Scrolling near the
 * end calls loadMore, which requests the next page at offset voters.size() and appends it. The
 * state field makes sure only one page request runs at a time, and it stops further paging after
 * an empty page or an error.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

/**
 * Tapping a row opens that user's profile. A long press offers messages, a new message, or copying
 * the profile link.
 */
public class PollVotersActivity extends BaseActivity{
	private ListView lv_user_list;
	/**
	 * Comma-separated user fields passed with every voter request.
	 */
	private String fields = "first_name,last_name,online,photo_100";
	private long poll_id;
	private long owner_id;
	private long answer_id;
	private long topic_id;
	private long user_page_size = 50;
	/**
	 * Paging state. -1 means before onCreate, 0 is idle and allowed to load, 1 means a page is
	 * loading, 2 means the last page request failed and 3 means an empty page came back. The
	 * scroll listener only pages in state 0.
	 */
	private int state = -1;
	private UsersListAdapter adapter;
	private ScrollPauser pauser = new ScrollPauser();
	private ArrayList<User> voters = new ArrayList<User>();

	/**
	 * Creates and attaches the adapter on first use, so every later call only refreshes its data.
	 * This must run on the UI thread, which is why callbacks go through displayDataInUI.
	 */
	private void displayData(ArrayList<User> list){
		try{
			if (adapter==null){
				adapter = new UsersListAdapter(this);
				lv_user_list.setAdapter(adapter);
			}
			adapter.displayData(list);
		}catch (Exception ex){
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	private void displayDataInUI(final ArrayList<User> list){
		// Nothing is posted once the activity is finishing, so a late callback cannot touch a
		// closing screen.
		if (this.isFinishing()) return;
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 displayData(list);
		     }
		});
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the adapter from the list before the activity is torn down.
		lv_user_list.setAdapter(null);
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.voters_list);
        setupRefreshButton();
        
        answer_id = getIntent().getLongExtra("su.normedex.sovietkate.answer_id", 0);
        poll_id = getIntent().getLongExtra("su.normedex.sovietkate.poll_id", 0);
        owner_id = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
        topic_id = getIntent().getLongExtra("su.normedex.sovietkate.topic_id", 0);
        String title = getIntent().getStringExtra("su.normedex.sovietkate.title");
		setHeaderTitle(title);
        
		lv_user_list = (ListView) findViewById(R.id.lv_voters);
		lv_user_list.setOnScrollListener(scrollListener);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
		// Setting state to 0 here lets scrolling request more pages from now on.
		refreshInThread();
		state = 0;
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Expects each row view to carry its User as the view tag.
			User user = (User)view.getTag();
			Helper.ShowProfile(user.uid, PollVotersActivity.this);
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			User user = (User)view.getTag();
			final String profile_id = Long.toString(user.uid);
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			menuItems.add(new MenuItemDetails(R.string.show_mess, 1));
			menuItems.add(new MenuItemDetails(R.string.write_message, 2));
			menuItems.add(new MenuItemDetails(R.string.copy_profile_link, 3));
			AlertDialog dlg = new AlertDialog.Builder(PollVotersActivity.this)
					.setItems(MenuItemDetails.toArray(menuItems),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									// The switch uses the code stored in each entry, not the
									// dialog position, so reordering the menu entries keeps the
									// actions correct.
									switch (menuItems.get(item).code) {
									case 1:
										Helper.showMessages(Long.parseLong(profile_id), PollVotersActivity.this);
										break;
									case 2:
										ProfileFragment.showNewMessage(profile_id, PollVotersActivity.this);
										break;
									case 3:
										Helper.copyProfileLink(profile_id, PollVotersActivity.this);
										break;
									}
								}
							}).create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
			return true;
		}
	};
	
	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 23 must match the check in onOptionsItemSelected.
        menu.add(0, 23, 500, R.string.Refresh);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 23) {
			refreshInThread();
			return true;
	   }
	   return super.onOptionsItemSelected(item);
    }
	
	void refreshInThread(){
		showProgressBar(true);
		new Thread() {
			public void run() {
				ArrayList<Long> answer_ids = new ArrayList<Long>();
				answer_ids.add(answer_id);
				// Always requests offset 0 with the answer id as a one-element list, so a refresh
				// reloads from the start.
				KApplication.session.getPollVoters(poll_id, owner_id, answer_ids,
										user_page_size, 0L, fields, topic_id, voters_callback, PollVotersActivity.this);
			};
		}.start();
	}
	
	private Callback voters_callback = new Callback(this) {
		@Override
		public void ready(Object obj) {
			ArrayList<User> list = (ArrayList<User>) obj;
			if (list != null){
				KApplication.db.createOrUpdateUsers(list);
				// A successful refresh replaces the whole list. A refresh also moves paging state
				// out of error (2) or exhausted (3) back to 0, so scrolling can load again. A null
				// result keeps the old voters, which are still redisplayed.
				voters = list;
				if (state==2 || state==3)
					state = 0;
			}
			showProgressBar(false);
			displayDataInUI(voters);
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (totalItemCount==0) return;
			// Request the next page when the list is scrolled close to its end
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-2;
			if (loadMore){
				if (state==0){
					Log.i("Kate.PollVotersActivity", "Loading more");
					// Moving to state 1 before starting the thread keeps repeated scroll events
					// from starting a second request.
					state = 1;
					loadMore();
					showProgressBar(true);
				}
			}
		}
	};
	
	private void loadMore(){
		new Thread() {
			public void run() {
				if (KApplication.session==null) return;
				// The offset is the number of voters already loaded, so with 50 loaded the next
				// request starts at 50.
				long offset = voters.size();
				ArrayList<Long> answer_ids = new ArrayList<Long>();
				answer_ids.add(answer_id);
				KApplication.session.getPollVoters(poll_id,
									owner_id,
									answer_ids,
									user_page_size,
									offset,
									fields, topic_id,
									voters_load_more_callback, PollVotersActivity.this);
			};
		}.start();
	}
	
	private Callback voters_load_more_callback = new Callback(this) {
		@Override
		public void ready(Object obj) {
			if (PollVotersActivity.this==null) return;
			ArrayList<User> list = (ArrayList<User>) obj;
			// A non-empty page is appended and paging goes back to idle. A null or empty page is
			// treated as the end and sets state 3, which blocks more requests until a refresh.
			if (list != null && list.size() > 0){
				KApplication.db.createOrUpdateUsers(list);
				for (User user:list)
					voters.add(user);
				displayDataInUI(voters);
				state = 0;
			}else{
				state = 3;
			}
			showProgressBar(false);
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			// State 2 stops automatic paging after a failure. Only a successful refresh re-enables
			// it.
			state = 2;
			showProgressBar(false);
		}
	};
}
