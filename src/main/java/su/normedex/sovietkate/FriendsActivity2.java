/*
 * Activity that hosts one FriendsActivity fragment in its content frame and passes it the user id
 * from the intent. It forwards menu building, menu selections and the refresh button to that
 * fragment. The search button opens SearchActivity in user-search mode.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class FriendsActivity2 extends BaseActivity {

	private FriendsActivity fragment;

	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		if(fragment!=null)
			fragment.fillMenuItems(menu);
		return true;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no session the activity finishes before any layout or fragment is set up.
		if(KApplication.session == null){
			finish();
			return;
        }
		
		setContentView(R.layout.friends_activity2);
		
		setHeaderTitle(R.string.Friends);
		setupMenuButton();
		setupRefreshButton();
		setupSearchButton();
		
		
		Intent intent = getIntent();
		String uid = intent.getStringExtra("su.normedex.sovietkate.user_id");
		
		
		// After recreation the fragment manager has already re-added the fragment, so it is
		// reused; adding a new one here would put a second copy in the frame.
		if(savedInstanceState != null)
			fragment = (FriendsActivity) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
		if(fragment == null){
		FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
		fragment = new FriendsActivity();
        Bundle args = new Bundle();
        args.putString("su.normedex.sovietkate.user_id", uid);
        fragment.setArguments(args);
        tran.add(R.id.contentFrame, fragment);
        // This commit goes through even if the activity state has already been saved, and in that
        // case the transaction can be lost.
        tran.commitAllowingStateLoss();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (fragment != null) {
			// The fragment's result is ignored, so the base class always receives the item as
			// well.
			fragment.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRefreshButton() {
		if(fragment!=null)
			fragment.onRefreshButton();
	}




	@Override
	protected void onSearchButton() {
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("su.normedex.sovietkate.search_user", true);
		startActivity(i);
	}



	

}
