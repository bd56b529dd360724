/*
 * Application subclass that keeps process-wide state in static fields: the loaded accounts, one
 * Session per account, the active session, sessions for group tokens, the database helper and
 * screen-layout flags. The constructor stores the instance in current so static helpers have a
 * Context. onCreate then opens the database, loads accounts, builds their sessions and restores
 * the active one from preferences before doing network, screen and push setup. Static helpers such
 * as addAccount, getMissingUsers and getSession use session and db, so they rely on onCreate
 * having run. removeOldAccountIfExists looks up a session by its account's position in
 * accountManager.accounts, so the two lists are expected to line up.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.torrofen.ErrorAgent;
import com.flurry.android.FlurryAgent;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.StrictModeWrapper;
import com.elvaza.utils.UserAgent;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.internal.Internal;
import com.squareup.okhttp.internal.Network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.account.Account;
import su.normedex.sovietkate.account.AccountManager;
import su.normedex.sovietkate.api.Api;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.db.DataHelper;
import su.normedex.sovietkate.push.Push;
import su.normedex.sovietkate.push.PushService;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.session.Session;

public class KApplication extends Application {
	
	/**
	 * Runs before onCreate. It sets current so static code can reach a Context, and copies is_dev
	 * into Api. It also appends to tmp, and onCreate later cuts a fixed-length prefix off tmp, so
	 * the order of these appends matters.
	 */
	public KApplication() {
	    super(); 
	    current = this;
	    KateConstants.tmp+="Jdr98gtU";
	    Api.is_dev=is_dev;
	}
	
	public static LongPoll longPoll = new LongPoll();
	public static Online online = new Online();
	public static AccountManager accountManager = new AccountManager();
	public static Application current;
	public static ArrayList<Session> sessions = new ArrayList<Session>();
	public static Session session;
	public static DataHelper db;
	public static long chat_in_dialog;
	public static long user_in_dialog;
	public static int LEFT_PANE_PROFILE_MIN_WIDTH;
	public static int LEFT_PANE_PROFILE_MAX_WIDTH;
	public static int LEFT_PANE_NEWS_MIN_WIDTH;
	public static int LEFT_PANE_NEWS_MAX_WIDTH;
	public static Counter newMessageCounter;
	public static boolean isHoneycomb=false;
	public static boolean isTabletUi=false;
	public static boolean isTablet=false;
	public static int screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
	public static boolean is_pro=false;
	public static boolean is_music_restricted = false;
	public static boolean is_dev=false;
	/**
	 * Parsed with Long.parseLong and passed to ErrorAgent.register in onCreate, so it must stay
	 * numeric.
	 */
	String project_id = "3"; 
	
	/**
	 * True when "_new" appears anywhere in the package name, not only at the end.
	 */
	static boolean isPackageNew() {
		if (current.getPackageName().contains("_new")) return true;
		return false;
	}
	/**
	 * Unlike isPackageNew, this matches only a ".pro" suffix.
	 */
	private boolean isPackagePro() {

		if (current.getPackageName().endsWith(".pro")) return true;
		return false;
	}
	/**
	 * Drops any existing account with the same mid first, so re-adding an account replaces it
	 * instead of duplicating it. It then adds the account, makes its new session active, saves its
	 * mid as the current account and fetches its details. The push service is started only when
	 * push is enabled.
	 */
	public static void addAccount(Account account) {
		removeOldAccountIfExists(account.mid);
		accountManager.addAccount(account);
		Session active_session = new Session(current, account);
		sessions.add(active_session);
		session = active_session;
		saveActiveSession();
		accountManager.downloadAccountDetails(account);
		if (Push.isEnabled()) current.startService(new Intent(current, PushService.class));
	}
	/**
	 * Builds a session with no Context for an account that has only a token and mid. It is stored
	 * under "mid_gid", for example mid 123 and gid 45 give "123_45", and it replaces any session
	 * already under that key.
	 */
	private static void createGroupSession(long mid, String access_token, long gid) {
		Account account = new Account();
		account.access_token = access_token;
		account.mid = Long.toString(mid);
		String key = Long.toString(mid)+"_"+gid;
		group_sessions.put(key, new Session(null, account));
	}
	/**
	 * Needs an active session. The token is saved on that account before the group session is
	 * registered under the active user's mid.
	 */
	public static void addGroupToken(String token, long gid) {
    	session.account.group_tokens.put(gid, token);
    	accountManager.saveAccounts();
    	createGroupSession(Long.parseLong(session.getMid()), token, gid);
    }
	@Override
	public void onCreate() {
		super.onCreate();
		ExtraFeatures.init(this);
		ProxyManager.putProxyToApi();
		
		enableStrictMode();
		is_pro=isPackagePro();
		KateConstants.tmp+="lxhD8O";
		// A project_id that is not a number throws here and stops the rest of onCreate.
		ErrorAgent.register(this, Long.parseLong(project_id));
		db = new DataHelper(this);
		db.open();		
		accountManager.loadAccounts(this);
		// Sessions are appended in the same order as the loaded accounts. Each stored group token
		// also gets its group session.
		for (Account account : accountManager.accounts) {
    		sessions.add(new Session(this, account));
    		for (Map.Entry<Long, String> token : account.group_tokens.entrySet()) {
    			createGroupSession(Long.parseLong(account.mid), token.getValue(), token.getKey());
    		}
    	}
		// Has to follow session creation, because it searches the sessions list.
		findActiveSession();
		enableOkHttp();
		isHoneycomb = Helper.isHoneycomb();
		screenSize = Helper.getScreenSize(this);
		// True for both LARGE and XLARGE layouts.
		isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// Both calls read isHoneycomb, isTablet or screenSize, so they must come after those are
		// set.
		initIsTabletUi();
		initLeftPanesWidths();
				
		KateConstants.tmp+=getText(R.string.api_id2);
		KateConstants.tmp+="Im5IUY";
		// Drops the first 28 characters of tmp. Every append made before this point, in the
		// constructor and above, must keep its order and length.
		KateConstants.tmp=KateConstants.tmp.substring(28);
		Push.init();
		// Push.init runs first, because startPushService reads Push.token.
		startPushService();
		chooseDefaultPhotoSize();
		newMessageCounter = new Counter("new_messages");
		BlockActivity.checkAlwaysBlock(this);
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setCaptureUncaughtExceptions(false);	
		UserAgent.init();
		Api.user_agent = UserAgent.user_agent;
	}
	
	/**
	 * Push disabled means nothing happens. Without a push token the service always starts. With a
	 * token it starts only if getSessionsWithoutPush returns a session.
	 */
	private void startPushService() {
		if (!Push.isEnabled()) return;
		if (Push.token!=null) {
			ArrayList<Session> sessions = getSessionsWithoutPush();
			if (sessions.size()==0) return;
		}
		PushService.startService(this);
	}
	
	/**
	 * Looks only at the first session. It returns a list holding that session when its account is
	 * not push_registered, and an empty list otherwise or when no sessions exist.
	 */
	static public ArrayList<Session> getSessionsWithoutPush() {
		ArrayList<Session> r = new ArrayList<Session>();
		if (sessions.size()==0) return r;
		Session session = KApplication.sessions.get(0);
		Account acc = session.getAccount();
		if (!acc.push_registered) 
			r.add(session);
		return r;
	}
	/**
	 * Removes only the first account with this mid, along with the session at the same index.
	 * Unregistering the device runs on its own thread, so this call does not wait for it. Any
	 * error is printed and reported, and the caller carries on adding the new account.
	 */
	static private void removeOldAccountIfExists(String mid) {
		try{
		for (int i=0; i<accountManager.accounts.size(); i++) {
			Account account = accountManager.accounts.get(i);
			if (account.mid.equals(mid)) {
				final Session oldSession = KApplication.sessions.get(i);
				new Thread() {
					@Override
					public void run() {
						oldSession.unregisterDevice(Helper.installation_id(), null, null);
					}
				}.start();
				accountManager.accounts.remove(i);
				KApplication.sessions.remove(i);
				break;
			}
		}
		}catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	/**
	 * Chooses the session whose mid matches the stored "current_account". If none matches, it
	 * takes the first session. With no accounts, session stays null.
	 */
	private void findActiveSession() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.this);
		String current_mid = pref.getString("current_account", null);
		if (current_mid!=null) {
			for (Session session : sessions) {
    			if (session.getMid().equals(current_mid)) {
    				KApplication.session = session;
    				break;
    			}
    		}
		}
		if (KApplication.session==null && sessions.size()>0) {
			KApplication.session = sessions.get(0);
		}
	}

	/**
	 * Returns true when a profile request was sent, not when the data has arrived.
	 * callback_profiles writes the results to db later. Ids already in db and repeated ids are
	 * skipped, so for [5, 5, 7] with 7 in db only [5] is requested.
	 */
	public static boolean getMissingUsers(ArrayList<Long> uids) {
		ArrayList<Long> uids_in_db = db.fetchUsers(uids);
		ArrayList<Long> users_not_in_db = new ArrayList<Long>();	
		for (Long uid : uids) {
			if ((uid > 0 || uid < ThreadIdHelper.MAX_NEGATIVE_USER_ID) && !uids_in_db.contains(uid) && !users_not_in_db.contains(uid)) users_not_in_db.add(uid);//если м/диалог то учитываются пользователи с отрицательными uid-ами
		}
		Log.i("Kate.KApplication", "users_not_in_db="+users_not_in_db.size());
		if (users_not_in_db.size()!=0) {
			session.getProfiles(users_not_in_db, null, 
					"uid,first_name,last_name,nickname,photo_100",
					"nom", callback_profiles, null);
			return true;
		}
		return false;
	}
	
	/**
	 * Same flow as getMissingUsers, but only positive ids count. Results reach db through
	 * callback_groups.
	 */
	public static boolean getMissingGroups(ArrayList<Long> gids) {
		ArrayList<Long> groups_in_db = db.fetchGroups(gids);
		ArrayList<Long> groups_not_in_db = new ArrayList<Long>();	
		for (Long uid : gids) {
			if (uid > 0 && !groups_in_db.contains(uid) && !groups_not_in_db.contains(uid)) groups_not_in_db.add(uid);
		}
		Log.i("Kate.KApplication", "groups_not_in_db="+groups_not_in_db.size());
		if (groups_not_in_db.size()!=0) {
			session.getGroups(groups_not_in_db, null, 
					callback_groups, null);
			return true;
		}
		return false;
	}
	
	/**
	 * One shared static callback for all profile requests. It casts the result to an ArrayList and
	 * upserts every user in it.
	 */
	static Callback callback_profiles = new Callback(null) {
		@Override
		public void ready(Object data) {
			ArrayList list = (ArrayList) data;
			db.createOrUpdateUsers(list);
		}
	};
	/**
	 * Shared callback for group requests. It upserts the returned groups into db.
	 */
	static Callback callback_groups = new Callback(null) {
		@Override
		public void ready(Object data) {
			ArrayList list = (ArrayList) data;
			db.createOrUpdateGroups(list);
		}
	};
	/**
	 * Android calls onTerminate only in emulated processes, so on devices db normally stays open
	 * until the process ends.
	 */
	@Override
	public void onTerminate() {
		db.close();
		super.onTerminate();
	}
	
	/**
	 * Writes the active mid that findActiveSession reads at startup. commit is synchronous. With a
	 * null session the commit saves nothing new.
	 */
	static void saveActiveSession() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		SharedPreferences.Editor editor = pref.edit();
		if (session!=null) editor.putString("current_account", session.getMid());
		editor.commit();
	}

	/**
	 * Public so it can be re-run when settings change. The tablet UI needs both Honeycomb and a
	 * large screen, and key_force_phone_ui always overrides it to false.
	 */
	public static void initIsTabletUi() {
		isTabletUi = (isHoneycomb && isTablet);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(current);
		boolean force_phone = sp.getBoolean("key_force_phone_ui", false);
		if (force_phone) isTabletUi = false;	
		ExtraFeatures.setupTabletUi();
	}
	@SuppressLint("InlinedApi")
	public static boolean isTwoPaneMessages() {
		return isHoneycomb && screenSize>=Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	private static boolean preferIPv4() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(current);
		return sp.getBoolean("ipv4_1",false);
	}
	/**
	 * "-1" means no photo size has been chosen yet, so a size the user picked is never
	 * overwritten. Only heaps of 16 MiB (16,777,216 bytes) or less get "1". Otherwise nothing is
	 * saved, and the check runs again on the next launch.
	 */
	private void chooseDefaultPhotoSize() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String key_psize=getString(R.string.key_psize);
		String size = sp.getString(key_psize, "-1");
		if (!size.equals("-1")) return;
		SharedPreferences.Editor editor = sp.edit();
		long maxMemory = Runtime.getRuntime().maxMemory();
		if (maxMemory <= 16 * 1024 * 1024) {
			//Не более 16 мб памяти все приложение
            editor.putString(key_psize, "1");
            editor.commit();
        }
	}
	/**
	 * XLARGE screens get 130 to 300 and all others 120 to 250. Profile and news panes use the same
	 * values.
	 */
	private void initLeftPanesWidths() {
		if (screenSize>=Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			LEFT_PANE_PROFILE_MIN_WIDTH = 130;
			LEFT_PANE_PROFILE_MAX_WIDTH = 300;
		}
		else {
			LEFT_PANE_PROFILE_MIN_WIDTH = 120;
			LEFT_PANE_PROFILE_MAX_WIDTH = 250;
		}
		
		if (screenSize>=Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			LEFT_PANE_NEWS_MIN_WIDTH = 130;
			LEFT_PANE_NEWS_MAX_WIDTH = 300;
		}
		else {
			LEFT_PANE_NEWS_MIN_WIDTH = 120;
			LEFT_PANE_NEWS_MAX_WIDTH = 250;
		}
	}
	static HashMap<String, Session> group_sessions = new HashMap<String, Session>();
	/**
	 * gid 0 means the active user's own session. Any other gid is looked up under the active
	 * user's mid, giving null for an unknown group or one cleared by removeGroupSessions.
	 */
	public static Session getSession(long gid) {
		if (gid==0) return session;
		else {
			String key = session.getMid()+"_"+gid;
			return group_sessions.get(key);
		}
	}
	/**
	 * Keys are kept with null values, so getSession returns null for them. The prefix includes
	 * "_", so mid "12" does not match "123_45". Replacing the value for an existing key does not
	 * change the map's structure, so iterating over keySet is not disturbed.
	 */
	static void removeGroupSessions(String mid) {
		for (String key : group_sessions.keySet()) {
			if (key.startsWith(mid+"_")) group_sessions.put(key, null);
		}
	}
	/**
	 * OkHttp is installed as the handler for java.net.URL only when the IPv4 preference is set, or
	 * when a proxy is enabled on API 16 or lower. URL.setURLStreamHandlerFactory may be set only
	 * once per JVM, so a second call throws an Error, which the catch reports.
	 */
	public static void enableOkHttp() {
    	try {
    		boolean force = ProxyManager.getEnabled() && Build.VERSION.SDK_INT<=16;
		    	if (preferIPv4() || force) {
		    		OkHttpClient client = new OkHttpClient();
		    		// IPv4 addresses first, then the rest
		    		Internal.instance.setNetwork(client, new Network() {
		    			@Override
		    			public InetAddress[] resolveInetAddresses(String host) throws UnknownHostException {
		    				InetAddress[] addrs = Network.DEFAULT.resolveInetAddresses(host);
		    				ArrayList<InetAddress> list1 = new ArrayList<InetAddress>(addrs.length);
		    				ArrayList<InetAddress> list2 = new ArrayList<InetAddress>(addrs.length);
		    				for (InetAddress addr : addrs) {
		    					if (addr instanceof Inet4Address) list1.add(addr);
		    					else list2.add(addr);
		    				}
		    				list1.addAll(list2);
		    				// Keeps the relative order within each family, for example [v6a, v4b,
		    				// v6c] becomes [v4b, v6a, v6c]. The result has the same length as
		    				// addrs, so toArray fills and returns that array.
		    				return list1.toArray(addrs);
		    			}
		    		});
		    		URL.setURLStreamHandlerFactory(new OkUrlFactory(client));
		    	}
    	}
    	catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	/**
	 * Strict mode is turned on only for dev builds on API 11 and above. Any failure is reported,
	 * not thrown.
	 */
	private void enableStrictMode() {
		try{
		if (!is_dev) return;
		if (Build.VERSION.SDK_INT > 10) {
			StrictModeWrapper.enableDefaults();
		}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		
	}
	/**
	 * Created lazily on first use. download_images is read from preferences only at that point, so
	 * this getter does not pick up later changes.
	 */
	private static ImageLoader imageLoader;
	public static ImageLoader getImageLoader() {
		if (imageLoader==null) {
			imageLoader = new ImageLoader(KApplication.current);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);			
			imageLoader.download_images = sp.getBoolean(current.getString(R.string.key_download_images), true);
		}
		return imageLoader;
	}

	/**
	 * Shows the user's round avatar in the view, or the avatar stub when the user is unknown.
	 */
	public static void setNewPhoto(ImageView imageView, User user, boolean put_to_memory_cache) {
		getImageLoader().DisplayImage(user == null ? null : user.photo_medium_rec, imageView, put_to_memory_cache, 90, Helper.getAvaStubId(), true);
	}
	

}
