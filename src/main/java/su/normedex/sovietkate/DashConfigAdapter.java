/*
 * Adapts the shared static DashboardItems.items list for the editing ListView and adds one
 * trailing row that offers to add a new shortcut. Each item row shows a title, an image loaded
 * through the image loader, and a remove button. Pressing that button deletes the item from the
 * shared list, redraws and saves. The list is read live on every call, so code that changes it
 * only needs to call notifyDataSetChanged afterwards.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DashConfigAdapter extends BaseAdapter {

    private Activity activity;

    public DashConfigAdapter(Activity activity) {
        this.activity = activity;
    }

    public void destroy() {
        activity = null;
    }

    @Override
    public int getCount() {
        // The one extra row beyond the items is the add row, so an empty list still gives a count
        // of 1.
        return DashboardItems.items.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // The add row has no backing item, so it yields null.
        if (i == DashboardItems.items.size()) return null;
        return DashboardItems.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private View.OnClickListener removeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the row's item, set in getView. The item is removed from the list by
            // object reference, not by row position.
            DashboardItem item = (DashboardItem) view.getTag();
            DashboardItems.items.remove(item);
            DashConfigAdapter.this.notifyDataSetChanged();
            DashboardItems.save();
        }
    };

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item, parent, false);

                // The avatar size and margins change only when a row is first inflated; recycled
                // rows keep the layout params they were given then.
                if (ImageLoader.roundAvatarsEnabled()) {
                    ImageView img = (ImageView) v.findViewById(R.id.item_img);
                    LinearLayout.LayoutParams prm = (LinearLayout.LayoutParams) img.getLayoutParams();
                    prm.setMargins(Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
                    prm.height = Helper.getDIP(50);
                    prm.width = Helper.getDIP(50);
                    img.requestLayout();
                }
            }

            TextView title = (TextView) v.findViewById(R.id.item_title);
            ImageView icon = (ImageView) v.findViewById(R.id.item_img);
            View removeButton = v.findViewById(R.id.item_remove_button);

            // Rows are recycled between both kinds, so each branch sets the remove button's
            // visibility explicitly.
            if (i >= DashboardItems.items.size()) {
                title.setText(R.string.add_button);
                icon.setImageResource(R.drawable.cabinet_ic_add);
                removeButton.setVisibility(View.GONE);
            } else {
                removeButton.setVisibility(View.VISIBLE);
                DashboardItem item = DashboardItems.items.get(i);
                title.setText(item.title);
                KApplication.getImageLoader().DisplayImage(item.img, icon, true, 90, Helper.getAvaStubId(), true);
                removeButton.setOnClickListener(removeClick);
                removeButton.setTag(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return v;
    }
}
