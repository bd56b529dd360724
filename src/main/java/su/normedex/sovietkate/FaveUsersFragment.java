/*
 * Lists the account's favourite users from a local database cursor and refreshes them from the
 * session on a background thread. callback replaces the stored rows and requeries the cursor on
 * the UI thread. Tapping a row opens that user's profile. A long press offers a menu for messages,
 * a new message, or removal from favourites. Removal asks for confirmation, calls the session on a
 * worker thread, and starts a fresh refresh when the result is 1.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class FaveUsersFragment extends BaseFragment {
	//constants
	private long account_id;
	//

	//other
	private Cursor cursor;
	private ListView lv_user_list;
	//

	//listeners
	private Callback callback=new Callback(getActivity()) {
		@Override
		public void error(Throwable exception) {
			super.error(exception);
			showProgressBar(false);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			ArrayList objList = (ArrayList)data;
			// Clearing first makes the stored set match the reply exactly, so users removed
			// elsewhere drop out.
			KApplication.db.deleteFaveUsers(account_id);
			KApplication.db.createFaveUsers(objList, account_id);
			showProgressBar(false);
			requeryOnUiThread();
		}
	};

	private void requeryOnUiThread() {
		if (getActivity()==null) return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Guards against a callback arriving before fetchData has opened the cursor.
				if (cursor!=null) cursor.requery();
			}
		});
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row tag holds the user id as a string, and a null tag is skipped.
			String tag=(String)view.getTag();
			if (tag!=null)
				ShowProfile(tag);
		}
	};

	protected void ShowProfile(String user_id) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ProfileInfoActivity.class);
		intent.putExtra("su.normedex.sovietkate.user_id", user_id);
		startActivity(intent);
	}

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final String user_id=(String)view.getTag();
			ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			menuItems.add(new MenuItemDetails(R.string.messages, 1));
			menuItems.add(new MenuItemDetails(R.string.write_message, 2));
			menuItems.add(new MenuItemDetails(R.string.remove_from_faves, 3));
			final ArrayList<MenuItemDetails> menuItems_final = menuItems;
			AlertDialog dlg = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The position is mapped to its code through menuItems_final, so the order of
					// the add calls decides what each row does.
					int code = menuItems_final.get(which).code;
					switch(code){
						case 1: //messages
							Helper.showMessages(Long.parseLong(user_id), getActivity());
							break;
						case 2: //write message
							ProfileFragment.showNewMessage(user_id, getActivity());
							break;
						case 3: //remove from faves
							faveRemoveUser(Long.parseLong(user_id));
							break;
					}
				}
			}).create();
			dlg.setCanceledOnTouchOutside(true); //dismiss without waiting on first click
			dlg.show();
			return true;
		}
	};
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account_id = Long.parseLong(KApplication.session.getMid());
		// Opens the cached cursor before the network refresh so onCreateView can show old data at
		// once.
		fetchData();
		refreshInThread();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favefriends, container, false);

		lv_user_list=(ListView)view.findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnItemLongClickListener(onItemLongClickListener);

		displayData();

		return view;
	}

	private void fetchData() {
		cursor = KApplication.db.fetchFaveUsers(account_id);
		startManagingCursor(cursor); //TODO: use something else for all activities		
	}

	private void displayData() {
		FriendsCursorAdapter adapter = new FriendsCursorAdapter(getActivity(), cursor);
		lv_user_list.setAdapter(adapter);
	}

	void refreshInThread() {
		showProgressBar(true);
		new Thread() {
			public void run() {
				// One request from offset 0 with a count of 1000 and no paging, asking for the
				// photo_100 and online fields.
				KApplication.session.getFaveUsers("photo_100,online", 1000, 0, callback, getActivity());
			}	
		}.start();
	}

	@Override
	public void onDestroy() {
		if (lv_user_list!=null) lv_user_list.setAdapter(null);
		super.onDestroy();
	}

	private void faveRemoveUser(final long user_id) {
		Callback fave_remove_user_callback=new Callback(getActivity()) {
			@Override
			public void ready(Object data) {
				// The callback can arrive after the fragment is detached, and in that case the UI
				// is left alone.
				if (getActivity()==null) return;
				showProgressBar(false);
				Integer result=(Integer)data;
				// Only a result of exactly 1 counts as removed. Any other value just hides the
				// progress bar and leaves the list as it is.
				if (result!=null && result==1) {
					displayToast(R.string.user_removed);
					refreshInThread();
				}
			}
			@Override
			public void error(Throwable exception) {
				showProgressBar(false);
			}
		};
		// The removal request is sent only after the positive button is pressed. The negative
		// button with a null listener just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_faveremove_user)
				.setTitle(R.string.remove_from_faves)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						showProgressBar(true);
						new Thread() {
							public void run() {
								KApplication.session.faveRemoveUser(user_id, fave_remove_user_callback, getActivity());
							}	
						}.start();
					}
				})
				.setNegativeButton(R.string.no, null);
		AlertDialog dlg=builder.create();
		dlg.setCanceledOnTouchOutside(true); //dismiss without waiting on first click
		dlg.show();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}
}
