/*
 * Binds each row of a group cursor into a groups_item view: name, avatar, type label, event start
 * date, optional member count and a selection mark. Only name, photo_medium and _id are required
 * columns; the others are looked up and skipped when absent. The first constructor shares a set of
 * selected ids that is read on every bind, so a caller only needs notifyDataSetChanged after
 * changing it. The second constructor only turns on the member count.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

public class GroupsAdapter extends CursorAdapter {
	/**
	 * Only the second constructor sets this. While it is false, bindView never touches the member
	 * count view.
	 */
	private boolean isShowMembers = false;
	/**
	 * The caller owns this set and bindView reads it live. It is null after the second
	 * constructor, which keeps every selection mark hidden.
	 */
	private HashSet<Long> selectedGroups;

	public GroupsAdapter(Activity activity, Cursor cursor, HashSet<Long> selectedGroups) {
        super(activity, cursor);
		this.selectedGroups = selectedGroups;
	}

	public GroupsAdapter(Activity activity, Cursor cursor, boolean show_members)
	{
		super(activity, cursor);
		isShowMembers = show_members;
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		//name
		TextView tw_name = (TextView) view.findViewById(R.id.group_name);
        String group_name = cursor.getString(cursor.getColumnIndex("name"));

		tw_name.setText(group_name);
        		
		//photo
		String photo_medium = cursor.getString(cursor.getColumnIndex("photo_medium"));
		ImageView user_ava = (ImageView) view.findViewById(R.id.user_ava);
		KApplication.getImageLoader().DisplayImage(photo_medium, user_ava, true, 90, Helper.getAvaStubId(), true);
		
		TextView tw_type = (TextView) view.findViewById(R.id.type_name);
		TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
		// Hidden first because list views are recycled. Only an event row with a positive
		// start_date makes it visible again.
		tv_date.setVisibility(View.GONE);
		{
			int col = cursor.getColumnIndex("type");
			// getColumnIndex returns -1 for an absent column, so the type label, event date and
			// is_closed lookup are all skipped.
			if (col != -1)
			{
				Integer type = cursor.getInt(col);
				Integer is_closed = null;

				col = cursor.getColumnIndex("is_closed");
				if (col != -1)
					is_closed = cursor.getInt(col);

				tw_type.setText(GroupActivity.getStringTypeGroup((Activity)context, type, is_closed));

				// type 2 is an event, show its start date
				if (type!=null && type==2)
				{
					col = cursor.getColumnIndex("start_date");
					Long start_date = null;
					if (col != -1)
						start_date = cursor.getLong(col);
					if (start_date!=null && start_date>0)
					{
						tv_date.setVisibility(View.VISIBLE);
						String strDate = Helper.getStringDate(start_date, context);
						tv_date.setText(strDate);
					}
				}
			}
		}

		if (isShowMembers)
		{
			TextView tw_memberscount = (TextView)view.findViewById(R.id.type_member_count);
			// A value of -1 hides the count, whether the column is missing or actually holds -1.
			int mc = -1;
			int col = cursor.getColumnIndex("members_count");
			if (col != -1)
				mc = cursor.getInt(col);
			if (mc != -1)
			{
				tw_memberscount.setVisibility(View.VISIBLE);
				tw_memberscount.setText(context.getString(R.string.members) + " " + mc);
			}
			else
				tw_memberscount.setVisibility(View.GONE);
		}

		long group_id = cursor.getLong(cursor.getColumnIndex("_id"));
		// A row is marked only when its _id is in the set. For example, with {5, 9} only rows with
		// _id 5 and 9 show group_selected.
		boolean check_group = selectedGroups!=null && selectedGroups.contains(group_id);
		view.findViewById(R.id.group_selected).setVisibility(check_group?View.VISIBLE:View.GONE);
    }

	@Override
	public View getView(int position, View convertView, android.view.ViewGroup parent) {
		// Any failure while building a row is reported through Helper.reportError and then
		// rethrown wrapped, so the error still propagates.
		try {
			return super.getView(position, convertView, parent);
		} catch (Throwable e) {
			Helper.reportError(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		View v = li.inflate(R.layout.groups_item, parent, false);
		return v;
	}
}
