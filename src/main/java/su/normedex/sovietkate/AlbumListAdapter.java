/*
 * Feeds a grid of album tiles from a list of AlbumsFragment.AlbumData rows, which the fragment
 * replaces as a whole through displayNewData. getView fills a recycled or newly inflated
 * album_item view and tags it with the row's album id, which the fragment's click listeners read
 * back.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {
    ArrayList<AlbumsFragment.AlbumData> albums = new ArrayList<AlbumsFragment.AlbumData>();
    /**
     * A weak reference does not keep the activity alive; here it is used only to get a
     * LayoutInflater in getView.
     */
    WeakReference<Activity> activity = null;

    public AlbumListAdapter(Activity a) {
        activity = new WeakReference<Activity>(a);
    }

    public void displayNewData(ArrayList<AlbumsFragment.AlbumData> newdata) {
        // The caller's list object is stored as it is, not copied; notifyDataSetChanged makes the
        // grid call getView again for the new rows.
        albums = newdata;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, not album ids; the album id travels in the view tag instead.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity.get()).inflate(R.layout.album_item, parent, false);
        try {
            AlbumsFragment.AlbumData row = albums.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.album_photo);
            LinearLayout panel = (LinearLayout) view.findViewById(R.id.album_panel);
            TextView title = (TextView) view.findViewById(R.id.album_title);
            TextView descr = (TextView) view.findViewById(R.id.album_descr);
            // Full albums show the size text, a thumbnail through the image loader and the panel.
            // Simple rows, the fragment's synthetic entries, show only the title and the nopreview
            // image.
            if (!row.is_simple) {

                title.setText(row.title);
                descr.setVisibility(View.VISIBLE);
                descr.setText(row.size);

                icon.setVisibility(View.VISIBLE);
                KApplication.getImageLoader().DisplayImage(row.photo, icon, true, 130, R.drawable.nopreview, false);

                panel.setVisibility(View.VISIBLE);
            } else {
                title.setText(row.title);
                descr.setVisibility(View.GONE);
                icon.setImageResource(R.drawable.nopreview);

            }
            view.setTag(row.id);
        } catch (Throwable e) {
            // Any failure is reported and the view is still returned, so a recycled view may keep
            // content from an earlier row.
            e.printStackTrace();
            Helper.reportError(e);
        }

        return view;
    }

}
