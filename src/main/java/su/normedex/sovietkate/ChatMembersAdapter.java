/*
 * List adapter over a mutable list of members of one chat. Each row shows the member's name,
 * avatar, online mark and who added them, plus a delete button. Deleting removes the member from
 * the list at once and updates the header count when hosted by EditChatActivity. It then sends the
 * removal request on a new thread. On success the local member row is dropped unless it is the
 * current user; on failure a toast appears and the host is asked to requery. The list passed to
 * the constructor is modified in place.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.app.Service;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class ChatMembersAdapter extends BaseAdapter {
    private ArrayList<User> users;
    private Activity activity;
    private long chat_id;

    /**
     * The delete button's tag holds the member's uid as a Long, set in getView. A missing tag is
     * ignored.
     */
    private View.OnClickListener delete_member_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long user_id = (Long) v.getTag();
            if (user_id != null) {
                removeMemberFromChat(user_id);
            }
        }
    };

    public ChatMembersAdapter(ArrayList<User> users, Activity activity, long chat_id) {
        this.users = users;
        this.activity = activity;
        this.chat_id = chat_id;
    }

    /**
     * The toast is posted to the UI thread because this runs from the request callback, and the
     * requery goes through EditChatActivity's own UI-thread method. Nothing happens when the
     * activity is null or finishing.
     */
    private void errorDeleteChatMember() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.error_delete_member, Toast.LENGTH_LONG).show();
            }
        });
        if (activity instanceof EditChatActivity) {
            EditChatActivity ecActivity = (EditChatActivity) activity;
            ecActivity.requeryOnUiThread();
        }
    }

    /**
     * Removal is optimistic: the row disappears and the header count updates before the server
     * answers. If no member has the uid, the list is unchanged but the request is still sent.
     */
    private void removeMemberFromChat(final long uid) {
        User deleted_user = null;

        for (User user : users) {
            if (user.uid == uid) {
                deleted_user = user;
                break;
            }
        }

        if (deleted_user != null) {
            users.remove(deleted_user);
            notifyDataSetChanged();
        }

        if (activity instanceof EditChatActivity) {
            EditChatActivity ecActivity = (EditChatActivity) activity;
            ecActivity.setHeaderText(users.size());
        }

        final Callback remove_member_callback = new Callback(activity) {
            @Override
            public void error(Throwable ex) {
                errorDeleteChatMember();
                ex.printStackTrace();
            }

            @Override
            public void ready(Object los_data) {
                // When the removed uid is the current user's own id, the local member row is kept.
                long my_uid = Long.parseLong(KApplication.session.getMid());
                if (uid != my_uid) {
                    KApplication.db.deleteChatMember(chat_id, uid);
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                KApplication.session.removeUserFromChat(chat_id,
                        uid,
                        remove_member_callback,
                        activity);
            }
        };

        thread.start();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    /**
     * A position equal to the list size yields null here and -1 as the id. Any other position maps
     * to the member at that index, with the index itself as its id.
     */
    @Override
    public Object getItem(int position) {
        if (position == users.size()) {
            return null;
        }
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position == users.size()) {
            return -1;
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.chat_member, parent, false);
        }

        // Rows are reused, so every text, tag and visibility is set again for each user. This
        // keeps a recycled row from showing the previous member's data.
        User user = users.get(position);
        TextView tv_title = (TextView) convertView.findViewById(R.id.title);
        ImageView iv_ava = (ImageView) convertView.findViewById(R.id.ava);

        if (user != null) {
            String user_name = user.first_name + " " + user.last_name;
            tv_title.setText(user_name);
            KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, iv_ava, true, 90, Helper.getAvaStubId(), true);
            // The row tag holds the uid as a String, unlike the delete button tag below, which
            // holds it as a Long.
            convertView.setTag(String.valueOf(user.uid));
            convertView.setTag(R.id.full_user_name, user_name);
            View online_view = convertView.findViewById(R.id.online);
            online_view.setVisibility(user.online ? View.VISIBLE : View.GONE);

            convertView.findViewById(R.id.delete).setOnClickListener(delete_member_click_listener);
            convertView.findViewById(R.id.delete).setTag((long) user.uid);

            TextView invited_by_view = convertView.findViewById(R.id.added_by);

            // A member whose inviter is the member themselves is shown as administrator. Otherwise
            // the inviter is looked up in the local database, and the line is left blank when no
            // record is found.
            if (user.invited_by != null) {
                User inviting_user = KApplication.db.fetchUser(user.invited_by);

                if (user.uid == user.invited_by) {
                    invited_by_view.setText(R.string.administrator);
                } else {
                    String added_by_text = activity.getString(R.string.added_by);
                    if (inviting_user != null) {
                        invited_by_view.setText(added_by_text + " " + inviting_user.first_name + " " + inviting_user.last_name);
                    } else {
                        invited_by_view.setText("");
                    }
                }
            } else {
                invited_by_view.setText("");
            }


        } else {
            tv_title.setText("");
            iv_ava.setImageResource(Helper.getAvaStubId());
            convertView.setTag(null);
            convertView.setTag(R.id.full_user_name, null);
            convertView.findViewById(R.id.delete).setTag(null);
        }


        return convertView;
    }
}
