/*
 * Shows one group's discussion topics from a local database cursor and keeps that cache in step
 * with the server. onCreate binds the cached rows through GroupTopicsAdapter, then fetches the
 * first page on a worker thread; its callback replaces the group's cached topics and requeries the
 * cursor. Scrolling near the end fetches further pages from the running offset, and the shared
 * state field lets scrolling start a page request only while it is 0. A long press opens a menu
 * built from the user's rights, and each server action, on success, patches the cached row and
 * requeries.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.GroupTopic;
import su.normedex.sovietkate.session.Callback;

public class  GroupTopicsActivity extends BaseActivity {
	private ListView list;
	private long group_id;
	private ImageButton btn_clear;
	Cursor cursor;
	/**
	 * Topics requested per call; a first page shorter than this means the group has no more
	 * topics.
	 */
	private int page_size = 40;
	
		// 0 - есть еще данные, можно подгружать
		// 1 - подгружаем данные, новые запросы не посылать
		// 2 - ошибка
		// 3 - все данные уже подгружены
	private int state = -1;
	
	/**
	 * Topics fetched so far and the offset of the next page request; set again by each non-empty
	 * first page.
	 */
	int offset = 0;
	
	/**
	 * The group's cached topics are deleted before the result is checked, so an empty reply also
	 * empties the cache.
	 */
	private Callback callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			state = 2;
		}
		
		@Override
		public void ready(Object data) {
			ArrayList<GroupTopic> topics = (ArrayList<GroupTopic>) data;
			
			KApplication.db.deleteGroupTopics(group_id);
			
			int new_state;
			if (topics!=null&&topics.size()>0) {
				offset = topics.size();
				// A full page (40 of 40) leaves state 0 so scrolling may load more; a short one,
				// say 25, sets 3 and stops further loading.
				new_state = topics.size() >= page_size ? 0 : 3;
				state = new_state;
				KApplication.db.createCroupTopics(topics);
				// Requeried once to show the new titles and again after getUsers, so rows bind
				// again once the missing users have been requested.
				refreshOnUiThread();
				getUsers(topics);
				refreshOnUiThread();
			}
			else {
				new_state = 3;
				state = new_state;
			}
			showProgressBar(false);
		}
	};
	
	/**
	 * The tapped row's plain tag is the topic id set by the adapter.
	 */
	private android.widget.AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Helper.ShowComments(4, (Long) v.getTag(), group_id, GroupTopicsActivity.this);
		}
	};
	
	/**
	 * Returns true even without an id, so a long press never also counts as a click.
	 */
	private AdapterView.OnItemLongClickListener long_listener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {
			Long topic_id = (Long)v.getTag();
			if (topic_id != null) {
				// the adapter stores the topic author under this id
				long created_by = (long) v.getTag(R.id.new_topic);
				boolean is_closed = 1 == (int) v.getTag(R.id.tag_is_closed);
				boolean is_fixed = 1 == (int) v.getTag(R.id.tag_is_fixed);
				displayContextMenu(topic_id, created_by, is_closed, is_fixed);
			}
			return true;
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// True when the last visible row reaches the second-to-last item: with 40 rows, first
			// visible 30 and 9 visible gives 39 >= 39.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
			if (loadMore&&state==0) {
				Log.i("Kate.GroupTopicsActivity", "Loading more");
				// Set before the worker starts so the frequent scroll events do not request the
				// same page again.
				state = 1;
				loadMore();
				showProgressBar(true);
			}
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};
	
	/**
	 * Rows are created or updated instead of the group being cleared, so earlier pages stay
	 * cached.
	 */
	private Callback load_more_callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			state = 2;
			showProgressBar(false);
		}

		@Override
		public void ready(Object data) {
			if (GroupTopicsActivity.this == null || GroupTopicsActivity.this.isFinishing()) {
				return;
			}
			
			ArrayList<GroupTopic> topics = (ArrayList<GroupTopic>) data;
			
			if (topics!=null&&topics.size()>0) {
				// Offset grows by each page, e.g. 40 then 80, so the next request starts after the
				// rows already held.
				offset += topics.size();
				KApplication.db.createOrUpdateCroupTopics(topics);
				showProgressBar(false);
				// Any non-empty page keeps state 0, so the end is found only when a later request
				// returns no topics.
				state = 0;
				refreshOnUiThread();
				getUsers(topics);
				refreshOnUiThread();
			}
			else {
				showProgressBar(false);
				state = 3;
			}
		}
	};
	
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

	    @Override
	    public void afterTextChanged(Editable s) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    // The adapter's filter runs the query provider set in displayData and swaps in its cursor;
	    // the clear button shows only while there is text.
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	if (s == null) {
	    		return;
	    	}
	    	((CursorAdapter) list.getAdapter()).getFilter().filter(s);
	    	
	    	if (btn_clear != null) {
	    		btn_clear.setVisibility(s != null && s.length()>0 ? View.VISIBLE:View.GONE);
	    	}
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.topiclistscreen);
		setHeaderTitle(R.string.title_discussions);
		
		setupMenuButton();
		setupRefreshButton();

		list = (ListView) findViewById(R.id.listBOURD);
		list.setOnScrollListener(scrollListener);
		list.setOnItemClickListener(onItemClickListener);
		list.setOnItemLongClickListener(long_listener);
		EditText et_filter = (EditText) findViewById(R.id.et_filter);
		et_filter.addTextChangedListener(filterTextWatcher);
		btn_clear = findViewById(R.id.btn_clear);
		// Clearing goes through the watcher, so the list is refiltered with an empty constraint
		// and the button hides.
		btn_clear.setOnClickListener(v -> et_filter.setText(""));
		
		// The group id arrives as a String extra; missing or empty closes the screen, and a
		// non-numeric value makes Long.parseLong throw.
		String gids = getIntent().getStringExtra("su.normedex.sovietkate.gid");
		if (gids == null || gids.length() == 0) {
			finish();
			return;
		}

		group_id = Long.parseLong(gids);
		
		// Cached rows are bound first so the list shows at once; the request's callback then
		// requeries this cursor.
		displayData();
		
		getGroupTopics();
	}
	
	/**
	 * Loads the page at offset 0 for both startup and refresh; the worker marks state 1 before the
	 * request.
	 */
	private void getGroupTopics() {
		new Thread() {
			@Override
			public void run() {
				state = 1;
				showProgressBar(true);
				KApplication.session.getGroupTopics(group_id, null, 0, page_size, 0, callback, GroupTopicsActivity.this);
			}
		}.start();
	}
	
	/**
	 * Uses updated_by, duplicates included, because each row shows the name of its last updater.
	 */
	private void getUsers(ArrayList<GroupTopic> topics) {
		ArrayList<Long> user_ids = new ArrayList<>();
		for (GroupTopic t : topics) {
			user_ids.add(t.updated_by);
		}
		KApplication.getMissingUsers(user_ids);
	}
	
	/**
	 * Without a session nothing is requested and state stays 1, so scrolling starts no further
	 * page loads.
	 */
	private void loadMore() {
		new Thread() {
			@Override
			public void run() {
				if (KApplication.session == null) {
					return;
				}
				KApplication.session.getGroupTopics(group_id, null, 0, page_size, offset, load_more_callback, GroupTopicsActivity.this);
			}
		}.start();
	}
	
	/**
	 * The filter provider replaces the cursor field with a query for the typed constraint, moving
	 * lifecycle management to the new cursor; errors are reported and shown as a toast.
	 */
	private void displayData() {
		try {
			cursor = KApplication.db.fetchGroupTopics(group_id, "");
			startManagingCursor(cursor);
			GroupTopicsAdapter adapter = new GroupTopicsAdapter(this, cursor);
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					stopManagingCursor(cursor);
					cursor = KApplication.db.fetchGroupTopics(group_id, constraint.toString());
					startManagingCursor(cursor);
					
					return cursor;
				}
			});

			list.setAdapter(adapter);
		}
		catch (Exception ex) {
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Callable from worker threads: the requery is posted to the UI thread and acts on whichever
	 * cursor the filter last installed.
	 */
	private void refreshOnUiThread() {
		if (isFinishing()) {
			return;
		}
		
		runOnUiThread(new Runnable(){public void run() {
			if (cursor != null) {
				cursor.requery();
			}
		}});
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.group_topics, menu);

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		switch (item_id) {
		case R.id.new_topic:
			ShowNewTopicActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sends the group id as a long extra, under a different key from the String extra this screen
	 * reads.
	 */
	private void ShowNewTopicActivity() {
		Intent i = new Intent();
		i.setClass(this, NewGroupTopicActivity.class);
		i.putExtra("su.normedex.sovietkate.group_id", group_id);
		startActivity(i);
	}
	
	@Override
	protected void onRefreshButton() {
		getGroupTopics();
	}
	
	/**
	 * Copy link and view comments are always listed; rename for the author or an admin or editor;
	 * fix or unfix and close or open for admins and editors; delete for the author or a moderator.
	 * Each entry carries a code because positions differ by user: with no rights the list is copy
	 * link, view comments, so position 1 gives code 3. Any throwable, such as from parsing the
	 * session id, is reported.
	 */
	private void displayContextMenu(final long topic_id, final long created_by, final boolean is_closed, final boolean is_fixed) {
		try {
			final ArrayList<MenuItemDetails> menus = new ArrayList<>();
			menus.add(new MenuItemDetails(R.string.copy_link, 2));
			long my_id = Long.parseLong(KApplication.session.getMid());
			if (my_id == created_by || KApplication.db.isAdminOrEditorInGroup(my_id, group_id)) {
				menus.add(new MenuItemDetails(R.string.rename, 4));
			}
			if (KApplication.db.isAdminOrEditorInGroup(my_id, group_id)) {
				if (is_fixed) {
					menus.add(new MenuItemDetails(R.string.unfix, 8));
				} else {
					menus.add(new MenuItemDetails(R.string.fix, 7));
				}
				if (is_closed) {
					menus.add(new MenuItemDetails(R.string.open_topic, 6));
				} else {
					menus.add(new MenuItemDetails(R.string.close_topic, 5));
				}
			}
			if (my_id == created_by|| KApplication.db.isModerInGroup(my_id, group_id)) {
				menus.add(new MenuItemDetails(R.string.delete, 1));
			}
			menus.add(new MenuItemDetails(R.string.view_comments, 3));
			
			AlertDialog dlg = new AlertDialog.Builder(this)
				.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						final MenuItemDetails details = menus.get(item);
						switch (details.code) {
						case 1:
							confirmRemoveGroupTopic(topic_id);
							break;
						case 2:
							copyGroupTopicLink(topic_id);
							break;
						case 3:
							Helper.ShowComments(4, topic_id, group_id, true, GroupTopicsActivity.this);
							break;
						case 4:
							showEditTitleDialog(topic_id);
							break;
						case 5:
							closeAndOpenTopic(topic_id, false);
							break;
						case 6:
							closeAndOpenTopic(topic_id, true);
							break;
						case 7:
							fixUnfixTopic(topic_id, true);
							break;
						case 8:
							fixUnfixTopic(topic_id, false);
							break;
						}
					}
				})
				.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
		catch(Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}
	
	private void copyGroupTopicLink(long topic_id) {
		Helper.copyGroupTopicLink(topic_id, group_id, this);
	}
	
	private void confirmRemoveGroupTopic(final long topic_id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_delete_group_topic)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					removeGroupTopic(topic_id);
				}
			})
			.setNegativeButton(R.string.cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Deletes on a worker thread; the cached row is removed and the list requeried only when the
	 * server replies true.
	 */
	protected void removeGroupTopic(final long topic_id) {
		showProgressBar(true);

		final Callback callback_delete = new Callback(this) {
			@Override
			public void error(Throwable ex) {
				super.error(ex);
				showProgressBar(false);
			}

			@Override
			public void ready(Object data) {
				showProgressBar(false);
				if((Boolean)data)
				{
					KApplication.db.deleteGroupTopic(topic_id);
					refreshOnUiThread();
				}
			}
		};

		Thread t = new Thread() {
			@Override
			public void run() {
				KApplication.session.deleteGroupTopic(group_id, topic_id, callback_delete, GroupTopicsActivity.this);
			}
		};
		t.start();
	}
	
	/**
	 * Opens the topic when _is_open is true and closes it otherwise, then passes that same flag to
	 * the cached row once the server replies true.
	 */
	private void closeAndOpenTopic(final long topic_id, final boolean _is_open) {
		showProgressBar(true);
		
		final Callback callback_close = new Callback(this) {
			@Override
			public void error(Throwable ex) {
				super.error(ex);
				showProgressBar(false);
			}

			@Override
			public void ready(Object data) {
				showProgressBar(false);
				if((Boolean)data)
				{
					KApplication.db.updateTopicCloseFlag(topic_id, _is_open);
					refreshOnUiThread();
				}
			}
		};
		
		Thread t = new Thread() {
			@Override
			public void run() {
				if(_is_open) {
					KApplication.session.openTopic(group_id, topic_id, callback_close, GroupTopicsActivity.this);
				}
				else {
					KApplication.session.closeTopic(group_id, topic_id, callback_close, GroupTopicsActivity.this);
				}
			}
		};
		t.start();
	}
	
	/**
	 * The cached fixed flag changes only when the server replies true.
	 */
	private void fixUnfixTopic(final long topic_id, final boolean fix) {
		showProgressBar(true);
		
		final Callback callback_fix = new Callback(this) {
			@Override
			public void error(Throwable ex) {
				super.error(ex);
				showProgressBar(false);
			}

			@Override
			public void ready(Object data) {
				showProgressBar(false);
				if((Boolean)data)
				{
					KApplication.db.updateTopicFixedFlag(topic_id, fix);
					refreshOnUiThread();
				}
			}
		};
		
		Thread t = new Thread() {
			@Override
			public void run() {
				if(fix) {
					KApplication.session.fixTopic(group_id, topic_id, callback_fix, GroupTopicsActivity.this);
				}
				else {
					KApplication.session.unfixTopic(group_id, topic_id, callback_fix, GroupTopicsActivity.this);
				}
			}
		};
		t.start();
	}
	
	/**
	 * The editor is prefilled with the cached title, caret after its last character; Save sends
	 * the text as typed, even if empty.
	 */
	private void showEditTitleDialog(long topic_id) {
		View view = LayoutInflater.from(this).inflate(R.layout.edittext_dialog, null);
		EditText et_message = view.findViewById(R.id.et_message);
		et_message.setHint(R.string.title);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view)
			.setPositiveButton(R.string.save,
				(dlg, whichButton) -> {
					String text = et_message.getText().toString();
					editTopicTitle(topic_id, text);
				}
			)
			.setNegativeButton(R.string.cancel, null);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
		
		String old_title = KApplication.db.fetchTopicTitle(topic_id);
		et_message.setText(old_title);
		et_message.setSelection(old_title.length());
		
		// The keyboard request runs 20 ms later, after the dialog has been shown.
		et_message.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) 
						getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(et_message, 1);
			}
		}, 20);
	}
	
	/**
	 * The cached title is written only when the server replies true, then the list is requeried.
	 */
	private void editTopicTitle(final long topic_id, final String title) {
		showProgressBar(true);
		
		final Callback callback_edit = new Callback(this) {
			@Override
			public void error(Throwable ex) {
				super.error(ex);
				showProgressBar(false);
			}

			@Override
			public void ready(Object data) {
				showProgressBar(false);
				if((Boolean)data)
				{
					KApplication.db.updateTopicTitle(topic_id, title);
					refreshOnUiThread();
				}
			}
		};
		
		Thread t = new Thread() {
			@Override
			public void run() {
				KApplication.session.editTopic(group_id, topic_id, title, callback_edit, GroupTopicsActivity.this);
			}
		};
		t.start();
	}
}
