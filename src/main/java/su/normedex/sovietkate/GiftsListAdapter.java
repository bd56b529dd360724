/*
 * Backs a list of received gifts. displayData swaps in a copy of the items and asks the list to
 * redraw. getView fills one reused row per item with the sender's avatar and name, a relative
 * time, the gift picture, an optional message and, when is_me is true, a privacy marker. Sender
 * data comes from the local user table, so a sender missing from it shows as a generic
 * group-member label. Both click listeners read what getView stored in the view tags: the sender
 * id on the avatar and the Gift on the gift image.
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

import su.normedex.sovietkate.api.Gift;
import su.normedex.sovietkate.api.GiftItem;
import su.normedex.sovietkate.api.User;

public class GiftsListAdapter extends BaseAdapter{
	
	/**
	 * Starts empty, so getCount returns 0 before the first displayData call.
	 */
	private ArrayList<GiftItem> items=new ArrayList<GiftItem>();
    private Activity activity;
    private View.OnClickListener user_click_listener=new View.OnClickListener(){
		
		@Override
		public void onClick(View view) {
			// The tag is null for rows whose sender could not be resolved, so taps on those
			// avatars do nothing.
			Long user_id=(Long)view.getTag();
        	if (user_id!=null && user_id>0){
				Helper.ShowProfile(String.valueOf(user_id), activity);
        	}
		}
	};
	
	private View.OnClickListener giftClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Any failure while opening the gift, including a missing tag, is logged and reported
			// rather than thrown out of the tap.
			try {
				Gift gift = (Gift) view.getTag();
				Helper.openPhoto(gift.thumb_256, activity, gift.thumb_256);
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex, null);
			}
		}
	};
    
    /**
     * Only decides whether getView shows the privacy marker.
     */
    private boolean is_me;
    
    public GiftsListAdapter(Activity activity, boolean is_me) {
    	this.activity=activity;
    	this.is_me = is_me;
    }
    
    public void displayData(ArrayList<GiftItem> items){
    	// A null list empties the current data. Otherwise the adapter keeps its own copy, so later
    	// changes to the caller's list are not seen until the next call.
    	if (items==null)
    		this.items.clear();
    	else
    		this.items=new ArrayList<GiftItem>(items);
    	notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position equal to the size yields null rather than an out-of-range exception; other
        // out-of-range positions still throw.
        if (position==items.size() )
        	return  null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, with -1 for the one-past-end position.
        if (position==items.size() )
        	return  -1;
        return  position;
    }
    
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    
    @Override
    public int getViewTypeCount() {
        return 1;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent){
    	try{

            // A non-null view is a recycled row, so every field below is set on each pass to
            // overwrite the previous item's content.
            if (view==null){
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.list_item_gift, parent, false);
            }
            
            GiftItem item=items.get(position);
            ImageView img_ava = (ImageView) view.findViewById(R.id.imageView_ava);
            TextView tv_from = (TextView) view.findViewById(R.id.textView_from);
            TextView tv_date = (TextView) view.findViewById(R.id.textView_date);
            ImageView img_gift = (ImageView) view.findViewById(R.id.img_gift);
            
            TextView tv_message = (TextView) view.findViewById(R.id.tv_message);
            TextView tv_privacy = (TextView) view.findViewById(R.id.tv_privacy);
            String from = item.message;
            boolean from_set=false;
            // The sender is shown only if from_id is positive and that user is already in the
            // local database.
            if (item.from_id!=null && item.from_id>0){
       		 	User u=KApplication.db.fetchUser(item.from_id);
       		 	if (u!=null){
        			from=u.first_name+" "+u.last_name;
        			img_ava.setTag(item.from_id);
        			img_ava.setOnClickListener(user_click_listener);
    	    		KApplication.getImageLoader().DisplayImage(u.photo_medium_rec, img_ava, true, 90,  Helper.getAvaStubId(), true);
    	    		from_set=true;
        		}			
        	}
        	// Resetting the tag and listener matters for recycled rows; otherwise a tap could open
        	// the profile of whoever the row showed before.
        	if (!from_set){
        		from = activity.getString(R.string.group_member);
        		img_ava.setTag(null);
    			img_ava.setOnClickListener(null);
    			img_ava.setImageResource( R.drawable.ava_stub);
        	}
        	
            tv_from.setText(from);
            tv_date.setText(Helper.getAgo(activity, item.date));
            img_gift.setOnClickListener(giftClickListener);
            img_gift.setTag(item.gift);
            KApplication.getImageLoader().DisplayImage(item.gift.thumb_256, img_gift, true, Helper.getDIP(256), R.drawable.gift_stab, false);
        	// A null or empty message hides the view with GONE, so it takes no space in the row.
        	if( item.message != null && item.message.length() >0 ){
        		tv_message.setText(item.message);
        		tv_message.setVisibility(View.VISIBLE);
        	}else{
        		tv_message.setText("");
        		tv_message.setVisibility(View.GONE);
        	}
        	// Example: is_me true with privacy 1 shows the marker, while privacy 0 or null, or
        	// is_me false, hides it.
        	if(is_me && item.privacy != null && item.privacy == 1){
        		tv_privacy.setVisibility(View.VISIBLE);
        	}else
        		tv_privacy.setVisibility(View.GONE);
        	
        	view.setTag(item);

            return view;
    	}catch(Throwable ex){
    		ex.printStackTrace();
    		Helper.reportError(ex);
    		return view;
    	}
    }

}
