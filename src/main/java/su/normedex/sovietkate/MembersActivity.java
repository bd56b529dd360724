/*
 * Hosts a ViewPager for picking a recipient: a friends tab alone, or friends plus a dialogs tab
 * when composing or sharing. onCreate copies the launching Intent's extras into fields, and
 * getSharedContent may then override them for ACTION_SEND or SEND_MULTIPLE shares. Both fragment
 * factories turn those fields into argument Bundles. The pager adapter builds each fragment lazily
 * and stores it in its TabInfo. The menu, the refresh button and the progress bar all reach the
 * current page's fragment through that stored reference.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import su.normedex.sovietkate.tabs.TabInfo;
import su.normedex.sovietkate.tabs.TabsInfo;
import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class MembersActivity extends BaseActivity {
	/**
	 * Starts true; onCreate replaces it from the Intent and getSharedContent forces it false for
	 * shares, and its final value decides whether the dialogs tab is added.
	 */
	private boolean only_members = true;

	private boolean new_message = false;
	private String uid_str;
	private Uri shared_photo = null;
	private String shared_text = null;

	private String audio_playlist;
	private long[] forward_messages;
	private String photo_attachment;
	private String wall_attachment;
	private String audio_attachment;
	private String video_attachment;
	private String doc_attachment;
	private Boolean put_to_photo;
	private Boolean enable_me;
	private ViewPager mPager;
	ArrayList<Uri> uris_shared;
	/**
	 * Pages in display order, so a TabInfo's index equals its pager position; each fragment field
	 * stays null until the adapter builds that page.
	 */
	private TabsInfo tabs = new TabsInfo();

	/**
	 * Turns a system share into a new-message request. A text share, or one with no MIME type,
	 * keeps the EXTRA_TEXT string; an image share keeps one stream Uri; a multi-item share keeps
	 * the Uri list. Each case sets new_message and clears only_members so the dialogs tab appears.
	 * Any Throwable is printed and reported instead of ending the activity.
	 */
	private void getSharedContent() {
		try {
			Intent intent = getIntent();
			String action = intent.getAction();

			if (action != null && action.equals(Intent.ACTION_SEND)) {
				String type = intent.getType();
				Bundle extras = intent.getExtras();

				if (type == null || type.startsWith("text/")) {
					// Share plain text message
					shared_text = extras != null ? extras.get(Intent.EXTRA_TEXT) != null ? extras.get(Intent.EXTRA_TEXT).toString() : null : null;
					new_message = true;
					only_members = false;
				} else if (type.startsWith("image/")) {
					if (extras.get(Intent.EXTRA_STREAM) instanceof String) {
						Helper.reportError(new Exception(""),
								(String) extras.get(Intent.EXTRA_STREAM));
					}
					// Share binary photo message
					shared_photo = (Uri) extras.get(Intent.EXTRA_STREAM);
					new_message = true;
					only_members = false;
				}
			}
			// Checked apart from ACTION_SEND; the two action strings differ, so at most one branch
			// runs per share.
			if (action != null
					&& action.equals("android.intent.action.SEND_MULTIPLE")) {
				uris_shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				new_message = true;
				only_members = false;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * Builds the members-tab fragment in selection mode for the session user. Attachment strings
	 * and the playlist are put only when non-empty, so the fragment sees a missing key rather than
	 * an empty string. The shared photo, photo list and text are put even when null.
	 */
	private BaseFragment makeFriendsFragment() {
		FriendsFragment fragment = new FriendsFragment();

		Bundle args = new Bundle();

		args.putString("su.normedex.sovietkate.user_id", uid_str);
		args.putBoolean("su.normedex.sovietkate.select_user", true);
		args.putBoolean("su.normedex.sovietkate.new_message", new_message);

		if (forward_messages != null) {
			args.putLongArray("su.normedex.sovietkate.forward_messages",
					forward_messages);
		}

		if (photo_attachment != null && photo_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.photo_attachment",
					photo_attachment);
		}
		if (wall_attachment != null && wall_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.wall_attachment",
					wall_attachment);
		}
		if (audio_attachment != null && audio_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.audio_attachment",
					audio_attachment);
		}
		if (video_attachment != null && video_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.video_attachment",
					video_attachment);
		}
		if (doc_attachment != null && doc_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.doc_attachment",
					doc_attachment);
		}
		args.putBoolean("su.normedex.sovietkate.enable_me", enable_me);

		args.putParcelable("shared_photo", shared_photo);
		args.putSerializable("shared_photos", uris_shared);
		args.putString("shared_text", shared_text);

		if (audio_playlist != null && audio_playlist.length() > 0) {
			args.putString("su.normedex.sovietkate.audio_playlist",
					audio_playlist);
		}
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Same arguments as makeFriendsFragment except the user id and enable_me, for the dialogs tab.
	 */
	private BaseFragment makeMessagesFragment() {
		MessagesFragment fragment = new MessagesFragment();

		Bundle args = new Bundle();

		args.putBoolean("su.normedex.sovietkate.select_user", true);
		args.putBoolean("su.normedex.sovietkate.new_message", new_message);
		if (forward_messages != null) {
			args.putLongArray("su.normedex.sovietkate.forward_messages",
					forward_messages);
		}

		if (photo_attachment != null && photo_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.photo_attachment",
					photo_attachment);
		}
		if (wall_attachment != null && wall_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.wall_attachment",
					wall_attachment);
		}

		if (audio_attachment != null && audio_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.audio_attachment",
					audio_attachment);
		}
		if (video_attachment != null && video_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.video_attachment",
					video_attachment);
		}
		if (doc_attachment != null && doc_attachment.length() > 0) {
			args.putString("su.normedex.sovietkate.doc_attachment",
					doc_attachment);
		}

		args.putParcelable("shared_photo", shared_photo);
		args.putSerializable("shared_photos", uris_shared);
		args.putString("shared_text", shared_text);
		if (audio_playlist != null && audio_playlist.length() > 0) {
			args.putString("su.normedex.sovietkate.audio_playlist",
					audio_playlist);
		}
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Also runs on every page change, so the progress bar follows the newly visible fragment's
	 * refreshState.
	 */
	public void displayRefreshState() {
		showProgressBar(getRefreshState());
	}

	@Override
	protected boolean fillMenuItems(Menu menu) {
		// mPager is set only once onCreate reaches the pager setup; before that, or when onCreate
		// finished early, the menu stays empty.
		if (mPager == null) {
			return true;
		}
		int index = mPager.getCurrentItem();
		TabInfo ti = tabs.get(index);
		// Null until the adapter has created the page at this position.
		if (ti.fragment != null) {
			ti.fragment.fillMenuItems(menu);
		}
		return true;
	}

	/**
	 * False whenever there is no pager yet or the current page's fragment has not been created.
	 */
	boolean getRefreshState() {
		if (mPager == null) {
			return false;
		}
		int index = mPager.getCurrentItem();
		TabInfo ti = tabs.get(index);
		if (ti.fragment != null) {
			return ti.fragment.refreshState;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a session there is no user id to load, so the activity closes before any view is
		// set up.
		if (KApplication.session == null) {
			finish();
			return;
		}

		uid_str = KApplication.session.getMid();

		setContentView(R.layout.members);
		setHeaderTitle(2131625203);

		setupRefreshButton();

		only_members = getIntent().getBooleanExtra(
				"su.normedex.sovietkate.only_members", true);
		new_message = getIntent().getBooleanExtra(
				"su.normedex.sovietkate.new_message", false);

		forward_messages = getIntent().getLongArrayExtra(
				"su.normedex.sovietkate.forward_messages");
		photo_attachment = getIntent().getStringExtra(
				"su.normedex.sovietkate.photo_attachment");
		wall_attachment = getIntent().getStringExtra(
				"su.normedex.sovietkate.wall_attachment");
		audio_attachment = getIntent().getStringExtra(
				"su.normedex.sovietkate.audio_attachment");
		video_attachment = getIntent().getStringExtra(
				"su.normedex.sovietkate.video_attachment");
		doc_attachment = getIntent().getStringExtra(
				"su.normedex.sovietkate.doc_attachment");
		put_to_photo = getIntent().getBooleanExtra(
				"su.normedex.sovietkate.put_to_photo", false);
		enable_me = getIntent().getBooleanExtra(
				"su.normedex.sovietkate.enable_me", false);
		shared_text = getIntent().getStringExtra("shared_text");
		audio_playlist = getIntent().getStringExtra(
				"su.normedex.sovietkate.audio_playlist");
		// Runs after the Intent extras are read, so a system share overrides only_members,
		// new_message and shared_text.
		getSharedContent();

		PagerTitleStrip title_strip = (PagerTitleStrip) findViewById(R.id.title_strip);
		// Members is always position 0; dialogs becomes position 1 only outside members-only mode.
		tabs.add("members", R.string.Members);

		if (!only_members) {
			setupMenuButton();
			tabs.add("dialogs", R.string.Messages);

			// Dark themes get a light title text colour; every other theme gets the author colour.
			if (Theme == R.style.KontactTheme_Holo
					|| Theme == R.style.KontactTheme_Material_Dark
					|| Theme == R.style.HoloTheme_Dark
					|| Theme == R.style.KontactTheme_Material)
				title_strip.setTextColor(getResources().getColor(
						R.color.fill_for_dark_buttons));
			else
				title_strip.setTextColor(getResources().getColor(
						R.color.feed1_author));
			title_strip.setGravity(Gravity.CENTER_VERTICAL);

			if (IsCustomTheme && ThemeColorsHelper.isMaterial(Theme))
				title_strip.setBackgroundColor(ColorTheme.getColorTheme()
						.getHeaderBgColor());
		} else {
			// Members-only mode has one page, so the title strip and the extra views are hidden.
			title_strip.setVisibility(View.GONE);

			findViewById(R.id.members_only_view).setVisibility(View.GONE);
			findViewById(R.id.search_view).setVisibility(View.GONE);
		}

		MembersPagerAdapter adapter = new MembersPagerAdapter(
				getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(adapter);

		// Refreshes the progress bar each time the user settles on another page.
		mPager.setOnPageChangeListener(pageChangeListener);

		// Replaces the header title set earlier in onCreate.
		if (put_to_photo) {
			setHeaderTitle(R.string.Dialog);
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			displayRefreshState();
		}
	};

	/**
	 * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so each
	 * TabInfo.fragment holds the instance that page uses.
	 */
	private class MembersPagerAdapter extends FragmentPagerAdapter {
		public MembersPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo ti = tabs.get(position);
			if (ti.id.equals("members")) {
				ti.fragment = makeFriendsFragment();
				return ti.fragment;
			}
			if (ti.id.equals("dialogs")) {
				ti.fragment = makeMessagesFragment();
				return ti.fragment;
			}
			// Only the two ids added in onCreate are handled; any other id means the tab list and
			// this adapter disagree.
			throw new IllegalArgumentException();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getText(tabs.get(position).title);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Forwards the item to the current page's fragment, then still lets the base class handle
		// it.
		if (showMenuButton() && mPager != null) {
			int index = mPager.getCurrentItem();
			TabInfo ti = tabs.get(index);
			if (ti.fragment != null) {
				ti.fragment.onOptionsItemSelected(item);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare so its items match the fragment of the current
		// page.
		menu.clear();
		fillMenuItems(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRefreshButton() {
		// Does nothing if the pager or the current page's fragment does not exist yet.
		if (mPager == null) {
			return;
		}
		int index = mPager.getCurrentItem();
		TabInfo ti = tabs.get(index);
		if (ti.fragment != null) {
			ti.fragment.onRefreshButton();
		}
	}
}
