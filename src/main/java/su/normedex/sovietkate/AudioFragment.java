/*
 * Shows an audio list and lets the user play, filter, reorder, multi-select for deletion, add,
 * upload, cache and share tracks. The list belongs to a user, or to a group when the owner id is
 * negative, and can be a playlist, recommendations or the popular chart. refresh() fetches the
 * list on a background thread through the session. The shared callback then writes
 * non-recommendation results to the local database and repaints the adapter on the UI thread,
 * while displayData() repaints straight from the database. The album_id field picks the source: -1
 * is every track of the owner, -2 recommendations, -3 popular by genre, any other value a
 * playlist. Results from launched activities come back through onActivityResult by request code,
 * and network calls report to Callback fields whose activity is attached in onAttach.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.elvaza.utils.PhotoUploader;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.AudioAlbum;
import su.normedex.sovietkate.audio_cache.AudioCache;
import su.normedex.sovietkate.audio_cache.AudioCacheActivity;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ColorTheme;

public class AudioFragment extends BaseFragment {
	/**
	 * Created in onCreateView and set to null in onDestroy, which is why do_ready and
	 * onFilterAudios test it before use.
	 */
	AudioListAdapter adapter;
	/**
	 * Filled by getPlaylistById; while it is null, the share, copy and send actions build their
	 * link or attachment from album_id, uid and access_key instead.
	 */
	AudioAlbum playlist;
	private ListView lv_audio_list;
	private FrameLayout ll_btn_genre;
	private Button btn_genre, btn_delete;
	private ImageButton btn_clear;
	private boolean is_me;
	/**
	 * Current account id parsed from the session in onCreate; uid is compared with it to set
	 * is_me.
	 */
	private long mid_long_value;
	/**
	 * -1 means every track of the owner, -2 recommendations, -3 popular; read from the arguments
	 * and replaced by the album picker's result.
	 */
	long album_id = -1;
	String access_key;
	/**
	 * When non-empty, the list holds recommendations for this track, is never written to the
	 * database, and the albums and set-audio menu items are hidden.
	 */
	private String target_audio;
	/**
	 * File chosen under request code 1; callback_server opens it twice for the upload.
	 */
	private Uri fileUri;
	/**
	 * Full unfiltered list; the adapter may be showing a filtered copy of it.
	 */
	ArrayList<Audio> audios;
	/**
	 * Picking mode: a tap returns the track to the calling activity, and a select button returns
	 * the checked tracks.
	 */
	private boolean select_audio = false;
    /**
     * null means every genre; only the popular list (album -3) passes it to the server.
     */
    private Integer genre_id = null;
    private LinearLayout ll_delete_region;
    /**
     * True while selectedAudios is non-empty; taps then toggle selection instead of opening the
     * context menu.
     */
    private boolean selected_mode_for_delete = false;
	
	// Id пользователя, чьи аудио-записи нужно загрузить
	private Long uid;
	/**
	 * Ids of tracks marked for deletion, shared with the adapter and capped at 25 by
	 * selectAudioForDelete.
	 */
	private HashSet<Long> selectedAudios = new HashSet<Long>();
	
	/**
	 * Result handler for every list load that refresh() starts; getActivity() is still null while
	 * fields are initialised, so onAttach sets the real activity.
	 */
	Callback callback = new Callback(getActivity()){
		
		@Override
        public void error( Throwable e) {
			super.error(e);
			showProgressBar(false);
			return;
		}
		
        @Override
        public void ready( Object result) { 
        	// Recommendation lists skip the database; any other list replaces this album's cached
        	// membership for the owner: old rows go first, tracks are upserted, then membership
        	// rows are recreated in received order.
        	ArrayList<Audio> audios = (ArrayList<Audio>)result;
        	AudioFragment.this.audios = audios;
    		if ( TextUtils.isEmpty(target_audio) ){
    		    KApplication.db.deleteAudiosInList( album_id, uid);
    		    KApplication.db.createOrUpdateAudios(audios);
    		    KApplication.db.createAudiosInList(audios, album_id, uid);
    		}
            
        	// The fragment may have been detached while the request ran, leaving no activity to
        	// post the repaint to.
        	if ( getActivity() == null ) 
        		return;
        	getActivity().runOnUiThread( new Runnable() {
				
				@Override
				public void run() {
					do_ready();
				}
			});
        }
        
        // Runs on the UI thread and hides the progress bar even when the adapter has already been
        // released.
        private void do_ready(){
        	if ( adapter != null )
        		adapter.displayNewData(audios);
        	showProgressBar(false);
        	
        }
    }; 
	
    /**
     * Lets AudioClickHelper start or toggle a deletion selection through selectAudioForDelete.
     */
    private AudioClickHelper.AudioClickHelperCallback audioCallback = 
    		new AudioClickHelper.AudioClickHelperCallback() {
		
		@Override
		public void audioSelectForDelete(long aid) {
			selectAudioForDelete(aid);
		}
	};
	
    /**
     * Built without a context; onAttach assigns the hosting activity to it.
     */
    AudioClickHelper audioHelper = new AudioClickHelper(null, audioCallback);
    
	 private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
         
         @Override
         public void onItemClick(AdapterView<?> a, View v, int position, long id) {
             // position indexes the adapter's list, which can be the filtered copy rather than
             // audios.
             Audio audio = (Audio)adapter.audios.get(position);
             // Three modes: picking returns the track to the caller, deletion mode toggles its
             // selection, and otherwise the context menu opens.
             if ( select_audio ){
            	 Intent intent = new Intent();
            	 intent.putExtra( "audio_id", audio.aid);
            	 intent.putExtra( "owner_id", audio.owner_id);
            	 getActivity().setResult(Activity.RESULT_OK, intent);
            	 
                 getActivity().finish();     
            	 
             }
             else if ( selected_mode_for_delete ){
            	 selectAudioForDelete( audio.aid );
             }
             else{
            	 boolean can_edit = false;
            	 boolean can_move_to_album = false;
            	 // A negative uid is a group, so edit rights come from admin or editor status in
            	 // group -uid, and moving also needs a specific list open rather than -1; on a
            	 // user's list only the owner edits, never on recommendations (-2) or popular
            	 // (-3).
            	 if ( uid < 0 ){
            		can_edit = KApplication.db.isAdminOrEditorInGroup(mid_long_value, uid * -1);
            		can_move_to_album = can_edit &&  album_id != -1;
            	 } 
            	 else 
            	 {
            		can_edit = is_me && album_id != -2 && album_id != -3;
            		can_move_to_album = is_me && album_id != -1;
            	 }
            	 // Passes the full audios list, not the filtered one, along with the source code
            	 // and album id.
            	 audioHelper.CreateContextMenu(audio, can_edit, audios, can_move_to_album, AudioFragment.this, true, true, source, album_id, null, null, null, true);
             }
         }
     };
     
     /**
      * Repaints the visible rows on playback state changes, track changes and errors; registered
      * in onCreate and removed in onDestroy.
      */
     Player.PlayerCallback playerCallback = new Player.PlayerCallback(){

		@Override
		public void onCompletion() {
			
		}

		@Override
		public void onError() {
			notifyList();
			
		}

		@Override
		public void onNextEpisode() {
			notifyList();			
		}

		@Override
		public void onPrepared() {			
		}

		@Override
		public void onStartBuffering() {			
		}

		@Override
		public void onStateChanged() {
			notifyList();			
		}
		
	};
	
    /**
     * Needs lv_audio_list to be set; onDestroy removes playerCallback before clearing the view.
     */
    private void notifyList(){
    	BaseAdapter adapter = (BaseAdapter)lv_audio_list.getAdapter();
    	adapter.notifyDataSetChanged();
    }

    /**
     * Reports the result of following a playlist from the MENU_GROUP_ID + 1 item.
     */
    Callback addPlaylistCallback = new Callback(getActivity()){
  		 
	    @Override
	    public void ready( Object result) {
	    	displayToast(2131624125);
	        return;
	    }

	}; 

	/**
	 * Numeric list-kind code chosen by fillSource and handed to the adapter and to the context
	 * menu.
	 */
	int source;
    
    /**
     * Progress notification of the current upload, created by getUploadServer and used by
     * displayError and callback_save_audio.
     */
    PhotoUploadNotification notification;
	
	/**
	 * Second step of an upload: receives the upload URL and sends the chosen file to it.
	 */
	Callback callback_server = new Callback(getActivity()){
	  		
		    @Override
		    public void error(Throwable e) {
		    	super.error(e);
		    	displayError();		    	 
		        return;
		    }
		    
		    @Override
		    public void ready(Object object) {
		        upload_url = (String)object;
		        Log.i("Kate.AudioFragment", "upload_url=" + upload_url);
	            try {
			        // PhotoUploader.upload takes two streams, so the same file is opened twice; a
			        // missing file turns the notification into an error.
			        uploadAudio(getActivity().getContentResolver().openInputStream(fileUri), getActivity().getContentResolver().openInputStream(fileUri), upload_url);
				} catch (FileNotFoundException e) {
					Helper.reportError(e, "fileUri=" + fileUri.toString());
					displayError();
					e.printStackTrace();
				}   
		        
		        return;
		    }

	};
	
	/**
	 * Request code 0; the returned album_id and access_key switch the fragment to that playlist.
	 */
	void onAlbums(){		
		Intent intent = new Intent(getActivity(), AudioAlbumsActivity.class);
		intent.putExtra( "su.normedex.sovietkate.owner_id", uid);
		startActivityForResult(intent, 0);
		
	}
	
    @Override
    public void onAttach(Activity activity) {
        // Each callback that was built before attach gets the activity here, and the click helper
        // gets it as its context.
        super.onAttach(activity);
        callback.setActivity(activity);
        callback_server.setActivity(activity);
        callback_save_audio.setActivity(activity);
        move_callback.setActivity(activity);
        addPlaylistCallback.setActivity(activity);
        audioHelper.context = (BaseActivity)activity;
    }
	
	/**
	 * Item 0 adds from the user's own tracks, item 1 from search; both reach onActivityResult
	 * through addAudio.
	 */
	private void showAddAudioDialog(){
		CharSequence[] items = { getText(2131625036), getText(2131625038)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(2131624309);
		builder.setItems( items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	onActionAddAudio(which);
		    }
		});
		AlertDialog alert2 = builder.create();
		alert2.show();
	}
	
	private void onActionAddAudio(int which){
		switch( which ){
		    case 0:
		    	audioFromMyAudio();		    	
		    	break;
		    case 1:
		    	audioFromSearch();	
		    	break;
		}		
	}
	
	/**
	 * Request code 3 opens the current account's own list in picking mode.
	 */
	private void audioFromMyAudio() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), AudioActivity2.class);
		intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(KApplication.session.getMid()));
		intent.putExtra( "su.normedex.sovietkate.select_audio", true);
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Request code 4 opens search in picking mode.
	 */
	private void audioFromSearch() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), SearchActivity.class);
		intent.putExtra( "su.normedex.sovietkate.select_audio", true);
		startActivityForResult(intent, 4);
	}
	
    /**
     * Only the last request of an addAudio batch carries this callback, so the list reloads once
     * per batch.
     */
    private Callback callback_add = new Callback(getActivity()){

		@Override
		public void error(Throwable e) {
	    	showProgressBar(false);
	    	super.error(e);
		}

		@Override
		public void ready(Object object) {
			showProgressBar(false);
			refresh();
		}
		
	};	
	
	/**
	 * Each entry is {audio id, owner id}; requests run one after another on a single thread, and
	 * the owner id is negated for the third argument.
	 */
	private void addAudio( final ArrayList<long[]> ids){
        if ( ids == null )
        	return;
    	showProgressBar(true);
    	new Thread(){
    		
	    	 public void run(){
	    		 int i = 0;
	    		 int size = ids.size();
	    		 for(long[] m: ids){	    			 
	    			// Malformed entries are skipped but still counted, so the callback still goes
	    			// with the final index even when a bad entry comes last.
	    			if ( m!=null && m.length==2){	    				
		    			KApplication.session.addAudio(m[0], m[1], uid * -1, null, i==size-1?callback_add:null, getActivity());
	    			}
	    			i++;
	    		 }
	    	 }
	    	 
    	 }.start();
	}

	
	private void displayData() {

		try {
			// Download states are reread on every repaint so rows reflect the cache queue.
			adapter.downloadStates = KApplication.db.getDownloadStates();
			// Recommendation lists are never cached, so they show what the load has returned, or
			// start empty until the network result arrives.
			if ( !TextUtils.isEmpty(target_audio)) {
				if ( audios == null )
					audios = new ArrayList<Audio>();
			}
			else {				
				// Other lists are read back from the database rows that the load callback wrote.
				audios = KApplication.db.fetchAudioInList(album_id, uid);
			}
			adapter.displayNewData(audios);
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * For background threads: defers displayData to the UI thread, and does nothing once detached.
	 */
	private void displayDataInUI(){
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread( new Runnable() {					
			@Override
			public void run() {
				displayData();
			}
		});
		
	}
	
	String upload_url;
    
    /**
     * Starts the upload chain getUploadServer, then callback_server, uploadAudio, saveAudio and
     * finally callback_save_audio; the notification is shown first so every later step can mark it
     * as failed.
     */
    public void getUploadServer(){
        notification = new PhotoUploadNotification(getString(2131625226), getString(2131624020));
        notification.display(0, 0, true);
    	new Thread(){
    		
	    	 public void run(){
	    		 KApplication.session.getAudioUploadServer(callback_server, getActivity());
	    	 }
	    	 
    	 }.start();    	
    }
    
    private void displayError(){
    	notification.displayError();
    }
    
    /**
     * Expects the upload response to hold server, audio and hash, which go unchanged to saveAudio;
     * any exception, including a missing key, marks the notification as failed.
     */
    private void uploadAudio(final InputStream is, final InputStream is2, final String upload_url){

		try {
			
			UploadProgressDisplayerToNotification upload_displayer = new UploadProgressDisplayerToNotification(notification);
			PhotoUploader w = new PhotoUploader( "file", "audio.mp3");
			JSONObject r = w.upload( is, is2, upload_url, upload_displayer);
			String server = r.getString("server");
			String photos = r.getString("audio");
			String hash = r.getString("hash");
			
			KApplication.session.saveAudio(server, photos, hash, null, null, callback_save_audio, getActivity());
			
		} catch (Throwable e) {
			displayError();
			if ( !Helper.isNoiseException(e))
				Helper.reportError(e);
			e.printStackTrace();
		}
    }
    
    /**
     * Opens search in plain browsing mode, so no result comes back here.
     */
    void onAudioSearch(){		
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.putExtra( "su.normedex.sovietkate.search_audio", true);
		startActivity(intent);
		
	}
    
    /**
     * Last step of an upload: caches the saved track, closes the notification, returns audio_id to
     * the caller and reloads the list.
     */
    Callback callback_save_audio = new Callback(getActivity()){
  	    
	    @Override
	    public void error(Throwable e) {
	    	super.error(e);
	    	displayError();		    	 
	        return;
	    }
	    
	    @Override
	    public void ready( Object object) {
	        Audio audio = (Audio)object;
	    	KApplication.db.createOrUpdateAudio(audio);
	    	notification.cancel();
	        displayToast(2131625328);
	        Intent data = new Intent();
        	data.putExtra( "audio_id", audio.aid);
        	Activity activity = getActivity();
        	if ( activity != null )
        		activity.setResult(Activity.RESULT_OK, data);
	        refresh();
	        return;
	    }

	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && 1 == requestCode) {
			fileUri = data.getData();
			displayToast(getString(2131625332));
			getUploadServer();
		}
		// A new playlist was chosen: source, genre button and drag rule are recomputed for it,
		// cached rows appear at once, then the list and playlist details are fetched.
		if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			album_id = data.getLongExtra("album_id", -1);
			access_key = data.getStringExtra("access_key");
			fillSource();
			showHideGenreButton();
			updateDragEnabled();
			displayData();
			refresh();
			getPlaylistById();
		}
		if (resultCode == Activity.RESULT_OK && 10 == requestCode) {
			Long destAlbumId = data.getLongExtra("album_id", -1);
			Long ownerId = data.getLongExtra("owner_id", 0);
			Long aid = data.getLongExtra("aid", 0);
			moveToAlbum(aid, ownerId, destAlbumId);
		}
		if (resultCode == Activity.RESULT_OK && 11 == requestCode) {
			displayData();
			refresh();
		}
		// Adds either a comma-separated list in the audios extra or a single audio_id and owner_id
		// pair.
		if ( resultCode == Activity.RESULT_OK && (requestCode ==4 || requestCode==3) ) {
			long audio_id = data.getLongExtra("audio_id", 0);
			long owner_id = data.getLongExtra("owner_id", 0);;
			
			String audios = data.getStringExtra("audios");
			
			ArrayList<long[]> add_list = new ArrayList<long[]>();
			if (audios != null && audios.length() >0) {
				String[] split = audios.split(",");
				for (int i = 0; i < split.length; i++) {
					String[] ids = split[i].split("_");
					if (ids.length == 2) {
						// For example the entry audio-7_8 splits into audio-7 and 8, giving owner
						// -7 and aid 8, stored as {8, -7}.
						long owner_parsed = Long.parseLong(ids[0].replace("audio", ""));
						long aid = Long.parseLong(ids[1]);
						long[] a = new long[] { aid, owner_parsed };
						add_list.add(a);
					}
				}
			}
			else{
				long[] a = new long[] { audio_id, owner_id };
				add_list.add(a);
			}
			addAudio(add_list);
		}
		// The picked group id is negated to give the wall owner for the new post.
		if (resultCode == Activity.RESULT_OK && requestCode == 12) {
			Long group_id = data.getLongExtra("group_id", 0L);						
			sendToWall(group_id * -1);
		}
	}
	
	/**
	 * Recommendations are checked first, so album -2 gives 13 even on the user's own account.
	 */
	private void fillSource(){
		if ( album_id == -2 )
			source = 13;
		else if (is_me) {	
			source = 5;
		}
		else if ( uid < 0 ) {
			source = 6;
		}
		else{
			source = 4;
		}
	}
	
	/**
	 * Filter box; while it holds text, drag reordering stays off.
	 */
	EditText filterText;
	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Lowercased here because onFilterAudios lowercases only the titles and artists it
			// compares.
			onFilterAudios(s.toString().toLowerCase());	
			// Filtering changes whether positions match audios, so the drag rule is checked again.
			updateDragEnabled();
			if ( btn_clear!=null )
			    btn_clear.setVisibility( (s!=null && s.length()>0) ?View.VISIBLE:View.GONE);
		}
	};
	
	/**
	 * Matches the text against title or artist, so "beat" keeps a track whose artist contains
	 * "Beat"; an empty filter shows the full list again.
	 */
	private void onFilterAudios(String filter){
		if ( adapter == null || audios == null || filter == null )
			return;
		if ( filter.length()==0 )
			adapter.displayNewData(audios);
		else{ 
			ArrayList<Audio> new_audios = new ArrayList<Audio>();
			for ( Audio a: audios ){
				if ( a.title.toLowerCase().contains(filter) || a.artist.toLowerCase().contains(filter)  )
					new_audios.add(a);
			}
			adapter.displayNewData(new_audios);
		}
	}
	
	/**
	 * Shared by moveToAlbum and removeFromAlbum: a result of 1 reloads the list when a specific
	 * playlist is open, and otherwise only the progress bar is hidden.
	 */
	private Callback move_callback = new Callback(getActivity()){
		
        @Override
        public void error( Throwable e) {
        	showProgressBar(false);
			super.error(e);
			return;
		}
		
        @Override
        public void ready( Object result) {
            if ( (Integer)result == 1 && album_id != -1 ){
                refresh();
            }
            else
            	showProgressBar(false);
            return;
        }

    };
    
    /**
     * Sends the track as owner_aid, so owner 12 and aid 345 give 12_345.
     */
    public void removeFromAlbum(final Long aid, final Long owner_id, final Long dest_album_id){
        if ( aid == null || dest_album_id == null )
        	return;
    	showProgressBar(true);
    	new Thread(){
    		
	    	 public void run(){
	    		 String audios = String.valueOf(owner_id) + "_" + String.valueOf(aid);
	    		 KApplication.session.removeFromAudioAlbum(audios, dest_album_id, owner_id, move_callback, getActivity());
			}
    	 }.start();
    }
    
    /**
     * Same request shape as removeFromAlbum; started from the move-target result with request code
     * 10.
     */
    public void moveToAlbum(final Long aid, final Long owner_id, final Long dest_album_id){
        if ( aid == null || dest_album_id == null )
        	return;
    	showProgressBar(true);
    	new Thread(){
    		
	    	 public void run(){
	    		 String audios = String.valueOf(owner_id) + "_" + String.valueOf(aid);
	    		 KApplication.session.moveToAudioAlbum(audios, dest_album_id, owner_id, move_callback, getActivity());
	    	 }
	    	 
    	 }.start();
    }
    
    
    /**
     * Returns the checked tracks in the audios extra, which onActivityResult parses for request
     * codes 3 and 4; with nothing checked it only shows a toast.
     */
    private View.OnClickListener selectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( adapter != null ){				
				String audios = adapter.getCheckedAudios();
				if ( audios.length() > 0 ){
					Intent data = new Intent();
					data.putExtra("audios", audios);
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
				}
				else{
					displayToast(2131625280);
				}
			}
		}
	};
	
    /**
     * Without write permission it only asks for it and returns, so the confirmation appears on a
     * later attempt.
     */
    private void confirmAudiosToCache(){
   	    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
   	        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
   	        return;
   	    }
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setMessage(2131625376).setTitle(2131625378).setPositiveButton(2131625371, new DialogInterface.OnClickListener() {
  	    	public void onClick(DialogInterface dialog, int id) {
  	    		// 0 means the whole list in audiosToCache.
  	    		audiosToCache(0);
  	    	}
  	    }).setNegativeButton(2131624827, null);
  		AlertDialog dialog = builder.create();
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
    }
    
	@Override
	protected void onRefreshButton() {
		refresh();
	}
	
	/**
	 * A positive count below the list size queues just the first count tracks: with 250 tracks,
	 * 100 queues the first 100, and 0 or 300 queues all 250.
	 */
	private void audiosToCache( final int count){
		if ( audios == null)
			return;
    	new Thread(){
    		
	    	 public void run(){
	    		boolean result;
	    		if ( count > 0 && audios.size() > count ){
	    			ArrayList<Audio> audios2cache = new ArrayList<Audio>(audios.subList(0, count));
	    			result = KApplication.db.addNewAudiosToCache(audios2cache);
	    		}
	    		else{
	    			result = KApplication.db.addNewAudiosToCache(audios);
	    		}
	    		// The cache service starts whatever the insert returned; the result only picks the
	    		// toast.
	    		AudioCache.startService(KApplication.current);
				if (result)
				    displayToast(2131625374);
				else
					displayToast(2131625375);
	    	 }
	    	 
    	 }.start();
	}
	
	/**
	 * Only real playlists have details to fetch, so -1, -2 and -3 return at once.
	 */
	private void getPlaylistById() {
		if (album_id == -1 || album_id == -3 || album_id == -2) {
			return;
		}		
		Callback tmp_playlist_callback = new Callback(getActivity()) {

			@Override
			public void ready(Object result) {
				if ( result != null )
				    playlist = (AudioAlbum) result;
			}
		};
		final Callback playlist_callback = tmp_playlist_callback;
		new Thread() {

			public void run() {
				KApplication.session.getPlaylistById(uid, album_id, playlist_callback, getActivity());
			}

		}.start();
	}
	
	/**
	 * Besides the inflated menu, adds up to three items whose ids are offsets of MENU_GROUP_ID and
	 * are handled in onOptionsItemSelected.
	 */
	@Override
	protected boolean fillMenuItems(Menu menu) {
		MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(2131492865, menu);
        MenuItem item_set_audio = menu.findItem(R.id.set_audio);
        if ( !is_me )
        	item_set_audio.setVisible(false);
        MenuItem item_add_audio = menu.findItem( R.id.add_audio);
        if ( uid < 0 )
        	item_add_audio.setVisible(true);
        if ( !TextUtils.isEmpty(target_audio))
        {
        	menu.findItem( R.id.audio_albums).setVisible(false);
        	menu.findItem(R.id.set_audio).setVisible(false);
        }
        // Following is offered only for someone else's specific playlist.
        if ( !is_me && album_id != -1 && album_id != -3 && album_id != -2){
        	menu.add( 0, MENU_GROUP_ID + 1, 1000, 2131623979 );
        }
        // Sharing is offered for any specific playlist.
        if ( album_id != -1 && album_id != -3 && album_id != -2){
        	menu.add( 0, MENU_GROUP_ID + 2, 1005, 2131624635 );
        }
        
        // The token check item is added in every case.
        menu.add( 0, MENU_GROUP_ID + 0, 1010, 2131624719 );
            
        return true;

	}
	
	/**
	 * Base for ids of items added in fillMenuItems: +0 token check, +1 follow playlist, +2 share.
	 */
	private static final int  MENU_GROUP_ID = 100;
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;    
        switch( item.getItemId() ){
          // Refreshes the access token off the UI thread and reloads the list when that succeeds.
          case  MENU_GROUP_ID + 0:
              new Thread(){
            		 public void run(){
            			 try{
            				 boolean validate_result = validateToken(new WeakReference<>(getActivity()));
	            			 if ( getActivity() == null || getActivity().isFinishing() )
	            				 return;
	            			 displayToast( validate_result ? getText(2131624125) : "Не удалось проверить лицензию музыки" );
	            			 if ( validate_result )
	            					refresh();
            			 }
                         catch(Throwable e){
                        	 e.printStackTrace();
                             Helper.reportError(e);
                         }
            		 }
            	 }.start();
              
              break;  
          case MENU_GROUP_ID + 1:
        	  new Thread(){
        		 public void run(){        	 
        		     showProgressBar(true);
    		    	 KApplication.session.audioFollowPlaylist(uid, album_id, access_key, addPlaylistCallback, getActivity());
    		    	 showProgressBar(false);
        		 }
        	 }.start();
        	  result = super.onOptionsItemSelected(item);
              break;
          case MENU_GROUP_ID + 2:
        	  showShareDialog();
        	  break;
          case R.id.add_audio:
        	  showAddAudioDialog();        	          	 
        	  break;
          case R.id.search_audio:
        	  onAudioSearch();        	  
        	  break;
          // More than 100 tracks offers a choice of batch sizes; smaller lists go straight to the
          // confirmation.
          case R.id.audio_to_download_queue:
        	  if ( audios != null && audios.size()>100)
        	      showToCacheOptionsDialog();
        	  else
        		  confirmAudiosToCache();
        	  result = super.onOptionsItemSelected(item);
        	  break;
          case R.id.audio_albums:
        	  onAlbums();
        	  break;
          case R.id.audio_downloads:
        	  startActivity(new Intent(getActivity(), AudioCacheActivity.class));
        	  result = super.onOptionsItemSelected(item);
        	  break;
          case R.id.set_audio:
        	  AudioHelper.requestAudio(getActivity(), AudioFragment.this);
        	  break;
          default:
              result = super.onOptionsItemSelected(item);
        }
        
        return result;

    }
    
    private void sharePlaylist(){     
    	// Prefers the loaded playlist's own link and falls back to one built from album id, owner
    	// and access key.
    	String link = playlist != null ? playlist.getLink(): AudioAlbum.getLink( album_id, uid, access_key);
        Helper.share( link , getContext() );
    }
    
    private void copyPlaylist(){
    	String link = playlist != null ? playlist.getLink(): AudioAlbum.getLink( album_id, uid, access_key);
        Helper.copyText(link, getContext());
    }

    private void sendToFriend(){
    	String attachment = playlist != null ? playlist.getAttachmentString(): AudioAlbum.getAttachmentString( album_id, uid, access_key);
 	    Intent intent = new Intent();
        intent.setClass(getContext(), MembersActivity.class);
        intent.putExtra("su.normedex.sovietkate.only_members", false);
        intent.putExtra("su.normedex.sovietkate.new_message", true);
        intent.putExtra("su.normedex.sovietkate.audio_playlist", attachment);
        startActivity(intent);
    
    }
    
    /**
     * Request code 12; the chosen group comes back to sendToWall.
     */
    private void repostToGroup(){
    	Intent intent = new Intent();
        intent.setClass(getContext(), GroupsActivity2.class);
        intent.putExtra("su.normedex.sovietkate.select_group", true);
        startActivityForResult(intent, 12);
    }
    
    /**
     * A group_id of 0 adds no owner extra, leaving the wall choice to WallPostActivity.
     */
    private void sendToWall(long group_id){
    	String attachment = playlist != null ? playlist.getAttachmentString(): AudioAlbum.getAttachmentString( album_id, uid, access_key);
 	    Intent intent = new Intent();
        intent.setClass(getContext(), WallPostActivity.class);
        if ( group_id != 0)
            intent.putExtra("su.normedex.sovietkate.owner_id", group_id );
        intent.putExtra("su.normedex.sovietkate.audio_playlist", attachment);
        startActivity(intent);
    
    }
    
    /**
     * Each item carries a code that the click handler switches on, so the order of items and the
     * codes stay independent.
     */
    private void showShareDialog(){
    	final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
    	menus.add(new MenuItemDetails(2131624505,0));
    	menus.add(new MenuItemDetails(2131624966,1));
    	menus.add(new MenuItemDetails(2131624967,2));
    	menus.add(new MenuItemDetails(2131624628,3));
    	menus.add(new MenuItemDetails(2131624404,4));
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	        try{
	    	    	switch( menus.get(which).code ){
		    	    	case 0:
		    	    		sendToFriend();	
		    	    		break;
		    	    	case 1:
		    	    		sendToWall(0);
		    	    		break;
		    	    	case 2:
		    	    		repostToGroup();	
		    	    		break;
		    	    	case 3:
		    	    		sharePlaylist();
		    	    		break;
		    	    	case 4:
		    	    		copyPlaylist();
		    	    		break;
	    	    	}
    	    	}
    	        catch( Throwable e ){
    	        	e.printStackTrace();
    	            Helper.reportError(e);
    	        }
    	    }
    	});
    	AlertDialog dialog = builder.create();  	
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
		
    }
    
    /**
     * With 250 tracks count becomes 3, giving options for 100, 200 and the full 250; so allIndex
     * is 2 and picks 0 and 1 queue 100 and 200.
     */
    private void showToCacheOptionsDialog(){
	    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
	        return;
	    }
   	    
    
   	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(2131623983);
	    int count = 2;
	    if ( audios.size() > 200 )
	    	count = 3;
	    if ( audios.size() > 300 )
	    	count = 4;
	    if ( audios.size() > 400 )
	    	count = 5;
	    if ( audios.size() > 500 )
	    	count = 6;	    	
	    final int allIndex = count - 1;
	    CharSequence[] items = new CharSequence [count];
	    for ( int i = 1; i< count; i++ ){
	    	items[i-1] = getString(2131625377) + " " + String.valueOf(i * 100);
	    }    
	    // The last item always names the full list size.
	    items[count - 1] = getString(2131623994) + " " + String.valueOf(audios.size());
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		if (which< allIndex)
	    		    audiosToCache( (which + 1) * 100);
	    		else
	    			confirmAudiosToCache();
	    	}
	    }); 	    
	    AlertDialog alert2 = builder.create(); 
	    alert2.show();
		
	}
    
    private View.OnClickListener genre_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showGenresDialog();
		}
	};

	/**
	 * Drop positions index audios directly, so reordering needs an unfiltered list and rights over
	 * it, and it is refused while picking, on others' user lists, on groups without admin or
	 * editor rights, and on recommendations or popular.
	 */
	private boolean canReorder() {
		if (select_audio) {
			return false;
		}
		if ( uid > 0 && !is_me ){
			return false;
		}
		if ( uid < 0 && !KApplication.db.isAdminOrEditorInGroup(mid_long_value, uid * -1) ){
			return false;
		}
		if ( !TextUtils.isEmpty(target_audio) || album_id == -2 || album_id == -3 ) {
			return false;
		}
		return filterText == null || TextUtils.isEmpty(filterText.getText());
	}
	
	/**
	 * The layout's list is a DragSortListView, so the cast is what exposes drag control.
	 */
	private void updateDragEnabled() {
		if ( lv_audio_list != null ){
			((DragSortListView)lv_audio_list).setDragEnabled( canReorder() );
		}
	}

	/**
	 * Resets to every genre whenever the list changes, so a new popular view starts unfiltered.
	 */
	private void showHideGenreButton() {
		genre_id = null;
		if ( album_id == -3 ){
    		ll_btn_genre.setVisibility(View.VISIBLE );
    		btn_genre.setText(2131623997);
    	}
    	else
    		ll_btn_genre.setVisibility(View.GONE);
	}
	
	/**
	 * Item 0 stands for every genre, so item i maps to genre list entry i - 1.
	 */
	private void showGenresDialog(){
    	final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(2131624171).setCancelable(true);
		String[] genres = getResources().getStringArray(2130903042);
		final CharSequence[] items = new CharSequence[genres.length + 1]; 
		items[0] = getString(2131623997);
		for (int i=0; i < genres.length; i++){
			items[i + 1] = genres[i];
		}
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	changeGenre(item);
	        	btn_genre.setText(items[item]);
	        }
	    });
	    builder.create().show();
    }
	
	/**
	 * The id array read here must match the name array in showGenresDialog in length and order,
	 * since item i maps to id i - 1.
	 */
	private void changeGenre( int which_pressed){
		String[] genre_ids = getResources().getStringArray(2130903041);
		Integer new_genre_id;
		if ( which_pressed == 0){
			new_genre_id = null;
		}
		else{
			new_genre_id = Integer.parseInt(genre_ids[which_pressed - 1]);
		}
		if ( genre_id != new_genre_id ){
			genre_id = new_genre_id;
			refresh();
		}
	}
	
	/**
	 * Routing: a target track or album -2 loads recommendations, -3 popular by genre, anything
	 * else the owner's tracks in that album.
	 */
	private void refresh(){
    	new Thread(){
    		
	   		 public void run(){
	   			showProgressBar(true);
	   			if ( !TextUtils.isEmpty(target_audio)){
	   				KApplication.session.getAudioRecommendations(target_audio, callback, getActivity());
	   			}
	   			else {
		   			if ( album_id == -2 )
			   		   	KApplication.session.getAudioRecommendations(null, callback, getActivity());
			   		else if ( album_id == -3 )
			   			KApplication.session.getAudioPopular(genre_id, callback, getActivity());
			   		else{			   			
			   			Long album_id_tmp = album_id;
			   			if ( album_id == -1 )
			   				album_id_tmp = null; //ALL audios				
			    		 // A positive uid is passed as a user owner, otherwise -uid goes in the
			    		 // group slot.
			    		 if ( uid > 0)
			    		    KApplication.session.getAudio( uid, null, album_id_tmp, null, access_key, callback, getActivity());    
			    		 else
			   			     KApplication.session.getAudio(null, -uid, album_id_tmp, null, access_key, callback, getActivity());
			   		 }
	   			}
    	     }
	   	
	   	 }.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 	Bundle savedInstanceState) {
        View v = inflater.inflate(2131427378, container, false);
         
        // The watcher is attached before any data, so later typing filters whatever list is
        // current.
        filterText = (EditText)v.findViewById(R.id.edt_filter);
        filterText.addTextChangedListener(filterTextWatcher);     
         
        btn_clear = (ImageButton)v.findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				filterText.setText("");				
			}
			
        });
         
        ll_btn_genre = (FrameLayout)v.findViewById(R.id.ll_btn_genre);
        if ( BaseActivity.IsCustomTheme ){
   	        ll_btn_genre.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
        }

        btn_genre = (Button)v.findViewById(R.id.btn_genre);
        btn_genre.setOnClickListener(genre_OnClickListener);
         
         
        lv_audio_list = (ListView)v.findViewById(R.id.list);
 	    lv_audio_list.setOnItemClickListener( listener );
 	   ((DragSortListView)lv_audio_list).setDropListener(dropListener);
 	   // Set before the adapter exists; canReorder reads only fields and the filter box.
 	   updateDragEnabled();
 	    
 	    // The adapter shares selectedAudios, so selection changes need only notifyDataSetChanged.
 	    adapter = new AudioListAdapter( getActivity(), select_audio, selectedAudios, source);
        lv_audio_list.setAdapter( adapter );
       
        if ( select_audio ){
        	View select_layout = v.findViewById(R.id.selectLayout);
        	select_layout.setVisibility(View.VISIBLE);
        	Button selectButton = (Button)v.findViewById(R.id.btn_select);
        	selectButton.setText(2131624009);
        	selectButton.setOnClickListener(selectClickListener);
        	adapter.setSelectButton(selectButton);
        }
        else{	 
       	    // The deletion bar exists only outside picking mode, so checkDeleteAudios tests these
       	    // views for null.
       	    ll_delete_region = (LinearLayout)v.findViewById(R.id.ll_delete_region);
        	v.findViewById( R.id.btn_deselect).setOnClickListener(new View.OnClickListener() {	
     			@Override
     			public void onClick(View v) {	
     				clearSelectedAudios();
     			}
     		});
        	btn_delete = (Button)v.findViewById(R.id.btn_delete);
        	btn_delete.setOnClickListener(new View.OnClickListener() {	
     			@Override
     			public void onClick(View v) {	
     				deleteSelectedAudios();
     			}
     		});
        	 setButtonsBg( v, new int[] { 2131296554, 2131296555 } );
        }
        
        // Shows cached rows immediately while the network load started in onCreate is still
        // running.
        displayData();
        
		return v;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An owner id of 0 or absent means the current account, as set below.
		this.uid = getArguments().getLong("su.normedex.sovietkate.owner_id", 0);
		album_id = getArguments().getLong("playlist_id", -1);
		access_key = getArguments().getString("access_key");
		select_audio = getArguments().getBoolean("su.normedex.sovietkate.select_audio", false);
		target_audio = getArguments().getString("target_audio");
		mid_long_value = Long.parseLong(KApplication.session.getMid());
		if ( uid == 0 )
			uid = mid_long_value;
		is_me = (uid == mid_long_value);
		
		fillSource();		
		
		PlaybackService.addCallback(playerCallback);
		
		// After recreation the cached rows from displayData are shown without a new load.
		if (savedInstanceState == null) {
			refresh();
		}
	}
	
	@Override
	public void onDestroy() {
		// Removed first so playback events no longer reach notifyList once the view is released.
		PlaybackService.removeCallback(playerCallback);
		lv_audio_list = null;
		filterText = null;
		btn_clear = null;
		adapter = null;
		super.onDestroy();
	}
	
    /**
     * Moves the item in audios at once and asks the server to place it relative to a neighbour:
     * from 5 to 2 sends before = aid now at 2, from 2 to 5 sends after = aid now at 5.
     */
    private DragSortListView.DropListener dropListener =
    	    new DragSortListView.DropListener() 
    	    {
    	        @Override
    	        public void drop(int from, int to)
    	        {
    	            // A drop onto its own position changes nothing and sends no request.
    	            if (from == to) return;

    	            Audio item = audios.get(from);

    	            Long before = null;
    	            Long after = null;
    	            if(from > to) {
    	                before = audios.get(to).aid;
    	            } else {
    	                after = audios.get(to).aid;
    	            }

    	            audios.remove(from);
    	            audios.add(to,item);
    	            adapter.notifyDataSetChanged();

    	            audioReorder(item, before, after);
    	        }
    	    };
     
    /**
     * Exactly one of before_audio_id and after_audio_id is non-null, as chosen by dropListener.
     */
    private void audioReorder(final Audio a, final Long before_audio_id, final Long after_audio_id){
    	showProgressBar(true);
		new Thread(){
 	    	 public void run(){		 
		    	 KApplication.session.audioReorder(a.aid, a.owner_id, before_audio_id, after_audio_id, reorder_callback, getActivity());
 	    	 }
 	    	 
 		}.start();
    	
    }


	/**
	 * The error path reloads from the database, discarding the local move that dropListener
	 * already made.
	 */
	private Callback reorder_callback = new Callback(getActivity()){
		
        @Override
        public void error( Throwable e) {
        	super.error(e);
        	showProgressBar(false);
        	displayDataInUI();
			return;
		}
		
        @Override
        public void ready( Object result) {
        	showProgressBar(false);
            Boolean reorder_result = (Boolean)result;
        	// On success the new order in audios is written as this album's membership, so the
        	// next displayData keeps it.
        	if ( reorder_result != null && reorder_result ) {
        		KApplication.db.deleteAudiosInList( album_id, uid);
    		    KApplication.db.createAudiosInList(audios, album_id, uid);
        	}
        	else{
        		displayDataInUI();
        	}
             
        }
    };
    
    /**
     * Gets an instance id token, exchanges it for a new access token and stores it only when it
     * differs; an empty token at either step or any exception gives false.
     */
    private boolean validateToken( final WeakReference<Activity> activity ) {
    	try{
    		String iid_token = KApplication.session.getInstanceIdToken(activity, true);
    		if ( TextUtils.isEmpty(iid_token) ) {
    			Log.i("Kate.AudioFragment", "Empty iid token");
    			return false;
    		}
    		String access_token = KApplication.session.api.refreshToken(iid_token);
    		if ( TextUtils.isEmpty(access_token) ) {
    			Log.i("Kate.AudioFragment", "Empty new token");
    			return false;
    		}
    		// An unchanged token counts as success without saving accounts.
    		if ( access_token.equals(KApplication.session.api.access_token) ){
    			Log.i("Kate.AudioFragment", "Equals token");
    			return true;
    		}
    		KApplication.session.setAccessToken(access_token);
    		KApplication.accountManager.saveAccounts();
    	}
    	catch( Throwable e ) {
    		e.printStackTrace();
     		if ( !Helper.isNoiseException(e))
     		    Helper.reportError(e);
     		return false;
    	}
    	return true;
    }
    
    /**
     * Tapping a selected track deselects it, and a new track is added only while fewer than 25 are
     * selected.
     */
    private void selectAudioForDelete( long aid ){
		if ( selectedAudios.contains(aid) ) {
			selectedAudios.remove(aid);
		} else if ( selectedAudios.size() < 25 ) {
			selectedAudios.add(aid);
		}
		adapter.notifyDataSetChanged();
		checkDeleteAudios();
    }
    
    /**
     * Also sets the deletion mode from the selection size and shows the count on the delete
     * button, for example label(3).
     */
    private void checkDeleteAudios(){
    	if ( ll_delete_region == null || btn_delete == null )
    		return;
    	selected_mode_for_delete = selectedAudios.size() > 0;
        ll_delete_region.setVisibility( selected_mode_for_delete ? View.VISIBLE : View.GONE  );
        btn_delete.setText( selected_mode_for_delete ? 
    			getText(2131624110) + "(" + selectedAudios.size() + ")" : getText(2131624110) );
    }
    
    
    private void deleteSelectedAudios() {
    	// Ids are copied before the selection is cleared, since the thread still needs them.
    	final ArrayList<Long> ids = new ArrayList<Long>(selectedAudios);
    	clearSelectedAudios();
		new Thread() {
			@Override
			public void run() {
				for( long aid: ids ){
					// Local rows go first and the list repaints before the server call, so the
					// tracks vanish at once.
					KApplication.db.deleteAudioInList(aid, -1, uid);
				}
				displayDataInUI();
				showProgressBar(true);
				KApplication.session.deleteAudios( ids,  uid, null, getActivity());
				showProgressBar(false);
			}
		}.start();
	}

	/**
	 * Clearing also hides the deletion bar and leaves deletion mode through checkDeleteAudios.
	 */
	private void clearSelectedAudios(){
    	selectedAudios.clear();
    	checkDeleteAudios();
    }
	
};
