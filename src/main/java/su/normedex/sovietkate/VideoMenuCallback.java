/*
 * Receives like changes and pending deletions from VideoMenu.
 */
package su.normedex.sovietkate;

interface VideoMenuCallback
{
    void userLikesChanged(long video_id, long owner_id, boolean likes);
    void beforeDelete(long video_id);
}
