/*
 * Shows a group's members as a paged list that loads more rows as the user scrolls near the end.
 * Each request runs on a background thread through the session. The first-page callback replaces
 * the member list, and the load-more callback appends to it. The state field gates paging so only
 * one load-more request is in flight, and it stops paging once a page comes back empty. Choosing a
 * sort or filter in a dialog reloads from offset 0, and moderators also get sort and
 * member-removal options.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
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

public class GroupMembersActivity extends BaseActivity {
    /**
     * Sent as the page count on every request; load-more asks for this many rows starting at the
     * current list size.
     */
    private int user_page_size = 50;
    private ListView lv_list;
    private UsersListAdapter adapter;
    // 0 - ready
    // 1 - loading
    // 2 - error
    // 3 - no more data
    private int state = -1;
    /**
     * Read from the intent extra; 0 means the extra was missing and the activity is finished.
     */
    private long gid;
	private ScrollPauser pauser = new ScrollPauser();
	/**
	 * Shared by the background callbacks and the UI: a first-page result replaces this reference,
	 * while load-more and removal change it in place.
	 */
	private ArrayList<User> members = new ArrayList<User>();
	private String sort = null;
	private boolean is_moder = false;
	/**
	 * Null means all members; otherwise one of the fixed strings chosen in changeFilter.
	 */
	private String filter = null;
	private boolean is_event = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_members);
        setHeaderTitle(R.string.group_members);
        
        setupSearchButton();
		setupRefreshButton();
		
        
		gid = getIntent().getLongExtra("su.normedex.sovietkate.gid", 0);
		if (gid==0) finish();
		is_event = getIntent().getBooleanExtra("su.normedex.sovietkate.is_event", false);
		// The session id is stored as a string, so it is parsed here; moderator status is read
		// once and only decides whether the sort menu item appears.
		long mid = Long.parseLong(KApplication.session.getMid());
		is_moder = KApplication.db.isModerInGroup(mid, gid);
		
		setupMenuButton();
		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setOnScrollListener(scrollListener);
		lv_list.setOnItemClickListener(onItemClickListener);
        lv_list.setOnItemLongClickListener(onItemLongClickListener);

        refreshInThread();
        // Enabling paging right after starting the first load is harmless, because onScroll
        // returns early while the list is still empty.
        state = 0;
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		// These item ids (1 and 71) must match the cases in onOptionsItemSelected.
		if(is_moder)menu.add(0, 1, 1004, R.string.menu_sort);
		menu.add(0, 71, 7005, R.string.fillter);
		return true;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			// Sort breaks and still reaches the superclass handler, while the filter case consumes
			// the event directly.
			case 1:
				showSortDialog();
				break;
			case 71:
				showFilterDialog();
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
    	Intent intent = new Intent(this, SearchActivity.class);
    	intent.putExtra("su.normedex.sovietkate.search_user", true);
    	intent.putExtra("su.normedex.sovietkate.members_for_group", gid);
    	startActivity(intent);
    }

    @Override
    public void onDestroy() {
    	lv_list.setAdapter(null);
        super.onDestroy();
    }
    
	/**
	 * Always loads the first page (offset 0) with the current sort and filter, and its result
	 * replaces the existing list.
	 */
	public void refreshInThread()
    {
		showProgressBar(true);
		new Thread() {
			public void run() {
				if (KApplication.session==null)return;
				KApplication.session.getGroupsMembers(gid, user_page_size, 0, sort, filter, "photo_100,online", members_callback, GroupMembersActivity.this);
			}
		}.start();
    }
	
	// sort values are in the same order as the sort dialog items
	private void changeSort(int which) {
		// Dialog position maps straight to this array, e.g. picking item 0 sends sorts[0]; a
		// position past the array's end is ignored.
		String[] sorts = getResources().getStringArray(R.array.sort_invite_values);
		if (which < sorts.length) {
			this.sort = sorts[which];
			refreshInThread();
		}
	}
	
	public void removeUserFromGroup(long group_id, long user_id) {
		// The session reports success as a Boolean; on true the member is dropped locally without
		// reloading the list.
		final Callback remove_user_callback = new Callback(this){
			public void ready(Object o) 
			{
				boolean flag = (Boolean)o;
				if (flag) removeMemberInUI(user_id);
			}
        };
        
		showProgressBar(true);
		new Thread() {
			public void run() {
				if (KApplication.session==null)return;
				KApplication.session.removeUserFromGroup(group_id, user_id, remove_user_callback, GroupMembersActivity.this);
				showProgressBar(false);
			}
		}.start();
    }

	/**
	 * Removes only the first member whose uid matches, then redraws the list on the UI thread; an
	 * unknown uid changes nothing.
	 */
	private void removeMemberInUI(long uid)
	{
		User user_remode = null;
		for(User u : members)
			if (u.uid == uid){
				user_remode = u;
				break;
			}
		if (user_remode != null) {
			members.remove(user_remode);
			displayDataInUI(members);
		}
	}

    private void changeFilter(int which) {
        String filter;
        int filter_title;
        // Position 1 gives friends and 2 gives unsure; any other position, including 0, means all
        // members with a null filter.
        switch(which){
            default:
                filter_title = R.string.all_members;
                filter = null;
                break;
            case 1:
                filter_title = R.string.members_friends;
                filter = "friends";
                break;
            case 2:
                filter_title = R.string.in_decisions;
                filter = "unsure";
                break;
        }
        // Compared by reference, which works here because the values are null or string literals;
        // picking the same option twice skips the reload.
        if (this.filter != filter) {
            this.filter = filter;
            // The list is cleared and shown empty before reloading, so rows from the old filter
            // never appear under the new header title.
            members.clear();
            displayData(members);
            setHeaderTitle(filter_title);
            refreshInThread();
        }
    }
	
	/**
	 * result listeners
	 */
	
	private Callback members_callback = new Callback(this){
		public void ready(Object o) 
		{
            if(GroupMembersActivity.this == null)return;
			final ArrayList<User> list = (ArrayList<User>)o;
			showProgressBar(false);
			// A null result keeps the previous list; an empty result sets state 3, which stops
			// scroll paging.
			if (list!=null)members=list;
			if (members.size()>0) state = 0; else state = 3;
			displayDataInUI(members);
		}
		public void error(Throwable e)
		{
			super.error(e);
			// State 2 blocks further load-more calls until a refresh succeeds and resets the state
			// to 0.
			state=2;
			showProgressBar(false);
		}
    };
    
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows without a User tag are ignored; the tagged user is cached in the database
            // before its profile opens.
            if (view.getTag()==null) return;
            User user = (User) view.getTag();
            KApplication.db.createOrUpdateUser(user, false);
            Helper.ShowProfile(String.valueOf(user.uid), GroupMembersActivity.this);
        }
    };
    
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (view.getTag()==null) return false;
            User user = (User) view.getTag();
            KApplication.db.createOrUpdateUser(user, false);
            final String user_id = String.valueOf(user.uid);
            // Each item carries its own action code because the moderator items are added
            // conditionally, so a dialog position alone would not identify the action.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            menuItems.add(new MenuItemDetails(R.string.menu_show_messages, 1));
            menuItems.add(new MenuItemDetails(R.string.menu_write_message, 2));
            long mid = Long.parseLong(KApplication.session.getMid());
            // Moderator status is checked again on every long-click, rather than relying on the
            // value cached in onCreate.
            if ( KApplication.db.isModerInGroup(mid, gid) ) {
                menuItems.add(new MenuItemDetails(R.string.to_put_on_the_list_of_excluded, 3));
                menuItems.add(new MenuItemDetails(R.string.delete_from_the_community, 4));
            }
            AlertDialog dialog = new AlertDialog.Builder(Helper.getBaseActivity(GroupMembersActivity.this))
            .setItems(MenuItemDetails.toArray(menuItems),
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            switch(menuItems.get(which).code){
                                case 1:
                                    Helper.showMessages(Long.parseLong(user_id), GroupMembersActivity.this);
                                    break;
                                case 2:
                                    ProfileFragment.showNewMessage(user_id, GroupMembersActivity.this);
                                    break;
                                case 3:
                                    Helper.showGroupBlockActivity(gid, Long.parseLong(user_id), GroupMembersActivity.this);
                                    break;
                                case 4:
                                    removeUserFromGroup(gid, Long.parseLong(user_id));
                                    break;
                            }
                        }
                    }
                    ).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (totalItemCount==0) return;
			// Fires when the last visible row is within two rows of the end; e.g. total 50, first
			// 40, visible 8 gives 48 >= 48, so a load starts.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 2;
			if (loadMore && state == 0) {
				Log.i("Kate.GroupMembersActivity", "Loading more");
				// Setting state to 1 before the request starts keeps later scroll events from
				// starting duplicate loads.
				state = 1;
				loadMore();
				showProgressBar(true);
			}
        }
        public void onScrollStateChanged(AbsListView v, int s)
        {	
        	// Hands scroll state changes to the pauser; nothing else here depends on it.
        	pauser.scrollStateChanged(s);
        }
	};
	
	private Callback members_load_more_callback = new Callback(this){
		public void ready(Object o)
		{
            if(GroupMembersActivity.this == null)return;
			if ( o == null) return;
			ArrayList<User> list = (ArrayList<User>) o;
			// The new page is appended in place, and an empty page marks the end of the data with
			// state 3.
			members.addAll(list);
			displayDataInUI(members);
			if(list.size()>0) state = 0; else state = 3;
			showProgressBar(false);
		}
		public void error(Throwable e)
		{
			super.error(e);
			state=2;
			showProgressBar(false);
		}
	};
	
	private void loadMore()
	{
        new Thread() {
            public void run() {
                if (KApplication.session==null)return;
                // The offset is the current member count; e.g. after two full pages of 50 the next
                // request starts at 100.
                int nu = members.size();
                KApplication.session.getGroupsMembers(gid, user_page_size, nu, sort, filter, "photo_100,online", members_load_more_callback, GroupMembersActivity.this);
            }
        }.start();
    }
    
	private void displayData(ArrayList<User> list) {
        try {
            // The adapter is created and attached on the first display, then reused for every
            // later update.
            if (adapter == null) {
                adapter = new UsersListAdapter(this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(list);
        }
        catch(Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
	}
	
	private void displayDataInUI(final ArrayList<User> users) {
        // Skipped while the activity is finishing; otherwise the update is posted to the UI
        // thread, since callers may run on background threads.
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
			public void run() {
                displayData(users);
			}
        });
	}
	
	private void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.show);
        // Event groups use a different label array, but its positions still map to changeFilter's
        // cases 0 to 2.
        int list_filter_variants = is_event ? R.array.list_filter_variants_event : R.array.list_filter_variants;
        builder.setItems(list_filter_variants, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changeFilter(which);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	private void showSortDialog()   {
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	adb.setTitle(R.string.sort_menu);
    	adb.setItems(R.array.sort_invite, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			changeSort(which);
    		}
    	});
    	AlertDialog dialog = adb.create();
        dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
    }
}
