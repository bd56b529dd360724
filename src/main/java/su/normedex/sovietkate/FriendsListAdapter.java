/*
 * Shows a list of users by id and looks up each user's name, avatar and online state in the local
 * database when the row is drawn. Each entry is an Object[3]: the user id, an info text, and the
 * id of a user through whom this person is known. When the add region is enabled, each row has an
 * add button and a keep/cancel button. A click starts a background thread that calls the session,
 * then records in add_flags or remove_flags that the button is now hidden, so a recycled row shows
 * the same state.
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
import java.util.HashMap;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.theme.ColorTheme;

public class FriendsListAdapter extends BaseAdapter {

	private Activity activity;

	/**
	 * Each entry is [0] a Long user id, [1] an info String or null, [2] a Long source-user id or
	 * null.
	 */
	private ArrayList<Object[]> users;

	/**
	 * Per-user visibility of the add frame, keyed by the id as a string. When a key is absent,
	 * getView falls back to show_add_button; remove_flags does the same with show_remove_button.
	 */
	private HashMap<String, Boolean> add_flags = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> remove_flags = new HashMap<String, Boolean>();

	private boolean show_add_button;
	private boolean show_add_region;
	private boolean show_remove_button;

	private View.OnClickListener addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// getView tags each button with the add region and tags the region with the user id,
			// so the listener gets the id in two steps.
			LinearLayout add_region = (LinearLayout) v.getTag();
			if (add_region != null) {
				String add_uid = (String) add_region.getTag();

				if (add_uid != null)
					addFriend(add_uid);

				// The region is hidden at once. The rebind that follows makes the region visible
				// again, but the add frame now stays hidden because of the flag.
				add_region.setVisibility(View.GONE);

				// Only an existing entry is set to false. An id with no entry falls back to its
				// default on the next bind.
				if (add_flags.containsKey(add_uid))
					add_flags.put(add_uid, false);

				notifyDataSetChanged();
			}
		}

	};
	private View.OnClickListener keepClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LinearLayout add_region = (LinearLayout) v.getTag();
			if (add_region != null) {
				String uid = (String) add_region.getTag();

				if (uid != null)
					deleteFriend(Long.parseLong(uid));

				add_region.setVisibility(View.GONE);

				if (remove_flags.containsKey(uid))
					remove_flags.put(uid, false);

				notifyDataSetChanged();
			}
		}

	};

	/**
	 * This form leaves the info and source slots null, turns the add region off and leaves both
	 * flag maps empty.
	 */
	public FriendsListAdapter(ArrayList<Long> users, Activity activity) {
		this.users = new ArrayList<Object[]>();
		if (users != null)
			for (Long uid : users) {
				Object[] data = new Object[3];
				data[0] = uid;
				this.users.add(data);
			}
		this.activity = activity;
		show_add_region = false;

		this.show_add_button = true;
		this.show_remove_button = true;
	}

	/**
	 * The caller's list is used as given, and every entry is cast to Long at [0]. Both buttons
	 * start visible for every user.
	 */
	public FriendsListAdapter(ArrayList<Object[]> users, Activity activity,
			boolean show_add_region) {
		this.users = users;
		this.activity = activity;
		this.show_add_region = show_add_region;

		this.show_add_button = true;
		this.show_remove_button = true;

		for (Object[] o : users) {
			Long uid = (Long) o[0];
			add_flags.put(Long.toString(uid), true);
			remove_flags.put(Long.toString(uid), true);
		}
	}

	public FriendsListAdapter(ArrayList<Long> users, Activity activity,
			boolean show_add_button, boolean show_remove_button) {
		this.users = new ArrayList<Object[]>();

		if (users != null)
			for (Long uid : users) {
				Object[] data = new Object[3];
				data[0] = uid;
				this.users.add(data);

				if (show_add_button)
					add_flags.put(Long.toString(uid), true);
				if (show_remove_button)
					remove_flags.put(Long.toString(uid), true);
			}

		this.activity = activity;
		// The add region is shown if either button is wanted. Flags are filled only for the
		// enabled buttons, and the others fall back to false.
		this.show_add_region = show_add_button || show_remove_button;

		this.show_add_button = show_add_button;
		this.show_remove_button = show_remove_button;
	}

	private void addFriend(final String uid_str) {
		(new Thread() {
			public void run() {
				long uid = Long.parseLong(uid_str);
				KApplication.session.addFriend(uid, null, null, activity);
				long app_uid = Long.parseLong(KApplication.session.getMid());
				KApplication.db.createFriend(app_uid, uid);
			}
		}).start();
	}

	private void deleteFriend(final Long uid_str) {
		(new Thread() {
			public void run() {
				KApplication.session.deleteFriend(uid_str, null, activity);
			}
		}).start();
	}

	public int getCount() {
		return users.size();
	}

	private void setButtonsBg(View v) {
		if (BaseActivity.IsCustomTheme) {
			v.findViewById(R.id.frame_add).setBackgroundDrawable(
					ColorTheme.getColorTheme().getButtonBgDrawable());
			v.findViewById(R.id.frame_keep).setBackgroundDrawable(
					ColorTheme.getColorTheme().getButtonBgDrawable());
		}
	}

	public Object getItem(int index) {
		// An index equal to the size returns null instead of throwing; getItemId returns -1 for
		// the same index.
		if (index == users.size())
			return null;
		return users.get(index);
	}

	public long getItemId(int index) {
		if (index == users.size())
			return -1;
		// The item id is the position itself.
		return index;
	}

	public View getView(int position, View convertView, ViewGroup viewgroup) {
		View vi = convertView;

		// The layout is chosen when the view is created. show_add_region does not change after
		// construction, so recycled views always have the matching layout.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(
					show_add_region ? R.layout.two_line_list_item2
							: R.layout.two_line_list_item, viewgroup, false);

			if (ImageLoader.roundAvatarsEnabled()) {
				ImageView avatar = (ImageView) vi.findViewById(R.id.thumbnail);
				LinearLayout.LayoutParams paramsl = (LinearLayout.LayoutParams) avatar
						.getLayoutParams();
				paramsl.setMargins(Helper.getDIP(16), Helper.getDIP(5),
						Helper.getDIP(15), Helper.getDIP(5));
				paramsl.height = Helper.getDIP(50);
				paramsl.width = Helper.getDIP(50);
				avatar.requestLayout();
			}
		}

		Object[] data = users.get(position);

		// The user may not be in the local database. In that case the row shows an empty name and
		// the stub avatar, and the button id comes from the entry.
		User user = KApplication.db.fetchUser((Long) (data[0]));

		String uid;

		TextView name = (TextView) vi.findViewById(R.id.name);
		ImageView img = (ImageView) vi.findViewById(R.id.thumbnail);

		if (user != null) {
			String fullName = user.first_name + " " + user.last_name;
			name.setText(fullName);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec,
					img, true, 90, Helper.getAvaStubId(), true);
			uid = String.valueOf(user.uid);
			// A second tag under R.id.profile_name holds the full name; the plain tag holds the
			// id.
			vi.setTag(uid);
			vi.setTag(R.id.profile_name, fullName);
		} else {

			name.setText("");
			vi.setTag(R.id.profile_name, null);
			img.setImageResource(Helper.getAvaStubId());
			vi.setTag(null);
			uid = String.valueOf((Long) (data[0]));
		}

		if (show_add_region) {

			if (user != null)
				vi.findViewById(R.id.onlineDot).setVisibility(
						user.online ? View.VISIBLE : View.GONE);

			String info = (String) (data[1]);
			Long src_id = (Long) (data[2]);
			// Example: src_id 42 found in the database turns info into the User_profile_friend_in
			// text followed by that user's first and last name, which replaces data[1].
			if (src_id != null && src_id > 0) {
				User src_user = KApplication.db.fetchUser(src_id);

				if (src_user != null)
					info = activity.getString(R.string.User_profile_friend_in) + " "
							+ src_user.first_name + " " + src_user.last_name;
			}
			if (info != null && !info.equals("")) {
				((TextView) vi.findViewById(R.id.info)).setText(info);
				((TextView) vi.findViewById(R.id.info))
						.setVisibility(View.VISIBLE);
			} else
				((TextView) vi.findViewById(R.id.info)).setVisibility(View.GONE);

			LinearLayout add_region = (LinearLayout) vi
					.findViewById(R.id.add_cancel_region);
			add_region.setVisibility(View.VISIBLE);
			add_region.setTag(uid);
			vi.findViewById(R.id.btnAdd).setTag(add_region);
			vi.findViewById(R.id.btnKeep).setTag(add_region);

			vi.findViewById(R.id.btnAdd).setOnClickListener(addClickListener);

			vi.findViewById(R.id.btnKeep).setOnClickListener(keepClickListener);

			// Example: with the 4-argument constructor, show_add_button false and
			// show_remove_button true, there is no add flag, so the add frame is hidden and the
			// keep frame is shown.
			boolean add_region_visible = add_flags.containsKey(uid) ? add_flags
					.get(uid) : show_add_button;

			boolean remove_region_visible = this.remove_flags.containsKey(uid) ? remove_flags
					.get(uid) : show_remove_button;

			vi.findViewById(R.id.frame_add).setVisibility(
					add_region_visible ? View.VISIBLE : View.GONE);

			vi.findViewById(R.id.frame_keep).setVisibility(
					remove_region_visible ? View.VISIBLE : View.GONE);

			((TextView) vi.findViewById(R.id.btnKeep))
					.setText(add_region_visible && remove_region_visible ? activity
							.getText(R.string.Keep_as_outsider) : activity
							.getText(R.string.Cancel_request));

			// Button backgrounds are replaced only when a custom color theme is active.
			setButtonsBg(vi);
		}

		return vi;
	}

}
