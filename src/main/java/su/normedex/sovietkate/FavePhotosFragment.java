/*
 * Shows the account's favourite photos in a grid backed by an in-memory list and loads more pages
 * from the server as the user scrolls. onCreate sets state to 0 and requests the first page of
 * 200. photos_callback rewrites the cached rows for album_id and album_owner_id, then rebuilds the
 * adapter from the database on the UI thread. Scrolling near the end while state is 0 sets state
 * to 1 and fetches the next page at offset photos.size(). callback_load_more appends and caches
 * that page, notifies the adapter, and sets state back to 0, or to 3 when the page is empty.
 * Tapping a photo opens PhotoViewerActrivity with a window of nearby photos.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.session.Callback;

public class FavePhotosFragment extends BaseFragment {
    private GridView gv_photos;
    private long account_id;

    /**
     * Used both for the first fetch and for every later page.
     */
    private int photos_page_size = 200;

    /**
     * Shared by the grid adapter, the paging offset and the viewer window; displayData replaces it
     * with the list read from the database, and loadMore reads its size on a worker thread.
     */
    private ArrayList<Photo> photos = new ArrayList<>();
    private PhotoListAdapter photo_list_adapter;

    /**
     * Moves to 0 in onCreate and on a full refresh, from 0 to 1 when near the end, and from 1 to 0 on a non-empty page,
     * 3 on an empty one, or 2 on error. Paging starts only from 0.
     */
    private int state = -1; // 0 -ready, 1 - loading , 2 - error, 3 - no more photos
    /**
     * Together with album_owner_id, which onCreate sets to the account id, this keys the cached
     * photo rows that are deleted, written and read here.
     */
    long album_id = -1001;
    long album_owner_id;

    /**
     * A null result leaves both list and cache unchanged; a non-null one sets state to 0, so
     * paging that stopped with state 2 or 3 can resume after a full refresh.
     */
    private Callback photos_callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            ArrayList<Photo> albums = (ArrayList<Photo>)result;
            if(albums != null) {
                photos = albums;
                state = 0;
                KApplication.db.deleteAlbumPhotos(album_id, album_owner_id);
                KApplication.db.createOrUpdatePhotos(albums, account_id);
                KApplication.db.createAlbumPhotos(albums, album_id, album_owner_id);

                displayDataInUIThread();
            }
            showProgressBar(false);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount == 0)
                return;

            // Triggers when the last visible item is within two of the end; with 30 items, first
            // visible 20 and 8 visible, 28 >= 28 starts loading.
            boolean loadMore = (firstVisibleItem + visibleItemCount) >= (totalItemCount - 2);
            if (loadMore == true && state == 0) { // 0 -ready, 1 - loading , 2 - error, 3 - no more items
                Log.i("FavePhotosFragment", "Loading more");
                // Set to 1 before the request, because onScroll fires repeatedly and only state 0
                // may start a page.
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };

    private Callback callback_load_more = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            // Stays at 2 until a successful full refresh sets state back to 0, so scrolling starts
            // no more page requests after a failed one.
            state = 2; // 0 - ready, 1 - loading , 2 - error, 3 - no more items
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            final ArrayList<Photo> page = (ArrayList<Photo>)result;

            if(getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every photo in these pages comes from the favourite photos request, so each
                    // is marked as liked before it is stored.
                    if (page != null && page.size() > 0) {
                        for (Photo photo : page) {
                            photo.user_likes = true;
                        }
                        photos.addAll(page);
                        KApplication.db.createOrUpdatePhotos(page, account_id);
                        KApplication.db.createAlbumPhotos(page, album_id, album_owner_id);
                    }

                    requeryOnUiThread();
                    // An empty or null page means the end was reached; state 3 then blocks further
                    // page requests.
                    if(page != null && page.size() > 0) {
                        state = 0;
                    }
                    else {
                        state = 3; // no more items
                    }
                    showProgressBar(false);
                }
            }); // runOnUiThread
        }
    };

    private void displayData() {
        // Reads from the cache rather than the network reply, so the grid shows exactly the stored
        // photos; before onCreateView the adapter is built but not attached.
        Cursor cursor = KApplication.db.fetchPhotos(album_id, album_owner_id, account_id);
        photos = KApplication.db.getPhotos(cursor);
        for (Photo photo : photos) {
            photo.user_likes = true;
        }
        photo_list_adapter = new PhotoListAdapter(photos, getActivity());
        if(gv_photos != null) gv_photos.setAdapter(photo_list_adapter);
    }

    private void displayDataInUIThread() {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData();
            }
        });
    }

    private void loadMore() {
        new Thread() {
            public void run() {
                if (KApplication.session == null) return;
                // The offset equals the photos already held; after a first page of 200, the next
                // request starts at 200.
                int offset = photos.size();

                KApplication.session.getFavePhotos(photos_page_size, offset, callback_load_more, getActivity());
            }
        }.start();
    }

    private void requeryOnUiThread() {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photo_list_adapter.notifyDataSetChanged();
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PhotoViewerActrivity.class);

            int scroll_range = 100;
            // Passes at most 100 photos on each side of the tap; with 400 photos and position 250
            // the window is 150 to 350, the viewer gets position 100, offset 150 and total 400.
            int start = position - scroll_range;
            int range_end = position + scroll_range;
            // Clamping at both ends keeps subList in range; at position 30 the window starts at 0
            // and the passed position stays 30.
            if(start < 0) start = 0;
            if(range_end > photos.size()) range_end = photos.size();
            ArrayList<Photo> part = new ArrayList<>(photos.subList(start, range_end));

            intent.putExtra("su.normedex.sovietkate.position", position - start);
            intent.putExtra("su.normedex.sovietkate.photos", part);
            intent.putExtra("su.normedex.sovietkate.info_position_offset", start);
            intent.putExtra("su.normedex.sovietkate.info_total_count", photos.size());

            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allows paging from the start, before the first page has arrived.
        state = 0;
        account_id = Long.parseLong(KApplication.session.getMid());
        album_owner_id = account_id;

        refreshInThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fave_photos, container, false);

        gv_photos = (GridView) root.findViewById(R.id.gv_photos);
        gv_photos.setOnScrollListener(scrollListener);
        gv_photos.setOnItemClickListener(onItemClickListener);
        // Shows cached photos at once while the first network page is still loading.
        displayData();
        return root;
    }

    @Override
    public void onDestroy() {
        if(gv_photos != null) gv_photos.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    void refreshInThread() {
        showProgressBar(true);

        new Thread() {
            public void run() {
                // A full refresh always starts at offset 0 and replaces whatever pages were loaded
                // before.
                KApplication.session.getFavePhotos(photos_page_size, 0, photos_callback, getActivity());
            }
        }.start();
    }
}
