/*
 * Shows a list of liker ids as rows with a name and an avatar, where positive ids are users and
 * negative ids are groups. getView looks each id up in the local database, fills the row, and tags
 * the row view with the id text and the name so click handlers can read them back. An id not found
 * in the database gives a blank row with the stub avatar.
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

import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;

public class LikesAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Filled element by element in the constructor, so later changes to the caller's list don't
	 * reach the adapter; a null list leaves it empty.
	 */
	private ArrayList<Long> items = new ArrayList<Long>();	
	
	public LikesAdapter(ArrayList<Long> items, Activity activity){
		if (items!=null){
			for (Long item : items)
				this.items.add(item);
		}
		this.activity=activity;
	}
	
	public int getCount() {
	    return items.size();
	}

	public Object getItem(int position) {
	    // A position equal to the size returns null instead of throwing, e.g. with 3 items
	    // getItem(3) is null; larger positions still throw.
	    if (position==items.size())
	    	return null;
		Object res = items.get(position);
		return res;
	}

	public long getItemId(int position) {
	    if (position==items.size())
	    	return -1;
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView==null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.like, parent, false);
			// Round avatars get a fixed 50dp square with set margins. This runs only when a row is
			// first inflated, and recycled rows keep it.
			if (ImageLoader.roundAvatarsEnabled()){
				ImageView iv = (ImageView) convertView.findViewById(R.id.ivAva);
				LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)iv.getLayoutParams();
				params2.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
			    params2.height = Helper.getDIP(50);
			    params2.width = Helper.getDIP(50);
			    iv.requestLayout();
			}
		}
		TextView tvName=(TextView) convertView.findViewById(R.id.name);
		ImageView ivAva=(ImageView) convertView.findViewById(R.id.ivAva);
		String name=null;
		String uriPhoto=null;
		String text = null;
		Long uid = items.get(position);
		// A null or zero id matches neither branch and falls through to the blank row.
		if(uid!=null && uid>0){
			User u = KApplication.db.fetchUser(uid);
			if (u!=null){
				name=u.first_name+" "+u.last_name;
				uriPhoto=u.photo_medium_rec;
				text = String.valueOf(u.uid);
			}
		}
		else if(uid!=null && uid<0){
			// negative ids are groups
			Group u = KApplication.db.fetchGroup(uid*-1);
			if (u!=null){
				name=u.name;
				uriPhoto = u.photo_medium;
				// The tag holds the group's gid negated, so it uses the same sign as the ids in
				// items.
				text = String.valueOf(u.gid*-1);
			}
		}
		if (Helper.isNotEmpty(name)){
			tvName.setText(name);
			KApplication.getImageLoader().DisplayImage(uriPhoto, ivAva, true, 90, Helper.getAvaStubId(), true);
			convertView.setTag(text);
			convertView.setTag(R.id.tag_name, name);
		}
		else{
			tvName.setText("");
			convertView.setTag(R.id.tag_name,null);
			ivAva.setImageResource(Helper.getAvaStubId());
			convertView.setTag(null);
		}
		return convertView;
	}

}
