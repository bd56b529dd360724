package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.theme.ColorTheme;

/**
 * Rows of group invitations with accept and decline buttons, plus a "maybe" button for group type
 * 2. Answering removes the row from the list.
 */
public class GroupsInvitesAdapter  extends BaseAdapter
{
	private Activity activity;
	private ArrayList<Group> items;
	
	private OnClickListener accept_click_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			accept(v,true,false); 
		}
	};
	
	private OnClickListener cancel_click_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			accept(v,false,false); 
		}
	};
	
	private OnClickListener maybe_click_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			accept(v,true,true); 
		}
	};
	
	/**
	 * a chooses join or leave. u sends 1 as the "not sure" flag. The row is removed before the
	 * request is sent, and no callback is passed.
	 */
	private void accept(View v, boolean a, boolean u) {
		Group group = (Group)v.getTag();
		if(group!=null){
			final boolean accept = a;
			final boolean not_sure = u;
			final long group_id = group.gid;			
			// The tag is the same Group object held in items, so remove(Object) finds it.
			items.remove(group);
			notifyDataSetChanged();
			new Thread() {
				@Override
				public void run() {
					if(accept)
						KApplication.session.joinGroup(group_id, not_sure==true?1:null, null, activity);
					else
						KApplication.session.leaveGroup(group_id, null, activity);
				}
			}.start();
		}
	}

	public GroupsInvitesAdapter(Activity a){
		super();		
		activity = a;
		items = new ArrayList<Group>();		
	}
	
	private void setButtonsBg(View contentView)
	{
		// Only a custom theme replaces the layout's own button backgrounds.
		if( !BaseActivity.IsCustomTheme )
			return;
		
		contentView.findViewById(R.id.accept_btn).setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
		contentView.findViewById(R.id.cancel_btn).setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
		contentView.findViewById(R.id.btn_meybe).setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
	}
	
	/**
	 * After this, items is null and getCount would throw. The activity drops its reference right
	 * after calling this.
	 */
	public void Destroy()
	{
		items.clear();
		items = null;
		activity = null;
	}

	public void addData(ArrayList<Group> new_data)
	{    			
		// A null or empty list changes nothing and triggers no redraw.
		if(new_data==null || new_data.size()==0 )
		{
			return;
		}
		
		for(Group group : new_data)
			items.add(group);
		
		notifyDataSetChanged();	
	}

	@Override
	public int getCount() {

		return items.size();
	}


	@Override
	public Object getItem(int position) {
		// A position past the end gives null instead of throwing.
		if(items.size()-1<position) return null;
		return items.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The id is the position itself, or -1 past the end.
		if(items.size()-1<position) return -1;
		return (long) position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		// Any binding failure is reported, and the partly filled view is still returned.
		try{
			if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.groups_invites_act_list_item, parent, false);
            }
			        
			Group group = (Group) items.get(position);

			TextView groupTitileView = (TextView) v.findViewById(R.id.group_title);
			groupTitileView.setText(group.name);
			
			ImageView groupAva = (ImageView) v.findViewById(R.id.group_ava);
            TextView tvInvitedBy = (TextView) v.findViewById(R.id.tv_invited_by);
            // The inviter is read from the local db, where the activity asked for missing users to
            // be loaded.
            if (group.invited_by != null && group.invited_by > 0) {
                User invitedBy = KApplication.db.fetchUser(group.invited_by);
                tvInvitedBy.setText(activity.getString(R.string.str_inv_by) + " " + invitedBy.first_name + " " + invitedBy.last_name);
            }
            else{
                tvInvitedBy.setText("");
            }
            KApplication.getImageLoader().DisplayImage(
					group.photo_medium, groupAva, true,
					90, Helper.getAvaStubId(), true);
									
			View accept_btn = v.findViewById(R.id.accept_btn);
			// One shared listener serves every row. The tag tells it which group was answered.
			accept_btn.setTag(group);
			accept_btn.setOnClickListener(accept_click_listener);
			
			View cancel_btn = v.findViewById(R.id.cancel_btn);
			cancel_btn.setTag(group);
			cancel_btn.setOnClickListener(cancel_click_listener);
			
			// the "maybe" answer is offered only for group type 2
			if(2==group.type){
				View ll = v.findViewById(R.id.btn_meybe_ll);
				ll.setVisibility(View.VISIBLE);
				View maybe_btn = v.findViewById(R.id.btn_meybe);
				maybe_btn.setTag(group);
				maybe_btn.setOnClickListener(maybe_click_listener);
			}
			
			// The activity's row click listener reads this tag.
			v.setTag(group);			

			setButtonsBg(v);
			
		}catch(Exception e){
			e.printStackTrace();
			Helper.reportError(e);
		}
		return v;
	}
}
