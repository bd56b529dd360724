/*
 * Lists the messages found by a message search, one row per Message. getView inflates an
 * item_message row and keeps its child views in a ViewHolderDialogs, found through a weak map
 * keyed by the row. It then fills the sender label, background, avatar, name, date, body,
 * attachment summary and online bullet. The sender comes from the local database: ids that
 * User.isVirtualUser accepts map to a group, all others to a user, with a blank placeholder when
 * the user is missing. Per-message data (read state, chat id, body, name and the Message itself)
 * is stored as view tags, and only the photo click is handled here.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.SmileHelper;

import java.util.ArrayList;
import java.util.WeakHashMap;

import su.normedex.sovietkate.DialogsAdapter.ViewHolderDialogs;
import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.User;

public class SearchedMessagesAdapter extends BaseAdapter {

	private ArrayList<Message> messages;
	private Activity activity;
	public User me;

	public SearchedMessagesAdapter(Activity ctx, ArrayList<Message> messages, User me) {
		super();
		activity = ctx;
		this.messages = messages;
		this.me = me;
	}

	/**
	 * Drops the activity reference. getView and the photo listener both use it, so call this only
	 * when the list no longer binds rows or receives clicks.
	 */
	public void Destroy() {
		activity = null;
	}

	@Override
	public int getCount() {
		return (messages == null) ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return (messages == null) ? null : messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the message's mid, or 0 when the list is null.
		return (messages == null) ? 0 : messages.get(position).mid;
	}

	/**
	 * Weak keys let a holder be collected together with its row. A recycled row finds its holder
	 * here because the row was added when it was inflated.
	 */
	WeakHashMap<View, ViewHolderDialogs> map = new WeakHashMap<View, ViewHolderDialogs>();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolderDialogs pViewHolder = null;

		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			row = inflater.inflate(R.layout.item_message,
					parent, false);
			pViewHolder = new ViewHolderDialogs();
			map.put(row, pViewHolder);
			pViewHolder.messageBody = (TextView) row.findViewById(R.id.item_message_body);
			pViewHolder.photo = (ImageView) row.findViewById(R.id.item_message_photo);
			pViewHolder.photoMe = (ImageView) row.findViewById(R.id.item_message_photo_me);
			pViewHolder.layoutMe = row.findViewById(R.id.ll_item_message_me);
			pViewHolder.layoutTextMe = (LinearLayout) row.findViewById(R.id.ll_item_message_text);
			pViewHolder.name = (TextView) row.findViewById(R.id.item_message_name);
			pViewHolder.multichatIcon = row.findViewById(R.id.item_multichat_icon);
			pViewHolder.ago = (TextView) row.findViewById(R.id.item_message_date);
			pViewHolder.bullet = row.findViewById(R.id.bullet);
			pViewHolder.attachmentsText = (TextView) row.findViewById(R.id.item_message_attachment_text);
		} else {
			pViewHolder = map.get(convertView);
		}

		// Looked up and null-checked on every bind, since the layout may not contain this view.
		TextView senderAlt = (TextView) row.findViewById(R.id.item_message_me);

		Message item = messages.get(position);
		try {
			boolean is_my_message = item.is_out;
			if (senderAlt != null) {
				if (is_my_message) {
					senderAlt.setText(R.string.you);
				} else {
					senderAlt.setText(R.string.from_him);
				}
			}

			boolean read_state = item.read_state;
			// Unread incoming messages get the highlighted background. Outgoing messages get the
			// plain one whatever their read state.
			if (read_state || is_my_message) {
				row.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
			} else {
				row.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
			}

			row.setTag(R.id.search_message_read_state, read_state);

			// A missing chat id is stored as 0, which every check below treats as a one-to-one
			// dialog.
			long chat_id = (item.chat_id != null) ? item.chat_id : 0;
			row.setTag(R.id.search_message_chat_id, chat_id);

			User user = null;
			Group group = null;
			if (User.isVirtualUser(item.uid)) {
				long gid = User.virtualUserIdToGroupId(item.uid);
				group = KApplication.db.fetchGroup(gid);
			} else {
				user = KApplication.db.fetchUser(item.uid);
				// A missing user is replaced by an empty placeholder, so later name and photo
				// access cannot hit null; its name then renders as a single space.
				if (user == null) {
					// in case of error
					user = new User();
					user.uid = item.uid;
					user.photo_medium_rec = "";
					user.first_name = "";
					user.last_name = "";
					user.online = false;
				}
			}

			// Group chats show a combined 80x80 image of the chat's avatars. Otherwise the group
			// or user photo is loaded, and the URL is null when the group was not found.
			if (chat_id > 0) {
				ArrayList<String> avatars = KApplication.db.fetchChatAvatars(chat_id);
				KApplication.getImageLoader().DisplayMultiImage(avatars,
						pViewHolder.photo,
						80, 80, Helper.getSquareStubId());
			} else {
				// fallback
				String url = null;
				if (User.isVirtualUser(item.uid)) {
					if (group != null) {
						url = group.photo_medium;
					}
				} else {
					url = user.photo_medium_rec;
				}
				KApplication.getImageLoader().DisplayImage(url,
						pViewHolder.photo, true, 80,
						Helper.getAvaStubId(),		// stub id
						true);
			}

			// The user's own avatar appears only for outgoing messages, and only when the adapter
			// was given the current user.
			if (!is_my_message || me == null) {
				pViewHolder.photoMe.setVisibility(View.GONE);
				pViewHolder.layoutTextMe.setGravity(Gravity.TOP);
			} else {
				pViewHolder.photoMe.setVisibility(View.VISIBLE);
				KApplication.getImageLoader().DisplayImage(me.photo_medium_rec,
						pViewHolder.photoMe,
						true, 80,
						Helper.getAvaStubId(),		// stub id
						true);
				pViewHolder.layoutTextMe.setGravity(Gravity.CENTER_VERTICAL);
			}
			// Outgoing unread messages highlight only the text block; it is the counterpart of the
			// row background set above.
			if (!is_my_message || read_state) {
				pViewHolder.layoutTextMe.setBackgroundDrawable(null);
			} else {
				pViewHolder.layoutTextMe.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
			}

			String name;
			if (User.isVirtualUser(item.uid))
				name = (group != null) ? group.name : null;
			else
				name = user.first_name + " " + user.last_name;

			// Group chats show the message title and the multichat icon instead of the sender's
			// name.
			if (chat_id > 0) {
				String chat_name = item.title;
				pViewHolder.name.setText(chat_name);
				pViewHolder.multichatIcon.setVisibility(View.VISIBLE);
			} else {
				pViewHolder.name.setText(name);
				pViewHolder.multichatIcon.setVisibility(View.GONE);
			}

			String ago = Helper.getAgo(null, item.date);
			pViewHolder.ago.setText(ago);

			String msg_body = item.body;
			CharSequence s_message_body = SmileHelper.getSmiledText(
					KApplication.current, msg_body);
			pViewHolder.messageBody.setText(s_message_body);
			row.setTag(R.id.message_body, msg_body);

			Long uid = (item.uid);
			row.setTag(uid);
			row.setTag(R.id.user_name, name);
			pViewHolder.photo.setOnClickListener(user_photo_OnClickListener);
			pViewHolder.photo.setTag(R.id.peer_uid, uid);
			row.setTag(R.id.message_data, item);

			if (chat_id > 0) {
				// no online bullet for multichats
				pViewHolder.bullet.setVisibility(View.GONE);
			} else {
				// Only a real user can show the online bullet. A group sender leaves user null and
				// counts as offline.
				Boolean online = (user != null) ? user.online : false;
				pViewHolder.bullet.setVisibility(online ? View.VISIBLE : View.GONE);
			}

			// attachmnetsText
			ArrayList<Attachment> attachments = item
					.attachments;
			String attachments_s = DialogsAdapter.getAttachmnetsText(KApplication.current,
					attachments);

			// With both attachments and a body, each gets one line. With attachments only, the
			// body is hidden and the summary may take 2 lines. With no attachments, the body may
			// take 2 lines.
			if (attachments_s.length() > 0) {
				pViewHolder.attachmentsText.setVisibility(View.VISIBLE);
				// body and attachments each on a single line
				if (msg_body != null && msg_body.length() > 0) {
					pViewHolder.messageBody.setVisibility(View.VISIBLE);
					pViewHolder.attachmentsText.setMaxLines(1);
					pViewHolder.attachmentsText.setSingleLine(true);
					pViewHolder.messageBody.setMaxLines(1);
					pViewHolder.messageBody.setSingleLine(true);
				} else {
					pViewHolder.messageBody.setVisibility(View.GONE);
					pViewHolder.attachmentsText.setSingleLine(false);
					pViewHolder.attachmentsText.setMaxLines(2);
				}
				pViewHolder.attachmentsText.setText(attachments_s);
			} else {
				pViewHolder.attachmentsText.setVisibility(View.GONE);
				pViewHolder.messageBody.setVisibility(View.VISIBLE);
				pViewHolder.messageBody.setSingleLine(false);
				pViewHolder.messageBody.setMaxLines(2);
			}
		} catch (Throwable ex) {
			// Errors are printed, reported and shown as a short toast with their message, and the
			// row is still returned.
			ex.printStackTrace();
			Helper.reportError(ex);
			Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return row;
	}

	private View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long uid = (Long) v.getTag(R.id.peer_uid);
			// Ids below 0 but above ThreadIdHelper.MAX_NEGATIVE_USER_ID open the group given by
			// virtualUserIdToGroupId; all other ids open a user profile.
			if (uid < 0 && uid > ThreadIdHelper.MAX_NEGATIVE_USER_ID) {
				Helper.showGroup(User.virtualUserIdToGroupId(uid), activity);
			} else {
				NewsCursorAdapter.ShowProfile(Long.toString(uid),
						activity);
			}
		}
	};
}
