/*
 * Feeds a ListView with birthday rows, each an Object array: element 0 is an Integer kind, element
 * 1 a User for person rows, and element 2 the date text. Kind 0 rows show only a date group
 * header. Kind 1 rows show the person's name, date and avatar. displayNewData swaps the whole list
 * and asks the list to redraw.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;

public class BirthdaysListAdapter extends BaseAdapter {
	private ArrayList<Object[]> all_items;	
	private Activity activity;
	
	public BirthdaysListAdapter(ArrayList<Object[]> all_items, Activity activity)
	{
		this.all_items=all_items;
		this.activity=activity;
	}
	
	
	public void displayNewData(ArrayList<Object[]> all_items) {
		this.all_items=all_items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return all_items.size();
	}
	@Override
	public Object getItem(int position) {
		// getItem and getItemId treat a position equal to the size as a sentinel and return null
		// and -1, though getCount never reports that position.
		if (position==all_items.size()) return null; 
		return all_items.get(position);
	}
	@Override
	public long getItemId(int position) {
		if (position==all_items.size()) return -1;
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.birthday_row, parent, false);
		}
		Integer friendly_or_date=(Integer)(all_items.get(position)[0]);
		String date_txt=(String)(all_items.get(position)[2]);

		// Both sections are set on every bind because convertView may be a recycled row of the
		// other kind; a kind other than 0 or 1 hides both.
		v.findViewById(R.id.birthday_line).setVisibility(friendly_or_date==1?View.VISIBLE:View.GONE);
		v.findViewById(R.id.group_header).setVisibility(friendly_or_date==0?View.VISIBLE:View.GONE);
		if (friendly_or_date==0){
			TextView tv_date_group=(TextView) v.findViewById(R.id.tv_date_group);
			tv_date_group.setText(date_txt);	
			// Header rows clear the tag so a recycled view does not keep the user id of the row it
			// showed before.
			v.setTag(null);
		}else if(friendly_or_date==1){
			User user=(User)(all_items.get(position)[1]);
			ImageView avatar=(ImageView) v.findViewById(R.id.iv_avatar);		
			TextView tv_title=(TextView) v.findViewById(R.id.tv_text);		
			TextView tv_date=(TextView) v.findViewById(R.id.tg_date);
			tv_date.setText(date_txt);
			tv_title.setText(user.first_name+" "+user.last_name);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, avatar, true, 90, Helper.getAvaStubId(), true);
			// The uid is stored as a decimal string in the view tag, so code that receives the row
			// view can recover the user.
			v.setTag(String.valueOf(user.uid));
		}
		return v;
	}
	
	}
