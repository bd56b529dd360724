/*
 * Shows the account's block list and lets the user open a profile or unblock someone. A background
 * thread asks the session for the list, and the shared callback turns the returned User list into
 * ids, saves the users to the local db and rebuilds the FriendsListAdapter on the UI thread.
 * Unblocking removes the id from ids at once and redraws, then calls the server, and reloads the
 * list only if that call fails. The static AddToBlackList and removeFromBlackList run their server
 * calls on their own threads for any FragmentActivity, toggle its progress bar when it is a
 * BaseActivity, and report the outcome through BlackListCallback.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class BlackListActivity extends BaseActivity{
	private FriendsListAdapter adapter;
	private ListView lv_black_list;
	private ArrayList<Long> ids= new ArrayList<Long>();
	/**
	 * Passed as the count argument to getBlackList on every refresh.
	 */
	private long count=200;

	/**
	 * Shared by every refresh; displayData posts its work to the UI thread, so ready does not
	 * depend on which thread it is called from.
	 */
	private Callback callback= new Callback (this){
		public void error(Throwable exception){
			super.error(exception);
			Helper.reportError(exception);
			showProgressBar(false);
		}

		@Override
		public void ready(Object object) {
			@SuppressWarnings("unchecked")
			ArrayList<User> users = (ArrayList<User>) object;

			if (users!=null){
				fillItems(users);
			} else{
				// A null result empties the list instead of keeping the previous ids, so the
				// screen then shows no rows.
				ids.clear();
			}
			displayData();
			showProgressBar(false);
		}
	};

	/**
	 * Creates a fresh adapter each time, so it uses whatever list ids currently holds, even after
	 * fillItems has replaced the list object; nothing is done once the activity is finishing.
	 */
	private void displayData(){
		if (isFinishing()) return;

		runOnUiThread(new Runnable() {
			public void run() {
				adapter=new FriendsListAdapter(ids, BlackListActivity.this);
				if (lv_black_list!=null) lv_black_list.setAdapter(adapter);
			}
		});
	}

	private void fillItems(ArrayList<User> users) {
		// ids is replaced before the null check, so a null argument still leaves an empty list.
		ids=new ArrayList<Long>();
		if (users==null) return;

		for(User u:users){
			ids.add(u.uid);
		}

		// The full User objects are written to the local db, while the adapter is given only their
		// ids.
		KApplication.db.createOrUpdateUsers(users);
	}


	/**
	 * Private helper that rebuilds the adapter through displayData; it is not the BaseAdapter
	 * method of the same name.
	 */
	private void notifyDataSetChanged() {
		this.displayData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);
		setHeaderTitle(R.string.black_list);
		setupRefreshButton();
		lv_black_list=(ListView) findViewById(R.id.lv_black_list);
		lv_black_list.setOnItemClickListener(itemClickListener);
		refreshInThread();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}

	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,int position, final long id) {
			final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
			menus.add(new MenuItemDetails(R.string.open_profile, 1));
			menus.add(new MenuItemDetails(R.string.remove_from_black_list, 2));		
			// Expects the row tag to be the uid as a decimal string, otherwise Long.parseLong
			// throws. The dialog title comes from the R.id.profile_name tag.
			final String uid= (String)view.getTag();
			String user_name=(String)view.getTag(R.id.profile_name);
			final long uid_long=Long.parseLong(uid);
			AlertDialog.Builder dialog_builder=new AlertDialog.Builder(BlackListActivity.this)
			.setTitle(user_name)
			.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Actions are chosen by the code stored in each MenuItemDetails, not by
					// position, so reordering the menu keeps each action tied to its label.
					switch (menus.get(which).code) {
					case 1:
						Helper.ShowProfile(uid_long, BlackListActivity.this);
						break;
					case 2:
						removeItem(uid_long);
						break;
					}									
				}
			});
			AlertDialog dialog=dialog_builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	};

	public void refreshInThread(){
		Thread t= new Thread(){
			public void run(){
				showProgressBar(true);
				// The request runs off the UI thread; its result arrives through callback.
				KApplication.session.getBlackList(null, count, callback, BlackListActivity.this);
			}
		};
		t.start();
	}


	/**
	 * Long.parseLong runs before any thread starts, so a non-numeric uid throws here, after the
	 * progress bar has been shown.
	 */
	public static void AddToBlackList(final String uid, final FragmentActivity activity, final BlackListCallback callback){
		if (uid==null || activity==null) return;
		if (activity instanceof BaseActivity){
			((BaseActivity)activity).showProgressBar(true);
		}
		final long uid_long=Long.parseLong(uid);
		final Callback add_callback = new Callback (activity){
			@Override
			public void error(Throwable exception) {
				if (activity!=null && activity instanceof BaseActivity) {
					((BaseActivity)activity).showProgressBar(false);
				}
				
				// When the error message contains "already blacklisted", a dedicated toast
				// replaces the base Callback error handling; callback still gets false in both
				// cases.
				if(exception!=null && exception.getMessage()!=null && exception.getMessage().contains("already blacklisted")
				&&activity!=null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, R.string.he_already_blacklisted, Toast.LENGTH_LONG).show();
						}
					});
				}else super.error(exception);
				
				if (callback!=null) {
					callback.onCompleted(false);
				}
			}
			@Override
			public void ready(Object object) {
				if (activity!=null && activity instanceof BaseActivity) {
					((BaseActivity)activity).showProgressBar(false);
				}
				if(activity!=null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, R.string.add_to_blacklist_success, Toast.LENGTH_LONG).show();
						}
					});
				}
				if (callback!=null) {
					callback.onCompleted(true);
				}
			}
		};
		Thread t = new Thread(){
			@Override
			public void run(){
				KApplication.session.addToBlackList(uid_long, add_callback, activity);
			}
		};
		t.start();
	}

	/**
	 * Same shape as AddToBlackList, except that every error goes to the base Callback handling.
	 */
	public static void removeFromBlackList(final String uid, final FragmentActivity activity, final BlackListCallback callback){
		if (uid==null || activity==null) return;
		if (activity instanceof BaseActivity){
			((BaseActivity)activity).showProgressBar(true);
		}		
		final long uid_long=Long.parseLong(uid);

		final Callback add_callback = new Callback (activity){
			@Override
			public void error(Throwable exception) {
				if (activity!=null && activity instanceof BaseActivity) {
					((BaseActivity)activity).showProgressBar(false);
				}				
				super.error(exception);
				if (callback!=null) {
					callback.onCompleted(false);
				}
			}
			@Override
			public void ready(Object object) {
				if (activity!=null && activity instanceof BaseActivity) {
					((BaseActivity)activity).showProgressBar(false);
				}
				if(activity!=null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, R.string.delete_from_black_list_success, Toast.LENGTH_LONG).show();
						}
					});
				}
				if (callback!=null) {
					callback.onCompleted(true);
				}
			}
		};
		Thread t = new Thread(){
			@Override
			public void run(){
				KApplication.session.deleteFromBlackList(uid_long, add_callback, activity);
			}
		};
		t.start();
	}

	private void removeItem(final long uid){
		// Long.valueOf makes this call remove(Object) rather than remove(int index); with uid 5
		// the int form would drop the sixth element instead.
		ids.remove(Long.valueOf(uid));
		notifyDataSetChanged();

		removeFromBlackList(String.valueOf(uid), this, new BlackListCallback() {

			@Override
			public void onCompleted(boolean success) {
				// On failure the list is fetched again, so the row removed in advance comes back.
				if (success==false) refreshInThread();		
			}
		});
	}

	public interface BlackListCallback{
		public void onCompleted(boolean success);
	}
}
