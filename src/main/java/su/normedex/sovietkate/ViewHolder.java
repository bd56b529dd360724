/*
 * Holds the child views of one news or wall post row so that binding code can fill them without
 * looking each view up again; WallMessageListAdapter reads it from the row's tag.
 */
package su.normedex.sovietkate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
	
	// Общие поля
    TextView tv_posts_news_user_name;	
    TextView tv_posts_news_ago;
    ImageView img_posts_news_user_photo;
    ImageView img_photos_news_graffiti;
    TextView tv_posts_news_text;    
    View likes_view;
    TextView tv_posts_news_like_count;
    ImageView likes_heart;
    View comments_view;
    TextView tv_posts_news_comments_count;
    View reposts_view;
    TextView tv_reposts_count;
    TextView copy_text; 
    TextView original_name;
    LinearLayout links_container;
    View original_name_layout;
    ViewGroup photo_container;
    View views_container;
    TextView views_text;
    ImageView repost_icon;
    /**
     * WallMessageListAdapter checks this field for null before each use.
     */
    TextView tv_post_type;
}
