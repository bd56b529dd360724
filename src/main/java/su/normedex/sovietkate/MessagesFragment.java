/*
 * Shows the account's or a group's conversation list from a local database cursor, and in compose
 * mode lets the user pick a recipient for a message that carries the attachments from the
 * arguments. onCreate reads the arguments and, after 500 ms, starts a background refresh. The
 * refresh fetches the first page through the session's dialogs API, or through message search when
 * offline. Each callback writes results to the database, fetches missing users and groups, and
 * requeries the cursor on the UI thread. Scrolling near the end loads further pages from `offset`.
 * The shared `state` field keeps loads from overlapping and stops paging. Broadcasts requery the
 * list or show typing users, and long press and multi-select drive hiding, pinning, shortcuts and
 * deletion.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elvaza.utils.FixedChats;
import com.elvaza.utils.ScrollPauser;
import com.elvaza.utils.ShortcutHelper;

import java.util.ArrayList;
import java.util.HashSet;

import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.notifications.MessagesNotification;
import su.normedex.sovietkate.session.Callback;

public class MessagesFragment extends BaseFragment
{

	/**
	 * When true, tapping a row opens NewMessageActivity for that conversation instead of the
	 * thread, and the long-press menu is not attached.
	 */
	private boolean new_message = false;
	/**
	 * The forwarded message ids and attachment strings come from the arguments and are only passed
	 * on to NewMessageActivity in showCompose.
	 */
	private long[] forward_messages;
	private String photo_attachment;
	private String wall_attachment;
	private String audio_attachment;
	private String video_attachment;
	private String doc_attachment;

	private String audio_playlist;
	private android.net.Uri shared_photo = null;
	private String shared_text = null;
	/**
	 * Static, so any code can set it. onStart resets it to false and rebuilds the cursor through
	 * refetchData, so the next start of any instance reloads.
	 */
	static public boolean redisplay_data;
    /**
     * When true, the host is cast to MessageThreadActivity. Taps select the conversation there and
     * highlight the row, and "delete" from the menu deletes right away instead of entering
     * multi-select.
     */
    public boolean is_left_pane = false;

	private ListView lv_message_list;
	/**
	 * Cursor over the conversations from fetchDialogs. It is replaced by refetchData, requeried
	 * after every database write, and set to null in onDestroy.
	 */
	Cursor cursor;
	/**
	 * Parsed from the session's mid and parsed again before each network request. It stays 0 if
	 * there was no session in onCreate.
	 */
	long account_id = 0;
	private DialogsAdapter message_list_adapter;
	ScrollPauser pauser = new ScrollPauser();
	/**
	 * Loads set 1. Success callbacks set 0 when more than page_size / 2 rows came back, otherwise
	 * 3, and errors set 2. Only state 0 lets scrolling call loadMore; with page_size 30, 16 rows
	 * give 0 and 15 give 3.
	 */
	private int state = -1;//-1 not loaded; 0 more can be loaded; 1 loading; 2 failed, no retry; 3 nothing more
	/**
	 * Read from the "group_id" argument. 0 selects the user's own messages, and any other value is
	 * passed to getSession and the database queries. Hide, restore and the extra menu items appear
	 * only for 0.
	 */
	public long group_id;
	private LinearLayout ll_delete_region;
	/**
	 * The cursor is moved to the tapped row, and its "chat_id" column holds a thread id that
	 * ThreadIdHelper splits into user and chat ids. The branches are tried in order: compose mode,
	 * left pane, delete selection, then opening the thread.
	 */
	private ListView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The position can lie past the cursor's rows after a requery has shrunk it.
			if (cursor == null || !cursor.moveToPosition(position))
				return;
			long thread_id = cursor.getLong(cursor.getColumnIndex("chat_id"));
			long chat_id = ThreadIdHelper.getChatId(thread_id);
			long user_id = ThreadIdHelper.getUserId(thread_id);
			int unread_count = cursor.getInt(cursor.getColumnIndex("unread_count"));
			if (new_message)
				showCompose(user_id, chat_id);
			else if (is_left_pane){
				((MessageThreadActivity) getActivity()).dialogSelected(user_id, chat_id);
				// The adapter reads selected_thread_id to draw the highlight, so it must be
				// notified after the change.
				message_list_adapter.selected_thread_id = thread_id;
				message_list_adapter.notifyDataSetChanged();
			}
			else if (selected_mode_for_delete)
				selectDialogForDelete(thread_id);
			else
				ShowMessageThread(user_id, chat_id, unread_count);
		}
	};
	/**
	 * Derived in checkDeleteDialogs as "selectedDialogs is not empty". While it is true, taps
	 * toggle selection and long presses are ignored.
	 */
	private boolean selected_mode_for_delete = false;
	/**
	 * Thread ids chosen for bulk deletion. The same set is given to DialogsAdapter in showMessages
	 * so rows can show their selection, and selectDialogForDelete caps it at 25.
	 */
	private HashSet<Long> selectedDialogs = new HashSet<Long>();
    private Button btn_delete;

    /**
     * Number of conversations asked for per request; also the base of the "more pages" test (more
     * than half a page means more may exist).
     */
    int page_size = 30;

	public MessagesFragment()
	{
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.messages, container, false);
		initSwipeRefreshLayout(v);
		lv_message_list = (ListView)v.findViewById(R.id.messages_list);
		lv_message_list.setOnItemClickListener(listener);
		// Compose mode only picks a recipient, so it gets no long-press menu.
		if (!new_message){
            lv_message_list.setOnItemLongClickListener(longClickListener);
        }
		lv_message_list.setOnScrollListener(onScrollListener);

        if (MainActivity.isHeaderScrollEnabled())
            ViewCompat.setNestedScrollingEnabled(lv_message_list, true);

		ll_delete_region = (LinearLayout) v.findViewById(R.id.llDeleteRegion);
		v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				clearSelectedDialogs();
			}
		});
		btn_delete = (Button) v.findViewById(R.id.btnDelete);
		btn_delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				deleteSelectedDialogs();
			}
		});
        setButtonsBg(v);

        // The cursor and adapter are built here because the ListView exists only after inflation.
        showMessages();
        return v;
	}

	/**
	 * Group chats are opened by chat id and one-to-one conversations by user id. The unread count
	 * and group id are passed so the thread screen can use them.
	 */
	private void ShowMessageThread(long user_id, long chat_id, int unread_count)
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), MessageThreadActivity.class);
		if (chat_id > 0)
			intent.putExtra("su.normedex.sovietkate.chat_id", chat_id);
		else
			intent.putExtra("su.normedex.sovietkate.message_uid", user_id);
		intent.putExtra("unread_count", unread_count);
		intent.putExtra("group_id", group_id);
		startActivity(intent);
	}

	/**
	 * Reads the user id from the row's default tag and the thread id from the R.id.chat_id tag,
	 * then builds a menu whose entries vary. Each entry carries a fixed code: 1 delete, 2
	 * shortcut, 3 hide, 4 restore, 5 fix, 6 unfix.
	 */
	private AdapterView.OnItemLongClickListener longClickListener =
			new AdapterView.OnItemLongClickListener()
			{
				public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
				{
					// Returning false leaves the long press unhandled while multi-select is
					// active.
					if (selected_mode_for_delete)
						return false;

					final long message_uid = (Long) v.getTag();
					final long thread_id = (Long) v.getTag(R.id.chat_id);
					final long chat_id = ThreadIdHelper.getChatId(thread_id);

					ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
					menuItems.add(new MenuItemDetails(R.string.create_shortcut, 2));
					menuItems.add(new MenuItemDetails(R.string.delete_conversation, 1));
					// Hiding and restoring are offered only for the user's own conversations, not
					// for a group's.
					if (group_id == 0)
					{
						if (HiddenChats.isHidden(thread_id))
							menuItems.add(new MenuItemDetails(R.string.restore_from_hidden, 4));
						else
							menuItems.add(new MenuItemDetails(R.string.hide_conversation, 3));
					}
					if (!FixedChats.isFixed(thread_id))
						menuItems.add(new MenuItemDetails(R.string.fix_chat, 5));
					else
						menuItems.add(new MenuItemDetails(R.string.unfix_chat, 6));
					final ArrayList<MenuItemDetails> finalMenuItems = menuItems;
					AlertDialog d = new AlertDialog.Builder(getActivity())
							.setItems(MenuItemDetails.toArray(menuItems),
									new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {

							// `which` is the index in the shown list, which differs between rows,
							// so the action code is looked up through the saved item list.
							switch (finalMenuItems.get(which).code){
								case 1:
									// In the left pane the confirmed deletion is immediate and the
									// callback requeries the cursor. Otherwise the row joins the
									// multi-select set.
									if (is_left_pane){
										DeleteCallback act = new DeleteCallback(){
											@Override
											public void deleted()
											{
												cursor.requery();
											}
										};
										deleteThread(message_uid, chat_id, account_id, act, getActivity(), group_id);
									}
									else selectDialogForDelete(thread_id);
									break;
								case 2:
									ShortcutHelper.createShortcutIcon(getActivity(), message_uid, chat_id, group_id);
									break;
								case 3:
									// The first hide needs a PIN. askPin stores one and then
									// hides, while later hides go straight through.
									if (TextUtils.isEmpty(HiddenChats.getPin())){
										askPin(thread_id);
									}
									else{
										hideDialog(thread_id);
									}
									break;
								case 4:
									HiddenChats.remove(thread_id);
									displayToast(R.string.chat_restored_from_hidden);
									break;
								// Fixing or unfixing changes the FixedChats set that fetchDialogs
								// receives, so the cursor is rebuilt rather than requeried.
								case 5:
									FixedChats.add(thread_id);
									refetchData();
									break;
								case 6:
									FixedChats.remove(thread_id);
									refetchData();
									break;

							}


						}

					}).create();

				d.setCanceledOnTouchOutside(true);
				d.show();
				return true;
			}};


	/**
	 * Shared with DialogsAdapter. typingBroadcastReceiver adds entries, and hideTypingRunnable
	 * clears all of them at once.
	 */
	ArrayList<TypingInfo> typing_users = new ArrayList<TypingInfo>();
	static public class TypingInfo{
		long chat_id;
		long user_id;
	}
	@Override
	public void onStart(){
		super.onStart();
		// Paired with the unregister calls in onStop, so list updates and typing events arrive
		// only while the fragment is started.
		getActivity().registerReceiver(mIntentReceiver, new IntentFilter("su.normedex.sovietkate.intent.action.new_messages"));
        LocalBroadcastManager.getInstance(KApplication.current).registerReceiver(typingBroadcastReceiver,
                new IntentFilter("su.normedex.sovietkate.intent.action.typing"));
        if (redisplay_data){
            redisplay_data = false;
            refetchData();
        }
	}

	@Override
	public void onStop(){
		super.onStop();
		getActivity().unregisterReceiver(mIntentReceiver);
        LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(typingBroadcastReceiver);
	}

    Handler handler = new Handler();
    private final BroadcastReceiver typingBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("Kate.MessagesFragment", "Typing broadcast received");
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // -1 is used when the broadcast lacks an id.
            long chat_id = intent.getLongExtra("chat_id", -1);
            long user_id = intent.getLongExtra("user_id", -1);
            TypingInfo info = new TypingInfo();
            info.chat_id = chat_id;
            info.user_id = user_id;
            typing_users.add(info);

            message_list_adapter.notifyDataSetChanged();

            // Removing and then posting restarts the 6000 ms timer. Typing indicators disappear 6
            // s after the last broadcast, for every user together.
            handler.removeCallbacks(hideTypingRunnable);
            handler.postDelayed(hideTypingRunnable, 6000);
        }
    };

    Runnable hideTypingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
			if (getActivity() == null || getActivity().isFinishing())
				return;

            typing_users.clear();
            message_list_adapter.notifyDataSetChanged();
        }
    };

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,	Intent intent)
		{
			Log.i("Kate.MessagesFragment", "Broadcast received");
			// The cursor is null before showMessages has run and after onDestroy.
			if (cursor == null)
				return;

			// The new rows are shown at once, and then any senders not yet in the database are
			// fetched and the list is requeried again.
			cursor.requery();
            getMissingUsersInThread();
		}
	};

    /**
     * Runs off the UI thread because it queries the database and may hit the network. Failures are
     * only logged and reported.
     */
    private void getMissingUsersInThread()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try {
                    ArrayList<Long> users = KApplication.db.getUsersInMessages(account_id, group_id);
                    KApplication.getMissingUsers(users);
                    requeryOnUiThread();
                }
                catch (Throwable ex){
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        }.start();
    }



    /**
     * Both refresh variants make network calls, so they run on a new thread each time.
     */
    void refreshInThread(){   new Thread(){
            @Override
            public void run(){
                refresh();
            }
        }.start();
    }

    void offlineRefreshInThread(){   new Thread(){
        @Override
        public void run(){
            offlineRefresh();
        }
    }.start();
    }


	@Override
	protected boolean fillMenuItems(Menu menu) {
		// Item ids 25 and 63 are handled in onOptionsItemSelected. Compose mode adds neither.
		if (!new_message){
			if (group_id == 0)
				menu.add(0, 25, 7200, R.string.group_chat);

            if (group_id == 0)
				menu.add(0, 63, 7300, R.string.important_messages);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without a session the arguments are not read, account_id stays 0 and no refresh is
        // scheduled.
        if (KApplication.session == null)
			return;

		if (getArguments() != null) {
			new_message = getArguments().getBoolean("su.normedex.sovietkate.new_message", false);
			forward_messages = getArguments().getLongArray("su.normedex.sovietkate.forward_messages");
			photo_attachment = getArguments().getString("su.normedex.sovietkate.photo_attachment");
			wall_attachment = getArguments().getString("su.normedex.sovietkate.wall_attachment");
			audio_attachment = getArguments().getString("su.normedex.sovietkate.audio_attachment");
			video_attachment = getArguments().getString("su.normedex.sovietkate.video_attachment");
			doc_attachment = getArguments().getString("su.normedex.sovietkate.doc_attachment");
			shared_photo = getArguments().getParcelable("shared_photo");
            uris_shared = (ArrayList<Uri>) getArguments().getSerializable("shared_photos");
			shared_text = getArguments().getString("shared_text");
			audio_playlist = getArguments().getString("su.normedex.sovietkate.audio_playlist");
		}

		account_id = Long.parseLong(KApplication.session.getMid());

        if (getArguments() != null)
            group_id = getArguments().getLong("group_id");

		// Only the list mode loads from the network. Online mode or any group uses the dialogs
		// API, and otherwise the offline search path is used.
		if (!new_message){
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run()
				{

                        if (KApplication.online.isEnabled() || group_id != 0){
                            refreshInThread();
                        }
					else{
						offlineRefreshInThread();
					}

				}
			}, 500);
		}

	}

    /**
     * The views exist only after onCreateView. The button shows the count, for example "Delete(3)"
     * for three selected rows.
     */
    private void checkDeleteDialogs()
    {
        if (ll_delete_region == null || btn_delete == null)
			return;
		selected_mode_for_delete = selectedDialogs.size()>0;
		ll_delete_region.setVisibility(!selected_mode_for_delete ? View.GONE : View.VISIBLE);
        btn_delete.setText(selected_mode_for_delete ? getText(R.string.delete) + "(" + selectedDialogs.size() + ")" : getText(R.string.delete));
    }

    /**
     * Toggles one thread. Removal always works, but new additions are ignored once 25 are
     * selected. The adapter is notified because it draws from the same set.
     */
    private void selectDialogForDelete(long thread_id)
	{
		if (selectedDialogs.contains(thread_id))
			selectedDialogs.remove(thread_id);
		else if (selectedDialogs.size()<25)
			selectedDialogs.add(thread_id);
		message_list_adapter.notifyDataSetChanged();
        checkDeleteDialogs();
    }

	private ListView.OnScrollListener onScrollListener = new ListView.OnScrollListener()
	{
		@Override
		public void onScroll(AbsListView view, int first, int visibleItemCount, int totalItemCount)
		{
			// first + visibleItemCount is one past the last visible position.
			checkIfLoadMoreRequired(first + visibleItemCount, totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			pauser.scrollStateChanged(scrollState);
		}
	};

	/**
	 * Loads when the last visible row is within two of the end; for example, total 30, first 25
	 * and 4 visible give 29 >= 28. Setting state to 1 before loadMore stops later scroll events
	 * from starting a second load.
	 */
	private void checkIfLoadMoreRequired(int lastVisibleItem, int totalItemCount){
		if (totalItemCount == 0)
			return;
		boolean load_more = lastVisibleItem >= totalItemCount - 2;
		if (load_more && state == 0){
			Log.i("Kate.MessagesFragment", "Loading more");
			state = 1;
			loadMore();
			showProgressBar(true);
		}
	}

	/**
	 * Number of conversations already loaded. callback_messages resets it to the first page's
	 * size, and callback_load_more adds each further page.
	 */
	long offset = 0;
	Callback callback_load_more = new Callback(getActivity())
	{
		@Override
		public void ready(Object result)
		{
			// Paging adds to offset and stores the page. The state decision is posted to the UI
			// thread, as in callback_messages.
			final ArrayList<Message> messages = (ArrayList<Message>) result;
			offset+=messages.size();
			KApplication.db.createOrUpdateDialogs(messages, account_id, false, group_id, FixedChats.get());
            getUsers(messages);
			refreshOnlineStatus(messages);
			requeryOnUiThread();
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (messages.size() > page_size / 2)
							state = 0;
						else
							state = 3;
					}
				});
			showProgressBar(false);
		}

		@Override
		public void error(Throwable ex)
		{
			super.error(ex);
			// Paging stops for good after an error; only a refresh sets state again.
			state = 2;//no retry
			showProgressBar(false);
		}

	};

	/**
	 * Requests page_size conversations starting at offset. It does nothing if no cursor exists
	 * yet.
	 */
	private void loadMore() {
		new Thread() {
			public void run() {
				if (cursor == null)
					return;
			
				account_id = Long.parseLong(KApplication.session.getMid());
		    	
		    	KApplication.getSession(group_id).getMessagesDialogs(offset, page_size,
						callback_load_more, MessagesFragment.this.getActivity());
		    	if (group_id == 0)
					MessageThreadFragment.setOffline();
			}
		}.start();
	}

	/**
	 * Stores the returned profiles, including the "online" field that refreshOnlineStatus asks
	 * for, then requeries the list so presence indicators update.
	 */
	Callback callback_profiles = new Callback(null)
			{
				@Override
				public void ready(Object result)
				{
					ArrayList<User> profiles = (ArrayList<User>) result;
					KApplication.db.createOrUpdateUsers(profiles);
					requeryOnUiThread();
				}
			};

    /**
     * Collects sender ids (virtual users excluded), all chat members and the user's own id.
     * Duplicates are not removed before the profiles request.
     */
    private void refreshOnlineStatus(ArrayList<Message> messages){
		ArrayList<Long> uids = new ArrayList<Long>();
		for (Message m : messages){
			if (!User.isVirtualUser(m.uid))
				uids.add(m.uid);
			if (m.chat_members != null)
				uids.addAll(m.chat_members);
		}
		if (KApplication.session != null)
			uids.add(Long.parseLong(KApplication.session.getMid()));//myself

		if (KApplication.session != null)
			KApplication.session.getProfiles(uids, null, "online", "nom", callback_profiles, null);
	}

    /**
     * Lets the host highlight a conversation. It is a no-op until showMessages has created the
     * adapter.
     */
    public void selectDialog(long thread_id){
        if (message_list_adapter == null)
            return;
        message_list_adapter.selected_thread_id = thread_id;
        message_list_adapter.notifyDataSetChanged();
    }

	/**
	 * The hidden and fixed sets are passed to the query. startManagingCursor ties the cursor to
	 * the activity lifecycle, and any failure is reported and shown as a toast.
	 */
	protected void showMessages() {
		try {
			cursor = KApplication.db.fetchDialogs(account_id, group_id, HiddenChats.get(), FixedChats.get());    	    	
	    	startManagingCursor(cursor);
	    	User me = KApplication.db.fetchUser(account_id);
		    message_list_adapter = new DialogsAdapter((BaseActivity) getActivity(),
		    		cursor, me, typing_users, selectedDialogs);
			lv_message_list.setAdapter(message_list_adapter);			
		} catch (Exception e) {
	    	Helper.reportError(e);
			Toast.makeText(getActivity().getApplicationContext(), e.getMessage(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	private void newChat() {
		Intent intent = new Intent(getActivity(), CheckMembersActivity.class);
		intent.putExtra("su.normedex.sovietkate.new_chat", true);
		startActivity(intent);
	}

	@Override
	protected void onRefreshButton() {
        refreshInThread();
	}

    /**
     * Launched with request code 1. onActivityResult finishes the host activity when it returns,
     * so the picker closes after composing. The user id travels as a String.
     */
    private void showCompose(long user_id, long chat_id){
		Intent intent = new Intent(getActivity(), NewMessageActivity.class);
		intent.putExtra("su.normedex.sovietkate.chat_id", chat_id);
		intent.putExtra("su.normedex.sovietkate.user_id", String.valueOf(user_id));
		if (forward_messages != null) {
			intent.putExtra("su.normedex.sovietkate.forward_messages", forward_messages);
		}

		intent.putExtra("su.normedex.sovietkate.photo_attachment", photo_attachment);
		intent.putExtra("su.normedex.sovietkate.wall_attachment", wall_attachment);
		intent.putExtra("su.normedex.sovietkate.audio_attachment", audio_attachment);
		intent.putExtra("su.normedex.sovietkate.video_attachment", video_attachment);
		intent.putExtra("su.normedex.sovietkate.doc_attachment", doc_attachment);

		intent.putExtra("shared_photo", shared_photo);
		intent.putExtra("shared_text", shared_text);
        intent.putExtra("shared_photos", uris_shared);

		intent.putExtra("su.normedex.sovietkate.audio_playlist", audio_playlist);
		startActivityForResult(intent, 1);
	}

    ArrayList<Uri> uris_shared;

    /**
     * The synchronized check-and-set keeps two refresh threads from both starting a request. It
     * always asks for the first page from offset 0.
     */
    private void refresh(){
        try {
			synchronized (this) {
				if (state == 1)
					return;
				state = 1;
			}
			showProgressBar(true);
            account_id = Long.parseLong(KApplication.session.getMid());
			KApplication.getSession(group_id).getMessagesDialogs(0, page_size,
					callback_messages, getActivity());
            showProgressBar(false);
			MessageThreadFragment.onlineWarning(getActivity());
			if (group_id == 0)
				MessageThreadFragment.setOffline();
		}
		catch (Throwable ex){
			// A failed first load also disables paging.
			state = 2;//no retry
			showProgressBar(false);
			Helper.reportError(ex);
			ex.printStackTrace();
		}

    }

	/**
	 * Offline search results are stored as messages, not dialogs. State 3 afterwards, so offline
	 * mode never pages.
	 */
	Callback callback_messages_offline = new Callback(getActivity())
	{
		@Override
		public void ready(Object result)
		{
			ArrayList<Message> messages = (ArrayList<Message>) result;
			KApplication.db.createOrUpdateMessages(messages, account_id, true, group_id);

            getUsers(messages);
			refreshOnlineStatus(messages);
			requeryOnUiThread();
			state = 3;

		}

		@Override
		public void error(Throwable ex)
		{
			super.error(ex);
			state = 2;//no retry
		}

	};

	/**
	 * Offline fallback that searches with the query "*", offset 0 and count 10. Unlike refresh,
	 * its state check is not synchronized.
	 */
	private void offlineRefresh()
	{
		try {
			if (state == 1)
				return;
			state = 1;
			showProgressBar(true);
			
			account_id = Long.parseLong(KApplication.session.getMid());

			String query = "*";

			KApplication.getSession(group_id).searchMessages(query, null, 0, 10, null, null,
					callback_messages_offline, getActivity());
	    	
			showProgressBar(false);
		}
		catch (Throwable ex){
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the first page. offset becomes the page size so loadMore continues after it. If
	 * every message is broken, nothing is stored, state becomes 2 and a toast is shown.
	 */
	Callback callback_messages = new Callback(getActivity())
	{
		@Override
		public void ready(Object result)
		{
			final ArrayList<Message> messages = (ArrayList<Message>) result;
			offset = messages.size();
			if (allMessagesBroken(messages))
			{
				state = 2;//no retry
				displayToast(R.string.can_not_load_device);
				return;
			}
			KApplication.db.createOrUpdateDialogs(messages, account_id, true, group_id, FixedChats.get());
			getUsers(messages);
	    	refreshOnlineStatus(messages);
	    	requeryOnUiThread();
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (messages.size() > page_size / 2)
						state = 0;
					else
						state = 3;
				}
			});
		}

		@Override
		public void error(Throwable ex)
		{
			super.error(ex);
			state = 2;//no retry
		}

	};

	/**
	 * True only for a non-empty list in which LongPoll.isMessageBroken flags every message; an
	 * empty list returns false, so the caller stores it and sets state 3.
	 */
	boolean allMessagesBroken(ArrayList<Message> messages)
	{
		if (messages.size() == 0)
			return false;
		for (Message m : messages)
		{
			if (!LongPoll.isMessageBroken(m))
				return false;
		}
		return true;
	}

	/**
	 * May be called from background threads. The own-user lookup runs on the calling thread and
	 * only the requery is posted to the UI thread. getActivity is checked again because the
	 * fragment can detach between the steps.
	 */
	private void requeryOnUiThread(){
		if (getActivity() == null)
			return;

		if (message_list_adapter != null)
			message_list_adapter.me = KApplication.db.fetchUser(account_id);

		if (getActivity() == null)
			return;

		getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
				if (cursor != null)
	                cursor.requery();
            }
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case 25:
			newChat();
		return true;
        case 63:
            Intent intent = new Intent(getActivity(), DialogAttachmentsActivity.class);
            intent.putExtra("important", true);
            startActivity(intent);
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Splits senders into real users and virtual ids, which are turned into group ids. It adds
     * chat members and the user's own id, then fetches whatever is missing from the local store.
     */
    public static void getUsers(ArrayList<Message> messages)
    {
        ArrayList<Long> users = new ArrayList<Long>();
        ArrayList<Long> groups = new ArrayList<Long>();
        for (Message m : messages)
        {
            if (!User.isVirtualUser(m.uid))
                users.add(m.uid);
            else
                groups.add(User.virtualUserIdToGroupId(m.uid));
            if (m.chat_members != null)
                users.addAll(m.chat_members);
        }

        if (KApplication.session != null)
            users.add(Long.parseLong(KApplication.session.getMid()));//myself

        KApplication.getMissingUsers(users);
        KApplication.getMissingGroups(groups);
    }

	@Override
	public void onResume(){
		super.onResume();
        // Message notifications are cleared whenever the list becomes visible.
        MessagesNotification.cancel(getActivity());
	}

    /**
     * Releases the adapter and detaches it from the list, then drops the view, listener and cursor
     * references.
     */
    @Override
	public void onDestroy()
	{
		if(message_list_adapter!=null) {
			message_list_adapter.Destroy();

		}
		message_list_adapter = null;
		if (lv_message_list != null)
			lv_message_list.setAdapter(null);
		lv_message_list = null;
		listener = null;
		cursor = null;
		super.onDestroy();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1)
			getActivity().finish();
	}

	/**
	 * With header scrolling on and flControls inside a CoordinatorLayout, the delete bar is handed
	 * to the controls' FixedBottomBehavior so it is positioned with the bottom controls.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (!MainActivity.isHeaderScrollEnabled())
			return;
		View fl_controls = getActivity().findViewById(R.id.flControls);
		if (fl_controls == null)
			return;
		if (!(fl_controls.getLayoutParams() instanceof CoordinatorLayout.LayoutParams))
			return;

		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fl_controls.getLayoutParams();
		FixedBottomBehavior behavior = (FixedBottomBehavior) params.getBehavior();
		behavior.setLayout3(getView().findViewById(R.id.llDeleteRegion));
	}

	/**
	 * Called after the local database row is removed, before the server request.
	 */
	interface DeleteCallback{
		void deleted();
	}

	/**
	 * Asks for confirmation first. On yes, the thread is deleted locally on the UI thread and act
	 * is notified. The server request then runs on a new thread with the chat id for group chats
	 * or the user id otherwise, and the other argument is null.
	 */
	public static void deleteThread(final long message_uid, final long chat_id, final long account_id, final DeleteCallback act, final Activity activity, final long group_id){
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				KApplication.db.deleteMessageThread(message_uid, chat_id, account_id, group_id);
				act.deleted();
				new Thread() {
					public void run() {
						Long chatId = null;
						Long uid = null;
						if (chat_id > 0)
							chatId = chat_id;
						else
							uid = message_uid;
						KApplication.getSession(group_id).deleteMessageThread(uid, chatId, null, activity);
					}
				}.start();
			}
		};
		new AlertDialog.Builder(activity)
		.setMessage(R.string.confirm_delete_conversation)
		.setPositiveButton(R.string.yes, ok).setNegativeButton(R.string.no, null).create().show();
	}

    /**
     * The set is copied before clearing so the delete bar closes at once. The thread then deletes
     * each conversation locally and sends one request with the user and chat ids separated.
     */
    private void deleteSelectedDialogs()
    {
        final ArrayList<Long> ids = new ArrayList<Long>(selectedDialogs);
        clearSelectedDialogs();
        new Thread()
        {
            @Override
            public void run()
            {
                ArrayList<Long> user_ids = new ArrayList<Long>();
                ArrayList<Long> chat_ids = new ArrayList<Long>();
                for (long thread_id : ids){
                    KApplication.db.deleteMessageThread(ThreadIdHelper.getUserId(thread_id),
                            ThreadIdHelper.getChatId(thread_id), account_id, group_id);

                    if (ThreadIdHelper.isUser(thread_id))
                        user_ids.add(ThreadIdHelper.getUserId(thread_id));
                    else
                        chat_ids.add(ThreadIdHelper.getChatId(thread_id));
                }
                requeryOnUiThread();
                showProgressBar(true);
                KApplication.getSession(group_id).deleteDialogs(user_ids, chat_ids, null, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Clearing the set and calling checkDeleteDialogs also ends delete mode.
     */
    private void clearSelectedDialogs()
    {
        selectedDialogs.clear();
        checkDeleteDialogs();
    }
    /**
     * Closes the old cursor and queries again with the current hidden and fixed sets, then swaps
     * the result into the adapter. The adapter must already exist.
     */
    private void refetchData(){
		if (cursor != null){
			stopManagingCursor(cursor);
			cursor.close();
		}
		cursor = KApplication.db.fetchDialogs(
               account_id, group_id, HiddenChats.get(), FixedChats.get());
		startManagingCursor(cursor);
		message_list_adapter.changeCursor(cursor);
	}

    /**
     * Records the thread as hidden and rebuilds the cursor so the row disappears, then shows a
     * warning dialog.
     */
    private void hideDialog(final long thread_id)
    {
        HiddenChats.add(thread_id);
        refetchData();
        AlertDialog d = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.chat_hidden_warning)
                .setPositiveButton("OK", null).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Asks for the PIN that hidden chats need. With empty input the dialog closes without setting
     * a PIN or hiding the chat.
     */
    private void askPin(final long thread_id)
    {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View textEntryView = factory.inflate(R.layout.edit_text, null);
        final EditText input = (EditText) textEntryView.findViewById(R.id.etText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.chat_hidden_set_pin);
        builder.setView(textEntryView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String pin = input.getText().toString();
                if (TextUtils.isEmpty(pin))
                    return;

                HiddenChats.setPin(pin);
                hideDialog(thread_id);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }


}
