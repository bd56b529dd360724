/*
 * Runs the screen for one conversation, either with a single user (message_uid) or a multi-user
 * chat (chat_id), and picks the server session by group_id. Server calls run on background threads
 * and return through Callback objects that write results into the local database.
 * requeryOnUiThread then rebuilds the visible list from the database plus whatever is still
 * waiting in the per-peer MessageSendQueue. Edits to the input field drive typing status, sticker
 * and mention popups, the voice/send button swap and an optional mode that edits an already sent
 * message while typing. Every attach path fills two static, index-aligned attachment lists, which
 * are sent with the next queued message. The integer state field gates paging so a new load-more
 * request starts only after the previous one has finished.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.ChatNotificationsHelper;
import com.elvaza.utils.HiddenPinnedMessages;
import com.elvaza.utils.MessageThreadBgHelper;
import com.elvaza.utils.MyLocation;
import com.elvaza.utils.ScrollPauser;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.TempMessages;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.VkConversation;
import su.normedex.sovietkate.notifications.MessagesNotification;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.photoupload.DocUploadCallback;
import su.normedex.sovietkate.photoupload.DocUploader;
import su.normedex.sovietkate.photoupload.MessageUploader;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.photoupload.VideoUploadCallback;
import su.normedex.sovietkate.photoupload.VideoUploader;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.smile.SmilePagerAdapter;
import su.normedex.sovietkate.smile.StickerAdapter;
import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class MessageThreadFragment extends BaseFragment {
    /**
     * Receives every list scroll-state change before the paging check in scrollListener; onDestroy
     * nulls it, so that listener checks it for null.
     */
    ScrollPauser pauser = new ScrollPauser();
    /**
     * Read once when the fragment object is constructed, so changing the preference affects only
     * fragments created afterwards; it decides both how many messages the first request asks for
     * and whether the list jumps to the first unread message.
     */
    boolean scroll_to_unread = isScrollToUnread();
    /**
     * Registered in onStart for the new-messages broadcast and removed in onStop. Each broadcast
     * refreshes the adapter's own-user record, the header online state for a real user peer and
     * then the list itself.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive after the fragment has left its activity; the cast and the
            // UI update below would then fail.
            if (getActivity() == null) return;
            User me = KApplication.db.fetchUser(Long.valueOf(KApplication.session.getMid()));
            if (thread_list_adapter != null && me != null) {
                thread_list_adapter.me = me;
            }
            // Peers for which User.isVirtualUser is true are skipped, because the online state is
            // shown only for ordinary users.
            if (message_uid != 0 && !User.isVirtualUser(message_uid)) {
                User user = KApplication.db.fetchUser(message_uid);
                if (user != null) {
                    ((MessageThreadActivity) getActivity()).displayOnlineState(user);
                }
            }
            // The list is rebuilt from the database on every broadcast, without a server request.
            requeryOnUiThread();
        }
    };
    private ImageView image_background;
    /**
     * Reports proximity readings; a first value of 1 or more switches the speaker on, a smaller
     * one switches it off, subject to the guard in setSpeakerphoneEnabled.
     */
    SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // A reading of 0 gives false and turns the speaker off; a reading of 5 gives true
                // and allows turning it back on.
                boolean speakerphone = event.values[0] >= 1;
                setSpeakerphoneEnabled(speakerphone);
            }
        }
    };
    View pinned_container;
    /**
     * Receives results forwarded by PhotoChooser.onActivityResult at the top of onActivityResult.
     */
    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        public void selected(ArrayList<Uri> uris) {
            // Local images are not uploaded here; they first go to the options screen under
            // request code 7, whose result starts the upload.
            editPhotoBeforeUpload(uris);
        }

        public void canceled() {
        }

        // Album photos already exist on the server, so their identifiers are attached directly
        // with a "photo" tag and no upload takes place.
        public void selectedFromAlbum(ArrayList<String> uris) {
            for (String uri : uris) {
                MessageThreadFragment.attachments.add(uri);
                MessageThreadFragment.attachments_objects.add("photo");
            }
            Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.upload_photo_adding, Toast.LENGTH_LONG);
            t.show();
        }
    };
    private TextView tv_attachments_count;
    private ListView lv_message_thread;
    private EditText et_new_message;
    Handler handler1;
    /**
     * Used for single-photo and graffiti uploads; the true argument shows a toast once the
     * attachment is added.
     */
    protected UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList<Photo> photos) {
            photoAttachmentsUploaded(photos, true);
        }
    }; // used to upload photo and attach it to message


    /**
     * The mention popup, its adapter and its view are created together on first use in
     * createMentionHintsPopup and released in onDestroy.
     */
    private PopupWindow mentionHintsWindow;
    private MentionsAdapter mentionHintsAdapter;
    private View mentionHintsView;
    /**
     * insertMention must run before hideMentionHints, because hiding sets mentionReplaceStr to
     * null and insertMention reads its length.
     */
    MentionsAdapter.MentionSelectedListener mentionHintListener = new MentionsAdapter.MentionSelectedListener() {
        @Override
        public void selected(User user) {
            insertMention(user);
            hideMentionHints();
        }
    };
    private String mentionReplaceStr;

    private StickerAdapter stickerHintsAdapter;
    private PopupWindow stickerHintsWindow;
    private View stickerHintsView;
    /**
     * Picking a hinted sticker sends it at once as its own queued message and clears the typed
     * text that produced the hint.
     */
    SmilePagerAdapter.SmileSelectedListener stickerHintListener = new SmilePagerAdapter.SmileSelectedListener() {

        @Override
        public void stickerSelected(Integer stickerId) {
            sendSticker(stickerId);
            hideStickerHints();
            et_new_message.getText().clear();
        }
    };
    /**
     * Handles the first page of history. Its activity is replaced in onAttach because
     * getActivity() is still null when field initializers run.
     */
    Callback callback_messages = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            // State 2 stops the scroll listener from asking for more pages after a failed first
            // load.
            state = 2;
        }

        @Override
        public void ready(Object result) {
            ArrayList<Message> list = (ArrayList<Message>) result;
            // The stored thread is deleted before the new page is written, so the database then
            // holds only this fresh page, and older pages are fetched again by scrolling.
            KApplication.db.deleteMessageThread(message_uid, chat_id, account_id, group_id);
            // Messages from a chat get the fragment's chat_id, so the database query for this chat
            // finds them.
            if (chat_id > 0)
                for (Message message : list) {
                    message.chat_id = chat_id;
                }
            // position of the first unread incoming message, counted from the end of the list
            Integer scroll_to = null;
            // scroll_to is computed only in reverse order; in the other order it stays null and
            // the list keeps its position.
            if (scroll_to_unread) {
                if (reverse_sort_order) {
                    // Scans from the last index downward and stops at the first unread incoming
                    // message. With 20 messages and a hit at index 15, scroll_to is 20 - 1 - 15 =
                    // 4.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        Message message = list.get(i);
                        if (!message.read_state && !message.is_out) {
                            scroll_to = list.size() - 1 - i;
                            break;
                        }
                    }
                }
                // Moves one row back so the row above the unread message also shows; 4 becomes 3,
                // and 0 stays 0.
                if (scroll_to != null && scroll_to > 0) scroll_to = scroll_to - 1;
            }
            KApplication.db.createOrUpdateMessages(list, account_id, group_id);
            MessageThreadFragment.getMissingUsers(list);
            // An empty first page sets state 3, so scrolling never asks for more.
            if (list.size() > 0) state = 0;
            else state = 3;
            // Requery runs after the database write so the list shows the new page; it also
            // applies the selection computed above.
            requeryOnUiThread(scroll_to);
        }
    };
    private Sensor mProximity;
    private SensorManager mSensorManager;

    /**
     * Shared by all instances of this fragment. Each add in this file appends to attachments and
     * attachments_objects together, which keeps entry i of one list matched with entry i of the
     * other.
     */
    static ArrayList<String> attachments = new ArrayList<String>();
    /**
     * Holds either a type tag string such as "photo", "audio", "video", "doc" or "location", or
     * the uploaded Photo or Document object.
     */
    static ArrayList<Object> attachments_objects = new ArrayList<Object>();

    /**
     * Non-zero for a one-to-one dialog; for chats it is 0 and chat_id is used instead.
     */
    long message_uid;
    long chat_id;
    /**
     * Built by ThreadIdHelper.makeThreadId from chat_id and message_uid in onCreate, and used as
     * the key for hiding pinned messages.
     */
    long thread_id; // used for hiding/unhiding pinned messages
    long account_id;
    long group_id;
    /**
     * Set from isReverseOrder in onCreateView; it decides where queued messages are placed, how
     * list indexes map to the queue and which end of the list triggers paging.
     */
    boolean reverse_sort_order = false;
    /**
     * page_size is the batch for later pages and first_page_size the default for the first
     * request; refresh can raise the first batch to reach unread messages.
     */
    int page_size = 30;
    int first_page_size = 20;
    User user = null;

    private MessageAdapter thread_list_adapter;
    /**
     * Server message ids chosen for forwarding, replying or deleting; the adapter gets this same
     * list in showMessages, so notifyDataSetChanged shows changes in the selection.
     */
    private ArrayList<Long> selectedMessages = new ArrayList<>();
    /**
     * When false, markAllAsRead does nothing; it comes from the close-unread preference and is
     * also cleared by the close menu item before the activity finishes.
     */
    private boolean read = true;
    private boolean selected_mode = false;
    private boolean selected_mode_for_reply = false;
    private boolean selected_mode_for_delete = false;

    public boolean showBubbles = true;
    private boolean users_chat_background = false;

    /**
     * Only state 0 lets the scroll listener start a load; loads set it to 1 and results set 0, 2
     * or 3.
     */
    private int state = -1;
        /*
        -1 not set
        0 ready
        1 loading more
        2 server error
        3 all loaded
         */

    boolean rtt = false;
    /**
     * is_editting is true after the typed text has already been queued as a message; sheduled is
     * true while a delayed text update is pending, so only one is posted at a time.
     */
    boolean is_editting = false;
    boolean sheduled = false;
    /**
     * Obtained from MessageSendQueueManager by initQueue; its messages are shown after or before
     * the stored ones and can be retried or removed from the context menu.
     */
    MessageSendQueue queue;

    private Pattern LAST_MENTION_PATTERN = Pattern.compile("\\B(@\\w*)$");
    /**
     * Reads the message data that the adapter stores as tags on each row view; rows without the
     * main tag are ignored.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int arg2,
                                long arg3) {
            Long message_mid = (Long) v.getTag();
            if (message_mid == null) return;
            long id = message_mid;
            String linked_id = (String) v.getTag(R.id.tag_linked_object_id);
            String mid = (String) v.getTag(R.id.message_text);
            Boolean is_me = (Boolean) v.getTag(R.id.is_out);
            Boolean is_spam = (Boolean) v.getTag(R.id.read_state);
            String text = (String) v.getTag(R.id.body);
            Message message = (Message) v.getTag(R.id.message);
            // In a selection mode a tap toggles selection instead of opening the menu;
            // forward/reply mode is checked before delete mode.
            if (selected_mode && mid != null) {
                selectMessage(Long.parseLong(mid));
            } else if (selected_mode_for_delete && mid != null) {
                selectMessageForDelete(Long.parseLong(mid));
            } else {
                CreateContextMenu(id, linked_id, mid, is_me, is_spam, text, arg2, message);
            }
        }

    };

    /**
     * Result of a dialog edit; on failure the thread is reloaded from the server, which replaces
     * the text already written to the database.
     */
    Callback editCallback = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            // refresh(0) runs on the callback's thread and asks for the default first page size.
            refresh(0);
        }

        @Override
        public void ready(Object result) {

        }
    };

    /**
     * Builds a dialog from the actions that apply to the tapped row. arg2 is the list position,
     * and it also has to be mapped into the send queue, because requeryOnUiThread mixes queued
     * messages into the same list.
     */
    private void CreateContextMenu(long mid, String linked_id, String mid1, Boolean is_me, Boolean is_spam, final String text, final int arg2, final Message message) {
        try {
            final String message_id = mid1;
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            boolean is_from_queue;
            // In reverse order queued messages follow the messages_in_db stored rows, so position
            // 12 with 10 stored rows is queue index 2.
            if (reverse_sort_order) {
                is_from_queue = arg2 > messages_in_db - 1;
            } else {
                is_from_queue = arg2 < queue.messages.size();
            }
            final int index_in_queue;
            // In normal order queued messages were inserted at the front one by one, which
            // reverses them. With a queue [a, b] the list begins b, a, so position 0 gives index 2
            // - 1 - 0 = 1, which is b.
            if (reverse_sort_order) {
                index_in_queue = arg2 - messages_in_db;
            } else {
                index_in_queue = queue.messages.size() - 1 - arg2;
            }
            MessageSendQueue.MessageData.State message_state = null;
            // The bounds check keeps a stale position from reading past the queue.
            if (is_from_queue && index_in_queue >= 0 && index_in_queue < queue.messages.size()) {
                message_state = queue.messages.get(index_in_queue).state;
            }
            // error/queue buttons
            if (message_state == MessageSendQueue.MessageData.State.ERROR || message_state == MessageSendQueue.MessageData.State.QUEUE) {
                menuItems.add(new MenuItemDetails(R.string.Retry, 104));
            }
            final long long_mid = Long.parseLong(message_id);
            // Forwarding, importance marking and reply need a server message, so they are not
            // offered for queued rows or when acting through a group session.
            if (group_id == 0 && !is_from_queue) {
                if (selectedMessages.contains(long_mid)) {
                    menuItems.add(new MenuItemDetails(R.string.UnselectMessages, 103));
                } else {
                    menuItems.add(new MenuItemDetails(R.string.Forward_Selected, 101));
                }
            }
            if (group_id == 0) {
                menuItems.add(new MenuItemDetails(R.string.Reply_Selected, 105));
            }
            if (!is_spam && !is_me) {
                menuItems.add(new MenuItemDetails(R.string.as_read, 0));
            }

            if (group_id == 0 && !is_from_queue) {
                if (message != null && message.important != null && message.important) {
                    menuItems.add(new MenuItemDetails(R.string.unmark_important, 8));
                } else {
                    menuItems.add(new MenuItemDetails(R.string.mark_important, 7));
                }
            }
            final ArrayList<String> urls = Helper.extractUrl(text, true);
            if (urls.size() > 0) {
                menuItems.add(new MenuItemDetails(R.string.Links, 5));
            }
            menuItems.add(new MenuItemDetails(R.string.copy_text, 6));

            // Pinning is offered only in chats and for ordinary messages without an action code;
            // the pinned message itself gets an unpin entry instead.
            if (chat_id > 0) {
                if (message.mid != pinned_message_id) {
                    if (message.action == null || message.action == 0) {
                        menuItems.add(new MenuItemDetails(R.string.pin_message, 107));
                    }
                } else {
                    menuItems.add(new MenuItemDetails(R.string.unpin_message, 108));
                }
            }

            // Stored messages can always be deleted; queued ones only when failed or still
            // waiting, not while being sent.
            if (!is_from_queue || is_from_queue && (message_state == MessageSendQueue.MessageData.State.ERROR || message_state == MessageSendQueue.MessageData.State.QUEUE)) {
                menuItems.add(new MenuItemDetails(R.string.Delete, 4));
            }
            // A message sent from this account through another client has uid equal to account_id
            // and is editable like an outgoing one.
            boolean self_profile = account_id == message.uid;
            // Editing is offered only when fewer than 95040 seconds have passed since the message
            // date.
            if (System.currentTimeMillis() / 1000 - message.date < 95040 && (message.is_out || self_profile)) {
                menuItems.add(new MenuItemDetails(R.string.edit_message, 106));
            }

            final boolean is_from_queue_final = is_from_queue;
            // The dialog returns the row index, so each entry keeps its own action code, and the
            // switch below works on the code instead of the position.
            AlertDialog d = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    int index = (int) menuItems.get(item).code;
                    switch (index) {
                        case 0:
                            setAsRead(message_id);
                            break;
                        case 4:
                            // Queued rows are removed from the queue directly; stored rows go into
                            // delete selection mode, which asks for confirmation.
                            if (is_from_queue_final) {
                                queue.remove(index_in_queue);
                                requeryOnUiThread();
                            } else {
                                selectMessageForDelete(long_mid);
                            }
                            break;
                        case 5:
                            Helper.displayLinksMenu(urls, getActivity());
                            break;
                        case 6:
                            Helper.copyText(text, getActivity());
                            break;
                        case 7:
                        case 8:
                            markAsImportant(long_mid, message.important, arg2);
                            break;
                        case 101:
                            selectMessage(long_mid);
                            break;
                        case 103:
                            selectMessage(long_mid);
                            break;
                        case 104:
                            queue.start();
                            requeryOnUiThread();
                            break;
                        case 105:
                            selected_mode_for_reply = true;
                            selectMessage(long_mid);
                            break;
                        case 106:
                            editMessage(long_mid, text, message);
                            break;
                        case 107:
                            pinMessage(message);
                            break;
                        case 108:
                            unpinMessage();
                            break;
                    }

                }
            }).create();
            d.setCanceledOnTouchOutside(true);
            d.show();

        } catch (OutOfMemoryError e) {
            // A large context menu or image memory can fail allocation; the image memory cache is
            // cleared so the app can continue.
            Helper.reportError(e);
            e.printStackTrace();
            KApplication.getImageLoader().clearMemoryCache();
        }
    }

    /**
     * Opens a dialog prefilled with the text, cursor at the end. Saving updates the database at
     * once and sends the edit in the background with the message's original attachments.
     */
    private void editMessage(final long message_id, String orginal_text, final Message message) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.edit_message_fragment, null);

        final EditText et_message = (EditText) textEntryView.findViewById(R.id.et_message);
        et_message.setText(orginal_text);
        // A null text here would already fail on the setText line above.
        et_message.setSelection(orginal_text.length(), orginal_text.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(textEntryView).setPositiveButton(R.string.DoneEdit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String text = et_message.getText().toString();
                // Empty text closes the dialog without changing anything.
                if (TextUtils.isEmpty(text)) return;
                // Writing locally before the server call makes the new text appear at once;
                // editCallback reloads if the server rejects it.
                KApplication.db.updateMessageText(message_id, account_id, group_id, text);
                requeryOnUiThread();
                showProgressBar(true);

                new Thread() {
                    public void run() {
                        ArrayList<String> attachmentsLocal = new ArrayList<>();
                        ArrayList<Object> attachments_objectsLocal = new ArrayList<>();
                        // Converts the message's attachment objects to string form so the edit
                        // request keeps them.
                        WallPostActivity.attachmentsToStrings(message.attachments, attachmentsLocal, attachments_objectsLocal);
                        KApplication.getSession(group_id).editMessage(message_id, text, getPeerId(), attachmentsLocal, editCallback, getActivity());
                        showProgressBar(false);
                    }
                }.start();
            }
        }).setNegativeButton(2131624382, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Sends the chosen URIs to the photo options screen under request code 7; onActivityResult
     * starts the upload with the chosen resize and rotation.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
        Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        PhotoChooser.startActivity(getActivity(), this, intent, 7);
    }

    /**
     * The pin request runs off the UI thread; on success the conversation is fetched again so the
     * pinned banner and pinned_message_id update.
     */
    private void pinMessage(final Message message) {
        new Thread() { //new thread
            public void run() {
                Callback callback = new Callback(getActivity()) {

                    @Override
                    public void ready(Object result) {
                        refreshConversation();
                    }
                };
                showProgressBar(true);
                // Uses the main session even when group_id is set.
                KApplication.session.messagesPin(getPeerId(), message.mid, callback, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    private void unpinMessage() {
        new Thread() { //new thread
            public void run() {
                Callback callback = new Callback(getActivity()) {

                    @Override
                    public void ready(Object result) {
                        refreshConversation();
                    }
                };
                showProgressBar(true);
                KApplication.session.messagesUnpin(getPeerId(), callback, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Chats are addressed by chat_id plus 2000000000, so chat 5 becomes peer 2000000005, while a
     * user peer is message_uid itself.
     */
    private long getPeerId() {
        long peer_id;
        if (message_uid != 0) peer_id = message_uid;
        else peer_id = chat_id + 2000000000;
        return peer_id;
    }

    /**
     * Toggles one id in selectedMessages and updates the forward/reply bar; removing the last id
     * ends selection mode.
     */
    private void selectMessage(long mid) {
        if (selectedMessages.contains(mid)) {
            selectedMessages.remove(mid);
        } else {
            selectedMessages.add(mid);
        }
        thread_list_adapter.notifyDataSetChanged();
        checkForwardMessages();
    }
    /**
     * Same toggle as selectMessage but updates the delete bar.
     */
    private void selectMessageForDelete(long mid) {
        if (selectedMessages.contains(mid)) {
            selectedMessages.remove(mid);
        } else {
            selectedMessages.add(mid);
        }
        thread_list_adapter.notifyDataSetChanged();
        checkDeleteMessages();
    }


    /**
     * Ends every selection mode by emptying the list and updating both bars.
     */
    public void clearSelectedMessages() {
        selectedMessages.clear();
        checkForwardMessages();
        checkDeleteMessages();
    }

    /**
     * Wraps one server id in a list for the bulk version.
     */
    private void setAsRead(String mid) {
        ArrayList<Long> mids = new ArrayList<>();
        mids.add(Long.parseLong(mid));
        setAsRead(mids);
    }
    /**
     * Updates the database and the list first, sends the read mark in the background, then lowers
     * the global unread counter by the number of ids and sets the thread's unread count to 0. An
     * empty list returns before any of this.
     */
    final private void setAsRead(ArrayList<Long> mids) {
        if (mids.size() == 0) return;
        // Marking locally before the server call keeps the list from showing these messages as
        // unread while the request runs.
        KApplication.db.setMessageReadState(mids, true, account_id, group_id);
        requeryOnUiThread();
        final ArrayList<Long> mids_final = mids;
        // Returns inside the thread when no session exists.
        new Thread() { //new thread
            public void run() {
                if (KApplication.session == null) return;
                KApplication.getSession(group_id).markAsRead(mids_final, null, null, getActivity());
            }
        }.start();

        // The counter drops by the count of ids passed, for example 3 for three unread ids.
        KApplication.newMessageCounter.decrease(mids.size());
        // The thread key is computed from the fields, as thread_id is, but the current values are
        // used because displayThread can change the peer.
        long thread_id = ThreadIdHelper.makeThreadId(chat_id, message_uid);
        KApplication.db.setUnreadCountInChat(thread_id, account_id, 0, group_id);

    }

    /**
     * Rebuilds the list without changing the scroll position.
     */
    private void requeryOnUiThread() {
        requeryOnUiThread(null);
    }

    /**
     * All list rebuilding goes through this method, so the adapter and messages are only replaced
     * on the UI thread; scroll_to, when given, selects that row afterwards.
     */
    private void requeryOnUiThread(final Integer scroll_to) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After onDestroy the adapter is null, so a late requery does nothing.
                    if (thread_list_adapter == null) return;
                    // Messages are read again from the database on each call, so any database
                    // write followed by a requery shows up.
                    messages = getMessagesFromDb(message_uid, chat_id, account_id, reverse_sort_order, group_id);
                    // A hidden chat shows no stored messages; queued ones are still added below.
                    if (HiddenChats.isHiddenNow(ThreadIdHelper.makeThreadId(chat_id, message_uid))) {
                        messages.clear();
                    }
                    // messages_in_db counts only stored rows and serves as the paging offset and
                    // the boundary between stored and queued rows in CreateContextMenu.
                    messages_in_db = messages.size();
                    // messages still waiting in the send queue are shown after the stored ones
                    HashMap<Message, MessageSendQueue.MessageData.State> states = new HashMap<>();
                    // In normal order each queued message is inserted at index 0, so the queue
                    // appears in reverse at the top; in reverse order it is appended in queue
                    // order at the bottom.
                    for (MessageSendQueue.MessageData data : queue.messages) {
                        if (reverse_sort_order) {
                            messages.add(data.message);
                        } else {
                            messages.add(0, data.message);
                        }
                        states.put(data.message, data.state);
                    }
                    // The adapter gets a map from each queued message to its send state.
                    thread_list_adapter.core.states = states;
                    thread_list_adapter.displayNewData(messages);
                    // The selection is applied only when a position was given; smooth scrolling is
                    // added only when scroll-to-unread is on.
                    if (lv_message_thread != null && scroll_to != null) {
                        lv_message_thread.setSelection(scroll_to);
                        if (scroll_to_unread) {
                            lv_message_thread.smoothScrollToPosition(scroll_to);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
            }
        });
        // Called every time a requery is scheduled, whether or not the UI update later runs.
        ExtraFeatures.readMessages(this);
    }

    /**
     * Reads the whole stored thread through one cursor and builds Message objects in the cursor's
     * order. Any error is reported and the messages read so far are returned; the cursor is always
     * closed.
     */
    public static ArrayList<Message> getMessagesFromDb(long message_uid, long chat_id, long account_id, boolean reverse_order, long group_id) {
        long start_time = System.nanoTime();
        ArrayList<Message> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // reverse_order is passed to the database query, which decides the row order.
            cursor = KApplication.db.fetchMessagesThread(message_uid, chat_id, account_id, reverse_order, group_id);
            int idIndex = cursor.getColumnIndex("_id");
            int haveAttachmentsIndex = cursor.getColumnIndex("have_attachments");
            int isOutIndex = cursor.getColumnIndex("is_out");
            int readStateIndex = cursor.getColumnIndex("read_state");
            int dateIndex = cursor.getColumnIndex("date");
            int bodyIndex = cursor.getColumnIndex("body");
            int chatIdIndex = cursor.getColumnIndex("chat_id");
            int messageIdIndex = cursor.getColumnIndex("message_id");
            int uidIndex = cursor.getColumnIndex("uid");
            int importantIndex = cursor.getColumnIndex("important");
            int actionIndex = cursor.getColumnIndex("action");
            int actionMidIndex = cursor.getColumnIndex("action_mid");
            int actionTextIndex = cursor.getColumnIndex("action_text");
            int updateTimeIndex = cursor.getColumnIndex("update_time");
            while (cursor.moveToNext()) {
                Message message = new Message();
                long id = cursor.getLong(idIndex);
                // Attachments are fetched with a second query per message only when
                // have_attachments is 1.
                if (cursor.getLong(haveAttachmentsIndex) == 1) {
                    message.attachments = KApplication.db.fetchAttachments(2, id, account_id, false);
                }
                message.is_out = cursor.getLong(isOutIndex) == 1;
                message.read_state = cursor.getLong(readStateIndex) == 1;
                message.date = cursor.getLong(dateIndex);
                message.body = cursor.getString(bodyIndex);
                // Only chat_id is checked for a missing column; the stored value is converted back
                // with ThreadIdHelper.getChatId.
                if (chatIdIndex != -1) {
                    message.chat_id = ThreadIdHelper.getChatId(cursor.getLong(chatIdIndex));
                }
                message.mid = cursor.getLong(messageIdIndex);
                message.uid = cursor.getLong(uidIndex);
                // A null important column becomes false, so callers can unbox the field without a
                // null check.
                if (cursor.isNull(importantIndex)) {
                    message.important = false;
                } else {
                    message.important = cursor.getLong(importantIndex) == 1;
                }
                // Action fields stay unset when their columns are null; CreateContextMenu treats a
                // null action like 0.
                if (!cursor.isNull(actionIndex)) {
                    message.action = cursor.getInt(actionIndex);
                }
                if (!cursor.isNull(actionMidIndex)) {
                    message.action_mid = cursor.getLong(actionMidIndex);
                }
                if (!cursor.isNull(actionTextIndex)) {
                    message.action_text = cursor.getString(actionTextIndex);
                }
                if (!cursor.isNull(updateTimeIndex)) {
                    message.update_time = cursor.getLong(updateTimeIndex);
                }
                list.add(message);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            // Closing in finally releases the cursor even when reading a row fails.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Logs the elapsed time in milliseconds: 12,500,000 ns becomes 12 ms.
        Log.i("Kate.MessageThreadFragment", "getMessagesFromDb took " + (System.nanoTime() - start_time) / 1000000L + " ms");
        return list;
    }

    /**
     * Collects each user and group a list refers to and asks KApplication to fetch whichever it
     * does not already have. The sets remove duplicates, so a sender with many messages is
     * requested once.
     */
    public static void getMissingUsers(ArrayList<Message> list) {
        HashSet<Long> uids = new HashSet<>();
        HashSet<Long> group_ids = new HashSet<>();
        for (Message message : list) {
            // Virtual user ids stand for groups and are converted with User.virtualUserIdToGroupId
            // before being requested as groups.
            if (!User.isVirtualUser(message.uid)) {
                uids.add(message.uid);
            } else {
                group_ids.add(User.virtualUserIdToGroupId(message.uid));
            }
            // Forwarded messages, attachments of type "message", add their senders too.
            for (Attachment attachment : message.attachments) {
                if (attachment.type.equals("message")) {
                    if (!User.isVirtualUser(attachment.message.uid)) {
                        uids.add(attachment.message.uid);
                    } else {
                        group_ids.add(User.virtualUserIdToGroupId(attachment.message.uid));
                    }
                }
            }
            // action_mid is added to the user ids without the virtual-user check.
            if (message.action_mid != null) {
                uids.add(message.action_mid);
            }
        }
        KApplication.getMissingUsers(new ArrayList<>(uids));
        KApplication.getMissingGroups(new ArrayList<>(group_ids));
    }

    /**
     * Deletes the character before the cursor through SmileHelper, for the smile panel's backspace
     * key.
     */
    void onBackspace() {
        SmileHelper.sendBackspace(et_new_message);
    }

    /**
     * True only when at least one message is selected and each selected message is outgoing and
     * less than 95040 seconds old. If the database lookup fails, the answer is false.
     */
    private boolean canDeleteForAll() {
        boolean can_delete_for_all = selectedMessages.size() > 0;
        for (Long mid : selectedMessages) {
            try {
                Message msg = KApplication.db.fetchMessage(account_id, mid, group_id);
                // A message older than 95040 seconds or any incoming one stops the loop.
                if (System.currentTimeMillis() / 1000 - msg.date > 95040 || !msg.is_out) {
                    can_delete_for_all = false;
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e, "mid="+mid);
                // A message missing from the database hides the option instead of guessing.
                return false;
            }
        }
        return can_delete_for_all;
    }

    /**
     * True only when at least one message is selected and none is outgoing; a lookup failure also
     * gives false.
     */
    private boolean canReportSpam() {
        boolean can_report_spam = selectedMessages.size() > 0;
        for (Long mid : selectedMessages) {
            boolean is_out;
            try {
                is_out = KApplication.db.fetchMessage(account_id, mid, group_id).is_out;
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e, "mid="+mid);
                return false;
            }
            // One outgoing message in the selection removes the spam option for all.
            if (is_out) {
                return false;
            }
        }
        return can_report_spam;
    }

    /**
     * Deletes the selected messages from the database, updates the list, and sends the delete
     * request in the background with the chosen options.
     */
    private void deleteSelectedMessages(final boolean delete_for_all, final boolean report_spam) {

        for (Long mid : selectedMessages) {
            KApplication.db.deleteMessage(mid, account_id, group_id);
        }
        requeryOnUiThread();

        // The ids are copied because clearSelectedMessages below empties selectedMessages before
        // the background thread runs.
        final ArrayList<Long> message_ids = new ArrayList<>(selectedMessages);
        new Thread() { //new thread
            public void run() {

                // The API takes the delete-for-all flag as 1 or 0.
                KApplication.getSession(group_id).deleteMessage(message_ids, delete_for_all ? 1 : 0, report_spam, null, getActivity());
            }
        }.start();
        clearSelectedMessages();
    }

    /**
     * Copies the selected ids into a long[] for the intent, opens the recipient picker in
     * new-message mode, then leaves selection mode.
     */
    private void forwardSelectedMessages() {
        final long[] fwd_mids = new long[selectedMessages.size()];
        for (int i = 0; i < selectedMessages.size(); i++) {
            fwd_mids[i] = selectedMessages.get(i);
        }

        Intent intent = new Intent();
        intent.setClass(getActivity(), MembersActivity.class);
        intent.putExtra("su.normedex.sovietkate.only_members", false);
        intent.putExtra("su.normedex.sovietkate.new_message", true);
        intent.putExtra("su.normedex.sovietkate.forward_messages", fwd_mids);
        getActivity().startActivity(intent);

        clearSelectedMessages();
    }

    /**
     * Converts the smile text to its span form and inserts it at the end of the current selection.
     */
    void addSmile(String smile) {
        final Editable editableText = new SpannableStringBuilder(smile);
        SmileHelper.insertSmiles(getActivity(), smile, editableText, false);
        et_new_message.getText().insert(et_new_message.getSelectionEnd(), editableText);
    }

    /**
     * Called on every text change. With the rtt preference on, the first 3 typed characters are
     * queued as a real message, and later typing edits that message no more than once every 3000
     * ms.
     */
    private void rtt(Editable editable) {

        // With the preference off this returns at once and sendClicked queues the text normally.
        if (!rtt) return;
        // Only one delayed update is pending at a time; keystrokes during the 3000 ms wait are
        // picked up by the update, which reads the current text.
        if (is_editting && !sheduled) {
            sheduled = true;
            // Created lazily on the thread that handles text changes, which is the UI thread.
            if (handler1 == null) {
                handler1 = new Handler();
            }
            handler1.postDelayed(new Runnable() {
                public void run() {
                    sheduled = false;
                    updateMessageText();
                }
            }, 3000);
        }

        // The start check runs after the update check, so the keystroke that queues the message
        // does not post an update; the next one does.
        if (!is_editting && editable.length() >= 3) {
            queue.add(editable.toString(), message_uid, chat_id, attachments, attachments_objects, null, group_id);
            requeryOnUiThread();
            is_editting = true;
        }
    }

    /**
     * Returns the newest outgoing message id in the list, or 0 when there is none. In reverse
     * order the newest message is last, so the copy is reversed first.
     */
    private long getEditedMessageId() {
        final ArrayList<Message> list = new ArrayList<>(messages);
        // The copy keeps the shared messages list in its order.
        if (reverse_sort_order) Collections.reverse(list);
        for (Message message : list) {
            if (message.is_out) {
                return message.mid;
            }
        }
        // 0 tells updateMessageText to skip the request.
        return 0;
    }

    /**
     * Sends the current input text as an edit of the newest outgoing message and writes it to the
     * database only after the server accepts it.
     */
    private void updateMessageText() {
        final long messageId = getEditedMessageId();
        // Nothing is sent when there is no outgoing message or the view is gone.
        if (messageId == 0) return;
        if (et_new_message == null) return;
        final String text = et_new_message.getText().toString();
        new Thread() { //new thread
            public void run() {
                // Empty text is checked inside the thread and sends nothing.
                if (TextUtils.isEmpty(text)) return;
                Callback callback = new Callback(getActivity()) {
                    @Override
                    public void error(Throwable e) {

                    }

                    @Override
                    public void ready(Object result) {
                        // The database changes only on success; errors are ignored by the empty
                        // error override above.
                        KApplication.db.updateMessageText(messageId, account_id, group_id, text);
                        requeryOnUiThread();
                    }
                };
                // Sends the current static attachments list.
                KApplication.getSession(group_id).editMessage(messageId, text, getPeerId(), attachments, callback, getActivity());
            }
        }.start();
    }

    /**
     * In normal mode the text is queued as a new message. In rtt mode, after the first characters
     * were already queued, the final text is sent as an edit instead, and the mode resets for the
     * next message.
     */
    private void sendClicked() {

        // A queued message is added unless rtt already queued this text.
        if (!is_editting || !rtt) {
            queue.add(et_new_message.getText().toString(), message_uid, chat_id, attachments, attachments_objects, null, group_id);
        }

        // Sends the last text at once instead of waiting for a delayed update, then resets so the
        // next typing starts a new message.
        if (is_editting) {
            updateMessageText();
            is_editting = false;
        }

        // The input, the draft and the attachment lists are cleared after queueing.
        clearNewMessageEditText();
        requeryOnUiThread();
        onlineWarning(getActivity());
    }

    /**
     * Read on each call; when true, onCreateView makes Enter and the keyboard's send action call
     * sendClicked.
     */
    private boolean sendOnEnterEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sharedPref.getBoolean("key_send_on_enter", false);
    }

    /**
     * When true, opening a thread no longer marks it read, because read starts false.
     */
    private boolean closeUnreadEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sharedPref.getBoolean("key_close_unread", false);
    }

    /**
     * Focusing the input counts as reading the thread.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) markAllAsRead();
        }
    };

    private View.OnClickListener newMessageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendClicked();
        }
    };

    View sendButton;
    private View.OnClickListener voiceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRecordActivity();
            reportMessageAttachment("voice");
        }
    };
    ImageView voiceButton;

    /**
     * The voice button is shown by default; when turned off, voice recording moves into the
     * attachment menu.
     */
    static boolean isVoiceButtonEnabled (){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sharedPref.getBoolean("voice_button", true);
    }

    /**
     * Shows the voice button when the input and the attachments are both empty, and the send
     * button otherwise. With the preference off it changes nothing.
     */
    void setVoiceButtonVisibility() {
        if (!isVoiceButtonEnabled()) return;

        if (et_new_message == null) return;
        // For example, typing one character or attaching one photo hides the voice button.
        boolean voice_visible = (et_new_message.getText().length() == 0) && (attachments.size() == 0);
        voiceButton.setVisibility(voice_visible ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(!voice_visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the recorder under request code 11; onActivityResult uploads the recorded file.
     */
    private void showRecordActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RecordEpisodeActivity.class);
        startActivityForResult(intent, 11);
    }

    /**
     * While an rtt message is being edited, attaching is blocked with a toast, because the message
     * was already queued with its attachments.
     */
    private View.OnClickListener addAttachmentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (is_editting) {
                displayToast("В режиме мгновенной отпрвки прикреплять фото можно только до того, как вы начали набирать текст сообщения.");
            } else {
                createAddAttachmentDialog();
            }
        }
    };
    /**
     * Set before the request starts, so the member list is fetched at most once per fragment
     * instance.
     */
    boolean members_downloaded = false;

    /**
     * Requests the chat's users in the background, stores all of them and records every member
     * except the current account as the chat's members.
     */
    private void downloadChatMembers() {
        if (members_downloaded) return;
        members_downloaded = true;
        new Thread() { //new thread
            public void run() {
                Callback callback = new Callback(getActivity()) {
                    @Override
                    public void ready(Object result) {

                        // A null result ends the callback without changes.
                        ArrayList<User> list = (ArrayList<User>) result;
                        if (list == null) return;
                        ArrayList<Long> uids = new ArrayList<>();
                        for (User user : list) {
                            // The current account is left out of the member ids so it is never
                            // suggested as a mention.
                            if (user.uid == account_id) continue;
                            uids.add(user.uid);
                        }

                        KApplication.db.createOrUpdateUsers(list);
                        KApplication.db.recreateChatMembers(chat_id, uids);
                    }
                };
                KApplication.session.getChatUsers(chat_id, "online, photo_100", callback, getActivity());
            }
        }.start();
    }

    /**
     * Finds the mention query at the end of the input and returns matching members, all members
     * for a bare "@", or null when the input does not end in a mention.
     */
    private ArrayList<User> getChatMentionHints(String input) {
        Matcher matcher = LAST_MENTION_PATTERN.matcher(input);
        // The input was already lowercased by the caller, so matching compares lowercased names.
        if (matcher.find()) {
            mentionReplaceStr = matcher.group();
            Log.d("MENTION", mentionReplaceStr);
            ArrayList<User> members = KApplication.db.fetchChatFullMembers(chat_id);
            ArrayList<User> hints = new ArrayList<>();
            // "@iv" searches for "iv" in first name, last name or domain; a bare "@" shows
            // everything stored and downloads the member list.
            if (mentionReplaceStr.length() > 1) {
                String queryStr = mentionReplaceStr.substring(1);
                for (User user : members) {
                    if (user.first_name.toLowerCase().contains(queryStr) ||
                            user.last_name.toLowerCase().contains(queryStr)
                            || (user.domain != null && user.domain.toLowerCase().contains(queryStr))
                            ) {
                        hints.add(user);
                        Log.d("MENTION", user.first_name + " " + user.last_name);
                    }
                }
                return hints;

            } else {
                // The download fills the database for later keystrokes; this call still returns
                // the members stored so far.
                downloadChatMembers();
                return members;
            }
        }
        // Null tells checkMentionHints to hide the popup.
        return null;
    }

    /**
     * Shows sticker suggestions for the whole input text trimmed and lowercased, or hides the
     * popup when there are none. Errors are reported and ignored so typing never fails.
     */
    private void checkStickerHints(String a) {
        try {
            if (!StickerHints.getShowStickerHints()) return;
            if (getActivity() == null) return;
            // Phones in landscape get no sticker popup; tablets get it in any orientation.
            if (!KApplication.isTablet && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return;
            int [] stickers = StickerHints.get(a.toLowerCase().trim(), account_id);
            if (stickers != null && stickers.length != 0){
                showStickerHints(stickers);
            } else {
                hideStickerHints();
            }

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

    }

    /**
     * Mention hints exist only in chats, and are skipped on phones in landscape like sticker
     * hints.
     */
    private void checkMentionHints(String a) {
        try {
            if (chat_id == 0) return;
            if (getActivity() == null) return;
            if (!KApplication.isTablet && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return;
            // Both an empty and a null result hide the popup.
            ArrayList<User> users = getChatMentionHints(a.toLowerCase());
            if (users == null || users.size() == 0){
                hideMentionHints();
            } else {
                showMentionHints(users);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Starts a load-more request when scrolling stops near the end that holds older messages: the
     * bottom in normal order, the top in reverse order.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (pauser != null) pauser.scrollStateChanged(scrollState);

            // Positions are read when the scroll state changes, not during scrolling.
            int count = view.getCount();
            int scroll = view.getFirstVisiblePosition();
            // Counts visible rows: first 20 and last 28 give 9.
            int last = view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1;
            if (count == 0) return;
            // Normal order allows a margin of two rows: with 30 rows, first 20 and 9 visible, 29
            // >= 28 loads.
            boolean isLast = scroll + last >= count - 2;
            // In reverse order only reaching the very first row counts.
            if (reverse_sort_order) isLast = (scroll == 0);
            // Any state but 0 blocks loading, so there is never more than one request, and errors
            // or a finished history stop paging.
            if (!isLast || state != 0) return;
            Log.i("Kate.MessageThreadFragment", "Loading more");
            state = 1;
            loadMore();
            showProgressBar(true);
        }
    };
    /**
     * Stores an older page and rebuilds the list. Its activity is replaced in onAttach.
     */
    Callback callback_load_more = new Callback(getActivity()) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            ArrayList<Message> list = (ArrayList<Message>) result;
            // Chat messages get chat_id set, as in callback_messages.
            if (chat_id > 0)
                for (Message message : list) {
                    message.chat_id = chat_id;
                }
            KApplication.db.createOrUpdateMessages(list, account_id, group_id);
            MessageThreadFragment.getMissingUsers(list);
            if (list.size() > 0) state = 0;
            else state = 3;
            // In reverse order the older messages were added at the top, so selecting index
            // list.size() keeps the row that was first before the load in view; after 30 new rows
            // it is row 30.
            if (list.size() > 0) if (reverse_sort_order)
                requeryOnUiThread(list.size());
            else requeryOnUiThread();
            showProgressBar(false);
        }
    };


    /**
     * Count of stored rows in the current list; set in requeryOnUiThread and used as the next page
     * offset.
     */
    int messages_in_db = 0;
    /**
     * Stored plus queued messages, shared with the adapter; only replaced on the UI thread.
     */
    ArrayList<Message> messages = new ArrayList<>();
    /**
     * Used when send-on-Enter is on; a hardware Enter press sends instead of adding a new line,
     * and the key up is not used.
     */
    View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                sendClicked();
                return true;
            }
            return false;
        }
    };
    /**
     * Handles the keyboard's send action when send-on-Enter is on.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendClicked();
                return true;
            }
            return false;
        }
    };


    /**
     * Saves the first returned profile and reloads the full user from the database, then updates
     * the last-seen line and the header on the UI thread. Its activity is replaced in onAttach.
     */
    Callback callbackLastActivity = new Callback(getActivity()) {

        @Override
        public void ready(Object result) {

            ArrayList<User> profiles_single = (ArrayList<User>) result;
            // A null or empty result leaves the header unchanged.
            if (profiles_single == null || profiles_single.size() == 0) return;
            KApplication.db.createOrUpdateUser(profiles_single.get(0), false);
            user = KApplication.db.fetchUserFull(message_uid);
            // The activity is checked before posting and again inside the runnable, as it can
            // finish in between.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {//this runs on UI thread
                        if (getActivity() == null) return;
                        displayLastSeen();
                        ((MessageThreadActivity) getActivity()).displayOnlineState(user);
                    }
                });
        }
    };
    long pinned_message_id = 0;
    Callback callbackConversation = new Callback(getActivity()) {

        @Override
        public void ready(Object result) {
            ArrayList<VkConversation> conversations = (ArrayList<VkConversation>) result;
            if (conversations == null) return;
            if (conversations.size() == 0) return;
            VkConversation conversation = conversations.get(0);
            if (conversation.pinned_message == null) {
                pinned_message_id = 0;
                return;
            }
            final VkConversation.PinnedMessage pinnedMessage = conversation.pinned_message;
            pinned_message_id = pinnedMessage.id;
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity() == null) return;
                    ((TextView) pinned_container.findViewById(R.id.text)).setText(Html.fromHtml(pinnedMessage.text));
                    ((TextView) pinned_container.findViewById(R.id.time)).setText(Helper.getTimeFromSeconds(System.currentTimeMillis() / 1000, pinnedMessage.date));
                    ImageView imageView = ((ImageView) pinned_container.findViewById(R.id.sender_image));
                    KApplication.setNewPhoto(imageView, pinnedMessage.senderUser, false);
                    pinned_container.setVisibility(View.VISIBLE);
                    pinned_container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MessageThreadActivity.class);
                            Bundle extras = new Bundle();
                            extras.putLong("su.normedex.sovietkate.message_uid", 0);
                            extras.putLong("su.normedex.sovietkate.chat_id", chat_id);
                            extras.putBoolean("su.normedex.sovietkate.open_profile", true);
                            extras.putBoolean("su.normedex.sovietkate.show_pinned", true);
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    });
                }
            });
        }
    };

    /**
     * The activity builds the header from the user loaded in onCreateView.
     */
    private void prepareHeader() {
        ((MessageThreadActivity) getActivity()).prepareHeader(user);
    }

    /**
     * Shows the last-seen time only for an offline user with a known last_seen; otherwise the line
     * is hidden. Typing notices reuse the same view.
     */
    private void displayLastSeen() {
        if (typingTextView == null) return;
        if (user == null) {
            typingTextView.setVisibility(View.GONE);
        } else if (!user.online && user.last_seen != 0) {
            // A null sex counts as male along with 2 when choosing the wording.
            boolean male_or_undefined = user.sex == null || user.sex == 2;
            String time = Helper.getLastSee(KApplication.current, user.last_seen, male_or_undefined, user.online_mobile);

            typingTextView.setText(time);
            typingTextView.setVisibility(View.VISIBLE);
        } else {
            typingTextView.setVisibility(View.GONE);
        }
    }

    /**
     * True only on Samsung devices with SDK 21 or 22.
     */
    static boolean isBrokenSamsungDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 22;
    }

    /**
     * Asks for a date, then opens the thread's attachments from that date. The date sent is the
     * day after the picked one, formatted as day, month and year.
     */
    private void showMessageDatePicker() {

        final Calendar c = Calendar.getInstance();
        int curr_year = c.get(Calendar.YEAR);
        int curr_month = c.get(Calendar.MONTH);
        int curr_day = c.get(Calendar.DAY_OF_MONTH);
        Context context = getActivity();
        // On those devices the picker is shown in a Holo light dialog theme instead of the
        // activity's theme.
        if (isBrokenSamsungDevice()) {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }

        DatePickerDialog picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Returns unless the picker view is showing.
                if (!view.isShown()) return;
                Intent intent = new Intent(getActivity(), DialogAttachmentsActivity.class);
                // Hours, minutes and seconds are zeroed before adding a day, so the Calendar
                // handles month and year rollover.
                c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                // Picking the last day of a month gives day 1 of the next month, so the string
                // starts with "01".
                c.add(Calendar.DATE, 1);
                year = c.get(Calendar.YEAR);
                monthOfYear = c.get(Calendar.MONTH);
                dayOfMonth = c.get(Calendar.DATE);
                intent.putExtra("chat_id", chat_id);
                intent.putExtra("user_id", message_uid);
                // Day and month are padded to two digits and the month is 1-based, so day 1 of
                // month index 0 gives "0101" followed by the year.
                intent.putExtra("date", String.format("%02d%02d%d", dayOfMonth, monthOfYear + 1, year));
                startActivity(intent);
            }
        }, curr_year, curr_month, curr_day);
        picker.setCanceledOnTouchOutside(true);
        picker.show();
    }

    /**
     * Toggles notification muting for this thread and reports the new state in a toast.
     */
    private void disableNotifications() {
        boolean disable = !ChatNotificationsHelper.isDisabledChat(getActivity(), message_uid, chat_id);
        ChatNotificationsHelper.setDisabledChat(getActivity(), message_uid, chat_id, disable);
        displayToast(getString(disable ? R.string.notifications_disabled : R.string.notifications_enabled));
    }

    /**
     * Opens message search limited to this peer, using the same peer id as the send requests.
     */
    private void searchByUser() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("su.normedex.sovietkate.search_messages", true);
        intent.putExtra("su.normedex.sovietkate.peer_id", getPeerId());
        startActivity(intent);
    }

    private void makeSceenshot() {
        ScreenshotHelper.makeScreenshot(this.getActivity());
    }

    /**
     * Inflates the thread menu and hides entries that do not apply to the peer type, read mode,
     * bubble mode, group session or pin state.
     */
    @Override
    protected boolean fillMenuItems(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.menu_message_thread, menu);
        // One-to-one dialogs hide the chat editing and leave entries.
        if (message_uid != 0) {
            menu.findItem(R.id.messages_edit_chat).setVisible(false);
            menu.findItem(R.id.messages_leave_chat).setVisible(false);
        }

        // With read false the close entry is hidden.
        if (!read) {//close view messages
            menu.findItem(R.id.messages_close_button).setVisible(false);
        }

        if (!showBubbles) {
            menu.findItem(R.id.messages_show_background).setVisible(false);
        }

        // A group session hides reply, save, per-user search, document search, background and
        // notification entries.
        if (group_id != 0) {
            menu.findItem(R.id.messages_reply).setVisible(false);
            menu.findItem(R.id.messages_save_messages).setVisible(false);
            menu.findItem(R.id.messages_user_messages).setVisible(false);
            menu.findItem(R.id.documents_search).setVisible(false);
            menu.findItem(R.id.messages_show_background).setVisible(false);
            menu.findItem(R.id.messages_notifications).setVisible(false);
        }

        //disable notifications
        boolean disable = ChatNotificationsHelper.isDisabledChat(getActivity(), message_uid, chat_id);
        menu.findItem(R.id.messages_notifications).setTitle(disable ? R.string.disabled : R.string.enabled);

        // Unpin shows only in a chat that has a pinned message.
        if (chat_id <= 0 || pinned_message_id == 0) {
            menu.findItem(R.id.messages_unpin).setVisible(false);
        }

        // With a pinned message, one of the show or hide entries is made visible, depending on
        // whether it is hidden for this thread.
        if (pinned_message_id != 0) {
            if (HiddenPinnedMessages.isHidden(thread_id, pinned_message_id)) {
                menu.findItem(R.id.option_show_pinned).setVisible(true);
            } else {
                menu.findItem(R.id.option_hide_pinned).setVisible(true);
            }
        }
        return true;
    }

    /**
     * Runs the chosen action and always passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.screenshot_button:
                makeSceenshot();
                break;
            case R.id.messages_close_button:
                // Clearing read first stops onPause from marking the thread read as the activity
                // finishes.
                read = false;
                getActivity().finish();
                break;
            case R.id.messages_user_messages:
                searchByUser();
                break;
            case R.id.messages_show_background:
                // When this thread has its own background the dialog offers replacing or deleting
                // it; otherwise the gallery opens directly.
                if (users_chat_background) {
                    showBackgroundDialog();
                } else {
                    showGallery();
                }
                break;
            case R.id.messages_edit_chat:
                editChat();
                break;

            case R.id.messages_filter_by_date:
                showMessageDatePicker();
                break;
            case R.id.messages_notifications:
                disableNotifications();
                break;
            case R.id.messages_clear_history:
                // After the history is deleted the list is rebuilt from the database.
                MessagesFragment.DeleteCallback callback = new MessagesFragment.DeleteCallback() {
                    @Override
                    public void deleted() {
                        requeryOnUiThread();
                    }
                };
                MessagesFragment.deleteThread(message_uid, chat_id, account_id, callback, getActivity(), group_id);
                break;
            case R.id.messages_reply:
                showNewMessagesAcivity(false);
                break;
            case R.id.documents_search: {
                Intent intent3 = new Intent(getActivity(), DialogAttachmentsActivity.class);
                intent3.putExtra("chat_id", chat_id);
                intent3.putExtra("user_id", message_uid);
                startActivity(intent3);
                break;
            }
            case R.id.messages_save_messages:
                Intent intent = new Intent(getActivity(), MessageSaveActivity.class);
                intent.putExtra("chat_id", chat_id);
                intent.putExtra("user_id", message_uid);
                startActivity(intent);
                break;
            case R.id.documents_images:
                Intent intent2 = new Intent(getActivity(), DialogAttachmentsActivity.class);
                intent2.putExtra("chat_id", chat_id);
                intent2.putExtra("user_id", message_uid);
                intent2.putExtra("thread_start", true);
                startActivity(intent2);
                break;
            case R.id.messages_leave_chat:
                leaveConversation();
                break;
            case R.id.messages_unpin:
                unpinMessage();
                break;
            case R.id.option_hide_pinned:
                hidePinned();
                break;
            case R.id.option_show_pinned:
                showHiddenPinned();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then removes the current account from the chat in the background.
     */
    private void leaveConversation() {
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final Callback remove_member_callback = new Callback(getActivity()) {
                    @Override
                    public void ready(Object result) {
                        Integer ideleted = (Integer) result;
                        if (ideleted == null) return;
                        // A toast appears only when the server returns 1.
                        if (ideleted == 1) {
                            displayToast(R.string.deleted);
                        }

                    }
                };
                new Thread() { //new thread
                    public void run() {
                        KApplication.session.removeUserFromChat(chat_id, account_id, remove_member_callback, getActivity());
                    }
                }.start();
            }

        };
        new AlertDialog.Builder(getActivity()).setMessage(R.string.leave_conversation_confirmation)
                .setPositiveButton(R.string.Leave, okListener).setNegativeButton(R.string.Cancel, null).create().show();
    }

    /**
     * Marks all unread messages of this thread as read, unless read mode is off, and updates the
     * home screen widget on SDK 11 or later.
     */
    void markAllAsRead() {
        // Called on focus, on the first character typed and when the activity finishes.
        if (!read) return;
        final ArrayList<Long> mids = KApplication.db.getUnreadMessages(message_uid, chat_id, account_id, group_id);
        setAsRead(mids);
        if (Build.VERSION.SDK_INT >= 11) KateWidgetMessages.displayNewData(KApplication.current);
    }

    /**
     * Sends the opposite of the current importance to the server, and on success applies it to the
     * row at position and to the database.
     */
    private void markAsImportant(long mid, Boolean is_important, final int position){
        final Boolean tmp_final = is_important;
        final long tmp = mid;
        new Thread() { //new thread
            public void run() {
                final ArrayList<Long> mids = new ArrayList<>();
                mids.add(tmp);
                Callback callback = new Callback(getActivity()) {
                    @Override
                    public void ready(Object result) {

                        if (getActivity() == null || getActivity().isFinishing()) return;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The list may have been rebuilt and shrunk during the request, so
                                // a position past its end is ignored.
                                if (position >= messages.size()) return;
                                messages.get(position).important = !tmp_final;
                                thread_list_adapter.notifyDataSetChanged();
                            }
                        });
                        // The database write runs on the callback's thread, while the in-memory
                        // change runs on the UI thread.
                        KApplication.db.setMessageImportant(tmp, !tmp_final, account_id, group_id);
                        return;
                    }
                };
                // The request carries !is_important, so a message marked important is unmarked.
                KApplication.getSession(group_id).messageMarkAsImportant(mids, !tmp_final, callback, getActivity());
            }
        }.start();
    };

    /**
     * Lists the attach actions and runs the chosen one. Every entry except the attachment list
     * first passes the attachment limit check.
     */
    private void createAddAttachmentDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        // The entry for viewing current attachments appears only when something is attached.
        if (attachments.size() != 0) {
            menuItems.add(new MenuItemDetails(R.string.photo_already_attached_hint, 106));
        }
        // The photo entry gets code 2 with the internal gallery enabled and 0 otherwise, so one
        // label leads to one of two pickers.
        menuItems.add(new MenuItemDetails(R.string.upload_photo, PhotoChooser.internalGalleryEnabled() ? 2 : 0));
        menuItems.add(new MenuItemDetails(R.string.upload_photo_di, 1));
        menuItems.add(new MenuItemDetails(R.string.upload_photo_vkontakte, 3));
        menuItems.add(new MenuItemDetails(R.string.upload_photo_link, 5));
        // Voice recording appears here only when the voice button is turned off.
        if (!isVoiceButtonEnabled()) {
            menuItems.add(new MenuItemDetails(R.string.voice_message, 107));
        }
        menuItems.add(new MenuItemDetails(R.string.audio_upload, 101));
        menuItems.add(new MenuItemDetails(R.string.Add_video, 102));
        menuItems.add(new MenuItemDetails(R.string.upload_photo_graffity, 103));
        menuItems.add(new MenuItemDetails(R.string.upload_geopoint, 104));
        menuItems.add(new MenuItemDetails(R.string.upload_document, 105));

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                int index = (int) menuItems.get(item).code;
                // Viewing the list is allowed even when the limit is reached.
                if (index != 106) {
                    // A true result means the limit is reached and the dialog does nothing more.
                    if (Helper.checkLimitAttachments((BaseActivity) getActivity(), MessageThreadFragment.attachments.size(), false, true)) {
                        return;
                    }
                }
                switch (index) {
                    case 0:
                        PhotoChooser.chooseFromGallery(getActivity(), MessageThreadFragment.this);
                        reportMessageAttachment("photo_gallery");
                        break;

                    case 1:
                        PhotoChooser.getFromCamera(getActivity(), MessageThreadFragment.this);
                        reportMessageAttachment("photo_camera");
                        break;
                    case 2:
                        PhotoChooser.chooseFromInternalGallery(getActivity(), MessageThreadFragment.this);
                        reportMessageAttachment("photo_gallery");
                        break;

                    case 3:
                        PhotoChooser.startAlbumsActivity(getActivity(), MessageThreadFragment.this, false, null);
                        reportMessageAttachment("photo_albums");
                        break;
                    case 5:
                        Helper.showPhotoLinkDialog(getActivity(), MessageThreadFragment.this);
                        reportMessageAttachment("photo_link");
                        break;
                    case 107:
                        showRecordActivity();
                        reportMessageAttachment("voice");
                        break;
                    case 101:
                        createAttachAudioDialog();
                        reportMessageAttachment("audio");
                        break;
                    case 102:
                        createAttachVideoDialog();
                        reportMessageAttachment("video");
                        break;
                    case 103:
                        Intent intent = new Intent(getActivity(), PaintActivity.class);
                        MessageThreadFragment.this.startActivityForResult(intent, 8);
                        reportMessageAttachment("graffiti");
                        break;
                    case 104:
                        // Without coarse location permission it is requested, and the location is
                        // not taken in this tap.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[] {
                                    Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
                        } else {
                            getLocationWithCheck();
                        }
                        reportMessageAttachment("geo");
                        break;
                    case 105:
                        showDocsActivity();
                        reportMessageAttachment("doc");
                        break;
                    case 106:

                        showAttachments();
                        reportMessageAttachment("list");
                        break;
                }

            }

        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    };

    /**
     * Reports an analytics event with the chosen attachment type.
     */
    private static void reportMessageAttachment(String type) {
        Map<String, String> params = new TreeMap<>();
        params.put("type", type);
        Helper.reportEvent("MESSAGE_ATTACHMENT", params, 1);
    }

    /**
     * Offers attaching an existing audio (result code 0) or searching for one (result code 4).
     */
    private void createAttachAudioDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.Add_audio_existing, 0));
        menuItems.add(new MenuItemDetails(R.string.Add_audio_search, 2));
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                int index = (int) menuItems.get(item).code;
                switch (index) {
                    case 0:
                        showAudioActivity();
                        break;
                    case 2:
                        showSearchActivity(false);
                        break;
                }
            }
        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Offers an existing video (code 3), a search (code 6) or a new video from the gallery.
     */
    private void createAttachVideoDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.Add_video_existing, 0));
        menuItems.add(new MenuItemDetails(R.string.Add_video_search, 1));
        menuItems.add(new MenuItemDetails(R.string.Add_video_new, 2));
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                int index = (int) menuItems.get(item).code;
                switch (index) {
                    case 0:
                        attachVideo();
                        break;
                    case 1:
                        showSearchActivity(true);
                        break;
                    case 2:
                        VideoUploadActivity.getUriFromGallery(getActivity(), MessageThreadFragment.this);
                        break;
                }
            }
        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Gets a location through MyLocation and attaches it, when Google Maps is not available.
     */
    private void getLocation() {
        MyLocation myLocation = new MyLocation(getActivity());
        myLocation.getLocation(new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // A result that arrives after the activity starts finishing is dropped.
                if (getActivity().isFinishing()) return;
                if (location == null) return;
                updateLocation(location);
            }
        });
    }

    /**
     * Parses the picked coordinates into a Location; a malformed string throws into
     * onActivityResult's catch.
     */
    private void updateLocation(String latitude, String longitude) {
        Location location = new Location("network");
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));

        updateLocation(location);
    }

    /**
     * Adds one location attachment in the form "location:<lat>;<lon>".
     */
    private void updateLocation(Location location) {
        if (location != null) {
            // Only one location can be attached; later ones are ignored while the first remains.
            if (attachments_objects.contains("location")) {
                return;
            }
            // Latitude 55.7 and longitude 37.6 give "location:55.7;37.6".
            String attachment = "location:" + location.getLatitude() + ";" + location.getLongitude();
            attachments.add(attachment);
            attachments_objects.add("location");

            // The attachments screen is told to refresh, then the counter updates on the UI
            // thread, since location results can arrive on other threads.
            AttachmentsActivity.attachmentsChanged();
            UpdateAttachmentsCountOnUiThread();
        }
    }

    /**
     * The map picker is used when Google Maps is supported; otherwise the current location is
     * taken without a picker.
     */
    private void getLocationWithCheck() {
        if (Helper.isGoogleMapsSupported()) {
            showGoogleMapsActivity();
        } else {
            getLocation();
        }
    }

    /**
     * Records this pinned message as hidden for the thread and hides the banner.
     */
    final void hidePinned() {
        HiddenPinnedMessages.hide(thread_id, pinned_message_id);
        pinned_container.setVisibility(View.GONE);
    }

    /**
     * Removes the hidden mark for the thread and shows the banner again.
     */
    private void showHiddenPinned() {
        HiddenPinnedMessages.show(thread_id);
        pinned_container.setVisibility(View.VISIBLE);
    }

    /**
     * The picked coordinates come back in onActivityResult under
     * GoogleMapsActivity.CHOOSE_LOCATION.
     */
    private void showGoogleMapsActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GoogleMapsActivity.class);
        startActivityForResult(intent, GoogleMapsActivity.CHOOSE_LOCATION);
    }

    /**
     * Opens the user's own videos for selection; the result comes back with request code 3.
     */
    private void attachVideo() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoActivity2.class);
        intent.putExtra("su.normedex.sovietkate.user_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("su.normedex.sovietkate.select_video", true);
        this.startActivityForResult(intent, 3);
    }

    /**
     * Opens the user's own documents for selection; the result comes back with request code 10.
     */
    private void showDocsActivity() {
        Intent intent = new Intent(getActivity(), DocsActivity2.class);
        intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("select", true);
        startActivityForResult(intent, 10);
    }

    static void onlineWarning(Activity activity) {
    }

    /**
     * Opens the user's own audio for selection; the result comes back with request code 0.
     */
    private void showAudioActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AudioActivity2.class);
        intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("su.normedex.sovietkate.select_audio", true);
        this.startActivityForResult(intent, 0);
    }

    /**
     * Search results return under request code 6 for video and 4 for audio.
     */
    private void showSearchActivity(boolean video) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SearchActivity.class);
        if (video) {
            intent.putExtra("su.normedex.sovietkate.select_video", true);
            this.startActivityForResult(intent, 6);
        } else {
            intent.putExtra("su.normedex.sovietkate.select_audio", true);
            this.startActivityForResult(intent, 4);
        }
    }

    /**
     * Opens the upload form for a picked video; the form's result comes back with request code 5.
     */
    private void showVideoUploadActivity(Uri uri) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoUploadActivity.class);
        intent.putExtra("su.normedex.sovietkate.is_private", true);
        intent.setData(uri);
        startActivityForResult(intent, 5);
    }

    /**
     * Handles every screen started from this fragment. Each block checks its own request code and
     * RESULT_OK, so at most one attach block runs per result; the counter is updated after all of
     * them, and errors are reported instead of thrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // PhotoChooser sees every result first and calls photoChooserCallback for its own
            // request codes.
            PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, data, photoChooserCallback);
            // Code 2 is the new-message screen; a result there means the text was used, so the
            // input is cleared.
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                clearNewMessageEditText();
            }
            if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                // A comma-separated "audios" extra adds each entry; otherwise one attachment is
                // built from single ids.
                String id = data.getStringExtra("audios");
                if (id != null && id.length() > 0) {
                    for (String audio : id.split(",")) {
                        attachments.add(audio);
                        attachments_objects.add("audio");
                    }
                } else {
                    Long attached_audio_id = data.getLongExtra("audio_id", 0);
                    Long attached_audio_owner_id = data.getLongExtra("owner_id", 0);
                    Log.i("Kate.MessageThreadFragment", "attached_audio_id=" + attached_audio_id + " attached_audio_owner_id=" + attached_audio_owner_id);
                    // Owner 12 and id 34 give "audio12_34".
                    String attachment = "audio" + attached_audio_owner_id + "_" + attached_audio_id;
                    attachments.add(attachment);
                    attachments_objects.add("audio");
                }
                Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.Audio_Attached, Toast.LENGTH_LONG);
                t.show();
            }
            // The same handling as code 0, for audio picked from search.
            if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
                String id = data.getStringExtra("audios");
                if (id != null && id.length() > 0) {
                    for (String audio : id.split(",")) {
                        attachments.add(audio);
                        attachments_objects.add("audio");
                    }
                } else {
                    Long attached_audio_id = data.getLongExtra("audio_id", 0);
                    Long attached_audio_owner_id = data.getLongExtra("owner_id", 0);
                    Log.i("Kate.MessageThreadFragment", "attached_audio_id=" + attached_audio_id + " attached_audio_owner_id=" + attached_audio_owner_id);
                    String attachment = "audio" + attached_audio_owner_id + "_" + attached_audio_id;
                    attachments.add(attachment);
                    attachments_objects.add("audio");
                }
                Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.Audio_Attached, Toast.LENGTH_LONG);
                t.show();
            }
            // Video search result; owner 12 and id 34 give "video12_34".
            if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
                Long attached_video_id = data.getLongExtra("video_id", 0);
                Long attached_video_owner_id = data.getLongExtra("owner_id", 0);
                Log.i("Kate.MessageThreadFragment", "attached_video_id=" + attached_video_id + " attached_video_owner_id=" + attached_video_owner_id);
                String attachment = "video" + attached_video_owner_id + "_" + attached_video_id;
                attachments.add(attachment);
                attachments_objects.add("video");
                Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.video_added, Toast.LENGTH_LONG);
                t.show();
            }
            // Video picked from the user's own list, built the same way.
            if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
                Long attached_video_id = data.getLongExtra("video_id", 0);
                Long attached_video_owner_id = data.getLongExtra("owner_id", 0);
                String attachment = "video" + attached_video_owner_id + "_" + attached_video_id;
                attachments.add(attachment);
                attachments_objects.add("video");
                Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.video_added, Toast.LENGTH_LONG);
                t.show();
            }
            // Starts the upload with the chosen name and description; MyVideoUploadCallback
            // attaches the video when it finishes.
            if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra("uri");
                final String name = data.getStringExtra("name");
                final String desc = data.getStringExtra("desc");

                MyVideoUploadCallback callback = new MyVideoUploadCallback();
                callback.name = name;
                VideoUploader uplader = new VideoUploader(getActivity(), uri, null, callback);
                uplader.upload(name, desc, null, "all", "all", true);
                displayToast(R.string.video_upload_begins);
            }
            // The map result is used only when Google Maps is supported.
            if (Helper.isGoogleMapsSupported() && requestCode == GoogleMapsActivity.CHOOSE_LOCATION && resultCode == Activity.RESULT_OK) {
                updateLocation(data.getStringExtra("latitude"), data.getStringExtra("longitude"));
            }
            // Result of the photo options screen. One URI is uploaded directly; several go to
            // MultiUploader one at a time.
            if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
                int resize_option = data.getIntExtra("resize_option", 2);
                int rotate = data.getIntExtra("rotate", 0);
                displayToast(R.string.upload_photo_begins);
                // A null "uris" extra would throw here and be reported by the catch.
                if (uris.size() == 1) {
                    MessageUploader uploader = new MessageUploader(getActivity(), uris.get(0), resize_option, uploadCallback, rotate, null, group_id);
                    uploader.upload();
                } else {
                    MultiUploader multiUploader = new MultiUploader(uris, resize_option);
                    multiUploader.start();
                }

            }
            // Graffiti from the paint screen is uploaded with resize option 0 and no rotation.
            if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
                Uri uri = Uri.parse(data.getStringExtra("uri"));
                MessageUploader uploader = new MessageUploader(getActivity(), uri, 0, uploadCallback, 0, null, group_id);
                uploader.upload();
            }
            // Selected document; owner 12 and id 34 give "doc12_34".
            if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
                Long attached_doc_id = data.getLongExtra("doc_id", 0);
                Long attached_doc_owner_id = data.getLongExtra("owner_id", 0);
                Log.i("Kate.MessageThreadFragment", "attached_doc_id=" + attached_doc_id + " attached_doc_owner_id=" + attached_doc_owner_id);
                String attachment = "doc" + attached_doc_owner_id + "_" + attached_doc_id;
                attachments.add(attachment);
                attachments_objects.add("doc");
            }
            // The recorded file is uploaded as an "audio_message" document; voiceUploadCallback
            // attaches it or offers a retry.
            if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
                String file = data.getStringExtra("file");
                File f = new File(file);
                DocUploader recordUploader = new DocUploader(getActivity(), f, null, null, 0, voiceUploadCallback, "audio_message");
                recordUploader.upload();
            }

            // Code 1 carries a picked video URI, which goes to the upload form.
            if (1 == requestCode
                    && Activity.RESULT_OK == resultCode) {
                showVideoUploadActivity(data.getData());
            }

            // Runs for every result, so attachments added above show in the counter and the voice
            // button.
            UpdateAttachmentsCount();
            // Code 2004 is the background image picked in showGallery.
            if (requestCode == 2004 && resultCode == Activity.RESULT_OK) {
                setCutomBackground(data.getData());

            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

    }

    /**
     * Copies the picked image for this thread, saves its path, removes the cached bitmap and
     * reloads the background.
     */
    private void setCutomBackground(Uri uri) {

        long id = 0;
        if (message_uid != 0) id = message_uid; else id = chat_id;
        // The copy is keyed by message_uid, or chat_id for chats, the same key checkChatBackground
        // reads.
        Uri localUri = MessageThreadBackground.makeLocalCopy(uri, id);
        MessageThreadBgHelper.put(id, localUri.toString());

        // Without removing the cached bitmap, the old image would keep showing.
        KApplication.getImageLoader().memoryCache.remove("[message_thread_background]" + Long.toString(id));

        checkChatBackground();
    }

    /**
     * Upload result for recorded voice messages; failures offer a retry with the same file.
     */
    protected DocUploadCallback voiceUploadCallback = new DocUploadCallback() {
        @Override
        public void error(final File file) {
            // No retry dialog is shown once the activity is finishing.
            if (getActivity() == null || getActivity().isFinishing()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    voiceUploadRetry(file);
                }
            });
        }

        @Override
        public void success(final Document document) {
            KApplication.db.createDoc(document);
            // The document is saved in the database before the attachment is added.
            final String attachment = "doc" + document.owner_id + "_" + document.id;
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Document object itself becomes the object entry, matching the "doc"
                    // string at the same index.
                    attachments.add(attachment);
                    attachments_objects.add(document);
                    UpdateAttachmentsCount();
                }
            });
        }
    };

    /**
     * Offers retrying the voice upload; declining cancels the upload notification.
     */
    private void voiceUploadRetry(final File file) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.video_error)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DocUploader recordUploader = new DocUploader(getActivity(), file, null, null, 0, voiceUploadCallback, "audio_message");
                        recordUploader.upload();
                    }
                }).setNegativeButton(2131624382, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        PhotoUploadNotification.cancel();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Adds the first uploaded photo as an attachment on the UI thread; an empty list adds nothing.
     */
    private void photoAttachmentsUploaded(final ArrayList<Photo> new_photos, final boolean show_toast) {
        if (new_photos.size() == 0) return;
        // Only the first photo in the list is used.
        Photo photo = new_photos.get(0);
        // Owner 12 and pid 34 give "photo12_34".
        final String attachment = "photo" + photo.owner_id + "_" + photo.pid;
        if (getActivity() == null) return;
        // Upload callbacks can run off the UI thread, so list and view changes are posted.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                attachments.add(attachment);
                attachments_objects.add(new_photos.get(0));
                AttachmentsActivity.attachmentsChanged();

                UpdateAttachmentsCount();
                if (show_toast) {
                    Toast t = Toast.makeText(getActivity().getApplicationContext(), R.string.upload_photo_adding, Toast.LENGTH_LONG);
                    t.show();
                }
            }

        });
    }

    /**
     * Posts the counter update to the UI thread for callbacks running elsewhere.
     */
    private void UpdateAttachmentsCountOnUiThread() {
        if (getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateAttachmentsCount();
            }
        });
    }

    /**
     * Shows the attachment count, hidden at 0, runs the limit check without blocking, and updates
     * the voice/send button.
     */
    private void UpdateAttachmentsCount() {
        if (tv_attachments_count != null && attachments != null) {
            tv_attachments_count.setText(String.valueOf(attachments.size()));
            tv_attachments_count.setVisibility(attachments.size() > 0 ? View.VISIBLE : View.GONE);
            // The false last argument makes this a check during display, unlike the one in the
            // attach dialog.
            Helper.checkLimitAttachments((BaseActivity) getActivity(), MessageThreadFragment.attachments.size(), false, false);
        }
        // Runs even when the counter view is missing.
        setVoiceButtonVisibility();
    }

    /**
     * Clears the input, the stored draft and both attachment lists, then updates the counter.
     */
    private void clearNewMessageEditText() {

        et_new_message.setText("");
        long id = 0;
        if (message_uid != 0) id = message_uid; else id = chat_id;
        // The draft key is message_uid, or chat_id for chats, as in saveDraft.
        TempMessages.clear(id);
        // New lists are assigned instead of calling clear() on the ones used so far.
        attachments = new ArrayList<String>();
        attachments_objects = new ArrayList<Object>();
        UpdateAttachmentsCount();
    }

    /**
     * Creates the adapter around the shared messages list and the current user; the adapter gets
     * selectedMessages by reference.
     */
    protected void showMessages() {
        try {
            User me = KApplication.db.fetchUser(Long.valueOf(KApplication.session.getMid()));
            // The last argument tells the adapter whether this is a chat.
            thread_list_adapter = new MessageAdapter(messages, (BaseActivity) getActivity(), me, chat_id > 0);

            // Rows read the selection from this same list object.
            thread_list_adapter.setSelectedMessages(selectedMessages);
            lv_message_thread.setAdapter(thread_list_adapter);
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    /**
     * Runs the delayed hiding of the typing line; set to null in onDestroy.
     */
    Handler handler = new Handler();
    /**
     * Shows "<first name> typing" for this thread and hides it 6000 ms after the last broadcast.
     * Registered with the local broadcast manager in onStart.
     */
    private final BroadcastReceiver typingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Kate.MessageThreadFragment", "Typing broadcast received");
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            long intentChatId = intent.getLongExtra("chat_id", -1);
            long intentUserId = intent.getLongExtra("user_id", -1);
            // A broadcast with a chat id applies only to that chat.
            if (intentChatId != -1 && intentChatId != chat_id) {
                return;
            }
            // Without a chat id it applies only to this user's dialog.
            if (intentChatId == -1 && intentUserId != message_uid) {
                return;
            }

            // When the user is not stored, the line shows only the typing text without a name.
            User user = KApplication.db.fetchUser(intentUserId);
            String typingText = "";
            if (user != null) typingText = user.first_name + " ";
            typingText += getString(R.string.typing_simple);
            typingTextView.setText(typingText);
            typingTextView.setVisibility(View.VISIBLE);
            // Removing the pending hide first means repeated broadcasts keep the line visible
            // until 6000 ms after the last one.
            handler.removeCallbacks(hideTypingRunnable);
            handler.postDelayed(hideTypingRunnable, 6000);

        }
    };

    /**
     * Clears and hides the typing line, unless the activity is gone or finishing.
     */
    Runnable hideTypingRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            typingTextView.setText("");
            typingTextView.setVisibility(View.GONE);
        }
    };

    /**
     * Unregisters both receivers once; the flag keeps a second onStop from unregistering again.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (receivers_registered) {
                getActivity().unregisterReceiver(mIntentReceiver);

                LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(
                        typingBroadcastReceiver);

                receivers_registered = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Releases the adapter, views, popups and sensor objects before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (thread_list_adapter != null) {
            thread_list_adapter.destroy();
        }
        thread_list_adapter = null;
        // Clearing the selection also updates the bars while the view may still exist.
        clearSelectedMessages();
        lv_message_thread.setAdapter(null);
        lv_message_thread = null;
        et_new_message = null;
        typingTextView = null;
        // From here on any code that uses handler or pauser must handle null.
        handler = null;
        pauser = null;
        if (stickerHintsWindow != null) {
            stickerHintsWindow.dismiss();
        }
        stickerHintsWindow = null;
        stickerHintsView = null;
        stickerHintListener = null;
        stickerHintsAdapter = null;
        if (mentionHintsWindow != null) {
            mentionHintsWindow.dismiss();
        }
        mentionHintsWindow = null;
        mentionHintsView = null;
        mentionHintListener = null;
        mentionHintsAdapter = null;
        mSensorManager = null;
        mProximity = null;
        proximityListener = null;
        super.onDestroy();
    }

    /**
     * Callbacks built in field initializers got a null activity; this gives them the real one.
     * callbackConversation is not given one here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback_messages.setActivity(activity);
        callback_load_more.setActivity(activity);
        callbackLastActivity.setActivity(activity);
        editCallback.setActivity(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        hideStickerHints();
        hideMentionHints();
    }

    /**
     * Reads the thread arguments, connects the send queue and, on a fresh start, requests history,
     * online status and conversation data from the server. Without a session nothing is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no session the fields keep their defaults; onStart also returns early in that case.
        if (KApplication.session == null) return;
        // Static attachments from an earlier thread are dropped so they are not sent here.
        attachments.clear();
        attachments_objects.clear();
        chat_id = getArguments().getLong("su.normedex.sovietkate.chat_id", 0);
        message_uid = getArguments().getLong("su.normedex.sovietkate.message_uid", 0);
        ExtraFeatures.setChatId(message_uid);
        // thread_id must be set after both ids are read.
        thread_id = ThreadIdHelper.makeThreadId(chat_id, message_uid);
        group_id = getArguments().getLong("group_id", 0);
        // The queue needs message_uid, chat_id and group_id set first.
        initQueue();
        account_id = Long.parseLong(KApplication.session.getMid());
        int unread = getArguments().getInt("unread_count", 0);
        // After recreation with saved state, no new server requests are made here.
        if (savedInstanceState == null) {
            refreshInThread(unread);
            if (message_uid != 0) {
                refreshOnlineStatusInThread();
            }
            if (chat_id > 0) refreshConversation();
        }

        // Sticker hints are prepared only for personal sessions.
        if (group_id == 0) StickerHints.initIfRequired(account_id, getActivity());
        // The proximity sensor is set up only when speaker switching for voice messages is
        // enabled; onResume and onPause use the same check.
        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
    }

    /**
     * Opens chat settings for this chat_id.
     */
    void editChat() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditChatActivity.class);
        intent.putExtra("su.normedex.sovietkate.chat_id", chat_id);
        startActivity(intent);
    }

    private TextView typingTextView;

    /**
     * Looks up the queue by peer key and gives it the current activity and session. The key is
     * -message_uid for users and chat_id for chats, so user 42 uses -42.
     */
    private void initQueue() {
        long peerId;
        if (message_uid != 0) peerId = -message_uid; else peerId = chat_id;
        queue = MessageSendQueueManager.getQueue(peerId, group_id);
        // A weak reference keeps the activity from being held by the queue after it is destroyed.
        queue.activity = new WeakReference<>(getActivity());
        queue.session = KApplication.getSession(group_id);
    }

    /**
     * True while this fragment has the speaker turned off.
     */
    boolean speakerphone_disabled = false;

    /**
     * Turns the speaker off when asked, and on again only if this fragment turned it off. A
     * speaker that was off beforehand is not turned on by the sensor.
     */
    private void setSpeakerphoneEnabled(boolean enabled) {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // For enabled = true with speakerphone_disabled false, nothing happens.
        if (speakerphone_disabled || !enabled) {
            audioManager.setSpeakerphoneOn(enabled);
            speakerphone_disabled = !enabled;
        }
    }

    /**
     * Turns the speaker back on when leaving, but only if this fragment turned it off.
     */
    private void speakerphoneReset() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (speakerphone_disabled) audioManager.setSpeakerphoneOn(true);
    }


    /**
     * Inflates the thread layout and connects the input, list, buttons and text watcher. Any
     * failure is reported; an out-of-memory error also clears the image cache and closes the
     * activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.message_thread_fragment,
                container, false);
        try {
            et_new_message = (EditText) v.findViewById(R.id.et_new_message);
            et_new_message.setOnFocusChangeListener(onFocusChangeListener);
            // The font-color theme uses a plain background for the input.
            if (BaseActivity.Theme == R.style.ThemeFontColor) {
                int view_res = R.drawable.bg;
                et_new_message.setBackgroundResource(view_res);
            }
            // Send-on-Enter makes the input a single-line sentence-capitalized field with a send
            // action.
            if (sendOnEnterEnabled()) {
                et_new_message.setOnKeyListener(onKeyListener);
                et_new_message.setImeOptions(EditorInfo.IME_ACTION_SEND);
                et_new_message.setRawInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                et_new_message.setOnEditorActionListener(onEditorActionListener);
            }

            // Read mode comes from the preference each time the view is created.
            read = !closeUnreadEnabled();


            typingTextView = (TextView) v.findViewById(R.id.message_thread_typing);
            lv_message_thread = (ListView) v.findViewById(R.id.lv_message_thread);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
            // Bubble mode sets a theme background, removes dividers and may add a chat background
            // image.
            showBubbles = sharedPref.getBoolean("key_messages_in_bubbles_1", true);
            if (showBubbles) {
                View layout = v.findViewById(R.id.layout);
                int bg = getBgByTheme();
                layout.setBackgroundResource(bg);
                lv_message_thread.setDividerHeight(0);

                image_background = (ImageView) v.findViewById(R.id.message_thread_background);

                checkChatBackground();

            }

            user = KApplication.db.fetchUserFull(message_uid);
            // Reverse order stacks rows from the bottom and lets the list follow new rows while it
            // is at the end.
            this.reverse_sort_order = this.isReverseOrder();
            if (reverse_sort_order) {
                lv_message_thread.setStackFromBottom(true);
                lv_message_thread.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }

            lv_message_thread.setOnItemClickListener(listener);
            lv_message_thread.setOnScrollListener(scrollListener);


            sendButton = v.findViewById(R.id.button_send_message);
            sendButton.setOnClickListener(newMessageClick);
            v.findViewById(R.id.button_add_attachment).setOnClickListener(addAttachmentClick);

            voiceButton = (ImageView) v.findViewById(R.id.button_send_voice);
            voiceButton.setOnClickListener(voiceClick);

            // With the voice button off, the send button stays visible no matter what is typed.
            if (!isVoiceButtonEnabled()) {
                voiceButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }

            pinned_container = v.findViewById(R.id.pinned_container);
            // Restores this thread's unsent draft into the input.
            displayDraft();

            // Each change sends typing status, updates both hint popups, swaps the voice/send
            // button and runs rtt, in that order.
            et_new_message.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {
                    // Typing status is sent only when the input is not empty and sending it is
                    // allowed.
                    if (arg0.length() > 0 && NewMessageActivity.allowSendTypingStatus()) {
                        setMessageActivity();
                    }
                    checkStickerHints(arg0.toString());
                    checkMentionHints(arg0.toString());
                    setVoiceButtonVisibility();
                    rtt(arg0);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    // The first character typed into an empty input marks the thread read.
                    if (s == null || s.length() == 0) {
                        markAllAsRead();
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            // The activity gets the input field so other controls, such as the smile panel, can
            // insert into it.
            if (getActivity() != null) {
                ((MessageThreadActivity) getActivity()).registerEditText(et_new_message);
            }
            // The adapter is created after the list view is found, and messages fill it on the
            // next requery.
            showMessages();

            displayLastSeen();

            v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearSelectedMessages();

                }
            });


            // The done button follows the active mode: reply first, then forward, then delete.
            v.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selected_mode_for_reply) {
                        showNewMessagesAcivity(true);
                    } else if (selected_mode) {
                        forwardSelectedMessages();
                    } else if (selected_mode_for_delete) {
                        showConfirmDeleteMessagesDialog();
                    }

                }
            });

            tv_attachments_count = (TextView) v.findViewById(R.id.tv_attachments_count);
            tv_attachments_count.setBackgroundDrawable(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));

            //on smile button click
            v.findViewById(R.id.btn_smile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MessageThreadActivity) getActivity()).onSmileButton();
                }
            });

            setButtonsBg(v);

            // The rtt flag is read once per view creation.
            rtt = sharedPref.getBoolean("rtt", false);
            if (isVoiceButtonEnabled()){
                int resId = ThemeColorsHelper.isLightTheme() ? R.drawable.ic_msg_btn_voice_normal : R.drawable.ic_msg_btn_voice_normal_dark_theme;
                voiceButton.setImageResource(resId);
            }

        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
            if (e instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
                getActivity().finish();
            }
        }

        return v;
    }

    /**
     * Offers choosing a new background image or removing this thread's own background.
     */
    private void showBackgroundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final CharSequence[] items = {getString(R.string.select_image), getString(R.string.Delete)};

        builder.setTitle(R.string.set_background).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    showGallery();
                } else {
                    clearBackground();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Picks an image from the device gallery; the result comes back with request code 2004.
     */
    private void showGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 2004);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

    }

    /**
     * Shows this thread's own background if one is stored, otherwise the global background when
     * that preference is on. Errors are reported with which source was used.
     */
    private void checkChatBackground() {
        try {

            long id;
            if (message_uid != 0) id = message_uid; else id = chat_id;
            String path = MessageThreadBgHelper.take(id);
            // An empty stored path means the thread has no background of its own.
            users_chat_background = !TextUtils.isEmpty(path);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Without the global preference and without a thread background, nothing is shown.
            if (prefs.getBoolean("key_use_chat_background", false) || users_chat_background) {
                if (!users_chat_background) {
                    path = prefs.getString("key_chat_background", null);
                }

                if (!TextUtils.isEmpty(path)) {
                    String preset;
                    // The preset key is the thread id for a thread background and null for the
                    // global one.
                    if (users_chat_background) preset = Long.toString(id);
                    else preset = null;
                    Bitmap bm = MessageThreadBackground.get(Uri.parse(path), preset);
                    if (bm != null && image_background != null) {
                        image_background.setImageBitmap(bm);
                        image_background.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e, "user="+users_chat_background);
        }
    }


    /**
     * Removes this thread's background and reloads, which may show the global one.
     */
    private void clearBackground() {
        long id;
        if (message_uid != 0) id = message_uid; else id = chat_id;

        MessageThreadBgHelper.clear(id);
        if (image_background != null) {
            image_background.setImageDrawable(null);
            image_background.setVisibility(View.VISIBLE);
        }

        checkChatBackground();
    }


    /**
     * Registers both receivers, prepares the header, rebuilds the list and updates the attachment
     * counter. Without a session it stops after the base call.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (KApplication.session == null) return;
        prepareHeader();
        requeryOnUiThread();

        // The new-messages receiver is registered on the activity, while the typing receiver uses
        // the local broadcast manager; onStop unregisters each the same way.
        getActivity().registerReceiver(mIntentReceiver, new IntentFilter("su.normedex.sovietkate.intent.action.new_messages"));
        LocalBroadcastManager.getInstance(KApplication.current).registerReceiver(
                typingBroadcastReceiver, new IntentFilter("su.normedex.sovietkate.intent.action.typing"));
        // onStop checks this flag before unregistering.
        receivers_registered = true;

        UpdateAttachmentsCount();
    }

    private boolean receivers_registered = false;

    /**
     * Clears the open-dialog markers, marks the thread read when the activity finishes, and stops
     * proximity updates.
     */
    @Override
    public void onPause() {
        super.onPause();
        // While these are 0, no dialog is recorded as open.
        KApplication.user_in_dialog = 0;
        KApplication.chat_in_dialog = 0;
        ExtraFeatures.setChatId(0);
        // Messages are marked read only when leaving for good, not on every pause.
        if (getActivity().isFinishing()) {
            markAllAsRead();
        }
        // Same check as onCreate, so mSensorManager exists here.
        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            if (getActivity().isFinishing()) speakerphoneReset();
            mSensorManager.unregisterListener(proximityListener);
        }

    }

    /**
     * Reloads the first page with the default size.
     */
    @Override
    protected void onRefreshButton() {
        refreshInThread(0);
    }

    /**
     * Records the open dialog, removes its notification and starts proximity updates when enabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Other parts of the app read these to know which dialog is on screen.
        KApplication.user_in_dialog = message_uid;
        KApplication.chat_in_dialog = chat_id;
        ExtraFeatures.setChatId(KApplication.user_in_dialog);
        // The notification id is the thread id, so the same key cancels this thread's
        // notification.
        long notify_id = ThreadIdHelper.makeThreadId(Long.valueOf(chat_id), Long.valueOf(message_uid));
        MessagesNotification.cancel(getActivity(), notify_id);
        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            mSensorManager.registerListener(proximityListener, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Saves the input text as this thread's draft, or removes the draft when the input is empty.
     */
    public void saveDraft() {
        if (et_new_message == null) return;
        if (et_new_message.getText() == null) return;

        String tmp = et_new_message.getText().toString();

        long id;
        if (message_uid != 0) id = message_uid; else id = chat_id;

        // Empty text removes any earlier draft instead of storing an empty one.
        if (!tmp.equals("")) {
            TempMessages.put(id, tmp);
        } else {
            TempMessages.clear(id);
        }
    }

    /**
     * Loads this thread's draft into the input, cursor at the end and smiles converted, or clears
     * the input when there is none.
     */
    private void displayDraft() {
        long id;
        if (message_uid != 0) id = message_uid; else id = chat_id;
        String temp_message = TempMessages.take(id);

        // Helper.isNotEmpty handles a missing draft.
        if (Helper.isNotEmpty(temp_message)) {
            et_new_message.setText(temp_message);
            et_new_message.setSelection(temp_message.length());
            Editable editableText = et_new_message.getText();
            SmileHelper.insertSmiles(getActivity(), editableText.toString(), editableText, false);
        } else {
            et_new_message.getEditableText().clear();
        }
    }

    /**
     * Requests the first page of history with callback_messages; with scroll-to-unread on, the
     * page is made big enough to reach the first unread message, up to 200.
     */
    private void refresh(int unread_count) {
        showProgressBar(true);
        // Unread 50 gives 60; unread 15 keeps 20 because it does not exceed the default.
        int count = first_page_size;
        if (scroll_to_unread) {
            // load enough messages to reach the first unread one
            if (unread_count > count) count = unread_count + 10;
            // Unread 195 would give 205, which is capped at 200.
            if (count > 200) count = 200;
        }
        // Runs on the thread started by refreshInThread, or on the edit callback's thread.
        KApplication.getSession(group_id).getMessagesHistory(message_uid, chat_id, null, count, null, null,
                callback_messages, getActivity());
        showProgressBar(false);
    }

    /**
     * Sets state 1 before the request so scrolling cannot start a load-more meanwhile.
     */
    private void refreshInThread(final int unread_count) {
        // Set on the calling thread, so the block is in place before the thread starts.
        state = 1;
        new Thread() { //new thread
            public void run() {
                refresh(unread_count);
            }
        }.start();
    }

    /**
     * Requests the newest message of the chat with PinnedMessageCallback, which receives the
     * conversation data.
     */
    private void refreshConversation() {
        new Thread() { //new thread
            public void run() {
                // Offset 0 and count 1 ask for one message only.
                KApplication.session.getMessagesHistory(0, chat_id, 0L, 1, null, null, new PinnedMessageCallback(MessageThreadFragment.this, getActivity()), getActivity());
            }
        }.start();
    }

    /**
     * Requests online, last_seen and sex for the dialog's user and passes them to
     * callbackLastActivity; virtual users are skipped.
     */
    private void refreshOnlineStatusInThread() {
        if (User.isVirtualUser(message_uid)) return;
        new Thread() { //new thread
            public void run() {
                ArrayList<Long> uids = new ArrayList<>();
                uids.add(message_uid);
                KApplication.session.getProfiles(uids, null, "online,last_seen,sex", null, callbackLastActivity, getActivity());
            }
        }.start();
    }

    /**
     * Requests page_size messages starting after the stored rows shown now.
     */
    private void loadMore() {
        new Thread() { //new thread
            public void run() {
                // The offset for the next page is the number of stored rows currently shown,
                // not counting queued messages.
                long messages_count = messages_in_db;
                KApplication.getSession(group_id).getMessagesHistory(message_uid, chat_id, messages_count,
                        page_size, null, null, callback_load_more, getActivity());
            }
        }.start();
    }

    private long last_activity = 0;

    /**
     * Sends a typing notice at most once per interval and never for group sessions.
     */
    private void setMessageActivity() {
        if (group_id != 0) return;
        long time_now = System.currentTimeMillis();
        // Integer division means the wait must reach 6000 ms: at 5999 ms the quotient is 5 and
        // nothing is sent.
        if ((time_now - last_activity) / 1000 > 5) {
            last_activity = time_now;
            new Thread() { //new thread
                public void run() {
                    // A user dialog sends the user id; a chat sends the chat id.
                    if (chat_id == 0) {
                        KApplication.getSession(group_id).setMessageActivity(message_uid, null, true, null, getActivity());
                    } else {
                        KApplication.getSession(group_id).setMessageActivity(null, chat_id, true, null, getActivity());
                    }
                }
            }.start();
        }
    }

    /**
     * On by default.
     */
    public static boolean isScrollToUnread (){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sharedPref.getBoolean("key_messages_scroll_to_unread", true);
    }

    /**
     * Reverse order is the default ("1"); if the preferences cannot be read, normal order is used.
     */
    public boolean isReverseOrder () {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            return sharedPref.getString("key_messages_reverse_1", "1").equals("1");
        } catch (java.lang.Throwable e) {
            return false;
        }
    }

    /**
     * Asks to confirm deletion, showing the delete-for-all and spam checkboxes only when allowed.
     * Any way of closing the dialog clears the selection.
     */
    private void showConfirmDeleteMessagesDialog() {
        final boolean can_delete_for_all = canDeleteForAll();
        final boolean can_report_spam = canReportSpam();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View delete_dialog_view = inflater.inflate(R.layout.delete_messages_dialog, null);

        final CheckBox cb_delete_for_all = (CheckBox) delete_dialog_view.findViewById(R.id.cb_delete_for_all);
        final CheckBox cb_report_spam = (CheckBox) delete_dialog_view.findViewById(R.id.cb_report_spam);

        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A box is used only when its option is allowed, so a hidden box is never read as
                // true.
                final boolean delete_for_all = can_delete_for_all ? cb_delete_for_all.isChecked() : false;
                final boolean report_spam = can_report_spam ? cb_report_spam.isChecked() : false;
                deleteSelectedMessages(delete_for_all, report_spam);
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearSelectedMessages();
            }
        };

        // The dismiss listener also runs after the delete or cancel button, so the selection is
        // cleared after every exit.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                clearSelectedMessages();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_confirmation);

        // With neither option allowed the dialog shows only the confirmation text.
        if (can_delete_for_all || can_report_spam) {
            builder.setView(delete_dialog_view);
            if (!can_delete_for_all) {
                cb_delete_for_all.setVisibility(View.GONE);
            }
            if (!can_report_spam) {
                cb_report_spam.setVisibility(View.GONE);
            }
        }

        builder.setPositiveButton(R.string.delete, deleteListener);
        builder.setNegativeButton(R.string.Cancel, cancelListener);
        builder.setOnDismissListener(dismissListener);

        builder.create().show();
    }

    /**
     * Returns the list background for the current theme: three themes share the light bubble, the
     * dark theme has its own, and all others use the plain background.
     */
    public static int getBgByTheme() {
        int bg;
        switch (BaseActivity.Theme) {
            case R.style.ThemeWhite:
                bg = R.drawable.msg_in_bubble;
                break;
            case R.style.ThemeLight:
                bg = R.drawable.msg_in_bubble;
                break;
            case R.style.ThemeBlack:
                bg = R.drawable.msg_in_bubble;
                break;
            case R.style.ThemeDark:
                bg = R.drawable.msg_in_bubble_dark;
                break;
            default:
                bg = R.drawable.bg;
        }
        return bg;
    }

    /**
     * Turns delete mode on or off from the selection size and labels the done button with the
     * count, such as "Delete(3)".
     */
    private void checkDeleteMessages() {
        if (getView() == null) return;

        // Delete mode lasts while something is selected.
        selected_mode_for_delete = selectedMessages.size() > 0;

        View container = getView().findViewById(R.id.top_container);
        container.setVisibility(selected_mode_for_delete ? View.VISIBLE : View.GONE);

        View rb_done = getView().findViewById(R.id.btn_done);
        ((TextView) rb_done).setText(selected_mode_for_delete ?
                getText(R.string.Delete) + "(" + selectedMessages.size() + ")" : getText(R.string.Delete));
    }

    /**
     * Turns forward mode on or off from the selection size and labels the done button for reply or
     * forward with the count.
     */
    private void checkForwardMessages() {
        if (getView() == null) return;

        selected_mode = selectedMessages.size() > 0;
        // Reply mode ends with the selection, so the next selection starts as forwarding.
        if (!selected_mode) selected_mode_for_reply=false;

        View container = getView().findViewById(R.id.top_container);
        container.setVisibility(selected_mode ? View.VISIBLE : View.GONE);

        View rb_done = getView().findViewById(R.id.btn_done);

        // Reply mode shows the reply label, for example with 2 selected "Reply_Selected" text
        // followed by "(2)".
        if (selected_mode_for_reply){
            ((TextView) rb_done).setText(selected_mode ?
                    getText(R.string.Reply_Selected) + "(" + selectedMessages.size() + ")" : getText(R.string.Reply_Selected));
        } else {
            ((TextView) rb_done).setText(selected_mode ?
                    getText(R.string.Forward_Selected) + "(" + selectedMessages.size() + ")" : getText(R.string.Forward_Selected));
        }
    }

    /**
     * Opens the full new-message screen with the peer, the current text and, for a reply, the
     * selected ids, then leaves selection mode. Request code 2 makes the input clear when that
     * screen reports success.
     */
    private void showNewMessagesAcivity(boolean forward) {
        Intent i = new Intent();
        i.setClass(getActivity(), NewMessageActivity.class);
        // The user id is sent as a string, while chat_id stays a long.
        i.putExtra("su.normedex.sovietkate.user_id", Long.toString(message_uid));
        i.putExtra("su.normedex.sovietkate.chat_id", chat_id);
        if (et_new_message != null && et_new_message.getText().length() > 0) {
            i.putExtra("su.normedex.sovietkate.message_text", et_new_message.getText().toString());
        }
        if (forward) {
            final long[] fwd_mids = new long[selectedMessages.size()];
            for (int j = 0; j < selectedMessages.size(); j++) {
                fwd_mids[j] = selectedMessages.get(j);
            }
            i.putExtra("su.normedex.sovietkate.forward_messages", fwd_mids);
        }
        // The ids were copied into the intent before the selection is cleared.
        this.startActivityForResult(i, 2);
        clearSelectedMessages();
    }

    /**
     * Sends an offline status unless the online setting is on or there is no session.
     */
    static void setOffline() {
        if (KApplication.online.isEnabled()) return;
        if (KApplication.session == null) return;
        KApplication.session.setOffline(null, null);
    }

    /**
     * Creates the sticker popup on first use, shows it above the input and replaces its sticker
     * ids.
     */
    private void showStickerHints(int[] stickers) {
        // Without a window token the input is not attached to a window and the popup cannot be
        // shown.
        if (et_new_message.getWindowToken() == null) return;
        if (stickerHintsWindow == null) {
            createStickerHintsPopup();
        }
        // The popup is 75 dp high and placed 110 dp above the input's bottom edge.
        int y = Helper.getDIP(110);
        if (!stickerHintsWindow.isShowing()) {
            if (KApplication.isTabletUi) {
                stickerHintsWindow.setWidth(et_new_message.getWidth());
            }
            stickerHintsWindow.showAsDropDown(et_new_message, 0, -1 * y);
        }

        // The ids are replaced even when the popup was already showing, so it follows the latest
        // text.
        stickerHintsAdapter.ids = stickers;
        stickerHintsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the mention popup above the input with a height for up to 4 rows of 42 dp, and
     * replaces its users.
     */
    private void showMentionHints(ArrayList<User> users) {
        if (et_new_message.getWindowToken() == null) return;
        if (mentionHintsWindow == null) {
            createMentionHintsPopup();
        }
        // Two users give 84 dp; six users are capped at 168 dp.
        int max_height = 42 * 4;
        int height;
        if (users.size() > 4) height = max_height;
        else height = users.size() * 42;
        int height_et = et_new_message.getHeight();
        int dx = 0;
        // The negative offset moves the popup above the input: input height plus the list height
        // plus 1 dp.
        int dy = (height_et + Helper.getDIP(height + 1)) * -1;
        // A new popup is shown; an open one is moved to the new offset as its height may have
        // changed.
        if (!mentionHintsWindow.isShowing()) {
            if (KApplication.isTabletUi) {
                mentionHintsWindow.setWidth(et_new_message.getWidth());
            }
            mentionHintsWindow.showAsDropDown(et_new_message, dx, dy);
        } else {
            int height1 = -2;
            if (KApplication.isTabletUi) {
                mentionHintsWindow.update(et_new_message, dx, dy, et_new_message.getWidth(), height1);
            } else {
                mentionHintsWindow.update(et_new_message, dx, dy, -1, height1);
            }
        }
        mentionHintsAdapter.users = users;
        mentionHintsAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the sticker popup only if it exists and is showing.
     */
    private void hideStickerHints() {
        if (stickerHintsWindow != null && stickerHintsWindow.isShowing())
            stickerHintsWindow.dismiss();
    }

    /**
     * Clears the mention query along with hiding, so insertMention cannot use an old one.
     */
    private void hideMentionHints() {
        mentionReplaceStr = null;
        if (mentionHintsWindow != null && mentionHintsWindow.isShowing())
            mentionHintsWindow.dismiss();
    }

    /**
     * Queues a message with empty text, no attachments and this sticker, then shows it in the
     * list.
     */
    public void sendSticker(Integer sticker_id) {
        queue.add("", message_uid, chat_id, null, null, sticker_id, group_id);
        requeryOnUiThread();
    }

    /**
     * Builds the sticker popup with weak references to the listener and activity, so the popup
     * does not hold the fragment.
     */
    private void createStickerHintsPopup() {
        stickerHintsView = getActivity().getLayoutInflater().inflate(R.layout.stickers_hints_popup, null);
        GridView grid = (GridView) stickerHintsView.findViewById(R.id.sticker_hints_grid);
        stickerHintsAdapter = new StickerAdapter(new WeakReference<>(stickerHintListener), new WeakReference<>(getActivity()), new int[0]);
        grid.setAdapter(stickerHintsAdapter);
        // Not focusable, so the input keeps keyboard focus while it shows.
        stickerHintsWindow = new PopupWindow(stickerHintsView, ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(75), false);
    }

    /**
     * Builds the mention popup with weak references, as for stickers, and no fading edge.
     */
    private void createMentionHintsPopup() {
        mentionHintsView = getActivity().getLayoutInflater().inflate(R.layout.mention_hints_popup, null);
        ListView listView = (ListView) mentionHintsView.findViewById(R.id.mention_hints_list);
        listView.setVerticalFadingEdgeEnabled(false);
        mentionHintsAdapter = new MentionsAdapter(new WeakReference<>(mentionHintListener), new WeakReference<>(getActivity()), new ArrayList<User>());
        listView.setAdapter(mentionHintsAdapter);

        mentionHintsWindow = new PopupWindow(mentionHintsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    private void insertMention(User user) {
        String replacement = "id" +String.valueOf(user.uid) + " (" + user.first_name + ") ";
        // Must be called while mentionReplaceStr is set; the hint listener calls this before
        // hiding.
        int replaceStrLength = mentionReplaceStr.length();
        // A bare "@" deletes nothing; "@iv" (length 3) deletes the last 2 characters.
        if (replaceStrLength > 1){
            int length = et_new_message.getText().length();
            et_new_message.getText().delete(length - replaceStrLength + 1, length);
        }

        et_new_message.getText().append(replacement);

    }

    /**
     * Started through the activity, so the result goes to the activity, not to this fragment's
     * onActivityResult.
     */
    public void showMyStickersActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MyStickersActivity.class);
        getActivity().startActivityForResult(intent, 0);
    }

    /**
     * Switches this fragment to another peer and reloads the draft, user, list, queue and server
     * data, and hides the pinned banner for non-chats.
     */
    public void displayThread(long uid, long chat_id) {
        this.message_uid = uid;
        this.chat_id = chat_id;
        displayDraft();
        user = KApplication.db.fetchUserFull(uid);
        requeryOnUiThread();
        displayLastSeen();
        // The queue must follow the new peer before messages are refreshed or sent.
        initQueue();
        refreshInThread(0);
        if (message_uid != 0) {
            refreshOnlineStatusInThread();
        }
        // Only chats have a pinned message; other peers hide the banner.
        if (chat_id > 0) refreshConversation();
        else pinned_container.setVisibility(View.GONE);
    }

    /**
     * Result of a private video upload; on success a local placeholder video is created and the
     * video is attached.
     */
    class MyVideoUploadCallback implements VideoUploadCallback {
        String name;

        @Override
        public void fail() {
            displayToast(R.string.video_upload_fail);
        }

        /**
         * Runs on the uploader's thread, so the counter is updated through the UI-thread helper.
         */
        @Override
        public void success(long video_id) {
            VideoUploadActivity.createStubVideo(video_id, name);
            displayToast(R.string.operation_complete);
            // The owner is the current account; for account 12 and video 34 this is "video12_34".
            String attachment = "video" + KApplication.session.getMid() + "_" + video_id;
            attachments.add(attachment);
            attachments_objects.add("video");
            UpdateAttachmentsCountOnUiThread();
        }

    }

    /**
     * The attachments screen works on the static lists shared by this fragment.
     */
    private void showAttachments() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AttachmentsActivity.class);
        intent.putExtra("su.normedex.sovietkate.is_thread_attachments", true);
        startActivity(intent);
    }

    /**
     * Uploads several photos strictly one after another: each success attaches the photo and then
     * starts the next one.
     */
    class MultiUploader {
        ArrayList<Uri> uris;
        int resizeOption;

        public MultiUploader(ArrayList<Uri> uris, int resizeOption) {
            this.uris = uris;
            this.resizeOption = resizeOption;
        }

        /**
         * Starts at -1 so the first uploadNextPhoto call moves to index 0.
         */
        int index = -1;

        /**
         * Moves to the next URI, skips anything that is not an image, and after the last one shows
         * a toast and cancels the notification.
         */
        private void uploadNextPhoto() {
            index++;
            // With 3 URIs, index 3 ends the run.
            if (index >= uris.size()) {
                displayToast(R.string.upload_photo_adding);
                PhotoUploadNotification.cancel();
                return;
            }

            // Stops quietly when the activity is finishing, leaving the rest not uploaded.
            if (getActivity().isFinishing()) return;
            // The notification title shows the place in the queue, such as "1/3" for index 0 of
            // three.
            String title = getText(R.string.upload_according_to_queue) + " " + (index + 1) + "/" + uris.size();
            Uri uri = uris.get(index);
            ContentResolver cR = getActivity().getContentResolver();
            String type = cR.getType(uri);
            Log.i("Kate.MessageThreadFragment", "type=" + type);
            // A missing or non-image MIME type skips that URI by recursing to the next.
            if (type == null || !type.startsWith("image/")) {
                uploadNextPhoto();
            } else {
                MessageUploader uploader = new MessageUploader(getActivity(), uri, resizeOption, cyclicUploadCallback, null, title, group_id);
                // The notification stays between photos; it is cancelled after the last one.
                uploader.cancel_notification = false;
                uploader.upload();
            }
        }

        /**
         * Shows the start toast and uploads the first photo.
         */
        public void start() {
            displayToast(R.string.upload_photo_begins);
            uploadNextPhoto();
        }

        /**
         * Each success attaches the photo without a toast and starts the next upload.
         */
        protected UploadCallback cyclicUploadCallback = new UploadCallback() {

            @Override
            public void success(final ArrayList<Photo> new_photos) {
                // Both steps run on the UI thread, as the attachment lists and views are changed
                // there.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        photoAttachmentsUploaded(new_photos, false);
                        uploadNextPhoto();
                    }
                });
            }
        };

    }

}
