/*
 * Signs in as a fixed user, fetches dialogs, message history, news, friends and audio through
 * KApplication.session, stores them with KApplication.db's write methods and reads them back
 * through the cursors and loaders the screens use. Each test follows the same path: request, load,
 * store, then fetch and check values and column names. Several tests store the same data twice,
 * and a row count equal to the fetched size then shows that the repeat write replaced rows instead
 * of adding them. The helpers load, col and num wrap the callback and the cursor, so a failed
 * request or a missing column fails the test with its name.
 */
package su.normedex.sovietkate.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.MessageThreadFragment;
import su.normedex.sovietkate.SignIn;
import com.elvaza.utils.FixedChats;
import su.normedex.sovietkate.ThreadIdHelper;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.Newsfeed;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

/**
 * What the screens load from the stand-in, stored with the calls the app makes and read back
 * through the cursors and columns its adapters read.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    /** The result of a Session request made as the screens make it. */
    static Object load(java.util.function.Consumer<Callback> request) {
        // Slot 0 takes the data and slot 1 the error; an array is used because the anonymous
        // callback can only capture effectively final locals.
        final Object[] box = new Object[2];
        request.accept(new Callback(null) {
            public void ready(Object data) {
                box[0] = data;
            }

            public void error(Throwable ex) {
                box[1] = ex;
            }
        });
        // load only sees a result if the request calls back before accept returns; otherwise both
        // slots stay null and the method returns null.
        assertNull(box[1]);
        return box[0];
    }

    /** A column the adapters read by name; it must be there. */
    static String col(Cursor c, String name) {
        // getColumnIndex gives -1 for an absent column, so the assertion reports the column's name
        // instead of letting getString fail on a bad index.
        int i = c.getColumnIndex(name);
        assertTrue("column " + name, i >= 0);
        return c.getString(i);
    }

    /**
     * Reads the column as text and parses it; a SQL NULL becomes 0, so a check for 0 also passes
     * on a null value, and non-numeric text throws NumberFormatException.
     */
    static long num(Cursor c, String name) {
        String s = col(c, name);
        return s == null ? 0 : Long.parseLong(s);
    }

    @Test
    public void dialogsListAndMessageThread() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        DataHelper db = KApplication.db;
        ArrayList<Message> dialogs = (ArrayList<Message>) load(cb -> KApplication.session.getMessagesDialogs(0, 20, cb, null));
        db.createOrUpdateDialogs(dialogs, 1, true, 0, FixedChats.get());
        ArrayList<Long> uids = new ArrayList<Long>();
        uids.add(2L);
        uids.add(3L);
        // Profiles of uids 2 and 3 are stored so the rows checked below can carry their names and
        // photos; uid 3 is the author in the chat checked at the end.
        db.createOrUpdateUsers((ArrayList<User>) load(cb -> KApplication.session.getProfiles(uids, null, "online,photo_100", "nom", cb, null)));

        // With no thread ids left out, two rows are expected: the private dialog with uid 2 first,
        // then chat 1.
        Cursor c = db.fetchDialogs(1, 0, new ArrayList<Long>(), FixedChats.get());
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Увидимся в субботу?", col(c, "body"));
        assertEquals(2, num(c, "uid"));
        // A private dialog's chat_id column holds the thread id built from a null chat and uid 2,
        // not a plain chat id; for the chat row, getChatId turns the thread id back into 1.
        assertEquals(ThreadIdHelper.makeThreadId(null, 2L), num(c, "chat_id"));
        assertEquals("Мария", col(c, "first_name"));
        assertEquals(0, num(c, "is_out"));
        assertNotNull(col(c, "photo_medium_rec"));
        assertEquals(5, num(c, "message_id"));
        // read_state and unread_count are compared with the first dialog the request returned, not
        // with fixed values.
        Message last = dialogs.get(0);
        assertEquals(last.read_state ? 1 : 0, num(c, "read_state"));
        assertEquals(last.unread.longValue(), num(c, "unread_count"));
        // These columns are only required to exist; their values are not checked.
        col(c, "online");
        col(c, "online_mobile");
        col(c, "have_attachments");
        c.moveToNext();
        assertEquals("Привет!", col(c, "body"));
        assertEquals(1, ThreadIdHelper.getChatId(num(c, "chat_id")));
        assertEquals("Книжный клуб", col(c, "chat_title"));
        c.close();
        // The third argument takes thread ids and the fourth takes chat ids: leaving out the uid-2
        // thread leaves one row, and listing chat 1 in the fourth moves it first with fixed set to
        // 1.
        ArrayList<Long> chatOnly = new ArrayList<Long>(), pinned = new ArrayList<Long>();
        chatOnly.add(ThreadIdHelper.makeThreadId(null, 2L));
        pinned.add(1L);
        c = db.fetchDialogs(1, 0, chatOnly, pinned);
        assertEquals("hidden left out", 1, c.getCount());
        c.close();
        c = db.fetchDialogs(1, 0, new ArrayList<Long>(), pinned);
        c.moveToFirst();
        assertEquals("fixed first", "Книжный клуб", col(c, "chat_title"));
        assertEquals(1, num(c, "fixed"));
        c.close();

        ArrayList<Message> history = (ArrayList<Message>) load(cb -> KApplication.session.getMessagesHistory(2, 0, null, 20, null, null, cb, null));
        // The history is stored twice; the thread below still holds three messages.
        db.createOrUpdateMessages(history, 1, 0);
        db.createOrUpdateMessages(history, 1, 0);
        // The message with mid 5, the dialog's last message above, comes third, so the list runs
        // from oldest to newest.
        ArrayList<Message> thread = MessageThreadFragment.getMessagesFromDb(2, 0, 1, true, 0);
        assertEquals(3, thread.size());
        assertEquals("Привет! Как дела?", thread.get(0).body);
        assertEquals("Привет, всё хорошо.", thread.get(1).body);
        assertTrue(thread.get(1).is_out);
        assertFalse(thread.get(2).is_out);
        assertEquals(5, thread.get(2).mid);
        assertEquals(2, thread.get(2).uid);
        // A private message comes back with chat_id 0 rather than null.
        assertEquals(Long.valueOf(0), thread.get(2).chat_id);

        // The same history call with uid 0 and chat id 1 loads the group chat instead of a private
        // thread.
        ArrayList<Message> chat = (ArrayList<Message>) load(cb -> KApplication.session.getMessagesHistory(0, 1, null, 20, null, null, cb, null));
        db.createOrUpdateMessages(chat, 1, 0);
        thread = MessageThreadFragment.getMessagesFromDb(0, 1, 1, false, 0);
        assertEquals("Привет!", thread.get(0).body);
        assertEquals(3, thread.get(0).uid);
        assertEquals(Long.valueOf(1), thread.get(0).chat_id);
        // The second chat entry is checked only for its action value.
        assertEquals(Integer.valueOf(4), thread.get(1).action);
    }

    @Test
    public void newsFeed() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Newsfeed ns = (Newsfeed) load(cb -> KApplication.session.getNews(null, 20, null, null, null, "post,photo,photo_tag,note", null, cb, null));
        // Stored twice; the count below must still equal the number of fetched items.
        KApplication.db.deleteAndCreateNews(ns, 1, 0);
        KApplication.db.deleteAndCreateNews(ns, 1, 0);
        // With all five flags true every kind of post is returned; the call at the end turns the
        // first flag off.
        Cursor c = KApplication.db.fetchPostNews(true, true, true, true, true, 1, 0);
        assertEquals(ns.items.size(), c.getCount());
        boolean photoPost = false, statusPost = false;
        while (c.moveToNext()) {
            // Source 1 is the signed-in user and must carry a first name; negative source ids must
            // carry a name column instead.
            long source = num(c, "source_id");
            if (source == 1)
                assertEquals("Иван", col(c, "first_name"));
            if (source < 0)
                assertNotNull(col(c, "name"));
            // photoPost is set only for a row whose first stored attachment is a photo and whose
            // text matches the first post; any row without an attachment blob counts as a status.
            byte[] att = c.getBlob(c.getColumnIndex("attachments"));
            if (att != null)
                photoPost |= "photo".equals(DataHelper.deserializeAttachments(att, 1).get(0).type) && "Привет всем! Это моя первая запись.".equals(col(c, "text"));
            else
                statusPost = true;
            // Columns the news adapter reads by name; only their presence is required.
            for (String k : new String[]{"_id", "type", "post_id", "date", "from_id", "copy_owner_id", "copy_text", "comment_count", "comment_can_post",
                    "like_count", "user_like", "reposts_count", "user_reposted", "views", "signer_id", "photo", "photo_medium", "last_name", "online", "is_comments"})
                col(c, k);
        }
        c.close();
        assertTrue(photoPost);
        assertTrue(statusPost);
        c = KApplication.db.fetchPostNews(false, true, true, true, true, 1, 0);
        while (c.moveToNext())
            assertTrue("statuses left out", c.getBlob(c.getColumnIndex("attachments")) != null || num(c, "copy_owner_id") != 0);
        c.close();
    }

    @Test
    public void friendsList() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        ArrayList<User> friends = (ArrayList<User>) load(cb -> KApplication.session.getFriends(1L, "photo_100,online,bdate,sex", cb, null));
        // Stored twice; the count must still equal the fetched list.
        KApplication.db.createFriends(friends, 1);
        KApplication.db.createFriends(friends, 1);
        Cursor c = KApplication.db.fetchFriends(1, "", true);
        assertEquals(friends.size(), c.getCount());
        c.moveToFirst();
        assertEquals(2, num(c, "_id"));
        assertEquals("Мария", col(c, "first_name"));
        assertEquals("Смирнова", col(c, "last_name"));
        assertNotNull(col(c, "photo_medium_rec"));
        assertEquals(0, num(c, "online"));
        col(c, "online_mobile");
        c.close();
        // With the filter text "Смир", passing 1 as the last argument gives one row and passing 2
        // gives none.
        c = KApplication.db.fetchFriends(1, "Смир", false, 1);
        assertEquals(1, c.getCount());
        c.close();
        c = KApplication.db.fetchFriends(1, "Смир", false, 2);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void audioCacheQueue() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        DataHelper db = KApplication.db;
        ArrayList<Audio> audios = (ArrayList<Audio>) load(cb -> KApplication.session.getAudio(1L, null, null, null, null, cb, null));
        // Returns true when it queued something; the second call returns false because every audio
        // is already queued.
        assertTrue(db.addNewAudiosToCache(audios));
        assertFalse("already queued", db.addNewAudiosToCache(audios));
        Audio first = audios.get(0), second = audios.get(1);
        ArrayList<Audio> queue = db.getDownloads();
        assertEquals(audios.size(), queue.size());
        assertEquals(first.title, queue.get(0).title);
        assertEquals(first.url, queue.get(0).url);
        HashMap<String, Integer> states = db.getDownloadStates();
        // States are keyed "owner_aid", e.g. owner 1 and aid 10 give "1_10"; a freshly queued
        // audio shows 3.
        assertEquals("queued", Integer.valueOf(3), states.get(first.owner_id + "_" + first.aid));

        // After the second audio is set to status 1, getFirstAudioCacheJob(1) finds it while
        // getFirstAudioCacheJob(0) still finds the first.
        db.setAudioInCacheStatus(second.aid, second.owner_id, 1);
        assertEquals(second.aid, db.getFirstAudioCacheJob(1).aid);
        assertEquals(first.aid, db.getFirstAudioCacheJob(0).aid);
        // Status 2 is then reported by both getDownloadStatus and the state map, no job with
        // status 1 remains, and isAudioCached is true.
        db.setAudioInCacheStatus(second.aid, second.owner_id, 2);
        assertEquals(2, db.getDownloadStatus(second.aid, second.owner_id));
        assertEquals("cached", Integer.valueOf(2), db.getDownloadStates().get(second.owner_id + "_" + second.aid));
        assertNull(db.getFirstAudioCacheJob(1));
        assertTrue(db.isAudioCached(second.aid, second.owner_id));
        // A removed audio is no longer cached and its status reads -1.
        db.removeAudioFromCache(first.aid, first.owner_id);
        assertFalse(db.isAudioCached(first.aid, first.owner_id));
        assertEquals(-1, db.getDownloadStatus(first.aid, first.owner_id));
    }
}
