/*
 * Robolectric tests that sign in with SignIn.as and drive the album, photo viewer, upload, delete,
 * documents, notes, poll, market and gifts screens. Each test checks what the screen shows and
 * also what the server reports, read through KApplication.session.api or standin.StandIn.held. The
 * static helpers read the visible TextView texts of views, joined with '|' (rows, texts, row,
 * shown). Other helpers open activities through the full lifecycle (open), take the intent a
 * screen started (next), press items in the latest dialog (pick) and feed results back to a
 * waiting screen (answer). Loading is asynchronous, so tests wait with SignIn.until on
 * refreshState, adapter counts or shown texts before they assert.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.photoupload.AlbumUploader;

@RunWith(RobolectricTestRunner.class)
public class PhotosAndDocsTest {
    /** Texts of the rows the list's adapter makes, as the screen shows them. */
    static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        // Each position gets a fresh view from getView with no recycled view, so the text comes
        // from the adapter's data whether or not the row is on screen. A null adapter gives an
        // empty string. Example: two rows, each with one visible TextView reading A and B, give
        // "A|B|".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); ++i)
            texts(list.getAdapter().getView(i, null, list), sb);
        return sb.toString();
    }

    /**
     * Walks the tree depth first, in child order. Only each TextView's own visibility is checked,
     * so a visible TextView inside a hidden parent is still appended.
     */
    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
                texts(((ViewGroup) v).getChildAt(i), sb);
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity has
        // its views inflated and any loading started in those callbacks is already under way.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Intent next(Activity a) {
        // A plain start is checked first, then a start for result. Either lookup consumes the
        // queued intent, so a second call on the same activity returns the next one.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? shadowOf(a).getNextStartedActivityForResult().intent : i;
    }

    @Test
    public void albumsAndTheirPhotos() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Owner id 1 goes under the package-prefixed key, as the albums screen reads it.
        Intent i = new Intent(KApplication.current, AlbumsActivity2.class).putExtra("su.normedex.sovietkate.owner_id", 1L);
        // turned, the screen still holds one albums list
        AlbumsActivity2 a = Robolectric.buildActivity(AlbumsActivity2.class, i).setup().recreate().get();
        // recreate() rebuilds the activity as a rotation does. One child in the container shows
        // the fragment was not added a second time.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.fragment_container)).getChildCount());
        AdapterView<?> grid = a.findViewById(R.id.app_list);
        SignIn.until("albums", () -> rows(grid).contains("Путешествия"));
        int pos = 0;
        // The wait above guarantees the title is present, so this scan stops inside the adapter.
        while (!((AlbumsFragment.AlbumData) grid.getAdapter().getItem(pos)).title.equals("Путешествия"))
            pos++;
        // The item id passed equals the position, which is the argument the click listener
        // receives.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        // The click started PhotosActivity, and its intent carries the album chosen here.
        PhotosActivity p = open(PhotosActivity.class, next(a));
        SignIn.until("photos", () -> !p.refreshState);
        // The album must contain the photos captioned Закат and Море, and must not contain the one
        // captioned Кот.
        assertTrue(find(p, "Закат") >= 0 && find(p, "Море") >= 0 && find(p, "Кот") < 0);
        assertEquals(p.photos.size(), ((AdapterView<?>) p.findViewById(R.id.gv_photos)).getAdapter().getCount());
        // The header joins the album title, " - " and a second text, here Лето.
        assertEquals("Путешествия - Лето", ((TextView) p.findViewById(R.id.title)).getText().toString());
    }

    /** The album's screen, opened as the albums list opens it, once its photos came from the server. */
    static PhotosActivity album(long owner, long aid) {
        // The album id goes in as a long, but the owner goes in as a string under uid, so an owner
        // of -1 is sent as "-1".
        Intent i = new Intent(KApplication.current, PhotosActivity.class).putExtra("su.normedex.sovietkate.aid", aid)
                .putExtra("su.normedex.sovietkate.uid", Long.toString(owner));
        PhotosActivity p = open(PhotosActivity.class, i);
        SignIn.until("album photos", () -> !p.refreshState);
        return p;
    }

    static int find(PhotosActivity p, String text) {
        // Returns the first index whose phototext equals text, or -1. Calling equals on text means
        // a photo with a null caption simply does not match.
        for (int i = 0; i < p.photos.size(); ++i)
            if (text.equals(p.photos.get(i).phototext))
                return i;
        return -1;
    }

    @Test
    public void viewerShowsThePhotoFromTheServer() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        PhotosActivity p = album(1, 1);
        AdapterView<?> grid = p.findViewById(R.id.gv_photos);
        // The position is the index in p.photos, which the grid mirrors one to one.
        int pos = find(p, "Море");
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        PhotoViewerActrivity v = open(PhotoViewerActrivity.class, next(p));
        ContentLayout pages = v.findViewById(R.id.content_layout);
        // Both checks are needed: the page view may not exist yet, and its image stays hidden
        // until the picture has loaded.
        SignIn.until("photo", () -> pages.getCurrentScreenView() != null
                && pages.getCurrentScreenView().findViewById(R.id.image).getVisibility() == View.VISIBLE);
        // The width is measured on the decoded bitmap, so it reflects the file the viewer actually
        // loaded for this photo.
        assertEquals(128, ((BitmapDrawable) ((ImageView) pages.getCurrentScreenView().findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
        // The counter is 1-based. Example: Море at position 1 of 3 photos shows "2/3 Море".
        assertEquals((pos + 1) + "/" + p.photos.size() + " Море", ((TextView) v.findViewById(R.id.tv_description)).getText().toString());

        // A photo with a tag offers it; the tags button shows the tagged person on the photo.
        int tagged = find(p, "Закат");
        grid.performItemClick(grid.getAdapter().getView(tagged, null, grid), tagged, tagged);
        PhotoViewerActrivity t = open(PhotoViewerActrivity.class, next(p));
        ContentLayout tp = t.findViewById(R.id.content_layout);
        SignIn.until("tagged photo", () -> tp.getCurrentScreenView() != null
                && tp.getCurrentScreenView().findViewById(R.id.image).getVisibility() == View.VISIBLE);
        // The count has to read "1" and also be visible before the tags button is pressed.
        SignIn.until("tags counted", () -> "1".equals(((TextView) t.findViewById(R.id.tv_tags_count)).getText().toString())
                && t.findViewById(R.id.tv_tags_count).getVisibility() == View.VISIBLE);
        t.findViewById(R.id.btn_tags).performClick();
        StringBuilder shown = new StringBuilder();
        SignIn.until("tag shown", () -> {
            // The condition is polled repeatedly, so the builder is cleared each time. Exact
            // equality means the placeholder shows exactly one visible text.
            shown.setLength(0);
            texts(t.findViewById(R.id.fl_tags_placeholder), shown);
            return shown.toString().equals("Мария Смирнова|");
        });
    }

    /** Presses the item of the open dialog's list that reads text. */
    static void pick(String text) {
        // Only the most recent dialog is searched, and it must be a support AlertDialog with a
        // list.
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); ++i)
            if (String.valueOf(l.getAdapter().getItem(i)).equals(text)) {
                l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
                // Idling the main looper runs the work the click posted before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no item " + text);
    }

    /** A picture file of w x h pixels, as a gallery hands it over. */
    static Uri picture(int w, int h) throws Exception {
        // The file name depends only on the width, so two pictures with the same width share one
        // file and the later one overwrites it.
        java.io.File f = new java.io.File(KApplication.current.getCacheDir(), "picked" + w + ".jpg");
        // A newly made BufferedImage is all black, and ImageIO writes it as a JPEG on the test
        // JVM.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
        return Uri.fromFile(f);
    }

    /** Answers the activity's pending request with the screen the result of which it waits for. */
    static void answer(Activity a, int code, Intent data) {
        // Takes the next pending for-result request, consuming it, and delivers code and data to
        // the activity as that screen would on finishing.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(r.intent, code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadedPhotoLandsInTheAlbum() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Stored before the album opens, so the upload flow that follows runs with
        // key_internal_gallery turned off.
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("key_internal_gallery", false).commit();
        PhotosActivity p = album(-1, 3);
        int before = p.photos.size();
        // The upload menu item opens a dialog, and pick then presses its gallery entry.
        shadowOf(p).clickMenuItem(R.id.mi_upload);
        pick(p.getString(R.string.upload_gallery));
        answer(p, Activity.RESULT_OK, new Intent().setData(picture(64, 48)));
        // peek leaves the request queued, so the answer below can still take and answer it.
        Intent options = shadowOf(p).peekNextStartedActivityForResult().intent;
        PhotoUploadOptionsActivity o = open(PhotoUploadOptionsActivity.class, options);
        ((EditText) o.findViewById(R.id.editText)).setText("Лес");
        o.findViewById(R.id.button_ok).performClick();
        // The options screen's own result code and intent are passed back to the album.
        answer(p, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
        AdapterView<?> grid = p.findViewById(R.id.gv_photos);
        SignIn.until("upload", () -> grid.getAdapter().getCount() == before + 1);
        // Reopening loads the album from the server again, so the count and width below come from
        // the server, not from the local list.
        PhotosActivity again = album(-1, 3);
        assertEquals(before + 1, again.photos.size());
        // 64 is the width of the picture made above.
        assertEquals(64, again.photos.get(find(again, "Лес")).width);
    }

    @Test
    public void deletedPhotoLeavesTheAlbum() throws Exception {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        // Copies a photo as Maria. The copy's id is expected in album -15 of owner 2, and the scan
        // below relies on that.
        long copy = KApplication.session.api.photoCopy(1, 2, null);
        PhotosActivity p = album(2, -15);
        AdapterView<?> grid = p.findViewById(R.id.gv_photos);
        int pos = 0;
        while (p.photos.get(pos).pid != copy)
            pos++;
        // The long click is sent through the grid's listener directly, which opens the item's
        // action dialog.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(pos, null, grid), pos, pos);
        pick(p.getString(R.string.delete));
        // The photo is already gone from the local list right after the confirming click, before
        // any server reply.
        p.findViewById(R.id.selectBtn).performClick();
        assertEquals(-1, find(p, "Море"));
        // Each poll reopens the album, so this waits until the server no longer lists the photo.
        SignIn.until("deleted on the server", () -> find(album(2, -15), "Море") < 0);
    }

    /** Position of the row of list whose texts contain text. */
    static int row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            // A fresh builder per row keeps one row's texts from running into the next.
            StringBuilder sb = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), sb);
            // This is a substring match on the joined text, so it can also match across the '|'
            // between two texts of one row.
            if (sb.toString().contains(text))
                return i;
        }
        return -1;
    }

    static DocsActivity2 docs() {
        // This screen takes owner_id without the package prefix the other screens use.
        DocsActivity2 d = open(DocsActivity2.class, new Intent(KApplication.current, DocsActivity2.class).putExtra("owner_id", 1L));
        AdapterView<?> list = d.findViewById(R.id.list);
        SignIn.until("docs", () -> row(list, "Анимация.gif") >= 0);
        return d;
    }

    @Test
    public void docsListAndOpenByType() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        DocsActivity2 d = docs();
        AdapterView<?> list = d.findViewById(R.id.list);
        // The rows text is the failure message, so a failing check shows the whole list. The
        // trailing '|' checks that the name is a whole text.
        assertTrue(rows(list), rows(list).contains("Список книг.txt|"));
        int pos = row(list, "Анимация.gif");
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // A GIF document starts GifViewActivity with a plain start, passing its title as an extra.
        Intent gif = shadowOf(d).getNextStartedActivity();
        assertEquals(GifViewActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals("Анимация.gif", gif.getStringExtra("su.normedex.sovietkate.title"));
        // The GIF's first frame shows: the stand-in's is a 64-pixel square.
        GifViewActivity g = open(GifViewActivity.class, gif);
        ImageView frame = g.findViewById(R.id.gif);
        // Visibility alone is not enough: the drawable must be a bitmap whose width is 64, which
        // shows the first frame has been decoded.
        SignIn.until("first frame", () -> frame.getVisibility() == View.VISIBLE && frame.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void uploadedDocReachesServerAndList() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        DocsActivity2 d = docs();
        java.io.File f = new java.io.File(KApplication.current.getCacheDir(), "Отчёт.txt");
        // The UTF-8 bytes set the size checked below: five Cyrillic letters (10 bytes), a space
        // (1) and four Cyrillic letters (8) make 19 bytes.
        java.nio.file.Files.write(f.toPath(), "Итоги года".getBytes("UTF-8"));
        shadowOf(d).clickMenuItem(R.id.menu_upload);
        // The upload menu started a file picker for result, and it is answered with this file.
        answer(d, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AdapterView<?> list = d.findViewById(R.id.list);
        SignIn.until("uploaded doc in the list", () -> row(list, "Отчёт.txt") >= 0);
        boolean stored = false;
        for (su.normedex.sovietkate.api.Document x : KApplication.session.api.getDocs(1L, null, null))
            stored |= x.title.equals("Отчёт.txt") && x.size == f.length();
        assertTrue(stored);
    }

    static NotesActivity2 notes(String title) {
        // The user id 1 goes under the package-prefixed user_id key.
        NotesActivity2 n = open(NotesActivity2.class, new Intent(KApplication.current, NotesActivity2.class).putExtra("su.normedex.sovietkate.user_id", 1L));
        AdapterView<?> list = n.findViewById(R.id.list);
        SignIn.until("notes", () -> row(list, title) >= 0);
        return n;
    }

    @Test
    public void notesListWithCommentCount() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        AdapterView<?> list = notes("Планы на лето").findViewById(R.id.list);
        // "|1|" finds the comment count as its own text next to the title.
        assertTrue(rows(list), rows(list).contains("Планы на лето|") && rows(list).contains("|1|"));
    }

    @Test
    public void newNoteIsStoredAndListed() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        NotesActivity2 n = notes("Планы на лето");
        // The add action starts NewNoteActivity with a plain start, not for result.
        shadowOf(n).clickMenuItem(R.id.action_add);
        NewNoteActivity add = open(NewNoteActivity.class, shadowOf(n).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.title)).setText("Покупки");
        ((EditText) add.findViewById(R.id.text)).setText("Хлеб и молоко");
        add.findViewById(R.id.save).performClick();
        // The save screen finishes only once saving is done, so isFinishing works as the wait.
        SignIn.until("note saved", add::isFinishing);
        boolean stored = false;
        for (su.normedex.sovietkate.api.Note x : KApplication.session.api.getNotes(1L, null, null, null, null))
            stored |= x.title.equals("Покупки") && "Хлеб и молоко".equals(x.text);
        assertTrue(stored);
        // The wait inside notes() is the check that the new note appears in a freshly opened list.
        notes("Покупки");
    }

    static String shown(Activity a, int id) {
        StringBuilder sb = new StringBuilder();
        texts(a.findViewById(id), sb);
        return sb.toString();
    }

    @Test
    public void pollVoteChangesCounts() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        PollActivity p = open(PollActivity.class, new Intent(KApplication.current, PollActivity.class)
                .putExtra("su.normedex.sovietkate.poll_id", 1L).putExtra("su.normedex.sovietkate.owner_id", -1L));
        SignIn.until("poll", () -> !p.refreshState);
        assertEquals("Какую книгу читаем?", ((TextView) p.findViewById(R.id.question)).getText().toString());
        // Pressing menu item 1 toggles the placeholder: the first press shows results, the second
        // brings back the answer choices.
        shadowOf(p).clickMenuItem(1);
        // With one vote in total, cast for the first answer, that answer shows 100% (1) and the
        // other 0% (0).
        assertEquals("«Мастер и Маргарита»|100% (1)|«Война и мир»|0% (0)|", shown(p, R.id.ll_content_placeholder));
        shadowOf(p).clickMenuItem(1);
        // In the choices view, the placeholder's first child is the RadioGroup of answers.
        android.widget.RadioGroup answers = (android.widget.RadioGroup) ((ViewGroup) p.findViewById(R.id.ll_content_placeholder)).getChildAt(0);
        answers.check(answers.getChildAt(1).getId());
        p.findViewById(R.id.btn_vote).performClick();
        // After the second vote there are two votes in total, one each, so each answer shows 50%
        // (1).
        SignIn.until("vote counted", () -> shown(p, R.id.ll_content_placeholder).contains("«Война и мир»|50% (1)"));
        // The server records answer 2 as the signed-in user's choice.
        assertEquals(Long.valueOf(2), KApplication.session.api.getPoll(1, -1, 0).answer_id);
        // Pressing vote again withdraws the vote, and the placeholder goes back to answer texts
        // only.
        p.findViewById(R.id.btn_vote).performClick();
        SignIn.until("vote withdrawn", () -> shown(p, R.id.ll_content_placeholder).equals("«Мастер и Маргарита»|«Война и мир»|"));
        // Withdrawing leaves only the first vote.
        assertEquals(Long.valueOf(1), KApplication.session.api.getPoll(1, -1, 0).votes);
    }

    @Test
    public void pollVotersListedOnce() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        PollActivity p = open(PollActivity.class, new Intent(KApplication.current, PollActivity.class)
                .putExtra("su.normedex.sovietkate.poll_id", 1L).putExtra("su.normedex.sovietkate.owner_id", -1L));
        SignIn.until("poll", () -> !p.refreshState);
        // The results view has to be showing before its second child is pressed to open the voters
        // screen.
        shadowOf(p).clickMenuItem(1);
        ((ViewGroup) p.findViewById(R.id.ll_content_placeholder)).getChildAt(1).performClick();
        PollVotersActivity v = open(PollVotersActivity.class, next(p));
        AdapterView<?> list = v.findViewById(R.id.lv_voters);
        // the list asks for the next page as soon as its end shows
        SignIn.until("voters, and the page after them", () -> rows(list).contains("Мария Смирнова") && !v.refreshState);
        // Idling one more second lets any delayed page load run. The count must stay at 1, so a
        // repeated page does not list the same voter twice.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void marketItemsOfTheGroup() throws Exception {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        // The group's page keeps the group, which the item screen then reads.
        GroupActivity page = open(GroupActivity.class, new Intent(KApplication.current, GroupActivity.class).putExtra("su.normedex.sovietkate.group_id", 1L));
        // The group's name shows once its page has loaded the group.
        SignIn.until("group page", () -> "Клуб любителей книг".equals(((TextView) page.findViewById(R.id.tv_name)).getText().toString()));
        // This screen reads group_id and album_id without the package prefix.
        MarketItemsActivity m = open(MarketItemsActivity.class, new Intent(KApplication.current, MarketItemsActivity.class)
                .putExtra("group_id", 1L).putExtra("album_id", 1L));
        AdapterView<?> grid = m.findViewById(R.id.lv_album_list);
        // Exact equality means there is one item, shown as its title followed by its price.
        SignIn.until("items", () -> rows(grid).equals("Книга «Мастер и Маргарита»|500 ₽|"));
        // Turned, the screen lists the items again, in one grid.
        MarketItemsActivity turned = Robolectric.buildActivity(MarketItemsActivity.class, m.getIntent()).setup().recreate().get();
        AdapterView<?> grid2 = turned.findViewById(R.id.lv_album_list);
        SignIn.until("items after turning", () -> rows(grid2).equals("Книга «Мастер и Маргарита»|500 ₽|"));
        // One fragment after recreate shows the list was not added a second time.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
        // The click goes to the first screen's grid, and the item is passed on as a Serializable
        // extra.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent item = shadowOf(m).getNextStartedActivity();
        assertEquals("Твёрдая обложка", ((su.normedex.sovietkate.api.MarketItem) item.getSerializableExtra("item")).description);
        MarketItemActivity a = open(MarketItemActivity.class, item);
        a.findViewById(R.id.btn_comments).performClick();
        CommentsActivity comments = open(CommentsActivity.class, next(a));
        AdapterView<?> cl = comments.findViewById(R.id.lv_comment_list);
        SignIn.until("the item's comments", () -> rows(cl).contains("Есть в наличии?|"));
        // The item may be commented: a comment typed there is stored and listed.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.rl_write).getVisibility());
        ((EditText) comments.findViewById(R.id.message_text)).setText("Беру, если есть");
        comments.findViewById(R.id.btn_send).performClick();
        SignIn.until("the new comment", () -> rows(cl).contains("Беру, если есть|"));
        // held("comment") returns a JSON array text, and its last element is the comment stored
        // most recently.
        JSONArray held = new JSONArray(standin.StandIn.held("comment"));
        JSONObject c = held.getJSONObject(held.length() - 1);
        assertEquals("Беру, если есть", c.getString("text"));
        assertEquals("market", c.getString("_type"));
        // _type and _item tie the stored comment to market item 1, not to a wall post.
        assertEquals(1, c.getLong("_item"));
    }

    @Test
    public void giftsOfTheUser() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        GiftsActivity g = open(GiftsActivity.class, new Intent(KApplication.current, GiftsActivity.class).putExtra("su.normedex.sovietkate.user_id", 1L));
        AdapterView<?> list = g.findViewById(R.id.lv_gifts);
        // A row starts with the sender's name and ends with the gift's message.
        SignIn.until("gifts", () -> rows(list).startsWith("Мария Смирнова|"));
        assertTrue(rows(list), rows(list).endsWith("|С днём рождения!|"));
        // Turned, the screen shows the gifts again, in one list.
        GiftsActivity turned = Robolectric.buildActivity(GiftsActivity.class, g.getIntent()).setup().recreate().get();
        AdapterView<?> list2 = turned.findViewById(R.id.lv_gifts);
        SignIn.until("gifts after turning", () -> rows(list2).startsWith("Мария Смирнова|"));
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
    }

    /** A large picture goes up scaled to the chosen size's longer side (option 2: 600), keeping its shape. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void largePhotoIsScaledBeforeUpload() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        PhotosActivity p = album(-1, 3);
        ArrayList<Photo> saved = new ArrayList<Photo>();
        // The callback collects the photos the server reports as saved. Scaling 2000x1500 so the
        // longer side is 600 gives 600 by 1500·600/2000 = 450.
        new AlbumUploader(p, picture(2000, 1500), 3, 1L, "Большое", 2, saved::addAll, "", 0).upload();
        SignIn.until("upload", () -> !saved.isEmpty());
        assertEquals(600, saved.get(0).width);
        assertEquals(450, saved.get(0).height);
    }

    /** Width of the picture the viewer shows for photo, with the viewing quality setting q. */
    static int viewed(Photo photo, String q) {
        // The preference is committed before the viewer opens, so it is already in place when the
        // viewer starts.
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("pref_quality", q).commit();
        PhotoViewerActrivity v = open(PhotoViewerActrivity.class, new Intent(KApplication.current, PhotoViewerActrivity.class)
                .putExtra("su.normedex.sovietkate.photos", new ArrayList<Photo>(java.util.Collections.singletonList(photo))));
        ContentLayout pages = v.findViewById(R.id.content_layout);
        SignIn.until("photo", () -> pages.getCurrentScreenView().findViewById(R.id.image).getVisibility() == View.VISIBLE);
        // This measures the loaded bitmap, not the width declared in the photo's sizes.
        return ((BitmapDrawable) ((ImageView) pages.getCurrentScreenView().findViewById(R.id.image)).getDrawable()).getBitmap().getWidth();
    }

    /** The grid shows the small m size; the viewer the x size (604) by default and the z size (1080) at high quality. */
    @Test
    public void photoSizeChoice() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Keeps everything up to and including the last '/'. Example: a/b/c.jpg becomes a/b/, so
        // the size files below are requested from the same place.
        String base = album(1, 1).photos.get(0).src.replaceFirst("[^/]*$", "");
        Photo photo = Photo.parse(new JSONObject().put("id", 1).put("owner_id", 1).put("sizes", new JSONArray()
                .put(new JSONObject().put("type", "m").put("url", base + "size_m.gif").put("width", 130))
                .put(new JSONObject().put("type", "x").put("url", base + "size_x.png").put("width", 604))
                .put(new JSONObject().put("type", "z").put("url", base + "size_z.gif").put("width", 1080))));
        // Photo.parse takes the m size as src, which is what the grid shows.
        assertEquals(base + "size_m.gif", photo.src);
        // The declared widths (604, 1080) are not what is measured: 128 and 64 are the widths of
        // the files loaded, which tells which size each quality setting chose.
        assertEquals(128, viewed(photo, "0"));
        assertEquals(64, viewed(photo, "2"));
    }

    /** An upload into someone else's album is refused: the upload notification turns into the error and nothing is added. */
    @Test
    public void refusedUploadShowsError() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Album 2 of owner 2 is opened while signed in as Ivan.
        PhotosActivity p = album(2, 2);
        int before = p.photos.size();
        // The callback throws if the upload ever reports saved photos, so a refused upload must
        // never reach it.
        new AlbumUploader(p, picture(64, 48), 2, null, null, 2, photos -> {
            throw new AssertionError("saved");
        }, "Загрузка", 0).upload();
        android.app.NotificationManager nm = (android.app.NotificationManager) KApplication.current.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The check reads notification 15 and compares its text with the error string, so it
        // passes once the upload's notification shows the error.
        SignIn.until("error shown", () -> p.getString(R.string.photo_upload_error).equals(
                shadowOf(nm).getNotification(15).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        // Reopening reads the server again, and the count must be unchanged.
        assertEquals(before, album(2, 2).photos.size());
    }
}
