/*
 * Binds each GroupBanItem to a two-title row: the banned user or community name and photo, and,
 * when ban details exist, the admin who set the ban and the reason or comment. A row view is
 * reused when convertView is given. The display name is stored as the row tag for
 * GroupBannedActivity's menu title, and the photo carries the item id so photo_click_listener can
 * open the profile. Any exception while binding is reported, and the view is returned as far as it
 * was bound.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.GroupBanItem;
import su.normedex.sovietkate.api.User;

public class GroupBannedAdapter extends BaseAdapter
{
	private Activity activity;
	/**
	 * The same list object the activity holds, so removals made there show here after
	 * notifyDataSetChanged.
	 */
	private ArrayList<GroupBanItem> items;
	
    public GroupBannedAdapter(Activity a, ArrayList<GroupBanItem> items)
    {
    	this.activity = a;
    	this.items = items;
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    public long getItemId(int position)
    {
        // The position doubles as the id, so ids shift when an earlier item is removed.
        return position;
    }

    private View.OnClickListener photo_click_listener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v)
		{
			NewsCursorAdapter.profileClick(v, activity);
		}
	};
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = null;
        
        try
        {
        	long id = 0;
        	String name = "";
        	String photo = "";
        	
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.list_item_two_titles, parent, false);
            } else
            {
                vi = convertView;
            }
            
            TextView tv_title = (TextView)vi.findViewById(R.id.tvTitle); 
        	TextView author = (TextView)vi.findViewById(R.id.tvAuthor);
        	TextView text = (TextView)vi.findViewById(R.id.tvText);
        	ImageView ivAphoto = (ImageView)vi.findViewById(R.id.ivAphoto);
            
            GroupBanItem item = items.get(position);

            if (item.user != null)
            	name = item.user.first_name + " " + item.user.last_name;  
            
            // When both user and group are set, the group name wins because it is assigned last.
            if (item.group != null)
            	name = item.group.name;
            
            id = item.getId();
        	
            // Without a user, the photo is read from the group.
            if (item.user != null)
            	photo = item.user.photo_medium_rec;
            else
            	photo = item.group.photo_medium;
        	
        	vi.setTag(name);
        	
            
            tv_title.setText(name);
            
            if (item.banInfo != null)
            {
            	// The admin is looked up only in the local database; if no record is found there,
            	// the author line is hidden.
            	User user = KApplication.db.fetchUser(item.banInfo.admin_id);
            	
            	if (user != null)
                {
                	author.setVisibility(View.VISIBLE);
                	author.setText(user.first_name + " " + user.last_name);
                } else
                   	author.setVisibility(View.GONE);
                
                // Made visible first and hidden below when there is nothing to show, so a reused
                // row never keeps an old visibility.
                text.setVisibility(View.VISIBLE);

                if (Helper.empty(item.banInfo.comment) && item.banInfo.reason == 0)
                    text.setVisibility(View.GONE);
                else
                {
                    // A known reason code replaces the comment: reason 2 with comment "spam" shows
                    // title_group_block_2, while an unmapped positive code such as 7 falls back to
                    // the comment.
                    if (item.banInfo.reason > 0)
                    {
                        String reason = item.banInfo.comment;

                        switch (item.banInfo.reason)
                        {
                            case 1: reason = activity.getString(R.string.title_group_block_1); break;
                            case 2: reason = activity.getString(R.string.title_group_block_2); break;
                            case 3: reason = activity.getString(R.string.title_group_block_3); break;
                            case 4: reason = activity.getString(R.string.title_group_block_4); break;
                        }

                        text.setText(reason);
                    }
                    else
                        text.setText(item.banInfo.comment);
                }
            } else
            {
            	// Hidden explicitly because a reused row may still show another item's ban
            	// details.
            	author.setVisibility(View.GONE);
            	text.setVisibility(View.GONE);
            }
            
            KApplication.getImageLoader().DisplayImage(photo, ivAphoto, true, 90, Helper.getAvaStubId(), true);
                	        	        	                      
            // profileClick reads this id from the img_posts_news_user_photo tag.
            ivAphoto.setTag(R.id.img_posts_news_user_photo, id);
            ivAphoto.setOnClickListener(photo_click_listener);
            
            
        } catch (Exception e)
        {
        	// vi is still null here if inflation itself failed, and that null is returned.
        	e.printStackTrace();
            Helper.reportError(e);
        }
        
        return vi;
    }
}
