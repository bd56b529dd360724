/*
 * Shows the account's news feed from a local database cursor and keeps it filled from the session
 * API. onCreate reads the saved source filter and paging token, builds the cursor with fetchData,
 * and may schedule a delayed refresh; onCreateView then attaches a NewsCursorAdapter over that
 * cursor. Refreshes and scroll-triggered page loads run on worker threads and finish in callbacks
 * that write to the database and requery the cursor on the UI thread. The shared fields state,
 * from, count and cursor tie these paths together: state stops duplicate loads, and from carries
 * the paging token between responses. Item clicks open posts or a context menu whose actions call
 * the session and then prune or requery the local news.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.elvaza.utils.AdEvents;
import com.elvaza.utils.RepostHelper;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.NewsList;
import su.normedex.sovietkate.api.Newsfeed;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

/**
 * The fragment's menu, filter and like helpers all go through KApplication.session and
 * KApplication.db for this account.
 */
public class NewsFragment extends BaseFragment {
	/**
	 * The page size that count returns to after a refresh or after any non-empty page.
	 */
	public static int default_count = 10;
	/**
	 * The request size for the next call; it is static, so all instances share it. Empty load-more
	 * pages raise it by 10, up to 80.
	 */
	public static int count = default_count;

	NewsCursorAdapter notes;
	long account_id;
	private ListView lv_posts_news_list;
	/**
	 * Only state 0 lets the scroll listener start a load. Refresh and load-more set 1 while in
	 * flight, callbacks set 0, 2 or 3, and the broadcast receiver can put 2 or 3 back to 0.
	 */
	private int state = -1; //0 = READY, 1 = LOADING, 2 = APPEND_ERROR, 3 = FULL
	/**
	 * Static, so another screen can set it; onStart reads it, clears it, and rebuilds the cursor.
	 */
	public static boolean redisplay_data = false; //Флаг: отображаемые данные следует обновить.
	/**
	 * -1 means no position was passed; displayData then may fall back to the position saved in
	 * preferences.
	 */
	int scroll_to_pos = -1; //Позиция прокрутки, задаваемая из аргумента
	/**
	 * The paging token from the last response's new_from, used as the start of the next load-more.
	 * It is stored under "news_from" in onStop and read back in onCreate. Null or empty makes
	 * loadMore mark the feed full.
	 */
	String from = null;
	String source_ids = null; //source_ids для newsfeed.get
	boolean card_style_news = false;
    boolean old_style_news = false;

	/**
	 * initFilterParams appends ",ads_poct" to this base in the cases that use it.
	 */
	String default_filter = "post,photo,photo_tag,friend,note";
	String filter = default_filter;
	/**
	 * Set only by the photos source (-3), as 20; null otherwise.
	 */
	Integer max_photos = null;

	/**
	 * 0 - Обычная лента.
	 * 2 - Рекомендованное.
	 */
	int type = 0;
	/**
	 * Filled by the delayed getLists request. Its entries are appended to the source dialog after
	 * the built-in sources.
	 */
	private ArrayList<NewsList> newsLists = new ArrayList<NewsList>();
	/**
	 * False for the automatic start-up refresh, which may show a snackbar instead of replacing the
	 * list.
	 */
	boolean manual = true;
	/**
	 * Replaced by fetchData, which closes the previous cursor first; the adapter and the requery
	 * helpers read this field.
	 */
	Cursor cursor = null;


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.news, container, false);
        initSwipeRefreshLayout(v);
		lv_posts_news_list = (ListView) v.findViewById(R.id.lv_posts_news_list);

		lv_posts_news_list.setOnItemClickListener(onItemClickListener);
		lv_posts_news_list.setOnItemLongClickListener(onItemLongClickListener);
		lv_posts_news_list.setOnScrollListener(scrollListener);
        // Lets the list drive the collapsing header when header scrolling is on.
        if(MainActivity.isHeaderScrollEnabled())
            ViewCompat.setNestedScrollingEnabled(lv_posts_news_list, true);

		// Card-style news without the old style sets divider height to 0 below, overriding any
		// wide divider.
		setupWideDivider(card_style_news, old_style_news, lv_posts_news_list);

		//Turn off dividers.
		if ((!old_style_news) && card_style_news)
			lv_posts_news_list.setDividerHeight(0);

		// Uses the cursor built by fetchData in onCreate, which runs before onCreateView.
		displayData();

		MiniPlayer mini_player = (MiniPlayer) v.findViewById(R.id.mini_player);
		// The mini player in this layout is switched off for the news screen.
		if (mini_player != null) mini_player.setActive(false);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Without a session, no account id, filter, cursor or refresh is set up.
		if (KApplication.session == null) return;
		this.account_id = Long.parseLong(KApplication.session.getMid());

		//Using saved position.
		if (getArguments() != null)
			scroll_to_pos = getArguments().getInt("su.normedex.sovietkate.post_cursor_position", -1);

		redisplay_data = false;
		state = 0;

		// The token comes back before any load-more, so paging continues from where the last
		// instance stopped.
		restoreFrom();

        old_style_news = NewsCursorAdapter.getOldStyleFlag(getActivity());
		card_style_news = NewsCursorAdapter.getCardStyleFlag(getActivity());
		// Must come before fetchData, because fetchData reads filter and type to choose what to
		// query.
		initFilterParams(getSelectedFilterId());
		fetchData();

		//Refresh the data if no data was saved from previous instance of this activity.
		if (savedInstanceState == null && isRefreshNewsOnStartEnabled() && KApplication.online.isEnabled()) {
			// The refresh starts 500 ms later and runs on a worker thread through refreshInThread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					refreshInThread(false);
				}
			}, 500);
			state = 3; //Prevent auto-loading on a first scroll.
		}

		// The user's news lists load 3 seconds after creation, so the source dialog can offer them
		// later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				getNewsLists();
			}
		}, 3000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered here to pair with the registration in onResume, so new-news broadcasts are
		// handled only while resumed.
		getActivity().unregisterReceiver(mIntentReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		// On this action, mIntentReceiver requeries the cursor and may re-enable load-more.
		filter.addAction("su.normedex.sovietkate.intent.action.new_news");
		getActivity().registerReceiver(mIntentReceiver, filter);
	}

	public void onStart() {
		super.onStart();

		//Данные могли поменяться, если в это время другое Activity сменило БД.
		if (redisplay_data) {
			redisplay_data = false;

			fetchData();
			// The adapter exists by now, because onCreateView runs before onStart.
			notes.changeCursor(cursor);
		}
	}

	public void onStop() {
		super.onStop();
		// The paging token is saved on every stop, so the next onCreate can restore it.
		storeFrom();
		// The scroll position is saved only when new posts are not forced to the top, matching the
		// restore condition in displayData.
		if (!shouldDisplayNewPosts())
			saveScrollPos();
	}

	@Override
	public void onDestroy() {
		// The adapter is detached from the list before destroy() is called and the reference is
		// cleared.
		lv_posts_news_list.setAdapter(null);
		if (notes != null)
			notes.destroy();
		notes = null;
		super.onDestroy();
		cursor = null;
	}

	@Override
	public void jumpTop() {
		if (lv_posts_news_list != null)
        	lv_posts_news_list.setSelection(0);
	}

	@Override
	protected void onRefreshButton() {
		refreshInThread(true);
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Only with header scrolling on does the app bar's bottom behavior need this fragment's
        // snackbar container and mini player.
        if(!MainActivity.isHeaderScrollEnabled())
            return;

		View barLayout = getActivity().findViewById(R.id.bar_layout);
		if(barLayout == null)
			return;

		// The app bar's layout behavior is cast to FixedBottomBehavior and handed both views.
		CoordinatorLayout.LayoutParams barLayoutParams = (CoordinatorLayout.LayoutParams)barLayout.getLayoutParams();
		((FixedBottomBehavior) barLayoutParams.getBehavior()).
				setLayout(getView().findViewById(R.id.snackbar_container), (MiniPlayer) getView().findViewById(R.id.mini_player));
	}

    @Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request 11 returns a group_id and the repost ids. A RepostHelper dialog is opened
			// with them, and a successful repost requeries the list through repostCallback.
			case 11: {
				if (resultCode == Activity.RESULT_OK) {
					long group_id = data.getLongExtra("group_id", 0);
					long repost_post_id = data.getLongExtra("repost_post_id", 0);
					long repost_post_owner_id = data.getLongExtra("repost_post_owner_id", 0);
					new RepostHelper(((BaseActivity) getActivity()), repostCallback)
							.createRepostDialog(repost_post_id, repost_post_owner_id, group_id, false);
				}
			}
			break;
		}
	}

	@Override
	protected boolean fillMenuItems(final Menu menu) {
		// Item id 61 is the one onOptionsItemSelected routes to showSourcesDialog.
		menu.add(0, 61, 7000, R.string.filter);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case 61: {
				showSourcesDialog();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	//Получаем курсор новостей из БД с учетом настроек отображения.
	private void fetchData() {
		// Any previous cursor is released before the field is replaced, so only one cursor stays
		// open.
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean show_status = prefs.getBoolean(getString(R.string.news_show_status_key), true);
		boolean show_photo = prefs.getBoolean(getString(R.string.news_show_photo_key), true);
		boolean show_post = prefs.getBoolean(getString(R.string.news_show_post_key), true);
		boolean show_video = prefs.getBoolean(getString(R.string.news_show_video_key), true);
		boolean show_friend = prefs.getBoolean(getString(R.string.news_show_friend_key), true);

		//Для этих фильтров настройки отображения не применяются.
		if (filter.equals("audio") || filter.equals("video") || filter.contains("wall_photo") || (type == 2)) {
			show_status = true;
			show_photo = true;
			show_post = true;
			show_video = true;
			show_friend = true;
		}

		// The account id and type go with the query, so each source type reads its own stored
		// items.
		cursor = KApplication.db.fetchPostNews(show_status, show_photo, show_post, show_video, show_friend, account_id, type);
		startManagingCursor(cursor);
	}

	private void reFetchData() {
		fetchData();
		// The adapter is null before onCreateView; in that case only the cursor field is rebuilt.
		if (notes != null)
			notes.changeCursor(cursor);
	}

	private void displayData() {
		notes = new NewsCursorAdapter((BaseActivity) getActivity(), cursor, this);
		lv_posts_news_list.setAdapter(notes);
		// A position from the arguments (the widget) comes before the one saved in onStop.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		// If new posts are shown at the top, nothing is restored and the list starts at position
		// 0.
		if (scroll_to_pos >= 0)
			lv_posts_news_list.setSelection(scroll_to_pos);
		else if (!shouldDisplayNewPosts())
			lv_posts_news_list.setSelectionFromTop(prefs.getInt("news_pos_" + account_id, 0), prefs.getInt("news_offset_" + account_id, 0));
	}

	private void saveScrollPos() {
		// The first child's top offset is saved with the position. For example, position 12 with
		// top -40 later restores through setSelectionFromTop(12, -40) to the same pixel.
		View first = lv_posts_news_list.getChildAt(0);
		// The keys carry the account id, so each account keeps its own scroll position.
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
				.putInt("news_pos_" + account_id, lv_posts_news_list.getFirstVisiblePosition())
				.putInt("news_offset_" + account_id, first == null ? 0 : first.getTop()).commit();
	}

	private void storeFrom() {
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("news_from", from).commit();
	}

	private void restoreFrom() {
		from = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("news_from", null);
	}

	void hideSnackbar() {
		// getView is null once the view is gone; in that case the call does nothing.
		View snack_bar_container = getView() == null ? null : getView().findViewById(R.id.snackbar_container);
		if (snack_bar_container != null)
			snack_bar_container.setVisibility(View.GONE);
	}
	
	/**
	 * Handles refresh results, the first page of the feed.
	 */
	Callback callback = new Callback(getActivity()) {
		@Override
		public void ready(Object data) {
			try {
				Newsfeed ns = (Newsfeed) data;
				// A response without items marks the feed full, so scrolling starts no load.
				if (ns.items == null) {
					state = 3;
					return;
				}
				AdEvents.reportLoad(ns.items);
				state = 0;

                // An automatic refresh over a non-empty cached list only offers a snackbar, unless
                // new posts are forced to the top. A null cursor passes the count check too. A
                // manual refresh, or an empty cache, replaces the stored news at once.
                if (!manual && (cursor == null || cursor.getCount() != 0) && !shouldDisplayNewPosts()) {
                    displaySnackBar(ns);
                } else {
                    displayNewPosts(ns, true);
                }
			}
			finally {
				// In finally, so the progress bar goes away even on the early return or a failed
				// cast.
				showProgressBar(false);
			}
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
			// State 2 stops scroll loads until the broadcast receiver resets it.
			state = 2;
		}
	};

	/**
	 * With a null start token this requests the first page, sized by the shared count. Type 2 uses
	 * the recommended feed with no source or filter.
	 */
	void Refresh(boolean manual) {
		this.manual = manual;
		if (type == 2)
			KApplication.session.getRecommendedNews(null, count, null, null, max_photos, callback, getActivity());
		else {
			KApplication.session.getNews(null, count, null, null, source_ids, filter, max_photos, callback, getActivity());
			MessageThreadFragment.onlineWarning(getActivity());
			MessageThreadFragment.setOffline();
		}
	}

    static boolean shouldDisplayNewPosts(){
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("key_show_new_posts", false);
    }

    /**
     * Nothing is stored yet; the fetched page is written only if the user taps the snackbar.
     */
    private void displaySnackBar(Newsfeed ns){
        if (ns.items.size() == 0)
            return;

		// This compares the first fetched item's date with the newest stored date. For example,
		// fetched 1000 against stored 900 shows the snackbar, while a fetched 900 does not.
		long fetch_date = ns.items.get(0).date;
        long last_date = KApplication.db.getLastNewsDate2(account_id, type);

		if(fetch_date > last_date && getActivity() != null && !getActivity().isFinishing()){
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// The view can be gone by the time the UI thread runs this.
					if(getView() == null)
						return;

					View snack_bar_container = getView().findViewById(R.id.snackbar_container);
					snack_bar_container.setVisibility(View.VISIBLE);
					snack_bar_container.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View snack_bar_container) {
							// Tapping writes the held page into the database and scrolls to the
							// top.
							displayNewPosts(ns, true);
                            snack_bar_container.setVisibility(View.GONE);
							lazyReport("SNACK_CLICK");
						}
					});

					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.animator.up);
					snack_bar_container.startAnimation(anim);
					// The snackbar hides itself 15 seconds after it appears.
					snack_bar_container.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            hideSnackbar();
                        }
                    }, 15000);

					lazyReport("SNACK_DISPLAY");
				}
			});

		}
    }

    /**
     * Replaces the stored news for this account and type with the page. It takes the page's token
     * so paging continues after it, requeries the list and refreshes the widget.
     */
    private void displayNewPosts(Newsfeed ns, boolean scroll_to_top){
        from = ns.new_from;
        Log.i("NewsFragment", "from=" + from);
        KApplication.db.deleteAndCreateNews(ns, account_id, type);
        requeryOnUiThread(scroll_to_top);
        KateWidgetMed.refresh(KApplication.current);
    }
	
	//Возвращенные мне данные обновленной ленты.
    final Callback callback_load_more = new Callback(getActivity()) {
		public void ready(final Object data) {
			final Newsfeed ns = (Newsfeed) data;
			AdEvents.reportLoad(ns.items);

			//Пустой ответ: пробуем загрузить еще с большим count, но не больше 80.
			if (ns.items.size() == 0) {
				if (count < 8 * 10) {
					count += 10;
					loadMore();
					return;
				}
			} else
				count = default_count;

			// The token is updated even for an empty last page.
			from = ns.new_from;
			Log.i("NewsFragment", "from=" + from);
			// This call appends the page to the stored news, where a refresh replaces it.
			KApplication.db.createNews(ns, account_id, type);
			if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The state change runs on the UI thread together with the requery. State
						// 0 allows the next load; an empty page sets 3.
						if (ns.items.size() > 0 && cursor != null)
							cursor.requery();
						if (ns.items.size() > 0)
							state = 0;
						else
							state = 3;
					}
				});
			showProgressBar(false);
		}

		public void error(Throwable e) {
			super.error(e);
			state = 2;
			showProgressBar(false);
		}
	};

	private void loadMore() {
		// Without a token there is no next page, so the feed is marked full and the spinner is
		// hidden.
		if (TextUtils.isEmpty(from)) {
			Log.i("NewsFragment", "loadMore canceled because from = " + from + ". Refresh enabled = " + isRefreshNewsOnStartEnabled());
			state = 3;
			showProgressBar(false);
			return;
		}
		// The request runs on a new thread so the scroll listener's UI thread does not wait for
		// it.
		Thread t = new Thread() {
			public void run() {
				if (KApplication.session == null) return;
				if (type == 2)
					KApplication.session.getRecommendedNews(null, count, null, from, max_photos, callback_load_more, getActivity());
				else {
					KApplication.session.getNews(null, count, null, from, source_ids, filter, max_photos, callback_load_more, getActivity());
					MessageThreadFragment.setOffline();
				}
			}
		};
		t.start();
	}
	
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.i("NewsFragment", "Broadcast received");
			// Other code can add news, so the list is requeried here.
			cursor.requery();
			// With fewer than 100 rows, a failed or full feed goes back to ready so scrolling can
			// try again. For example, 40 rows in state 3 become state 0.
			if ((state == 2 || state == 3) && cursor.getCount() < 100)
				state = 0;
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(final AbsListView view, int scrollState) {
		}
		
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
			if (totalItemCount == 0) return; //список пуст

			//Подгружаем, когда до конца списка остается не больше двух элементов
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
				if (state == 0) {
					Log.i("NewsFragment", "Loading more");
					state = 1;
					showProgressBar(true);
					loadMore();
				}
			}

            // Runs on every scroll callback, whether or not a load started.
            reportAdImpressionIfRequired(view);
		}
	};
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            try {
                // The adapter stores a NewsItemTag on each row view; rows without one do nothing.
                NewsItemTag tag = (NewsItemTag) view.getTag();
                if (tag == null)
                    return;

                // With the click preference at "0", taps open posts and ads directly, and other
                // item types open the context menu.
                if (clickOpensNews()) {

                    boolean is_ad = tag.type.equals("ads");
                    if (tag.type.equals("post") || is_ad)
                        showWallPostFromNews(tag._id, is_ad, tag.wall_owner_id + "_" + tag.post_id, tag.ad_data, tag.track_code);
                    else
                        CreateContextMenu(tag);

                } else {
                    CreateContextMenu(tag);
                }
            }
            catch (Throwable ex){
                Helper.reportError(ex);
                ex.printStackTrace();
                if(ex instanceof OutOfMemoryError)
                    KApplication.getImageLoader().clearMemoryCache();
            }
        }
    };
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id) {
            try {
                // When taps already open the menu, the long click returns false and is not
                // consumed.
                if (!clickOpensNews()) {
                    return false;
                }
                final NewsItemTag tag = (NewsItemTag) view.getTag();
                if (tag != null)
                    CreateContextMenu(tag);
            }
            catch (Throwable ex){
                Helper.reportError(ex);
                ex.printStackTrace();
                if(ex instanceof OutOfMemoryError)
                    KApplication.getImageLoader().clearMemoryCache();
            }
            return true;
        }
    };

	//Context menu
	protected void CreateContextMenu(final NewsItemTag tag) {
		final String photo_owner_id = tag.photo_owner_id;
		final String album_id = tag.album_id;
		final String post_id = tag.post_id;
		final String post_owner_id = tag.wall_owner_id;
		final boolean is_graffiti = tag.is_graffiti;
		final String friends = tag.friends;
		final String friend_ids = tag.friend_ids;

		final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();

		if (tag.type.equals("post") || tag.type.equals("ads")) {
			// The open-post entry is needed only when a tap does not open the post itself.
			if (!clickOpensNews()) {
				String item_title = getString(R.string.to_news) + " (" + getString(R.string.details) + ")";
				menus.add(new MenuItemDetails(item_title, 11));
			}
			if (tag.comment_can_post)
				menus.add(new MenuItemDetails(R.string.comment, 2));
			menus.add(new MenuItemDetails(R.string.show_people_who_liked, 8));
			menus.add(new MenuItemDetails(R.string.show_people_who_reposted, 18));
		}
		if (!is_graffiti && album_id != null && !album_id.equals("")) {
			menus.add(new MenuItemDetails(R.string.album_all, 3));
		}
		if (tag.type.equals("post") || tag.type.equals("ads"))
			menus.add(new MenuItemDetails(R.string.copy, 7)); //News Copy

		// For example, friends "A, B" give codes 100 and 101, which map back to entries 0 and 1 of
		// friend_ids.
		if (tag.type.equals("friend")) { //В названии друг, name - список [друзей], на которых можно перейти
			String[] f_names = friends.split(", ");
			if (f_names != null && f_names.length > 0) {
				for (int i = 0; i < f_names.length; i++) {
					menus.add(new MenuItemDetails(f_names[i], i + 100));
				}
			}
		}
        if (tag.type.equals("post") || tag.type.equals("photo") || tag.type.equals("ads") || tag.type.equals("wall_photo") || tag.type.equals("photo_tag")) {
            menus.add(new MenuItemDetails(R.string.ignore_item, 24));
        }
		// The || and && groups as: post, or a non-graffiti item with an album, or an ad.
		if (tag.type.equals("post") || !is_graffiti && (album_id != null && !album_id.equals("")) || tag.type.equals("ads")) {
			menus.add(new MenuItemDetails(R.string.hide_post, 14));
		}

		// The complain entry is left out when the post's owner is the current account.
		if ((tag.type.equals("post") || tag.type.equals("ads")) && !(KApplication.session.getMid().equals(post_owner_id))) {
			menus.add(new MenuItemDetails(R.string.complain, 23));
		}

		// Item types that match none of the cases above get no dialog.
		if (menus.size() == 0)
			return;

		final boolean is_ad = tag.type.equals("ads");

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							switch (menus.get(which).code) {
								case 1:
									Helper.ShowComments(1, Long.valueOf(Long.parseLong(post_id)), Long.parseLong(post_owner_id), getActivity());
									break;
								case 2:
									Helper.ShowCreateComment(post_id, post_owner_id, getActivity());
									break;
								case 3:
									Helper.ShowAlbum(photo_owner_id, Long.parseLong(album_id), getActivity());
									break;
								case 7: //News Copy
									Helper.createCopyContextMenu(tag.text, tag.wall_owner_id, tag.post_id, getActivity());
									break;
								case 8: //все пользователи, которые лайкнули
									showLikes(post_id, post_owner_id, getActivity());
									break;
								case 11:
									showWallPostFromNews(tag._id, is_ad, tag.wall_owner_id + "_" + tag.post_id, tag.ad_data, tag.track_code);
									break;
								case 14:
                                    if(!is_ad)
									    hidePost(Long.valueOf(Long.parseLong(post_owner_id)), tag.copy_owner_group, tag.copy_owner_user);
                                    else
                                        hidePost(Long.valueOf(Long.parseLong(post_owner_id)), tag.ad_data);
									break;
								case 18:
									showLikes(post_id, post_owner_id, true, getActivity());
									break;
								case 23: //Пожаловаться
                                    if(!is_ad)
                                        new ReportHelper(getActivity(), tag.text, tag.copy_text).showReportPostDialog(Long.parseLong(post_id), Long.parseLong(post_owner_id));
                                    else
                                        new ReportHelper(getActivity(), tag.text, tag.copy_text).showReportAdDialog(tag.ad_data);
                                    break;
                                case 24://Не показывать в ленте
                                    ignoreItem(tag.type, Long.parseLong(post_owner_id), Long.parseLong(tag.post_id), tag._id, tag.ad_data);
                                    break;
							}

							// The code minus 100 indexes the comma-split friend_ids. For example,
							// code 101 opens the profile at fr_ids[1], and only when that index
							// exists.
							if (menus.get(which).code >= 100 && friend_ids != null) {
								String[] fr_ids = friend_ids.split(",");
								int pos = menus.get(which).code - 100;
								if (pos >= 0 && fr_ids != null && pos < fr_ids.length)
									Helper.ShowProfile(fr_ids[pos], getActivity());
							}
						}
						catch (Throwable ex) {
							ex.printStackTrace();
							Helper.reportError(ex);
						}
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/*
	* Отсылка запроса, скрывающего объект из новостной ленты
	* post_owner_id - id владельца поста, который следует скрыть
	* _id - id поста, который следует скрыть (в добавлении запроса не используется, надо, чтобы понять, какую запись удалить из локальной БД)
	* */
	private void ignoreItem(final String post_type, final long post_owner_id, final long item_id, final long _id, final String ad_data) {

		// On a true result the local row with _id is deleted and the list requeried; false leaves
		// the list as it is.
		Callback ignore_item_callback = new Callback(getActivity()){
			public void ready(Object data) {
				showProgressBar(false);
				boolean flag = (Boolean) data;
				if(flag){
					KApplication.db.deleteNewsItem(_id, account_id);
					requeryOnUiThread(false);
					displayToast(R.string.ignore_item_ok);
				}
			}

			@Override
			public void error(Throwable e) {
				super.error(e);
				showProgressBar(false);
			}
		};

        showProgressBar(true);

		Thread t = new Thread() {
			public void run() {
                // Items with ad data are hidden through ignoreAd; other items go through
                // ignoreItem with the mapped type name.
                if(TextUtils.isEmpty(ad_data))
				    KApplication.session.ignoreItem(getTypeFromPostType(post_type), post_owner_id, item_id, ignore_item_callback, getActivity());
                else
                    KApplication.session.ignoreAd(ad_data, false, ignore_item_callback, getActivity());
			}
		};
		t.start();
	}

	private void hidePost(Long post_owner_id, Group copy_owner_group, User copy_owner_user){
		// Without a repost source, the post's owner is banned directly. Otherwise a dialog chooses
		// between the owner (code 0) and the repost source (code 1).
		if(copy_owner_group == null && copy_owner_user == null){ //не репост
			hidePost(post_owner_id, null);
		}
		else //для репоста
		{
			final ArrayList<MenuItemDetails> titles = new ArrayList<MenuItemDetails>();

			String owner_name = null;
			// Positive ids are users and negative ids are groups. The name comes from the local
			// database and stays null if it is not there.
			if(post_owner_id > 0) {
				User owner = KApplication.db.fetchUser(post_owner_id);
				if(owner != null)
					owner_name = owner.first_name +" "+ owner.last_name;
			}
			else{
				Group owner = KApplication.db.fetchGroup(post_owner_id * -1);
				if(owner != null)
					owner_name = owner.name;
			}

			titles.add(new MenuItemDetails(owner_name, 0));

			final long copy_owner_gid;
			final long copy_owner_uid;
            if (copy_owner_group != null){
                // A group is kept as a negative owner id. For example, gid 123 becomes -123, and
                // hidePost(-123) bans group 123.
                copy_owner_gid = copy_owner_group.gid * -1;
                copy_owner_uid = 0;
                titles.add(new MenuItemDetails(copy_owner_group.name, 1));
            }
            else{
                copy_owner_gid = 0;
                copy_owner_uid = copy_owner_user.uid;
                titles.add(new MenuItemDetails(copy_owner_user.first_name +" "+ copy_owner_user.last_name, 1));
            }

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.hide_post)
					.setItems(MenuItemDetails.toArray(titles), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (titles.get(which).code){
								case 0:
									hidePost(post_owner_id, null);
									break;
								case 1:
									// A uid of 0 means a group repost, so the negative group id is
									// passed on.
									hidePost(copy_owner_uid==0?copy_owner_gid:copy_owner_uid, null);
									break;
							}
						}
					}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	private void hidePost(Long post_owner_id, String ad_data){
        // The sign picks the target: for example, 42 bans user 42, and -7 bans group 7.
        if (post_owner_id > 0){
            addBanInThread(post_owner_id, null, ad_data);
        } else {
            addBanInThread(null, post_owner_id*(-1), ad_data);
        }
	}

	/**
	 * Turns a feed item type into the type name ignoreItem takes; other types pass through
	 * unchanged.
	 */
	private String getTypeFromPostType(String post_type){
		if("post".equals(post_type))
			return "wall";
		if("wall_photo".equals(post_type))
			return "photo";
		if("photo_tag".equals(post_type))
			return "tag";
		return post_type;
	}

	void requeryOnUiThread(final boolean scroll_to_top){
		// Once the fragment is detached there is no activity to post to, so nothing happens.
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (cursor != null)
					cursor.requery();
                // The scroll to the top runs after the requery, so position 0 is the new first
                // item.
                if(scroll_to_top)
                    lv_posts_news_list.setSelection(0);
			}
		});
	}

	private void addBanInThread(final Long uid, final Long gid, final String ad_data) {
		Thread t = new Thread() {
			public void run() {
				showProgressBar(true);

				// This builds the owner id whose stored news is removed. For example, gid 55 with
				// a null uid gives -55.
				long owner_id = 0;
				if(uid != null)
					owner_id = uid;
				else
					owner_id = -gid;

				// Local items are removed before the request, so the list updates without waiting
				// for the server.
				KApplication.db.deleteNewsFromOwnerId(account_id, owner_id);
				requeryOnUiThread(false);

				ArrayList<Long> uids = new ArrayList<Long>();
				ArrayList<Long> gids = new ArrayList<Long>();
				if (uid != null) uids.add(uid);
				if (gid != null) gids.add(gid);
                if(TextUtils.isEmpty(ad_data))
				    KApplication.session.addBan(uids, gids, add_callback, getActivity());
                else
                    KApplication.session.ignoreAd(ad_data, true, add_callback, getActivity());
			}
		};
		t.start();
		// Runs on the calling thread right after the worker starts, not when the ban finishes.
		Toast.makeText(getActivity(), getString(R.string.putting_owner_to_blacklist), Toast.LENGTH_LONG).show();

	}

	/**
	 * Both outcomes of a ban only hide the progress bar; the local deletion has already happened.
	 */
	private Callback add_callback = new Callback(getActivity()) {
		public void ready(Object data) {
			showProgressBar(false);
		}

		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}

	};

	private RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
		@Override
		public void success(WallMessage wm) {
			requeryOnUiThread(false);
		}
	};


	/**
	 * The post screen gets the local row id and dont_refresh. Ad opens are also reported with the
	 * owner_post id and tracking data.
	 */
	private void showWallPostFromNews(Long _id, boolean is_ad, String ad_item_id, String ad_data, String track_code){
        Intent intent = new Intent();
        intent.setClass(getActivity(), WallMessageActivity.class);
        intent.putExtra("news_id", _id);
        intent.putExtra("dont_refresh", true);
        intent.putExtra("ad", is_ad);
        startActivity(intent);
        if(is_ad)
            AdEvents.reportOpen(ad_item_id, ad_data, track_code);
    }


	/**
	 * Sends the event only when nanoTime % 1000 equals 999, about one call in a thousand. Any
	 * error is reported and not thrown.
	 */
	private void lazyReport(String msg){
		try{
			long time = System.nanoTime();
			long val = time % 1000;
			if ( val < 999 )
				return;

			FlurryAgent.onEvent(msg);
		}
		catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	private void reportAdImpressionIfRequired(AbsListView view){
		try {
			// Looks for the visible row that crosses the list's vertical middle. For example, with
			// height 1000 the margin is 500, and a row at top 300 with height 400 spans 300–700,
			// so it matches.
			int margin = view.getHeight() / 2;
			for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
				View fView = view.getChildAt(i - view.getFirstVisiblePosition());
				if (fView != null) {
					NewsItemTag tag = (NewsItemTag) fView.getTag();
					if(fView.getTop() < margin && fView.getTop() + fView.getHeight() > margin) {
						if(tag.ad_data != null)
							AdEvents.reportImpression(tag.ad_data_impression, tag.statistics, tag.wall_owner_id+"_"+tag.post_id, tag.track_code, tag.ads_id1, tag.ads_id2);
						// Checking stops at the first row that crosses the middle, whether or not
						// it is an ad.
						return;
					}
				}
			}
		}
		catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}


	/**
	 * Codes -6 to -1 are built-in sources, 0 is all news, and any other code is a user list id.
	 * For example, code 7 gives source_ids "list{7}". Only -4 switches to the recommended type 2.
	 */
	private void initFilterParams(int code){
		switch (code){
			case -6: {
				source_ids = null;
				filter = "video,ads_poct";
				max_photos = null;
				type = 0;
			} break;
			case -5: {
				source_ids = "friends,following";
				filter = "audio,ads_poct";
				max_photos = null;
				type = 0;
			} break;
			case -4: {
				source_ids = null;
				filter = default_filter+",ads_poct";
				max_photos = null;
				type = 2;
			} break;
			case -3: {
				source_ids = "friends,following";
				filter = "photo,photo_tag,wall_photo,ads_poct";
				max_photos = 20;
				type = 0;
			} break;
			case -2: {
				source_ids = "groups,pages";
				filter = default_filter+",ads_poct";
				max_photos = null;
				type = 0;
			} break;
			case -1: {
				source_ids = "friends";
				filter = default_filter+",ads_poct";
				max_photos = null;
				type = 0;
			} break;
			case 0: {
				source_ids = null;
				filter = default_filter+",ads_poct";
				max_photos = null;
				type = 0;
			} break;
			default :
				source_ids = "list{"+code+"}";
				filter = default_filter + ",ads_poct";
				max_photos = null;
				type = 0;
			break;
		}
	}

	/**
	 * Returns the dialog index of the saved code. If that code is absent, for example a list that
	 * has not loaded yet, it falls back to 0.
	 */
	private int getSelectedFilterPos(ArrayList<MenuItemDetails> menus){
		int pos = 0;
		int code = getSelectedFilterId();
		for( MenuItemDetails item : menus){
			if(item.code == code)
				return pos;
			pos ++;
		}
		return 0;
	}

	private int getSelectedFilterId(){
		// With nothing saved, the default is 0, all news.
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("news_filter", 0);
	}

	private void saveSelectedFilterId(int filter_id){
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("news_filter", filter_id).commit();
	}

	private void showSourcesDialog(){
		AlertDialog.Builder sourcesBuilder = new AlertDialog.Builder(getActivity());
		sourcesBuilder.setTitle(R.string.news_source);

		final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
		menus.add(new MenuItemDetails(R.string.all_news, 0));
		menus.add(new MenuItemDetails(R.string.friends_firends, -1));
		menus.add(new MenuItemDetails(R.string.groups_and_pages, -2));
        menus.add(new MenuItemDetails(R.string.photos, -3));
		menus.add(new MenuItemDetails(R.string.recommended, -4));
		menus.add(new MenuItemDetails(R.string.audio, -5));
		menus.add(new MenuItemDetails(R.string.video, -6));

		if (newsLists != null)
			for (NewsList list : newsLists)
				menus.add(new MenuItemDetails(list.title, (int) (list.id)));

		int current_pos = getSelectedFilterPos(menus);
		sourcesBuilder.setSingleChoiceItems(MenuItemDetails.toArray(menus),
				current_pos,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeSource(menus.get(which).code);
						dialog.dismiss();
					}
				}
		);
		AlertDialog sourcesDialog = sourcesBuilder.create();
		sourcesDialog.show();
	}

	private void changeSource(int code) {
		int type_old=type;
		initFilterParams(code);
		// The database query depends on type, so the cursor is rebuilt only when the type changes;
		// filter changes alone reuse it.
		if(type != type_old)//тип источника изменился, данные лучше обновить...
			reFetchData();

		// Every source change triggers a manual refresh and saves the choice for later instances.
		refreshInThread(true);
		saveSelectedFilterId(code);
	}

	void refreshInThread(final boolean manual){
		// State 1 blocks scroll loads while the refresh runs, and count goes back to the page
		// size.
		state = 1;
		count = default_count;
		Thread t = new Thread() {
			public void run() {
				showProgressBar(true);
				Refresh(manual);
			}
		};
		t.start();

		// A manual refresh replaces the list, so any pending snackbar offer is dropped.
		if(manual)
			hideSnackbar();
	}

	private void getNewsLists() {
		Thread t = new Thread() {
			public void run() {
				if (KApplication.session == null) return;
				KApplication.session.getLists(news_list_callback, getActivity());
			}
		};
		// Lowest priority, since only the source dialog needs the lists.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private Callback news_list_callback = new Callback(getActivity()) {
		public void ready(Object data) {
			ArrayList<NewsList> lists = (ArrayList<NewsList>) data;
			// A null result keeps the previously loaded lists.
			if (lists != null) newsLists = lists;
		}
	};

    public boolean isRefreshNewsOnStartEnabled(){
        // Refresh on start is on unless the preference turns it off.
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_refresh_news", true);
    }

    public static boolean clickOpensNews(){
        // Any value other than the default "0" makes taps open the context menu instead.
        String value = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext()).getString("news_click_key_2", "0");
        if(value.equals("0"))
            return true;
        return false;
    }

	public static void setLike(final String item_id_s, final String owner_id_s, final boolean like,
			final Activity activity, final Cursor cursor, final long account_id, final boolean ad) {
		// The ids come in as strings and are parsed here, so a non-numeric id throws before any
		// request.
		final Long owner_id = Long.parseLong(owner_id_s);
		final Long item_id = Long.parseLong(item_id_s);

		setLikeInternal(like, owner_id, item_id, new Callback(activity){
			@Override
			public void ready(Object data) {
				Long like_count = (Long) data;
				// On success the stored like flag and the returned count are written, and the
				// given cursor is requeried.
				KApplication.db.updatePostLikes(item_id, owner_id, like_count, like, account_id, null, null);
				requeryOnUiThread(activity, cursor);
			}
			public void error(Throwable e) {
				super.error(e);
				if (e instanceof KException) {
					KException k_excp = (KException) e;
                    // For error codes 215 and 216, the local like flag is still updated, with a
                    // null count.
                    if (k_excp.error_code == 215 || k_excp.error_code == 216) {
                        KApplication.db.updatePostLikes(item_id, owner_id, null, like, account_id, null, null);
                        requeryOnUiThread(activity, cursor);
                    }

				}
			}

			private void requeryOnUiThread(final Activity activity, final Cursor cursor) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (cursor != null)
							cursor.requery();
					}
				});
			}

		}, activity, ad);
	}

	/**
	 * The like request runs on a new thread; ads use the item type "post_ads" instead of "post".
	 */
	public static void setLikeInternal(final boolean like, final Long owner_id, final Long item_id, final Callback c, final Activity activity, final boolean ad) {		
		Thread t = new Thread() {
			public void run() {
				if (like)
					KApplication.session.addLike(owner_id, item_id, ad ? "post_ads" : "post", null, c, activity);
				else
					KApplication.session.deleteLike(owner_id, ad ? "post_ads" : "post", item_id, c, activity);
			}
		};
		t.start();

	}

	public static void showLikes(String post_id, String post_owner_id, Activity activity) {
		// The is_copies flag selects the list to show: false lists people who liked, true people
		// who reposted.
		showLikes(post_id, post_owner_id, false, activity);
	}

	public static void showLikes(String post_id, String post_owner_id, boolean is_copies, Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, LikesActivity.class);
		intent.putExtra("su.normedex.sovietkate.item_id", Long.parseLong(post_id));
		intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(post_owner_id));
		intent.putExtra("su.normedex.sovietkate.item_type", "post");
		intent.putExtra("su.normedex.sovietkate.is_copies", is_copies);
		activity.startActivity(intent);
	}

	public static void setupWideDivider(boolean card_style_news, boolean old_style_news, ListView list_view) {
        // Wide dividers apply only to light themes and AppThemeFederationDark.
        if (!ThemeColorsHelper.isLightTheme() && BaseActivity.Theme != R.style.AppThemeFederationDark)
            return;

		// Card or old styles and the Brown theme keep their own dividers.
		if ((card_style_news || old_style_news) || BaseActivity.Theme == R.style.Brown)
			return;

		// The divider is the card background drawable for the theme, 13 dip tall.
		int id = ThemeColorsHelper.isLightTheme() ? R.drawable.card_background_light : R.drawable.card_background_dark;
		list_view.setDivider(KApplication.current.getResources().getDrawable(id));
		list_view.setDividerHeight(Helper.getDIP(13.0));
	}
}
