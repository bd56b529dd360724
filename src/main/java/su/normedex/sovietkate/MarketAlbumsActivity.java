package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class MarketAlbumsActivity extends BaseActivity {
    private MarketAlbumsFragment fragment;
    private long group_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the screen closes before any layout is set.
        if (KApplication.session == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.market_albums_activity);
        setHeaderTitle(getString(R.string.hdr_market_albums));

        // Defaults to 0 when absent. It is passed on through fragment arguments, so it survives
        // recreation.
        group_id = getIntent().getLongExtra("group_id", 0);

        if (savedInstanceState != null)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment = new MarketAlbumsFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("group_id", group_id);
        fragment.setArguments(arguments);
        ft.add(R.id.content, fragment);
        ft.commitAllowingStateLoss();
    }
}
