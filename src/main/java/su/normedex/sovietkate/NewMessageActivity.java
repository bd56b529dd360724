/*
 * Lets the user compose and send a message to one user, to a chat, or to a set of users at once.
 * onCreate reads the recipient, any preset text and preset attachments from the launching Intent
 * into the static attachment lists, then restores earlier text or a saved draft. The attachment
 * dialogs start other activities under fixed request codes, and onActivityResult turns each
 * returned result into an identifier string in attachments, with a matching tag or object at the
 * same index in attachments_objects. A single-recipient send goes through MessageSender, and
 * callback3 finishes the screen and clears the shared state on success. A multi-recipient send
 * puts copies of the lists into one MessageSendQueue per user and finishes at once.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.MyLocation;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.TempMessages;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.photoupload.MessageUploader;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.smile.SmilePagerAdapter;

public class NewMessageActivity extends BaseActivity {
    /**
     * Boxed recipient id, set from a string Intent extra or to 0 when absent; 0 means no single
     * user, and draft keys then fall back to chat_id.
     */
    private Long user_id;
    /**
     * A value above 0 selects a chat conversation, for the hint text and for the typing
     * notification.
     */
    private long chat_id;

    /**
     * Non-null only when the Intent carries a set of ids; that switches sending to the per-user
     * queues and turns off typing notifications.
     */
    Set<Long> user_ids;

    /**
     * Read from the Intent and passed unchanged to MessageSender.
     */
    private String message_type;

    /**
     * Static, so the last typed text outlives this instance; onCreate puts it back only when
     * UserID matches the new recipient.
     */
    private static String MessageText = "";
    /**
     * String form of the user_id whose text MessageText holds, compared in onCreate before
     * restoring.
     */
    private static String UserID = "";

    /**
     * Each index in attachments pairs with the same index in attachments_objects, so every add
     * below appends to both lists together; the lists are static and shared by all instances until
     * onCreate clears them.
     */
    static ArrayList<String> attachments = new ArrayList<String>();//здесь название
    static ArrayList<Object> attachments_objects = new ArrayList<Object>();//здесь сами объекты

    //здесь id пересылаемых сообщений
    static ArrayList<Long> forward_messages = new ArrayList<Long>();
    /**
     * Used both as the type tag in attachments_objects and as the prefix of the label in
     * attachments, with the count appended, e.g. three ids give "forward_messages3".
     */
    static String FORWARD_MESSAGES_PREFIX="forward_messages";

    /**
     * Last location given to updateLocation.
     */
    private Location geo_location = null;

    private EditText tb_new_message_text;
    private Button btn_new_message_send;
    private TextView counter;

    private View.OnClickListener send_clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (user_ids == null) {
                // The live static lists are handed over directly; they are only reset in
                // callback3.ready after the send succeeds.
                MessageSender sender = new MessageSender(NewMessageActivity.this,
                        tb_new_message_text.getText().toString(),
                        user_id,
                        chat_id,
                        message_type,
                        callback3,
                        attachments,
                        attachments_objects,
                        forward_messages,
                        null,
                        0);

                sender.sendMessage(KApplication.session);
            } else {
                //это случай с массовой рассылкой
                @SuppressWarnings("unchecked")
                ArrayList<String> attachments_clone = (ArrayList<String>) attachments.clone();

                @SuppressWarnings("unchecked")
                ArrayList<Object> attachments_objects_clone = (ArrayList<Object>) attachments_objects.clone();

                @SuppressWarnings("unchecked")
                ArrayList<Long> forward_messages_clone = (ArrayList<Long>) forward_messages.clone();

                for (long user_id2 : user_ids) {
                    // Each recipient gets its own queue, looked up with the negated user id.
                    MessageSendQueue queue = MessageSendQueueManager.getQueue(-user_id2, 0);
                    // A WeakReference lets the queue point back at this screen without keeping it
                    // from being garbage collected after it finishes.
                    queue.activity = new WeakReference<>(NewMessageActivity.this);
                    queue.add(tb_new_message_text.getText().toString(), user_id2, 0, attachments_clone, attachments_objects_clone, null, 0, forward_messages_clone);
                }

                // Sending is treated as done as soon as the items are queued, so the kept text and
                // the draft are dropped; the draft key is user_id when nonzero, else chat_id.
                MessageText = "";
                UserID = "";
                TempMessages.clear(user_id != 0 ? user_id : chat_id);

                setResult(Activity.RESULT_OK);
                finish();

                // finish() only schedules destruction, so these lines still run; they empty the
                // originals but leave the clones held by the queues intact.
                forward_messages.clear();
                attachments.clear();
                attachments_objects.clear();
            }
        }
    };

    /**
     * Handles MessageSender progress for the single-recipient path.
     */
    private MessageSender.MessageSenderCallback callback3 = new MessageSender.MessageSenderCallback() {
        @Override
        public void start() {
            // Disables sending and every attachment and smile control so nothing is sent twice or
            // changed while the send is in progress.
            showProgressBar(true);
            btn_new_message_send.setEnabled(false);
            findViewById(R.id.btn_add_attachment).setEnabled(false);
            findViewById(R.id.btn_add_smile).setEnabled(false);
            findViewById(R.id.btn_attachments_list).setEnabled(false);
        }

        @Override
        public void ready() {
            // Success path: clear the kept text and draft, report RESULT_OK to the caller, then
            // empty the shared lists so the next composer starts empty.
            MessageText = "";
            UserID = "";
            TempMessages.clear(user_id != 0 ? user_id : chat_id);

            setResult(Activity.RESULT_OK);
            finish();

            forward_messages.clear();
            attachments.clear();
            attachments_objects.clear();
        }

        @Override
        public void refreshed() {

        }

        @Override
        public void error(Throwable ex, String error_text, ArrayList<String> _attachments, ArrayList<Object> _attachments_objects) {
            // Re-enables the controls through runOnUiThread; the attachments and text are kept, so
            // the user can retry.
            enableButtonOnUiThread();
            showProgressBar(false);
        }

    };

    private TextView tv_attachments_count;
    private View ff_attachments_count_placeholder;
    /**
     * Returns early when the count views are not yet looked up; otherwise shows the count and
     * hides its badge when there are no attachments.
     */
    private void UpdateAttachmentsCount(){
        if(tv_attachments_count==null || attachments==null) return;
        tv_attachments_count.setText(String.valueOf(attachments.size()));
        ff_attachments_count_placeholder.setVisibility(attachments.size() > 0 ? View.VISIBLE : View.GONE);
        Helper.checkLimitAttachments(this, attachments.size(),false,false);
    }

    /**
     * AttachmentsActivity is started without a result, so the count badge is refreshed by onResume
     * when the user comes back.
     */
    private View.OnClickListener attachments_OnClickListerer = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();

            intent.setClass(NewMessageActivity.this, AttachmentsActivity.class);
            intent.putExtra("su.normedex.sovietkate.is_message_attachments", true);

            startActivity(intent);
        }
    };

    private View.OnClickListener add_attachment_OnClickListerer = new View.OnClickListener() {
        public void onClick(View v) {
            createAddAttachmentDialog();
        }
    };

    /**
     * Items carry codes 100–105, and the switch dispatches on the code rather than on the
     * position, so entries can be reordered or removed safely.
     */
    private void createAddAttachmentDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.photo, 100));
        menuItems.add(new MenuItemDetails(R.string.audio, 101));
        menuItems.add(new MenuItemDetails(R.string.video, 102));
        menuItems.add(new MenuItemDetails(R.string.paint, 103));
        menuItems.add(new MenuItemDetails(R.string.geolocation, 104));
        menuItems.add(new MenuItemDetails(R.string.docs, 105));


        AlertDialog dialog = new AlertDialog.Builder(this).
                setTitle(R.string.menu).
                setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
				// The limit check runs before any choice; when it returns true, the chosen option
				// is dropped.
				if (Helper.checkLimitAttachments(NewMessageActivity.this, attachments.size(),false,true))
				{
					return;
				}

                                switch (menuItems.get(item).code) {
                                    case 102:
                                        createAttachVideoDialog();
                                        break;

                                    case 101:
                                        createAttachAudioDialog();
                                        break;

                                    case 104:
                                        // Asks for coarse location under request code 1;
                                        // onRequestPermissionsResult continues with
                                        // getLocationWithCheck once it is granted.
                                        if (ContextCompat.checkSelfPermission(NewMessageActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                                            ActivityCompat.requestPermissions(NewMessageActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                                        }
                                        else{
                                            getLocationWithCheck();
                                        }
                                        break;

                                    case 103:
                                        Intent intent = new Intent(NewMessageActivity.this, PaintActivity.class);
                                        // Request code 8: the returned "uri" is uploaded in
                                        // onActivityResult.
                                        startActivityForResult(intent, 8);
                                        break;

                                    case 100:
                                        // The chooser's result comes back through
                                        // PhotoChooser.onActivityResult at the top of
                                        // onActivityResult, into photoChooserCallback.
                                        PhotoChooser.requestPhoto(NewMessageActivity.this, null, true, true, false, null);
                                        break;
                                    case 105:
                                        showDocsActivity();
                                        break;
                                }
                            }
                        }
                ).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Time in milliseconds of the last typing notification; starting at 0 lets the first call go
     * out.
     */
    private long last_activity = 0;
    /**
     * Sends a typing notification at most once per interval, skipped entirely in multi-recipient
     * mode.
     */
    private void setMessageActivity(){
        if (user_ids != null) return;
        long now = System.currentTimeMillis();
        // The integer division truncates, so the gap must reach 6 s: 5900 ms gives 5 and is
        // skipped, 6000 ms gives 6 and sends.
        if ((now - last_activity) / 1000 > 5){
            last_activity = now;
            // The session call runs on a new thread so the text watcher that triggers it returns
            // at once.
            new Thread() {
                public void run() {
                    // When there is no chat (chat_id not above 0), the single user_id is the
                    // target; otherwise the chat id is passed and the user is null.
                    if (chat_id <= 0) {
                        KApplication.session.setMessageActivity(user_id, null, true, null, NewMessageActivity.this);
                    } else {
                        KApplication.session.setMessageActivity(null, chat_id, true, null, NewMessageActivity.this);
                    }
                }
            }.start();
        }
    }

    /**
     * Shows the counter only past 4096 characters, with the overflow as a negative number, e.g.
     * 4100 characters display "-4".
     */
    class TextChangedListener implements TextWatcher {
        public void afterTextChanged(Editable s) {
            if (counter == null) return;
            int count = s.toString().length();

            if (count > 4096) {
                counter.setVisibility(View.VISIBLE);
                counter.setText(Integer.toString(4096 - count));
            } else {
                counter.setVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Typing notifications are on unless the "key_typing_status" preference is set to false.
     */
    static boolean allowSendTypingStatus() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_typing_status", true);
    }

    /**
     * Request code 3; the current user's id comes from parsing the session's mid string.
     */
    private void attachVideo(){
        Intent intent = new Intent();

        intent.setClass(this, VideoActivity2.class);
        intent.putExtra("su.normedex.sovietkate.user_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("su.normedex.sovietkate.select_video", true);

        startActivityForResult(intent, 3);
    }

    /**
     * Codes 0 and 2 pick the user's own audio or audio search.
     */
    private void createAttachAudioDialog(){
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.audio_myaudio, 0));

        menuItems.add(new MenuItemDetails(R.string.audio_attach_search, 2));

        AlertDialog dialog = new AlertDialog.Builder(this).
                setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (menuItems.get(item).code) {
                                    case 0:
                                        showAudioActivity();
                                        break;

                                    case 2:
                                        showSearchActivity(false);
                                        break;
                                }
                            }
                        }
                ).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Codes 0 and 1 pick the user's own videos or video search.
     */
    private void createAttachVideoDialog(){
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.video_myvideos, 0));

        menuItems.add(new MenuItemDetails(R.string.video_attach_search, 1));

        AlertDialog dialog = new AlertDialog.Builder(this).
                setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (menuItems.get(item).code) {
                                    case 0:
                                        attachVideo();
                                        break;

                                    case 1:
                                        showSearchActivity(true);
                                        break;

                                }
                            }
                        }
                ).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Undoes callback3.start; posted to the UI thread because view state may only change there.
     */
    private void enableButtonOnUiThread(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_new_message_send.setEnabled(true);
                findViewById(R.id.btn_add_attachment).setEnabled(true);
                findViewById(R.id.btn_add_smile).setEnabled(true);
                findViewById(R.id.btn_attachments_list).setEnabled(true);
            }
        });
    }

    /**
     * Uses the map picker when Helper reports map support; otherwise asks MyLocation for the
     * current position.
     */
    private void getLocationWithCheck(){
        if(Helper.isGoogleMapsSupported()) showGoogleMapsActivity();
        else getLocation();
    }

    private void getLocation(){
        MyLocation myLocation = new MyLocation(this);
        myLocation.getLocation(new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // The fix may arrive after the user has left, or without a position; either case
                // is ignored.
                if(isFinishing()) return;
                if(location==null) return;
                updateLocation(location);
            }
        });
    }

    /**
     * Used for the map picker's string coordinates; Double.parseDouble throws on null or
     * non-numeric text.
     */
    private void updateLocation(String latitude, String longitude){
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(Double.parseDouble(latitude));
        loc.setLongitude(Double.parseDouble(longitude));
        updateLocation(loc);
    }

    /**
     * Adds at most one location attachment, guarded by the "location" tag; later calls still
     * replace geo_location but leave the attachment text as it was.
     */
    private void updateLocation(Location geo_location) {
        this.geo_location = geo_location;
        String attachment;

        if ((this.geo_location != null) && !attachments_objects.contains("location")) {
            // Format "location:<lat>;<lon>", e.g. "location:55.75;37.62".
            attachment = "location:" + this.geo_location.getLatitude() + ";" + this.geo_location.getLongitude();
            attachments.add(attachment);
            attachments_objects.add("location");

            AttachmentsActivity.attachmentsChanged();

            // The badge update is posted to the UI thread so this method also works when called
            // from a location callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpdateAttachmentsCount();
                }
            });
        }
    }

    /**
     * Request code 0, for the user's own audio.
     */
    private void showAudioActivity() {
        Intent intent = new Intent();

        intent.setClass(this, AudioActivity2.class);
        intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("su.normedex.sovietkate.select_audio", true);

        startActivityForResult(intent, 0);
    }

    /**
     * Request code 10; the doc picker uses short extra keys, unlike the others.
     */
    private void showDocsActivity(){
        Intent intent = new Intent(this, DocsActivity2.class);
        intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("select", true);

        startActivityForResult(intent, 10);
    }

    private void showGoogleMapsActivity() {
        Intent intent = new Intent();

        intent.setClass(this, GoogleMapsActivity.class);
        startActivityForResult(intent, GoogleMapsActivity.CHOOSE_LOCATION);
    }

    /**
     * Video search returns under request code 6, audio search under 4.
     */
    private void showSearchActivity(boolean video) {
        Intent intent = new Intent();

        intent.setClass(this, SearchActivity.class);

        if (video) {
            intent.putExtra("su.normedex.sovietkate.select_video", true);
            startActivityForResult(intent, 6);
        } else {
            intent.putExtra("su.normedex.sovietkate.select_audio", true);
            startActivityForResult(intent, 4);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String attachment;

        // Every result goes to PhotoChooser first; the checks below handle this activity's own
        // codes, and the final count refresh runs for all results.
        PhotoChooser.onActivityResult(this,requestCode,resultCode,data,photoChooserCallback);

        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            // A non-empty comma-separated "audios" extra adds each entry; otherwise one id is
            // built from the extras, e.g. owner 5, id 7 gives "audio5_7", and missing extras
            // become 0.
            String audios=data.getStringExtra("audios");
            if(audios!=null && audios.length()>0){
                for(String audio : audios.split(",")){
                    attachments.add(audio);
                    attachments_objects.add("audio");
                }
            }else {
                Long attached_audio_id = data.getLongExtra("audio_id", 0);
                Long attached_audio_owner_id = data.getLongExtra("owner_id", 0);
                Log.i("Kate.NewMessageActivity", "attached_audio_id=" + attached_audio_id + " attached_audio_owner_id=" + attached_audio_owner_id);
                attachment = "audio" + attached_audio_owner_id + "_" + attached_audio_id;
                attachments.add(attachment);
                attachments_objects.add("audio");
            }

            Toast notification = Toast.makeText(getApplicationContext(), R.string.audio_added, Toast.LENGTH_LONG);
            notification.show();
        }
        // Same handling as code 0, for results from audio search.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            String audios=data.getStringExtra("audios");
            if(audios!=null && audios.length()>0){
                for(String audio : audios.split(",")){
                    attachments.add(audio);
                    attachments_objects.add("audio");
                }
            }else {
                Long attached_audio_id = data.getLongExtra("audio_id", 0);
                Long attached_audio_owner_id = data.getLongExtra("owner_id", 0);
                Log.i("Kate.NewMessageActivity", "attached_audio_id=" + attached_audio_id + " attached_audio_owner_id=" + attached_audio_owner_id);
                attachment = "audio" + attached_audio_owner_id + "_" + attached_audio_id;
                attachments.add(attachment);
                attachments_objects.add("audio");
            }

            Toast notification = Toast.makeText(getApplicationContext(), R.string.audio_added, Toast.LENGTH_LONG);
            notification.show();
        }
        if (requestCode == 6 && resultCode == RESULT_OK) {
            // Video from search is "video<owner>_<id>", with 0 for a missing extra.
            Long attached_video_id = data.getLongExtra("video_id", 0);
            Long attached_video_owner_id = data.getLongExtra("owner_id", 0);
            Log.i("Kate.NewMessageActivity", "attached_video_id=" + attached_video_id + " attached_video_owner_id=" + attached_video_owner_id);
            attachment = "video" + attached_video_owner_id + "_" + attached_video_id;
            attachments.add(attachment);
            attachments_objects.add("video");

            Toast notification = Toast.makeText(getApplicationContext(), R.string.videos_added, Toast.LENGTH_LONG);
            notification.show();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            // Video from the user's own list uses the same "video<owner>_<id>" format.
            Long attached_video_id = data.getLongExtra("video_id", 0);
            long attached_video_owner_id = data.getLongExtra("owner_id", 0);
            Log.i("Kate.NewMessageActivity", "attached_video_id=" + attached_video_id);
            attachment = "video" + attached_video_owner_id + "_" + attached_video_id;
            attachments.add(attachment);
            attachments_objects.add("video");

            Toast notification = Toast.makeText(getApplicationContext(), R.string.videos_added, Toast.LENGTH_LONG);
            notification.show();
        }
        if (Helper.isGoogleMapsSupported() && requestCode == GoogleMapsActivity.CHOOSE_LOCATION && resultCode == RESULT_OK) {
            // Map picker coordinates arrive as strings and go through updateLocation(String,
            // String).
            String latitude = data.getStringExtra("latitude");
            String longitude = data.getStringExtra("longitude");
            updateLocation(latitude, longitude);
        }

        if (requestCode == 7 && resultCode == RESULT_OK) {
            // Request code 7 comes from PhotoUploadOptionsActivity; resize_option defaults to 2
            // and rotate to 0.
            ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
            int resize_option=data.getIntExtra("resize_option", 2);
            int rotate = data.getIntExtra("rotate", 0);
            // A single photo is uploaded directly with rotation; several go through MultiUploader
            // one at a time, without rotation.
            if (uris.size() == 1) {
                MessageUploader uploader = new MessageUploader(this, uris.get(0), resize_option, uploadCallback, rotate,null,0);
                uploader.upload();
            } else {
                MultiUploader multiUploader = new MultiUploader(uris, resize_option);
                multiUploader.start();
            }
        }

        if (requestCode == 8 && resultCode == RESULT_OK) {
            // The drawing comes back as a string URI and is uploaded with resize option 0.
            Uri uri = Uri.parse(data.getStringExtra("uri"));
            MessageUploader uploader = new MessageUploader(this, uri, 0, uploadCallback,0,null,0);
            uploader.upload();
        }

        // <--10: Документы-->
        if (requestCode == 10 && resultCode == RESULT_OK) {
            // Docs are attached as "doc<owner>_<id>" without a toast, unlike audio and video.
            Long attached_doc_id = data.getLongExtra("doc_id", 0);
            Long attached_doc_owner_id = data.getLongExtra("owner_id", 0);
            Log.i("Kate.NewMessageActivity", "attached_doc_id=" + attached_doc_id + " attached_doc_owner_id=" + attached_doc_owner_id);
            String attachment2 = "doc" + attached_doc_owner_id + "_" + attached_doc_id;
            attachments.add(attachment2);
            attachments_objects.add("doc");
        }

        //обновляем число уже прикрепленных вложений
        UpdateAttachmentsCount();

    }

    /**
     * Uploads photos in sequence: i starts at -1 so the first step takes index 0, and each success
     * moves to the next index on the UI thread.
     */
    class MultiUploader {
        ArrayList<Uri> uris;
        int i = -1;
        int resizeOption;

        public MultiUploader(ArrayList<Uri> uris, int resizeOption) {
            this.uris = uris;
            this.resizeOption=resizeOption;
        }

        /**
         * Records the uploaded photo first, then starts the next upload, so attachments keep the
         * order of the uris.
         */
        protected UploadCallback cyclicUploadCallback = new UploadCallback() {
            @Override
            public void success(final ArrayList<Photo> new_photos) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoAttachmentsUploaded(new_photos);
                        uploadNextPhoto();
                    }
                });
            }
        };

        /**
         * Stops past the last uri or when the screen is finishing; the progress text shows
         * "<label> 2/5" for the second of five.
         */
        private void uploadNextPhoto() {
            i++;
            if (i >= uris.size()) return;
            if(isFinishing()) return;
            String progress_text=getText(R.string.message_uploading_photos)+" "+(i+1)+"/"+ uris.size();
            Uri uri = uris.get(i);
            String type = getContentResolver().getType(uri);
            Log.i("Kate.NewMessageActivity", "type=" + type);
            if (type != null && type.startsWith("image/")) {
                MessageUploader uploader = new MessageUploader(NewMessageActivity.this, uri, resizeOption, cyclicUploadCallback,null,progress_text,0);
                uploader.upload();
            } else {
                uploadNextPhoto();
            }
        }

        public void start() {
            uploadNextPhoto();
        }
    }

    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        public void canceled() {
        }

        // Picked files go to the upload options screen first, and come back under request code 7.
        public void selected(ArrayList<Uri> uris) {
            editPhotoBeforeUpload(uris);
        }

        @Override
        public void selectedFromAlbum(ArrayList<String> ids) {
            for (String id:ids){
                attachments.add(id);
                attachments_objects.add("photo");
            }
            Toast notification = Toast.makeText(getApplicationContext(), R.string.photo_added, Toast.LENGTH_LONG);
            notification.show();
        }
    };

    /**
     * Request code 7; the uri list is passed as the "uris" extra.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris){
        Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 7);
    }

    /**
     * Callback for single uploads; MultiUploader uses its own callback to chain the next upload.
     */
    protected UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList<Photo> _photos) {
            photoAttachmentsUploaded(_photos);
        }
    };

    /**
     * Only the first photo of a result is attached as "photo<owner>_<pid>", with the Photo itself
     * as the paired object; an empty list adds nothing.
     */
    private void photoAttachmentsUploaded(final ArrayList<Photo> photos) {
        if(photos.size()==0) return;
        Photo photo = photos.get(0);
        final String attachment = "photo" + photo.owner_id + "_" + photo.pid;
        // Both lists and the views are changed on the UI thread, since upload callbacks may arrive
        // on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                attachments.add(attachment);
                attachments_objects.add(photos.get(0));
                AttachmentsActivity.attachmentsChanged();
                UpdateAttachmentsCount();
                Toast notification = Toast.makeText(getApplicationContext(), R.string.photo_added, Toast.LENGTH_LONG);
                notification.show();
            }
        });
    }

    //При выходе назад сохраняем набранный текст как черновик
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves non-empty text as a draft under the same key onCreate reads it from, then
        // lets the superclass handle the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String textarea_text = tb_new_message_text.getText().toString();
            if (!textarea_text.equals("")) {
                TempMessages.put(user_id != 0 ? user_id : chat_id, textarea_text);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            // Code 1 matches the location request in the attachment dialog; a denial does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    getLocationWithCheck();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_message);
        setHeaderTitle(R.string.new_message);

        /// <*** БЛОК ПРИЕМА ПЕРЕМЕННЫХ ***>

        if (getIntent().hasExtra("su.normedex.sovietkate.user_id")) {
            // The user id arrives as a string extra and is parsed, so non-numeric text throws
            // here.
            user_id = Long.parseLong(getIntent().getStringExtra("su.normedex.sovietkate.user_id"));
        } else {
            user_id = 0L;
        }

        @SuppressWarnings("unchecked")
        HashSet<Long> user_ids2 = (HashSet<Long>) getIntent().getSerializableExtra("su.normedex.sovietkate.user_ids");
        user_ids = user_ids2;

        chat_id = getIntent().getLongExtra("su.normedex.sovietkate.chat_id", 0L);
        if ((user_id == null) && (chat_id <= 0) && (user_ids == null)) finish();

        //Возможные вложения очищаем в любом случае
        attachments.clear();
        attachments_objects.clear();
        forward_messages.clear();

        // fetch user
        String info = "";
        // Builds the hint from the names in the local database, e.g. "Anna Ivanova, Petr Petrov";
        // ids not found there are left out.
        if (user_id != null && user_id != 0) {
            User user = (User) KApplication.db.fetchUser(user_id);
            if (user != null) info = user.first_name + " " + user.last_name;
        }
        if (user_ids != null) {
            for (long user_id2 : user_ids) {
                User user = KApplication.db.fetchUser(user_id2);
                if (user != null) {
                    if (info.length() > 0) info += ", ";
                    info += user.first_name + " " + user.last_name;
                }
            }
        }

        message_type = getIntent().getStringExtra("su.normedex.sovietkate.message_type");
        counter = (TextView) findViewById(R.id.textCounter);
        tb_new_message_text = (EditText) findViewById(R.id.textarea_new_message_text);
        // The current user's id is needed to look up the chat name for chat conversations.
        long myuid=Long.parseLong(KApplication.session.getMid());
        if(chat_id>0)tb_new_message_text.setHint(getText(R.string.to) + " " +  KApplication.db.fetchChatName(chat_id,myuid));
        else        tb_new_message_text.setHint(getText(R.string.to) + " " + info);
        tb_new_message_text.addTextChangedListener(new TextChangedListener());

        String message_text = getIntent().getStringExtra("su.normedex.sovietkate.message_text");

        //Если то же самое сообщения, что и от этого пользователя - возвращаем текст сообщения
        if (String.valueOf(user_id).equals(UserID) && (MessageText.length() > 0)) {
            // UserID is only written further down in onCreate, so this compares against the
            // recipient of an earlier instance.
            tb_new_message_text.setText(MessageText);
        }

        //Если текст передан в Intent'е - выставляем его, иначе берём сохранённый черновик
        if ((message_text != null) && (message_text.length() > 0)) {
            // Text from the Intent wins over the draft; it also replaces MessageText, and smile
            // codes in it are turned into images.
            MessageText = message_text;
            tb_new_message_text.setText(message_text);
            SmileHelper.insertSmiles(this, message_text, tb_new_message_text.getText(), false);
        } else {
            // take() reads the draft stored under the user or chat key; the cursor is placed after
            // it.
            String temp = TempMessages.take(user_id != 0 ? user_id : chat_id);
            if (Helper.isNotEmpty(temp)) {
                tb_new_message_text.setText(temp);
                tb_new_message_text.setSelection(temp.length());
                Editable speech = tb_new_message_text.getText();
                SmileHelper.insertSmiles(this, speech.toString(), speech, false);
            }
        }

        String photo_attachment = getIntent().getStringExtra("su.normedex.sovietkate.photo_attachment");
        if ((photo_attachment != null) && (photo_attachment.length() > 0)) {
            // Each preset attachment from the Intent is appended with its own type tag, keeping
            // the two lists paired.
            attachments.add(photo_attachment);
            attachments_objects.add("photo");
        }

        String wall_attachment = getIntent().getStringExtra("su.normedex.sovietkate.wall_attachment");
        if ((wall_attachment != null) && (wall_attachment.length() > 0)) {
            attachments.add(wall_attachment);
            attachments_objects.add("wall");
        }

        String audio_attachment = getIntent().getStringExtra("su.normedex.sovietkate.audio_attachment");
        if ((audio_attachment != null) && (audio_attachment.length() > 0)) {
            attachments.add(audio_attachment);
            attachments_objects.add("audio");
        }

        String video_attachment = getIntent().getStringExtra("su.normedex.sovietkate.video_attachment");
        if ((video_attachment != null) && (video_attachment.length() > 0)) {
            attachments.add(video_attachment);
            attachments_objects.add("video");
        }

        String doc_attachment = getIntent().getStringExtra("su.normedex.sovietkate.doc_attachment");
        if ((doc_attachment != null) && (doc_attachment.length() > 0)) {
            attachments.add(doc_attachment);
            attachments_objects.add("doc");
        }

        long[] forward_messages2 = getIntent().getLongArrayExtra("su.normedex.sovietkate.forward_messages");
        if ((forward_messages2 != null) && (forward_messages2.length > 0)) {
            // The ids go to forward_messages while one summary entry stands for all of them in
            // attachments.
            for (long mid: forward_messages2) {
                forward_messages.add(mid);
            }

            attachments.add(FORWARD_MESSAGES_PREFIX + String.valueOf(forward_messages.size()));
            attachments_objects.add(FORWARD_MESSAGES_PREFIX);
        }

        String audio_playlist_attachment = getIntent().getStringExtra("su.normedex.sovietkate.audio_playlist");
        if ((audio_playlist_attachment != null) && (audio_playlist_attachment.length() > 0)) {
            attachments.add(audio_playlist_attachment);
            attachments_objects.add("audio_playlist");
        }

        // Records whose text MessageText now holds, for the comparison made by the next instance.
        UserID = Long.toString(user_id);

        //Кнопка "Отправить"
        btn_new_message_send = (Button) findViewById(R.id.btn_new_message_send);
        btn_new_message_send.setOnClickListener(send_clickListener);


        tb_new_message_text.requestFocus();
        // A second watcher, separate from the counter one, keeps MessageText current and sends
        // throttled typing notifications while there is text.
        tb_new_message_text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                MessageText = s.toString();
                if (MessageText.length() > 0 && allowSendTypingStatus()) setMessageActivity();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        ImageButton btn_add_attachment = (ImageButton) findViewById(R.id.btn_add_attachment);
        btn_add_attachment.setOnClickListener(add_attachment_OnClickListerer);

        ImageButton btn_attachments_list = (ImageButton) findViewById(R.id.btn_attachments_list);
        btn_attachments_list.setOnClickListener(attachments_OnClickListerer);

        tv_attachments_count = (TextView) findViewById(R.id.tv_attachments_count);
        ff_attachments_count_placeholder=findViewById(R.id.ff_attachments_count_placeholder);
        UpdateAttachmentsCount();

        // Shared photos go through the same options screen as picked ones and return under request
        // code 7.
        Uri uri = (Uri) getIntent().getParcelableExtra("shared_photo");
        if (uri != null) editPhotoBeforeUpload(Helper.makeUriList(uri));
        ArrayList<Uri> uris = (ArrayList<Uri>) getIntent().getSerializableExtra("shared_photos");
        if (uris != null) editPhotoBeforeUpload(uris);

        //текст из Intent'а - напр. когда создание нового диалога с шаринга
        String shared_text=getIntent().getStringExtra("shared_text");
        // Shared text is applied last, so it replaces any Intent text or draft set above, without
        // smile conversion.
        if(Helper.isNotEmpty(shared_text)){
            MessageText = shared_text;
            tb_new_message_text.setText(shared_text);

        }

        // The smile button opens the smile keyboard, which feeds into listener and edits
        // tb_new_message_text.
        smileKeyboard = new SmileKeyboard();
        smileKeyboard.init(this,findViewById(R.id.btn_add_smile),listener);
        smileKeyboard.registerEditText(tb_new_message_text);
    }

    SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
        public void selected(String text) {
            addSmile(text);
        }

        public void backspace() {
            SmileHelper.sendBackspace(tb_new_message_text);
        }
    };



    /**
     * Converts the smile text into a styled span and inserts it at the end of the current
     * selection.
     */
    private void addSmile(String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        SmileHelper.insertSmiles(this, text, ssb, false);
        tb_new_message_text.getText().insert(tb_new_message_text.getSelectionEnd(), ssb);
    }

    /**
     * Refreshes the badge when returning from screens started without a result, such as
     * AttachmentsActivity.
     */
    protected void onResume() {
        super.onResume();
        UpdateAttachmentsCount();
    }
}
