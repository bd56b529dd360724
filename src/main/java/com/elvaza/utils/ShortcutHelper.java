/*
 * Pins a home-screen shortcut that opens a conversation (with a user, a community or a chat) or a
 * community page. Each public method builds the launch intent and looks up the name and avatar URL
 * in the local database. It takes the avatar bitmap from the image loader's memory cache, or else
 * decodes its disk-cache file, and scales it to the launcher icon size. On API 26 and above it
 * asks ShortcutManager to pin a ShortcutInfo; below that it broadcasts the legacy INSTALL_SHORTCUT
 * intent. Without a name no shortcut is requested; every error is caught and reported.
 */
package com.elvaza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.io.File;

import su.normedex.sovietkate.GroupActivity;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.ImageLoader;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.MessageThreadActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;

public class ShortcutHelper {

    /**
     * chat_id > 0 selects a chat; otherwise message_uid names the peer. A nonzero uid is added as
     * "group_id". When no avatar is cached in memory or on disk, the app icon is used. After the
     * pin request or broadcast the parent activity is finished; an early return for a missing name
     * skips that.
     */
    public static void createShortcutIcon(Activity parent, long message_uid, long chat_id, long uid) {
        try {
            Intent shortcutIntent = new Intent(parent, MessageThreadActivity.class);
            // A ShortcutInfo intent must have an action, or setIntent throws, so one is set on API
            // 26 and above.
            if (Build.VERSION.SDK_INT >= 26) //Android O
                shortcutIntent.setAction("OPEN");
            // The shortcut starts the thread in its own task and clears any activities above an
            // existing instance of it.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only one of the two extras is set, so the thread activity sees either a chat or a
            // single peer.
            if (chat_id > 0)
                shortcutIntent.putExtra("su.normedex.sovietkate.chat_id", chat_id);
            else
                shortcutIntent.putExtra("su.normedex.sovietkate.message_uid", message_uid);
            if (uid!=0)
                shortcutIntent.putExtra("group_id", uid);

            CharSequence name = null;
            Bitmap bitmapDownloaded = null;
            if (chat_id > 0) {
                long mid = Long.parseLong(KApplication.session.getMid());
                //chat
                name = KApplication.db.fetchChatName(chat_id, mid);
                java.util.ArrayList<String> avatars = KApplication.db.fetchChatAvatars(chat_id);
                // The cache key is derived from the whole avatar list, so the same set of avatars
                // maps to the same cached image.
                String chat_url = ImageLoader.makeKey(avatars);
                if (KApplication.getImageLoader().isCachedInMemory(chat_url)) {
                    Bitmap bmp = KApplication.getImageLoader().getFromMemoryCache(chat_url);
                    bitmapDownloaded = bmp;
                } else {
                    File file = KApplication.getImageLoader().getCacheFile(chat_url);
                    if (file.exists()) {
                        Bitmap bmp = KApplication.getImageLoader().decodeFile(file, 300, 300, false,false);
                        bitmapDownloaded = bmp;
                    }
                }
            } else {
                //dialog
                String photo_medium = null;
                // For a peer that User.isVirtualUser accepts, the group id is the negated uid; for
                // example, message_uid -42 looks up group 42.
                if (User.isVirtualUser(message_uid)) {
                    Group group = KApplication.db.fetchGroup(-message_uid);
                    if (group != null) {
                        name = group.name;
                        photo_medium = group.photo_medium;
                    }
                } else {
                    User user = KApplication.db.fetchUser(message_uid);
                    if (user != null) {
                        name = user.first_name + " " + user.last_name;
                        photo_medium = user.photo_medium_rec;
                    }
                }
                if (photo_medium != null) {
                    if (KApplication.getImageLoader().isCachedInMemory(photo_medium)) {
                        Bitmap bitmapCached = KApplication.getImageLoader().getFromMemoryCache(photo_medium);
                        bitmapDownloaded = bitmapCached;
                    } else {
                        File file = KApplication.getImageLoader().getCacheFile(photo_medium);
                        if (file.exists()) {
                            Bitmap bmp = KApplication.getImageLoader().decodeFile(file, 300, 300, false,false);
                            bitmapDownloaded = bmp ;
                        }
                    }
                }
            }


            // Returns before finishing parent, so the calling screen stays open when neither a
            // chat nor a peer record was found.
            if (name == null)
                return;
            // Scaled once here for both API branches.
            if (bitmapDownloaded!=null)
                bitmapDownloaded = getScaledBitmap(bitmapDownloaded, parent); //уменьшаем для всех api
            
            if (Build.VERSION.SDK_INT >= 26) { //Android O
                // The id includes all three inputs, so pinning the same conversation again reuses
                // the id; for example, peer 5 with no chat or group gives "dialog5_0_0".
                String id = "dialog" + message_uid + "_" + chat_id + "_" + uid; 
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(parent, id);
                builder.setShortLabel(name);
                builder.setLongLabel(name);
                if (bitmapDownloaded!=null)
                    builder.setIcon(Icon.createWithBitmap(bitmapDownloaded));
                else
                    builder.setIcon(Icon.createWithResource(parent, R.drawable.icon));
                builder.setIntent(shortcutIntent);
                ShortcutManager mgr = parent.getSystemService(ShortcutManager.class);
                // A null callback means no notification arrives when the user confirms or declines
                // the pin.
                mgr.requestPinShortcut(builder.build(), null);
            } else {
                // Pre-Oreo path: the launcher receives the target intent, label and either a
                // bitmap or an icon resource in one broadcast.
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); //Intent to be launched on click
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name); //App display name
                if (bitmapDownloaded!=null)
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmapDownloaded); //Shortcut icon
                else
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(parent, R.drawable.icon));
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                parent.sendBroadcast(intent);
            }
            parent.finish();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Same flow as createShortcutIcon for a community page, keyed only by group_id; this method
     * does not finish parent.
     */
    public static void createGroupShortcutIcon(Activity parent, long group_id) {
        try {
            Intent shortcutIntent = new Intent(parent, GroupActivity.class);
            if (Build.VERSION.SDK_INT >= 26) //Android O
                shortcutIntent.setAction("OPEN");
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.putExtra("su.normedex.sovietkate.group_id", group_id );

            Group group = KApplication.db.fetchGroup(group_id);
            String name = null;
            Bitmap bitmapDownloaded = null;
            String photo_medium = null;
            if (group != null) {
                name = group.name;
                photo_medium = group.photo_medium;
                if (KApplication.getImageLoader().isCachedInMemory(photo_medium)) {
                    Bitmap bitmapCached = KApplication.getImageLoader().getFromMemoryCache(photo_medium);
                    bitmapDownloaded = bitmapCached;
                } else {
                    File file = KApplication.getImageLoader().getCacheFile(photo_medium);
                    if (file.exists()) {
                        Bitmap bmp = KApplication.getImageLoader().decodeFile(file, 300, 300, false,false);
                        bitmapDownloaded = bmp;
                    }
                }
            }


            // No cached group record means no label, so nothing is requested.
            if (name == null)
                return;

            if (Build.VERSION.SDK_INT >= 26) { //Android O
                // For example, group 77 gets id "group77", so repeated pins of one community share
                // an id.
                String id = "group" + group_id;
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(parent, id);
                builder.setShortLabel(name);
                builder.setLongLabel(name);
                if (bitmapDownloaded!=null) {
                    // Scaling happens inside each branch, and only when a bitmap was found.
                    bitmapDownloaded = getScaledBitmap(bitmapDownloaded, parent);
                    builder.setIcon(Icon.createWithBitmap(bitmapDownloaded));
                } else
                    builder.setIcon(Icon.createWithResource(parent, R.drawable.icon));
                builder.setIntent(shortcutIntent);
                ShortcutManager mgr = parent.getSystemService(ShortcutManager.class);
                mgr.requestPinShortcut(builder.build(), null);

            } else {

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); //Intent to be launched on click
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (CharSequence) name); //App display name
                if (bitmapDownloaded!=null) { //Shortcut icon
                    bitmapDownloaded = getScaledBitmap(bitmapDownloaded, parent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmapDownloaded);
                } else
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(parent, R.drawable.icon));
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                parent.sendBroadcast(intent);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }    
    
    /**
     * Returns the larger of the standard app icon dimension and ActivityManager's large launcher
     * icon size, in pixels. For example, a 144 px app icon and a 192 px large icon give 192.
     * Before Honeycomb only the app icon size is used.
     */
    private static int getLauncherIconSize(Activity parent){
        int size = (int)parent.getResources().getDimension(android.R.dimen.app_icon_size);
        int largeSize = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            largeSize = launcherLargeIconSize(parent);
        if (largeSize <= size)
            return size;
        else
            return largeSize;
    }    
    
    /**
     * Scales to a square of the launcher icon size; on any error it reports it and returns the
     * original bitmap unscaled.
     */
    private static Bitmap getScaledBitmap(Bitmap bmp, Activity parent){
        try {
            int size = getLauncherIconSize(parent);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, size, size, true);
            return scaledBitmap;        
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            return bmp;
        }
    }
    

    /**
     * Called only behind the Honeycomb version check in getLauncherIconSize.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static int launcherLargeIconSize(Activity parent) {
        return ( (ActivityManager)parent.getSystemService(Activity.ACTIVITY_SERVICE) ).getLauncherLargeIconSize();
    }
}
