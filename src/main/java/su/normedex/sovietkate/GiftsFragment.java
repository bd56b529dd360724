/*
 * Lists a user's gifts page by page, count at a time, and loads the next page when the list is
 * scrolled near its end. Fetches run on worker threads through the session, and two callbacks
 * update the shared gifts list, the state flag and the adapter on the UI thread. state is 0 when
 * more can be loaded, 1 while a page loads, 2 after an error and 3 once a page came back empty;
 * only 0 lets scrolling request more. Sender ids of the gifts are passed to
 * KApplication.getMissingUsers.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;

import su.normedex.sovietkate.api.GiftItem;
import su.normedex.sovietkate.session.Callback;

public class GiftsFragment extends BaseFragment {
	private ListView lv_list;
	private Long user_id;
	private Long count = 20L;
	private GiftsListAdapter adapter;
	/**
	 * Starts at -1 and is set to 0 in onCreate. Scrolling still triggers nothing before items
	 * arrive, since onScroll returns on an empty list.
	 */
	private int state = -1;
	private ScrollPauser pauser = new ScrollPauser(); //pauser for images
	private ArrayList<GiftItem> gifts = new ArrayList<GiftItem>();
	private boolean is_me = false; //mine gifts

	/**
	 * Built while no activity is attached, because getActivity() is null during field
	 * initialization; onAttach supplies the activity later.
	 */
	private Callback gifts_callback = new Callback(getActivity()) {
		public void ready(Object data) {
			// A null result keeps the previous list, and state is then derived from that list's
			// size.
			ArrayList<GiftItem> gifts = (ArrayList<GiftItem>)data;
			if(gifts!=null) {
				GiftsFragment.this.gifts=gifts;
				
				//Eliminate all not-cached users
				ArrayList<Long> missingUsers = new ArrayList<Long>();
				for(GiftItem gi : gifts) {
					if(gi.from_id!=null && gi.from_id > 0) missingUsers.add(gi.from_id);
				}
				KApplication.getMissingUsers(missingUsers);
			}
			if(GiftsFragment.this.gifts.size()>0)
				state = 0;
			else
				state = 3;
			displayDataInUI(GiftsFragment.this.gifts);
			showProgressBar(false);
		}
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			state = 2;
			showProgressBar(false);
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if(totalItemCount==0) {
				return;
			}
			// For example, 20 items with 8 visible from index 10 give 18 >= 18, so the next page
			// is requested. Setting state to 1 first keeps further scroll events from starting a
			// second load.
			if((firstVisibleItem + visibleItemCount) >= totalItemCount-2) {
				if(state == 0) {
					Log.i("Kate.GiftsFragment", "Loading more");
					state = 1;
					loadMore();
					showProgressBar(true);
				}
			}
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
	};
	
	private void displayData(ArrayList<GiftItem> gifts) {
		try{
			if(adapter==null) {
				adapter = new GiftsListAdapter(getActivity(), is_me);
				lv_list.setAdapter(adapter);
			}
			adapter.displayData(gifts);
		}catch(Exception ex){
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	private void displayDataInUI(final ArrayList<GiftItem> gifts) {
		if(getActivity()==null) return;
		if(getActivity().isFinishing()) return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				displayData(gifts);
			}
		});
	}
	
	public void refreshInThread() {
		showProgressBar(true);
		new Thread() {
			public void run() {
				// Without a session, nothing is requested.
				if(KApplication.session==null) {
					return;
				}
				KApplication.session.getGifts(user_id, null, count, gifts_callback, getActivity());
			}
		}.start();
	}
	
	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View item, int position,
				long id) {
			// Rows carry their GiftItem as the view tag; only gifts with a positive sender id open
			// a profile.
			GiftItem g = (GiftItem)item.getTag();
			if(g!=null && g.from_id!=null && g.from_id > 0)
				Helper.ShowProfile(String.valueOf(g.from_id), getActivity());
		}
	};
	
	/**
	 * Appends a page to the list. An empty page sets state 3 so scrolling stops asking for more,
	 * while a null result leaves state at 1 and only hides the progress bar.
	 */
	private Callback load_more_gifts_callback = new Callback(getActivity()) {
		public void ready(Object data) {
			ArrayList<GiftItem> gifts = (ArrayList<GiftItem>)data;
			if(gifts!=null) {
				//Eliminate all not-cached users
				ArrayList<Long> missingUsers = new ArrayList<Long>();
				for(GiftItem gi : gifts) {
					if(gi.from_id!=null && gi.from_id > 0) missingUsers.add(gi.from_id);
				}
				KApplication.getMissingUsers(missingUsers);
				
				GiftsFragment.this.gifts.addAll(gifts);
				if(gifts.size()>0) {
					state = 0;
				}
				else
					state = 3;
				
				displayDataInUI(GiftsFragment.this.gifts);
			}
			showProgressBar(false);
		}
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			state = 2;
			showProgressBar(false);
		}
	};
	
	private void loadMore() {
		new Thread() {
			public void run() {
				if(KApplication.session==null) {
					return;
				}
				// The offset is the number of gifts already held; for example, after two pages of
				// 20 the next request starts at 40.
				Long offset = (long)gifts.size();
				KApplication.session.getGifts(user_id, offset, count, load_more_gifts_callback, getActivity());
			}
		}.start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gifts_fragment, container, false);
		lv_list = (ListView)v.findViewById(R.id.lv_gifts);
		lv_list.setOnItemClickListener(onItemClickListener);
		lv_list.setOnScrollListener(scrollListener);
		return v;
	}
	
	/**
	 * Binds both callbacks to the attached activity, since they were built before one existed.
	 */
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		gifts_callback.setActivity(a);
		load_more_gifts_callback.setActivity(a);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user_id = getArguments().getLong("su.normedex.sovietkate.user_id", 0);
		// A user id of 0 in the arguments means the logged-in user. is_me is passed to the adapter
		// when it is first created.
		long my_user_id = Long.parseLong(KApplication.session.getMid());
		if(user_id == 0) user_id = my_user_id;
		is_me = user_id == my_user_id;
        // A restored instance starts with no data too, so it fetches as a fresh one does.
        refreshInThread();
        state = 0;
	}
	
	@Override
	public void onDestroy() {
		// Detaches the adapter from the list view before the fragment is destroyed.
		lv_list.setAdapter(null);
		super.onDestroy();
	}
}
