/*
 * Shows a notification and a popup for one incoming message, while holding a partial wake lock for
 * each intent. It asks the session for the message by the message_id extra. On success the fetched
 * message drives the display and the result is saved to the database; on error the text, from_id
 * and chat_id extras are shown instead. The wake lock is released in a finally block once
 * getMessagesById returns or throws.
 */
package su.normedex.sovietkate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.notifications.MessagesNotification;
import su.normedex.sovietkate.session.Callback;

public class MessageNotificationService extends IntentService {
	public MessageNotificationService() {
		super("Kate.MessageNotificationService");
	}

	private PowerManager.WakeLock wakeLock;

	/**
	 * Synchronized lazy creation; the lock is reference counted, so each acquire needs a matching
	 * release.
	 */
	private synchronized void createWakeLock() {
		if (wakeLock != null) {
			return;
		}
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kate.MessageNotificationService.Wakelock");
		wakeLock.setReferenceCounted(true);
	}

	/**
	 * Release failures are reported rather than thrown. The field is cleared so the next intent
	 * creates a fresh lock.
	 */
	private void safeReleaseWakeLock() {
		if (wakeLock == null || !wakeLock.isHeld()) {
			return;
		}
		try {
			wakeLock.release();
		} catch (Throwable t) {
			t.printStackTrace();
			Helper.reportError(t);
		}
		wakeLock = null;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		try {
			createWakeLock();
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			// A missing extra gives id 0.
			final long message_id = intent.getLongExtra("message_id", 0);
			final Callback callback = new Callback(null) {
				@Override
				public void error(Throwable e) {
					super.error(e);

					final String message = intent.getStringExtra("text");
					// -1 marks a missing extra and is turned into null for the display calls.
					Long from_id = intent.getLongExtra("from_id", -1);
					if (from_id == -1) {
						from_id = null;
					}

					Long chat_id = intent.getLongExtra("chat_id", -1);
					if (chat_id == -1) {
						chat_id = null;
					}

					MessagesNotification.display(KApplication.current.getApplicationContext(), message, from_id, chat_id);
					PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), message, from_id, chat_id);
				}

				@Override
				public void ready(Object result) {
					@SuppressWarnings("unchecked")
					final ArrayList<Message> messages = (ArrayList<Message>) result;
					// An empty result only logs; no fallback notification is shown in this case.
					if (messages.size() == 0) {
						Log.i("Kate.MessageNotifServ", "message not found");
						return;
					}

					final Message message = messages.get(0);
					MessagesNotification.display(KApplication.current.getApplicationContext(), message.body, message.uid, message.chat_id);
					PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), message.body, message.uid, message.chat_id);

					// Messages are stored under the signed-in account's id, which must be numeric.
					final long owner_id = Long.parseLong(KApplication.session.getMid());
					KApplication.db.createOrUpdateMessages(messages, owner_id, true, 0);
				}

			};

			final ArrayList<Long> m_ids = new ArrayList<Long>();
			m_ids.add(message_id);
			KApplication.session.getMessagesById(m_ids, callback, null);

		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		} finally {
			safeReleaseWakeLock();
		}
	}
}
