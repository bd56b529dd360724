/*
 * Loads the ids of mutual friends on a worker thread through KApplication.session.getMutual as
 * soon as the fragment is created, then fills the list once both the data and the view exist.
 * Because the load can finish before or after onCreateView, both ready and onCreateView call
 * displayDataOnUiThread. That method does nothing until the ids have arrived and sets the adapter
 * only when the list view is present. Tapping a row opens that user's profile, and the refresh
 * button repeats the load.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

/**
 * Shows mutual friends with the user whose id comes in the "su.normedex.sovietkate.user_id"
 * argument.
 */
public class MutualFriendsFragment extends BaseFragment {

	private String target_uid;

	private ListView lv_user_list;
	private FriendsListAdapter friends_list_adapter;

	private FrameLayout friend_search;
	
	ArrayList<Long> users_ids;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		target_uid = getArguments().getString("su.normedex.sovietkate.user_id");
		refreshInThread();

	}
	
	private void displayDataOnUiThread() {
		if (this.users_ids == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				friends_list_adapter = new FriendsListAdapter(
						users_ids, getActivity());
				if (lv_user_list!=null)
					lv_user_list.setAdapter(friends_list_adapter);
			}
		});
	}
	
	private void refreshInThread(){
		showProgressBar(true);
		new Thread(){
			@Override
			public void run(){
				// target_uid must hold a decimal number; otherwise parseLong throws on this worker
				// thread.
				KApplication.session.getMutual(Long.parseLong(target_uid), null, callback, getActivity());
			}
		}.start();
	}
	
	Callback callback = new Callback(getActivity()) {
		
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			users_ids = (ArrayList<Long>)data;
			KApplication.getMissingUsers(users_ids);
			// The progress bar is hidden before the activity check, so it is cleared even when the
			// result is dropped.
			showProgressBar(false);
			if (getActivity()==null)
				return;
			displayDataOnUiThread();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_information, container, false);
		lv_user_list = (ListView) view.findViewById(R.id.lv_data_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);

		friend_search=(FrameLayout)view.findViewById(R.id.friend_search);
		friend_search.setVisibility(View.GONE);

		displayDataOnUiThread();
		
		return view;
	}

	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Each row view must carry the user id as a String tag.
			String uid = (String) view.getTag();
			Helper.ShowProfile(uid, getActivity());
		}
		
	};
	
	@Override
	public void onDestroy() {
		// Detaches the adapter so the list no longer holds it once the fragment is destroyed.
		if (lv_user_list!=null)
			lv_user_list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}
	
}
