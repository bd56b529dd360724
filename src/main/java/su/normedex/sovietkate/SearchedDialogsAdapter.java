/*
 * Shows the users, groups, chats and email entries found by a dialog search. The adapter keeps the
 * caller's list as given, without copying it. getView inflates a row once, resizing the avatar
 * when round avatars are enabled, then fills the name, picture and online bullet according to the
 * item's type. Every row stores its type under search_dialog_item_type, and user, group and chat
 * rows also store the id as the plain tag, so a click handler can tell which kind of id it holds.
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

import su.normedex.sovietkate.api.SearchDialogItem;

public class SearchedDialogsAdapter extends BaseAdapter {

	private ArrayList<SearchDialogItem> items;
	private Activity activity;

	public SearchedDialogsAdapter(Activity ctx, ArrayList<SearchDialogItem> items) {
		activity = ctx;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty; in that case getItemId returns -1, otherwise it returns the
		// position itself.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return (items == null) ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (items == null) ? -1 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			row = inflater.inflate(R.layout.dialog_search_list_item, parent, false);

			// Applied only when the row is first inflated, so the size stays with the recycled
			// view: 50dp square, with a 16dp left margin, 15dp right margin and 5dp top and bottom
			// margins.
			if (ImageLoader.roundAvatarsEnabled()) {
				ImageView photoView = (ImageView) row.findViewById(R.id.item_dialog_search_photo);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoView.getLayoutParams();
				params.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
				params.height = Helper.getDIP(50);
				params.width = Helper.getDIP(50);
				photoView.requestLayout();
			}
		}

		SearchDialogItem sdi = items.get(position);

		// Only user rows get the photo click listener and the online bullet. Group and chat rows
		// clear the listener, because it casts the photo tag to a user id.
		if (sdi.type == SearchDialogItem.SDIType.USER) {
			TextView tv_name = (TextView) row.findViewById(R.id.item_dialog_search_name);
			ImageView iv_photo = (ImageView) row.findViewById(R.id.item_dialog_search_photo);
			iv_photo.setVisibility(View.VISIBLE);
			iv_photo.setOnClickListener(user_photo_OnClickListener);
			iv_photo.setTag(sdi.user.uid);
			tv_name.setText(sdi.user.first_name + " " + sdi.user.last_name);
			KApplication.getImageLoader().DisplayImage(sdi.user.photo_medium_rec,
					iv_photo, true, 90, Helper.getAvaStubId(),
					 true);
			row.setTag(sdi.user.uid);

			View bullet = row.findViewById(R.id.bullet);
			bullet.setVisibility(sdi.user.online ? View.VISIBLE : View.GONE);
		} else if (sdi.type == SearchDialogItem.SDIType.GROUP) {
			TextView tv_name = (TextView) row.findViewById(R.id.item_dialog_search_name);
			ImageView iv_photo = (ImageView) row.findViewById(R.id.item_dialog_search_photo);
			iv_photo.setVisibility(View.VISIBLE);
			iv_photo.setOnClickListener(null);
			tv_name.setText(sdi.group.name);
			KApplication.getImageLoader().DisplayImage(sdi.group.photo_medium, iv_photo,
					true, 90,
					Helper.getAvaStubId(),
					true);
			row.setTag(sdi.group.gid);

			View bullet = row.findViewById(R.id.bullet);
			bullet.setVisibility(View.GONE);
		} else if (sdi.type == SearchDialogItem.SDIType.CHAT) {
			TextView tv_name = (TextView) row.findViewById(R.id.item_dialog_search_name);
			tv_name.setText(sdi.chat.title);
			ImageView iv_photo = (ImageView) row.findViewById(R.id.item_dialog_search_photo);
			iv_photo.setVisibility(View.VISIBLE);
			iv_photo.setOnClickListener(null);
			// Chats use a fixed multichat icon instead of a loaded image.
			iv_photo.setImageResource(R.drawable.ic_multichat_list);

			View bullet = row.findViewById(R.id.bullet);
			bullet.setVisibility(View.GONE);

			row.setTag(sdi.chat.chat_id);
		} else {
			TextView tv_name = (TextView) row.findViewById(R.id.item_dialog_search_name);
			tv_name.setText(sdi.email);
			View iv_photo = row.findViewById(R.id.item_dialog_search_photo);
			iv_photo.setVisibility(View.GONE);

			View bullet = row.findViewById(R.id.bullet);
			bullet.setVisibility(View.GONE);
		}

		// Set after the branches for every type, so a recycled row never keeps the previous item's
		// type.
		row.setTag(R.id.search_dialog_item_type, sdi.type);

		return row;
	}

	/**
	 * Reads the user id that the user branch stored on the photo and opens that profile.
	 */
	private View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long uid = (Long) v.getTag();
			NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
		}
	};
}
