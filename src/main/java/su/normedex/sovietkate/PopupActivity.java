/*
 * Shows a small quick-reply window for an incoming message, above the lock screen if needed.
 * startPopupActivity checks user preferences, muted chats and notification settings, then launches
 * the window with the text, sender id and chat id. The window closes itself after 15 seconds
 * unless the user starts typing. Typing cancels that timer and the notification, and it pins the
 * popup to its current conversation. Later intents then only update the text for that
 * conversation. A reply or sticker goes into a per-conversation MessageSendQueue and the window
 * closes.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvaza.utils.ChatNotificationsHelper;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.notifications.MessagesNotification;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.smile.SmilePagerAdapter;

public class PopupActivity extends FragmentActivity {
	private TextView tv_title;
	private EditText et_new_message;
	private ImageButton btn_new_message_send;
	private ImageButton btn_close_popup;
    private TextView tv_message_body;
    private TextView tv_account_name;
    
	/**
	 * user_id and chat_id identify the conversation. A nonzero chat_id means a group chat,
	 * otherwise user_id is the private sender.
	 */
	private long user_id;
	private long chat_id;
	private String text;
	private MessageSendQueue queue;
	private Handler handler;
	private SmileKeyboard smileKeyboard;
	
	/**
	 * Becomes true once the reply box gains focus or the smile button is pressed, and it is never
	 * reset. From then on new intents no longer switch conversation or restart the auto-close
	 * timer.
	 */
	private boolean isTyping = false;
	/**
	 * Set when a message from a different conversation arrived while typing. finishAfterSend then
	 * skips cancelling the notification.
	 */
	private boolean hasAnotherMessage = false;
	
	private View.OnFocusChangeListener focusChangedListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus)
				setIsTyping();
		}
	};
	
	private Runnable finishRunnable = new Runnable() {
		public void run() {
			finish();
		}
	};
	
	private View.OnClickListener sendClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	sendMessage();
	    }
	};
	
	private View.OnClickListener openClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	showMessageThread();
	    }
	};
	
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	finish();
	    }
	};
	
    protected void onCreate(Bundle icicle) {
    	try{
	        if (Build.VERSION.SDK_INT < 11) {
				requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			}
        }catch (Throwable ex){
        	ex.printStackTrace();
        	Helper.reportError(ex);
        }
	    super.onCreate(icicle);
	    // The theme is applied after super.onCreate but before setContentView, so the inflated
	    // layout uses it.
	    BaseActivity.GetTheme(this);
		setTheme(BaseActivity.Theme);
	    LeakDetector.getInstance().monitorObject(this);
	    ForceLocale.changeLocale(this);
	    setContentView(R.layout.popup_message);
	    getValues(getIntent());
	    // Without text or without any sender or chat id there is nothing to show, so the activity
	    // closes before any view is bound. Later methods guard for those null views.
	    if (TextUtils.isEmpty(text) || (user_id==0 && chat_id==0)){
	    	this.finish();
	    	return;
	    }
	    tv_title = (TextView) findViewById(R.id.tv_title);
	    tv_title.setOnClickListener(openClickListener);
	    tv_message_body = (TextView) findViewById(R.id.tv_message_body);
	    tv_message_body.setOnClickListener(openClickListener);
	    tv_account_name = (TextView) findViewById(R.id.tv_account_name);
	    et_new_message = (EditText) findViewById(R.id.newMessageText);
	    et_new_message.setOnFocusChangeListener(focusChangedListener);
	    btn_new_message_send = (ImageButton) findViewById(R.id.btn_send_message);
	    if (Build.VERSION.SDK_INT < 21){
	    	updateEditTextBg();
		}
	    btn_close_popup = (ImageButton) findViewById(R.id.btn_close_popup);
	    btn_new_message_send.setOnClickListener(sendClickListener);
	    btn_close_popup.setOnClickListener(closeClickListener);
    	checkAccounts();
    	updateHeader();
    	updateTextField();
    	initQueue();
	    setTimer();
	    setTop();
	    initSmileKeyboard();
    }
    
    private void checkAccounts(){
    	// The account name is only shown when more than one session exists, to tell which account
    	// got the message.
    	if (KApplication.sessions==null || KApplication.sessions.size()<=1 || KApplication.session.account==null){
			tv_account_name.setVisibility(View.GONE);
		}else{
			tv_account_name.setVisibility(View.VISIBLE);
			tv_account_name.setText(KApplication.session.account.user_name);
		}
    }
    
    private void initSmileKeyboard(){
    	smileKeyboard = new SmileKeyboard();
    	smileKeyboard.init(this, this.findViewById(R.id.ll_root), listener, true);
    	smileKeyboard.show_stickers_configure = false;
    	smileKeyboard.registerEditText(et_new_message);
    }
    
    private void initQueue(){
    	// The queue is keyed by the sender id, or by the chat id when there is no sender. It holds
    	// the activity only through a weak reference, so a pending send does not keep a finished
    	// popup alive.
    	queue = MessageSendQueueManager.getQueue(user_id!=0? user_id: chat_id, 0L);
	    queue.activity = new WeakReference<>(this);
    }
    
    private void setTop(){
    	Window wind = this.getWindow();
	    // Lets the popup appear over the lock screen. It turns the screen on only when the
	    // screen-light preference allows it (default true).
	    wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	    wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    if (screenLightUp())
		    wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	getValues(intent);
    	// While typing, the header and timer stay as they are. The body text is still refreshed,
    	// but getValues only changed it if the message came from the same conversation.
    	if (!isTyping){
		    setTimer();
	    	updateHeader();
		}
	    updateTextField();
    }
    
    private void getValues(Intent intent){
    	String message_body = intent.getStringExtra("text");
		Long from_id = intent.getLongExtra("from_id", 0);
		Long chat_id = intent.getLongExtra("chat_id", 0);
		if (isTyping){
			// While the user is typing a reply, a message from another conversation does not replace the current one
			if ((this.chat_id==0 && user_id!=from_id) || this.chat_id!=chat_id)
				hasAnotherMessage = true;
			else{
				hasAnotherMessage = false;
				text = message_body;
			}
		}else{
			text = message_body;
			user_id = from_id;
			this.chat_id = chat_id;
		}
    }
    
    private void dismissTimer(){
	    if (handler!=null)
			handler.removeCallbacks(finishRunnable);
    }
    
    // Closes the popup after 15 seconds unless the user starts typing
    private void setTimer(){
	    // Removes any pending close before posting a new one, so only one finishRunnable is queued
	    // at a time.
	    if (handler==null)
			handler = new Handler();
	    else
	    	dismissTimer();
	    handler.postDelayed(finishRunnable, 15000);
    }
    
    @Override
    public void onDestroy()
    {
    	// The pending close is removed before the handler is dropped. A delayed finish could
    	// otherwise still fire after destruction.
    	dismissTimer();
    	handler = null;
    	finishRunnable = null;
    	if (smileKeyboard!=null)
    		smileKeyboard.destroy();
    	smileKeyboard = null;
    	super.onDestroy();
    }
    
    private void updateHeader(){
    	if (tv_title==null) return;
    	// Group chats take their name from the local database and fall back to a generic chat
    	// label. Private senders that are not cached get the same label while getUserInThread
    	// fetches them.
    	if (chat_id>0){
    		CharSequence chat_name = KApplication.db.fetchChatName(chat_id, Long.parseLong(KApplication.session.getMid()));
  		  	if (!TextUtils.isEmpty(chat_name))
  		  		tv_title.setText(chat_name);
  		  	else
  		  		tv_title.setText(R.string.chat);
    	}else{
    		User user = KApplication.db.fetchUser(user_id);
			if (user!=null){
				tv_title.setText(user.first_name+" "+user.last_name);
			}else{
				tv_title.setText(R.string.chat);
				getUserInThread();
			}
    	}
    }
    
    private void updateTextField(){
    	if (tv_message_body!=null)
    		tv_message_body.setText(SmileHelper.getSmiledText(this, text));
    }
    
    private void getUserInThread(){
    	new Thread(new Runnable() {
			public void run() {
				ArrayList<Long> ids = new ArrayList<Long>();
				ids.add(user_id);
				KApplication.getMissingUsers(ids);
				// The header is only rebuilt if the fetch actually stored the user. Otherwise it
				// keeps the generic label.
				if (KApplication.db.fetchUser(ids.get(0))!=null)
					updateHeaderInUiThread();
			}
		}).start();
    }
    
    private void updateHeaderInUiThread(){
		if (this.isFinishing()) return;
		runOnUiThread(new Runnable() {
		     public void run() {
		    	 updateHeader();
		     }
		});
    }
    
    /**
     * Both preferences default to true when unset.
     */
    static boolean showAlways(){
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_show_popup_always", true);
	}
    
    static boolean screenLightUp(){
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_screen_light_up", true);
	}
    
    static public void startPopupActivity(Context context, String message_body,
      						Long from_id, Long chat_id) {
    	// Each guard returns silently. The checks are: quick reply disabled (default off), the
    	// chat muted, messages hidden for this thread, or another app screen visible while "show
    	// always" is off.
    	if (!PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_popup_reply", false))
    		return;
    	if (ChatNotificationsHelper.isDisabledChat(KApplication.current, from_id, chat_id)) return;
    	long thread_id = ThreadIdHelper.makeThreadId(chat_id, from_id);
		if (!MessagesNotification.getShowMessage(KApplication.current, thread_id))
			return;
		if (!showAlways() && ActivityCounter.getVisibleCount()>0)
			return;
    	Intent intent = new Intent();
        intent.setClass(context, PopupActivity.class);
     	// NEW_TASK is set because the given context may not be an activity.
     	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     	intent.putExtra("text", message_body);
     	intent.putExtra("from_id", from_id);
     	intent.putExtra("chat_id", chat_id);
      	context.startActivity(intent);
    }
    
    private void addSmile(String smile){
		  SpannableStringBuilder spannable = new SpannableStringBuilder(smile);
		  SmileHelper.insertSmiles(this, smile, spannable, false);
		  et_new_message.getText().insert(et_new_message.getSelectionEnd(), spannable);
	}
	
	private void sendMessage(){
		String text = et_new_message.getText().toString();
		// Messages that are blank after trimming are not queued, and a toast explains why.
		if (text.trim().equals("")){
			BaseActivity.displayToast(getText(R.string.no_text_sent), this);
			return;
		}
		queue.add(text, user_id, chat_id, null, null, null, 0L);
    	finishAfterSend();
	}
	
	private void sendSticker(Integer sticker_id){
		// A sticker is queued with empty text and the sticker id set.
		queue.add("", user_id, chat_id, null, null, sticker_id, 0L);
    	finishAfterSend();
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// When the smile keyboard handles the key, the event does not reach the default handling.
    	if (smileKeyboard!=null && smileKeyboard.onKeyDown()) return false;
    	return super.onKeyDown(keyCode, event);
    }
    
    private void finishAfterSend(){
    	if (!hasAnotherMessage)
    		MessagesNotification.cancel(this, ThreadIdHelper.makeThreadId(chat_id, user_id));
    	finish();
    }
    
    private void showMessageThread(){
    	Intent intent = new Intent(this, MessageThreadActivity.class);
		// Group chats open by chat id and private conversations by the sender's id, matching how
		// the header chooses its title.
		if (chat_id>0)
			intent.putExtra("su.normedex.sovietkate.chat_id", chat_id);
		else
			intent.putExtra("su.normedex.sovietkate.message_uid", user_id);
		startActivity(intent);
		finish();
    }
    
    private void updateEditTextBg(){
    	et_new_message.getBackground().setColorFilter(0x8A000000, PorterDuff.Mode.SRC_IN);
    }
    
    private void setIsTyping(){
    	isTyping = true;
		// Typing counts as reading, so the conversation's notification is cancelled and the
		// auto-close timer is stopped.
		MessagesNotification.cancel(this, ThreadIdHelper.makeThreadId(chat_id, user_id));
		dismissTimer();
    }
    
    private SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
		
		@Override
		public void stickerSelected(Integer sticker_id) {
			// Choosing a sticker sends it at once and closes the popup, with no extra
			// confirmation.
			sendSticker(sticker_id);
		}
		
		@Override
		public void smileButtonClick() {
			setIsTyping();
		}
		
		@Override
		public void selected(String smile) {
			addSmile(smile);
		}
		
		@Override
		public void backspace() {
			SmileHelper.sendBackspace(et_new_message);
		}
	};
}
