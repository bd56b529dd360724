/*
 * Binds HistoryItem entries to rows of one layout, showing the title, avatar and a user or group
 * label. Each row view stores its item as its tag for click handling. displayData replaces the
 * shown list and refreshes the view.
 */
package su.normedex.sovietkate.history;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;

public class HistoryAdapter extends BaseAdapter {

	/**
	 * Type codes stored in HistoryItem.type and set by History.
	 */
	public static final int USER = 100;
	public static final int GROUP = 0;
	
	private Activity activity;
	private ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();

	public HistoryAdapter(Activity activity) {

		this.activity = activity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {

		// A position one past the end gives null instead of throwing.
		if (position == items.size()) {
			return null;
		} else {
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		if (position == items.size()) {
			return -1;
		} else {
			return position;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		try {
		// A new row is inflated only when no recycled view is passed in; otherwise the recycled
		// view is filled again.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.history_row, parent, false);
		}

		HistoryItem item = items.get(position);

		TextView historyTitle = (TextView) vi.findViewById(R.id.history_title);
		historyTitle.setText(item.title);

		ImageView history_ava = (ImageView) vi.findViewById(R.id.history_ava);
		KApplication.getImageLoader().DisplayImage(item.image_url,
				history_ava, true, 90, Helper.getAvaStubId(), true);

		TextView changeTitle = (TextView) vi.findViewById(R.id.history_detail);
		changeTitle.setText(getStringType(item.type));
		
		// The tag is read back by HistoryActivity's click listener to decide which screen to open.
		vi.setTag(item);
		} catch (Exception e) { e.printStackTrace();
                                Helper.reportError(e);
                                }
		
		return vi;
	}

	/**
	 * Maps a type code to its label. Any code other than USER or GROUP gives null.
	 */
	private String getStringType(int type) {

		String result = null;

		switch (type) {

		case GROUP:
			result = activity.getString(R.string.group);
			break;

		case USER:
			result = activity.getString(R.string.user);
			break;
			}

		return result;
	}

	/**
	 * A null argument empties the rows. Otherwise the list is copied, so later changes to the
	 * caller's list do not reach the adapter.
	 */
	public void displayData(ArrayList<HistoryItem> _items) {

		if (_items == null) {
			items.clear();
		} else {
			items = new ArrayList<HistoryItem>(_items);
		}

		this.notifyDataSetChanged();
	}
}
