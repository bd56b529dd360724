/*
 * Shows a list of messages passed in the intent under "messages", drawn as bubbles when the
 * preference is on. onCreate builds the MessageAdapter with the current user's record from the
 * database. A background thread then fetches any message senders not yet cached and has the
 * adapter redraw on the UI thread. Tapping a row opens a menu to open links found in its text or
 * to copy the text. A static helper turns a Java-serialized byte array back into a Message.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.User;

public class ForwardedMessagesActivity extends BaseActivity {
    MessageAdapter adapter;
    ListView list;
    ArrayList<Message> messages = new ArrayList<Message>();
    public boolean showBubbles = true;

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
            // Rows are expected to carry the message text under a keyed tag and the sender id as
            // the plain tag; a row without a sender id gets no menu.
            String text = (String) v.getTag(2131296320);
            String uid_str = v.getTag() != null ? v.getTag().toString() : null;

            if (TextUtils.isEmpty(uid_str))
                return;
            final long uid = Long.parseLong(uid_str);

            ForwardedMessagesActivity.this.createContextMenu(text, uid);
        }
    };

    private void createContextMenu(String text, final long uid) {
        try {
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            // The link entry is added only when the text contains at least one URL, so positions
            // shift. The switch therefore uses each entry's code rather than its position.
            final ArrayList<String> urls = Helper.extractUrl(text, true);
            if (urls.size() > 0) {
                menuItems.add(new MenuItemDetails(2131624730, 5));
            }
            menuItems.add(new MenuItemDetails(2131624104, 6));

            AlertDialog dialog = new AlertDialog.Builder(this).setItems(MenuItemDetails.toArray(menuItems),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (menuItems.get(which).code) {
                                case 5:
                                    Helper.displayLinksMenu(urls, ForwardedMessagesActivity.this);
                                    break;
                                case 6:
                                    Helper.copyText(text, ForwardedMessagesActivity.this);
                                    break;
                            }
                        }
                    }).create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null input and for any failure, whether the bytes are bad, the class is
     * unknown or the object is not a Message. Of these, only failures other than IOException and
     * ClassNotFoundException go to reportError.
     */
    public static Message deserialize(byte[] data) {
        if (data == null) return null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (Message) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return null;
    }

    /**
     * Collects one id per message, duplicates included, and hands the whole list to
     * KApplication.getMissingUsers.
     */
    private void getMissingUsers(ArrayList<Message> messages) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Message m : messages) {
            ids.add(m.uid);
        }

        KApplication.getMissingUsers(ids);
    }

    /**
     * The lookup runs off the UI thread, and redisplayData then posts the redraw back to it.
     */
    private void getMissingUsersInThread() {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                getMissingUsers(messages);
                redisplayData();
            }
        };
        thread.start();
    }

    /**
     * notifyDataSetChanged has to run on the UI thread, which is why this goes through
     * runOnUiThread.
     */
    private void redisplayData() {
        ForwardedMessagesActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(2131427456);
            setHeaderTitle(2131624496);

            // The list arrives as a Serializable extra and replaces the empty list the field
            // starts with.
            messages = (ArrayList<Message>) getIntent().getSerializableExtra("messages");

            list = (ListView) findViewById(R.id.lv_messages);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
            // Bubbles default to on. When on, they set a theme-dependent background on the
            // container and remove the list dividers.
            showBubbles = sp.getBoolean("key_messages_in_bubbles_1", true);
            if (showBubbles) {
                findViewById(R.id.ll_lv_messages_container).setBackgroundResource(MessageThreadFragment.getBgByTheme());
                list.setDividerHeight(0);
            }

            // The session's id is held as a string, so it is parsed to a long for the lookup. The
            // record found is passed to the adapter as the current user.
            User user = KApplication.db.fetchUser(Long.valueOf(KApplication.session.getMid()));
            adapter = new MessageAdapter(messages, this, user, true);
            list.setAdapter(adapter);
            list.setOnItemClickListener(listener);

            // Started last so that adapter is already set by the time redisplayData runs.
            getMissingUsersInThread();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adapter stays null if onCreate failed before creating it, hence the check.
        if (adapter != null) {
            adapter.destroy();
        }
    }
}
