/*
 * Lists incoming friend requests in two stages: a getRequestsFriends call with the flag false,
 * then one with it true whose results are appended. The second stage runs even if the first fails.
 * The ids it collects, together with each listed user's id and the ids from element [2] of the
 * second-stage entries, go to KApplication.getMissingUsers before the progress bar is hidden. The
 * list adapter is then rebuilt on the UI thread. A tap opens the profile and a long tap offers
 * message and link actions. Refresh reruns both stages.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class RequestsFriendsFragment extends BaseFragment{
	/**
	 * Each entry is an Object[] whose [0] is the user id as a Long. Second-stage entries may carry
	 * a third Long element.
	 */
	private ArrayList<Object[]> users;
	/**
	 * Distinct ids taken from element [2] of the second-stage results. It is replaced on each
	 * refresh.
	 */
	private ArrayList<Long> from;
	private FriendsListAdapter friends_list_adapter;
	private ListView lv_user_list;

	@Override
	protected boolean fillMenuItems(Menu menu) {
		// Item id 23 is matched in onOptionsItemSelected.
		menu.add(0, 23, 500, R.string.Refresh);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Loading starts before the view exists. displayData handles a null list view, and
		// onCreateView calls it again to attach whatever has arrived.
		refreshInThread();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.dialog_list, container, false);	
		v.findViewById(R.id.v_search_query).setVisibility(View.GONE);
		lv_user_list = (ListView)v.findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
		displayData();

		return v;
	}

	@Override
	public void onDestroy() {
		if (lv_user_list != null)
			lv_user_list.setAdapter(null);

		super.onDestroy();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}	

	public  void  refreshInThread(){
		// The progress bar is hidden in checkMissingUsers, which runs after the second stage.
		showProgressBar(true);

		new Thread(){
			public void run(){
				if (KApplication.session == null)
					return;
				// First stage (flag false). Its callback always goes on to secondStep.
				KApplication.session.getRequestsFriends(null, false, callback, getActivity());				
			}
		}.start();
	}
	private Callback callback = new Callback(getActivity()) {
		@Override
		public void ready(Object data) {
			users = (ArrayList<Object[]>) data;
			secondStep();
		}

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			// A first-stage failure clears users but still runs the second stage, so its results
			// can still be shown.
			users = null;
			secondStep();
		}
	};

	public  void  secondStep(){
		if (KApplication.session == null)
			return;
		// Second stage (flag true). Its results are appended to users, not swapped in.
		KApplication.session.getRequestsFriends(null, true, second_callback, getActivity());	
	}
	private Callback second_callback = new Callback(getActivity()) {
		@Override
		public void ready(Object data) {
			// users is null here if the first stage failed, so a new list is started.
			if (users == null)
				users = new ArrayList<Object[]>();
			ArrayList<Object[]> new_users = (ArrayList<Object[]>) data;
			if(new_users != null){
				users.addAll(new_users);
				checkFromIds(new_users);
			}
			// Missing-user lookup and display run even when the second stage returned null.
			checkMissingUsers();
			displayData();
		}

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			// On a second-stage error, the first-stage results are still resolved and shown.
			checkMissingUsers();
			displayData();
		}
	};

	private void checkFromIds(ArrayList<Object[]> new_users) {
		from = new ArrayList<Long>();
		for (Object[] ou : new_users) {
			// Only three-element entries with a non-null [2] count, and duplicates are skipped.
			// For example, [2] values 7, 7 and 9 give from = [7, 9].
			if(ou.length == 3 && ou[2] != null){
				Long from_id = (Long) ou[2];
				if(!from.contains(from_id))
					from.add(from_id);
			}				
		}
	}

	private void checkMissingUsers() {
		ArrayList<Long> missing_users = new ArrayList<Long>();

		// The list holds the ids from [2] first, then every listed user's id. The same id can
		// appear twice.
		if(from != null && from.size() > 0)
			missing_users.addAll(from);

		if(users != null){
			for (Object[] ou : users) {
				Long uid = (Long) ou[0];			
				missing_users.add(uid);
			}
		}
		KApplication.getMissingUsers(missing_users);
		showProgressBar(false);
	}

	private void displayData(){
		// This guarantees the adapter gets a non-null list, even when both stages failed.
		if (users == null)
			users = new ArrayList<Object[]>();

		// The adapter is rebuilt on the UI thread for each call. The call is skipped when the
		// fragment has no activity.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					friends_list_adapter = new FriendsListAdapter( users, getActivity(), true);
					if (lv_user_list != null)
						lv_user_list.setAdapter(friends_list_adapter);					
				}
			});
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's tag holds the profile id as a String. Rows with no tag ignore the tap.
			String profile_id = (String) view.getTag();
			if (profile_id != null)				
				Helper.ShowProfile(profile_id, getActivity());
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final String profile_id = (String) view.getTag();

			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			// The numeric codes, not list positions, pick the action in the switch below.
			menuItems.add(new MenuItemDetails(R.string.Messages, 1));
			menuItems.add(new MenuItemDetails(R.string.NewMessage, 2));
			menuItems.add(new MenuItemDetails(R.string.CopyLink, 3));

			AlertDialog dlg = new AlertDialog.Builder(getActivity())
			.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Dispatching on code means reordering or removing entries does not change
					// what each entry does.
					switch (menuItems.get(item).code) {
					case 1:
						// Opening messages needs a numeric id, so the tag string is parsed.
						Helper.showMessages(Long.parseLong(profile_id),getActivity());
						break;
					case 2:
						ProfileFragment.showNewMessage(profile_id, getActivity());
						break;
					case 3:
						Helper.copyProfileLink(profile_id, getActivity());
						break;
					}
				}
			}).create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
			return true;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		// The same refresh also runs from onRefreshButton.
		case 23:
			refreshInThread();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
