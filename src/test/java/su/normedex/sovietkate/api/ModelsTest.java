/*
 * Tests that JSON shaped like the API's replies parses into the app's models with the fields the
 * screens use, and that attachments survive a database round trip. Fixtures are single-quoted
 * strings turned into JSON by the helper and nested into one another, so one photo and one
 * document show up in posts, messages and forwarded messages. The repost test also runs the repost
 * rearrangement and checks a feed item against the plain post. The storage test writes a feed item
 * and a message through KApplication.db and reads them back. Robolectric supplies the Android
 * classes.
 */
package su.normedex.sovietkate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.db.DataHelper;

/** The models parsed from the API's JSON (5.131) as the screens read them, and their stored form. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Lets fixtures be written with single quotes inside Java strings: every apostrophe becomes a
     * double quote, so no fixture text can hold a literal apostrophe.
     */
    static JSONObject json(String s) throws Exception {
        return new JSONObject(s.replace('\'', '"'));
    }

    /**
     * A photo attachment with an 'm' size and a larger 'x' size, HTML-escaped text and likes,
     * reused inside the repost, a forwarded message and the stored set.
     */
    static final String PHOTO = "{'type':'photo','photo':{'id':5,'album_id':-7,'owner_id':-1,'user_id':100,'date':1700000100,'text':'Закат &amp; море',"
            + "'sizes':[{'type':'m','url':'https://sun1.userapi.com/m5.jpg','width':130,'height':98},{'type':'x','url':'https://sun1.userapi.com/x5.jpg','width':604,'height':453}],"
            + "'likes':{'count':3,'user_likes':1},'access_key':'k5'}}";
    static final String DOC = "{'type':'doc','doc':{'id':7,'owner_id':1,'title':'Список.txt','size':120,'ext':'txt','url':'https://sun1.userapi.com/m/doc7.txt'}}";
    /**
     * Post 10 on owner -1 reposts post 3 of owner 1: the reposter's photo sits on the outer post
     * and the document on the original, so the test can see which attachments move where.
     */
    static final String REPOST = "{'id':10,'owner_id':-1,'from_id':2,'date':1700000000,'text':'Смотрите!','post_type':'post','signer_id':3,"
            + "'attachments':[" + PHOTO + "],"
            + "'copy_history':[{'id':3,'owner_id':1,'from_id':1,'date':1690000000,'post_type':'post','text':'Оригинал','attachments':[" + DOC + "]}],"
            + "'likes':{'count':4,'user_likes':1},'reposts':{'count':2,'user_reposted':0},'comments':{'count':7,'can_post':0},'views':{'count':100}}";

    @Test
    public void wallPostWithPhotoAndRepost() throws Exception {
        WallMessage w = WallMessage.parse(json(REPOST));
        assertEquals(10, w.id);
        // The post's owner_id -1 is expected in to_id.
        assertEquals(-1, w.to_id);
        assertEquals(2, w.from_id);
        assertEquals(3, w.signer_id);
        assertEquals(4, w.like_count);
        assertTrue(w.user_like);
        assertEquals(2, w.reposts_count);
        assertEquals(7, w.comment_count);
        assertFalse(w.comment_can_post);
        assertEquals(Integer.valueOf(100), w.views);
        Photo p = w.attachments.get(0).photo;
        // The photo's id lands in pid, while owner_id is kept as the string "-1".
        assertEquals(5, p.pid);
        assertEquals("-1", p.owner_id);
        assertNull("a group's own upload has no user", p.user_id);
        // The &amp; in the text is expected decoded to a plain ampersand.
        assertEquals("Закат & море", p.phototext);
        // src comes from the 'm' size, while src_big and width come from the 'x' size, so 604 and
        // not 130.
        assertEquals("https://sun1.userapi.com/m5.jpg", p.src);
        assertEquals("https://sun1.userapi.com/x5.jpg", p.src_big);
        assertEquals(604, p.width);
        assertEquals(Integer.valueOf(3), p.like_count);
        assertEquals("k5", p.access_key);

        // The screens read a repost in the old form: the original's author, text and attachments,
        // and the reposter's own words in copy_text (the text edited for a repost).
        DataHelper.repostCompatibilityHack(w);
        // copy_owner_id takes the owner 1 of the copy_history entry.
        assertEquals(1, w.copy_owner_id);
        assertEquals("Оригинал", w.text);
        assertEquals("Смотрите!", w.copy_text);
        // After the rearrangement the original's document comes first at index 0 and the
        // reposter's photo follows at index 1.
        assertEquals("doc", w.attachments.get(0).type);
        assertEquals("Список.txt", w.attachments.get(0).document.title);
        assertEquals("photo", w.attachments.get(1).type);

        // The news feed gives the same post with source_id and post_id, read the same way.
        NewsItem n = NewsItem.parse(json(REPOST.replace("'id':10,'owner_id':-1", "'type':'post','source_id':-1,'post_id':10")));
        assertEquals(-1, n.source_id);
        assertEquals(10, n.post_id);
        // No rearrangement is called on n, so the news parse is expected to give the rearranged
        // form by itself.
        assertEquals(1, n.copy_owner_id);
        assertEquals(w.text, n.text);
        assertEquals(w.copy_text, n.copy_text);
        assertEquals(2, n.attachments.size());
    }

    @Test
    public void messageWithForwardedMessagesAndAttachment() throws Exception {
        // Two messages plus a conversations list; title, members and read state are expected to
        // come from the conversation whose peer id matches the message's peer_id.
        JSONObject r = json("{'count':2,'items':["
                + "{'id':77,'date':1700500100,'peer_id':2000000001,'from_id':2,'out':0,'text':'Смотри','attachments':[" + DOC + "],"
                + "'fwd_messages':[{'date':1700400000,'from_id':3,'text':'Переслано','attachments':[" + PHOTO + "]}]},"
                + "{'id':78,'date':1700500200,'peer_id':3,'from_id':1,'out':1,'text':'Ответ'}],"
                + "'conversations':[{'peer':{'id':2000000001,'type':'chat'},'in_read':77,'out_read':70,'unread_count':0,"
                + "'chat_settings':{'title':'Книжный клуб','active_ids':[1,2,3]}},{'peer':{'id':3,'type':'user'},'in_read':60,'out_read':60}]}");
        ArrayList<Message> list = Message.parseMessages(r);
        Message m = list.get(0);
        assertEquals(77, m.mid);
        // Peer 2000000001 is expected to give chat_id 1, with uid taken from from_id 2.
        assertEquals(Long.valueOf(1), m.chat_id);
        assertEquals(2, m.uid);
        assertFalse(m.is_out);
        // Id 77 is not above the chat's in_read 77, so the incoming message is expected read.
        assertTrue(m.read_state);
        assertEquals("Книжный клуб", m.title);
        // Taken from the three entries of active_ids.
        assertEquals(3, m.chat_members.size());
        assertEquals("doc", m.attachments.get(0).type);
        // The forwarded message comes after the message's own document, as an attachment of type
        // "message".
        Message fwd = m.attachments.get(1).message;
        assertEquals("message", m.attachments.get(1).type);
        assertEquals(3, fwd.uid);
        assertEquals("Переслано", fwd.body);
        assertEquals(5, fwd.attachments.get(0).photo.pid);

        Message out = list.get(1);
        // Peer 3 is a user, so there is no chat_id, and uid is the peer 3 rather than from_id 1.
        assertNull(out.chat_id);
        assertEquals(3, out.uid);
        assertTrue(out.is_out);
        // Id 78 is above the user conversation's out_read 60.
        assertFalse("not read by the other side yet", out.read_state);
    }

    @Test
    public void userAndGroupWithTheFieldsScreensRead() throws Exception {
        User u = User.parse(json("{'id':2,'first_name':'Мария','last_name':'Смирнова &quot;М&quot;','screen_name':'maria','sex':1,'bdate':'3.7',"
                + "'photo_50':'https://sun1.userapi.com/m/u2_50.png','photo_100':'https://sun1.userapi.com/m/u2_100.png','photo_200':'https://sun1.userapi.com/m/u2_200.png',"
                + "'online':1,'online_mobile':1,'last_seen':{'time':1700600000,'platform':4},'status':'Привет','city':{'id':1,'title':'Москва'},"
                + "'country':{'id':1,'title':'Россия'},'counters':{'friends':5,'photos':2,'followers':9},'can_write_private_message':1,'is_closed':false}"));
        assertEquals(2, u.uid);
        // &quot; is expected decoded to a double quote.
        assertEquals("Смирнова \"М\"", u.last_name);
        // screen_name maps to domain, bdate to birthdate, photo_50 to photo and photo_100 to
        // photo_medium_rec.
        assertEquals("maria", u.domain);
        assertEquals(Integer.valueOf(1), u.sex);
        assertEquals("3.7", u.birthdate);
        assertEquals("https://sun1.userapi.com/m/u2_50.png", u.photo);
        assertEquals("https://sun1.userapi.com/m/u2_100.png", u.photo_medium_rec);
        assertTrue(u.online && u.online_mobile);
        // Only the time from the last_seen object is kept.
        assertEquals(1700600000, u.last_seen);
        // City is read as its id 1, not its title.
        assertEquals(Integer.valueOf(1), u.city);
        assertEquals(5, u.friends_count);
        assertEquals(9, u.followers_count);
        assertEquals(Integer.valueOf(1), u.can_write_private_message);

        Group g = Group.parse(json("{'id':1,'name':'Клуб &amp; книги','screen_name':'bookclub','type':'page','is_closed':1,'is_member':1,'is_admin':1,'admin_level':3,"
                + "'members_count':2,'photo_50':'https://sun1.userapi.com/m/g1_50.png','photo_100':'https://sun1.userapi.com/m/g1_100.png',"
                + "'description':'Обсуждаем','status':'Читаем','counters':{'topics':1,'docs':2},"
                + "'cover':{'enabled':1,'images':[{'url':'https://sun1.userapi.com/m/c400.png','width':400,'height':100},{'url':'https://sun1.userapi.com/m/c800.png','width':795,'height':200}]}}"));
        assertEquals(1, g.gid);
        assertEquals("Клуб & книги", g.name);
        // The type "page" is expected as 1.
        assertEquals(Integer.valueOf(1), g.type);
        assertEquals(Integer.valueOf(1), g.is_closed);
        assertTrue(g.is_member && g.is_admin);
        assertEquals(3, g.admin_level);
        assertEquals(Integer.valueOf(2), g.members_count);
        assertEquals("https://sun1.userapi.com/m/g1_100.png", g.photo_medium);
        assertEquals(Integer.valueOf(1), g.topics_count);
        // cover_800 takes the 795-wide image, not the 400-wide one.
        assertEquals("https://sun1.userapi.com/m/c800.png", g.cover_800);
    }

    @Test
    public void storedAttachmentsReadBackWhole() throws Exception {
        // Eight attachments, one of each kind the screens show; the geo point is given apart on
        // the item and is expected after them.
        String all = "[" + PHOTO + "," + DOC
                + ",{'type':'audio','audio':{'id':1,'owner_id':1,'artist':'Оркестр','title':'Вальс','duration':2,'url':'https://sun1.userapi.com/m/a1.mp3'}}"
                + ",{'type':'video','video':{'id':1,'owner_id':1,'title':'Кот','duration':12,'image':[{'url':'https://sun1.userapi.com/m/v1.png','width':320,'height':240}]}}"
                + ",{'type':'link','link':{'url':'https://example.com','title':'Пример','photo':{'id':9,'owner_id':1,'sizes':[{'type':'x','url':'https://sun1.userapi.com/m/l.png','width':604,'height':400}]}}}"
                + ",{'type':'poll','poll':{'id':1,'owner_id':-1,'question':'Какую?','votes':1,'answers':[{'id':1,'text':'Эту','votes':1,'rate':100}]}}"
                + ",{'type':'sticker','sticker':{'sticker_id':2,'images_with_background':[{'url':'https://vk.com/images/stickers/2/128.png','width':128,'height':128}]}}"
                + ",{'type':'wall','wall':{'id':3,'owner_id':1,'from_id':1,'text':'Оригинал','attachments':[" + DOC + "]}}]";
        JSONObject item = json("{'type':'post','source_id':1,'post_id':11,'date':1700700000,'text':'Всё сразу','attachments':" + all
                + ",'geo':{'type':'point','coordinates':'55.75 37.61'}}");
        // The feed is built by hand around the single parsed item, so createNews stores only that
        // item.
        Newsfeed feed = new Newsfeed();
        feed.items = new ArrayList<NewsItem>();
        feed.items.add(NewsItem.parse(item));
        KApplication.db.createNews(feed, 1, 0);
        Cursor c = KApplication.db.fetchPostNews(true, true, true, true, true, 1, 0);
        // Fails unless the stored post comes back as at least one row.
        assertTrue(c.moveToFirst());
        // The attachments are read from the stored blob, so the check covers the stored form and
        // not the object parsed above.
        ArrayList<Attachment> back = DataHelper.deserializeAttachments(c.getBlob(c.getColumnIndex("attachments")), 1);
        // Closed once the blob is read; the list no longer needs the cursor.
        c.close();
        checkAll(back);

        // A message keeps them too, the forwarded one apart, as the thread reads it.
        Message m = Message.parse(json("{'id':90,'date':1700700000,'peer_id':2,'from_id':2,'text':'С вложениями','attachments':" + all
                + ",'geo':{'type':'point','coordinates':'55.75 37.61'},'fwd_messages':[{'date':1,'from_id':3,'text':'Переслано','attachments':[" + PHOTO + "]}]}"));
        ArrayList<Message> list = new ArrayList<Message>();
        list.add(m);
        KApplication.db.createOrUpdateMessages(list, 1, 0);
        // Read back by message id 90 after the write, so checkAll runs on the stored form.
        Message stored = KApplication.db.fetchMessage(1, 90, 0);
        checkAll(stored.attachments);
        // Index 9 is right after the eight attachments and the geo at 8.
        assertEquals("Переслано", stored.attachments.get(9).message.body);
        // The forwarded message's own photo is expected to keep its 'x' size url after storage.
        assertEquals("https://sun1.userapi.com/x5.jpg", stored.attachments.get(9).message.attachments.get(0).photo.src_big);
    }

    /**
     * Expects the fixture order: photo, document, audio, video, link, poll, sticker, wall post,
     * then the geo at index 8.
     */
    static void checkAll(ArrayList<Attachment> a) {
        assertEquals("https://sun1.userapi.com/x5.jpg", a.get(0).photo.src_big);
        assertEquals("https://sun1.userapi.com/m/doc7.txt", a.get(1).document.url);
        assertEquals("Вальс", a.get(2).audio.title);
        assertEquals("https://sun1.userapi.com/m/v1.png", a.get(3).video.image);
        // A link's preview photo is expected to take its larger 'x' url like a plain photo.
        assertEquals("https://sun1.userapi.com/m/l.png", a.get(4).link.photo.src_big);
        assertEquals("Какую?", a.get(5).poll.question);
        // The sticker's id comes from sticker_id 2.
        assertEquals(2, a.get(6).sticker.id);
        assertEquals("Оригинал", a.get(7).wallMessage.text);
        assertEquals("Список.txt", a.get(7).wallMessage.attachments.get(0).document.title);
        // The coordinates string "55.75 37.61" is expected split, its first part giving lat.
        assertEquals("55.75", a.get(8).geo.lat);
    }
}
