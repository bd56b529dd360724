/*
 * Shows the left-hand navigation pane of a user profile: the user's name, counters for friends,
 * photos, videos, audio, groups, notes, followers and gifts, and one clickable region per profile
 * section. When the view is created, a cached user is read from KApplication.db and drawn at once.
 * Shortly after creation, refreshInThread asks the session for the profile and the wall/notes
 * counts on a background thread. The two Callback objects write each answer back to the database
 * and redraw on the UI thread. Clicking a region tells the hosting activity, through
 * ProfileActivityCallback, which tab to open and marks that region as the only activated one.
 */
package su.normedex.sovietkate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ColorTheme;

/**
 * Fragment for the profile navigation pane; the host activity must implement
 * ProfileActivityCallback, and the pane highlighting relies on View.setActivated, which needs API
 * 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ProfileLeftFragment extends BaseFragment
{
    /**
     * Numeric id of the shown user, parsed from the argument string; stays null when the argument
     * is missing or not a number, and onStart skips reloading in that case.
     */
    Long uid;
    private String uid_str;
    /**
     * True when the shown user is the logged-in account; it decides whether the documents region
     * is offered.
     */
    private boolean is_me;
    /**
     * Last user record read from the database; the server callback replaces it and then redraws
     * from it.
     */
    private User u;

    private LinearLayout ll_profile_friends_region;
    private LinearLayout ll_profile_photos_region;
    private LinearLayout ll_profile_videos_region;
    private LinearLayout ll_profile_wall_region;
    private LinearLayout ll_profile_audio_region;
    private LinearLayout ll_wall_count;
    private LinearLayout ll_profile_additional_info;
    private LinearLayout ll_subscriptions_region;
    private LinearLayout ll_followers_region;
    private TextView tv_profile_info_user_name;
    private TextView tv_wall_count;
    private TextView tv_friends_count;
    private TextView tv_albums_count;
    private TextView tv_audios_count;
    private TextView tv_videos_count;
    private TextView tv_user_videos_count;
    private TextView tv_notes_count;
    private TextView tv_groups_count;
    private TextView tv_followers_count;
    private TextView tv_gifts_count;

    /**
     * Host activity, set in onAttach; every click listener and the profile callback report through
     * it, so these must only run while attached.
     */
    ProfileActivityCallback listener;
    /**
     * Every selectable region, filled by initUiFields; setActivePaneButton walks this list so that
     * exactly one entry is activated.
     */
    private ArrayList<View> paneButtons = new ArrayList<View>();

    @Override
    public void onAttach(Activity activity)
    {
        // The cast below throws ClassCastException if the host activity does not implement
        // ProfileActivityCallback.
        super.onAttach(activity);
        listener = (ProfileActivityCallback) activity;
        // callback_profile is built during field initialisation, before the fragment is attached,
        // so getActivity() was null then; the real activity is handed over here.
        callback_profile.setActivity(activity);
    }

    /**
     * Handles the profile request started by refreshInThread; ready receives a list of User,
     * stores the first entry and redraws from the database copy.
     */
    private Callback callback_profile = new Callback(getActivity())
    {
        @Override
        public void error(Throwable e)
        {
            // After the base class handles the error, the progress bar started by refreshInThread
            // is hidden.
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object response)
        {
            @SuppressWarnings("unchecked")
            ArrayList<User> users = (ArrayList<User>) response;

            // A null or empty answer ends the callback here, so nothing is stored, shown or passed
            // to the listener.
            if (users == null)
            {
                return;
            }

            if (users.size() == 0)
            {
                return;
            }
            // A missing birth date is replaced by an empty string before the user is saved.
            if (users.get(0).birthdate==null) {
                users.get(0).birthdate = "";
            }

            // The server record is saved first and then read back with fetchUserFull, so the
            // screen shows the merged database row rather than the raw answer.
            KApplication.db.createOrUpdateUser(users.get(0), true);
            u = KApplication.db.fetchUserFull(uid);
            displayUserOnUiThread();
            // blacklisted is a nullable Integer; only the value 1 triggers the notice.
            if ((users.get(0).blacklisted != null)
                    && (users.get(0).blacklisted == 1)) {
                ProfileFragment
                        .displayYouBlacklistedInUiThread(ProfileLeftFragment.this
                                .getActivity());
            }

            // The closed-profile toast is shown only when all three hold: it is someone else's
            // profile, the server marks it closed, and ProfileFragment does not count the user as
            // a friend.
            if ((!is_me)
                    && (users.get(0).is_closed != null)
                    && (users.get(0).is_closed.booleanValue() == true)
                    && !ProfileFragment.isFriend(ProfileLeftFragment.this.uid)) {
                displayToast(R.string.profile_is_closed);
            }
            showProgressBar(false);
            // The listener gets the fresh server object, not the database copy held in u.
            listener.onUserRefreshed(users.get(0));
        }

    };

    /**
     * Handles the wall-count request; the response is an Integer array where index 0 is the wall
     * post count and index 1 the notes count, as read by displayWallCountInUiThread.
     */
    private Callback callback_wall_count = new Callback(getActivity())
    {
        @Override
        public void ready(Object response)
        {
            Integer[] count = (Integer[]) response;
            // The counts are stored before drawing, so a later fetchUserFull from onStart or
            // callback_profile sees them too.
            KApplication.db.updateUserWallCount(uid, count);
            displayWallCountInUiThread(count);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The refresh is delayed by 500 ms; that leaves time for onCreateView to parse uid, which
        // refreshInThread reads.
        setHasOptionsMenu(true);

        // Load the profile from the server shortly after creation
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshInThread();
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Stays null only if inflation itself fails; every other failure still returns the
        // inflated view.
        View view = null;
        try
        {
            view = inflater.inflate(R.layout.profile_left_fragment, container,
                    false);
            // The user id comes from the fragment arguments under the key
            // "su.normedex.sovietkate.user_id"; getArguments() must not be null here, or the outer
            // catch swallows the exception.
            uid_str = getArguments().getString(
                    "su.normedex.sovietkate.user_id");

            // Without an id the raw layout is returned uninitialised; displayUser then returns
            // early because tv_profile_info_user_name is still null.
            if (uid_str == null)
            {
                return view;
            }

            // A non-numeric id is reported but does not stop setup; uid stays null while is_me and
            // the views are still set up from the string.
            try
            {
                uid = Long.parseLong(uid_str);
            }
            catch (Throwable ex)
            {
                Helper.reportError(ex, "uid_str=" + uid_str);
                ex.printStackTrace();
            }

            // Compares the id strings, so "123" and "0123" would not count as the same user.
            is_me = uid_str.equals(KApplication.session.getMid());
            // Views must be bound before displayUser runs, since displayUser and displayCounters
            // write into these fields.
            initUiFields(view);
            u = KApplication.db.fetchUserFull(uid);
            displayUser(u, view);
        }
        catch (Throwable ex)
        {
            Helper.reportError(ex);
            ex.printStackTrace();
            // On OutOfMemoryError the image loader's memory cache is cleared to free space for
            // later screens.
            if(ex instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
            }
        }

        return view;
    }

    @Override
    protected void onRefreshButton()
    {
        // The refresh button runs the same server reload as the delayed call in onCreate.
        refreshInThread();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reloads from the database each time the fragment becomes visible, so data saved by other
        // screens while it was stopped is drawn.
        if (uid != null) {
            u = KApplication.db.fetchUserFull(uid);
            displayUser(u, getView());
        }
    }

    /**
     * Turns the progress bar on from the calling thread, then issues the profile and wall-count
     * requests from a new thread; each answer arrives through its own callback, which stores and
     * redraws.
     */
    void refreshInThread()
    {   showProgressBar(true);
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // getProfiles takes a list of ids; a single-element list asks for just this
                    // user.
                    ArrayList<Long> uids = new ArrayList<Long>();
                    uids.add(uid);

                    // The comma-separated field list decides which User fields the server fills; a
                    // counter or flag read in callback_profile or displayCounters must be
                    // requested here.
                    KApplication.session.getProfiles(uids, null,
                            "uid,first_name,last_name,nickname,screen_name,sex,bdate,city,country,timezone,photo_50,photo_100,photo_200_orig,photo_200,has_mobile,education,online,activity,relation,last_seen,counters,is_favorite,can_write_private_message,verified,blacklisted_by_me,blacklisted",
                            "nom", callback_profile,
                            getActivity());

                    // Wall and notes counts come from a separate request, so they may arrive
                    // before or after the profile itself.
                    KApplication.session.getWallNotesCount(uid,
                            callback_wall_count, getActivity());
                }
                catch (Throwable ex)
                {
                    // Failures while starting the requests are reported and printed only; the
                    // progress bar is not turned off here.
                    Helper.reportError(ex);
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Activates the region that is the same object as v (reference comparison) and deactivates all
     * others; a view not in paneButtons leaves every region deactivated.
     */
    void setActivePaneButton(View v)
    {
        for (View b : paneButtons)
        {
            if(b==v) {
                b.setActivated(true);
            } else {
                b.setActivated(false);
            }
        }
    }

    private void displayCounters(User u)
    {
        // friends_count is printed as is; when online_friends_count is set it is appended in
        // parentheses, e.g. 120 friends with 7 online shows "120 (7)".
        String friendsStr = Integer.toString(u.friends_count);

        if (u.online_friends_count != null)
        {
            friendsStr += " (" + u.online_friends_count + ")";
        }

        tv_friends_count.setText(friendsStr);
        tv_albums_count.setText(Integer.toString(u.albums_count));
        tv_audios_count.setText(Integer.toString(u.audios_count));
        tv_videos_count.setText(Integer.toString(u.videos_count));
        tv_user_videos_count.setText(Integer.toString(u.user_videos_count));
        displayNotesCount(u.notes_count);
        tv_groups_count.setText(Integer.toString(u.groups_count));
        tv_followers_count.setText(Integer.toString(u.followers_count));
        tv_gifts_count.setText(Integer.toString(u.gifts_count));
        // posts_count is nullable, so displayWallCount may hide the wall counter row.
        displayWallCount(u.posts_count);
    }

    /**
     * A null count hides the whole counter row with GONE instead of showing zero; a value of 0 is
     * still shown as "0".
     */
    private void displayWallCount(Integer count)
    {
        if (count != null)
        {
            ll_wall_count.setVisibility(View.VISIBLE);
            tv_wall_count.setText(Integer.toString(count));
        }
        else
        {
            ll_wall_count.setVisibility(View.GONE);
        }
    }

    private void displayNotesCount(int count)
    {
        tv_notes_count.setText(Integer.toString(count));
    }

    /**
     * Called from the background callback; it returns when the activity is gone or finishing so
     * runOnUiThread is never called on a dead screen.
     */
    private void displayWallCountInUiThread(final Integer[] count)
    {
        if ((getActivity() == null) || getActivity().isFinishing())
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                displayWallCount(count[0]);
                // A missing notes count is shown as 0, while a missing wall count hides its row.
                displayNotesCount((count[1] != null) ? count[1] : 0);
            }
        });
    }

    /**
     * Redraws the name, counters and section regions from u; each of the three guards below covers
     * a different state: no view yet, views never bound, or no cached user.
     */
    private void displayUser(User u, View view)
    {
        if (view == null)
        {
            return;
        }

        // This field is null when initUiFields was skipped because no user id was given.
        if (tv_profile_info_user_name == null)
        {
            return;
        }

        if (u == null)
        {
            return;
        }

        // The nickname goes between the names when present: first "A", nickname "N", last "L"
        // gives "A N L", and without a nickname "A L".
        String profileName = u.first_name + " " + u.last_name;
        if ((u.nickname != null) && (!u.nickname.equals("")))
        {
            profileName = u.first_name + " " + u.nickname + " " + u.last_name;
        }
        tv_profile_info_user_name.setText(profileName);

        displayCounters(u);
        // The five section regions hidden by initUiFields become visible once a user record exists
        // to show.
        if(u != null) {
            setVisibleFriendsRegion(true);
            setVisiblePhotosRegion(true);
            setVisibleVideosRegion(true);
            setVisibleWallRegion(true);
            setVisibleAudioRegion(true);
        }
    }

    private void displayUserOnUiThread()
    {
        // The activity is read once here; the posted Runnable then uses getView(), which
        // displayUser checks for null.
        if (getActivity() == null)
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                displayUser(u, getView());
            }
        });
    }

    /**
     * Binds every view of the pane, attaches the click listeners, applies the custom theme if one
     * is active, and leaves the info region selected; it assumes each id exists in
     * profile_left_fragment.
     */
    private void initUiFields(View rootView)
    {
        tv_profile_info_user_name = (TextView) rootView
                .findViewById(R.id.tv_profile_info_user_name);

        ll_profile_friends_region = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_friends_region);
        ll_profile_photos_region = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_photos_region);
        ll_profile_videos_region = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_videos_region);
        ll_profile_wall_region = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_wall_region);
        ll_profile_audio_region = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_audio_region);
        ll_subscriptions_region = (LinearLayout) rootView.findViewById(R.id.ll_subscriptions_region);
        ll_followers_region = (LinearLayout) rootView.findViewById(R.id.ll_followers_region);
        ll_profile_additional_info = (LinearLayout) rootView.findViewById(R.id.ll_profile_additional_info);

        ll_wall_count = (LinearLayout) rootView.findViewById(R.id.ll_wall_count);
        tv_wall_count = (TextView) rootView.findViewById(R.id.tv_wall_count);

        tv_friends_count = (TextView) rootView
                .findViewById(R.id.tv_friends_count);
        tv_albums_count = (TextView) rootView
                .findViewById(R.id.tv_albums_count);
        tv_audios_count = (TextView) rootView
                .findViewById(R.id.tv_audios_count);
        tv_videos_count = (TextView) rootView
                .findViewById(R.id.tv_videos_count);
        tv_user_videos_count = (TextView) rootView
                .findViewById(R.id.tv_user_videos_count);
        tv_notes_count = (TextView) rootView
                .findViewById(R.id.tv_notes_count);
        tv_groups_count = (TextView) rootView
                .findViewById(R.id.tv_groups_count);
        tv_followers_count = (TextView) rootView
                .findViewById(R.id.tv_followers_count);
        tv_gifts_count = (TextView) rootView
                .findViewById(R.id.tv_gifts_count);

        // The region under ll_subscriptions_region opens the "subscriptions" tab and the followers
        // region opens "followers".
        ll_subscriptions_region.setOnClickListener(subscribersClickListener);
        ll_followers_region.setOnClickListener(followersClickListener);

        ll_profile_friends_region.setOnClickListener(Friends_ClickListener);
        ll_profile_photos_region.setOnClickListener(Photos_ClickListener);
        ll_profile_videos_region.setOnClickListener(Videos_ClickListener);
        ll_profile_wall_region.setOnClickListener(Wall_ClickListener);
        ll_profile_audio_region.setOnClickListener(Audio_ClickListener);
        ll_profile_additional_info.setOnClickListener(additional_info_ClickListener);
        View ll_profile_groups_region = rootView
                .findViewById(R.id.ll_profile_groups_region);
        ll_profile_groups_region.setOnClickListener(Groups_ClickListener);

        LinearLayout ll_profile_user_videos_region = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_user_videos_region);
        ll_profile_user_videos_region
                .setOnClickListener(userVideosClickListener);

        View ll_profile_notes_region = rootView
                .findViewById(R.id.ll_profile_notes_region);
        ll_profile_notes_region.setOnClickListener(Notes_ClickListener);

        LinearLayout ll_profile_gifts_region = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_gifts_region);
        ll_profile_gifts_region.setOnClickListener(giftsClickListener);

        // Documents are only reachable on the user's own profile
        View ll_profile_docs_region = rootView
                .findViewById(R.id.ll_profile_docs_region);
            // On other users' profiles both the documents region and its splitter are removed from
            // the layout; the region still stays in paneButtons but can no longer be clicked.
            if(is_me) {
                ll_profile_docs_region.setOnClickListener(docsClickListener);
            }  else {
                ll_profile_docs_region.setVisibility(View.GONE);
                rootView.findViewById(R.id.docs_splitter).setVisibility(View.GONE);

            }

        // With a custom theme, every region gets the theme's tab background and every label and
        // counter its tab text colour; padding values are taken from Helper.getDIP.
        if (BaseActivity.IsCustomTheme)
        {
            final int left = Helper.getDIP(10.0);
            final int top = Helper.getDIP(11.0);
            final int right = Helper.getDIP(2.0);
            final int bottom = Helper.getDIP(11.0);

            // setBackgroundDrawable is used because it exists on all API levels this class
            // targets.
            tv_profile_info_user_name.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_wall_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_friends_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_groups_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_photos_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_audio_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_videos_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_user_videos_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_docs_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_notes_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_subscriptions_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_followers_region.setBackgroundDrawable(ColorTheme.getColorTheme()
                    .getTabletTabItemBgDrawable());
            ll_profile_additional_info.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());

            // Padding is set after the background, because setting a drawable background can
            // replace the view's padding.
            tv_profile_info_user_name.setPadding(left, top, right, bottom);

            tv_profile_info_user_name.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());

            ((TextView) rootView.findViewById(R.id.tv_tab_friends)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_wall)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_photos)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_videos)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_audio)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_uservideos)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_groups)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_notes)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_docs)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_subscriptions)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_followers)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            ((TextView) rootView.findViewById(R.id.tv_tab_additional_info)).setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            tv_friends_count.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            tv_albums_count.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            tv_audios_count.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            tv_videos_count.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            tv_user_videos_count.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            tv_notes_count.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            tv_groups_count.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
            tv_followers_count.setTextColor(ColorTheme.getColorTheme()
                    .getTabletTabItemTextColor());
        }

        // The info region has no counter; it opens the "info" tab and is the default selection.
        LinearLayout ll_profile_info_region = (LinearLayout) rootView
                .findViewById(R.id.ll_profile_info_region);
        ll_profile_info_region.setOnClickListener(infoClick);

        // Cleared first so a second call, for a recreated view, does not keep references to views
        // from the old layout.
        paneButtons.clear();
        paneButtons.add(ll_profile_info_region);
        paneButtons.add(ll_profile_wall_region);
        paneButtons.add(ll_profile_notes_region);
        paneButtons.add(ll_profile_additional_info);
        paneButtons.add(ll_profile_groups_region);
        paneButtons.add(ll_profile_photos_region);
        paneButtons.add(ll_profile_audio_region);
        paneButtons.add(ll_profile_videos_region);
        paneButtons.add(ll_profile_user_videos_region);
        paneButtons.add(ll_profile_docs_region);
        paneButtons.add(ll_profile_friends_region);
        paneButtons.add(ll_subscriptions_region);
        paneButtons.add(ll_followers_region);
        paneButtons.add(ll_profile_gifts_region);

        // These five regions stay hidden until displayUser has a user record to show.
        setVisibleFriendsRegion(false);
        setVisiblePhotosRegion(false);
        setVisibleVideosRegion(false);
        setVisibleWallRegion(false);
        setVisibleAudioRegion(false);

        // Marks the info region as active at start, matching the tab shown before any click.
        setActivePaneButton(ll_profile_info_region);
    }

    /**
     * Each listener below passes a fixed tab key to the host activity and then highlights its own
     * region; the keys must match those the activity accepts.
     */
    private OnClickListener Friends_ClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("friends");
            setActivePaneButton(v);
        }
    };

    /**
     * Photo region key is "photoalbums".
     */
    private OnClickListener Photos_ClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("photoalbums");
            setActivePaneButton(v);
        }
    };

    /**
     * Video region key is "video"; the separate user-videos region uses "uservideo".
     */
    private OnClickListener Videos_ClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("video");
            setActivePaneButton(v);
        }
    };

    /**
     * Wall region key is "wall".
     */
    private OnClickListener Wall_ClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("wall");
            setActivePaneButton(v);
        }
    };

    /**
     * Info region key is "info".
     */
    private OnClickListener infoClick = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("info");
            setActivePaneButton(v);
        }
    };

    /**
     * Audio region key is "audio".
     */
    private OnClickListener Audio_ClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("audio");
            setActivePaneButton(v);
        }
    };

    /**
     * Groups region key is "groups".
     */
    private OnClickListener Groups_ClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("groups");
            setActivePaneButton(v);
        }
    };

    /**
     * User-videos region key is "uservideo".
     */
    private OnClickListener userVideosClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("uservideo");
            setActivePaneButton(v);
        }
    };

    /**
     * Notes region key is "notes".
     */
    private OnClickListener Notes_ClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("notes");
            setActivePaneButton(v);
        }
    };

    /**
     * Gifts region key is "gifts".
     */
    private OnClickListener giftsClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("gifts");
            setActivePaneButton(v);
        }
    };

    /**
     * Only attached when is_me is true, so this key, "docs", is sent only from the user's own
     * profile.
     */
    private OnClickListener docsClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("docs");
            setActivePaneButton(v);
        }
    };

    /**
     * Key is "subscriptions".
     */
    private OnClickListener subscribersClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("subscriptions");
            setActivePaneButton(v);
        }
    };

    /**
     * Key is "followers".
     */
    private OnClickListener followersClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("followers");
            setActivePaneButton(v);
        }
    };

    /**
     * The additional-info region sends the key "extra".
     */
    private OnClickListener additional_info_ClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            listener.onTabSelected("extra");
            setActivePaneButton(v);
        }
    };

    /**
     * The visibility helpers use GONE rather than INVISIBLE, so hidden regions take no space in
     * the pane.
     */
    private void setVisibleWallRegion(boolean visible)
    {
        ll_profile_wall_region.setVisibility((visible) ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Friends region visibility.
     */
    private void setVisibleFriendsRegion(boolean visible)
    {
        ll_profile_friends_region.setVisibility((visible) ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Photos region visibility.
     */
    private void setVisiblePhotosRegion(boolean visible)
    {
        ll_profile_photos_region.setVisibility((visible) ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Videos region visibility.
     */
    private void setVisibleVideosRegion(boolean visible)
    {
        ll_profile_videos_region.setVisibility((visible) ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Audio region visibility.
     */
    private void setVisibleAudioRegion(boolean visible)
    {
        ll_profile_audio_region.setVisibility((visible) ? View.VISIBLE
                : View.GONE);
    }
}
