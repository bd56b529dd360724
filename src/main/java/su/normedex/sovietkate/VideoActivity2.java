package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts a VideoFragment for the owner in "su.normedex.sovietkate.user_id". With "user_videos" it
 * lists the videos the user is tagged in, and with "select_video" a tap returns the video.
 */
public class VideoActivity2 extends BaseActivity {

	private VideoFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (KApplication.session == null) {
			finish();
			return;
		}

		setContentView(R.layout.general_activity2);
		setHeaderTitle(R.string.video);
		setupMenuButton();
		setupRefreshButton();
		setupSearchButton();

		long user_id = getIntent().getLongExtra("su.normedex.sovietkate.user_id", 0);
		boolean user_videos = getIntent().getBooleanExtra("su.normedex.sovietkate.user_videos", false);
		boolean select_video = getIntent().getBooleanExtra("su.normedex.sovietkate.select_video", false);

		// The tagged-videos list has no albums.
		if (!user_videos)
			setupAlbumsButton();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment = new VideoFragment();
		Bundle args = new Bundle();
		args.putLong("su.normedex.sovietkate.user_id", user_id);
		args.putBoolean("su.normedex.sovietkate.user_videos", user_videos);
		args.putBoolean("su.normedex.sovietkate.select_video", select_video);
		fragment.setArguments(args);
		ft.replace(R.id.container, fragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onAlbumsButton() {
		if (fragment != null)
			fragment.onAlbums();
	}

	@Override
	protected void onSearchButton() {
		if (fragment != null)
			fragment.onVideoSearch();
	}

	@Override
	protected void onRefreshButton() {
		if (fragment != null)
			fragment.onRefreshButton();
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
	protected void onDestroy() {
		fragment = null;
		super.onDestroy();
	}
}
