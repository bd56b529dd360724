/*
 * Shows one owner's videos (a user, or a group when owner_id is negative) as a filterable list,
 * filled first from the local database and then from the server in pages. refreshOnUiThread
 * fetches the first page on a worker thread. Scrolling near the end calls loadMore for further
 * pages, and a refresh counter lets stale page answers be dropped. The server callbacks write
 * results back to the database and redisplay through the adapter on the UI thread. Menu actions
 * start album, upload, search and picker activities, whose answers come back through
 * onActivityResult by request code.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.photoupload.VideoUploadCallback;
import su.normedex.sovietkate.photoupload.VideoUploader;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.video_cache.VideoCacheActivity;

public class VideoFragment extends BaseFragment {
    /**
     * Page owner; a negative value is a group, and its group id is the value negated, e.g. -123
     * gives 123.
     */
    private long owner_id;
    private long mid_long_value;
    private boolean is_me;
    /**
     * Loading state shared by the callbacks and the scroll check: -1 before the first answer, 1
     * while a request runs, 0 after a non-empty page (more may follow), 2 after an error, 3 after
     * an empty page. Paging starts only from 0.
     */
    private int state = -1;
    private boolean user_videos = false;
    private boolean select_video = false;
    Long page_size = 20L;
    Long page_size_load_more = 40L;
    Long album_id = null;
    /**
     * Server offset of the next page; each answer adds the size it asked for, so after a refresh
     * it is 20, then 60 after one load-more of 40.
     */
    long offset = 0;
    /**
     * Bumped by every refresh; loadMore captures it so that answers to requests begun before the
     * refresh can be recognised and ignored.
     */
    private volatile int refresh_generation = 0;
    private EditText filterText;
    private ImageButton btn_clear;

    /**
     * Answer to a refresh or first load. It is built while the fragment has no activity yet, so
     * onAttach hands it one later.
     */
    Callback callback = new Callback(getActivity()) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            state = 2;
        }

        @Override
        public void ready(Object result) {
            // The user-videos request sends no page size, yet the offset still advances by
            // page_size; this fragment never pages that list.
            offset += page_size;
            // Replaces the whole list rather than appending, since a refresh always asks from
            // offset 0.
            videos = (ArrayList<Video>) result;
            long mid = Long.parseLong(KApplication.session.getMid());

            // Replaces the cached rows for this owner and album key with the fresh page, so the
            // next displayData shows the same list.
            KApplication.db.DeleteAndCreateVideos(owner_id, getAlbumIdForDb(), videos, mid);
            showProgressBar(false);

            // The answer can arrive after the fragment has left its activity; then the database is
            // updated but nothing is shown.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    requeryOnUiThread();
                    if (videos.size() > 0)
                        state = 0;
                    else
                        state = 3;
                }

            });
        }

    };

    ArrayList<Video> videos = new ArrayList<Video>();

    /**
     * Tapping a row either returns the chosen video to the caller (picker mode) or opens the
     * video's action menu.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position,
                long id) {

            // The adapter keeps row data in the view tag as a five-element array: index 0 is the
            // video id, 1 its owner and 4 whether the user likes it. Rows without such a tag are
            // ignored.
            Object[] arr = (Object[]) v.getTag();
            if (arr == null || arr.length != 5)
                return;

            long vid = (Long) arr[0];
            // This local owner is the video's own owner and can differ from the page owner in
            // VideoFragment.this.owner_id, which is used below for the admin check.
            long owner_id = (Long) arr[1];
            Boolean user_likes = (Boolean) arr[4];
            if (select_video) {
                Intent intent = new Intent();
                intent.putExtra("video_id", vid);
                intent.putExtra("owner_id", owner_id);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

            } else {
                boolean is_admin_of_owner_club = false;
                // Only for a group page is admin or editor rights of the current user looked up,
                // so the menu can offer moderation actions.
                if (VideoFragment.this.owner_id < 0) {
                    is_admin_of_owner_club = KApplication.db.isAdminOrEditorInGroup(mid_long_value, VideoFragment.this.owner_id * -1);
                }
                new VideoMenu((BaseActivity)getActivity(), VideoFragment.this, videoMenuCallback).display(VideoFragment.this.owner_id, vid, owner_id, null, is_me, user_likes, is_admin_of_owner_club, null, null, null, null);
            }

        }

    };

    protected VideoUploadCallback videoUploadCallback = new VideoUploadCallback() {

        public void success(long vid) {
            displayToast(R.string.video_uploaded);
        }

        public void fail() {
            displayToast(R.string.video_not_uploaded);
        }
    };

    /**
     * Each edit reruns the filter on the lowercased text and shows the clear button only while
     * text is present.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onFilterVideos(s.toString().toLowerCase());
            if (btn_clear != null) {
                btn_clear.setVisibility((s != null && s.length() > 0) ? View.VISIBLE : View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void afterTextChanged(Editable s) {
        }

    };

    VideoListAdapter videoListAdapter;

    private ListView lv_video_list;

    /**
     * Keeps the in-memory list in step with actions taken from the video menu, then redraws it.
     */
    VideoMenuCallback videoMenuCallback = new VideoMenuCallback() {

        public void beforeDelete(long vid) {
            // Removes the first video with that id and stops at once; continuing the for-each
            // after remove would throw ConcurrentModificationException.
            for (Video video : videos) {
                if (video.vid == vid) {
                    videos.remove(video);
                    break;
                }
            }
            requeryOnUiThread();
        }

        // Flips the like flag and moves the count by one, e.g. 5 becomes 6 on a like, and stores
        // the new count so the cached list agrees.
        public void userLikesChanged(long vid, long owner_id, boolean user_likes) {
            for (Video video : videos) {
                if (video.vid == vid) {
                    video.user_likes = user_likes;
                    if (user_likes) {
                        video.like_count++;
                    } else {
                        video.like_count--;
                    }
                    KApplication.db.updateVideoLikeCount(video.vid, video.owner_id, video.like_count);
                    break;
                }
            }            
            requeryOnUiThread();
        }

    };

    /**
     * May be called from worker threads; the redraw is posted to the UI thread and skipped if the
     * fragment is detached or has no adapter yet.
     */
    private void requeryOnUiThread() {
        if (this.getActivity() == null)
            return;
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (videoListAdapter == null)
                    return;
                videoListAdapter.displayNewData(videos);
            }

        });
    }

    /**
     * Resets paging and marks a request in progress so the scroll check cannot start a load-more
     * until the first page is back. Either branch reports to the shared callback field.
     */
    void refreshOnUiThread() {
        state = 1;
        offset = 0;
        refresh_generation++;
        this.showProgressBar(true);
        new Thread() {

            @Override
            public void run() {
                if (!user_videos) {
                    // from server directly
                    KApplication.session.getVideo(null, owner_id, album_id, null, VideoFragment.this.page_size, 0L, true, VideoFragment.this.callback, getActivity());
                } else {
                    // from server directly
                    KApplication.session.getUserVideo(owner_id, VideoFragment.this.callback, getActivity());

                }
            }
        }.start();
    }

    /**
     * Copies an existing video (vid, oid) into this page owner's videos. The server answers with
     * the string "1" on success, after which the list is reloaded; any other answer only hides the
     * progress bar.
     */
    private void addVideo(final Long vid, final Long oid) {
        Callback callback = new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                VideoFragment.this.showProgressBar(false);
                String string = (String) result;
                if ("1".equals(string)) {
                    displayToast(R.string.video_added);
                    refreshOnUiThread();
                }
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                VideoFragment.this.showProgressBar(false);
            }

        };
        this.showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.addVideo(vid, oid, owner_id, callback, getActivity());
            };
        }.start();
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // The index just past the last visible row is passed on, e.g. first 15 plus 4 visible
            // gives 19.
            checkIfLoadMoreRequired(firstVisibleItem + visibleItemCount, totalItemCount);
        }

    };

    /**
     * Answer to a load-more request, reached only through the generation check in loadMore; it is
     * handed its activity in onAttach.
     */
    Callback callback_load_more = new Callback(getActivity()) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {            

            // This local list is the new page and shadows the fragment's list, which is addressed
            // as VideoFragment.this.videos below.
            ArrayList<Video> videos = (ArrayList<Video>) result;
            
            offset += page_size_load_more;
            
            // New pages are cached by upserting the videos and linking them to the owner and album
            // key, without deleting earlier pages as a refresh does.
            if (!user_videos) {
                long t = System.currentTimeMillis();
                KApplication.db.createOrUpdateVideos(videos);
                KApplication.db.createVideosInAlbum(owner_id, getAlbumIdForDb(), videos);
                Log.i("Kate.VideoFragment", "loadmore CreateVideos duration " + (System.currentTimeMillis() - t) + " ms");
            }
            // An empty page sets state 3, which stops further paging until the next refresh.
            if (videos.size() > 0) {
                state = 0;
            } else {
                state = 3;
            }
            // Appending under the list's lock keeps onFilterVideos, which iterates under the same
            // lock, from seeing the list mid-change.
            synchronized (VideoFragment.this.videos) {
                VideoFragment.this.videos.addAll(videos);
            }
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    // Redisplays through the current filter, so new matches appear without
                    // clearing the search text.
                    onFilterVideos(filterText.getText().toString().toLowerCase());
                }

            });

            showProgressBar(false);

        }

    };

    /**
     * Loads the next page when the last visible row is within two of the end and the previous page
     * was non-empty, e.g. 19 >= 20 - 2. Setting state to 1 first prevents repeated scroll events
     * from starting parallel requests.
     */
    private void checkIfLoadMoreRequired(int lastVisibleItem, int totalItemCount) {
        if (user_videos) 
            return;
        boolean endOfListReached = lastVisibleItem >= (totalItemCount - 2);
        if (endOfListReached && state == 0) {
            Log.i("Kate.VideoFragment", "Loading more");
            state = 1;
            loadMore();
            showProgressBar(true);
        }
    }

    /**
     * Shows the cached list for the current owner and album at once, before any server answer.
     * Download states are set before the data so rows are drawn with them; a failure is reported
     * and shown as a toast instead of being thrown.
     */
    private void displayData() {
        try {
            // first fetch what is available in database
            long mid = Long.parseLong(KApplication.session.getMid());
            videos = KApplication.db.fetchVideos(owner_id, mid, getAlbumIdForDb());

            videoListAdapter.downloadStates = KApplication.db.getDownloadVideoStates();
            videoListAdapter.displayNewData(videos);
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Only the answer's generation is checked, not the offset; the request uses whatever offset
     * holds when the thread runs.
     */
    private void loadMore() {
        // An answer that arrives after a refresh or album change belongs to the old list and is dropped.
        final int generation = refresh_generation;
        final Callback callback_this_load = new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                if (generation == refresh_generation)
                    callback_load_more.ready(result);
            }

            @Override
            public void error(Throwable e) {
                if (generation == refresh_generation)
                    callback_load_more.error(e);
            }
        };
        new Thread() {

            @Override
            public void run() {
                if (user_videos)
                    return;

                // Asks for the next 40 videos after offset and reports through the
                // generation-checked wrapper.
                KApplication.session.getVideo(null, owner_id, album_id, null, page_size_load_more, offset, true, callback_this_load, getActivity());
            }
        }.start();
    }

    // special album ids used for database storage: -4 user videos, -2 all videos
    private long getAlbumIdForDb() {
        // Maps the current view to the key its rows are cached under, so refresh, load-more and
        // displayData all read and write the same set.
        if (user_videos)
            return -4L;
        else if (album_id == null)
            return -2L;
        else
            return album_id;
    }

    void onVideoSearch() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("su.normedex.sovietkate.search_video", true);
        startActivity(intent);
    }

    /**
     * Menu actions map to album choice, upload, search and the video cache screen; other ids go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.video_album:
            onAlbums();
            return true;
        case R.id.action_upload:
            uploadClick();
            return true;
        case R.id.video_search:
            onVideoSearch();
            return true;
        case R.id.item_video_cache:
            startActivity(new Intent(getActivity(), VideoCacheActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Request code 0; the chosen album comes back in onActivityResult.
     */
    void onAlbums() {
        Intent intent = new Intent(getActivity(), VideoAlbumsActivity.class);
        intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
        startActivityForResult(intent, 0);
    }

    /**
     * On a group page the upload item is relabelled as adding a video and shown only to admins or
     * editors; on a user page only to the owner. The album item is hidden for the user-videos
     * list.
     */
    protected boolean fillMenuItems(Menu menu) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.fragment_video, menu);

        boolean can_upload = false;
        if (owner_id < 0) {
            can_upload = KApplication.db.isAdminOrEditorInGroup(mid_long_value, owner_id * -1);
            MenuItem menuItem = menu.findItem(R.id.action_upload);
            menuItem.setTitle(R.string.video_add);
        } else {
            can_upload = is_me;
        }
        if (!can_upload) {
            menu.findItem(R.id.action_upload).setVisible(false);
        }
        if (user_videos) {
            menu.findItem(R.id.video_album).setVisible(false);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Any failure while building the view is reported and shown as a toast, and the root view
        // is still returned.
        View root = inflater.inflate(R.layout.fragment_video, container, false);
        try
        {
            filterText = (EditText) root.findViewById(R.id.edit_filter_by_title_in_lists);
            filterText.addTextChangedListener(filterTextWatcher);
            btn_clear = (ImageButton) root.findViewById(R.id.btn_clear);
            btn_clear.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    filterText.setText("");
                }
            });
            
            lv_video_list = (ListView) root.findViewById(R.id.video_list);

            lv_video_list.setOnItemClickListener(listener);
    
            lv_video_list.setOnScrollListener(scrollListener);
    
            videoListAdapter = new VideoListAdapter(getActivity());
                    
            // Like counts are shown only for owner lists, not for the user-videos list.
            if (!user_videos) {
                videoListAdapter.showLikeCounts();
            }
            
            lv_video_list.setAdapter(videoListAdapter);
    
            // Cached rows are shown right away; the server page requested in onCreate later
            // replaces them.
            displayData();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Request code 1: a file picked from the gallery, which moves on to the upload details
        // screen.
        if (resultCode == Activity.RESULT_OK && 1 == requestCode) {
            Uri uri = imageReturnedIntent.getData();

            showVideoUploadActivity(uri);

        }
        // Request code 0: an album was chosen. A missing extra or -2 both mean all videos, stored
        // as null so the server call gets no album. The list scrolls to the top, shows the cache
        // for the new album and refreshes; the refresh also voids any load-more still pending for
        // the old album.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            album_id = imageReturnedIntent.getLongExtra("album_id", -2L);
            if (album_id == -2L) {
                album_id = null;
            }

            lv_video_list.setSelection(0);
            displayData();
            refreshOnUiThread();
        }
        // Request code 3 only reloads the cached list.
        if (resultCode == Activity.RESULT_OK && 3 == requestCode) {
            displayData();
        }
        // Request code 2: name, description and privacy choices from the upload screen. For a
        // group page the upload targets the group id, the page owner negated.
        if (resultCode == Activity.RESULT_OK && 2 == requestCode) {
            Uri video_uri = imageReturnedIntent.getParcelableExtra("uri");
            String video_name = imageReturnedIntent.getStringExtra("name");
            String video_desc = imageReturnedIntent.getStringExtra("desc");
            Long gid = null;
            if (owner_id < 0) {
                gid = -owner_id;
            }
            String privacy_view = imageReturnedIntent.getStringExtra("who_look");
            String privacy_comment = imageReturnedIntent.getStringExtra("who_make_comments");
            new VideoUploader(getActivity(), video_uri, null, videoUploadCallback).upload(video_name, video_desc, gid, privacy_view, privacy_comment, false);
            displayToast(R.string.video_uploads);
        }
        // Request codes 4 and 5 both come from picker screens and carry the chosen video's id and
        // owner, which are copied into this owner's videos.
        if (resultCode == Activity.RESULT_OK && (4 == requestCode || 5 == requestCode)) {
            long vid = imageReturnedIntent.getLongExtra("video_id", 0);
            long oid = imageReturnedIntent.getLongExtra("owner_id", 0);
            addVideo(vid, oid);
        }
    }

    /**
     * The owner is passed only for a group page, so the upload screen can tell a group upload from
     * a personal one; its answer uses request code 2.
     */
    private void showVideoUploadActivity(Uri uri) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoUploadActivity.class);
        if (owner_id < 0) {
            intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
        }

        intent.setData(uri);
        startActivityForResult(intent, 2);
    }
    
    /**
     * Matches the lowercased filter as a substring of each video's lowercased title or
     * description. An empty filter shows the whole list.
     */
    private void onFilterVideos(String filter) {
        if (videoListAdapter == null) 
            return;
        if (videos == null)
            return;
        if (filter == null)
            return;
        if (filter.length() == 0) {
            videoListAdapter.displayNewData(videos);
        } else {
            ArrayList<Video> filtered = new ArrayList<Video>();
            synchronized (videos) {
                for (Video video: videos) {
                    if (video.title.toLowerCase().contains(filter) || video.description.toLowerCase().contains(filter)) {
                        filtered.add(video);
                    }
                }
            }
            videoListAdapter.displayNewData(filtered);
            // A filtered list can be shorter than the screen; checking it against the filtered
            // size lets paging continue, e.g. 2 matches with the last visible position 1 gives 1
            // >= 0.
            checkIfLoadMoreRequired(lv_video_list.getLastVisiblePosition(), filtered.size());
        }
    }

    /**
     * Each dialog entry carries a code so the choice does not depend on its position: group pages
     * add 2 (pick from own videos) and 3 (search) before 0 (file) and 1 (link), so position 0
     * there is code 2.
     */
    public void uploadClick() {

        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
        if (owner_id < 0) {
            menuItems.add(new MenuItemDetails(R.string.video_album_my, 2));
            menuItems.add(new MenuItemDetails(R.string.video_album_search, 3));
        }
        menuItems.add(new MenuItemDetails(R.string.video_file_upload, 0));
        menuItems.add(new MenuItemDetails(R.string.video_link_upload, 1));

        AlertDialog.Builder select_action_builder = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (menuItems.get(item).code) {
                case 0:
                    VideoUploadActivity.getUriFromGallery(getActivity(), VideoFragment.this);
                    break;
                case 1:
                    showVideoLinkDialog();
                    break;
                case 2:
                    showMyVideo();
                    break;
                case 3:
                    showSearchActivity();
                    break;
                default:
                    break;
                }
            }

        });

        AlertDialog alert = select_action_builder.create();        
        alert.setCanceledOnTouchOutside(true);
        alert.show();        

    }

    /**
     * Opens the current user's own videos in picker mode; the chosen video returns with request
     * code 4.
     */
    private void showMyVideo() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoActivity2.class);
        intent.putExtra("su.normedex.sovietkate.user_id", mid_long_value);
        intent.putExtra("su.normedex.sovietkate.select_video", true);
        startActivityForResult(intent, 4);
    }

    /**
     * Opens video search in picker mode; the chosen video returns with request code 5.
     */
    private void showSearchActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SearchActivity.class);
        intent.putExtra("su.normedex.sovietkate.select_video", true);
        startActivityForResult(intent, 5);
    }

    /**
     * Uploads a video by link. The text is passed as typed, with no name or description and view
     * and comment privacy set to "all".
     */
    private void showVideoLinkDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View text_enter_view = factory.inflate(R.layout.text_enter_dialog, null);
        final EditText et_message = (EditText) text_enter_view.findViewById(R.id.et_text);
        et_message.setHint("http://");
        AlertDialog.Builder select_action_builder = new AlertDialog.Builder(getActivity());
        select_action_builder.setTitle(R.string.desc_add).setView(text_enter_view).setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String url = et_message.getText().toString();

                Long gid = null;
                if (owner_id < 0) {
                    gid = -owner_id;
                }
                new VideoUploader(getActivity(), null, url, videoUploadCallback).upload(null, null, gid, "all", "all", false);
            }
        }).setNegativeButton(R.string.cancel, null);

        AlertDialog alert = select_action_builder.create();        
        alert.show();        

    }

    /**
     * Reads the owner and mode from the arguments, which must be present. The first page is
     * fetched only on a fresh start, not when state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        owner_id = args.getLong("su.normedex.sovietkate.user_id", 0);
        user_videos = args.getBoolean("su.normedex.sovietkate.user_videos", false);
        select_video = args.getBoolean("su.normedex.sovietkate.select_video", false);
        mid_long_value = Long.parseLong(KApplication.session.getMid());
        is_me = (owner_id == mid_long_value);
        if (savedInstanceState == null) {            
            refreshOnUiThread();
        }
        showHintDialog();
    }

    /**
     * Counts fragment openings in shared preferences and stops counting once the stored value
     * reaches 8. With the value read before incrementing, the hint shows on the second and fifth
     * opening (values 1 and 4).
     */
    private void showHintDialog() {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int counter = sharedpreferences.getInt("hint_dialog_counter", 0);
        if (counter < 8) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("hint_dialog_counter", counter + 1);
            // Written synchronously with commit, so the new count is stored before the check
            // below.
            editor.commit();
            if (counter == 1 || counter == 4 || counter == 8) {
                Dialog dialog = createHintDialog();
                dialog.show();
            }
        }

    }

    /**
     * Gives both shared callbacks the activity they were missing when they were created with the
     * fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback.setActivity(activity);
        callback_load_more.setActivity(activity);
    }

    private Dialog createHintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.video_dialog_hint)
               .setPositiveButton("OK", null);
        return builder.create();
    }

    /**
     * Manual refresh uses the same path as the first load, which resets paging and voids pending
     * load-more answers.
     */
    protected void onRefreshButton() {
        refreshOnUiThread();
    }

}
