/*
 * Keeps a thread's comments as a list of fixed-size pages, where each page is empty, loading or
 * full, and notifies listeners whenever a page changes. reset or addPage fill pages from server
 * responses, and loadPage fetches one missing page on a background thread through the subclass's
 * downloadComments. A shared set of comment ids drops comments already seen in earlier batches.
 * getComments flattens the pages into display rows, sorted by likes, by date, or in page order
 * with placeholder rows for pages not yet loaded.
 */
package su.normedex.sovietkate.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.CommentListAdapter;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.CommentList;
import su.normedex.sovietkate.session.Callback;

public abstract class PageCommentList extends NotifyObject {
    
    /**
     * One display row: either a real comment or a placeholder row (loading page, empty page, "show
     * all replies") that carries a page index or parent id.
     */
    public static class CommentData {
        
        public enum ItemType {COMMENT, LOADING_PAGE, EMPTY_PAGE, SHOW_ALL_REPLIES}
    
        public Comment comment;
    
        /**
         * Set only on SHOW_ALL_REPLIES rows, to the cid of the comment whose replies are
         * incomplete.
         */
        public long parent_comment_id = 0;
        public ItemType type;
        /**
         * Index into pages for EMPTY_PAGE and LOADING_PAGE rows, which lets a row be mapped back
         * to the page it stands for.
         */
        public int page_number;
        /**
         * Indent depth. It is 0 for top-level rows, and makeTree and makeTreeNew raise it for
         * replies.
         */
        public int offset = 0;
    
        public CommentData(Comment comment) {
            this.comment = comment;
            type = ItemType.COMMENT;
        }
    
        public CommentData(ItemType type, int page_number) {
            this.type = type;
            this.page_number = page_number;
        }
    }
    
    /**
     * Page slots in server order. A slot's index times page_size is its server offset.
     */
    ArrayList<Page> pages = new ArrayList<>();
    int page_size;
    public int count;
    public boolean is_sorted;
    public boolean is_sorted_by_date;
    public boolean is_grouped;
    public boolean is_new;
    
    /**
     * cids of every comment accepted so far, used by processDuplicates across batches.
     */
    HashSet<Long> comment_ids = new HashSet<>();
    
    public abstract void downloadComments(int offset, Callback callback);
    
    /**
     * Rebuilds the page slots from the first response. The number of slots is count/page_size
     * rounded up, so page_size must be non-zero. For example, with count 45 and page_size 20 there
     * are 2 slots plus 1, which is 3; two empty slots are made and the response goes at index 0,
     * or at the end when append is set. A count of 0 still leaves the single full page.
     */
    public void reset(CommentList response, int page_size, boolean append) {
        this.page_size = page_size;
        
        // Clearing the ids before processDuplicates means the new first page is checked only
        // against itself.
        pages.clear();
        comment_ids.clear();
        processDuplicates(response.comments);
        
        count = response.count;
        int pages_count  = response.count / page_size;
        if ((response.count % page_size) != 0) pages_count++;
        
        for (int i = 0; i < pages_count-1; i++) {
            pages.add(new Page());
        }
        
        if (!append) {
            pages.add(0, new Page(response.comments));
        } else {
            pages.add(pages.size(), new Page(response.comments));
        }
    }
    
    /**
     * Appends the cached comments as one more full page, without updating count or the seen-ids
     * set.
     */
    public void initFromCache(ArrayList<Comment> comments) {
        pages.add(new Page(comments));
    }
    
    /**
     * Appends a full page after removing comments seen before, and takes the new total from the
     * response.
     */
    public void addPage(CommentList response) {
        processDuplicates(response.comments);
        pages.add(new Page(response.comments));
        
        count = response.count;
    }
    
    /**
     * Appends the response's replies to the matching top-level comment and sets its reply total.
     * getComment looks only at top-level comments, so a cid that is a reply, or a comment not
     * loaded yet, is ignored.
     */
    public void addRepliesToComment(long comment_id, CommentList response) {
        Comment c = getComment(comment_id);
        if (c != null) {
            c.thread_count = response.count;
            for (Comment t : response.comments) {
                c.thread_comments.add(t);
            }
        }
    }
    
    /**
     * Searches top-level comments first, then each one's replies. Only a top-level removal lowers
     * count; a reply removal lowers its parent's thread_count.
     */
    public void deleteComment(Long cid) {
        loop:
        for (Page page : pages) {
            if (page.comments != null) {
                for (Comment c : page.comments) {
                    if (c.cid == cid) {
                        page.comments.remove(c);
                        count--;
                        // Leaving both loops right after remove means the for-each iterator is
                        // never advanced over the changed list.
                        break loop;
                    }

                    for (Comment r : c.thread_comments) {
                        if (r.cid == cid) {
                            c.thread_comments.remove(r);
                            c.thread_count--;
                            break loop;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Removes, in place, comments whose cid is already in comment_ids, then records the remaining
     * cids. The backward loop keeps indexes valid while removing. A repeat inside the same batch
     * is not removed, because ids are added only after the check.
     */
    private void processDuplicates(ArrayList<Comment> comments) {
        for (int i = comments.size()-1; i >= 0; i--) {
            if (comment_ids.contains(comments.get(i).cid)) {
                comments.remove(i);
            }
        }

        for (Comment c : comments) {
            comment_ids.add(c.cid);
        }
    }
    
    /**
     * Marks the slot LOADING and notifies, then downloads from offset page_number * page_size;
     * page 2 with page_size 20 asks for offset 40. A page_number outside pages throws before
     * anything changes.
     */
    public void loadPage(int page_number, BaseActivity activity) {
        Page page = pages.get(page_number);
        
        Callback callback = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                super.error(e);
                // On failure the slot goes back to EMPTY, so getComments can show an empty-page
                // row for it again.
                page.status = Page.PageStatus.EMPTY;
                fireOnChange();
    
                activity.showProgressBar(false);
            }
            
            @Override
            public void ready(Object response) {
                CommentList comments_obj = (CommentList) response;
                
                processDuplicates(comments_obj.comments);
    
                Helper.getMissingUsers(comments_obj.comments);
                // The deduplicated list becomes the page's content, and the server total replaces
                // count.
                page.comments = comments_obj.comments;
                page.status = Page.PageStatus.FULL;
                count = comments_obj.count;
                
                fireOnChange();
    
                activity.showProgressBar(false);
            }
        };
            
        page.status = Page.PageStatus.LOADING;
        fireOnChange();
            
        new Thread() {
            @Override
            public void run() {
                activity.showProgressBar(true);
                
                downloadComments(page_number * page_size, callback);
            }
        }.start();
    }
    
    public Comment getComment(Long cid) {
        for (Page page : pages) {
            if (page.comments != null) {
                for (Comment c : page.comments) {
                    if (c.cid == cid) {
                        return c;
                    }
                }
            }
        }
        return null;
    }
    
    // Переносит ответ сразу под родительский комментарий с увеличенным отступом
    private void makeTree(ArrayList<CommentData> comments) {
        // The reply is moved just below its parent and below any rows already indented under that
        // parent. Only parents earlier in the list are found; a reply with no earlier parent stays
        // where it is at offset 0. For example, [A(cid 1), B, C(reply to 1)]: the parent is found
        // at j=0, j moves to 1 where B's offset 0 is not greater than A's, and C is moved there,
        // giving [A, C, B] with C at offset 1.
        for (int i = 0; i < comments.size(); i++) {
            CommentData comment_data = comments.get(i);
            
            if (comment_data.comment.reply_to_cid == 0) continue;
    
            for (int j = 0; j < i; j++) {
                CommentData parent_comment_data = comments.get(j);
                
                if (parent_comment_data.comment.cid == comment_data.comment.reply_to_cid) {
                    
                    do {
                        j++;
                    } while (comments.get(j).offset > parent_comment_data.offset);
                    comments.remove(i);
                    comments.add(j, comment_data);
    
                    comment_data.offset = parent_comment_data.offset+1;
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the list so that each row is followed by its loaded thread_comments at offset 1. It
     * writes into the same list object, so the caller's reference sees the result.
     */
    private void makeTreeNew(ArrayList<CommentData> comments) {

        ArrayList<CommentData> all_comments = new ArrayList<>();

        for(int i = 0; i < comments.size(); i ++){
            CommentData parent_comment_data = comments.get(i);
            all_comments.add(parent_comment_data);

            if (parent_comment_data.comment.thread_comments != null && parent_comment_data.comment.thread_count > 0) {
                for (int j = 0; j < parent_comment_data.comment.thread_comments.size(); j++) {
                    CommentData comment_data = new CommentData(parent_comment_data.comment.thread_comments.get(j));
                    comment_data.offset = 1;
                    all_comments.add(comment_data);

                }

                // When the server total of replies is larger than the loaded ones, a
                // SHOW_ALL_REPLIES row is added. Its new Comment has cid 0 and reply_to_cid equal
                // to the parent's cid, the same id as in parent_comment_id.
                if (parent_comment_data.comment.thread_count > parent_comment_data.comment.thread_comments.size()) {

                    CommentData show_all_replies_comment = new CommentData(CommentData.ItemType.SHOW_ALL_REPLIES, 0);
                    show_all_replies_comment.comment = new Comment();
                    show_all_replies_comment.comment.cid = 0;
                    show_all_replies_comment.comment.reply_to_cid = parent_comment_data.comment.cid;
                    show_all_replies_comment.parent_comment_id = parent_comment_data.comment.cid;
                    all_comments.add(show_all_replies_comment);
                }

            }


        }

        comments.clear();
        comments.addAll(all_comments);
    }
    
    /**
     * Builds display rows from the loaded pages. is_sorted takes priority over is_sorted_by_date,
     * and any other state falls back to page order. Each comment passes through parseProfileLinks
     * before it is wrapped.
     */
    public ArrayList<CommentData> getComments() {
        if (is_sorted) {
            ArrayList<CommentData> result = new ArrayList<>();
    
            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
        
                switch (page.status) {
                    case EMPTY :
                        break;
                    case LOADING :
                        break;
                    case FULL :
                        for (Comment c : page.comments) {
                            CommentListAdapter.parseProfileLinks(c);
                            result.add(new CommentData(c));
                        }
                        break;
                }
            }
    
            // Most likes first. Collections.sort is stable, so comments with equal likes keep
            // their page order. Sorting runs before makeTreeNew, so replies stay under their
            // parent and are not ranked among top-level comments.
            Collections.sort(result, new Comparator<CommentData>() {
                @Override
                public int compare(CommentData comment_data1, CommentData comment_data2)  {
                    if (comment_data1.comment.like_count == comment_data2.comment.like_count) return 0;
                    return comment_data1.comment.like_count < comment_data2.comment.like_count ? 1 : -1;
                }
            });
    
            if (is_new)
                makeTreeNew(result);
    
            return result;
        } else if (is_sorted_by_date) {
            // Replies are flattened into the same list as top-level comments and all rows stay at
            // offset 0, so the result is one chronological list, oldest first.
            ArrayList<CommentData> result = new ArrayList<>();
    
            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
        
                switch (page.status) {
                    case EMPTY :
                        break;
                    case LOADING :
                        break;
                    case FULL :
                        for (Comment c : page.comments) {
                            CommentListAdapter.parseProfileLinks(c);
                            result.add(new CommentData(c));
                            if (c.thread_comments.size() > 0) {
                                for (Comment tc : c.thread_comments) {
                                    CommentListAdapter.parseProfileLinks(tc);
                                    result.add(new CommentData(tc));
                                }
                            }
                        }
                        break;
                }
            }
    
            Collections.sort(result, new Comparator<CommentData>() {
                @Override
                public int compare(CommentData comment_data1, CommentData comment_data2)  {
                    if (comment_data1.comment.date == comment_data2.comment.date) return 0;
                    return comment_data1.comment.date > comment_data2.comment.date ? 1 : -1;
                }
            });
    
            return result;
        } else {
            ArrayList<CommentData> result = new ArrayList<>();
    
            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
        
                switch (page.status) {
                    case EMPTY :
                        // An empty slot gets a row only when it is the first or last slot, or
                        // touches a full slot. For statuses [FULL, EMPTY, EMPTY, EMPTY], slot 1
                        // follows a full slot and slot 3 is last, so both get rows, while slot 2
                        // gets none. A run of unloaded pages therefore shows at most one row at
                        // each end.
                        if (i+1 >= pages.size() || (pages.get(i+1).status == Page.PageStatus.FULL || (!(i-1 >= 0) || pages.get(i-1).status == Page.PageStatus.FULL))) {
                            CommentData empty_page = new CommentData(CommentData.ItemType.EMPTY_PAGE, i);
                            result.add(empty_page);
                        }
                        break;
                    case LOADING :
                        // A loading slot always gets a row, whatever its neighbours are.
                        CommentData empty_page = new CommentData(CommentData.ItemType.LOADING_PAGE, i);
                        result.add(empty_page);
                        break;
                    case FULL :
                        ArrayList<CommentData> temp2 = new ArrayList<>();
    
                        for (Comment c : page.comments) {
                            CommentListAdapter.parseProfileLinks(c);
                            temp2.add(new CommentData(c));
                        }
    
                        // Grouping is applied to each page on its own, so a reply is never moved
                        // under a parent on another page.
                        if (is_new) {
                            makeTreeNew(temp2);
                        } else if (is_grouped) {
                            makeTree(temp2);
                        }
    
                        result.addAll(temp2);
                        break;

                }
            }
    
            return result;
        }
    }
}
