/*
 * Binds rows of a friends cursor (columns _id, first_name, last_name, photo_medium_rec, online,
 * online_mobile) to list items that show a name, an avatar and an online marker. The constructor
 * chosen decides what extra control each row gets: an item-menu button that uses a shared click
 * listener, or a checkbox backed by a selection map owned by the caller. The row view, the menu
 * button and the checkbox all carry the user id as their tag, so listeners can tell which row was
 * used.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class FriendsCursorAdapter extends CursorAdapter {
	private View.OnClickListener itemMenuClickListener = null;
	/**
	 * This is the caller's map, changed in place by the checkbox listener; each entry uses the
	 * user id as both key and value.
	 */
	private HashMap<String, String> checked = null;
	private boolean use_checks = false;
	/**
	 * Package-private and set directly by callers. It only has an effect with the map constructor,
	 * and it must be set before rows are bound.
	 */
	boolean clickable_checkboxes = false;
	private View.OnClickListener checkboxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			String uid = (String) v.getTag();

			// Ids are added only while fewer than four are stored, so at most four are selected. A
			// fifth tick is not stored, and the rebind from notifyDataSetChanged shows that box
			// unchecked again.
			if (cb.isChecked()) {
				if (checked.size() < 4)
					checked.put(uid, uid);
			} else {
				checked.remove(uid);
			}

			notifyDataSetChanged();
		}
	};

	public FriendsCursorAdapter(Activity activity, Cursor c) {
		super(activity, c);
	}

	public FriendsCursorAdapter(Activity activity, Cursor c,
			View.OnClickListener itemMenuClickListener) {
		super(activity, c);
		this.itemMenuClickListener = itemMenuClickListener;
	}

	public FriendsCursorAdapter(Activity activity, Cursor c,
			HashMap<String, String> checked) {
		super(activity, c);
		this.checked = checked;
		use_checks = true;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textView = (TextView) view.findViewById(R.id.name);
		textView.setText(cursor.getString(cursor
				.getColumnIndex("first_name"))
				+ " "
				+ cursor.getString(cursor
						.getColumnIndex("last_name")));

		// The _id column is the user id. It is put on the row view here and on the checkbox and
		// menu button below.
		String uid = cursor.getString(cursor
				.getColumnIndex("_id"));
		view.setTag(uid);

		String photo_url = cursor
				.getString(cursor
						.getColumnIndex("photo_medium_rec"));

		ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);
		KApplication.getImageLoader().DisplayImage(photo_url, imageView, true,
				90, Helper.getAvaStubId(), true);

		// Example: online=1 and online_mobile=1 shows only the mobile icon; online=1 and
		// online_mobile=0 shows only the dot; online=0 hides both.
		Boolean online = cursor
				.getLong(cursor
						.getColumnIndex("online")) == 1;
		Boolean online_mobile = cursor
				.getLong(cursor
						.getColumnIndex("online_mobile")) == 1;
		view.findViewById(R.id.onlineMobile).setVisibility(
				online && online_mobile ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.onlineDot).setVisibility(
				online && !online_mobile ? View.VISIBLE : View.GONE);

		if (use_checks) {
			CheckBox cb = (CheckBox) view.findViewById(android.support.design.R.id.checkbox);
			// Visibility and checked state are set on every bind, so a recycled view never keeps
			// the previous row's state.
			cb.setVisibility(checked != null ? View.VISIBLE : View.GONE);
			cb.setChecked(checked != null && checked.containsKey(uid));
			// When this is false, the checkbox gets no tag or listener here.
			if (clickable_checkboxes) {
				cb.setTag(uid);
				cb.setClickable(true);
				cb.setOnClickListener(checkboxClickListener);
			}
		}

		if (itemMenuClickListener != null) {
			ImageView menuButton = (ImageView) view
					.findViewById(R.id.item_menu_button);
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(itemMenuClickListener);
			menuButton.setTag(uid);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any error thrown while binding is reported first and then thrown again, wrapped in a
		// RuntimeException.
		try {
			return super.getView(position, convertView, parent);
		} catch (Throwable e) {
			Helper.reportError(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.two_line_list_item, parent, false);
		// With round avatars, the thumbnail becomes 50dp square with fixed margins. This is done
		// once per new view, and recycled views keep the size.
		if (ImageLoader.roundAvatarsEnabled()) {
			ImageView avatar = (ImageView) view.findViewById(R.id.thumbnail);
			LinearLayout.LayoutParams paramsl = (LinearLayout.LayoutParams) avatar
					.getLayoutParams();
			paramsl.setMargins(Helper.getDIP(16), Helper.getDIP(5),
					Helper.getDIP(15), Helper.getDIP(5));
			paramsl.height = Helper.getDIP(50);
			paramsl.width = Helper.getDIP(50);
			avatar.requestLayout();
		}
		return view;
	}
}
