/*
 * Lists the users and communities banned in one group and lets an admin add, edit or lift bans.
 * onCreate takes the group id from the intent and starts refreshInThread, whose background request
 * ends in callback, which swaps in the new items list and rebinds it through displayData on the UI
 * thread. Tapping a row opens a menu to view the banned profile or community, edit the ban in
 * GroupBanActivity (request 1) or unban it. The add button turns a profile link into a user id and
 * opens GroupBanActivity for a new ban (request 2). onActivityResult patches the edited item for
 * request 1 and reloads the whole list for request 2.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.BanInfo;
import su.normedex.sovietkate.api.GroupBanItem;
import su.normedex.sovietkate.session.Callback;

public class GroupBannedActivity extends BaseActivity
{
	/**
	 * Shared by the click handler, removeItem and onActivityResult; displayData hands this same
	 * list object to the adapter, so changes made here show after notifyDataSetChanged.
	 */
	private ArrayList<GroupBanItem> items = new ArrayList<GroupBanItem>();
	private ListView lv_banned_list;
	private GroupBannedAdapter adapter;
    /**
     * Taken from the intent in onCreate; 0 means no id was passed, and the activity then closes.
     */
    private long group_id;

	private Callback callback = new Callback(this)
	{	
		@Override
		public void ready(Object data)
		{
			ArrayList<GroupBanItem> banned_list = (ArrayList<GroupBanItem>)data;
			
			if (banned_list != null)
			{
				items = banned_list;
			} else
			{
				// A null result becomes an empty list so the adapter and the click handler never
				// see null.
				items = new ArrayList<GroupBanItem>();
			}
			
			displayData();
			showProgressBar(false);
		}

		@Override
		public void error(Throwable e)
		{
			super.error(e);

            Helper.reportError(e);
            showProgressBar(false);
		}
	};
	
	
	private void displayData()
	{
		// Results can arrive after the user has left; returning early avoids touching the views of
		// a finishing activity.
		if (isFinishing())
				return;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A fresh adapter is built on each load because ready reassigns items, so the
				// adapter must wrap the new list object rather than the old one.
				adapter = new GroupBannedAdapter(GroupBannedActivity.this, items);
				
				if (lv_banned_list != null)
					lv_banned_list.setAdapter(adapter);
			}
		});
	}
	
	
	private Callback delete_callback = new Callback(this)
	{
		@Override
		public void ready(Object data)
		{
			// Success needs no list change, since removeItem already dropped the row before the
			// request started.
			showProgressBar(false);
		}

        @Override
        public void error(Throwable e)
        {
            super.error(e);

            showProgressBar(false);
            Helper.reportError(e);

            // The row was already removed locally, so on failure the list is reloaded from the
            // server to match its real state.
            refreshInThread();
        }

	};
	
	
	@Override
	protected void onRefreshButton()
	{
		refreshInThread();
	}
	
	
	@Override
	protected void onAddButton()
	{
		showAddProfileLinkDialog();
	}


	
	@SuppressLint("InflateParams")
	private void showAddProfileLinkDialog()
	{
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		
		build.setTitle(R.string.action_add);
			
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.dialog_input, null);

        final EditText input_name = (EditText)view.findViewById(R.id.etName);

        build.setView(view);

		build.setPositiveButton(R.string.action_forward, new DialogInterface.OnClickListener()
		{           
			public void onClick(DialogInterface dialog, int which)
			{
                String s = input_name.getText().toString();

                // Empty input closes the dialog without any lookup.
                if (s.length() == 0)
                    return;

                // The typed link is turned into a numeric user id; when the result is null nothing
                // opens.
                Helper.getUserIdFromLink(s, new Callback(null)
                {
                    @Override
                    public void ready(Object data)
                    {
                        Long user_id = (Long)data;

                        if (user_id != null)
                            showGroupBlockActivity(user_id);
                    }
                }, GroupBannedActivity.this);
			}
		});			
			
		build.setNegativeButton(R.string.action_cancel, null);

		final AlertDialog dlg = build.create();
			
			
		dlg.setCanceledOnTouchOutside(true);
			
		dlg.show();
	}



	public void showGroupBlockActivity(final long user_id)
	{
		// The lookup result may arrive after the activity has begun finishing, in which case no
		// new screen is started.
		if (isFinishing())
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent();
				
				intent.setClass(GroupBannedActivity.this, GroupBanActivity.class);

                intent.putExtra("su.normedex.sovietkate.group_id", group_id);
				intent.putExtra("su.normedex.sovietkate.user_id", user_id);

				// Request code 2 marks a new ban; onActivityResult answers it with a full reload.
				startActivityForResult(intent, 2);			
			}
		});
	}


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            final GroupBanItem item = items.get(position);
            // Menu codes are 0 community page, 1 profile, 2 unban and 3 ban details; the switch
            // acts on code rather than position because the first entry depends on whether the
            // item is a user.
            final ArrayList<MenuItemDetails> menus = new ArrayList<>();

            if (item.user != null)
                menus.add(new MenuItemDetails(R.string.label_profile, 1));
            else
                menus.add(new MenuItemDetails(R.string.label_community, 0));

            menus.add(new MenuItemDetails(R.string.action_banning_details, 3));
            menus.add(new MenuItemDetails(R.string.action_unbanning, 2));

            // GroupBannedAdapter.getView stores the row's display name as the view tag, used here
            // as the dialog title.
            String name = (String)v.getTag();

            AlertDialog dlg = new AlertDialog.Builder(GroupBannedActivity.this)
            .setTitle(name)
            .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (menus.get(which).code)
                    {
                        case 0:
                        {
                            Helper.showGroup(item.group.gid, GroupBannedActivity.this);
                        }
                        break;

                        case 1:
                        {
                            // Stores the banned user or group in the local database before opening
                            // the profile.
                            simpleSaveUser(item);
                            Helper.ShowProfile(item.user.uid, GroupBannedActivity.this);
                        }
                        break;

                        case 2: removeItem(item); break;

                        case 3:
                        {
                            simpleSaveUser(item);
                            showBanSettings(item);
                        }
                        break;
                    }
                }
            })
            .create();

            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        }
    };


    /**
     * Request code 1 carries the current ban_info so GroupBanActivity can edit it; the returned
     * result is merged back by user id in onActivityResult.
     */
    private void showBanSettings(GroupBanItem item)
    {
        Intent intent = new Intent();

        intent.setClass(this, GroupBanActivity.class);

        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        intent.putExtra("su.normedex.sovietkate.user_id", item.getId());
        intent.putExtra("su.normedex.sovietkate.ban_info", item.banInfo);

        startActivityForResult(intent, 1);
    }


    private void simpleSaveUser(GroupBanItem item)
    {
        if (item.user != null)
            KApplication.db.createOrUpdateUser(item.user, false);

        if (item.group != null)
            KApplication.db.createOrUpdateGroup(item.group, false);
    }


    private void removeItem(GroupBanItem item)
    {
        // Removed locally first so the row disappears at once; delete_callback reloads the list if
        // the server call fails.
        items.remove(item);

        if (adapter != null)
            adapter.notifyDataSetChanged();

        deleteInThread(item.getId());
    }


	public void deleteInThread(final Long user_id)
	{				
		new Thread()
		{
			public void run()
			{
                showProgressBar(true);
				KApplication.session.deleteGroupBanUser(group_id, user_id, delete_callback, GroupBannedActivity.this);	
			}
		}.start();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && requestCode == 1 && data != null)
		{
			// The returned id picks which item to patch: a result for id 42 updates the banInfo of
			// the row whose getId() is 42; if no row matches, nothing changes but the adapter is
			// still notified.
			long user_id = data.getLongExtra("su.normedex.sovietkate.user_id", 0);
			BanInfo  banInfo = (BanInfo)data.getSerializableExtra("su.normedex.sovietkate.ban_info");

			// A result without ban_info leaves the list untouched.
			if (banInfo == null)
				return;

            GroupBanItem banItem = null;

            for (GroupBanItem item : items)
            {
                if (item.getId() == user_id)
                {
                    banItem = item;
                    break;
                }
            }

            if (banItem != null)
                banItem.banInfo = banInfo;


            if (adapter != null)
                adapter.notifyDataSetChanged();

		} else if (resultCode == RESULT_OK && requestCode == 2)
		{
			refreshInThread();
		}	
	}

	
	public void refreshInThread()
	{
		new Thread()
		{
			public void run()
			{
                showProgressBar(true);

                // The reply, success or error, arrives in callback, which also hides the progress
                // bar shown above.
                KApplication.session.getGroupBannedUsers(group_id, null, 200L, null, callback, GroupBannedActivity.this);
			}
		}.start();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_banned);

		setHeaderTitle(R.string.title_group_block); 

		setupRefreshButton();
        setupAddButton();

        View plus = findViewById(R.id.btnAdd);

        if (plus != null)
            plus.setContentDescription(getText(R.string.add));

		lv_banned_list = (ListView)findViewById(R.id.lvBannedList);
		lv_banned_list.setOnItemClickListener(itemClickListener);

        Intent intent = getIntent();
		
		group_id = intent.getLongExtra("su.normedex.sovietkate.group_id", 0);

        // Without a group id every request would target group 0, so the screen closes instead.
        if (group_id == 0)
        {
            finish();
            return;
        }
		
		refreshInThread();
	}
}
