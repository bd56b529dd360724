/*
 * Builds and fills the rows of a chat message list. The constructor reads the reverse-layout,
 * bubble and avatar preferences once and sets up an AttachmentsHelper from them. createNewView
 * inflates one of six row layouts for a message direction, and displayMessage then binds one
 * Message onto such a row, reading the caller-set states map and selectedMessages list. Static
 * helpers map the current theme to a bubble color and a row background, and turn chat action codes
 * into readable text. After destroy the activity and helper are null, so neither createNewView nor
 * displayMessage may be called again.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.utils.GroupCache;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class MessageAdapterCore {
	private boolean showNames;

	private BaseActivity activity;
	boolean big_photos;
	/**
	 * When true, outgoing messages get the in_reverse layouts and incoming rows get a left-aligned
	 * date; the constructor overwrites the default from the preferences.
	 */
	public boolean useTwoItems=true;
	public boolean showBubbles=true;
	/**
	 * Converted to pixels with Helper.getDIP in createNewView, and also added to the bubble
	 * indentation passed to AttachmentsHelper.
	 */
	int ava_margin=KApplication.isTablet ? 10 : 5; //margin in DIP

	/**
	 * Message ids; when non-null, displayMessage shows select_view only on rows whose mid is in
	 * this list.
	 */
	public ArrayList<Long> selectedMessages;

	GroupCache groupCache=new GroupCache();
	AttachmentsHelper attachmentsHelper;
	String hint;
	boolean show_ava; //show ava at start of message or not

	public MessageAdapterCore(BaseActivity activity, boolean showNames) {
		this.activity=activity;
		big_photos=NewsCursorAdapter.shouldDisplayBigPhotos();
		this.showNames=showNames;
		// Preferences are read only here, so a changed setting takes effect only in a new adapter.
		useTwoItems=PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_reverse_message_1", true);
		showBubbles=PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_messages_in_bubbles_1", true);
		int width=KApplication.isTwoPaneMessages() ? 300:0;
		int margin=ImageLoader.roundAvatarsEnabled() ? ava_margin:0;
		// The indentation argument is margin+19 with bubbles: 24 on a phone with round avatars
		// (5+19), 29 on a tablet (10+19), 19 without round avatars, and 0 when bubbles are off.
		attachmentsHelper=new AttachmentsHelper(activity, big_photos, width,
				true, (showBubbles ? margin+19 : 0), 24, 9);
		attachmentsHelper.linkMargins=false;
		hint=KApplication.current.getString(R.string.hint_contact_photo)+" ";
		show_ava=PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_messages_ava", true);
		// The avatar is forced on when names are shown or bubbles are off; message_row has no
		// avatar-less variant.
		if (showNames)
			show_ava=true;
		if (!showBubbles)
			show_ava=true;
	}

	/**
	 * Keyed by the Message object, so lookups rely on Message equality; when null, displayMessage
	 * applies no send-state overrides.
	 */
	public HashMap<Message, MessageSendQueue.MessageData.State> states;
	
	/**
	 * Returns an ARGB color for the current theme: opaque white by default, and translucent black
	 * for one theme.
	 */
	public static int getBubbleColor() {
		switch (BaseActivity.Theme) {
			case 2131689631: return 0xFF3A211C;
			case 2131689633: return 0xFF222222;
			case 2131689635:
			case 2131689637:
			case 2131689643:
			case 2131689645:
			case 2131689647: return 0xFF373C47;
			case 2131689657: return 0x60000000;
			default: return 0xFFFFFFFF;
		}
	}

	/**
	 * Returns null for a null action or any code outside 1 to 9. action_user stays empty when
	 * action_mid is null or not in the cache.
	 */
	public static String getActionMessage(Integer action, String user_name, Long action_mid, UserCache cache, long uid, String action_text){
		if (action==null) return null;
		String action_user="";
		if (action_mid!=null){
			User u=cache.get(action_mid);
			if (u!=null)
				action_user=u.first_name+" "+u.last_name;
		}
		String result=null;
		Context c=KApplication.current;
		switch (action){
			case 1:
			case 9:
				// Compares the boxed action_mid with uid by value. For example, uid 5 and
				// action_mid 7 give the invite text naming the cached user 7, while action_mid 5
				// or null gives the enter text.
				if (action_mid!=null && action_mid!=uid)
					result=user_name+" "+c.getString(R.string.msg_action_invite_user)+" "+action_user;
				else
					result=user_name+" "+c.getString(R.string.msg_action_enter);
			break;
			case 2:
				if (action_mid!=null && action_mid!=uid)
					result=user_name+" "+c.getString(R.string.msg_action_exclude_user)+" "+action_user;
				else
					result=action_user+" "+c.getString(R.string.msg_action_leave);
			break;
			case 3: result=user_name+" "+c.getString(R.string.msg_action_edit_chat_title);break;
			case 4: result=user_name+" "+c.getString(R.string.msg_action_create_chat);break;
			case 5: result=user_name+" "+c.getString(R.string.msg_action_edit_chat_photo);break;
			case 6: result=user_name+" "+c.getString(R.string.msg_action_pin_message)+" \""+action_text+"\"";break;
			case 7: result=c.getString(R.string.msg_action_unpin_message);break;
			case 8: result=c.getString(R.string.msg_action_screenshot_chat);break; // Снимок экрана
		}
		return result;
	}

	/**
	 * Picks the layout from three flags. For example, bubbles on, avatar off, useTwoItems on and
	 * an outgoing message give message_row_bubble_in_reverse_without_avatar.
	 */
	public View createNewView(ViewGroup parent, boolean is_out){
		int layout=showBubbles ? (show_ava ? R.layout.message_row_bubble : R.layout.message_row_bubble_without_avatar) : R.layout.message_row;
		if (useTwoItems && is_out)
			layout=showBubbles ? (show_ava ? R.layout.message_row_bubble_in_reverse : R.layout.message_row_bubble_in_reverse_without_avatar) : R.layout.message_row_in_reverse;

		View v =LayoutInflater.from(activity).inflate(layout, parent, false);
		// The casts here and below require these views to sit inside a LinearLayout.
		if (useTwoItems && !is_out){
			View tv_date=v.findViewById(R.id.message_date);
			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) tv_date.getLayoutParams();
			lp.gravity=Gravity.LEFT;
		}

		if (showBubbles && ImageLoader.roundAvatarsEnabled() && show_ava){
			int margin=Helper.getDIP(ava_margin);
			// Incoming rows, and every row when useTwoItems is off, get an even margin on
			// message_photo. Reversed outgoing rows instead widen ava_left's right margin by 51
			// dip, or 70 dip on a tablet.
			if (!is_out || !useTwoItems){
				LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) v.findViewById(R.id.message_photo).getLayoutParams();
				lp.setMargins(margin, margin, margin, margin);
			}
			else {
				View ava = v.findViewById(R.id.ava_left);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ava.getLayoutParams();
				int margin2 = Helper.getDIP(KApplication.isTablet ? 70 : 51);
				lp.setMargins(Helper.getDIP(12), margin, margin + margin2, 0);
				ava.requestLayout();
			}
		}
		// With round avatars the bubble is drawn as ava_left's background, recolored for the theme
		// and outlined only in light themes.
		if (ImageLoader.roundAvatarsEnabled() && showBubbles){
			View left=v.findViewById(R.id.ava_left);
			GradientDrawable bubble_out=(GradientDrawable) activity.getResources().getDrawable(R.drawable.bubble_out);
			bubble_out.setColor(getBubbleColor());
			if (ThemeColorsHelper.isLightTheme())
				bubble_out.setStroke(1, 0xFFDDDDDD);
			left.setBackgroundDrawable(bubble_out);

			LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) left.getLayoutParams();
			// The bottom margin is 4 dip on a phone and 10 on a tablet, and the vertical padding
			// is 6 dip above and 8 below.
			lp.bottomMargin=KApplication.isTablet ? Helper.getDIP(10):Helper.getDIP(4);

			left.setPadding(left.getPaddingLeft(), Helper.getDIP(6), left.getPaddingRight(), Helper.getDIP(8));
		}

		return v;
	}

	public void destroy(){
		activity=null;
		attachmentsHelper.destroy();
		attachmentsHelper=null;
	}

	// фон ячейки сообщения для текущей темы
	public static int getBgByTheme(boolean unread){
		switch (BaseActivity.Theme){
			case 2131689631: return unread ? 2131231121 : 2131231110;
			case 2131689633: return unread ? 2131231122 : 2131231138;
			case 2131689635: return unread ? 2131231123 : 2131231139;
			case 2131689637: return unread ? 2131231124 : 2131231111;
			case 2131689639: return unread ? 2131231126 : 2131231112;
			case 2131689643: return unread ? 2131231127 : 2131231140;
			case 2131689645: return unread ? 2131231128 : 2131231113;
			case 2131689647: return unread ? 2131231129 : 2131231114;
			case 2131689649: return unread ? 2131231130 : 2131231115;
			case 2131689651: return unread ? 2131231131 : 2131231141;
			case 2131689653: return unread ? 2131231132 : 2131231142;
			case 2131689657: return unread ? 2131231117 : 2131231116;
			default: return unread ? 2131231119 : 2131231109;
		}
	}

	/**
	 * Same theme switch as getBgByTheme, but several themes map to other resources; displayMessage
	 * uses this variant.
	 */
	public static int getBgByTheme2(boolean unread){
		switch (BaseActivity.Theme){
			case 2131689631: return unread ? 2131231121 : 2131231110;
			case 2131689633: return unread ? 2131231122 : 2131231138;
			case 2131689635: return unread ? 2131231123 : 2131231139;
			case 2131689637: return unread ? 2131231125 : 2131231111;
			case 2131689639: return unread ? 2131099740 : 2131231112;
			case 2131689643: return unread ? 2131231127 : 2131231140;
			case 2131689645: return unread ? 2131231125 : 2131231111;
			case 2131689647: return unread ? 2131231129 : 2131231114;
			case 2131689649: return unread ? 2131231130 : 2131231115;
			case 2131689651: return unread ? 2131231131 : 2131231141;
			case 2131689653: return unread ? 2131231132 : 2131231142;
			case 2131689657: return unread ? 2131231118 : 2131231116;
			default: return unread ? 2131231120 : 2131231109;
		}
	}



	/**
	 * A group name always wins. A null user gives an empty string; first "Ann" with no last name
	 * gives "Ann", and both names are joined by one space.
	 */
	private static String getDisplayName(User user, Group group) {
		if (group != null) {
			return group.name;
		}

		StringBuilder sb = new StringBuilder();
		if (user == null) {
			return sb.toString();
		}
		if (user.first_name != null) {
			sb.append(user.first_name);
		}
		if (user.last_name != null) {
			if (sb.length() != 0) {
				sb.append(" ");
			}
			sb.append(user.last_name);
		}
		return sb.toString();
	}

	/**
	 * Reads the uid tag that displayMessage puts on the photo. Null ids and ids below
	 * MAX_NEGATIVE_USER_ID are ignored, and virtual user ids open the mapped group instead of a
	 * profile.
	 */
	View.OnClickListener user_photo_OnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Long uid = (Long) v.getTag(R.id.uid);
            if (uid == null) {
                return;
            }

            if (uid < ThreadIdHelper.MAX_NEGATIVE_USER_ID) {
                return;
            }

            if (!User.isVirtualUser(uid)) {
                NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
            } else {
                Helper.showGroup(User.virtualUserIdToGroupId(uid), activity);
            }
		}
	};

	/**
	 * The shown user is current_user for outgoing messages and chat_user otherwise; cache only
	 * resolves the names in action messages.
	 */
	public void displayMessage(User chat_user, Message m, User current_user, View v, UserCache cache){
		boolean is_out=m.is_out;
		User u=is_out ? current_user : chat_user;

		v.setTag(R.id.is_out, is_out);
		// The background follows the read state, and the state is also stored as a tag for other
		// code reading the row.
		if (!m.read_state){
			v.setBackgroundResource(getBgByTheme2(true));
		}
		else {
			v.setBackgroundResource(getBgByTheme2(false));
		}
		v.setTag(R.id.read_state, m.read_state);
		// A group is looked up only when the sender id is a virtual user id.
		Group g=User.isVirtualUser(m.uid) ? groupCache.get(m.uid) : null;
		String user_name =getDisplayName(u, g);
		ImageView photo=(ImageView) v.findViewById(R.id.message_photo);
		if (show_ava){
			String photo_url=u!=null ? u.photo_medium_rec : null;
			// Incoming messages from a virtual user show the group photo instead of the user
			// photo.
			if (User.isVirtualUser(m.uid) && !is_out && g!=null)
				photo_url=g.photo_medium;
			KApplication.getImageLoader().DisplayImage(photo_url, photo, true, 90,
					Helper.getAvaStubId(), true);
			photo.setContentDescription(hint+user_name);
			ImageView user_status=(ImageView) v.findViewById(R.id.user_status);
			if (user_status!=null){
				boolean online=u!=null && u.online;
				// Virtual users are never shown online; online_mobile only chooses which icon is
				// used.
				online = u!=null && User.isVirtualUser(u.uid) ? false : online;
				boolean online_mobile=u!=null && u.online_mobile;
				user_status.setVisibility(online ? View.VISIBLE : View.INVISIBLE);
				user_status.setImageResource(online_mobile ? R.drawable.onmobile : R.drawable.online);
			}
		}

		TextView date_view=(TextView) v.findViewById(R.id.message_date);
		String text=Helper.getAgo(activity, m.date);

		
		// Parts are added in a fixed order, so an incoming, edited, important message with names
		// shown reads "Ann, <ago>, <edited> ★".
		if (m.update_time != 0) {
			String str=activity.getString(R.string.edited);
			text += ", "+str;
		}
		if (showNames){
			text=(is_out ? activity.getString(R.string.label_me) : user_name)+", "+text;
		}
		if (m.important!=null && m.important){
			text+=" ★";
		}

		date_view.setText(text);
		// The spoken description adds an unread marker that the visible text lacks.
		date_view.setContentDescription(text+(m.read_state ? "" : ", не прочитано"));


        // Rows are reused, so the error icon and date visibility are reset first. A send state then
        // overrides the date text or hides the date.
        View error_icon=v.findViewById(R.id.error_icon);
        error_icon.setVisibility(View.GONE);
        date_view.setVisibility(View.VISIBLE);
        // ERROR replaces the date with the error icon, while SENDING and QUEUE keep the date
        // visible but replace its text.
        if (states!=null && states.containsKey(m)) {
            MessageSendQueue.MessageData.State state = states.get(m);
            if (state == MessageSendQueue.MessageData.State.ERROR) {
				date_view.setVisibility(View.GONE);
                error_icon.setVisibility(View.VISIBLE);
            }
            if (state == MessageSendQueue.MessageData.State.SENDING) {
                date_view.setVisibility(View.VISIBLE);
				date_view.setText(R.string.message_state_sending);
            }
            if (state == MessageSendQueue.MessageData.State.QUEUE) {
				date_view.setVisibility(View.VISIBLE);
				date_view.setText(R.string.message_state_waiting);
            }
        }

		// For a service message with an empty body, the action text is written into m.body, which
		// changes the Message object itself and feeds the body tag below.
		String actionUserName = u!=null ? u.first_name + " " + u.last_name : "";
		String actionSpan = getActionMessage(m.action, actionUserName, m.action_mid, cache, m.uid, m.action_text);
        if (!TextUtils.isEmpty(actionSpan) && TextUtils.isEmpty(m.body)) {
            m.body = actionSpan;
        }

		TextView message=(TextView) v.findViewById(R.id.message_text);
		// The body is passed through web-link detection, then spannableLink, then smiley
		// replacement, and an empty body hides the text view.
		if (m.body!=null && m.body.length()>0){
			message.setVisibility(View.VISIBLE);
			SpannableStringBuilder sp=new SpannableStringBuilder(m.body);
			Linkify.addWebLinks(sp);
			NewsCursorAdapter.spannableLink(sp, activity, false);
			message.setText(SmileHelper.getSmiledText(activity, sp));
		}
		else {
			message.setVisibility(View.GONE);
		}
		v.setTag(R.id.body, m.body);

		Long u_id=m.uid;
		// Outgoing rows are tagged with the session's own id, so getMid must return a numeric
		// string.
		if (is_out)
			u_id=Long.parseLong(KApplication.session.getMid());

		v.setTag(u_id);
		v.setTag(R.id.user_name, user_name);
		if (m.chat_id!=null)
			v.setTag(R.id.chat_id, m.chat_id);
		if (show_ava){
			photo.setOnClickListener(user_photo_OnClickListener);
			photo.setTag(R.id.uid, u_id);
		}
		v.setTag(R.id.message_text, Long.toString(m.mid));
		v.setTag(R.id.message, m);
		ViewGroup photo_wrap=(ViewGroup) v.findViewById(R.id.photo_wrap);
		ViewGroup doc_wrap=(ViewGroup) v.findViewById(R.id.doc_wrap);
		ViewGroup link_wrap=(ViewGroup) v.findViewById(R.id.link_wrap);
		ViewGroup gift_wrap=(ViewGroup) v.findViewById(R.id.gift_wrap);
		ViewGroup wall_wrap=(ViewGroup) v.findViewById(R.id.wall_wrap);
		// Only the message attachments and the five wrapper views are given; the leading five
		// arguments are null.
		attachmentsHelper.displayAttachments(null, null, null, null, null, m.attachments, activity, photo_wrap, doc_wrap, link_wrap, gift_wrap, wall_wrap);

		View select_view=v.findViewById(R.id.select_view);
		if (select_view!=null && selectedMessages!=null){
			boolean ischecked=selectedMessages.contains(m.mid);
			select_view.setVisibility(ischecked ? View.VISIBLE:View.GONE);
		}


	}
}
