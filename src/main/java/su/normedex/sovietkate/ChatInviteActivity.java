/*
 * Resolves a chat invite link passed in the "link" extra. onCreate fetches a preview on a
 * background thread. preview_callback then either opens the chat at once when it already has a
 * local id, or shows the chat's title and member avatars. Pressing the add button joins through
 * the same link on another thread, and join_callback makes sure a local thread record exists
 * before opening the joined chat. Any preview error closes the screen after the base callback has
 * handled it.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.ChatPreview;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

/**
 * При загрузке скачивает инфу по чату. 
 * Если локально уже был, то запускает диалог.
 * Если не был, нужно показать участников и базовую инфу
 */
public class ChatInviteActivity extends BaseActivity {

    /**
     * Invite link read from the launching intent. Both the preview request and the join request
     * use it.
     */
    String link;

    private Callback preview_callback = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            finish();
        }

        @Override
        public void ready(Object los_data) {
            ChatPreview preview = (ChatPreview) los_data;
            // A non-null local id means the chat is already stored locally, so it opens and this
            // screen closes. Otherwise displayData is posted to the UI thread, because the
            // callback may run elsewhere.
            if (preview.local_id != null) {
                openChat(preview.local_id);
                finish();
            } else {
                runOnUiThread(() -> displayData(preview));
            }
        }

    };

    private Callback join_callback = new Callback(this) {
        @Override
        public void ready(Object los_data) {
            // The join result is the chat id, unboxed from the callback's Object.
            long chat_id = (long) los_data;
            finish();
            //нужно создать пустой диалог
            long my_uid = Long.parseLong(KApplication.session.getMid());
            // The thread id is built from the chat id with 0 as the second part. The current
            // user's id comes from the session.
            KApplication.db.ensureChatExists(ThreadIdHelper.makeThreadId(chat_id, 0L), my_uid, 0);
            openChat(chat_id);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_invite);
        setHeaderTitle(R.string.add_chat);

        Intent intent = getIntent();
        link = intent.getStringExtra("link");

        refreshInThread();

        Button btn = findViewById(R.id.add);
        btn.setOnClickListener(listener);
    }

    /**
     * Joining runs off the UI thread, and the progress bar is hidden on that thread as soon as the
     * session call returns.
     */
    View.OnClickListener listener = (View v) -> {
        showProgressBar(true);
        new Thread(() -> {
            KApplication.session.messagesJoinChatByInviteLink(link, join_callback, ChatInviteActivity.this);
            showProgressBar(false);
        }).start();
    };

    final void displayData(ChatPreview preview) {
        TextView tv_title = findViewById(android.support.design.R.id.title);
        tv_title.setText(preview.title);

        ArrayList<String> avas = getChatAvas(preview);

        ImageView iv_ava = findViewById(R.id.ava);
        KApplication.getImageLoader().DisplayMultiImage(avas, iv_ava, 80, 80, Helper.getSquareStubId());
    }

    /**
     * Collects avatar URLs in member order and skips members whose medium photo is empty. Example:
     * with six members where only the second has no photo, the result holds the photos of members
     * 1, 3, 4 and 5.
     */
    private ArrayList<String> getChatAvas(ChatPreview preview) {
        ArrayList<String> avas = new ArrayList<>();
        for (User user : preview.profiles) {
            if (!TextUtils.isEmpty(user.photo_medium_rec)) {
                avas.add(user.photo_medium_rec);
                if (avas.size() >= 4) {
                    //не больше 4
                    break;
                }
            }
        }
        return avas;
    }

    /**
     * Starts the message thread screen and passes the id under the su.normedex.sovietkate.chat_id
     * extra key.
     */
    final void openChat(long chat_id) {
        Intent intent = new Intent();
        intent.setClass(this, MessageThreadActivity.class);
        intent.putExtra("su.normedex.sovietkate.chat_id", chat_id);
        startActivity(intent);
    }

    /**
     * The progress bar is shown before the thread starts, and the worker hides it after the
     * preview request returns.
     */
    private void refreshInThread() {
        showProgressBar(true);
        new Thread(() -> {
            KApplication.session.messagesGetChatPreview(link, preview_callback, ChatInviteActivity.this);
            showProgressBar(false);
        }).start();
    }
}
