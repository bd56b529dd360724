/*
 * Hosts a single AudioFragment and copies the launching intent's owner id, select flag, target
 * audio, playlist id and access key into its arguments. The header's albums, search and refresh
 * buttons and the options menu are forwarded to that fragment. Each forward is skipped while the
 * fragment reference is null, which is the state before onCreate creates it and after onDestroy
 * clears it. Without a session the activity finishes before any of this is set up.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

public class AudioActivity2 extends BaseActivity {
	
	private Long uid;
	private AudioFragment fragment;
	
	@Override
	protected void onAlbumsButton(){
		if (fragment != null)
			fragment.onAlbums();
	}
	
	@Override
	protected void onSearchButton(){
		if (fragment != null){
			fragment.onAudioSearch();
		}
	}
	
	@Override
	protected void onRefreshButton(){
		if (fragment != null)
			fragment.onRefreshButton();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without a session nothing is built. The early return also leaves fragment null, so every
		// forwarding method does nothing.
		if (KApplication.session == null){
			finish();
			return;
		}
		
        setContentView(R.layout.general_activity2);

        setHeaderTitle(R.string.audios);
        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();
        setupPlayerButton();
        
        // A missing owner id defaults to 0 and a missing playlist id to -1. Both values are passed
        // to the fragment unchanged.
        uid = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
		long playlist_id = getIntent().getLongExtra("playlist_id", -1);
        boolean select_audio = getIntent().getBooleanExtra("su.normedex.sovietkate.select_audio", false);
        String target_audio = getIntent().getStringExtra("target_audio");
        
        // The albums button is added only when no target audio was given, whether the extra is
        // null or empty.
        if (TextUtils.isEmpty(target_audio)){
        	setupAlbumsButton();
        }
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	fragment = new AudioFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("su.normedex.sovietkate.owner_id", uid);
        arguments.putBoolean("su.normedex.sovietkate.select_audio", select_audio);
        arguments.putString("target_audio", target_audio);
        arguments.putLong("playlist_id", playlist_id);
        arguments.putString("access_key", getIntent().getStringExtra("access_key"));
        fragment.setArguments(arguments);
        fragmentTransaction.replace(R.id.container, fragment);
        // Unlike commit(), this does not throw if the activity state has already been saved, but
        // the transaction may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();   
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (fragment != null)
			fragment.onOptionsItemSelected(item);
		// The fragment's own result is ignored, and the base class's answer is what gets returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (fragment != null){
			fragment.fillMenuItems(menu);
		}
		return true;
	}
	
	@Override
	protected void onDestroy(){
		// Cleared before the base teardown so that any later button or menu callback finds null
		// and does nothing.
		fragment = null;
		super.onDestroy();
	}
}
