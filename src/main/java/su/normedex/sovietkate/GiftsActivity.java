/*
 * Hosts a GiftsFragment for the user id passed in the intent (0 when absent) and forwards the
 * refresh button to it.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class GiftsActivity extends BaseActivity {
	
	private GiftsFragment fragment;
	private Long user_id;
	
	@Override    
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifts_activity);
        setHeaderTitle(R.string.gifts);
        setupRefreshButton();
        user_id = getIntent().getLongExtra("su.normedex.sovietkate.user_id", 0);
        FragmentManager manager = getSupportFragmentManager();
        fragment = (GiftsFragment) manager.findFragmentById(R.id.list_fragment);
        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of adding a second one with fresh arguments.
        if(fragment != null) return;
        FragmentTransaction trans = manager.beginTransaction();
        fragment = new GiftsFragment();
        Bundle args = new Bundle();
        args.putLong("su.normedex.sovietkate.user_id", user_id);
        fragment.setArguments(args);
        trans.add(R.id.list_fragment, fragment);
        // Allowing state loss keeps the commit from throwing if the activity state was already
        // saved.
        trans.commitAllowingStateLoss();
	}
	
	@Override
	protected void onRefreshButton() {
		if(fragment != null) fragment.onRefreshButton();
	}
}
