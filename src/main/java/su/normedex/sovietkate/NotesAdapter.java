/*
 * Binds note rows from a cursor: title, formatted date, and a comment count shown only when above
 * zero. Each row view's tag is set to the row's _id. getView reports any binding failure and then
 * rethrows it.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvaza.utils.TimeFix;

import java.util.Date;

public class NotesAdapter extends CursorAdapter {
    Activity activity;

    public NotesAdapter(Activity ctx, Cursor c) {
        super(ctx, c);
        activity = ctx;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_note, parent, false);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            return super.getView(position, convertView, parent);
        } catch (Throwable ex) {
            Helper.reportError(ex);
            // Rethrows after reporting, so the failure is recorded but still crashes the list.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        TextView tv = (TextView) v.findViewById(R.id.title);
        tv.setText(cursor.getString(cursor.getColumnIndex("title")));

        // The row's _id is stored as the view tag, so whoever holds the view can recover the note
        // id.
        v.setTag(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

        Long tmp = cursor.getLong(cursor.getColumnIndex("date"));
        // The stored date passes through TimeFix.fix and is then multiplied by 1000, because Date
        // expects milliseconds.
        Date date = new Date(TimeFix.fix(tmp) * 1000);
        String text = Helper.sdf.format(date);
        TextView tv_date=(TextView) v.findViewById(R.id.date);
        tv_date.setText(text);

        TextView tv_comments = (TextView) v.findViewById(R.id.comments);
        final View comments_frame = v.findViewById(R.id.comments_frame);
        Long comments_count = cursor.getLong(cursor.getColumnIndex("comments"));
        // Both branches set the visibility because row views are reused. A recycled row must not
        // keep the previous note's comment badge.
        if (comments_count > 0){
            comments_frame.setVisibility(View.VISIBLE);
            tv_comments.setText(String.valueOf(comments_count));
        } else
            comments_frame.setVisibility(View.GONE);
    }
}
