/*
 * Exports a conversation's message history to a UTF-8 text file on external storage. The start
 * button checks the write permission, then start() opens the writer on a worker thread and keeps
 * requesting pages of history; callback_messages appends each page through saveMessages and
 * saveMessage, updates the progress text and decides when to stop. The shared fields offset, stop
 * and out tie the worker loop to the callback. showView switches between the start, progress and
 * finish panels on the UI thread, so either side can call it.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvaza.utils.TimeFix;
import com.elvaza.utils.UserCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class MessageSaveActivity extends BaseActivity {
    /**
     * Read from intent extras with 0 as default; both go into every history request, and
     * getDefaultFileName uses chat_id > 0 to pick the chat name over the user's name.
     */
    long chat_id;
    long user_id;
    UserCache userCache=new UserCache();
    /**
     * Looked up once when the activity is constructed; saveMessage uses it as the author of every
     * outgoing message instead of the cache.
     */
    User me=KApplication.db.fetchUser(Long.valueOf(KApplication.session.getMid()));
    DateFormat format =  DateFormat.getDateTimeInstance();
    /**
     * Number of messages received so far; it is both the count shown to the user and the offset of
     * the next history request.
     */
    long offset;
    /**
     * Messages requested per page; the end-of-history test in the callback compares each page
     * against half this value.
     */
    int page_size=200;
    Writer out;
    /**
     * Set by the callback on completion or error; the request loop in start() keeps asking for
     * pages until it becomes true.
     */
    boolean stop;

    EditText pathEditText;
    EditText fileEditText;
    View startView;
    View progressView;
    View finishView;
    private View.OnClickListener startClick =new View.OnClickListener(){
        public void onClick(View v){
            // Without write access the export waits for onRequestPermissionsResult, which starts
            // it with the same two calls used in the else branch.
            if (ContextCompat.checkSelfPermission(MessageSaveActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MessageSaveActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            else
            {
                start();
                showView(progressView);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the one used by the start button; if the user denies, nothing
            // happens and the start panel stays visible.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    start();
                    showView(progressView);
                }
            }
        }
    }
    Callback callback_messages=new Callback(this){
        // A failed request ends the export: the partial file is closed, the finish panel shows the
        // error text, and stop ends the request loop.
        public void error(Throwable e){
            super.error(e);
            displayErrorState();
            Helper.closeStream(out);
            showView(finishView);
            stop=true;
        }
        public void ready(Object _messages) {
            ArrayList<Message> messages=(ArrayList<Message>)_messages;
            // Advanced before writing so the next request skips the rows already received and the
            // progress text counts them.
            offset+=messages.size();
            MessageThreadFragment.getMissingUsers(messages);
            try{
                saveMessages(messages);
                displayProgressText();
                // a short page means the history has been read to the end
                if (messages.size()<=page_size/2){
                    // With page_size 200 the threshold is 100: pages of 200, 200 and 57 give
                    // offset 457, and the 57-message page ends the export.
                    stop=true;
                    showView(finishView);
                    Helper.closeStream(out);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.closeStream(out);
                displayErrorState();
                Helper.reportError(ex);
                showView(finishView);
                stop=true;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_save_view);
        setHeaderTitle(R.string.messages_export);
        Intent intent=getIntent();
        chat_id=intent.getLongExtra("chat_id", 0);
        user_id=intent.getLongExtra("user_id", 0);
        final View startButton=findViewById(R.id.start);
        startButton.setOnClickListener(startClick);
        final View closeButton=findViewById(R.id.close);
        closeButton.setOnClickListener(closeClick);
        // Default folder under external storage; the user may edit it, and start() creates it if
        // absent.
        String basePath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/KateMessages";
        pathEditText = (EditText) findViewById(R.id.pathEditText);
        pathEditText.setText(basePath);
        fileEditText = (EditText) findViewById(R.id.fileEditText);
        fileEditText.setText(getDefaultFileName());

        this.startView =findViewById(R.id.startView);
        this.progressView =findViewById(R.id.progressView);
        this.finishView =findViewById(R.id.finishView);
        showView(startView);
    }
    /**
     * The worker thread and network callbacks also switch panels, hence the post to the UI thread;
     * the panel passed in becomes visible and the other two are hidden.
     */
    void showView(final View view){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startView.setVisibility(view==startView?View.VISIBLE:View.GONE);
                progressView.setVisibility(view==progressView?View.VISIBLE:View.GONE);
                finishView.setVisibility(view==finishView?View.VISIBLE:View.GONE);
            }
        });
    }
    protected void start(){
        // File creation and the request loop run off the UI thread; the edit texts are read once
        // here, so later edits do not affect a running export.
        new Thread() {
            public void run() {
                String path=pathEditText.getText().toString();
                String fileNme=fileEditText.getText().toString();
                // The mkdirs result is ignored; if the folder cannot be created, opening the
                // stream throws and the catch block shows the error.
                new File(path).mkdirs();
                try {
                    out = new OutputStreamWriter(new FileOutputStream(path+"/"+fileNme),"utf-8");
                    // Reset before the first request so paging starts at offset 0.
                    offset=0;
                    stop=false;
                    displayProgressText();
                    // Each iteration asks for page_size messages at the current offset; the loop
                    // depends on the callback advancing offset and setting stop.
                    do{
                        KApplication.session.getMessagesHistory(user_id, chat_id, offset, page_size, null,1, callback_messages, MessageSaveActivity.this);
                    }while (!stop);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                    displayErrorState();
                    showView(finishView);
                    Helper.closeStream(out);
                }
            }
        }.start();
    }
    /**
     * Builds the suggested file name: the chat name when chat_id > 0, otherwise the user's first
     * and last name joined by a space, or the group name for a virtual user id. Any failure during
     * these lookups is reported and keeps the fallback "messages"; ".txt" is appended in every
     * case.
     */
    private String getDefaultFileName(){
        String name="messages";
        try {
            if (chat_id > 0) {
                long mid = Long.parseLong(KApplication.session.getMid());
                name = (String)KApplication.db.fetchChatName(chat_id, mid);
            } else {
                if (!User.isVirtualUser(user_id)) {
                    User u = userCache.get(user_id);
                    name = u.first_name + " " + u.last_name;
                } else {
                    Group g = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(user_id));
                    if (g != null)
                        name = g.name;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return name+".txt";
    }
    private void displayErrorState(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.message)).setText(R.string.error);
            }
        });
    }
    /**
     * Both labels get the same text so the count is right whether the progress or the finish panel
     * is showing; offset is read when the runnable runs.
     */
    void displayProgressText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message =getString(R.string.messages_saved, offset);
                ((TextView) findViewById(R.id.lbl_progress)).setText(message);
                ((TextView) findViewById(R.id.lbl_result)).setText(message);
            }
        });
    }

    /**
     * Flushes once per page, so after each callback the file holds every page received so far.
     */
    private void saveMessages(ArrayList<Message> messages) throws IOException{
        for (Message m:messages) {
            saveMessage(m, "");
        }
        out.flush();
    }

    /**
     * Collects the distinct sender ids of messages forwarded in m and requests them in a single
     * call.
     */
    private void getMissingUsersFromForwardedMessages(Message m){
        HashSet<Long> uids=new HashSet<>();
        for (Attachment a:m.attachments){
            if (a.message != null)
                uids.add(a.message.uid);
        }
        KApplication.getMissingUsers(new ArrayList<>(uids));
    }
    /**
     * Writes a header line with author name and local date and time, then the body, then one line
     * per recognised attachment. pad is the indent: forwarded messages are written recursively
     * with three more spaces, so a forward inside a forward is indented six. Only top-level
     * messages get the trailing blank line that separates them.
     */
    private void saveMessage(Message m, String pad) throws IOException{
        User u;
        // Outgoing messages are attributed to the account owner, others come from the cache; with
        // no user found, the header holds only the date.
        if (m.is_out) u=me;
        else u=userCache.get(m.uid);
        out.write(pad);
        if (u!=null)
            out.write(u.first_name+" "+u.last_name);
        // TimeFix.fix gives seconds, multiplied by 1000 for the millisecond value Date expects.
        out.write(" ("+format.format(new Date(TimeFix.fix(m.date)*1000L))+"):");
        out.write("\n");
        if (!TextUtils.isEmpty(m.body)){
            out.write(pad+m.body);
            out.write("\n");
        }
        getMissingUsersFromForwardedMessages(m);
        if (m.attachments.size()>0){
            out.write(pad+getText(R.string.attachments)+":\n");
        }
        for (Attachment a: m.attachments){
            // Each listed type becomes one line of a link built from owner and item ids plus a
            // title; other types write nothing beyond the attachments heading.
            if (a.type.equals("photo") || a.type.equals("posted_photo")) {
                String src=a.photo.src_big;
                // Prefers the extra-large image URL when present, otherwise the big one.
                if (!TextUtils.isEmpty(a.photo.src_xbig)) src=a.photo.src_xbig;
                out.write(pad+"http://vk.com/photo"+a.photo.owner_id+"_"+a.photo.pid+" : "+src);
                out.write("\n");
            }
            else if (a.type.equals("video")){
                out.write(pad+"http://vk.com/video"+a.video.owner_id+"_"+a.video.vid+" : "+a.video.title);
                out.write("\n");
            }
            else if (a.type.equals("doc")){
                out.write(pad+"http://vk.com/doc"+a.document.owner_id+"_"+a.document.id+" : "+a.document.title);
                out.write("\n");
            }
            else if (a.type.equals("audio")){
                out.write(pad+"http://vk.com/audio?id="+a.audio.owner_id+"&audio_id="+a.audio.aid+" : "+a.audio.artist+" - "+a.audio.title);
                out.write("\n");
            }
            else if (a.type.equals("gift")){
                out.write(pad+"Подарок "+a.gift.thumb_256);
                out.write("\n");
            }
            else if (a.type.equals("geo")){
                out.write(pad+getText(R.string.geopoint).toString());
                out.write("\n");
            }
            else if (a.type.equals("wall")){
                out.write(pad+"http://vk.com/wall"+a.wallMessage.to_id+"_"+a.wallMessage.id);
                out.write("\n");
            }
            else if (a.type.equals("message")){
                // Forwarded messages are written in full, recursively, rather than as a link.
                saveMessage(a.message, pad+"   ");
            }
        }
        if (TextUtils.isEmpty(pad))
            out.write("\n");
    }
    private View.OnClickListener closeClick =new View.OnClickListener(){
        public void onClick(View v){
            finish();
        }
    };
}
