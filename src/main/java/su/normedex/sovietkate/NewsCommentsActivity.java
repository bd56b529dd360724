/*
 * Shows two swipeable tabs: "All" holds a NotificationsFragment and "Online" holds a
 * NewsCommentsFragment. TabsInfo keeps the tab ids in pager order along with each tab's live
 * fragment, which the adapter fills in when it creates or restores pages. A tab pick in the
 * selector moves the pager, and a page swipe highlights the matching tab. The progress bar and the
 * refresh button act on the current page's fragment. Without a session the activity finishes
 * before building any UI.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import su.normedex.sovietkate.tabs.TabInfo;
import su.normedex.sovietkate.tabs.TabsInfo;

public class NewsCommentsActivity extends BaseActivity 
	implements KTabActivity, TabListener {
    
    ViewPager	mPager;
    /**
     * The order of add calls sets the pager positions, so "All" is position 0 and "Online" is
     * position 1.
     */
    TabsInfo	tabs = new TabsInfo();
	
	// callback for TabSelector
	@Override
	public void onTabSelected(String name) {
		// The tab name is mapped to its pager index. Passing false jumps to the page without the
		// scroll animation.
		int position = tabs.getTabIndex(name);
		mPager.setCurrentItem(position, false);
		displayRefreshState();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session the activity closes before the layout or tabs are set up.
		if(KApplication.session == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_news_comments);
		setHeaderTitle(R.string.news_comments);
		setupRefreshButton();
		
		tabs.add("All");
		tabs.add("Online");
		
	    MyAdapter mAdapter = new MyAdapter(getSupportFragmentManager());

	    mPager = (ViewPager)findViewById(R.id.pager);
	    mPager.setOnPageChangeListener(pageChangeListener);
	    mPager.setAdapter(mAdapter);
	}

	public class MyAdapter extends FragmentPagerAdapter {
	        public MyAdapter(FragmentManager fm) {
	            super(fm);
	        }

	        @Override
	        public int getCount() {
	            return tabs.size();
	        }

	        @Override
	        public Fragment getItem(int position) {
	    		TabInfo info = tabs.get(position);
	    		
	    		// Only the two registered ids are known. Any other id throws.
	    		if(info.id.equals("All")) {
	        		info.fragment = new NotificationsFragment();
	    		}
	    		else if(info.id.equals("Online")) {
	        		info.fragment = new NewsCommentsFragment();
	    		}
	    		else {
	    			throw new IllegalArgumentException();
	    		}
	    		
	    		return info.fragment;
	        }

	        @Override
	        public Object instantiateItem(ViewGroup container, int position) {
	    		// Restored fragments skip getItem, so their TabInfo is filled in here.
	    		Object item = super.instantiateItem(container, position);
	    		// Pages restored by the FragmentManager skip getItem, so their TabInfo gets its
	    		// fragment here.
	    		tabs.get(position).fragment = (BaseFragment) item;
	    		return item;
	        }
	 }

	private void highlightTab(String id) {
		// The tab selector is looked up as a fragment. If it is absent, no tab is highlighted.
		Fragment tabSelector = getSupportFragmentManager().findFragmentById(R.id.categories2);
		if(tabSelector != null) {
			((TabSelector)tabSelector).selectTab(id);
		}
	}

	
	@Override
	public void displayRefreshState() {
		showProgressBar(getRefreshState());
	}
	
	/**
	 * Returns false when the current page's fragment has not been created yet.
	 */
	boolean getRefreshState() {
		int current = mPager.getCurrentItem();
		TabInfo info = tabs.get(current);
		
		if(info.fragment != null) {
			return info.fragment.refreshState;
		}
		
		return false;
	}
	
	@Override
	protected void onRefreshButton() {
		// Refresh goes only to the visible page's fragment and does nothing until that fragment
		// exists.
		int current = mPager.getCurrentItem();
		TabInfo info = tabs.get(current);
		
		if(info.fragment != null) {
			info.fragment.onRefreshButton();
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The page's tab id is highlighted in the selector, and the progress bar is updated to
			// the new page's refresh state.
			String id = tabs.get(position).id;
			highlightTab(id);
			displayRefreshState();
		}
	};

}
