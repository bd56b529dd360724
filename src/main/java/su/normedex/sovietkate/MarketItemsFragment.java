/*
 * Shows a grid of a group's market items and pages through them. refreshOnThread loads the first
 * page into albums, and scrolling near the end calls loadMore, which appends the next page at an
 * offset equal to the current count. Both callbacks set state and redraw through
 * requeryOnUiThread, which hands albums to the adapter. state 0 is the only one that allows
 * another page request, so at most one request is in flight. Tapping a cell opens
 * MarketItemActivity with the item serialized, so that screen needs no fetch.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.MarketItem;
import su.normedex.sovietkate.session.Callback;

public class MarketItemsFragment extends BaseFragment {
    private GridView lv_album_list;

    private int state = -1;// -1: initial, 0: idle, 1: loading, 2: error, 3: all loaded
    private long group_id;
    private long album_id;
    /**
     * Also decides when paging stops: a page of more than half this size (over 50) counts as
     * possibly followed by more.
     */
    int page_size = 100;

    ArrayList<MarketItem> albums = new ArrayList<MarketItem>();

    /**
     * Replaces albums with the first page. For example, 100 items set state 0 and more can load,
     * while 40 items set state 3.
     */
    Callback callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object data) {
            albums = (ArrayList<MarketItem>) data;

            showProgressBar(false);
            requeryOnUiThread();

            if (albums.size() > page_size / 2) {
                state = 0;
            } else {
                state = 3;//исчерпали данные на сервере
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        group_id = getArguments().getLong("group_id", 0);
        album_id = getArguments().getLong("album_id", 0);

        // Loads when this instance has not loaded anything yet.
        if (state == -1) {
            // refreshOnThread sets state to 1, so a later onCreate on this same instance does not
            // reload.
            refreshOnThread();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.market_items, container, false);
        lv_album_list = (GridView) v.findViewById(R.id.lv_album_list);

        lv_album_list.setOnItemClickListener(album_click_listener);
        lv_album_list.setOnScrollListener(scrollListener);

        displayData();

        return v;
    }

    /**
     * Each new view gets a fresh adapter, filled from albums already loaded, so a recreated view
     * shows existing items without refetching.
     */
    private void displayData() {
        try {
            MarketItemsAdapter adapter = new MarketItemsAdapter(getActivity());
            lv_album_list.setAdapter(adapter);
            requeryOnUiThread();
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener album_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes albums directly, which is the same list the adapter shows.
            MarketItem item = albums.get(position);
            Intent intent = new Intent();
            intent.setClass(getActivity(), MarketItemActivity.class);
            intent.putExtra("item", item);
            startActivity(intent);
        }

    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (totalItemCount == 0)
                return;

            // Loads when the last visible cell is within two of the end. For example, 100 cells
            // with first 90 and 8 visible gives 98 ≥ 98.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 2;
            // Only the idle state triggers a request, and it switches to loading at once. Loading,
            // error and all-loaded states therefore ignore further scrolls.
            if (loadMore && state == 0) {
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }

        public void onScrollStateChanged(AbsListView v, int s) {
        }
    };

    private void loadMore() {
        new Thread() {
            @Override
            public void run() {
                // Offset equals the number of items already loaded, so the next page starts right
                // after them.
                int offset = albums.size();
                // An album id of -1 is sent as null. Any other value, zero included, is sent as
                // is.
                Long album_id_param = album_id == -1 ? null : album_id;
                KApplication.session.getMarketItems(-group_id, album_id_param, offset, page_size, callback_load_more, getActivity());
            }
        }.start();
    }

    Callback callback_load_more = new Callback(getActivity()) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object data) {
            ArrayList<MarketItem> new_albums = (ArrayList<MarketItem>)data;
            // Appends to the same list the adapter holds. The requery below then refreshes the
            // grid.
            albums.addAll(new_albums);

            showProgressBar(false);

            if (new_albums.size() > page_size / 2) {
                state = 0;
            } else {
                state = 3;//исчерпали данные на сервере
            }
            requeryOnUiThread();
        }
    };

    private void refreshOnThread() {
        state = 1;
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                Long album_id_param = album_id == -1 ? null : album_id;
                // A null offset requests the first page.
                KApplication.session.getMarketItems(-group_id, album_id_param, null, page_size, callback, getActivity());
            }
        }.start();
    }

    /**
     * Skipped when the activity is gone or finishing, since the grid may no longer be shown.
     */
    private void requery() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        MarketItemsAdapter adapter = (MarketItemsAdapter)lv_album_list.getAdapter();
        adapter.displayNewData(albums);
    }

    private void requeryOnUiThread() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MarketItemsFragment.this.requery();
            }
        });
    }
}
