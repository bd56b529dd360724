package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts a MessagesFragment: the dialogs of the user, or of a community when "group_id" is given.
 */
public class DialogsActivity extends BaseActivity {

	private MessagesFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (KApplication.session == null) {
			finish();
			return;
		}

		setContentView(R.layout.general_activity2);
		setHeaderTitle(R.string.title_messages);
		setupMenuButton();
		setupRefreshButton();
		setupSearchButton();

		if (savedInstanceState != null) {
			fragment = (MessagesFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment != null)
				return;
		}

		long group_id = getIntent().getLongExtra("group_id", 0);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment = new MessagesFragment();
		Bundle args = new Bundle();
		args.putLong("group_id", group_id);
		fragment.setArguments(args);
		ft.add(R.id.container, fragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onSearchButton() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("su.normedex.sovietkate.search_messages", true);
		startActivity(intent);
	}

	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (fragment != null)
			fragment.fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (fragment != null && fragment.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRefreshButton() {
		if (fragment != null)
			fragment.onRefreshButton();
	}

	@Override
	protected void onDestroy() {
		fragment = null;
		super.onDestroy();
	}
}
