/*
 * Lists the signed-in account's friends grouped by birthday month, built from the local database.
 * onCreate fills the list from cached rows at once, then starts a background download when the
 * last refresh is more than a day old; the refresh button and the menu item start one every time.
 * The download callback stores the friends in the database and redraws the list on the UI thread.
 * Tapping a friend opens the profile, and a long press offers the profile or a new message.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;

public class BirthdaysActivity extends BaseActivity {
    /**
     * Friend fields requested from the server, also used by BirthdayService. bdate supplies the
     * birthdate strings that BirthdayHelper parses.
     */
    public static String fields = "first_name,last_name,photo_100,bdate";

    /**
     * Account id from the session, set in onCreate.
     */
    private Long user_id = null;
    private ListView lv_user_list;
    BirthdayHelper birthdayHelper = new BirthdayHelper();

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Each row view carries the friend's id as a String tag; a row whose tag is null gets
            // no menu.
            final String str_uid = (String)view.getTag();
            if (str_uid == null) return false;

            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            // Codes 1 and 2 are matched in the click handler below, which looks items up by their
            // position in menuItems.
            menuItems.add(new MenuItemDetails(R.string.view_profile, 1));

            menuItems.add(new MenuItemDetails(R.string.send_message, 2));
            AlertDialog dialog = new AlertDialog.Builder(Helper.getBaseActivity(BirthdaysActivity.this))
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (menuItems.get(item).code) {
                            case 1:
                                Helper.ShowProfile(str_uid, BirthdaysActivity.this);
                                break;
                            case 2:
                                ProfileFragment.showNewMessage(str_uid, BirthdaysActivity.this);
                                break;
                            }
                    }
                }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            return true;
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final String uid = (String)view.getTag();
            if (uid == null) return;
            Helper.ShowProfile(uid, BirthdaysActivity.this);
        }
    };
    
    /**
     * Rebuilds the rows from the database. Only the first call creates the adapter and jumps to
     * the first upcoming birthday; later calls hand the new rows to the existing adapter.
     */
    private void displayData() {
        try {
            ArrayList<Object[]> groupData = birthdayHelper.buildBirthdayTree(user_id, BirthdaysActivity.this);
            BirthdaysListAdapter adapter =  (BirthdaysListAdapter) lv_user_list.getAdapter();
            if (adapter==null){
                adapter = new BirthdaysListAdapter(groupData, this);
                lv_user_list.setAdapter(adapter);
                int dayToSelect = BirthdayHelper.getDayToSelect(groupData);
                lv_user_list.setSelection(dayToSelect);
            }else{
                adapter.displayNewData(groupData);
            }
            
        } catch (Exception ex) {
            Helper.reportError(ex);
            Toast toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            ex.printStackTrace();
        }
    }

    private su.normedex.sovietkate.session.Callback callback = new su.normedex.sovietkate.session.Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            ArrayList<User> friends = (ArrayList<User>)result;
            // Saved to the database before the finishing check, so friends fetched for a closing
            // screen still reach the cache.
            KApplication.db.createFriends(friends, user_id);

            if (isFinishing()) return;
                        
            // The redraw is posted to the UI thread because the request was started from a
            // background thread.
            runOnUiThread(new Runnable() { public void run() {
                displayData();
                showProgressBar(false);
            }});
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session there is no account id, so the screen closes.
        if (KApplication.session == null) {
            finish();
            return;
        }
        
        setContentView(R.layout.activity_friends);
        setHeaderTitle(R.string.birthdays);
        setupRefreshButton();

        lv_user_list = (ListView) findViewById(R.id.friend_list);
        lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
        lv_user_list.setOnItemClickListener(onItemClickListener);

        user_id = Long.parseLong(KApplication.session.getMid());

        displayData();
        // Reload friends from the server if the cached data is outdated
        refreshInThreadSometimes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 23 is handled in onOptionsItemSelected.
        menu.add(0, 23, 500, R.string.Refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 23: refreshInThread(); break;
        };
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Runs getFriends on a new thread, and showProgressBar(true) is called from that thread as
     * well.
     */
    void refreshInThread() {
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.getFriends(user_id, fields, callback, BirthdaysActivity.this);
            }
        }.start();
    }
    
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    long max_period = 1000*60*60*24;

    /**
     * Refreshes when more than max_period has passed since the stored refresh time, and a
     * never-stored time of 0 always qualifies. The time is stamped as the request starts, so after
     * a failed download the next automatic try waits another day.
     */
    void refreshInThreadSometimes() {
        if (System.currentTimeMillis() - BirthdayHelper.getLastRefresh(this, user_id) > max_period) {
            refreshInThread();
            BirthdayHelper.updateLastRefresh(this, user_id);
        }
    }
}
