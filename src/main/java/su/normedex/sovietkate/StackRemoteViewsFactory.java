package su.normedex.sovietkate;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.elvaza.utils.FixedChats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.User;

/**
 * Supplies widget rows from the dialogs cursor. The cursor stays null without a session, and then
 * getCount returns 0 and getViewAt returns an empty item layout.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Cursor cursor;
	private Context mContext;
	private int mAppWidgetId;
	private Long account_id;
	/**
	 * Attachments are cached by message _id and kept across onDataSetChanged, so each message's
	 * attachments are fetched at most once per factory instance.
	 */
	private HashMap<Long, ArrayList<Attachment>> attachments_cache = new HashMap<Long, ArrayList<Attachment>>();
	private User me;

	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		account_id = KApplication.session != null ? Long
				.parseLong(KApplication.session.getMid()) : null;
		if (account_id != null)
			me = KApplication.db.fetchUser(account_id);
	}

	@Override
	public RemoteViews getViewAt(int position) {
		System.out.println("WIDGET getViewAt " + position);
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
		
		
		try {
			if(cursor == null)
				return rv;
			
			cursor.moveToPosition(position);
			boolean out_msg = (cursor.getLong(cursor.getColumnIndex("is_out")) == 1);
			boolean read_state = (cursor.getLong(cursor.getColumnIndex("read_state")) == 1);

			if (read_state || out_msg) {
				rv.setImageViewResource(R.id.cll_name_lv_item_anchor_iv, R.drawable.widget_b2);				
			} else {
				rv.setImageViewResource(R.id.cll_name_lv_item_anchor_iv, R.drawable.widget_b1);
			}
			
			
			//fill main_iv
			long chat_id = cursor.getLong(cursor.getColumnIndex("chat_id"));
			Bitmap bitmap = null;
			// A negative chat_id marks a one-to-one dialog. Group chats use a key built from all
			// member avatars instead.
			if (chat_id < 0) {// not a chat				
				//load main image. local && inet+cache
				String photo_medium_rec = cursor.getString(cursor
						.getColumnIndex("photo_medium_rec"));
				
				if (photo_medium_rec != null) {
					if(KApplication.getImageLoader().isCachedInMemory(photo_medium_rec))
						bitmap = KApplication.getImageLoader().getFromMemoryCache(photo_medium_rec);
					else
						bitmap = KApplication.getImageLoader().getBitmap(photo_medium_rec, 300, 300, false, null, false);
				}

			} else {
				ArrayList<String> avatars = KApplication.db
						.fetchChatAvatars(chat_id);
				String key = ImageLoader.makeKey(avatars);
				
				// For group chats only the memory and disk caches are consulted. If neither holds
				// the avatar, the row falls back to nophoto.
				if (KApplication.getImageLoader().isCachedInMemory(key)) {
					bitmap = KApplication.getImageLoader().getFromMemoryCache(key);
				} else {
					//checks the disk and decode
					File f = KApplication.getImageLoader().getCacheFile(key);					
					if (f.exists()) {
						bitmap = KApplication.getImageLoader().decodeFile(f, 300, 300, false, false);
					}			
				}
			}
			
			if (bitmap != null) {
				rv.setImageViewBitmap(R.id.cll_list_item_main_iv, bitmap);
			} else {
				rv.setImageViewResource(R.id.cll_list_item_main_iv, R.drawable.nophoto);
			}
			
			if (out_msg && me != null) {
				rv.setViewVisibility(R.id.cll_list_item_child_iv, View.VISIBLE);	
				
				//load from memcache or inet
				String photo_medium_rec = me.photo_medium_rec;
				
				rv.setImageViewResource(R.id.cll_list_item_child_iv, R.drawable.nophoto);
				
				Bitmap b=null;
				if(KApplication.getImageLoader().isCachedInMemory(photo_medium_rec)){
					b = KApplication.getImageLoader().getFromMemoryCache(photo_medium_rec);
				}else{
					 b = KApplication.getImageLoader().getBitmap(photo_medium_rec, 300, 300, false, null, false);
					}
				
				if (b != null)
					rv.setImageViewBitmap(R.id.cll_list_item_child_iv, b);
				else
					rv.setImageViewResource(R.id.cll_list_item_child_iv, R.drawable.nophoto);
			} else {
				rv.setViewVisibility(R.id.cll_list_item_child_iv, View.GONE);
			}

			// The flag marks outgoing messages the recipient has not read yet.
			if (out_msg && !read_state) {
				rv.setViewVisibility(R.id.cll_list_item_flag_in_iv, View.VISIBLE);
			} else {
				rv.setViewVisibility(R.id.cll_list_item_flag_in_iv, View.GONE);
			}

			// FOR LABELS
			String online_string = DialogsAdapter.getDisplayName(cursor, null);

			if (chat_id < 0) {
				//user's dialog
				rv.setTextViewText(R.id.cll_name_lv_item_pos1_tv, online_string);
				rv.setViewVisibility(R.id.cll_list_items_adapter_chat_icon_iv, View.GONE);
				boolean is_online = (cursor.getLong(cursor.getColumnIndex("online")) == 1);
				rv.setViewVisibility(R.id.cll_list_item_top_online_iv, is_online ? View.VISIBLE : View.GONE);
			} else {
				rv.setTextViewText(R.id.cll_name_lv_item_pos1_tv, cursor.getString(cursor.getColumnIndex("chat_title")));
				rv.setViewVisibility(R.id.cll_list_items_adapter_chat_icon_iv, View.VISIBLE);
				rv.setViewVisibility(R.id.cll_list_item_top_online_iv, View.GONE);
			}

			long date = cursor.getLong(cursor.getColumnIndex("date"));
			rv.setTextViewText(R.id.cll_ago_lv_item_pos1_tv, Helper.getAgo(mContext, date));

			String bodyString = cursor.getString(cursor.getColumnIndex("body"));
			rv.setTextViewText(R.id.cll_body_tv, bodyString);

			
			long msg_uid = cursor.getLong(cursor.getColumnIndex("_id"));
			ArrayList<Attachment> attachments = attachments_cache.get(msg_uid);
			// An empty list is also cached when there is no session, so that message shows no
			// attachment label until the factory is recreated.
			if (attachments == null) {
				boolean have_attachments = cursor.getLong(cursor
						.getColumnIndex("have_attachments")) == 1;
				if (have_attachments && KApplication.session != null) {					
					long account_id = Long
							.parseLong(KApplication.session.getMid());

					attachments = KApplication.db.fetchAttachments(
							2, msg_uid,
							account_id, true);
				} else {
					attachments = new ArrayList<Attachment>();
				}
				attachments_cache.put(msg_uid, attachments);
			}
			
			String attachnmnets_body = DialogsAdapter.getAttachmnetsText(mContext, attachments);
						
			// The body line is hidden only when attachments exist and the body is empty. Without
			// attachments the body is always shown.
			if (attachnmnets_body.length() > 0) {
				//there are some attachment and maybe body. add a label
				rv.setViewVisibility(R.id.cll_attachnmnets_body_tv, View.VISIBLE);			
				if (bodyString != null && bodyString.length() > 0) {
					rv.setViewVisibility(R.id.cll_body_tv, View.VISIBLE);										
				} else {
					rv.setViewVisibility(R.id.cll_body_tv, View.GONE);
				}						
				rv.setTextViewText(R.id.cll_attachnmnets_body_tv, attachnmnets_body);		
			} else {
				rv.setViewVisibility(R.id.cll_attachnmnets_body_tv, View.GONE);
				rv.setViewVisibility(R.id.cll_body_tv, View.VISIBLE);
			}
				
			// Set a fill-in intent which will be used to fill in the
			// pending intent template set on the collection view.
			Bundle extras = new Bundle();
			// chat_id 0 goes to the message branch here, while above it took the chat branch,
			// since that test was chat_id < 0.
			if (chat_id > 0) {
				extras.putLong("su.normedex.sovietkate.chat_id", chat_id);
			} else {
				extras.putLong("su.normedex.sovietkate.message_uid",
						cursor.getLong(cursor.getColumnIndex("uid")));
			}
			
			
			Intent fillInIntent = new Intent();
			
			fillInIntent.putExtras(extras);
			rv.setOnClickFillInIntent(R.id.cll_name_lv_item_anchor_iv,
					fillInIntent);
			
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e, null);
			System.out.println("WIDGET Throwable "+e.getMessage());
		}

		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null uses the default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
		System.out.println("WIDGET onCreate ");
	}

	@Override
	public void onDataSetChanged() {
		System.out.println("WIDGET onDataSetChanged ");
		// Refresh the cursor
		if (cursor != null)
		{
			// The old cursor is closed and cleared before requerying. If no session exists,
			// getCount then sees null and returns 0.
			cursor.close();
			cursor = null;
			
		}
		// The session is read again on every refresh, so after logout the widget empties and after
		// an account change it follows the new account.
		account_id = KApplication.session != null ? Long.parseLong(KApplication.session.getMid()) : null;
		if (account_id != null) {
			cursor = KApplication.db.fetchDialogs(account_id, 0, HiddenChats.get(), FixedChats.get());
		}
		
	}

	@Override
	public void onDestroy() {
		if(cursor != null)
		 cursor.close();
	}

	@Override
	public int getCount() {
		if (cursor == null) {
			return 0;
		} else {
			return cursor.getCount();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
