/*
 * Shows the users who have asked to join a group, fetched page by page through the session's
 * getRequestsGroups call on background threads. A refresh requests the first page with one
 * callback, which replaces the member list. Scrolling near the bottom requests the next page with
 * a second callback, which appends to that list. The state field gates scroll-triggered loads, and
 * each result is pushed to the list adapter on the UI thread. Tapping a row opens the user's
 * profile, and a long press offers a small action menu.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class RequestsToGroupActivity extends BaseActivity{
    private ListView lv_list;
    /**
     * Sent as the count for every request, both first page and later pages.
     */
    private int user_page_size = 50;
    // 0 - ready to load more, 1 - loading, 2 - load error, 3 - nothing more to load
    private int state = -1;
    /**
     * Receives every scroll-state change from the list's scroll listener.
     */
    private ScrollPauser pauser = new ScrollPauser();

    private ArrayList<User> members = new ArrayList<User>();
    private RequestsToGroupListAdapter adapter;
    private long group_id;

    /**
     * Handles first-page results: a non-null list replaces members and sets state to 0 so paging
     * can start; a null list keeps the previous members but still redraws them.
     */
    private Callback callback = new Callback(this) {
        public void ready(Object data) {
            if (RequestsToGroupActivity.this == null)
                return;
            ArrayList<User> arr = (ArrayList<User>)data;
            RequestsToGroupActivity.this.showProgressBar(false);
            if (arr != null) {
                members = arr;
                state = 0;
            }
            displayDataInUI(members);
        }
        // Only hides the progress bar, so state keeps whatever value it had before the refresh.
        public void error(Throwable e){
            super.error(e);
            RequestsToGroupActivity.this.showProgressBar(false);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // Each row view carries its User as the tag; rows without one are ignored.
            User user = (User)v.getTag();
            if ( user != null ) {
                KApplication.db.createOrUpdateUser(user, false);
                Helper.ShowProfile(String.valueOf(user.uid), RequestsToGroupActivity.this);
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
            final User user = (User)v.getTag();
            // Returning false leaves the long press unconsumed when the row has no user.
            if (user == null)
                return false;
            KApplication.db.createOrUpdateUser(user, false);
            final String user_id = String.valueOf(user.uid);

            // The dialog reports the tapped index, which matches this list's order, so
            // menuItems.get(item) recovers the code that the switch uses.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            menuItems.add(new MenuItemDetails(R.string.btn_profile, 1));
            menuItems.add(new MenuItemDetails(R.string.btn_send_pm, 2));
            menuItems.add(new MenuItemDetails(R.string.btn_ban, 3));

            AlertDialog menu_dialog = new AlertDialog.Builder(Helper.getBaseActivity(RequestsToGroupActivity.this))
                    .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            MenuItemDetails mi = menuItems.get(item);
                            switch (mi.code) {
                                case 1:
                                    Helper.showMessages((long) Long.parseLong(user_id), RequestsToGroupActivity.this);
                                    break;
                                case 2:
                                    ProfileFragment.showNewMessage(user_id, RequestsToGroupActivity.this);
                                    break;
                                case 3:
                                    Helper.showGroupBlockActivity(group_id, Long.parseLong(user_id), RequestsToGroupActivity.this);
                                    break;
                            }
                        }
                    }).create();
            menu_dialog.setCanceledOnTouchOutside(true);
            menu_dialog.show();
            return true;
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            if (totalItemCount == 0)
                return;
            // Fires within two rows of the end, e.g. 50 rows with first visible 40 and 8 visible
            // gives 48 >= 48.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-2;
            // Setting state to 1 before the request stops further scroll events from starting
            // another load; states 2 and 3 also block scroll loads.
            if( loadMore && state == 0 ) {
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }

        public void onScrollStateChanged(AbsListView v, int s) {
            pauser.scrollStateChanged(s);
        }
    };
    private Callback load_more_callback = new Callback(this) {
        // A null page sets state 2; otherwise the page is appended, and an empty page sets state 3
        // so paging stops.
        public void ready(Object data) {
            if (RequestsToGroupActivity.this == null)
                return;
            if (data == null) {
                state = 2;
                showProgressBar(false);
                return;
            }
            ArrayList<User> arr = (ArrayList<User>)data;
            members.addAll(arr);

            displayDataInUI(members);

            if (arr.size() > 0)
                state = 0;
            else
                state = 3;
            showProgressBar(false);
        }
        public void error(Throwable e){
            super.error(e);
            state = 2;
            showProgressBar(false);
        }
    };

    /**
     * The adapter is created on first use, bound to this group, and reused afterwards; any failure
     * is reported and shown as a toast.
     */
    private void displayData(ArrayList<User> users) {
        try {
            if (adapter == null) {
                adapter = new RequestsToGroupListAdapter(group_id, this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(users);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * Callbacks may arrive off the UI thread, so the adapter update is posted to it, and nothing
     * is shown once the activity is finishing.
     */
    private void displayDataInUI(final ArrayList<User> users) {
        if (isFinishing()) return;
        this.runOnUiThread(new Runnable() {
            public void run() {
                displayData(users);
            }
        });
    }

    private void loadMore() {
        new Thread() {
            public void run() {
                if (KApplication.session == null)
                    return;

                // The offset equals the number of users already held, e.g. 100 after two full
                // pages of 50.
                int offset = members.size();
                KApplication.session.getRequestsGroups(group_id, "photo_100,online", offset, user_page_size, load_more_callback, RequestsToGroupActivity.this);
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members_activity);
        setHeaderTitle(R.string.requests_to_group);
        setupRefreshButton();

        // A missing or zero group id ends the activity before any view is set up.
        group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);
        if (group_id == 0) {
            finish();
            return;
        }

        lv_list = (ListView) findViewById(R.id.lv_list);
        lv_list.setOnScrollListener(scrollListener);
        lv_list.setOnItemClickListener(onItemClickListener);
        lv_list.setOnItemLongClickListener(onItemLongClickListener);

        refreshInThread();
        // State 0 lets the scroll listener request further pages.
        state = 0;

        refreshInThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from the list when the activity is destroyed.
        if (lv_list != null)
            lv_list.setAdapter(null);
    }

    /**
     * Reloads from offset 0, so the first-page callback replaces the whole list.
     */
    protected void onRefreshButton() {
        refreshInThread();
    }

    public void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                // Without a session nothing is requested and no callback runs.
                if (KApplication.session == null)
                    return;
                KApplication.session.getRequestsGroups(group_id, "photo_100,online",0, user_page_size,callback, RequestsToGroupActivity.this);
            }
        }.start();
    }
}
