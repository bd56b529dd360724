/*
 * Shows the current user's dashboard. It has a header with the name and online indicator, and
 * fixed links to friends, photos, videos, wall, audio, cached audio, faves, groups, replies and
 * stories. Below these are custom user or group shortcuts built from DashboardItems.items. The
 * user id arrives as a string argument and is parsed into uid, which most link handlers pass to
 * the activity they start. The online indicator is drawn from the locally stored user, then
 * refreshed from the server on a background thread; the result is saved and drawn back on the UI
 * thread. A dialog switches the app's online mode, and the static redisplayCustomItems flag tells
 * onStart to rebuild the shortcut rows after they were edited elsewhere.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.audio_cache.AudioCacheActivity;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class DashboardFragment extends BaseFragment {

	/**
	 * Parsed from uid_str in onCreateView; stays null when parsing fails or no id argument was
	 * given.
	 */
	Long uid;
	/**
	 * Raw user id argument, handed on as a string to the friends screen and to profile opening.
	 */
	private String uid_str;
	/**
	 * Online indicator views; bullet stays null until initUiFields runs, and
	 * updateOnlineStateButton checks for that before touching either view.
	 */
	private ImageView bullet, mobile_online;
	private View btn_online_state;
	public static void ShowAlbumsAcivity(Activity activity, Long user_id) {
		Intent ints = new Intent();
		ints.setClass(activity, AlbumsActivity2.class);
		ints.putExtra("su.normedex.sovietkate.owner_id", user_id);
		activity.startActivity(ints);
	}

	public static void ShowAudioAcivity(Activity activity, Long uid) {
		Intent ints = new Intent();
		ints.setClass(activity, AudioActivity2.class);
		ints.putExtra("su.normedex.sovietkate.owner_id", uid);
		activity.startActivity(ints);
	}

	private void ShowFriendsAcivity() {
		Intent ints = new Intent();
		ints.setClass(getActivity(), FriendsActivity2.class);
		// The friends screen gets the id as the original string, while the groups screen below
		// gets the parsed Long under the same key.
		ints.putExtra("su.normedex.sovietkate.user_id", uid_str);
		startActivity(ints);
	}

	private void ShowGroupsAcivity() {
		Intent ints = new Intent();
		ints.setClass(getActivity(), GroupsActivity2.class);
		ints.putExtra("su.normedex.sovietkate.user_id", uid);
		startActivity(ints);
	}
	private void initProfileName(View rootView){
		TextView tvProfileName = (TextView) rootView.findViewById(R.id.txt_profile_name);
		 User u = KApplication.db.fetchUser(uid);
		 // With no stored user, the name and indicator stay as the layout defines them.
		 if(u == null){
			 return;
		 }
		 tvProfileName.setText(u.first_name +" "+u.last_name);
		 updateOnlineStateButton(u.online, u.online_mobile);
	}
	private void initUiFields(View rootView){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);

		// The news link appears only when the key_news_tab preference is false. It defaults to
		// true, so the link stays hidden unless that setting was turned off.
		if(!prefs.getBoolean("key_news_tab",true)){
			( rootView.findViewById(R.id.txt_news) ).setOnClickListener(News_ClickListener);
			( rootView.findViewById(R.id.txt_news) ).setVisibility(View.VISIBLE);
		}

		( rootView.findViewById(R.id.txt_friends) ).setOnClickListener(Friends_ClickListener);
		( rootView.findViewById(R.id.txt_photos) ).setOnClickListener(Photos_ClickListener);
		( rootView.findViewById(R.id.txt_videos) ).setOnClickListener(Videos_ClickListener);
		( rootView.findViewById(R.id.txt_wall) ).setOnClickListener(Wall_ClickListener);
		( rootView.findViewById(R.id.txt_audio) ).setOnClickListener(Audio_ClickListener);
		( rootView.findViewById(R.id.txt_cached_audio)).setOnClickListener(audioCacheClickListener);
		( rootView.findViewById(R.id.txt_faves) ).setOnClickListener(faves_ClickListener);
		( rootView.findViewById(R.id.txt_groups) ).setOnClickListener(Groups_ClickListener);
		( rootView.findViewById(R.id.btn_profile) ).setOnClickListener(profileClickListener);
		( rootView.findViewById(R.id.btn_replies) ).setOnClickListener(repliesClickListener);
		( rootView.findViewById(R.id.stories_button)).setOnClickListener(storiesClickListener);
		( rootView.findViewById(R.id.txt_header) ).setOnClickListener(profileClickListener);
		btn_online_state = rootView.findViewById(R.id.btn_online_state);
		btn_online_state.setOnClickListener(online_state_click_listener);
		bullet = (ImageView) rootView.findViewById(R.id.online_sign);
		mobile_online = (ImageView) rootView.findViewById(R.id.onlie_mobile);
		// On a dark theme the replies icon is tinted white.
		if(!ThemeColorsHelper.isLightTheme()){
			final ImageView replies_icon = (ImageView) rootView.findViewById(R.id.replies_icon);
			replies_icon.setColorFilter(Color.WHITE);
		}
		initProfileName(rootView);
		// Runs after all views are wired, so it can hide items that were set up above.
		ExtraFeatures.hideItemsOnDashboard(rootView);
	}

	static void offlineAlert(Activity activity) {
		AlertDialog d = new AlertDialog.Builder(activity)
				.setMessage(Html.fromHtml(activity.getString(R.string.offline_explain)))
				.setPositiveButton(R.string.got_it, null)
				.create();
		d.setCanceledOnTouchOutside(true);
		d.show();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = null;
		try{
			rootView = inflater.inflate(R.layout.dashboard_activity, container, false);

			// A missing arguments bundle throws here and lands in the outer catch, which returns
			// the inflated layout unwired.
			uid_str = getArguments().getString("su.normedex.sovietkate.user_id");

			// Without an id, the layout is returned with no listeners, name or shortcuts.
			if(uid_str == null){
				return rootView;
			}

			// A bad id is reported, but the screen is still set up, with uid left null.
			try{
				uid = Long.parseLong(uid_str);
			}catch(Throwable ex){
				Helper.reportError(ex,"uid_str="+uid_str);
				ex.printStackTrace();
			}

			initUiFields(rootView);
			showCustomItems(inflater, rootView);

		}catch(Throwable ex){
			Helper.reportError(ex);
			ex.printStackTrace();
			// On running out of memory the image cache is cleared; the view, if it was inflated,
			// is still returned.
			if(ex instanceof OutOfMemoryError){
				KApplication.getImageLoader().clearMemoryCache();
			}
		}

		return rootView;
	}

	private View.OnClickListener News_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showNewsAcivity();
		}
	};
	private View.OnClickListener Friends_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowFriendsAcivity();
		}
	};

	private View.OnClickListener Photos_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowAlbumsAcivity(getActivity(), uid);
		}
	};

	private View.OnClickListener Videos_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowVideosAcivity(getActivity(), uid);
		}
	};

	private View.OnClickListener Wall_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowWallAcivity(getActivity(), uid);
		}
	};

	private View.OnClickListener Audio_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowAudioAcivity(getActivity(), uid);
		}
	};

	private View.OnClickListener Groups_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowGroupsAcivity();
		}
	};

	private View.OnClickListener profileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Helper.ShowProfile(uid_str, getActivity());
		}
	};

	private View.OnClickListener repliesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			startActivity(new Intent(getActivity(), NewsCommentsActivity.class));
		}
	};

	private View.OnClickListener storiesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			startActivity(new Intent(getActivity(), StoriesActivity.class));
		}
	};
	
	private View.OnClickListener faves_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showFaves();
		}
	};

	private void showFaves() {
		Intent ints = new Intent();
		ints.setClass(getActivity(), FavesActivity2.class);
		startActivity(ints);
	}

	private void showNewsAcivity() {
		Intent ints = new Intent();
		ints.setClass(getActivity(), NewsActivity.class);
		startActivity(ints);
	}

	public static void ShowVideosAcivity(Context context, Long user_id) {
		Intent ints = new Intent();
		// Videos get the id as a Long under the user_id key.
		ints.putExtra("su.normedex.sovietkate.user_id", user_id);
		ints.setClass(context, VideoActivity2.class);
		context.startActivity(ints);
	}

	public static void ShowWallAcivity(Activity activity, Long user_id) {
		Intent ints = new Intent();
		ints.setClass(activity, WallActivity2.class);
		// The wall screen gets the id as a string. Unboxing user_id here requires it to be
		// non-null.
		ints.putExtra("su.normedex.sovietkate.user_id",
				Long.toString(user_id));
		activity.startActivity(ints);
	}

	private View.OnClickListener online_state_click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			showOnlineSettingsDialog();
		}
	};

	/**
	 * Choice 0 means online and 1 means offline. The preselected entry depends on whether online
	 * mode is currently enabled.
	 */
	private void showOnlineSettingsDialog() {
		int n = KApplication.online.isEnabled() ? 0 : 1;
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Switches the online service and stores the flag. After going offline it shows
				// the explanation dialog. It then marks the stored user and redraws the indicator.
				if (which == 0) {
					KApplication.online.startUnchecked();
				} else {
					KApplication.online.stop(true);
				}
				KApplication.online.setOnlineFlag(which == 0);
				dialog.dismiss();
				if (which == 1) {
					offlineAlert(getActivity());
				}
				updateUserOnlineStatus(which == 0);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.top_of_menu);
		builder.setSingleChoiceItems(R.array.test_mode_items, n, ocl);
		builder.setNegativeButton(R.string.close, null);
		AlertDialog d = builder.create();
		d.setCanceledOnTouchOutside(true);
		d.show();
	}

	private void updateUserOnlineStatus(boolean online) {
		// Passing true as the second flag makes the indicator show the mobile icon, lit or dimmed
		// according to online, instead of the bullet.
		KApplication.db.updateUserOnlineStatus(uid, online);
		updateOnlineStateButton(online, true);
	}

	/**
	 * Reads the stored user and redraws the indicator from it through the UI thread; onResume
	 * calls it so the stored state is shown again on return.
	 */
	private void updateOnlineStateButton() {
		User u = KApplication.db.fetchUser(uid);
		if(u == null){
			return;
		}
		updateOnlineStateButtonInUI(u.online, u.online_mobile);
	}

	/**
	 * Chooses which indicator is visible: the bullet only when online and not mobile, otherwise
	 * the mobile icon. For example, online=true with enableOfflineOnline=false shows the bullet
	 * with the online image. With online=false, the mobile icon shows with its off image whatever
	 * the second flag is.
	 */
	@SuppressLint("DefaultLocale")
	private void updateOnlineStateButton(boolean online, boolean enableOfflineOnline) {
		try {
			// bullet is null until initUiFields has run, for example when onCreateView returned
			// early, so nothing is drawn in that case.
			if (bullet == null) {
				return;
			}
			bullet.setVisibility(online && !enableOfflineOnline ? View.VISIBLE : View.GONE);
			mobile_online.setVisibility(online && !enableOfflineOnline ? View.GONE : View.VISIBLE);
			bullet.setImageResource(online ? R.drawable.online : R.drawable.offline);
			mobile_online.setImageResource(online ? R.drawable.onlie_mobile
					: R.drawable.onlie_mobile_off);
			mobile_online.setContentDescription(online ? getText(R.string.online) : getText
					(R.string.offline));
			bullet.setContentDescription(online ? getText(R.string.online) : getText(R.string
					.offline));
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	private void updateOnlineStateButtonInUI(final boolean online, final boolean enableOfflineOnline)
	{
		// Skips the update when the fragment is detached or its activity is finishing, so no view
		// work is posted then.
		if(getActivity() == null){
			return;
		}
		
		if (getActivity().isFinishing()) {
			return;
		}

		// Posting to the UI thread lets this be called from the profile callback as well as from
		// the main thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				updateOnlineStateButton(online, enableOfflineOnline);
			}
		});
	}

	/**
	 * Handles the profile reply. The first user in the list is saved to the database and the
	 * indicator is redrawn from its online and mobile flags. A null or empty result returns
	 * without changes, and an error hides the progress bar.
	 */
	private Callback callback_profile = new Callback(getActivity()){
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			ArrayList<User> res = (ArrayList<User>) data;
			if(res == null || res.size() == 0){
				return;
			}
			KApplication.db.createOrUpdateUser(res.get(0), false);
			showProgressBar(false);
			updateOnlineStateButtonInUI(res.get(0).online,res.get(0).online_mobile);
		}
	};

	/**
	 * Does nothing without a session. The request runs on a new thread and asks only for the
	 * online field of uid; the reply goes to callback_profile.
	 */
	private void refreshOnlineStatus() {
		if(KApplication.session == null){
			return;
		}
		showProgressBar(true);
		Thread th = new Thread(){
			@Override
			public void run() {
				try {
					ArrayList<Long> ids = new ArrayList<Long>();
					ids.add(uid);
					KApplication.session.getProfiles(ids, null, "online", "nom", callback_profile,
							getActivity());
				} catch (Throwable ex) {
						Helper.reportError(ex);
					ex.printStackTrace();
				}
			}
		};
		th.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateOnlineStateButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refreshes the online state once, 2000 ms after creation, through a Handler on the
		// creating thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshOnlineStatus();
			}
		}, 2000);
	}

	/**
	 * Tapping a shortcut opens a profile for type 12 or a group for type 13, the codes
	 * DashConfigActivity stores. Other types do nothing.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DashboardItem item = (DashboardItem) v.getTag();
			switch (item.type) {
				case 12:
					Helper.ShowProfile(item.id, getActivity());
					break;
				case 13:
					Helper.showGroup(item.id, getActivity());
					break;
			}
		}
	};

	/**
	 * Opens a message thread with the user of a type 12 shortcut; other types do nothing.
	 */
	View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DashboardItem item = (DashboardItem) v.getTag();
			if (item.type == 12) {
				Helper.showMessages((long) item.id, getActivity());
			}
		}
	};

	/**
	 * Rebuilds the shortcut rows from scratch on each call, so repeated calls never duplicate
	 * rows. The container is hidden when the list is empty.
	 */
	private void showCustomItems(LayoutInflater inflater, View rootView) {
		ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.constructor_list);
		vg.removeAllViews();
		if (DashboardItems.items.size() == 0) {
			vg.setVisibility(View.GONE);
		} else {
			vg.setVisibility(View.VISIBLE);
		}
		for (DashboardItem item : DashboardItems.items) {
			// The root is passed only for layout params; false keeps the row unattached until the
			// addView below.
			View v = inflater.inflate(R.layout.list_item2, (ViewGroup) rootView, false);
			TextView title = (TextView) v.findViewById(R.id.item_title2);
			title.setText(item.title);
			v.setTag(item);
			v.setOnClickListener(listener);
			ImageView img = (ImageView) v.findViewById(R.id.item_img2);
			// Items with an image get a 38 dp avatar with margins, loaded by the image loader.
			// Items without one show a fixed link icon.
			if (!TextUtils.isEmpty(item.img)) {
				LinearLayout.LayoutParams prm = (LinearLayout.LayoutParams) img.getLayoutParams();
				prm.height = Helper.getDIP(38);
				prm.width = Helper.getDIP(38);
				prm.setMargins(Helper.getDIP(8), 0, Helper.getDIP(28), 0);
				KApplication.getImageLoader().DisplayImage(item.img, img, true, 90,
						Helper.getAvaStubId(), true);
			} else {
				img.setImageResource(R.drawable.cabinet_ic_link);
			}
			View button = v.findViewById(R.id.button_message);
			// Only user shortcuts keep the message button.
			if (item.type == 12) {
				button.setTag(item);
				button.setOnClickListener(buttonClick);
			} else {
				button.setVisibility(View.GONE);
			}
			vg.addView(v);
		}
	}

	/**
	 * Set by DashConfigActivity when it opens, then read and cleared in onStart. Being static, it
	 * is shared by every instance.
	 */
	public static boolean redisplayCustomItems = false;

	@Override
	public void onStart() {
		super.onStart();
		// Cleared before rebuilding, so one editing session triggers one rebuild.
		if (redisplayCustomItems) {
			redisplayCustomItems = false;
			showCustomItems(getActivity().getLayoutInflater(), getView());
		}
	}

	@Override
	protected void onRefreshButton() {
		refreshOnlineStatus();
	}

	private View.OnClickListener audioCacheClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), AudioCacheActivity.class));
		}
	};

}
