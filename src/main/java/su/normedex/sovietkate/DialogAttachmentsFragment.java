/*
 * Shows one conversation's messages either as a photo grid or as a list filtered by attachment
 * type, or, in the important, search-around-a-message, thread-start and date-search modes, as a
 * plain message list. Arguments read in onCreate choose the mode, and onCreateView uses it to set
 * the page size, whether the grid is used and whether the type spinner is shown. Pages are fetched
 * on background threads through the session, and callback_load_more merges them into the shared
 * messages list on the UI thread before refreshing whichever adapter is showing. Scroll events and
 * each finished page re-run loadMoreIfRequired, whose state field stops overlapping requests.
 * Tapping an item opens the photo viewer, opens a context menu, or toggles selection for
 * forwarding.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class DialogAttachmentsFragment extends BaseFragment {
	private long chat_id;
	private long message_uid;
	/**
	 * A nonzero value turns on search mode in onCreate, and the list is then loaded around this
	 * message.
	 */
	private long message_id;
	/**
	 * A non-empty value turns on date search: results are prepended and loading is triggered at
	 * the top of the list instead of the bottom.
	 */
	private String date;
	private boolean important = false;
	/**
	 * Overwritten in onCreateView: 30 for important, 50 for thread start and 200 for search,
	 * checked in that order so the later mode wins.
	 */
	int page_size = 100;
	User user = null;
	ScrollPauser pauser = new ScrollPauser();
	private boolean read = true;
	public boolean showBubbles = true;
	/**
	 * Read by filterMessages; the spinner sets it for positions 1 to 4, while position 0 switches
	 * to the photo grid instead.
	 */
	String attachment_type = "photo";
	private boolean is_from_search = false;
	private boolean thread_start = false;
	private android.widget.GridView lv_message_thread;
	private MessageAdapter thread_list_adapter;
	/**
	 * Ids chosen for forwarding; the same list object is handed to the message adapter so it can
	 * mark selected rows.
	 */
	private ArrayList<Long> selectedMessages = new ArrayList<Long>();
	private boolean selected_mode = false;
	PhotoListAdapter photo_list_adapter;
	long account_id;
	/**
	 * Starts true only in the default mode; afterwards the spinner switches it between grid and
	 * list.
	 */
	boolean isGrid;
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_ERROR = 2;
	private static final int STATE_NO_MORE = 3;
	/**
	 * loadMoreIfRequired proceeds only from IDLE, so after ERROR or NO_MORE this fragment requests
	 * no further page.
	 */
	private int state = STATE_IDLE;
	/**
	 * Every message loaded so far; both filters and the list adapter read from it, and
	 * requeryOnUiThread replaces it with the database contents.
	 */
	ArrayList<Message> messages = new ArrayList<Message>();

	// Menu item codes: 0 unmark important, 1 link, 2 copy text, 3 forward,
	// 4 delete, 5 mark important, 6 go to dialog
	private void CreateContextMenu(final long mid,
			final String att_type, final String att_url,
			final Boolean isGift, final Boolean isSticker, final String text,
			final int position, final Message message) {
		try {
			// Items are added conditionally, so a dialog index is mapped back to its action
			// through menuItems.get(code).code rather than used directly.
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

			if (message != null && message.important != null
					&& message.important) {
				menuItems.add(new MenuItemDetails(R.string.unmark_as_important,
						0));
			} else {
				menuItems.add(new MenuItemDetails(R.string.mark_as_important,
						5));
			}
			final ArrayList urls = Helper.extractUrl(text, true);
			if (urls.size() > 0) {
				menuItems.add(new MenuItemDetails(R.string.link,
						1));
			}
			if (!TextUtils.isEmpty(text)) {
				menuItems.add(new MenuItemDetails(R.string.copy_text,
						2));
			}
			menuItems.add(new MenuItemDetails(R.string.forward,
					3));
			// Delete is offered only outside the default attachment browsing mode.
			if (important || is_from_search || thread_start || !(TextUtils.isEmpty(date))) {
				menuItems.add(new MenuItemDetails(R.string.delete_messages,
						4));
			}
			if (important) {
				menuItems.add(new MenuItemDetails(R.string.go_to_dialog,
						6));
			}
			if (menuItems.size() == 0) {
				return;
			}
			// att_url carries the message id here; a null or non-numeric value throws, the catch
			// below handles it, and no menu is shown.
			final long messageId = Long.parseLong(att_url);
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setItems(
							MenuItemDetails.toArray(menuItems),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int code) {
									// Example: with no link and no text the items are mark as
									// important (5) and forward (3), so tapping index 1 resolves
									// to code 3.
									switch (menuItems.get(code).code) {
									case 6: {
										Intent i = new Intent(getActivity(), DialogAttachmentsActivity.class);
										i.putExtra("chat_id", message.chat_id);
										i.putExtra("user_id", message.uid);
										i.putExtra("message_id", message.mid);
										startActivity(i);
									} break;
									case 5:
									case 0:
										// The current flag is passed and markAsImportant inverts
										// it, so one call both marks and unmarks.
										markAsImportant(messageId,
												message != null && message.important != null && message.important, position);
										break;
									case 1:
										Helper.displayLinksMenu(urls,
												getActivity());
										break;
									case 2:
										Helper.copyText(text, getActivity());
										break;
									case 3:
										selectMessage(messageId);

										break;
									case 4:
										showConfirmDeleteDialog(messageId);
										break;
									}
								}
							}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	private void checkForwardMessages() {
		if (getView() == null) {
			return;
		}
		// Selection mode exists exactly while at least one id is selected; the title shows the
		// forward label with the count in parentheses, such as 3 selected.
		selected_mode = selectedMessages.size() > 0;
		getView().findViewById(R.id.panel_select_message).setVisibility(
				selected_mode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.panel_selected_mode).setVisibility(
				selected_mode ? View.VISIBLE : View.GONE);
		((TextView) getView().findViewById(R.id.title)).setText(selected_mode
				? (getText(R.string.forward) + "(" + selectedMessages.size() + ")")
				: getText(R.string.forward));
	}

	private void deleteMessage(final long mid) {
		// Only the first match is removed; the break also stops the loop before the iterator sees
		// the modified list, which would otherwise throw.
		for (Message m : messages) {
			if (m.mid == mid) {
				messages.remove(m);
				break;
			}
		}
		thread_list_adapter.displayNewData(messages);
		// The server deletion runs on a background thread and is not awaited; the local list has
		// already been updated.
		new Thread() {
			@Override
			public void run() {
				ArrayList<Long> messageIds = new ArrayList<Long>(1);
				messageIds.add(mid);
				KApplication.session.deleteMessage(messageIds, null, false, null, getActivity());
			}
		}.start();

	}

	private ArrayList<Message> filterMessages() {
		ArrayList<Message> filtered_array = new ArrayList<Message>(
				messages.size());
		// A message is added once even if several attachments match, because of the break; for
		// example, a message with two videos appears once.
		for (Message m : messages) {
			if (m.attachments != null) {
				for (Attachment a : m.attachments) {
					if (a.type.equals(attachment_type)) {
						filtered_array.add(m);
						break;
					}
				}
			}
		}
		return filtered_array;
	}

	private ArrayList<Photo> filterPhotos() {
		ArrayList<Photo> filtered_array = new ArrayList<Photo>(
				messages.size());
		// Unlike filterMessages this ignores attachment_type and adds every photo, so a message
		// with three photos contributes three entries.
		for (Message m : messages) {
			if (m.attachments != null) {
				for (Attachment a : m.attachments) {
					if (a.type.equals("photo")) {
						filtered_array.add(a.photo);
					}
				}
			}
		}
		return filtered_array;
	}

	private void forwardSelectedMessages() {
		// Unboxes the ids into a long array for the intent extra.
		long[] messageIdsArray = new long[selectedMessages.size()];
		for (int i = 0; i < selectedMessages.size(); i++) {
			messageIdsArray[i] = selectedMessages.get(i);
		}
		Intent im = new Intent();
		im.setClass(getActivity(), MembersActivity.class);
		im.putExtra("su.normedex.sovietkate.only_members", false);
		im.putExtra("su.normedex.sovietkate.new_message", true);
		im.putExtra("su.normedex.sovietkate.forward_messages", messageIdsArray);
		getActivity().startActivity(im);

		// Selection is cleared right after the forward screen is started.
		clearSelectedMessages();
	}

	/**
	 * Returns the last index whose mid equals message_id, or 0 when none does, so no match cannot
	 * be told apart from a match at index 0.
	 */
	private int getMessageIndex() {
		int index = 0;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).mid == message_id) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Returns the first index with this mid, or -1 when it is absent.
	 */
	private int getMessageIndex(final long mid) {
		for (int i = 0; i < messages.size(); i++) {
			Message message = messages.get(i);
			if (message.mid == mid) {
				return i;
			}
		}
		return -1;
	}

	public static void getMissingUsers(ArrayList<Message> data) {
		// Duplicate senders collapse in the set, so each uid is requested once.
		HashSet<Long> missingUids = new HashSet<Long>();
		for (Message message : data) {
			missingUids.add(message.uid);
		}
		ArrayList<Long> missingUidsArray = new ArrayList<Long>(missingUids);
		KApplication.getMissingUsers(missingUidsArray);
	}

	// Chat peer ids are offset by 2000000000
	private long getPeerId() {
		// A nonzero user id takes precedence; otherwise, for example, chat_id 5 gives 2000000005.
		if (this.message_uid != 0) {
			return this.message_uid;
		}
		return this.chat_id + 2000000000;
	}

	private void loadMore() {
		new Thread() {
			public void run() {
				// The offset is the number of messages already held, so each page continues where
				// the previous one ended.
				long offset = messages.size();
				if (!TextUtils.isEmpty(date)) {
					KApplication.session.searchMessages(null, getPeerId(),
							(int) offset, page_size, null, date,
							callback_load_more, getActivity());
				}
				else if (thread_start) {
					KApplication.session.getMessagesHistory(message_uid, chat_id, offset, page_size, null, 1, callback_load_more, getActivity());
				}
				else if (is_from_search) {
					// A negative offset of half a page around message_id centres the window on
					// that message; with page_size 200 the offset is -100.
					KApplication.session.getMessagesHistory(message_uid, chat_id, -page_size/2L, page_size, message_id, null, callback_load_more, getActivity());
				}
				else if (!important) {
					KApplication.session.getMessagesHistory(message_uid, chat_id, offset, page_size, null, null, callback_load_more, getActivity());
				} else {
					KApplication.session.getMessages(0, page_size, "8",
							(int) offset, callback_load_more, getActivity());
				}
			};
		}.start();
	}

	private void loadMoreDelayed() {
		if (getActivity() == null) {
			return;
		}
		if (getActivity().isFinishing()) {
			return;
		}
		getView().postDelayed(new Runnable() {

			@Override
			public void run() {
				loadMoreIfRequired();
			}
		}, 100);
	}

	/**
	 * Decides from the visible range whether another page is needed and starts it when state
	 * allows.
	 */
	private void loadMoreIfRequired() {
		if (lv_message_thread == null) {
			return;
		}
		// Search mode fetches a single centred window and never pages further once it has
		// messages.
		if (is_from_search && messages.size() > 0) {
			return;
		}
		final int visibleThreshold = isGrid ? 4 : 2;
		int totalCount = lv_message_thread.getCount();
		int firstOffset = lv_message_thread.getFirstVisiblePosition();
		// Simplifies to the last visible position plus one. Example: last visible 25 and total 30
		// give 26; a grid threshold of 4 needs 26 or more and loads, while a list threshold of 2
		// needs 28 and does not.
		int lastOffset = firstOffset + lv_message_thread.getLastVisiblePosition() - lv_message_thread.getFirstVisiblePosition() + 1;
		boolean isNearTheEnd = (lastOffset >= totalCount - visibleThreshold);

		boolean topFound = false;
		// Date results are prepended, so that mode loads more when the first row is visible rather
		// than near the end.
		if (!TextUtils.isEmpty(date)) {
			topFound = firstOffset == 0;
		} else {
			topFound = isNearTheEnd;
		}
		if (topFound && state == STATE_IDLE) {
			Log.i("Kate.DialogAttachmentsFragment", "Loading more");
			// state is set before the thread starts so repeated scroll events cannot issue
			// duplicate requests.
			state = STATE_LOADING;
			loadMore();
			showProgressBar(true);
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
			// Loading is checked only when the scroll state changes, not on every onScroll call.
			loadMoreIfRequired();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};
	/**
	 * Built during field initialisation, before the fragment is attached, so onAttach supplies the
	 * activity later.
	 */
	Callback callback_load_more = new Callback(getActivity()) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			state = STATE_ERROR;
			showProgressBar(false);
		}

		@Override
		public void ready(final Object result) {

			final ArrayList<Message> messages_tmp = (ArrayList<Message>) result;
			if (HiddenChats.isHiddenNow(ThreadIdHelper.makeThreadId(
					chat_id, message_uid))) {
				// A chat hidden right now yields an empty page, which also sets NO_MORE below.
				messages_tmp.clear();
			}

			if (chat_id > 0) {
				for (Message m : messages_tmp) {
					// Each message gets the conversation's chat id when this is a group chat.
					m.chat_id = chat_id;
				}
			}
			getMissingUsers(messages_tmp);

			if (messages_tmp.size() > 0) {
				state = STATE_IDLE;
			} else {
				// An empty page stops further loading.
				state = STATE_NO_MORE;
			}

			if (is_from_search || !(TextUtils.isEmpty(date))) {
				// Reversed so that search and date pages are in the same order as the list they
				// join.
				Collections.reverse(messages_tmp);
			}

			if (getActivity() != null && !getActivity().isFinishing()
					&& thread_list_adapter != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(date)) {
							// The default and other modes append older pages at the end, while
							// date search inserts them at the front.
							messages.addAll(messages_tmp);
						} else {
							messages.addAll(0, messages_tmp);
						}

						// Only the default mode shows the attachment-type filter; the other modes
						// list every message.
						ArrayList<Message> arrayToDisplay = !important && !is_from_search && !thread_start && TextUtils.isEmpty(date)
							? filterMessages() : messages;

						if (isGrid) {
							photo_list_adapter.photos = filterPhotos();
							photo_list_adapter.notifyDataSetChanged();
						} else {
							thread_list_adapter.displayNewData(arrayToDisplay);
						}

						if (is_from_search) {
							scrollToMessage();
						}

						if (!TextUtils.isEmpty(date)) {
							// Keeps the previously first row in view after prepending; for
							// example, after 100 messages are added the old top is at index 100.
							lv_message_thread.setSelection(messages_tmp.size());
						}
					}
				});
			}

			showProgressBar(false);
			if (!important && !is_from_search && !thread_start && TextUtils.isEmpty(date)) {
				// In the default mode each finished page schedules another check after 100 ms, so
				// pages keep loading while the end of the list is still near.
				loadMoreDelayed();
			}
		}
	};

	public void clearSelectedMessages() {
		selectedMessages.clear();
		checkForwardMessages();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback_load_more.setActivity(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chat_id = getArguments().getLong("su.normedex.sovietkate.chat_id", 0);
		message_uid = getArguments().getLong(
				"su.normedex.sovietkate.message_uid", 0);
		message_id = getArguments().getLong("message_id", 0);
		thread_start = getArguments().getBoolean("thread_start", false);
		date = getArguments().getString("date");
		// Search mode is inferred from the presence of a target message id.
		is_from_search = message_id != 0;
		important = getArguments().getBoolean("important", false);
		// The session id is parsed as the account used for database reads and writes.
		account_id = Long.parseLong(KApplication.session.getMid());
	}

	private AdapterView.OnItemSelectedListener spinnerChange = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(android.widget.AdapterView<?> adapterView,
				View view, int i, long l) {
			if (i == 0) {
				photo_list_adapter.photos = filterPhotos();
				lv_message_thread.setAdapter(photo_list_adapter);
				// position 0 is the photo grid; other positions list messages with the attachment
				// type from posToType.
				isGrid = true;
				lv_message_thread.setNumColumns(GridView.AUTO_FIT);
			} else {
				attachment_type = posToType(i);
				ArrayList<Message> filtered_array = filterMessages();
				thread_list_adapter.displayNewData(filtered_array);
				lv_message_thread.setAdapter(thread_list_adapter);
				isGrid = false;
				lv_message_thread.setNumColumns(1);
			}

			// Re-checks after switching because a short filtered result may leave the end of the
			// list already in view.
			loadMoreDelayed();
		}

		public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

		}
	};

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position,
				long id) {
			if (isGrid) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PhotoViewerActrivity.class);
				// Passes a window of up to 200 photos around the tapped one. Example: position 250
				// of 300 gives from 150 and to 300 (clamped from 350), viewer position 100 and
				// offset 150.
				int from = position - 100;
				int to = position + 100;

				if (from < 0) {
					from = 0;
				}
				if (to > photo_list_adapter.photos.size()) {
					to = photo_list_adapter.photos.size();
				}
				intent.putExtra("su.normedex.sovietkate.photos", new ArrayList<Photo>(photo_list_adapter.photos.subList(from, to)));
				intent.putExtra("su.normedex.sovietkate.position", position - from);
				intent.putExtra("su.normedex.sovietkate.info_position_offset", from);
				intent.putExtra("su.normedex.sovietkate.info_total_count", photo_list_adapter.photos.size());
				startActivity(intent);
			} else {
				// Rows without a message id tag are ignored.
				Long mid = (Long) v.getTag();
				if (mid == null) {
					return;
				}
				final long mid_l = mid.longValue();
				String user_name = (String) v.getTag(R.id.user_name);
				final String att_url = (String) v
						.getTag(R.id.message_text);

				Boolean isGift = (Boolean) v.getTag(R.id.is_gift);

				Boolean isSticker = (Boolean) v.getTag(R.id.is_sticker);
				String text = (String) v.getTag(R.id.body);
				final Message message = (Message) v.getTag(R.id.message);
				// In selection mode a tap toggles the id taken from the message_text tag instead
				// of opening the menu.
				if (selected_mode && att_url != null) {
					selectMessage(Long.parseLong(att_url));
				} else {
					CreateContextMenu(mid_l, user_name, att_url, isGift, isSticker, text, position, message);
				}
			}
		}

	};

	private String posToType(int position) {
		switch (position) {
		case 0:
			return "photo";
		case 1:
			return "video";
		case 2:
			return "audio";
		case 3:
			return "doc";
		case 4:
			return "link";
		}
		// Unknown positions fall back to photo.
		return "photo";
	}

	private void requeryOnUiThread() {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (thread_list_adapter == null) {
						return;
					}
					// Replaces the list with locally stored messages before any network page
					// arrives; only the default mode calls this.
					messages = MessageThreadFragment.getMessagesFromDb(message_uid,
							chat_id, account_id, false, 0);
					if (HiddenChats.isHiddenNow(ThreadIdHelper.makeThreadId(
							chat_id, message_uid))) {
						messages.clear();
					}
					if (!isGrid) {
						ArrayList<Message> filtered_array = filterMessages();
						thread_list_adapter.displayNewData(filtered_array);
					} else {
						photo_list_adapter.photos = filterPhotos();
						photo_list_adapter.notifyDataSetChanged();
					}
				} catch (Throwable e) {
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		});
	}

	private void scrollToMessage() {
		int index = getMessageIndex();
		// Index 0 also means the message was not found, so no scroll happens in either case.
		if (index == 0) {
			return;
		}
		lv_message_thread.setSelection(index);
	}

	private void selectMessage(final long mid) {
		if (selectedMessages.contains(mid)) {
			// A long argument cannot match remove(int), so this boxes to Long and removes the
			// value.
			selectedMessages.remove(mid);
		} else {
			selectedMessages.add(mid);
		}
		// Redraws rows so the adapter, which shares the selection list, updates highlighting.
		thread_list_adapter.notifyDataSetChanged();
		checkForwardMessages();
	}

	private void showConfirmDeleteDialog(final long mid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_message_deletion)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Deletion happens only on the positive button; cancel and
								// touching outside dismiss the dialog without deleting.
								deleteMessage(mid);
							}
						}).setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.message_thread, container, false);
		try {
			lv_message_thread = (GridView) v
					.findViewById(R.id.list_message_thread);
			showBubbles = PreferenceManager.getDefaultSharedPreferences(
					KApplication.current).getBoolean("key_messages_in_bubbles_1", true);
			if (showBubbles) {
				v.findViewById(R.id.message_thread_bg).setBackgroundResource(
						MessageThreadFragment.getBgByTheme());
			}
			if (!important)
				user = KApplication.db.fetchUserFull(message_uid);

			lv_message_thread.setOnScrollListener(scrollListener);
			lv_message_thread.setOnItemClickListener(listener);
			// The grid is the initial view only in the default mode, which is also the only mode
			// where the spinner works.
			isGrid = !important && !is_from_search && !thread_start && TextUtils.isEmpty(date);

			Spinner s = (Spinner) v.findViewById(R.id.spinner_attachments);
			if (!important && !is_from_search && !thread_start && TextUtils.isEmpty(date))
				s.setOnItemSelectedListener(spinnerChange);

			if (important || is_from_search || thread_start || !TextUtils.isEmpty(date))
				s.setVisibility(View.GONE);

			// The later checks override the earlier ones, so a search opened at thread start still
			// uses 200.
			if (important) {
				page_size = 30;
			}
			if (thread_start) {
				page_size = 50;
			}
			if (is_from_search) {
				page_size = 200;
			}
			// Needs lv_message_thread and isGrid set above to pick the adapter.
			showMessages();

			// The default mode shows cached messages first, then checks whether a network page is
			// needed.
			if (!important && !is_from_search && !thread_start && TextUtils.isEmpty(date))
				this.requeryOnUiThread();
			loadMoreIfRequired();

			v.findViewById(R.id.clear_selection).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							clearSelectedMessages();
						}
					});
			v.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					if (selected_mode) {
						forwardSelectedMessages();
					}
				}
			});

			setButtonsBg(v);
		} catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
			// On running out of memory the image cache is cleared and the screen is closed.
			if (ex instanceof OutOfMemoryError) {
				KApplication.getImageLoader().clearMemoryCache();
				getActivity().finish();
			}
		}

		return v;
	}

	@Override
	public void onDestroy() {
		// Both adapters are released, and the grid adapter is detached, before the fields are
		// nulled.
		if (thread_list_adapter != null) {
			thread_list_adapter.destroy();
		}
		thread_list_adapter = null;
		if (photo_list_adapter != null) {
			photo_list_adapter.Destroy();
		}
		photo_list_adapter = null;
		lv_message_thread.setAdapter(null);
		lv_message_thread = null;

		pauser = null;

		super.onDestroy();
	}

	protected void showMessages() {		
		try {
			User own = KApplication.db.fetchUser(Long.valueOf(KApplication.session.getMid()));
			// The adapter is given the same messages list and later the same selection list, so
			// changes to either reach it after a notify.
			this.thread_list_adapter = new MessageAdapter(this.messages, (BaseActivity) getActivity(), own, (this.chat_id > 0) || important);
			this.thread_list_adapter.setSelectedMessages(this.selectedMessages);
			// Starts empty; photos are filled in by the spinner, the load callback or the database
			// requery.
			this.photo_list_adapter = new PhotoListAdapter(new ArrayList<Photo>(), getActivity(), 0, null);
			if (!this.isGrid) {
				this.lv_message_thread.setAdapter(this.thread_list_adapter);
				this.lv_message_thread.setNumColumns(1);
			} else {
				this.lv_message_thread.setAdapter(this.photo_list_adapter);
				this.lv_message_thread.setNumColumns(GridView.AUTO_FIT);
			}
		} catch (Exception ex) {
			Helper.reportError(ex);

			// A failure is reported and shown to the user as a toast instead of crashing.
			Toast.makeText(KApplication.current, ex.getMessage(),
					Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	private void markAsImportant(final long mid, final boolean important,
			final int position) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<Long> mids = new ArrayList<Long>();
				mids.add(mid);
				// The requested state is the inverse of the current one.
				final boolean new_important = !important;
				Callback c = new Callback(getActivity()) {

					@Override
					public void ready(Object result) {

						if (getActivity() == null) {
							return;
						}
						if (getActivity().isFinishing()) {
							return;
						}
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// The message is looked up by id when the reply arrives,
									// because the list may have changed since the tap.
									int index = getMessageIndex(mid);
									if (index == -1) {
										return;
									}
									Message m = messages.get(index);
									m.important = new_important;
									thread_list_adapter.notifyDataSetChanged();
								} catch (Throwable ex) {
									ex.printStackTrace();
									Helper.reportError(ex);
								}
							}
						});
						// The local database is updated with the new state as well, from the
						// callback rather than the UI thread.
						KApplication.db.setMessageImportant(mid, new_important, account_id, 0);
					}
				};
				KApplication.session.messageMarkAsImportant(mids,
						new_important, c, getActivity());

			}
		}.start();
	}

}
