/*
 * Shows a group's links in a list and, when the current user administers the group, lets them add,
 * edit and delete links. The list arrives in the launching intent, and each change made here is
 * applied to that in-memory list. After a change the list is redrawn and the whole updated list is
 * placed in the activity result under "links" for the caller. Editing and adding run
 * EditGroupLinkActivity with request codes 1 and 3. Deletion calls the session on a background
 * thread and then updates the list on the UI thread.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Link;

public class GroupLinksActivity extends BaseActivity {
	private LinksListAdapter adapter;
	private long group_id;
	private ArrayList<Link> links;
	private ListView lv_list;
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The Link is read from the row view's tag, so a row that carries no tag does nothing
            // when clicked.
            Link link = (Link)view.getTag();
            if (link == null) return;
            actionsByLinkUrl(link.url);
        }
        
    };
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        
        @Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
            // Returning false for an untagged row leaves the long-press unhandled; the true
            // returned below marks it as consumed.
            final Link link = (Link)view.getTag();
            if (link == null) return false;
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            menuItems.add(new MenuItemDetails(R.string.edit, 1));
            menuItems.add(new MenuItemDetails(R.string.delete, 2));
            AlertDialog dlg = new AlertDialog.Builder(GroupLinksActivity.this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        // The tapped index is mapped back to its menu item and dispatched by the
                        // item's code, so the codes, not the menu order, pick the action.
                        MenuItemDetails mi = menuItems.get(which);
                        switch (mi.code) {
                        case 1:
                            showEditActivity(link);
                            break;
                        case 2:
                            onDelete(link);
                            break;
                        }
                    }
                }).create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
            return true;
        }

        
        
    };

    private void actionsByLinkUrl(String url) {
        // Any failure while opening the URL is reported and swallowed, so a bad link does not end
        // the activity.
        try {
            Helper.openUrl(url, this);
            Log.i("Kate.GroupLinksActivity", "link url=" + url);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    private void deleteLinkInUiThread(final Link link) {
        // The delete callback can arrive off the UI thread, so the list and adapter are changed
        // only on the UI thread, and not at all once the activity is finishing.
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deleteLinksItem(link);
            }
        });
    }

    private void deleteLinksItem(Link link) {
        // After removal the list is redrawn and the result is set again, so the caller sees the
        // deletion even if the user leaves at once.
        links.remove(link);
        displayData();
        setResultOk();
    }

    private void displayData() {
        try {
            // The adapter is created and attached only on the first display; later calls just hand
            // it the current list.
            if(adapter == null) {
                adapter = new LinksListAdapter(this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(links);

        } catch (Exception e) {
            Helper.reportError(e);
            displayToast(e.getMessage());
            e.printStackTrace();
        }
    }

    private void onDelete(final Link link) {
        // The progress bar is hidden again on both the ready and the error path of the callback
        // below.
        showProgressBar(true);
        final su.normedex.sovietkate.session.Callback delete_callback = new su.normedex.sovietkate.session.Callback(this) {
            @Override
            public void error(Throwable error) {
                showProgressBar(false);
                super.error(error);
            }

            @Override
            public void ready(Object object) {
                showProgressBar(false);
                deleteLinkInUiThread(link);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The link id is kept as a string and parsed to a long here, so it has to be
                // numeric.
                KApplication.session.deleteGroupLink(group_id, Long.parseLong(link.id), delete_callback, GroupLinksActivity.this);
            }
        }).start();
    }

    private void setResultOk() {
        Intent data = new Intent();
        // The full list is returned rather than only the changed link, and setResult runs after
        // every change, so the latest list is the one the caller receives.
        data.putExtra("links", links);
        setResult(RESULT_OK, data);
    }

    private void showEditActivity(Link link) {
        Intent intent = new Intent();
        intent.setClass(GroupLinksActivity.this, EditGroupLinkActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        intent.putExtra("su.normedex.sovietkate.link", link);
        startActivityForResult(intent, 1);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
        // Both request codes read the returned link from the data, so a result without data is
        // ignored.
        if(data == null) return;
	    if(requestCode == 1 && resultCode == RESULT_OK){
            Link link = (Link)data.getSerializableExtra("link");
            if(link != null){
                // Finds the edited link by id. For example, ids [a, b, c] and an edited b stop the
                // loop at counter 1, so b is replaced in place at index 1. An id not in the list
                // leaves counter equal to the size, so nothing is removed and the link is appended
                // at the end.
                int counter = 0;
                for (Link l : links) {
                    if (l.id.equals(link.id)) break;
                    counter++;
                } 
                if (counter < links.size()) links.remove(counter);
                links.add(counter, link);
                displayData();
                setResultOk();
            }
	    }
	    if(requestCode == 3 && resultCode == RESULT_OK){
            Link link = (Link)data.getSerializableExtra("link");
            if(link != null){
                // A newly added link goes to the top of the list.
                links.add(0, link);
                displayData();
                setResultOk();
            }
        }
	}

    @Override
    protected void onAddButton() {
        Intent intent = new Intent();
        intent.setClass(GroupLinksActivity.this, EditGroupLinkActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        startActivityForResult(intent, 3);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list);
        setHeaderTitle(R.string.links);
		group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);
		links = (ArrayList<Link>) getIntent().getSerializableExtra("su.normedex.sovietkate.links");
		// A missing links extra gives an empty list, so later adds and the display always work on
		// a non-null list.
		if (links == null) {
		    links = new ArrayList<Link>();
		}
        lv_list = (ListView) findViewById(R.id.lv_list);
        lv_list.setOnItemClickListener(onItemClickListener);
        // The long-press menu and the add button are wired only when the database reports the
        // session's user as an admin of this group; other users can only open links.
        long mid = Long.parseLong(KApplication.session.getMid());
        if (KApplication.db.isAdminInGroup(mid, group_id)) {// if is mine group
            lv_list.setOnItemLongClickListener(onItemLongClickListener);
            setupAddButton();
            findViewById(R.id.ibAdd).setContentDescription(getString(R.string.cd_add_group_link));
        }
        displayData();
	}

    @Override
    public void onDestroy() {
        if (lv_list != null) {
            // The adapter is detached from the list view when the activity is destroyed.
            lv_list.setAdapter(null);
        }
        super.onDestroy();
    }
}
