package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvaza.utils.UpdateChecker;

import ru.sellavio.katextra.ExtraFeatures;
import su.normedex.sovietkate.history.HistoryActivity;

/**
 * Main screen. Hosts the main tabs (MainPhoneTabsFragment, or MainTabletTabsFragment on the tablet
 * UI) and shows the fragment of the selected tab. Tab fragments are hidden, not removed, when
 * another tab is selected, so each keeps its data. Without an account the sign-in screen opens
 * first.
 */
public class MainActivity extends BaseActivity implements KTabActivity, TabListener {

	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_ACCOUNTS = 2;
	private static final int REQUEST_BLOCK = 3;

	private static final int MENU_ACCOUNTS = 1101;
	private static final int MENU_SETTINGS = 1102;
	// Below 666, the id of ExtraFeatures' own item, so the two never meet.
	private static final int MENU_REPLIES = 601;
	private static final int MENU_BIRTHDAYS = 602;
	private static final int MENU_BLOCK = 603;
	private static final int MENU_GAMES = 604;
	private static final int MENU_HISTORY = 605;
	private static final int MENU_EXIT = 606;
	private static final int MENU_OPEN_LINK = 607;

	private BaseFragment currentFragment;
	private String currentTab;
	/** Tab to highlight once the tab pane has its view. */
	private String pendingHighlight;

	/**
	 * Hiding the header on scroll is a setting, offered on API 21 and later only.
	 */
	public static boolean isHeaderScrollEnabled() {
		if (Build.VERSION.SDK_INT < 21)
			return false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return sp.getBoolean("key_header_scroll", false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The header leads to this screen itself, so it gets no home click.
		goHomeOnHeaderClick = false;
		super.onCreate(savedInstanceState);
		if (blocked)
			return;
		if (KApplication.session == null) {
			startActivityForResult(new Intent(this, Helper.getLoginActivity()), REQUEST_LOGIN);
			return;
		}
		setupUi(savedInstanceState);
	}

	private void setupUi(Bundle savedInstanceState) {
		setContentView(KApplication.isTabletUi ? R.layout.main_tablet : R.layout.main);
		setHeaderTitle(R.string.app_name);
		ru.sellavio.katextra.ExtraFeatures.setHeaderText(findViewById(R.id.topPanel));
		hideHomeButton();
		setupMenuButton();
		setupRefreshButton();
		setupSearchButton();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean show_tabs = sp.getBoolean("key_show_tabs", true);
		boolean bottom_tabs = !KApplication.isTabletUi && sp.getBoolean(getString(R.string.enable_bottom_tabs), false);
		int tabs_container = bottom_tabs ? R.id.bottom_panel : R.id.fragment_tabs;
		View top = findViewById(R.id.fragment_tabs);
		View bottom = findViewById(R.id.bottom_panel);
		if (top != null && (bottom_tabs || !show_tabs))
			top.setVisibility(View.GONE);
		if (bottom != null && (!bottom_tabs || !show_tabs))
			bottom.setVisibility(View.GONE);

		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState != null) {
			// The FragmentManager has restored the tab pane and the tab fragments.
			currentTab = savedInstanceState.getString("current_tab");
			if (currentTab != null)
				currentFragment = (BaseFragment) fm.findFragmentByTag(currentTab);
			return;
		}

		if (show_tabs) {
			Fragment tabs = KApplication.isTabletUi ? new MainTabletTabsFragment() : new MainPhoneTabsFragment();
			fm.beginTransaction().add(tabs_container, tabs, "tabs").commitAllowingStateLoss();
		}
		String first_tab = getFirstTab(sp);
		onTabSelected(first_tab);
		pendingHighlight = first_tab;

		KApplication.online.start();
		BirthdayHelper.checkBirthdaysIfRequired(this);
		new TimezoneChecker().checkServerTime();
		ReleaseNotes.display(this, true);
		UpdateChecker.checkSometimes(this, true);
	}

	/**
	 * The setting holds a position in key_first_tab_entries: profile, news, messages, friends.
	 * The news tab falls back to the profile when the news tab is turned off.
	 */
	private String getFirstTab(SharedPreferences sp) {
		int index = 0;
		try {
			index = Integer.parseInt(sp.getString(getString(R.string.key_first_tab), "0"));
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		String tab;
		switch (index) {
			case 1:
				tab = "PostsNewsActivityTab";
				break;
			case 2:
				tab = "MessagesTab";
				break;
			case 3:
				tab = "FriendsTab";
				break;
			default:
				tab = "ProfileTab";
				break;
		}
		if (tab.equals("PostsNewsActivityTab") && !sp.getBoolean("key_news_tab", true))
			tab = "ProfileTab";
		// On tablets the profile opens as its own screen, so the start tab is the news.
		if (tab.equals("ProfileTab") && KApplication.isTabletUi)
			tab = "PostsNewsActivityTab";
		return tab;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("current_tab", currentTab);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The active account was removed meanwhile: start again, which leads to the sign-in.
		if (KApplication.session == null && currentTab != null) {
			finish();
			startActivity(Helper.createMainIntent(this));
			return;
		}
		if (pendingHighlight == null)
			return;
		FragmentManager fm = getSupportFragmentManager();
		fm.executePendingTransactions();
		Fragment tabs = fm.findFragmentByTag("tabs");
		if (tabs != null && tabs.getView() != null) {
			((TabSelector) tabs).selectTab(pendingHighlight);
			pendingHighlight = null;
		}
	}

	@Override
	public void onTabSelected(String name) {
		if (KApplication.session == null)
			return;
		if (name.equals("StoriesTab")) {
			startActivity(new Intent(this, StoriesActivity.class));
			return;
		}
		if (name.equals("ProfileTab") && KApplication.isTabletUi) {
			Helper.ShowProfile(KApplication.session.getMid(), this);
			return;
		}
		// Selecting the shown tab again scrolls it to the top.
		if (name.equals(currentTab) && currentFragment != null) {
			currentFragment.jumpTop();
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(name);
		boolean is_new = fragment == null;
		if (is_new) {
			fragment = createTabFragment(name);
			if (fragment == null)
				return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		if (currentFragment != null)
			ft.hide(currentFragment);
		if (is_new)
			ft.add(R.id.content, fragment, name);
		else
			ft.show(fragment);
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
		currentTab = name;
		displayRefreshState();
	}

	private BaseFragment createTabFragment(String name) {
		String mid = KApplication.session.getMid();
		Bundle args = new Bundle();
		BaseFragment fragment;
		if (name.equals("PostsNewsActivityTab")) {
			fragment = new NewsFragment();
		} else if (name.equals("ProfileTab")) {
			// The profile tab shows the menu of the own page, or the own profile when chosen in
			// the settings.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			if ("1".equals(sp.getString("key_profile_tab", "0")))
				fragment = new ProfileFragment();
			else
				fragment = new DashboardFragment();
			args.putString("su.normedex.sovietkate.user_id", mid);
		} else if (name.equals("MessagesTab")) {
			fragment = new MessagesFragment();
		} else if (name.equals("FriendsTab")) {
			fragment = new FriendsActivity();
			args.putString("su.normedex.sovietkate.user_id", mid);
		} else if (name.equals("CommentsTab")) {
			fragment = new NewsCommentsFragment();
		} else if (name.equals("RepliesTab")) {
			fragment = new NotificationsFragment();
		} else if (name.equals("FavesTab")) {
			fragment = new FavesActivity();
		} else if (name.equals("GroupsTab")) {
			fragment = new GroupsFragment();
			args.putLong("su.normedex.sovietkate.user_id", Long.parseLong(mid));
		} else if (name.equals("AudioTab")) {
			fragment = new AudioFragment();
			args.putLong("su.normedex.sovietkate.owner_id", Long.parseLong(mid));
		} else if (name.equals("VideoTab")) {
			fragment = new VideoFragment();
			args.putLong("su.normedex.sovietkate.user_id", Long.parseLong(mid));
		} else {
			return null;
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void displayRefreshState() {
		showProgressBar(currentFragment != null && currentFragment.refreshState);
	}

	@Override
	protected void onRefreshButton() {
		if (currentFragment != null)
			currentFragment.onRefreshButton();
	}

	@Override
	protected void onSearchButton() {
		Intent intent = new Intent(this, SearchActivity.class);
		if ("PostsNewsActivityTab".equals(currentTab))
			intent.putExtra("su.normedex.sovietkate.search_news", true);
		else if ("MessagesTab".equals(currentTab))
			intent.putExtra("su.normedex.sovietkate.search_messages", true);
		startActivity(intent);
	}

	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (currentFragment != null)
			currentFragment.fillMenuItems(menu);
		menu.add(0, MENU_REPLIES, 8000, R.string.replies);
		menu.add(0, MENU_BIRTHDAYS, 8001, R.string.label_birthdays);
		menu.add(0, MENU_HISTORY, 8002, R.string.label_history);
		menu.add(0, MENU_GAMES, 8003, R.string.title_games);
		menu.add(0, MENU_BLOCK, 8004, R.string.label_block);
		menu.add(0, MENU_OPEN_LINK, 8005, R.string.open_link);
		menu.add(0, MENU_ACCOUNTS, 9000, R.string.accounts);
		menu.add(0, MENU_SETTINGS, 9001, R.string.label_settings);
		menu.add(0, MENU_EXIT, 9002, R.string.exit);
		// Hides the items switched off in the extra settings and adds the item that opens them.
		ExtraFeatures.hideAndInjectItemsInMainMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time so the items follow the shown tab.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ACCOUNTS:
				startActivityForResult(new Intent(this, AccountsActivity.class), REQUEST_ACCOUNTS);
				return true;
			case MENU_SETTINGS:
				startActivity(new Intent(this, Settings.class));
				return true;
			case MENU_REPLIES:
				startActivity(new Intent(this, NewsCommentsActivity.class));
				return true;
			case MENU_BIRTHDAYS:
				startActivity(new Intent(this, BirthdaysActivity.class));
				return true;
			case MENU_HISTORY:
				startActivity(new Intent(this, HistoryActivity.class));
				return true;
			case MENU_GAMES:
				startActivity(new Intent(this, GamesActivity.class));
				return true;
			case MENU_BLOCK:
				// Sets the password and locks at once.
				startActivityForResult(new Intent(this, BlockActivity.class).putExtra("block", true), REQUEST_BLOCK);
				return true;
			case MENU_OPEN_LINK: {
				// Opened in the app as a link from another app is (LinkActivity).
				final EditText link = new EditText(this);
				new AlertDialog.Builder(this)
						.setTitle(R.string.open_link)
						.setView(link)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!Helper.openVK_COMlink(link.getText().toString().trim(), MainActivity.this))
									Toast.makeText(getApplicationContext(), R.string.error_open_link, Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
				return true;
			}
			case MENU_EXIT:
				// The last screen finishing stops the long poll at once (BaseActivity.onStop).
				finish();
				return true;
		}
		ExtraFeatures.onClickMyItem(item);
		if (currentFragment != null && currentFragment.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK && KApplication.session != null)
				setupUi(null);
			else
				finish();
			return;
		}
		// Locked: the main screen closes, and the lock screen comes first when the app opens again.
		if (requestCode == REQUEST_BLOCK && BlockActivity.getBlockFlag(this)) {
			finish();
			return;
		}
		if (requestCode == REQUEST_ACCOUNTS && resultCode == RESULT_OK) {
			// Another account is active now: the screen starts again with its data, and the long
			// poll again for its account.
			KApplication.longPoll.stop();
			finish();
			startActivity(Helper.createMainIntent(this));
		}
	}
}
