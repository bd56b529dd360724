/*
 * Hosts a GroupsFragment for a user's communities, forwarding the intent's user id,
 * group-selection flags and repost and wall extras as fragment arguments. Menu filling, item
 * selection, refresh and search are all passed on to that fragment, and without a session the
 * screen closes at once.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class GroupsActivity2 extends BaseActivity {
	private GroupsFragment fragment;
	
	private Long uid;

	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (fragment != null) {
			fragment.fillMenuItems(menu);
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (KApplication.session == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.groups_pager);
		
		setHeaderTitle(R.string.title_communities);
		
		setupMenuButton();
		setupRefreshButton();
		
		// A missing or zero user id means the signed-in user, read from the session.
		uid = getIntent().getLongExtra("su.normedex.sovietkate.user_id", 0);
		if (uid == 0) {
			uid = Long.parseLong(KApplication.session.getMid());
		}
		
		boolean select_group = getIntent().getBooleanExtra("su.normedex.sovietkate.select_group", false);
		boolean select_group_all = getIntent().getBooleanExtra("select_group_all", false);
		long repost_id = getIntent().getLongExtra("repost_post_id", 0);
		long repost_owner_id = getIntent().getLongExtra("repost_post_owner_id", 0);
		String wall_object = getIntent().getStringExtra("su.normedex.sovietkate.wall_object");

		// The search button is set up only when not picking a group.
		if (!select_group && !select_group_all) {
			setupSearchButton();
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		fragment = new GroupsFragment();
		
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putLong("su.normedex.sovietkate.user_id", uid);
		fragmentArgs.putBoolean("su.normedex.sovietkate.select_group", select_group);
		fragmentArgs.putBoolean("select_group_all", select_group_all);
		fragmentArgs.putLong("repost_post_id", repost_id);
		fragmentArgs.putLong("repost_post_owner_id", repost_owner_id);
		fragmentArgs.putString("su.normedex.sovietkate.wall_object", wall_object);
		fragment.setArguments(fragmentArgs);
		
		ft.replace(R.id.list_fragment, fragment);
		// commitAllowingStateLoss lets the transaction run even if the activity state was already
		// saved.
		ft.commitAllowingStateLoss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
			// The fragment sees every item first, but its result is ignored and the base class
			// always handles the item too.
			if (fragment != null) {
				fragment.onOptionsItemSelected(item);
			}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRefreshButton() {
		if (fragment != null) {
			fragment.refreshInThread();
		}
	}

	@Override
	protected void onSearchButton() {
		fragment.onGroupSearch();
	}
}
