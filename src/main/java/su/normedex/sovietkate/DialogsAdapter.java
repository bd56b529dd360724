package su.normedex.sovietkate;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.theme.ColorTheme;

public class DialogsAdapter extends CursorAdapter {

	private BaseActivity activity;
	public User me;
	HashMap<Long,ArrayList<Attachment>> attachments_cache = new HashMap<Long,ArrayList<Attachment>>();
	UserCache userCache = new UserCache();

	WeakHashMap<View, ViewHolderDialogs> map = new WeakHashMap<View, ViewHolderDialogs>();

	String hint; 
	ArrayList<MessagesFragment.TypingInfo> typing_users;

	long selected_thread_id = 0;

	public DialogsAdapter(BaseActivity activity, Cursor cursor,
			User me, ArrayList<MessagesFragment.TypingInfo> typing_users, HashSet<Long> selectedDialogs) {
		super(activity, cursor);
		this.activity = activity;
		this.me = me;
		hint= KApplication.current.getString(R.string.image_of) +" ";
		this.typing_users = typing_users;
		this.selectedDialogs = selectedDialogs;
	}

	public static String getDisplayName(Cursor cursor,Group group)
	{
		if (group!=null)
			return group.name;

		StringBuilder sb = new StringBuilder();

		String first_name = cursor.getString(cursor.getColumnIndex("first_name"));
		if (first_name!=null)
			sb.append(first_name);

		String last_name = cursor.getString(cursor.getColumnIndex("last_name"));
		if (last_name!=null)
		{
			if (sb.length() != 0) {
				sb.append(" ");
			}
			sb.append(last_name);
		}

		return sb.toString();
	}

	public static String getAttachmnetsText(Context context,ArrayList<Attachment> attachments)
	{
		String text="";
		if (attachments!=null && attachments.size()>0)
		{

			int photos_count=0;
			int videos_count=0;
			int audios_count=0;
			int messages_count=0;
			int geo_count=0;
			int wall_count=0;
			int doc_count=0;
			int gift_count=0;
			int sticker_count=0;
			int link_count=0;
			int wall_reply_count=0;

			for (Attachment att:attachments)
			{
				if (att.type.equals("photo"))
					photos_count++;
				if (att.type.equals("video"))
					videos_count++;
				if (att.type.equals("audio"))
					audios_count++;
				if (att.type.equals("message"))
					messages_count++;
				if (att.type.equals("geo"))
					geo_count++;
				if (att.type.equals("wall"))
					wall_count++;
				if(att.type.equals("doc"))
					doc_count++;
				if (att.type.equals("gift"))
					gift_count++;
				if (att.type.equals("sticker"))
					sticker_count++;

				if (att.type.equals("link"))
					link_count++;

				if (att.type.equals("wall_reply"))
					wall_reply_count++;
			}
			if (photos_count>0)
			{
				if (text.length()>0)
					text+=", ";
				if (photos_count>1)
				{
					text+=String.valueOf(photos_count)+ " ";
					if (photos_count<5)
						text+=context.getText(R.string.photo_mn);
					else
						text+=context.getText(R.string.photo_pl);
				}
				else
					text+= (text.length()>0) ? context.getText(R.string.photo_sn_r) : context.getText(R.string.photo_sn);
			}
			if (videos_count>0)
			{
				if (text.length()>0)
					text+=", ";
				if (videos_count>1)
				{
					text+=String.valueOf(videos_count)+ " ";
					if (videos_count<5)
						text+=context.getText(R.string.video_mn);
					else
						text+=context.getText(R.string.video_pl);
				}
				else
					text+= (text.length()>0) ? context.getText(R.string.video_sn_r) : context.getText(R.string.video_sn);
			}
			if (audios_count>0)
			{
				if (text.length()>0)
					text+=", ";
				if (audios_count>1)
				{
					text+=String.valueOf(audios_count)+ " ";
					if (audios_count<5)
						text+=context.getText(R.string.audio_mn);
					else
						text+=context.getText(R.string.audio_pl);
				}
				else 
					text+= (text.length()>0) ? context.getText(R.string.audio_sn_r) : context.getText(R.string.audio_sn);
			}
			if (doc_count>0)
			{
				if (text.length()>0)
					text+=", ";
				if (doc_count>1)
				{
					text+=String.valueOf(doc_count)+ " ";
					if (doc_count<5)
						text+=context.getText(R.string.doc_mn);
					else
						text+=context.getText(R.string.doc_pl);
				}
				else
					text+= (text.length()>0) ? context.getText(R.string.doc_sn_r) : context.getText(R.string.doc_sn);
			}
			if (messages_count>0)
			{
				if (text.length()>0)
					text+=", ";
				if (messages_count>1)
				{
					text+=String.valueOf(messages_count)+ " ";
					if (messages_count<5)
						text+=context.getText(R.string.message_mn);
					else
						text+=context.getText(R.string.message_pl);
				}
				else
					text+= (text.length()>0) ? context.getText(R.string.message_sn_r) : context.getText(R.string.message_sn);
			}
			if (geo_count>0)
			{
				if (text.length()>0)
					text+=", ";
				String location=context.getString(R.string.location);
				if (text.length()>0)
					location = location.toLowerCase();
				text+=location;
			}
			if (wall_count>0)
			{
				if (text.length()>0)
					text+=", ";
				String wall=context.getString(R.string.wallpost);
				wall = wall.toLowerCase();

				text+=wall;
			}
			if (gift_count>0)
			{
				text+=context.getString(R.string.gift);
			}
			if (sticker_count>0)
			{
				if (text.length()>0)
					text+=", ";
				String sticker=context.getString(R.string.sticker);
				text+=sticker;
			}
			if (link_count>0)
			{
				String link=context.getString(R.string.link);
				if (text.length()>0)
				{
					link = link.toLowerCase();
					text+= ", " + link;
				}
				else
					text=link;
			}
			if (wall_reply_count>0)
			{
				String wall_reply=context.getString(R.string.wallpost_reply);
				if (text.length()>0)
				{
					wall_reply = wall_reply.toLowerCase();
					text+= ", " + wall_reply;
				}
				else
					text=wall_reply;
			}
		}
		return text;
	}

	public void Destroy()
	{
		activity=null;
		this.changeCursor(null);
		map.clear();
	}

	@Override
	public void bindView(final View v, final Context context, final Cursor cursor) {
		try
		{

			ViewHolderDialogs holder= map.get(v);
			boolean is_me=false;

			long is_me_long = cursor.getLong(cursor.getColumnIndex("is_out"));
			if (is_me_long==1)
				is_me=true;

			boolean is_read=false;
			long is_read_long = cursor.getLong(cursor.getColumnIndex("read_state"));
			if (is_read_long==1)
				is_read=true;

			long thread_id=cursor.getLong(cursor.getColumnIndex("chat_id"));
			long chat_id=ThreadIdHelper.getChatId(thread_id);

			if (selected_thread_id==thread_id)
				v.setBackgroundResource(getSelectedBgByTheme());
			else if (!is_read && !is_me) {
				v.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
			}
			else {
				v.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
			}

			v.setTag(R.id.is_read,is_read);
			v.setTag(R.id.chat_id, thread_id);

			Group chat_group= null;

			Long uid = cursor.getLong(cursor.getColumnIndex("uid"));

			if (chat_id==0)
			{
				if (User.isVirtualUser(uid))
				{
					long gid = User.virtualUserIdToGroupId(uid);
					chat_group = KApplication.db.fetchGroup(gid);

					if (chat_group!=null)
					{
						KApplication.getImageLoader().DisplayImage(chat_group.photo_medium, holder.photo, true,80,Helper.getAvaStubId(),true);
					}
				}
				else
				{	
					String photo_medium_rec = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
					KApplication.getImageLoader().DisplayImage(photo_medium_rec, holder.photo, true,80,Helper.getAvaStubId(),true);
				}
			}
			else
			{
				String chat_photo = cursor.getString(cursor.getColumnIndex("chat_photo_100"));
				if (!TextUtils.isEmpty(chat_photo))
				{
					KApplication.getImageLoader().DisplayImage(chat_photo, holder.photo, true,80,Helper.getAvaStubId(),true);
				}
				else
				{
					ArrayList<String> chat_users_photo_rec=KApplication.db.fetchChatAvatars(chat_id);
					KApplication.getImageLoader().DisplayMultiImage(chat_users_photo_rec, holder.photo, 80, 80,Helper.getSquareStubId());
				}
			}

			if (is_me && me!=null)
			{
				holder.photoMe.setVisibility(View.VISIBLE);
				KApplication.getImageLoader().DisplayImage(me.photo_medium_rec, holder.photoMe, true,80,Helper.getAvaStubId(),true);
				holder.layoutTextMe.setGravity(Gravity.CENTER_VERTICAL);
			}
			else
			{
				holder.photoMe.setVisibility(View.GONE);
				holder.layoutTextMe.setGravity(Gravity.TOP);
			}

			if (is_me && !is_read)
				holder.layoutTextMe.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
			else
				holder.layoutTextMe.setBackgroundDrawable(null);

			String name = getDisplayName(cursor, chat_group);
			if (chat_id==0)
			{
				holder.name.setText(name);
				holder.multichatIcon.setVisibility(View.GONE);

				holder.photo.setContentDescription(hint+(name));
			}
			else
			{

				String chat_title = cursor.getString(cursor.getColumnIndex("chat_title"));
				holder.name.setText(chat_title);
				holder.multichatIcon.setVisibility(View.VISIBLE);

				holder.photo.setContentDescription(context.getText(R.string.multichat));
			}

			boolean fixed = false;
            int fixedIndex = cursor.getColumnIndex("fixed");
            if (fixedIndex != -1  &&  cursor.getLong(fixedIndex) != 0) {
                fixed = true;
            }

			long date = cursor.getLong(cursor.getColumnIndex("date"));
			String ago = Helper.getAgo(activity, date, false);

			if (fixed)
				ago+=" ★";

			holder.ago.setText(ago);
			holder.ago.setContentDescription(ago + (is_read ? "" : ", не прочитано"));
			String short_text = cursor.getString(cursor.getColumnIndex("body"));
			Integer action= null;
			int actionIndex = cursor.getColumnIndex("action");
			if (!cursor.isNull(actionIndex)) {
			    action = cursor.getInt(actionIndex);
			}
			Long action_mid = null;
			int actionMidIndex = cursor.getColumnIndex("action_mid");
			if (!cursor.isNull(actionMidIndex)) {
			    action_mid = cursor.getLong(actionMidIndex);
			}
			String action_text = null;
			int actionTextIndex = cursor.getColumnIndex("action_text");
			if (!cursor.isNull(actionTextIndex)) {
			    action_text = cursor.getString(actionTextIndex);
			}
			String action_str = MessageAdapterCore.getActionMessage(action, name, action_mid, userCache, uid,action_text);
			if (!TextUtils.isEmpty(action_str) && TextUtils.isEmpty(short_text))
			{
				short_text = action_str;
			}

			SpannableStringBuilder sb = new SpannableStringBuilder(short_text);
			NewsCursorAdapter.spannableLink(sb, activity,false);
			holder.messageBody.setText(SmileHelper.getSmiledText(context,sb));
			v.setTag(R.id.chat_text_small, short_text);

			v.setTag(uid);
			v.setTag(R.id.fullname,name);

			holder.photo.setOnClickListener(user_photo_OnClickListener);
			holder.photo.setTag(R.id.uid, uid);

			v.setTag(R.id.message_id,cursor.getString(cursor.getColumnIndex("message_id")));

			boolean is_online=false;
			if (chat_id==0)
			{
				long is_online_long = cursor.getLong(cursor.getColumnIndex("online"));
				is_online=is_online_long == 1;
				Boolean is_online_mobile=null;
				long is_online_mobile_long = cursor.getLong(cursor.getColumnIndex("online_mobile"));
				is_online_mobile=is_online_mobile_long==1 ? true : false;

				if (User.isVirtualUser(uid))
					is_online=false;

				holder.bullet.setVisibility(is_online ? View.VISIBLE : View.GONE);

				ImageView iv = (ImageView)holder.bullet;
				iv.setImageResource(is_online_mobile!=null && is_online_mobile ? R.drawable.online_mobile : R.drawable.online);
			}
			else
				holder.bullet.setVisibility(View.GONE);

			ArrayList<Attachment> att=null;
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
			att = attachments_cache.get(id);
			if (att==null)
			{
                long attachments = cursor.getLong(cursor.getColumnIndex("have_attachments"));
				boolean have_att = attachments == 1;
				if (have_att && KApplication.session!=null)
				{ 
					Long uid_s = Long.parseLong(KApplication.session.getMid());
					att = KApplication.db.fetchAttachments(2, id,uid_s,true);
				}
				else
					att = new ArrayList<Attachment>();
				attachments_cache.put(id,att); 
			}

			String attachments_text=getAttachmnetsText(activity,att);
			if (attachments_text.length()>0)
			{
				holder.attachmentsText.setVisibility(View.VISIBLE);
				
				if (short_text!=null && short_text.length()>0)
				{ 
					holder.messageBody.setVisibility(View.VISIBLE);
					holder.attachmentsText.setMaxLines(1);
					holder.attachmentsText.setSingleLine(true);
					holder.messageBody.setMaxLines(1);
					holder.messageBody.setSingleLine(true);
				}
				else
				{ 
					holder.messageBody.setVisibility(View.GONE);
					holder.attachmentsText.setSingleLine(false);
					holder.attachmentsText.setMaxLines(2);
				} 
				holder.attachmentsText.setText(attachments_text);
			}
			else
			{
				holder.attachmentsText.setVisibility(View.GONE);
				holder.messageBody.setVisibility(View.VISIBLE);
				holder.messageBody.setSingleLine(false);
				holder.messageBody.setMaxLines(2);
			}
			
			View typingIcon = v.findViewById(R.id.typing_icon);
			if (isTyping(chat_id,uid)) {
				typingIcon.setVisibility(View.VISIBLE);
				((AnimationDrawable)typingIcon.getBackground()).start();
			} else {
				typingIcon.setVisibility(View.GONE);
			}
			
			int unread = cursor.getInt(cursor.getColumnIndex("unread_count"));
			if (unread > 0) {
				holder.unreadCount.setText(Integer.toString(unread));
				holder.unreadCount.setVisibility(View.VISIBLE);
			} else {
				holder.unreadCount.setVisibility(View.GONE);
			}
			View b = v.findViewById(R.id.dialogCheckBox);
			b.setVisibility((selectedDialogs.contains(thread_id)) ? View.VISIBLE : View.GONE );
		}
		catch(java.lang.OutOfMemoryError e)
		{
			KApplication.getImageLoader().memoryCache.clear();
			e.printStackTrace();
			Helper.reportError(e);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e);
			Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			return super.getView(position, convertView, parent);
		} catch (Throwable e) {
			Helper.reportError(e);
			throw new RuntimeException(e);
		}
	}

	private static int getSelectedBgByTheme(){
		switch (BaseActivity.Theme) {
		case 2131689631:
			return 2131230818;
		case 2131689633:
			return 2131231351;
		case 2131689635:
			return 2131231352;
		case 2131689637:
			return 2131231353;
		case 2131689643:
			return 2131231354;
		case 2131689645:
			return 2131099746;
		case 2131689647:
			return 2131230827;
		case 2131689649:
			return 2131231346;
		case 2131689651:
			return 2131231355;
		case 2131689653:
			return 2131231356;
		case 2131689657:
			return 2131231357;
		default:
			return 2131231345;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialogs_cell, parent, false);

		ViewHolderDialogs holder = new ViewHolderDialogs();
		map.put(view, holder);

		holder.messageBody = (TextView) view.findViewById(R.id.message_body);
		holder.photo = (ImageView) view.findViewById(R.id.photo);
		holder.photoMe = (ImageView) view.findViewById(R.id.photoMe);
		holder.layoutMe = view.findViewById(R.id.layoutME);
		holder.layoutTextMe = (LinearLayout)view.findViewById(R.id.layoutTextME);;
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.multichatIcon = view.findViewById(R.id.multichatIcon);
		holder.ago = (TextView) view.findViewById(R.id.ago);
		holder.bullet = view.findViewById(R.id.bullet);
		holder.attachmentsText = (TextView) view.findViewById(R.id.message_attachments_text);
		holder.unreadCount = (TextView) view.findViewById(R.id.unreadCount);

		holder.unreadCount.setBackgroundDrawable(ColorTheme.getColorTheme().getNotifyBg(
                BaseActivity.IsCustomTheme,
                KApplication.isTablet
        ));
		return view;
	}

	View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Long uid=(Long)v.getTag(R.id.uid);
			if (uid<ThreadIdHelper.MAX_NEGATIVE_USER_ID)
				return;
			
			if (!User.isVirtualUser(uid))
				NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
			else
				Helper.showGroup(User.virtualUserIdToGroupId(uid), activity);
		}
	};
	
	private boolean isTyping(long chat_id, Long uid) {
		for (MessagesFragment.TypingInfo info : typing_users) {

			if (chat_id!=0 && info.chat_id!=-1 && chat_id==info.chat_id) {
				return true;
			} else if (chat_id==0 && info.chat_id==-1 && uid==info.user_id) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void notifyDataSetChanged() {
		attachments_cache.clear();
		super.notifyDataSetChanged();
	}
	HashSet<Long> selectedDialogs;

	static class ViewHolderDialogs {
		public TextView messageBody;
		public ImageView photo;
		public TextView name;
		public TextView ago;
		public View bullet;
		public View multichatIcon;
		public TextView attachmentsText;
		public TextView unreadCount;
		public ImageView photoMe;
		public View layoutMe;
		public LinearLayout layoutTextMe;
	}
}
