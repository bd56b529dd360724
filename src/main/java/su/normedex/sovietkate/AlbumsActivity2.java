/*
 * Hosts one AlbumsFragment and copies the owner id and the two selection flags from the launching
 * intent into its arguments. Filling the menu, handling item selection and the header refresh
 * button are all passed on to that fragment.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class AlbumsActivity2 extends BaseActivity {
    private Long uid;
	private AlbumsFragment fragment;
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		if(fragment != null)
			fragment.fillMenuItems(menu);
		return true;
	}
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a logged-in session the screen closes before any layout or fragment is created;
        // the fragment's onCreate reads the session as well.
        if (KApplication.session == null) {
                finish();
                return;
        }
        setContentView(R.layout.albums_layout2);
        
        setHeaderTitle(R.string.albums);                
		setupMenuButton();
		setupRefreshButton();
        
		// A missing owner id gives 0, which the fragment turns into the current user's id.
		uid = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
		boolean select_mode = getIntent().getBooleanExtra("su.normedex.sovietkate.select_mode", false);       
		boolean select_for_move = getIntent().getBooleanExtra("su.normedex.sovietkate.select_for_move", false);
        
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		fragment = new AlbumsFragment();
		Bundle args = new Bundle();
		args.putLong("su.normedex.sovietkate.owner_id", uid);
		args.putBoolean("su.normedex.sovietkate.select_mode", select_mode);
		args.putBoolean("su.normedex.sovietkate.select_for_move", select_for_move);
		fragment.setArguments(args);
		ft.replace(R.id.fragment_container, fragment);

	    // Allowing state loss means a commit made after the activity state is saved does not
	    // throw.
	    ft.commitAllowingStateLoss();
        
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { // Вызывается Android'ом
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}   

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // Вызывается Android'ом
		if(fragment != null)
			fragment.onOptionsItemSelected(item);
		// The fragment's return value is ignored, and the item is always passed on to super as
		// well.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRefreshButton() {
		if(fragment != null)
			fragment.onRefreshButton();
	}
	
}
