/*
 * Lists the current account's saved links from a cached database cursor and lets the user open,
 * share, remove or add links. onCreate opens the cursor and starts a background fetch of the first
 * 100 links. links_callback replaces the account's stored links and requeries the cursor on the UI
 * thread. Rows are identified by values stored as tags on each row view rather than by cursor
 * position. Adding through the options menu, or removing through the long press menu, calls the
 * server on a new thread. When the server answers 1, the list is fetched again.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class FaveLinksFragment extends BaseFragment {
    private ListView lv_groups_list;
    /**
     * Parsed from the session in onCreate; keys the link rows that are fetched, deleted and
     * recreated.
     */
    private long account_id;

    /**
     * Opened in onCreate and requeried after each successful fetch, so the adapter built in
     * displayData keeps the same cursor.
     */
    private Cursor cursor;
    /**
     * ready deletes all cached links for the account before storing the new list, so only links in
     * the latest reply remain; an error only hides the progress bar.
     */
    private Callback links_callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            ArrayList links = (ArrayList)result;

            KApplication.db.deleteFaveLinks(account_id);
            KApplication.db.createFaveLinks(links, account_id);

            showProgressBar(false);
            requeryOnUiThread();
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The url is the row view's untagged-key tag, and the title and description sit under
            // the ids R.id.tvName and R.id.tag_link_description.
            String url = (String)view.getTag();
            String title = (String)view.getTag(R.id.tvName);
            String description = (String)view.getTag(R.id.tag_link_description);

            actionsByLinkUrl(url, title, description);
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final String url = (String)view.getTag();
            // The link id needed for removal is read from the tag under R.id.tvBody.
            final String link_id =  (String)view.getTag(R.id.tvBody);

            // Without a link id there is nothing to remove, so false leaves the long press
            // unconsumed and no menu appears.
            if(link_id == null) {
                return false;
            }

            // Entries carry codes that the click handler switches on; which indexes menuItems, so
            // the second entry yields code 3 and removal.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
            menuItems.add(new MenuItemDetails(R.string.share, 2));
            menuItems.add(new MenuItemDetails(R.string.remove_from_faves, 3));

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (menuItems.get(which).code) {

                                case 2:
                                    // Share copies the stored url text itself.
                                    Helper.copyText(url, getContext());
                                    break;
                                case 3:
                                    faveRemoveLink(link_id);
                                    break;
                            }
                        }
                    }).
                    create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };

    /**
     * Any exception from openUrl is printed and reported instead of being thrown, so a bad link
     * does not end the click handler with an error.
     */
    private void actionsByLinkUrl(String url, String title, String description) {
        try {
            Helper.openUrl(url, getActivity());
            Log.i("FaveLinksFragment", "link url=" + url);
        }
        catch(Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    private void displayData() {
        LinksAdapter adapter = new LinksAdapter(getActivity(), cursor);
        lv_groups_list.setAdapter(adapter);
    }

    /**
     * Sends the link as entered with no confirmation; the progress bar is shown before the worker
     * thread starts and hidden by the callback on either outcome.
     */
    private void faveAddLink(final String link) {
        final Callback fave_add_link_callback = new Callback(getActivity()) {
            @Override
            public void error(Throwable e) {
                super.error(e);
                showProgressBar(false);
            }

            @Override
            public void ready(Object result) {
                // The reply can arrive after the fragment has lost its activity, so nothing is
                // touched then.
                if(getActivity() == null) return;
                showProgressBar(false);
                Integer response = (Integer)result;
                // Only an answer of exactly 1 shows the added toast and refetches the list;
                // anything else only hides the progress bar.
                if(response != null && response.intValue() == 1) {
                    displayToast(R.string.added_to_faves);
                    refreshInThread();
                }
            }
        };
        showProgressBar(true);

        new Thread() {
            public void run() {
                KApplication.session.faveAddLink(link, fave_add_link_callback, getActivity());
            }
        }.start();
    }

    /**
     * Builds the reply callback first and starts the server call only after the user confirms in
     * the dialog.
     */
    private void faveRemoveLink(final String link_id) {
        final Callback fave_remove_link_callback = new Callback(getActivity()) {
            @Override
            public void error(Throwable e) {
                super.error(e);
                showProgressBar(false);
            }

            @Override
            public void ready(Object result) {
                if(getActivity() == null) return;
                showProgressBar(false);
                Integer response = (Integer)result;
                // Success is an answer of exactly 1; a refetch then drops the removed link from
                // the cache and the list.
                if(response != null && response.intValue() == 1) {
                    displayToast(2131625244);
                    refreshInThread();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.are_you_sure)
                .setTitle(R.string.remove_from_faves)
                .setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showProgressBar(true);

                        // The removal request runs off the main thread; the callback hides the
                        // progress bar in both outcomes.
                        new Thread() {
                            public void run() {
                                KApplication.session.faveRemoveLink(link_id, fave_remove_link_callback, getActivity());
                            }
                        }.start();
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void fetchData() {
        cursor = KApplication.db.fetchFaveLinks(account_id);
        // The fragment never closes the cursor itself; it passes it to startManagingCursor.
        startManagingCursor(cursor);
    }

    private void requeryOnUiThread() {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null-checked because the reply can come after the cursor reference is cleared.
                if(cursor != null) cursor.requery();
            }
        });
    }

    @SuppressLint("InflateParams")
    private void showAddLinkDialog() {
        // Inflated with no parent because the dialog supplies the container, which is why the
        // InflateParams lint warning is suppressed.
        View body_view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_with_edittext, null);
        final EditText et_link = (EditText)body_view.findViewById(R.id.et_link);
        et_link.setHint("");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.add_link_to_faves).setView(body_view)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Read when the add button is pressed; the text is neither trimmed nor
                        // checked here, so empty input is also sent.
                        String user_input = et_link.getText().toString();
                        faveAddLink(user_input);
                    }
                })
                .setNegativeButton(2131624382, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // The item id 1000 must match the case in onOptionsItemSelected, which opens the add
        // dialog; 505 is its order in the menu.
        menu.add(Menu.NONE, 1000, 505, R.string.add_link_to_faves);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getMid returns text; parseLong throws NumberFormatException if it is not a number.
        account_id = Long.parseLong(KApplication.session.getMid());

        // Opening the cursor first lets cached links show while the network refresh runs.
        fetchData();
        refreshInThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fave_links, container, false);

        // This field holds the link list from the layout, despite its name.
        lv_groups_list = (ListView)root.findViewById(R.id.lv_link_list);
        lv_groups_list.setOnItemClickListener(onItemClickListener);
        lv_groups_list.setOnItemLongClickListener(onItemLongClickListener);

        // Uses the cursor opened in onCreate, which always runs before onCreateView.
        displayData();
        return root;
    }

    @Override
    public void onDestroy() {
        if(lv_groups_list != null) lv_groups_list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only id 1000 is handled here; every other item goes to the base class.
        switch (item.getItemId()) {
            case 1000: {
                showAddLinkDialog();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    void refreshInThread() {
        showProgressBar(true);

        new Thread() {
            public void run() {
                // Fetches the first 100 links from offset 0 with no later paging, so at most those
                // links are kept in the cache.
                KApplication.session.getFaveLinks(100, 0, links_callback, getActivity());
            }
        }.start();
    }
}
