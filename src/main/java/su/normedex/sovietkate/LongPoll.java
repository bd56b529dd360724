/*
 * Keeps a long-poll loop running for one session, the user account when group_id is 0 or a group
 * otherwise. start() launches a RequestServerThread that asks the session for a key, server and
 * ts; its callback then launches a PollThread that repeatedly sends a_check requests and passes
 * each JSON reply to parseUpdates. parseUpdates applies every event to KApplication.db and, after
 * the loop, sends one combined broadcast plus any notification. key, server and ts are shared
 * fields written by the server callback and by the poll thread, and ts moves forward with each
 * successful reply. stop() only raises shouldStop flags and interrupts, so threads end at their
 * next check.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.elvaza.utils.OnlineNotificationsHelper;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.sellavio.katextra.ExtraFeatures;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.notifications.MessagesNotification;
import su.normedex.sovietkate.notifications.RunningNotification;
import su.normedex.sovietkate.notifications.UserOnlineNotification;
import su.normedex.sovietkate.session.Callback;

public class LongPoll {
	public enum PollState{
		Started,
		Stopped
	}
	/**
	 * Handler() binds to the Looper of the thread that builds this object; the 30 second server
	 * retry is posted through it.
	 */
	Handler handler = new Handler();
	String key;
	String server;
	/**
	 * Event cursor from the server: each a_check sends it and replaces it with the reply's ts, so
	 * the next request asks only for newer events.
	 */
	Long ts;
	PollThread pollThread;
	RequestServerThread requestServerThread;
	/**
	 * Filled from the main session's mid each time a server is requested, and used as the database
	 * account key for every update.
	 */
	long account_id;
	/**
	 * Non-zero selects the group session, which changes sound handling and turns off message
	 * notifications and popups.
	 */
	long group_id = 0;
	private PollState state = PollState.Stopped;
	public LongPoll(){
		
	}
	public LongPoll(long group_id){
		this.group_id = group_id;
	}
	public static boolean longPollNotificationsEnabled(){
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("longpoll_notifications", true);
	}
	/**
	 * True only when date, body and uid are all empty at once; such a refetched message is not
	 * allowed to replace the stored copy.
	 */
	public static boolean isMessageBroken(Message m){
		if (m.date==0 && TextUtils.isEmpty(m.body) && m.uid==0){
			return true;
		}
		return false;
	}
	/**
	 * Flags are gathered across all updates so the UI gets a single broadcast per reply. Any
	 * Throwable is reported and swallowed, so the poll loop keeps going; events handled before the
	 * failure stay written to the database.
	 */
	private void parseUpdates(JSONObject response) throws JSONException{
		try{
			JSONArray updates=response.getJSONArray("updates");
			boolean fire_new_messages_event = false;
			boolean notify_new_messages = false;
			boolean notify_user_offline = false;
			Message last_new_message = null;
			Long online_user_id = null;
			// Each update is an array whose element 0 is the event code; codes not listed below
			// fall to default and are ignored.
			for (int i=0;i<updates.length();++i){
				JSONArray ev= updates.getJSONArray(i);
				int event_id=ev.getInt(0);
				switch(event_id){
				case 0: {
					Log.i("Kate.LongPoll", "message deleted");
					break;
				}
				case 1:{
					Log.i("Kate.LongPoll", "message flags replaced");
					break;
				}
				case 2:{
					Log.i("Kate.LongPoll", "message flags changed");
					int flags = ev.getInt(2);
					// A set UNREAD bit stores the message as unread and a set DELETED bit removes
					// it; one event can trigger both.
					if ((flags & Message.UNREAD)!=0){
						fire_new_messages_event=true;
						ArrayList<Long> message_ids=new ArrayList<Long>();
						message_ids.add(ev.getLong(1));
						KApplication.db.setMessageReadState(message_ids, false, account_id, group_id);
					}
					if ((flags & Message.DELETED)!=0){
						fire_new_messages_event=true;
						KApplication.db.deleteMessage(ev.getLong(1), account_id, group_id);
					}						
					break;
				}
				case 3:{
					Log.i("Kate.LongPoll", "message flags reset");
					int flags = ev.getInt(2);
					// Clearing the UNREAD bit is what marks a message read here.
					if ((flags & Message.UNREAD)!=0){
						fire_new_messages_event=true;
						ArrayList<Long> message_ids=new ArrayList<Long>();
						message_ids.add(ev.getLong(1));
						KApplication.db.setMessageReadState(message_ids, true, account_id, group_id);
					}
					break;
				}
				case 4: {
					Log.i("Kate.LongPoll", "message created");
					Message msg=Message.parse(ev);
					// Only incoming unread messages raise the global counter and the unread count
					// of their thread.
					if (!msg.is_out && !msg.read_state) {
						KApplication.newMessageCounter.increase(1);

						KApplication.db.increaseUnreadCountInChat(
								ThreadIdHelper.makeThreadId(msg.chat_id, msg.uid), account_id, 1, group_id);
					}
					if (!msg.is_out){
						fire_new_messages_event=true;
						KApplication.db.createOrUpdateMessage(msg, account_id, true, group_id);
						// The long-poll copy is stored first; refreshMessageInThread later
						// replaces it with the copy fetched by id.
						refreshMessageInThread(msg.mid);
					}
					
					if (msg.is_out)
						break;

					// For groups the sound ignores the open_dialog_notification setting, and
					// notify_new_messages below stays false.
					if(group_id != 0)
						playDefaultNotificationSound(true);
					
					// A message for the chat or user dialog that is open only plays the sound,
					// subject to the setting, and skips the notification; a null chat_id marks a
					// private message.
					if (KApplication.chat_in_dialog!=0 && msg.chat_id!=null && KApplication.chat_in_dialog==msg.chat_id){
						playDefaultNotificationSound(false);
						break;
					}
					if (KApplication.user_in_dialog!=0 && KApplication.user_in_dialog==msg.uid && msg.chat_id==null){
						playDefaultNotificationSound(false);
						break;
					}
						
					// Only the last qualifying message of the reply ends up in the notification.
					last_new_message=msg;
					if(group_id == 0)
						notify_new_messages=true;
					break;	
				}case 5:{
					Message msg=Message.parse(ev);
					if (msg.is_out)
						break;
					fire_new_messages_event=true;
					KApplication.db.updateMessageText(msg.mid, account_id, group_id, msg.body);
					break;
				}
				case 7:{
					int peer_id = ev.getInt(1);
					long chat_id = 0;
					long user_id = 0;
					// Peers above 2000000000 are chats: 2000000015 gives chat_id 15 and user_id 0;
					// lower values are user ids and also trigger the reading toast.
					if (peer_id>2000000000){
						//chat
						chat_id = peer_id - 2000000000;
					} else{
						user_id = peer_id;
						ExtraFeatures.showReadingToast(user_id, KApplication.db);
					}
					long peer = ThreadIdHelper.makeThreadId(chat_id, user_id);
					fire_new_messages_event=true;
					KApplication.db.setMessagesReadState(peer, account_id, group_id);
					break;}
				case 8:{
					Log.i("Kate.LongPoll", "user online");
					long user_id=ev.getLong(1);
					// A negative id is flipped, so -123 is stored as user 123.
					if (user_id<0)
						user_id*=-1;
					KApplication.db.updateUserOnlineStatus(user_id, true);
					fire_new_messages_event=true;
					// Only users enabled in OnlineNotificationsHelper notify, and only the last
					// such user of the reply is shown.
					if (OnlineNotificationsHelper.isEnabledUser(KApplication.current.getApplicationContext(), user_id)){
						notify_user_offline=true;
						online_user_id=user_id;
					}
					break;}
				case 9:{
					Log.i("Kate.LongPoll", "user offline");
					int flags = ev.getInt(2);
					//0 - вышел,
					//1 - убило по таймауту.
					if (flags==0 || flags==1){
						fire_new_messages_event=true;
						long user_id=ev.getLong(1);
						if (user_id<0)
							user_id*=-1;
						KApplication.db.updateUserOnlineStatus(user_id, false);
					}
					break;}
				case 61:{
					Log.i("Kate.LongPoll", "user start typing");
					long user_id=ev.getLong(1);
					sendTypingBroadcast(user_id, null);
					break;}
				case 62:{
					Log.i("Kate.LongPoll", "user start typing in chat");
					long user_id=ev.getLong(1);
					long chat_id=ev.getLong(2);
					sendTypingBroadcast(user_id, chat_id);
					break;}
				default:
					break;
				}
			}
			if (fire_new_messages_event){
				sendMessagesBroadcast();
			}
			// Shown only for the user account and when longpoll_notifications is on, which it is
			// by default.
			if (notify_new_messages && longPollNotificationsEnabled()){
				String message_text = null;
				Long user_id = null;
				Long chat_id = null;
				if (last_new_message!=null){
					message_text=last_new_message.body;
					user_id=last_new_message.uid;
					chat_id=last_new_message.chat_id;
				}
				MessagesNotification.display(KApplication.current.getApplicationContext(), message_text, user_id, chat_id);
				PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), message_text, user_id, chat_id);
			}
			if (notify_user_offline)
				UserOnlineNotification.display(KApplication.current.getApplicationContext(), online_user_id, false);
		}catch(Throwable ee){
			Helper.reportError(ee);
			ee.printStackTrace();
		}	
	}
	/**
	 * With ignore_dialog_setting true the open_dialog_notification check is skipped, but silent
	 * mode and sleep mode still mute the bundled audiomsg sound.
	 */
	private void playDefaultNotificationSound(boolean ignore_dialog_setting) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
			if (!ignore_dialog_setting && (!settings.getBoolean("open_dialog_notification", false)))
				return;
			if(SilentMode.isEnabled())
				return;
			
			if (SleepModeHelper.isActiveSleepMode(KApplication.current))
				return;
			Uri notification = Uri.parse("android.resource://" + KApplication.current.getPackageName() + "/" + R.raw.audiomsg);
			Ringtone r = RingtoneManager.getRingtone(KApplication.current, notification);
			r.play();
		} catch (Throwable ouch) {
			ouch.printStackTrace();
			Helper.reportError(ouch);
		}
	}
	/**
	 * Runs on a new thread and does nothing without a session for group_id. An empty or broken
	 * result keeps the long-poll copy; otherwise that copy is deleted and replaced, keyed by the
	 * main session's mid.
	 */
	private void refreshMessageInThread(final long message_id){
		Thread t=new Thread(){
			public void run() {
				if(KApplication.getSession(group_id) == null)
					return;
				Callback c=new Callback(null){
					@Override
					public void ready(Object result) {
						ArrayList<Message> ms = (ArrayList<Message>)result;
						if (ms.size()==0)
							return;
						if (isMessageBroken(ms.get(0)))
							return;
						KApplication.db.deleteMessage(message_id, Long.parseLong(KApplication.session.getMid()), group_id);
						KApplication.db.createOrUpdateMessage(ms.get(0), Long.parseLong(KApplication.session.getMid()), true, group_id);
						sendMessagesBroadcast();
					}
				};
				ArrayList<Long> mids=new ArrayList<Long>();
				mids.add(message_id);
				KApplication.getSession(group_id).getMessagesById(mids, c, null);
			};
		};
		t.start();

	}
	public boolean isStarted(){
		return (state==PollState.Started);
	}
	/**
	 * State is set to Started before the server request, so a repeated start() returns early; the
	 * running notification appears only if that setting is on.
	 */
	public void start(){
		if (!isLongPullEnabled())
			return;
		if (KApplication.session==null)
			return;
		if (state==PollState.Started)
			return;
		Log.i("Kate.LongPoll", "Starting LongPoll");
		state=PollState.Started;
		requestServer();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		if (settings.getBoolean("running_notification", false))
			RunningNotification.display();
	}
	/**
	 * Does not wait for the threads to end; the running notification is cancelled only by the
	 * user-account instance.
	 */
	public void stop(){
		Log.i("Kate.LongPoll", "Stopping LongPoll");
		stopPollThread();
		stopRequestServerThread();
		state=PollState.Stopped;
		if(group_id == 0)
			RunningNotification.cancel();
	}
	private boolean isLongPullEnabled(){
		SharedPreferences sPref= PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext());
		// The setting is stored as a string: "1" turns long poll off, any other number, including
		// the default "0", leaves it on; non-numeric text throws NumberFormatException.
		int lp_variant=Integer.parseInt(sPref.getString((String) KApplication.current.getApplicationContext().getText(R.string.settings_extended_polling), "0"));
		if (lp_variant==1)
			return false;
		return true;
	}
	public void checkSettings(){
		if (isLongPullEnabled())
			start();
		else
			stop();
	}
	/**
	 * Sent as a global broadcast, while typing events go through LocalBroadcastManager.
	 */
	private void sendMessagesBroadcast(){
		Intent intent1 = new Intent();
		intent1.setAction("su.normedex.sovietkate.intent.action.new_messages");
		KApplication.current.getApplicationContext().sendBroadcast(intent1);
	}
	private void sendTypingBroadcast(long user_id, Long chat_id){
		Intent intent1 = new Intent();
		
		intent1.setAction("su.normedex.sovietkate.intent.action.typing");
		intent1.putExtra("user_id", user_id);
		// chat_id is added only for typing in a chat (event 62).
		if(chat_id != null)
			intent1.putExtra("chat_id", chat_id.longValue());
		LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(intent1);
	}
	Runnable requestServerRunnable=new Runnable() {
		@Override
		public void run() {
			requestServer();
		}
	};
	
	/**
	 * Cancels the older request thread and any pending retry first, so only one server request is
	 * in flight.
	 */
	private void requestServer() {
		stopRequestServerThread();
		handler.removeCallbacks(requestServerRunnable);
		requestServerThread=new RequestServerThread();
		requestServerThread.start();
	}

	private void stopRequestServerThread() {
		// Only raises the flag: a thread already inside getLongPollServer finishes, but its
		// callback returns early.
		if (requestServerThread!=null && requestServerThread.getState()!=Thread.State.TERMINATED){
			requestServerThread.shouldStop=true;
		}
		handler.removeCallbacks(requestServerRunnable);
	}
	
	private void stopPollThread(){
		if (pollThread!=null && pollThread.getState()!=Thread.State.TERMINATED){
			pollThread.shouldStop=true;
			pollThread.interrupt();
		}
	}
	class RequestServerThread extends Thread{
		public boolean shouldStop=false;
		public RequestServerThread(){
			super("Kate.RequestServerThread");
		}
		@Override
		public void run() {
			try{
				if (shouldStop)
					return;
				// account_id comes from the main session even when group_id selects a group
				// session.
				account_id=Long.parseLong(KApplication.session.getMid());
				KApplication.getSession(group_id).getLongPollServer(callback, null);
			} catch (Throwable ouch) {
				ouch.printStackTrace();
				Helper.reportError(ouch, Long.toString(group_id));
				// Failing before the request resets state to Stopped, so a later start() can run
				// again.
				state = PollState.Stopped;
			}
		}
		
		Callback callback=new Callback(null){
			@Override
			public void ready(Object result) {
				if (shouldStop)
					return;
				// The result array holds key, server and ts, in that order.
				Object[] mas=(Object[]) result;
				key=(String) mas[0];
				server=(String) mas[1];
				ts=(Long) mas[2];
				Log.i("Kate.LongPoll", server + " "+ts);
				// The old poll thread is stopped first so that only one thread polls, using the
				// new key.
				stopPollThread();
				pollThread=new PollThread();
				pollThread.start();
			}
			@Override
			public void error(Throwable ex){
				if (shouldStop)
					return;
				Log.i("Kate.LongPoll", "Failed to get long poll server, will retry later. "+ex.toString());
				handler.removeCallbacks(requestServerRunnable);
				// requestServer removes this runnable again before it starts a new request.
				handler.postDelayed(requestServerRunnable, 30000);
			}
		};
	}

	class PollThread extends Thread{
		boolean shouldStop = false;
		public PollThread(){
			super("Kate.LongPollThread");
		}
		@Override
		public void run() {
			// Makes sure a redirect is reported once per poll thread, not on every retry.
			int reported=0;
			while(true){
				try{
					if(shouldStop)
						break;
					String response = null;
					String url_s = null;
					HttpURLConnection c = null;
					try{
						// wait=25 lets the server hold the request up to 25 seconds, inside the 30
						// second read timeout set below.
						url_s="https://" + server + "?act=a_check&key=" + key + "&ts=" + ts + "&wait=25&mode=2&version=3";
						URL url=new URL(url_s);						 
						c=ProxyManager.getConnection(url); 
						c.setUseCaches(false);
						c.setConnectTimeout(30000); 
						c.setReadTimeout(30000);
						UserAgent.set(c);
						int code=c.getResponseCode();
						if (shouldStop)
							break;
						Log.i("Kate.LongPoll", "code=" + code);
						if (code==-1){
							//нет интернета.
							Thread.sleep(30000);
							continue;
						}
						BufferedInputStream is=new BufferedInputStream(c.getInputStream(), 8192);
						if (shouldStop)
							break;
						// The reply is read only when the host did not change through redirects,
						// or when a proxy of a type other than 1 is on; otherwise the thread waits
						// 30 seconds and retries with the same ts.
						if ((ProxyManager.getEnabled() && ProxyManager.getProxyType()!=1) || url.getHost().equals(c.getURL().getHost())){
							response=Utils.convertStreamToString(is);
							if (KApplication.is_dev)
								Log.i("Kate.LongPoll", "response=" + response);
							JSONObject resp=new JSONObject(response);
							int error_code=resp.optInt("failed");
							// failed=2 waits 3 seconds, requests a new server and ends this
							// thread; any other non-zero value sets Stopped and ends it; ts is
							// left unchanged in both cases.
							if (error_code!=0){
								Log.i("Kate.LongPoll", "error=" + response);
								
								if (error_code==2){
									Thread.sleep(3000);
									requestServer();
									break;
								}
								state = PollState.Stopped;
								break;
							}							
							// ts moves forward before the updates are applied.
							ts=resp.getLong("ts");
							parseUpdates(resp);
						}else{
							Log.i("Kate.LongPoll", "Redirected to " + c.getURL().getHost());
							if(reported == 0){
								Helper.reportError(new Exception(c.getURL().getHost()));
								reported = 1;
							}
							is.close();
							Thread.sleep(30000);
						}
					} catch (MalformedURLException e){
						//форматная строка URL содержит некорректный символ
						Helper.reportError(e, url_s);
						e.printStackTrace();
						state = PollState.Stopped;
						break;
					} catch (InterruptedException e) {
						Log.i("Kate.LongPoll", "PollThread interrupted");
					} catch (IOException e) {
						e.printStackTrace();
						// I/O errors retry after 30 seconds and JSON errors after 90; if these
						// sleeps are interrupted, the outer catch handles it.
						Thread.sleep(30000);	
					} catch (JSONException e){
						e.printStackTrace();
						Helper.reportError(e, response);
						Thread.sleep(90000);
					} catch (Throwable e) {
						e.printStackTrace();
						Helper.reportError(e, response);
						state = PollState.Stopped;
						break;
					} finally {
						// The connection is released on every path, including break and continue.
						if (c!=null)
							c.disconnect();
					}
				}catch(InterruptedException ex){
					Log.i("Kate.LongPoll", "PollThread interrupted");
				}
			}

		}

	}


}
