/*
 * Opens a market item list by hosting one MarketItemsFragment in the content container and
 * forwarding the intent's "group_id" and "album_id" extras, which default to zero, as its
 * arguments. When there is no session, the activity closes at once.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class MarketItemsActivity extends BaseActivity {
    private MarketItemsFragment fragment;

    private long group_id;
    private long album_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.content_fragment);
        setHeaderTitle(R.string.market);
        group_id = getIntent().getLongExtra("group_id", 0);
        album_id = getIntent().getLongExtra("album_id", 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored into the container is kept, and none is added.
        if (fragmentManager.findFragmentById(R.id.content) != null)
            return;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragment = new MarketItemsFragment();
        Bundle args = new Bundle();
        args.putLong("group_id", group_id);
        args.putLong("album_id", album_id);
        fragment.setArguments(args);

        fragmentTransaction.add(R.id.content, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }
}
