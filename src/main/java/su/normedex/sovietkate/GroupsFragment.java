/*
 * Shows a user's groups from the local database and keeps that database filled from the session in
 * pages. refreshInThread loads the first page and callback_load_more loads later ones; scrolling
 * calls loadMoreIfReqired, and the shared state field stops overlapping loads. Each result is
 * written with db.createUserGroups and then shown by requerying the managed cursor on the UI
 * thread. The list can be narrowed by search text through the adapter's FilterQueryProvider, and
 * by type or membership through changeSource. A row click either returns the chosen id as an
 * activity result, toggles it in the delete selection, or opens the group.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elvaza.utils.GroupInvite;

import java.util.ArrayList;
import java.util.HashSet;

import su.normedex.sovietkate.session.Callback;

public class GroupsFragment extends BaseFragment{
	private static final int MENU_SHOW_GROUP_INVITES = 2;
	private static final int PROFILE_MENU_GROUPS_FILTER = 71;
	private static final int PROFILE_MENU_NEW_GROUP = 72;

	private Long user_id = null;
    private Integer type = null;
    private boolean show_my_groups = false;
    Cursor cursor;

	private EditText filterText;
	private ImageButton btn_clear;

	private GroupsAdapter notes;
    private ListView group_list;
	private CharSequence current_filter = "";
	private String wall_object = null;
	private boolean select_group = false;
	private boolean select_group_all = false;
	private long repost_post_id = 0;
	private long repost_post_owner_id = 0;
	private boolean isMe = false;
	/**
	 * Background callbacks write this field and scroll events read it. Only state 0 lets
	 * loadMoreIfReqired start another page.
	 */
	private int state = 0; // 0 is free, 1 download data, 2 error, 3 all loaded
	private Button btn_delete;
	private LinearLayout ll_delete_region;
	private boolean selected_mode_for_delete = false;
	/**
	 * This same set instance is handed to GroupsAdapter, so adding or removing ids changes the
	 * marks after notifyDataSetChanged.
	 */
	private HashSet<Long> selectedGroups = new HashSet<>();

	/**
	 * Resets offset to 0 before the request, so the first page's callback counts its rows from
	 * zero.
	 */
	void refreshInThread() {
		state = 1;
		offset = 0;
		new Thread() {
			public void run() {
				showProgressBar(true);
				// The offset argument is null for the first page. Later pages pass the running
				// offset from loadMore.
				KApplication.session.getUserGroups(user_id, "start_date", page_size, null, callback, getActivity());
	        }
		}.start();
	}

	/**
	 * Paging compares each result with 90% of this size. With 1000, a page of 900 or more rows
	 * sets state 0 so more may be loaded, and 899 or fewer sets state 3.
	 */
	int page_size = 1000;
	/**
	 * Handles the first page. The activity passed to the constructor is replaced in onAttach.
	 */
	private Callback callback = new Callback(getActivity()) {
		@Override
		public void error(Throwable e) {
			super.error(e);
			state = 2;
			showProgressBar(false);
		}
		
		@Override
		public void ready(Object obj) {
			ArrayList groups = (ArrayList)obj;
			// Counts the rows received, so the next loadMore starts after them.
			offset += groups.size();
			
			//in kate group?
			boolean user_in_kate_group = GroupInvite.alreadyInGroup(groups);

			// The first page passes true to createUserGroups and later pages pass false; otherwise
			// the two callbacks store rows the same way.
			KApplication.db.createUserGroups(groups, user_id, true);
			if (groups.size() >= page_size*0.9)
				state = 0;
			else
				state = 3;//all loaded

    		requeryOnUiThread();
    		showProgressBar(false);
    		
    		showInviteDialogMaybeInUiThread(user_in_kate_group);     		
    		// Chains straight into the next page when the list is already scrolled near its end.
    		loadMoreIfReqired();
    	}
	};

	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (KApplication.isTabletUi)
        	menu.add(Menu.NONE, PROFILE_MENU_GROUPS_FILTER, 7005, R.string.filter);
		if (isMe) {
			menu.add(Menu.NONE, PROFILE_MENU_NEW_GROUP, 7007, R.string.create_group);
		}
		menu.add(Menu.NONE, MENU_SHOW_GROUP_INVITES, 1001, R.string.group_invites);
        return true;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// All three callbacks are built as fields before the fragment is attached, so each one
		// gets the activity here.
		callback.setActivity(activity);
		join_callback.setActivity(activity);
		callback_load_more.setActivity(activity);
	
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
	        Cursor cursor = (Cursor) adapter.getItemAtPosition(position);
	        if ( cursor == null ) {
	            return;
	        }
	        cursor.moveToPosition(position);
	        
	        final Long group_id = cursor.getLong(cursor.getColumnIndex("_id"));
	    	// In picking mode a click ends the activity with the group id and the repost and
	    	// wall_object extras it was started with.
	    	if (select_group || select_group_all)
    		{
	    		Intent intent = new Intent();
	    		intent.putExtra("group_id", group_id);
	    		intent.putExtra("repost_post_id", repost_post_id);
	    		intent.putExtra("repost_post_owner_id", repost_post_owner_id);
	    		intent.putExtra("wall_object", wall_object);
	    		getActivity().setResult(Activity.RESULT_OK, intent);
	    		getActivity().finish();
	            return;
    		}
    		
    		// Delete mode is on while the selection is non-empty, so a click toggles the row
    		// instead of opening it.
    		if (selected_mode_for_delete)
    		{
				selectGroupForDelete(group_id);
				return;	
			}
    		
            NewsCursorAdapter.ShowGroup(group_id, getActivity());    
       }
    };
    
    private void deleteSelectedGroups() {
        // Copied first because clearSelectedGroups empties the shared set that the worker thread
        // would otherwise iterate.
        final ArrayList<Long> ids = new ArrayList<Long>(selectedGroups);

        clearSelectedGroups();

		new Thread() {
			public void run() {
				// Rows are removed locally and requeried before the server call, so the list
				// updates without waiting for the network.
				for (long group_id: ids)
					KApplication.db.deleteUserGroup(user_id, group_id);
				requeryOnUiThread();

				showProgressBar(true);
				KApplication.session.deleteGroups(ids, null, getActivity());
				showProgressBar(false);
			}
		}.start();
    }
    
    private void selectGroupForDelete(long group_id) {
		if (selectedGroups.contains(group_id))
			selectedGroups.remove(group_id);
		else{
			// Adding stops at 25 selected groups; a click on a further unselected row does
			// nothing, but removal still works.
			if (selectedGroups.size()<25)
				selectedGroups.add(group_id);
		}
		// Redraws the selection marks, then updates the delete bar and button text from the new
		// set size.
		notes.notifyDataSetChanged();        	
		checkDeleteGroups();
    }

	private void joinKateGroup() {
		showProgressBar(true);
		new Thread() {
			public void run() {
				KApplication.session.joinGroup(26062647L, null, join_callback, getActivity());
			}
		}.start();
	}

	private Callback join_callback = new Callback(getActivity()) {
		@Override
		public void error(Throwable e) {
			showProgressBar(false);
			super.error(e);
		}
		
		@Override
		public void ready(Object obj) {
			showProgressBar(false);
			String result = (String) obj;
			// Only a result of "1" counts as joined; then the group list is reloaded so the new
			// membership appears.
			if (result!=null && result.equals("1")) {
				displayToast(R.string.joined);
				refreshInThread();
			}
		}
	};
	
	private DialogInterface.OnClickListener joinKateGroupClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog,	int which) {
			joinKateGroup();
		}
	};

	private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Skips text equal to the constraint last stored by runQuery, so repeated
			// notifications don't start another query.
			if (s==null || s.toString().equals(current_filter))
            	return;
	        ((CursorAdapter) group_list.getAdapter()).getFilter().filter(s);
            if (btn_clear != null)
            	btn_clear.setVisibility(((s!=null) && s.length()>0)?View.VISIBLE:View.GONE);
        }
    };

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
	        Cursor cursor = (Cursor) adapter.getItemAtPosition(position);
			// A long click in delete mode returns false, so no menu opens while a selection is in
			// progress.
			if (selected_mode_for_delete)
				return false;
	        if ( cursor == null ) {
	            return false;
	        }
	        cursor.moveToPosition(position);
	        
	        final Long group_id = cursor.getLong(cursor.getColumnIndex("_id"));
	        if (group_id==null)
				return false;
       	
				ArrayList<MenuItemDetails> MENU = new ArrayList<MenuItemDetails>();
				final int ITEM_COPY = 1;
				final int ITEM_SELECT_FOR_DELETE = 2;
				MENU.add(new MenuItemDetails(R.string.copy_link, ITEM_COPY));
				// The delete entry is offered only on the user's own list. Items are looked up
				// through their code, so their positions can change.
				if (isMe)
					MENU.add(new MenuItemDetails(R.string.delete, ITEM_SELECT_FOR_DELETE));

				AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setItems(MenuItemDetails.toArray(MENU), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (MENU.get(which).code)
						{											
						case ITEM_COPY:
		                    Helper.copyGroupLink(group_id, getActivity());
	                        break;
	                        
						case ITEM_SELECT_FOR_DELETE:
							selectGroupForDelete(group_id);
							break;
						}
					}
				})
				.create();
			
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();

				return true;
       }
    };
    
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() 
    {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) { }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// An empty list is skipped, so no page is requested before any rows exist.
			if (totalItemCount==0)
				return;
            loadMoreIfReqired();
		}
    };
    
    private void showInviteDialogMaybe(boolean user_in_kate_group)
    {
    	try {
	    	String mid = KApplication.session.getMid();
	    	// True only when the shown list belongs to the session user.
	    	boolean my_page = Long.parseLong(mid)==user_id;
	    	// A user already in the group is marked as shown, so the invite is never offered later
	    	// for that mid.
	    	if (user_in_kate_group)
	    		GroupInvite.setShown(mid);
	    	
	    	// All four conditions must hold, and randomRatio adds a chance element on top of the
	    	// stored flag.
	    	if (my_page && !user_in_kate_group && !GroupInvite.getShown(mid) && GroupInvite.randomRatio())
	    	{
	    		// Marked before showing, so later loads skip the dialog through getShown even if
	    		// it is dismissed.
	    		GroupInvite.setShown(mid);
	    		showInviteDialog();
	    	}
    	} catch (Throwable e) {
    		Helper.reportError(e);
    		e.printStackTrace();
   	    }
    }
    
    private void showInviteDialogMaybeInUiThread(final boolean user_in_kate_group)
    {
    	// Callbacks arrive on worker threads, possibly after the activity is gone, so the dialog
    	// is posted only to a live activity.
    	if (getActivity()==null || getActivity().isFinishing())
    		return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				showInviteDialogMaybe(user_in_kate_group);
			}
		});
    }

    private void showInviteDialog()
    {
    	new AlertDialog.Builder(getActivity())
        .setIcon(R.drawable.ic_key_person_add)
    	.setTitle(R.string.invite_to_group_window_title)
        .setMessage(R.string.invite_to_group_window_body)
        .setPositiveButton(R.string.invite_to_group_join, joinKateGroupClick)
        .setNegativeButton(R.string.not_now, null)
        .create().show();
    }

    int offset = 0;
    /**
     * Handles later pages. It follows the same state rules as callback but never shows the invite
     * dialog or chains another load.
     */
    Callback callback_load_more = new Callback(getActivity()) {
		@Override
		public void error(Throwable e) {
			super.error(e);
			state = 2;
			showProgressBar(false);
		}
		
		@Override
		public void ready(Object obj) {
			ArrayList groups = (ArrayList)obj;
			offset += groups.size();

			KApplication.db.createUserGroups(groups, user_id, false);
			if (groups.size() >= page_size*0.9)
				state = 0;
			else
				state = 3;//all loaded
    		requeryOnUiThread();
    		showProgressBar(false);
    	}
	};

	private void loadMore()
    {
        new Thread(){
            public void run()
            {
            	KApplication.session.getUserGroups(user_id, "start_date", page_size, offset, callback_load_more, getActivity());
            }
         }.start();
    }	
    
    /**
     * Synchronized, so a scroll event and a finishing callback can't both see state 0 and start
     * two pages.
     */
    private synchronized void loadMoreIfReqired()
	{
		if (group_list==null)
			return;

    	int count = group_list.getCount();
   	    // This simplifies to the last visible position plus one. For example, if positions 90 to
   	    // 97 are visible, it is 98.
   	    int lastInScreen = group_list.getFirstVisiblePosition() + (group_list.getLastVisiblePosition() - group_list.getFirstVisiblePosition() + 1);
   	    // With 100 rows and a value of 98, 98 >= 98, so a page is loaded once the user is within
   	    // two rows of the end.
   	    boolean need_load = lastInScreen >= count - 2;
   	    if (need_load && state==0)
   	    {
            Log.i("Kate.GroupsFragment", "Loading more");
            // Set before the thread starts, so scroll events arriving meanwhile don't trigger
            // loadMore again.
            state = 1;
            loadMore();
            showProgressBar(true);
   	    }
   	}

    private void requeryOnUiThread()
    {
    	// Returns early when the fragment is detached, since results may arrive after the user has
    	// left.
    	if (getActivity() == null)
    		return;
    	getActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			try {
    				if (cursor != null)
    					cursor.requery();
    			} catch (Throwable e) {
    				e.printStackTrace();
    				Helper.reportError(e);
    			}
    		}
    	});
    }
    
    private void displayData()
    {
    	try{
	        // The first query uses an empty constraint. The cursor is managed so the activity
	        // lifecycle deactivates and requeries it.
	        cursor = KApplication.db.fetchUserGroups(user_id, type, "", select_group, show_my_groups, toSortByDate(), null);
	        startManagingCursor(cursor);
	
	        // Setup the adapter
	            notes = new GroupsAdapter(getActivity(), cursor, selectedGroups);
	
	            notes.setFilterQueryProvider(new FilterQueryProvider() {
	                public Cursor runQuery(CharSequence constraint) {
	                    // Records the applied constraint for filterTextWatcher and for
	                    // reFetchData.
	                    current_filter = constraint;
	                    // The previous cursor is only unmanaged here; the adapter's change of
	                    // cursor takes care of the old one.
	                    stopManagingCursor(cursor);
	                    cursor = KApplication.db.fetchUserGroups(user_id, type, constraint.toString(), select_group, show_my_groups, toSortByDate(), null);
	                    startManagingCursor(cursor);
	                    return cursor;
	                }
	            });
	            group_list.setAdapter(notes);
    	} catch (Exception e) {
    		Helper.reportError(e);
    		Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
    		e.printStackTrace();
    	}
    }

	private void reFetchData()
	{
    	if (cursor!=null)
    	{
    		// The old cursor is closed here because changeCursor is skipped when the adapter does
    		// not exist yet.
    		stopManagingCursor(cursor);
           	cursor.close();
    	}
        // Refetching keeps the current filter constraint.
        cursor = KApplication.db.fetchUserGroups(user_id, type, current_filter.toString(), select_group, show_my_groups, toSortByDate(), null);
        startManagingCursor(cursor);
        if (notes!=null)
        	notes.changeCursor(cursor);
	}

	/**
	 * Clearing the text fires filterTextWatcher, which refilters with an empty constraint and
	 * hides this button.
	 */
	View.OnClickListener onClickClear = (v) -> filterText.setText("");

	private void setupFilterSpinner() {
        if (getActivity() == null)
        	return;
        
        // On tablet UI the filter lives in the options menu instead, as fillMenuItems adds
        // PROFILE_MENU_GROUPS_FILTER only there.
        if (KApplication.isTabletUi)
        	return;
        
        String[] s = getResources().getStringArray(getFilterItemsArrayId());

        ArrayList<String> spinnerArray = new ArrayList<String>();
        for (int i=0; i<s.length; i++)
        	spinnerArray.add(s[i]);

	    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            	changeSource(position);
            }  
        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) { }
        };
        ((BaseActivity)getActivity()).setupFilterSpinner(spinnerArray, onItemSelectedListener, 0);
	}

    private void showFilterDialog()
    {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle(R.string.filter);
         DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        	 @Override
        	 public void onClick(DialogInterface dialog, int item) {
        		changeSource(item);
        	 }
         };
         builder.setItems(getFilterItemsArrayId(), onClickListener);
         AlertDialog alert = builder.create();
         alert.show();
    }
    
    private int getFilterItemsArrayId()
    {
    	return isMe ? R.array.filter_items_groups_mine : R.array.filter_items_groups_other;
    }

    /**
     * Item 0 shows every group, 1 sets type 2 (events, sorted by start date), and 2 clears the
     * type and sets show_my_groups. Other indexes act as 0.
     */
    private void changeSource(int nItemId) {
        Integer t = null;
        boolean show_my = false;
        switch (nItemId)
        {
        case 1:
        	t = 2; break;
        case 2:
        	t = null;
        	show_my = true;
        	break;        	
        }
        
        // The query runs again only when the choice changes, so picking the current item repeats
        // no work.
        if (type!=t || show_my_groups!=show_my)
        {
	        type = t;
	        show_my_groups = show_my;
	        reFetchData();
        }
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}

	// events (type 2) are sorted by start date
	private boolean toSortByDate()
    {
    	return type!=null && type.intValue()==2;
    }

	void onGroupSearch() {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.putExtra("su.normedex.sovietkate.search_group", true);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
	        case PROFILE_MENU_GROUPS_FILTER: {
	        	showFilterDialog();
		        return true;
	        }
	        case MENU_SHOW_GROUP_INVITES: {
				showInvitesActivity();
	        	return true;
	        }
	        case PROFILE_MENU_NEW_GROUP: {
	        	showNewGroupActivity();
	        	return true;
	        }
			default: {
				return super.onOptionsItemSelected(item);
			}
        }    		
	}	

	private void showNewGroupActivity() {
		startActivity(new Intent(getActivity(), NewGroupActivity.class));
	}

	private void showInvitesActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), GroupsInvitesActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		user_id = getArguments().getLong("su.normedex.sovietkate.user_id");
		// isMe decides the menu entries, the filter array and whether a long click offers
		// deleting.
		long mid = Long.parseLong(KApplication.session.getMid());
		isMe = user_id==mid;

		select_group = getArguments().getBoolean("su.normedex.sovietkate.select_group", false);
		select_group_all = getArguments().getBoolean("select_group_all", false);
		repost_post_id = getArguments().getLong("repost_post_id", 0);
		repost_post_owner_id = getArguments().getLong("repost_post_owner_id", 0);
		wall_object = getArguments().getString("su.normedex.sovietkate.wall_object");

		// Only a fresh creation starts a network load; a recreated fragment keeps using the rows
		// already in the database.
		if (savedInstanceState == null)
			refreshInThread();
	}

	private void clearSelectedGroups() {
		selectedGroups.clear();
		checkDeleteGroups();		
	}

	private void checkDeleteGroups() {
		// The views exist only after onCreateView, so earlier calls change nothing, not even the
		// selected_mode_for_delete flag.
		if (ll_delete_region==null || btn_delete==null)
			return;
		selected_mode_for_delete = selectedGroups.size() > 0;
		ll_delete_region.setVisibility(selected_mode_for_delete ? View.VISIBLE : View.GONE);
		// With three selected groups the button reads the delete string followed by "(3)"; with
		// none, the cancel string.
		btn_delete.setText(selected_mode_for_delete ? getText(R.string.delete)+"("+selectedGroups.size() + ")" : getText(R.string.cancel));
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.groups, container, false);

		// Runs before the list exists, since the spinner belongs to the hosting BaseActivity and
		// not to this layout.
		setupFilterSpinner();

		filterText = (EditText) v.findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);

		btn_clear = (ImageButton) v.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(onClickClear);

		group_list = (ListView) v.findViewById(R.id.list);
        group_list.setOnItemClickListener(onItemClickListener);
        group_list.setOnItemLongClickListener(onItemLongClickListener);
        group_list.setOnScrollListener(scrollListener);

		ll_delete_region = (LinearLayout) v.findViewById(R.id.ll_delete_region);

		View btn_cancel = v.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(view -> clearSelectedGroups());
		btn_delete = (Button) v.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(view -> deleteSelectedGroups());

		setButtonsBg(v);
		// Runs last because displayData sets the adapter on group_list, which must already be
		// found.
		displayData();
		return v;
    }

	@Override
	public void onDestroy() {
		// Detaching the adapter and dropping the cursor and adapter stops late callbacks from
		// requerying through this fragment.
		group_list.setAdapter(null);
		notes = null;
		cursor = null;
		super.onDestroy();
	}

}
