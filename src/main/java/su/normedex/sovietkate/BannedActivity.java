/*
 * Shows the user's ban list of users and groups and lets each entry be opened or unbanned. A load
 * runs on a background thread through session.getBanned; its callback rebuilds items and a new
 * BannedAdapter on the UI thread. Tapping a row opens a dialog whose choices depend on whether the
 * entry is a user or a group. Unbanning removes the row at once and sends deleteBan in the
 * background, and a failed delete reloads the whole list from the server.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.BannArg;
import su.normedex.sovietkate.session.Callback;

public class BannedActivity extends BaseActivity {
	private BannedAdapter adapter;
	private ListView lv_banned_list;
	private ArrayList<BannedAdapter.BannItem> items = new ArrayList<BannedAdapter.BannItem>();
	// The list the current adapter was built with; only touched on the UI thread.
	private ArrayList<BannedAdapter.BannItem> displayedItems = items;

	private Callback callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			Helper.reportError(ex);
			showProgressBar(false);
		}

		@Override
		public void ready(Object obj) {
			BannArg arg = (BannArg) obj;
			if (arg != null) {
				fillItemsByArg(arg);
			} else
				items = new ArrayList<BannedAdapter.BannItem>();

			displayData();
			showProgressBar(false);
		}

	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			// The dialog title comes from the row's view tag, which BannedAdapter sets to the
			// resolved user or group name.
			final BannedAdapter.BannItem item = (BannedAdapter.BannItem) displayedItems
					.get(position);
			// menu codes: 0 - view group, 1 - view page, 2 - unban
			final ArrayList<MenuItemDetails> menus = new ArrayList<>();
			// Type 0 (user) offers the profile, type 1 (group) offers the group; unban is always
			// the last choice.
			if (item.type == 0)
				menus.add(new MenuItemDetails(R.string.view_page,
						1));
			else
				menus.add(new MenuItemDetails(R.string.view_group,
						0));
			menus.add(new MenuItemDetails(R.string.unban, 2));

			final String name = (String)v.getTag();
			AlertDialog dialog = new AlertDialog.Builder(BannedActivity.this)
					.setTitle(name)
					.setItems(MenuItemDetails.toArray(menus),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// whichButton indexes the menus list, and its code rather than
									// the position picks the action.
									switch (menus.get(whichButton).code) {
										case 1:
											Helper.ShowProfile(item.id,BannedActivity.this);
											break;
										case 0:
											Helper.showGroup(item.id,BannedActivity.this);
											break;
										case 2:
											removeItem(item);
											break;
									}
										}
							}).create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
		}
	};
	private void displayData() {
		if (isFinishing()) return;
		// Swapping the list and adapter on the UI thread lets callbacks from background threads
		// call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayedItems = items;
				adapter = new BannedAdapter(BannedActivity.this, displayedItems);
				if (lv_banned_list != null)
					lv_banned_list.setAdapter(adapter);
			}
		});
	}
	
	private void fillItemsByArg(BannArg arg){
		// Starts from a fresh list each time, so a reload never keeps stale entries; users are
		// added before groups.
		items = new ArrayList<BannedAdapter.BannItem>();
		if (arg == null) return;
		
		if (arg.members!=null){
			KApplication.getMissingUsers(arg.members);
			for (long id : arg.members){
				BannedAdapter.BannItem item = new BannedAdapter.BannItem();
				item.type = 0;
				item.id = id;
				items.add(item);
			}
				
		}
		
		if (arg.groups!=null){
			KApplication.getMissingGroups(arg.groups);
			for (long id : arg.groups){
				BannedAdapter.BannItem item = new BannedAdapter.BannItem();
				item.type = 1;
				item.id = id;
				items.add(item);
			}
		}
	}
	
	private void removeItem(BannedAdapter.BannItem item) {
		// items is the same list the adapter holds after displayData, so the row disappears before
		// the server confirms.
		items.remove(item);
		if (adapter != null)
			adapter.notifyDataSetChanged();

		if (item.type == 0) {
			// Exactly one of the two ids is set, so the request carries one user or one group.
			deleteInThread(item.id, null);
		} else {
			deleteInThread(null, item.id);
		}

	}

	public void deleteInThread(final Long uid, final Long gid) {
		new Thread() {
			@Override
			public void run() {
				showProgressBar(true);

				ArrayList<Long> uids = new ArrayList<Long>();
				ArrayList<Long> gids = new ArrayList<Long>();

				if (uid != null)
					uids.add(uid);
				if (gid != null)
					gids.add(gid);

				KApplication.session.deleteBan(uids, gids, delete_callback,BannedActivity.this);
			}
		}.start();
	}

	private Callback delete_callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			Helper.reportError(ex);
			// Reloading after a failed delete brings back the row that was removed locally.
			refreshInThread();
		}

		@Override
		public void ready(Object obj) {
			showProgressBar(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_banned);
		setHeaderTitle(R.string.ban_list);
		setupRefreshButton();

		lv_banned_list = (ListView) findViewById(R.id.lv_banned_list);
		lv_banned_list.setOnItemClickListener(itemClickListener);
		
		refreshInThread();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}
	
	public void refreshInThread() {
		new Thread() {
			@Override
			public void run() {
				showProgressBar(true);
				KApplication.session.getBanned(false, null,
						callback,BannedActivity.this);
			}
		}.start();
	}
}
