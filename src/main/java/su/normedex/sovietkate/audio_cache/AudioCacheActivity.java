/*
 * Screen that lists the cached tracks with their download states, a text filter and
 * drag-to-reorder. The full list lives in audios, while the adapter shows a filtered copy;
 * positions from the list view therefore index adapter.audios and are mapped back to audios by
 * object before reordering. The new order is saved through updateOrder. The screen registers with
 * AudioCacheService and PlaybackService in onCreate and unregisters in onDestroy. Download events
 * arrive on the service's worker thread and are posted to the UI thread, with progress redraws
 * throttled to about one per second.
 */
package su.normedex.sovietkate.audio_cache;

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
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import su.normedex.sovietkate.AudioClickHelper;
import su.normedex.sovietkate.AudioListAdapter;
import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.PlaybackService;
import su.normedex.sovietkate.Player;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Audio;

public class AudioCacheActivity extends BaseActivity {
    /**
     * Passed to CreateContextMenu on every item click; being static, it is shared by all
     * instances.
     */
    static int source;
    private AudioListAdapter adapter;
    private ListView list;
    private ImageButton btn_clear;
    private EditText filterText;
    /**
     * The full, unfiltered list in database order; the adapter holds only the subset that passes
     * the filter.
     */
    ArrayList<Audio> audios;
    /**
     * Time in milliseconds of the last progress redraw, used by onProgressChanged to throttle.
     */
    long last_notify=0;

    /**
     * The list and view are emptied before the background deletion starts, so the screen clears
     * without waiting for disk work.
     */
    private void clearCache() {
        audios.clear();
        adapter.notifyDataSetChanged();
        AudioCache.clearInThread();
    }

    private void confirmClearCache() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.confirm_clear_cache).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearCache();
            }

        }).setNegativeButton(R.string.cancel_button, null);
        AlertDialog dlg = alertDialog.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    private void displayNewData() {
        // States are set before the list so rows drawn by the filter call below already have them.
        adapter.downloadStates=KApplication.db.getDownloadStates();
        audios = KApplication.db.getDownloads();
        // Shown through the filter the user typed, if any.
        onFilterAudios(filterText.getText().toString().toLowerCase());
    }

    /**
     * Case-insensitive substring match on title or artist; callers pass s already lowercased. An
     * empty string shows the full list. A null adapter, list or string does nothing, which covers
     * text events that arrive before onCreate has built the adapter.
     */
    private void onFilterAudios(String s) {
        if (adapter == null || audios == null || s == null)
            return;
        if (s.length() == 0)
            adapter.displayNewData(audios);
        else {
            ArrayList<Audio> res = new ArrayList<Audio>();
            for (Audio a : audios) {
                if ((a.title != null && a.title.toLowerCase().contains(s)) ||
                        (a.artist != null && a.artist.toLowerCase().contains(s)))
                    res.add(a);
            }
            adapter.displayNewData(res);
        }
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // The clear item is offered only when the list is non-empty; its id, Menu.FIRST + 0, is
        // handled in onOptionsItemSelected.
        if (audios.size()>0)
            menu.add(0, Menu.FIRST + 0, 500, R.string.clear_cache);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_cache);
        setHeaderTitle(R.string.audio_cache);
        setupPlayerButton();
        setupMenuButton();

        list=(ListView)findViewById(R.id.list);
        TextView text_empty=(TextView)findViewById(R.id.text_empty);
        text_empty.setText(R.string.list_is_empty);
        list.setEmptyView(text_empty);

        filterText = (EditText) findViewById(R.id.filter_text);
        // The watcher is attached before the adapter exists; until it does, onFilterAudios returns
        // early.
        filterText.addTextChangedListener(filterTextWatcher);

        btn_clear = (ImageButton) findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
            }
        });

        adapter = new AudioListAdapter(this,14);
        adapter.displayDownloadStates=true;
        list.setAdapter(adapter);
        // Loaded before the click and drop listeners are set, because both read adapter.audios and
        // audios.
        displayNewData();
        list.setOnItemClickListener(listener);

        ((DragSortListView)list).setDropListener(dropListener);

        // AudioCacheService holds this callback only through a WeakReference; both callbacks are
        // removed again in onDestroy.
        AudioCacheService.addCallback(serviceCallback);
        PlaybackService.addCallback(playerCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        AudioCacheService.removeCallback(serviceCallback);
        PlaybackService.removeCallback(playerCallback);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST + 0:
                confirmClearCache();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Redraws the rows on player errors, state changes and next-track events; the other events
     * cause no redraw here.
     */
    Player.PlayerCallback playerCallback =new Player.PlayerCallback() {

        @Override
        public void onStartBuffering() {
        }

        @Override
        public void onPrepared() {
        }

        @Override
        public void onError() {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onCompletion() {
        }

        @Override
        public void onStateChanged() {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onNextEpisode() {
            adapter.notifyDataSetChanged();
        }

    };

    /**
     * Invoked from the service's download thread, so each handler switches to the UI thread before
     * touching the adapter.
     */
    AudioCacheService.Callback serviceCallback=new AudioCacheService.Callback(){

        @Override
        public void onListChanged() {
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    displayNewData();
                }

            });
        }

        @Override
        public void onProgressChanged() {
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    // Progress fires for every 1024-byte chunk, but a redraw happens only after
                    // more than 1000 ms. A fast download therefore redraws about once per second,
                    // and skipped updates are not replayed.
                    long time=System.currentTimeMillis();
                    if (time-last_notify>1000){// реже лочит основной поток
                        adapter.notifyDataSetChanged();
                        last_notify=time;
                    }
                }

            });
        }

    };

    /**
     * After AudioClickHelper removes a track from the cache, the list and states are reloaded from
     * the database.
     */
    private AudioClickHelper.AudioClickHelperCallback audioCallback=new AudioClickHelper.AudioClickHelperCallback(){
        public void audioDeletedFromCache(long aid) {
            displayNewData();
        };
    };

    AudioClickHelper audioHelper=new AudioClickHelper(this,audioCallback);

    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the filtered list shown, not audios.
            Audio audio = adapter.audios.get(position);
            // Compares the track owner with the session's getMid() parsed as a long; this needs an
            // active session.
            boolean my = audio.owner_id == Long.parseLong(KApplication.session.getMid());
            audioHelper.CreateContextMenu(audio, my, audios, false, null, true, true, source,14L,null,null,null,false);
        }
    };

    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s,
                                  int start, int before, int count) {
            onFilterAudios(s.toString().toLowerCase());
            if (btn_clear != null) {
                // The clear button is visible only while the filter has text.
                btn_clear.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
            }

        }
    };

    DragSortListView.DropListener dropListener=new DragSortListView.DropListener(){

        @Override
        public void drop(int from, int to) {
            // Positions refer to the filtered list and are mapped to the full list by object. With
            // audios [A,B,C,D] and the filter showing [B,D], drop(0,1) takes B and D at full
            // indexes 1 and 3. Removing index 1 gives [A,C,D], and inserting at 3 gives [A,C,D,B].
            Audio a=adapter.audios.get(from);
            Audio b=adapter.audios.get(to);
            int fromFull=audios.indexOf(a);
            int toFull=audios.indexOf(b);
            audios.remove(fromFull);
            audios.add(toFull, a);
            adapter.notifyDataSetChanged();
            // Re-applying the filter rebuilds the shown subset from the reordered audios.
            onFilterAudios(filterText.getText().toString().toLowerCase());

            // The whole reordered list is saved, not just the moved item.
            KApplication.db.updateOrder(audios);

        }

    };

}
