/*
 * Hosts ExtraProfileFragment for the user id given as a string intent extra, and forwards menu
 * selections and the refresh button to it.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

public class ExtraProfileActivity2 extends BaseActivity {

	private Long uid;

	private ExtraProfileFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_single);
		
		setHeaderTitle(R.string.app_contacts);

		setupRefreshButton();
		
		// The id arrives as a string, so a missing or non-numeric extra makes parseLong throw.
		uid = Long.parseLong(getIntent().getStringExtra("su.normedex.sovietkate.user_id"));
		
		FragmentManager fm = getSupportFragmentManager();
		fragment = (ExtraProfileFragment) fm.findFragmentById(R.id.content);
		// After recreation the fragment manager restores the fragment, so a new one is added only
		// when none exists, avoiding a duplicate.
		if (fragment == null) {
		FragmentTransaction ft = fm.beginTransaction();
		fragment = new ExtraProfileFragment();
		Bundle b = new Bundle();
		b.putLong("su.normedex.sovietkate.user_id", uid);
		fragment.setArguments(b);
		ft.add(R.id.content, fragment);
		ft.commitAllowingStateLoss();		
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (fragment != null) {
			fragment.onOptionsItemSelected(item);
		}
		// The fragment's own result is ignored; the base class decides the return value.
		return super.onOptionsItemSelected(item);
	}
	
	protected void onRefreshButton() {
		if (fragment != null) {
			fragment.onRefreshButton();
		}
	}
}
