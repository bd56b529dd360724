/*
 * Shows a group's contacts passed in the intent, resolving contacts that point to a user into full
 * profiles. onCreate reads the contacts and calls getProfiles, which fetches profiles for their
 * user ids on a background thread. profiles_callback pairs each contact with its profile,
 * classifies it as user, phone or email, and posts the list to the UI thread, where displayData
 * creates the adapter on first use. A tap opens the profile, dialer or email composer according to
 * the type, and a long press on a user offers messages or a new message.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.ContactsListAdapter.ContactItem;
import su.normedex.sovietkate.ContactsListAdapter.ContactType;
import su.normedex.sovietkate.api.Contact;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class GroupContactsActivity extends BaseActivity
{
	/**
	 * Read from the intent extra in onCreate; getProfiles and profiles_callback both iterate it.
	 */
	private ArrayList<Contact> contacts;
	/**
	 * Rebuilt by profiles_callback on each result and cleared first, so repeated results do not
	 * duplicate rows.
	 */
	private ArrayList<ContactsListAdapter.ContactItem> items = new ArrayList<>();
	

	private ListView lv_list;
	private ContactsListAdapter adapter;
	
	
	private Callback profiles_callback = new Callback(this)
	{	
		@Override
		public void ready(Object data)
		{
			ArrayList<User> users = (ArrayList<User>)data;

            showProgressBar(false);

            items.clear();

            for (Contact contact : contacts)
            {
                ContactItem item = new ContactItem();
                item.contact = contact;

                // Contacts with a user id are typed USER even if their profile is missing from the
                // reply, in which case item.user stays null.
                if (contact.user_id != null)
                {
                    item.type = ContactType.USER;

                    // Linear match by uid, so n contacts and m profiles cost up to n×m
                    // comparisons.
                    if (users != null)
                        for (User user : users)
                            if (user.uid == contact.user_id)
                            {
                                item.user = user;
                                break;
                            }
                } else
                {
                    // A contact without a user id is treated as a phone contact when it has a
                    // phone number, otherwise as an email contact.
                    if (Helper.isNotEmpty(contact.phone))
                        item.type = ContactType.PHONE;
                    else
                        item.type = ContactType.EMAIL;
                }

                items.add(item);
            }

            displayDataInUI(items);
		}

		@Override
		public void error(Throwable e)
		{
			super.error(e);

            showProgressBar(false);
		}
	};
	
	
	
	private void displayData(ArrayList<ContactsListAdapter.ContactItem> photos)
	{
		try
		{
            // The adapter is created on the first display only; later results reuse it through
            // adapter.displayData.
            if (adapter == null)
            {
                adapter = new ContactsListAdapter(this);
                lv_list.setAdapter(adapter);
            }

            adapter.displayData(photos);
		} catch (Exception e)
		{
			Helper.reportError(e);
			displayToast(e.getMessage());
            e.printStackTrace();
		}
	}
	
	
	private void displayDataInUI(final ArrayList<ContactsListAdapter.ContactItem> users)
	{
		// Results can arrive after the user has left, and nothing is posted to the UI then.
		if (isFinishing())
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				displayData(users);
			}
		});
	}
	
	
	private void getProfiles()
	{
		showProgressBar(true);

		new Thread()
		{
			public void run()
			{					
                // Only contacts with a user id are sent; phone and email contacts need no lookup.
                ArrayList<Long> uids = new ArrayList<>();

				for (Contact contact : contacts)
                {
                    if (contact.user_id != null)
                        uids.add(contact.user_id);
                }

				// Requests the photo_100 and online fields; the result goes to profiles_callback,
				// which hides the progress bar shown above.
				KApplication.session.getProfiles(uids, null, "photo_100,online", "nom", profiles_callback, GroupContactsActivity.this);
			}
		}.start();
	}


    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(android.widget.AdapterView<?> adapterView, View v, int i, long l)
        {
            // The ContactItem is read from the row view's tag rather than looked up by position.
            ContactItem item = (ContactItem)v.getTag();

            if (item.type == ContactType.USER && item.user != null)
            {
                // The profile is saved to the local database before it is opened.
                KApplication.db.createOrUpdateUser(item.user, false);
                Helper.ShowProfile(String.valueOf(item.user.uid), GroupContactsActivity.this);
            } else if ((item.type == ContactType.PHONE))
                Helper.onDial(GroupContactsActivity.this, item.contact.phone);
            else
                Helper.onEmail(GroupContactsActivity.this, item.contact.email, null, null);

        }
    };


    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View v, int i, long l)
        {
            ContactItem item = (ContactItem)v.getTag();

            // Only USER rows get a menu; other rows return true, so the long press is consumed
            // with no action.
            if (item.type == ContactType.USER)
            {
                User user = item.user;

                // Returning false when the profile did not load leaves the long press unhandled.
                if (user == null)
                    return false;

                KApplication.db.createOrUpdateUser(user, false);

                // Kept as a string for ProfileFragment.showNewMessage and parsed back to a long
                // for showMessages.
                final String user_id = String.valueOf(user.uid);

                final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

                menuItems.add(new MenuItemDetails(R.string.label_messages, 1));
                menuItems.add(new MenuItemDetails(R.string.action_message, 2));

                final AlertDialog dlg = new AlertDialog.Builder(Helper.getBaseActivity(GroupContactsActivity.this))
                        .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (menuItems.get(which).code)
                                {
                                    case 1: Helper.showMessages(Long.parseLong(user_id), GroupContactsActivity.this); break;
                                    case 2: ProfileFragment.showNewMessage(user_id, GroupContactsActivity.this); break;
                                }
                            }
                        })
                            .create();

                    dlg.setCanceledOnTouchOutside(true);
                    dlg.show();

                return true;
            } else
            {
                return true;
            }
        }
    };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);

		setHeaderTitle(R.string.label_members_2);

		contacts = (ArrayList<Contact>)getIntent().getSerializableExtra("su.normedex.sovietkate.contacts");

		lv_list = (ListView)findViewById(R.id.simple_list);
        lv_list.setOnItemClickListener(onItemClickListener);
        lv_list.setOnItemLongClickListener(onItemLongClickListener);

		getProfiles();
	}
	

	@Override
	public void onDestroy()
	{
		// Detaching the adapter on destroy drops the list's reference to it.
		if (lv_list != null)
			lv_list.setAdapter(null);
		
		super.onDestroy();
	}
}
