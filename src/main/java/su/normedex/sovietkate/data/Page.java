/*
 * Holds one page of comments and its load state. A new empty page has null comments and EMPTY
 * status, while a page built from a list is FULL.
 */
package su.normedex.sovietkate.data;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Comment;

class Page {
    enum PageStatus {EMPTY, LOADING, FULL}
    ArrayList<Comment> comments;
    PageStatus status = PageStatus.EMPTY;
    
    public Page() {}
    
    public Page(ArrayList<Comment> comments) {
        this.comments = comments;
        status = PageStatus.FULL;
    }
}
