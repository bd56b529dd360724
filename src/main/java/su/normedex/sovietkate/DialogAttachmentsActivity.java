package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts a DialogAttachmentsFragment: the attachments of a dialog ("chat_id", "user_id"), the
 * messages around "message_id", the dialog from its start ("thread_start"), or the important
 * messages ("important").
 */
public class DialogAttachmentsActivity extends BaseActivity {

	private DialogAttachmentsFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (KApplication.session == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_fragment);
		boolean important = getIntent().getBooleanExtra("important", false);
		setHeaderTitle(important ? R.string.important_messages : R.string.attachments);
		setupMenuButton();
		setupRefreshButton();

		fragment = (DialogAttachmentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (fragment != null)
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		fragment = new DialogAttachmentsFragment();
		Bundle args = new Bundle();
		args.putLong("su.normedex.sovietkate.chat_id", getIntent().getLongExtra("chat_id", 0));
		args.putLong("su.normedex.sovietkate.message_uid", getIntent().getLongExtra("user_id", 0));
		args.putLong("message_id", getIntent().getLongExtra("message_id", 0));
		args.putBoolean("thread_start", getIntent().getBooleanExtra("thread_start", false));
		args.putString("date", getIntent().getStringExtra("date"));
		args.putBoolean("important", important);
		fragment.setArguments(args);
		ft.add(R.id.fragment, fragment);
		ft.commitAllowingStateLoss();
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
