/*
 * Supplies grid or list rows for a list of Product sticker packs: title, a preview of the first
 * sticker id sized to screen density, and an optional Remove button. displayData replaces the
 * list, and the Remove click deletes the tagged pack, refreshes the view and saves the remaining
 * list through StickerConfig.setStickers. show_buttons decides whether rows get the button or hide
 * the bottom panel.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Product;
import su.normedex.sovietkate.smile.StickerConfig;
import su.normedex.sovietkate.theme.ColorTheme;

public class StickersAdapter extends BaseAdapter 
{
	private Activity activity;

	public StickersAdapter(Activity activity) {
		super();
		this.activity = activity;
	}
	
	private ArrayList<Product> stickers = new ArrayList<Product>();
	
	public boolean show_buttons = true;
	
	/**
	 * A non-null list is kept by reference, so Remove clicks change the caller's list; null clears
	 * the list currently held.
	 */
	public void displayData(ArrayList<Product> posProducts) {
		if (posProducts == null) {
			stickers.clear();
		} else {
			stickers = posProducts;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return stickers.size();
	}

	@Override
	public Object getItem(int position) {
		// A position equal to the size gives null here and -1 in getItemId instead of throwing;
		// getCount never reports that slot.
		if (position == stickers.size()) 
			return null;
		return stickers.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position == stickers.size()) 
			return -1;
		return position;
	}
	
	private OnClickListener activet_ClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// The tag is the Product set on the button in getView; a button without one is
			// ignored.
			Product sticker = (Product)v.getTag();
			if (sticker == null) return;

			stickers.remove(sticker);
			notifyDataSetChanged();

			// The whole remaining list is saved after each removal.
			StickerConfig.setStickers(stickers);
		}
	};
	
	@Override
	public View getView(int position, View existingView, ViewGroup parent) {
		View sticker_view = null;
		try {
			// Recycled row views are reused; only a fresh one is inflated.
			sticker_view = existingView;
			if (sticker_view == null) 
			{
				LayoutInflater inflater = (LayoutInflater) this.activity
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
				sticker_view = inflater.inflate( R.layout.sticker_item,
						parent, false); 
			}
			
			Product sticker = stickers.get(position);
			TextView tv_title = (TextView) sticker_view.findViewById(R.id.tv_sticker_title);
			tv_title.setText(sticker.title);
			sticker_view.setTag(sticker);
			
			ImageView iv = (ImageView) sticker_view.findViewById(R.id.iv_sticker);
			int dp = Helper.getDIP(64);
			// getDIP(64) gives the pixel size of 64dp; above 128 picks 256, above 64 picks 128,
			// else 64, so a density of 2 gives 128 and 128, and 3 gives 192 and 256.
			int sticker_size = dp > 64*2 ? 256 : dp > 64 ? 128 : 64;
			// A pack without sticker ids gives DisplayImage an empty url.
			String sticker_url = sticker.sticker_ids != null && sticker.sticker_ids.length > 0
				? "https://vk.com/images/stickers/"+ sticker.sticker_ids[0] +"/"+sticker_size+"b.png"
				: "";
			KApplication.getImageLoader().DisplayImage(sticker_url, iv, true, dp, R.drawable.ic_stub, false);
			
			View bottom_panel = sticker_view.findViewById(R.id.bottom_panel);
			if (BaseActivity.IsCustomTheme)
				bottom_panel.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
			
			Button btn_activate = (Button) sticker_view.findViewById(R.id.btn_activate);
			// With buttons hidden the whole bottom panel is removed, not just the button.
			if (show_buttons)
			{
				btn_activate.setText(R.string.remove);
				btn_activate.setOnClickListener(activet_ClickListener);
				btn_activate.setTag(sticker);
			}
			else
			{
				bottom_panel.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return sticker_view;
	}

}
