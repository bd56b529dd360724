/*
 * Activity shell that shows the favourites fragment (FavesActivity) and relays the header menu and
 * refresh button to it. onCreate reuses a fragment already attached to the container after
 * recreation, or adds a new one, so the field is set before menu or refresh calls arrive.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class FavesActivity2 extends BaseActivity {

    private FavesActivity fragment;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.faves_layout);
	    setHeaderTitle(R.string.fave_title);
	    setupMenuButton();
	    setupRefreshButton();

		// Add the fragment on initial activity setup
        FragmentManager fm = getSupportFragmentManager();
		fragment = (FavesActivity) fm.findFragmentById(R.id.activity1_fragment2);
		if (fragment == null) {
        FragmentTransaction ft = fm.beginTransaction();
		fragment = new FavesActivity();
		ft.add(R.id.activity1_fragment2, fragment);
		// commitAllowingStateLoss lets the add go through even if the activity state has already
		// been saved.
		ft.commitAllowingStateLoss();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
	    return true;
	}

	@Override
	protected boolean fillMenuItems(Menu menu) {
		if(fragment != null) {
    		fragment.fillMenuItems(menu);
    	}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(fragment != null) {
    		// The fragment's answer is ignored, so super handles every item as well.
    		fragment.onOptionsItemSelected(item);
    	}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRefreshButton() {
		if(fragment != null) {
    		fragment.onRefreshButton();
    	}
	}


}
