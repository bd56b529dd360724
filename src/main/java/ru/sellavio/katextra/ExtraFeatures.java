/*
 * Adds optional features to a messaging client. It hides menu entries and dashboard views
 * according to per-item Prefs flags, adds two extra menu items and handles clicks on them, stores
 * per-user nicknames that are written over names on User objects, and switches the API and login
 * base URLs between direct and proxied hosts. Menu hiding indexes a Menu's items by title, looks
 * up each localized title by resource name through the shared static context, and hides the item
 * at the matching position. Private members of host classes are reached by reflection through
 * small get/invoke wrappers, which rethrow failures unchanged via sneakyThrow. The nickname dialog
 * needs a profile fragment saved first by one of the save*ProfileInstance methods, because the uid
 * it edits is read from that fragment.
 */
package ru.sellavio.katextra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.ProxyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import su.normedex.sovietkate.ColorPickerActivity;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.MessageThreadFragment;
import su.normedex.sovietkate.ProfileFragment;
import su.normedex.sovietkate.ProfileInfoFragment;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.db.DataHelper;

/**
 * All state is static, so the class is used without instances. The menu ids, the shared context,
 * the proxy dialog's text fields and the saved profile fragment are process-wide, and a later call
 * overwrites whatever an earlier one stored.
 */
public class ExtraFeatures {
    /**
     * The id of the injected menu item; it stays the same on every build.
     */
    private static int extraId = 666;
    /**
     * Id of the item added by injectNickItemInMenu. onClickNickItem compares a clicked item
     * against this same field, so the two stay in step.
     */
    private static int nickId = 777;
    /**
     * Set each time the proxy dialog is built in showAlertDialog, then read by that dialog's Save
     * and neutral-button listeners. Opening a second proxy dialog replaces both fields for every
     * listener that reads them.
     */
    private static EditText editTextAddr = null, editTextPort = null;
    /**
     * Taken from KApplication.current when the class is first loaded; init replaces it. Every
     * resource lookup, toast and the preferences intent go through this field, so it must be
     * non-null before any of them runs.
     */
    private static Context context = KApplication.current;
    private static int encoderId = 888;
    /**
     * Written only by saveChatId. It lives in memory only, unlike the id passed to setChatId,
     * which goes to Prefs.
     */
    private static long sChatId = 0;

    /**
     * Once either save method has run, at most one of these two fields is non-null, because each
     * save clears the other. getFragment and getProfileClass rely on this to pair the instance
     * with its class.
     */
    private static ProfileInfoFragment profileInfoFragment;
    private static ProfileFragment profileFragment;

    /**
     * Keeps the id in sChatId only; nothing is written to Prefs here, unlike setChatId.
     */
    public static void saveChatId(long chatId) {
        sChatId = chatId;
    }

    /**
     * Loads a User through DataHelper's fetchUser method, found by reflection. The uid is first
     * made non-negative by deleting the minus sign from its decimal text, so -2000000001 becomes
     * 2000000001. Returns null when db_helper is null, when Prefs.isIdsEquals(uid) is true, or
     * when the lookup or the call fails; failures are printed, not rethrown.
     */
    private static User fetchUser(long tempUid, DataHelper db_helper) {
        // Long.MIN_VALUE has no positive counterpart. Its text without the sign overflows long, so
        // parseLong throws NumberFormatException, and nothing in this method catches it.
        long uid = Long.parseLong(String.valueOf(tempUid).replace("-", ""));
        if (db_helper != null && !Prefs.isIdsEquals(uid)) {
            Class<DataHelper> dataHelperClass = DataHelper.class;
            try {
                // getDeclaredMethod finds only a method declared on DataHelper itself, and
                // setAccessible is not called. The call therefore succeeds only when fetchUser is
                // accessible from this package; otherwise invoke rethrows IllegalAccessException
                // and the catch below leads to null.
                Method fethUser = dataHelperClass.getDeclaredMethod("fetchUser", long.class);
                // uid is boxed to Long, and reflection unboxes it into the long parameter.
                return (User) invoke(fethUser, db_helper, uid);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Resolves an id from its resource name in the app's own package, then searches the subtree of
     * resource for it. getIdentifier returns 0 for an unknown name, so callers that may meet a
     * missing view check the result for null.
     */
    private static View findViewByName(View resource, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return resource.findViewById(id);
    }

    /**
     * Wrapper around Field.get. Any failure, including the checked IllegalAccessException, is
     * rethrown unchanged through sneakyThrow, so callers can catch it by its real type as the
     * throws clause declares.
     */
    private static Object get(Field field, Object instance) throws IllegalAccessException {
        try {
            return field.get(instance);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns a pattern string, not a formatter; the caller builds its own formatter from it. The
     * extended pattern adds the weekday, a literal word after the year, and seconds.
     */
    public static String getDateForPhoto() {
        if (Prefs.isExtensionPhotoDate()) {
            return "E, dd MMM yyyy г., H:mm:ss";
        } else {
            return "dd MMM yyyy H:mm";
        }
    }

    public static String getFolderDocs() {
        // Passes the stored folder setting through as is; no path checks are made here.
        return Prefs.getDocsFolder();
    }

    /**
     * Returns the saved phone-layout fragment when there is one, else the tablet one. The result
     * is null if neither save method has run.
     */
    private static Fragment getFragment() {
        return profileFragment != null ? profileFragment : profileInfoFragment;
    }

    /**
     * Returns the same fixed string on every call; no stored or fetched value is involved.
     */
    public static String getIdToken() {
        return "<FCM_ID_TOKEN>";
    }

    /**
     * Maps each item title to its position in accessMenu, so the hide methods can reach an item by
     * its localized title. If two items share a title, the later position overwrites the earlier
     * one, so only the last of them can be hidden. An empty menu gives an empty map.
     */
    private static Map getItemsInfo(Menu accessMenu) {
        int maxQuantitiveItems = accessMenu.size();
        Map<String, Integer> menuMap = new HashMap<>();
        for (int counter = 0; counter < maxQuantitiveItems; counter++) {
            // Every item needs a title, because getTitle().toString() is called on each. The
            // resulting text is compared exactly against resource strings, so case and spacing
            // must match.
            String title = accessMenu.getItem(counter).getTitle().toString();
            menuMap.put(title, counter);
        }
        return menuMap;
    }

    public static int getLikeColor() {
        // Delegates to Prefs on every call, so a changed colour applies to the next caller without
        // caching here.
        return Prefs.getLikeColor();
    }

    /**
     * Chooses the OAuth token base from Prefs.isProxyEnable(). The value ends with the client_id
     * parameter name and its equals sign, so the caller appends the id and any further parameters.
     */
    public static String getLoginUrl() {
        if (Prefs.isProxyEnable()) {
            return "https://vk-oauth-proxy.example/token?grant_type=password&client_id=";
        } else {
            return "https://oauth.vk.com/token?grant_type=password&client_id=";
        }
    }

    /**
     * Mirrors the choice in getFragment, so reflection on the returned class matches the instance
     * getFragment returns. With neither fragment saved, it returns ProfileInfoFragment.class while
     * that instance is null.
     */
    private static Class getProfileClass() {
        return profileFragment != null ? ProfileFragment.class : ProfileInfoFragment.class;
    }

    public static String getProxyAddr() {
        // Returns the raw stored address; it is not parsed or validated here.
        return Prefs.getCustomProxyAddr();
    }

    public static Integer getProxyPort() {
        // Integer.valueOf throws NumberFormatException when the stored port text is empty, is not
        // a decimal integer, or lies outside int range.
        return Integer.valueOf(Prefs.getCustomProxyPort());
    }

    /**
     * Builds a new SimpleDateFormat with the default locale on each call, so callers never share
     * one formatter instance. The extended pattern adds the weekday, a literal word after the
     * year, and the time with seconds.
     */
    public static DateFormat getRegistrationDate() {
        if (Prefs.isExtensionRegistrationDate()) {
            return new SimpleDateFormat("E, dd MMM yyyy г., H:mm:ss", Locale.getDefault());
        } else {
            return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        }
    }

    public static Integer getRepliesCount() {
        // Parsed the same way as the proxy port, so non-numeric stored text makes Integer.valueOf
        // throw NumberFormatException.
        return Integer.valueOf(Prefs.getRepliesCount());
    }

    /**
     * Base for API method calls; the method name is appended after the trailing slash.
     * Prefs.isProxyEnable() is read on every call, so toggling the setting affects the next URL
     * built.
     */
    public static String getSignedUrl() {
        if (Prefs.isProxyEnable()) {
            return "https://vk-api-proxy.example/method/";
        } else {
            return "https://api.vk.com/method/";
        }
    }

    /**
     * Looks up an app string resource by name and returns its text in the current locale. When no
     * such resource exists, the name itself is returned. In the hide methods that name then
     * matches no item title, so the item stays visible.
     */
    static String getStringByName(String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return name;
        } else {
            return context.getResources().getString(id);
        }
    }

    /**
     * Reads the private uid_str field of the profile fragment saved last, making the field
     * accessible first. Returns an empty string when the field is missing or unreadable. A saved
     * fragment is required, because reading an instance field from a null object raises an
     * exception these catches do not cover.
     */
    private static String getUidForNick() {
        Class profile = getProfileClass();
        try {
            Field uid_str = profile.getDeclaredField("uid_str");
            setAccessible(uid_str);
            return (String) get(uid_str, getFragment());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Formats the numeric uid as decimal text, which replaceNameToNick then uses as the key for
     * the Prefs nickname getters.
     */
    private static String getUidFromUser(User user) {
        return String.valueOf(user.uid) ;
    }

    /**
     * Unlike the other base URLs, this one uses plain http and has no trailing slash or path.
     */
    public static String getVideoUrl() {
        if (Prefs.isProxyEnable()) {
            return "http://vk-oauth-proxy.example";
        }
        return "http://vk.com";
    }

    /**
     * Hides each main-menu item whose Prefs flag is set, then appends the Extra item. Each block
     * resolves a localized title by resource name and hides the item at the position recorded in
     * menu. Positions stay valid because setVisible neither adds nor removes items. The map is
     * built before injection, so the added item is never in it and cannot be hidden here.
     */
    public static void hideAndInjectItemsInMainMenu(Menu accessMenu) {
        Map menu = getItemsInfo(accessMenu);
        // Reused by every block below to hold the title just looked up.
        String options = "";
        // repliesDisable
        if (Prefs.menuMainRepliesDisable()) {
            options = getStringByName("replies");
            if (menu.containsKey(options)) {
                // The raw Map returns Object; this cast unboxes the Integer position stored by
                // getItemsInfo.
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // birthdayDisable
        if (Prefs.menuMainBirthdaysDisable()) {
            options = getStringByName("label_birthdays");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // BlockDisable
        if (Prefs.menuMainBlockDisable()) {
            options = getStringByName("label_block");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // AccountsDisable
        if (Prefs.menuMainAccountsDisable()) {
            options = getStringByName("accounts");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // GamesDisable
        if (Prefs.menuMainGamesDisable()) {
            options = getStringByName("title_games");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // FilterDisable
        if (Prefs.menuMainFilterDisable()) {
            options = getStringByName("menu_filter");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // HistoryDisable
        if (Prefs.menuMainHistoryDisable()) {
            options = getStringByName("label_history");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // OpenLinkDisable
        if (Prefs.menuMainOpenLinkDisable()) {
            options = getStringByName("open_link");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // CreateChatDisable
        if (Prefs.menuMessagesCreateChatDisable()) {
            // The messages-section flags are checked against this main menu as well, so these
            // entries are hidden whenever they appear in it.
            options = getStringByName("label_create_chat");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // ImportantDisable
        if (Prefs.menuMessagesImportantDisable()) {
            options = getStringByName("important_messages");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // ExitDisable
        if (Prefs.menuMainExitDisable()) {
            options = getStringByName("exit");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // Runs after all hiding, so adding the item cannot shift any position looked up above.
        injectExtraItemInMenu(accessMenu, menu);
    }

    /**
     * Only hides. When the setting is off the cover is left as it is, and a cover hidden earlier
     * is not made visible again.
     */
    public static void hideCover(ImageView cover) {
        if (Prefs.isGroupsCoversDisable()) {
            cover.setVisibility(View.GONE);
        }
    }

    /**
     * Hides group-profile menu entries with the same title-to-position scheme as the main menu.
     * Some flags cover two titles, such as adding and removing a bookmark. Both titles are tried,
     * so whichever of the pair is in the menu gets hidden.
     */
    public static void hideItemsInGroupMenu(Menu accessMenu) {
        Map menu = getItemsInfo(accessMenu);
        String options = "";
        // UpdateDisable
        if (Prefs.menuGroupUpdateDisable()) {
            options = getStringByName("refresh");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // CopyLinkDisable
        if (Prefs.menuGroupCopyLinkDisable()) {
            options = getStringByName("label_copy_video_link");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // LeaveGroupDisable
        if (Prefs.menuGroupLeaveGroupDisable()) {
            options = getStringByName("label_leave_group");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // OpenInBrowserDisable
        if (Prefs.menuGroupOpenInBrowserDisable()) {
            options = getStringByName("label_open_profile_web");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // AddToFavesDisable
        if (Prefs.menuGroupAddToFavesDisable()) {
            options = getStringByName("label_add_to_bookmarks");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
            options = getStringByName("label_remove_from_bookmarks");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // NotifyAboutNewPostDisable
        if (Prefs.menuGroupNotifyAboutNewPostDisable()) {
            options = getStringByName("wall_notify_disable");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
            options = getStringByName("wall_notify_enable");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // BanMessagesDisable/AllowMessagesDisable
        if (Prefs.menuGroupBanMessagesDisable()) {
            // Both message-permission titles are checked under one flag; a title not in the map is
            // skipped.
            options = getStringByName("deny_messages");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
            options = getStringByName("allow_messages");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallAddLabelToDesktopDisable
        if (Prefs.menuGroupWallAddLabelToDesktopDisable()) {
            options = getStringByName("add_shortcut_for_group");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
    }

    /**
     * Reached only through hideItemsInUserAndGroupWallMenu, which calls it on the same menu after
     * applying its own user-wall flags. It builds its own title map, which matches the caller's
     * because hiding does not move items.
     */
    private static void hideItemsInGroupWallMenu(Menu accessMenu) {
        Map menu = getItemsInfo(accessMenu);
        String options = "";
        // WallUpdateDisable
        if (Prefs.menuGroupWallUpdateDisable()) {
            options = getStringByName("refresh");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallSuggestPostDisable
        if (Prefs.menuGroupWallSuggestPostDisable()) {
            options = getStringByName("label_suggest_post");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallSearchDisable
        if (Prefs.menuGroupWallSearchDisable()) {
            options = getStringByName("label_search_wall");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallMessagesDisable
        if (Prefs.menuGroupWallMessagesDisable()) {
            options = getStringByName("label_menu_messages");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallAudioDisable
        if (Prefs.menuGroupWallAudioDisable()) {
            options = getStringByName("audio");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallOlderFirstDisable
        if (Prefs.menuGroupWallOlderFirstDisable()) {
            options = getStringByName("start_with_old");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallSearchByDateDisable
        if (Prefs.menuGroupWallSearchByDateDisable()) {
            options = getStringByName("search_by_date");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallRestorePositionDisable
        if (Prefs.menuGroupWallRestorePositionDisable()) {
            options = getStringByName("restore_position");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
    }

    /**
     * Hides entries of the dialog-screen menu with the same scheme. search_by_date also appears in
     * the wall menus, but here it is governed by its own dialog flag.
     */
    public static void hideItemsInMessagesMenu(Menu accessMenu) {
        Map menu = getItemsInfo(accessMenu);
        String options = "";
        // NewMessageDisable
        if (Prefs.menuDialogNewMessageDisable()) {
            options = getStringByName("label_menu_new_message");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // EditChatDisable
        if (Prefs.menuDialogEditChatDisable()) {
            options = getStringByName("label_edit_chat");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // LeaveChatDisable
        if (Prefs.menuDialogLeaveChatDisable()) {
            options = getStringByName("extra_leave_chat");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // DeleteChatDisable
        if (Prefs.menuDialogDeleteChatDisable()) {
            options = getStringByName("delete_thread");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // SaveDisable
        if (Prefs.menuDialogSaveDisable()) {
            options = getStringByName("label_save");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // SearchDisable
        if (Prefs.menuDialogSearchDisable()) {
            options = getStringByName("label_menu_search");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // SearchByDateDisable
        if (Prefs.menuDialogSearchByDateDisable()) {
            // The same search_by_date title is checked by the wall methods under their own flags;
            // each menu answers only to the flag checked in its method.
            options = getStringByName("search_by_date");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // AttachmentsDisable
        if (Prefs.menuDialogAttachmentsDisable()) {
            options = getStringByName("dialog_attachments");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // ScreenshotDisable
        if (Prefs.menuDialogScreenshotDisable()) {
            options = getStringByName("label_make_screenshot");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // BackgroundDisable
        if (Prefs.menuDialogBackgroundDisable()) {
            options = getStringByName("title_chat_background");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // DisableNotificationsDisable
        if (Prefs.menuDialogDisableNotificationsDisable()) {
            options = getStringByName("label_disable_notification_this_chat");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // StartOfChatDisable
        if (Prefs.menuDialogStartOfChatDisable()) {
            options = getStringByName("thread_start");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // CloseUnreadDisable
        if (Prefs.menuDialogCloseUnreadDisable()) {
            options = getStringByName("label_close_unread");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
    }

    /**
     * Hides photo-viewer menu entries. The copy-link flag looks up label_copy_video_link here too,
     * as the group and profile menus do, so all of them act on items titled by that one resource.
     */
    public static void hideItemsInPhotoMenu(Menu accessMenu) {
        Map menu = getItemsInfo(accessMenu);
        String options = "";
        // WhoLikesDisable
        if (Prefs.menuPhotoWhoLikesDisable()) {
            options = getStringByName("who_likes");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // SaveDisable
        if (Prefs.menuPhotoSaveDisable()) {
            // label_save is also checked in the dialog menu, under menuDialogSaveDisable; here
            // only the photo flag applies.
            options = getStringByName("label_save");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // ShareDisable
        if (Prefs.menuPhotoShareDisable()) {
            options = getStringByName("label_share");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // SaveToMyAlbum
        if (Prefs.menuPhotoSaveToMyAlbumDisable()) {
            options = getStringByName("label_save_to_my_album");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // CopyLinkDisable
        if (Prefs.menuPhotoCopyLinkDisable()) {
            options = getStringByName("label_copy_video_link");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // PhotoOwnerDisable
        if (Prefs.menuPhotoOwnerDisable()) {
            options = getStringByName("label_photo_owner");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // PhotoInfoDisable
        if (Prefs.menuPhotoInfoDisable()) {
            options = getStringByName("title_photo_info");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // SetAsDisable
        if (Prefs.menuPhotoSetAsDisable()) {
            options = getStringByName("set_as");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // ReportDisable
        if (Prefs.menuPhotoReportDisable()) {
            options = getStringByName("label_complain_report");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // SearchDisable
        if (Prefs.menuPhotoSearchDisable()) {
            options = getStringByName("search_in_google");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // OriginalDisable
        if (Prefs.menuPhotoOriginalDisable()) {
            options = getStringByName("original");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
    }

    /**
     * Hides profile-menu entries, then adds the nickname item. Flags that cover a pair of labels,
     * such as online notification on and off, add to and remove from the block list, bookmarks and
     * wall notify, hide both titles of the pair.
     */
    public static void hideItemsInProfileMenu(Menu accessMenu) {
        Map menu = getItemsInfo(accessMenu);
        String options = "";
        // editDisable
        if (Prefs.menuUserProfileEditDisable()) {
            options = getStringByName("label_edit");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // deleteFriendDisable
        if (Prefs.menuUserProfileDeleteFriendDisable()) {
            options = getStringByName("label_delete_friend");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // friendsListsDisable
        if (Prefs.menuUserProfileFriendsListsDisable()) {
            options = getStringByName("label_edit_friends_lists");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // unfollowDisable
        if (Prefs.menuUserProfileUnfollowDisable()) {
            options = getStringByName("label_unfollow");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // NewMessageDisable
        if (Prefs.menuUserProfileNewMessageDisable()) {
            options = getStringByName("label_menu_new_message");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // CopyLinkDisable
        if (Prefs.menuUserProfileCopyLinkDisable()) {
            options = getStringByName("label_copy_video_link");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // OpenInBrowserDisable
        if (Prefs.menuUserProfileOpenInBrowserDisable()) {
            options = getStringByName("label_open_profile_web");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // OnlineNotificationDisable
        if (Prefs.menuUserProfileOnlineNotificationDisable()) {
            options = getStringByName("label_online_notification_on");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
            options = getStringByName("label_online_notification_off");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // BanUnbanDisable
        if (Prefs.menuUserProfileBanUnbanDisable()) {
            options = getStringByName("label_to_black_list");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
            options = getStringByName("label_delete_from_blacklist");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // ReportDisable
        if (Prefs.menuUserProfileReportDisable()) {
            options = getStringByName("label_complain_report");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // FavesDisable
        if (Prefs.menuUserProfileFavesDisable()) {
            options = getStringByName("label_add_to_bookmarks");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
            options = getStringByName("label_remove_from_bookmarks");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // NotifyNewPostDisable
        if (Prefs.menuUserProfileNotifyNewPostDisable()) {
            options = getStringByName("wall_notify_enable");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
            options = getStringByName("wall_notify_disable");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // SendGiftDisable
        if (Prefs.menuUserProfileSendGiftDisable()) {
            options = getStringByName("send_gift");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // RegistrationDateDisable
        if (Prefs.menuUserProfileRegistrationDateDisable()) {
            options = getStringByName("registration_date");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // MentionsDisable
        if (Prefs.menuUserProfileMentionsDisable()) {
            options = getStringByName("mentions");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // Added after all hiding. Its order value comes from the number of distinct titles in
        // menu.
        injectNickItemInMenu(accessMenu, menu);
    }

    /**
     * Applies the user-wall flags, then the group-wall flags too, so an entry stays hidden if
     * either set of flags asks for it.
     */
    public static void hideItemsInUserAndGroupWallMenu(Menu accessMenu) {
        Map menu = getItemsInfo(accessMenu);
        String options = "";
        // WallUpdateDisable
        if (Prefs.menuUserWallUpdateDisable()) {
            options = getStringByName("refresh");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallAddPostDisable
        if (Prefs.menuUserWallAddPostDisable()) {
            options = getStringByName("add_wall_post2");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallSearchDisable
        if (Prefs.menuUserWallSearchDisable()) {
            options = getStringByName("label_search_wall");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallMessagesDisable
        if (Prefs.menuUserWallMessagesDisable()) {
            options = getStringByName("label_menu_messages");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallAudioDisable
        if (Prefs.menuUserWallAudioDisable()) {
            options = getStringByName("audio");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallOlderFirstDisable
        if (Prefs.menuUserWallOlderFirstDisable()) {
            options = getStringByName("start_with_old");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallSearchByDateDisable
        if (Prefs.menuUserWallSearchByDateDisable()) {
            options = getStringByName("search_by_date");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // WallRestorePositionDisable
        if (Prefs.menuUserWallRestorePositionDisable()) {
            options = getStringByName("restore_position");
            if (menu.containsKey(options)) {
                int location = (int) menu.get(options);
                MenuItem item = accessMenu.getItem(location);
                item.setVisible(false);
            }
        }
        // connect with group wall menu
        hideItemsInGroupWallMenu(accessMenu);
    }

    /**
     * Hides dashboard regions and shortcut views by resource name. Most features have both an
     * ll_profile_..._region view and an action_ view, and each is null-checked separately, so a
     * layout that lacks either one is still handled.
     */
    public static void hideItemsOnDashboard(View owner) {
        // NewsDisable
        if (Prefs.isNewsTabShow() && Prefs.menuDashboardNewsDisable()) {
            View news = findViewByName(owner, "ll_profile_news_region");
            if (news != null) {
                news.setVisibility(View.GONE);
            }
            news = findViewByName(owner, "action_news");
            if (news != null) {
                news.setVisibility(View.GONE);
                // Assumes action_news is a TextView; its height is forced to 0 in addition to
                // GONE.
                TextView textView = (TextView) news;
                textView.setHeight(0);
            }
        }
        // FriendsDisable
        if (Prefs.menuDashboardFriendsDisable()) {
            View friends = findViewByName(owner, "ll_profile_friends_region");
            if (friends != null) {
                friends.setVisibility(View.GONE);
            }
            friends = findViewByName(owner, "action_friends");
            if (friends != null) {
                friends.setVisibility(View.GONE);
            }
        }
        // MessagesDisable
        if (Prefs.menuDashboardMessagesDisable()) {
            View messages = findViewByName(owner, "action_messages");
            if (messages != null) {
                messages.setVisibility(View.GONE);
            }
        }
        // WallDisable
        if (Prefs.menuDashboardWallDisable()) {
            View wall = findViewByName(owner, "ll_profile_wall_region");
            if (wall != null) {
                wall.setVisibility(View.GONE);
            }
        }
        // GroupsDisable
        if (Prefs.menuDashboardGroupsDisable()) {
            View groups = findViewByName(owner, "ll_profile_groups_region");
            if (groups != null) {
                groups.setVisibility(View.GONE);
            }
            groups = findViewByName(owner, "action_groups");
            if (groups != null) {
                groups.setVisibility(View.GONE);
            }
        }
        // PhotosDisable
        if (Prefs.menuDashboardPhotosDisable()) {
            View photos = findViewByName(owner, "ll_profile_photos_region");
            if (photos != null) {
                photos.setVisibility(View.GONE);
            }
        }
        // AudioDisable
        if (Prefs.menuDashboardAudioDisable()) {
            View audio = findViewByName(owner, "ll_profile_audio_region");
            if (audio != null) {
                audio.setVisibility(View.GONE);
            }
            audio = findViewByName(owner, "action_audio");
            if (audio != null) {
                audio.setVisibility(View.GONE);
            }
        }
        // AudioCacheDisable
        if (Prefs.menuDashboardAudioCacheDisable()) {
            View audio = findViewByName(owner, "ll_profile_audio_cache_region");
            if (audio != null) {
                audio.setVisibility(View.GONE);
            }
        }
        // VideoDisable
        if (Prefs.menuDashboardVideoDisable()) {
            View video = findViewByName(owner, "ll_profile_videos_region");
            if (video != null) {
                video.setVisibility(View.GONE);
            }
            video = findViewByName(owner, "action_video");
            if (video != null) {
                video.setVisibility(View.GONE);
            }
        }
        // FavesDisable
        if (Prefs.menuDashboardFavesDisable()) {
            View faves = findViewByName(owner, "ll_profile_faves_region");
            if (faves != null) {
                faves.setVisibility(View.GONE);
            }
            faves = findViewByName(owner, "action_faves");
            if (faves != null) {
                faves.setVisibility(View.GONE);
            }
        }
        // CommentsDisable
        if (Prefs.menuDashboardCommentsDisable()) {
            View comments = findViewByName(owner, "action_comments");
            if (comments != null) {
                comments.setVisibility(View.GONE);
            }
        }
        // RepliesDisable
        if (Prefs.menuDashboardRepliesDisable()) {
            View replies = findViewByName(owner, "ll_profile_replies_region");
            if (replies != null) {
                replies.setVisibility(View.GONE);
            }
            replies = findViewByName(owner, "action_replies");
            if (replies != null) {
                replies.setVisibility(View.GONE);
            }
        }
        // StoriesDisable
        if (Prefs.menuDashboardStoriesDisable()) {
            // This view is looked up by the bare name stories instead of an ll_profile_..._region
            // name.
            View stories = findViewByName(owner, "stories");
            if (stories != null) {
                stories.setVisibility(View.GONE);
            }
            stories = findViewByName(owner, "action_stories");
            if (stories != null) {
                stories.setVisibility(View.GONE);
            }
        }
        // FullProfileDisable
        if (Prefs.menuDashboardFullProfileDisable()) {
            // Hides the whole profile region together with its shortcut when this flag is set.
            View profile = findViewByName(owner, "ll_profile_region");
            if (profile != null) {
                profile.setVisibility(View.GONE);
            }
            profile = findViewByName(owner, "action_profile");
            if (profile != null) {
                profile.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Replaces the context captured at class load. Call it before any method that reads resources,
     * shows a toast or starts the preferences screen.
     */
    public static void init(Application context) {
        ExtraFeatures.context = context; // init static context var
    }

    /**
     * Adds the item each time it is called; no check is made for one already present.
     */
    private static void injectExtraItemInMenu(Menu inject, Map menu) {

        // The id stays the same on every build, so items of menus built earlier still match
        // onClickMyItem.
        // Order 9999 places the item after every entry with a lower order value. Group 0 is the
        // default group.
        inject.add(0, extraId, 9999, "Функции Extra");
    }

    /**
     * The id stays the same on every build, so items of menus built earlier still match
     * onClickNickItem.
     */
    private static void injectNickItemInMenu(Menu inject, Map menu) {
        // The order is one more than the number of distinct titles. For example, a menu of 12
        // items with different titles gives order 13; duplicate titles lower that count.
        inject.add(0, nickId, menu.size() + 1, "Псевдоним");
    }

    /**
     * Calls method with exactly one argument, and a primitive parameter receives the unboxed
     * value. Any failure is rethrown unchanged, so InvocationTargetException reaches callers still
     * wrapping the target's own exception.
     */
    private static Object invoke(Method method, Object instance, Object params)
            throws IllegalAccessException, InvocationTargetException {
        try {
            return method.invoke(instance, params);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * No-argument variant with the same rethrow behaviour; the return value is discarded.
     */
    private static void invoke(Method method, Object instance)
            throws IllegalAccessException, InvocationTargetException {
        try {
            method.invoke(instance);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Opens the Preferences activity when the clicked item carries extraId and ignores all other
     * items, so it can be called from any menu click handler.
     */
    public static void onClickMyItem(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == extraId) {
            Intent i = new Intent(context, Preferences.class);
            // context is the Application, not an Activity, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Opens the nickname dialog for the profile saved last through a save*ProfileInstance call;
     * fragment only supplies the Activity.
     */
    public static void onClickNickItem(MenuItem item, Fragment fragment) {
        int itemId = item.getItemId();
        if (itemId == nickId) {
            // A dialog needs an Activity window, so the fragment's Activity is used instead of the
            // static application context. The empty message means no message text is set.
            showAlertDialog("Псевдоним", "", fragment.getActivity());
        }
    }

    /**
     * When enabled, calls the fragment's private markAllAsRead through reflection. Failures are
     * logged, not thrown, so the caller carries on.
     */
    public static void readMessages(MessageThreadFragment messageThreadFragment) {
        if (Prefs.isReaderEnable()) {
            // getDeclaredMethod on the runtime class sees only methods declared on that exact
            // class, so an instance of a subclass would fail with NoSuchMethodException, which is
            // then logged.
            Class thread = messageThreadFragment.getClass();
            try {
                Method markAllAsRead = thread.getDeclaredMethod("markAllAsRead");
                setAccessible(markAllAsRead);
                invoke(markAllAsRead, messageThreadFragment);
            } catch (NoSuchMethodException e) {
                writeToLog(e);
            } catch (IllegalAccessException e) {
                writeToLog(e);
            } catch (InvocationTargetException e) {
                writeToLog(e);
            }
        }
    }

    /**
     * Writes stored nickname parts onto user in place and returns the same object. The text "null"
     * marks an unset part; any other value, including an empty string saved from blank fields,
     * replaces the field. Example: user Ivan Petrov with stored first part Vanya and last part
     * "null" becomes Vanya Petrov, with the nickname field unchanged.
     */
    public static User replaceNameToNick(User user) {
        String uid = getUidFromUser(user);
        // All three parts are read with the same uid key, and each is applied independently of the
        // others.
        String firstNick = Prefs.getNickFirstName(uid);
        String lastNick = Prefs.getNickLastName(uid);
        String nickname = Prefs.getNickPatronymic(uid);
        if (!firstNick.equals("null")) {
            user.first_name = firstNick;
        }
        if (!lastNick.equals("null")) {
            user.last_name = lastNick;
        }
        if (!nickname.equals("null")) {
            user.nickname = nickname;
        }
        return user;
    }

    /**
     * Clears the tablet instance, so getFragment and getProfileClass pick this one.
     */
    public static void saveMobileProfileInstance(ProfileFragment fragment) {
        profileFragment = fragment;
        profileInfoFragment = null;
    }

    /**
     * Clears the phone instance, so getFragment and getProfileClass pick this one.
     */
    public static void saveTabletProfileInstance(ProfileInfoFragment fragment) {
        profileInfoFragment = fragment;
        profileFragment = null;
    }

    /**
     * Accepts a Field or a Method; any other object is ignored without error.
     */
    private static void setAccessible(Object member) {
        if (member instanceof Field) {
            Field instance = (Field) member;
            instance.setAccessible(true);
        } else if (member instanceof Method) {
            Method instance = (Method) member;
            instance.setAccessible(true);
        }
    }

    /**
     * Persists the open chat through Prefs; this is separate from the in-memory sChatId.
     */
    public static void setChatId(long chatId) {
        Prefs.setOpenedChatId(chatId);
    }

    /**
     * Attaches listener only when previews are disabled; otherwise the view keeps whatever
     * listener it already had.
     */
    public static void setClickListenerOnPhotoCheckbox(View photo, View.OnClickListener listener) {
        if (Prefs.isPreviewDisabled()) {
            photo.setOnClickListener(listener);
        }
    }

    /**
     * Package-private bridge to ProxyManager, used by the proxy dialog to toggle the proxy.
     */
    static void setEnabledKateProxy(boolean state) {
        ProxyManager.setEnabled(state);
    }

    /**
     * Finds the header view in the Activity, then header_text inside it, and sets the configured
     * title. Unlike the View overload there is no null check, so both views must exist in the
     * Activity's layout.
     */
    public static void setHeaderText(Activity activity) {
        Resources resources = context.getResources();
        String headerDetector = "header";
        String package_name = context.getPackageName();
        int headerId = resources.getIdentifier(headerDetector, "id", package_name);
        View header = activity.findViewById(headerId);
        String headerTextName = "header_text";
        TextView headerText = (TextView) findViewByName(header, headerTextName);
        headerText.setText(Prefs.getHeaderTitle());
    }

    /**
     * Null-safe variant for a header view already at hand; if header_text is absent, nothing
     * changes.
     */
    public static void setHeaderText(View header) {
        String headerTextName = "header_text";
        TextView nick = (TextView) findViewByName(header, headerTextName);
        if (nick != null) {
            nick.setText(Prefs.getHeaderTitle());
        }
    }

    /**
     * Overwrites both KApplication flags from the preference on every call, so it must run before
     * any code that reads those flags.
     */
    public static void setupTabletUi() {
        if (Prefs.isTabletUi()) {
            KApplication.isTablet = true;
            KApplication.isTabletUi = true;
        } else {
            KApplication.isTablet = false;
            KApplication.isTabletUi = false;
        }
    }

    /**
     * Builds and shows a dialog whose content is chosen by comparing title and message with fixed
     * strings. One exact message adds an OK button that ends the process, the proxy title adds
     * address and port fields, and the nickname title adds three name fields. The checks are
     * independent, so any other title gets a plain dialog with only the title and an optional
     * message.
     */
    static void showAlertDialog(String title, String message, Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        // An empty message leaves the message area unset rather than showing a blank line.
        if (!message.equals("")) {
            alertDialogBuilder.setMessage(message);
        }
        if (message.equals("Требуется перезапуск приложения")) {
            alertDialogBuilder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // exit(0) ends the process from inside the button callback, without finishing
                    // activities first.
                    Runtime.getRuntime().exit(0);
                }
            });
        }
        if (title.equals("Кастомный прокси")) {
            // Vertical container for label and field pairs, with 10 px side padding; these raw
            // pixel values are not scaled for screen density.
            LinearLayout ll = new LinearLayout(context);

            ll.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(10, 0, 10, 0);

            TextView textViewAddr = new TextView(context);
            textViewAddr.setText("Адрес");
            textViewAddr.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView textViewPort = new TextView(context);
            textViewPort.setText("Порт");
            textViewPort.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Stored in the static fields so the listeners attached later, including the one set
            // after show(), can read and write them.
            editTextAddr = new EditText(context);
            editTextAddr.setText(Prefs.getCustomProxyAddr());
            editTextAddr.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            editTextPort = new EditText(context);
            editTextPort.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            editTextPort.setText(Prefs.getCustomProxyPort());
            // Restricts input to digits; an empty value is not saved.
            editTextPort.setInputType(InputType.TYPE_CLASS_NUMBER);

            ll.addView(textViewAddr);
            ll.addView(editTextAddr);
            ll.addView(textViewPort);
            ll.addView(editTextPort);

            alertDialogBuilder.setView(ll);
            //Настройка alertDialog
            alertDialogBuilder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty port aborts the save, while the address is saved as typed even if
                    // empty. The dialog closes either way, because a positive button set on the
                    // builder dismisses it after onClick.
                    if (editTextPort.getText().toString().isEmpty()) {
                        return;
                    }
                    Prefs.setCustomProxyAddr(editTextAddr.getText().toString());
                    Prefs.setCustomProxyPort(editTextPort.getText().toString());
                    // Once the new values are stored, the proxy is switched off and then on, so
                    // ProxyManager goes through a full disable and enable cycle after the change.
                    Prefs.setEnabledCustomProxy();
                    setEnabledKateProxy(false);
                    setEnabledKateProxy(true);
                }
            });
            // The null listener only creates the button. Its real handler is attached after
            // show(), because getButton returns the button only once the dialog has been shown,
            // and a listener set on the button itself does not dismiss the dialog.
            alertDialogBuilder.setNeutralButton("Сброс", null);
        }

        if (title.equals("Псевдоним")) {
            LinearLayout ll = new LinearLayout(context);

            ll.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.
                    MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setPadding(10, 0, 10, 0);

            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            //Настройка textView
            textView.setText("Имя");

            final EditText editTextName = new EditText(context);
            editTextName.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Each field is filled from the part stored for the uid of the saved profile fragment.
            // "null" means no stored value, so that field stays empty.
            String name = Prefs.getNickFirstName(getUidForNick());
            if (!name.equals("null")) {
                editTextName.setText(name);
            }

            TextView textViewLastName = new TextView(context);
            textViewLastName.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.
                    WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textViewLastName.setText("Фамилия");

            final EditText editTextLastName = new EditText(context);
            editTextLastName.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            String lastName = Prefs.getNickLastName(getUidForNick());
            if (!lastName.equals("null")) {
                editTextLastName.setText(lastName);
            }

            TextView textViewPatronymic = new TextView(context);
            textViewPatronymic.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textViewPatronymic.setText("Отчество (никнейм)");

            final EditText editTextPatronymic = new EditText(context);
            editTextPatronymic.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.
                    LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            String patronymic = Prefs.getNickPatronymic(getUidForNick());
            if (!patronymic.equals("null")) {
                editTextPatronymic.setText(patronymic);
            }

            ll.addView(textView);
            ll.addView(editTextName);
            ll.addView(textViewLastName);
            ll.addView(editTextLastName);
            ll.addView(textViewPatronymic);
            ll.addView(editTextPatronymic);
            alertDialogBuilder.setView(ll);
            //Настройка alertDialog
            alertDialogBuilder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The uid is read again at click time from whichever fragment is saved then;
                    // it is not captured when the dialog opens.
                    String uid = getUidForNick();
                    // All three parts are written even when blank, storing empty strings, which
                    // replaceNameToNick then applies as empty names.
                    Prefs.setNickFirstName(editTextName.getText().toString(), uid);
                    Prefs.setNickLastName(editTextLastName.getText().toString(), uid);
                    Prefs.setNickPatronymic(editTextPatronymic.getText().toString(), uid);
                }
            });
            alertDialogBuilder.setNegativeButton("Сброс", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reset acts at once on the saved profile's uid; the text in the fields is not
                    // consulted.
                    String uid = getUidForNick();
                    Prefs.deleteNick(uid);
                }
            });
        }

        //Отображение
        AlertDialog dialog = alertDialogBuilder.create();
        // Must come before the getButton call below, which needs the dialog to have been shown.
        dialog.show();

        if (title.equals("Кастомный прокси")) {
            // The neutral button restores the default proxy without closing the dialog
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onClick(View v) {
                            // Only the fields change; nothing is saved until Save is pressed.
                            editTextAddr.setText("proxy.katemobile.ru");
                            editTextPort.setText("3752");
                        }
                    });
        }

    }

    /**
     * Starts the colour picker for a result with request code 18. Preferences receives the outcome
     * in onActivityResult and must check for that code.
     */
    static void showColorChoose(Preferences preferences) {
        Intent i = new Intent(preferences, ColorPickerActivity.class);
        preferences.startActivityForResult(i, 18);
    }

    /**
     * Appends the user's domain in parentheses when it differs from the shown id. Example: the
     * text "id: 42" and the domain "id42" both reduce to "42", so nothing changes. The domain
     * "nightowl" reduces to itself, differs from "42", and the text becomes "id: 42 (nightowl)".
     */
    public static void showDomain(TextView name, User user) {
        // A null user or domain makes the code throw NullPointerException, which the catch below
        // swallows, leaving the text unchanged.
        try {
            String title = name.getText().toString();
            String pureDomain = title.replace("id: ", "");
            // replace removes every "id" in the domain, not just a prefix, so "kidid" reduces to
            // "k".
            String pureDomainWithId = user.domain.replace("id", "");
            if ( ! pureDomain.equals(pureDomainWithId)) {
                title += " (" + user.domain + ")";
                name.setText(title);
            }
        } catch (NullPointerException ignore) {
            // "a null object reference"
        }
    }

    /**
     * When enabled, builds the reading-toast text by putting the user's first and last name into
     * the template placeholder. Returns early with a log line when fetchUser gives null, which
     * covers a null db_helper, the isIdsEquals case and reflection failures.
     */
    public static void showReadingToast(long tempUid, final DataHelper db_helper) {
        if (Prefs.isReadingToastEnable()) {
            User user = fetchUser(tempUid, db_helper);
            if (user == null) {
                writeToLog("fetchUser return null");
                return;
            }
            String firstName = user.first_name;
            String lastName = user.last_name;
            // A null name part is joined in as the text "null".
            String userName = firstName + " " + lastName;

            String chatId = Prefs.getReadingToastText().replace("<Пользователь>", userName);
            final String text = chatId;

            // The toast is posted to the main Looper, so this method may be called from any
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    showToast(text, Toast.LENGTH_LONG);
                }
            });
        }
    }

    static void showToast(String msg, int lenght) {
        // Uses the static application context, so no Activity reference is needed to show the
        // toast.
        Toast toast = Toast.makeText(context, msg, lenght);
        toast.show();
    }

    /**
     * All messages use one fixed debug tag. String.valueOf turns an exception into its toString
     * text and null into "null".
     */
    private static void writeToLog(Object logMessage) {
        String method = "dev@katextra";
        String msg = String.valueOf(logMessage);
        Log.d(method, msg);
    }

    // Rethrows any throwable unchanged, bypassing checked-exception rules
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // it is. Callers infer T as RuntimeException, which lets checked exceptions pass without a
        // throws clause. Callers write throw sneakyThrow(...) so the compiler knows the branch
        // ends; the method itself never returns.
        throw (T) throwable;
    }
}
