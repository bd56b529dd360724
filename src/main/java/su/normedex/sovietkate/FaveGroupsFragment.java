/*
 * Shows the current account's favourite groups from a locally cached database cursor and keeps
 * that cache in step with the server. onCreate opens the cursor and starts a background fetch. The
 * shared callback replaces the account's stored rows and then requeries the cursor on the UI
 * thread, so the adapter attached in onCreateView redraws. A tap opens a group. A long press
 * offers copying its link or removing it after a confirmation, and a successful removal starts the
 * same refresh. Server calls run on new threads, and their results arrive through Callback
 * objects.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class FaveGroupsFragment extends BaseFragment {
    /**
     * Parsed from the session in onCreate; every database read and write here is keyed by it, so
     * it must be set before fetchData runs.
     */
    private long account_id;
    /**
     * Opened once in onCreate and requeried on each refresh rather than replaced, so the adapter
     * built from it stays valid; set to null in onDestroy, which the listeners check.
     */
    private Cursor cursor;

    private ListView lv_group_list;

    /**
     * Handles the full favourite group list: ready deletes and then recreates the account's rows,
     * so groups gone on the server also leave the cache; an error only hides the progress bar and
     * leaves the cached rows shown.
     */
    private Callback callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            ArrayList groups = (ArrayList)result;
            KApplication.db.deleteFaveGroups(account_id);
            KApplication.db.createFaveGroups(groups, account_id);

            showProgressBar(false);
            // The cursor backs the list adapter, so the requery is posted to the UI thread instead
            // of running wherever ready was called.
            requeryOnUiThread();
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(cursor == null) return;
            // List positions map one to one onto cursor rows, so moving to the tapped position
            // makes the "_id" column yield that group's id.
            cursor.moveToPosition(position);
            Long group_id = cursor.getLong(cursor.getColumnIndex("_id"));

            Helper.showGroup(group_id, getActivity());
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if(cursor == null) return false;
            cursor.moveToPosition(position);
            final Long group_id = cursor.getLong(cursor.getColumnIndex("_id"));

            // The dialog's which index picks an entry in menuItems, and its code drives the
            // switch; tapping the second entry gives which 1, code 3, and starts removal.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
            menuItems.add(new MenuItemDetails(R.string.share, 2));
            menuItems.add(new MenuItemDetails(R.string.remove_from_faves, 3));

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (menuItems.get(which).code) {

                                    case 2:
                                        Helper.copyGroupLink(group_id, getContext());
                                        break;
                                    case 3:
                                        faveRemoveGroup(group_id);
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

    private void displayData() {
        GroupsAdapter adapter = new GroupsAdapter(getActivity(), cursor, null);
        lv_group_list.setAdapter(adapter);
    }

    /**
     * Builds the reply callback first, then asks for confirmation; the server call starts only if
     * the positive button is pressed.
     */
    private void faveRemoveGroup(final long group_id) {
        final Callback fave_remove_user_callback = new Callback(getActivity()) {
            @Override
            public void error(Throwable e) {
                super.error(e);
                showProgressBar(false);
            }

            @Override
            public void ready(Object result) {
                // The reply may arrive after the fragment has lost its activity, so it stops
                // before any UI work.
                if(getActivity() == null) return;
                showProgressBar(false);
                Integer response = (Integer)result;
                // Only a response of exactly 1 counts as success; null or any other value only
                // hides the progress bar and leaves the list as it is.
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
                        // progress bar on both success and error.
                        new Thread() {
                            public void run() {
                                KApplication.session.faveRemoveGroup(group_id, fave_remove_user_callback, getActivity());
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
        cursor = KApplication.db.fetchFaveGroups(account_id);
        // The fragment never closes this cursor itself; it hands it to startManagingCursor.
        startManagingCursor(cursor);
    }

    private void requeryOnUiThread() {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After onDestroy the cursor is null, so a late reply changes nothing.
                if(cursor != null) cursor.requery();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getMid returns text; a non-numeric value makes parseLong throw NumberFormatException
        // here.
        account_id = Long.parseLong(KApplication.session.getMid());

        // The cursor is opened before the network fetch, so cached groups can be shown while the
        // refresh runs.
        fetchData();
        refreshInThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fave_groups, container, false);

        lv_group_list = (ListView)root.findViewById(R.id.lv_group_list);
        lv_group_list.setOnItemClickListener(onItemClickListener);
        lv_group_list.setOnItemLongClickListener(onItemLongClickListener);

        // Relies on the cursor opened in onCreate, which runs before onCreateView.
        displayData();
        return root;
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the cursor reference is dropped, so the list stops reading
        // rows from it.
        if(lv_group_list != null) lv_group_list.setAdapter(null);
        cursor = null;

        super.onDestroy();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    void refreshInThread() {
        showProgressBar(true);

        new Thread() {
            public void run() {
                // Requests up to 500 groups from offset 0 in one call with no paging; ready then
                // replaces the cached rows with whatever comes back.
                KApplication.session.getFaveGroups(null, 500, 0, callback, getActivity());
            }
        }.start();
    }
}
