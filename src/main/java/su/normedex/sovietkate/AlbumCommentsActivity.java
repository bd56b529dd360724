/*
 * Shows the comments on a photo album in a paged list; album id -1000 selects the comments_wall
 * title and sends a null album id instead. Each page of up to PAGE_SIZE comments is fetched on a
 * background thread. The first-page callback or load_more_callback stores the comments and
 * requests their authors and photos. callback2 or load_more_callback2 then merges the photos and
 * posts a redraw to the UI thread. The state field gates scroll-triggered paging so only one page
 * load runs at a time. Tapping a row opens a menu for liking, copying, removing or reporting that
 * comment.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.session.Callback;

public class AlbumCommentsActivity extends BaseActivity{
    private long album_id;
    private long owner_id;
    /**
     * Read once when the activity object is built, so KApplication.session must already exist by
     * then; it serves as the default owner and decides who may remove comments.
     */
    private long account_id = Long.parseLong(KApplication.session.getMid());
    /**
     * Used both as the requested count and as the end test: a reply with fewer than 100 comments
     * means nothing is left to load.
     */
    private int PAGE_SIZE = 100;
    private ListView lv_comment_list;
    private AlbumCommentsAdapter albumCommentsAdapter;
    /**
     * Stays -1 until onCreate finishes; onScroll starts a load only when state is 0, so no paging
     * can begin earlier.
     */
    private int state = -1;
    /** 0 - ничего не загружаем, можно загружать еще
     * 1 - загружаем следующую страницу
     * 2 - ошибка загрузки
     * 3 - закончили загружать, дошли до конца
     */

    private ScrollPauser pauser = new ScrollPauser();
    /**
     * Replaced by a refresh and appended to by loadMore; its size is the offset of the next page
     * request.
     */
    private ArrayList<Comment> mItems = new ArrayList<Comment>();
    /**
     * Keyed by photo pid; the same map instance is handed to the adapter, so photos added here
     * show on the next redraw without passing them again.
     */
    private HashMap<Long, Photo> mPhotos = new HashMap<Long, Photo>();
    /**
     * Set by the refresh button and cleared by displayData after jumping to the first row.
     */
    private boolean scrollToTop=false;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tag is the CommentTag that the adapter's getView attaches to every row it
            // builds.
            CommentTag commentTag = (CommentTag) view.getTag();
            displayContextMenu(commentTag);
        }
    };
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_comments);
        setupRefreshButton();
        lv_comment_list = (ListView) findViewById(R.id.lv_comment_list);
        lv_comment_list.setOnItemClickListener(onItemClickListener);
        lv_comment_list.setOnScrollListener(scrollListener);

        Intent intent = getIntent();
        album_id = intent.getLongExtra("su.normedex.sovietkate.album_id", 0);
        // Both ids default to 0 when the extra is missing; an owner of 0 falls back to the current
        // account, so the user's own albums are shown.
        owner_id = intent.getLongExtra("su.normedex.sovietkate.owner_id", 0);
        if(owner_id==0)
            owner_id = account_id;
        // -1000 is a marker value: it changes the header here and is turned into a null album id
        // for every request.
        if(album_id == -1000)
            setHeaderTitle(R.string.comments_wall);
        else
            setHeaderTitle(R.string.album);
        refreshInThread();
        // From here on, scrolling near the end may start a page load.
        state = 0;
    }
    public void onDestroy(){
        // The adapter is detached first because Destroy clears its activity reference, and getView
        // needs that reference to inflate rows.
        if(lv_comment_list!=null)
            lv_comment_list.setAdapter(null);
        if(albumCommentsAdapter!=null) {
            albumCommentsAdapter.Destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onRefreshButton(){
        // Marks a load as running so scroll events cannot start loadMore while the first page is
        // being refetched.
        state = 1;
        refreshInThread();
        scrollToTop=true;
    }
    private void displayData(){
        try {
            // The adapter is created on the first data delivery and shares mPhotos with this
            // activity.
            if (albumCommentsAdapter == null) {
                albumCommentsAdapter = new AlbumCommentsAdapter(this, mPhotos);
                lv_comment_list.setAdapter(albumCommentsAdapter);
            }
            // The adapter copies the items into its own list, so changes to mItems show only after
            // the next displayData call.
            albumCommentsAdapter.displayData(mItems);
            if (scrollToTop) {
                lv_comment_list.setSelection(0);
                scrollToTop = false;
            }
        }catch(Exception ex){
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }
    private void displayDataInUI(){
        // Results that arrive after the activity starts finishing are dropped.
        if(isFinishing())
            return; //UI обновлять не надо
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData();
            }
        });
    }

    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                // Maps the -1000 marker to a null album id.
                Long aid2 = album_id==-1000? null:album_id;
                // Offset 0 with a full page size; the result arrives in callback.
                KApplication.session.getAlbumComments(aid2, owner_id, 0, PAGE_SIZE, callback, AlbumCommentsActivity.this);
            }
        }.start();
    }

    private void refreshInThreadStep2(final ArrayList<Comment> list){
        // The new first page replaces all loaded comments, so earlier pages are discarded; mPhotos
        // keeps its entries.
        mItems = list;
        ArrayList<Long> uids = new ArrayList<Long>();
        ArrayList<Long> gids = new ArrayList<Long>();
        ArrayList<Long> photo_ids = new ArrayList<Long>();
        String pids="";
        // Collects each distinct photo as "owner_pid". For example, owner 5 with comment pids 10,
        // 10 and 12 gives "5_10,5_12". Positive from_id values are users and negative ones are
        // groups, so from_id -42 adds group 42.
        for (Comment item : mItems) {
            if(photo_ids.contains(item.pid)==false){
                photo_ids.add(item.pid);
                if(pids.length()>0)
                    pids+=",";
                pids+=String.valueOf(owner_id)+"_"+String.valueOf(item.pid);
            }
            if (item.from_id > 0) {
                if (!uids.contains(item.from_id)) uids.add(item.from_id);
            } else {
                if (!gids.contains(-item.from_id)) gids.add(-item.from_id);
            }
        }
        KApplication.getMissingUsers(uids);
        KApplication.getMissingGroups(gids);
        // Called only with a non-empty list, so pids always names at least one photo here.
        KApplication.session.getPhotosById(pids, null, null, callback2, this);
    }

    private void addPhotos(ArrayList<Photo> list){
        // A null or empty reply leaves the map unchanged.
        if(list==null || list.size()==0)
            return;
        for (Photo photo : list) {
            // The first photo stored for a pid is kept, and later copies are ignored.
            if(mPhotos.containsKey(photo.pid)==false)
                mPhotos.put(photo.pid, photo);
        }
    }

    private Callback callback = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            // Error state 2 stops scroll paging; only the refresh button sets state back to 1, and
            // its callback then sets 0 or 3.
            state = 2;
            showProgressBar(false);
        }
        public void ready(Object result) {
            ArrayList<Comment> list = (ArrayList<Comment>)result;
            // An empty first page ends paging without redrawing, so any comments already on screen
            // stay visible.
            if(list==null || list.size()==0) {
                showProgressBar(false);
                state = 3;
                return;
            }
            refreshInThreadStep2(list);
            // A full page means more may exist. For example, 100 comments gives state 0 and 37
            // gives state 3.
            state = list.size() >= PAGE_SIZE ? 0 : 3;
        }
    };
    private Callback callback2 = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            // If the photo lookup fails, the comments are still drawn, just without thumbnails.
            super.error(ex);
            showProgressBar(false);
            displayDataInUI();
        }
        public void ready(Object result) {
            showProgressBar(false);
            addPhotos((ArrayList<Photo>)result);
            displayDataInUI();
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView list, int firstVisible, int visibleCount, int totalCount) {
            if (totalCount == 0)
                return;
            // Triggers within two rows of the end. For example, firstVisible 90, visibleCount 8
            // and totalCount 100 gives 98 >= 98, which is true.
            boolean loadMore = firstVisible + visibleCount >= totalCount - 2;
            // Setting state to 1 before loading stops the many scroll events that follow from
            // starting duplicate requests.
            if (loadMore && state == 0) {
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Forwards every scroll state change to the ScrollPauser.
            pauser.scrollStateChanged(scrollState);
        }
    };


    private void loadMore() {
        new Thread() {
            @Override
            public void run() {
                // Without a session, the thread returns and no request is sent.
                if (KApplication.session == null)
                    return;

                Long aid2 = album_id==-1000? null:album_id;
                // The offset is the number of comments already held. For example, after two full
                // pages the next request starts at 200.
                int pos=mItems.size();
                KApplication.session.getAlbumComments(aid2, owner_id, pos, PAGE_SIZE, load_more_callback, AlbumCommentsActivity.this);
            }
        }.start();
    }

    /**
     * Uses the same state rules as callback, but appends the page to the list instead of replacing
     * it.
     */
    private Callback load_more_callback = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }
        public void ready(Object result) {
            ArrayList<Comment> list = (ArrayList<Comment>) result;
            if(list==null || list.size()==0) {
                showProgressBar(false);
                state = 3;
                return;
            }
            loadMoreStep2(list);
            state = list.size()>=PAGE_SIZE ? 0 : 3;
        }
    };
    private void loadMoreStep2(final ArrayList<Comment> list){
        // Appends the page. The author and photo lookups below cover only the new comments.
        mItems.addAll(list);
        ArrayList<Long> uids = new ArrayList<Long>();
        ArrayList<Long> gids = new ArrayList<Long>();
        ArrayList<Long> photo_ids = new ArrayList<Long>();
        String pids="";
        for (Comment item : list) {
            // Photos already in mPhotos are skipped, so a page whose photos are all known sends no
            // photo request.
            if(photo_ids.contains(item.pid)==false && mPhotos.containsKey(item.pid)==false){
                photo_ids.add(item.pid);
                if(pids.length()>0)
                    pids+=",";
                pids+=String.valueOf(owner_id)+"_"+String.valueOf(item.pid);
            }
            if (item.from_id > 0) {
                if (!uids.contains(item.from_id)) uids.add(item.from_id);
            } else {
                if (!gids.contains(-item.from_id)) gids.add(-item.from_id);
            }
        }
        KApplication.getMissingUsers(uids);
        KApplication.getMissingGroups(gids);
        // When no photo is missing, the progress bar is hidden and the list is redrawn straight
        // away.
        if(pids.length()>0){
            KApplication.session.getPhotosById(pids, null, null, load_more_callback2, this);
        }else {
            showProgressBar(false);
            displayDataInUI();
        }
    }

    private Callback load_more_callback2 = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
            displayDataInUI();
        }
        public void ready(Object result) {
            showProgressBar(false);
            addPhotos((ArrayList<Photo>)result);
            displayDataInUI();
        }
    };

    private void displayContextMenu(CommentTag commentTag){
        if(commentTag==null)
            return;
        try {
            boolean can_modify=false;
            // In the user's own album, every comment may be removed.
            if(account_id==owner_id){
                //у нас свой альбом, можем удалять все комментарии
                can_modify=true;
            }
            // A negative owner is a group; the local database is asked, using the positive group
            // id, whether the account is an admin or editor there.
            if(owner_id<0){
                //группа, проверяем, админ или редактор ли мы?
                boolean is_admin_or_editor = KApplication.db.isAdminOrEditorInGroup(account_id, -owner_id);
                if(is_admin_or_editor)
                    can_modify=true;
            }

            // Only when the text holds at least one link is the copy-link item added.
            ArrayList<String> str_links=Helper.extractUrl(commentTag.message, true);

            // Each item carries a fixed action code. Items are included or left out per comment,
            // so their positions vary.
            final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
            if(commentTag.like==false)
                menus.add(new MenuItemDetails(R.string.i_like_it, 5));
            else
                menus.add(new MenuItemDetails(R.string.i_dont_like_it, 6));
            menus.add(new MenuItemDetails(R.string.show_who_likes_item, 7));
            if(str_links.size()>0)
                menus.add(new MenuItemDetails(R.string.copy_link, 2));
            menus.add(new MenuItemDetails(R.string.copy_text, 3));
            if(can_modify)
                menus.add(new MenuItemDetails(R.string.remove, 1));
            menus.add(new MenuItemDetails(R.string.report, 13));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog menu = builder.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The list position is turned into its item's code, so each action still
                    // matches even when items are missing.
                    switch (menus.get(which).code) {
                        case 5:
                            setLike(commentTag.comment_id, commentTag.comment, true);
                            break;
                        case 6:
                            setLike(commentTag.comment_id, commentTag.comment, false);
                            break;
                        case 1:
                            confirmRemoveComment(commentTag.comment);
                            break;
                        case 2:
                            Helper.displayLinksMenu(str_links, AlbumCommentsActivity.this);
                            break;
                        case 3:
                            Helper.copyText(commentTag.message, AlbumCommentsActivity.this);
                            break;
                        case 7:
                            showLikes(commentTag.comment_id);
                            break;
                        case 13:
                            new ReportHelper(AlbumCommentsActivity.this).showReportPhotoCommentDialog(commentTag.comment_id, owner_id);
                            break;
                    }
                }
            }).create();
            menu.setCanceledOnTouchOutside(true);
            menu.show();
        }catch(Throwable ex){
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    private void setLike(Long comment_id, final Comment comment, final boolean like){
        Callback callback_like = new Callback(this) {
            public void ready(Object result) {
                // The local like state and count change only after the server call succeeds, and
                // the list is redrawn without refetching.
                comment.user_like = like;
                if(like)
                    comment.like_count++;
                else
                    comment.like_count--;
                displayDataInUI();
            }
        };
        new Thread() {
            @Override
            public void run() {
                // addLike and deleteLike take the owner, item id and type in different argument
                // orders.
                if(like)
                    KApplication.session.addLike(owner_id, comment_id, "photo_comment", null, callback_like, AlbumCommentsActivity.this);
                else
                    KApplication.session.deleteLike(owner_id, "photo_comment", comment_id, callback_like, AlbumCommentsActivity.this);
            }
        }.start();
    }

    private void confirmRemoveComment(final Comment comment){
        DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int btn) {
                removeComment(comment);
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.delete_comment_q)
                .setPositiveButton(R.string.delete, onOK)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    protected void removeComment(Comment comment){
        showProgressBar(true);
        final Comment comment2 = comment;
        Callback callback_delete = new Callback(this) {
            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
            public void ready(Object result) {
                showProgressBar(false);
                // The result is read as a Boolean, and the comment is removed from the list only
                // when it is true.
                boolean deleted = (Boolean) result;
                if (deleted)
                    deleteCommentFromList(comment2);
            }
        };
        new Thread() {
            @Override
            public void run() {
                // The server call needs both the photo id and the comment id.
                KApplication.session.deletePhotoComment(comment2.pid, owner_id, comment2.cid, callback_delete, AlbumCommentsActivity.this);
            }
        }.start();
    }
    private void deleteCommentFromList(Comment comment){
        // The Comment comes from the row's tag, which holds the same object the adapter got from
        // mItems, so remove finds it there.
        if(mItems!=null)
            mItems.remove(comment);
        displayDataInUI();
    }

    private void showLikes(long comment_id) {
        Intent intent = new Intent();
        intent.setClass(this, LikesActivity.class);

        // LikesActivity receives the comment id, the owner and the item type "photo_comment".
        intent.putExtra("su.normedex.sovietkate.item_id", comment_id);
        intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
        intent.putExtra("su.normedex.sovietkate.item_type", "photo_comment");
        startActivity(intent);
    }
}
