/*
 * Binds each cached topic row to the topic_item layout: the title with bookmark and lock icons for
 * fixed and closed topics, the comment count, and the last updater with the update time. It also
 * stores the topic id, author and flags as view tags, which the topics activity reads on click and
 * long press.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvaza.utils.TimeFix;

import java.util.Date;

import su.normedex.sovietkate.api.User;

public class GroupTopicsAdapter extends CursorAdapter {
	Activity activity; 
	
	public GroupTopicsAdapter(Activity _activity, Cursor c) {
		super(_activity, c);
		activity = _activity;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tv_title = (TextView) view.findViewById(R.id.title);
		String title = cursor.getString(cursor.getColumnIndex("title"));
		boolean is_closed = cursor.getInt(cursor.getColumnIndex("is_closed")) == 1;
		boolean is_fixed = cursor.getInt(cursor.getColumnIndex("is_fixed")) == 1;
		// Icons replace trailing spaces: for "Rules" fixed only, "Rules  " has length 7 and the
		// bookmark covers index 6; with both flags "Rules   " has length 8, the bookmark covers 6
		// and the lock 7, leaving index 5 as a gap.
		if (is_closed || is_fixed) {
			title += "  ";
			if (is_closed && is_fixed){
				title += " ";
			}
			int len = title.length();
			SpannableStringBuilder ssb = new SpannableStringBuilder(title);
			if (is_fixed) {
				int pos = is_closed ? len - 1 : len;
				Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_bookmark_white_24dp);
				ssb.setSpan(new ImageSpan(activity, bmp, ImageSpan.ALIGN_BASELINE), pos - 1, pos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			if (is_closed) {
				Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_lock_white_24dp);
				ssb.setSpan(new ImageSpan(activity, bmp, ImageSpan.ALIGN_BASELINE), len - 1, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			tv_title.setText(ssb, TextView.BufferType.SPANNABLE);
		} else {
			tv_title.setText(title);
		}

		// The activity casts the id to Long and the flags to int, so these tags must stay Long and
		// Integer.
		view.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
		// the topic author is stored under the new_topic id
		view.setTag(R.id.new_topic, cursor.getLong(cursor.getColumnIndex("created_by")));
		view.setTag(R.id.tag_is_closed, cursor.getInt(cursor.getColumnIndex("is_closed")));
		view.setTag(R.id.tag_is_fixed, cursor.getInt(cursor.getColumnIndex("is_fixed")));

		// The stored time is in seconds, hence the multiplication by 1000 for Date.
		Long ts = cursor.getLong(cursor.getColumnIndex("updated"));
		ts = TimeFix.fix(ts);
		Date date = new Date(ts * 1000);
		String s_date = Helper.sdf.format(date);
		TextView tv_comments = view.findViewById(R.id.comments);
		View layout_comments = view.findViewById(R.id.layout_comments);
		Long comments = cursor.getLong(cursor.getColumnIndex("comments"));
		if (comments > 0) {
			layout_comments.setVisibility(View.VISIBLE);
			tv_comments.setText(String.valueOf(comments));
		}
		else
			layout_comments.setVisibility(View.GONE);
		
		Long updated_by = cursor.getLong(cursor.getColumnIndex("updated_by"));
		// The name comes only from the local database; without a cached user the row shows just
		// the date.
		User user = KApplication.db.fetchUser(updated_by);
		TextView tv_updated_by = (TextView) view.findViewById(R.id.address);
		if(user != null) {
			tv_updated_by.setText(context.getText(R.string.from) + " " + user.first_name + " " + user.last_name + ", " + s_date);
		}
		else {
			tv_updated_by.setText(s_date);
		}
	}


	
	/**
	 * Reports any failure while building a row, then rethrows it wrapped so the list still fails.
	 */
	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		try{
			return super.getView(pos, inView, parent);
		}
		catch(Throwable ex) {
			Helper.reportError(ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.topic_item, parent, false);

		return v;
	}
}
