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

import su.normedex.sovietkate.api.MarketAlbum;

/**
 * Grid adapter for market albums. The activity is held through a WeakReference so the adapter does
 * not keep it alive.
 */
public class MarketAlbumsAdapter extends BaseAdapter {
    ArrayList<MarketAlbum> albums = new ArrayList<MarketAlbum>();
    WeakReference<Activity> activity;

    public MarketAlbumsAdapter(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Uses the given list directly, not a copy, and redraws.
     */
    public void displayNewData(ArrayList<MarketAlbum> albums) {
        this.albums = albums;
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
        // The id is just the position. Album ids travel in each row's tag instead.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = LayoutInflater.from(activity.get()).inflate(R.layout.market_album_item, parent,
                    false);
        }

        // A failure while binding one row is reported and the row is returned as far as it got, so
        // the grid itself keeps working.
        try {
            MarketAlbum album = albums.get(position);

            ImageView song_image = (ImageView) view.findViewById(R.id.song_image);
            LinearLayout song = (LinearLayout) view.findViewById(R.id.song);
            TextView tv_title = (TextView) view.findViewById(R.id.title);
            tv_title.setText(album.title);

            // This placeholder is used when there is no photo and is also passed to the loader.
            int image_res = AttachmentsHelper.getResIdForNoPhoto4();

            if (album.photo != null) {
                KApplication.getImageLoader().DisplayImage(album.photo.src, song_image, true, 200, image_res, false);
            } else {
                song_image.setImageResource(image_res);
            }

            song.setVisibility(View.VISIBLE);

            // The tag holds the album id, which is -1 for the synthetic "all albums" entry.
            view.setTag(album.id);

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

        return view;
    }
}
