/*
 * Supplies grid cells for market items: each cell shows a title, price and picture. The item list
 * is handed in whole through displayNewData and kept by reference. As a result, items the caller
 * later appends to that same list appear after the next notify.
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

import su.normedex.sovietkate.api.MarketItem;

public class MarketItemsAdapter extends BaseAdapter {
    ArrayList<MarketItem> albums = new ArrayList<MarketItem>();
    /**
     * Held weakly so the adapter does not keep the activity alive. Inflation needs it still
     * present.
     */
    WeakReference<Activity> activity;

    public MarketItemsAdapter(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    public void displayNewData(ArrayList<MarketItem> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int i) {
        return albums.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position. The item's real id is set as the cell's tag instead.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        // A recycled cell is reused, and only its contents are rebound below.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(activity.get());
            v = vi.inflate(R.layout.market_item_one, viewGroup, false);
        }

        try {
            MarketItem item = albums.get(position);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_photo);
            LinearLayout lay_overlay = (LinearLayout) v.findViewById(R.id.lay_overlay);
            TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
            tv_title.setText(item.title);

            TextView tv_price = (TextView) v.findViewById(R.id.tv_price);
            tv_price.setText(item.price_text);

            // The picture is chosen as in the detail screen: the first photo's src_big when photos
            // exist, otherwise thumb_photo.
            String photo_url = item.thumb_photo;
            if (item.photos != null && item.photos.size() > 0) {
                photo_url = item.photos.get(0).src_big;
            }

            KApplication.getImageLoader().DisplayImage(photo_url, iv, true, 200, AttachmentsHelper.getResIdForNoPhoto4(), false);
            lay_overlay.setVisibility(View.VISIBLE);

            v.setTag(item.id);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }

        return v;
    }
}
