/*
 * Builds a nested settings screen entirely in code, then reacts to taps and edits on a few of its
 * entries. onCreate calls the create… builders, each of which returns a detached screen, category
 * or single preference, and joins them into one tree under a root screen; the order of the
 * addPreference calls sets the order of the rows. Most entries only carry a key, so the preference
 * framework stores their values in shared preferences with no further code here. The activity is
 * the click listener for the entries that need a side effect, and onPreferenceClick dispatches on
 * the key to set needRestart or to call ExtraFeatures and Prefs. onBackPressed turns needRestart
 * into a one-time warning. The two read-notification entries check each other through change
 * listeners that share the readingCheckBox and readingEditText fields.
 */
package ru.sellavio.katextra;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

/**
 * A settings activity that is also the click listener for the entries that register it.
 * onPreferenceClick is therefore called only for those entries, not for every row on the screen.
 */
@SuppressLint("Registered")
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Request code checked in onActivityResult. Only a result that arrives with code 18 and a
     * non-null Intent updates the stored like colour.
     */
    static final int PREFERENCES = 18;
    /**
     * Placeholder that the read-notification text must contain. checkKeywordAndShowErrorIfNeed
     * tests for it as an exact substring, and the summary of the text entry quotes it so the user
     * sees the precise form to type, angle brackets included.
     */
    public static final String KEYWORD = "<Пользователь>";
    /**
     * Kept as fields so that each change listener can reach the other preference. Both fields are
     * assigned when onCreate builds the screen, so they refer to this activity's preferences.
     */
    private CheckBoxPreference readingCheckBox;
    /**
     * Assigned in createEditTextForReadingText, which onCreate calls only after
     * createCheckBoxForReadingNotification. The field is still null when the checkbox listener is
     * created, but that listener reads it only when the user changes the checkbox, after onCreate
     * has returned.
     */
    private EditTextPreference readingEditText;
    /**
     * Set by onPreferenceClick for entries whose effect needs the app restarted, and consumed by
     * onBackPressed. It is a plain field that is not saved in instance state, so a recreated
     * activity starts with it false.
     */
    boolean needRestart;

    @SuppressWarnings({"deprecation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes this activity to portrait, so turning the device neither rotates nor recreates it.
        // A recreation would rebuild the whole tree and start with needRestart false again.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The root comes from this activity's PreferenceManager. Entries attached under a screen
        // from that manager read and write their values, by key, in the manager's shared
        // preferences.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // Header shown at the top of the root page. Every other root row is appended after it by
        // the addPreference calls below.
        PreferenceCategory rootCategory = new PreferenceCategory(this);
        rootCategory.setTitle("Функции Extra");
        root.addPreference(rootCategory);
        // Makes the root the activity's screen straight away. The rest of onCreate only fills the
        // tree in, all within this same call.
        setPreferenceScreen(root);

        // These four pages start with only their header category. They are filled below and
        // attached to root or uiScreen later, so the order in which they are created does not
        // matter; only the order of the addPreference calls does.
        PreferenceScreen uiScreen = createScreenForUiSettings();
        PreferenceScreen menuScreen = createScreenForMenuSettings();
        PreferenceScreen aboutScreen = createAboutScreen();
        PreferenceScreen proxyScreen = createScreenForCustomProxy();

        // Each call returns a separate page that opens from the menu-settings page. The order of
        // these seven calls is the order of the rows the user sees there.
        menuScreen.addPreference(createScreenForMainMenu());
        menuScreen.addPreference(createScreenForDialogMenu());
        menuScreen.addPreference(createScreenForGroupMenu());
        menuScreen.addPreference(createScreenForGroupWallMenu());
        menuScreen.addPreference(createScreenForUserProfileMenu());
        menuScreen.addPreference(createScreenForUserWallMenu());
        menuScreen.addPreference(createScreenForPhotoMenu());

        // Puts the menu-settings page inside the interface page, two levels below root.
        uiScreen.addPreference(menuScreen);
        // The short-profile page is built here, once per activity. Its conditional rows follow the
        // values of Prefs.isNewsTabShow() and Prefs.isTabletUi() at this moment, and changing the
        // tablet setting later does not rebuild the page while the activity lives.
        uiScreen.addPreference(createScreenForShortProfile());
        uiScreen.addPreference(createCheckboxForReader());
        uiScreen.addPreference(createCheckboxHideGroupsCovers());
        uiScreen.addPreference(createPreferenceForLikesColor());
        // The tablet-interface toggle sits last on the interface page. A tap on it sets
        // needRestart, because the short-profile page and other parts depend on that mode.
        uiScreen.addPreference(createCheckBoxForTabletUi());

        // Each about row carries an ACTION_VIEW intent that the framework starts on a tap. Only
        // the support row also routes the tap through onPreferenceClick, and that method returns
        // false so the intent still runs.
        aboutScreen.addPreference(createIntentForMe());
        aboutScreen.addPreference(createIntentForFellin());
        aboutScreen.addPreference(createIntentForDoSer636());
        aboutScreen.addPreference(createIntentForQiwi());

        // On the custom-proxy page the on/off checkbox comes first, then the row for address and
        // port.
        proxyScreen.addPreference(createCheckBoxForCustomProxy());
        proxyScreen.addPreference(createPreferenceForCustomProxy());

        // Order of the root rows: the interface page first, then the single entries, with the
        // custom-proxy and about pages last.
        root.addPreference(uiScreen);
        root.addPreference(createCheckboxProxy());
        root.addPreference(createEditTextForCounterReplies());
        root.addPreference(createEditTextForDocsFolder());
        root.addPreference(createEditTextForCustomHeaderText());
        root.addPreference(createCheckBoxForPreviewPhoto());
        // The read-notification checkbox and the reading-text entry on the next line each assign
        // one of the two shared fields. Their change listeners fire only on user edits after
        // onCreate, so both fields are set by the time either listener runs.
        root.addPreference(createCheckBoxForReadingNotification());
        root.addPreference(createEditTextForReadingText());
        root.addPreference(createCheckBoxForRegistrationDate());
        root.addPreference(createCheckBoxForPhotoDate());
        root.addPreference(proxyScreen);
        root.addPreference(aboutScreen);

        // The greeting is shown only while Prefs.isFirstRun() holds. Prefs.setFirstRun() is called
        // right after the dialog is requested, so the greeting does not come back on the next
        // opening of this screen.
        if (Prefs.isFirstRun()) {
            ExtraFeatures.showAlertDialog(
                    "Приветствие",
                    "Все представленные здесь функции разрабатываются и поддерживаются НЕ разработчиком Kate Mobile, поэтому обо всех багах, недоработках, пожеланиях и пр. радостях жизни сообщайте мне (modauthor) в QMS на 4PDA.\n" +
                            "Т.к. данный мод разрабатывается исключительно на добровольной основе, то я буду очень рад (буквально как маленький ребёнок новой игрушке), если Вы поощрите мои труды ^^. Все нужные ссылки можно найти в разделе \"О моде\"\n\n" +
                            "Удачи и спасибо, что используете мод :)",
                    Preferences.this
            );
            Prefs.setFirstRun();
        }
    }

    //Menu

    PreferenceScreen createScreenForMenuSettings() {
        // Returns a page that holds only its header. onCreate appends the seven per-context menu
        // pages after that header.
        PreferenceScreen menuScreen = getPreferenceManager().createPreferenceScreen(this);
        menuScreen.setTitle("Настройки меню");

        PreferenceCategory menuCategory = new PreferenceCategory(this);
        menuCategory.setTitle("Настройки меню");

        menuScreen.addPreference(menuCategory);
        return menuScreen;
    }

    PreferenceScreen createScreenForMainMenu() {
        // Builds the page of checkboxes that hide main-menu items. Each checkbox stores a boolean
        // under its key. Its title is "Hide item" plus the quoted text that
        // ExtraFeatures.getStringByName returns for the given name, so the row names the item as
        // it is labelled.
        PreferenceScreen mainMenuScreen = getPreferenceManager().createPreferenceScreen(this);
        mainMenuScreen.setTitle("Меню на главном экране");
        PreferenceCategory mainMenuCategory = new PreferenceCategory(this);
        mainMenuCategory.setTitle("Настройки меню | Меню на главном экране");
        mainMenuScreen.addPreference(mainMenuCategory);

        //main menu replies disable
        CheckBoxPreference checkboxMainMenuReplies = new CheckBoxPreference(this);
        checkboxMainMenuReplies.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("replies") + "\"");
        // Keys on this page mix the "ex_menu_..._disable" and "extra_..." forms. Code that reads
        // them must use these exact strings, so renaming a key here silently starts a new, unset
        // value.
        checkboxMainMenuReplies.setKey("ex_menu_replies_disable");
        mainMenuCategory.addPreference(checkboxMainMenuReplies);

        //main menu birthdays disable
        CheckBoxPreference checkboxMainMenuBirthdays = new CheckBoxPreference(this);
        checkboxMainMenuBirthdays.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_birthdays") + "\"");
        checkboxMainMenuBirthdays.setKey("ex_menu_birthday_disable");
        mainMenuCategory.addPreference(checkboxMainMenuBirthdays);

        //main menu block disable
        CheckBoxPreference checkboxMainMenuBlock = new CheckBoxPreference(this);
        checkboxMainMenuBlock.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_block") + "\"");
        checkboxMainMenuBlock.setKey("ex_menu_block_disable");
        mainMenuCategory.addPreference(checkboxMainMenuBlock);

        //main menu accounts disable
        CheckBoxPreference checkboxMainMenuAccounts = new CheckBoxPreference(this);
        checkboxMainMenuAccounts.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("accounts") + "\"");
        // This key is extra_accounts, without the "ex_menu_" prefix and "_disable" suffix that
        // most neighbours use.
        checkboxMainMenuAccounts.setKey("extra_accounts");
        mainMenuCategory.addPreference(checkboxMainMenuAccounts);

        //main menu games disable
        CheckBoxPreference checkboxMainMenuGames = new CheckBoxPreference(this);
        checkboxMainMenuGames.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("title_games") + "\"");
        checkboxMainMenuGames.setKey("ex_menu_games_disable");
        mainMenuCategory.addPreference(checkboxMainMenuGames);

        //main menu filter disable
        CheckBoxPreference checkboxMainMenuFilter = new CheckBoxPreference(this);
        checkboxMainMenuFilter.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("menu_filter") + "\"");
        // The filter row is stored under extra_menu_filter, a different pattern again. Keep the
        // string as it is when editing this block.
        checkboxMainMenuFilter.setKey("extra_menu_filter");
        mainMenuCategory.addPreference(checkboxMainMenuFilter);

        //main menu create chat disable
        CheckBoxPreference checkboxMainMenuCreateChat = new CheckBoxPreference(this);
        checkboxMainMenuCreateChat.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_create_chat") + "\"");
        // The create-chat row and the important-messages row below both use the "extra_" form.
        // Neither key appears on any other page built here.
        checkboxMainMenuCreateChat.setKey("extra_label_create_chat");
        mainMenuCategory.addPreference(checkboxMainMenuCreateChat);

        CheckBoxPreference checkboxMainMenuImportantMessages = new CheckBoxPreference(this);
        checkboxMainMenuImportantMessages.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("important_messages") + "\"");
        checkboxMainMenuImportantMessages.setKey("extra_important_messages");
        mainMenuCategory.addPreference(checkboxMainMenuImportantMessages);

        //main menu history disable
        CheckBoxPreference checkboxMainMenuHistory = new CheckBoxPreference(this);
        checkboxMainMenuHistory.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_history") + "\"");
        // The only main-menu row with a summary. It tells the user that this item is the list of
        // visited group and people pages, not stories.
        checkboxMainMenuHistory.setSummary("Это список групп/людей, на страницы которых Вы заходили.\nЭто не истории ВК!");
        checkboxMainMenuHistory.setKey("ex_menu_history_disable");
        mainMenuCategory.addPreference(checkboxMainMenuHistory);

        //main menu open link disable
        CheckBoxPreference checkboxMainMenuOpenLink = new CheckBoxPreference(this);
        checkboxMainMenuOpenLink.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("open_link") + "\"");
        checkboxMainMenuOpenLink.setKey("ex_menu_open_link_disable");
        mainMenuCategory.addPreference(checkboxMainMenuOpenLink);

        CheckBoxPreference checkboxMainMenuExit = new CheckBoxPreference(this);
        checkboxMainMenuExit.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("exit") + "\"");
        checkboxMainMenuExit.setKey("ex_menu_exit_disable");
        // Last row of the main-menu page. Rows appear in the order they are added to the category.
        mainMenuCategory.addPreference(checkboxMainMenuExit);

        return mainMenuScreen;
    }

    PreferenceScreen createScreenForDialogMenu() {
        // Builds the checkboxes for the chat-dialog menu. Two of its keys are shared with other
        // pages, so those rows show and store the same value wherever they appear.
        PreferenceScreen dialogMenuScreen = getPreferenceManager().createPreferenceScreen(this);
        dialogMenuScreen.setTitle("Меню в диалоге");
        PreferenceCategory dialogMenuCategory = new PreferenceCategory(this);
        dialogMenuCategory.setTitle("Настройки меню | Меню в диалоге");
        dialogMenuScreen.addPreference(dialogMenuCategory);

        //dialog menu edit chat disable
        CheckBoxPreference checkboxDialogMenuEditChat = new CheckBoxPreference(this);
        checkboxDialogMenuEditChat.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_edit_chat") + "\"");
        // Unique to this page. The neighbouring leave-chat row uses the "extra_" form
        // (extra_leave_chat) instead.
        checkboxDialogMenuEditChat.setKey("ex_menu_edit_chat_disable");
        dialogMenuCategory.addPreference(checkboxDialogMenuEditChat);

        CheckBoxPreference checkboxDialogMenuLeaveChat = new CheckBoxPreference(this);
        checkboxDialogMenuLeaveChat.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_leave_conversation") + "\"");
        checkboxDialogMenuLeaveChat.setKey("extra_leave_chat");
        dialogMenuCategory.addPreference(checkboxDialogMenuLeaveChat);

        //dialog menu new message disable
        CheckBoxPreference checkboxDialogMenuNewMessage = new CheckBoxPreference(this);
        checkboxDialogMenuNewMessage.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_new_message") + "\"");
        // The profile menu uses the same key, ex_menu_new_message_disable, so ticking either row
        // ticks the other.
        checkboxDialogMenuNewMessage.setKey("ex_menu_new_message_disable");
        dialogMenuCategory.addPreference(checkboxDialogMenuNewMessage);

        //dialog menu delete chat disable
        CheckBoxPreference checkboxDialogMenuDeleteChat = new CheckBoxPreference(this);
        checkboxDialogMenuDeleteChat.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("delete_thread") + "\"");
        checkboxDialogMenuDeleteChat.setKey("ex_menu_delete_thread_disable");
        dialogMenuCategory.addPreference(checkboxDialogMenuDeleteChat);

        //dialog menu save disable
        CheckBoxPreference checkboxDialogMenuSave = new CheckBoxPreference(this);
        checkboxDialogMenuSave.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_save") + "\"");
        // This save row is separate from the photo menu's save row (extra_photo_label_save), even
        // though both titles use the label_save text.
        checkboxDialogMenuSave.setKey("ex_menu_save_disable");
        dialogMenuCategory.addPreference(checkboxDialogMenuSave);

        //dialog menu search disable
        CheckBoxPreference checkboxDialogMenuSearch = new CheckBoxPreference(this);
        checkboxDialogMenuSearch.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_search") + "\"");
        checkboxDialogMenuSearch.setKey("ex_menu_search_disable");
        dialogMenuCategory.addPreference(checkboxDialogMenuSearch);

        //dialog search by date disable
        CheckBoxPreference checkboxDialogSearchByDate = new CheckBoxPreference(this);
        checkboxDialogSearchByDate.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("search_by_date") + "\"");
        // ex_menu_search_date_disable is also the key of the search-by-date rows on both wall
        // pages. All three rows read and write one shared value.
        checkboxDialogSearchByDate.setKey("ex_menu_search_date_disable");
        dialogMenuCategory.addPreference(checkboxDialogSearchByDate);

        //dialog attachments
        CheckBoxPreference checkboxDialogAttachments = new CheckBoxPreference(this);
        checkboxDialogAttachments.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("dialog_attachments") + "\"");
        // Hides the attachments item of the dialog menu. The key is unique in this class.
        checkboxDialogAttachments.setKey("ex_menu_attachments_disable");
        dialogMenuCategory.addPreference(checkboxDialogAttachments);

        //dialog menu screenshot disable
        CheckBoxPreference checkboxDialogScreenshot = new CheckBoxPreference(this);
        checkboxDialogScreenshot.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_make_screenshot") + "\"");
        checkboxDialogScreenshot.setKey("ex_menu_screenshot_disable");
        dialogMenuCategory.addPreference(checkboxDialogScreenshot);

        //dialog menu background disable
        CheckBoxPreference checkboxDialogBackground = new CheckBoxPreference(this);
        checkboxDialogBackground.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("title_chat_background") + "\"");
        checkboxDialogBackground.setKey("ex_menu_background_disable");
        dialogMenuCategory.addPreference(checkboxDialogBackground);

        //dialog menu notifications disable
        CheckBoxPreference checkboxDialogMuteChat = new CheckBoxPreference(this);
        checkboxDialogMuteChat.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_disable_notification_this_chat") + "\"");
        // The title uses the label for turning off notifications in this chat. The key drops that
        // detail and is simply ex_menu_notifications_disable.
        checkboxDialogMuteChat.setKey("ex_menu_notifications_disable");
        dialogMenuCategory.addPreference(checkboxDialogMuteChat);

        //dialog menu start disable
        CheckBoxPreference checkboxDialogStartOfChat = new CheckBoxPreference(this);
        checkboxDialogStartOfChat.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("thread_start") + "\"");
        checkboxDialogStartOfChat.setKey("ex_menu_start_disable");
        dialogMenuCategory.addPreference(checkboxDialogStartOfChat);


        CheckBoxPreference checkboxDialogCloseUnread = new CheckBoxPreference(this);
        checkboxDialogCloseUnread.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_close_unread") + "\"");
        // Uses the "extra_label_" prefix followed by the label name, unlike the "ex_menu_" rows
        // above it.
        checkboxDialogCloseUnread.setKey("extra_label_close_unread");
        dialogMenuCategory.addPreference(checkboxDialogCloseUnread);

        return dialogMenuScreen;
    }

    PreferenceScreen createScreenForGroupMenu() {
        // Builds the group-page menu checkboxes. Most of its keys also occur on the profile or
        // wall pages, so those settings are shared across pages rather than kept per page.
        PreferenceScreen groupMenuScreen = getPreferenceManager().createPreferenceScreen(this);
        groupMenuScreen.setTitle("Меню в группе");
        PreferenceCategory groupMenuCategory = new PreferenceCategory(this);
        groupMenuCategory.setTitle("Настройки меню | Меню в группе");
        groupMenuScreen.addPreference(groupMenuCategory);

        //groups menu update disable
        CheckBoxPreference checkboxGroupMenuUpdate = new CheckBoxPreference(this);
        checkboxGroupMenuUpdate.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("refresh") + "\"");
        // extra_refresh is also the key of the refresh rows on both wall pages. One stored value
        // covers all three.
        checkboxGroupMenuUpdate.setKey("extra_refresh");
        groupMenuCategory.addPreference(checkboxGroupMenuUpdate);

        //groups menu copy link disable
        CheckBoxPreference checkboxGroupMenuCopyLink = new CheckBoxPreference(this);
        checkboxGroupMenuCopyLink.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_copy_video_link") + "\"");
        // The copy-link row reuses the copy-video-link label for its title. Its key is shared with
        // the profile menu's copy-link row.
        checkboxGroupMenuCopyLink.setKey("extra_label_copy_video_link");
        groupMenuCategory.addPreference(checkboxGroupMenuCopyLink);

        //groups menu leave disable
        CheckBoxPreference checkboxGroupMenuLeave = new CheckBoxPreference(this);
        checkboxGroupMenuLeave.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_leave_group") + "\"");
        checkboxGroupMenuLeave.setKey("extra_label_leave_group");
        groupMenuCategory.addPreference(checkboxGroupMenuLeave);

        //groups menu open in browser disable
        CheckBoxPreference checkboxGroupMenuOpenInBrowser = new CheckBoxPreference(this);
        checkboxGroupMenuOpenInBrowser.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_open_profile_web") + "\"");
        // Shares extra_label_open_profile_web with the profile menu's open-in-browser row.
        checkboxGroupMenuOpenInBrowser.setKey("extra_label_open_profile_web");
        groupMenuCategory.addPreference(checkboxGroupMenuOpenInBrowser);

        //groups menu add/remove fave disable
        CheckBoxPreference checkboxGroupMenuAddRemoveFave = new CheckBoxPreference(this);
        checkboxGroupMenuAddRemoveFave.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_add_to_bookmarks") + "\"");
        // The summary shows the opposite label, so this one checkbox covers both the add and the
        // remove form of the bookmark item. The profile menu stores the same key.
        checkboxGroupMenuAddRemoveFave.setSummary(ExtraFeatures.getStringByName("label_remove_from_bookmarks"));
        checkboxGroupMenuAddRemoveFave.setKey("extra_label_add_to_bookmarks");
        groupMenuCategory.addPreference(checkboxGroupMenuAddRemoveFave);

        //groups menu notify about new post disable
        CheckBoxPreference checkboxGroupMenuNotifyAboutNewPost = new CheckBoxPreference(this);
        checkboxGroupMenuNotifyAboutNewPost.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("wall_notify_enable") + "\"");
        // Same pattern: the title has the enable label and the summary has the disable label of
        // one toggling item. The key is also used on the profile page.
        checkboxGroupMenuNotifyAboutNewPost.setSummary(ExtraFeatures.getStringByName("wall_notify_disable"));
        checkboxGroupMenuNotifyAboutNewPost.setKey("extra_wall_notify_enable");
        groupMenuCategory.addPreference(checkboxGroupMenuNotifyAboutNewPost);

        //groups menu allow/deny messages disable
        CheckBoxPreference checkboxGroupMenuAllowDenyMessages = new CheckBoxPreference(this);
        checkboxGroupMenuAllowDenyMessages.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("allow_messages") + "\"");
        // Covers both the allow-messages and the deny-messages forms of one item through title and
        // summary. This key appears only on this page.
        checkboxGroupMenuAllowDenyMessages.setSummary(ExtraFeatures.getStringByName("deny_messages"));
        checkboxGroupMenuAllowDenyMessages.setKey("extra_allow_messages");
        groupMenuCategory.addPreference(checkboxGroupMenuAllowDenyMessages);

        //groups menu add to desktop disable
        CheckBoxPreference checkboxGroupMenuAddToDesktop = new CheckBoxPreference(this);
        checkboxGroupMenuAddToDesktop.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("add_shortcut_for_group") + "\"");
        // Hides the add-shortcut item. The key is unique to the group page.
        checkboxGroupMenuAddToDesktop.setKey("extra_add_shortcut_for_group");
        groupMenuCategory.addPreference(checkboxGroupMenuAddToDesktop);

        return groupMenuScreen;
    }

    PreferenceScreen createScreenForPhotoMenu() {
        // Builds the photo-viewer menu page. The local names come from the group-menu builder, but
        // every key here starts with "extra_photo_", and none of them is used on any other page.
        PreferenceScreen groupMenuScreen = getPreferenceManager().createPreferenceScreen(this);
        groupMenuScreen.setTitle("Меню в просмотре фотографии");
        PreferenceCategory groupMenuCategory = new PreferenceCategory(this);
        groupMenuCategory.setTitle("Настройки меню | Меню в просмотре фотографии");
        groupMenuScreen.addPreference(groupMenuCategory);

        //photo menu who likes disable
        CheckBoxPreference checkboxGroupMenuUpdate = new CheckBoxPreference(this);
        checkboxGroupMenuUpdate.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("who_likes") + "\"");
        checkboxGroupMenuUpdate.setKey("extra_photo_who_likes");
        groupMenuCategory.addPreference(checkboxGroupMenuUpdate);

        //photo menu save disable
        CheckBoxPreference checkboxGroupMenuCopyLink = new CheckBoxPreference(this);
        checkboxGroupMenuCopyLink.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_save") + "\"");
        // A separate key from the dialog menu's ex_menu_save_disable, so hiding save in one menu
        // leaves the other as it is.
        checkboxGroupMenuCopyLink.setKey("extra_photo_label_save");
        groupMenuCategory.addPreference(checkboxGroupMenuCopyLink);

        //photo menu share disable
        CheckBoxPreference checkboxGroupMenuLeave = new CheckBoxPreference(this);
        checkboxGroupMenuLeave.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_share") + "\"");
        checkboxGroupMenuLeave.setKey("extra_photo_share");
        groupMenuCategory.addPreference(checkboxGroupMenuLeave);

        //photo menu save to my album disable
        CheckBoxPreference checkboxGroupMenuOpenInBrowser = new CheckBoxPreference(this);
        checkboxGroupMenuOpenInBrowser.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_save_to_my_album") + "\"");
        checkboxGroupMenuOpenInBrowser.setKey("extra_photo_save_to_my_album");
        groupMenuCategory.addPreference(checkboxGroupMenuOpenInBrowser);

        //photo menu copy link disable
        CheckBoxPreference checkboxGroupMenuAddRemoveFave = new CheckBoxPreference(this);
        checkboxGroupMenuAddRemoveFave.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_copy_video_link") + "\"");
        // The title reuses the copy-video-link label, like the other copy-link rows, but the key
        // is the photo-only extra_photo_copy_link.
        checkboxGroupMenuAddRemoveFave.setKey("extra_photo_copy_link");
        groupMenuCategory.addPreference(checkboxGroupMenuAddRemoveFave);

        //photo menu owner disable
        CheckBoxPreference checkboxGroupMenuNotifyAboutNewPost = new CheckBoxPreference(this);
        checkboxGroupMenuNotifyAboutNewPost.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_photo_owner") + "\"");
        checkboxGroupMenuNotifyAboutNewPost.setKey("extra_photo_owner");
        groupMenuCategory.addPreference(checkboxGroupMenuNotifyAboutNewPost);

        //photo menu info disable
        CheckBoxPreference checkboxGroupMenuAllowDenyMessages = new CheckBoxPreference(this);
        checkboxGroupMenuAllowDenyMessages.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("title_photo_info") + "\"");
        checkboxGroupMenuAllowDenyMessages.setKey("extra_photo_info");
        groupMenuCategory.addPreference(checkboxGroupMenuAllowDenyMessages);

        //photo menu set as disable
        CheckBoxPreference checkboxGroupMenuAddToDesktop = new CheckBoxPreference(this);
        checkboxGroupMenuAddToDesktop.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("set_as") + "\"");
        checkboxGroupMenuAddToDesktop.setKey("extra_photo_set_as");
        groupMenuCategory.addPreference(checkboxGroupMenuAddToDesktop);

        //photo complain
        CheckBoxPreference checkboxPhotoReport = new CheckBoxPreference(this);
        checkboxPhotoReport.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_complain_report") + "\"");
        // Kept apart from the profile menu's report row, whose key is extra_label_complain_report,
        // so each menu is hidden independently.
        checkboxPhotoReport.setKey("extra_photo_report");
        groupMenuCategory.addPreference(checkboxPhotoReport);

        //photo search
        CheckBoxPreference checkboxPhotoSearch = new CheckBoxPreference(this);
        checkboxPhotoSearch.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("search_in_google") + "\"");
        // The search row's title comes from the search_in_google string. The stored key is the
        // generic extra_photo_search.
        checkboxPhotoSearch.setKey("extra_photo_search");
        groupMenuCategory.addPreference(checkboxPhotoSearch);

        //photo original
        CheckBoxPreference checkboxPhotoOriginal = new CheckBoxPreference(this);
        checkboxPhotoOriginal.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("original") + "\"");
        checkboxPhotoOriginal.setKey("extra_photo_original");
        groupMenuCategory.addPreference(checkboxPhotoOriginal);

        // Returns the page with its eleven rows in the order they were added.
        return groupMenuScreen;
    }

    PreferenceScreen createScreenForGroupWallMenu() {
        // Builds the group-wall menu page. Every key except extra_label_suggest_post is also used
        // on the user-wall page, and extra_refresh and the search-by-date key appear elsewhere as
        // well.
        PreferenceScreen groupWallMenuScreen = getPreferenceManager().createPreferenceScreen(this);
        groupWallMenuScreen.setTitle("Меню на стене группы");
        PreferenceCategory groupWallMenuCategory = new PreferenceCategory(this);
        groupWallMenuCategory.setTitle("Настройки меню | Меню на стене группы");
        groupWallMenuScreen.addPreference(groupWallMenuCategory);

        //group wall update disable
        CheckBoxPreference checkboxGroupWallMenuUpdate = new CheckBoxPreference(this);
        checkboxGroupWallMenuUpdate.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("refresh") + "\"");
        // The same extra_refresh key as on the group and user-wall pages.
        checkboxGroupWallMenuUpdate.setKey("extra_refresh");
        groupWallMenuCategory.addPreference(checkboxGroupWallMenuUpdate);

        //group wall suggest post disable
        CheckBoxPreference checkboxGroupWallMenuSuggestPost = new CheckBoxPreference(this);
        checkboxGroupWallMenuSuggestPost.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_suggest_post") + "\"");
        // The only key unique to this wall page. The user-wall page has add-post
        // (extra_add_wall_post2) in this position instead.
        checkboxGroupWallMenuSuggestPost.setKey("extra_label_suggest_post");
        groupWallMenuCategory.addPreference(checkboxGroupWallMenuSuggestPost);

        //group wall search disable
        CheckBoxPreference checkboxGroupWallMenuSearch = new CheckBoxPreference(this);
        checkboxGroupWallMenuSearch.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_search_wall") + "\"");
        checkboxGroupWallMenuSearch.setKey("extra_label_search_wall");
        groupWallMenuCategory.addPreference(checkboxGroupWallMenuSearch);

        //group messages disable
        CheckBoxPreference checkboxGroupWallMenuMessages = new CheckBoxPreference(this);
        checkboxGroupWallMenuMessages.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_messages") + "\"");
        checkboxGroupWallMenuMessages.setKey("extra_label_menu_messages");
        groupWallMenuCategory.addPreference(checkboxGroupWallMenuMessages);

        //group audio disable
        CheckBoxPreference checkboxGroupWallMenuAudio = new CheckBoxPreference(this);
        checkboxGroupWallMenuAudio.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("audio") + "\"");
        checkboxGroupWallMenuAudio.setKey("extra_audio");
        groupWallMenuCategory.addPreference(checkboxGroupWallMenuAudio);

        CheckBoxPreference checkboxGroupWallMenuOlderFirst = new CheckBoxPreference(this);
        checkboxGroupWallMenuOlderFirst.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("start_with_old") + "\"");
        checkboxGroupWallMenuOlderFirst.setKey("extra_start_with_old");
        groupWallMenuCategory.addPreference(checkboxGroupWallMenuOlderFirst);

        //group wall search by date disable
        CheckBoxPreference checkboxGroupWallMenuSearchByDate = new CheckBoxPreference(this);
        checkboxGroupWallMenuSearchByDate.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("search_by_date") + "\"");
        // Shares ex_menu_search_date_disable with the dialog and user-wall pages.
        checkboxGroupWallMenuSearchByDate.setKey("ex_menu_search_date_disable");
        groupWallMenuCategory.addPreference(checkboxGroupWallMenuSearchByDate);

        CheckBoxPreference checkboxGroupWallMenuRestorePosition = new CheckBoxPreference(this);
        checkboxGroupWallMenuRestorePosition.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("restore_position") + "\"");
        checkboxGroupWallMenuRestorePosition.setKey("extra_restore_position");
        // The restore-position row shares extra_restore_position with the user-wall page.
        groupWallMenuCategory.addPreference(checkboxGroupWallMenuRestorePosition);
        return groupWallMenuScreen;
    }

    PreferenceScreen createScreenForUserProfileMenu() {
        // Builds the profile menu page. Five of its keys also appear on the dialog or group pages,
        // and the rest are unique to this page.
        PreferenceScreen profileMenuScreen = getPreferenceManager().createPreferenceScreen(this);
        profileMenuScreen.setTitle("Меню в профиле");
        PreferenceCategory profileMenuCategory = new PreferenceCategory(this);
        profileMenuCategory.setTitle("Настройки меню | Меню в профиле");
        profileMenuScreen.addPreference(profileMenuCategory);

        //profile menu edit disable
        CheckBoxPreference checkboxProfileMenuEdit = new CheckBoxPreference(this);
        checkboxProfileMenuEdit.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_edit") + "\"");
        // Hides the edit item on one's own profile. The key is unique in this class.
        checkboxProfileMenuEdit.setKey("extra_label_edit");
        profileMenuCategory.addPreference(checkboxProfileMenuEdit);

        //profile menu delete from friends disable
        CheckBoxPreference checkboxProfileMenuDeleteFromFriend = new CheckBoxPreference(this);
        checkboxProfileMenuDeleteFromFriend.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_delete_friend") + "\"");
        checkboxProfileMenuDeleteFromFriend.setKey("extra_label_delete_friend");
        profileMenuCategory.addPreference(checkboxProfileMenuDeleteFromFriend);

        //profile menu lists of friends disable
        CheckBoxPreference checkboxProfileMenuFriendsLists = new CheckBoxPreference(this);
        checkboxProfileMenuFriendsLists.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_edit_friends_lists") + "\"");
        checkboxProfileMenuFriendsLists.setKey("extra_label_edit_friends_lists");
        profileMenuCategory.addPreference(checkboxProfileMenuFriendsLists);

        //profile menu unfollow disable
        CheckBoxPreference checkboxProfileMenuUnfollow = new CheckBoxPreference(this);
        checkboxProfileMenuUnfollow.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_unfollow") + "\"");
        checkboxProfileMenuUnfollow.setKey("extra_label_unfollow");
        profileMenuCategory.addPreference(checkboxProfileMenuUnfollow);

        //profile menu new message disable
        CheckBoxPreference checkboxProfileMenuNewMessage = new CheckBoxPreference(this);
        checkboxProfileMenuNewMessage.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_new_message") + "\"");
        // Reuses the dialog menu's key ex_menu_new_message_disable, so the new-message item is
        // hidden or shown in both menus together.
        checkboxProfileMenuNewMessage.setKey("ex_menu_new_message_disable");
        profileMenuCategory.addPreference(checkboxProfileMenuNewMessage);

        //profile menu copy link to profile disable
        CheckBoxPreference checkboxProfileMenuCopyLink = new CheckBoxPreference(this);
        checkboxProfileMenuCopyLink.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_copy_video_link") + "\"");
        // Shared with the group menu's copy-link row. The title also reuses the copy-video-link
        // label.
        checkboxProfileMenuCopyLink.setKey("extra_label_copy_video_link");
        profileMenuCategory.addPreference(checkboxProfileMenuCopyLink);

        //profile menu open in browser disable
        CheckBoxPreference checkboxProfileMenuOpenInBrowser = new CheckBoxPreference(this);
        checkboxProfileMenuOpenInBrowser.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_open_profile_web") + "\"");
        checkboxProfileMenuOpenInBrowser.setKey("extra_label_open_profile_web");
        profileMenuCategory.addPreference(checkboxProfileMenuOpenInBrowser);

        //profile menu online notification disable
        CheckBoxPreference checkboxProfileMenuOnlineNotification = new CheckBoxPreference(this);
        checkboxProfileMenuOnlineNotification.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_online_notification_on") + "\"");
        // Title and summary give the on and off forms of the online-notification item, which one
        // checkbox covers.
        checkboxProfileMenuOnlineNotification.setSummary(ExtraFeatures.getStringByName("label_online_notification_off"));
        checkboxProfileMenuOnlineNotification.setKey("extra_label_online_notification_on");
        profileMenuCategory.addPreference(checkboxProfileMenuOnlineNotification);

        //profile menu ban/unban disable
        CheckBoxPreference checkboxProfileMenuBanUnban = new CheckBoxPreference(this);
        checkboxProfileMenuBanUnban.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_to_black_list") + "\"");
        // One checkbox for both the add-to-blacklist and the remove-from-blacklist forms, named
        // through title and summary.
        checkboxProfileMenuBanUnban.setSummary(ExtraFeatures.getStringByName("label_delete_from_blacklist"));
        checkboxProfileMenuBanUnban.setKey("extra_label_to_black_list");
        profileMenuCategory.addPreference(checkboxProfileMenuBanUnban);

        //profile menu report disable
        CheckBoxPreference checkboxProfileMenuReport = new CheckBoxPreference(this);
        checkboxProfileMenuReport.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_complain_report") + "\"");
        // The profile report row has its own key, separate from extra_photo_report.
        checkboxProfileMenuReport.setKey("extra_label_complain_report");
        profileMenuCategory.addPreference(checkboxProfileMenuReport);

        //profile menu add/remove fave disable
        CheckBoxPreference checkboxProfileMenuFaves = new CheckBoxPreference(this);
        checkboxProfileMenuFaves.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_add_to_bookmarks") + "\"");
        checkboxProfileMenuFaves.setSummary(ExtraFeatures.getStringByName("label_remove_from_bookmarks"));
        // Same key and title/summary pair as the group menu's bookmark row.
        checkboxProfileMenuFaves.setKey("extra_label_add_to_bookmarks");
        profileMenuCategory.addPreference(checkboxProfileMenuFaves);

        //profile menu notify about new post disable
        CheckBoxPreference checkboxProfileMenuNotifyNewPost = new CheckBoxPreference(this);
        checkboxProfileMenuNotifyNewPost.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("wall_notify_enable") + "\"");
        checkboxProfileMenuNotifyNewPost.setSummary(ExtraFeatures.getStringByName("wall_notify_disable"));
        // Shares extra_wall_notify_enable with the group menu.
        checkboxProfileMenuNotifyNewPost.setKey("extra_wall_notify_enable");
        profileMenuCategory.addPreference(checkboxProfileMenuNotifyNewPost);

        CheckBoxPreference checkboxProfileMenuSendGift = new CheckBoxPreference(this);
        checkboxProfileMenuSendGift.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("send_gift") + "\"");
        checkboxProfileMenuSendGift.setKey("extra_send_gift");
        profileMenuCategory.addPreference(checkboxProfileMenuSendGift);

        CheckBoxPreference checkboxProfileMenuRegistrationDate = new CheckBoxPreference(this);
        checkboxProfileMenuRegistrationDate.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("registration_date") + "\"");
        // The registration-date menu row is stored under extra_registration_date. That is a
        // different key from ex_ext_date, the root-level extended registration-date option.
        checkboxProfileMenuRegistrationDate.setKey("extra_registration_date");
        profileMenuCategory.addPreference(checkboxProfileMenuRegistrationDate);

        CheckBoxPreference checkboxProfileMenuMentions = new CheckBoxPreference(this);
        checkboxProfileMenuMentions.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("mentions") + "\"");
        checkboxProfileMenuMentions.setKey("extra_mentions");
        profileMenuCategory.addPreference(checkboxProfileMenuMentions);

        return profileMenuScreen;
    }

    PreferenceScreen createScreenForUserWallMenu() {
        // Builds the user-wall menu page. Every key here except extra_add_wall_post2 is also used
        // on the group-wall page, so the two wall menus share those settings.
        PreferenceScreen userWallMenuScreen = getPreferenceManager().createPreferenceScreen(this);
        userWallMenuScreen.setTitle("Меню на стене пользователя");
        PreferenceCategory userWallMenuCategory = new PreferenceCategory(this);
        userWallMenuCategory.setTitle("Настройки меню | Меню на стене пользователя");
        userWallMenuScreen.addPreference(userWallMenuCategory);

        //user wall update disable
        CheckBoxPreference checkboxUserWallMenuUpdate = new CheckBoxPreference(this);
        checkboxUserWallMenuUpdate.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("refresh") + "\"");
        // Shared with the group and group-wall pages.
        checkboxUserWallMenuUpdate.setKey("extra_refresh");
        userWallMenuCategory.addPreference(checkboxUserWallMenuUpdate);

        //user wall add post disable
        CheckBoxPreference checkboxUserWallMenuAddPost = new CheckBoxPreference(this);
        checkboxUserWallMenuAddPost.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("add_wall_post2") + "\"");
        // The only key on this page that no other page uses.
        checkboxUserWallMenuAddPost.setKey("extra_add_wall_post2");
        userWallMenuCategory.addPreference(checkboxUserWallMenuAddPost);

        //user wall search disable
        CheckBoxPreference checkboxUserWallMenuSearch = new CheckBoxPreference(this);
        checkboxUserWallMenuSearch.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_search_wall") + "\"");
        checkboxUserWallMenuSearch.setKey("extra_label_search_wall");
        userWallMenuCategory.addPreference(checkboxUserWallMenuSearch);

        //user wall messages disable
        CheckBoxPreference checkboxUserWallMenuMessages = new CheckBoxPreference(this);
        checkboxUserWallMenuMessages.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_messages") + "\"");
        checkboxUserWallMenuMessages.setKey("extra_label_menu_messages");
        userWallMenuCategory.addPreference(checkboxUserWallMenuMessages);

        //user wall audio disable
        CheckBoxPreference checkboxUserWallMenuAudio = new CheckBoxPreference(this);
        checkboxUserWallMenuAudio.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("audio") + "\"");
        checkboxUserWallMenuAudio.setKey("extra_audio");
        userWallMenuCategory.addPreference(checkboxUserWallMenuAudio);

        //user wall older first disable
        CheckBoxPreference checkboxUserWallMenuOlderFirst = new CheckBoxPreference(this);
        checkboxUserWallMenuOlderFirst.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("start_with_old") + "\"");
        checkboxUserWallMenuOlderFirst.setKey("extra_start_with_old");
        userWallMenuCategory.addPreference(checkboxUserWallMenuOlderFirst);

        //user wall search by date disable
        CheckBoxPreference checkboxUserWallMenuSearchByDate = new CheckBoxPreference(this);
        checkboxUserWallMenuSearchByDate.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("search_by_date") + "\"");
        // The third use of ex_menu_search_date_disable, after the dialog and group-wall pages.
        checkboxUserWallMenuSearchByDate.setKey("ex_menu_search_date_disable");
        userWallMenuCategory.addPreference(checkboxUserWallMenuSearchByDate);

        CheckBoxPreference checkboxUserWallMenuRestorePosition = new CheckBoxPreference(this);
        checkboxUserWallMenuRestorePosition.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("restore_position") + "\"");
        checkboxUserWallMenuRestorePosition.setKey("extra_restore_position");
        userWallMenuCategory.addPreference(checkboxUserWallMenuRestorePosition);

        return userWallMenuScreen;
    }

    //Short Profile
    PreferenceScreen createScreenForShortProfile() {
        // Builds the short-profile page. Each row registers this activity as its click listener,
        // so every tap on any of these rows sets needRestart. Some rows exist only under
        // conditions read from Prefs when the page is built.
        PreferenceScreen shortProfileScreen = getPreferenceManager().createPreferenceScreen(this);
        shortProfileScreen.setTitle("Настройка сокращённого профиля");
        PreferenceCategory shortProfileCategory = new PreferenceCategory(this);
        shortProfileCategory.setTitle("Настройка сокращённого профиля");
        shortProfileScreen.addPreference(shortProfileCategory);

        //short profile news disable
        if (Prefs.isNewsTabShow()) {
            // Added only when Prefs.isNewsTabShow() is true. When it is false the row is absent,
            // but any value already stored under ex_news_disable stays as it was.
            CheckBoxPreference checkboxShortProfileNews = new CheckBoxPreference(this);
            checkboxShortProfileNews.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("news") + "\"");
            checkboxShortProfileNews.setKey("ex_news_disable");
            checkboxShortProfileNews.setOnPreferenceClickListener(this);
            shortProfileCategory.addPreference(checkboxShortProfileNews);
        }
        //short profile friends
        CheckBoxPreference checkboxShortProfileFriends = new CheckBoxPreference(this);
        checkboxShortProfileFriends.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_friends") + "\"");
        checkboxShortProfileFriends.setKey("ex_friends_disable");
        // The click listener is set in addition to the stored checkbox value. The box toggles and
        // saves as usual, and onPreferenceClick only marks that a restart is needed.
        checkboxShortProfileFriends.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileFriends);

        //short profile messages
        if (Prefs.isTabletUi()) {
            // Shown only in tablet mode, as Prefs.isTabletUi() reports it while the page is built.
            CheckBoxPreference checkboxShortProfileMessages = new CheckBoxPreference(this);
            checkboxShortProfileMessages.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_messages") + "\"");
            checkboxShortProfileMessages.setKey("ex_messages_disable");
            checkboxShortProfileMessages.setOnPreferenceClickListener(this);
            shortProfileCategory.addPreference(checkboxShortProfileMessages);
        }

        //short profile wall
        CheckBoxPreference checkboxShortProfileWall = new CheckBoxPreference(this);
        checkboxShortProfileWall.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("title_wall_info") + "\"");
        checkboxShortProfileWall.setKey("ex_wall_disable");
        checkboxShortProfileWall.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileWall);

        //short profile groups
        CheckBoxPreference checkboxShortProfileGroups = new CheckBoxPreference(this);
        checkboxShortProfileGroups.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("groups") + "\"");
        checkboxShortProfileGroups.setKey("ex_groups_disable");
        checkboxShortProfileGroups.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileGroups);

        //short profile photos
        CheckBoxPreference checkboxShortProfilePhotos = new CheckBoxPreference(this);
        checkboxShortProfilePhotos.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("title_photos_info") + "\"");
        checkboxShortProfilePhotos.setKey("ex_photo_disable");
        checkboxShortProfilePhotos.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfilePhotos);

        //short profile audios
        CheckBoxPreference checkboxShortProfileAudio = new CheckBoxPreference(this);
        checkboxShortProfileAudio.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("title_audio_info") + "\"");
        checkboxShortProfileAudio.setKey("ex_audio_disable");
        checkboxShortProfileAudio.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileAudio);

        //short profile audio cache
        CheckBoxPreference checkboxShortProfileAudioCache = new CheckBoxPreference(this);
        checkboxShortProfileAudioCache.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("audio_cache") + "\"");
        // The audio-cache row uses the key ex_cache_disable, without the word "audio".
        checkboxShortProfileAudioCache.setKey("ex_cache_disable");
        checkboxShortProfileAudioCache.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileAudioCache);

        //short profile videos
        CheckBoxPreference checkboxShortProfileVideo = new CheckBoxPreference(this);
        checkboxShortProfileVideo.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_attach_video") + "\"");
        checkboxShortProfileVideo.setKey("ex_video_disable");
        checkboxShortProfileVideo.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileVideo);

        //short profile faves
        CheckBoxPreference checkboxShortProfileFaves = new CheckBoxPreference(this);
        checkboxShortProfileFaves.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_faves") + "\"");
        checkboxShortProfileFaves.setKey("ex_faves_disable");
        checkboxShortProfileFaves.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileFaves);

        //short profile comments
        if (Prefs.isTabletUi()) {
            // The comments row, like the messages row, exists only in tablet mode.
            CheckBoxPreference checkboxShortProfileComments = new CheckBoxPreference(this);
            checkboxShortProfileComments.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_comments") + "\"");
            checkboxShortProfileComments.setKey("ex_comments_disable");
            checkboxShortProfileComments.setOnPreferenceClickListener(this);
            shortProfileCategory.addPreference(checkboxShortProfileComments);
        }

        //short profile replies
        CheckBoxPreference checkboxShortProfileReplies = new CheckBoxPreference(this);
        checkboxShortProfileReplies.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("replies") + "\"");
        checkboxShortProfileReplies.setKey("ex_replies_disable");
        checkboxShortProfileReplies.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileReplies);

        //short profile stories
        CheckBoxPreference checkboxShortProfileStories = new CheckBoxPreference(this);
        checkboxShortProfileStories.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("stories") + "\"");
        checkboxShortProfileStories.setKey("ex_stories_disable");
        checkboxShortProfileStories.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileStories);

        // Always present, but its title depends on the mode. In tablet mode it uses the
        // profile-menu label, otherwise the full-profile label. Either way the value is stored
        // under ex_full_profile_disable.
        CheckBoxPreference checkboxShortProfileFullProfile = new CheckBoxPreference(this);
        if (Prefs.isTabletUi()) {
            checkboxShortProfileFullProfile.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("label_menu_profile") + "\"");
        } else {
            checkboxShortProfileFullProfile.setTitle("Скрыть пункт \"" + ExtraFeatures.getStringByName("full_profile") + "\"");
        }
        checkboxShortProfileFullProfile.setKey("ex_full_profile_disable");
        checkboxShortProfileFullProfile.setOnPreferenceClickListener(this);
        shortProfileCategory.addPreference(checkboxShortProfileFullProfile);

        return shortProfileScreen;
    }

    //Ui
    PreferenceScreen createScreenForUiSettings() {
        // Returns the interface page with only its header category, which is put on the page
        // through addItemFromInflater instead of addPreference. onCreate appends the menu page,
        // the short-profile page and the interface entries after it.
        PreferenceScreen uiSettingsScreen = getPreferenceManager().createPreferenceScreen(this);
        uiSettingsScreen.setTitle("Настройки интерфейса");
        PreferenceCategory uiSettingsCategory = new PreferenceCategory(this);
        uiSettingsCategory.setTitle("Настройки интерфейса");
        uiSettingsScreen.addItemFromInflater(uiSettingsCategory);
        return uiSettingsScreen;
    }

    CheckBoxPreference createCheckboxForReader() {
        // A plain checkbox with no listener. Toggling it only stores ex_reader and never sets
        // needRestart.
        CheckBoxPreference checkboxReader = new CheckBoxPreference(this);
        checkboxReader.setTitle("Мгновенная читалка");
        checkboxReader.setKey("ex_reader");
        return checkboxReader;
    }

    CheckBoxPreference createCheckboxHideGroupsCovers() {
        // Stores ex_groups_cap with no listener of its own.
        CheckBoxPreference checkBoxHideCover = new CheckBoxPreference(this);
        checkBoxHideCover.setTitle("Скрыть шапки групп");
        checkBoxHideCover.setKey("ex_groups_cap");
        return checkBoxHideCover;
    }

    //Extra Proxy
    CheckBoxPreference createCheckboxProxy() {
        // Root-level alternative-proxy switch. Its click goes through onPreferenceClick, which
        // passes the inverse of the new checked state to ExtraFeatures.setEnabledKateProxy.
        CheckBoxPreference checkBoxProxy = new CheckBoxPreference(this);
        checkBoxProxy.setTitle("Альтернативный прокси");
        checkBoxProxy.setSummary("Прокси proxy.example");
        checkBoxProxy.setKey("ex_proxy");
        checkBoxProxy.setOnPreferenceClickListener(this);
        return checkBoxProxy;
    }

    EditTextPreference createEditTextForCounterReplies() {
        // Stored as the entered text under ex_replies_count. The summary states a maximum of 100,
        // and the value is not checked here; limiting it is left to the code that reads the key.
        EditTextPreference editTextPreference = new EditTextPreference(this);
        editTextPreference.setTitle("Количество отображаемых ответов");
        editTextPreference.setSummary("Максимально: 100");
        editTextPreference.setKey("ex_replies_count");

        return editTextPreference;
    }

    EditTextPreference createEditTextForDocsFolder() {
        EditTextPreference editTextPreference = new EditTextPreference(this);
        editTextPreference.setTitle("Папка для загружаемых документов");
        editTextPreference.setSummary("Укажите имя папки из памяти по умолчанию.\nУкажите ТОЛЬКО имя папки, а не путь до неё!");
        // The summary asks for a bare folder name, not a path. The text is stored unchanged, so
        // that rule is only advice to the user.
        editTextPreference.setKey("ex_folder_docs");

        return editTextPreference;
    }

    PreferenceScreen createAboutScreen() {
        // Returns the about page with only its header. onCreate adds the credit rows and the
        // support row.
        PreferenceScreen aboutScreen = getPreferenceManager().createPreferenceScreen(this);
        aboutScreen.setTitle("О моде");
        PreferenceCategory aboutCategory = new PreferenceCategory(this);
        aboutCategory.setTitle("О моде");
        aboutScreen.addPreference(aboutCategory);
        return aboutScreen;
    }

    Preference createIntentForMe() {
        // A credit row with no key, so it stores nothing. A tap starts its ACTION_VIEW intent
        // directly, because no click listener is set on it.
        Preference myPreference = new Preference(this);
        myPreference.setTitle("modauthor");
        myPreference.setSummary("Ведущий разработчик мода, автор идеи Экстры");
        Uri url = Uri.parse("https://profile.example/modauthor");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        myPreference.setIntent(intent);
        return myPreference;
    }

    Preference createIntentForFellin() {
        // Another keyless credit row that only opens its address when tapped.
        Preference myPreference = new Preference(this);
        myPreference.setTitle("helper_one");
        myPreference.setSummary("Автор основы для Экстры. Вернул кэш, \"Играть с помощью\" и множество других функций");
        Uri url = Uri.parse("https://profile.example/helper_one");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        myPreference.setIntent(intent);
        return myPreference;
    }

    Preference createIntentForDoSer636() {
        // Same shape as the other credit rows: title, summary and a view intent.
        Preference myPreference = new Preference(this);
        myPreference.setTitle("helper_two");
        myPreference.setSummary("Моя правая рука. Портировал функцию просмотра скрытых аудио");
        Uri url = Uri.parse("https://profile.example/helper_two");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        myPreference.setIntent(intent);
        return myPreference;
    }

    Preference createIntentForQiwi() {
        // Support row. It is the only about row with a key and a click listener, so
        // onPreferenceClick can show a thank-you toast; the framework still starts the intent
        // afterwards because that method returns false.
        Preference myPreference = new Preference(this);
        myPreference.setTitle("Поддержать мод");
        myPreference.setSummary("Если Вы хотите, чтобы мод и дальше развивался - не сочтите за труд поблагодарить и поддержать меня копеечкой-другой :)");
        Uri url = Uri.parse("https://donate.example/modauthor");
        myPreference.setKey("qiwi");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        myPreference.setIntent(intent);
        myPreference.setOnPreferenceClickListener(this);
        return myPreference;
    }

    Preference createPreferenceForLikesColor() {
        // The key does not hold a value for this row. It only lets onPreferenceClick send the tap
        // to the colour chooser, and the colour itself is saved through Prefs.setLikeColor.
        Preference likeColor = new Preference(this);
        likeColor.setTitle("Цвет лайка");
        likeColor.setKey("extra_like_color");
        likeColor.setOnPreferenceClickListener(this);
        return likeColor;
    }

    CheckBoxPreference createCheckBoxForReadingNotification() {
        // Turns read notifications on or off, with a change listener that can refuse the new state
        // depending on the reading text.
        CheckBoxPreference readingNotification = new CheckBoxPreference(this);
        readingNotification.setTitle("Уведомлять о прочтении");
        readingNotification.setKey("ex_reading_toast");
        // Applies only while nothing is stored under ex_reading_toast yet.
        readingNotification.setDefaultValue(false);
        readingCheckBox = readingNotification;
        // Returning false from this listener rejects the change, so the box keeps its old state
        // and nothing is saved. The check uses the current reading text, not newValue, so it gives
        // the same answer whether the user is ticking or unticking. For example, with the text
        // "Прочитано" the error dialog appears and the box cannot be changed either way until the
        // keyword is added.
        readingNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return checkKeywordAndShowErrorIfNeed(readingEditText.getText());
            }
        });
        return readingNotification;
    }

    EditTextPreference createEditTextForReadingText() {
        // The editable text of the read notification. Its change listener keeps the notification
        // checkbox consistent with whether the text contains KEYWORD.
        EditTextPreference editTextPreference = new EditTextPreference(this);
        editTextPreference.setKey("extra_reading_text");
        editTextPreference.setTitle("Текст для уведомления о прочтении");
        editTextPreference.setSummary("Можете изменить текст для уведомлений о прочтении.\n"
                + "Имя и фамилия подставляются автоматически вместо ключевого слова \"" + KEYWORD + "\".\n"
                + "Положение ключевого слова в тексте можно изменять");
        // Seeds the entry with the text from Prefs.getReadingToastText(). The checkbox listener
        // reads it back through readingEditText.getText().
        editTextPreference.setText(Prefs.getReadingToastText());
        readingEditText = editTextPreference;
        // Checks the new text and returns true, so the text is always saved, even without the
        // keyword. setChecked stores the checkbox state directly and does not call the checkbox's
        // own change listener, so only one error dialog can appear. For example, "<Пользователь>
        // прочитал(а)" ticks the box, while "прочитано" shows the error and unticks it.
        editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                readingCheckBox.setChecked(checkKeywordAndShowErrorIfNeed((String) newValue));
                return true;
            }
        });
        return editTextPreference;
    }

    PreferenceScreen createScreenForCustomProxy() {
        // Returns the custom-proxy page with only its header. onCreate then adds the switch and
        // the address row.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.setTitle("Кастомный прокси");
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle("Кастомный прокси");
        screen.addPreference(category);
        return screen;
    }

    CheckBoxPreference createCheckBoxForCustomProxy() {
        // Switch for the custom proxy. A tap clears the alternate proxy through
        // Prefs.disableAlternateProxy and then passes the new checked state to
        // ExtraFeatures.setEnabledKateProxy.
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
        checkBoxPreference.setTitle("Включить кастомный прокси");
        checkBoxPreference.setKey("extra_custom_proxy");
        checkBoxPreference.setOnPreferenceClickListener(this);
        return checkBoxPreference;
    }

    Preference createPreferenceForCustomProxy() {
        // A plain row whose key only routes taps to onPreferenceClick. That method opens an alert
        // titled for the custom proxy with an empty message through ExtraFeatures.showAlertDialog.
        Preference preference = new Preference(this);
        preference.setTitle("Адрес и порт");
        preference.setKey("extra_input_proxy_data");
        preference.setSummary("Допустим ввод адреса в виде DNS или IP");
        preference.setOnPreferenceClickListener(this);
        return preference;
    }

    CheckBoxPreference createCheckBoxForRegistrationDate() {
        // Stores ex_ext_date with no listener. It is a different setting from the
        // extra_registration_date row on the profile menu page.
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
        checkBoxPreference.setTitle("Расширенная дата регистрации");
        checkBoxPreference.setKey("ex_ext_date");
        return checkBoxPreference;
    }

    CheckBoxPreference createCheckBoxForPhotoDate() {
        // Stores ex_ext_photo_date with no listener.
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
        checkBoxPreference.setTitle("Расширенная дата публикации фото");
        checkBoxPreference.setKey("ex_ext_photo_date");
        return checkBoxPreference;
    }

    EditTextPreference createEditTextForCustomHeaderText() {
        // Header-text entry. Its click listener sets needRestart as soon as the row is tapped,
        // before any text is entered, so cancelling the dialog still leads to the restart warning.
        EditTextPreference editTextPreference = new EditTextPreference(this);
        editTextPreference.setTitle("Текст в заголовке программы");
        editTextPreference.setKey("extra_header_title");
        editTextPreference.setOnPreferenceClickListener(this);
        return editTextPreference;
    }

    CheckBoxPreference createCheckBoxForPreviewPhoto() {
        // Stores ex_preview_disable with no listener.
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
        checkBoxPreference.setTitle("Отключить предпросмотр фото");
        checkBoxPreference.setSummary("Отключает открытие фотографии в полный размер во встроенной галерее");
        checkBoxPreference.setKey("ex_preview_disable");
        return checkBoxPreference;
    }

    CheckBoxPreference createCheckBoxForTabletUi() {
        // Tablet-interface switch. Each tap sets needRestart, even a second tap that puts the old
        // value back.
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
        checkBoxPreference.setTitle("Планшетный интерфейс");
        checkBoxPreference.setKey("ex_tablet_ui");
        checkBoxPreference.setOnPreferenceClickListener(this);
        return checkBoxPreference;
    }

    /**
     * Runs only for entries that registered this activity, and each of those has a key, so the
     * switch never gets a null key. For a checkbox, the framework's own click handling has already
     * toggled it before this method runs, so isChecked() gives the new state. Returning false lets
     * the framework finish its default handling, such as starting the support row's intent.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (preference.getKey()) {
            case "ex_news_disable":
            case "ex_wall_disable":
            case "ex_groups_disable":
            case "ex_messages_disable":
            case "ex_friends_disable":
            case "ex_photo_disable":
            case "ex_video_disable":
            case "ex_audio_disable":
            case "ex_cache_disable":
            case "ex_faves_disable":
            case "ex_comments_disable":
            case "ex_replies_disable":
            case "ex_stories_disable":
            case "ex_full_profile_disable":
            case "extra_header_title":
            case "ex_tablet_ui":
            case "key_force_phone_ui":
                // Marks that a restart is needed whenever any of these rows is tapped, whatever
                // value results. The warning then appears on the next press of Back.
                needRestart = true;
                break;
            case "qiwi":
                // A toast only. The support row's intent still opens afterwards, because the
                // method returns false.
                ExtraFeatures.showToast("Спасибо за поддержку! ^^", Toast.LENGTH_SHORT);
                break;
            case "extra_like_color":
                // Opens the colour chooser with this activity as context. Saving the chosen colour
                // happens elsewhere, through Prefs.setLikeColor.
                ExtraFeatures.showColorChoose(this);
                break;
            case "ex_proxy": {
                // The cast holds because only the checkbox made in createCheckboxProxy uses the
                // key ex_proxy. Example: the box has just been ticked, so isChecked() is true and
                // setEnabledKateProxy(false) is called.
                CheckBoxPreference proxyPreference = (CheckBoxPreference) preference;
                ExtraFeatures.setEnabledKateProxy(!proxyPreference.isChecked());
                break;
            }
            case "extra_input_proxy_data":
                // The dialog has the custom-proxy title and an empty message. Nothing is stored
                // under this row's key.
                ExtraFeatures.showAlertDialog("Кастомный прокси", "", this);
                break;
            case "extra_custom_proxy":
                // Order matters: the alternate proxy is switched off first, then the new checked
                // state is passed on. Ticking the box gives setEnabledKateProxy(true), and
                // unticking gives false.
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                Prefs.disableAlternateProxy();
                ExtraFeatures.setEnabledKateProxy(checkBoxPreference.isChecked());
        }
        // Always false, for every key, so no click is marked as fully handled here.
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean checkKeywordAndShowErrorIfNeed(String text) {
        // Substring test, so the keyword may sit anywhere in the text: "Сообщение прочитал
        // <Пользователь>" passes, and "Сообщение прочитано" fails. On failure it shows the error
        // dialog itself, and callers only decide what the boolean does.
        if (!text.contains(KEYWORD)) {
            ExtraFeatures.showAlertDialog(
                    "Ошибка",
                    "Не найдено ключевого слова \"" + KEYWORD + "\"",
                    Preferences.this);
            // The checkbox listener uses this false to refuse its change, and the text listener
            // uses it to untick the checkbox.
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // While a restart is pending, the first Back shows the warning and stays on this screen.
        if (needRestart) {
            // Cleared before the dialog is shown, so the next Back leaves the screen normally.
            needRestart = false;
            ExtraFeatures.showAlertDialog(
                    "Предупреждение",
                    "Требуется перезапуск приложения",
                    this);
        } else {
            // Without a pending restart, Back behaves as usual, leaving a sub-screen or closing
            // the activity.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the flag as the activity goes away.
        needRestart = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that carry an Intent are looked at. Any such result with request code
        // PREFERENCES is applied, whatever resultCode says.
        if (data != null) {
            switch (requestCode) {
                case PREFERENCES:
                    // Reads the colour extra, which falls back to 0 when the Intent lacks it. The
                    // value is then stored through Prefs.setLikeColor, so a missing extra saves 0
                    // as the colour.
                    int colorCode = data.getIntExtra("su.normedex.sovietkate.color_selected", 0);
                    Prefs.setLikeColor(colorCode);
            }
        }
        // The base class still sees every result, including those with other request codes or no
        // data.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
