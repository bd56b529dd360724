package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.Newsfeed;
import su.normedex.sovietkate.api.SearchDialogItem;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.history.SearchHistoryHelper;
import su.normedex.sovietkate.session.Callback;

/**
 * Search screen. The extras choose what is searched: users (the default; "members_for_group"
 * limits it to a community's members; city, age, sex and the rest are set on
 * SearchParamsActivity), communities ("search_group"), news ("search_news", with a "hashtag" to
 * search at once), audio ("search_audio", "search_audio_artist"), video ("search_video") or
 * messages ("search_messages", within "peer_id" when given, else with conversations too). With
 * "select_user", "select_audio" or "select_video" a tap returns the item to the caller: "user_id"
 * (as text), "audio_id" and "owner_id", or "video_id" and "owner_id".
 */
public class SearchActivity extends BaseActivity {

	private static final int USERS = 0;
	private static final int GROUPS = 1;
	private static final int NEWS = 2;
	private static final int AUDIO = 3;
	private static final int VIDEO = 4;
	private static final int MESSAGES = 5;

	private static final long PAGE_SIZE = 50;
	private static final int REQUEST_PARAMS = 1;

	private int type = USERS;
	private boolean select;
	private Long members_for_group;
	private Long peer_id;
	/** What SearchParamsActivity returned for people search, or null while none is set. */
	private Intent params;

	private AutoCompleteTextView tb_search;
	private ListView lv_list;
	private ListView lv_dialogs;

	private UsersListAdapter users_adapter;
	private ArrayAdapter<String> groups_adapter;
	private ArrayList<Group> groups = new ArrayList<Group>();
	private SearchedNewsAdapter news_adapter;
	private AudioListAdapter audio_adapter;
	private VideoListAdapter video_adapter;
	private SearchedMessagesAdapter messages_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (KApplication.session == null) {
			finish();
			return;
		}
		setContentView(R.layout.search_wall);
		setHeaderTitle(R.string.search);

		Intent intent = getIntent();
		if (intent.getBooleanExtra("su.normedex.sovietkate.search_group", false)) {
			type = GROUPS;
		} else if (intent.getBooleanExtra("su.normedex.sovietkate.search_news", false)) {
			type = NEWS;
		} else if (intent.getBooleanExtra("su.normedex.sovietkate.search_audio", false)
				|| intent.getBooleanExtra("su.normedex.sovietkate.select_audio", false)) {
			type = AUDIO;
			select = intent.getBooleanExtra("su.normedex.sovietkate.select_audio", false);
		} else if (intent.getBooleanExtra("su.normedex.sovietkate.search_video", false)
				|| intent.getBooleanExtra("su.normedex.sovietkate.select_video", false)) {
			type = VIDEO;
			select = intent.getBooleanExtra("su.normedex.sovietkate.select_video", false);
		} else if (intent.getBooleanExtra("su.normedex.sovietkate.search_messages", false)) {
			type = MESSAGES;
			long peer = intent.getLongExtra("su.normedex.sovietkate.peer_id", 0);
			peer_id = peer != 0 ? peer : null;
		} else {
			type = USERS;
			select = intent.getBooleanExtra("su.normedex.sovietkate.select_user", false);
			long gid = intent.getLongExtra("su.normedex.sovietkate.members_for_group", 0);
			members_for_group = gid != 0 ? gid : null;
		}

		lv_list = (ListView) findViewById(R.id.lv_serach_list);
		lv_list.setOnItemClickListener(itemClick);
		lv_dialogs = (ListView) findViewById(R.id.lv_search_dialogs);
		lv_dialogs.setOnItemClickListener(dialogClick);

		tb_search = (AutoCompleteTextView) findViewById(R.id.tb_search);
		// Saved queries are offered as the field is typed into.
		tb_search.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				new ArrayList<String>(SearchHistoryHelper.getItems(this))));
		tb_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					onSearch();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch();
			}
		});
		// People search sets city, age, sex and the rest on its own screen.
		if (type == USERS) {
			View btn_params = findViewById(R.id.btn_search_params);
			btn_params.setVisibility(View.VISIBLE);
			btn_params.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SearchActivity.this, SearchParamsActivity.class);
					if (params != null)
						intent.putExtras(params);
					startActivityForResult(intent, REQUEST_PARAMS);
				}
			});
		}

		// A hashtag or an artist given by the caller is searched at once.
		String initial = type == NEWS ? intent.getStringExtra("su.normedex.sovietkate.hashtag")
				: type == AUDIO ? intent.getStringExtra("su.normedex.sovietkate.search_audio_artist") : null;
		if (!TextUtils.isEmpty(initial)) {
			tb_search.setText(initial);
			onSearch();
		}
	}

	private void onSearch() {
		final String q = tb_search.getText().toString().trim();
		// Messages may be listed without a query inside one dialog, and people by their parameters;
		// the rest need one.
		if (q.length() == 0 && !(type == MESSAGES && peer_id != null) && params == null)
			return;
		if (q.length() > 0)
			SearchHistoryHelper.addItem(q, this);
		showProgressBar(true);
		new Thread() {
			@Override
			public void run() {
				switch (type) {
					case GROUPS:
						KApplication.session.searchGroup(q, PAGE_SIZE, 0L, "members_count", callback, SearchActivity.this);
						break;
					case NEWS:
						KApplication.session.searchNews(q, null, 1, null, null, PAGE_SIZE, 0, 0, callback, SearchActivity.this);
						break;
					case AUDIO:
						KApplication.session.searchAudio(q, null, null, null, PAGE_SIZE, 0L, callback, SearchActivity.this);
						break;
					case VIDEO:
						KApplication.session.searchVideo(q, null, null, PAGE_SIZE, 0L, null, null, callback, SearchActivity.this);
						break;
					case MESSAGES:
						if (peer_id == null)
							KApplication.session.searchDialogs(q, "photo_100,online", null, dialogs_callback, SearchActivity.this);
						KApplication.session.searchMessages(q, peer_id, 0, (int) PAGE_SIZE, null, null, callback, SearchActivity.this);
						break;
					default:
						if (params != null) {
							KApplication.session.searchUserExtended(q, "photo_100,online", PAGE_SIZE, 0L, param("sort"), param("city"),
									param("country"), params.getStringExtra("su.normedex.sovietkate.hometown"), param("university_country"),
									param("university"), param("university_year"), param("sex"), param("status"), param("age_from"),
									param("age_to"), param("birth_day"), param("birth_month"), param("birth_year"), param("online"),
									param("has_photo"), param("school_country"), param("school_city"), param("school"), param("school_year"),
									params.getStringExtra("su.normedex.sovietkate.religion"), params.getStringExtra("su.normedex.sovietkate.interests"),
									params.getStringExtra("su.normedex.sovietkate.company"), params.getStringExtra("su.normedex.sovietkate.position"),
									members_for_group, callback, SearchActivity.this);
							break;
						}
						KApplication.session.searchUser(q, "photo_100,online", PAGE_SIZE, 0L, null, null, null, null, null, null, null,
								null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
								members_for_group, callback, SearchActivity.this);
						break;
				}
			}
		}.start();
	}

	private Integer param(String name) {
		return params.getIntExtra("su.normedex.sovietkate." + name, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PARAMS || resultCode != RESULT_OK || data == null)
			return;
		params = data;
		String label = data.getStringExtra("su.normedex.sovietkate.label_for_button");
		((TextView) findViewById(R.id.btn_search_params)).setText(label != null ? label : getString(R.string.search_params));
		onSearch();
	}

	private Callback callback = new Callback(this) {
		@Override
		public void ready(final Object data) {
			showProgressBar(false);
			if (isFinishing())
				return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayResult(data);
				}
			});
		}

		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			super.error(ex);
		}
	};

	private Callback dialogs_callback = new Callback(this) {
		@Override
		@SuppressWarnings("unchecked")
		public void ready(final Object data) {
			if (isFinishing())
				return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ArrayList<SearchDialogItem> found = (ArrayList<SearchDialogItem>) data;
					lv_dialogs.setAdapter(new SearchedDialogsAdapter(SearchActivity.this, found));
					lv_dialogs.setVisibility(found != null && found.size() > 0 ? View.VISIBLE : View.GONE);
				}
			});
		}
	};

	@SuppressWarnings("unchecked")
	private void displayResult(Object data) {
		switch (type) {
			case GROUPS:
				groups = data != null ? (ArrayList<Group>) data : new ArrayList<Group>();
				ArrayList<String> names = new ArrayList<String>();
				for (Group group : groups)
					names.add(group.name);
				groups_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
				lv_list.setAdapter(groups_adapter);
				break;
			case NEWS:
				if (news_adapter != null)
					news_adapter.destroy();
				news_adapter = new SearchedNewsAdapter(this, data instanceof Newsfeed ? (Newsfeed) data : null);
				lv_list.setAdapter(news_adapter);
				break;
			case AUDIO:
				if (audio_adapter == null) {
					audio_adapter = new AudioListAdapter(this, 4);
					lv_list.setAdapter(audio_adapter);
				}
				audio_adapter.displayNewData(data != null ? (ArrayList<Audio>) data : new ArrayList<Audio>());
				break;
			case VIDEO:
				if (video_adapter == null) {
					video_adapter = new VideoListAdapter(this);
					lv_list.setAdapter(video_adapter);
				}
				video_adapter.displayNewData(data != null ? (ArrayList<Video>) data : new ArrayList<Video>());
				break;
			case MESSAGES:
				if (messages_adapter != null)
					messages_adapter.Destroy();
				User me = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
				messages_adapter = new SearchedMessagesAdapter(this, data != null ? (ArrayList<Message>) data : new ArrayList<Message>(), me);
				lv_list.setAdapter(messages_adapter);
				break;
			default:
				if (users_adapter == null) {
					users_adapter = new UsersListAdapter(this);
					lv_list.setAdapter(users_adapter);
				}
				users_adapter.displayData((ArrayList<User>) data);
				break;
		}
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (type) {
				case GROUPS:
					if (position < groups.size()) {
						Group group = groups.get(position);
						KApplication.db.createOrUpdateGroup(group, false);
						Helper.showGroup(group.gid, SearchActivity.this);
					}
					break;
				case NEWS:
					if (view.getTag() instanceof NewsItemTag)
						SearchedNewsClickHelper.newsItemClick((NewsItemTag) view.getTag(), SearchActivity.this);
					break;
				case AUDIO: {
					Audio audio = audio_adapter.audios.get(position);
					if (select) {
						Intent data = new Intent();
						data.putExtra("audio_id", audio.aid);
						data.putExtra("owner_id", audio.owner_id);
						setResult(RESULT_OK, data);
						finish();
					} else {
						AudioClickHelper.PlayAudio(audio, SearchActivity.this, audio_adapter.audios, false, 4);
					}
					break;
				}
				case VIDEO: {
					Video video = (Video) video_adapter.getItem(position);
					if (select) {
						Intent data = new Intent();
						data.putExtra("video_id", video.vid);
						data.putExtra("owner_id", video.owner_id);
						setResult(RESULT_OK, data);
						finish();
					} else {
						new VideoMenu(SearchActivity.this, null, null).display(null, video.vid, video.owner_id, null,
								String.valueOf(video.owner_id).equals(KApplication.session.getMid()), video.user_likes, false, video, null, null, null);
					}
					break;
				}
				case MESSAGES: {
					Message message = (Message) messages_adapter.getItem(position);
					// The dialog opens around the found message.
					Intent intent = new Intent(SearchActivity.this, DialogAttachmentsActivity.class);
					intent.putExtra("chat_id", message.chat_id != null ? message.chat_id : 0L);
					intent.putExtra("user_id", message.uid);
					intent.putExtra("message_id", message.mid);
					startActivity(intent);
					break;
				}
				default: {
					User user = (User) view.getTag();
					if (user == null)
						return;
					// The caller reads the picked user from the database.
					KApplication.db.createOrUpdateUser(user, false);
					if (select) {
						Intent data = new Intent();
						data.putExtra("user_id", String.valueOf(user.uid));
						setResult(RESULT_OK, data);
						finish();
					} else {
						Helper.ShowProfile(user.uid, SearchActivity.this);
					}
					break;
				}
			}
		}
	};

	/** Opens the conversation found; the row's tags give its id and kind (user, community or chat). */
	private AdapterView.OnItemClickListener dialogClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object kind = view.getTag(R.id.search_dialog_item_type);
			if (kind == SearchDialogItem.SDIType.EMAIL)
				return;
			long tag = (Long) view.getTag();
			Intent intent = new Intent(SearchActivity.this, MessageThreadActivity.class);
			if (kind == SearchDialogItem.SDIType.CHAT)
				intent.putExtra("su.normedex.sovietkate.chat_id", tag);
			else
				intent.putExtra("su.normedex.sovietkate.message_uid", kind == SearchDialogItem.SDIType.GROUP ? User.groupIdToVirtualUserId(tag) : tag);
			startActivity(intent);
		}
	};

	@Override
	protected void onDestroy() {
		if (lv_list != null)
			lv_list.setAdapter(null);
		if (news_adapter != null)
			news_adapter.destroy();
		if (messages_adapter != null)
			messages_adapter.Destroy();
		super.onDestroy();
	}
}
