/*
 * Binds document rows from a Cursor into doc_list_item views. bindView reads the title, size,
 * doc_id, url, ext and thumb columns by name and passes them to the static fillView, which sets
 * the texts, stores the values as view tags and shows or hides the thumbnail. newView and fillView
 * need no cursor, so rows can be built from plain values as well.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DocsAdapter extends CursorAdapter {

    Activity activity;

    public DocsAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        this.activity = activity;
    }

    public static View createView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.doc_list_item, parent, false);
    }

    /**
     * Besides filling the texts, each value is stored on the row under its own resource-id tag, so
     * the row itself carries its document data after binding.
     */
    public static void fillView(View v, String title, Long size, long doc_id, String url, String ext, String thumb) {
        TextView tv_title = (TextView) v.findViewById(R.id.title);
        tv_title.setText(title);

        String size_text = Helper.getDocumentDisplaySize(size);
        TextView tv_size = (TextView) v.findViewById(R.id.size);
        tv_size.setText(size_text);

        v.setTag(R.id.doc_id, doc_id);
        v.setTag(R.id.doc_url, url);
        v.setTag(R.id.doc_title, title);
        v.setTag(R.id.doc_ext, ext);
        v.setTag(R.id.thumb_url, thumb);

        ImageView img = (ImageView) v.findViewById(R.id.photo);
        // A null or empty thumb hides the image; otherwise the thumbnail is loaded at 90x90 with
        // light_blue as the placeholder.
        if (TextUtils.isEmpty(thumb)) {
            img.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.VISIBLE);
            KApplication.getImageLoader().DisplayImage(thumb, img, true, 90, 90, R.drawable.light_blue, false, false, false);
        }
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // Column indexes are looked up by name on every bind, so the cursor's column order does
        // not matter.
        fillView(v,
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getLong(cursor.getColumnIndex("size")),
                cursor.getLong(cursor.getColumnIndex("doc_id")),
                cursor.getString(cursor.getColumnIndex("url")),
                cursor.getString(cursor.getColumnIndex("ext")),
                cursor.getString(cursor.getColumnIndex("thumb"))
        );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Any failure while building a row is reported through Helper.reportError and then
        // rethrown wrapped in a RuntimeException, so the error is still raised after being
        // recorded.
        try {
            v = super.getView(position, convertView, parent);
        } catch (Throwable e) {
            Helper.reportError(e);
            throw new RuntimeException(e);
        }
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return createView(context, parent);
    }

}
