/*
 * Turns a list of games into rows showing icon, title, genre, member count and, when any friends
 * play, a friend count. Each row's tag is the game's platform_id, which the click handler reads.
 * Destroy clears the held activity.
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

import su.normedex.sovietkate.api.Game;

public class GamesAdapter extends BaseAdapter{
	private Activity activity;
	/**
	 * The adapter's own copy of the constructor's list; a null list gives an empty adapter.
	 */
	private ArrayList<Game> items=new ArrayList<Game>();

	public GamesAdapter(ArrayList<Game> list,Activity activity_) {
		if(list!=null){
			for(Game item:list)
				items.add(item);
		}
		activity=activity_;
	}

	public void Destroy(){
		activity=null;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position equal to the count gives null, which getView renders as a blank row.
		if(position==items.size())return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		if(position==items.size())return -1;
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		// Only a missing view is inflated; a recycled row has every field overwritten below.
		if(v==null){
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.games_catalog_item_layout, parent, false);
		}
		ImageView iv=(ImageView)v.findViewById(R.id.iv_icon);
		TextView tv_name=(TextView)v.findViewById(R.id.tv_name);
		TextView tv_description=(TextView)v.findViewById(R.id.tv_description);
		TextView tv_friends=(TextView)v.findViewById(R.id.tv_friends);
		TextView tv_stats=(TextView)v.findViewById(R.id.tv_stats);

		Game item=(Game)getItem(position);
		if(item!=null){
			// The icon comes from icon_200 through the shared image loader.
			KApplication.getImageLoader().DisplayImage(item.icon_200,iv, true, 90, R.drawable.ic_launcher, false);
			tv_name.setText(item.title);
			tv_description.setText(item.genre);
			tv_stats.setText(activity.getString(R.string.members)+" "+item.members_count);
			// The friends line shows only when the array has entries, so three friends give the
			// label followed by 3; otherwise it is emptied and hidden.
			if(item.friends!=null&&item.friends.length>0){
				tv_friends.setVisibility(View.VISIBLE);
				tv_friends.setText(activity.getString(R.string.label_friends)+" "+String.valueOf(item.friends.length));
			}else{
				tv_friends.setText("");
				tv_friends.setVisibility(View.GONE);
			}
			v.setTag(item.platform_id);
		}else{
			tv_name.setText("");
			tv_description.setText("");
			tv_friends.setText("");
			tv_stats.setText("");
			// Blank rows reset every field so a reused view shows nothing of its previous game.
			iv.setImageResource(R.drawable.ic_launcher);
			v.setTag(null);
		}
		return v;
	}

	
}
