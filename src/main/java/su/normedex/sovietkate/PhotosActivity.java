/*
 * Shows the photos of one album, or of another photo source chosen by the `aid` value, in a grid.
 * Cached photos are read from the local database for an instant display, then refreshed from the
 * session in pages of `page_size`; more pages load as the grid nears its end. Long-pressing a
 * photo opens actions, and delete or move switch the grid into a selection mode whose bottom panel
 * confirms the action. Uploads go through a chooser and an options screen, then one uploader or a
 * chained `MultiUploader` that appends each uploaded photo to the same `photos` list the adapter
 * shows. Results come back on worker callbacks, which post list and adapter changes to the UI
 * thread.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.api.IdsPair;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.photoupload.AlbumUploader;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.session.Callback;

public class PhotosActivity extends BaseActivity {
    /**
     * `album_owner_id` is parsed from the "uid" extra, and a negative owner also sets `group_id`
     * in `onCreate`; `aid` picks both the request made in `downloadPhotos` and which menu items
     * and actions are offered.
     */
    long aid, album_owner_id;
    /**
     * Stays null unless the owner id is negative, in which case it holds the positive value; it is
     * passed to every `AlbumUploader`.
     */
    Long group_id = null;
    /**
     * The adapter is handed this same list, so in-place appends only need `notifyDataSetChanged`,
     * while `fetchPhotos` and `callback` replace the reference and must reassign
     * `photo_list_adapter.photos`.
     */
    ArrayList<Photo> photos = new ArrayList<Photo>();
    private PhotoListAdapter photo_list_adapter;
    private GridView gv_photos;
    /**
     * Sort flag passed to `getUserPhotos` and `getPhotos`; it starts true for `aid` -6, -15, -7
     * and -1, and the sort menu items flip it and reload from the first page.
     */
    boolean rev;

    /**
     * Holds one of the `SELECT_MODE_*` constants; any value other than `SELECT_MODE_NONE` stops a
     * tap from opening the photo viewer.
     */
    int select_mode = 0;

    boolean is_me = false;

    /**
     * Paging state: -1 before the first load, 1 while a request is running, 0 when another page
     * may exist, 3 when the last reply was short, and 2 after a failed load-more; only 0 lets
     * scrolling start a new request.
     */
    private int state = -1;
    /**
     * Used as the request code for the storage permission asked before saving, and tested in
     * `onActivityResult`; `SinglePhotoViewer` is started with the literal 1 as well, so a
     * RESULT_OK from it also triggers `refreshInThread`.
     */
    private static final int DELETE_ALBUM_PHOTOS_REQUEST_CODE = 1;
    /**
     * Each request asks for 100 photos; a reply with more than 50 (half) keeps paging open, so 100
     * gives state 0 and 40 gives state 3.
     */
    int page_size = 100;
    /**
     * Bound to the bottom button only when the activity is opened as a picker; it returns the
     * chosen ids as the "selected_photos" extra and closes.
     */
    private View.OnClickListener selectBtn_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selected_count = 0;
            // With no adapter, the count stays 0 and the user gets the "select photos" toast
            // instead of a result.
            if (photo_list_adapter != null) selected_count = photo_list_adapter.selected_photos.size();
            if (selected_count == 0) {
                Toast.makeText(getApplicationContext(), R.string.select_photos, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent();
            ArrayList<String> pids = new ArrayList<String>();
            // Copies the selection set into an ArrayList in its insertion order, because the
            // Intent extra needs an ArrayList of strings.
            for (String pid: photo_list_adapter.selected_photos) {
                pids.add(pid);
            }
            intent.putStringArrayListExtra("selected_photos", pids);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Handles a full first-page reload: the database work runs in `ready` itself, and only the
     * adapter and state updates are posted to the UI thread.
     */
    Callback callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            photos = (ArrayList<Photo>) result;

            long user_id = Long.parseLong(KApplication.session.getMid());
            long start_db_time_mark = System.nanoTime();
            // The stored album links are wiped before the fresh page is written, so the cached
            // album afterwards holds exactly this page and photos gone from the server drop out;
            // later pages are added by `callback_load_more`.
            KApplication.db.deleteAlbumPhotos(aid, album_owner_id);
            KApplication.db.createOrUpdatePhotos(photos, user_id);
            KApplication.db.createAlbumPhotos(photos, aid, album_owner_id);
            Log.i("Kate.PhotosActivity", "Recreate album photos duration " + (System.nanoTime() - start_db_time_mark) / 1000000  + " ms");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photo_list_adapter.photos = photos;
                    photo_list_adapter.notifyDataSetChanged();
                    showProgressBar(false);
                    // Same half-page rule as load-more: for example, 100 returned photos gives
                    // state 0 and 30 gives state 3, ending scroll-triggered paging.
                    if (photos.size() > page_size / 2)
                        state = 0;
                    else state = 3;
                }
            });
        }
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };
    private AdapterView.OnItemClickListener photo_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int itemIndex, long id) {
            try {
                // For `aid` -10000 a tap opens `SinglePhotoViewer` for the single photo with the
                // confirm flag and returns before the selection-mode check.
                if (aid == -10000) {
                    Intent intent = new Intent();
                    intent.setClass(PhotosActivity.this, SinglePhotoViewer.class);
                    intent.putExtra("su.normedex.sovietkate.photo", photos.get(itemIndex));
                    intent.putExtra("su.normedex.sovietkate.confirm_tag", true);
                    startActivityForResult(intent, 1);
                    return;
                }
                if (select_mode != SELECT_MODE_NONE) return;
                Intent intent = new Intent();
                intent.setClass(PhotosActivity.this, PhotoViewerActrivity.class);
                // the viewer gets only a window of photos around the clicked one
                int circle_size = 100;
                // Example: a tap on index 250 of 400 photos sends indices 150 up to 350, position
                // 100 and offset 150; a tap on index 30 of 60 sends all 60 with position 30.
                int from = itemIndex - circle_size;
                int to = itemIndex + circle_size;
                if (from < 0) from = 0;
                if (to > photos.size()) to = photos.size();
                // `subList` is only a view of `photos`, so it is copied into a standalone
                // ArrayList before being put into the Intent.
                intent.putExtra("su.normedex.sovietkate.photos", new ArrayList<Photo>(photos.subList(from, to)));
                intent.putExtra("su.normedex.sovietkate.position", itemIndex - from);
                // The offset and the full count are sent alongside, so position plus offset gives
                // the photo's index in the whole album.
                intent.putExtra("su.normedex.sovietkate.info_position_offset", from);
                intent.putExtra("su.normedex.sovietkate.info_total_count", photos.size());
                intent.putExtra("su.normedex.sovietkate.owner_id", album_owner_id);
                startActivity(intent);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    };
    private AdapterView.OnItemLongClickListener photo_long_click_listener = new AdapterView.OnItemLongClickListener() {
        @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int itemIndex, long id) {
            // Builds a menu from only the actions this photo allows; each entry carries a fixed
            // code, and the click handler switches on that code because menu positions shift when
            // entries are left out.
            final Photo photo = photos.get(itemIndex);
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            // A null like count is treated as unknown, so the likers entry is still offered; it is
            // hidden only when the count is known to be 0.
            if (photo.like_count == null || photo.like_count > 0)
                menuItems.add(new MenuItemDetails(R.string.view_likers, 1));
            menuItems.add(new MenuItemDetails(R.string.vew_comments, 2));
            menuItems.add(new MenuItemDetails(R.string.copy_link, 5));
            // Edit is offered only for `aid` 0 or above or -7, and move for any `aid` except -7;
            // both also need `PhotoViewerActrivity.canEdit`.
            if ((aid >= 0 || aid == -7) && PhotoViewerActrivity.canEdit(photo))
                menuItems.add(new MenuItemDetails(R.string.edit, 4));
            if (aid != -7 && PhotoViewerActrivity.canEdit(photo))
                menuItems.add(new MenuItemDetails(R.string.move, 6));
            if (PhotoViewerActrivity.canDelete(photo))
                menuItems.add(new MenuItemDetails(R.string.delete, 3));

            AlertDialog dialog = new AlertDialog.Builder(PhotosActivity.this)
                    .setItems(MenuItemDetails.toArray(menuItems),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (menuItems.get(which).code) {
                                        case 1:
                                            Intent intent = new Intent();
                                            intent.setClass(PhotosActivity.this, LikesActivity.class);
                                            intent.putExtra("su.normedex.sovietkate.item_id", photo.pid);
                                            // The photo keeps its owner id as a string, which is
                                            // parsed to long for the likes screen and for
                                            // comments.
                                            intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(photo.owner_id));
                                            intent.putExtra("su.normedex.sovietkate.item_type", "photo");
                                            startActivity(intent);
                                            break;
                                        case 2:
                                            Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id), PhotosActivity.this);
                                            break;
                                        case 4:
                                            photoEdit(photo);
                                            break;
                                        case 3:
                                            // Delete and move don't act at once: they enter
                                            // selection mode with this photo already selected, and
                                            // the bottom panel's button performs the action.
                                            selectPhotoForAction(photo, SELECT_MODE_DELETE);
                                            break;
                                        case 5:
                                            Helper.copyPhotoLink(photo, PhotosActivity.this, null);
                                            break;
                                        case 6:
                                            selectPhotoForAction(photo, SELECT_MODE_MOVE);
                                            break;
                                    }
                                }
                            }
                    )
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };

    private static final int SELECT_MODE_NONE = 0;
    private static final int SELECT_MODE_PARAM = 1;
    private static final int SELECT_MODE_DELETE = 2;
    private static final int SELECT_MODE_MOVE = 3;

    /**
     * Adds to the list the adapter already holds; callers run it on the UI thread, as both upload
     * callbacks do through `runOnUiThread`.
     */
    private void appendNewPhotos(ArrayList<Photo> new_photos) {
        photos.addAll(new_photos);
        photo_list_adapter.notifyDataSetChanged();
    }

    /**
     * Success handler for a single-photo upload: the new photos are appended on the UI thread and
     * a success toast is shown.
     */
    protected UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(final ArrayList<Photo> new_photos) {
            runOnUiThread(new Runnable()  {
                @Override
                public void run() {
                    appendNewPhotos(new_photos);
                    displayToast(R.string.upload_successful);
                }
            });
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            if (totalItemCount == 0) return;
            // Triggers within two items of the end: with 100 items, first visible 90 and 8
            // visible, 98 >= 98 starts a load.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 2;
            if (loadMore) {
                // Setting `state` to 1 before calling `loadMore` keeps later scroll events from
                // starting a second request for the same page.
                if (state == 0) {
                    Log.i("Kate.PhotosActivity", "Loading more");
                    state = 1;
                    loadMore();
                    showProgressBar(true);
                }
            }
        }
    };

    /**
     * Handles an appended page: stores the photos and adds album links without deleting the
     * existing ones, then appends on the UI thread.
     */
    Callback callback_load_more = new Callback(this) {
        public void ready(Object result) {
            final ArrayList<Photo> new_photos = (ArrayList<Photo>) result;
            long user_id = Long.parseLong(KApplication.session.getMid());

            long start_db_time_mark = System.nanoTime();
            KApplication.db.createOrUpdatePhotos(new_photos, user_id);
            KApplication.db.createAlbumPhotos(new_photos, aid, album_owner_id);
            Log.i("Kate.PhotosActivity", "Create album photos duration " + (System.nanoTime() - start_db_time_mark) / 1000000  + " ms");

            // The list grows on the UI thread, in the posted Runnable that tells the adapter.
            showProgressBar(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photos.addAll(new_photos);
                    photo_list_adapter.photos = photos;
                    photo_list_adapter.notifyDataSetChanged();
                    // Decided by the size of this page alone, not by the total number of photos.
                    if (new_photos.size() > page_size / 2)
                        state = 0;
                    else state = 3;
                }

            });
        }
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            // State 2 blocks further scroll-triggered loads; only `refreshInThread` restarts
            // paging from the first page.
            state = 2;
            showProgressBar(false);
        }
         
    };

    private static final int REQUEST_PHOTO_FOR_UPLOADING = 7;
    private static final int REQUEST_ALBUM_FOR_MOVE_PHOTOS = 13;

    /**
     * Opens album comments for this album and owner; the menu hides this entry for negative `aid`
     * values except -1000.
     */
    public void albumCommentsClick() {
        Intent intent = new Intent();
        intent.setClass(this, AlbumCommentsActivity.class);
        intent.putExtra("su.normedex.sovietkate.album_id", aid);
        intent.putExtra("su.normedex.sovietkate.owner_id", album_owner_id);
        startActivity(intent);
    }

    /**
     * Opens the album editor in edit mode; the menu offers it only for the user's own albums with
     * a non-negative `aid`.
     */
    public void editClick() {
        Intent intent = new Intent();
        intent.setClass(this, NewAlbumActivity.class);
        intent.putExtra("su.normedex.sovietkate.aid", aid);
        intent.putExtra("su.normedex.sovietkate.edit_mode", true);
        startActivity(intent);
    }

    /**
     * Only picked URIs lead anywhere, to the upload options screen; picks from an album and
     * cancels are ignored.
     */
    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        @Override
        public void selected(ArrayList<Uri> uris) {
           displayUploadOptions(uris);
        }

        @Override
        public void selectedFromAlbum(ArrayList<String> ids) {

        }

        @Override
        public void canceled() {

        }
    };

    private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            disableSelectModeForAction();
        }
    };

    /**
     * Enters delete or move mode: shows the bottom panel, labels the action button with "(1)"
     * because one photo starts selected, and passes the button, photo and mode to the adapter.
     */
    private void selectPhotoForAction(Photo photo, int action_type) {
        select_mode = action_type;
        findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);

        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);

        cancelBtn.setText(2131624382);
        cancelBtn.setOnClickListener(cancelOnClickListener);

        Button actionBtn = (Button) findViewById(R.id.selectBtn);
        actionBtn.setText((select_mode == SELECT_MODE_MOVE? getString(2131624796) : getString(R.string.delete)) + " (1)");
        actionBtn.setOnClickListener(actionOnClickListener);

        photo_list_adapter.setSelectModeForAction(actionBtn, photo, select_mode);
    }

    /**
     * Leaves any selection mode, hides the panel and tells the adapter to drop its selection mode.
     */
    private void disableSelectModeForAction() {
        select_mode = SELECT_MODE_NONE;
        findViewById(R.id.bottom_panel).setVisibility(View.GONE);
        photo_list_adapter.cancelSelectModeForAction();
    }

    private View.OnClickListener actionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selected_count = 0;
            if (photo_list_adapter != null) selected_count = photo_list_adapter.selected_photos.size();
            if (selected_count == 0) {
                Toast.makeText(getApplicationContext(), R.string.select_photos, Toast.LENGTH_LONG).show();
                return;
            }
            // Delete converts the selection and acts at once; move keeps the selection alive,
            // because `movePhotos` reads `selected_photos` only after the album picker returns.
            if (select_mode == SELECT_MODE_DELETE) {
                ArrayList<IdsPair> id_pairs = convertToIdsPairs(photo_list_adapter.selected_photos);
                deletePhotos(id_pairs);
                disableSelectModeForAction();
            }
            else {
                showAlbumsForMove();
            }
        }
    };

    /**
     * Asks `AlbumsActivity2` for a target album of the same owner; the reply arrives in
     * `onActivityResult` under `REQUEST_ALBUM_FOR_MOVE_PHOTOS`.
     */
    private void showAlbumsForMove() {
        Intent intent = new Intent();
        intent.setClass(this, AlbumsActivity2.class);
        intent.putExtra("su.normedex.sovietkate.owner_id", album_owner_id);
        intent.putExtra("su.normedex.sovietkate.select_for_move", true);
        startActivityForResult(intent, REQUEST_ALBUM_FOR_MOVE_PHOTOS);
    }

    /**
     * Does nothing with no adapter, no selection, or when the target is the current album;
     * otherwise it unlinks the photos from this album locally, refreshes the grid from the
     * database, and only then sends the move request on a worker thread.
     */
    private void movePhotos(final long target_album_id) {
        if (photo_list_adapter == null) return;
        if (photo_list_adapter.selected_photos.size() == 0) return;
        if (aid == target_album_id) return;

        final ArrayList<IdsPair> id_pairs = convertToIdsPairs(photo_list_adapter.selected_photos);
        for (IdsPair id_pair: id_pairs)
            KApplication.db.deleteAlbumPhoto(aid, album_owner_id, id_pair.id, id_pair.owner_id);

        disableSelectModeForAction();
        requery();

        new Thread() {
            @Override
            public void run() {
                KApplication.session.movePhotos(id_pairs, target_album_id, callback_delete, PhotosActivity.this);
            }
        }.start();
    }

    /**
     * Parses ids of the form "photo<owner>_<id>": "photo-5_17" splits into "photo-5" and "17", the
     * prefix is removed, and the pair becomes owner -5 and id 17.
     */
    private ArrayList<IdsPair> convertToIdsPairs(LinkedHashSet<String> selected_photos) {
        ArrayList<IdsPair> id_pairs = new ArrayList<IdsPair>();
        for (String item: selected_photos) {
            String[] elems = item.split("_");
            IdsPair id_pair = new IdsPair();
            String owner_id = elems[0];
            owner_id = owner_id.replace("photo", "");
            id_pair.owner_id = Long.parseLong(owner_id);
            id_pair.id = Long.parseLong(elems[1]);
            id_pairs.add(id_pair);
        }
        return id_pairs;
    }

    /**
     * Deletes the local rows first and requeries, so the photos disappear from the grid at once,
     * then sends the delete on a worker thread.
     */
    private void deletePhotos(final ArrayList<IdsPair> id_pairs) {
        for (IdsPair id_pair: id_pairs)
            KApplication.db.deletePhoto(id_pair.owner_id, id_pair.id);

        requery();

        new Thread() {
            @Override
            public void run() {
                KApplication.session.deletePhotos(id_pairs, callback_delete, PhotosActivity.this);
            }
        }.start();
    }
    /**
     * Shared by delete and move; a successful reply needs no further work because the local
     * database was already changed.
     */
    Callback callback_delete = new Callback(this) {
        @Override
        public void ready(Object result) {
        }
    };

    /**
     * Passes the photo's owner id as its raw string, not parsed to long as the likes action does.
     */
    private void photoEdit(Photo photo) {
        Intent intent = new Intent();
        intent.setClass(this, PhotoEditActivity.class);
        intent.putExtra("su.normedex.sovietkate.pid", photo.pid);
        intent.putExtra("su.normedex.sovietkate.owner_id", photo.owner_id);
        startActivity(intent);
    }

    /**
     * Asks before saving; the stored size preference is used directly unless it is 4, in which
     * case a size list is shown.
     */
    private void confirmDownloadAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.confirm_save_photos)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
                        // The preference is stored as a string and parsed to an int, with "0" as
                        // the default.
                        int user_selected_size = Integer.valueOf(prefs.getString("key_size_saved_photo", "0"));
                        // 4 means the size is asked every time
                        if (user_selected_size != 4)
                            downloadAll(user_selected_size);
                        else selectPhotoSize();
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The index of the tapped item in `R.array.save_photo_sizes` is passed on as the size code, so
     * the array order sets the codes.
     */
    private void selectPhotoSize() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_select_size_for_upload);
        builder.setItems(R.array.save_photo_sizes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected_size) {
                downloadAll(selected_size);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Hands the saver a shallow copy, so later changes to `photos` don't alter the list it is
     * saving.
     */
    private void downloadAll(int photo_size) {
        PhotoSaver.savePhotos(this, new ArrayList<Photo>(photos), photo_size);
    }

    /**
     * Reads the cached album for the current user from the database; if that fails, `photos` keeps
     * its previous value and the error is reported.
     */
    private void fetchPhotos() {
        try {
            long user_id = Long.parseLong(KApplication.session.getMid());
            photos = KApplication.db.getPhotos(KApplication.db.fetchPhotos(aid, album_owner_id, user_id));
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    /**
     * Opens the options screen with the caption field shown; its reply comes back in
     * `onActivityResult` under `REQUEST_PHOTO_FOR_UPLOADING`.
     */
    private void displayUploadOptions(ArrayList<Uri> uris) {
        Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        intent.putExtra("show_caption", true);
        startActivityForResult(intent, REQUEST_PHOTO_FOR_UPLOADING);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);
        setHeaderTitle(R.string.title_activity_photos);
        setupMenuButton();
        gv_photos = (GridView) findViewById(R.id.gv_photos);
        gv_photos.setOnItemClickListener(photo_click_listener);
        gv_photos.setOnItemLongClickListener(photo_long_click_listener);
        gv_photos.setOnScrollListener(scrollListener);
        String uid = getIntent().getStringExtra("su.normedex.sovietkate.uid");
        album_owner_id = Long.parseLong(uid);
        is_me = uid != null && uid.equals(KApplication.session.getMid());
        aid = getIntent().getLongExtra("su.normedex.sovietkate.aid", 0);
        displayAlbumTitle();
        // This local flag shadows the field, so the field is set through `this.select_mode`.
        boolean select_mode = getIntent().getBooleanExtra("su.normedex.sovietkate.select_mode", false);
        Button addButton = null;
        if (select_mode) {
            this.select_mode = SELECT_MODE_PARAM;

            findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.cancelBtn).setVisibility(View.GONE);
            findViewById(R.id.bt_edit).setVisibility(View.GONE);


            addButton = (Button) findViewById(R.id.selectBtn);
            addButton.setText(R.string.add);
            addButton.setOnClickListener(selectBtn_listener);
        }

        if (album_owner_id < 0) group_id = -album_owner_id;

        // These `aid` values start in reversed order; `fillMenuItems` uses the same flag to pick
        // which sort item to show.
        rev = aid == -6 || aid == -15 || aid == -7 || aid == -1;

        // Cached photos are shown at once, and the network refresh then replaces them.
        fetchPhotos();
        photo_list_adapter = new PhotoListAdapter(photos, this, this.select_mode, addButton);

        gv_photos.setAdapter(photo_list_adapter);
        refreshInThread();

        // When opened by a share, a single URI or a list of URIs goes straight to the upload
        // options screen.
        if (getIntent().getBooleanExtra("upload_from_share", false)) {
            Uri uri = getIntent().getParcelableExtra("photo_to_upload");
            if (uri != null) displayUploadOptions(Helper.makeUriList(uri));
            ArrayList<Uri> uris = (ArrayList<Uri>) getIntent().getSerializableExtra("photos_to_upload");
            if (uris != null) displayUploadOptions(Helper.makeUriList(uris));
        }
    }


    @Override
    protected boolean fillMenuItems(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_photos, menu);
        if (! is_me || aid < 0) menu.findItem(R.id.mi_edit_album).setVisible(false);
        if (aid < 0) menu.findItem(R.id.mi_upload).setVisible(false);
        if (rev) menu.findItem(R.id.mi_sort_asc).setVisible(false);
        else menu.findItem(R.id.mi_sort_desc).setVisible(false);

        if (aid == -1000 || aid == -10000) {
            menu.findItem(R.id.mi_sort_asc).setVisible(false);
            menu.findItem(R.id.mi_sort_desc).setVisible(false);
        }
        if (aid < 0 && aid != -1000)
            menu.findItem(R.id.mi_comments).setVisible(false);
        else if (aid == -1000)
            menu.findItem(R.id.mi_comments).setTitle(R.string.profile_photos);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mi_edit_album :
                editClick();
                return true;
            case R.id.mi_upload:
                uploadClick();
                return true;
            case R.id.mi_save:
                // Saving needs at least one photo and the storage permission; when the permission
                // is missing it is requested, and `onRequestPermissionsResult` continues to the
                // confirmation.
                if (photos.size() > 0)
                    if (ContextCompat.checkSelfPermission(PhotosActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                DELETE_ALBUM_PHOTOS_REQUEST_CODE);
                    } else confirmDownloadAll();

                return true;
            case R.id.mi_sort_asc :
                // Changing the order reloads from the first page, since pages already loaded were
                // fetched in the old order.
                rev = true;
                refreshInThread();
                return true;
            case R.id.mi_sort_desc :
                rev = false;
                refreshInThread();
                return true;
            case R.id.mi_comments :
                albumCommentsClick();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // `PhotoChooser` gets every result first and calls `photoChooserCallback` for its own
            // requests; the checks below handle this activity's codes.
            PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);
            if (requestCode == REQUEST_PHOTO_FOR_UPLOADING  && resultCode == RESULT_OK) {
                ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
                String caption = data.getStringExtra("caption");
                // Resize defaults to option 2 and rotation to 0 when the options screen doesn't
                // send them.
                int size_type = data.getIntExtra("resize_option", 2);
                int rotate = data.getIntExtra("rotate", 0);
                final String notification_text = getString(R.string.uploading);
                displayToast(R.string.upload_started);
                // One URI goes straight to `AlbumUploader` with the caption and rotation; several
                // go to `MultiUploader`, which passes no caption and no rotation.
                if (uris.size() == 1) {
                    AlbumUploader uploader = new AlbumUploader(this, uris.get(0), aid, group_id, caption, size_type, uploadCallback, notification_text, rotate);
                    uploader.upload();
                }
                else {
                    MultiUploader multiUploader = new MultiUploader(uris, size_type);
                    multiUploader.start();
                }
            }
            if (requestCode == DELETE_ALBUM_PHOTOS_REQUEST_CODE && resultCode == RESULT_OK) {
                refreshInThread();
            }
            if (requestCode == REQUEST_ALBUM_FOR_MOVE_PHOTOS && resultCode == RESULT_OK) {
                long select_album_id = data.getLongExtra("su.normedex.sovietkate.aid", 0);
                // Only a positive album id starts a move, so the default of 0 is ignored.
                if (select_album_id > 0)
                    movePhotos(select_album_id);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    // uploads the photos one by one, each next upload starts after the previous one succeeded
    class MultiUploader {
        /**
         * Holds the URIs to upload and the resize option shared by all of them.
         */
        ArrayList<? extends Parcelable> uris;
        int resizeOption;
        /**
         * Starts at -1 because `uploadNextPhoto` increments before use, so the first upload uses
         * index 0.
         */
        int index = -1;
        private void uploadNextPhoto() {
            index++;
            // Past the last URI the chain ends: a success toast is shown and the shared
            // notification is closed.
            if (index >= uris.size()) {
                displayToast(R.string.upload_successful);
                PhotoUploadNotification.cancel();
                return;
            }
            // Numbers the notification from 1, so the second of five shows "2/5" after the
            // uploading text.
            final String notification_text = getText(R.string.uploading) + " " + (index + 1) + "/" + uris.size();
            Uri photoUri = (Uri) uris.get(index);
            String mimeType = getContentResolver().getType(photoUri);
            Log.i("Kate.PhotosActivity", "type=" + mimeType);
            // A URI with no MIME type, or one not starting with "image/", is skipped by moving
            // straight on to the next index.
            if (mimeType == null || !mimeType.startsWith("image/")) uploadNextPhoto();
            else {
                AlbumUploader uploader = new AlbumUploader(PhotosActivity.this, photoUri, aid, group_id, null, resizeOption, cyclicUploadCallback, notification_text, null);
                // Keeps the notification open between photos; it is closed only after the last
                // one.
                uploader.cancel_notification = false;
                uploader.upload();
            }
        }
        public MultiUploader(ArrayList<? extends Parcelable> uris, int resizeOption) {
            this.uris = uris;
            this.resizeOption = resizeOption;
        }

        /**
         * The chain advances only from `success`: each uploaded photo is appended on the UI thread
         * and then the next upload starts, so uploads run one at a time.
         */
        protected UploadCallback cyclicUploadCallback = new UploadCallback() {
            @Override
            public void success(final ArrayList<Photo> new_photos) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appendNewPhotos(new_photos);
                        uploadNextPhoto();
                    }
                });
            }
        };

        public void start() {
            displayToast(R.string.upload_started);
            uploadNextPhoto();
        }
    }

    /**
     * Opens the photo chooser; the picked URIs come back through `onActivityResult` to
     * `photoChooserCallback`.
     */
    public void uploadClick() {
        PhotoChooser.requestPhoto(this, null, true, false, false, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case DELETE_ALBUM_PHOTOS_REQUEST_CODE: {
                // Saving continues only when the first result is granted; a denial just returns.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    confirmDownloadAll();
                }
                return;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        requery();
    }

    /**
     * Reads from the database only and hands the adapter the new list reference before notifying
     * it.
     */
    private void requery() {
        fetchPhotos();
        photo_list_adapter.photos = photos;
        photo_list_adapter.notifyDataSetChanged();
    }

    private void refreshInThread() {
        // Sets `state` to 1 so the scroll listener can't start a load-more while the first page is
        // loading.
        state = 1;
        showProgressBar(true);
        new Thread() {
            public void run() {
                downloadPhotos(null, callback);
            }
        }.start();
    }

    private void loadMore() {
        new Thread() {
            public void run() {
                // The offset is the number of photos held when the worker thread runs, so the next
                // page starts right after them.
                int offset = photos.size();
                downloadPhotos(offset, callback_load_more);
            }
        }.start();
    }

    /**
     * A null offset asks for the first page; the `aid` picks the session call, and for -1000 the
     * sort flag is always true rather than `rev`.
     */
    private void downloadPhotos(Integer offset, Callback callback) {
        if (aid == -10000)
            KApplication.session.getNewPhotoTags(offset, page_size, callback, PhotosActivity.this);
        else if (aid == -1)
            KApplication.session.getUserPhotos(album_owner_id, offset, page_size, rev, callback, PhotosActivity.this);
        else if (aid == -1000)
            KApplication.session.getAllPhotos(album_owner_id, offset, page_size, true, callback, PhotosActivity.this);
        else
            KApplication.session.getPhotos(album_owner_id, aid, offset, page_size, rev, callback, PhotosActivity.this);
    }

    private void displayAlbumTitle() {
        // For -10000 a fixed title is used; otherwise the title comes from the cached album, and
        // if there is none the default title stays.
        if (aid == -10000) {
            setHeaderTitle(R.string.photos_by_user);
            return;
        }
        Album album = KApplication.db.fetchAlbum(aid, album_owner_id);
        if (album == null) return;
        String album_title = "";
        // The result is the shortened title and the description joined by " - ", or whichever one
        // exists; if both are empty the default title stays.
        if (! TextUtils.isEmpty(album.title))
            album_title += AlbumsFragment.shorten(album.title);
        if (! TextUtils.isEmpty(album.description) && ! TextUtils.isEmpty(album_title))
            album_title += " - ";
        if (! TextUtils.isEmpty(album.description))
            album_title += album.description;
        if (TextUtils.isEmpty(album_title)) return;
        setHeaderTitle(album_title);
        TextView tvHeader = (TextView) findViewById(R.id.tv_header);
        // The marquee scrolls only while the TextView is selected, so it is selected right after
        // the ellipsize mode is set.
        tvHeader.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvHeader.setSelected(true);
    }
}
