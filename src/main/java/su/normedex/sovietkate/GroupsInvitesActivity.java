/*
 * Shows the groups the user has been invited to. onCreate attaches the list and adapter, then a
 * background thread asks the session for invites. The callback passes the inviters' ids on for
 * lookup and hands the groups to the UI thread for the adapter. Tapping a row saves that group
 * locally and opens its page.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.session.Callback;

public class GroupsInvitesActivity extends BaseActivity 
{
	private ListView group_list;
	private GroupsInvitesAdapter adapter;
	
	/**
	 * Receives the invites request result, and both the error and success paths hide the progress
	 * bar that refreshInThread showed.
	 */
	private Callback callback = new Callback(this)
	{
		@Override
		public void error(java.lang.Throwable e)
		{
			super.error(e);
			GroupsInvitesActivity.this.showProgressBar(false);
		}	
		
		@Override
		public void ready(Object result) {
			@SuppressWarnings("unchecked")
			ArrayList<Group> tmp = (ArrayList<Group>) result;
			// Only positive inviter ids are gathered. For example, groups invited by 5, 5 and null
			// give [5, 5], and nothing is passed on for a null or empty result.
			if(tmp!=null && tmp.size()>0){
				ArrayList<Long> inv = new ArrayList<Long>();
				for(Group g : tmp){
					if(g.invited_by!=null && g.invited_by>0) inv.add(g.invited_by);
				}
				KApplication.getMissingUsers(inv);
			}
			// Null is still forwarded, so the display step runs on every successful reply.
			requeryOnUiThread(tmp);
			GroupsInvitesActivity.this.showProgressBar(false);
		}
	};
	
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The row view's tag is expected to hold the Group bound to it, and rows without one
			// are ignored.
			Group group = (Group)v.getTag();
			if(group!=null){
				// The group is stored before opening its page, because only its gid travels in the
				// extra.
				KApplication.db.createOrUpdateGroup(group, false);
				Intent data = new Intent();
				data.setClass(GroupsInvitesActivity.this, GroupActivity.class);
				data.putExtra("su.normedex.sovietkate.group_id", group.gid);
				startActivity(data);
			}
		}
		
	};
	
	private void displayData(ArrayList<Group> groups)
	{
		// After onDestroy the adapter is null, so a late result is dropped here.
		if(adapter!=null) adapter.addData(groups);
	}
	
	private void refreshInThread()
	{
		new Thread() {
			@Override
			public void run() {
				showProgressBar(true);
				KApplication.session.getGroupsInvites(null, null, callback, GroupsInvitesActivity.this);
			}
		}.start();
	}
	
	private void requeryOnUiThread(final ArrayList<Group> groups)
	{
		if( isFinishing() )
			return;
		
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try{
					displayData(groups);
				}catch(Throwable e){
					e.printStackTrace();
					Helper.reportError(e);
				}
			}   		
    	});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		// Without a session there is nothing to query, so the screen closes before any layout is
		// set.
		if( KApplication.session == null )
		{
			finish();
			return;
		}
				
		setContentView(R.layout.groups_invites_act);
        
        setHeaderTitle(R.string.groups_invites);
		
		group_list = (ListView) findViewById(R.id.group_list);
		group_list.setOnItemClickListener(onItemClickListener);
		
		adapter = new GroupsInvitesAdapter(this);
		group_list.setAdapter(adapter);
		// Loading starts only after the adapter is attached, so displayData has somewhere to put
		// the result.
		refreshInThread();
		setButtonsBg();
	}
	
	@Override
	protected void onDestroy()
	{
		if(adapter!=null) 
		{
			// Clearing the field turns later callbacks into no-ops.
			adapter.Destroy();
			adapter = null;
		}
		super.onDestroy();
	}
}
