/*
 * Turns taps on audio items into actions. click and fetchAndPlayAudio first refresh the tapped
 * audio and its list through the session and store the result in the local database, then open a
 * menu or start playback. CreateContextMenu builds its actions from the audio's state (added,
 * cached, download failed, has lyrics) and dispatches each pick by a numeric code. Those codes
 * lead to helpers that call the session, the audio cache or PlaybackService static fields, or that
 * start other activities. Network calls run on plain background threads, and UI work is posted
 * back with runOnUiThread. The host activity and the callback stay in fields until destroy clears
 * them, and several paths check for a null or finishing activity before touching the UI.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elvaza.utils.AdEvents;
import com.elvaza.utils.Mp3InfoHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.audio_cache.AudioCache;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.session.Session;

public class AudioClickHelper {
    /**
     * Listener with empty default bodies, so a caller overrides only the events it cares about.
     * audioDeletedFromCache fires after the cancel-download action removes a cached file.
     * audioSelectForDelete replaces the confirm dialog when the menu is opened with
     * delete_multiple set.
     */
    public static class AudioClickHelperCallback {
        public void audioDeletedFromCache(long aid) { }
        public void audioSelectForDelete(long aid) { }
    }

    /**
     * Activity used for dialogs, toasts, progress and startActivity; destroy sets it to null, so
     * late callbacks must check it before use.
     */
    BaseActivity context;
    AudioClickHelperCallback audioCallback;

    public AudioClickHelper(BaseActivity context, AudioClickHelperCallback callback)
    {
        this.context = context;
        this.audioCallback = callback;
    }

    /**
     * Expects the session to deliver a String result. Only "1" shows the audio_added toast, but
     * the progress bar is hidden on the UI thread in every success case.
     */
    Callback callback_add=new Callback(context)
    {
        @Override
        public void ready(Object result) {

            final String code = (String) result;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.showProgressBar(false);
                    if (code.equals("1"))
                        Toast.makeText(context, R.string.audio_added, Toast.LENGTH_SHORT).show();
                }
            });
        }
        @Override
        public void error(Throwable e)
        {
            // Delegates to the base error handling first, then hides the progress bar that
            // AddAudio turned on, unless destroy has already cleared the activity.
            super.error(e);
            if (context != null)
                context.showProgressBar(false);
        }
    };
    /**
     * Runs after a successful single-audio delete started by DeleteAudio, which hides its own
     * progress bar.
     */
    Callback callback_delete=new Callback(context) {
        @Override
        public void ready(Object result) {
            context.displayToast(R.string.audio_deleted);
        }
    };

    /**
     * Runs the add request on a new thread so the session call stays off the UI thread; the access
     * key travels with the ids so the server can locate the track.
     */
    protected void AddAudio(final Long aid, final Long oid, final String access_key)
    {
        new Thread()
        {
            public void run()
            {
                context.showProgressBar(true);
                KApplication.session.addAudio(aid, oid, null, access_key, callback_add, context);
            }
        }.start();
    }
    protected void DeleteAudio(final Long aid, final Long oid)
    {
        new Thread()
        {
            public void run()
            {
                context.showProgressBar(true);
                // deleteAudios accepts a list of ids, so the single id is wrapped in a one-element
                // list.
                ArrayList<Long> aids = new ArrayList(Arrays.asList(aid));
                KApplication.session.deleteAudios(aids, oid, callback_delete, context);
                context.showProgressBar(false);
            }
        }.start();
    }

    /**
     * Starts playback by writing the track, optionally the playlist, and the source into
     * PlaybackService static fields, then sending the "play" action to the service. The static
     * fields must be set before startService, because the service reads them when it handles the
     * action. Any Throwable is logged and reported, not rethrown.
     */
    public static void PlayAudio(Audio audio, Context context, ArrayList<Audio> audios, boolean added, int source)
    {
        if (restricted(audio)) {
            restrictedToast();
            return;
        }
        try {
            PlaybackService.trackAudioPlay(null);
            PlaybackService.episode = audio;
            // With added true the service keeps its current playlist and only the track changes.
            if (!added)
                PlaybackService.setAudios(audios);

            PlaybackService.source=source;
            Intent service = new Intent(context, PlaybackService.class);
            service.setAction("play");
            context.startService(service);

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Drops the references to the activity and the listener. Code that runs later sees null
     * context, so the null checks in downloadAudios and elsewhere avoid touching a gone activity.
     */
    public void destroy()
    {
        context = null;
        audioCallback = null;
    }

    /**
     * Asks for confirmation first; only the positive button starts DeleteAudio, and the negative
     * button or a tap outside just closes the dialog.
     */
    protected void confirmDeleteAudio(final Long aid, final Long oid)
    {

        DialogInterface.OnClickListener oc=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DeleteAudio(aid, oid);
            }
        };
        AlertDialog ad = new AlertDialog.Builder(context)
                .setMessage(R.string.audio_are_you_sure_want_to_delete)
                .setPositiveButton(R.string.yes, oc)
                .setNegativeButton(R.string.no, null)
                .create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Indexes audios by "owner_id_aid", the same key format downloadAudios builds for the tapped
     * track. If two entries share a key, the later one wins because put overwrites.
     */
    private HashMap<String, Audio> makeMap(ArrayList<Audio> audios)
    {
        HashMap<String, Audio> result=new HashMap<String, Audio>();
        for(Audio a: audios)
        {
            String key=(a.owner_id + "_" + a.aid);
            result.put(key, a);
        }
        return result;
    }

    /**
     * Refetches every audio in the list by id on a background thread. The server result is saved
     * to the database, and callback2 runs on the UI thread with the refreshed copy of the tapped
     * track and the whole fetched list.
     */
    void downloadAudios(final Audio audio_original, final ArrayList<Audio> audios_original, final AudioClickHelperCallback2 callback2)
    {
        new Thread()
        {
            public void run()
            {
                Callback callback=new Callback(context)
                {
                    @Override
                    public void ready(Object result) {
                        final ArrayList<Audio> audios_added = (ArrayList<Audio>)result;
                        // An empty or null answer ends here silently, so callback2 is never called
                        // and no menu or playback follows.
                        if (audios_added == null || audios_added.size() == 0) {
                            return;
                        }
                        KApplication.db.createOrUpdateAudios(audios_added);
                        HashMap<String, Audio> map=makeMap(audios_added);
                        // For owner 5 and aid 7 the key is "5_7". If the server did not return
                        // that track, the flow stops without calling callback2.
                        String key=audio_original.owner_id + "_" + audio_original.aid;
                        final Audio audio_edited=map.get(key);
                        if(audio_edited==null)
                            return;
                        // The activity may have been destroyed or finished while the request was
                        // in flight, so nothing is posted to it then.
                        if (context == null || context.isFinishing())
                            return;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback2.audiosDownloaded(audio_edited, audios_added);
                            }
                        });
                    }
                };
                // Built before the activity check so the id string reflects the list as passed in.
                String audios_string = makeAudiosString(audios_original);
                if (context == null || context.isFinishing())
                    return;
                context.showProgressBar(true);
                KApplication.session.getAudioById(audios_string, callback, context);
                if (context != null)
                    context.showProgressBar(false);
            }
        }.start();
    }

    /**
     * Joins "owner_aid" pairs with commas and appends "_access_key" when a key is present. For
     * example, (5,7,key "k") and (6,8,no key) give "5_7_k,6_8". An empty list gives an empty
     * string.
     */
    private String makeAudiosString(ArrayList<Audio> audios)
    {
        String result="";
        for(Audio a: audios) {
            if (result.length() != 0)
                result += ",";
            result += (a.owner_id + "_" + a.aid);
            if (!TextUtils.isEmpty(a.access_key))
                result+="_"+ a.access_key;
        }
        return result;
    }

    /**
     * Short form for callers with no fragment, album or ad data. It allows bitrate and play next,
     * and deletes one audio at a time.
     */
    public void CreateContextMenu(Audio audio_original, boolean added, ArrayList<Audio> audios_original, boolean added_can_remove, int source) {
        CreateContextMenu(audio_original, added, audios_original, added_can_remove, null, true, true, source, 0, null, null, null, false);
    }

    public void CreateContextMenu(final Audio audio_original, final boolean added, final ArrayList<Audio> audios_original, final boolean added_can_remove, 
                                  final AudioFragment fragment, final boolean allow_bitrate, final boolean can_play_next, final int source, final long album_id,
                                  final String post_ids, final String ad_data, final String track_code, final boolean delete_multiple)
    {
        // Each item pairs a label with a fixed action code. The click handler switches on the
        // code, not on the position, so items can be added conditionally without shifting actions.
        final ArrayList<MenuItemDetails> menu = new ArrayList<MenuItemDetails>();
        menu.add(new MenuItemDetails(R.string.play, 0));
        // Play next is offered only when the player exists and its state is 0, 1 or 3.
        if(can_play_next && PlaybackService.player!=null &&
               (PlaybackService.player.state== 0 ||
                PlaybackService.player.state== 3 ||
                PlaybackService.player.state== 1)) 
            menu.add(new MenuItemDetails(R.string.play_next, 15));
        menu.add(new MenuItemDetails(R.string.play_with_other_app, 3));
        menu.add(new MenuItemDetails(R.string.similar_songs, 14));
        menu.add(new MenuItemDetails(R.string.search, 16));
        if (audio_original.lyrics_id!= null && audio_original.lyrics_id > 0)
            menu.add(new MenuItemDetails(R.string.lyrics, 5));
        menu.add(new MenuItemDetails(R.string.share, 11));
        // Moving, removing from an album and editing apply only to audios already in the user's
        // list. Move and remove also need a fragment to route results.
        if (added)
        {
            if (fragment != null)
                menu.add(new MenuItemDetails(R.string.move_to_album, 6));
            if (added_can_remove)
                menu.add(new MenuItemDetails(R.string.remove_from_album, 7));
            menu.add(new MenuItemDetails(R.string.edit_audio, 12));
        }

        // Exactly one of add or delete is shown, chosen by whether the audio is already added.
        if (added)
            menu.add(new MenuItemDetails(R.string.audio_delete_from_my_audio, 2));
        else
            menu.add(new MenuItemDetails(R.string.audio_add_to_my_audio, 1));
        // The database decides the cache state: an uncached audio offers download, and a cached
        // one offers cancel plus, on a failed status, retry.
        if (!KApplication.db.isAudioCached(audio_original.aid, audio_original.owner_id))
                menu.add(new MenuItemDetails(R.string.download, 8));
        else {
                menu.add(new MenuItemDetails(R.string.cancel_download, 9));
                int download_status=KApplication.db.getDownloadStatus(audio_original.aid, audio_original.owner_id);
                // 3 means the download failed
                if(download_status == 3)
                    menu.add(new MenuItemDetails(R.string.retry_download, 10));
            }
        menu.add(new MenuItemDetails(R.string.download_to_personal_storage, 4));
        if (allow_bitrate)
            menu.add(new MenuItemDetails(R.string.show_audio_bitrate, 13));

        // The dialog reports the clicked position as which, and menu.get(which).code maps it back
        // to the action.
        AlertDialog ad = new AlertDialog.Builder(context)
                .setItems(MenuItemDetails.toArray(menu), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (menu.get(which).code) {
                            case 0:
                                PlayAudio(audio_original, context, audios_original, false, source);
                                break;
                            case 1:
                                if (restricted(audio_original)) {
                                    restrictedToast();
                                    break;
                                }
                                AddAudio(audio_original.aid, audio_original.owner_id, audio_original.access_key);
                                break;
                            case 2:
                                // In multi-delete mode the audio is only handed to the listener
                                // for selection, and nothing is deleted here.
                                if (delete_multiple)
                                    audioCallback.audioSelectForDelete(audio_original.aid);
                                else
                                    confirmDeleteAudio(audio_original.aid, audio_original.owner_id);
                                break;
                            case 3:
                                PlayAudioWith(audio_original, context);
                                break;
                            case 4:
                                if (restricted(audio_original)) {
                                    restrictedToast();
                                    break;
                                }
                                showDownloadInstructions();
                                break;
                            case 5:
                                showLyricsActivity(audio_original.lyrics_id);
                                break;
                            case 6:
                                showAlbumActivityForMove(audio_original.aid, audio_original.owner_id, fragment);
                                break;
                            case 7:
                                deleteFromAlbum(audio_original.aid, audio_original.owner_id, fragment, album_id);
                                break;
                            case 8:
                                if (restricted(audio_original)) {
                                    restrictedToast();
                                    break;
                                }
                                // The audio row is written to the database before caching so the
                                // cache can look up its details by aid and owner.
                                KApplication.db.createOrUpdateAudio(audio_original);
                                // Without storage permission the download is not queued; a
                                // permission request with code 100 is made instead, and the user
                                // must pick download again after granting.
                                if (ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(context,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            100);
                                } else {
                                    AudioCache.add(audio_original.aid, audio_original.owner_id);
                                }
                                break;
                            case 9:
                                // The lyrics id is passed along so cached lyrics can be removed
                                // together with the audio file.
                                AudioCache.remove(audio_original.aid, audio_original.owner_id, audio_original.lyrics_id);
                                if (audioCallback != null)
                                    audioCallback.audioDeletedFromCache(audio_original.aid);
                                break;
                            case 10:
                                AudioCache.retry(audio_original.aid, audio_original.owner_id);
                                break;
                            case 11:
                                if (restricted(audio_original)) {
                                    restrictedToast();
                                    break;
                                }
                                // Saved to the database before sharing so the message screen can
                                // find the audio's details.
                                KApplication.db.createOrUpdateAudio(audio_original);
                                sendToFriend(audio_original.owner_id, audio_original.aid, audio_original.access_key);
                                break;
                            case 12:
                                editAudio(audio_original.aid, audio_original.owner_id, fragment);
                                break;
                            case 13:
                                showBitrate(audio_original);
                                break;
                            case 14:
                                showSimilarAudio(audio_original);
                                break;
                            case 15:
                                PlaybackService.playNext(audio_original);
                                break;
                            case 16:
                                searchSongArtist(context, audio_original.artist);
                                break;
                        }
                    }
                }).create();
                ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Opens a store listing through a market URI; on devices with no store app the
     * ActivityNotFoundException becomes a no_market toast.
     */
    DialogInterface.OnClickListener installClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.dv.adm"));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context.getApplicationContext(), R.string.no_market, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Opens the track in another app through ACTION_VIEW, preferring a cached local file over the
     * network URL.
     */
    public static void PlayAudioWith(Audio audio, final Activity context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        try {
            String author_title = audio.artist + " - " + audio.title;
            String filename = Helper.limitFilename(author_title) + ".mp3";
            Log.i("Kate.AudioClickHelper", "filename="+filename);
            String audio_url = audio.url;

            if(Session.isMusicOverHttp()) {
                audio_url = audio_url.replace("https://", "http://");
            }

            // A non-null cache path replaces the URL entirely, so the external player reads the
            // local file.
            String AudioCache_filename = AudioCache.tryFromCache(audio);
            if (AudioCache_filename != null)
                audio_url = "file://" + AudioCache_filename;

            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);

            String type = "audio/*";
            int api = android.os.Build.VERSION.SDK_INT;
            if (api == 23)
                type = "audio/mp3";

            intent.setDataAndType(Uri.parse(audio_url), type);
            // Suggested file name of the form "artist - title.mp3", passed through
            // Helper.limitFilename.
            intent.putExtra("com.android.extra.filename", filename);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), R.string.install_music_player, Toast.LENGTH_LONG).show();
                }
            });
            Helper.reportError(e);
        }
    }

    private void showDownloadInstructions() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.download_to_personal_storage)
                .setMessage(R.string.miniorupdate)
                .setPositiveButton(R.string.install, installClick)
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Opens the members screen in new-message mode with the audio attached. For owner 10, aid 20
     * and key "ab", the attachment is "audio10_20_ab"; without a key it is "audio10_20".
     */
    private void sendToFriend(long owner_id, long aid, String access_key) {
        String attachment = "audio" + String.valueOf(owner_id) + "_" + String.valueOf(aid);
        if(!TextUtils.isEmpty(access_key))
            attachment += "_" + access_key;
        Intent details = new Intent();
        details.setClass(context, MembersActivity.class);
        details.putExtra("su.normedex.sovietkate.only_members", false);
        details.putExtra("su.normedex.sovietkate.new_message", true);
        details.putExtra("su.normedex.sovietkate.audio_attachment", attachment);
        context.startActivity(details);
    }


    /**
     * Album removal goes through the fragment that shows the album, so with no fragment the action
     * does nothing.
     */
    protected void deleteFromAlbum(long aid, Long oid, AudioFragment fragment, long album_id) {
        if (fragment == null)
            return;
        fragment.removeFromAlbum(aid, oid, album_id);
    }

    /**
     * Started through PhotoChooser with request code 10, so the result reaches the fragment when
     * one is given.
     */
    private void showAlbumActivityForMove(long aid, long oid, Fragment audio_fragment) {
        Intent intent = new Intent(context, AudioAlbumsActivity.class);
        intent.putExtra("su.normedex.sovietkate.aid", aid);
        intent.putExtra("su.normedex.sovietkate.owner_id", oid);
        intent.putExtra("su.normedex.sovietkate.is_move", true);
        PhotoChooser.startActivity(context, audio_fragment, intent, 10);
    }

    private void showLyricsActivity(long lyrics_id) {
        Intent details = new Intent();
        details.setClass(context, LyricsActivity.class);
        details.putExtra("su.normedex.sovietkate.lyrics_id", lyrics_id);
        context.startActivity(details);
    }


    /**
     * Passes the target as "owner_aid", for example "5_7", to the similar-audio screen.
     */
    private void showSimilarAudio(Audio audio) {
        Intent details = new Intent();
        details.setClass(context, AudioActivity2.class);
        details.putExtra("target_audio", String.valueOf(audio.owner_id) + "_" + String.valueOf(audio.aid));
        context.startActivity(details);
    }


    private static void restrictedToast() {
        Toast.makeText(KApplication.current, R.string.not_allowed_download_rihgs, Toast.LENGTH_LONG).show();
    }

    public static boolean restricted(Audio a) {
        return false;
    }

    /**
     * Estimates the bitrate from the file size reported by Mp3InfoHelper divided by the duration.
     * A zero duration returns early to avoid division by zero.
     */
    private void showBitrate(final Audio audio) {
        if (restricted(audio)) {
            restrictedToast();
            return;
        }
        if (audio.duration == 0)
            return;

        Mp3InfoHelper.Mp3InfoCallback callback = new Mp3InfoHelper.Mp3InfoCallback() {
            @Override
            public void completed(long lengh) {
                // The size arrives asynchronously, so the activity may be gone by then.
                if(context==null || context.isFinishing())
                    return;
                // Integer math in order: 4,000,000 bytes / 200 s = 20,000 bytes/s, times 8 =
                // 160,000 bits/s, and the next line shows 160,000 / 1000 = "160 kbps".
                int bit_rate = (int) (lengh / audio.duration * 8);
                String br=String.valueOf(bit_rate / 1000) + " " + context.getString(R.string.kbps);
                context.displayToast(context.getString(R.string.audio_bitrate)+": "+br);
            }
        };
        Mp3InfoHelper helper = new Mp3InfoHelper(callback);
        helper.getLength(audio.url);
    }

    /**
     * Started through PhotoChooser with request code 11 so the edit result reaches the fragment
     * when one is given.
     */
    private void editAudio(long aid, long owner_id, Fragment fragment) {
        Intent intent = new Intent(context, EditAudioActivity.class);
        intent.putExtra("su.normedex.sovietkate.audio_id", aid);
        intent.putExtra("su.normedex.sovietkate.audio_owner_id", owner_id);
        PhotoChooser.startActivity(context, fragment, intent, 11);
    }

    /**
     * Opens the search screen in audio mode with the artist pre-filled.
     */
    public static void searchSongArtist(BaseActivity c, String artist) {
        Intent intent = new Intent(c, SearchActivity.class);
        intent.putExtra("su.normedex.sovietkate.search_audio", true);
        intent.putExtra("su.normedex.sovietkate.search_audio_artist", artist);
        c.startActivity(intent);
    }

    /**
     * Plays a track on tap. Podcasts that already have a URL play at once as a one-item playlist.
     * Everything else is refetched first, and playback uses the fetched list, not the one passed
     * in.
     */
    public void fetchAndPlayAudio(final Audio audio_original, final Activity context, final ArrayList<Audio> audios_original, final int source)
    {
        try {
            AudioClickHelperCallback2 callback2=new AudioClickHelperCallback2() {
                @Override
                public void audiosDownloaded(Audio audio_original, ArrayList<Audio> audios_added) {
                    PlayAudio(audio_original, context, audios_added, false, source);
                }
            };
            // A podcast without a URL falls through to the refetch path like any other audio.
            if (audio_original.isPodcast() && !TextUtils.isEmpty(audio_original.url))
            {
                ArrayList<Audio> audios=new ArrayList<Audio>();
                audios.add(audio_original);
                PlayAudio(audio_original, context, audios, false, source);
            }
            else
                downloadAudios(audio_original, audios_original, callback2);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Smaller menu for podcasts with a URL. It has play, open with another app, lyrics and a link
     * to the author, and its codes match the main menu except 200.
     */
    public void createPodcastMenu(final Audio audio_original, final ArrayList<Audio> audios_original, final int source, final String post_ids, final String ad_data, final String track_code)  {
        final ArrayList<MenuItemDetails> menu = new ArrayList<MenuItemDetails>();
        menu.add(new MenuItemDetails(R.string.play, 0));
        menu.add(new MenuItemDetails(R.string.play_with_other_app, 3));
        menu.add(new MenuItemDetails(R.string.lyrics, 5));
        menu.add(new MenuItemDetails(R.string.show_user, 200));

        AlertDialog ad = new AlertDialog.Builder(context)
                .setItems(MenuItemDetails.toArray(menu), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(menu.get(which).code)
                        {
                            case 0:
                                PlayAudio(audio_original, context, audios_original, false, source);
                                // Ad playback is reported only when ad data came with the item.
                                if (!TextUtils.isEmpty(ad_data))
                                    AdEvents.reportAudioStart(post_ids, ad_data, track_code);
                                break;
                            case 3:
                                PlayAudioWith(audio_original, context);
                                break;
                            case 5:
                                if (audio_original.lyrics_id != null)
                                    showLyricsActivity(-audio_original.lyrics_id);
                                break;
                            case 200:
                                // A positive owner id opens a user profile; otherwise the negated
                                // id opens a group, so owner -42 shows group 42.
                                if (audio_original.owner_id > 0)
                                    Helper.ShowProfile(audio_original.owner_id, context);
                                else
                                    Helper.showGroup(-audio_original.owner_id, context);
                                break;
                        }
                    }
                }).create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Handles a plain tap. Podcasts with a URL go straight to the podcast menu. Other audios are
     * refetched first, and the context menu opens with the refreshed track and list, treated as
     * not added.
     */
    public void click(final Audio audio_original, final ArrayList<Audio> audios_original, final int source, final String post_ids, final String ad_data, final String track_code) {
        try {
            AudioClickHelperCallback2 callback2 = new AudioClickHelperCallback2() {
                @Override
                public void audiosDownloaded(Audio audio_original, ArrayList<Audio> audios_added) {
                    // The refetch can finish after the activity starts closing, and a dialog must
                    // not be shown then.
                    if (context.isFinishing())
                        return;
                    CreateContextMenu(audio_original, false, audios_added, false, null, true, true, source, 0, post_ids, ad_data, track_code, false);
                }
            };
            if (audio_original.isPodcast() && !TextUtils.isEmpty(audio_original.url)) {
                createPodcastMenu(audio_original, audios_original, source, post_ids, ad_data, track_code);
            }
            else
                downloadAudios(audio_original, audios_original, callback2);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

}
