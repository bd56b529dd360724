/*
 * Handles the reply and mark-as-read actions of message notifications. A reply takes the voice
 * text from the RemoteInput results and queues it for sending. A read marks the conversation as
 * read on a background thread. Both actions cancel the conversation's notification.
 */
package su.normedex.sovietkate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import su.normedex.sovietkate.notifications.MessagesNotification;

public class WearReceiver extends BroadcastReceiver {
	
	/**
	 * Returns the voice reply text carried by the given intent, or null if there is none.
	 */
	private CharSequence getMessageText(Intent intent) {
	    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
	    if (remoteInput != null) {
	        // The key has to match the result key of the RemoteInput that the reply action was
	        // built with.
	        return remoteInput.getCharSequence("extra_voice_reply");
	    }
	    return null;
	}
	
	public static long getPeerId(long from_id, long chat_id){
		// A direct dialog uses the sender's id. A chat is offset by 2000000000, so chat_id 5 gives
		// peer 2000000005.
		if (from_id != 0) return from_id;
		return chat_id + 2000000000L;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("reply".equals(intent.getAction())) {
			CharSequence message_text = getMessageText(intent);
			if (message_text == null) return;
			long from_id = intent.getLongExtra("from_id", 0);
			long chat_id = intent.getLongExtra("chat_id",0);
			// The send queue is keyed by the sender when there is one, and by the chat otherwise.
			MessageSendQueueManager.getQueue(from_id != 0 ? from_id : chat_id, 0L)
					.add(message_text.toString(), from_id, chat_id, null, null, null, 0L);
			MessagesNotification.cancel (context, ThreadIdHelper.makeThreadId(Long.valueOf(chat_id), Long.valueOf(from_id)));
		}
		if ("read".equals(intent.getAction())){
			final long from_id = intent.getLongExtra("from_id", 0);
			final long chat_id = intent.getLongExtra("chat_id",0);
			final long peer_id = getPeerId(from_id, chat_id);
			new Thread(){
				@Override
				public void run(){
					// Without a session nothing is marked read, but the notification is still
					// cancelled below.
					if (KApplication.session == null) return;
					KApplication.session.markAsRead(null, peer_id, null, null);
				}
			}.start();
			MessagesNotification.cancel (context, ThreadIdHelper.makeThreadId(Long.valueOf(chat_id), Long.valueOf(from_id)));
		}
	}
}
