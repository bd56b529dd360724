/*
 * Drives the wall, news, comment and post screens under Robolectric against the StandIn server,
 * signing in with SignIn.as and polling with SignIn.until until lists that load in the background
 * show the rows expected. The helpers read a list by binding each adapter row afresh (texts, row,
 * position), follow a started activity by building it from the recorded intent, press dialog items
 * by their label (pick), and pass results back with receiveResult so the calling screen reacts as
 * it would after a real finish. Several tests also read the server's side, through
 * KApplication.session.api or the JSON that StandIn.held returns.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import su.normedex.sovietkate.api.WallMessage;

/**
 * Tests change the server's data (likes, new posts, hidden sources) and rely on
 * TestKApplication.onCreate calling StandIn.reset, so each test starts from the seeded data.
 */
@RunWith(RobolectricTestRunner.class)
public class WallAndNewsTest {

    /** The texts the list's rows show, as its adapter binds them. */
    static List<String> texts(ListView lv, int id) {
        List<String> l = new ArrayList<String>();
        ListAdapter a = lv.getAdapter();
        // getView with a null convertView inflates and binds a new row each time, so the result
        // follows the adapter's current data whether or not the list has laid out; with no adapter
        // yet the result is empty, which lets it be polled before the screen sets one.
        for (int i = 0; a != null && i < a.getCount(); ++i) {
            TextView tv = (TextView) a.getView(i, null, lv).findViewById(id);
            // Rows that lack the view, or hide it, add nothing, so an index in the result need not
            // match the adapter position; position gives that.
            if (tv != null && tv.getVisibility() == View.VISIBLE)
                l.add(tv.getText().toString());
        }
        return l;
    }

    static WallActivity2 openWall(long owner) {
        // KApplication.current must already exist, as it does once Robolectric has created the
        // application.
        Intent i = new Intent(KApplication.current, WallActivity2.class);
        // The owner travels as a string extra; a negative owner such as -1 opens a group's wall,
        // as the group check in the first test uses it.
        i.putExtra("su.normedex.sovietkate.user_id", Long.toString(owner));
        return Robolectric.buildActivity(WallActivity2.class, i).setup().get();
    }

    @Test
    public void wallListsSeededPosts() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall posts", () -> texts(lv, R.id.tv_posts_news_text).contains("Иван, с днём рождения!"));
        assertTrue(texts(lv, R.id.tv_posts_news_text).contains("Привет всем! Это моя первая запись."));
        // The author's name is polled on its own rather than asserted, so the test still passes if
        // the name is bound later than the text; row rebinds at each poll.
        SignIn.until("authors", () -> "Мария Смирнова".equals(text(row(lv, "Иван, с днём рождения!"), R.id.tv_posts_news_user_name)));
        // Who reposted Maria's post is asked of the wall it is on.
        row(lv, "Иван, с днём рождения!").findViewById(R.id.menu_button).performClick();
        pick(wall.getString(R.string.repost_inscribed));
        // getNextStartedActivity also removes this intent from the queue, so a later follow on the
        // same wall sees only starts made after it.
        assertEquals(1, shadowOf(wall).getNextStartedActivity().getLongExtra("su.normedex.sovietkate.owner_id", 0));
        final ListView gl = (ListView) openWall(-1).findViewById(R.id.listViewNews);
        SignIn.until("group wall", () -> texts(gl, R.id.tv_posts_news_text).contains("Встреча клуба в субботу."));
        SignIn.until("group author", () -> "Клуб любителей книг".equals(text(row(gl, "Встреча клуба в субботу."), R.id.tv_posts_news_user_name)));
    }

    /** The row of the list whose text view holds text. */
    static View row(ListView lv, String text) {
        // Matches only tv_posts_news_text, by exact whole text and whatever its visibility, and
        // returns the first match; a repost's row matches on the original's text, which that view
        // holds.
        for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
            View v = lv.getAdapter().getView(i, null, lv);
            TextView tv = (TextView) v.findViewById(R.id.tv_posts_news_text);
            if (tv != null && text.equals(tv.getText().toString()))
                return v;
        }
        // Fails the test instead of returning null, so callers never have to check the result.
        throw new AssertionError("no row " + text);
    }

    /** Starts the activity the screen asked for, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> c) {
        ShadowActivity s = shadowOf(from);
        Intent i = s.peekNextStartedActivity();
        // Peeking first lets a wrong activity fail this assertion while its intent is still
        // queued.
        assertEquals(c.getName(), i.getComponent().getClassName());
        // Consumed only after the check, so the next follow on the same screen sees the next
        // start.
        s.getNextStartedActivity();
        // setup runs create, start, postCreate, resume and visible, so the returned screen is
        // already showing.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Presses the item with this text in the dialog on screen. */
    static void pick(String item) {
        // Takes the dialog Robolectric recorded last, so it must be called right after the action
        // that opens the list dialog; the cast fails if that dialog is no support AlertDialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); ++i)
            if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                // The position also serves as the id; idling the main looper afterwards lets
                // whatever the click posted run before the caller looks.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no item " + item);
    }

    /** The post as the stand-in holds it, read through the app's Api. */
    static WallMessage post(long owner, long id) {
        ArrayList<String> ids = new ArrayList<String>();
        // The id is the owner and the post joined by an underscore: owner 1 and post 2 give "1_2".
        ids.add(owner + "_" + id);
        try {
            // Runs on the test thread; any failure, including an empty answer that makes get(0)
            // throw, surfaces as a RuntimeException.
            return KApplication.session.api.getWallMessage(ids).get(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void newPostAppearsOnWall() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> lv.getAdapter().getCount() > 0);
        // This menu item must start WallPostActivity for a result; the request is peeked before
        // follow consumes the queued start, so its intent is still there to pass back later.
        shadowOf(wall).clickMenuItem(58);
        ShadowActivity.IntentForResult req = shadowOf(wall).peekNextStartedActivityForResult();
        WallPostActivity post = follow(wall, WallPostActivity.class);
        // The first press, with the text field still empty, must only toast the prompt and leave
        // the screen open with its button enabled.
        post.findViewById(R.id.btn_save).performClick();
        assertEquals(post.getString(R.string.input_post_text), ShadowToast.getTextOfLatestToast());
        assertTrue("an empty post is not sent", post.findViewById(R.id.btn_save).isEnabled() && !post.isFinishing());
        ((EditText) post.findViewById(R.id.tb_new_post_text)).setText("Новая запись со стены");
        post.findViewById(R.id.btn_save).performClick();
        SignIn.until("post saved", post::isFinishing);
        // Robolectric does not deliver a result by itself; this hands the finished screen's result
        // code to the wall, as Android would on finish.
        shadowOf(wall).receiveResult(req.intent, shadowOf(post).getResultCode(), null);
        SignIn.until("new post on wall", () -> texts(lv, R.id.tv_posts_news_text).contains("Новая запись со стены"));
    }

    @Test
    public void newsShowsPostsOfFriendsAndGroups() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        final ListView lv = (ListView) news.findViewById(R.id.lv_posts_news_list);
        // Moving the main looper's clock a second lets work the screen posted with a delay run
        // before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        SignIn.until("news", () -> texts(lv, R.id.tv_posts_news_text).contains("Хорошая погода сегодня."));
        assertTrue(texts(lv, R.id.tv_posts_news_text).contains("В городе открылся новый парк."));
        assertEquals("Мария Смирнова", text(row(lv, "Хорошая погода сегодня."), R.id.tv_posts_news_user_name));
        assertEquals("Клуб любителей книг", text(row(lv, "Встреча клуба в субботу."), R.id.tv_posts_news_user_name));

        // The source «Друзья» shows the friends' posts alone; so does the user's news list of them,
        // which the sources dialog offers once the lists have come (3 s after the screen opened).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Each poll opens the sources menu, counts its entries and dismisses it again, so no
        // dialog is left over; a count of 8 is taken as the sign that the user's news lists have
        // arrived.
        SignIn.until("news lists", () -> {
            shadowOf(news).clickMenuItem(61);
            int n = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount();
            ShadowDialog.getLatestDialog().dismiss();
            return n == 8;
        });
        // Each position is checked by its label before it is clicked, so a shift in the dialog's
        // order fails on the label rather than as a wrong list.
        for (int source : new int[]{7, 1}) {
            shadowOf(news).clickMenuItem(61);
            ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Друзья", String.valueOf(sources.getAdapter().getItem(source)));
            sources.performItemClick(sources.getAdapter().getView(source, null, sources), source, source);
            // The list must then hold exactly one post, not merely contain it, so posts from other
            // sources must be gone.
            SignIn.until("friends' news", () -> texts(lv, R.id.tv_posts_news_text).equals(java.util.Arrays.asList("Хорошая погода сегодня.")));
        }

        // Rebuilt from its saved state, the screen keeps a single news list.
        NewsActivity rebuilt = Robolectric.buildActivity(NewsActivity.class).setup().recreate().get();
        // recreate destroys the activity and rebuilds it from its saved state; the count of 1
        // rules out a restored fragment and a newly added one both being present.
        assertEquals(1, rebuilt.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof NewsFragment).count());
    }

    @Test
    public void newsCommentsShowLatestComment() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        NewsCommentsActivity a = Robolectric.buildActivity(NewsCommentsActivity.class).setup().get();
        // Selects the tab by its label directly, without a tab click.
        a.onTabSelected("Online");
        final ListView lv = (ListView) a.findViewById(R.id.posts_news_list);
        SignIn.until("commented posts", () -> texts(lv, R.id.tv_posts_news_text).contains("Привет всем! Это моя первая запись."));
        View post = row(lv, "Привет всем! Это моя первая запись.");
        android.view.ViewGroup comments = (android.view.ViewGroup) post.findViewById(R.id.comments_container);
        // Only one comment is shown under the post, the latest, although the full comment list
        // tested below finds two on the same post.
        assertEquals(1, comments.getChildCount());
        assertEquals("Спасибо!", text(comments.getChildAt(0), R.id.tv_wall_comment_text));
        assertEquals("Иван Петров", text(comments.getChildAt(0), R.id.tv_wall_comment_name));
    }

    @Test
    public void commentsShowAndNewCommentAppears() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> texts(lv, R.id.tv_posts_news_text).contains("Привет всем! Это моя первая запись."));
        // The button is pressed on a freshly bound row, not on one the list drew.
        row(lv, "Привет всем! Это моя первая запись.").findViewById(R.id.comments_view).performClick();
        CommentsActivity comments = follow(wall, CommentsActivity.class);
        final ListView cl = (ListView) comments.findViewById(R.id.lv_comment_list);
        SignIn.until("comments", () -> texts(cl, R.id.commented_text).contains("Отличное фото!"));
        assertTrue(texts(cl, R.id.commented_text).contains("Спасибо!"));
        // Posts the comment through NewCommentActivity and hands its result back; the list must
        // then show the new text.
        commentFromAttachmentScreen(comments, "Полностью согласна");
        SignIn.until("new comment", () -> texts(cl, R.id.commented_text).contains("Полностью согласна"));
        // Liked, and the list sorted by likes, the new comment comes before the unliked "Спасибо!".
        commentMenu(comments, "Полностью согласна", R.string.like);
        shadowOf(comments).clickMenuItem(2);
        // The new comment was already waited for, so its position here is never -1, which would
        // otherwise satisfy the comparison.
        SignIn.until("sorted by likes", () -> position(cl, R.id.commented_text, "Полностью согласна") < position(cl, R.id.commented_text, "Спасибо!"));
    }

    @Test
    public void replyToCommentGoesToItsThread() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> texts(lv, R.id.tv_posts_news_text).contains("Привет всем! Это моя первая запись."));
        row(lv, "Привет всем! Это моя первая запись.").findViewById(R.id.comments_view).performClick();
        CommentsActivity comments = follow(wall, CommentsActivity.class);
        final ListView cl = (ListView) comments.findViewById(R.id.lv_comment_list);
        SignIn.until("comments", () -> position(cl, R.id.commented_text, "Отличное фото!") >= 0);
        // Replying through the comment's menu fills the field with the author's first name and a
        // comma, which the next assertion pins.
        commentMenu(comments, "Отличное фото!", R.string.need_reply);
        EditText et = (EditText) comments.findViewById(R.id.message_text);
        assertEquals("Мария, ", et.getText().toString());
        et.append("рад, что понравилось");
        comments.findViewById(R.id.btn_send).performClick();
        // The reply must appear after the comment it answers, not merely appear.
        SignIn.until("reply shown", () -> position(cl, R.id.commented_text, "Мария, рад, что понравилось") > position(cl, R.id.commented_text, "Отличное фото!"));
        boolean found = false;
        // Reads the comments back from the server on this thread through the app's Api, checking
        // the first 100; reply_to_cid 1 is the id of the comment answered.
        for (su.normedex.sovietkate.api.Comment c : KApplication.session.api.getWallComments(1L, 1L, 0, 100, false, null, 1).comments)
            found |= c.message.equals("Мария, рад, что понравилось") && c.reply_to_cid == 1;
        assertTrue("reply to comment 1 on the stand-in", found);
        // A reply sent from the attachment screen leaves the next comment top-level.
        commentMenu(comments, "Отличное фото!", R.string.need_reply);
        commentFromAttachmentScreen(comments, "Мария, и ещё");
        // The same field as before; setText replaces whatever it held, so this comment is sent
        // without a reply prefix.
        et.setText("Всем спасибо");
        comments.findViewById(R.id.btn_send).performClick();
        SignIn.until("comment shown", () -> position(cl, R.id.commented_text, "Всем спасибо") >= 0);
        // Reset so the earlier reply cannot satisfy this check.
        found = false;
        for (su.normedex.sovietkate.api.Comment c : KApplication.session.api.getWallComments(1L, 1L, 0, 100, false, null, 0).comments)
            found |= c.message.equals("Всем спасибо") && c.reply_to_cid == 0;
        assertTrue("top-level comment on the stand-in", found);
    }

    @Test
    public void postScreenAsksServerWhetherCommentsAreOpen() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> position(lv, R.id.tv_posts_news_text, "Иван, с днём рождения!") >= 0);
        // Maria's post on Ivan's wall; its comments are closed after the wall was read.
        KApplication.session.api.wallCloseComments(1, 2);
        // The finally reopens the post's comments whether or not an assertion fails.
        try {
            int i = position(lv, R.id.tv_posts_news_text, "Иван, с днём рождения!");
            // Passes the adapter's own item id, as a tap on the row would.
            lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
            final WallMessageActivity post = follow(wall, WallMessageActivity.class);
            // Each poll presses the comments button and reads can_post from the intent it starts,
            // taking true when the extra is absent, so the loop ends only once the post screen
            // knows the comments are closed; each intent is consumed, so the next press starts
            // afresh.
            SignIn.until("comments closed", () -> {
                post.findViewById(R.id.btn_comments).performClick();
                return !shadowOf(post).getNextStartedActivity().getBooleanExtra("can_post", true);
            });
            post.findViewById(R.id.btn_comments).performClick();
            CommentsActivity comments = follow(post, CommentsActivity.class);
            // With comments closed, the comment screen's writing row must be GONE.
            assertEquals(View.GONE, comments.findViewById(R.id.rl_write).getVisibility());
        } finally {
            KApplication.session.api.wallOpenComments(1, 2);
        }
    }

    /** Waits until the stand-in, read through the app's Api, holds the post's like state. */
    static void untilLikes(long owner, long id, long count, boolean mine) {
        // Reads the post twice per poll, in two requests; the count and the flag must both match
        // within the same poll.
        SignIn.until("likes " + count, () -> post(owner, id).like_count == count && post(owner, id).user_like == mine);
    }

    @Test
    public void likeButtonChangesCountOnServer() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> texts(lv, R.id.tv_posts_news_text).contains("Привет всем! Это моя первая запись."));
        // The count is read from the server, not from the row, so the check does not depend on how
        // the row formats it.
        final long before = post(1, 1).like_count;
        row(lv, "Привет всем! Это моя первая запись.").findViewById(R.id.likes_view).performClick();
        untilLikes(1, 1, before + 1, true);
        // A post with 2 likes must then show "3" in its row.
        SignIn.until("count shown", () -> String.valueOf(before + 1).equals(text(row(lv, "Привет всем! Это моя первая запись."), R.id.tv_posts_news_like_count)));
    }

    @Test
    public void likeOnPostScreenTogglesBothWays() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> position(lv, R.id.tv_posts_news_text, "Иван, с днём рождения!") >= 0);
        int i = position(lv, R.id.tv_posts_news_text, "Иван, с днём рождения!");
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
        WallMessageActivity post = follow(wall, WallMessageActivity.class);
        // The user's like is already on this post: the first press must lower the count by one and
        // clear user_like, the second restore both, so 5 goes to 4 and back to 5.
        long before = post(1, 2).like_count;
        // Read from the decor view, since the count sits somewhere in the screen's layout rather
        // than in a list row.
        assertEquals(String.valueOf(before), text(post.getWindow().getDecorView(), R.id.timeline_like_count));
        post.findViewById(R.id.btn_likes).performClick();
        untilLikes(1, 2, before - 1, false);
        post.findViewById(R.id.btn_likes).performClick();
        untilLikes(1, 2, before, true);
        assertEquals(String.valueOf(before), text(post.getWindow().getDecorView(), R.id.timeline_like_count));
    }

    @Test
    public void repostAddsPostToOwnWall() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(2);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> texts(lv, R.id.tv_posts_news_text).contains("Хорошая погода сегодня."));
        row(lv, "Хорошая погода сегодня.").findViewById(R.id.reposts_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(wall.getString(2131624966));
        // The latest dialog is now the one the picked item opened, with the text field for the
        // reposter's words and a positive button.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.EditTextNewWallPost)).setText("Согласен!");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.until("reposted", () -> wall.getString(R.string.message_posted).equals(ShadowToast.getTextOfLatestToast()));
        // The row's reposts count must equal the server's count for post 2_5, whatever that is
        // after the repost.
        SignIn.until("reposts count", () -> String.valueOf(post(2, 5).reposts_count).equals(text(row(lv, "Хорошая погода сегодня."), R.id.tv_reposts_count)));
        WallActivity2 mine = openWall(1);
        final ListView ml = (ListView) mine.findViewById(R.id.listViewNews);
        // The original's text is the post's, the reposter's words are copy_text (repostCompatibilityHack).
        SignIn.until("repost on own wall", () -> texts(ml, R.id.copy_text).contains("Согласен!"));
        // row matches the main text view, which on a repost holds the original's text.
        View repost = row(ml, "Хорошая погода сегодня.");
        assertEquals("Согласен!", ((TextView) repost.findViewById(R.id.copy_text)).getText().toString());
        assertEquals("Мария Смирнова", ((TextView) repost.findViewById(R.id.original_name)).getText().toString());
    }

    /** The row whose view id holds text. */
    static int position(ListView lv, int id, String text) {
        // Unlike row, it matches only visible views and returns -1 instead of failing, which lets
        // until loops wait for a row to appear or, as in the hiding test, to vanish.
        for (int i = 0; i < lv.getAdapter().getCount(); ++i) {
            TextView tv = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(id);
            if (tv != null && tv.getVisibility() == View.VISIBLE && text.equals(tv.getText().toString()))
                return i;
        }
        return -1;
    }

    /** Opens the menu of the comment with this text and presses the item with this label. */
    static void commentMenu(CommentsActivity comments, String text, int item) {
        ListView cl = (ListView) comments.findViewById(R.id.lv_comment_list);
        int i = position(cl, R.id.commented_text, text);
        // Tapping the comment's row opens its menu; the position doubles as its id.
        cl.performItemClick(cl.getAdapter().getView(i, null, cl), i, i);
        // The label is resolved from the string resource, so the match follows whatever locale the
        // test runs in.
        pick(comments.getString(item));
    }

    /** Writes a comment on the attachment screen, saves it and hands the result back to the comments. */
    static void commentFromAttachmentScreen(CommentsActivity comments, String text) {
        comments.findViewById(R.id.add_attachment).performClick();
        ShadowActivity.IntentForResult req = shadowOf(comments).peekNextStartedActivityForResult();
        NewCommentActivity add = follow(comments, NewCommentActivity.class);
        ((EditText) add.findViewById(R.id.tb_new_comment_text)).setText(text);
        add.findViewById(R.id.btn_new_comment_save).performClick();
        SignIn.until("comment saved", add::isFinishing);
        // Unlike the post screens, the result's data intent is passed back along with its code.
        shadowOf(comments).receiveResult(req.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    static String text(View v, int id) {
        // A view lacking the id fails with NullPointerException here rather than giving null.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void repostShowsOriginalTextAndReposterWordsInNewsPostAndEdit() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // The repost is made through the Api before the news screen opens, so the screen's first
        // fetch already holds it.
        KApplication.session.api.repostWallPost("wall-2_4", "Наконец-то парк!", null, null, null);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        final ListView lv = (ListView) news.findViewById(R.id.lv_posts_news_list);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        SignIn.until("repost in news", () -> position(lv, R.id.copy_text, "Наконец-то парк!") >= 0);
        int i = position(lv, R.id.copy_text, "Наконец-то парк!");
        View item = lv.getAdapter().getView(i, null, lv);
        // In news a repost's row shows the original's text in the main text view, the reposter's
        // words in copy_text and the original's source in original_name.
        assertEquals("В городе открылся новый парк.", text(item, R.id.tv_posts_news_text));
        assertEquals("Новости города", text(item, R.id.original_name));
        lv.performItemClick(item, i, lv.getAdapter().getItemId(i));
        WallMessageActivity post = follow(news, WallMessageActivity.class);
        // The post screen keeps the same split inside its container: original in news_text, the
        // reposter's words in copy_text.
        assertEquals("В городе открылся новый парк.", text(post.findViewById(R.id.layout_activity_wall_car_container), R.id.news_text));
        assertEquals("Наконец-то парк!", text(post.findViewById(R.id.layout_activity_wall_car_container), R.id.copy_text));

        // Editing the repost on the wall edits the reposter's words.
        WallActivity2 wall = openWall(1);
        final ListView wl = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("repost on wall", () -> position(wl, R.id.copy_text, "Наконец-то парк!") >= 0);
        wl.getAdapter().getView(position(wl, R.id.copy_text, "Наконец-то парк!"), null, wl).findViewById(R.id.menu_button).performClick();
        pick(wall.getString(R.string.edit_post_link));
        ShadowActivity.IntentForResult req = shadowOf(wall).peekNextStartedActivityForResult();
        WallPostActivity edit = follow(wall, WallPostActivity.class);
        EditText et = (EditText) edit.findViewById(R.id.tb_new_post_text);
        // The editor opens holding the reposter's words, not the original's text.
        assertEquals("Наконец-то парк!", et.getText().toString());
        et.setText("Парк открыт!");
        edit.findViewById(R.id.btn_save).performClick();
        SignIn.until("edit saved", edit::isFinishing);
        shadowOf(wall).receiveResult(req.intent, shadowOf(edit).getResultCode(), null);
        SignIn.until("edited repost", () -> position(wl, R.id.copy_text, "Парк открыт!") >= 0);
        // After the edit the original's text must be unchanged in the same row.
        assertEquals("В городе открылся новый парк.", text(wl.getAdapter().getView(position(wl, R.id.copy_text, "Парк открыт!"), null, wl), R.id.tv_posts_news_text));
    }

    @Test
    public void wallPagesByOffsetInBothOrders() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        for (int i = 1; i <= 23; ++i) {
            // The posts go on wall 3 through the Api, with a short pause between them, before the
            // wall is opened.
            KApplication.session.api.createWallPost(3, "Запись " + i, null, null, false, false, false, null, null, null, 0, false, null, null);
            Thread.sleep(60);
        }
        List<String> expected = new ArrayList<String>();
        // expected is the server's own order for up to 100 posts on wall 3 and serves as the
        // reference for both orders.
        for (WallMessage m : KApplication.session.api.getWallMessages(3L, 100, 0, null).items)
            expected.add(m.text);
        WallActivity2 wall = openWall(3);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        // The first page holds 20 rows, so with 23 or more posts a second page must follow once
        // the list is scrolled to its end.
        SignIn.until("first page", () -> lv.getAdapter().getCount() == 20);
        assertEquals(expected.subList(0, 20), texts(lv, R.id.tv_posts_news_text));
        scrollToEnd(lv);
        SignIn.until("next page", () -> lv.getAdapter().getCount() == expected.size());
        assertEquals(expected, texts(lv, R.id.tv_posts_news_text));

        // Oldest first: the first page is the wall's end, and the next page the posts before it.
        // Read from the list's top: at its end the list would ask for the next page at once.
        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(wall).clickMenuItem(1013);
        List<String> reversed = new ArrayList<String>(expected);
        java.util.Collections.reverse(reversed);
        // Reversed, the first page is the oldest 20: with 23 posts, expected's entries 22 down to
        // 3.
        SignIn.until("oldest first", () -> texts(lv, R.id.tv_posts_news_text).equals(reversed.subList(0, 20)));
        scrollToEnd(lv);
        SignIn.until("older page", () -> lv.getAdapter().getCount() == expected.size());
        assertEquals(reversed, texts(lv, R.id.tv_posts_news_text));
    }

    static void scrollToEnd(ListView lv) {
        // Selecting the last row and moving the clock 100 ms lets the list lay out to its end,
        // where the screen asks for the next page.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void goToDateMovesWallToThatDate() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> texts(lv, R.id.tv_posts_news_text).contains("Иван, с днём рождения!"));
        shadowOf(wall).clickMenuItem(1014);
        // The menu item must open a DatePickerDialog; the cast fails otherwise.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Between Ivan's first post (14 November 2023) and Maria's (16 November).
        picker.updateDate(2023, java.util.Calendar.NOVEMBER, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list must then hold exactly one post, only those up to the chosen day.
        SignIn.until("wall from that date", () -> texts(lv, R.id.tv_posts_news_text).equals(java.util.Arrays.asList("Привет всем! Это моя первая запись.")));
    }

    @Test
    public void smileKeyboardShowsAnImageOnEachButton() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> lv.getAdapter().getCount() > 0);
        shadowOf(wall).clickMenuItem(58);
        WallPostActivity post = follow(wall, WallPostActivity.class);
        post.findViewById(R.id.add_smile).performClick();
        // The smile panel opens as a popup window, found as the latest one recorded by the
        // application's shadow.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.pager);
        int buttons = 0;
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Each page is selected and the looper idled so the pager creates that page's grid,
            // which it finds by a tag equal to the page number.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            android.widget.GridView grid = (android.widget.GridView) pager.findViewWithTag(page);
            for (int i = 0; i < grid.getAdapter().getCount(); i++, buttons++) {
                android.widget.ImageView iv = (android.widget.ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.single_smile_holder_iv);
                assertTrue("smile " + page + "/" + i, iv.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                        && ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap() != null);
            }
        }
        // Counted over all pages, the buttons must number exactly SmileHelper.resources.length.
        assertEquals(com.elvaza.utils.SmileHelper.resources.length, buttons);
    }

    @Test
    public void scheduledPostShowsItsDateOnce() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        WallActivity2 wall = openWall(1);
        final ListView lv = (ListView) wall.findViewById(R.id.listViewNews);
        SignIn.until("wall", () -> lv.getAdapter().getCount() > 0);
        shadowOf(wall).clickMenuItem(58);
        WallPostActivity post = follow(wall, WallPostActivity.class);
        post.findViewById(R.id.btn_add_attachment).performClick();
        pick(post.getString(R.string.publishing));
        // Peeked before follow consumes the start, to pass the chosen date back afterwards.
        ShadowActivity.IntentForResult req = shadowOf(post).peekNextStartedActivityForResult();
        PublishDateActivity when = follow(post, PublishDateActivity.class);
        when.findViewById(R.id.btn_save).performClick();
        // The data intent carries publish_date back to the post screen, which shows it in
        // ll_publish_date.
        shadowOf(post).receiveResult(req.intent, shadowOf(when).getResultCode(), shadowOf(when).getResultIntent());
        String shown = SignInAndMessagesTest.texts(post.findViewById(R.id.ll_publish_date));
        // Splitting on the label gives one more piece than its number of occurrences, so a text
        // that names it once gives 2 pieces and a count of 1.
        assertEquals(shown, 1, shown.split("Дата публикации").length - 1);
        ((EditText) post.findViewById(R.id.tb_new_post_text)).setText("Запись на завтра");
        post.findViewById(R.id.btn_save).performClick();
        SignIn.until("post saved", post::isFinishing);
        // StandIn.held returns the stored posts as JSON text; the last one is taken as the post
        // just saved, and its publish_date must equal the one PublishDateActivity returned.
        org.json.JSONArray posts = new org.json.JSONArray(standin.StandIn.held("post"));
        assertEquals(shadowOf(when).getResultIntent().getLongExtra("publish_date", 0), posts.getJSONObject(posts.length() - 1).getLong("publish_date"));
    }

    /** The sources the stand-in holds as hidden from user 1's news. */
    private static String hiddenFromNews() {
        // Gives the JSON text of user 1's _news_banned array, the string "null" when that user has
        // no such field, and null when no user 1 is stored.
        try {
            org.json.JSONArray users = new org.json.JSONArray(standin.StandIn.held("user"));
            for (int i = 0; i < users.length(); i++)
                if (users.getJSONObject(i).getLong("id") == 1)
                    return String.valueOf(users.getJSONObject(i).optJSONArray("_news_banned"));
            return null;
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void sourcesHiddenFromNewsAreListedAndOneRestored() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        final ListView lv = (ListView) news.findViewById(R.id.lv_posts_news_list);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        SignIn.until("news", () -> position(lv, R.id.tv_posts_news_text, "Хорошая погода сегодня.") >= 0
                && position(lv, R.id.tv_posts_news_text, "В городе открылся новый парк.") >= 0);
        for (String text : new String[]{"Хорошая погода сегодня.", "В городе открылся новый парк."}) {
            int i = position(lv, R.id.tv_posts_news_text, text);
            // Calls the list's long-click listener directly with the row's view, position and id.
            lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
            pick(news.getString(R.string.hide_post));
            SignIn.until("hidden: " + text, () -> position(lv, R.id.tv_posts_news_text, text) < 0);
        }
        // Hiding the friend's post and then the group's leaves the server holding their sources as
        // 2 and -2, in that order.
        SignIn.until("hidden on the server", () -> "[2,-2]".equals(hiddenFromNews()));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ResourcesAndSettingsTest.tap(settings, settings.findPreference("key_banned_news"));
        BannedActivity banned = follow(settings, BannedActivity.class);
        ListView bl = (ListView) banned.findViewById(R.id.lv_banned_list);
        SignIn.until("hidden sources listed", () -> FriendsAndGroupsTest.rows(bl).equals("Мария Смирнова|\nНовости города|\n"));
        // Restoring the first listed source leaves only -2 on the server and only the group in the
        // list.
        bl.performItemClick(bl.getAdapter().getView(0, null, bl), 0, 0);
        pick(banned.getString(R.string.unban));
        SignIn.until("restored on the server", () -> "[-2]".equals(hiddenFromNews()));
        assertEquals("Новости города|\n", FriendsAndGroupsTest.rows(bl));
    }
}
