/*
 * Shows the saved accounts in a drag-sortable list and lets the user switch, reorder, remove or
 * add them. The list adapter reads KApplication.accountManager.accounts directly, and each change
 * made here keeps KApplication.sessions at the same positions, because selection and removal look
 * up both lists by one index. Adding goes through startLoginActivity and onActivityResult; after a
 * successful login the new user's groups load in a background thread and the screen finishes.
 * Switching or adding sets RESULT_OK for the caller, and the message widgets are refreshed on API
 * 11 and later.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import su.normedex.sovietkate.account.Account;
import su.normedex.sovietkate.audio_cache.AudioCache;
import su.normedex.sovietkate.push.Push;
import su.normedex.sovietkate.session.Session;
import su.normedex.sovietkate.video_cache.VideoCache;

public class AccountsActivity extends BaseActivity{

	ListView list;
    /**
     * The header button opens the login screen to add another account.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startLoginActivity();
        }
    };
    /**
     * Request code that onActivityResult matches to recognise the login screen's answer.
     */
    private final int REQUEST_LOGIN = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from login does anything; a cancelled login leaves this screen open.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                // The caches are fixed only when write permission is already granted; otherwise
                // this step is skipped and no permission is requested.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    AudioCache.fixCacheIfRequired(false);
                    VideoCache.fixCacheIfRequired(false);
                }
                getGroups();
                setResult(RESULT_OK);
                if (Build.VERSION.SDK_INT >= 11) KateWidgetMessages.updateAll(this);
                finish();
            }
        }
    }

    /**
     * Runs off the main thread: it parses the current session's mid as a long and requests up to
     * 1000 groups with the members_count field, and the callback stores them in db under that id.
     */
    private void getGroups(){
        Thread t = new Thread(){
            public void run() {
                // Declared final so the anonymous callback can store the groups under the same id
                // that was requested.
                final Long me = Long.parseLong(KApplication.session.getMid());
                su.normedex.sovietkate.session.Callback c = new su.normedex.sovietkate.session.Callback(AccountsActivity.this){
                    @Override
                    public void ready(Object rezult){
                        ArrayList groups = (ArrayList)rezult;
                        KApplication.db.createUserGroups(groups, me, true);
                    }
                };
                KApplication.session.getUserGroups(me, "members_count", 1000, null, c, AccountsActivity.this);
            }
        };
        t.start();
    }
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
        	// Tapping the account that is already active just closes the screen and sets no
        	// result.
        	if(KApplication.session!=null && KApplication.session.getMid().equals(KApplication.accountManager.accounts.get(position).mid)){
                finish();
                return;
            }
            // Because sessions and accounts share indexes, the tapped position picks the matching
            // session; saveActiveSession then stores that choice.
            KApplication.session = KApplication.sessions.get(position);
            KApplication.saveActiveSession();
            setResult(RESULT_OK);
            if (Build.VERSION.SDK_INT >= 11) KateWidgetMessages.updateAll(AccountsActivity.this);
        	finish();
        }
    };

    /**
     * Removing the active account first stops long polling and online status and clears the
     * session, leaving no active account. The entry is then removed at the same index from both
     * lists, its group sessions are dropped, and push is unregistered on a background thread only
     * when the account was registered and a token exists.
     */
    private void removeAccount(int account_pos){
        Account a = KApplication.accountManager.accounts.get(account_pos);
        if(KApplication.session!=null && KApplication.session.getMid().equals(a.mid)){
            KApplication.longPoll.stop();
            KApplication.online.stop(true);
            KApplication.session = null;
        }
        KApplication.accountManager.accounts.remove(account_pos);
        KApplication.accountManager.saveAccounts();
        // The session is read before removal so the unregister thread can still use it after the
        // list shifts.
        final Session session = KApplication.sessions.get(account_pos);
        KApplication.sessions.remove(account_pos);
        KApplication.removeGroupSessions(a.mid);
        ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
        if (Build.VERSION.SDK_INT >= 11) KateWidgetMessages.updateAll(this);
        if(a.push_registered && Push.token!=null){
            Thread t = new Thread(){
                @Override
                public void run(){
                    session.unregisterDevice(Helper.installation_id(), null, AccountsActivity.this);
                }
            };
            t.start();
        }
    }

    private View.OnClickListener itemMenuCLick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // AccountsAdapter tags each row's menu button with its position, which selects the
            // account here.
            final int account_pos = (Integer)v.getTag();
            showAccountMenu(account_pos);
        }
    };

    /**
     * The dialog's which index maps through menus back to a code, so another entry only needs a
     * new code and a branch.
     */
    private void showAccountMenu(int account_pos){
        final int CODE_DELETE = 1;
        ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
        menus.add(new MenuItemDetails(R.string.menu_remove, CODE_DELETE));
        String account_name = KApplication.accountManager.accounts.get(account_pos).user_name;

        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(account_name)
                .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int code = menus.get(which).code;
                if (code == CODE_DELETE) {
                    removeAccount(account_pos);
                }
            }
        })
        .create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Moves an entry in both lists with remove-then-insert. Example with [A, B, C], from 0 to 2:
     * removing gives [B, C], inserting at 2 gives [B, C, A]. Only the account order is saved.
     */
    private DragSortListView.DropListener dropListener = new
            DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            Account temp = KApplication.accountManager.accounts.get(from);
            KApplication.accountManager.accounts.remove(from);
            KApplication.accountManager.accounts.add(to, temp);
            KApplication.accountManager.saveAccounts();

            Session st = KApplication.sessions.get(from);
            KApplication.sessions.remove(from);
            KApplication.sessions.add(to, st);

            ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_box);
        setHeaderTitle(R.string.accounts);
        
        Button btn = (Button)findViewById(R.id.btn);
        btn.setOnClickListener(listener);
        
        list = (ListView)findViewById(R.id.menu_list);
        list.setAdapter(new AccountsAdapter(this, itemMenuCLick));
        list.setOnItemClickListener(clickListener);
        ((DragSortListView)list).setDropListener(dropListener);

        // With no saved accounts, the login screen opens at once.
        if(KApplication.accountManager.accounts.size() == 0){
            startLoginActivity();
        }
        setButtonsBg();
    }

    /**
     * The login class comes from Helper.getLoginActivity; its answer arrives in onActivityResult
     * under REQUEST_LOGIN.
     */
    private void startLoginActivity(){
        Intent intent = new Intent();
        intent.setClass(AccountsActivity.this, Helper.getLoginActivity());
        startActivityForResult(intent, REQUEST_LOGIN);
    }
}
