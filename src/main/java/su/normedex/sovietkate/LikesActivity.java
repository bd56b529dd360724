/*
 * Lists the users and groups who liked or reposted an item, or who viewed a story, depending on
 * the intent extras. A background thread calls the matching session method, and the callbacks
 * prefetch any missing users or groups before setting the adapter on the UI thread. Tapping a row
 * opens a group page for a negative id and a profile otherwise.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class LikesActivity extends BaseActivity {
    /**
     * Either empty or "copies", the value passed to the likes request when the screen shows
     * reposts.
     */
    private String filter = "";
    private Long item_id;
    /**
     * A non-zero value switches the screen to story viewers, which ignores item_id, item_type and
     * filter.
     */
    private long story_id;
    private Long owner_id;
    private String item_type;

    private ListView lv_user_list;
    private LikesAdapter adapter;

    /**
     * The progress bar is shown here and hidden by the error or ready callback. The network call
     * runs off the main thread.
     */
    private void refreshInThread() {
        showProgressBar(true);

        new Thread(){
            @Override
            public void run(){
                if (story_id!=0)
                {
                    KApplication.session.storiesGetViewers(owner_id, story_id, callbackViewers, LikesActivity.this);

                }
                else
                {
                    KApplication.session.getLikeUsersWithExecute(item_type, item_id, owner_id, filter, callback, LikesActivity.this);
                }
            }
        }.start();
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Menu id 23 is the value that onOptionsItemSelected matches to trigger a refresh.
        menu.add(0, 23, 500, R.string.refresh_menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users_list);

        setupRefreshButton();

        lv_user_list = (ListView) findViewById(R.id.lv_user_list);

        lv_user_list.setOnItemClickListener(onItemClickListener);

        // Missing extras default to 0; the story id is read under a key without the package
        // prefix.
        item_id       = getIntent().getLongExtra("su.normedex.sovietkate.item_id", 0);
        story_id      = getIntent().getLongExtra("story_id", 0);
        owner_id      = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
        item_type     = getIntent().getStringExtra("su.normedex.sovietkate.item_type");
        boolean is_copies = getIntent().getBooleanExtra("su.normedex.sovietkate.is_copies", false);

        if(is_copies) filter = "copies";

        if (story_id!=0)
        {
            setHeaderTitle(R.string.story_viewers);
        }
        else
        {
            setHeaderTitle(is_copies ? R.string.likeshints_winget_reposted : R.string.likeshints_winget_liked);
        }
        refreshInThread();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        lv_user_list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 23:
                refreshInThread();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private Callback callback   = new Callback(this){
        @Override
        public void error(final Throwable error) {
            super.error(error);
            showProgressBar(false);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object result_1){
            // Index 0 holds the reposters and index 1 holds everyone who liked. Reposters are
            // removed from the likes and then put first, so no one appears twice. For example,
            // likes [5,7,9] and copies [7] give [7,5,9].
            ArrayList<ArrayList<Long>> result = (ArrayList<ArrayList<Long>>) result_1;
            final ArrayList<Long> items_ids = result.get(1);
            ArrayList<Long> items_ids_copies = result.get(0);
            items_ids.removeAll(items_ids_copies);
            items_ids.addAll(0, items_ids_copies);

            KApplication.getMissingUsers(items_ids);

            ArrayList<Long> g = new ArrayList<Long>();
            for(Long s : items_ids){
                // Negative ids are groups, so they are negated for the group lookup; null entries
                // are skipped.
                if(s != null && s < 0){
                    g.add(s * -1);
                }
            }
            if(g.size() > 0) KApplication.getMissingGroups(g);

            showProgressBar(false);

            // Adapter creation is posted to the UI thread because this callback runs on the
            // request thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter = new LikesAdapter(items_ids, LikesActivity.this);
                    lv_user_list.setAdapter(adapter);
                }
            });
        };

    };

    private Callback callbackViewers   = new Callback(this){
        @Override
        public void error(final Throwable error) {
            super.error(error);
            showProgressBar(false);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object result_1){
            // Viewers arrive as one flat id list, so only users are prefetched, not groups.
            final ArrayList<Long> items_ids = (ArrayList<Long>) result_1;

            KApplication.getMissingUsers(items_ids);

            showProgressBar(false);

            runOnUiThread(new Runnable() {
                public void run() {
                    adapter = new LikesAdapter(items_ids, LikesActivity.this);
                    lv_user_list.setAdapter(adapter);
                }
            });
        };

    };

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The row tag holds the id as a string: negative ids open a group page and the rest
            // open a profile. An empty tag does nothing.
            String tag = (String) arg1.getTag();
            if (Helper.isNotEmpty(tag)){
                long mid = Long.parseLong(tag);
                if(mid < 0){
                    Helper.showGroup(mid * -1, LikesActivity.this);
                }else{
                    Helper.ShowProfile(mid, LikesActivity.this);
                }
            }
        }
    };

}
