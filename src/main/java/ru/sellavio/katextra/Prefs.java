/*
 * Reads and writes the app's default SharedPreferences through static methods: a cipher key and an
 * encoding flag for each id, many boolean flags that hide menu, dashboard and profile items, proxy
 * settings, nickname parts for each user, and assorted display values. The store, and one Editor
 * taken from it, are created once when the class is first used, from KApplication.current at that
 * moment, and every method goes through one or the other. Getters fall back to a default when a
 * key is absent, so a menu item counts as shown until its key is set to true. Setters on the
 * shared editor mostly commit synchronously, while the cipher and first-launch setters open a
 * fresh editor and apply. Several getters read the same key, so one stored flag governs an item on
 * more than one screen.
 */
package ru.sellavio.katextra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.normedex.sovietkate.KApplication;

public class Prefs {
    /**
     * Static fields initialize in declaration order, so KApplication.current must already hold a
     * Context when Prefs is first touched; the preferences and editor below are derived from it
     * during that same class initialization.
     */
    @SuppressLint({"StaticFieldLeak"})
    private static Context context = KApplication.current;
    /**
     * The process-wide default preferences file; every getter reads from this instance and sees
     * values written through either editor path.
     */
    private static SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * One Editor shared by every setter that uses it; a put stays pending on this object until a
     * commit or apply is called on it, so each such setter follows its put with one.
     */
    private static SharedPreferences.Editor editor = sharedPreferences.edit();

    /**
     * The key embeds the id, e.g. id 42 writes "katextra_42_key_encoding", so each id keeps its
     * own key; apply returns at once and writes in the background.
     */
    public static void setCipherKey(String key, long id) {
        sharedPreferences.edit().putString("katextra_" + String.valueOf(id) + "_key_encoding", key).apply();
    }

    /**
     * Reads exactly the key that setCipherKey builds for the same id, so both must keep the same
     * prefix and suffix.
     */
    public static String getCipherKey(long id) {
        return sharedPreferences.getString("katextra_" + String.valueOf(id) + "_key_encoding", "");
    }

    /**
     * Like every menu, dashboard and photo "Disable" getter here, this passes false as the
     * default, so the item stays visible until the user stores true for its key.
     */
    static boolean menuMainRepliesDisable() {
        return sharedPreferences.getBoolean("ex_menu_replies_disable", false);
    }

    /**
     * The flag is stored per id under "katextra_<id>_encoding_enabled"; a fresh editor is opened
     * and applied, so the shared editor's pending state is untouched.
     */
    public static void setEnableEncoding(long id, boolean mode) {
        sharedPreferences.edit().putBoolean("katextra_" + String.valueOf(id) + "_encoding_enabled", mode).apply();
    }

    /**
     * An id that was never set reads false, so encoding is off by default.
     */
    public static boolean isEncodingEnable(long id) {
        return sharedPreferences.getBoolean("katextra_" + String.valueOf(id) + "_encoding_enabled", false);
    }

    static boolean menuMainBirthdaysDisable() {
        return sharedPreferences.getBoolean("ex_menu_birthday_disable", false);
    }

    /**
     * Negates the stored flag: true until setFirstLaunchCipher has stored true, then false from
     * then on.
     */
    public static boolean isFirstLaunchCipher() {
        return !sharedPreferences.getBoolean("katextra_encoder_dialog_show", false);
    }

    static boolean menuMainBlockDisable() {
        return sharedPreferences.getBoolean("ex_menu_block_disable", false);
    }

    static boolean menuMainAccountsDisable() {
        return sharedPreferences.getBoolean("extra_accounts", false);
    }

    /**
     * Stores true under the same key isFirstLaunchCipher reads, so after this call that getter
     * returns false.
     */
    public static void setFirstLaunchCipher() {
        sharedPreferences.edit().putBoolean("katextra_encoder_dialog_show", true).apply();
    }

    static boolean menuMainGamesDisable() {
        return sharedPreferences.getBoolean("ex_menu_games_disable", false);
    }

    static boolean menuMainFilterDisable() {
        return sharedPreferences.getBoolean("extra_menu_filter", false);
    }

    static boolean menuMessagesCreateChatDisable() {
        return sharedPreferences.getBoolean("extra_label_create_chat", false);
    }

    static boolean menuMessagesImportantDisable() {
        return sharedPreferences.getBoolean("extra_important_messages", false);
    }

    static boolean menuMainHistoryDisable() {
        return sharedPreferences.getBoolean("ex_menu_history_disable", false);
    }

    static boolean menuMainOpenLinkDisable() {
        return sharedPreferences.getBoolean("ex_menu_open_link_disable", false);
    }

    static boolean menuMainExitDisable() {
        return sharedPreferences.getBoolean("ex_menu_exit_disable", false);
    }

    static boolean menuDialogNewMessageDisable() {
        return sharedPreferences.getBoolean("ex_menu_new_message_disable", false);
    }

    static boolean menuDialogDeleteChatDisable() {
        return sharedPreferences.getBoolean("ex_menu_delete_thread_disable", false);
    }

    static boolean menuDialogSaveDisable() {
        return sharedPreferences.getBoolean("ex_menu_save_disable", false);
    }

    static boolean menuDialogSearchDisable() {
        return sharedPreferences.getBoolean("ex_menu_search_disable", false);
    }

    static boolean menuDialogSearchByDateDisable() {
        return sharedPreferences.getBoolean("ex_menu_search_date_disable", false);
    }

    static boolean menuDialogAttachmentsDisable() {
        return sharedPreferences.getBoolean("ex_menu_attachments_disable", false);
    }

    static boolean menuDialogScreenshotDisable() {
        return sharedPreferences.getBoolean("ex_menu_screenshot_disable", false);
    }

    static boolean menuDialogBackgroundDisable() {
        return sharedPreferences.getBoolean("ex_menu_background_disable", false);
    }

    static boolean menuDialogDisableNotificationsDisable() {
        return sharedPreferences.getBoolean("ex_menu_notifications_disable", false);
    }

    static boolean menuDialogStartOfChatDisable() {
        return sharedPreferences.getBoolean("ex_menu_start_disable", false);
    }

    static boolean menuDialogCloseUnreadDisable() {
        return sharedPreferences.getBoolean("extra_label_close_unread", false);
    }

    /**
     * "extra_refresh" is also read by menuGroupWallUpdateDisable and menuUserWallUpdateDisable, so
     * one stored value hides or shows all three refresh items together.
     */
    static boolean menuGroupUpdateDisable() {
        return sharedPreferences.getBoolean("extra_refresh", false);
    }

    static boolean menuGroupCopyLinkDisable() {
        return sharedPreferences.getBoolean("extra_label_copy_video_link", false);
    }

    static boolean menuGroupLeaveGroupDisable() {
        return sharedPreferences.getBoolean("extra_label_leave_group", false);
    }

    static boolean menuGroupOpenInBrowserDisable() {
        return sharedPreferences.getBoolean("extra_label_open_profile_web", false);
    }

    static boolean menuGroupAddToFavesDisable() {
        return sharedPreferences.getBoolean("extra_label_add_to_bookmarks", false);
    }

    static boolean menuGroupNotifyAboutNewPostDisable() {
        return sharedPreferences.getBoolean("extra_wall_notify_enable", false);
    }

    static boolean menuGroupBanMessagesDisable() {
        return sharedPreferences.getBoolean("extra_allow_messages", false);
    }

    /**
     * Same key as menuGroupUpdateDisable and menuUserWallUpdateDisable.
     */
    static boolean menuGroupWallUpdateDisable() {
        return sharedPreferences.getBoolean("extra_refresh", false);
    }

    static boolean menuGroupWallSuggestPostDisable() {
        return sharedPreferences.getBoolean("extra_label_suggest_post", false);
    }

    static boolean menuGroupWallSearchDisable() {
        return sharedPreferences.getBoolean("extra_label_search_wall", false);
    }

    static boolean menuGroupWallMessagesDisable() {
        return sharedPreferences.getBoolean("extra_label_menu_messages", false);
    }

    static boolean menuGroupWallAudioDisable() {
        return sharedPreferences.getBoolean("extra_audio", false);
    }

    static boolean menuGroupWallOlderFirstDisable() {
        return sharedPreferences.getBoolean("extra_start_with_old", false);
    }

    static boolean menuGroupWallAddLabelToDesktopDisable() {
        return sharedPreferences.getBoolean("extra_add_shortcut_for_group", false);
    }

    /**
     * "ex_menu_search_date_disable" is shared with menuDialogSearchByDateDisable and
     * menuUserWallSearchByDateDisable; one flag controls date search on all three screens.
     */
    static boolean menuGroupWallSearchByDateDisable() {
        return sharedPreferences.getBoolean("ex_menu_search_date_disable", false);
    }

    static boolean menuGroupWallRestorePositionDisable() {
        return sharedPreferences.getBoolean("extra_restore_position", false);
    }

    static boolean menuUserProfileEditDisable() {
        return sharedPreferences.getBoolean("extra_label_edit", false);
    }

    static boolean menuUserProfileDeleteFriendDisable() {
        return sharedPreferences.getBoolean("extra_label_delete_friend", false);
    }

    static boolean menuUserProfileFriendsListsDisable() {
        return sharedPreferences.getBoolean("extra_label_edit_friends_lists", false);
    }

    static boolean menuUserProfileUnfollowDisable() {
        return sharedPreferences.getBoolean("extra_label_unfollow", false);
    }

    /**
     * Reads the same key as menuDialogNewMessageDisable, so hiding "new message" in dialogs also
     * hides it on profiles.
     */
    static boolean menuUserProfileNewMessageDisable() {
        return sharedPreferences.getBoolean("ex_menu_new_message_disable", false);
    }

    /**
     * Shares its key with menuGroupCopyLinkDisable; the open-in-browser, faves and notify-new-post
     * getters below likewise share keys with their group counterparts.
     */
    static boolean menuUserProfileCopyLinkDisable() {
        return sharedPreferences.getBoolean("extra_label_copy_video_link", false);
    }

    static boolean menuUserProfileOpenInBrowserDisable() {
        return sharedPreferences.getBoolean("extra_label_open_profile_web", false);
    }

    static boolean menuUserProfileOnlineNotificationDisable() {
        return sharedPreferences.getBoolean("extra_label_online_notification_on", false);
    }

    static boolean menuUserProfileBanUnbanDisable() {
        return sharedPreferences.getBoolean("extra_label_to_black_list", false);
    }

    static boolean menuUserProfileReportDisable() {
        return sharedPreferences.getBoolean("extra_label_complain_report", false);
    }

    static boolean menuUserProfileFavesDisable() {
        return sharedPreferences.getBoolean("extra_label_add_to_bookmarks", false);
    }

    static boolean menuUserProfileNotifyNewPostDisable() {
        return sharedPreferences.getBoolean("extra_wall_notify_enable", false);
    }

    static boolean menuUserProfileSendGiftDisable() {
        return sharedPreferences.getBoolean("extra_send_gift", false);
    }

    static boolean menuUserProfileRegistrationDateDisable() {
        return sharedPreferences.getBoolean("extra_registration_date", false);
    }

    static boolean menuUserProfileMentionsDisable() {
        return sharedPreferences.getBoolean("extra_mentions", false);
    }

    static boolean menuUserWallUpdateDisable() {
        return sharedPreferences.getBoolean("extra_refresh", false);
    }

    static boolean menuUserWallAddPostDisable() {
        return sharedPreferences.getBoolean("extra_add_wall_post2", false);
    }

    /**
     * Search, messages, audio, older-first and restore-position on the user wall read the same
     * keys as the matching group-wall getters, so each pair changes together.
     */
    static boolean menuUserWallSearchDisable() {
        return sharedPreferences.getBoolean("extra_label_search_wall", false);
    }

    static boolean menuUserWallMessagesDisable() {
        return sharedPreferences.getBoolean("extra_label_menu_messages", false);
    }

    static boolean menuUserWallAudioDisable() {
        return sharedPreferences.getBoolean("extra_audio", false);
    }

    static boolean menuUserWallOlderFirstDisable() {
        return sharedPreferences.getBoolean("extra_start_with_old", false);
    }

    static boolean menuUserWallSearchByDateDisable() {
        return sharedPreferences.getBoolean("ex_menu_search_date_disable", false);
    }

    static boolean menuUserWallRestorePositionDisable() {
        return sharedPreferences.getBoolean("extra_restore_position", false);
    }

    static boolean menuDialogEditChatDisable() {
        return sharedPreferences.getBoolean("ex_menu_edit_chat_disable", false);
    }

    static boolean menuDialogLeaveChatDisable() {
        return sharedPreferences.getBoolean("extra_leave_chat", false);
    }

    static boolean menuDashboardFriendsDisable() {
        return sharedPreferences.getBoolean("ex_friends_disable", false);
    }

    static boolean menuDashboardMessagesDisable() {
        return sharedPreferences.getBoolean("ex_messages_disable", false);
    }

    static boolean menuDashboardWallDisable() {
        return sharedPreferences.getBoolean("ex_wall_disable", false);
    }

    static boolean menuDashboardGroupsDisable() {
        return sharedPreferences.getBoolean("ex_groups_disable", false);
    }

    static boolean menuDashboardPhotosDisable() {
        return sharedPreferences.getBoolean("ex_photo_disable", false);
    }

    static boolean menuDashboardAudioDisable() {
        return sharedPreferences.getBoolean("ex_audio_disable", false);
    }

    static boolean menuDashboardAudioCacheDisable() {
        return sharedPreferences.getBoolean("ex_cache_disable", false);
    }

    static boolean menuDashboardVideoDisable() {
        return sharedPreferences.getBoolean("ex_video_disable", false);
    }

    static boolean menuDashboardFavesDisable() {
        return sharedPreferences.getBoolean("ex_faves_disable", false);
    }

    static boolean menuDashboardCommentsDisable() {
        return sharedPreferences.getBoolean("ex_comments_disable", false);
    }

    static boolean menuDashboardRepliesDisable() {
        return sharedPreferences.getBoolean("ex_replies_disable", false);
    }

    static boolean menuDashboardStoriesDisable() {
        return sharedPreferences.getBoolean("ex_stories_disable", false);
    }

    static boolean menuDashboardNewsDisable() {
        return sharedPreferences.getBoolean("ex_news_disable", false);
    }

    static boolean menuDashboardFullProfileDisable() {
        return sharedPreferences.getBoolean("ex_full_profile_disable", false);
    }

    /**
     * The key defaults to true and the result is negated, so this returns false when the key is
     * absent and true only when false has been stored.
     */
    static boolean isNewsTabShow() {
        return !sharedPreferences.getBoolean("key_news_tab", true);
    }

    static boolean isTabletUi() {
        return sharedPreferences.getBoolean("ex_tablet_ui", false);
    }

    static boolean isReaderEnable() {
        return sharedPreferences.getBoolean("ex_reader", false);
    }

    static boolean isGroupsCoversDisable() {
        return sharedPreferences.getBoolean("ex_groups_cap", false);
    }

    static boolean isReadingToastEnable() {
        return sharedPreferences.getBoolean("ex_reading_toast", false);
    }

    /**
     * Cleared by disableAlternateProxy below, which writes false to this same key.
     */
    static boolean isProxyEnable() {
        return sharedPreferences.getBoolean("ex_proxy", false);
    }

    /**
     * Uses commit rather than apply, so the write has finished by the time the method returns and
     * a following isProxyEnable call reads false.
     */
    @SuppressLint({"ApplySharedPref"})
    static void disableAlternateProxy() {
        editor.putBoolean("ex_proxy", false);
        editor.commit();
    }

    /**
     * The value is stored as a string. Numeric values outside 0..100 fall back to "20"; e.g. "150"
     * or "-1" give "20", while "100" and "0" pass. A value that is not a decimal integer also
     * gives "20".
     */
    static String getRepliesCount() {
        String temp = sharedPreferences.getString("ex_replies_count", "20");
        try {
            // Integer.valueOf accepts a leading sign, so "+50" passes the range check and is
            // returned unchanged as "+50", whereas " 50" with a space throws and yields "20".
            if (Integer.valueOf(temp).intValue() > 100 || Integer.valueOf(temp).intValue() < 0) {
                return "20";
            }
        } catch (NumberFormatException e) {
            return "20";
        }
        return temp;
    }

    /**
     * Every slash is removed from the stored value before one is prepended, e.g. "/KateDownloads"
     * stays "/KateDownloads" and "a/b" becomes "/ab", so the result is always a single path
     * segment.
     */
    static String getDocsFolder() {
        return "/" + sharedPreferences.getString("ex_folder_docs", "/KateDownloads").replace("/", "");
    }

    /**
     * Commits synchronously so a getLikeColor call right after sees the new value from disk as
     * well as from memory.
     */
    @SuppressLint({"ApplySharedPref"})
    static void setLikeColor(int col) {
        editor.putInt("extra_like_color", col);
        editor.commit();
    }

    /**
     * Returns the fixed default int until setLikeColor has stored a value.
     */
    static int getLikeColor() {
        return sharedPreferences.getInt("extra_like_color", -12557432);
    }

    /**
     * True until setFirstRun writes false; the pair forms a one-time switch.
     */
    static boolean isFirstRun() {
        return sharedPreferences.getBoolean("extra_first_run", true);
    }

    /**
     * Goes through the shared editor and commits immediately, so the flag survives even if the
     * process ends right after.
     */
    static void setFirstRun() {
        editor.putBoolean("extra_first_run", false);
        editor.commit();
    }

    /**
     * Stores the id that isIdsEquals compares against; each call overwrites the previous id.
     */
    @SuppressLint({"ApplySharedPref"})
    static void setOpenedChatId(long id) {
        editor.putLong("extra_opened_chat_id", id);
        editor.commit();
    }

    /**
     * inputId must be non-null because equals is called on it; with no stored id the default is
     * -1, so an input of -1 matches even when no chat was ever set.
     */
    static boolean isIdsEquals(Long inputId) {
        return inputId.equals(Long.valueOf(sharedPreferences.getLong("extra_opened_chat_id", -1)));
    }

    /**
     * The address and port are stored as the strings passed in, with no parsing, and the getters
     * below return them as strings.
     */
    static void setCustomProxyAddr(String addr) {
        editor.putString("extra_custom_addr_proxy", addr);
        editor.commit();
    }

    static void setCustomProxyPort(String port) {
        editor.putString("extra_custom_port_proxy", port);
        editor.commit();
    }

    /**
     * The built-in host and port defaults apply until setCustomProxyAddr and setCustomProxyPort
     * have stored values.
     */
    static String getCustomProxyAddr() {
        return sharedPreferences.getString("extra_custom_addr_proxy", "proxy.katemobile.ru");
    }

    static String getCustomProxyPort() {
        return sharedPreferences.getString("extra_custom_port_proxy", "3752");
    }

    static boolean isExtensionRegistrationDate() {
        return sharedPreferences.getBoolean("ex_ext_date", false);
    }

    static boolean isExtensionPhotoDate() {
        return sharedPreferences.getBoolean("ex_ext_photo_date", false);
    }

    static boolean menuPhotoWhoLikesDisable() {
        return sharedPreferences.getBoolean("extra_photo_who_likes", false);
    }

    static boolean menuPhotoSaveDisable() {
        return sharedPreferences.getBoolean("extra_photo_label_save", false);
    }

    static boolean menuPhotoShareDisable() {
        return sharedPreferences.getBoolean("extra_photo_share", false);
    }

    static boolean menuPhotoSaveToMyAlbumDisable() {
        return sharedPreferences.getBoolean("extra_photo_save_to_my_album", false);
    }

    static boolean menuPhotoCopyLinkDisable() {
        return sharedPreferences.getBoolean("extra_photo_copy_link", false);
    }

    static boolean menuPhotoOwnerDisable() {
        return sharedPreferences.getBoolean("extra_photo_owner", false);
    }

    static boolean menuPhotoInfoDisable() {
        return sharedPreferences.getBoolean("extra_photo_info", false);
    }

    static boolean menuPhotoSetAsDisable() {
        return sharedPreferences.getBoolean("extra_photo_set_as", false);
    }

    static boolean menuPhotoReportDisable() {
        return sharedPreferences.getBoolean("extra_photo_report", false);
    }

    static boolean menuPhotoSearchDisable() {
        return sharedPreferences.getBoolean("extra_photo_search", false);
    }

    static boolean menuPhotoOriginalDisable() {
        return sharedPreferences.getBoolean("extra_photo_original", false);
    }

    /**
     * Keys are "first_", "last_" and "patronymic_" followed by the uid, e.g. uid "7" uses
     * "first_7"; a null uid is concatenated as the text "null".
     */
    @SuppressLint({"ApplySharedPref"})
    static void setNickFirstName(String name, String uid) {
        editor.putString("first_" + uid, name);
        editor.commit();
    }

    @SuppressLint({"ApplySharedPref"})
    static void setNickLastName(String name, String uid) {
        editor.putString("last_" + uid, name);
        editor.commit();
    }

    /**
     * When nothing is stored this returns the four-letter string "null", not a Java null, so
     * callers must compare against that string; the two other nick getters behave the same way.
     */
    @SuppressLint({"ApplySharedPref"})
    static String getNickFirstName(String uid) {
        return sharedPreferences.getString("first_" + uid, "null");
    }

    @SuppressLint({"ApplySharedPref"})
    static String getNickLastName(String uid) {
        return sharedPreferences.getString("last_" + uid, "null");
    }

    @SuppressLint({"ApplySharedPref"})
    static void setNickPatronymic(String name, String uid) {
        editor.putString("patronymic_" + uid, name);
        editor.commit();
    }

    @SuppressLint({"ApplySharedPref"})
    static String getNickPatronymic(String uid) {
        return sharedPreferences.getString("patronymic_" + uid, "null");
    }

    static String getHeaderTitle() {
        return sharedPreferences.getString("extra_header_title", "Soviet Kate");
    }

    /**
     * The three removals are staged on the shared editor and written by one commit, so all three
     * nick parts disappear together and the getters fall back to "null" afterwards.
     */
    @SuppressLint({"ApplySharedPref"})
    static void deleteNick(String uid) {
        editor.remove("first_" + uid);
        editor.remove("last_" + uid);
        editor.remove("patronymic_" + uid);
        editor.commit();
    }

    /**
     * Uses apply on the shared editor: in-memory reads see true at once, while the disk write
     * finishes in the background.
     */
    @SuppressLint({"ApplySharedPref"})
    static void setEnabledCustomProxy() {
        editor.putBoolean("extra_custom_proxy", true);
        editor.apply();
    }

    static boolean isPreviewDisabled() {
        return sharedPreferences.getBoolean("ex_preview_disable", false);
    }

    /**
     * Stored through the shared editor with apply; getReadingToastText reads this key.
     */
    static void setReadingToastText(String text) {
        editor.putString("extra_reading_text", text);
        editor.apply();
    }

    /**
     * Until setReadingToastText has stored text, the fixed default message is returned.
     */
    static String getReadingToastText() {
        return sharedPreferences.getString("extra_reading_text",
                "<\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c> \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043b(\u0430) \u0412\u0430\u0448\u0438 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f");
    }
}
