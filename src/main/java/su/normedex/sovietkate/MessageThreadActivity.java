/*
 * Screen showing one message thread, optionally beside a dialog list on the left. onCreate reads
 * the chat id, user id, group id and unread count from the intent, and falls back to the latest
 * stored dialog when both ids are zero. It then attaches a MessageThreadFragment, reusing one the
 * fragment manager kept under its tag. Picks from the left list arrive through dialogSelected,
 * which saves the draft, marks the thread read, redraws the fragment and rebuilds the header.
 * Smile keyboard events go to the fragment. The menu merges the fragment's items with a
 * show/hide-list toggle kept in preferences, and the online service is stopped on finish only if
 * this screen started it.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.smile.SmilePagerAdapter;

public class MessageThreadActivity extends BaseActivity{
	private MessageThreadFragment fragment;
	/**
	 * After dialogSelected only one of chat_id and message_uid is nonzero: a group chat id or a
	 * one-to-one user id.
	 */
	long chat_id;
	long message_uid;
	long group_id;

	private TextView header_text;
	private FrameLayout fl_edit_button;
	private View iv_header_online;
	/**
	 * Set only when onCreate started the online service itself, so onPause stops only what this
	 * screen started.
	 */
	boolean i_started_longpoll = false;

	/**
	 * Defaults to true when the preference was never written.
	 */
	public static boolean getShowLeftPane(){
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("messages_show_left_pane", true);
	}
	private static void setShowLeftPane(boolean show){
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("messages_show_left_pane", show).commit();
	}

	/**
	 * Returns early when the layout has no left pane. The pane is 300 dp wide when the preference
	 * is on and not in group mode (group_id 0); otherwise width 0 collapses it, and requestLayout
	 * applies the change.
	 */
	private void showHideLeftPane(){
		View left_pane = findViewById(R.id.left_pane_layout);
		if (left_pane == null)
			return;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) left_pane.getLayoutParams();
		if (getShowLeftPane() && group_id == 0)
			lp.width = (int) Helper.getDIP(300);
		else
			lp.width = 0;
		left_pane.requestLayout();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagethread);

		setupMenuButton();
		setupRefreshButton();

		chat_id = getIntent().getLongExtra("su.normedex.sovietkate.chat_id",0);
		message_uid = getIntent().getLongExtra("su.normedex.sovietkate.message_uid",0);
		int unread_count = getIntent().getIntExtra("unread_count", 0);
		group_id = getIntent().getLongExtra("group_id", 0);
        // Checked before getMid() is parsed below; without a session the screen closes.
        if (KApplication.session==null){
            finish();
            return;
        }
		long current_user_uid = Long.parseLong(KApplication.session.getMid());
		// Both ids zero means no thread was requested, so the latest stored dialog's thread id is
		// split back into chat and user ids.
		if (chat_id==0 && message_uid==0){
			long thread_id = KApplication.db.fetchLatestDialog(current_user_uid, group_id);
			chat_id = ThreadIdHelper.getChatId(thread_id);
			message_uid = ThreadIdHelper.getUserId(thread_id);
		}

        FragmentManager fm = getSupportFragmentManager();
		fragment = (MessageThreadFragment)getSupportFragmentManager().findFragmentByTag("MessageThreadFragment");
		// After recreation the fragment manager restores the fragment under its tag, so a new one
		// is added only when none is found; commitAllowingStateLoss avoids an exception if state
		// was already saved.
		if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
			fragment = new MessageThreadFragment();
			Bundle args = new Bundle();
			args.putLong("su.normedex.sovietkate.chat_id", chat_id);
			args.putLong("su.normedex.sovietkate.message_uid", message_uid);
			args.putLong("group_id", group_id);
			args.putInt("unread_count", unread_count);
			fragment.setArguments(args);
			ft.add(R.id.messages_thread_fragment, fragment,"MessageThreadFragment");
            ft.commitAllowingStateLoss();
		}

		header_text = (TextView) findViewById(R.id.messages_header);
		fl_edit_button = (FrameLayout) findViewById(R.id.messages_edit);
		iv_header_online = findViewById(R.id.iv_header_online);


		// Present only in layouts with a dialog list; it is flagged as the left pane and
		// highlights the current thread.
		MessagesFragment dialogsFragment = (MessagesFragment) fm.findFragmentById(R.id.fragment_messages);
		if (dialogsFragment!=null) {
			dialogsFragment.is_left_pane = true;
			dialogsFragment.selectDialog(ThreadIdHelper.makeThreadId(chat_id, message_uid));
		}
		if (KApplication.isTwoPaneMessages())
			showHideLeftPane();
		smileKeyboard = new SmileKeyboard();
		smileKeyboard.init(this, null, this.listener, true);

		// Started only when long polling is not already running; the flag records this for
		// onPause.
		if (!KApplication.longPoll.isStarted()) {
			KApplication.online.start();
			i_started_longpoll = true;
		}
	}

    @Override
    protected void onDestroy() {
		// Listener and menu code check fragment for null, so clearing it makes late events no-ops.
		fragment=null;

		header_text=null;
		fl_edit_button=null;
		iv_header_online=null;

		super.onDestroy();
    }

    public void registerEditText(EditText editText){
		smileKeyboard.registerEditText(editText);
	}

	@Override
	protected void onRefreshButton(){
		if (fragment!=null) fragment.onRefreshButton();
	}

	public void displayOnlineState(User user){
		if (iv_header_online == null)
			return;
		// A null user hides the indicator; a null online_mobile counts as not mobile.
		if (user == null) {
			iv_header_online.setVisibility(View.GONE);
			return;
		}
		iv_header_online.setVisibility(user.online ? View.VISIBLE : View.GONE);
		if (user.online)
			((ImageView) iv_header_online).setImageResource(user.online_mobile!=null && user.online_mobile ? R.drawable.ic_online_mob : R.drawable.ic_online);
	}

	protected void onSmileButton(){
		smileKeyboard.smileButtonClick();
	}

	SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
		@Override
		public void selected(String smile) {
			if (fragment!=null) fragment.addSmile(smile);
		}
		@Override
		public void backspace() {
			if (fragment!=null) fragment.onBackspace();
		}
		@Override
		public void stickerSelected(Integer sticker_id) {
			if (fragment!=null) fragment.sendSticker(sticker_id);
		}

		@Override
		public void stickersConfigure() {
			if (fragment!=null) fragment.showMyStickersActivity();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				// finished smiles configuration
				int swipe_to_page = SmileKeyboard.NO_PAGE;
				if (data!=null)
					swipe_to_page = data.getIntExtra("index", SmileKeyboard.NO_PAGE);
				smileKeyboard.updatePages(swipe_to_page);
			break;
		}
	}

	/**
	 * Example: (42, 0) selects user 42 with chat_id 0; (42, 7) selects chat 7 with message_uid 0.
	 * The user is fetched with the new message_uid. Draft saving and marking read happen before
	 * displayThread switches the fragment.
	 */
	public void dialogSelected(long message_uid, long chat_id){
		if (chat_id > 0) {
			this.message_uid = 0;
			this.chat_id = chat_id;
		} else {
			this.message_uid = message_uid;
			this.chat_id = 0;
		}
		User user = KApplication.db.fetchUserFull(this.message_uid);
		fragment.saveDraft();
		fragment.markAllAsRead();
		fragment.displayThread(this.message_uid, this.chat_id);
		prepareHeader(user);
	}

	public void prepareHeader(User user){
		String header_text = null;
		// For one-to-one threads the name comes from the user; a virtual user id maps to a group
		// whose name replaces it and hides the online mark. The edit button is hidden in this
		// case.
		if (message_uid!=0) {
			if (user!=null) {
				header_text = user.first_name + " " + user.last_name;
				displayOnlineState(user);
			}
			if (User.isVirtualUser(message_uid)) {
				long group_id = User.virtualUserIdToGroupId(message_uid);
				Group group = KApplication.db.fetchGroup(group_id);
				if(group != null)
					header_text = group.name;
				displayOnlineState(null);
			}
			fl_edit_button.setVisibility(View.GONE);
		} else if (chat_id > 0) {
			long current_user_uid = Long.parseLong(KApplication.session.getMid());
			header_text = (String) KApplication.db.fetchChatName(chat_id,current_user_uid);
			fl_edit_button.setVisibility(View.VISIBLE);
			iv_header_online.setVisibility(View.GONE);
			findViewById(R.id.messages_edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.editChat();
				}
			});
		}
		// A null name leaves both the header and the title unchanged.
		if (header_text!=null) {
			this.header_text.setText(header_text);
			setTitle(header_text);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment sees every item first; ids 0 and 1 are the list toggles added in
		// fillMenuItems.
		if (fragment!=null)
			fragment.onOptionsItemSelected(item);
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case 0:
				setShowLeftPane(false);
				showHideLeftPane();
				return true;
			case 1:
				setShowLeftPane(true);
				showHideLeftPane();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (fragment != null)
			fragment.fillMenuItems(menu);
		// Only in two-pane mode, adding whichever of hide or show applies to the current
		// preference.
		if (KApplication.isTwoPaneMessages())
			if (getShowLeftPane())
				menu.add(0, 0, 500, R.string.off_list);
			else
				menu.add(0, 1, 500, R.string.show_list);
		ExtraFeatures.hideItemsInMessagesMenu(menu);
		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is rebuilt on every prepare so the toggle matches the current preference.
		menu.clear();
		fillMenuItems(menu);
		return true;
	}

	@Override
	public void onPause() {
		// The draft is saved on every pause; the online service stops only when finishing and
		// i_started_longpoll is set.
		if (fragment!=null) fragment.saveDraft();
		super.onPause();
		if (isFinishing() && i_started_longpoll) {
			KApplication.online.stop(true);
		}
	}
}
