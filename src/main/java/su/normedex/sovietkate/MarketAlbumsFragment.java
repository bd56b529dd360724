package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.MarketAlbum;
import su.normedex.sovietkate.session.Callback;

public class MarketAlbumsFragment extends BaseFragment {
    private GridView lv_album_list;
    private long group_id;

    ArrayList<MarketAlbum> albums = new ArrayList<MarketAlbum>();

    /**
     * Installs an empty adapter first, then fills it through requery, so the "all albums" entry
     * shows even before loading ends.
     */
    private void displayData() {
        try {
            MarketAlbumsAdapter adapter = new MarketAlbumsAdapter(getActivity());
            lv_album_list.setAdapter(adapter);
            requeryOnUiThread();
        } catch (Exception ex) {
            Helper.reportError(ex);
            Toast.makeText(KApplication.current, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * The response is cast unchecked to a list of MarketAlbum. requery is posted because the load
     * runs off the UI thread.
     */
    Callback callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object oResponses) {
            albums = (ArrayList<MarketAlbum>) oResponses;
            showProgressBar(false);
            requeryOnUiThread();
        }
    };

    private void refreshOnThread() {
        showProgressBar(true);

        // Runs the network call off the UI thread. The group id is passed negated.
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getMarketAlbums(-group_id, null, 100, callback, getActivity());
            }
        }.start();
    }

    private AdapterView.OnItemClickListener album_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), MarketItemsActivity.class);
            intent.putExtra("group_id", group_id);
            // Position 0 is the synthetic "all albums" entry, giving -1. Other positions shift
            // down by one: position 3 maps to albums.get(2).
            long album_id = -1;

            if (position > 0)
                album_id = albums.get(position-1).id;

            intent.putExtra("album_id", album_id);
            startActivity(intent);
        }
    };

    private void requery() {
        // Skipped when detached or finishing, since getString and the adapter need a live
        // activity.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // Rebuilt on every call with "all albums" first, so entries never pile up.
        ArrayList<MarketAlbum> display_albums = new ArrayList<MarketAlbum>();
        MarketAlbum all_album = new MarketAlbum();
        all_album.title = getString(R.string.all_albums);
        all_album.id = -1;
        display_albums.add(all_album);
        display_albums.addAll(albums);

        MarketAlbumsAdapter adapter = ((MarketAlbumsAdapter)lv_album_list.getAdapter());
        adapter.displayNewData(display_albums);
    }

    private void requeryOnUiThread() {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requery();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The callback gets the activity again on each attach.
        callback.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        group_id = getArguments().getLong("group_id", 0);

        // A restored instance starts with no albums too, so it loads as a fresh one does.
        this.refreshOnThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.market_albums, container, false);

        lv_album_list = (GridView) view.findViewById(R.id.albums_grid);
        lv_album_list.setOnItemClickListener(album_click_listener);
        this.displayData();

        return view;
    }
}
