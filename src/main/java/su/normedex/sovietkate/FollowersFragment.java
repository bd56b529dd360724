/*
 * Shows one of three lists for an owner id: incoming friend requests, the owner's followers, or
 * the users and groups the owner is subscribed to. refreshInThread picks the request from the
 * arguments read in onCreate and runs it on a new thread. The session reports back through one of
 * three Callback fields, which store or fetch the users and then post a new adapter to the list on
 * the UI thread. users_ids is shared between the follower callback, the request callback and
 * createAdapter, so onCreateView can rebuild either of those lists when the view is recreated.
 * Taps open a user profile or a group, and long taps on user rows offer a small action menu.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.InterestingPages;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class FollowersFragment extends BaseFragment {
    private boolean is_followers;
    private long owner_id;
    private String owner_id_str;

    /**
     * Only when this is set and is_followers is also set does the adapter receive true as its
     * third argument.
     */
    private boolean is_me;
    private FriendsListAdapter friends_list_adapter;
    private boolean friend_requests;

    /**
     * Holds ids in the order they came back. It stays null until the first follower or request
     * load finishes, which keeps createAdapter from building anything before then.
     */
    ArrayList<Long> users_ids;

    private ListView lv_user_list;

    /**
     * Field initialisers run before the fragment is attached, so the activity passed here is null;
     * onAttach sets the real activity on each of the three callbacks.
     */
    private Callback follow_callback = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            // get owner users
            final ArrayList<User> users = (ArrayList<User>) result;
            showProgressBar(false);

            if (users != null) {
                // The returned users are stored in the local database, and only their ids are kept
                // for the adapter.
                KApplication.db.createOrUpdateUsers(users);

                users_ids = new ArrayList<Long>();
                for (User u : users) {
                    users_ids.add(u.uid);
                }

                createAdapter();
            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    private Callback requests_callback = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            // The first element of each row is taken as the user id. Since only ids arrive, the
            // profiles are fetched by getMissingUsers before the adapter is built.
            final ArrayList<Object[]> users = (ArrayList<Object[]>) result;
            users_ids = new ArrayList<Long>();

            // A null result still leaves an empty id list behind, so the list is replaced with an
            // empty adapter.
            if (users != null) {
                for (Object[] u : users) {
                    long uid = (Long) u[0];
                    users_ids.add(uid);
                }
            }
            showProgressBar(false);
            if (users_ids != null) {
                KApplication.getMissingUsers(users_ids);
                createAdapter();
            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    private Callback callback = new Callback(getActivity()) {

        @Override
        public void ready(Object result) {
            // The subscriptions result carries separate lists of user ids and group ids, and both
            // are fetched if missing before the pages adapter is shown.
            final InterestingPages ip = (InterestingPages) result;
            showProgressBar(false);
            if (ip != null) {
                // download users and groups
                KApplication.getMissingUsers(ip.users);
                KApplication.getMissingGroups(ip.groups);

                displayInterestingPages(ip);
            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    /**
     * Called from the loader thread and from onCreateView. It returns quietly if no load has
     * finished yet or the activity is gone or finishing; otherwise it builds the adapter on the UI
     * thread.
     */
    private void createAdapter() {
        if (users_ids == null)
            return;

        if (getActivity() == null)
            return;
        if (getActivity().isFinishing())
            return;

        // lv_user_list is read inside the posted runnable, so onCreateView must already have set
        // it by the time this runs.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                friends_list_adapter = new FriendsListAdapter(users_ids,
                        getActivity(), is_me && is_followers,
                        friend_requests);
                lv_user_list.setAdapter(friends_list_adapter);
            }
        });
    }

    /**
     * Uses the same activity guards as createAdapter, but the pages object is held only by the
     * runnable and not kept in a field.
     */
    private void displayInterestingPages(final InterestingPages ip) {
        if (getActivity() == null)
            return;
        if (getActivity().isFinishing())
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                InterestingPagesAdapter adapter = new InterestingPagesAdapter(ip, getActivity());
                lv_user_list.setAdapter(adapter);
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Rows carry their id as a string tag. A positive id is a user; any other id is a
            // group whose id is negated, so a tag of "-42" opens group 42.
            String profile_id = (String) v.getTag();
            if (profile_id != null) {
                long lid = Long.parseLong(profile_id);
                if (lid > 0)
                    ShowProfile(profile_id);
                else
                    Helper.showGroup(-lid, FollowersFragment.this.getActivity());
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            final String profile_id = (String) v.getTag();
            // Only user rows get the menu. Returning false for group rows or untagged rows lets
            // the long press go unhandled.
            if (profile_id == null || Long.parseLong(profile_id) <= 0)
                return false;
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            // The codes 1 to 3 tie each entry to a case in the switch below. Because the chosen
            // position is mapped back through menuItems, entries can be reordered without touching
            // the handler.
            menuItems.add(new MenuItemDetails(2131624607, 1));
            menuItems.add(new MenuItemDetails(2131624497, 2));
            menuItems.add(new MenuItemDetails(2131624404, 3));

            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (menuItems.get(which).code) {
                                case 1:
                                    Helper.showMessages(Long.parseLong(profile_id), getActivity());
                                    break;
                                case 2:
                                    ProfileFragment.showNewMessage(profile_id, getActivity());
                                    break;
                                case 3:
                                    Helper.copyProfileLink(profile_id, getActivity());
                                    break;
                            }
                        }
                    }).create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };

    /**
     * The id goes into the intent as a String here, while FollowersActivity2 reads this same key
     * as a long.
     */
    protected void ShowProfile(String id) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ProfileInfoActivity.class);
        intent.putExtra("su.normedex.sovietkate.user_id", id);
        startActivity(intent);
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        // Item id 23 is matched in onOptionsItemSelected below, where it triggers a reload.
        menu.add(0, 23, 500, 2131624983);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 23:
                refreshInThread();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback.setActivity(activity);
        requests_callback.setActivity(activity);
        follow_callback.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation, because getArguments returning null here would
        // throw. FollowersActivity2 sets them, and a restored fragment keeps them.
        owner_id = getArguments().getLong("su.normedex.sovietkate.user_id", 0);
        is_followers = getArguments().getBoolean("su.normedex.sovietkate.followers", false);

        owner_id_str = String.valueOf(owner_id);
        // The owner id is compared as a string because the session id is held as one.
        is_me = owner_id_str.equals(KApplication.session.getMid());
        // FollowersActivity2 never sets this key, so it is false there. When true, it overrides
        // both other modes in refreshInThread.
        friend_requests = getArguments().getBoolean("friend_requests", false);

        // Loads only on first creation; after recreation, FollowersActivity2 calls refreshInThread
        // itself on the restored fragment.
        if (savedInstanceState == null) {
            refreshInThread();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131427451, container, false);

        lv_user_list = (ListView) view.findViewById(R.id.lv_user_list);
        lv_user_list.setOnItemClickListener(onItemClickListener);
        lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
        // Shows a follower or request list that finished loading before this view existed.
        createAdapter();
        return view;
    }

    @Override
    public void onDestroy() {
        if (lv_user_list != null)
            lv_user_list.setAdapter(null);
        super.onDestroy();
    }


    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Reloads the list in a background thread
     */
    void refreshInThread() {
        showProgressBar(true);

        // The session calls run on this new thread, which is why the callbacks post their UI work
        // through runOnUiThread.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                if (friend_requests) {
                    KApplication.session.getRequestsFriends(1, false, requests_callback, getActivity());
                } else if (is_followers) {
                    // Followers and subscriptions are both asked for from offset 0 with a count of
                    // 200, so at most 200 entries are requested.
                    KApplication.session.getFollowers(owner_id, 0, 200, "first_name,last_name,photo_100,online", null, follow_callback, getActivity());
                } else {
                    KApplication.session.getSubscriptions(owner_id, 0, 200, null, callback, getActivity());
                }
            }
        };

        thread.start();
    }
}
