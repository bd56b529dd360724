/*
 * Hosts the favourites screen as a fragment holding a ViewPager with six pages: people, groups,
 * photos, videos, posts and links. The inner adapter builds each page fragment from its tab id.
 * onCreateView fills the shared TabsInfo list, and the adapter, the page-change listener and the
 * forwarding methods all index that list by the pager's current item. Menu, refresh and
 * refresh-state calls go to the fragment stored on the current tab once it has been built. Tab
 * changes flow both ways: the tab strip calls onTabSelected to move the pager, and a page swipe
 * reaches back to the strip through highlightTab.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import su.normedex.sovietkate.tabs.TabInfo;
import su.normedex.sovietkate.tabs.TabsInfo;

public class FavesActivity extends BaseFragment implements TabListener {
	
	/**
	 * Ordered tab id/title pairs; a tab's position in this list is its pager page index. Each
	 * TabInfo also keeps its page fragment once getItem has built it.
	 */
	TabsInfo tabs = new TabsInfo();
    ViewPager mPager;
	
	private class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a new page fragment and stores it on the TabInfo so the menu and refresh
			// forwarding can reach it.
			TabInfo tab = tabs.get(position);
			if(tab.id.equals("people"))
				return (tab.fragment = new FaveUsersFragment());
			if(tab.id.equals("groups"))
				return (tab.fragment = new FaveGroupsFragment());
			if(tab.id.equals("videos"))
				return (tab.fragment = new FaveVideosFragment());
			if(tab.id.equals("photos"))
				return (tab.fragment = new FavePhotosFragment());
			if(tab.id.equals("links"))
				return (tab.fragment = new FaveLinksFragment());
			if(tab.id.equals("posts"))
				return (tab.fragment = new FavePostsFragment());
			// Only reached for an id with none of the six branches above.
			throw new IllegalArgumentException();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The title is a string resource id, resolved through the fragment's getText.
			return getText(tabs.get(position).title);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.faves_tabs_layout, container, false);
		
		// The order of these calls sets the page order: people is page 0 and links is page 5, so
		// getTabIndex("photos") gives 2.
		tabs.add("people", R.string.fave_people_title);
		tabs.add("groups", R.string.groups);
		tabs.add("photos", R.string.fave_photos_title);
		tabs.add("videos", R.string.fave_videos_title);
		tabs.add("posts", R.string.fave_posts_title);
		tabs.add("links", R.string.fave_links_title);
		
		// The child fragment manager makes the page fragments children of this fragment rather
		// than of the activity.
		FragmentPagerAdapter adapter = new MyAdapter(getChildFragmentManager());

        mPager = (ViewPager)res.findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        // Swipes must also move the tab strip highlight and the progress bar, which the listener
        // below handles.
        mPager.setOnPageChangeListener(pageChangeListener);
        
        return res;
	}
	
	
	
	//Listeners
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		// The current page's fragment gets the item first, and super runs only if that fragment
		// did not consume it.
		int curTabIndex = mPager.getCurrentItem();
		TabInfo curTab = tabs.get(curTabIndex);
		if(curTab.fragment != null) {
			res = curTab.fragment.onOptionsItemSelected(item);
    	}
    	if(!res)
    		res = super.onOptionsItemSelected(item);
		return res;
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		// mPager is null until onCreateView has run, so the menu can be built with no page items
		// and still reports true.
		if(mPager != null) {
			int curTabIndex = mPager.getCurrentItem();
			TabInfo curTab = tabs.get(curTabIndex);
			if(curTab.fragment != null) {
	    		curTab.fragment.fillMenuItems(menu);
	    	}
		}
		return true;
	}
	
	@Override
	protected void onRefreshButton() {
		if(mPager == null)
			return;
		int curTabIndex = mPager.getCurrentItem();
		TabInfo curTab = tabs.get(curTabIndex);
		if(curTab.fragment != null) {
    		curTab.fragment.onRefreshButton();
    	}
	}
	
	@Override
	boolean getRefreshState() {
		boolean res = false;
		// Reports no refresh in progress until both the pager and the current page's fragment
		// exist.
		if(mPager == null)
			return false;
		int curTabIndex = mPager.getCurrentItem();
		TabInfo curTab = tabs.get(curTabIndex);
		if(curTab.fragment != null) {
			res = curTab.fragment.refreshState;
    	}
		return res;
	}
	
	// TabListener implementation
	public void onTabSelected(String name) {
		int index = tabs.getTabIndex(name);
		// Unknown names are ignored. Otherwise the pager jumps to the page without smooth
		// scrolling, and the progress bar then reflects that page's state.
		if(index == -1)
			return;
		mPager.setCurrentItem(index, false);
		displayRefreshState();
	}
	
	public void displayRefreshState() {
		boolean s = getRefreshState();
		showProgressBar(s);
	}
	
	private void highlightTab(String name) {
		// The tab strip is the child fragment in R.id.fragment_tabs; if it is not attached,
		// nothing is highlighted.
		TabSelector f = (TabSelector) getChildFragmentManager().findFragmentById(R.id.fragment_tabs);
		if(f != null) {
			f.selectTab(name);
		}
	}
	
    /**
     * On fragment page changed.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Maps the page position back to its tab id, the same name the strip's selectTab
			// expects.
			String name = tabs.get(position).id;
			highlightTab(name);
			displayRefreshState();
		}
    };
    
}
