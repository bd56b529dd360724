/*
 * Receives push broadcasts and routes them by intent action to registration handling or message
 * handling. Registration results update the stored token in Push. On success every account's
 * push_registered flag is cleared and PushService is started so each session registers the new
 * token, and a SERVICE_NOT_AVAILABLE error schedules a retry. Incoming pushes are dispatched on
 * their collapse_key to notification classes. Message pushes are either shown directly and stored
 * in the local database or handed to MessageNotificationService. Any throwable is caught and
 * reported along with a dump of the intent extras.
 */
package su.normedex.sovietkate.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvaza.utils.TimeFix;

import java.util.Map;
import java.util.TreeMap;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.MessageNotificationService;
import su.normedex.sovietkate.PopupActivity;
import su.normedex.sovietkate.account.Account;
import su.normedex.sovietkate.api.Api;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.notifications.FriendNotification;
import su.normedex.sovietkate.notifications.MessagesNotification;
import su.normedex.sovietkate.notifications.RepliesNotification;
import su.normedex.sovietkate.notifications.SecurityNotification;
import su.normedex.sovietkate.session.Session;

public class C2DMReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Catching Throwable keeps a malformed push from crashing the receiver, and the extras
		// dump gives the report its context.
		try {
			Log.i("Kate.C2DMReceiver", "onReceive");
			String action = intent.getAction();
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
				handleRegistration(context, intent);
			else if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
				handleMessage(context, intent);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex, getIntentValues(intent));
		}
	}

	private void handleRegistration(Context context, Intent intent) throws Exception {
		Log.i("Kate.C2DMReceiver", "handleRegistration");
		String registration_id = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		// An error takes precedence over unregistered, which takes precedence over a new id; an
		// intent carrying none of the three is ignored.
		if (error != null) 
			handleRegistrationError(context, error);
		else if (unregistered != null) 
			handleRegistrationUnregistered();
		else if (registration_id != null) 
			handleRegistrationSuccess(context, registration_id);
	}

	private void handleRegistrationError(Context context, String error) throws Exception {
		Log.i("Kate.C2DMReceiver", "error="+error);

		reportRegistrationError(error);

		// Only this code leads to a retry through a PushService alarm; the other listed codes are
		// just reported above.
		if ("SERVICE_NOT_AVAILABLE".equals(error)) {
			PushService.scheduleRetry(context);
		} else if ("ACCOUNT_MISSING".equals(error)) {
		} else if ("AUTHENTICATION_FAILED".equals(error)) {
		} else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
		} else if ("INVALID_SENDER".equals(error)) {
		}
	}

	/**
	 * Package-visible and static so Push.requestToken can reuse it for tokens obtained from
	 * InstanceID. Clearing push_registered on all accounts lets the following PushService run
	 * register the new token for the sessions.
	 */
	static void handleRegistrationSuccess(Context context, String registration_id) {
		Log.i("Kate.C2DMReceiver", "registration_id received");

		Push.gotNewToken(registration_id);
		Push.resetRetryInterval();
		for(Account account : KApplication.accountManager.accounts)
			account.push_registered = false;

		PushService.startWithWakeLock(context);
	}

	private void handleRegistrationUnregistered() {
		Log.i("Kate.C2DMReceiver", "unregistered");
		Push.gotNewToken(null);
	}

	private void handleMessage(Context context, Intent intent) {
		Log.i("Kate.C2DMReceiver", "handleMessage");
		if(KApplication.is_dev) Log.i("Kate.C2DMReceiver", getIntentValues(intent));

		String cmd = intent.getExtras().getString("CMD");
		// A RST_FULL command ends handling before collapse_key is read.
		if("RST_FULL".equals(cmd)) 
			return;

		String collapse_key = intent.getExtras().getString("collapse_key");
		if(collapse_key.equals("msg")) {
			displayMessageNotification(intent, context);
		}
		else if(collapse_key.equals("friend")) {
			FriendNotification.display(context, 0, false);
		}
		else if(collapse_key.equals("reply") || collapse_key.equals("comment") || collapse_key.equals("mention")) {
			RepliesNotification.display(context, 0, false, false,
					intent.getExtras().getString("text"),
					safeParseLong(intent.getExtras().getString("from_id")),
					intent.getExtras().getString("first_name"),
					intent.getExtras().getString("last_name"),
					intent.getExtras().getString("group_name")
			);
		}
		else if(collapse_key.equals("call") || collapse_key.equals("friend_found") || collapse_key.equals("event_soon")) {
			// known type, nothing to show
		}
		else if(collapse_key.equals("show_message")) {
			SecurityNotification.display(context, 
					intent.getExtras().getString("text"),
					intent.getExtras().getString("title")
			);
		}
		else if(collapse_key.equals("repost") || collapse_key.equals("open_url")) {
			// known type, nothing to show
		}
		else {
			// Unrecognized push types are reported with their key and all extras.
			Map<String,String> values = new TreeMap<String, String>();
			values.put("type", collapse_key);
			values.put("values", getIntentValues(intent));
			Helper.reportEvent("NEW_PUSH_TYPE", values, 10);
		}
	}

	/**
	 * Returns true only when the notification was shown here. It returns false when push is
	 * disabled, long poll is started, no account remains, or the message is already stored, and
	 * also when the work is passed to MessageNotificationService.
	 */
	private boolean displayMessageNotification(Intent intent, Context context){
		if(!Push.isEnabled())
			return false;
		if(KApplication.longPoll.isStarted())
			return false;
		if(KApplication.accountManager.accounts.size() == 0) //разлогинились
			return false;

		String text = intent.getExtras().getString("text");
		Long message_id = Long.parseLong(intent.getExtras().getString("msg_id"));
		// A message already stored with this id and text produces no second notification.
		if(KApplication.db.doesMessageExist(message_id, text))
			return false;

		Long from_id = safeParseLong(intent.getExtras().getString("uid"));
		Long chat_id = null;
		// Ids above 2000000000 are turned into chat ids: uid 2000000005 gives chat_id 5 and no
		// sender id.
		if(from_id != null && from_id > 2000000000L){
			chat_id = from_id - 2000000000L;
			from_id = null;
		}

		String text_unescaped = Api.unescapeForPush(text);
		// Handled here when the sender is a user, there is no session, or the current session's
		// account has not registered for push. Only a chat push for a registered current account
		// goes to the service.
		if(from_id != null || KApplication.session == null || !KApplication.session.account.push_registered){
			MessagesNotification.display(KApplication.current.getApplicationContext(), text_unescaped, from_id, chat_id);
			PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), text_unescaped, from_id, chat_id);

			//добавляем входящее сообщение в базу
			Message m=new Message();
			m.mid = message_id;
			m.body = text_unescaped;
			// Chat messages carry no sender id, so uid is stored as 0.
			m.uid = from_id == null ? 0 : from_id;
			m.chat_id = chat_id;
			m.date = TimeFix.unfix(System.currentTimeMillis()/1000);
			// The message is saved under the first session whose account registered for push; with
			// none, it is not stored.
			long account_user_id = getPushAccount();
			if(account_user_id != 0)
				KApplication.db.createOrUpdateMessage(m, account_user_id, true, 0);

			return true;
		} else {
			Intent in = new Intent(context, MessageNotificationService.class);
			in.putExtra("message_id", message_id);
			in.putExtra("text", text_unescaped);
			in.putExtra("from_id", from_id);
			in.putExtra("chat_id", chat_id);
			context.startService(in);
		}

		return false;
	}

	/**
	 * Returns null for a missing or non-numeric value instead of throwing.
	 */
	private Long safeParseLong(String str){
		try{
			return Long.parseLong(str);
		}catch(Throwable ex){
			return null;
		}
	}

	/**
	 * Builds "key=value, key=value" from the extras. On failure it reports the error and returns
	 * whatever was built so far.
	 */
	private String getIntentValues(Intent intent) {
		String str = "";
		try{
			for(String key : intent.getExtras().keySet()) {
				if(str.length() != 0)
					str += ", ";
				str += key + "=" + intent.getExtras().get(key);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return str;
	}

	void reportRegistrationError(String error_code) {
		Map<String, String> values = new TreeMap<String, String>();
		values.put("type", error_code);
		Helper.reportEvent("PUSH_ERROR", values, 1);
	}

	/**
	 * Returns the user id of the first session whose account is push-registered, or 0 when there
	 * is none.
	 */
	long getPushAccount(){
		for(Session session : KApplication.sessions){
			if(session.account.push_registered)
				return Long.parseLong(session.getMid());
		}
		return 0;
	}
}
