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

import su.normedex.sovietkate.api.User;

/**
 * Rows of users as they came from the server: avatar, name and the online mark. Each row view is
 * tagged with its User, which the click handlers of the lists read.
 */
public class UsersListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<User> users = new ArrayList<User>();

	public UsersListAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the given list in place of the earlier one. A null list shows nothing.
	 */
	public void displayData(ArrayList<User> list) {
		users = list != null ? list : new ArrayList<User>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.two_line_list_item, parent, false);
			if (ImageLoader.roundAvatarsEnabled()) {
				ImageView avatar = (ImageView) vi.findViewById(R.id.thumbnail);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) avatar.getLayoutParams();
				lp.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
				lp.height = Helper.getDIP(50);
				lp.width = Helper.getDIP(50);
				avatar.requestLayout();
			}
		}
		User user = users.get(position);
		((TextView) vi.findViewById(R.id.name)).setText(user.first_name + " " + user.last_name);
		ImageView avatar = (ImageView) vi.findViewById(R.id.thumbnail);
		KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, avatar, true, 90, Helper.getAvaStubId(), true);
		boolean online = user.online != null && user.online;
		vi.findViewById(R.id.onlineDot).setVisibility(online ? View.VISIBLE : View.GONE);
		vi.setTag(user);
		return vi;
	}
}
