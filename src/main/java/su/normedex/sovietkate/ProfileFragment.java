/*
 * Shows a social-network user profile: it first draws whatever row the local database holds for
 * the user, then reloads the profile and the wall counts from the server on a background thread.
 * The profile callback writes the answer to the database, re-reads it into u and redraws through
 * displayUserOnUiThread, while sibling callbacks update city, country, friendship and fave state,
 * so those fields are the state shared between threads and views. onCreateView parses the id,
 * binds views in initUiFields and only then calls displayUser, which returns early until those
 * bindings exist. It also crops the wide header photo with an image matrix, fades the activity
 * header on scroll, builds the options menu and runs the avatar change flow through chained
 * activity results.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.elvaza.utils.FriendsListsHelper;
import com.elvaza.utils.OnlineNotificationsHelper;
import com.elvaza.utils.RegistrationDate;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.WallSubscriptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.City;
import su.normedex.sovietkate.api.Country;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.history.History;
import su.normedex.sovietkate.photoupload.AvatarUploader;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

/**
 * Three layouts can be inflated, so view fields hold whatever the chosen layout provides; a few
 * lookups are null-checked because their views exist only in some layouts.
 */
public class ProfileFragment extends BaseFragment {
    private View activity_header;

    private View add_friend_region;
    /**
     * Stays null until a profile response arrives; the blacklist callbacks later set it to 1 or 0,
     * and fillMenuItems offers removal only for 1 and adding otherwise.
     */
    private Integer blacklisted_by_me;

    private View buttons;
    private View buttons_separator;

    /**
     * Null until loaded; only an explicit 0 disables the first child of the replies region in
     * displayUser, so an unknown value keeps that button enabled.
     */
    private Integer can_write_private_message;

    /**
     * Resolved city and country names, looked up in the local database by the numeric ids in u or
     * filled by the city and country callbacks; null means the name is not known yet and leaves
     * that part out of the place line.
     */
    private String city;
    private String country;
    private ImageView imv_profile_info_user_photo;

    /**
     * Holds the server value 1 or 0 and is updated by the fave callbacks; while it is null the
     * options menu shows neither fave item.
     */
    private Integer is_favorite;
    /**
     * True when the profile id string equals the session's own id; it decides which regions,
     * buttons and menu items appear, so onCreateView sets it before initUiFields runs.
     */
    private boolean is_me;

    private LinearLayout ll_followers_region;
    private LinearLayout ll_profile_additional_info;

    private View ll_profile_audio_region;
    private LinearLayout ll_profile_education_region;

    private LinearLayout ll_profile_faves_region;

    private View ll_profile_friends_region;
    private View ll_profile_photos_region;

    private LinearLayout ll_profile_place_region;
    private View ll_profile_videos_region;
    private View ll_profile_wall_region;
    private LinearLayout ll_subscriptions_region;

    View notes_layout;

    private View replies_region;

    private View scrollView;
    /**
     * Audio attached to the status; when present the status text gets a prefix and tapping the
     * status opens an audio menu instead of the text actions.
     */
    private Audio status_audio;

    private TextView tv_albums_count;
    private TextView tv_audios_count;
    private TextView tv_followers_count;
    private TextView tv_friends_count;
    private TextView tv_gifts_count;
    private TextView tv_groups_count;

    private TextView tv_notes_count;
    private TextView tv_photo_count;

    private TextView tv_photos_count;
    private TextView tv_profile_info_birthday;
    private TextView tv_profile_info_country;
    private TextView tv_profile_info_id;
    private TextView tv_profile_info_rate;
    private TextView tv_profile_info_relation;
    private TextView tv_profile_info_sex;
    private TextView tv_profile_info_university;
    private TextView tv_profile_info_user_name;
    private TextView tv_user_videos_count;
    private TextView tv_videos_count;
    private TextView tv_wall_count;

    /**
     * The displayed user, re-read from the local database after each profile load rather than
     * taken from the response; null while nothing is cached for the id.
     */
    private User u;

    /**
     * Set by is_friend_callback when the friendship check returns 1; it adds the accept item to
     * the options menu and is cleared when a delete request answers with code 2.
     */
    private boolean is_follower = false;
    /**
     * Computed once per fragment object from the old-profile preference; it picks the layout and
     * whether click listeners go on a region itself or on its first child.
     */
    private boolean new_profile = !ProfileFragment.isOldProfile();
    /**
     * Last clicked label written by reportClick; onDestroy sends a 'none' event only while it is
     * still null.
     */
    String clicked_item = null;

    /**
     * Keeps displayUser, which runs several times, from stacking a new layout listener on the
     * photo view on each call.
     */
    private boolean globalLayoutListenerAdded = false;
    private ScrollChangedListener scrollChangedListener;
    /**
     * Deactivation reason from the last profile response; fillMenuItems offers the subscribe item
     * only while it is empty.
     */
    String deactivated = null;
    /**
     * Answers the profile request started by refreshInThread; views are never touched here
     * directly, only through the OnUiThread helpers.
     */
    private Callback callback_profile = new Callback(getActivity()) {

        @SuppressWarnings("unchecked")
        public void ready(Object result) {
            // A null or empty result ends the load here after hiding the progress bar.
            final ArrayList<User> users = (ArrayList<User>) result;
            if (users == null || users.size() == 0) {
                showProgressBar(false);
                return;
            }
            // Null photo and birth date become empty strings before the row is stored, so the
            // database copy and displayUser's length checks see an empty value instead of null.
            if (users.get(0).photo_400_orig == null)
                users.get(0).photo_400_orig = "";
            if (users.get(0).birthdate == null)
                users.get(0).birthdate = "";
            checkDeactivated(users.get(0).deactivated);
            deactivated = users.get(0).deactivated;
            // The partner id is copied on every load, even when null, but names only when an id
            // exists; with a null id displayUser never shows the names, so older ones stay unused.
            relation_partner_id = users.get(0).relation_partner_id;
            if (users.get(0).relation_partner_id != null) {
                relation_partner_first_name = users.get(0).relation_partner_first_name;
                relation_partner_last_name = users.get(0).relation_partner_last_name;
            }
            status_audio = users.get(0).status_audio;
            is_favorite = users.get(0).is_favorite;
            can_write_private_message = users.get(0).can_write_private_message;
            blacklisted_by_me = users.get(0).blacklisted_by_me;
            // The answer is stored first and u is then reloaded from the database, so the display
            // reads the stored row, not the raw response object.
            KApplication.db.createOrUpdateUser(users.get(0), true);
            u = KApplication.db.fetchUserFull(uid);

            // Cached names are resolved before the first redraw; the two IfMissing calls below ask
            // the server only for names still null and redraw again from their own callbacks.
            fetchCityAndCountry();
            displayUserOnUiThread();
            if (users.get(0).blacklisted != null && users.get(0).blacklisted == 1)
                displayYouBlacklistedInUiThread(getActivity());
            // The closed-profile note appears only for another user's closed profile who is not in
            // the local friend table.
            if (!is_me && users.get(0).is_closed != null && users.get(0).is_closed && !isFriend(uid))
                displayToast(R.string.closed_profile_info);
            getCityIfMissing();
            getCountryIfMissing();
            showProgressBar(false);
        }

        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };

    /**
     * Receives a two-element array: index 0 is the wall post count and index 1 the notes count, as
     * displayWallCountInUiThread reads them; the same array is stored for uid.
     */
    private Callback callback_wall_count = new Callback(getActivity()) {

        public void ready(Object result) {
            Integer[] wall_count = (Integer[]) result;
            KApplication.db.updateUserWallCount(uid, wall_count);
            displayWallCountInUiThread(wall_count);
        }
    };

    Long uid;
    private String uid_str;
    /**
     * Takes the first returned city, caches its name under u.city and redraws; a null or empty
     * list leaves city null so the place line stays unchanged.
     */
    Callback callback_city = new Callback(getActivity()) {

        @SuppressWarnings("unchecked")
        public void ready(Object result) {
            ArrayList<City> cities = (ArrayList<City>) result;
            if (cities != null && cities.size() > 0) {
                city = cities.get(0).name;
                KApplication.db.createCity(u.city, city);
                displayUserOnUiThread();
            }
        }
    };

    /**
     * Same as callback_city for the country: the first name is cached under u.country and the user
     * is redrawn, while an empty answer changes nothing.
     */
    Callback callback_country = new Callback(getActivity()) {

        @SuppressWarnings("unchecked")
        public void ready(Object result) {
            ArrayList<Country> countries = (ArrayList<Country>) result;
            if (countries != null && countries.size() > 0) {
                country = countries.get(0).name;
                KApplication.db.createCountry(u.country, country);
                displayUserOnUiThread();
            }
        }
    };

    /**
     * Each region listener opens the matching screen for this profile and then passes a fixed
     * label to reportClick, which records it and samples analytics.
     */
    private View.OnClickListener Friends_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.this.ShowFriendsAcivity();
            reportClick("friends");
        }
    };
    private View.OnClickListener Photos_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The static helpers take the activity explicitly, so other screens can use them
            // without a ProfileFragment.
            ProfileFragment.ShowAlbumsAcivity(getActivity(), uid);
            reportClick("photos");
        }
    };
    private View.OnClickListener Videos_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowVideosAcivity(getActivity(), uid);
            reportClick("video");
        }
    };
    private View.OnClickListener Wall_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowWallAcivity(getActivity(), uid);
            reportClick("wall");
        }
    };
    private View.OnClickListener Audio_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowAudioAcivity(getActivity(), uid);
            reportClick("audio");
        }
    };
    private View.OnClickListener Groups_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.this.ShowGroupsAcivity();
            reportClick("groups");
        }
    };

    View user_photos, user_videos;

    private View.OnClickListener userPhotosClickListener = new OnClickListener() {

        public void onClick(View v) {
            // Opens a single album for uid_str with the fixed album argument -1L, unlike the
            // all-photos region below.
            Helper.ShowAlbum(uid_str, -1L, getActivity());
            reportClick("user_photos");
        }
    };

    private View.OnClickListener allPhotosClickListener = new OnClickListener() {

        public void onClick(View v) {

            Helper.showAllPhotos(getActivity(), uid_str);
            reportClick("all_photos");
        }
    };
    private View.OnClickListener userVideosClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the same video screen as the videos region, with the extra user_videos flag
            // set to true.
            Intent myIntent = new Intent();
            myIntent.putExtra("su.normedex.sovietkate.user_id", uid);
            myIntent.putExtra("su.normedex.sovietkate.user_videos", true);
            myIntent.setClass(getActivity(), VideoActivity2.class);
            startActivity(myIntent);
            reportClick("user_videos");
        }
    };

    private View.OnClickListener photoClick = new View.OnClickListener() {
        public void onClick(View v) {
            downloadAvatarsAlbum();
            reportClick("ava");
        }
    };

    /**
     * Branch order matters: one's own profile without status audio opens the status editor; any
     * status audio opens the audio menu, even on one's own profile; otherwise a non-empty status
     * shows a dialog in the new layout or a copy menu in the old one. An empty status without
     * audio does nothing.
     */
    private View.OnClickListener statusClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            reportClick("status");
            if (ProfileFragment.this.is_me && status_audio == null)
                showStatusAcivity();
            else if (status_audio != null) {
                ArrayList<Audio> audios = new ArrayList<Audio>();
                audios.add(status_audio);
                // The audio menu receives a one-item list holding just the status audio.
                new AudioClickHelper((BaseActivity) getActivity(), null).CreateContextMenu(
                        status_audio, false, audios, false, 10);
            } else if (u != null && u.status != null && !u.status.equals(""))
                if (ProfileFragment.this.new_profile)
                    showStatusDialog();
                else
                    Helper.createCopyTextContextMenu(u.status, getActivity());
        }
    };

    private View.OnClickListener Notes_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.this.ShowNotesAcivity();
            reportClick("notes");
        }
    };

    View ll_profile_gifts_region;
    private View.OnClickListener giftsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showGiftsAcivity();
            reportClick("gifts");
        }
    };

    private View.OnClickListener docsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent myIntent = new Intent(getActivity(), DocsActivity2.class);
            myIntent.putExtra("owner_id", uid);
            startActivity(myIntent);
            reportClick("docs");
        }
    };

    /**
     * Hands whatever photo list arrives to showProfileImage, which falls back to the big avatar
     * when the list is null or empty.
     */
    private Callback avatars_photos_callback = new Callback(getActivity()) {

        @SuppressWarnings("unchecked")
        public void ready(Object result) {
            showProfileImage((ArrayList<Photo>) result);
        }
    };

    private View.OnClickListener repliesClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ProfileFragment.this.showMessageThread();
            reportClick("messages");
        }
    };

    /**
     * Decides by the local friend table, not by the last server check: a stored friend gets the
     * delete dialog, anyone else the add dialog.
     */
    private View.OnClickListener friendClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            reportClick("add_friend");
            if (isFriend(uid))
                showDeleteDialog();
            else
                showAddDialog();
        }
    };

    /**
     * Code 1 removes the local friend row and recomputes the button from the database; code 2
     * means a pending request was withdrawn, so it clears is_follower and forces friend status 0,
     * which shows the add button and hides the status text. Other codes only hide the progress
     * bar.
     */
    private Callback delete_friend_callback = new Callback(getActivity()) {

        public void ready(Object result) {
            showProgressBar(false);
            Long code = (Long) result;
            if (code == 1) {
                long mid = Long.parseLong(KApplication.session.getMid());
                KApplication.db.deleteFriend(mid, uid);
                displayToast(R.string.removed);
                displayFriendStatusOnUiThread();
            } else if (code == 2) {
                displayToast(R.string.request_canceled);
                is_follower = false;
                displayFriendStatusOnUiThread2(0);
            }
        }

        public void error(Throwable ex) {
            showProgressBar(false);
            super.error(ex);
        }
    };

    /**
     * Only code 1 gives feedback, a toast; the friend button and the local friend table are not
     * changed here.
     */
    private Callback add_friend_callback = new Callback(getActivity()) {

        public void error(Throwable ex) {
            showProgressBar(false);
            super.error(ex);
        }

        public void ready(Object result) {
            showProgressBar(false);
            Long code = (Long) result;
            if (code == 1)
                displayToast(R.string.friend_request_sent);
        }
    };

    private OnClickListener subscribersClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showSubscribers();
            reportClick("subscribers");
        }
    };

    private View.OnClickListener followersClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFollowers();
            reportClick("followers");
        }
    };

    private OnClickListener faves_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showFaves();
            reportClick("faves");
        }
    };

    private OnClickListener additional_info_ClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showAdditionalInfo();
            reportClick("additional_info");
        }
    };

    /**
     * Passes the owner id as a Long under the owner_id extra key.
     */
    public static void ShowAlbumsAcivity(Activity activity, Long owner_id) {
        Intent myIntent = new Intent();
        myIntent.setClass(activity, AlbumsActivity2.class);
        myIntent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
        activity.startActivity(myIntent);
    }

    /**
     * Same pattern as the albums helper, for the audio screen.
     */
    public static void ShowAudioAcivity(Activity activity, Long uid) {
        Intent myIntent = new Intent();
        myIntent.setClass(activity, AudioActivity2.class);
        myIntent.putExtra("su.normedex.sovietkate.owner_id", uid);
        activity.startActivity(myIntent);
    }

    /**
     * The friends screen receives the id as a String, the groups and notes screens below as a
     * Long.
     */
    private void ShowFriendsAcivity() {
        Intent myIntent = new Intent();
        myIntent.setClass(getActivity(), FriendsActivity2.class);
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid_str);
        startActivity(myIntent);
    }

    private void ShowGroupsAcivity() {
        Intent myIntent = new Intent();
        myIntent.setClass(getActivity(), GroupsActivity2.class);
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid);
        startActivity(myIntent);
    }

    private void ShowNotesAcivity() {
        Intent myIntent = new Intent();
        myIntent.setClass(getActivity(), NotesActivity2.class);
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid);
        startActivity(myIntent);
    }

    public static void ShowVideosAcivity(Context context, Long uid) {
        Intent myIntent = new Intent();
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid);
        myIntent.setClass(context, VideoActivity2.class);
        context.startActivity(myIntent);
    }

    /**
     * uid must be non-null here, because Long.toString unboxes it; the wall screen receives the id
     * as a String.
     */
    public static void ShowWallAcivity(Activity activity, Long uid) {
        Intent wallIntent = new Intent();
        wallIntent.setClass(activity, WallActivity2.class);
        wallIntent.putExtra("su.normedex.sovietkate.user_id", Long.toString(uid));
        activity.startActivity(wallIntent);
    }

    /**
     * Shows the progress bar, then issues the request from a new background thread;
     * add_friend_callback hides the bar on both success and error. The message may be empty.
     */
    private void addFriend(final String text) {
        showProgressBar(true);
        new Thread() {

            public void run() {
                KApplication.session.addFriend(uid, text, add_friend_callback, getActivity());
            }
        }.start();
    }

    /**
     * BlackListActivity performs the request; this only records the new state when it succeeds, so
     * a menu built afterwards offers the opposite item.
     */
    private void addToBlackList() {
        BlackListActivity.AddToBlackList(uid_str, getActivity(), new BlackListActivity.BlackListCallback() {
            @Override
            public void onCompleted(boolean success) {
                if (success)
                    blacklisted_by_me = 1;
            }
        });
    }

    /**
     * Only the reasons 'deleted' and 'banned' produce a toast; an empty or any other reason stays
     * silent.
     */
    private void checkDeactivated(String reason) {
        if (Helper.empty(reason))
            return;
        if ("deleted".equals(reason))
            displayToast(R.string.deleted_profile_info);
        else if ("banned".equals(reason))
            displayToast(R.string.banned_profile_info);
    }

    private void deleteFriend() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.deleteFriend(uid, delete_friend_callback, getActivity());
            }
        }.start();
    }

    /**
     * displayCity and displayCountry write the same 'country, city' text, so either name alone is
     * enough. Example: country X with city Y gives 'X, Y', only city Y gives 'Y'. With no city
     * name this method leaves the place region as it was.
     */
    private void displayCity(User u) {
        if (city == null)
            return;
        if (country != null)
            tv_profile_info_country.setText(country + ", " + city);
        else
            tv_profile_info_country.setText(city);
        setVisiblePlaceRegion(true);
    }

    /**
     * One's own profile appends the online friends count; another profile appends the mutual count
     * plus the first three characters of the lowercased mutual_friends string. Example: 120
     * friends and 5 mutual give '120 (5 abc)', with abc standing for those characters; one's own
     * profile with 7 online gives '120 (7)'. A null or 0 mutual count leaves '120'.
     */
    private void displayCounters(User u) {
        String friendsCount = Integer.toString(u.friends_count);
        if (is_me) {
            if (u.online_friends_count != null) {
                friendsCount = friendsCount + " (" + u.online_friends_count + ")";
            }
        } else if (u.mutual_friends_count != null && u.mutual_friends_count != 0) {
            String mutualText = getString(R.string.mutual_friends).toLowerCase();
            mutualText = mutualText.substring(0, 3);
            friendsCount = friendsCount + " (" + u.mutual_friends_count + " " + mutualText + ")";
        }

        tv_friends_count.setText(friendsCount);
        tv_albums_count.setText(Integer.toString(u.albums_count));

        // The single-photo count view exists only in some layouts, so it is null-checked; the
        // other count views are not.
        if (tv_photo_count != null)
            tv_photo_count.setText(Integer.toString(u.photo_count));
        // The user photos, user videos and gifts rows are hidden when their count is 0 instead of
        // showing a zero.
        if (u.user_photos_count == 0)
            user_photos.setVisibility(View.GONE);
        else {
            user_photos.setVisibility(View.VISIBLE);
            tv_photos_count.setText(Integer.toString(u.user_photos_count));
        }
        tv_audios_count.setText(Integer.toString(u.audios_count));
        tv_videos_count.setText(Integer.toString(u.videos_count));
        if (u.user_videos_count == 0)
            user_videos.setVisibility(View.GONE);
        else {
            user_videos.setVisibility(View.VISIBLE);
            tv_user_videos_count.setText(Integer.toString(u.user_videos_count));
        }
        tv_groups_count.setText(Integer.toString(u.groups_count));
        tv_followers_count.setText(Integer.toString(u.followers_count));
        if (u.gifts_count == 0)
            ll_profile_gifts_region.setVisibility(View.GONE);
        else {
            ll_profile_gifts_region.setVisibility(View.VISIBLE);
            tv_gifts_count.setText(Integer.toString(u.gifts_count));
        }
        // posts_count can be null; displayWallCount ignores a null count and keeps the old text.
        displayWallCount(u.posts_count);
    }

    private void displayCountry(User u) {
        if (country == null)
            return;
        if (city != null)
            tv_profile_info_country.setText(country + ", " + city);
        else
            tv_profile_info_country.setText(country);
        setVisiblePlaceRegion(true);
    }

    /**
     * Uses only the local friend table: a stored friend hides the add button, anyone else sees it.
     */
    private void displayFriendStatus(View root) {
        if (isFriend(uid))
            add_friend_region.setVisibility(View.GONE);
        else
            add_friend_region.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the server friend status to the add button and the status line. Example: 0 shows add
     * and hides the line; 1 hides add and shows sent_request_to; 2 shows add and outgoing_request;
     * 3 or any other value hides both. With a null root only the button changes.
     */
    private void displayFriendStatus2(View v, int friend_status) {
        boolean showAddFriend = (friend_status == 0) || (friend_status == 2);
        if (showAddFriend)
            add_friend_region.setVisibility(View.VISIBLE);
        else
            add_friend_region.setVisibility(View.GONE);

        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.friend_status);
            if (friend_status == 1 || friend_status == 2) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(friend_status == 1 ? R.string.sent_request_to : R.string.outgoing_request);
            } else
                tv.setVisibility(View.GONE);
        }

    }

    /**
     * Returns when the fragment is detached, because getActivity() is then null and there is no
     * thread to post to.
     */
    private void displayFriendStatusOnUiThread() {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                displayFriendStatus(getView());
            }
        });
    }

    private void displayFriendStatusOnUiThread2(final int friend_status) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                displayFriendStatus2(getView(), friend_status);
            }
        });
    }

    /**
     * Returns early when the notes views were not bound. A zero count hides notes on another
     * user's profile but still shows '0' on one's own.
     */
    private void displayNotesCount(int notesCount) {
        if (this.notes_layout == null || tv_notes_count == null)
            return;
        if (notesCount == 0 && !is_me)
            notes_layout.setVisibility(View.GONE);
        else {
            notes_layout.setVisibility(View.VISIBLE);
            tv_notes_count.setText(Integer.toString(notesCount));
        }
    }

    /**
     * Reapplies the crop matrix after each layout pass so it follows the view's current size;
     * setMatrix does nothing while the width is still 0, so a later pass does the work.
     */
    class MyObserver implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            if (imv_profile_info_user_photo.getDrawable() != null) {
                Drawable d = imv_profile_info_user_photo.getDrawable();
                if (d instanceof BitmapDrawable) {
                    BitmapDrawable b = (BitmapDrawable) imv_profile_info_user_photo.getDrawable();
                    setMatrix(imv_profile_info_user_photo, b.getBitmap());
                }
            }
        }

    }

    /**
     * Runs repeatedly, from onCreateView with the cached row, from onStart and after each network
     * result. It returns if the root or the bound fields are missing, writes the id line, and only
     * then returns on a null user, so the id shows even before any data exists.
     */
    @SuppressWarnings("deprecation")
    private void displayUser(User u, View root) {
        if (root == null)
            return;
        if (tv_profile_info_id == null)
            return;
        tv_profile_info_id.setText("id: " + uid_str);

        ExtraFeatures.showDomain(tv_profile_info_id, u);

        if (u == null)
            return;
        ExtraFeatures.replaceNameToNick(u);
        // A null sex counts as male for the last-seen wording, as does 2; 1 or any other value
        // counts as not male.
        boolean isMale = u.sex == null || u.sex == 2;

        // Online shows one of the two device icons chosen by online_mobile; offline hides both and
        // shows the last seen time, or the undefined text when last_seen is 0 or less.
        if (u.online) {
            ((TextView) root.findViewById(R.id.online_status))
                    .setText(R.string.online);
            root.findViewById(R.id.iconOnlineMobile).setVisibility(
                    u.online_mobile && u.online ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.iconOnlineWeb).setVisibility(
                    !u.online_mobile && u.online ? View.VISIBLE : View.GONE);
        } else {
            if (u.last_seen > 0)
                ((TextView) root.findViewById(R.id.online_status))
                        .setText(Helper.getLastSee(getActivity(), u.last_seen, isMale,
                                u.online_mobile));
            else
                ((TextView) root.findViewById(R.id.online_status))
                        .setText(R.string.was_undefined);
            root.findViewById(R.id.iconOnlineWeb).setVisibility(View.GONE);
            root.findViewById(R.id.iconOnlineMobile).setVisibility(View.GONE);
        }

        // photo_200 is preferred and photo_big is the fallback. The wide header uses
        // photo_400_orig only when it is non-empty and big news photos are enabled; otherwise it
        // stretches the same 200 link.
        String photoLink = u.photo_200;
        if (TextUtils.isEmpty(photoLink))
            photoLink = u.photo_big;
        boolean wideAva = wideAva();
        String linkStretched;
        if (wideAva && !TextUtils.isEmpty(u.photo_400_orig)
                && NewsCursorAdapter.shouldDisplayBigPhotos())
            linkStretched = u.photo_400_orig;
        else
            linkStretched = photoLink;
        // Wide mode bypasses the loader's usual display call: a memory-cached bitmap is set at
        // once after mapping the view to its url in imageViews, otherwise a PhotoTask loads it and
        // applies the matrix when done.
        if (wideAva()) {
            ImageLoader ch = KApplication.getImageLoader();
            if (ch.isCachedInMemory(linkStretched)) {
                ch.imageViews.put(imv_profile_info_user_photo, linkStretched);
                Bitmap bmp = ch.getFromMemoryCache(linkStretched);

                imv_profile_info_user_photo.setImageBitmap(bmp);
            } else {
                PhotoTask ph = new PhotoTask(imv_profile_info_user_photo, linkStretched);
                ch.displayImage(ph);
            }

            // The cached bitmap set above gets no matrix of its own; this one-time layout listener
            // supplies it.
            if (!globalLayoutListenerAdded) {
                globalLayoutListenerAdded = true;
                imv_profile_info_user_photo.getViewTreeObserver().addOnGlobalLayoutListener(
                        new MyObserver());
            }

        } else
            KApplication.getImageLoader().DisplayImage(linkStretched, imv_profile_info_user_photo,
                    true, wideAva ? 400 : 200, getBigAvaStubId(), !wideAva);

        String name;
        // Example: first name Ann, nickname Bee, last name Lee give 'Ann Bee Lee'; a null or empty
        // nickname gives 'Ann Lee'.
        if (u.nickname == null || u.nickname.equals(""))
            name = u.first_name + " " + u.last_name;
        else
            name = u.first_name + " " + u.nickname + " " + u.last_name;

        if (u.verified != null && u.verified == 1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Two spaces are appended and the image span replaces the last one, leaving one space
            // between the name and the badge.
            ssb.append(name).append("  ");
            int res;
            // ic_verified is used on light themes and on the wide header, ic_verified_light in
            // every other case.
            if (ThemeColorsHelper.isLightTheme() || wideAva)
                res = R.drawable.ic_verified;
            else
                res = R.drawable.ic_verified_light;
            ssb.setSpan(new ImageSpan(getActivity(), res, DynamicDrawableSpan.ALIGN_BASELINE), ssb.length() - 1,
                    ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_profile_info_user_name.setText(ssb);

            // The badge is only an image, so the content description carries the verified note for
            // screen readers.
            tv_profile_info_user_name.setContentDescription(name + ", страница подтверждена");
        } else
            tv_profile_info_user_name.setText(name);

        String sex = getSex(u.sex);
        if (!sex.equals("")) {
            tv_profile_info_sex.setText(sex);
            tv_profile_info_sex.setVisibility(View.VISIBLE);
        } else
            tv_profile_info_sex.setVisibility(View.GONE);

        // Visibility is decided on the base relation text before any partner is appended, so an
        // unknown code hides the line even when a partner exists.
        String relation = getRelation(u.relation, u.sex);
        tv_profile_info_relation.setVisibility(relation != null && !relation.equals("") ? View.VISIBLE
                : View.GONE);
        // The partner name is the tail of the text, so bold and link spans cover the last
        // partner_len characters. Example: a 20-character relation plus connector followed by '
        // Ann Lee' spans the final 7 characters. The tag carries the id for
        // relation_partner_ClickListener; any failure falls back to plain text.
        if (this.relation_partner_id != null) {
            try {
                String in = getRelationIn(u.relation, u.sex);
                String partner_name = this.relation_partner_first_name + " " + this.relation_partner_last_name;
                relation = relation + in + " " + partner_name;
                SpannableString span = new SpannableString(relation);
                int len = relation.length();
                int partner_len = partner_name.length();
                span.setSpan(new StyleSpan(Typeface.BOLD), len - partner_len,
                        len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new URLSpanNoUnderline("http://vk.com/id" + relation_partner_id), len - partner_len, len,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_profile_info_relation.setText(span);
                tv_profile_info_relation.setTag(this.relation_partner_id);
                tv_profile_info_relation.setOnClickListener(relation_partner_ClickListener);
            } catch (Throwable e) {
                tv_profile_info_relation.setText(relation);
                e.printStackTrace();
                Helper.reportError(e);
            }
        } else
            tv_profile_info_relation.setText(relation);

        // The separate last-seen line is shown only when last_seen is positive, though its text is
        // always set.
        TextView tv_profile_info_last_seen = (TextView) root
                .findViewById(R.id.tv_profile_info_last_seen);
        tv_profile_info_last_seen.setVisibility(u.last_seen > 0 ? View.VISIBLE : View.GONE);
        tv_profile_info_last_seen.setText(Helper.getLastSee(getActivity(), u.last_seen, isMale,
                u.online_mobile));

        displayCounters(u);

        displayCity(u);
        displayCountry(u);

        // The rating line appears only for a positive rate.
        if (u.rate != null && u.rate > 0) {
            String rate;
            rate = getText(R.string.rating_rus).toString();
            rate = rate + " " + Integer.toString(u.rate);

            tv_profile_info_rate.setText(rate);
            tv_profile_info_rate.setVisibility(View.VISIBLE);
        } else
            tv_profile_info_rate.setVisibility(View.GONE);

        // The age text from Helper.getStringAge is appended directly after the date with no
        // separator added here.
        if (u.birthdate != null && u.birthdate.length() > 0) {
            String birthdate = getText(R.string.birthdate) + " " + u.birthdate;
            birthdate = birthdate + Helper.getStringAge(u.birthdate, getActivity());
            tv_profile_info_birthday.setText(birthdate);
            setVisibleBirthdayRegion(true);
        } else
            setVisibleBirthdayRegion(false);

        // Carriage-return-newline pairs are removed from the name. With a graduation year the text
        // becomes, for example, 'Uni '2010, Faculty'. This code only shows the region;
        // initUiFields hides it at the start.
        if (u.university_name != null && !u.university_name.equals("")) {

            String uni = u.university_name.replace("\r\n", "");
            if (u.graduation != null && !u.graduation.equals(""))
                uni += " '" + Integer.toString(u.graduation) + ", " + u.faculty_name;
            tv_profile_info_university.setText(uni);
            setVisibleEducationRegion(true);
        }

        // u was checked for null above, so the friends region is shown whenever a user is
        // displayed.
        if (u != null)
            setVisibleFriendsRegion(true);

        // The new layout toggles the status text view itself, the old one its container
        // profile_avr; the text always goes into tv_status.
        View statusRegion = root.findViewById(new_profile ? R.id.tv_status : R.id.profile_avr);
        if (u.status != null && !u.status.equals("")) {
            statusRegion.setVisibility(View.VISIBLE);
            String status_text = u.status;
            if (this.status_audio != null)
                status_text = "📢 " + status_text;
            CharSequence t = SmileHelper.getSmiledText(getActivity(), status_text);
            ((TextView) root.findViewById(R.id.tv_status)).setText(t);
        } else
            statusRegion.setVisibility(View.GONE);

        // Only can_write_private_message equal to 0 disables the inner button; null or any other
        // value enables it.
        ViewGroup repliesButton = (ViewGroup) replies_region;
        repliesButton.getChildAt(0).setEnabled(
                ((can_write_private_message == null) || (can_write_private_message != 0)));
    }

    private void displayUserOnUiThread() {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                displayUser(u, getView());
            }
        });
    }

    /**
     * Does nothing while the view is unbound or the count is null, keeping the previous text.
     */
    private void displayWallCount(Integer count) {
        if (tv_wall_count == null || count == null)
            return;
        tv_wall_count.setText(Integer.toString(count));
    }

    /**
     * Index 1 may be null and is shown as 0; a null index 0 is ignored by displayWallCount.
     * Nothing is posted once the activity is finishing.
     */
    private void displayWallCountInUiThread(final Integer[] wall_count) {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                displayWallCount(wall_count[0]);
                displayNotesCount(wall_count[1] != null ? wall_count[1] : 0);
            }
        });
    }

    /**
     * Shows a plain dialog with a single OK button that can also be dismissed by touching outside
     * it.
     */
    private static void displayYouBlacklisted(Activity activity) {
        String text = activity.getString(R.string.you_blacklisted);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text).setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Static and given an explicit activity, so callbacks can call it; a null or finishing
     * activity shows nothing.
     */
    public static void displayYouBlacklistedInUiThread(final Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayYouBlacklisted(activity);
            }
        });
    }

    /**
     * Requests up to 100 photos with the fixed arguments shown, on a new thread;
     * avatars_photos_callback opens the viewer with whatever arrives.
     */
    private void downloadAvatarsAlbum() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getPhotos(uid, -6L, null, 100, true,
                        avatars_photos_callback, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Request code 0: the options screen returns the uris and resize settings, which
     * onActivityResult forwards to the square crop.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
        Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 0);
    }

    /**
     * The callback is created per call. It returns first when detached, leaving the progress bar
     * as it is; a null code is ignored and only 1 counts as success, while errors just hide the
     * bar without a message.
     */
    private void faveAddUser() {
        Callback callback = new Callback(getActivity()) {

            @Override
            public void ready(Object result) {
                if (getActivity() == null)
                    return;
                showProgressBar(false);
                Integer code = (Integer) result;
                if (code == null)
                    return;
                if (code.intValue() == 1) {
                    is_favorite = 1;
                    displayToast(R.string.added_fave_user);
                }
            }

            @Override
            public void error(Throwable ex) {
                showProgressBar(false);
            }
        };

        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.faveAddUser(uid, callback, getActivity());
            }
        }.start();
    }

    /**
     * Mirror of faveAddUser: a result of 1 sets is_favorite to 0 so the menu offers adding again.
     */
    private void faveRemoveUser() {
        Callback callback = new Callback(getActivity()) {

            @Override
            public void ready(Object result) {
                if (getActivity() == null)
                    return;
                showProgressBar(false);
                Integer code = (Integer) result;
                if (code == null)
                    return;
                if (code.intValue() == 1) {
                    is_favorite = 0;
                    displayToast(R.string.removed_fave_user);
                }
            }

            @Override
            public void error(Throwable ex) {
                showProgressBar(false);
            }
        };

        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.faveRemoveUser(uid, callback, getActivity());
            }
        }.start();
    }

    /**
     * A city id of 0 counts as no city, but any non-null country id, 0 included, is passed to the
     * lookup; either name ends null when the cache has none.
     */
    private void fetchCityAndCountry() {
        if (u == null)
            return;
        if (u.city != null && u.city != 0)
            city = KApplication.db.fetchCity(u.city);
        else
            city = null;
        if (u.country != null)
            country = KApplication.db.fetchCountry(u.country);
        else
            country = null;
    }

    /**
     * The round stub is used only when round avatars are enabled and the wide header is off;
     * otherwise the square stub comes from AttachmentsHelper.
     */
    public static int getBigAvaStubId() {
        boolean circle = ImageLoader.roundAvatarsEnabled() && !wideAva();
        return circle ? R.drawable.round_no_photo4 : AttachmentsHelper.getResIdForNoPhoto4();
    }

    /**
     * Asks the server only when the id is set and non-zero and no cached name was found; the
     * answer arrives in callback_city. u must be non-null here.
     */
    private void getCityIfMissing() {
        if (u.city != null && u.city != 0 && city == null) {
            ArrayList<Long> cities = new ArrayList<Long>();
            cities.add((long) u.city);
            KApplication.session.getCities(cities, callback_city, getActivity());
        }
    }

    private void getCountryIfMissing() {
        if (u.country != null && u.country != 0 && country == null) {
            ArrayList<Long> countries = new ArrayList<Long>();
            countries.add((long) u.country);
            KApplication.session.getCountries(countries, callback_country, getActivity());
        }
    }

    /**
     * The answer goes to is_friend_callback, which updates follower state, may add a local friend
     * row and redraws the friend buttons.
     */
    private void getIsFriendInThread() {
        new Thread() {
            public void run() {
                KApplication.session.isFriend(uid, null, is_friend_callback, getActivity());
            }
        }.start();
    }

    // Scales the bitmap to fill the view and shifts it vertically towards the crop rectangle (values in percent).
    static Matrix getMatrix(int wView, int hView, int wBmp, int hBmp, User.Rect crop) {
        double yTop;
        double yBottom;
        if (crop != null) {
            yTop = crop.y1;
            yBottom = crop.y2;
        } else {
            yTop = 0D;
            yBottom = 100D;
        }
        Matrix matrix = new Matrix();

        // Scale is the larger of the two ratios, so the bitmap covers the view in both directions.
        // Example: view 1080x600 and bitmap 400x400 give max(2.7, 1.5) = 2.7 and a scaled height
        // of 1080.
        float scale = Math.max((float) wView / wBmp, (float) hView / hBmp);
        matrix.postScale(scale, scale);

        float hScaledBmp = hBmp * scale;
        // The offset tries to center the crop's vertical midpoint in the view, then is clamped to
        // 0..scaled height minus view height. Example with crop y 20..60: 40 percent of 1080 is
        // 432, minus half the view, 300, gives 132.
        float offset = (float) (yTop + yBottom) / 2F * hScaledBmp / 100F - hView / 2F;
        if (offset < 0)
            offset = 0;
        if (offset + hView > hScaledBmp)
            offset = hScaledBmp - hView;
        // The offset may not pass the crop's top edge either: with y1 = 20 the limit is 216, so
        // 132 stands. With no crop y1 is 0, so the offset becomes 0 and the image is top-aligned.
        float offsetLimit = (float) (hScaledBmp * yTop / 100D);
        if (offset > offsetLimit)
            offset = offsetLimit;
        matrix.postTranslate(0, -offset);
        return matrix;
    }

    /**
     * Builds the relation label, a space and the status word. Codes 1 to 4 and 7 pick a form by
     * sex (null or 0, 1, 2), while 5, 6 and 8 have one form; code 2 with a known sex and a partner
     * id uses in_love. An unknown code or a sex outside 0..2 returns an empty string. Example:
     * code 4 with sex 1 gives relation + ' ' + married1.
     */
    private String getRelation(Integer code, Integer sex) {
        if (code == null)
            return "";
        if (code == 1)
            if (sex == null || sex == 0)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.not_married);
            else if (sex == 1)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.not_married1);
            else if (sex == 2)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.not_married2);

        if (code == 2) {
            if (sex == null || sex == 0)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.I_have_friend);
            if (relation_partner_id != null)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.in_love);
            if (sex == 1)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.I_have_friend1);
            if (sex == 2)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.I_have_friend2);
        }
        if (code == 3) {
            if (sex == null || sex == 0)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.engaged);
            if (sex == 1)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.engaged1);
            if (sex == 2)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.engaged2);
        }
        if (code == 4) {
            if (sex == null || sex == 0)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.married);
            if (sex == 1)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.married1);
            if (sex == 2)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.married2);
        }
        if (code == 5)
            return (String) getText(R.string.relation) + " " + (String) getText(R.string.complicated);
        if (code == 6)
            return (String) getText(R.string.relation) + " " + (String) getText(R.string.actively_searching);
        if (code == 7) {
            if (sex == null || sex == 0)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.in_love_not_married);
            if (sex == 1)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.in_love1);
            if (sex == 2)
                return (String) getText(R.string.relation) + " " + (String) getText(R.string.in_love2);
        }
        if (code == 8)
            return getText(R.string.relation) + " " + getText(R.string.in_civil);
        return "";
    }

    /**
     * Returns the connector placed between the relation and the partner name, with a leading
     * space, or an empty string when sex is null or 0 or the code has none. Codes 2, 3 and 7 have
     * one form each; code 4 depends on sex 1 or 2.
     */
    private String getRelationIn(Integer code, Integer sex) {
        if (code == null || sex == null || sex == 0)
            return "";

        if (code == 2) {
            return " " + (String) getText(R.string.in);
        }
        if (code == 3) {
            return " " + (String) getText(R.string.in1);
        }
        if (code == 4) {
            if (sex == 1)
                return " " + (String) getText(R.string.in2);
            if (sex == 2)
                return " " + (String) getText(R.string.in3);
        }
        if (code == 7) {
            return " " + (String) getText(R.string.in4);
        }

        return "";
    }

    /**
     * Only 1 and 2 produce text; the empty result makes displayUser hide the line.
     */
    private String getSex(Integer sex) {
        if (sex == null)
            return "";
        if (sex == 1)
            return (String) getText(R.string.sex) + " " + (String) getText(R.string.feminine);
        if (sex == 2)
            return (String) getText(R.string.sex) + " " + (String) getText(R.string.masculine);
        return "";
    }

    /**
     * Binds every view field and attaches listeners; it must run before displayUser, which returns
     * while tv_profile_info_id is null. Lookups without a null check expect their view in every
     * layout used.
     */
    private void initUiFields(View root) {
        imv_profile_info_user_photo = (ImageView) root.findViewById(R.id.imv_profile_info_user_photo);
        imv_profile_info_user_photo.setOnClickListener(photoClick);
        // Round avatars in the narrow header get a 120 dp square with 10 dp margins; the cast
        // expects LinearLayout parameters.
        if (ImageLoader.roundAvatarsEnabled() && !wideAva()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imv_profile_info_user_photo.getLayoutParams();
            layoutParams.setMargins(Helper.getDIP(10), Helper.getDIP(10), Helper.getDIP(10),
                    Helper.getDIP(10));
            layoutParams.height = Helper.getDIP(120);
            layoutParams.width = Helper.getDIP(120);
            imv_profile_info_user_photo.requestLayout();
        }

        tv_profile_info_user_name = (TextView) root.findViewById(R.id.tv_profile_info_user_name);
        tv_profile_info_sex = (TextView) root.findViewById(R.id.tv_profile_info_sex);

        tv_profile_info_relation = (TextView) root.findViewById(R.id.tv_profile_info_relation);
        tv_profile_info_country = (TextView) root.findViewById(R.id.tv_profile_info_country);
        tv_profile_info_rate = (TextView) root.findViewById(R.id.tv_profile_info_rate);
        tv_profile_info_birthday = (TextView) root.findViewById(R.id.tv_profile_info_birthday);
        tv_profile_info_id = (TextView) root.findViewById(R.id.tv_profile_info_id);
        tv_profile_info_university = (TextView) root.findViewById(R.id.tv_profile_info_university);

        ll_profile_place_region = (LinearLayout) root.findViewById(R.id.ll_profile_place_region);
        ll_profile_education_region = (LinearLayout) root
                .findViewById(R.id.ll_profile_education_region);

        ll_profile_friends_region = (View) root.findViewById(R.id.ll_profile_friends_region);
        ll_profile_photos_region = (View) root.findViewById(R.id.ll_profile_photos_region);
        ll_profile_videos_region = (View) root.findViewById(R.id.ll_profile_videos_region);
        ll_profile_wall_region = (View) root.findViewById(R.id.ll_profile_wall_region);
        ll_profile_audio_region = (View) root.findViewById(R.id.ll_profile_audio_region);
        add_friend_region = (View) root.findViewById(R.id.add_friend_region);
        replies_region = (View) root.findViewById(R.id.replies_region);

        ll_subscriptions_region = (LinearLayout) root
                .findViewById(R.id.ll_profile_subscriptions_region);
        ll_followers_region = (LinearLayout) root.findViewById(R.id.ll_followers_region);

        ll_profile_faves_region = (LinearLayout) root.findViewById(R.id.ll_profile_faves_region);
        ll_profile_additional_info = (LinearLayout) root
                .findViewById(R.id.ll_profile_additional_info);

        tv_friends_count = (TextView) root.findViewById(R.id.tv_profile_info_friends_count);

        tv_albums_count = (TextView) root.findViewById(R.id.tv_profile_info_albums_count);

        tv_photo_count = (TextView) root.findViewById(R.id.tv_profile_info_photo_count);

        tv_photos_count = (TextView) root.findViewById(R.id.tv_profile_info_photos_count);

        tv_audios_count = (TextView) root.findViewById(R.id.tv_profile_info_audios_count);
        tv_videos_count = (TextView) root.findViewById(R.id.tv_profile_info_videos_count);
        tv_user_videos_count = (TextView) root.findViewById(R.id.tv_profile_info_user_videos_count);

        tv_notes_count = (TextView) root.findViewById(R.id.tv_profile_info_notes_count);
        tv_groups_count = (TextView) root.findViewById(R.id.tv_profile_info_groups_count);
        tv_followers_count = (TextView) root.findViewById(R.id.tv_profile_info_followers_count);
        tv_gifts_count = (TextView) root.findViewById(R.id.tv_profile_info_gifts_count);
        tv_wall_count = (TextView) root.findViewById(R.id.tv_profile_info_wall_count);

        ll_subscriptions_region.setOnClickListener(subscribersClickListener);
        ll_followers_region.setOnClickListener(followersClickListener);
        ll_profile_friends_region.setOnClickListener(Friends_ClickListener);
        ll_profile_photos_region.setOnClickListener(Photos_ClickListener);
        ll_profile_videos_region.setOnClickListener(Videos_ClickListener);
        ll_profile_wall_region.setOnClickListener(Wall_ClickListener);
        ll_profile_audio_region.setOnClickListener(Audio_ClickListener);
        buttons = root.findViewById(R.id.buttons);
        buttons_separator = root.findViewById(R.id.buttons_separator);

        ll_profile_faves_region.setOnClickListener(faves_ClickListener);
        ll_profile_additional_info.setOnClickListener(additional_info_ClickListener);

        tv_profile_info_id.setOnClickListener(profileIdClickListener);
        View profile_info_groups = root.findViewById(R.id.ll_profile_groups_region);
        profile_info_groups.setOnClickListener(Groups_ClickListener);
        user_photos = (LinearLayout) root.findViewById(R.id.ll_profile_user_photos_region);
        user_photos.setOnClickListener(userPhotosClickListener);
        user_videos = (LinearLayout) root.findViewById(R.id.ll_profile_user_videos_region);
        user_videos.setOnClickListener(userVideosClickListener);

        notes_layout = root.findViewById(R.id.ll_notes_region);
        notes_layout.setOnClickListener(Notes_ClickListener);

        View profile_info_photos = root.findViewById(R.id.ll_profile_photo_region);
        profile_info_photos.setOnClickListener(allPhotosClickListener);

        ll_profile_gifts_region = (LinearLayout) root.findViewById(R.id.ll_profile_gifts_region);
        ll_profile_gifts_region.setOnClickListener(giftsClickListener);
        View docsRegion = root.findViewById(R.id.ll_profile_docs_region);
        // Documents are reachable only from one's own profile; elsewhere the region and, when
        // present, the photos divider are hidden.
        if (is_me) {
            docsRegion.setOnClickListener(docsClickListener);
        } else {
            docsRegion.setVisibility(View.GONE);
            View photosDivider = root.findViewById(R.id.photos_area_divider);
            if (photosDivider != null)
                photosDivider.setVisibility(View.GONE);
        }

        // Place, birthday and education start hidden; displayUser reveals them once it has data.
        setVisibleBirthdayRegion(false);
        setVisiblePlaceRegion(false);
        setVisibleEducationRegion(false);

        // The message and add-friend buttons exist only on other users' profiles; the faves region
        // only on one's own, and then only with the matching preference.
        setVisibleFriendsRegionsRegion(!is_me);

        setVisibleFavesRegion(is_me);

        if (!is_me) {
            displayFriendStatus(root);
            // The new layout wraps each button in a container, so the listener goes on its first
            // child; the old layout uses the region itself.
            if (this.new_profile)
                ((ViewGroup) add_friend_region).getChildAt(0).setOnClickListener(
                        friendClickListener);
            else
                add_friend_region.setOnClickListener(friendClickListener);
        }

        if (this.new_profile)
            ((ViewGroup) replies_region).getChildAt(0).setOnClickListener(repliesClickListener);
        else
            replies_region.setOnClickListener(repliesClickListener);

        if (new_profile)
            root.findViewById(R.id.tv_status).setOnClickListener(statusClickListener);
        else
            root.findViewById(R.id.profile_avr).setOnClickListener(statusClickListener);

    }

    /**
     * Checks only the local friend table against the session's own id; that id is parsed before
     * the null check, so it must be a valid long even for a null person_id.
     */
    static boolean isFriend(Long person_id) {
        long mid = Long.parseLong(KApplication.session.getMid());
        if (person_id == null)
            return false;
        else
            return KApplication.db.isFriend(mid, person_id);
    }

    /**
     * Defaults to false, so the new profile is used unless the preference is set.
     */
    public static boolean isOldProfile() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sharedPref.getBoolean("key_old_profile", false);
    }

    /**
     * All four must hold: wide header on, phone interface, API level at least Honeycomb and the
     * new profile.
     */
    public static boolean isTransparentHeader() {
        return wideAva()
                && !KApplication.isTabletUi
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && !isOldProfile();
    }

    private void removeFromBlackList() {
        BlackListActivity.removeFromBlackList(uid_str, getActivity(), new BlackListActivity.BlackListCallback() {
            @Override
            public void onCompleted(boolean success) {
                if (success)
                    blacklisted_by_me = 0;
            }
        });
    }

    /**
     * The label is recorded before sampling, so even unsent clicks stop onDestroy from reporting
     * 'none'. nanoTime modulo 10000 passes only for remainders 9995 to 9999, about 5 clicks in
     * 10000; a negative remainder also returns. Any exception is caught and reported so analytics
     * cannot break a click.
     */
    private void reportClick(String item) {
        try {
            this.clicked_item = item;
            // only a small sample of clicks is reported
            long t = System.nanoTime();
            t = t % 10000;
            if (t < 9995) {
                return;
            }
            Map<String, String> articleParams = new TreeMap<String, String>();
            articleParams.put("item", item);
            FlurryAgent.onEvent("CLICK_IN_PROFILE", articleParams);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }

    }

    /**
     * The uid is appended directly after 'gifts' in the mobile URL, and the page opens in the
     * browser.
     */
    static void sendGift(String uid, Activity activity) {
        String url = "https://m.vk.com/gifts" + uid + "?act=send";
        Helper.openUrlInBrowser(url, activity, true);
    }

    /**
     * Skipped while the view has no width, when there is no bitmap, or with no user, since the
     * crop rectangle comes from u. Setting the MATRIX scale type is what makes the image matrix
     * take effect.
     */
    private void setMatrix(ImageView imv, Bitmap bitmap) {
        if (imv.getWidth() == 0)
            return;
        if (bitmap == null)
            return;
        if (u == null)
            return;
        Matrix matrix = getMatrix(imv.getWidth(), imv.getHeight(), bitmap.getWidth(),
                bitmap.getHeight(), u.crop_photo_rect);
        imv.setScaleType(ImageView.ScaleType.MATRIX);
        imv.setImageMatrix(matrix);
    }

    private void setVisibleBirthdayRegion(boolean visible) {
        tv_profile_info_birthday.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setVisibleEducationRegion(boolean visible) {
        ll_profile_education_region.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shown only when requested and the profile tab preference equals '1'; its default '0' keeps
     * the region hidden.
     */
    private void setVisibleFavesRegion(boolean visible) {
        boolean beginFromFaves = PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getString("key_profile_tab", "0").equals("1");
        ll_profile_faves_region.setVisibility(visible && beginFromFaves ? View.VISIBLE : View.GONE);
    }

    private void setVisibleFriendsRegion(boolean visible) {
        ll_profile_friends_region.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles both action buttons and, in the new layout, the button bar with its optional
     * separator.
     */
    private void setVisibleFriendsRegionsRegion(boolean visible) {
        replies_region.setVisibility(visible ? View.VISIBLE : View.GONE);
        add_friend_region.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (new_profile) {
            buttons.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (buttons_separator != null)
                buttons_separator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    private void setVisiblePlaceRegion(boolean visible) {
        ll_profile_place_region.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The entered text, possibly empty, is sent with the request through addFriend.
     */
    private void showAddDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.add_friend_dialog, null);
        final EditText et_message = (EditText) rootView.findViewById(R.id.et_comments_for_friends);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_friend)
                .setView(rootView)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        addFriend(et_message.getText().toString());
                    }
                }).setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showAdditionalInfo() {
        Intent myIntent = new Intent();
        myIntent.setClass(getActivity(), ExtraProfileActivity2.class);
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid_str);
        startActivity(myIntent);
    }

    /**
     * Confirming calls deleteFriend, whose callback updates the local table and the button.
     */
    private void showDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_user_from_friends)
                .setTitle(R.string.delete_from_friends)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFriend();
                    }
                }).setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showFaves() {
        Intent myIntent = new Intent();
        myIntent.setClass(getActivity(), FavesActivity2.class);
        startActivity(myIntent);
    }

    private void showFollowers() {
        Intent myIntent = new Intent();
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid);
        myIntent.putExtra("su.normedex.sovietkate.followers", true);
        myIntent.setClass(getActivity(), FollowersActivity2.class);
        startActivity(myIntent);
    }

    private void showGiftsAcivity() {
        Intent myIntent = new Intent();
        myIntent.setClass(getActivity(), GiftsActivity.class);
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid);
        startActivity(myIntent);
    }

    /**
     * The context must be a BaseActivity because of the cast; the search URL looks for mentions of
     * the id in statuses.
     */
    static void showMentions(Context context, String uid) {
        ((BaseActivity) context).displayToast(R.string.opening_vkcom);
        String url = "https://m.vk.com/search?c[q]=*id" + uid + "&c[section]=statuses&c[type]=1";
        Helper.openUrlInBrowser(url, context);
    }

    /**
     * Static so other screens can open a new message to a user id string.
     */
    public static void showNewMessage(String uid, Activity activity) {
        Intent myIntent = new Intent();
        myIntent.setClass(activity, NewMessageActivity.class);
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid);
        activity.startActivity(myIntent);
    }

    /**
     * Returns when the fragment is detached or finishing, since the photo answer can arrive after
     * the user leaves. A null or empty list is replaced with one photo built from u.photo_big, so
     * u must be non-null then.
     */
    private void showProfileImage(final ArrayList<Photo> all_photos) {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotoViewerActrivity.class);
        ArrayList<Photo> selected_ava_photos = all_photos != null ? all_photos
                : new ArrayList<Photo>();
        if (selected_ava_photos.size() == 0) {
            Photo ph = new Photo();
            ph.src_big = u.photo_big;
            selected_ava_photos.add(ph);
        }
        intent.putExtra("su.normedex.sovietkate.photos", selected_ava_photos);
        startActivity(intent);
    }

    /**
     * Request code 1: a new status from the editor leads to the publish dialog in
     * onActivityResult.
     */
    private void showStatusAcivity() {
        Intent myIntent = new Intent();
        myIntent.setClass(getActivity(), StatusActivity.class);
        startActivityForResult(myIntent, 1);
    }

    /**
     * The positive button uses the resource id shown; copy reads u.status at click time.
     */
    private void showStatusDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setMessage(u.status)
                .setPositiveButton(2131624060, null)
                .setNegativeButton(R.string.copy, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helper.copyText(u.status, getActivity());
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void showSubscribers() {
        Intent myIntent = new Intent();
        myIntent.putExtra("su.normedex.sovietkate.user_id", uid);
        myIntent.putExtra("su.normedex.sovietkate.followers", false);
        myIntent.setClass(getActivity(), FollowersActivity2.class);
        startActivity(myIntent);
    }

    /**
     * Request code 4: the crop screen returns the uri, settings and crop string used for the
     * avatar upload.
     */
    private void startSquareCrop(Uri uri, int resize_option, int rotate) {
        Intent intent = new Intent(getActivity(), SinglePhotoViewer.class);
        intent.putExtra("uri", uri);
        intent.putExtra("resize_option", resize_option);
        intent.putExtra("rotate", rotate);
        intent.putExtra("crop", true);
        startActivityForResult(intent, 4);
    }

    /**
     * Defaults to true, so the wide header is used unless the preference turns it off.
     */
    private static boolean wideAva() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sharedPref.getBoolean("key_wide_ava", true);
    }

    /**
     * Each item id is matched in onOptionsItemSelected, and the third argument sets the order, so
     * 1000 at 5000 sorts after 34 at 1012. Delete-from-friends is added every time and then hidden
     * unless this is another user in the local friend table; the message item is hidden on one's
     * own profile.
     */
    @Override
    protected boolean fillMenuItems(Menu menu) {

        menu.add(0, 17, 1010, 2131624497);
        menu.add(0, 35, 3900, R.string.copy_link);
        menu.add(0, 34, 1012, R.string.delete_from_friends);

        boolean is_friend = isFriend(uid);

        // On another profile the blacklist item toggles: remove when blacklisted_by_me is 1, add
        // otherwise, including while unknown.
        if (!is_me)
            if (blacklisted_by_me != null && blacklisted_by_me == 1)
                menu.add(0, 37, 6000,
                        R.string.remove_from_blacklist);
            else
                menu.add(0, 36, 6000, R.string.add_to_black_list);
        if (!is_me && is_friend)
            menu.findItem(34).setVisible(true);
        else
            menu.findItem(34).setVisible(false);
        if (is_me)
            menu.findItem(17).setVisible(false);

        menu.add(0, 1000, 5000, R.string.open_in_vkcom);
        // The notification item reflects the stored per-user setting for this uid.
        if (!is_me)
            if (OnlineNotificationsHelper.isEnabledUser(getActivity(), uid))
                menu.add(0, 1007,
                        5005, R.string.disable_online_notifications);
            else
                menu.add(0, 1005,
                        5005, R.string.enable_online_notifications);
        if (is_follower)
            menu.add(0, 1019, 7009, R.string.accept);
        if (!is_me)
            menu.add(0, 1013, 7013, R.string.report);
        if (is_me)
            menu.add(0, 1014, 7014, R.string.change_ava);
        if (!is_me && is_friend)
            menu.add(0, 1021, 7021, R.string.add_to_friends_list);
        // With an unknown fave state neither fave item is offered.
        if (!is_me && is_favorite != null) {
            if (is_favorite == 1)
                menu.add(0, 1024, 7023, R.string.remove_from_fave);
            else
                menu.add(0, 1023, 7023, R.string.add_to_fave);
        }
        // Unsubscribe appears only when subscribed and regular refresh is on; otherwise subscribe
        // appears for a non-deactivated profile, so a subscribed user with refresh off is offered
        // subscribe again.
        if (!is_me) {
            if (WallSubscriptions.getInstance().subscribed(uid)
                    && UpdateService.regularRefreshEnabled())
                menu.add(0, 1026, 7024, R.string.unsubscribe);
            else if (TextUtils.isEmpty(deactivated))
                menu.add(0, 1025, 7024, R.string.subscribe);
        }
        if (!is_me)
            menu.add(0, 1027, 7025, R.string.make_a_gift);
        menu.add(0, 1028, 7035, R.string.register_date);
        menu.add(0, 1029, 7045, R.string.user_tag);
        return true;
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    /**
     * PhotoChooser sees every result first, then request codes decide: 0 options screen to crop, 1
     * status editor to publish dialog, 3 profile editor to reload, 4 crop to avatar upload. The
     * avatar chain runs chooser, editPhotoBeforeUpload, startSquareCrop, AvatarUploader and
     * finally uploadCallback's refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, intent,
                photoChooserCallback);
        switch (requestCode) {
            case 0:
                if (resultCode != Activity.RESULT_OK)
                    break;
                @SuppressWarnings("unchecked")
                ArrayList<Uri> uris = (ArrayList<Uri>) intent
                        .getSerializableExtra("uris");
                int resize_option = intent.getIntExtra("resize_option", 2);
                int rotate = intent.getIntExtra("rotate", 0);
                // Only the first returned uri goes on to cropping.
                startSquareCrop(uris.get(0), resize_option, rotate);
                break;
            case 1:
                if (resultCode != Activity.RESULT_OK || intent == null)
                    break;
                String new_status = intent.getStringExtra("new_status");
                if (Helper.isNotEmpty(new_status))
                    Helper.showPublishStatusDialog(getActivity(), uid, new_status, false);
                break;

            case 3:
                if (resultCode != Activity.RESULT_OK)
                    break;
                refreshInThread();
                break;

            case 4:
                if (resultCode != Activity.RESULT_OK)
                    break;
                Uri uri = (Uri) intent.getParcelableExtra("uri");
                int resize_option2 = intent.getIntExtra("resize_option", 2);
                int rotate2 = intent.getIntExtra("rotate", 0);
                // The crop string from the crop screen is passed to the uploader as it is.
                String x_y_w = intent.getStringExtra("x_y_w");
                AvatarUploader uploader = new AvatarUploader(getActivity(), uri,
                        resize_option2, uploadCallback, rotate2).setSquareCrop(x_y_w);
                uploader.upload();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        add_friend_callback.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The first refresh is posted 500 ms later on the main thread rather than run now;
        // refreshInThread makes no request if uid is still null then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshInThread();
            }
        }, 500);
    }

    /**
     * The whole setup sits in one try block: a failure is reported and the root, possibly null or
     * half bound, is still returned, and an OutOfMemoryError also clears the image memory cache.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = null;
        try {
            int contentViewId = R.layout.profile_screen2;
            // Example: wide header on with the new profile gives profile_header; the old profile
            // gives profile2 whatever the header setting.
            if (wideAva())
                contentViewId = R.layout.profile_header;
            if (!new_profile)
                contentViewId = R.layout.profile2;
            rootView = inflater.inflate(contentViewId, container, false);

            Bundle bundle = getArguments();
            uid_str = bundle.getString("su.normedex.sovietkate.user_id");
            ExtraFeatures.saveMobileProfileInstance(this);
            // Without a user id the bare layout is returned with nothing bound, so later
            // displayUser calls return early.
            if (uid_str == null)
                return rootView;

            try {
                // A parse failure leaves uid null, which stops refreshes and onStart reloads,
                // while is_me is still computed from the string.
                uid = Long.parseLong(uid_str);
            } catch (Throwable ex) {
                Helper.reportError(ex, "uid_str=" + uid_str);
                ex.printStackTrace();
            }
            is_me = uid_str.equals(KApplication.session.getMid());

            initUiFields(rootView);

            // Shows the cached row at once; the delayed refresh from onCreate replaces it.
            u = KApplication.db.fetchUserFull(uid);
            fetchCityAndCountry();
            displayUser(u, rootView);
            if (u != null)
                displayNotesCount(u.notes_count);
            // The friendship check and the history entry are made only for other users.
            if (!is_me) {
                getIsFriendInThread();
                History.addUser(u);
            }
            if (new_profile)
                setButtonsBg(rootView, new int[]{R.id.add_friend_region, R.id.replies_region});

            // The header fade is set up only when this screen is not hosted in MainActivity; the
            // header view is looked up in the activity.
            if (isTransparentHeader() && !(getActivity() instanceof MainActivity)) {
                scrollView = rootView.findViewById(R.id.scrollView);
                activity_header = getActivity().findViewById(R.id.activity_header);
                scrollChangedListener = new ScrollChangedListener();
                scrollView.getViewTreeObserver().addOnScrollChangedListener(
                        scrollChangedListener);
            }

        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
            if (ex instanceof OutOfMemoryError)
                KApplication.getImageLoader().clearMemoryCache();
        }
        return rootView;
    }

    /**
     * Fades the activity header in over the first 230 dp of scrolling. Example: a scroll of 115 dp
     * gives k = 0.5 and alpha 127; 230 dp or more gives 255.
     */
    private class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
        @Override
        public void onScrollChanged() {
            float k = (float) scrollView.getScrollY() / Helper.getDIP(230);
            if (k > 1f)
                k = 1f;
            if (k < 0f)
                k = 0f;
            activity_header.getBackground().setAlpha((int) (k * 255));
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is removed only while the observer is alive, because removing from a dead
        // ViewTreeObserver throws.
        if (scrollChangedListener != null && scrollView != null) {
            ViewTreeObserver observer = scrollView.getViewTreeObserver();
            if (observer.isAlive())
                observer.removeOnScrollChangedListener(scrollChangedListener);
            scrollChangedListener = null;
        }
        super.onDestroyView();
    }

    /**
     * A screen left without any click reports 'none', through the same sampling as other clicks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clicked_item == null)
            reportClick("none");
    }

    /**
     * Ids not handled here go to ExtraFeatures.onClickNickItem and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 35:
                Helper.copyProfileLink(uid_str, getActivity());
                return true;
            case 34:
                showDeleteDialog();
                return true;
            case 1007:
                OnlineNotificationsHelper.setEnabledUser(getActivity(), uid, false);
                return true;

            case 1005:
                // Non-friends get a warning toast, but notifications are still enabled for them.
                if (!isFriend(uid))
                    displayToast(R.string.can_receive_notifications_from_friends);
                OnlineNotificationsHelper.setEnabledUser(getActivity(), this.uid, true);
                return true;

            case 1013:
                new ReportHelper(getActivity()).showReportUserDialog(uid);
                return true;
            case 1014:
                showOptionsDialog();
                return true;
            // The accept item calls deleteFriend; a code 2 answer then clears is_follower and
            // resets the buttons.
            case 1019:
                deleteFriend();
                return true;
            case 1021:
                FriendsListsHelper.showFriendsListsDialogWithCheck((BaseActivity) getActivity(), uid);
                return true;

            case 36:
                addToBlackList();
                return true;

            case 37:
                removeFromBlackList();
                return true;
            case 1023:
                faveAddUser();
                return true;
            case 1024:
                faveRemoveUser();
                return true;
            case 1025:
                // Subscribing also makes sure regular refresh is on; unsubscribing may turn it off
                // again.
                WallSubscriptions.getInstance().subscribe(uid);
                WallSubscriptions.ensureRegularRefreshEnabled();
                displayToast(R.string.added_news_feed_notification);
                return true;
            case 1026:
                WallSubscriptions.getInstance().unsubscribe(uid);
                WallSubscriptions.disableRegularRefreshIfRequired();
                displayToast(R.string.removed_news_feed_notification);
                return true;
            case 1027:
                sendGift(uid_str, getActivity());
                return true;
            case 1028:
                RegistrationDate.getAndShow((BaseActivity) getActivity(), uid_str);
                return true;
            case 1029:
                showMentions(getActivity(), uid_str);
                return true;
            case 17:
                showNewMessage(uid_str, getActivity());
                return true;
            case 1000:
                showProfileFromBrowser();
                return true;
        }
        ExtraFeatures.onClickNickItem(item, this);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads from the database on each start so changes made in other screens show up; skipped
     * when uid was never parsed.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (uid != null) {
            u = KApplication.db.fetchUserFull(uid);
            displayUser(u, getView());
        }
    }

    /**
     * Sends two requests in order on one background thread, the profile with the listed fields and
     * the wall and notes counts, each answered by its own callback. callback_profile hides the
     * progress bar; an exception here is only reported.
     */
    void refreshInThread() {
        if (uid == null)
            return;
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<Long> uids = new ArrayList<Long>();
                    uids.add(uid);
                    KApplication.session.getProfiles(uids, null,
                            "first_name,last_name,nickname,screen_name,sex,bdate,city,country,timezone,photo_50,photo_100,photo_200_orig,photo_200,photo_400_orig,has_mobile,education,online,activity,relation,last_seen,counters,is_favorite,can_write_private_message,verified,blacklisted_by_me,blacklisted,crop_photo",
                            "nom", callback_profile, getActivity());
                    KApplication.session.getWallNotesCount(uid, callback_wall_count, getActivity());
                } catch (Throwable ex) {
                    Helper.reportError(ex);
                    ex.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Request code 3: a successful edit triggers a reload in onActivityResult. The intent is
     * started from the fragment so the result comes back here.
     */
    public void showEditProfileAcivity(Activity activity) {
        Intent myIntent = new Intent();
        myIntent.setClass(activity, EditProfileActivity.class);
        this.startActivityForResult(myIntent, 3);
    }

    protected void showMessageThread() {
        Intent myIntent = new Intent();
        myIntent.setClass(getActivity(), MessageThreadActivity.class);
        myIntent.putExtra("su.normedex.sovietkate.message_uid", uid);
        startActivity(myIntent);
    }

    /**
     * The list order differs from the codes; the click handler maps the chosen index to its code,
     * so entries can be reordered without changing the switch.
     */
    protected void showOptionsDialog() {
        final ArrayList<MenuItemDetails> items = new ArrayList<MenuItemDetails>();
        items.add(new MenuItemDetails(R.string.profile_info, 3));
        items.add(new MenuItemDetails(R.string.ava, 1));
        items.add(new MenuItemDetails(R.string.status, 2));

        CharSequence[] cs = MenuItemDetails.toArray(items);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_ava)
                .setItems(cs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        int code = items.get(item).code;

                        switch (code) {
                            case 3:
                                showEditProfileAcivity(getActivity());
                                break;
                            case 1:
                                PhotoChooser.requestPhoto(getActivity(), ProfileFragment.this,
                                        false, false, false, null);
                                break;
                            case 2:
                                showStatusAcivity();
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Does nothing until a user is loaded; the page URL uses u.uid.
     */
    protected void showProfileFromBrowser() {
        if (this.u == null)
            return;
        String url = "http://vk.com/id" + u.uid;
        Helper.openUrlInBrowser(url, getActivity());
    }

    /**
     * Only photos picked on the device continue to the options screen; album picks and cancel do
     * nothing.
     */
    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {

        @Override
        public void selectedFromAlbum(ArrayList<String> photos) {

        }

        @Override
        public void selected(ArrayList<Uri> uris) {
            editPhotoBeforeUpload(uris);
        }

        @Override
        public void canceled() {

        }
    };

    /**
     * A finished upload reloads the profile so the new avatar shows.
     */
    protected UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList<Photo> uploadedPhotos) {
            refreshInThread();
        }
    };

    /**
     * Loads the wide header photo while holding the view weakly, so a pending load does not keep
     * it alive. load fetches up to 800x800 and stores the bitmap in the memory cache; display sets
     * it and applies the crop matrix.
     */
    class PhotoTask extends ImageLoader.PhotoToLoad {
        String url;
        WeakReference<ImageView> root;

        public PhotoTask(ImageView root, String url) {
            super(url);
            this.root = new WeakReference<ImageView>(root);
            this.url = url;
            mergeable = true;
        }

        @Override
        void clear() {
            super.clear();
            root.clear();
        }

        @Override
        void display() {
            ImageView imv = root.get();
            if (bmp != null) {
                imv.setImageBitmap(bmp);
                setMatrix(imv, bmp);
            }
        }

        @Override
        View getView() {
            return root.get();
        }

        @Override
        void load() {
            ImageLoader ch = KApplication.getImageLoader();
            if (root.get() == null)
                return;
            bmp = ch.getBitmap(url, 800, 800, false, null, true, true);

            ch.putToMemoryCache(url, bmp);

        }

        @Override
        void setView(View root) {
            // Lets the loader move this task to another view by replacing the weak reference.
            this.root = new WeakReference<ImageView>((ImageView) root);
        }
    }

    /**
     * Keeps the link color and click behavior of URLSpan but turns off the underline for the
     * partner name.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Reads the partner id from the tag set in displayUser; a view with no tag opens nothing but
     * is still reported.
     */
    private OnClickListener relation_partner_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Long uid = (Long) v.getTag();
            if (uid != null)
                Helper.ShowProfile(String.valueOf(uid), getActivity());
            reportClick("partner");
        }
    };

    /**
     * Partner details copied from the latest profile response; displayUser shows them only while
     * relation_partner_id is non-null.
     */
    public String relation_partner_first_name;
    public String relation_partner_last_name;
    public Long relation_partner_id;

    /**
     * Opens a copy menu with whatever text the id view shows at that moment.
     */
    private View.OnClickListener profileIdClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            TextView tv = (TextView) v;
            if (tv != null) {
                CharSequence cs = tv.getText();
                Helper.createCopyTextContextMenu(cs.toString(), getActivity());
            }
            reportClick("id");
        }
    };

    /**
     * Status 1 marks a follower; status 3 adds a local friend row when missing, so later local
     * isFriend checks agree. Every non-null status then redraws through displayFriendStatus2,
     * while a null status changes nothing.
     */
    private Callback is_friend_callback = new Callback(getActivity()) {

        @Override
        public void ready(Object result) {
            Integer status = (Integer) result;
            if (status != null) {
                ProfileFragment.this.is_follower = status == 1;
                if (status == 3) {
                    long mid = Long.parseLong(KApplication.session.getMid());
                    if (!KApplication.db.isFriend(mid, uid))
                        KApplication.db.createFriend(mid, uid);
                }
                displayFriendStatusOnUiThread2(status);
            }
        }
    };
}
