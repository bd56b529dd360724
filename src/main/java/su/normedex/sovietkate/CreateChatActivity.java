/*
 * Lets the user create a group chat from member ids passed in the intent and an optional name. A
 * click checks the members, reads the name and starts the create request on a background thread.
 * The callback then stores the new chat and its members in the local database, opens its message
 * thread and closes this screen, or shows a failure toast. Without a typed name, the chat is named
 * from the first names of the members found locally.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class CreateChatActivity extends BaseActivity {
    private ArrayList<Long> chat_members;
    private EditText et_chat_name;
    private Button btn_create_chat;

    private String chat_name = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        // Ids arrive as strings and are parsed to longs; a missing extra leaves the list empty,
        // which createChat rejects.
        ArrayList<String> chat_members_in = i
                .getStringArrayListExtra("su.normedex.sovietkate.chat_members");
        chat_members = new ArrayList<Long>();
        if (chat_members_in != null)
            for (String member : chat_members_in) {
                chat_members.add(Long.parseLong(member));
            }

        setContentView(R.layout.ka_create_chat);

        setHeaderTitle(R.string.create_chat);

        et_chat_name = (EditText) findViewById(R.id.editText1);
        btn_create_chat = (Button) findViewById(R.id.btnPostMessage);
        btn_create_chat.setText(R.string.create_chat);
        btn_create_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChat();
            }
        });
    }

    private void createChat() {
        if (chat_members == null || chat_members.size() == 0) {
            Toast.makeText(this, getString(R.string.create_chat_no_members),
                    Toast.LENGTH_SHORT).show();

            return;
        }

        // chat_name stays null when the field is empty, marking that a name is to be built from
        // the members.
        if (et_chat_name.getText().length() > 0) {
            chat_name = et_chat_name.getText().toString();
        }

        // The request runs off the UI thread; its outcome comes back through callback.
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.chatCreate(chat_members, chat_name,
                        callback, CreateChatActivity.this);
            }
        }.start();
    }

    private Callback callback = new Callback(this) {

        @Override
        public void ready(Object result) {
            showProgressBar(false);

            // The result is taken as the new chat id; null or a non-positive id counts as failure.
            Long chat_id = (Long) result;

            if (chat_id == null || chat_id <= 0) {
                failedToastInUIThread();
            } else {
                if (chat_name == null) {
                    getLocalChatName();
                }

                // The current account's id, parsed from the session, goes into the local chat
                // record.
                long Mid = Long.parseLong(KApplication.session.getMid());

                KApplication.db.createChat(chat_id, chat_name, null, Mid, 0,
                        0L);

                KApplication.db.createChatMembers(chat_id, chat_members);

                Intent i = new Intent();
                i.setClass(CreateChatActivity.this, MessageThreadActivity.class);
                i.putExtra("su.normedex.sovietkate.chat_id", chat_id);
                startActivity(i);
                finish();
            }
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);

            failedToastInUIThread();
        }
    };

    private void failedToastInUIThread() {
        // No toast is shown once the activity is finishing.
        if (isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CreateChatActivity.this,
                        getString(R.string.create_chat_failed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getLocalChatName() {
        // Joins the first names of members found in the local database with commas, skipping
        // members not found. Example: names X and Y give "X, Y, ", cut to "X, Y"; if none are
        // found the name stays empty.
        chat_name = "";
        for (Long member : chat_members) {
            User u = KApplication.db.fetchUser(member);

            if (u == null)
                continue;
            chat_name += u.first_name + ", ";
        }

        if (chat_name.length() > 2) {
            chat_name = chat_name.substring(0, chat_name.length() - 2);
        }
    }
}
