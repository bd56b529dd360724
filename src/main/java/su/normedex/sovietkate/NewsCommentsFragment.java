/*
 * Lists news comments for the current account from the local database, then reloads them from the
 * network on a background thread. refreshInThread calls session.getNewsComments with callback.
 * callback.ready replaces this account's stored kind-1 news and requeries the shared cursor on the
 * UI thread. Tapping a row reads the NewsItemTag from the row view and opens a dialog of actions,
 * each keyed by an integer code that the click listener dispatches. Unsubscribing runs on its own
 * thread and reloads the feed when the server answers 1. The cursor field is shared by
 * displayData, the requery helpers and the like and dislike actions.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.Newsfeed;
import su.normedex.sovietkate.session.Callback;

public class NewsCommentsFragment extends BaseFragment {
    /**
     * Rows of this account's kind-1 news. displayData sets it, and it is requeried after each
     * refresh or like change rather than replaced.
     */
    Cursor cursor;
    NewsCursorAdapter notes;
    public static long count=30;
    /**
     * Both style flags are read once in onCreate, and together they decide how list dividers are
     * drawn.
     */
    boolean card_style_news =false;
    boolean old_style_news =false;
    /**
     * Every database read and write in this fragment uses this account id.
     */
    long account_id;
    private ListView lv_posts_news_list;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both callbacks are built in field initializers, before the fragment is attached and
        // while getActivity() is still null, so the activity is handed to them here.
        callback.setActivity(activity);
        callbackUnsubscribe.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Long.parseLong throws NumberFormatException if the session id is not numeric.
        account_id=Long.parseLong(KApplication.session.getMid());
        old_style_news = NewsCursorAdapter.getOldStyleFlag(getActivity());
        card_style_news = NewsCursorAdapter.getCardStyleFlag(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View main_view = inflater.inflate(R.layout.fragment_news_comments, container, false);
        initSwipeRefreshLayout(main_view);
        lv_posts_news_list = (ListView)main_view.findViewById(R.id.posts_news_list);
        lv_posts_news_list.setOnItemClickListener(onItemClickListener);
        NewsFragment.setupWideDivider(card_style_news,old_style_news,lv_posts_news_list);
        // Card style without old style removes the divider entirely. The cards supply their own
        // spacing.
        if (!old_style_news && card_style_news)
            lv_posts_news_list.setDividerHeight(0);
        // Cached rows are shown first, so the list is filled while the network request is still in
        // flight.
        displayData();
        refreshInThread();//from web
        return main_view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // 23 is the id that fillMenuItems gives the refresh item.
            case 23:
                onRefresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void displayData(){
        try {
            // Reads kind 1, the same kind that callback.ready writes, so refreshed rows appear in
            // this cursor when it is requeried.
            cursor = KApplication.db.fetchPostNews(true, true, true, true, true, account_id, 1);
            startManagingCursor(cursor);
            notes = new NewsCursorAdapter((BaseActivity) getActivity(), cursor,this);
            // View counters in this list do not react to taps.
            notes.is_clickable_count_views = false;
            lv_posts_news_list.setAdapter(notes);
        }catch(Exception ex){
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is released before it is detached from the list.
        if (notes!=null)
            notes.destroy();
        notes=null;
        lv_posts_news_list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected boolean fillMenuItems(Menu menu){
        menu.add(Menu.NONE, 23, 500, R.string.menu_refresh);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added before super runs, so the base class sees the complete menu.
        fillMenuItems(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void onRefreshButton(){
        onRefresh();
    }

    private void onRefresh(){
        refreshInThread();
    }

    /**
     * The network request runs on a new thread each time, so repeated refresh taps can start
     * overlapping requests.
     */
    void refreshInThread(){
        Thread t=new Thread(){
            public void run(){
                showProgressBar(true);

                Refresh();
            }
        };
        t.start();
    }

    void Refresh(){
        KApplication.session.getNewsComments(callback, getActivity());
    }

    /**
     * Handles the getNewsComments response. Both branches hide the progress bar that
     * refreshInThread showed.
     */
    Callback callback=new Callback(getActivity()){
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            // The cast assumes the session delivers a Newsfeed for this request.
            Newsfeed news=(Newsfeed)result;

            // Deleting before inserting makes the stored rows mirror the latest response instead
            // of piling up across refreshes.
            KApplication.db.deleteAllNews(account_id, 1);
            KApplication.db.createNews(news, account_id, 1);

            showProgressBar(false);

            // The cursor is requeried only when the response holds items.
            if (news.items.size()>0)
                requeryOnUiThread();
        }
    };

    private void showWallMessage(long post_id,long owner_id){
        Intent intent = new Intent(getActivity(), WallMessageActivity.class);
        intent.putExtra("post_id", post_id);
        intent.putExtra("owner_id", owner_id);
        startActivity(intent);
    }

    /**
     * Item ids arrive as strings and are parsed here. A non-numeric id throws
     * NumberFormatException before the activity starts.
     */
    public static void showLikes(String post_id, String owner_id, Activity activity){
        Intent intent=new Intent();
        intent.setClass(activity, LikesActivity.class );
        intent.putExtra("su.normedex.sovietkate.item_id", Long.parseLong(post_id));
        intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(owner_id));
        intent.putExtra("su.normedex.sovietkate.item_type", "post");
        activity.startActivity(intent);
    }

    /**
     * Static, and takes its cursor and account id as arguments, so it works without a fragment
     * instance. like is true to like and false to remove the like.
     */
    static public void setLike(String post_id_string, String owner_id_string, boolean like, final Activity activity, final Cursor cursor, final long account_id) {
        final Long owner_id = Long.parseLong(owner_id_string);
        final Long post_id = Long.parseLong(post_id_string);

        NewsFragment.setLikeInternal(like, owner_id, post_id, new Callback(activity) {
            // A local copy of the requery helper, because a static method cannot use the
            // fragment's own. It is a no-op when no cursor is given.
            private void requeryOnUiThread(Activity activity, final Cursor cursor) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cursor != null)
                            cursor.requery();
                    }
                });
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                int code = 0;
                if (ex instanceof KException) {
                    code = ((KException) ex).error_code;
                    // For error codes 215 and 216 the local like flag is still written, with a
                    // null count, and the list is requeried. Other errors change nothing locally.
                    if (code == 215 || code == 216) {
                        KApplication.db.updatePostLikes(post_id, owner_id, null, like, account_id, null, null);
                        requeryOnUiThread(activity, cursor);
                    }
                }
            }

            @Override
            public void ready(Object result) {
                // The result is the new like count. It is stored together with the like flag
                // before the list refreshes.
                Long count = (Long) result;
                KApplication.db.updatePostLikes(post_id, owner_id, count, like, account_id, null, null);
                requeryOnUiThread(activity, cursor);
            }
        }, activity, false);
    }

    /**
     * Builds the action list from the tag's type and fields. For example, a post that is not
     * liked, with no album and no links in its text, gives codes 16, 1, 2, 4, 8, 7, 15 in that
     * order.
     */
    protected void CreateContextMenu(final NewsItemTag tag){

        final String photo_owner_id=tag.photo_owner_id;
        final String album_id=tag.album_id;
        final String post_id = tag.post_id;
        final String post_owner_id = tag.wall_owner_id;
        boolean is_graffiti = tag.is_graffiti;
        boolean i_like = tag.i_like;
        final String friends = tag.friends;
        final String friend_ids = tag.friend_ids;
        // Links found in the row text. A non-empty result adds the links item (code 6).
        final ArrayList<String> urls= Helper.extractUrl(tag.text, true);
        final ArrayList<MenuItemDetails> menus=new ArrayList<>();

        if (tag.type.equals("post")) {
            menus.add(new MenuItemDetails(R.string.post_on_wall, 16));
            menus.add(new MenuItemDetails(R.string.open_comments, 1));
            menus.add(new MenuItemDetails(R.string.create_comment, 2));
            if (!i_like)
                menus.add(new MenuItemDetails(R.string.like, 4));
            else
                menus.add(new MenuItemDetails(R.string.dislike, 5));
            menus.add(new MenuItemDetails(R.string.who_likes, 8));
        }
        // Photo comment and album items (codes 11, 12, 3) need a non-empty album_id, and graffiti
        // never gets them.
        if(!is_graffiti)
            if (album_id != null && !album_id.equals("")){
                menus.add(new MenuItemDetails(R.string.open_comments, 11));
                menus.add(new MenuItemDetails(R.string.create_comment, 12));
                menus.add(new MenuItemDetails(R.string.open_album, 3));
            }

        if (tag.type.equals("video")){
            menus.add(new MenuItemDetails(R.string.open_comments, 13));
            menus.add(new MenuItemDetails(R.string.create_comment, 14));
        }

        if(urls.size()>0)
            menus.add(new MenuItemDetails(R.string.link__menu, 6));
        if (tag.type.equals("post"))
            menus.add(new MenuItemDetails(R.string.copy_text, 7));
        if (tag.type.equals("friend")){
            // friends holds names separated by ", ". Each name gets code 100+i, and i later
            // indexes friend_ids. With names "A, B", picking the second name gives code 101 and
            // opens ids[1].
            String[] names_array = friends.split(", ");
            if (names_array!=null && names_array.length>0){
                for(int i=0;i<names_array.length;i++)
                    menus.add(new MenuItemDetails(names_array[i], 100+i));
            }
        }
        if (tag.type.equals("topic"))
            menus.add(new MenuItemDetails(R.string.open_topic, 9));
        if (tag.type.equals("post") || tag.type.equals("topic") || tag.type.equals("photo") || tag.type.equals("video") || tag.type.equals("note"))
            menus.add(new MenuItemDetails(R.string.unsubscribe, 15));

        // Types with no matching actions open no dialog.
        if (menus.size()==0)
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dispatch uses the item's code, not its position, because which items are
                        // present depends on the row type.
                        switch (menus.get(which).code) {
                            case 1:
                                Helper.ShowComments(1, Long.valueOf(Long.parseLong(post_id)), Long.parseLong(post_owner_id), true, getActivity());
                                break;
                            case 2:
                                Helper.ShowCreateComment(post_id, post_owner_id, getActivity());
                                break;
                            case 3:
                                Helper.ShowAlbum(photo_owner_id, Long.parseLong(album_id), getActivity());
                                break;
                            case 4:
                                setLike(post_id, post_owner_id, true, getActivity(), cursor, account_id);
                                break;
                            case 5:
                                setLike(post_id, post_owner_id, false, getActivity(), cursor, account_id);
                                break;
                            case 6:
                                Helper.displayLinksMenu(urls, getActivity());
                                break;
                            case 7:
                                Helper.copyText(tag.text, getActivity());
                                break;
                            case 8:
                                showLikes(post_id, post_owner_id, getActivity());
                                break;
                            case 9:
                                // The topic owner is passed as the negated user_id, so a group is
                                // sent as a negative owner id.
                                Long group_id = -Long.parseLong(tag.user_id);
                                Helper.ShowComments(4, Long.valueOf(Long.parseLong(tag.post_id)), group_id, true, getActivity());
                                break;
                            case 11:
                                Helper.ShowComments(0, tag.photo_id, Long.parseLong(photo_owner_id), getActivity());
                                break;
                            case 12:
                                Helper.showCreatePhotoComment(Long.toString(tag.photo_id), photo_owner_id, getActivity());
                                break;
                            case 13:
                                Helper.ShowComments(2,Long.valueOf(Long.parseLong(post_id)), Long.parseLong(post_owner_id), getActivity());
                                break;
                            case 14:
                                Helper.showCreateVideoComment(post_id, post_owner_id, getActivity());
                                break;
                            case 15:
                                unsubscribe(tag);
                                break;
                            case 16:
                                showWallMessage(Long.parseLong(post_id), Long.parseLong(post_owner_id));
                                break;
                        }
                        // Friend codes fall outside the switch. The bounds check keeps a names
                        // list longer than friend_ids from indexing past the ids.
                        if (menus.get(which).code>=100){
                            final String[] ids=friend_ids.split(",");
                            int friend_number=menus.get(which).code-100;
                            if (friend_number>=0 && ids!=null && friend_number<ids.length)
                                Helper.ShowProfile(ids[friend_number], getActivity());
                        }

                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private AdapterView.OnItemClickListener onItemClickListener =new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The row view's tag is the NewsItemTag set when the row was bound. Rows without a tag
            // do not react.
            NewsItemTag tag = (NewsItemTag) v.getTag();
            if (tag != null)
                CreateContextMenu(tag);
        }
    };

    /**
     * Maps the tag to the (type, owner, item) triple for newsfeedUnsubscribe. Topics take the
     * owner from user_id, and photos take the item from photo_id. Any other type leaves all three
     * null.
     */
    private void unsubscribe(NewsItemTag tag){
        showProgressBar(true);
        Thread t=new Thread(){
            public void run(){
                try {

                    String type = null;
                    Long owner_id = null;
                    Long item_id = null;

                    if (tag.type.equals("post"))
                    {
                        type = "post";
                        owner_id = Long.parseLong(tag.wall_owner_id);
                        item_id = Long.parseLong(tag.post_id);
                    }
                    if (tag.type.equals("topic"))
                    {
                        type = "topic";
                        owner_id = Long.parseLong(tag.user_id);
                        item_id = Long.parseLong(tag.post_id);
                    }
                    if (tag.type.equals("photo"))
                    {
                        type = "photo";
                        owner_id = Long.parseLong(tag.wall_owner_id);
                        item_id = tag.photo_id;
                    }
                    if (tag.type.equals("video"))
                    {
                        type = "video";
                        owner_id = Long.parseLong(tag.wall_owner_id);
                        item_id = Long.parseLong(tag.post_id);
                    }
                    if (tag.type.equals("note"))
                    {
                        type = "note";
                        owner_id = Long.parseLong(tag.wall_owner_id);
                        item_id = Long.parseLong(tag.post_id);
                    }
                    KApplication.session.newsfeedUnsubscribe(type, owner_id, item_id, callbackUnsubscribe, getActivity());
                } catch(Throwable ex){
                    Helper.reportError(ex);
                    ex.printStackTrace();
                    showProgressBar(false);
                }
            }
        };
        t.start();
    }

    Callback callbackUnsubscribe=new Callback(getActivity()){
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            // Only a result of 1 reloads the feed. Any other value only hides the progress bar.
            Integer res = (Integer) result;
            if (res!=null && res==1) {
                refreshInThread();
            } else {
                showProgressBar(false);
            }
        }
    };

    /**
     * Returns silently when the fragment is no longer attached, because callbacks can arrive after
     * the activity is gone.
     */
    private void requeryOnUiThread(){
        if(getActivity()==null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The requery runs on the UI thread because this cursor feeds the list adapter.
                if (cursor != null)
                    cursor.requery();
            }
        });
    }
}
