/*
 * Shows one user's or group's wall by hosting a WallFragment in a plain activity frame. onCreate
 * reads the owner id and the suggest flags from the intent, sets up the header buttons, and hands
 * these values to the fragment as arguments. Menu, refresh, search and compose actions are
 * forwarded to that fragment. The fragment reference is dropped in onDestroy.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ru.sellavio.katextra.ExtraFeatures;

public class WallActivity2 extends BaseActivity {

	private WallFragment fragment;
	private Long uid;
	private boolean is_suggest =false;    
	
	/**
	 * If the footer add button is enabled in the settings, it shows the compose button in the
	 * footer, labelled for suggesting or adding a post. Otherwise the header compose button is
	 * used.
	 */
	private void checkSetupComposeButton(){
		if (Helper.footerAddButtonEnabled(this)){
			findViewById(R.id.add_button_container).setVisibility(View.VISIBLE);
			Button button = (Button)findViewById(R.id.add_button);
			button.setText(is_suggest ? R.string.suggest_account : R.string.add);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onComposeButton();
				}
			});
		}else setupComposeButton();
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {		
		if (fragment!=null) fragment.fillMenuItems (menu);
		ExtraFeatures.hideItemsInUserAndGroupWallMenu(menu);
		return true;
	}      
	@Override
	protected void onComposeButton() {		
		fragment.onCompose();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wall_activity);
    	
        setHeaderTitle(R.string.my_wall);        
        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();		
        // This must be read before checkSetupComposeButton, because the button label depends on
        // it.
        is_suggest = getIntent().getBooleanExtra("su.normedex.sovietkate.is_suggest", false);        
        checkSetupComposeButton();
        boolean show_suggested = getIntent().getBooleanExtra("show_suggested", false);
		// The user id arrives as a string extra. A missing or non-numeric value makes parseLong
		// throw and stops onCreate.
		uid = Long.parseLong(getIntent().getStringExtra("su.normedex.sovietkate.user_id"));        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fragment = new WallFragment();
        Bundle args = new Bundle();
        // The fragment gets the id as a long, while the intent carried it as a string.
        args.putLong("su.normedex.sovietkate.user_id", uid);
        args.putBoolean("su.normedex.sovietkate.is_suggest", is_suggest);
        args.putBoolean("show_suggested", show_suggested);
        fragment.setArguments(args);
        
        ft.replace(R.id.place_for_fragment, fragment);
        // The commit allows state loss, so the fragment is added even if the activity state has
        // already been saved.
        ft.commitAllowingStateLoss();
        
    	final MiniPlayer mp = (MiniPlayer) findViewById(R.id.mini_player);
    	// The mini player is turned off on this screen when the layout has one.
    	if (mp!=null)mp.setActive (false);
    }

    @Override
    protected void onDestroy() {
    	// Clearing the reference lets the null checks in the menu and refresh handlers skip the
    	// fragment once the activity is gone.
    	fragment = null;
    	super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (fragment!=null) fragment.onOptionsItemSelected (item);
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {    	
        // The menu is rebuilt from scratch on each preparation, so the items always follow the
        // fragment's current state.
        menu.clear();
        super.onCreateOptionsMenu(menu);
        fillMenuItems (menu);
        return true;
    }   
    @Override
	protected void onRefreshButton() {    	
	    if (fragment!=null) fragment.onRefreshButton();
	}
	@Override
	protected void onSearchButton() {		
		// Search goes through the fragment created in onCreate.
		fragment.showSearchWallActivity ();		
	}
}
