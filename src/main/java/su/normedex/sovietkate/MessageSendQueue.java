/*
 * Queues outgoing messages for one conversation and sends them one at a time through
 * MessageSender. add() builds a local Message with display attachments via fillAttachments,
 * appends a MessageData and starts sending if the queue is idle. current_message indexes the entry
 * being sent and is_sending tells whether a send is running; senderCallback moves on after each
 * result, removing the entry on success or marking it ERROR and advancing on failure. A later
 * start() rewinds to index 0, so entries left in ERROR are tried again.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.widget.Toast;

import com.elvaza.utils.TimeFix;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.AudioAlbum;
import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.api.Geo;
import su.normedex.sovietkate.api.Link;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.Sticker;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.session.Session;

public class MessageSendQueue {
    /**
     * One pending message: the local copy shown in the UI plus the raw attachment ids, their
     * parallel objects, sticker, group and forwarded ids handed to MessageSender.
     */
    static  class  MessageData{
        Message message;
        ArrayList<String> attachments =new ArrayList<String>();
        ArrayList<Object> attachments_objects =new ArrayList<Object>();
        /**
         * QUEUE waits, SENDING is the entry currently being sent, ERROR marks a failed send that
         * stays in the list.
         */
        enum State {QUEUE,SENDING,ERROR}
        State state=State.QUEUE;
        public Integer sticker_id;
        public long group_id;
        ArrayList<Long> forward_messages;
    }
    ArrayList<MessageData> messages=new ArrayList<MessageData>();
    boolean is_sending=false;
    int current_message=0;
    Session session;
    WeakReference<Activity> activity;
    public MessageSendQueue(Session session){
        this.session=session;
    }
    /**
     * Turns attachment id strings into Attachment objects on message so a queued message can be
     * shown before it is sent. Each string is a type prefix, then owner id and item id joined by
     * an underscore: "photo12_34" gives owner 12 and photo 34, and "photo-5_7" gives owner -5.
     * attachments_objects is read at the same index as the string. Any exception is reported and
     * stops the remaining items, keeping those already added.
     */
    public static void fillAttachments(ArrayList<String> attachments, ArrayList<Object> attachments_objects, Message message, Integer sticker_id, ArrayList<Long> forward_messages) {
        try {
            if (attachments != null) for (int i = 0; i < attachments.size(); ++i) {
                String attachment = attachments.get(i);
                if (attachment.startsWith("photo")) {
                    String attachment_id = attachment.substring(5);
                    String[] s_ids = attachment_id.split("_");
                    long owner_id = Long.parseLong(s_ids[0]);
                    long photo_id = Long.parseLong(s_ids[1]);
                    Photo photo=KApplication.db.fetchPhotoFull(photo_id, owner_id);
                    // When the database has no copy, the object supplied at the same index is
                    // used; if it is not a Photo the cast fails, the error is reported and the
                    // attachment is skipped.
                    if (photo==null)
                        try {
                            photo = (Photo) attachments_objects.get(i);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            Helper.reportError(ex, attachments_objects.get(i).toString()+"|"+attachment_id);
                        }
                    if (photo==null) continue;
                    Attachment a = new Attachment();
                    a.type = "photo";
                    a.photo = photo;
                    message.attachments.add(a);
                } else if (attachment.startsWith("audio_playlist")) {
                    String attachment_id = attachment.substring(14);
                    String[] s_ids = attachment_id.split("_");
                    long owner_id = Long.parseLong(s_ids[0]);
                    long album_id = Long.parseLong(s_ids[1]);
                    AudioAlbum am = KApplication.db.fetchAudioAlbum(owner_id, album_id);
                    Link link = new Link();
                    link.title = am.title;
                    link.url = AudioAlbum.getLink(am.album_id, am.owner_id, am.access_key);
                    Attachment a = new Attachment();
                    a.type = "link";
                    a.link = link;
                    message.attachments.add(a);
                } else if (attachment.startsWith("audio")) {
                    String attachment_id = attachment.substring(5);
                    String[] s_ids = attachment_id.split("_");
                    long owner_id = Long.parseLong(s_ids[0]);
                    long audio_id = Long.parseLong(s_ids[1]);
                    Audio audio = KApplication.db.fetchAudio(audio_id, owner_id);
                    Attachment a = new Attachment();
                    a.type = "audio";
                    a.audio = audio;
                    message.attachments.add(a);
                } else if (attachment.startsWith("video")) {
                    String attachment_id = attachment.substring(5);
                    String[] s_ids = attachment_id.split("_");
                    long owner_id = Long.parseLong(s_ids[0]);
                    long video_id = Long.parseLong(s_ids[1]);
                    Video video = KApplication.db.fetchVideo(video_id, owner_id);
                    if (video==null)
                        Helper.reportError(new Exception("Failed to fetch video"), "video_id="+video_id+" owner_id="+owner_id);
                    Attachment a = new Attachment();
                    a.type = "video";
                    a.video = video;
                    message.attachments.add(a);
                }
                else if (attachment.startsWith("doc")){
                    String attachment_id=attachment.substring(3);
                    String[] s_ids = attachment_id.split("_");
                    long owner_id= Long.parseLong(s_ids[0]);
                    long doc_id= Long.parseLong(s_ids[1]);
                    Document doc = null;
                    // Unlike photos, the supplied object wins here and the database is only the
                    // fallback.
                    if (attachments_objects.get(i) instanceof Document)
                        doc = (Document)attachments_objects.get(i);
                    else
                        doc = KApplication.db.fetchDocFull(doc_id, owner_id);
                    if (doc == null) continue;
                    Attachment a = new Attachment();
                    // ogg documents are voice messages and are shown as audio
                    if (doc.ext != null && doc.ext.equals("ogg")) {
                        a.type="audio";
                        a.audio = new Audio();
                        a.audio.url = doc.audio_msg_link;
                        a.audio.duration = doc.audio_msg_duration;
                        a.audio.title = KApplication.current.getString(R.string.audio_msg);
                        a.audio.artist = KApplication.current.getString(R.string.audio_msg);
                        a.audio.owner_id = doc.owner_id;
                        a.audio.aid = -doc.id;
                    }
                    else {
                        a.type="doc";
                        a.document = doc;
                    }
                    message.attachments.add(a);
                }
                else if (attachment.startsWith("location:")){
                    // The whole string goes to the parser, whose first two fields become latitude
                    // and longitude.
                    String[] s=Helper.parseLocationString(attachment);
                    Attachment a = new Attachment();
                    a.type="geo";
                    a.geo = new Geo();
                    a.geo.lat=s[0];
                    a.geo.lon=s[1];
                    message.attachments.add(a);
                }
                else if (attachment.startsWith("wall")){
                    Attachment a = new Attachment();
                    a.type="wall";
                    message.attachments.add(a);
                }
            }
            // A sticker gets three image URLs built from its id, for the 64, 128 and 256 sizes.
            if (sticker_id!=null){
                Attachment a = new Attachment();
                a.type="sticker";
                a.sticker=new Sticker();
                a.sticker.id=sticker_id;
                a.sticker.photo_64="https://vk.com/images/stickers/"+sticker_id+"/64b.png";
                a.sticker.photo_128="https://vk.com/images/stickers/"+sticker_id+"/128b.png";
                a.sticker.photo_256="https://vk.com/images/stickers/"+sticker_id+"/256b.png";
                message.attachments.add(a);
            }
            long mid=Long.parseLong(KApplication.session.getMid());
            if (forward_messages!=null){
                // Sorted in place, so the caller's list is reordered too; forwarded messages
                // appear in ascending id order.
                Collections.sort(forward_messages);
                for (Long fwdId:forward_messages){
                    // Looked up in the local database under the current account's id.
                    Message fwd_message = KApplication.db.fetchMessage(mid, fwdId, 0L);
                    Attachment a = new Attachment();
                    a.type = "message";
                    a.message = fwd_message;
                    message.attachments.add(a);
                }
            }
        }catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Runs after a successful send: the entry still marked SENDING is removed, which shifts the
     * next message into the same index, so current_message is not incremented. Sending stops once
     * the index reaches the end.
     */
    private void nextStep() {
        try{
            if (current_message<messages.size() && messages.get(current_message).state==MessageData.State.SENDING)
                messages.remove(current_message);
            if (current_message<messages.size())
                send();
            else
                is_sending=false;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private MessageSender.MessageSenderCallback senderCallback =new MessageSender.MessageSenderCallback() {
        @Override
        public void start(){
        }
        @Override
        public void ready(){
        }

        @Override
        public void refreshed() {
            nextStep();
        }

        @Override
        public void error(Throwable ex, String oldBody, ArrayList<String> oldAttachments, ArrayList<Object> oldAttachmentsObjects) {
            // The failed entry stays in the list as ERROR until it is removed or retried by
            // start().
            if  (current_message<messages.size())
                messages.get(current_message).state= MessageData.State.ERROR;
            MessageSender.sendMessagesBroadcast();
            // network errors stop the queue, other errors skip to the next message
            if (ex instanceof IOException)
                is_sending=false;
            else {
                current_message++;
                if (current_message < messages.size())
                    send();
                else
                    is_sending = false;
            }
        }
    };
    /**
     * Marks the current entry SENDING before handing it to MessageSender; null is passed as the
     * activity when none is held.
     */
    private void send(){
        is_sending=true;
        MessageData m=messages.get(current_message);
        m.state= MessageData.State.SENDING;
        Message message=m.message;
        final Activity a= activity!=null? activity.get():null;
        MessageSender sender=new MessageSender(a, message.body, message.uid, message.chat_id, null, senderCallback, m.attachments, m.attachments_objects, m.forward_messages, m.sticker_id, m.group_id);
        sender.sendMessage(session);
    }
    /**
     * Overload for a message with no forwarded messages.
     */
    public void add(String body, long uid, long chat_id, ArrayList<String> attachments, ArrayList<Object> attachments_objects, Integer sticker_id, long group_id) {
        add(body, uid, chat_id, attachments, attachments_objects, sticker_id, group_id, null);
    }
    public void add(String body, long uid, long chat_id, ArrayList<String> attachments, ArrayList<Object> attachments_objects, Integer sticker_id, long group_id, ArrayList<Long> forward_messages){
        // A message needs text, an attachment or a sticker; otherwise the user is told it is empty
        // and nothing is queued. Whitespace-only text counts as empty.
        if (body.trim().equals("") && (attachments==null || attachments.size()==0) && sticker_id==null){
            Toast.makeText(KApplication.current, R.string.empty_message, Toast.LENGTH_LONG).show();
            return;
        }
        MessageData m=new MessageData();
        Message message=new Message();
        message.body=body;
        message.is_out=true;
        message.uid=uid;
        // In a group chat the local copy is attributed to the current account.
        if (chat_id!=0)
            message.uid=Long.parseLong(KApplication.session.getMid());
        message.chat_id=chat_id;
        // Stamped with the current time in seconds, converted by TimeFix.unfix to the form stored
        // on messages.
        message.date= TimeFix.unfix(System.currentTimeMillis() / 1000);
        message.important=false;
        m.message=message;
        // Forwarded ids are not passed here, so the local copy shows no forwarded messages; they
        // are still stored below for the sender.
        fillAttachments(attachments, attachments_objects, message, sticker_id, null);
        m.attachments=attachments;
        m.attachments_objects=attachments_objects;
        m.sticker_id=sticker_id;
        m.group_id=group_id;
        m.forward_messages=forward_messages;
        messages.add(m);
        // If a send is running, the new entry is reached when the queue gets to it; otherwise
        // sending restarts from index 0.
        if (is_sending) return;
        start();
    }
    /**
     * Indices at or beyond the end are ignored. While sending, removing an earlier entry
     * decrements current_message so it still points at the message in flight: with current_message
     * 3, remove(1) leaves it at 2.
     */
    public void remove(int i){
        if (i>=messages.size()) return;
        if (is_sending && i<current_message) current_message--;
        messages.remove(i);

    }
    /**
     * Restarts from the first entry, so entries left in ERROR are retried before newer ones.
     */
    public void start() {
        current_message =0;
        if (messages.size()==0) return;
        send();
    }
}
