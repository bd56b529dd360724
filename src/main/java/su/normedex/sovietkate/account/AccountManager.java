/*
 * Keeps the list of accounts and persists it as a JSON array under "accounts" in the default
 * shared preferences. loadAccounts rebuilds the list, while addAccount and refreshAccounts fill
 * names and photos from the local database and then save. downloadAccountDetails fetches a profile
 * from the server on a new thread, stores it in the database, updates the account and saves again.
 * The synchronized methods share the manager's lock.
 */
package su.normedex.sovietkate.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class AccountManager {
	public ArrayList<Account> accounts = new ArrayList<Account>();
	
	public synchronized void loadAccounts(Context context){
		// Starts from an empty list, so an absent key or a failure leaves only the accounts read
		// so far.
		accounts = new ArrayList<Account>();
		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String accounts_json = prefs.getString("accounts", null);
			if(accounts_json == null){
				return;
			}
			
			JSONArray accounts_array = new JSONArray(accounts_json);
			for(int i = 0; i < accounts_array.length(); ++i){
				JSONObject o = (JSONObject)accounts_array.get(i);
				Account account = Account.parse(o);
				// Entries lacking a token or id are dropped rather than loaded.
				if(account.access_token != null && account.mid != null){
					accounts.add(account);
				}
			}
		}
		catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	public synchronized void saveAccounts(){
		try{
			JSONArray accounts_array = new JSONArray();
			// Reads the context from KApplication.current, so the application must have set it.
			for (Account account : accounts) {
				accounts_array.put(account.save());
			}
			String accounts_json = accounts_array.toString();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("accounts", accounts_json);
			editor.commit();
		}
		catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	public synchronized void addAccount(Account account){
		fetchAccountDetails(account);
		accounts.add(account);
		saveAccounts();
	}
	
	public synchronized void refreshAccounts(){
		for (Account account : accounts) {
			fetchAccountDetails(account);
		}
		saveAccounts();
	}
	
	/**
	 * Builds the name as "first last" from the cached user; when the database has no such user the
	 * account keeps its old details.
	 */
	void fetchAccountDetails(Account account){
		User u = KApplication.db.fetchUser(Long.parseLong(account.mid));
		if(u != null){
			account.user_name = u.first_name + " " + u.last_name;
			account.profile_photo = u.photo_medium_rec;
		}
	}
	
	public void downloadAccountDetails(final Account account){
		new Thread() {
			@Override
			public void run() {
				ArrayList<Long> user_ids = new ArrayList<Long>();
				user_ids.add(Long.parseLong(account.mid));
				// On success the first returned user is cached, copied into the account and
				// everything is saved; errors and empty results leave the account unchanged.
				Callback callback = new Callback(null){
					@Override
					public void ready(Object obj) {
						@SuppressWarnings("unchecked")
						ArrayList<User> users = (ArrayList<User>)obj;
						if(users == null || users.size() == 0){
							return;
						}
						
						User u = users.get(0);
						KApplication.db.createOrUpdateUser(u, false);
						account.user_name = u.first_name + " " + u.last_name;
						account.profile_photo = u.photo_medium_rec;
						saveAccounts();
					}
					
					@Override
					public void error(Throwable ex) {
					}
				};
				// Without a session the thread ends without a request.
				if(KApplication.session == null){
					return;
				}
				KApplication.session.getProfiles(user_ids, null, "first_name,last_name,photo_100,sex,bdate", "nom", callback, null);
			}
		}.start();
	}
}
