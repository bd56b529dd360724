/*
 * Lets the user choose which friend lists a friend belongs to, through a multi-choice dialog.
 * State is static: friendsList holds the account's lists from the API, accoundIdStr the account
 * they belong to, and listsMap each friend's comma-separated list ids taken from the friends
 * request. showFriendsListsDialogWithCheck fetches and reorders the lists if needed, makes sure
 * listsMap is loaded, then shows the dialog on the UI thread. Confirming sends the edit and, on a
 * result of 1, updates listsMap.
 */
package com.elvaza.utils;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.FriendsList;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class FriendsListsHelper {

    /**
     * Keyed by friend uid, with the raw id string such as "25,3" as the value. A friend with no
     * lists has no entry.
     */
    @SuppressLint("UseSparseArrays") private static HashMap<Long, String> listsMap = new HashMap<>();

    private static String accoundIdStr;
    /**
     * Set once a friends load has been started. While it is set, listsMap is never reloaded, even
     * if that load failed and left the map empty.
     */
    private static boolean checked = false;
    private static ArrayList<FriendsList> friendsList = null;

    public static void checkFriendsLists(final BaseActivity activity) {
        final String mid = KApplication.session.getMid();
        // Skips the request only when lists are already cached for the same account. After an
        // account switch they are fetched again.
        if (friendsList != null && mid.equals(accoundIdStr)) {
            return;
        }

        Callback callback = new Callback(activity) {
            @Override
            public void error(Throwable error) {
                super.error(error);
            }

            @Override
            public void ready(Object response) {
                // The lists are stored as received, without the reordering that getFriendsList
                // applies.
                friendsList = (ArrayList<FriendsList>) response;
                accoundIdStr = mid;
            }
        };
        KApplication.session.friendsLists(null, true, callback, activity);
    }

    private static void checkListsMap(BaseActivity activity, FriendsListsCallback callback) {
        // Loading happens only when no load was ever started and the map is empty. Otherwise the
        // callback runs at once with whatever the map holds.
        if (!checked && listsMap.size() == 0) {
            loadListsMap(activity, callback);
        } else {
            if (callback != null) {
                callback.ready();
            }
        }
    }

    private static void checkListsMap(final BaseActivity activity, final Long user_id) {
        checkListsMap(activity, new FriendsListsCallback() {
            @Override
            public void ready() {
                // The callback may arrive off the UI thread, so the dialog is posted to it, and it
                // is skipped if the activity is finishing.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFriendsListsDialog(activity, user_id);
                        }
                    });
                }
            }
        });
    }

    public static void fillListsMap(ArrayList<User> friends) {
        // Clearing first makes the map hold only the given friends, and a null list leaves it
        // empty.
        listsMap.clear();
        if (friends == null) {
            return;
        }

        for (User f : friends) {
            if (Helper.isNotEmpty(f.friends_list_ids)) {
                listsMap.put(f.uid, f.friends_list_ids);
            }
        }
    }

    private static void getFriendsList(final BaseActivity activity, final Long user_id) {
        final Callback callback_friendsLists = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                activity.showProgressBar(false);
                super.error(e);
            }

            @Override
            public void ready(Object response) {
                activity.showProgressBar(false);
                friendsList = (ArrayList<FriendsList>) response;
                // A null response leaves friendsList null, so no dialog appears and the next call
                // fetches again.
                if (friendsList == null) {
                    return;
                }
                sortFriendsListBySite();
                checkListsMap(activity, user_id);
            }
        };
        activity.showProgressBar(true);
        // The request runs on a new thread while the progress bar shows, and both callbacks hide
        // the bar again.
        new Thread() {
            @Override
            public void run() {
                KApplication.session.friendsLists(null, true, callback_friendsLists, activity);
            }
        }.start();
    }

    /**
     * Linear search over the cached lists. Returns null when none are cached or no list has that
     * id.
     */
    public static String getFriendsListName(int friends_list_id) {
        if (friendsList != null) {
            for (FriendsList fql : friendsList) {
                if (fql.lid == friends_list_id) {
                    return fql.name;
                }
            }
        }
        return null;
    }

    public static ArrayList<FriendsList> getFriendsLists() {
        return friendsList;
    }

    private static ArrayList<Integer> getListIds(Long fid) {
        ArrayList<Integer> res = null;
        try {
            String str = getStringListIds(fid);
            if (Helper.isNotEmpty(str)) {
                String[] splitted = str.split(",");
                res = new ArrayList<Integer>();
                for (int i = 0; i < splitted.length; i++) {
                    res.add(Integer.parseInt(splitted[i]));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return res;
    }

    private static String getStringListIds(Long fid) {
        return listsMap.containsKey(fid) ? listsMap.get(fid) : null;
    }

    private static void loadListsMap(final BaseActivity activity, final FriendsListsCallback fl_callback) {
        final Callback callback = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                activity.showProgressBar(false);
            }
            @Override
            public void ready(Object response) {
                fillListsMap((ArrayList<User>) response);
                activity.showProgressBar(false);
                if (fl_callback != null) {
                    fl_callback.ready();
                }
            }
        };
        activity.showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.getFriends(null, "first_name", callback, activity);
            };
        }.start();
        // Set right after the thread starts, before the request finishes.
        checked = true;
    }

    private static void saveCheckedLists(final BaseActivity activity, final Long user_id, final ArrayList<Integer> list_ids) {
        final Callback save_callback = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                activity.showProgressBar(false);
            }
            @Override
            public void ready(Object response) {
                activity.showProgressBar(false);
                Integer res = (Integer) response;
                // listsMap is updated only when the edit returns 1. An error or any other value
                // leaves the old membership in place.
                if (res != null && res == 1) {
                    updateListsMap(user_id, list_ids);
                }
            }
        };
        activity.showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.friendsEdit(user_id, list_ids, save_callback, activity);
            }
        }.start();
    }

    private static void showFriendsListsDialog(final BaseActivity activity, final Long user_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.friends_lists);


        // checked seeds the initial ticks and new_checked follows the user's clicks, both indexed
        // like friendsList. If the friend's ids are "3" and friendsList is [25, 3], only index 1
        // starts ticked.
        final int size = friendsList.size();
        CharSequence[] items = new CharSequence[size];
        boolean[] checked = new boolean[size];
        final int[] list_ids = new int[size];
        final boolean[] new_checked = new boolean[size];

        ArrayList<Integer> ids = getListIds(user_id);
        for (int i = 0; i < size; i++) {
            items[i] = friendsList.get(i).name;
            list_ids[i] = friendsList.get(i).lid;
            if (ids!=null && ids.size()>0) {
                checked[i] = ids.contains(friendsList.get(i).lid);
                new_checked[i] = checked[i];
            }
        }
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                new_checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming sends the full set of ticked list ids rather than a difference, so
                // unticking everything sends an empty list.
                ArrayList<Integer> list_ids_checked = new ArrayList<Integer>();
                for (int i = 0; i < size; i++) {
                    if (new_checked[i]) {
                        list_ids_checked.add(list_ids[i]);
                    }
                }
                saveCheckedLists(activity, user_id, list_ids_checked);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showFriendsListsDialogWithCheck(final BaseActivity activity, final Long user_id) {
        // A null friendsList starts a fetch that leads to the dialog. Otherwise only listsMap is
        // checked before the dialog shows.
        if (friendsList == null) {
            getFriendsList(activity, user_id);
        } else {
            checkListsMap(activity, user_id);
        }
    }

    // Moves the site's predefined lists to the top in a fixed order
    private static void sortFriendsListBySite() {
        ArrayList<FriendsList> list_new = new ArrayList<>();
        int[] ids = new int[]{28,29,27,25,26};
        for (int i=0; i<ids.length; i++) {
            // The break after remove is needed because continuing the for-each over a modified
            // list would throw ConcurrentModificationException. Ids that are absent are skipped,
            // so lists [3, 26, 28] become [28, 26, 3].
            for (FriendsList fl : friendsList) {
                if (fl.lid == ids[i]) {
                    list_new.add(fl);
                    friendsList.remove(fl);
                    break;
                }
            }
        }
        for (FriendsList fl : friendsList) {
            list_new.add(fl);
        }
        // The old list object is emptied before the field is pointed at the reordered copy.
        friendsList.clear();
        friendsList = list_new;
    }

    private static void updateListsMap(Long fid, ArrayList<Integer> list) {
        // The friend's entry is dropped and rebuilt, so [25, 3] is stored as "25,3". A null or
        // empty list leaves no entry, matching how fillListsMap skips friends without lists.
        if (listsMap.containsKey(fid)) {
            listsMap.remove(fid);
        }
        if (list!=null && list.size()>0) {
            String res = "";
            for (Integer i : list) {
                if (res.length() != 0) {
                    res += ",";
                }
                res += Integer.toString(i);
            }
            listsMap.put(fid, res);
        }
    }

    private interface FriendsListsCallback{
        void ready();
    }
}
