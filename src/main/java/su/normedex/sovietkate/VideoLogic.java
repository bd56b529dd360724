/*
 * Turns a video, or a fetched video ID, into a playback action: an external player app, the in-app
 * VideoViewActivity, or a browser. The public fetch methods build an "owner_video[_key]" key and
 * ask KApplication.session.getVideo for it on a new thread. Their callbacks then play the first
 * result at once, show a quality menu, show a "play with" menu, or show an instructions dialog.
 * playExternal picks a URL from the user's quality preference and rewrites it before starting a
 * VIEW intent. If no app can handle that intent, it falls back to the internal player for mp4 or
 * to a dialog of recommended players for the guessed video type. Flurry events record external
 * play attempts and missing players, tagged by a coarse type string from getVideoTypeForFlurry.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.elvaza.utils.ProxyManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.session.Session;
import su.normedex.sovietkate.video_cache.VideoCache;

public class VideoLogic {
    /**
     * Offers four fixed ways to play an already fetched video and runs the chosen one; the caller
     * must be on the UI thread, as fetchAndPlayWith ensures via runOnUiThread.
     */
    private static void displayPlayWith(final Video video, final Activity activity) {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.video_player_external, 0));
        menuItems.add(new MenuItemDetails(R.string.video_player_internal, 1));
        menuItems.add(new MenuItemDetails(R.string.video_player_browser2, 2));
        menuItems.add(new MenuItemDetails(R.string.video_player_browser_current, 3));

        final AlertDialog dialog = new AlertDialog.Builder(activity).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Dispatch goes by each entry's code, not by the clicked position, so reordering
                // or removing menu entries keeps each label tied to its action.
                switch (menuItems.get(item).code) {
                    case 0:
                        playExternal(video, activity, null);
                        break;
                    case 1:
                        playInternal(video, activity, null);
                        break;
                    case 2:
                        playBrowser(video.getVideoUrl(), activity);
                        break;
                    case 3:
                        playBrowser(video.player, activity);
                        break;
                }
            }
        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lists only the mp4 qualities whose URL is non-empty, each coded by its height, and plays the
     * picked one externally with that exact URL, bypassing the quality preference.
     */
    private static void displayQualityMenu(final Video video, final Activity activity) {
        final ArrayList<MenuItemDetails> menu_items = new ArrayList<>();
        if (!TextUtils.isEmpty(video.mp4_240)) {
            menu_items.add(new MenuItemDetails("240", 240));
        }
        if (!TextUtils.isEmpty(video.mp4_360)) {
            menu_items.add(new MenuItemDetails("360", 360));
        }
        if (!TextUtils.isEmpty(video.mp4_480)) {
            menu_items.add(new MenuItemDetails("480", 480));
        }
        if (!TextUtils.isEmpty(video.mp4_720)) {
            menu_items.add(new MenuItemDetails("HD-720", 720));
        }
        if (!TextUtils.isEmpty(video.mp4_1080)) {
            menu_items.add(new MenuItemDetails("Full HD-1080", 1080));
        }
        // With zero or one quality there is nothing to choose, so playExternal gets a null URI and
        // falls back to the preference-based pick in getVideoUrl.
        if (menu_items.size() <= 1)
            playExternal(video, activity, null);
        else {
            // Showing a dialog on a finishing activity would fail, so the menu is dropped silently
            // in that case.
            if (activity.isFinishing())
                return;
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           final AlertDialog dialog = new AlertDialog.Builder(activity)
                                                   .setTitle(R.string.quality_menu_title)
                                                   .setItems(MenuItemDetails.toArray(menu_items), new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int item) {
                                                           // The code equals the height, so a tap on "HD-720"
                                                           // yields 720 and plays mp4_720.
                                                           int code = menu_items.get(item).code;
                                                           switch (code) {
                                                               case 240:
                                                                   playExternal(video, activity, video.mp4_240);
                                                                   break;
                                                               case 360:
                                                                   playExternal(video, activity, video.mp4_360);
                                                                   break;
                                                               case 480:
                                                                   playExternal(video, activity, video.mp4_480);
                                                                   break;
                                                               case 720:
                                                                   playExternal(video, activity, video.mp4_720);
                                                                   break;
                                                               case 1080:
                                                                   playExternal(video, activity, video.mp4_1080);
                                                                   break;
                                                           }
                                                       }
                                                   }).create();
                                           dialog.show();
                                       }
                                   }
            );
        }
    }

    /**
     * Same as the full overload with the quality menu off, so a cached URL or the auto-chosen URL
     * is played without asking.
     */
    public static void fetchAndPlay(final long video_id, final long owner_id, final String access_key, final BaseActivity activity) {
        fetchAndPlay(video_id, owner_id, access_key, activity, false);
    }

    public static void fetchAndPlay(final long video_id, final long owner_id, final String access_key, final BaseActivity activity, final boolean display_quality_menu) {
        // The cache is consulted only for a plain play with no access key; a keyed request or a
        // quality menu always goes to the server. A cache hit plays with no Video object, so the
        // external player gets no filename extra.
        if (!display_quality_menu && access_key == null) {
            //did we fetch it on previous fragment step?
            String uri = VideoCache.tryFromCache(video_id, owner_id);
            if (uri != null) {
                playExternal(null, activity, uri);
                return;
            }
        }

        // Each callback hides the progress bar on both success and error, because the bar is shown
        // before the request thread starts.
        final Callback callback_video = new Callback(activity) {
            @Override
            public void error(Throwable ex) {
                activity.showProgressBar(false);
                super.error(ex);
            }

            @Override
            public void ready(Object result) {
                activity.showProgressBar(false);
                ArrayList<Video> videos = (ArrayList<Video>) result;
                if (videos == null || videos.size() == 0)
                    return;
                Video video = videos.get(0);
                // The quality menu is chosen here because it runs after the fetch, when the
                // available mp4 URLs are known.
                if (display_quality_menu)
                    displayQualityMenu(video, activity);
                else {
                    String url = VideoLogic.getVideoUrl(video);
                    boolean use_proxy = false;
                    // The internal player is used only when the chosen URL contains one of these
                    // two host markers and ProxyManager reports it is enabled; every other URL
                    // goes to an external player.
                    if (url != null && (url.contains("vkuservideo") || url.contains("userapi.com")))
                        use_proxy = true;
                    if (ProxyManager.getEnabled() && use_proxy)
                        playInternal(video, activity, null);
                    else
                        playExternal(video, activity, null);
                }
            }
        };

        activity.showProgressBar(true);
        // The session request runs on its own thread so the caller does not block; results come
        // back only through callback_video.
        new Thread() {
            public void run() {
                // Key format is owner_video with an optional access-key suffix, so owner -5, video
                // 42 and key "abc" give "-5_42_abc", and an empty key gives "-5_42".
                String video_key = Long.toString(owner_id) + "_" + Long.toString(video_id);
                if (!TextUtils.isEmpty(access_key)) video_key += "_" + access_key;
                KApplication.session.getVideo(video_key, null, null, null, null, null, false, callback_video, activity);
            }
        }.start();
    }

    /**
     * Fetches the video and then opens the "play with" menu instead of playing directly.
     */
    public static void fetchAndPlayWith(final long video_id, final long owner_id, final String access_key, final BaseActivity activity) {
        final Callback callback_video = new Callback(activity) {
            @Override
            public void error(Throwable ex) {
                activity.showProgressBar(false);
                super.error(ex);
            }

            @Override
            public void ready(Object result) {
                activity.showProgressBar(false);
                ArrayList<Video> videos = (ArrayList<Video>) result;
                if (videos == null || videos.size() == 0)
                    return;
                // Skipping a finishing activity avoids showing the menu dialog on a screen that is
                // going away.
                if (activity.isFinishing())
                    return;
                final Video video = videos.get(0);
                // The dialog is built on the UI thread because this callback is not assumed to run
                // there.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        VideoLogic.displayPlayWith(video, activity);
                    }
                });
            }
        };

        activity.showProgressBar(true);
        new Thread() {
            public void run() {
                String video_key = Long.toString(owner_id) + "_" + Long.toString(video_id);
                if (!TextUtils.isEmpty(access_key)) video_key += "_" + access_key;
                KApplication.session.getVideo(video_key, null, null, null, null, null, false, callback_video, activity);
            }
        }.start();
    }

    /**
     * Fetches the video only to learn the URL type, then shows the recommended-player instructions
     * for that type without trying to play.
     */
    public static void fetchAndShowInstructions(final long video_id, final long owner_id, final String access_key, final BaseActivity activity) {
        final Callback callback_video = new Callback(activity) {
            @Override
            public void error(Throwable ex) {
                activity.showProgressBar(false);
                super.error(ex);
            }

            @Override
            public void ready(Object result) {
                activity.showProgressBar(false);
                ArrayList<Video> videos = (ArrayList<Video>) result;
                if (videos == null || videos.size() == 0)
                    return;
                Video video = videos.get(0);
                String url = VideoLogic.getVideoUrl(video);
                VideoLogic.showInstructionsOnUiThread(activity, url);
            }
        };

        activity.showProgressBar(true);
        new Thread() {
            public void run() {
                String video_key = Long.toString(owner_id) + "_" + Long.toString(video_id);
                if (!TextUtils.isEmpty(access_key)) video_key += "_" + access_key;
                KApplication.session.getVideo(video_key, null, null, null, null, null, false, callback_video, activity);
            }
        }.start();
    }

    /**
     * Checks ".mp4" before ".flv", so a URI containing both, such as "a.flv?x.mp4", counts as mp4;
     * anything else gives null.
     */
    private static String getExtension(String uri) {
        if (uri == null)
            return null;
        if (uri.contains(".mp4"))
            return "mp4";
        if (uri.contains(".flv"))
            return "flv";
        return null;
    }

    /**
     * A filename is produced only when there is a title and the URI has a known extension, for
     * example title "Cat" plus an mp4 URI gives "Cat.mp4" after Helper.limitFilename shortens the
     * title.
     */
    private static String getFilename(Video video, String uri) {
        if (video == null || video.title == null || uri == null)
            return null;
        String ext = getExtension(uri);
        if (ext == null)
            return null;
        return Helper.limitFilename(video.title) + "." + ext;
    }

    /**
     * The preference is stored as a string and parsed here, defaulting to "0", which means the
     * lowest quality; a non-numeric stored value would make Integer.valueOf throw.
     */
    private static int getQualityPreference() {
        Context context = KApplication.current;
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.video_quality_pref), "0"));
    }

    /**
     * Appends parallel entries to names and urls for the given type string from
     * getVideoTypeForFlurry; unknown types add nothing. No type adds more than four entries, which
     * matches the four rows that showInstructions fills by index.
     */
    private static void getRecommendedPlayers(String video_type, ArrayList<String> names, ArrayList<String> urls) {
        if ("mp4".equals(video_type)) {
            names.add("MX Player");
            urls.add("market://details?id=com.mxtech.videoplayer.ad");
            names.add("VLC");
            urls.add("market://details?id=org.videolan.vlc");
            names.add("BSPlayer FREE");
            urls.add("market://details?id=com.bsplayer.bspandroid.free");
            names.add("KMPlayer");
            urls.add("market://details?id=com.kmplayer");
        }
        if ("youtube".equals(video_type)) {
            names.add("YouTube");
            urls.add("market://details?id=com.google.android.youtube");
        }
        if ("flv".equals(video_type)) {
            names.add("MX Player");
            urls.add("market://details?id=com.mxtech.videoplayer.ad");
            names.add("VLC");
            urls.add("market://details?id=org.videolan.vlc");
            names.add("BSPlayer FREE");
            urls.add("market://details?id=com.bsplayer.bspandroid.free");
            names.add("KMPlayer");
            urls.add("market://details?id=com.kmplayer");
        }
        if ("rutube".equals(video_type)) {
            names.add("Rutube");
            urls.add("market://details?id=ru.rutube.app");
        }
        if ("coub".equals(video_type)) {
            names.add("Coub Player");
            urls.add("market://details?id=ru.tihelper.coubclient");
        }
        if ("vimeo".equals(video_type)) {
            names.add("Filmo HD for Vimeo");
            urls.add("market://details?id=com.husseinala.vimeoplayer");
            names.add("Vimeo");
            urls.add("market://details?id=com.vimeo.android.videoapp");
        }
    }

    /**
     * Classifies a URL by the first matching substring in a fixed order, after lowercasing. File
     * extensions are checked before host names, so a YouTube-like URL ending in ".mp4" is typed
     * "mp4".
     */
    private static String getVideoTypeForFlurry(String url) {
        if (url == null)
            return "null";
        url = url.toLowerCase();
        if (url.contains(".mp4"))
            return "mp4";
        if (url.contains(".flv"))
            return "flv";
        if (url.contains("youtu"))
            return "youtube";
        if (url.contains("rutube"))
            return "rutube";
        if (url.contains("vimeo"))
            return "vimeo";
        if (url.contains("coub.com"))
            return "coub";
        if (url.contains("ivi.ru"))
            return "ivi";
        if (url.contains("carambatv.ru"))
            return "carambatv";
        if (url.contains("dailymotion.com"))
            return "dailymotion";
        if (url.contains("now.ru"))
            return "now";
        if (url.contains("megogo.net"))
            return "megogo";
        if (url.contains("myvi.ru"))
            return "myvi";
        if (url.contains("1tv.ru"))
            return "1tv";

        if (url.contains("molodejj.tv"))
            return "molodejj";
        if (url.contains("tvigle.ru"))
            return "tvigle";
        if (url.contains("tchkcdn.com") || url.contains("tochka.net"))
            return "tochka";
        if (url.contains("rutv.ru"))
            return "rutv";
        if (url.contains("zoomby.ru"))
            return "zoomby";
        if (url.contains("kinopoisk.ru"))
            return "kinopoisk";
        if (url.contains("videomore.ru"))
            return "videomore";
        if (url.contains("tvzavr.ru"))
            return "tvzavr";
        if (url.contains("bigmir.net"))
            return "bigmir";
        if (url.contains("vireg.tv"))
            return "vireg";
        if (url.contains("pladform"))
            return "pladform";
        if (url.contains("smexo.tv"))
            return "smexo.tv";
        if (url.contains("videocore"))
            return "videocore";
        if (url.contains("ntv.ru"))
            return "ntv.ru";
        if (url.contains("vine.co"))
            return "vine";

        // Unrecognized URLs are cut to their first 30 characters so the event value stays short; a
        // 45-character URL keeps characters 0 to 29, and shorter ones are returned whole.
        if (url.length() >= 30)
            url = url.substring(0, 30);
        return url;
    }

    /**
     * Takes the best mp4 at or below the preferred level, then tries lower ones. Preference 3 with
     * no 720 URL falls to 480, since 3 >= 2. After mp4_240 it tries flv_320, live and external in
     * turn, and returns null if all are empty.
     */
    private static String getVideoUrl(Video video) {
        int quality_preference = getQualityPreference();
        String url = null;
        if (quality_preference >= 4 && !Helper.empty(video.mp4_1080))
            url = video.mp4_1080;
        else if (quality_preference >= 3 && !Helper.empty(video.mp4_720))
            url = video.mp4_720;
        else if (quality_preference >= 2 && !Helper.empty(video.mp4_480))
            url = video.mp4_480;
        else if (quality_preference >= 1 && !Helper.empty(video.mp4_360))
            url = video.mp4_360;
        else if (!Helper.empty(video.mp4_240))
            url = video.mp4_240;
        else if (!Helper.empty(video.flv_320))
            url = video.flv_320;
        else if (!Helper.empty(video.live))
            url = video.live;
        else if (video.external != null)
            url = video.external;
        Log.i("Kate.VideoLogic", "getVideoUrl url=" + url);
        return url;
    }

    /**
     * The MIME type lets the VIEW intent reach players that register by type; other URLs get no
     * type and are matched by scheme or host only.
     */
    private static String guessVideoType(String url) {
        if (url.contains(".mp4"))
            return "video/mp4";
        if (url.contains(".flv"))
            return "video/x-flv";
        return null;
    }

    /**
     * Opens a store or web link; any failure is printed and reported, never rethrown, so a tap on
     * an instruction button cannot crash the dialog.
     */
    private static void openLink(String uri, Activity activity) {
        try {
            activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Only a missing handler is caught here; the URI is reported with the error so the unopenable
     * link can be identified.
     */
    private static void playBrowser(String uri, Activity activity) {
        try {
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(uri));
            activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            Helper.reportError(ex, uri);
            ex.printStackTrace();
        }
    }

    /**
     * URI is optional: when null it is chosen from the video by preference, and when still empty
     * the video's own getVideoUrl is opened in a browser instead.
     */
    private static void playExternal(Video video, Activity activity, String uri) {
        try {
            if (uri == null)
                uri = getVideoUrl(video);
            reportExternalVideoTry(uri);
            if (uri == null || uri.equals("")) {
                playBrowser(video.getVideoUrl(), activity);
                return;
            }
            Log.i("Kate.VideoLogic", "video_url " + uri);
            // HLS playlists and 1080p mp4 files keep https; other URLs are downgraded to http only
            // when the session flag asks for it.
            boolean is_hls = uri.contains("m3u8");
            if (!uri.contains(".1080.mp4") && Session.isMusicOverHttp() && !is_hls) {
                uri = uri.replace("https://", "http://");
                Log.i("Kate.VideoLogic", "video_url after https replace " + uri);
            }
            //vimeo fix
            uri = vimeoFix(uri);
            Log.i("Kate.VideoLogic", "video_url after vimeo fix " + uri);
            uri = rutubeFix(uri);

            // Type and filename are computed from the rewritten URI, so rewriting can change or
            // drop the MIME type and the filename extra.
            String type = guessVideoType(uri);
            String filename = getFilename(video, uri);
            Log.i("Kate.VideoLogic", "filename=" + filename);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            if (type != null)
                intent.setDataAndType(Uri.parse(uri), type);
            else
                intent.setData(Uri.parse(uri));
            if (filename != null)
                intent.putExtra("com.android.extra.filename", filename);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            reportExternalVideoNotInstalled(uri);
            if (uri != null && uri.contains(".mp4"))
                playInternal(video, activity, uri);
            else
                showInstructionsOnUiThread(activity, uri);
        } catch (Throwable ex) {
            if (!Helper.isNoiseException(ex))
                Helper.reportError(ex, video != null ? video.player : null);
            ex.printStackTrace();
        }
    }

    /**
     * Starts VideoViewActivity with the URL in the "video_url" extra; YouTube and FLV URLs are
     * refused and only logged.
     */
    private static void playInternal(Video video, Activity activity, String uri) {
        try {
            // A cached file comes with no Video and plays from its own uri.
            String url = video != null ? getVideoUrl(video) : uri;
            // The substring checks are case-sensitive and run on the raw URL; a null URL ends in
            // the catch below.
            if (url.contains("youtube")) {
                Log.i("Kate.VideoLogic", "Can't play youtube in internal player");
                return;
            }
            if (url.contains(".flv")) {
                Log.i("Kate.VideoLogic", "Can't play FLV in internal player");
                return;
            }
            Intent intent = new Intent();
            intent.setClass(activity, VideoViewActivity.class);
            intent.putExtra("video_url", url);
            activity.startActivity(intent);
        } catch (Throwable ex) {
            if (!Helper.isNoiseException(ex))
                Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Sent on every missing-player case, unlike the sampled try event, so this count is complete.
     */
    private static void reportExternalVideoNotInstalled(String uri) {
        Map<String, String> params = new TreeMap<>();
        params.put("type", getVideoTypeForFlurry(uri));
        FlurryAgent.onEvent("VIDEO_EXTERNAL_NO_PLAYER_INSTALLED", params);
    }

    /**
     * Sampled: the event is sent only when nanoTime modulo 100 is exactly 99, about one try in a
     * hundred, and negative remainders also skip.
     */
    private static void reportExternalVideoTry(String uri) {
        if (System.nanoTime() % 100 < 99)
            return;
        Map<String, String> params = new TreeMap<>();
        params.put("type", getVideoTypeForFlurry(uri));
        FlurryAgent.onEvent("VIDEO_EXTERNAL_TRY", params);
    }

    /**
     * A URI ending in "video.rutube.ru/" plus digits becomes the embed form built from those
     * digits, so "video.rutube.ru/123" becomes an embed path ending in 123; any other URI is
     * returned as is.
     */
    private static String rutubeFix(String uri) {
        try {
            Pattern p = Pattern.compile("video\\.rutube\\.ru/(\\d+)$");
            Matcher m = p.matcher(uri);
            boolean b = m.find();
            if (b)
                return "http://rutube.ru/video/embed/" + m.group(1);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return uri;
    }

    /**
     * Builds the instructions dialog from the video_instructions layout, which has four player
     * rows, each with a button.
     */
    static void showInstructions(final Activity activity, String video_type) {
        try {
            LayoutInflater factory = LayoutInflater.from(activity);
            final View v = factory.inflate(R.layout.video_instructions, null);

            ArrayList<View> rows = new ArrayList<>();
            ArrayList<TextView> buttons = new ArrayList<>();

            rows.add(v.findViewById(R.id.recommended_player1));
            buttons.add((TextView) v.findViewById(R.id.recommended_player_btn1));
            rows.add(v.findViewById(R.id.recommended_player2));
            buttons.add((TextView) v.findViewById(R.id.recommended_player_btn2));
            rows.add(v.findViewById(R.id.recommended_player3));
            buttons.add((TextView) v.findViewById(R.id.recommended_player_btn3));
            rows.add(v.findViewById(R.id.recommended_player4));
            buttons.add((TextView) v.findViewById(R.id.recommended_player_btn4));

            final ArrayList<String> names = new ArrayList<>();
            final ArrayList<String> urls = new ArrayList<>();
            getRecommendedPlayers(video_type, names, urls);
            // Each row up to the list size is made visible, labeled and given its own captured
            // store URL; rows past the list size are left as the layout defines them, so an
            // unknown type shows none of them made visible here.
            for (int i = 0; i < names.size(); i++) {
                rows.get(i).setVisibility(View.VISIBLE);
                buttons.get(i).setText(names.get(i));
                final String url = urls.get(i);
                buttons.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(url, activity);
                    }
                });
            }

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(v)
                    .setPositiveButton(R.string.close, null)
                    .create();
            // Tapping outside or the close button just dismisses, since the positive button has no
            // listener.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * The type is worked out on the calling thread, and only the dialog work is posted to the UI
     * thread, which is needed because callers may run off it.
     */
    private static void showInstructionsOnUiThread(final Activity activity, String url) {
        final String video_type = getVideoTypeForFlurry(url);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showInstructions(activity, video_type);
            }
        });
    }

    /**
     * A URI ending in "vimeo.com/" plus digits is rewritten to the player form that keeps the same
     * numeric ID. Errors are reported, and the original URI is then returned.
     */
    private static String vimeoFix(String uri) {
        try {
            Pattern p = Pattern.compile("vimeo\\.com/(\\d+)$");
            Matcher m = p.matcher(uri);
            boolean b = m.find();
            if (b)
                return "http://player.vimeo.com/video/" + m.group(1);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return uri;
    }
}
