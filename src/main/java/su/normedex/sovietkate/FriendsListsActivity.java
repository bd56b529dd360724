/*
 * Hosts a two-page swipe pager, lists first and friends second, and forwards the refresh button,
 * the options menu and the progress indicator to whichever page is showing. The pager adapter
 * builds each page's fragment on demand and records it in the matching TabInfo. Fragments restored
 * by the fragment manager are recorded too, so every later lookup goes through
 * tabs.get(mPager.getCurrentItem()). The friends page gets the signed-in user's id and a
 * select_user flag. Each forwarding method does nothing while the pager or the current page's
 * fragment is missing.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import su.normedex.sovietkate.tabs.TabInfo;
import su.normedex.sovietkate.tabs.TabsInfo;
import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class FriendsListsActivity extends BaseActivity {
    /**
     * Tab order is page order: index 0 is lists and 1 is friends, and getItem, getPageTitle and
     * every current-page lookup index into it.
     */
    private TabsInfo tabs = new TabsInfo();
    private ViewPager mPager;
    private String uid_str;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Id of the session user, kept in a field because makeFriendsFragment runs later, when the
        // adapter asks for that page.
        final String uid_str = KApplication.session.getMid();
        this.uid_str = uid_str;
        setContentView(R.layout.friends_lists_activity_layout);
        setHeaderTitle(R.string.activity_title_friends_lists);
        setupRefreshButton();

        PagerTitleStrip titleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);

        // Adding order fixes page positions; getItem matches by id, so a new tab needs both an add
        // here and a branch there.
        tabs.add("lists", R.string.tab_title_lists);
        tabs.add("friends", R.string.friends_title);

        // Only these four themes use the tab text color; every other theme gets the dark gray
        // text.
        if (Theme != R.style.OrangeSherbet && Theme != R.style.Custom && Theme != R.style.Earthy && Theme != R.style.Neon) {
            titleStrip.setTextColor(getResources().getColor(R.color.holo_dark_gray_text));

        } else {
            titleStrip.setTextColor(getResources().getColor(R.color.tab_text_color));
        }
        titleStrip.setGravity(Gravity.CENTER_VERTICAL);

        // Only a custom theme that is also material paints the strip with the header color;
        // otherwise the layout's own background stays.
        if (IsCustomTheme && ThemeColorsHelper.isMaterial(Theme))
            titleStrip.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());

        FriendsListsPagerAdapter mPagerAdapter = new FriendsListsPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);

        // Switching pages re-shows the progress bar for the page now visible, since each fragment
        // keeps its own refreshState.
        mPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Friends page arguments: the user id whose friends are shown and a select_user flag set to
     * true.
     */
    private BaseFragment makeFriendsFragment() {
        BaseFragment f = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("su.normedex.sovietkate.user_id", uid_str);
        args.putBoolean("su.normedex.sovietkate.select_user", true);
        f.setArguments(args);
        return f;
    }

    /**
     * The lists page gets an empty argument bundle.
     */
    private BaseFragment makeListsFragment() {
        BaseFragment f = new FriendsListsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    private class FriendsListsPagerAdapter extends FragmentPagerAdapter {
        public FriendsListsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int i) {
            TabInfo tab_info = tabs.get(i);
            // The id, not the position, picks the fragment; an id with no branch here throws
            // IllegalArgumentException.
            if (tab_info.id.equals("friends")) {
                tab_info.fragment = makeFriendsFragment();
                return tab_info.fragment;
            }
            if (tab_info.id.equals("lists")) {
                tab_info.fragment = makeListsFragment();
                return tab_info.fragment;
            }
            throw new IllegalArgumentException();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment restored by the fragment manager skips getItem, so it is stored here too.
            Object item = super.instantiateItem(container, position);
            // The cast holds because getItem only ever builds BaseFragment subclasses.
            tabs.get(position).fragment = (BaseFragment) item;
            return item;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            // title holds a string resource id, resolved against the activity's resources.
            return getText(tabs.get(i).title);
        }
    }

    public void displayRefreshState() {
        showProgressBar(getRefreshState());
    }

    private ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    displayRefreshState();
                }
            };

    /**
     * False until the pager exists and the current page's fragment is recorded; otherwise it
     * reports that fragment's refreshState, so a loading friends page shows the bar only while
     * page 1 is in view.
     */
    boolean getRefreshState() {
        if (mPager == null)
            return false;
        int position = mPager.getCurrentItem();
        TabInfo tab_info = tabs.get(position);
        if (tab_info.fragment != null) {
            return tab_info.fragment.refreshState;
        }
        return false;
    }

    @Override
    protected void onRefreshButton() {
        // Refresh goes only to the page in view; the other page keeps its data.
        if (mPager == null)
            return;
        int position = mPager.getCurrentItem();
        TabInfo tab_info = tabs.get(position);
        if (tab_info.fragment != null) {
            tab_info.fragment.onRefreshButton();
        }
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Lets the visible page add its items; true is returned even when nothing was added.
        if (mPager != null) {
            int page_index = mPager.getCurrentItem();
            TabInfo page_info = tabs.get(page_index);
            if (page_info.fragment != null) {
                page_info.fragment.fillMenuItems(menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items reach the visible page only when showMenuButton() is true; the super call runs
        // either way and its result is returned.
        if (showMenuButton() && mPager != null) {
            int page_index = mPager.getCurrentItem();
            TabInfo page_info = tabs.get(page_index);
            if (page_info.fragment != null) {
                page_info.fragment.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing and refilling each time the menu is prepared keeps the items in step with the
        // page now showing, for example after a swipe.
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }
}
