/*
 * Lets the user edit the dashboard's custom shortcut list. A ListView backed by DashConfigAdapter
 * shows each saved DashboardItem and then a final add row. Tapping the add row offers a friend or
 * a group and launches a picker for a result. onActivityResult reads the chosen user or group from
 * the local database and appends a new item to the shared static DashboardItems.items list, then
 * saves and redraws it. Opening the screen also flags DashboardFragment to rebuild its shortcut
 * rows on its next start.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;

public class DashConfigActivity extends BaseActivity {

    private DashConfigAdapter adapter;

    /**
     * Only the trailing add row reacts here. It sits at position items.size() because the adapter
     * reports one more row than there are items; with 3 items, the add row is position 3. Removing
     * an item is handled by the adapter's per-row button instead.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (i == DashboardItems.items.size()) {
                CharSequence [] arr = {
                        getText(R.string.friend),
                        getText(R.string.group2)
                };
                AlertDialog dlg = new AlertDialog.Builder(DashConfigActivity.this)
                        .setTitle(R.string.add_button)
                        .setItems(arr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Index 0 is friend and 1 is group, matching the order of arr.
                                switch (i) {
                                    case 0: selectFriend(); break;
                                    case 1: selectGroup(); break;
                                }
                            }
                        })
                        .create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
        }
    };

    private void selectFriend() {
        Intent ints = new Intent();
        ints.setClass(this, MembersActivity.class);
        // Request code 0 marks a friend pick so onActivityResult can tell it from the group pick,
        // which uses 1.
        startActivityForResult(ints, 0);
    }

    private void selectGroup() {
        Intent ints = new Intent();
        ints.setClass(this, GroupsActivity2.class);
        ints.putExtra("select_group_all", true);
        startActivityForResult(ints, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch appends a DashboardItem with type 12 for a user or 13 for a group, the codes
        // DashboardFragment uses to choose between profile and group. The list is saved before the
        // adapter is told to redraw. Results other than RESULT_OK add nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            long uid = data.getLongExtra("su.normedex.sovietkate.member_id", 0);
            User user = KApplication.db.fetchUser(uid);
            DashboardItems.items.add(
                    new DashboardItem(12, (int) user.uid,
                            user.first_name + " " + user.last_name,
                            user.photo_medium_rec));
            DashboardItems.save();
            adapter.notifyDataSetChanged();
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            long gid = data.getLongExtra("group_id", 0);
            Group group = KApplication.db.fetchGroup(gid);
            DashboardItems.items.add(
                    new DashboardItem(13, (int) group.gid,
                            group.name,
                            group.photo_medium));
            DashboardItems.save();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_config);
        setHeaderTitle(R.string.edit);

        ListView list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(onItemClickListener);
        adapter = new DashConfigAdapter(this);
        list.setAdapter(adapter);
        // Set each time this screen opens so DashboardFragment.onStart rebuilds its custom rows
        // from the list edited here.
        DashboardFragment.redisplayCustomItems = true;
    }

    @Override
    public void onDestroy() {
        // Drops the adapter's reference to this activity before the activity is destroyed.
        adapter.destroy();
        adapter = null;
        super.onDestroy();
    }

}
