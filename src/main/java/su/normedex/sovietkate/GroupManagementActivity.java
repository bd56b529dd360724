/*
 * Lists the managers of one group and lets the user message them, edit their role, dismiss them,
 * or promote a new one. refreshInThread asks the session on a worker thread for the group's
 * managers. members_callback then stores the result in members and hands it to
 * GroupManagersAdapter on the UI thread. A trailing pseudo-entry with role "add", appended by the
 * adapter, starts a user search. The picked user, like an existing manager chosen for editing, is
 * then passed to EditGroupManagerActivity. A successful edit or dismissal reloads the list from
 * the session instead of changing it locally.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Contact;
import su.normedex.sovietkate.api.User;

public class GroupManagementActivity extends BaseActivity {
	/**
	 * Request code for EditGroupManagerActivity; an OK result from it reloads the managers.
	 */
	static int REFRESH_REQUEST_CODE=1;
	/**
	 * Request code for the user search started from the "add" row; its result leads on to the edit
	 * screen.
	 */
	static int PROMOTE_REQUEST_CODE=2;
	
	/**
	 * Only one page is requested, at offset 0, so at most this many managers are loaded.
	 */
	private int user_page_size = 50;
	private ArrayList<User> members = new ArrayList<User>();
	private long group_id;
	private String user_name;
	private GroupManagersAdapter adapter;
	
	private su.normedex.sovietkate.session.Callback members_callback = new su.normedex.sovietkate.session.Callback(this){
        @Override
        public void error(Throwable error) {
            super.error(error);
            showProgressBar(false);
        }
        @Override
		public void ready(Object result) {
            if (GroupManagementActivity.this == null) return;
            // A null result keeps the previously loaded members, and the list is redrawn either
            // way.
            ArrayList<User> list = (ArrayList<User>) result;
			showProgressBar(false);
        	if(list!=null) {
        	    members = list;
        	}
        	displayDataInUI(members);
			
		}
	};
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            User user = (User)view.getTag();
            if(user == null) return;
            // The "add" row is the adapter's pseudo-entry, not a real user, so it opens the search
            // instead of the menu.
            if(user.role != null && user.role.equals("add")) {
            	addNewManager();
                return;
            }
            
            // The tapped user's data is written to the local database, and their name is kept for
            // the toast shown after a dismissal.
            KApplication.db.createOrUpdateUser(user, false);
            // The id and role are copied into final locals because the dialog's click handler runs
            // later, inside an anonymous class.
            final String user_id = String.valueOf(user.uid);
            final String role = user.role;
            GroupManagementActivity.this.user_name = user.first_name + " " + user.last_name;
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
                menuItems.add(new MenuItemDetails(R.string.messages, 1));
                menuItems.add(new MenuItemDetails(R.string.edit, 2));
                // The dismiss item is left out for the creator, and also when the role is null.
                if(user.role != null && !user.role.equals("creator")) {
                	menuItems.add(new MenuItemDetails(R.string.dismiss, 3));
                }
            AlertDialog dlg = new AlertDialog.Builder(Helper.getBaseActivity(GroupManagementActivity.this))
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        // The tapped index is mapped back to its item, so the item codes, not the
                        // positions, choose the action; this matters because the dismiss item may
                        // be missing.
                        MenuItemDetails mi = menuItems.get(which);
                        switch (mi.code) {
                        case 1:
                            Helper.showMessages(Long.parseLong(user_id), GroupManagementActivity.this);
                            break;    
                        case 2:
                            showEditActivity(Long.parseLong(user_id), role);
                            break;
                        case 3:
                            dismissManager(Long.parseLong(user_id));
                            break;
                        }
                    }
                }).create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        }};
	private ListView lv_list;
	private ArrayList<Contact> contacts;
	
        private void addNewManager(){
        	Intent intent = new Intent(this, SearchActivity.class);
        	intent.putExtra("su.normedex.sovietkate.search_user", true);
        	intent.putExtra("su.normedex.sovietkate.members_for_group", group_id);
        	intent.putExtra("su.normedex.sovietkate.select_user", true);
        	startActivityForResult(intent, PROMOTE_REQUEST_CODE);
        }
        private void dismissManager(final long user_id){
        	showProgressBar(true);
			Runnable task = new Runnable() {
				public void run() {
					// Without a session, no request is sent.
					if(KApplication.session == null) return;
					// Sent with all five optional fields null; dismiss_callback treats an Integer
					// result of 1 as success.
					KApplication.session.groupsEditManager(group_id, user_id, null, null, null, null, null, dismiss_callback, GroupManagementActivity.this);
				}
			};
			new Thread(task).start();
        }
        private su.normedex.sovietkate.session.Callback dismiss_callback = new su.normedex.sovietkate.session.Callback(this){
            @Override
            public void error(Throwable error) {
            	super.error(error);
            	showProgressBar(false);
            }
            @Override
    		public void ready(Object result) {
        		showProgressBar(false);
        		Integer res = (Integer)result;
        		// Any other result, including null, only hides the progress bar, with no message
        		// and no reload.
        		if(res!=null && res == 1) {
        			onComletedDismiss();
        		}
            }
        };
        private void displayData(ArrayList<User> users){
            try {
                if(adapter == null) {
                    adapter = new GroupManagersAdapter(this);
                    lv_list.setAdapter(adapter);
                }
                adapter.displayData(users);

            } catch (Exception e) {
            	Helper.reportError(e);
                displayToast(e.getMessage());
                e.printStackTrace();
            }
        }
        private void displayDataInUI(final ArrayList<User> users){
            // Results arrive on the session's thread, so redrawing is posted to the UI thread and
            // skipped once the activity is finishing.
            if (isFinishing()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayData(users);
                }
            });
        }
        
        private void onComletedDismiss(){
        	// Uses the name saved when the row was tapped, then reloads the managers from the
        	// session.
        	displayToast(this.user_name + " " + getString(R.string.deleted_from_managers_is_ready));
        	refreshInThread();
        }

    private void showEditActivity(long user_id, String role) {
	    Intent intent = new Intent(this, EditGroupManagerActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        intent.putExtra("su.normedex.sovietkate.user_id", user_id);
        intent.putExtra("su.normedex.sovietkate.role", role);
        
        boolean is_contact = false;
        String contact_position = null;
        // The contacts list from the launching intent decides whether the user is marked as a
        // group contact. The first contact whose user_id equals the user's id supplies its desc as
        // the position. With no contacts or no match, the extras stay false and null.
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact.user_id != null && contact.user_id == user_id) {
                    is_contact = true;
                    contact_position = contact.desc;
                    break;
                }
            }
        }
        intent.putExtra("su.normedex.sovietkate.is_contact", is_contact);
        intent.putExtra("su.normedex.sovietkate.contact_position", contact_position);
        startActivityForResult(intent, REFRESH_REQUEST_CODE);
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Any OK result from the edit screen reloads the whole list.
	    if(requestCode == REFRESH_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                refreshInThread();
            }
        }
	    if(requestCode == PROMOTE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
            	String strUserId = data.getStringExtra("user_id");
            	if (strUserId != null) {
            		// The picked user's current role is looked up among the loaded managers. A
            		// user who is not a manager yet reaches the edit screen with a null role.
            		long userId = Long.parseLong(strUserId);
            		String userRole = null;
            		for (User usr: members) {
            			if (usr.uid == userId) {
            				userRole = usr.role;
            				break;
            			}
            		}
            		showEditActivity(userId, userRole);
            		return;
            	}
            }
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list);
        setHeaderTitle(R.string.group_management);
        // The refresh button leads to onRefreshButton, which reloads through refreshInThread.
        setupRefreshButton();
        group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);
        this.contacts = (ArrayList<Contact>) getIntent().getSerializableExtra("su.normedex.sovietkate.contacts");
        lv_list = (ListView)findViewById(R.id.lv_list);
        lv_list.setOnItemClickListener(onItemClickListener);
        refreshInThread();
	}

    @Override
    public void onDestroy() {
        lv_list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void onRefreshButton() {
        this.refreshInThread();
    } 
    
    public void refreshInThread() {
        showProgressBar(true);
        Runnable task = new Runnable() {
            public void run() {
                if(KApplication.session == null) return;
                // Asks for the first page of group members filtered to managers, with photo and
                // online fields; the reply goes to members_callback.
                KApplication.session.getGroupsMembers(group_id, 
                        user_page_size,
                        0, 
                        null,
                        "managers", 
                        "photo_100,online",
                        members_callback,
                        GroupManagementActivity.this);
            }
        };
        new Thread(task).start();
    }     
     
}
