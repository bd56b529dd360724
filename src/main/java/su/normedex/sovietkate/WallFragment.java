/*
 * Shows one wall of posts, a user's when the owner id is positive and a group's when it is
 * negative, from a local database cursor that network callbacks refill. refresh asks for the first
 * page, and its callback replaces the stored posts. Scrolling near the end calls loadMore, whose
 * callback adds or updates posts. Both callbacks then requery the cursor on the UI thread. The
 * fields state, direct_order, offset_shift, post_count and filter are shared by these threads and
 * set each request's offset and whether more pages load. Context menus, filter choices and options
 * items lead to edit, delete, pin, repost and date-jump actions that end in a refresh or a
 * requery.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.elvaza.utils.RepostHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.api.WallResponse;
import su.normedex.sovietkate.session.Callback;

/**
 * Takes its wall owner id from the fragment arguments in onCreate. Every wall request, menu rule
 * and saved position is keyed on that id.
 */
public class WallFragment extends BaseFragment {
    //позиция при закрытии экрана, восстанавливается при повторном открытии
    static HashMap<Long, Integer> positions = new HashMap<Long, Integer>();
    /**
     * Cursor over the posts stored locally for uid and account_id. Its row count is the number of
     * posts already loaded, which loadMore uses to compute the next offset, so displayData must
     * set it before scrolling can call loadMore.
     */
    Cursor cursor;
    private ListView lv_wall_message_list;
    WallMessageListAdapter wall_message_list_adapter;

    /**
     * getStringByFilter turns ALL into null, so the request carries no filter.
     */
    private enum PostFilter {ALL, OWNER, OTHERS, POSTPONED, SUGGESTS}

    private PostFilter filter = PostFilter.ALL;
    /**
     * Id of the signed-in account, parsed from the session mid in onCreate. It is compared with
     * post owners to build menus and is passed to every database lookup.
     */
    private long account_id;
    /**
     * Read from the arguments. When true, the compose item's label changes and onCompose asks
     * WallPostActivity for a suggested post.
     */
    private boolean is_suggest = false;
    private boolean is_me = false;
    //пользователь редактор или администратор группы
    private boolean is_editor = false;
    /**
     * Set only for group walls (negative uid). Together with is_me it decides whether the
     * clear-wall item appears.
     */
    private boolean is_moder = false;

    boolean card_style_news = false;
    boolean old_style_news = false;
    /**
     * Wall owner id: positive for a user and negative for a group, so uid * -1 is the group id in
     * database lookups. It is a boxed Long, and it stays null if onCreate returns early without a
     * session.
     */
    private Long uid;
    //uid сейчас открытого экрана.
    boolean show_suggested;
    /**
     * Set to 1 before each request so the scroll listener starts no second load. The callbacks
     * move it on to 0, 2 or 3.
     */
    private int state = 0;
    //0 - подгрузка по скроллу - listener  1 - идёт подгрузка 2 - ошибка подгрузки
    //3 - всё уже подгрузили
    private long pinned_post_id = 0;

    /**
     * True when owner_id is the signed-in account or any group id. For example, "-42" parses to
     * -42 and gives true, while "42" gives true only when 42 is the account's own id. A
     * non-numeric id that is not the account's own throws NumberFormatException.
     */
    public static boolean canEdit(String owner_id) {
        if (KApplication.session.getMid().equals(owner_id))
            return true;
        else {
            long uid = Long.parseLong(owner_id);
            return uid < 0;
        }
    }

    /**
     * Suggested posts are offered only on group walls. A user wall (positive uid) is refused, and
     * a group missing from the database is allowed. A stored group is allowed only when its type
     * is unset or equal to 1.
     */
    private boolean allowShowSuggestedPosts() {
        if (uid > 0)
            return false;
        Group group = KApplication.db.fetchGroupFull(uid * -1);
        if (group == null)
            return true;
        if (group.type != null && group.type != 1)
            return false;
        return true;
    }

    /**
     * Asks for confirmation, then deletes the latest 20 posts that match the current filter. The
     * number shown in the message and the number passed to the call are the same 20.
     */
    private void confirmClearWall() {
        DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteLastWallPosts(20);
            }
        };
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setMessage(String.format(getString(R.string.confirm_clear_wall), 20))
                .setPositiveButton(R.string.button_delete, dl)
                .setNegativeButton(R.string.button_cancel, null).create();
        ad.show();
    }

    /**
     * Posts per request. A response with more than page_size / 2 posts (11 or more here) keeps
     * scroll loading on, and anything smaller marks the wall as fully loaded.
     */
    int page_size = 20;

    /**
     * The session request runs off the UI thread. deleteWallCallback then reloads the first page
     * through refresh.
     */
    private void deleteLastWallPosts(final int counts) {
        new Thread() {
            public void run() {
                showProgressBar(true);

                KApplication.session.deleteLastWallPosts(uid, counts,
                        getStringByFilter(),
                        deleteWallCallback, getActivity());
            }
        }.start();

    }

    /**
     * Reloads the list from the first page once the delete call reports back. The result value is
     * not checked.
     */
    private Callback deleteWallCallback = new Callback(getActivity()) {
        public void ready(Object obj) {
            refresh();
        }
    };

    boolean direct_order = true;
    //true - сверху новые
    Integer post_count = null;

    /**
     * Binds a fresh cursor over the stored posts to the list. Type 1 marks a user wall and type 2
     * a group wall for the adapter. Any failure is reported and shown as a toast, and the list
     * then has no new adapter.
     */
    private void displayData() {
        try {
            cursor = KApplication.db.fetchWallPosts(uid, account_id);

            startManagingCursor(cursor);
            int type=uid>0?1:2;
            wall_message_list_adapter = new WallMessageListAdapter((BaseActivity) getActivity(), cursor,this,itemMenuCLick,type);

            lv_wall_message_list.setAdapter(wall_message_list_adapter);
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Handles the per-row menu button. The button view carries the post's NewsItemTag, and views
     * without a tag are ignored.
     */
    private View.OnClickListener itemMenuCLick=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewsItemTag tag=(NewsItemTag)v.getTag();
            if (tag!=null)
                CreateContextMenu(tag);
        }
    };

    /**
     * Builds menu entries from the post's tag and the viewer's rights. Each entry has a numeric
     * code, and the tapped entry is dispatched by that code rather than by its position, so
     * entries can be added conditionally. Published posts get the full set. Suggested or scheduled
     * posts get either edit and delete, or the suggest-specific entries for group editors.
     */
    protected void CreateContextMenu(NewsItemTag tag) {

        try {
            final String post_id = tag.post_id;
            final String wall_owner_id = tag.wall_owner_id;
            boolean i_like = tag.i_like;
            String post_owner_id = String.valueOf(tag.post_owner_id);
            // Delete is offered for a post the viewer wrote, for any post on the viewer's own
            // wall, and for any post on a group wall. removePost changes the local database only
            // after the call reports true.
            boolean myPostOrMyWall=KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) ||
                    KApplication.session.getMid().equals(wall_owner_id);
            // parseLong throws for a non-numeric owner id. The outer catch then reports the error
            // and no menu is shown.
            boolean groupPostOnGroupWall=Long.parseLong(wall_owner_id)<0;
            boolean canDelete=myPostOrMyWall || groupPostOnGroupWall;
            boolean canEdit=canEdit(post_owner_id);

            final ArrayList<MenuItemDetails> menus = new ArrayList<>();

            // When a tap already opens the post, the open entry (code 13) is left out of the menu.
            if (!NewsFragment.clickOpensNews())
                menus.add(new MenuItemDetails(getString(R.string.open_post)+" ("+getString(R.string.view_comments)+")",13));

            // publish_date is non-null for a scheduled post, so this branch covers only published
            // posts that are not suggestions.
            if (!tag.is_suggested && tag.publish_date == null) {
                menus.add(new MenuItemDetails(R.string.view_likes, 8));
                menus.add(new MenuItemDetails(R.string.repost_inscribed, 18));
                menus.add(new MenuItemDetails(R.string.copy_menu, 6));
                if (canEdit) {
                    menus.add(new MenuItemDetails(R.string.edit_post_link, 11));
                }
                // Block-from-group is offered to a group moderator for posts by anyone other than
                // the group itself or the viewer. The comparison with account_id unboxes the Long
                // and compares numbers. Example: on wall -5, a post by user 7 seen by moderator 9
                // gets the entry, while a post by -5 or by 9 does not.
                if (uid < 0 && tag.post_owner_id!=null && tag.post_owner_id.longValue() != uid.longValue()
                        && tag.post_owner_id != account_id && KApplication.db.isModerInGroup(account_id, uid * -1))
                    menus.add(new MenuItemDetails(R.string.group_block_posts, 21));

                if (canDelete)
                    menus.add(new MenuItemDetails(R.string.delete_post_link, 7));


                //закрепить
                if ((uid > 0 && KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) && KApplication.session.getMid().equals(wall_owner_id))
                        || (uid < 0 && wall_owner_id.equals(post_owner_id) && KApplication.db.isAdminOrEditorInGroup(account_id, uid * -1))) {
                    if (tag.is_pinned)
                        menus.add(new MenuItemDetails(R.string.unpin_wall_post, 26));
                    else
                        menus.add(new MenuItemDetails(R.string.pin_wall_post, 25));
                }
                // Report is hidden for the viewer's own posts. The long account_id is compared
                // with the unboxed post owner id.
                if (account_id!=tag.post_owner_id){
                    menus.add(new MenuItemDetails(R.string.report_link, 23));
                }
            }
            else {
                // Group editors get suggest-specific edit and delete entries for suggested posts.
                // Every other viewer who reaches this branch, including anyone viewing a scheduled
                // post, gets plain edit and delete.
                if (is_editor && tag.is_suggested) {
                    menus.add(new MenuItemDetails(R.string.suggest_edit, 11));
                    menus.add(new MenuItemDetails(R.string.delete_suggest, 7));
                    if (uid < 0 && tag.post_owner_id != null && tag.post_owner_id.longValue() != uid.longValue() && tag.post_owner_id != account_id)
                        menus.add(new MenuItemDetails(R.string.group_block_posts, 21));
                } else {
                    menus.add(new MenuItemDetails(R.string.edit_post_link, 11));
                    menus.add(new MenuItemDetails(R.string.delete_post_link, 7));
                }
            }
            // Labels are built in list order, so which indexes menus directly and the switch maps
            // the stored code to an action.
            AlertDialog ad = new AlertDialog.Builder(getActivity())
                    .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Every case returns, and a code with no case does nothing.
                                // Exceptions thrown by an action, such as a bad id in parseLong,
                                // are caught and reported instead of leaving the click handler.
                                switch (menus.get(which).code) {
                                    case 1:
                                        Helper.ShowComments(1, Long.parseLong(post_id), Long.parseLong(wall_owner_id), getActivity());
                                        return;
                                    case 2:
                                        Helper.ShowCreateComment(post_id, wall_owner_id, getActivity());
                                        return;
                                    case 3:
                                        NewsFragment.setLike(post_id, wall_owner_id, true, getActivity(), cursor, account_id, false);
                                        return;
                                    case 4:
                                        NewsFragment.setLike(post_id, wall_owner_id, false, getActivity(), cursor, account_id, false);
                                        return;
                                    case 6:
                                        Helper.createCopyContextMenu(tag.text,
                                                tag.wall_owner_id, tag.post_id, getActivity());
                                        return;
                                    case 7:
                                        removePost(post_id, wall_owner_id);
                                        return;
                                    case 8:
                                        NewsFragment.showLikes(post_id, wall_owner_id, getActivity());
                                        return;
                                    case 11:
                                        String post_text = tag.text;
                                        // A non-null, non-zero copy_owner_id marks the post as a
                                        // repost.
                                        if (tag.copy_owner_id != null && tag.copy_owner_id != 0)
                                            // для репоста редактируется текст копии
                                            post_text = tag.copy_text;
                                        // signer_id > 0 means the post is signed. A
                                        // comment_can_post value of false becomes close_comments
                                        // true in the editor.
                                        editPost(post_id, wall_owner_id, post_text, tag._id, tag.publish_date,
                                                tag.is_suggested, is_editor, tag.signer_id > 0, !tag.comment_can_post, getActivity(), WallFragment.this);
                                        return;
                                    case 13:
                                        Long monely_post_id = Long.parseLong(post_id);
                                        Long monely_wall_owner_id = Long.parseLong(wall_owner_id);
                                        Helper.showWallPost(monely_post_id, monely_wall_owner_id,
                                                false, true, getActivity(), tag._id, !tag.comment_can_post);
                                        return;
                                    case 18:
                                        NewsFragment.showLikes(post_id, wall_owner_id, true, getActivity());
                                        return;
                                    case 21:
                                        // -1 * uid turns the negative wall id into the positive
                                        // group id; for example, wall -5 gives group 5.
                                        Helper.showGroupBlockActivity(-1 * uid, tag.post_owner_id,
                                                getActivity());
                                        return;
                                    case 23:
                                        new ReportHelper(getActivity(),tag.text,tag.copy_text).
                                                showReportPostDialog(Long.parseLong(tag.post_id),tag.post_owner_id);
                                        return;
                                    case 25:
                                        pinUnpinPost(uid, Long.parseLong(tag.post_id), true);
                                        return;
                                    case 26:
                                        pinUnpinPost(uid, Long.parseLong(tag.post_id), false);
                                        return;
                                }

                            } catch (Throwable ex) {
                                ex.printStackTrace();
                                Helper.reportError(ex);
                            }
                        }
                    }
            ).create();
            ad.setCanceledOnTouchOutside(true);
            ad.show();
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Both ids are parsed before the dialog opens, so a bad id throws here. After confirmation,
     * the delete runs on a background thread. Only a true result removes the row from the database
     * and requeries, so a refused delete leaves the list as it was.
     */
    protected void removePost(String post_id, String wall_owner_id) {
        final Long post_id_ = Long.parseLong(post_id);
        final Long wall_owner_id_ = Long.parseLong(wall_owner_id);
        AlertDialog ad = new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm).setPositiveButton(R.string.button_delete, new Dialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Callback removePostcallback = new Callback(getActivity()) {
                            public void ready(Object obj) {
                                boolean result = (Boolean) obj;
                                if (!result)
                                    return;
                                KApplication.db.deleteWallPost(post_id_, wall_owner_id_);
                                requeryOnUiThread();
                            }
                        };
                        KApplication.session.removeWallPost(post_id_, wall_owner_id_, removePostcallback, getActivity());
                    }
                }).start();
            }
        }).setNegativeButton(R.string.button_cancel, null).create();
        ad.show();
    }

    /**
     * Starts loading a page when the last visible row is within two rows of the end. For example,
     * rows 15 to 17 visible out of 20 gives 15 + 3 >= 18. Only state 0 allows the load, and
     * setting state to 1 first stops the onScroll calls that follow from starting it again.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // An empty list has nothing to page past; the first page comes from refresh.
            if (totalItemCount == 0)
                return;
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 2;
            if (loadMore && state == 0) {
                Log.i("Kate.WallFragment", "Loading more");
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }

    };
    /**
     * Extra offset added to newest-first requests so the first page starts further into the wall.
     * It is set by a date lookup or a saved position and reset to 0 when the order or the filter
     * changes.
     */
    int offset_shift = 0;

    /**
     * Handles the first-page response from refresh. It records the total, reverses oldest-first
     * pages, stores the posts in place of the previous set, updates the pinned id and state, then
     * requeries. onAttach supplies its activity.
     */
    Callback callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            // State 2 stops scroll loading until the next refresh sets state again.
            state = 2;
        }

        @Override
        public void ready(Object obj) {
            WallResponse wallResponse = (WallResponse) obj;

            post_count = wallResponse.total_count;
            ArrayList<WallMessage> arr = wallResponse.items;
            // In oldest-first mode, refresh asks for the last page of the newest-first order, so
            // reversing that page puts the oldest post at the top.
            if (!direct_order)
                Collections.reverse(arr);

            long t = System.currentTimeMillis();
            KApplication.db.recreateWallPosts(uid, arr, account_id);
            Log.i("Kate.WallFragment","Recreate wall duration "+(System.currentTimeMillis()-t)+" ms");

            // Only item 0 is checked for the pinned flag. An empty page keeps the previous pinned
            // id.
            if (arr.size() > 0)
                pinned_post_id = arr.get(0).is_pinned ? arr.get(0).id : 0;

            requeryOnUiThread();

            // With a page_size of 20, 11 or more posts set state 0 so scrolling can load again. 10
            // or fewer set state 3 and stop it.
            if (arr.size() > page_size / 2)
                state = 0;
            else
                state = 3;
            // Both lookups run before the check so that neither is skipped by short-circuiting. A
            // second requery happens only when either lookup returns true.
            boolean wall_users = getUsers(arr);
            boolean wall_groups = getGroups(arr);
            if (wall_users || wall_groups) {
                requeryOnUiThread();
            }
            showProgressBar(false);
        }
    };

    /**
     * Reloads the wall only when the result is the Integer 1. A null or any other result just
     * hides the progress bar.
     */
    private Callback pin_callback = new Callback(getActivity()) {
        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            Integer result = (Integer) obj;
            if (result != null && result == 1)
                refresh();
        }
    };

    /**
     * The progress bar is shown before the thread starts, and pin_callback hides it. The wall
     * owner passed in is always the current uid.
     */
    private void pinUnpinPost(final long wall_owner_id, final long post_id, final boolean pin) {
        showProgressBar(true);
        new Thread() {
            public void run() {
                if (pin)
                    KApplication.session.pinPost(wall_owner_id, post_id, pin_callback, getActivity());
                else
                    KApplication.session.unpinPost(wall_owner_id, post_id, pin_callback, getActivity());
            }
        }.start();
    }

    /**
     * Requeries the list after a repost made through the dialog opened in onActivityResult.
     */
    private RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void success(WallMessage new_wall_post) {
            requeryOnUiThread();
        }
    };

    /**
     * Can be called from background callbacks, because the work is posted to the UI thread. It is
     * skipped when the fragment has no activity or the activity is finishing. The attachments
     * cache is cleared before the cursor is requeried, and a null cursor stops the step after the
     * clear.
     */
    void requeryOnUiThread() {
        if (getActivity() == null)
            return;
        if (getActivity().isFinishing())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wall_message_list_adapter != null)
                    wall_message_list_adapter.clearAttachmentsCache();
                if (cursor == null)
                    return;
                cursor.requery();
            }
        });
    }

    /**
     * Handles pages from loadMore. It stores them without removing earlier rows, fetches missing
     * users and groups, and updates state.
     */
    Callback callback_load_more = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(Object obj) {
            WallResponse wallResponse = (WallResponse) obj;
            ArrayList<WallMessage> arr = wallResponse.items;

            if (!direct_order)
                Collections.reverse(arr);

            KApplication.db.createOrUpdateWallPosts(arr, account_id);
            getUsers(arr);
            getGroups(arr);
            if (arr.size() > page_size / 2)
                state = 0;
            else
                //меньше половины размера страницы
                state = 3;


            // In oldest-first mode, loadMore works backwards toward offset 0. Once the stored rows
            // plus this page reach the total, for example 40 + 20 >= 60, nothing is left to fetch.
            // getCount still reflects the rows from before this page, because the requery comes
            // below.
            if (!direct_order && cursor.getCount() + arr.size() >= post_count) {
                state = 3;
            }

            // An empty page adds no rows, so the requery is skipped.
            if (arr.size() > 0)
                requeryOnUiThread();
            showProgressBar(false);
        }
    };

    /**
     * Treats positive author, repost-source and signer ids as user ids, and the HashSet drops
     * duplicates. Returns whatever getMissingUsers returns for that set.
     */
    public static boolean getUsers(ArrayList<WallMessage> arr) {
        HashSet<Long> ids = new HashSet<Long>();
        for (WallMessage msg : arr) {
            if (msg.from_id > 0)
                ids.add(msg.from_id);
            if (msg.copy_owner_id > 0)
                ids.add(msg.copy_owner_id);
            if (msg.signer_id > 0)
                ids.add(msg.signer_id);
        }
        ArrayList<Long> idsArr = new ArrayList<Long>(ids);
        return KApplication.getMissingUsers(idsArr);
    }

    /**
     * Negative author or repost-source ids are groups, and negating one gives the group id; for
     * example, -5 becomes 5. Unlike getUsers, duplicate ids stay in the list.
     */
    public static boolean getGroups(ArrayList<WallMessage> arr) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (WallMessage msg : arr) {
            if (msg.from_id < 0)
                ids.add(-msg.from_id);
            if (msg.copy_owner_id < 0)
                ids.add(-msg.copy_owner_id);
        }
        return KApplication.getMissingGroups(ids);
    }

    /**
     * Asks the session where the given date falls among the wall's post_count posts. The Integer
     * result becomes offset_shift, and refresh then reloads from that point. The date item appears
     * only in newest-first mode with the ALL filter, and only newest-first requests add
     * offset_shift.
     */
    private void getOffsetByDate(final long unixtime) {
        showProgressBar(true);
        new Thread() {
            public void run() {
                Callback callback = new Callback(getActivity()) {
                    @Override
                    public void ready(Object obj) {
                        offset_shift = (Integer) obj;
                        refresh();
                    }
                };
                KApplication.session.getWallOffsetByDate(uid, unixtime, post_count, callback, getActivity());
            }
        }.start();
    }

    /**
     * Newest-first pages start after the rows already stored, plus offset_shift. Oldest-first
     * pages step back from the end. For example, with post_count 100 and 20 stored, the offset is
     * 60. With post_count 55 and 40 stored, 55 - 40 - 20 is negative, so the request fetches the
     * remaining 15 posts from offset 0.
     */
    private void loadMore() {
        new Thread() {
            public void run() {

                int count = page_size;
                // Runs on the worker thread and relies on displayData having already set cursor.
                int offset = cursor.getCount();
                if (!direct_order) {
                    offset = post_count - cursor.getCount() - page_size;
                    if (offset < 0) {
                        count = post_count - cursor.getCount();
                        offset = 0;
                    }
                }

                if (direct_order)
                    offset += offset_shift;

                KApplication.session.getWallMessages(uid, count, offset, getStringByFilter(), callback_load_more, getActivity());
            }
        }.start();
    }

    /**
     * Converts the filter into the text sent with wall requests. ALL, and any value without a
     * case, returns null.
     */
    private String getStringByFilter() {
        switch (filter) {
            case OWNER:
                return "owner";
            case POSTPONED:
                return "postponed";
            case SUGGESTS:
                return "suggests";
        }
        return null;
    }

    /**
     * Rows without a NewsItemTag are ignored. Otherwise the post opens when taps are set to open
     * posts, and the context menu is shown when they are not.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NewsItemTag tag = (NewsItemTag) view.getTag();
            if (tag == null)
                return;


            if (NewsFragment.clickOpensNews()){
                String post_id = tag.post_id;
                String wall_owner_id = tag.wall_owner_id;
                Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id),
                        tag.is_suggested, true, getActivity(), tag._id,!tag.comment_can_post);
            }
            else
                CreateContextMenu(tag);

        }
    };

    /**
     * In tap-opens-post mode, a long press shows the menu through the same handler as the row
     * button. Otherwise it returns false and leaves the event unconsumed.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            if (!NewsFragment.clickOpensNews())
                return false;

            itemMenuCLick.onClick(view);
            return true;
        }
    };

    /**
     * Opens WallPostActivity prefilled with the post, using request code 0. When a fragment is
     * given it receives the result, and in this class that result refreshes the wall. The
     * suggested flag is sent only for editors. Both ids go through parseLong and throw if they are
     * not numbers.
     */
    public static void editPost(String post_id, String owner_id, String text, long _id, Long
            publish_date, boolean is_suggested, boolean is_editor,
                                boolean signed, boolean closeComments, Activity
            activity, BaseFragment fragment) {


        Long post_id_long = Long.parseLong(post_id);
        Long owner_id_long = Long.parseLong(owner_id);

        Intent intent = new Intent();
        intent.setClass(activity, WallPostActivity.class);
        intent.putExtra("su.normedex.sovietkate.owner_id", owner_id_long);
        intent.putExtra("su.normedex.sovietkate.post_id", post_id_long);
        intent.putExtra("su.normedex.sovietkate.post_text", text);
        intent.putExtra("su.normedex.sovietkate._id", _id);
        intent.putExtra("su.normedex.sovietkate.publish_date", publish_date);
        if (is_editor)
            intent.putExtra("su.normedex.sovietkate.is_suggested", is_suggested);
        intent.putExtra("signed", signed);
        intent.putExtra("close_comments",closeComments);
        if (fragment != null)
            fragment.startActivityForResult(intent, 0);
        else
            activity.startActivityForResult(intent, 0);
    }

    /**
     * Every wall gets the all-posts and author-only entries. Postponed and suggested are added on
     * group walls and on the viewer's own wall, and suggested is further limited by
     * allowShowSuggestedPosts. A null uid gives an empty list.
     */
    private ArrayList<MenuItemDetails> getFilterItems() {
        ArrayList<MenuItemDetails> menuItemDetailses = new ArrayList<MenuItemDetails>();
        if (uid == null)
            return menuItemDetailses;
        menuItemDetailses.add(new MenuItemDetails(R.string.all_posts_wall, 1001));
        menuItemDetailses.add(new MenuItemDetails(uid > 0 ? R.string.posted_by_user : R.string.posted_by_group, 1002));
        if (uid<0 || KApplication.session.getMid().equals(String.valueOf(uid))) {
            menuItemDetailses.add(new MenuItemDetails(R.string.postponed, 1003));
            if (allowShowSuggestedPosts())
                menuItemDetailses.add(new MenuItemDetails(R.string.suggested, 1004));
        }
        return menuItemDetailses;

    }

    /**
     * Choosing the current filter again does nothing, and unknown codes fall back to ALL. Any
     * change resets the order, the total and the shift, since those values belong to the old
     * filter's result set, and then reloads.
     */
    private void doFilterOption(int index) {
        try {
            PostFilter tmp = PostFilter.ALL;
            switch (index) {
                case 1001:
                    tmp = PostFilter.ALL;
                    break;
                case 1002:
                    tmp = PostFilter.OWNER;
                    break;
                case 1003:
                    tmp = PostFilter.POSTPONED;
                    break;
                case 1004:
                    tmp = PostFilter.SUGGESTS;
                    break;
            }
            if (filter == tmp)
                return;
            filter = tmp;

            direct_order = true;
            post_count = null;
            offset_shift = 0;

            refresh();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * On a tablet inside ProfileInfoActivity, the filter is offered in the options menu
     * (FILTER_DIALOG_ID) instead, so no spinner is built. With show_suggested the spinner starts
     * at index 3, which is the suggested entry only when all four filter items are present: all,
     * author, postponed, suggested.
     */
    private void setupFilterSpinner() {
        if (getActivity() == null)
            return;

        if (KApplication.isTabletUi && getActivity() instanceof ProfileInfoActivity)
            return;

        final ArrayList<MenuItemDetails> menus = getFilterItems();
        CharSequence[] arr = MenuItemDetails.toArray(menus);
        ArrayList<String> strings = new ArrayList<String>();
        for (int i = 0; i < arr.length; i++) {
            strings.add((String) arr[i]);
        }
        int start = 0;

        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int type = menus.get(position).code;
                doFilterOption(type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        ((BaseActivity) getActivity()).setupFilterSpinner(strings, onItemSelectedListener, show_suggested ? 3 : start);
    }

    /**
     * Dialog form of the same filter list, opened from the options menu.
     */
    private void showFilterDialog() {
        final ArrayList<MenuItemDetails> menus = getFilterItems();
        AlertDialog ad = new AlertDialog.Builder(getActivity()).setTitle(R.string.filter_wall)
                .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int type = menus.get(which).code;
                        doFilterOption(type);
                    }
                }).create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Items depend on the current state. "Oldest first" appears only once post_count is known.
     * "Newest first" appears whenever the list is reversed. Go-to-date needs newest-first order
     * with the ALL filter. Go-to-last appears only when a position was saved for this wall.
     */
    @Override
    protected boolean fillMenuItems(Menu menu) {
        menu.add(0, OPTION_SEARCH, 500, R.string.search_stub);

        menu.add(0, OPTION_COMPOSE, 1003, is_suggest ? R.string.button_suggest
                : R.string.button_compose);

        if (KApplication.isTabletUi && getActivity() instanceof ProfileInfoActivity)
            menu.add(0, FILTER_DIALOG_ID, 1005, R.string.filter_wall);

        menu.add(0, WALL_SEARCH, 1009, R.string.search_menu);
        if (is_me || is_moder)
            menu.add(0, CLEAR_WALL, CLEAR_WALL, R.string.clear_wall);
        menu.add(0, MESSAGES, MESSAGES, R.string.messages_menu);
        menu.add(0, AUDIO, MESSAGES, R.string.audio_menu);
        if (post_count != null && direct_order)
            menu.add(0, REVERSE_LIST, REVERSE_LIST, R.string.oldest_first);
        if (!direct_order)
            menu.add(0, REVERSE_LIST, REVERSE_LIST, R.string.newest_first);
        if (post_count != null && filter == PostFilter.ALL && direct_order)
            menu.add(0, GOTO_DATE, REVERSE_LIST, R.string.goto_date);
        if (positions.containsKey(uid))
            menu.add(0, GOTO_LAST, REVERSE_LIST, R.string.goto_last_position);
        return true;
    }

    /**
     * Options item ids. Several are also reused as sort order values in fillMenuItems.
     */
    private static final int OPTION_SEARCH = 23;
    private static final int OPTION_COMPOSE = 58;
    private static final int FILTER_DIALOG_ID = 1000;
    private static final int WALL_SEARCH = 1007;
    private static final int CLEAR_WALL = 1011;
    private static final int MESSAGES = 1012;
    private static final int REVERSE_LIST = 1013;
    private static final int GOTO_DATE = 1014;
    private static final int GOTO_LAST = 1015;
    private static final int AUDIO = 1016;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // OPTION_SEARCH reloads the wall and then, because it breaks instead of returning, still
        // passes the item to the superclass.
        switch (item.getItemId()) {
            case OPTION_SEARCH:
                refresh();
                break;
            case OPTION_COMPOSE:
                onCompose();
                return true;
            case FILTER_DIALOG_ID:
                showFilterDialog();
                return true;
            case WALL_SEARCH:
                showSearchWallActivity();
                return true;
            case CLEAR_WALL:
                confirmClearWall();
                return true;
            case MESSAGES:
                startActivity(new Intent(getActivity(), DialogsActivity.class));
                return true;
            case AUDIO:
                DashboardFragment.ShowAudioAcivity(getActivity(), account_id);
                return true;
            case REVERSE_LIST:
                // Flipping the order clears offset_shift, because only newest-first requests use
                // it. refresh then computes the oldest-first offset from post_count.
                direct_order = !direct_order;
                offset_shift = 0;
                refresh();
                return true;
            case GOTO_LAST:
                // Saved positions count from the newest post, so they can be used as a
                // newest-first offset.
                offset_shift = positions.get(uid);
                refresh();
                return true;
            case GOTO_DATE:
                showDatePicker();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens on today's date. The chosen day keeps the current time of day from
     * Calendar.getInstance before it is converted to Unix seconds for getOffsetByDate.
     */
    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        int start_year = now.get(Calendar.YEAR);
        int start_month = now.get(Calendar.MONTH);
        int start_day = now.get(Calendar.DAY_OF_MONTH);
        android.content.Context context = getActivity();
        if (MessageThreadFragment.isBrokenSamsungDevice()) {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year_, int monthOfYear, int dayOfMonth) {
                if (!view.isShown())
                    return;
                Calendar c = Calendar.getInstance();
                c.set(year_, monthOfYear, dayOfMonth);
                // getTimeInMillis is in milliseconds, and dividing by 1000 gives Unix seconds.
                long unixtime = c.getTimeInMillis() / 1000;
                getOffsetByDate(unixtime);
            }
        }, start_year, start_month, start_day);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens the editor for a new post on this wall with request code 0, so a successful post
     * refreshes the list.
     */
    void onCompose() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WallPostActivity.class);
        intent.putExtra("su.normedex.sovietkate.owner_id", uid);
        if (is_suggest)
            intent.putExtra("su.normedex.sovietkate.is_suggest", is_suggest);
        startActivityForResult(intent, 0);
    }

    /**
     * Request code 101 also refreshes the list on success in onActivityResult.
     */
    void showSearchWallActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SearchWallActivity.class);
        intent.putExtra("su.normedex.sovietkate.owner_id", uid);
        intent.putExtra("pinned_post_id", pinned_post_id);
        startActivityForResult(intent, 101);
    }

    /**
     * Codes 0 (editor) and 101 (wall search) reload the wall on success. Code 11 carries a post to
     * repost and a group id, and opens the repost dialog for them. Any missing extra defaults to
     * 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 0 || requestCode == 101) && resultCode == Activity.RESULT_OK) {
            refresh();
        }
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            long group_id = data.getLongExtra("group_id", 0);
            long post_id = data.getLongExtra("repost_post_id", 0);
            long owner_id = data.getLongExtra("repost_post_owner_id", 0);
            new RepostHelper((BaseActivity) getActivity(), repostCallback).createRepostDialog(
                    post_id, owner_id, group_id, false);
        }
    }

    /**
     * callback and callback_load_more are built as fields before the fragment has an activity, so
     * the activity is given to them here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback.setActivity(activity);
        callback_load_more.setActivity(activity);
    }

    /**
     * Returns early without a session, which leaves uid null. Otherwise it reads the wall id and
     * flags from the arguments, then works out is_me and the group roles. The first page is
     * requested only on a fresh create; after a state restore, no refresh starts here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session == null)
            return;
        uid = getArguments().getLong("su.normedex.sovietkate.user_id");
        show_suggested = getArguments().getBoolean("show_suggested", false);
        is_suggest = getArguments().getBoolean("su.normedex.sovietkate.is_suggest", false);
        account_id = Long.parseLong(KApplication.session.getMid());
        // Comparing the Long uid with the long account_id unboxes it, so equal values match.
        is_me = uid == account_id;
        if (uid < 0) {
            is_editor = KApplication.db.isAdminOrEditorInGroup(account_id, uid * -1);
            is_moder = KApplication.db.isModerInGroup(account_id, uid * -1);
        }
        old_style_news = NewsCursorAdapter.getOldStyleFlag(getActivity());
        card_style_news = NewsCursorAdapter.getCardStyleFlag(getActivity());


        if (savedInstanceState == null)
            refresh();

    }

    /**
     * Sets state to 1 at once on the calling thread, so scroll events cannot start a load in the
     * meantime. Newest-first starts at offset_shift. Oldest-first asks for the last page:
     * post_count 57 gives offset 37, and a wall with fewer than 20 posts gives 0. The response
     * goes to callback.
     */
    private void refresh() {
        state = 1;
        new Thread() {
            public void run() {
                showProgressBar(true);

                int offset = 0;
                if (!direct_order) {
                    offset = post_count - page_size;
                    if (offset < 0) {
                        offset = 0;
                    }
                }
                if (direct_order)
                    offset += offset_shift;

                KApplication.session.getWallMessages(uid, page_size, offset, getStringByFilter(), callback, getActivity());
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The filter spinner is set up before the list. displayData binds the cursor last, after
        // the listeners and divider are in place.
        View view = inflater.inflate(R.layout.news_fragment, container, false);

        initSwipeRefreshLayout(view);

        setupFilterSpinner();

        lv_wall_message_list = (ListView) view.findViewById(R.id.listViewNews);
        lv_wall_message_list.setOnItemClickListener(onItemClickListener);
        lv_wall_message_list.setOnItemLongClickListener(onItemLongClickListener);
        lv_wall_message_list.setOnScrollListener(scrollListener);


        NewsFragment.setupWideDivider(card_style_news, old_style_news, lv_wall_message_list);
        // The card style, unless combined with the old style, shows no divider line between rows.
        if (!old_style_news && card_style_news)
            lv_wall_message_list.setDividerHeight(0);

        displayData();


        return view;
    }

    /**
     * Destroys the adapter and detaches it from the list before the superclass call.
     */
    @Override
    public void onDestroy() {
        if (wall_message_list_adapter != null)
            wall_message_list_adapter.destroy();
        wall_message_list_adapter = null;
        if (lv_wall_message_list != null)
            lv_wall_message_list.setAdapter(null);
        lv_wall_message_list = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null && getActivity().isFinishing()) {
            // The position is saved only when the activity is finishing. It is keyed by uid and
            // counts from the newest post in either order.
            int first = lv_wall_message_list.getFirstVisiblePosition();
            // Example: newest-first with offset_shift 40 and row 5 at the top saves 45.
            // Oldest-first with post_count 100 and row 5 at the top saves 94, which is that post's
            // index counted from the newest.
            positions.put(uid, direct_order ? offset_shift + first : post_count - 1 - first);
        }

    }

    /**
     * A manual refresh reloads using the current order, filter and shift.
     */
    @Override
    protected void onRefreshButton() {
        refresh();
    }

}
