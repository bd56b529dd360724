/*
 * Shows the user's friend lists and hands the chosen list id back to the calling activity as its
 * result. Cached lists from FriendsListsHelper are used when present; otherwise, and on each
 * refresh, they are fetched on a background thread and the callback redraws the list on the UI
 * thread. Clicking a row reads the list id from its tag, sets RESULT_OK with that id and finishes
 * the activity.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.utils.FriendsListsHelper;

import java.util.ArrayList;

import su.normedex.sovietkate.api.FriendsList;
import su.normedex.sovietkate.session.Callback;

public class FriendsListsFragment extends BaseFragment{
	private ArrayList<FriendsList> mLists;
	private ListView lv_list;
	private FriendsListsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// An empty or missing cache starts a load; a non-empty cache is shown as it is.
		mLists=FriendsListsHelper.getFriendsLists();
		if(mLists==null||mLists.size()==0)
			getFriendsList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.short_list_activity_layout, container, false);
		lv_list=(ListView)v.findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(onItemClickListener);
		// mLists may still be null here; the adapter then starts empty and fills when the callback
		// arrives.
		displayLists();
		return v;
	}

	@Override
	protected void onRefreshButton() {
		getFriendsList();
	}

	private void getFriendsList() {
		showProgressBar(true);
		new Thread(){
			public void run(){
				// Runs off the UI thread; the result comes back through callback_friendsLists.
				KApplication.session.friendsLists(null,true,callback_friendsLists,getActivity());
			}
		}.start();
	}

	@Override
	public void onDestroy(){
		// Detaching the adapter on destroy drops the list view's hold on it.
		if(lv_list!=null)
			lv_list.setAdapter(null);
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				// The tag is the lid set by FriendsListsAdapter; blank rows carry null and are
				// ignored.
				Integer tag_value=(Integer)view.getTag();
				if(tag_value!=null)
					selectListAndFinish(tag_value);
			}catch(Throwable ex){
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
	};


	private Callback callback_friendsLists=new Callback(getActivity()){
		public void ready(Object result){
			FriendsListsFragment.this.showProgressBar(false);
			// Replaces the held lists, then redraws through the UI thread because this runs on the
			// loading thread.
			mLists=(ArrayList<FriendsList>)result;
			displayListsInUiThread();
		}
		public void error(Throwable ex){
			// The bar is hidden on failure too, before the base error handling runs.
			FriendsListsFragment.this.showProgressBar(false);
			super.error(ex);
		}
	};


	private void displayLists(){
		try{
			// The first call creates the adapter; later calls refill it and reattach it if the
			// list view no longer has it.
			if(adapter==null){
				adapter=new FriendsListsAdapter(mLists,getActivity());
				lv_list.setAdapter(adapter);
			}else{
				adapter.setData(mLists);
				if(lv_list!=null&&lv_list.getAdapter()!=adapter)
					lv_list.setAdapter(adapter);
			}
		}catch(Exception ex){
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	private void displayListsInUiThread() {
		// Skipped when the fragment is detached or its activity is finishing, so a late result is
		// dropped.
		if(getActivity()!=null&&!getActivity().isFinishing()){
			getActivity().runOnUiThread(new Runnable(){
				public void run(){
					displayLists();
				}
			});
		}
	}

	private void selectListAndFinish(int lid) {
		Intent intent=new Intent();
		// The caller reads the chosen list from this extra.
		intent.putExtra("su.normedex.sovietkate.list_id", lid);
		getActivity().setResult(Activity.RESULT_OK,intent);
		getActivity().finish();
	}

}
