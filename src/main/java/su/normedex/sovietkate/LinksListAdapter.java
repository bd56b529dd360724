/*
 * Lists Link objects as rows with a title, a description and an image. displayData replaces the
 * contents and refreshes the list. Each row's tag is its Link, and a row that fails to bind is
 * reported and returned as it stands.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Link;

public class LinksListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<Link> items;
	
	public LinksListAdapter(Activity activity){
		this.activity=activity;
		items = new ArrayList<Link>();
	}
	public void displayData(ArrayList<Link> data){
		if (data==null){
			items.clear();
		}
		else{
			// A new list is built from data, so the caller's list can change without affecting the
			// adapter; null clears instead.
			items = new ArrayList<Link>(data);
		}
		notifyDataSetChanged();
	}
	public int getCount() {
	    return items.size();
	}

	public Object getItem(int position) {
	    if (position==items.size())
	    	return null;
		Object res = items.get(position);
		return res;
	}

	public long getItemId(int position) {
	    if (position==items.size())
	    	return -1;
	    return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
		if (convertView==null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.link, parent, false);
		}
		Link item = items.get(position);
		TextView tvName=(TextView) convertView.findViewById(R.id.tvName);
		tvName.setText(item.title);
		
		TextView tvBody=(TextView) convertView.findViewById(R.id.tvBody);
		tvBody.setText(item.description);
		
		ImageView iv=(ImageView)convertView.findViewById(R.id.iv);
		KApplication.getImageLoader().DisplayImage(item.image_src, iv, true, 90, R.drawable.ic_ab_bookmarks_compat_holo, false);
		
		convertView.setTag(item);
		return convertView;
		}catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e, null);
			return convertView;
		}
	}


}
