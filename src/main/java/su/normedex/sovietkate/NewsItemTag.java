/*
 * Holds one news row's data. NewsCommentsFragment reads it back from the row view's tag to build
 * the tap menu and to run its actions. Ids stored as strings are parsed with Long.parseLong
 * wherever they are used.
 */
package su.normedex.sovietkate;

import java.util.List;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;

public class NewsItemTag {
    public long _id;
    public String post_id;
    public Long post_owner_id;
    public String wall_owner_id;
    public String text;
    public boolean is_graffiti=false;
    public String album_id;
    public long date;
    public ViewHolder view_holder;
    public String type;
    public Long photo_id;
    /**
     * Names separated by ", ". They line up by position with the comma-separated ids in
     * friend_ids.
     */
    public String friends;
    public Long publish_date;
    public String photo_owner_id;
    public boolean is_suggested=false;
    public boolean is_pinned=false;
    //reposts
    public Long copy_owner_id;
    public String copy_text;
    public User copy_owner_user;
    Integer ads_id1;
    Integer ads_id2;
    public Group copy_owner_group;
    public boolean comment_can_post=true;
    public boolean i_like;
    public long signer_id;
    /**
     * For topic rows, this holds the group id that the fragment negates to form the owner.
     */
    public String user_id;
    public String friend_ids;
    List<String[]> statistics;
    String ad_data;
    String ad_data_impression;
    String track_code;
}
