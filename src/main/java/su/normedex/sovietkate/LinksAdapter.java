/*
 * Binds cursor rows with title, description, url, image_src and link_id columns to link rows. Each
 * bound view carries the url as its default tag, and the name, image uri and link_id under view-id
 * keys, for handlers to read back.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LinksAdapter extends CursorAdapter {

	public LinksAdapter(Activity activity, Cursor c) {
		super(activity, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tvName=(TextView) view.findViewById(R.id.tvName);
		String name=cursor.getString(cursor.getColumnIndex("title"));
		tvName.setText(name);
		
		TextView tvBody=(TextView) view.findViewById(R.id.tvBody);
		tvBody.setText(cursor.getString(cursor.getColumnIndex("description")));
		
		view.setTag(cursor.getString(cursor.getColumnIndex("url")));
		String uriImage=cursor.getString(cursor.getColumnIndex("image_src"));
		view.setTag(R.id.tvName, name);
		view.setTag(R.id.iv, uriImage);
		view.setTag(R.id.tvBody, cursor.getString(cursor.getColumnIndex("link_id")));	
		ImageView iv=(ImageView)view.findViewById(R.id.iv);
		// A null or empty image uri falls back to the shared links bitmap, which also replaces any
		// image a recycled view was showing.
		if (uriImage!=null && uriImage.length()>0){
			KApplication.getImageLoader().DisplayImage(uriImage, iv, true, 90, Helper.getAvaStubId(), true);
		}
		else{
            Bitmap bitmap = Helper.getLinksAvatar();
			iv.setImageBitmap(bitmap);
		}
		
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.link, parent, false);
		return v;
	}
	/**
	 * Errors from binding are reported and then rethrown wrapped, so the list still fails rather
	 * than showing a half-bound row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=null;
		try{
			v=super.getView(position, convertView, parent);
		}catch (Throwable e) {
			Helper.reportError(e);
			throw new RuntimeException(e);
		}
		return v;
	}

}
