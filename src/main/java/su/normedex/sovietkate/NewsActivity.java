/*
 * Hosts a NewsFragment in the main layout and forwards the menu, refresh and options-item events
 * to it. The header's menu, refresh, search and compose buttons are set up in onCreate, where the
 * fragment is also found or added. The search button opens SearchActivity with the news-search
 * extra set to true.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class NewsActivity extends BaseActivity {

	private NewsFragment fragment = null;

	@Override
	protected boolean fillMenuItems(Menu menu) {
		// fragment is null until onCreate adds or finds it, so menu and refresh calls do nothing before
		// then.
		if(fragment != null)
			fragment.fillMenuItems(menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news);
		setHeaderTitle(R.string.news);
		setupMenuButton();
		setupRefreshButton();
		setupSearchButton();
		setupComposeButton();
		
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the FragmentManager has already restored the fragment, so it is reused
		// here instead of a second copy being added.
		fragment = (NewsFragment) fm.findFragmentById(R.id.main_layout);
		if(fragment == null) {
		FragmentTransaction transaction = fm.beginTransaction();
		fragment = new NewsFragment();
		transaction.add(R.id.main_layout, fragment);
		// commitAllowingStateLoss does not throw if the activity state has already been saved.
		transaction.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onRefreshButton() {
		if(fragment != null)
			fragment.onRefreshButton();
	}

	@Override
	protected void onSearchButton() {
		Intent activity = new Intent(this, SearchActivity.class);
		activity.putExtra("su.normedex.sovietkate.search_news", true);
		startActivity(activity);		
	}
	
	// options menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is shown: it is cleared, then filled with the base
		// items, then with the fragment's items.
		menu.clear();
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		// The fragment gets the first chance at the item. Only an unhandled item falls through to
		// the base class.
		if(fragment != null)
			result = fragment.onOptionsItemSelected(menuItem);
		
		if(result)
			return true;

		return super.onOptionsItemSelected(menuItem);
	}
}
