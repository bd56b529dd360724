/*
 * Shows the albums of one user or group in a grid, built from the local database plus synthetic
 * entries, and lets the user open, pick, share into, move into, edit or delete an album. onCreate
 * resolves the owner and starts a background fetch; its callback rewrites the cached albums, and
 * requery rebuilds the rows on the UI thread and hands them to AlbumListAdapter. The mode flags
 * from the arguments and from a share intent decide which rows appear and what a tap does.
 * Deleting updates the database and the grid first, then the server.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class AlbumsFragment extends BaseFragment {
	
    /**
     * Positive for a user, negative for a group; after onCreate it is never 0, because 0 is
     * replaced by the current user's id.
     */
    private Long owner_id;
    /**
     * The group id as a positive number, set only when owner_id is negative; for a user it stays
     * null and is passed as null to the create, edit and delete calls.
     */
    private Long gid;
    private boolean is_me;
    private GridView lv_album_list;
    private boolean select_mode = false;
    private boolean select_for_move = false;
    Uri uri_shared;
    ArrayList<Parcelable> uris_shared;
    /**
     * Set by processSharedContent when the hosting activity was started by a share. uri_shared
     * holds a single-image share and uris_shared holds a multiple share.
     */
    private boolean select_for_share = false;
	
    /**
     * Field initializers run before the fragment is attached, when getActivity() has no activity
     * yet; onAttach supplies the activity through setActivity.
     */
    Callback callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @SuppressWarnings("unchecked")
		@Override
        public void ready(Object data) {
            // The result replaces every cached album of this owner rather than merging with them.
            // This runs off the UI thread, which is why the rebuild goes through
            // requeryOnUiThread.
            ArrayList<ArrayList<String>> album_list = (ArrayList<ArrayList<String>>) data;
            KApplication.db.deleteUserAlbums(owner_id);
            KApplication.db.createAlbums(album_list);
            showProgressBar(false);
            requeryOnUiThread();
        }
    };

    private AdapterView.OnItemClickListener album_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PhotosActivity.class);
            intent.putExtra("su.normedex.sovietkate.aid", (Long) view.getTag());
            // The owner id is sent as a string, while the album id is sent as a Long.
            intent.putExtra("su.normedex.sovietkate.uid", Long.toString(owner_id));
            intent.putExtra("su.normedex.sovietkate.select_mode", select_mode);
            if (select_mode) {
                startActivityForResult(intent, 1);
            } else if (select_for_share) {
            	intent.putExtra("photo_to_upload", uri_shared);
            	intent.putExtra("photos_to_upload", uris_shared);
            	intent.putExtra("upload_from_share", true);
            	// Request code 2 makes onActivityResult finish this screen whatever the upload
            	// result is.
            	startActivityForResult(intent, 2);            
            } else if (select_for_move) {
                // Moving needs only the target album id, so the photos screen is not opened and
                // the id goes straight back to the caller.
                Intent result = new Intent();
                result.putExtra("su.normedex.sovietkate.aid", (Long) view.getTag());
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            } else {
            	startActivity(intent);
            }
        }
    };
    
	private AdapterView.OnItemLongClickListener album_long_click_listener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Long aid = (Long) view.getTag();
			// A view without a tag is not handled, and returning false tells the grid the long
			// press was not consumed.
			if (aid == null)
				return false;
			showAlbumContextMenu(aid);
			return true;
		}
	};

	/**
	 * Its ready does nothing because the database and the grid are already updated before the
	 * server call starts.
	 */
	private Callback callback_delete = new Callback(getActivity()) {
		        
        @Override
        public void ready(Object data) {
        	
        }
	};
	
	
	private void copyPhotoAlbumLink(long aid) {
		Helper.copyPhotoAlbumLink(aid, owner_id, getActivity());
	}
        	
    private void deleteAlbum(final long aid) {
		// Photos are removed before the album record, and the grid is rebuilt at once without
		// waiting for the server.
		KApplication.db.deleteAlbumPhotos(aid,owner_id);
		KApplication.db.deleteAlbum(aid);
		requeryOnUiThread();
		
		new Thread() {
			public void run() {
				// The server delete runs on a plain thread and reports only to callback_delete, so
				// nothing here restores the local rows if it fails.
				KApplication.session.deleteAlbum(aid,gid,callback_delete,getActivity());
           	}
        }.start();       	
	}

    
    private void displayData() {    	    	
    	try{
    		    		
            // A new adapter is installed each time the view is created; requery depends on this
            // because it casts the grid's adapter.
            AlbumListAdapter adapter = new AlbumListAdapter(getActivity());                        
            lv_album_list.setAdapter(adapter);                
            requeryOnUiThread();
            
    	} catch(Exception e) {
    		Helper.reportError(e);
    		Toast m = Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG);
    		m.show();
    		e.printStackTrace();
    	}
    }

    private void processSharedContent() {
        try {            
            Intent intent = getActivity().getIntent();
            String action = intent.getAction();            
            // A single share counts only when its MIME type starts with image/, while a multiple
            // share is accepted whatever its type; both switch on share mode.
            if (action != null && action.equals(Intent.ACTION_SEND) && intent.getType().startsWith("image/")) {
            	select_for_share = true;
            	uri_shared = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);                            
            }
            if (action != null && action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            	Log.i("Kate.AlbumsFragment", "intent.getType() " + intent.getType());
            	select_for_share = true;
                uris_shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

    }
    
    private void refreshOnThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                // The callback rewrites the database and hides the progress bar on both success
                // and error.
                KApplication.session.getAlbums(owner_id, null, 1, 1, null, callback,getActivity());
            }
        }.start();        
    }
    
    private void requery() {
        // проверка — мы ещё вообще в этой Activity или уже давно ушли?
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // Rows are rebuilt from scratch each time: the synthetic simple rows first, then the
        // cached albums in cursor order.
        ArrayList<AlbumData> rows = new ArrayList<AlbumData>();

        if (!select_for_share && !select_for_move) {
            AlbumData row = new AlbumData();
            row.photo = null;
            row.title = getString(R.string.profile_photos);
            row.description = "";
            row.id = -1000L;
            row.is_simple = true;

            rows.add(row);
        }

        // The wall row appears only for users (owner_id >= 0), and like the profile row never when
        // choosing a target for sharing or moving. Example: own albums in normal mode give [-1000
        // profile, -1 wall, database albums]; a group with owner_id -5 gives [-1000, database
        // albums].
        if (!select_for_share && owner_id >= 0 && !select_for_move) {
            AlbumData row = new AlbumData();
            row.photo = null;
            row.title = getString(R.string.wall_photos);
            row.description = "";
            row.id = -1L;
            row.is_simple = true;

            rows.add(row);
        }

        Cursor data = KApplication.db.fetchAlbums(owner_id);
        while (data.moveToNext()) {
            long aid = data.getLong(data.getColumnIndex("album_id"));
            if ((select_for_share || select_for_move) && (aid == -7 || aid == -6 || aid == -15)) {// только обычные альбомы для шеринга и перемещения
                continue;
            }
            AlbumData row = new AlbumData();
            row.photo = data.getString(data.getColumnIndex("thumb_src"));
            row.title = shorten(data.getString(data.getColumnIndex("title")));
            row.description = data.getString(data.getColumnIndex("description"));
            row.size = data.getString(data.getColumnIndex("size"));
            row.id = aid;
            // For a group, album -7 is shown with the feed_photos string instead of its stored
            // title.
            if (row.id == -7 && owner_id < 0) {
                row.title = getString(R.string.feed_photos);
            }
            row.is_simple = false;

            rows.add(row);
        }
        data.close();

        // Precondition: displayData has already installed an AlbumListAdapter on the grid.
        AlbumListAdapter adapter = (AlbumListAdapter) lv_album_list.getAdapter();

        adapter.displayNewData(rows);
    }

    private void requeryOnUiThread() {
        if (getActivity() == null)
            return;

        // Posting to the UI thread lets background callbacks trigger a rebuild; requery checks the
        // activity again because it may have finished by the time this runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requery();
            }
        });
    }

    public static String shorten(String t) {
        if (t == null)
            return t;

        // Every occurrence of "Фотографии " becomes "Фото ", so "Фотографии со стены" turns into
        // "Фото со стены"; a null title is returned as null.
        t = t.replace("Фотографии ", "Фото ");
        return t;
    }

    private void showAlbumContextMenu(final long aid) {
		final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
		
		menuItems.add(new MenuItemDetails(R.string.copy_to_clipboard,1));
		// Comments are offered only for albums with positive ids, never for the synthetic or
		// special negative ids.
		if(aid > 0)
			menuItems.add(new MenuItemDetails(R.string.comments,4));
		// For the user's own albums, edit and delete need a positive id. For a group, every album
		// gets them, including negative ids.
		if ((is_me && aid > 0) || (owner_id != null && owner_id < 0)) {
			menuItems.add(new MenuItemDetails(R.string.edit,2));
			menuItems.add(new MenuItemDetails(R.string.delete,3));
		}
		
    	AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes menuItems because the dialog items are built from the same list in
				// the same order, so the stored code, not the position, picks the action.
				switch(menuItems.get(which).code) {
				case 1:
					copyPhotoAlbumLink(aid);
					break;
				case 2:
					showEditActivity(aid);
					break;
				case 3:
					showConfirmDeleteDialog(aid);
					break;
				case 4:
					albumCommentsClick(aid);
					break;
				}
			}
		})
        .create();        
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
     }    
    
    private void showConfirmDeleteDialog(final long aid) {
    	// Only the positive button deletes; the negative button has no listener and just closes
    	// the dialog.
    	final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	deleteAlbum(aid);
            }
        };    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setMessage(R.string.really_delete)
               .setCancelable(false)
               .setPositiveButton(R.string.yes, listener)
               .setNegativeButton(R.string.no, null);
        
        AlertDialog alert = builder.create();
        
        alert.setCanceledOnTouchOutside(true);               
        alert.show();     	
    }
    
    private void showCreateAlbumAcivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewAlbumActivity.class);
        // gid is null unless this list belongs to a group.
        intent.putExtra("su.normedex.sovietkate.oid", gid);
        startActivity(intent);    	
    }

    private void showEditActivity(final long aid) {		
    	Intent intent = new Intent();
        intent.setClass(getActivity(), NewAlbumActivity.class);
        intent.putExtra("su.normedex.sovietkate.aid", aid);
        intent.putExtra("su.normedex.sovietkate.oid", gid);
        intent.putExtra("su.normedex.sovietkate.edit_mode", true);
        startActivity(intent);			
	}
	
    public void albumCommentsClick(long aid) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), AlbumCommentsActivity.class);
		intent.putExtra("su.normedex.sovietkate.album_id", aid);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		startActivity(intent);
	}   
    
    @Override
    protected boolean fillMenuItems(Menu menu) {                       
        getActivity().getMenuInflater().inflate(R.menu.menu_albums, menu);
        
		String my_uid = Long.toString(owner_id);
		// Reads as session == null || (owner_id > 0 && not the current user), so creating is
		// hidden for other users' lists and stays visible for the user's own list and for every
		// group.
		if(KApplication.session == null || owner_id > 0 && !my_uid.equals(KApplication.session.getMid()))
			menu.findItem(R.id.m_create_album).setVisible(false);
		
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {                    
        // Only a pick started in select_mode is passed on; if no photo list comes back, RESULT_OK
        // is still returned with an empty result intent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && select_mode) {
            ArrayList<String> photos = data.getStringArrayListExtra("selected_photos");
            Intent result = new Intent();
            if (photos != null)
                result.putStringArrayListExtra("selected_photos", photos);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
        // Any return from the share upload closes this screen, whatever the result code.
        if(requestCode == 2) {
        	getActivity().finish();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // onAttach runs before onCreate, so both callbacks have the activity before the first
        // fetch starts.
        callback.setActivity(activity);
        callback_delete.setActivity(activity);
                                        
        // Share mode is decided here, before onCreate and onCreateView build any rows.
        processSharedContent();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needs a session whose id string parses as a long, or this throws.
        long my_uid = Long.parseLong(KApplication.session.getMid());
            
        owner_id = getArguments().getLong("su.normedex.sovietkate.owner_id", 0);
        
        if (owner_id == 0)
            owner_id = my_uid;
        
        // my_uid is a primitive, so owner_id is unboxed and compared by value.
        is_me = my_uid == owner_id;
        
        if (owner_id < 0)
			gid = owner_id*(-1);
                
        select_mode = getArguments().getBoolean("su.normedex.sovietkate.select_mode", false);
        select_for_move = getArguments().getBoolean("su.normedex.sovietkate.select_for_move", false);
        
        // A recreated fragment skips the network fetch and shows only what the database already
        // holds.
        if (savedInstanceState == null) {
            refreshOnThread();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {                        	   	    	     	
    	
    	View result = inflater.inflate(R.layout.albums_layout, container, false);    	    	
    	
        lv_album_list = (GridView) result.findViewById(R.id.app_list);
        lv_album_list.setOnItemClickListener(album_click_listener);
        lv_album_list.setOnItemLongClickListener(album_long_click_listener);

        displayData();
        
		return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
       case R.id.m_create_album:
       	showCreateAlbumAcivity();
       	return true;
       case R.id.m_comments:
           // -1000 stands for comments on all albums
           albumCommentsClick(-1000L);
           return true;                     
       default:
           return super.onOptionsItemSelected(item);
       }
   }
    
	@Override
	protected void onRefreshButton() {
		refreshOnThread();
	}
	
    /**
     * One grid row. is_simple marks the synthetic rows built in requery, which have no thumbnail
     * or size; id holds the album id that the adapter puts in the view tag.
     */
    static class AlbumData {
        String photo;
        String title;
        String description;
        String size;
        long id;
        boolean is_simple;

    }    
    
}
