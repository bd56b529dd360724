/*
 * Supplies a grid of sticker images from an array of sticker ids, with each cell loading its
 * picture through the application's image loader and reporting taps. getView stores the sticker id
 * in the cell's tag, and the shared click listener reads it back, records it with RecentStickers
 * and passes it to the selection listener. The activity and the listener are held through weak
 * references, so a tap still updates RecentStickers after the listener has been collected, but
 * nobody is notified.
 */
package su.normedex.sovietkate.smile;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvaza.utils.LeakDetector;

import java.lang.ref.WeakReference;

import su.normedex.sovietkate.AttachmentsHelper;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.RecentStickers;

public class StickerAdapter extends BaseAdapter
{

	WeakReference<FragmentActivity> activity;
	WeakReference<SmilePagerAdapter.SmileSelectedListener> listener;
	/**
	 * Position i in the adapter shows ids[i], and getCount returns the array's length.
	 */
	public int [] ids;
	
	public StickerAdapter(WeakReference<SmilePagerAdapter.SmileSelectedListener> listener, WeakReference<FragmentActivity> activity, int [] ids) 
	{
		this.listener = listener;
		this.activity = activity;
		this.ids = ids;
		LeakDetector.getInstance().monitorObject(this);
	}

	@Override
	public int getCount() 
	{
		return ids.length;		
	}

	@Override
	public Object getItem(int position) { return position; }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A recycled cell is reused as it is. Only a new cell is inflated, and that uses the
		// activity's inflater, so this path needs the weakly held activity to still exist.
		if (convertView == null)
		{
		    LayoutInflater vi = (LayoutInflater)activity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_sticker, parent, false);
        }
		convertView.setOnClickListener(clickListener);
		ImageView image = (ImageView) convertView.findViewById(R.id.sticker);
		int sticker_id = ids[position];
		int size = Helper.getDIP(64.0);
		// Rounds the cell size up to 64, 128 or 256, capped at 256. For example, a size of 40
		// gives 64, 96 gives 128, and 200 or 300 gives 256.
		int image_size = size > 128 ? 256 : size > 64 ? 128 : 64;
		String image_url = "https://vk.com/images/stickers/" + sticker_id + "/" + image_size + "b.png";
		int idResNoPhoto4 = AttachmentsHelper.getResIdForNoPhoto4();
		KApplication.getImageLoader().DisplayImage(image_url, image, true, size, idResNoPhoto4, false);
		// The tag is rewritten on every bind, so a recycled cell reports the sticker it now shows
		// rather than its previous one.
		convertView.setTag(sticker_id);
		return convertView;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			Integer sticker_id = (Integer) view.getTag();
			RecentStickers.add(sticker_id);
			// The weak reference may already be cleared, in which case the tap is only recorded in
			// RecentStickers.
			if (listener.get() != null)
				listener.get().stickerSelected(sticker_id);
		}
	};
}
