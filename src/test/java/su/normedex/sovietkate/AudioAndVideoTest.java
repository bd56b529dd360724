/*
 * Drives the audio, video and sticker screens end to end under Robolectric, signed in through
 * SignIn as Ivan, against the StandIn server. Tests read the server's stored rows back to confirm
 * each change. Small helpers do the common steps: turn a list's visible texts into a '|'-joined
 * string, find a row by text, pick a dialog item and fetch the last service start. They poll with
 * SignIn.until because answers arrive asynchronously. Playback is checked by building
 * PlaybackService by hand from the intent the screen started, then reading its static player,
 * episode and audio list. Cache tests write a partial file first and compare the finished file
 * with the served bytes.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.audio_cache.AudioCache;
import su.normedex.sovietkate.audio_cache.AudioCacheActivity;
import su.normedex.sovietkate.audio_cache.AudioCacheService;
import su.normedex.sovietkate.smile.StickerConfig;
import su.normedex.sovietkate.video_cache.VideoCache;
import su.normedex.sovietkate.video_cache.VideoCacheActivity;
import su.normedex.sovietkate.video_cache.VideoCacheService;

@RunWith(RobolectricTestRunner.class)
public class AudioAndVideoTest {
    /**
     * Appends every visible TextView of every adapter row, each followed by '|', so a row with
     * title and artist gives 'Вальс|Оркестр|'. With no adapter yet it returns an empty string, so
     * polling callers can run before data loads.
     */
    static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); ++i)
            texts(list.getAdapter().getView(i, null, list), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth first; a hidden TextView is skipped, but a ViewGroup's children
     * are visited whatever the group's own visibility.
     */
    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
                texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * setup() creates, starts, resumes and shows the activity, so its views exist and its loading
     * has begun when this returns.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The last intent that started the given service. */
    static Intent started(Activity a, Class<?> service) {
        // Drains the whole queue of started services, so each call consumes them; the last
        // matching intent wins and earlier ones are lost.
        Intent found = null;
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; )
            if (service.getName().equals(i.getComponent().getClassName()))
                found = i;
        return found;
    }

    /** Picks the item with the given text in the dialog the screen shows last. */
    static void choose(int text) {
        // The latest dialog must be a support-library AlertDialog, or the cast throws.
        ListView lv = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i).toString().equals(KApplication.current.getString(text))) {
                // The click is made with a null view, so only the position reaches the dialog's
                // listener.
                lv.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no item " + KApplication.current.getString(text));
    }

    /** Titles of the user's audios as the stand-in lists them. */
    static String stored(long owner) {
        StringBuilder sb = new StringBuilder();
        try {
            // Reads through the session's API, so the order is the one the server stores, not the
            // one the screen shows.
            for (Audio x : KApplication.session.api.getAudio(owner, null, null, null, null, null, null))
                sb.append(x.title).append('|');
        } catch (Exception e) {
            // Rethrown unchecked so the method can be called inside SignIn.until lambdas.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /** Position of the first row that shows the given text. */
    static int at(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Seeding with '|' lets the first text also match as '|text|', so 'Вальс' does not
            // match a row showing 'Вальс 2'.
            StringBuilder sb = new StringBuilder("|");
            texts(list.getAdapter().getView(i, null, list), sb);
            if (sb.indexOf("|" + text + "|") >= 0)
                return i;
        }
        throw new AssertionError("no row " + text);
    }

    /** Whether the file holds the bytes the stand-in serves at url. */
    static boolean holds(String file, String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            byte[] served = in.readAllBytes();
            // An empty served body never counts as held, so a zero-byte file cannot pass against
            // an empty answer.
            return served.length > 0 && java.util.Arrays.equals(served, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)));
        }
    }

    /** Lets the player play on until it has completed n tracks in all. */
    static void playUntil(int[] completed, int n) {
        // Advances the main looper's clock in 100 ms steps, at most 100 times (10 s), so a 2000 ms
        // track finishes in about 20 steps. The count must then equal n exactly, so an extra
        // completion also fails.
        for (int i = 0; i < 100 && completed[0] < n; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(n, completed[0]);
    }

    /**
     * Signs in as Ivan before opening; the owner extra picks whose tracks show, with 1 used as
     * Ivan's and 2 as Maria's in these tests.
     */
    static AudioActivity2 audios(long owner) {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        return open(AudioActivity2.class, new Intent(KApplication.current, AudioActivity2.class).putExtra("su.normedex.sovietkate.owner_id", owner));
    }

    /**
     * Plays a track from the list, then checks that a wall screen's mini player stops polling once
     * that screen is destroyed.
     */
    @Test
    public void audioListPlaysTrack() {
        AudioActivity2 a = audios(1);
        ListView list = a.findViewById(R.id.list);
        // Polls because the list fills after an API answer; both title|artist pairs show that
        // artists are displayed too.
        SignIn.until("tracks", () -> rows(list).contains("Вальс|Оркестр|") && rows(list).contains("Песня|Хор|"));
        int pos = at(list, "Вальс");
        // A fresh row is built for pos rather than taken from the ListView's children, so the
        // click does not depend on layout.
        list.getAdapter().getView(pos, null, list).findViewById(R.id.play).performClick();
        // The click only starts PlaybackService by intent, so the test builds the service itself
        // from that intent.
        Intent play = started(a, PlaybackService.class);
        assertEquals("play", play.getAction());
        ArrayList<DataSource> sources = new ArrayList<DataSource>();
        // Records every data source the player is given and reports each track as 2000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { sources.add(ds); return new ShadowMediaPlayer.MediaInfo(2000, 0); });
        PlaybackService service = Robolectric.buildService(PlaybackService.class, play).create().get();
        // create() does not deliver the start command, so it is called by hand with start id 1.
        service.onStartCommand(play, 0, 1);
        assertEquals("the ad is asked for first", 4, PlaybackService.player.state);
        SignIn.until("playing", () -> PlaybackService.player.state == 0);
        assertEquals("Вальс", PlaybackService.episode.title);
        String url = ((Audio) list.getAdapter().getItem(pos)).url;
        // The list's URL is https, but the player is asserted to be fed its http form.
        assertTrue(url, url.endsWith("/m/audio1.mp3") && sources.get(0).equals(DataSource.toDataSource(url.replace("https:", "http:"))));

        // The mini player of a screen destroyed without finishing (as on rotation) is polled and updated no more.
        ActivityController<WallActivity2> wall = Robolectric.buildActivity(WallActivity2.class,
                new Intent(a, WallActivity2.class).putExtra("su.normedex.sovietkate.user_id", "1")).setup();
        // The mini player's polling task is already posted once the screen is set up.
        MiniPlayer bar = wall.get().findViewById(R.id.mini_player);
        assertTrue(bar.handler.hasCallbacks(bar.task));
        wall.pause().stop().destroy();
        // A bare 'pause' intent to the same service changes the player state that a live mini
        // player would show.
        service.onStartCommand(new Intent("pause"), 0, 2);
        assertEquals(1, PlaybackService.player.state);
        assertFalse(bar.handler.hasCallbacks(bar.task));
        // The description is still the one it had while playing, so the destroyed bar was not
        // refreshed.
        assertEquals(a.getText(R.string.acs_pause), bar.mPlay.getContentDescription());
    }

    /**
     * Sends one single-pointer event at (x, y) straight to dispatchTouchEvent, with both down time
     * and event time set to now.
     */
    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Drags the last track to the top and checks that the new order reaches both the server and
     * the list.
     */
    @Test
    public void dragReordersTracks() {
        AudioActivity2 a = audios(1);
        ListView list = a.findViewById(R.id.list);
        // Waits until every adapter row has a child view, so the first and last children are the
        // first and last tracks.
        SignIn.until("tracks", () -> list.getChildCount() >= 2 && list.getChildCount() == list.getAdapter().getCount());
        String before = stored(1);
        // Takes the last 'title|' of the stored list, searching back from two before the end to
        // skip the trailing separator. For 'Вальс|Песня|' the search starts at index 10, finds '|'
        // at 5, and gives 'Песня|'. With a single track it gives the whole string.
        String last = before.substring(before.lastIndexOf('|', before.length() - 2) + 1);
        View from = list.getChildAt(list.getChildCount() - 1), to = list.getChildAt(0);
        // Both events use the same x near the right edge, so only the vertical move from the last
        // row's middle to the first row's middle makes the drag.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 5, from.getTop() + from.getHeight() / 2);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 5, to.getTop() + to.getHeight() / 2);
        SignIn.until("reordered", () -> stored(1).startsWith(last));
        // A row's string starts with the title, so 'Песня|' without its '|' must be a prefix of
        // the list's texts.
        assertTrue(rows(list).startsWith(last.replace("|", "")));
    }

    /**
     * Adds one of Maria's tracks to Ivan's audios from her list, then deletes it from his own
     * list.
     */
    @Test
    public void addAndDeleteTrack() {
        AudioActivity2 maria = audios(2);
        ListView list = maria.findViewById(R.id.list);
        SignIn.until("Maria's tracks", () -> rows(list).contains("Марш|"));
        int pos = at(list, "Марш");
        // The item click opens the track's action menu, which choose then reads.
        list.performItemClick(null, pos, pos);
        choose(R.string.audio_add_to_my_audio);
        SignIn.until("added", () -> stored(1).contains("Марш|"));

        // Opened without an owner extra, the screen lists the signed-in user's own tracks.
        AudioActivity2 mine = open(AudioActivity2.class, new Intent(KApplication.current, AudioActivity2.class));
        ListView my = mine.findViewById(R.id.list);
        SignIn.until("my tracks", () -> rows(my).contains("Марш|"));
        pos = at(my, "Марш");
        my.performItemClick(null, pos, pos);
        choose(R.string.audio_delete_from_my_audio);
        // Choosing delete is followed by a press of btn_delete before the server is checked.
        mine.findViewById(R.id.btn_delete).performClick();
        SignIn.until("deleted", () -> !stored(1).contains("Марш|"));
        // Waits on the server first, then on the list, which may refresh later.
        SignIn.until("gone from the list", () -> !rows(my).contains("Марш|"));
    }

    /**
     * Switches the list to an album picked on the albums screen, then creates a new album from
     * there.
     */
    @Test
    public void albumsListAndAddPlaylist() throws Exception {
        AudioActivity2 a = audios(1);
        ListView list = a.findViewById(R.id.list);
        SignIn.until("tracks", () -> rows(list).contains("Песня|"));
        a.findViewById(R.id.albums_button).performClick();
        // The albums screen is started for a result; the test opens it by hand from that intent
        // and hands its result back below.
        Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
        AudioAlbumsActivity albums = open(AudioAlbumsActivity.class, pick);
        ListView lv = albums.findViewById(R.id.lv_list);
        SignIn.until("albums", () -> rows(lv).contains("Любимое|"));
        int pos = at(lv, "Любимое");
        lv.performItemClick(null, pos, pos);
        // Delivers the albums screen's result intent to the audio screen as a RESULT_OK answer.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
        // Showing Вальс and no longer Песня proves the list switched to the album's tracks.
        SignIn.until("album tracks", () -> rows(list).contains("Вальс|") && !rows(list).contains("Песня|"));

        albums.findViewById(R.id.add_button).performClick();
        AudioAlbumActivity add = open(AudioAlbumActivity.class, shadowOf(albums).getNextStartedActivityForResult().intent);
        ((TextView) add.findViewById(R.id.title)).setText("Дорога");
        add.findViewById(R.id.btn_save).performClick();
        // Finishing marks the end of saving, so isFinishing is polled.
        SignIn.until("saved", add::isFinishing);
        StringBuilder titles = new StringBuilder();
        // Reads albums back through the API rather than from the screen.
        for (su.normedex.sovietkate.api.AudioAlbum x : KApplication.session.api.getAudioAlbums(1L, 0, 100))
            titles.append(x.title).append('|');
        assertTrue(titles.toString(), titles.toString().contains("Дорога|"));
    }

    /**
     * Downloads a track over a leftover partial file, then checks that the cached file matches the
     * served bytes and that the cache screen lists it.
     */
    @Test
    public void cacheDownloadsTrack() throws Exception {
        // External storage must read as mounted, with write permission granted, for the cache to
        // store files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AudioActivity2 a = audios(1);
        ListView list = a.findViewById(R.id.list);
        SignIn.until("tracks", () -> rows(list).contains("Вальс|"));
        int pos = at(list, "Вальс");
        Audio waltz = (Audio) list.getAdapter().getItem(pos);
        // A part left by a stopped download; the stand-in sends the whole track again.
        java.nio.file.Files.write(AudioCache.getCacheFile(waltz.owner_id, waltz.aid, waltz.artist, waltz.title).toPath(), new byte[]{1, 2, 3});
        list.performItemClick(null, pos, pos);
        choose(R.string.download);
        // The download runs only once the test builds AudioCacheService from the started intent
        // and delivers one start command.
        Robolectric.buildService(AudioCacheService.class, started(a, AudioCacheService.class)).create().startCommand(0, 1);
        AudioCacheActivity cache = open(AudioCacheActivity.class, new Intent());
        ListView cached = cache.findViewById(R.id.list);
        // tryFromCache gives a path only once the file is cached; the cache screen must list the
        // track too.
        SignIn.until("cached", () -> AudioCache.tryFromCache(waltz) != null && rows(cached).contains("Вальс|"));
        // Byte equality also proves the three-byte leftover was replaced, not appended to.
        assertTrue(holds(AudioCache.tryFromCache(waltz), waltz.url));
    }

    /**
     * Checks the video item menu, the details screen, and the menu of a search result.
     */
    @Test
    public void videosListAndDetails() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        VideoActivity2 a = open(VideoActivity2.class, new Intent(KApplication.current, VideoActivity2.class).putExtra("su.normedex.sovietkate.user_id", 1L));
        ListView list = a.findViewById(R.id.video_list);
        SignIn.until("videos", () -> rows(list).contains("Кот и мяч|Домашнее видео|"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ListView menu = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Seeded and joined with '|' so each menu item is matched whole.
        StringBuilder items = new StringBuilder("|");
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            items.append(menu.getAdapter().getItem(i)).append('|');
        assertTrue(items.toString(), items.toString().contains("|" + KApplication.current.getString(R.string.play_with_other_app) + "|"));
        choose(R.string.details);
        // Pops the intent that choosing details started and opens the details screen from it.
        VideoDetailsActivity d = open(VideoDetailsActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("Кот и мяч", ((TextView) d.findViewById(R.id.tv_title_text)).getText().toString());
        assertEquals("Домашнее видео", ((TextView) d.findViewById(R.id.tv_description_text)).getText().toString());
        // Title and description are asserted at once, but the owner's name is polled because it
        // arrives later.
        SignIn.until("owner", () -> ((TextView) d.findViewById(R.id.tv_owner_text)).getText().toString().startsWith("Иван"));

        // A video found by the search opens the same menu, with edit for Ivan's own.
        a.findViewById(R.id.search_button).performClick();
        // The FriendsAndGroupsTest helper opens the search screen from that intent and searches
        // for 'мяч'.
        ListView found = FriendsAndGroupsTest.search(shadowOf(a).getNextStartedActivity(), "мяч");
        SignIn.until("video found", () -> rows(found).contains("Кот и мяч|"));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        choose(R.string.edit);
        // The result list's context is the search screen, whose started intents hold the edit
        // screen.
        assertEquals(VideoUploadActivity.class.getName(), shadowOf((Activity) found.getContext()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Adds a pack from the store and checks it is still listed after StickerConfig is cleared and
     * the screen reopened.
     */
    @Test
    public void stickerPacksFromStore() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        MyStickersActivity mine = open(MyStickersActivity.class, new Intent());
        ListView packs = mine.findViewById(R.id.lv_list);
        assertTrue(rows(packs), !rows(packs).contains("Котики|"));
        mine.findViewById(R.id.btn_add_product).performClick();
        Intent add = shadowOf(mine).getNextStartedActivityForResult().intent;
        AddStickersActivity store = open(AddStickersActivity.class, add);
        ListView offered = store.findViewById(R.id.products);
        SignIn.until("store packs", () -> rows(offered).contains("Котики|") && rows(offered).contains("Собачки|"));
        int pos = at(offered, "Котики");
        offered.performItemClick(null, pos, pos);
        shadowOf(mine).receiveResult(add, Activity.RESULT_OK, shadowOf(store).getResultIntent());
        // The list shows the pack right after the result, with no wait.
        assertTrue(rows(packs), rows(packs).contains("Котики|"));
        // Clearing StickerConfig makes the reopened screen list its packs without that state.
        StickerConfig.clear();
        assertTrue(rows(open(MyStickersActivity.class, new Intent()).findViewById(R.id.lv_list)).contains("Котики|"));
    }

    /**
     * Plays a three-track playlist and steps through repeat one, repeat all, next, previous and
     * shuffle.
     */
    @Test
    public void playlistRepeatNextPreviousShuffle() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        AudioActivity2 a = open(AudioActivity2.class, new Intent(KApplication.current, AudioActivity2.class).putExtra("playlist_id", -3L));
        ListView list = a.findViewById(R.id.list);
        SignIn.until("popular", () -> list.getAdapter().getCount() == 3);
        // Copies the adapter's order before playback; later asserts compare the service's list
        // with it.
        ArrayList<Audio> order = new ArrayList<Audio>(((AudioListAdapter) list.getAdapter()).audios);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Starts the last of three tracks, so repeat all below has to wrap around to the first.
        list.getAdapter().getView(2, null, list).findViewById(R.id.play).performClick();
        // With the limit at 0 no ad is asked for, so the state is 3 at once instead of the 4 seen
        // in audioListPlaysTrack.
        com.elvaza.utils.AudioAdCounter.setLimit(0);
        // Built without an intent; each start command below gets its own intent and a rising start
        // id.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        service.get().onStartCommand(started(a, PlaybackService.class), 0, 1);
        assertEquals("no ad past the limit: buffering at once", 3, PlaybackService.player.state);
        SignIn.until("playing", () -> PlaybackService.player.state == 0);
        PlayerActivity p = open(PlayerActivity.class, new Intent());

        // The first press gives repeat one and the second repeat all, as the asserts after each
        // show.
        p.findViewById(R.id.repeat).performClick();
        int[] completed = {0};
        // Only onCompletion counts; the other methods are empty because the interface requires
        // them.
        Player.PlayerCallback counter = new Player.PlayerCallback() {
            public void onPrepared() {}
            public void onError() {}
            public void onStartBuffering() {}
            public void onNextEpisode() {}
            public void onCompletion() { completed[0]++; }
            public void onStateChanged() {}
        };
        // Registered on the static service, and removed at the end of the test.
        PlaybackService.addCallback(counter);
        playUntil(completed, 1);
        // assertSame checks that the very Audio object from the list was replayed, not a copy.
        assertSame("repeat one", order.get(2), PlaybackService.episode);
        assertEquals(0, PlaybackService.player.state);
        p.findViewById(R.id.repeat).performClick();
        // The track completes again; under repeat all the service moves past the last track to the
        // first.
        playUntil(completed, 2);
        assertSame("repeat all wraps", order.get(0), PlaybackService.episode);
        SignIn.until("playing first", () -> PlaybackService.player.state == 0);

        p.findViewById(R.id.next).performClick();
        // The button only starts an intent, which is delivered to the same service with the next
        // start id.
        service.withIntent(started(p, PlaybackService.class)).startCommand(0, 2);
        assertSame(order.get(1), PlaybackService.episode);
        SignIn.until("playing second", () -> PlaybackService.player.state == 0);
        p.findViewById(R.id.previous).performClick();
        service.withIntent(started(p, PlaybackService.class)).startCommand(0, 3);
        assertSame(order.get(0), PlaybackService.episode);

        // Moves to the second track, so shuffle can be seen to put the current track first.
        p.findViewById(R.id.next).performClick();
        service.withIntent(started(p, PlaybackService.class)).startCommand(0, 4);
        p.findViewById(R.id.shuffle).performClick();
        // After shuffling, the playing track is at index 0 and all three tracks are still there.
        assertSame(order.get(1), PlaybackService.audios.get(0));
        assertTrue(PlaybackService.audios.containsAll(order) && PlaybackService.audios.size() == 3);
        p.findViewById(R.id.shuffle).performClick();
        // Turning shuffle off restores the original order exactly.
        assertEquals(order, PlaybackService.audios);
        PlaybackService.removeCallback(counter);
    }

    /**
     * Downloads a video over a leftover part and plays it from the cache, then checks that Maria's
     * missing video is left failed.
     */
    @Test
    public void videoCacheDownloadsVideo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes the preference at once, before the download is chosen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_hd_quality_video", "1").commit();
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        VideoActivity2 a = open(VideoActivity2.class, new Intent(KApplication.current, VideoActivity2.class).putExtra("su.normedex.sovietkate.user_id", 1L));
        ListView list = a.findViewById(R.id.video_list);
        SignIn.until("videos", () -> rows(list).contains("Кот и мяч|"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        choose(R.string.download_to_gallery);
        // A part left by a stopped download; the stand-in sends the whole video again.
        java.nio.file.Files.write(VideoCache.getCacheFile(1, 1, false).toPath(), new byte[]{1, 2, 3});
        Robolectric.buildService(VideoCacheService.class, started(a, VideoCacheService.class)).create().startCommand(0, 1);
        VideoCacheActivity cache = open(VideoCacheActivity.class, new Intent());
        ListView cached = cache.findViewById(R.id.lv_video_list);
        SignIn.until("cached", () -> VideoCache.tryFromCache(1, 1) != null && rows(cached).contains("Кот и мяч|"));
        assertTrue(holds(VideoCache.tryFromCache(1, 1), "https://sun1.userapi.com/m/video1.mp4"));
        // checkActivities(true) makes a start with no matching activity throw, so the play choice
        // must resolve to an activity the app declares.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no outside video player
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        choose(R.string.play);
        // The player gets the cached file's path rather than the remote URL.
        assertEquals(VideoCache.tryFromCache(1, 1), shadowOf(a).getNextStartedActivity().getStringExtra("video_url"));

        // Maria's video whose file the media host no longer holds (404) is left failed, to retry.
        VideoActivity2 maria = open(VideoActivity2.class, new Intent(KApplication.current, VideoActivity2.class).putExtra("su.normedex.sovietkate.user_id", 2L));
        ListView hers = maria.findViewById(R.id.video_list);
        SignIn.until("her videos", () -> rows(hers).contains("Прогулка|"));
        hers.performItemClick(hers.getAdapter().getView(0, null, hers), 0, 0);
        choose(R.string.download_to_gallery);
        Robolectric.buildService(VideoCacheService.class, started(maria, VideoCacheService.class)).create().startCommand(0, 1);
        // Polls the stored download status until it reads 3, the failed state this test expects.
        SignIn.until("failed", () -> KApplication.db.getDownloadVideoStatus(3, 2) == 3);
    }

    /** Picks the row with the given title in the albums screen that the audio screen's albums button opens. */
    private static void pickAlbum(AudioActivity2 a, String title) {
        a.findViewById(R.id.albums_button).performClick();
        // Unlike peek in albumsListAndAddPlaylist, this consumes the started intent, so each call
        // sees its own.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        AudioAlbumsActivity albums = open(AudioAlbumsActivity.class, pick);
        ListView lv = albums.findViewById(R.id.lv_list);
        SignIn.until(title, () -> rows(lv).contains(title + "|"));
        int pos = at(lv, title);
        lv.performItemClick(null, pos, pos);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
    }

    /** Titles of user 1's audios that the stand-in's store holds in the given playlist. */
    private static String inPlaylist(long playlist) {
        StringBuilder sb = new StringBuilder();
        try {
            // Reads the server's stored audio rows raw, not through the API.
            org.json.JSONArray held = new org.json.JSONArray(standin.StandIn.held("audio"));
            for (int i = 0; i < held.length(); i++) {
                org.json.JSONObject x = held.getJSONObject(i);
                org.json.JSONArray in = x.optJSONArray("_albums");
                // Wrapping the joined ids in commas makes id 3 match ',3,' but not ',13,'.
                if (x.optLong("owner_id") == 1 && in != null && ("," + in.join(",") + ",").contains("," + playlist + ","))
                    sb.append(x.optString("title")).append('|');
            }
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Switches to the popular and recommended lists through the albums screen; popular also shows
     * the genre row.
     */
    @Test
    public void popularAndRecommendedFromAlbums() {
        AudioActivity2 a = audios(1);
        ListView list = a.findViewById(R.id.list);
        SignIn.until("tracks", () -> rows(list).contains("Песня|"));
        pickAlbum(a, a.getString(R.string.audio_popular));
        SignIn.until("popular", () -> rows(list).contains("Марш|Оркестр|") && rows(list).contains("Вальс|"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_btn_genre).getVisibility());
        pickAlbum(a, a.getString(R.string.recommended));
        // Recommended is told apart from popular by the absence of Вальс.
        SignIn.until("recommended", () -> rows(list).contains("Марш|Оркестр|") && !rows(list).contains("Вальс|"));
    }

    /**
     * Opens similar songs and checks the answer shows even when it arrives before the list's view
     * exists.
     */
    @Test
    public void similarTracksShowAtOnce() {
        AudioActivity2 a = audios(1);
        ListView list = a.findViewById(R.id.list);
        SignIn.until("tracks", () -> rows(list).contains("Вальс|"));
        int pos = at(list, "Вальс");
        list.performItemClick(null, pos, pos);
        choose(R.string.similar_songs);
        // The screen is created and its list loads, but the answer lands before the list's view is made.
        ActivityController<AudioActivity2> similar = Robolectric.buildActivity(AudioActivity2.class, shadowOf(a).getNextStartedActivity()).create();
        // Idling the main looper lets the fragment attach and start loading while the screen is
        // only created.
        shadowOf(Looper.getMainLooper()).idle();
        AudioFragment f = (AudioFragment) similar.get().getSupportFragmentManager().getFragments().get(0);
        // The fragment already holds the answer before the later lifecycle steps run.
        SignIn.until("answer", () -> f.audios != null);
        // The remaining lifecycle steps make the list view, which must show the audios already
        // held.
        ListView shown = similar.start().resume().visible().get().findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        // Songs similar to Вальс give Марш and not Вальс itself.
        assertTrue(rows(shown), rows(shown).contains("Марш|Оркестр|") && !rows(shown).contains("Вальс|"));
    }

    /**
     * Moves two tracks into a new playlist, then removes one, checking the server's stored rows
     * after each change.
     */
    @Test
    public void moveTracksToPlaylistAndRemoveOne() throws Exception {
        AudioActivity2 a = audios(1);
        // The playlist is created straight through the API, and its id is kept to check
        // membership.
        long road = KApplication.session.api.addAudioAlbum("В дорогу", null);
        ListView list = a.findViewById(R.id.list);
        SignIn.until("tracks", () -> rows(list).contains("Вальс|") && rows(list).contains("Песня|"));
        // Each track goes through the menu, the albums picker and its result in turn; the wait at
        // the end of each pass keeps the moves apart.
        for (String title : new String[]{"Вальс", "Песня"}) {
            int pos = at(list, title);
            list.performItemClick(null, pos, pos);
            choose(R.string.move_to_album);
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            AudioAlbumsActivity albums = open(AudioAlbumsActivity.class, pick);
            ListView lv = albums.findViewById(R.id.lv_list);
            SignIn.until("playlists", () -> rows(lv).contains("В дорогу|"));
            int to = at(lv, "В дорогу");
            lv.performItemClick(null, to, to);
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
            SignIn.until(title + " moved", () -> inPlaylist(road).contains(title + "|"));
        }
        pickAlbum(a, "В дорогу");
        SignIn.until("playlist tracks", () -> rows(list).contains("Вальс|") && rows(list).contains("Песня|"));
        int pos = at(list, "Песня");
        list.performItemClick(null, pos, pos);
        choose(R.string.remove_from_album);
        SignIn.until("removed", () -> !inPlaylist(road).contains("Песня|") && !rows(list).contains("Песня|"));
        // Exactly Вальс is left, so removing one track did not touch the other.
        assertEquals("Вальс|", inPlaylist(road));
        assertTrue(rows(list), rows(list).contains("Вальс|"));
    }

    /**
     * Creates two video albums from the add dialog and checks that the server holds Ivan's three
     * albums in order.
     */
    @Test
    public void videoAlbumsCreatedAndListed() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        VideoActivity2 v = open(VideoActivity2.class, new Intent(KApplication.current, VideoActivity2.class).putExtra("su.normedex.sovietkate.user_id", 1L));
        v.findViewById(R.id.albums_button).performClick();
        VideoAlbumsActivity albums = open(VideoAlbumsActivity.class, shadowOf(v).getNextStartedActivityForResult().intent);
        ListView lv = albums.findViewById(R.id.lv_list);
        SignIn.until("albums", () -> rows(lv).contains("Смешное|"));
        for (String title : new String[]{"Поездки", "Концерты"}) {
            albums.findViewById(R.id.add_button).performClick();
            // The add button shows a dialog whose custom area holds the title field as its first
            // child.
            android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(title);
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Each title must show before the next is added, so the server receives them in this
            // order.
            SignIn.until(title, () -> rows(lv).contains(title + "|"));
        }
        org.json.JSONArray held = new org.json.JSONArray(standin.StandIn.held("video_album"));
        StringBuilder mine = new StringBuilder();
        for (int i = 0; i < held.length(); i++)
            if (held.getJSONObject(i).optLong("owner_id") == 1)
                mine.append(held.getJSONObject(i).optString("title")).append('|');
        // An exact match: the existing album first, then the new ones in creation order, and
        // nothing else for owner 1.
        assertEquals("Смешное|Поездки|Концерты|", mine.toString());
    }
}
