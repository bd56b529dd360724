/*
 * Supplies emoticon cells to a grid through the nested SmileAdapter, which reads either a slice of
 * SmileHelper's parallel codes, resources and strings arrays, or an explicit list of code/resource
 * pairs. getView inflates or reuses a cell, tags it with the emoticon code and loads its PNG from
 * the app assets. Tapping a cell reads that tag, saves the code as a recent smile and forwards it
 * to the selection listener. The listener and activity are held weakly, and each adapter is
 * registered with LeakDetector.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.SmileHelper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.normedex.sovietkate.smile.SmilePagerAdapter;

public class SmilesActivity {

	public static class SmileAdapter extends BaseAdapter {

		int offset;
		int count;
		WeakReference<SmilePagerAdapter.SmileSelectedListener> listener;

		WeakReference<FragmentActivity> activity;

		ArrayList<SmileHelper.ResCodePair> items;

		public SmileAdapter(int offset, int count,
				WeakReference<SmilePagerAdapter.SmileSelectedListener> listener,
				ArrayList<SmileHelper.ResCodePair> items, WeakReference<FragmentActivity> activity) {
			// With a list, the offset and count arguments are ignored and count is the list size.
			// Otherwise cell i maps to array index offset + i, so offset 10 and count 5 show
			// indexes 10 to 14.
			if (items == null) {
				this.offset = offset;
				this.count = count;
			} else {
				this.items = items;
				this.count = items.size();
			}
			this.listener = listener;
			this.activity = activity;
			LeakDetector.getInstance().monitorObject(this);
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int i) {
			if (items != null)
				return items.get(i);
			return SmileHelper.resources[offset + i];
		}

		public long getItemId(int i) {
			return i;
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// The tag is the code set in getView. Errors are reported, not thrown, so a
					// bad tap cannot crash the click handler.
					String code = (String) view.getTag();
					//add to recent
					SmileHelper.setRecentSmileAndSave(KApplication.current, code);
					// The listener may already be collected, so it is skipped when the weak
					// reference is empty.
					if (listener.get() != null) {
						listener.get().selected(code);
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		};

		public View getView(int i, View view, ViewGroup vg) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) activity.get()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.single_smile_holder, vg,
						false);
			}
			// The listener and tag are set on every call because a recycled view may have held
			// another position.
			view.setOnClickListener(clickListener);
			ImageView iv = (ImageView) view
					.findViewById(R.id.single_smile_holder_iv);
			try {
				String code = null;
				String res = null;
				String description = null;
				if (items == null) {
					code = SmileHelper.codes[offset + i];
					res = SmileHelper.resources[offset + i];
					description = SmileHelper.strings[offset + i];
				} else {
					code = items.get(i).code;
					res = items.get(i).res;
					description = "";
				}
				view.setTag(code);
				InputStream ims = null;
				try {
					ims = KApplication.current.getAssets()
							.open(res + ".png");
					Bitmap b = BitmapFactory.decodeStream(ims);
					iv.setImageBitmap(b);
				} catch (OutOfMemoryError ex) {
					// Rethrown past the generic handler so the outer catch can clear the image
					// cache.
					throw ex;
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				} finally {
					Helper.closeStream(ims);
				}
				String s = SmileHelper.prefix;
				// In list mode description is empty, so the text becomes the prefix followed by a
				// space.
				if (description != null)
					s += " " + description;
				// The code itself is used as the description when SmileHelper disables descriptive
				// text.
				iv.setContentDescription(SmileHelper
						.addSmileDescriptions() ? s : code);
			} catch (OutOfMemoryError ex) {
				// could not alloc Bitmap
				ex.printStackTrace();
				Helper.reportError(ex);
				// Frees cached images after a failed bitmap allocation; the cell is still
				// returned, just without its new image.
				KApplication.getImageLoader().memoryCache.clear();
			}
			return view;
		}
	}

}
