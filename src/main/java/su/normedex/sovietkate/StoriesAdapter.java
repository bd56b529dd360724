/*
 * Shows a list of stories as rows built from item_story, each with a preview image and the avatar
 * of the story's owner. getView inflates a row only when no recycled view is supplied, then loads
 * the preview and looks up the owner in the local database. A positive owner_id is read as a user,
 * and any other value as a group with the sign flipped. The owner id is stored as a tag on the
 * avatar, so the shared click listener can open the right profile or group.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Story;
import su.normedex.sovietkate.api.User;

public class StoriesAdapter extends BaseAdapter {


	private ArrayList<Story> items;
	private Activity activity;

	public StoriesAdapter(ArrayList<Story> optionsObjects, Activity activity) {
		super();
		this.items = optionsObjects;
		this.activity=activity;
	}

	/**
	 * Clears the adapter's reference to the activity. getView and the avatar click handler both
	 * read that reference.
	 */
	public void Destroy(){
		activity=null;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_story, parent, false);
		}

		Story o = (Story)getItem(position);
		ImageView iv_v = (ImageView) v.findViewById(R.id.iv_story_photo);
		String img_url="";
		// When a story has both a photo and a video, the video frame wins because it is assigned
		// last. With neither, the loader gets an empty URL.
		if (o.photo!=null) img_url=o.photo.src_256;
		if (o.video!=null) img_url=o.video.image_big;
		
		KApplication.getImageLoader().DisplayImage(img_url, iv_v, true, Helper.getDIP(100), Helper.getDIP(130), R.drawable.story, false, false,false);
		
		String ava="";
		String title = "";
		// The sign of owner_id picks the lookup: 42 fetches user 42, while -42 fetches group 42.
		// Zero falls into the group branch. If the lookup finds nothing, the avatar and title stay
		// empty.
		if (o.owner_id>0)
		{
			User u=KApplication.db.fetchUser(o.owner_id);
			if (u!=null)
			{
				ava=u.photo_medium_rec;
				title=u.first_name+" "+u.last_name;
			}
		}
		else
		{
			Group g=KApplication.db.fetchGroup(-o.owner_id);
			if (g!=null)
			{
				ava=g.photo_medium;
				title=g.name;
			}
		}
		ImageView iv_ava = (ImageView) v.findViewById(R.id.iv_story_ava);
		KApplication.getImageLoader().DisplayImage(ava, iv_ava, true, 90, Helper.getAvaStubId(),true);
		iv_ava.setOnClickListener(userPhotoOnClickListener);
		// The listener below casts this tag back to Long, so the tag must stay a boxed long value.
		iv_ava.setTag(R.id.tag_user_id, o.owner_id);

		iv_ava.setContentDescription(activity.getString(R.string.profile)+ " "+title);
		iv_v.setContentDescription("История от "+title);
		return v;
	}

	View.OnClickListener userPhotoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Long uid  = (Long)v.getTag(R.id.tag_user_id);
			// Uses the same sign rule as getView: a negative id is negated and opened as a group.
			if (uid > 0)
				NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
			else
				NewsCursorAdapter.ShowGroup(-uid, activity);
		}
	};
}
