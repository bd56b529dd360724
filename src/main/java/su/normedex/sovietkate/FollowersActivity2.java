/*
 * Hosts a FollowersFragment for the user id passed in the intent, and titles the screen by whether
 * followers or subscriptions are shown. On first creation it builds the fragment and passes it the
 * same id and flag as arguments. When the system recreates the activity, it reuses the restored
 * fragment instead. Menu building, menu selections and the refresh button are all forwarded to
 * that fragment, so each of them does nothing until the fragment field is set in onCreate.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class FollowersActivity2 extends BaseActivity {
    private FollowersFragment fragment;

    @Override
    protected boolean fillMenuItems(Menu menu) {
        if (fragment != null)
            fragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427452);

        // A missing id falls back to 0 and a missing flag falls back to false, which selects the
        // subscriptions view.
        long owner_id = this.getIntent().getLongExtra("su.normedex.sovietkate.user_id", 0);
        boolean is_followers = this.getIntent().getBooleanExtra("su.normedex.sovietkate.followers", false);
        setHeaderTitle(is_followers ? 2131624447 : 2131624657);

        setupMenuButton();
        setupRefreshButton();

        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        fragment = (FollowersFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            // The restored fragment holds no list and does not load one itself.
            fragment.refreshInThread();
            return;
        }
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        fragment = new FollowersFragment();
        Bundle args = new Bundle();
        args.putLong("su.normedex.sovietkate.user_id", owner_id);
        args.putBoolean("su.normedex.sovietkate.followers", is_followers);
        fragment.setArguments(args);

        ft.add(R.id.fragment_container, fragment);
        // Allowing state loss lets the add go through even after state was saved, but then the add
        // is not kept if the activity is later restored from that state.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        super.onCreateOptionsMenu(_menu);
        fillMenuItems(_menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        }
        // Runs after the fragment has seen the item, so the fragment's own items, such as refresh,
        // are handled first. The base class still receives every item, whatever the fragment
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRefreshButton() {
        if (fragment != null)
            fragment.onRefreshButton();
    }
}
