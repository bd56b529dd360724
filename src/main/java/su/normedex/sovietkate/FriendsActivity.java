/*
 * Shows a swipeable set of friend-list pages for one user, and which pages exist depends on
 * whether that user is the signed-in account. onCreateView builds the TabsInfo list. MyAdapter
 * then creates each page fragment when the pager first needs it and stores it back into its
 * TabInfo, so menu, options and refresh calls can go to the page the ViewPager is showing. A
 * separate tab-bar child fragment is kept in step through TabSelector and through the page-change
 * listener.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import su.normedex.sovietkate.tabs.TabInfo;
import su.normedex.sovietkate.tabs.TabsInfo;

public class FriendsActivity extends BaseFragment implements TabListener {
	/**
	 * Null before onCreateView and again after onDestroy, which is why fillMenuItems and
	 * getRefreshState check it first.
	 */
	ViewPager mPager;
	private String uid;
	/**
	 * Replaced in onCreateView; the position of each entry equals its page position in the pager.
	 */
	TabsInfo tabs = new TabsInfo();
	/**
	 * When the user swipes, this moves the tab-bar highlight to the new page and shows that page's
	 * own refresh state in the progress bar.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			String id = tabs.get(position).id;
			highlightTab(id);
			displayRefreshState();
		}
	};

	private void hideUnusedTabs(boolean isMe){
		// The cast expects the tabbar fragment to be a FriendsTabsFragment; setIsMe tells it which
		// tabs apply.
		FriendsTabsFragment f = (FriendsTabsFragment)getChildFragmentManager().findFragmentById(R.id.tabbar);
		f.setIsMe(isMe);
	}
	private void highlightTab(String id) {
		// The null check lets the pager work when there is no tab-bar fragment.
		Fragment f = getChildFragmentManager().findFragmentById(R.id.tabbar);
		if (f != null)
			((TabSelector) f).selectTab(id);
	}

	private void selectInitialTab() {
		// The extra holds a tab id such as "Requests"; when it is absent the pager stays on its
		// first page.
		String initTab = getActivity().getIntent().getStringExtra(
				"current_tab");
		if (initTab == null)
			return;

		selectTab(initTab);
	}

	private void selectTab(String id) {
		// Used for selections made in code, not from the bar, so the pager and the bar highlight
		// both have to be updated here.
		onTabSelected(id);
		highlightTab(id);
	}

	public void displayRefreshState(){
		showProgressBar(getRefreshState());
	}
	@Override
	protected boolean fillMenuItems(Menu menu) {
		// The menu can be built before onCreateView has run or after onDestroy, when mPager is
		// null.
		if (mPager != null) {
			int pos = mPager.getCurrentItem();
			TabInfo tt = tabs.get(pos);
			// The fragment stays null until the adapter has created that page.
			if (tt.fragment != null)
				tt.fragment.fillMenuItems(menu);
		}
		return true;
	}

	@Override
	boolean getRefreshState() {
		if (mPager == null)
			return false;
		int pos = mPager.getCurrentItem();
		TabInfo tt = tabs.get(pos);
		if (tt.fragment != null) {
			return tt.fragment.refreshState;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.friends_activity, container,
				false);

		uid = getArguments().getString("su.normedex.sovietkate.user_id");
		
		// A missing or empty user id falls back to the signed-in account.
		if (TextUtils.isEmpty(uid))
			uid = KApplication.session.getMid();
		
		boolean isMe = uid.equals(KApplication.session.getMid());
		
		hideUnusedTabs(isMe);
		
		
		// Example: for the own account there are five tabs at positions 0 to 4 (All, Online,
		// Requests, RequestsOutgoing, Suggestions); for another user there are three (All, Online,
		// Mutual).
		tabs = new TabsInfo();
		tabs.add("All");
		tabs.add("Online");
		
		if(!isMe)
			tabs.add("Mutual");

		if(isMe)
			tabs.add("Requests");
		
		if(isMe)
			tabs.add("RequestsOutgoing");
	
		if(isMe)
			tabs.add("Suggestions");

		// The child fragment manager nests the pages inside this fragment.
		MyAdapter adapter = new MyAdapter(getChildFragmentManager());
		mPager = (ViewPager) layout.findViewById(R.id.pager);
		mPager.setOnPageChangeListener(pageChangeListener);
		mPager.setAdapter(adapter);
		
		// Runs after the adapter is set, so the page index from getTabIndex exists in the pager.
		selectInitialTab();

		return layout;
	}

	@Override
	public void onDestroy() {
		// Clearing these releases the pager and the page fragments held by TabInfo.
		mPager = null;
		tabs = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An options item goes to the current page first; only when the page does not handle it
		// does the base class get it.
		int pos = mPager.getCurrentItem();
		TabInfo tt = tabs.get(pos);
		boolean res = false;
		if (tt.fragment != null)
			if (tt.fragment.onOptionsItemSelected(item)) {
				res = true;
			}

		if (!res)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onRefreshButton() {
		int pos = mPager.getCurrentItem();
		TabInfo tt = tabs.get(pos);
		if (tt.fragment != null)
			tt.fragment.onRefreshButton();
	}


	@Override
	public void onTabSelected(String id) {
		int tabIndex = tabs.getTabIndex(id);
		// An id that is not among the tabs built, for example "Mutual" on the own account, gives
		// -1 and is ignored.
		if (tabIndex == -1)
			return;
		// false switches the page without the smooth-scroll animation.
		mPager.setCurrentItem(tabIndex, false);
		displayRefreshState();
	}
	
	public class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment exists yet for the position. All,
		 * Online and Mutual get the user id; RequestsOutgoing uses FollowersFragment with the
		 * friend_requests flag; Requests and Suggestions get no arguments.
		 */
		@Override
		public Fragment getItem(int position) {
			TabInfo ti = tabs.get(position);
			if (ti.id.equals("All")) {
				ti.fragment = new FriendsFragment();
				Bundle args = new Bundle();
				args.putString("su.normedex.sovietkate.user_id", uid);
				ti.fragment.setArguments(args);
				return ti.fragment;
			}
			if (ti.id.equals("Online")) {
				ti.fragment = new OnlineFriendsFragment();
				Bundle args = new Bundle();
				args.putString("su.normedex.sovietkate.user_id", uid);
				ti.fragment.setArguments(args);
				return ti.fragment;
			}
			if (ti.id.equals("Mutual")) {
				ti.fragment = new MutualFriendsFragment();
				Bundle args = new Bundle();
				args.putString("su.normedex.sovietkate.user_id", uid);
				ti.fragment.setArguments(args);
				return ti.fragment;
			}
			
			if (ti.id.equals("Requests")) {
				ti.fragment = new RequestsFriendsFragment();
				return ti.fragment;
			}
				
			if (ti.id.equals("RequestsOutgoing")) {
				ti.fragment = new FollowersFragment();
				Bundle args = new Bundle();
				args.putBoolean("friend_requests", true);
				ti.fragment.setArguments(args);
				return ti.fragment;
			}
			
			if (ti.id.equals("Suggestions")) {
				ti.fragment = new SuggestionsFriendsFragment();
				return ti.fragment;
			}


			throw new IllegalArgumentException();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may return a fragment that the fragment manager restored without calling
			// getItem, so recording it here keeps TabInfo.fragment pointing at the live page.
			Object obj = super.instantiateItem(container, position);
			tabs.get(position).fragment = (BaseFragment) obj;
			return obj;
		}
	}
}
