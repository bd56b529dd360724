/*
 * Screen that lists cached and queued videos with their download states and lets the user filter
 * them, play, retry, delete or clear all. displayNewData loads the list and the state map from the
 * database and reapplies the current filter. onFilterVideos hands the adapter either the full list
 * or a filtered copy, so videos always keeps the full set. The activity registers a service
 * callback in onCreate and removes it in onDestroy. Through that callback, list changes reload
 * from the database and progress changes repaint the rows at most once per second.
 */
package su.normedex.sovietkate.video_cache;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.MenuItemDetails;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.VideoListAdapter;
import su.normedex.sovietkate.VideoLogic;
import su.normedex.sovietkate.api.Video;

public class VideoCacheActivity extends BaseActivity {

    private VideoListAdapter adapter;
    /**
     * Full unfiltered list. The adapter is shown either this list or a filtered copy of it.
     */
    private ArrayList<Video> videos = new ArrayList<Video>();
    private EditText filterText;
    private ListView lv_video_list;
    private ImageButton btn_clear;

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Item id 1 is the one onOptionsItemSelected maps to the clear confirmation. It is offered
        // only when there is something to clear.
        if (videos.size() > 0)
            menu.add(0, 1, 500, R.string.menu_clear_cache);
        return true;
    }

    private void confirmClearCache(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.clear_cache_confirm)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCache();
                    }
                })
                .setNegativeButton(R.string.button_no, null);

        AlertDialog dialog = adb.create();
        // Clearing happens only through the yes button; a touch outside cancels the dialog.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_cache);

        setHeaderTitle(R.string.my_videos);
        setupMenuButton();

        lv_video_list = (ListView)findViewById(R.id.lv_video_list);

        filterText = (EditText)findViewById(R.id.et_filter);

        filterText.addTextChangedListener(filterTextWatcher);

        btn_clear = (ImageButton)findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires the watcher, which shows the full list and hides this
                // button.
                filterText.setText("");
            }
        });

        adapter = new VideoListAdapter(this);
        // Turns on per-row state display, fed by the downloadStates map set in displayNewData.
        adapter.displayDownloadStates = true;
        lv_video_list.setAdapter(adapter);
        // This must follow setAdapter, because onFilterVideos returns early while the adapter is
        // null.
        displayNewData();

        lv_video_list.setOnItemClickListener(listener);

        // The service keeps only a weak reference, so the serviceCallback field is what keeps the
        // callback alive.
        VideoCacheService.addCallback(serviceCallback);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                confirmClearCache();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list empties on screen at once, while the database rows and files are removed on a
     * background thread.
     */
    private void clearCache(){
        videos.clear();
        adapter.notifyDataSetChanged();
        VideoCache.clearInThread();
    }

    @Override
    public void onDestroy() {
        VideoCacheService.removeCallback(serviceCallback);
        super.onDestroy();
    }

    private void displayNewData() {
        adapter.downloadStates = KApplication.db.getDownloadVideoStates();
        // The states and the list are reloaded together so the adapter's state map matches the
        // rows it shows.
        videos = KApplication.db.getVideoDownloads();
        // Shown through the filter the user typed, if any.
        onFilterVideos(filterText.getText().toString().toLowerCase());
    }

    private void removeFromLocalListAndNotify(long vid, long owner_id){
        // Only the first match by vid and owner is removed. The break is required, because
        // iterating further after remove would throw ConcurrentModificationException.
        for (Video v: videos){
            if (v.vid == vid && v.owner_id==owner_id){
                videos.remove(v);
                break;
            }
        }
        if (adapter!=null){
            onFilterVideos(filterText.getText().toString().toLowerCase());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The service calls these methods from its worker thread, so each one posts its work to the UI
     * thread.
     */
    private VideoCacheService.Callback serviceCallback = new VideoCacheService.Callback() {
        @Override
        public void onListChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayNewData();
                }
            });
        }

        @Override
        public void onProgressChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long t=System.currentTimeMillis();
                    // Progress fires for every chunk of up to 1024 bytes, so repaints are
                    // throttled. For example, with last_notify at 5000, events at 5400 and 6001
                    // cause only the second to repaint.
                    if (t - last_notify > 1000){
                        adapter.notifyDataSetChanged();
                        last_notify=t;
                    }
                }
            });
        }
    };
    /**
     * Read and written only on the UI thread, inside the runnable above.
     */
    long last_notify = 0;

    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            final Object[] tag=(Object[])view.getTag();
            // Rows are expected to carry a five-element Object[] tag whose first two entries are
            // the vid and the owner. Any other view is ignored.
            if (tag==null || tag.length!=5)
                return;
            final long video_id=(Long)tag[0];
            final long owner_id=(Long)tag[1];

            displayContextMenu(video_id, owner_id);
        }
    };

    private void displayContextMenu(final long video_id, final long owner_id){
        final ArrayList<MenuItemDetails> menuItems=new ArrayList<MenuItemDetails>();
        menuItems.add(new MenuItemDetails(R.string.video_menu_play, 1));
        int dlstatus = KApplication.db.getDownloadVideoStatus(video_id, owner_id);
        // Retry is offered only for status 3, the failure status the service sets.
        if (dlstatus==3){
            menuItems.add(new MenuItemDetails(R.string.video_menu_try_again, 2));
        }
        menuItems.add(new MenuItemDetails(R.string.menu_delete, 3));

        AlertDialog.Builder adb=new AlertDialog.Builder(this);
        adb.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // The dialog index is mapped through menuItems to an action code, because the
                // optional retry entry shifts the positions.
                switch (menuItems.get(index).code){
                    case 1:
                        VideoLogic.fetchAndPlay(video_id, owner_id, null, VideoCacheActivity.this);
                        break;
                    case 2:
                        VideoCache.retry(video_id, owner_id);
                        break;
                    case 3:
                        // This updates the database and the file. The local list is then updated
                        // directly, without reloading from the database.
                        VideoCache.remove(video_id, owner_id);
                        removeFromLocalListAndNotify(video_id, owner_id);
                }
            }
        });
        AlertDialog dialog=adb.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @SuppressLint("DefaultLocale")
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onFilterVideos(s.toString().toLowerCase());

            if (btn_clear!=null){
                // The clear button shows only while there is text.
                int vis = ((s==null || s.length()<=0) ? View.GONE : View.VISIBLE);
                btn_clear.setVisibility(vis);
            }
        }
    };

    private void onFilterVideos(String q){
        // Matching is a case-insensitive substring test on the title or the description, so each
        // video needs both fields non-null. An empty query shows the full list.
        if (adapter==null || videos==null || q==null)
            return;
        if (q.length()==0)
            adapter.displayNewData(videos);
        else{
            ArrayList<Video> filtered_videos=new ArrayList<Video>();
            synchronized (videos){
                for (Video video: videos){
                    if (video.title.toLowerCase().contains(q) || video.description.toLowerCase().contains(q)){
                        filtered_videos.add(video);
                    }
                }
            }
            adapter.displayNewData(filtered_videos);
        }
    }

}
