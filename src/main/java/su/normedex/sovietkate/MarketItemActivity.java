/*
 * Shows one market item by hosting a single MarketItemFragment in the content container and
 * passing it the intent's "item", "item_id" and "owner_id" extras as arguments. When there is no
 * session, the activity closes at once.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import su.normedex.sovietkate.api.MarketItem;

public class MarketItemActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.content_fragment);
        setHeaderTitle(R.string.market);

        MarketItem item = (MarketItem)getIntent().getSerializableExtra("item");

        long item_id = getIntent().getLongExtra("item_id", 0);
        long owner_id = getIntent().getLongExtra("owner_id", 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment already in the container, such as one restored after recreation, is kept, so
        // a second copy is never added on top of it.
        if (fragmentManager.findFragmentById(R.id.content) != null)
            return;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        MarketItemFragment fragment = new MarketItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        args.putLong("item_id", item_id);
        args.putLong("owner_id", owner_id);
        fragment.setArguments(args);

        fragmentTransaction.add(R.id.content, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }
}
