/*
 * Renders each banned entry as a row with a name and avatar, looking the user or group up in the
 * local KApplication.db by its id. The row view's tag holds the name, which BannedActivity reads
 * for its dialog title. Avatar clicks go to NewsCursorAdapter.profileClick with an id tag where
 * users are positive and groups negative.
 */
package su.normedex.sovietkate;

import android.app.Activity;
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

public class BannedAdapter extends BaseAdapter {

	// type: 0 - user, 1 - group
	static class BannItem {
		public int type;
		public long id;
	}

	private Activity activity;
	private ArrayList<BannItem> items = new ArrayList<BannItem>();

	public BannedAdapter(Activity a, ArrayList<BannItem> items) {
		activity = a;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int pos) {
		// Rows have no stable ids, so the position is used.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String name = null;
		String photoUrl = null;
		View vi = convertView;
		if (vi == null) {
			try {
				vi = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.banned_item, parent, false);
				// Applied only when a row is first inflated, so recycled rows keep the
				// round-avatar layout.
				if (ImageLoader.roundAvatarsEnabled()) {
					ImageView iv_profile_photo = (ImageView) vi.findViewById(R.id.iv_profile_photo);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv_profile_photo.getLayoutParams();
					lp.setMargins(Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
					lp.height = Helper.getDIP(50);
					lp.width = Helper.getDIP(50);
					iv_profile_photo.requestLayout();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
				// If inflation itself fails the method returns whatever vi holds at that point.
				return vi;
			}
		}

		try {
			TextView tv_name = (TextView) vi.findViewById(R.id.tv_name);
			ImageView iv_profile_photo = (ImageView) vi.findViewById(R.id.iv_profile_photo);
			BannItem item = items.get(position);
			User user = null;
			Group group = null;
			long id = 0;
			if (item.type == 0)
				user = KApplication.db.fetchUser(item.id);
			else
				group = KApplication.db.fetchGroup(item.id);

			// If the lookup finds nothing, name and photoUrl stay null and id stays 0.
			if (user != null) {
				name = user.first_name + " " + user.last_name;
				photoUrl = user.photo_medium_rec;
				id = user.uid;
			} else if (group != null) {
				name = group.name;
				photoUrl = group.photo_medium;
				// Group ids are negated so the click handler can tell them from users, e.g. group
				// 42 gives -42.
				id = -1L * group.gid;
			}
			
			vi.setTag(name);
			tv_name.setText(name);
			KApplication.getImageLoader().DisplayImage(photoUrl, iv_profile_photo, true, 90, Helper.getAvaStubId(), true);
			
			iv_profile_photo.setTag(R.id.img_posts_news_user_photo, id);
			iv_profile_photo.setOnClickListener(photo_click_listener);
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return vi;
	}
	
	private View.OnClickListener photo_click_listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			NewsCursorAdapter.profileClick(v,activity);
		}
	};

}
