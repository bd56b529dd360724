/*
 * Hosts a NotesFragment for one user. It creates and adds the fragment only when the container is
 * empty, then forwards the menu, refresh and compose actions to it.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public class NotesActivity2 extends BaseActivity {
    private NotesFragment fragment;
    private Long uid;

    @Override
    protected boolean fillMenuItems(Menu menu){
        if (fragment!=null)
            fragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_2);
        setHeaderTitle(R.string.note_list);
        setupMenuButton();
        setupRefreshButton();
        setupComposeButton();
        // Defaults to 0 when the intent has no user id extra.
        uid=getIntent().getLongExtra("su.normedex.sovietkate.user_id", 0);
        FragmentManager fm = getSupportFragmentManager();
        fragment = (NotesFragment) fm.findFragmentById(R.id.notes_fragment);
        // After recreation the fragment manager restores the existing fragment. Adding another one
        // here would put a duplicate in the container.
        if (fragment != null)
            return;
        FragmentTransaction ft = fm.beginTransaction();
        fragment = new NotesFragment();
        Bundle bundle=new Bundle();
        bundle.putLong("su.normedex.sovietkate.user_id", uid);
        fragment.setArguments(bundle);
        ft.add(R.id.notes_fragment, fragment);
        // commitAllowingStateLoss lets the add go ahead even if the activity's state has already
        // been saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected void onComposeButton(){
        // Unlike the other forwarders, this one does not check for a null fragment.
        fragment.onComposeButton();
    }

    @Override
    protected void onRefreshButton(){
        if (fragment!=null)
            fragment.onRefreshButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment's return value is ignored, and the base class handles every item as well.
        if (fragment!=null)
            fragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }
}
