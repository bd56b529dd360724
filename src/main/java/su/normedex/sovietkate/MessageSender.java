/*
 * Sends one outgoing message on a background thread and then mirrors it in the local database.
 * sendMessage rejects an empty message and notifies the listener. It strips location and
 * forward-marker entries from a copy of the attachments and hands everything to
 * Session.sendMessage together with the inner Callback. On success the Callback rebuilds a Message
 * from the stored fields and the returned id, saves it, clears the thread's unread count and
 * broadcasts a new-messages intent. On failure it may show a sticker alert and passes the text and
 * attachments back to the listener. Both paths end in destroy(), which drops the listener and
 * activity references.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.elvaza.utils.TimeFix;

import java.util.ArrayList;
import java.util.Iterator;

import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.session.Session;

public class MessageSender {
    private Callback callback;
    private Long user_id;
    private Activity activity;
    /**
     * Listener told of start, ready, refreshed and error; null after destroy(), and every use
     * checks for null.
     */
    private MessageSenderCallback callback3;
    /**
     * Nonzero for a group chat; recreateMessage uses it to pick whose id goes into the stored
     * message.
     */
    private long chat_id;
    private ArrayList<Long> forward_messages;
    private String message_type;
    long group_id;

    /**
     * Null means no attachments; the constructor stores its own copies of the caller's lists.
     */
    ArrayList<String> attachments = null;
    ArrayList<Object> attachments_objects = null;
    Integer sticker_id;

    String text;

    /**
     * The three lists are copied into new ArrayLists, so later changes to the caller's lists do
     * not alter what this sender sends or hands back.
     */
    public MessageSender(Activity activity, String text, Long user_id, long chat_id, String message_type, MessageSenderCallback callback3, ArrayList<String> attachments, ArrayList<Object> attachments_objects, ArrayList<Long> forward_messages, Integer sticker_id, long group_id) {
        // this.activity is still null at this point; the Callback receives the real activity
        // through setActivity at the end of the constructor.
        this.callback = new Callback(this.activity) {
            @Override
            public void error(Throwable e) {
                // An error whose text contains the sticker phrase shows the sticker alert instead
                // of the default handling in super.error.
                if (e.getMessage() != null && e.getMessage().contains("this sticker is not available")) {
                    showStickerDisabledAlert();
                } else {
                    super.error(e);
                }
                if (MessageSender.this.callback3 != null) MessageSender.this.callback3.error(e, MessageSender.this.text, MessageSender.this.attachments, MessageSender.this.attachments_objects);
                destroy();
            }
            @Override
            public void ready(Object json_object) {
                // The result is the new message id as a string; a failure while parsing or storing
                // it inside the try is only reported, and the unread reset, refresh and broadcast
                // below still run.
                String message_id = (String) json_object;
                if (MessageSender.this.callback3 != null) MessageSender.this.callback3.ready();
                long current_user_uid = Long.parseLong(KApplication.session.getMid());
                try {
                    Message m = recreateMessage(message_id);
                    KApplication.db.createOrUpdateMessage(m, current_user_uid,false, MessageSender.this.group_id);
                } catch (Throwable e){
                    e.printStackTrace();
                    Helper.reportError(e);
                }
                // Zeroes the unread count for the thread id built from chat_id and user_id, in the
                // same group scope as the stored message.
                KApplication.db.setUnreadCountInChat(ThreadIdHelper.makeThreadId(MessageSender.this.chat_id, MessageSender.this.user_id),current_user_uid,0, MessageSender.this.group_id);
                if (MessageSender.this.callback3 != null) MessageSender.this.callback3.refreshed();
                sendMessagesBroadcast();
                if (MessageSender.this.activity != null && MessageSender.this.activity instanceof BaseActivity)
                    ((BaseActivity) MessageSender.this.activity).showProgressBar(false);
                destroy();
            }
        };
        this.activity = activity;
        this.text= text;
        this.user_id = user_id;
        this.chat_id = chat_id;
        this.message_type = message_type;
        this.callback3 = callback3;
        if (attachments!=null)
            this.attachments = new ArrayList<>(attachments);
        if (attachments_objects!=null)
            this.attachments_objects = new ArrayList<>(attachments_objects);
        if (forward_messages!=null)
            this.forward_messages = new ArrayList<>(forward_messages);
        this.sticker_id = sticker_id;
        this.group_id = group_id;
        this.callback.setActivity(activity);
    }

    /**
     * Called at the end of both callback paths so the finished sender no longer holds the screen
     * or the listener.
     */
    private void destroy(){
        this.callback3 = null;
        this.activity = null;
    }
    public static interface MessageSenderCallback {
        public void start();
        public void refreshed();
        public void ready();
        public void error(Throwable e, String text, ArrayList<String> attachments, ArrayList<Object> attachments_objects);
    }

    /**
     * For a chat (chat_id != 0) the stored uid is the current user's id; otherwise it is the
     * recipient's user_id. The date is the current time in seconds (for example 5,000 ms gives 5)
     * passed through TimeFix.unfix.
     */
    private Message recreateMessage(String message_id){
        Message m = new Message();
        m.body = this.text;
        m.uid = this.user_id;
        if (this.chat_id!=0)
            m.uid = Long.parseLong(KApplication.session.getMid());
        m.is_out = true;
        m.date = TimeFix.unfix(System.currentTimeMillis() / 1000L);
        m.mid = Long.parseLong(message_id);
        m.chat_id = this.chat_id;
        m.important = false;
        MessageSendQueue.fillAttachments(this.attachments, this.attachments_objects, m, this.sticker_id, this.forward_messages);
        return m;
    }
    public static void sendMessagesBroadcast(){
        Intent intent = new Intent();
        intent.setAction("su.normedex.sovietkate.intent.action.new_messages");
        KApplication.current.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Returns without a dialog when there is no activity or it is finishing, so nothing is shown
     * on a screen that is going away.
     */
    private void showStickerDisabledAlert(){
        if (activity == null) return;
        if (activity.isFinishing())
            return;
        // Kept in a final local because error() calls destroy() right after this method, which
        // nulls the field before the posted Runnable runs.
        final Activity alertActivity = activity;
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                String message = alertActivity.getString(R.string.sticker_not_available);

                SpannableString s = new SpannableString(message);
                // Turns web addresses in the message into link spans; the movement method set
                // after show() makes them respond to taps.
                Linkify.addLinks(s, Linkify.WEB_URLS);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(alertActivity);
                builder.setMessage(s);
                builder.setPositiveButton(R.string.action_get_stickers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helper.openUrlInBrowser("https://m.vk.com/stickers?tab=free",alertActivity);
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                android.app.AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                // The message TextView can only be looked up once the dialog has been shown and
                // its views exist.
                dialog.show();
                ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
            }
        });

    }
    /**
     * Example: text "" with null attachments, null forward_messages and null sticker_id shows the
     * invalid-message toast and returns before callback3.start().
     */
    public void sendMessage(final Session session) {
        if (this.text.equals("") && (attachments==null || attachments.size()==0) && (forward_messages==null || forward_messages.size()==0) && sticker_id==null){
            if (activity!=null)
                BaseActivity.displayToast(activity.getString(R.string.invalid_message), activity);
            return;
        }
        if (callback3!=null) callback3.start();
        // sending in background
        new Thread() {
            public void run() {
                ArrayList<String> attachments_to_upload = null;
                String lat = null;
                String longt = null;
                if (attachments!=null) {
                    // Works on a second copy, so the removals below leave this.attachments intact
                    // for the error callback.
                    attachments_to_upload = new ArrayList<String>(attachments);
                    // Returns latitude and longitude in that order.
                    String[] result = Helper.extractLocationFromAttachments(attachments_to_upload);
                    lat = result[0];
                    longt = result[1];
                    // Removes only the first forward-marker entry; the break is required because
                    // removing during a for-each would throw ConcurrentModificationException on
                    // the next iteration.
                    for (String a : attachments_to_upload)
                        if (a.startsWith(NewMessageActivity.FORWARD_MESSAGES_PREFIX)) {
                            attachments_to_upload.remove(a);
                            break;
                        }
                }
                session.sendMessage(user_id, chat_id, text, null, message_type, attachments_to_upload, forward_messages, lat, longt, sticker_id, callback, activity);
                // Only called when not sending on behalf of a group (group_id 0).
                if (group_id == 0L) MessageThreadFragment.setOffline();
            }
        }.start();
    }
}
