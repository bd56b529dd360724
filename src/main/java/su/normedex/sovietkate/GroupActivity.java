/*
 * Shows a community's profile screen. onCreate wires the click listeners and count views, then
 * draws whatever the local database already holds through displayData. refreshInThread then
 * fetches the group and its wall count from the session on a worker thread. The session callbacks
 * write the fresh group to the database and keep contacts, links, status audio, the favourite flag
 * and the message-block flag in fields, then redraw on the UI thread. The options menu is rebuilt
 * from those fields each time it opens, and child screens report back through onActivityResult,
 * keyed by request codes 0 to 5.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.utils.Linkify;
import com.elvaza.utils.ShortcutHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.WallSubscriptions;

import java.net.URLEncoder;
import java.util.ArrayList;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.Contact;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Link;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.history.History;
import su.normedex.sovietkate.photoupload.AvatarUploader;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class GroupActivity extends BaseActivity{
    /**
     * Read from the intent in onCreate and 0 when the extra is missing. It is negated wherever it
     * is passed as an owner id, so group 42 becomes -42 for the wall, audio, photos, docs, avatar
     * upload and wall subscriptions.
     */
    private Long group_id = null;
    /**
     * The signed-in user's id, parsed from session.getMid() in onCreate. Every membership and role
     * lookup in the database pairs it with group_id.
     */
    private Long user_id = null;
    /**
     * The group as read from the local database by displayData. It is null until that read finds a
     * row, which is why several handlers check it or return early.
     */
    private Group g;
    /**
     * Filled only by the group callback, never from the database, so the contacts count shows 0
     * until a refresh answers.
     */
    private ArrayList<Contact> contacts;
    /**
     * Like contacts, this is set by the group callback. It can also be replaced by the list
     * returned from the links screen (request 4).
     */
    private ArrayList<Link> links;
    /**
     * When non-null, the status label gets a prefix and tapping the status opens an audio menu
     * instead of the status editor or viewer.
     */
    private Audio status_audio;
    /**
     * Null until the server answers, and while null neither favourite menu item appears. A value
     * of 1 shows the remove item; any other value shows the add item.
     */
    private Integer is_favorite;
    /**
     * Set to true only for pages (type 1) where the user is neither admin nor editor. It is
     * forwarded to the wall screen.
     */
    private boolean is_suggest;

    private TextView label_status;
    private TextView tv_albums_count;
    private TextView tv_audios_count;
    private TextView tv_contacts_count;
    private TextView tv_docs_count;
    private TextView tv_links_count;
    private TextView tv_members_count;
    private TextView tv_photos_count;
    private TextView tv_topics_count;
    private TextView tv_videos_count;
    private TextView tv_wall_count;

    private View docs;
    private View docs_separator;

    /**
     * Recomputed from the database on every displayData. It decides whether the join button is
     * shown and whether the leave item is in the menu.
     */
    private boolean is_join_group = false;
    /**
     * True when is_closed is 1 or 2. It changes the join button text and whether a successful join
     * records membership or only reports a sent request.
     */
    private boolean is_closed = false;

    private ImageView photo;
    private ImageView coverView;

    /**
     * Takes the long screen side on tablets and the short side on phones, then reserves a sixth or
     * a quarter of that as cover height. For example, a 1080x1920 phone gives 1080 / 4 = 270 px,
     * and a 1600x2560 tablet gives 2560 / 6 = 426 px.
     */
    private void adjustCoverViewSize() {
        Display display = getWindowManager().getDefaultDisplay();
        int width;
        if (KApplication.isTablet) {
            width = Math.max(display.getWidth(), display.getHeight());
        } else {
            width = Math.min(display.getWidth(), display.getHeight());
        }
        int height = width / (KApplication.isTablet ? 6 : 4);
        coverView.getLayoutParams().height = height;
    }

    /**
     * Runs the request on a worker thread and hides the progress bar once allowMessagesFromGroup
     * returns. Only a status of 1 clears is_messages_blocked, which switches the menu to the deny
     * item the next time it is prepared.
     */
    private void allowMessages() {
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.allowMessagesFromGroup(group_id, new Callback(GroupActivity.this) {
                    @Override
                    public void ready(Object data) {
                        int status = (Integer) data;
                        if (status == 1) {
                            is_messages_blocked = 0;
                        }
                    }
                }, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * The dialog index is passed straight on as the subscription type: 0 for all posts, 1 for
     * birthdays. The menu handler shows it only to admins or editors of a page.
     */
    private void choseSubscriptionType(){
        CharSequence[] items = new CharSequence[2];
        items[0] = getText(R.string.type_all);
        items[1] = getText(R.string.type_birthday);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.subscribe_to_group)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                subscribe(0);
                                break;
                            case 1:
                                subscribe(1);
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Wraps both cover sizes in a single Photo so the viewer can use the 800 version as the large
     * image and the 400 one as the normal source.
     */
    private void coverClick() {
        if (g == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, PhotoViewerActrivity.class);
        ArrayList<Photo> photos = new ArrayList<Photo>();
        Photo p = new Photo();
        p.src_big = g.cover_800;
        p.src = g.cover_400;
        photos.add(p);
        intent.putExtra("su.normedex.sovietkate.photos", photos);
        startActivity(intent);
    }

    /**
     * Mirror of allowMessages. Only a status of 1 marks messages as blocked, so the next menu
     * offers the allow item.
     */
    private void denyMessages() {
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.denyMessagesFromGroup(group_id, new Callback(GroupActivity.this) {
                    @Override
                    public void ready(Object data) {
                        int status = (Integer) data;
                        if (status == 1) {
                            is_messages_blocked = 1;
                        }
                    }
                }, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Builds the text from optional parts. The reason line appears only for reason values above 0,
     * and it indexes ban_reason_array directly, so reason 2 picks the third entry. The end line is
     * skipped when end_date is 0, and the comment line is skipped when the comment is null or
     * empty.
     */
    private void displayBanInfo(long end_date, String comment, Integer reason) {
        String message = getString(R.string.ban_info) + "\n";
        if (reason != null && reason > 0) {
            message += "\n" + getString(R.string.reason) + ": " + getResources().getStringArray(R.array.ban_reason_array)[reason];
        }
        if (end_date > 0) {
            message += "\n" + getString(R.string.till) + " " + Helper.getAgo(this, end_date);
        }
        if (comment != null && comment.length() > 0) {
            message += "\n" + getString(R.string.comment) + ": " + comment;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    /**
     * The group callback calls this, so the dialog is posted to the UI thread, and it is dropped
     * once the activity is finishing.
     */
    private void displayBanInfoInUiThread(final long end_date, final String comment, final Integer reason) {
        if (isFinishing()) return;
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                displayBanInfo(end_date,comment,reason);
            }});
    }


    /**
     * Redraws everything from the database copy and returns early, leaving the layout untouched,
     * when the group has no row yet. The whole body is wrapped in a catch of Throwable that
     * reports the error, so a failure partway leaves earlier views updated and later ones as they
     * were.
     */
    private void displayData() {

        try{
            g = KApplication.db.fetchGroupFull(group_id);
            if (g == null) {
                return;
            }
            // Must come after the null check, because getIsSuggest reads g.type.
            getIsSuggest();
            is_closed = g.is_closed == 1 || g.is_closed == 2;
            TextView tv;

            tv = (TextView) findViewById(R.id.tv_name);
            // For verified groups, two spaces are appended and an ImageSpan covers only the last
            // one. The badge therefore replaces that space, leaving one space between the name and
            // the badge. It is aligned to the baseline, and its drawable depends on whether the
            // theme is light.
            if (g.verified != null && g.verified == 1) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append(g.name);
                spannable.append("  ");// populate the Spannable with the text to display
                int icon = ThemeColorsHelper.isLightTheme() ? R.drawable.verified_green : R.drawable.verified_green_dark;
                spannable.setSpan(new ImageSpan(this, icon, 1), spannable.length()-1, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tv.setText(spannable); // display the image in the TextView

                // Sets an accessibility description made of the name followed by a fixed Russian
                // note that the page is confirmed.
                tv.setContentDescription(g.name+", страница подтверждена");
            } else {
                tv.setText(g.name);
            }

            tv = (TextView) findViewById(R.id.tv_type);
            tv.setText(getStringTypeGroup(this,g.type,g.is_closed));

            tv = (TextView) findViewById(R.id.tv_start_date);
            // The start date is shown only for events (type 2) with a positive timestamp. In other
            // cases the view keeps its layout visibility.
            if (g.type != null && g.type == 2 && g.start_date != null && g.start_date > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(Helper.getStringDate(g.start_date, this));
            }

            // Membership is taken from the local table, which the group, join and leave callbacks
            // keep in step with the server.
            is_join_group = KApplication.db.isJoinGroup(group_id, user_id);

            View join = (View) findViewById(R.id.tv_group_join);
            join.setVisibility(is_join_group ? View.GONE : View.VISIBLE);


            tv = (TextView) findViewById(R.id.tv_join);
            tv.setText(is_closed ? R.string.send_request_to_join : R.string.join);

            // The avatar loads from the medium photo URL with size 90 and the avatar stub as the
            // placeholder.
            KApplication.getImageLoader().DisplayImage(g.photo_medium, photo, true, 90, Helper.getAvaStubId(),
                    true);

            if (Build.VERSION.SDK_INT == 23 && g.description != null) {
                // replace soft hyphens with plain ones on API 23
                g.description = g.description.replace("\u00AD", "-");
            }

            // The description block appears only for non-empty text. Web links are turned into
            // spans, LinkMovementMethod makes them tappable, and a long press offers to copy the
            // whole text.
            if (g.description != null && g.description.length() > 0) {
                findViewById(R.id.group_description_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.dividerHeader).setVisibility(View.VISIBLE);

                SpannableStringBuilder ss = new SpannableStringBuilder(g.description);
                Linkify.addWebLinks(ss);
                ((TextView) findViewById(R.id.tv_description)).setText(ss);
                ((TextView) findViewById(R.id.tv_description)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) findViewById(R.id.tv_description)).setOnLongClickListener(descriptionLongClickListener);

            }
            // The wiki row is visible only when the group has a wiki page. Its divider is touched
            // only in the old layout, which is the only one that uses it here.
            if (g.wiki_page == null) {
                findViewById(R.id.group_menu_layout).setVisibility(View.GONE);
                if (isOldUI()) {
                    findViewById(R.id.dividerHeader2).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.group_menu_layout).setVisibility(View.VISIBLE);
                if (isOldUI()) {
                    findViewById(R.id.dividerHeader2).setVisibility(View.VISIBLE);
                }
            }

            // Shows "0" when contacts are null or empty, which is always the case before the first
            // network answer.
            tv_contacts_count.setText(contacts != null && contacts.size() > 0 ? String.valueOf(contacts.size()) : "0");
            tv_contacts_count.setVisibility(View.VISIBLE);


            // The members count is also guarded on the view itself, since it is the only count
            // checked for a missing view.
            if (g.members_count != null && tv_members_count != null) {
                tv_members_count.setText(String.valueOf(g.members_count));
                tv_members_count.setVisibility(View.VISIBLE);
            }
            tv_links_count.setText(links != null && links.size() > 0 ? String.valueOf(links.size()) : "0");
            tv_links_count.setVisibility(View.VISIBLE);
            // The status line can be absent, and updateLabelStatus hides the label in that case.
            updateLabelStatus(g.status);

            if (g.videos_count != null) {
                tv_videos_count.setText(String.valueOf(g.videos_count));
                tv_videos_count.setVisibility(View.VISIBLE);
            }
            if (g.topics_count != null) {
                tv_topics_count.setText(String.valueOf(g.topics_count));
                tv_topics_count.setVisibility(View.VISIBLE);
            }
            if (g.photos_count != null) {
                tv_photos_count.setText(String.valueOf(g.photos_count));
                tv_photos_count.setVisibility(View.VISIBLE);
            }
            if (g.albums_count != null) {
                tv_albums_count.setText(String.valueOf(g.albums_count));
                tv_albums_count.setVisibility(View.VISIBLE);
            }
            if (g.audios_count != null) {
                tv_audios_count.setText(String.valueOf(g.audios_count));
                tv_audios_count.setVisibility(View.VISIBLE);
            }
            // Non-pages with a known docs count show that count. Pages (type 1) hide the docs row,
            // plus its divider in the old layout. A non-page with a null count leaves the row as
            // it was.
            if ((g.type == null || g.type != 1) && g.docs_count != null) {
                tv_docs_count.setText(String.valueOf(g.docs_count));
                tv_docs_count.setVisibility(View.VISIBLE);
            } else {
                if (g.type != null && g.type == 1) {
                    docs.setVisibility(View.GONE);
                    if(isOldUI()) {
                        docs_separator.setVisibility(View.GONE);
                    }
                }
            }

            // Draws the cached wall count. callback_wall_count replaces it when the separate wall
            // request answers.
            displayWallCount(g.posts_count);

            boolean show_message_button = g.can_message != null && g.can_message;

            View messages = findViewById(R.id.tv_group_message);
            if (show_message_button) {
                messages.setVisibility(View.VISIBLE);
                ((ViewGroup) messages).getChildAt(0).setOnClickListener(messageClick);
                ((LinearLayout.LayoutParams) join.getLayoutParams()).rightMargin = Helper.getDIP(8);
            } else {
                messages.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) join.getLayoutParams()).rightMargin = 0;
            }

            View messages_divider = (View) findViewById(R.id.tv_group_message_divider);
            // The divider under the buttons shows whenever at least one of them is visible: the
            // join button for non-members, or the message button.
            if (!is_join_group || show_message_button) {
                messages_divider.setVisibility(View.VISIBLE);
            } else {
                messages_divider.setVisibility(View.GONE);
            }


            View tv_group_messages_read = (View) findViewById(R.id.tv_group_messages_read);
            View tv_group_messages_read_divider = (View) findViewById(R.id.tv_group_messages_read_divider);

            // The row for reading the group's messages is offered only when the group accepts
            // messages and the user is admin or editor there.
            if (g.can_message != null && g.can_message && KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
                tv_group_messages_read.setOnClickListener(messagesReadClick);
                tv_group_messages_read.setVisibility(View.VISIBLE);
                if(isOldUI()) {
                    tv_group_messages_read_divider.setVisibility(View.VISIBLE);
                }
            } else{
                tv_group_messages_read.setVisibility(View.GONE);
                if(isOldUI()) {
                    tv_group_messages_read_divider.setVisibility(View.GONE);
                }
            }

            // The goods row, and its divider in the old layout, follow the market flag. A null
            // flag counts as disabled.
            boolean market_enabled = g.market_enabled != null && g.market_enabled;
            if (market_enabled) {
                findViewById(R.id.tv_goods).setVisibility(View.VISIBLE);
                if(isOldUI()) {
                    findViewById(R.id.tv_goods_divider).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.tv_goods).setVisibility(View.GONE);
                if(isOldUI()) {
                    findViewById(R.id.tv_goods_divider).setVisibility(View.GONE);
                }
            }

            // Hides the cover when getCoverUrl returns null or empty. Otherwise it loads the
            // chosen size with the square stub as the placeholder.
            String coverUrl = getCoverUrl();
            if (!TextUtils.isEmpty(coverUrl)) {
                coverView.setVisibility(View.VISIBLE);
                KApplication.getImageLoader().DisplayImage(coverUrl, coverView, true, 800, Helper.getSquareStubId(), false);
                ExtraFeatures.hideCover(coverView);
            } else {
                coverView.setVisibility(View.GONE);
            }
        } catch (Throwable e){
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Callbacks call this, so the redraw is posted to the UI thread and skipped once the activity
     * is finishing.
     */
    private void displayDataOnUiThread() {
        if (isFinishing()) return;
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                displayData();
            }});
    }

    /**
     * Handles the full group request. An empty or null list only hides the progress bar. Otherwise
     * the first group syncs the membership row: a row is created when the server reports
     * membership and none exists locally, and deleted when the server reports no membership. The
     * group is then stored, and the per-request fields are set before the redraw so that
     * displayData reads the fresh data.
     */
    private Callback callback = new Callback(this){
        @Override
        public void ready(Object data){
            showProgressBar(false);
            ArrayList<Group> groups = (ArrayList<Group>) data;
            if (groups != null && groups.size() > 0) {
                Group group = groups.get(0);
                if (groups.get(0).is_member && !is_join_group){
                    KApplication.db.createUserGroup(user_id, group_id, group.is_admin, group.admin_level);
                }else{
                    if(!groups.get(0).is_member){
                        KApplication.db.deleteUserGroup(user_id, group_id);
                    }
                }
                KApplication.db.createOrUpdateGroup(groups.get(0), true);
                contacts = groups.get(0).contacts;
                links = groups.get(0).links;
                status_audio = groups.get(0).status_audio;
                is_favorite = groups.get(0).is_favorite;
                is_messages_blocked = groups.get(0).is_messages_blocked;
                displayDataOnUiThread();
                // The ban dialog appears only when the server sent a ban end date. A date of 0
                // still opens it, but without the end line.
                if (group.ban_info_end_date != null) {
                    displayBanInfoInUiThread(group.ban_info_end_date, group.ban_info_comment, group.ban_info_reason);
                }
            }
        }

        @Override
        public void error(Throwable e){
            showProgressBar(false);
            super.error(e);
        }
    };

    /**
     * Null until the server answers, and while null neither the allow nor the deny item appears. A
     * value of 1 means messages from the group are blocked.
     */
    Integer is_messages_blocked = null;

    /**
     * A null count leaves the wall count view unchanged.
     */
    private void displayWallCount(Integer wall_count){
        if (wall_count != null){
            tv_wall_count.setText(Integer.toString(wall_count));
            tv_wall_count.setVisibility(View.VISIBLE);
        }
    }

    private void displayWallCountInUiThread(final Integer wall_count){
        if (isFinishing()) return;
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                displayWallCount(wall_count);
            }});
    }

    /**
     * Stores the fresh wall count before showing it, so the next displayData shows the same
     * number. Errors are swallowed, leaving the cached count on screen.
     */
    private Callback callback_wall_count = new Callback(this){
        @Override
        public void ready(Object data){
            Integer wall_count = (Integer) data;
            KApplication.db.updateGroupWallCount(group_id, wall_count);
            displayWallCountInUiThread(wall_count);
        }

        @Override
        public void error(Throwable e){}
    };

    /**
     * Item ids are the cases in onOptionsItemSelected, and the third argument only sets display
     * order. Role-dependent items are decided by database lookups each time the menu is prepared.
     */
    @Override
    protected boolean fillMenuItems(Menu menu) {
        menu.add(0, 3, 1001, R.string.refresh);
        menu.add(0, 4, 1002, R.string.copy_link);
        if(is_join_group){
            menu.add(0, 2, 1003, R.string.leave_group);
        }
        menu.add(0, 1000, 1005, R.string.open_in_browser);
        // Because && binds tighter than ||, this reads as: a group (type 0), or an event (type 2)
        // whose start time in seconds is still ahead of the current time in seconds. Invites are
        // then allowed for moderators, or for anyone if the group is not closed.
        if (is_join_group && (g.type == 0 || g.type == 2 && g.start_date != null && g.start_date > System.currentTimeMillis() / 1000)){
            if (KApplication.db.isModerInGroup(user_id, group_id) || !is_closed) {
                menu.add(0, 14, 1015, R.string.invite_friends);
            }
        }
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id)){
            menu.add(0, 16, 1017, R.string.statistics);
        }
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id) || KApplication.db.isModerInGroup(user_id, group_id)) {
            menu.add(0, 10, 1111, R.string.group_menu_title);
        }

        if (is_favorite != null) {
            if (is_favorite == 1) {
                menu.add(0, 1024, 7023, R.string.fave_remove_group);
            } else {
                menu.add(0, 1023, 7023, R.string.fave_add_group);
            }
        }
        // The unsubscribe item needs both a stored subscription for -group_id and regular refresh
        // switched on. In every other case the subscribe item is shown.
        if (WallSubscriptions.getInstance().subscribed(-group_id) && UpdateService.regularRefreshEnabled()) {
            menu.add(0, 1026, 7024, R.string.unsubscribe_from_group);
        } else {
            menu.add(0, 1025, 7024, R.string.subscribe_to_group);
        }
        // The allow or deny item appears only when the group accepts messages and the blocked
        // state has been loaded.
        if (g != null && g.can_message != null && g.can_message == true && is_messages_blocked != null) {
            if (is_messages_blocked == 1) {
                menu.add(0, 1027, 7030, R.string.allow_messages);
            } else {
                menu.add(0, 1028, 7030, R.string.deny_messages);
            }
        }
        menu.add(0, 1029, 7040, R.string.create_shortcut);

        ExtraFeatures.hideItemsInGroupMenu(menu);

        return true;
    }

    /**
     * Shows the progress bar on the calling thread, then sends the request on a worker thread.
     * Only a status of 1 sets is_favorite to 1, so the next menu offers removal. An error only
     * hides the progress bar.
     */
    private void faveAddGroup() {
        final Callback fave_add_group_callback = new Callback(this) {

            @Override
            public void error(Throwable e) {
                showProgressBar(false);
            }

            @Override
            public void ready(Object data) {
                // Ignores the answer once the activity is finishing, so no toast or state change
                // happens after it closes.
                if (GroupActivity.this.isFinishing()) return;
                showProgressBar(false);
                Integer status = (Integer) data;
                if (status != null && status == 1) {
                    is_favorite = 1;
                    displayToast(R.string.successfully_faved);
                }
            }
        };
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.faveAddGroup(group_id, fave_add_group_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * Mirror of faveAddGroup. A status of 1 sets is_favorite to 0 so the add item returns.
     */
    private void faveRemoveGroup() {
        final Callback fave_remove_group_callback = new Callback(this) {

            @Override
            public void error(Throwable e) {
                showProgressBar(false);
            }

            @Override
            public void ready(Object data) {
                if (GroupActivity.this.isFinishing()) return;
                showProgressBar(false);
                Integer status = (Integer) data;
                if (status != null && status == 1) {
                    is_favorite = 0;
                    displayToast(R.string.successfully_unfaved);
                }
            }
        };
        showProgressBar(true);

        new Thread() {
            @Override
            public void run() {
                KApplication.session.faveRemoveGroup(group_id, fave_remove_group_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * Uses the same width rule as adjustCoverViewSize, then takes a third of it. Because of
     * integer division, the 800 cover is chosen once the width is at least 1203 px (1203 / 3 = 401
     * > 400). A 1080 px phone gives 360 and gets the 400 cover; a 2560 px tablet gives 853 and
     * gets the 800 cover.
     */
    private String getCoverUrl() {
        Display display = getWindowManager().getDefaultDisplay();
        int width;
        if (KApplication.isTablet) {
            width = Math.max(display.getWidth(), display.getHeight());
        } else {
            width = Math.min(display.getWidth(), display.getHeight());
        }

        int cover_width = width / 3;
        String res = cover_width > 400 ? g.cover_800 : g.cover_400;
        return res;
    }

    /**
     * Only marks the wall as suggest mode for pages where the user lacks the admin or editor role.
     */
    private void getIsSuggest(){
        if (g.type != null && 1 == g.type){
                if (!KApplication.db.isAdminOrEditorInGroup(user_id, group_id)){
                    is_suggest = true;
                }
        }
    }

    /**
     * One invited user who fails gets the normal error handling from Callback. With several users,
     * an error still shows the "invited" toast. The progress bar is hidden once groupsInvite
     * returns.
     */
    private void groupsInvite(final ArrayList<Long> user_ids) {
        Callback invite_callback = new Callback(this){
            @Override
            public void error(Throwable e) {
                if (user_ids.size() == 1){
                    super.error(e);
                } else {
                    displayToast(R.string.invited);
                }
            }

            @Override
            public void ready(Object data) {
            displayToast(R.string.invited);
            }
        };
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.groupsInvite(group_id, user_ids, invite_callback, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Reads the "old_group" preference from the application context. It defaults to false, which
     * selects the material layout and skips the divider views that only the old layout uses.
     */
    static boolean isOldUI() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("old_group", false);
    }

    /**
     * The result arrives in join_callback, which hides the progress bar shown here.
     */
    private void joinGroup() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.joinGroup(group_id, null, join_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * The result arrives in leave_callback, which hides the progress bar and removes the local
     * membership row on success.
     */
    private void leaveGroup() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.leaveGroup(group_id, leave_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * Issues two session requests from the caller's thread, which is why it is reached through
     * refreshInThread. The first is for the group with the listed fields, answered in callback;
     * the second is for the wall count of -group_id, answered in callback_wall_count.
     */
    private void refresh() {
        showProgressBar(true);

        ArrayList<Long> grids = new ArrayList<Long>();
        grids.add(group_id);

        if (KApplication.session == null) return;
        // The field list decides what displayData can show later; for example, counters feed the
        // section counts and cover feeds the banner.
        KApplication.session.getGroups(grids, "description,wiki_page,can_see_all_posts," +
                "contacts,members_count,links,start_date,status,counters,is_favorite,ban_info,verified,can_message,market,cover,is_messages_blocked", callback, this);
        if (KApplication.session == null) return;
        KApplication.session.getWallCount(-group_id, callback_wall_count, this);

    }
    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                refresh();
            }
        }.start();
    }

    /**
     * A result of "1" means the join worked. For closed groups only a "request sent" toast
     * appears, and no membership row is written, so the join button stays. For open groups a
     * plain-member row (not admin, level 0) is stored and the screen is redrawn, which hides the
     * join button.
     */
    private Callback join_callback = new Callback(this){
        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        }

        @Override
        public void ready(Object data){
            showProgressBar(false);
            String stat = (String) data;
            if (stat != null && stat.equals("1")){
                if (is_closed){
                    displayToast(R.string.join_request_sent);
                } else {
                    displayToast(R.string.join_complete);
                    KApplication.db.createUserGroup(user_id, group_id, false, 0);
                    displayDataOnUiThread();
                }
            }
        }
    };

    /**
     * A result of "1" removes the local membership row and redraws, so the join button comes back
     * and the leave item drops out of the next menu.
     */
    private Callback leave_callback = new Callback(this){
        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        }

        @Override
        public void ready(Object data){
            showProgressBar(false);
            String stat = (String) data;
            if (stat != null && stat.equals("1")){
                displayToast(R.string.unjoin_complete);
                KApplication.db.deleteUserGroup(user_id, group_id);
                displayDataOnUiThread();
            }
        }
    };

    /**
     * Returns true so the long press is consumed, and a link span does not also react to it.
     */
    private OnLongClickListener descriptionLongClickListener = new OnLongClickListener(){
        @Override
        public boolean onLongClick(View v) {
            TextView tv = (TextView) v;
            if (tv != null) {
                Helper.createCopyTextContextMenu(tv.getText().toString(), GroupActivity.this);
                return true;
            }
            return false;
        }};

    /**
     * When the fetched list is null or empty, it falls back to a single Photo built from
     * photo_big, or from photo_medium if there is no big photo. This means the viewer always gets
     * at least one item.
     */
    private void showAvatarImage(ArrayList<Photo> photos) {
        if (isFinishing()) return;
        Intent intent = new Intent();
        intent.setClass(this, PhotoViewerActrivity.class);
        if (null == photos) {
            photos = new ArrayList<Photo>();
        }
        if (photos.size() == 0) {
            Photo p = new Photo();
            if (g.photo_big != null) {
                p.src_big = g.photo_big;
            } else {
                p.src_big = g.photo_medium;
            }
            photos.add(p);
        }
        intent.putExtra("su.normedex.sovietkate.photos", photos);
        startActivity(intent);
    }

    /**
     * Opens the conversation with the group under the virtual user id that
     * User.groupIdToVirtualUserId derives from group_id.
     */
    protected void showMessageThread() {
        Intent intent = new Intent();
        intent.setClass(this, MessageThreadActivity.class);
        intent.putExtra("su.normedex.sovietkate.message_uid", User.groupIdToVirtualUserId(group_id));
        startActivity(intent);
    }

    /**
     * Entries depend on the user's roles, so each item carries a code and the clicked index is
     * mapped back through menuItems rather than used directly. For example, an editor who is
     * neither admin nor moderator sees only "set avatar" and "status".
     */
    private void showEditOptionsDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
            menuItems.add(new MenuItemDetails(R.string.set_avatar, 11));
        }

        if (KApplication.db.isAdminInGroup(user_id, group_id)) {
            menuItems.add(new MenuItemDetails(R.string.edit, 12));
            menuItems.add(new MenuItemDetails(R.string.contact_management, 18));
        }
        if (KApplication.db.isModerInGroup(user_id, group_id)) {
            // Join requests are listed only for groups (type null or 0) that are not open.
            if (g != null && (g.type == null || g.type == 0) && g.is_closed != 0) {
                menuItems.add(new MenuItemDetails(R.string.requests, 17));
            }
            menuItems.add(new MenuItemDetails(R.string.blacklist, 8));
        }
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
            menuItems.add(new MenuItemDetails(R.string.status_title, 19));
        }

        AlertDialog dialog = new AlertDialog.Builder(GroupActivity.this)
                .setTitle(R.string.group_menu_title)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int code = menuItems.get(which).code;
                        switch (code) {
                            case 8:
                                showGroupBlackList();
                                break;
                            case 11:
                                // Choosing a photo comes back through onActivityResult to
                                // photoChooserCallback, then to the upload options screen (request
                                // 0), and finally to AvatarUploader.
                                PhotoChooser.requestPhoto(GroupActivity.this, null, false, false, false, null);
                                break;
                            case 12:
                                showGroupSettingsActivity();
                                break;
                            case 17:
                                showRequestsToGroupActivity();
                                break;
                            case 18:
                                showManagementActivity();
                                break;
                            case 19:
                                showStatusAcivity();
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showGroupBlackList() {
        Intent intent = new Intent();
        intent.setClass(this, GroupBannedActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        startActivity(intent);
    }

    private void showGroupContacts() {
        Intent intent = new Intent();
        intent.setClass(this, GroupContactsActivity.class);
        intent.putExtra("su.normedex.sovietkate.contacts", contacts);
        startActivity(intent);
    }

    /**
     * Admins open the links screen for result 4 so that edited links can be returned. Other users
     * just view it.
     */
    private void showGroupLinks() {
        Intent intent = new Intent();
        intent.setClass(this, GroupLinksActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        intent.putExtra("su.normedex.sovietkate.links", links);
        if (KApplication.db.isAdminInGroup(user_id, group_id)) {
            startActivityForResult(intent, 4);
        } else {
            startActivity(intent);
        }
    }

    private void showGroupMembers() {
        Intent intent = new Intent();
        intent.setClass(this, GroupMembersActivity.class);
        intent.putExtra("su.normedex.sovietkate.gid", group_id);
        // Events (type 2) are flagged so the members screen can treat the list as event attendees.
        if (g != null && g.type != null && g.type == 2) {
            intent.putExtra("su.normedex.sovietkate.is_event", true);
        }
        startActivity(intent);
    }

    /**
     * Started for result 2, so a successful edit triggers a full refresh.
     */
    private void showGroupSettingsActivity() {
        Intent intent = new Intent(this, EditGroupActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        if (g != null && g.type != null) {
            intent.putExtra("su.normedex.sovietkate.group_type", g.type.intValue());
        }
        startActivityForResult(intent, 2);
    }

    /**
     * Lets a non-admin enter a group access token by hand. Input shorter than 50 characters is
     * ignored, and the dialog simply closes. A longer value is stored for this group, and the
     * group's dialogs are opened.
     */
    private void showGroupTokenDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.messages_in_public);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_with_small_edit_text, null);
        final EditText input = (EditText) view.findViewById(R.id.edittext_small);
        alert.setView(view);

        alert.setPositiveButton(R.string.authorize, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if (value.length() < 50) {
                    return;
                }
                KApplication.addGroupToken(value, group_id);
                startDialogs();
            }
        });

        alert.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Joining happens only after the user confirms. The negative button just closes the dialog.
     */
    private void showJoinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.join_quiestion)
                .setTitle(R.string.join)
                .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        joinGroup();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Leaving happens only after the user confirms. The negative button just closes the dialog.
     */
    private void showLeaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.leave_quiestion)
                .setTitle(R.string.leave_group)
                .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        leaveGroup();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only contacts with a user_id are passed to the management screen. When contacts have not
     * loaded, the extra is left out.
     */
    private void showManagementActivity() {
        Intent intent = new Intent();
        intent.setClass(this, GroupManagementActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        if (contacts != null) {
            ArrayList<Contact> withUserCounctacts = new ArrayList<Contact>();
            for (Contact c : contacts) {
                if (c.user_id != null) {
                    withUserCounctacts.add(c);
                }
            }
            intent.putExtra("su.normedex.sovietkate.contacts", withUserCounctacts);
        }
        startActivity(intent);
    }

    /**
     * Opens the member picker in friend-invite mode. Its result (request 1) returns user ids as
     * strings, which onActivityResult parses and passes to groupsInvite.
     */
    private void showMembersActivity() {
        Intent intent = new Intent();
        intent.setClass(this, CheckMembersActivity.class);
        intent.putExtra("su.normedex.sovietkate.friends_invite", true);
        startActivityForResult(intent, 1);
    }

    private void showRequestsToGroupActivity() {
        Intent intent = new Intent(this, RequestsToGroupActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        startActivity(intent);
    }

    private void showStatsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, StatsActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        startActivity(intent);
    }

    /**
     * Started for result 3, so the new status can be shown and offered for publishing.
     */
    private void showStatusAcivity() {
        Intent intent = new Intent();
        intent.setClass(this, StatusActivity.class);
        intent.putExtra("su.normedex.sovietkate.group_id", group_id);
        startActivityForResult(intent, 3);
    }

    /**
     * Shows the status text with a button that copies it. The status click listener calls this
     * only for a non-empty status.
     */
    private void showStatusDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(g.status)
                .setPositiveButton(R.string.close, null)
                .setNegativeButton(R.string.copy_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int n) {
                        Helper.copyText(g.status, GroupActivity.this);
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * This screen takes the group id under a plain "group_id" key, unlike most extras here, which
     * use the package prefix.
     */
    private void startDialogs() {
        Intent intent = new Intent();
        intent.setClass(this, DialogsActivity.class);
        intent.putExtra("group_id", group_id);
        startActivity(intent);
    }


    /**
     * The cases match the ids from fillMenuItems. The shortcut item (1029) has no return, so it
     * also falls through to the super call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 3:
                refreshInThread();
                return true;
            case 2:
                showLeaveDialog();
                return true;
            case 4:
                Helper.copyGroupLink(group_id, this);
                return true;
            case 1000:
                // Opens the group's web page, built from the "club" prefix plus the numeric id.
                Helper.openUrlInBrowser("http://vk.com/club" + group_id, this);
                return true;
            case 14:
                showMembersActivity();
                return true;
            case 10:
                showEditOptionsDialog();
                return true;
            case 16:
                showStatsActivity();
                return true;
            case 1023:
                faveAddGroup();
                return true;
            case 1024:
                faveRemoveGroup();
                return true;
            case 1025:
                // Admins or editors of a page first pick between all posts and birthdays. Everyone
                // else subscribes to all posts (type 0).
                if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id) && g.type != null && g.type == 1){
                    choseSubscriptionType();
                } else {
                    subscribe(0);
                }
                return true;
            case 1026:
                // After removing the subscription, regular refresh is turned off if the remaining
                // subscriptions no longer need it.
                WallSubscriptions.getInstance().unsubscribe(-group_id);
                WallSubscriptions.disableRegularRefreshIfRequired();
                displayToast(R.string.unsubscribed_from_group);
                return true;
            case 1027:
                allowMessages();
                return true;
            case 1028:
                denyMessages();
                return true;
            case 1029:
                ShortcutHelper.createGroupShortcutIcon(this, group_id);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes at once without a session, because parsing user_id and every request depend on it.
     * The view fields are all assigned before displayData, which writes to them. The cached data
     * is drawn first, and refreshInThread then brings fresh data.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session == null) {
            finish();
            return;
        }

        // Both layouts must provide the ids looked up below. Divider ids are touched only when the
        // old layout is active.
        setContentView(isOldUI() ? R.layout.group: R.layout.group_material);
        setHeaderTitle(R.string.group);

        setupMenuButton();
        setupRefreshButton();


        Intent intent = getIntent();
        group_id = intent.getLongExtra("su.normedex.sovietkate.group_id", 0);
        user_id = Long.parseLong(KApplication.session.getMid());

        findViewById(R.id.tv_topics).setOnClickListener(topicClickListener);
        findViewById(R.id.tv_goods).setOnClickListener(goodsClickListener);
        findViewById(R.id.tv_wall).setOnClickListener(wallClickListener);
        findViewById(R.id.tv_audios).setOnClickListener(audioClickListener);
        findViewById(R.id.tv_photo_albums).setOnClickListener(albumsClickListener);
        findViewById(R.id.tv_photos).setOnClickListener(allPhotosClickListener);
        findViewById(R.id.tv_videos).setOnClickListener(videoClickListener);
        findViewById(R.id.tv_join).setOnClickListener(joinClickListener);
        findViewById(R.id.tv_members).setOnClickListener(membersClickListener);
        findViewById(R.id.tv_contacts).setOnClickListener(contactsClickListener);
        findViewById(R.id.tv_links).setOnClickListener(linksClickListener);
        docs = (View)findViewById(R.id.tv_docs);
        docs.setOnClickListener(docsClickListener);
        docs_separator = (View) findViewById(R.id.tv_docs_divider);

        findViewById(R.id.group_menu_layout).setOnClickListener(groupMenuClickListener);
        photo = (ImageView)findViewById(R.id.iv_group_photo);
        photo.setOnClickListener(photoClickListener);

        tv_members_count = (TextView) findViewById(R.id.tv_members_count);
        tv_contacts_count = (TextView) findViewById(R.id.tv_contacts_count);
        tv_links_count = (TextView) findViewById(R.id.tv_links_count);

        label_status = (TextView) findViewById(R.id.label_status);
        label_status.setOnClickListener(statusClickListener);
        tv_videos_count = (TextView) findViewById(R.id.tv_videos_count);
        tv_topics_count = (TextView) findViewById(R.id.tv_topics_count);
        tv_photos_count = (TextView) findViewById(R.id.tv_photos_count);
        tv_albums_count = (TextView) findViewById(R.id.tv_albums_count);
        tv_audios_count = (TextView) findViewById(R.id.tv_audios_count);
        tv_docs_count = (TextView) findViewById(R.id.tv_docs_count);
        tv_wall_count = (TextView) findViewById(R.id.tv_wall_count);
        coverView = (ImageView) findViewById(R.id.cv_cover);
        // Sized before displayData makes the cover visible, so the image loads into a view of the
        // final height.
        adjustCoverViewSize();

        displayData();
        //autoRefresh
        refreshInThread();

        setButtonsBg();
        // Receives the cached group, or null when displayData found no row.
        History.addGroup(g);

        coverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                coverClick();
            }
        });

    }

    /**
     * An empty status hides the label. When a status audio exists, a fixed symbol is put in front
     * of the text before smileys are converted to images.
     */
    private void updateLabelStatus(String status){
        if (Helper.isNotEmpty(status)) {
            label_status.setVisibility(View.VISIBLE);
            if (status_audio != null)
                status = "\uD83D\uDCE2 " + status;
            CharSequence s = SmileHelper.getSmiledText(this, status);
            label_status.setText(s);
        } else {
            label_status.setVisibility(View.GONE);
        }
    }

    /**
     * The menu is cleared and refilled every time, so it follows the current is_join_group,
     * is_favorite, is_messages_blocked and subscription state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private OnClickListener topicClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, GroupTopicsActivity.class);
            // The topics screen takes the group id as a positive number in string form, while most
            // other screens get the negated owner id.
            intent.putExtra("su.normedex.sovietkate.gid", Long.toString(group_id));
            startActivity(intent);
        }
    };

    private OnClickListener goodsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, MarketAlbumsActivity.class);
            intent.putExtra("group_id", group_id);
            startActivity(intent);
        }
    };

    private OnClickListener wallClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, WallActivity2.class);
            // The wall screen takes the owner as a string user id, so group 42 is passed as "-42",
            // together with the suggest flag.
            intent.putExtra("su.normedex.sovietkate.user_id", Long.toString(group_id * -1));
            intent.putExtra("su.normedex.sovietkate.is_suggest", is_suggest);
            startActivity(intent);
        }
    };

    private OnClickListener audioClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowAudioAcivity(GroupActivity.this, -group_id);
        }
    };

    private OnClickListener albumsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowAlbumsAcivity(GroupActivity.this, -group_id);
        }
    };

    private OnClickListener allPhotosClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Helper.showAllPhotos(GroupActivity.this, Long.toString(-group_id));
        }
    };

    private OnClickListener videoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowVideosAcivity(GroupActivity.this, -group_id);
        }
    };

    private OnClickListener groupMenuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The wiki page title is URL-encoded and placed into a mobile pages URL whose owner id
            // is the negated gid. Without a group or a wiki page, nothing happens.
            if (g == null || g.wiki_page == null) return;
            String wiki_page = URLEncoder.encode(g.wiki_page);
			String url = "http://m.vk.com/pages?oid=-"+g.gid+"&p="+ wiki_page;
            Helper.showWebActivity(url,getString(R.string.wiki_page), GroupActivity.this);

        }
    };

    private OnClickListener joinClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showJoinDialog();
        }
    };

    private OnClickListener membersClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showGroupMembers();
        }
    };

    private OnClickListener contactsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // With no contacts loaded, or an empty list, the tap does nothing.
            if (contacts != null && contacts.size() > 0) {
                showGroupContacts();
            }
        }
    };

    private OnClickListener linksClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reads as (links present and non-empty) or admin, so admins can open an empty list to
            // add links.
            if (links != null && links.size() > 0 || KApplication.db.isAdminInGroup(user_id, group_id)) {
                showGroupLinks();
            }
        }
    };

    private OnClickListener docsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(GroupActivity.this, DocsActivity2.class);
            intent.putExtra("owner_id", -group_id);
            startActivity(intent);
        }
    };

    private OnClickListener photoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Fetches the group's avatar photos first and opens the viewer from
            // avatars_photos_callback.
            downloadAvatarsAlbum();
        }
    };

    private OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An admin or editor without a status audio edits the status. With a status audio,
            // anyone gets the audio context menu on a one-item list. Otherwise a non-empty status
            // opens in a dialog, and a tap on an empty one does nothing.
            if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id) && status_audio == null) {
                showStatusAcivity();
            } else {
                if (status_audio != null) {
                    ArrayList<Audio> audios = new ArrayList<Audio>();
                    audios.add(status_audio);

                    new AudioClickHelper(GroupActivity.this, null)
                                .CreateContextMenu(status_audio, false, audios, false, 11);
                } else {
                    if (g != null && Helper.isNotEmpty(g.status)){
                        showStatusDialog();
                    }
                }
            }
        }
    };

    private OnClickListener messageClick = new View.OnClickListener() {
        public void onClick(View v) {
            showMessageThread();
        }
    };

    private OnClickListener messagesReadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With a stored session for the group, dialogs open at once. Otherwise admins log in
            // for a group token (result 5), and others are asked to paste one.
            if (KApplication.getSession(group_id) != null) {
                startDialogs();
            } else {
                if (KApplication.db.isAdminInGroup(user_id, group_id)){
                    Intent intent = new Intent();
                    intent.setClass(GroupActivity.this, LoginActivity.class);
                    intent.putExtra("group_id", group_id);
                    GroupActivity.this.startActivityForResult(intent, 5);
                } else showGroupTokenDialog();
            }
        }
    };

    /**
     * Subscriptions are stored under the negated group id. Regular refresh is then switched on,
     * because the unsubscribe item only appears while it is enabled.
     */
    private void subscribe(final int subscription){
        WallSubscriptions.getInstance().subscribe(-group_id, subscription);
        WallSubscriptions.ensureRegularRefreshEnabled();
        displayToast(R.string.subscribed_to_group);
    }

    /**
     * Type null gives an empty string and type 1 gives the page label. Type 2 (event) maps
     * is_closed 0 and 1 to public and private, and anything else to a generic event label. All
     * other types map is_closed 0, 1 and 2 to open, closed and private group, and anything else to
     * the plain group label. For example, type 0 with is_closed 2 gives group_private_group.
     */
    public static String getStringTypeGroup(Activity context, Integer type, Integer is_closed) {
        if (type == null) {
            return "";
        } else if (type == 1) {
            return context.getString(R.string.page);
        } else if (type == 2) {
            if (is_closed != null && is_closed == 0) {
                return context.getString(R.string.group_public);
            } else if (is_closed != null && is_closed == 1) {
                return context.getString(R.string.group_private);
            } else {
                return context.getString(R.string.group_in);
            }
        } else {
            if (is_closed != null && is_closed == 0) {
                return context.getString(R.string.group_open_group);
            } else if (is_closed != null && is_closed == 1) {
                return context.getString(R.string.group_closed_group);
            } else if (is_closed != null && is_closed == 2) {
                return context.getString(R.string.group_private_group);
            } else {
                return context.getString(R.string.group);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to PhotoChooser first, which calls photoChooserCallback for its own
        // requests. The request codes below are then checked separately.
        PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);
        // Request 0 comes back from the upload options screen. Only the first chosen uri is
        // uploaded as the avatar of -group_id, with resize option 2 and rotation 0 as defaults. A
        // successful upload triggers a refresh through uploadCallback.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
            int resizeOption = data.getIntExtra("resize_option", 2);
            int rotation = data.getIntExtra("rotate", 0);
            AvatarUploader uploader = new AvatarUploader(this, uris.get(0), resizeOption, uploadCallback, rotation);
            uploader.upload(-group_id);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            refreshInThread();
        }
        // Ids come back as strings and are parsed to longs. When the extra is missing, no invite
        // is sent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ArrayList<String> uids = data.getStringArrayListExtra("su.normedex.sovietkate.user_ids");
                ArrayList<Long> uids_long = new ArrayList<Long>();
                if (uids != null) {
                    for (String uid : uids) {
                        uids_long.add(Long.parseLong(uid));
                    }
                    groupsInvite(uids_long);
                }
            }
        }
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The new status goes into the in-memory group and the label only; the database
                // copy updates on the next refresh. A non-empty status is then offered for
                // publishing on the group's wall.
                g.status = data.getStringExtra("new_status");
                updateLabelStatus(g.status);
                if (Helper.isNotEmpty(g.status)){
                    Helper.showPublishStatusDialog(GroupActivity.this, -group_id, g.status,true);
                }
            }
        }
        // A returned "links" extra replaces the list and its count directly. If the result has no
        // data at all, a full refresh is done instead.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Object obj = data.getSerializableExtra("links");
                if (obj != null) {
                    links = (ArrayList<Link>) obj;
                    tv_links_count.setText(String.valueOf(links.size()));
                }
            } else {
                refreshInThread();
            }
        }
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // The token from the login screen is stored for this group before opening its dialogs,
            // which is the same path as a manually entered token.
            KApplication.addGroupToken(data.getStringExtra("access_token"), group_id);
            startDialogs();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After a new avatar uploads, the whole group is fetched again so the new photo shows.
     */
    protected UploadCallback uploadCallback = new UploadCallback(){
        @Override
        public void success(ArrayList<Photo> photos){
            refreshInThread();
        }
    };

    /**
     * Chosen uris go to the upload options screen. Cancelling or picking from an album does
     * nothing here.
     */
    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback(){
        @Override
        public void canceled(){}

        @Override
        public void selected(ArrayList<Uri> uris){
            editPhotoBeforeUpload(uris);
        }

        public void selectedFromAlbum(ArrayList<String> recent) {}
    };
    /**
     * Started for request 0, so onActivityResult receives the edited uris together with the resize
     * and rotation choices.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
        Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 0);
    }

    /**
     * The progress bar is hidden once getPhotos returns on the worker thread, and the photos reach
     * avatars_photos_callback.
     */
    private void downloadAvatarsAlbum() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getPhotos(-group_id, -6L, null, null, true, avatars_photos_callback, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Passes the fetched list on as it is. showAvatarImage handles a null or empty list by falling
     * back to the group's own photo.
     */
    private Callback avatars_photos_callback = new Callback(this) {
        @Override
        public void ready(Object data) {
            ArrayList<Photo> photos = (ArrayList<Photo>) data;
            showAvatarImage(photos);
        }
    };

    /**
     * The header refresh button takes the same background path as the refresh menu item.
     */
    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }
}
