/*
 * Feeds a list view with friend lists, one row per list showing its name and a group icon. Each
 * row's tag is the list id, and setData replaces the contents and notifies the view.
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

import su.normedex.sovietkate.api.FriendsList;

public class FriendsListsAdapter extends BaseAdapter{
	private Activity mActivity;
	/**
	 * The adapter's own copy of the entries; setData refills it instead of keeping the caller's
	 * list.
	 */
	private ArrayList<FriendsList> mLists=new ArrayList<FriendsList>();
	
	public FriendsListsAdapter(ArrayList<FriendsList> list,Activity activity) {
		mActivity=activity;
		setData(list);
	}
	@Override
	public int getCount() {
		return mLists.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null, which getView renders as a blank row.
		if(position<mLists.size()){
			return mLists.get(position);
		}else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the list's lid, or -1 past the end.
		if(position<mLists.size())
			return mLists.get(position).lid;
		else
			return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v=convertView;
		// Recycled rows are reused; only a missing view is inflated.
		if(v==null){
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.short_list_item_layout, parent, false);
		}

		TextView tv_item_title = (TextView) v.findViewById(R.id.tv_item_title);
		FriendsList info = (FriendsList)getItem(position);
		ImageView iv_item_icon = (ImageView) v.findViewById(R.id.iv_item_icon);

		if(info!=null){
			tv_item_title.setText(info.name);
			// the list id is read back as the tag when an item is clicked
			v.setTag(info.lid);
			iv_item_icon.setImageResource(R.drawable.icon_group);
		}else{
			// Blank rows clear text, tag and icon so a recycled view shows nothing of its last
			// item.
			tv_item_title.setText("");
			v.setTag(null);
			iv_item_icon.setImageResource(0);
		}

		return v;
	}

	public void setData(ArrayList<FriendsList> list)
	{
		// A null list leaves the adapter empty; the change notice is sent either way.
		mLists.clear();
		if(list!=null){
			for(FriendsList item:list){
				mLists.add(item);
			}
		}
		notifyDataSetChanged();
	}
}
