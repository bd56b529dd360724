/*
 * Hosts a single DocsFragment, passing it the owner_id and select extras from the launching
 * intent, and forwards the options menu, item selection and the header refresh button to that
 * fragment.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class DocsActivity2 extends BaseActivity {

    private DocsFragment fragment;

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Guarded because fragment is assigned only in onCreate.
        if (fragment != null) fragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setHeaderTitle(R.string.docs_title);
        setupMenuButton();
        setupRefreshButton();

        // A missing owner_id extra becomes 0 and a missing select extra becomes false.
        Long mid = getIntent().getLongExtra("owner_id", 0);
        Boolean select = getIntent().getBooleanExtra("select", false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fragment = new DocsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("owner_id", mid);
        bundle.putBoolean("select", select);
        fragment.setArguments(bundle);
        ft.replace(R.id.fragment, fragment);
        // commitAllowingStateLoss does not throw when the activity's state has already been saved,
        // at the cost of possibly losing this transaction on restore.
        ft.commitAllowingStateLoss();
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null) fragment.onOptionsItemSelected(item);
        // The fragment sees the item first, and the base activity still handles it afterwards.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRefreshButton() {
        if (fragment != null) fragment.onRefreshButton();
    }

}
