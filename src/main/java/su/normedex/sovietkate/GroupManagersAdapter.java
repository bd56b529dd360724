/*
 * Turns a list of group managers into rows showing avatar, name, online indicator and role.
 * displayData copies the given users and always appends one pseudo-entry with role "add", so the
 * list ends with an "add manager" row. getView renders that entry with a stock contact picture and
 * no role label. Each row view is tagged with its User, which the hosting activity reads on click.
 * Tapping an avatar that has a photo opens that user's profile.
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

import su.normedex.sovietkate.api.User;

public class GroupManagersAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows, load strings and open profiles.
	 */
	private Activity 	  	activity;
	private ArrayList<User> users = new ArrayList<User>();
	private View.OnClickListener profileClickListener = new View.OnClickListener(){

		// Avatars are tagged with their user in getView; only avatars that have a photo get this
		// listener.
		public void onClick(View view) {
			User user = (User)view.getTag();
			if(user != null){
				KApplication.db.createOrUpdateUser(user, false);
				Helper.ShowProfile(String.valueOf(user.uid), activity);
			}
		}
	};

	public GroupManagersAdapter(Activity act){
		activity = act;
	}
	
		/**
		 * All rows, the "add" row included, share the one group_manager_item layout.
		 */
		public int getViewTypeCount() {
	        return 1;
	    }
	    public int getItemViewType(int position) {
	        return 0;
	    }
	    
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
	        try {
	    		// The avatar is resized for round avatars only when a new row is inflated;
	    		// recycled views keep the size set at that point.
	    		if (view == null) {
		               LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		               view = inflater.inflate(R.layout.group_manager_item, parent, false);
		               if (ImageLoader.roundAvatarsEnabled()) {
		                   ImageView ivAvatar = (ImageView)view.findViewById(R.id.iv_avatar);
		                   LinearLayout.LayoutParams vp = (LinearLayout.LayoutParams)ivAvatar.getLayoutParams();
		                   vp.setMargins(Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
		                   vp.height = Helper.getDIP(50);
		                   vp.width  = Helper.getDIP(50);
		                   ivAvatar.requestLayout(); 
		               }
	    		}
	    		
				User user = users.get(position);
				final TextView tv_full_name  = (TextView)view.findViewById(R.id.tv_full_name);
				tv_full_name.setText(user.first_name + " " + user.last_name);
            	view.setTag(user);
            	ImageView iv_avatar = (ImageView)view.findViewById(R.id.iv_avatar);
			    // Listener and image are set or cleared on both branches because row views are
			    // recycled and may still hold a previous user's state.
			    if(user.photo_medium_rec != null){
			    	iv_avatar.setOnClickListener(profileClickListener);
			    	iv_avatar.setTag(user);
					KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, iv_avatar, true, 90, Helper.getAvaStubId(), true);
			    }
				else {
					iv_avatar.setOnClickListener(null);
                    if(user.role != null && user.role.equals("add")) {
	        			iv_avatar.setImageResource(R.drawable.ic_contact_picture);
                    } else {	
                        // Resource 0 clears the image, so a recycled row does not keep another
                        // user's avatar.
                        iv_avatar.setImageResource(0);
                    }
				}
                View iv_online_status = view.findViewById(R.id.iv_online_status);
                int visibility = user.online ? View.VISIBLE : View.GONE;
                iv_online_status.setVisibility(visibility);
                
                TextView tv_role  = (TextView)view.findViewById(R.id.tv_role);
                // The role label is hidden for the "add" row and for users without a role.
                if(user.role == null || user.role.equals("add")) {
                	tv_role.setVisibility(View.GONE);
                } else {
                	tv_role.setVisibility(View.VISIBLE);
                	tv_role.setText(getStringRole(user.role));
                }					
	        } catch (Exception e) {
	            e.printStackTrace();
	            Helper.reportError(e);
	        }
			return view;
		}

		/**
		 * Maps the four known role strings to localized labels; any other value, or null, yields
		 * null.
		 */
		private String getStringRole(String role) {
			String r = null;
			if("creator".equals(role)) {
            	r = activity.getString(R.string.role_creator);
			} else if("administrator".equals(role)) {
            	r = activity.getString(R.string.role_administrator);
            } else if("editor".equals(role)) {
            	r = activity.getString(R.string.role_editor);
            } else if("moderator".equals(role)) {
            	r = activity.getString(R.string.role_moderator);
            }
			return r;
		}

		public void displayData(ArrayList<User> data) {
	        if(data == null) {
	             users.clear();
	        } else {
	            // The list is copied, so appending the pseudo-entry does not change the caller's
	            // list; null input empties the current list instead.
	            users = new ArrayList<User>(data);
	        }
	        // Trailing pseudo-entry that opens the "add manager" action
	        User user = new User();
	        user.first_name = activity.getString(R.string.add_group_manager);
	        user.last_name = "";
	        user.role = "add";
	        user.online = false;
	        users.add(user);
	        notifyDataSetChanged();
	    }
		
		public int getCount() {
			return users.size();
		}

		/**
		 * An index equal to the size returns null instead of throwing; any other index outside the
		 * list still goes to ArrayList.get.
		 */
		public Object getItem(int index) {
			// Position past the end of the list
			if(index == users.size()) {
				return null;
			}
			return users.get(index);
		}

		/**
		 * The row id is the position itself, or -1 for the index equal to the size.
		 */
		public long getItemId(int index) {
			// Position past the end of the list
			if(index == users.size()) {
				return -1;
			}
			return index;
		}		

}
