/*
 * Binds a list of contact entries to the rows of a list view: displayData replaces the backing
 * list and notifies observers, and getView fills a recycled or newly inflated row for each entry.
 * An entry of the user type that carries a user is shown with the user's name, avatar and online
 * marker. Any other entry shows its phone number or email with a default avatar. The contact's
 * description line appears only when it is non-empty, and each row keeps its entry as its view
 * tag.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Contact;
import su.normedex.sovietkate.api.User;

public class ContactsListAdapter extends BaseAdapter {
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // A position equal to the list size yields null instead of an out-of-range exception.
        if (position == items.size()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply the positions, with -1 for the position just past the end.
        if (position == items.size()) {
            return -1;
        }

        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Which field is read depends on type: a user-type entry needs a user for the user display,
     * and the contact is read for every type because it supplies the description.
     */
    static class ContactItem {
        public User user;
        public Contact contact;
        public ContactType type;
    }

    enum ContactType {
        EMAIL, USER, PHONE
    }

    public ContactsListAdapter(Activity a) {
        activity = a;
    }

    public void displayData(ArrayList<ContactItem> list) {
        // A null list empties the current list in place; any other list is copied, so later
        // changes by the caller don't reach the adapter.
        if (list == null) {
            items.clear();
        } else {
            items = new ArrayList<ContactsListAdapter.ContactItem>(list);
        }

        notifyDataSetChanged();
    }

    private ArrayList<ContactItem> items = new ArrayList<ContactItem>();
    private Activity activity;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.ka_contact_list_item, parent, false);

                // Avatar size and margins are changed only when a row is first inflated; recycled
                // rows keep the layout they were given then.
                if (ImageLoader.roundAvatarsEnabled()) {
                    ImageView iv_photo = (ImageView) v.findViewById(R.id.imageView1);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv_photo.getLayoutParams();
                    lp.setMargins(Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
                    lp.height = Helper.getDIP(50);
                    lp.width = Helper.getDIP(50);
                    iv_photo.requestLayout();
                }
            }

            TextView tv_contact_title = (TextView) v.findViewById(R.id.contact_title);
            TextView tv_contact_desc = (TextView) v.findViewById(R.id.textView2);
            ImageView iv_photo = (ImageView) v.findViewById(R.id.imageView1);
            ImageView iv_online = (ImageView) v.findViewById(R.id.imageView2);

            ContactItem item = items.get(position);

            if (item.type == ContactType.USER && item.user != null) {
                User user = item.user;

                tv_contact_title.setText(user.first_name + " "
                        + user.last_name);
                KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, iv_photo, true, 90, Helper.getAvaStubId(), true);
                iv_online.setVisibility(user.online.booleanValue() ? View.VISIBLE
                        : View.GONE);
            } else {
                // Also reached for a user-type entry without a user, which then shows the
                // contact's email.
                if (item.type == ContactType.PHONE) {
                    tv_contact_title.setText(item.contact.phone);
                } else {
                    tv_contact_title.setText(item.contact.email);
                }
                iv_photo.setImageResource(R.drawable.ka_list_item_default_avatar);
                iv_online.setVisibility(View.GONE);
            }

            if (Helper.isNotEmpty(item.contact.desc)) {
                tv_contact_desc.setText(item.contact.desc);
                tv_contact_desc.setVisibility(View.VISIBLE);
            } else {
                tv_contact_desc.setVisibility(View.GONE);
            }

            v.setTag(item);
        } catch (Exception ex) {
            ex.printStackTrace();
            Helper.reportError(ex, null);
        }

        return v;
    }

}
