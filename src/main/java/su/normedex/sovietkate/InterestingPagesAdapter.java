/*
 * Shows groups and users in one list by merging their ids into a single sequence, with groups
 * first as negated ids. For each row, getView inflates or reuses a view and uses the id's sign to
 * look it up in the local database as a user or a group. It then fills in the name and avatar
 * through the image loader, or falls back to a blank title and a stub avatar.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.InterestingPages;
import su.normedex.sovietkate.api.User;

public class InterestingPagesAdapter extends BaseAdapter
{
	private ArrayList<Long> items;
	/**
	 * Held weakly so the adapter does not keep a closed activity alive, and it is dereferenced
	 * only when a new row is inflated.
	 */
	private WeakReference<Activity> activity;
	
	public InterestingPagesAdapter(InterestingPages ips, Activity a){
		super();
		items = new ArrayList<Long>();
		// groups are kept with negative ids, users with positive ones
		for(Long gid : ips.groups) items.add(0-gid);
		items.addAll(ips.users);
		activity = new WeakReference<Activity>(a);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int index) {
		return items.get(index);
	}
	@Override
	public long getItemId(int index) {
		// The position doubles as the item id.
		return index;
	}
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.interesting_pages_list_item, parent, false);
            // Round-avatar margins and the 50dp size are set only on first inflation, and recycled
            // rows keep them.
            if(ImageLoader.roundAvatarsEnabled()){
            	ImageView ava = (ImageView) v.findViewById(R.id.score_ava);
            	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ava.getLayoutParams();
	   			lp.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
	   			lp.height = Helper.getDIP(50);
	   			lp.width = Helper.getDIP(50);
	   			ava.requestLayout();
            }            
        }
        Long uid = (Long) items.get(index);
        // The tag is the signed id as text, for example "-42" for group 42.
        v.setTag(String.valueOf(uid));
    
        TextView title = (TextView) v.findViewById(R.id.score_title);
        ImageView ava = (ImageView) v.findViewById(R.id.score_ava);
    	User user;
    	Group group;
    	boolean error = true;
    	if(uid>0 && (user = KApplication.db.fetchUser(uid))!=null){
    		title.setText(user.first_name + " " + user.last_name);
    		KApplication.getImageLoader().DisplayImage(
					user.photo_medium_rec, ava, true,
					90, Helper.getAvaStubId(), true);
    		error=false;
    	}
    	// A group stored as -42 is fetched with -uid, which is 42.
    	if(uid<0 && (group = KApplication.db.fetchGroup(-uid))!=null){
    		title.setText(group.name);
    		KApplication.getImageLoader().DisplayImage(
					group.photo_medium, ava, true,
					90, Helper.getAvaStubId(), true);
    		error=false;
    	}
    	// Reached for id 0 or when no record is found, so a recycled row never keeps the previous
    	// entry's name or picture.
    	if(error){
    		title.setText("");
    		ava.setImageResource(Helper.getAvaStubId());
    	}
        
		return v;
	}
}
