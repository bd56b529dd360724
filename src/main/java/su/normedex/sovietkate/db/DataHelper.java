/*
 * Keeps the app's offline copy of API data in one SQLite file. open must be called before any
 * other method, since it sets the db handle that every query uses. Writes go through upsert,
 * update, delete and CONFLICT_REPLACE inserts against the keys declared in CREATE. Batch writes
 * run inside inTransaction, so a page is stored whole or not at all. Ordered lists keep their
 * order in a position column or in _id; list screens get cursors with aliased columns and detail
 * screens get deserialized objects. The audio and video download queues share addToQueue,
 * downloadStates and one set of status codes.
 */
package su.normedex.sovietkate.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import su.normedex.sovietkate.ThreadIdHelper;
import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.AudioAlbum;
import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.GroupTopic;
import su.normedex.sovietkate.api.Link;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.NewsItem;
import su.normedex.sovietkate.api.Newsfeed;
import su.normedex.sovietkate.api.Note;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.api.VkPoll;
import su.normedex.sovietkate.api.WallMessage;

/**
 * The app's local cache over SQLite. Every object the API returns is kept whole as a Java-serialized
 * BLOB in the "data" column of its table, beside the columns that the cursor adapters read by name
 * and the keys the lookups use. Attachments of wall posts (kind 0) and messages (kind 2) live in
 * the attachments table, one row each; a forwarded message or a reposted post inside an attachment
 * is kept apart in its "content" column, so lists can load attachments without them. Thread ids
 * are the ones of ThreadIdHelper; the "chat_id" column of messages holds the thread id.
 */
public class DataHelper {
	private static final String DATABASE_NAME = "kate.db";
	/**
	 * onUpgrade is empty, so raising this version leaves every table as it is.
	 */
	private static final int DATABASE_VERSION = 1;

	/** Attachment owners: 0 a wall post row, 2 a message row. */
	private static final int KIND_WALL = 0, KIND_MESSAGE = 2;

	/** Ad events older than this are dropped by cleanAdEvents. */
	private static final long AD_EVENT_TTL = 30L * 24 * 60 * 60;

	/**
	 * onCreate runs these in order when the file is first made. The primary keys and UNIQUE
	 * clauses here are what CONFLICT_REPLACE inserts and upsert match on. "like" is quoted because
	 * LIKE is an SQL keyword.
	 */
	private static final String[] CREATE = {
		"CREATE TABLE users (_id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, photo TEXT, photo_medium_rec TEXT, photo_big TEXT, online INTEGER, online_mobile INTEGER, sex INTEGER, birthdate TEXT, domain TEXT, data BLOB)",
		"CREATE TABLE communities (_id INTEGER PRIMARY KEY, name TEXT, photo TEXT, photo_medium TEXT, photo_big TEXT, is_closed INTEGER, type INTEGER, members_count INTEGER, start_date INTEGER, data BLOB)",
		"CREATE TABLE user_groups (user_id INTEGER, group_id INTEGER, admin_level INTEGER, position INTEGER, PRIMARY KEY (user_id, group_id))",
		"CREATE TABLE friends (user_id INTEGER, friend_id INTEGER, position INTEGER, PRIMARY KEY (user_id, friend_id))",
		"CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, group_id INTEGER, message_id INTEGER, uid INTEGER, chat_id INTEGER, date INTEGER, body TEXT, is_out INTEGER, read_state INTEGER, important INTEGER, have_attachments INTEGER, action INTEGER, action_mid INTEGER, action_text TEXT, update_time INTEGER, data BLOB, UNIQUE (account_id, group_id, message_id))",
		"CREATE TABLE dialogs (account_id INTEGER, group_id INTEGER, thread_id INTEGER, unread_count INTEGER DEFAULT 0, PRIMARY KEY (account_id, group_id, thread_id))",
		"CREATE TABLE chats (chat_id INTEGER, account_id INTEGER, title TEXT, photo_100 TEXT, PRIMARY KEY (chat_id, account_id))",
		"CREATE TABLE chat_members (chat_id INTEGER, user_id INTEGER, PRIMARY KEY (chat_id, user_id))",
		"CREATE TABLE wall (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, is_fave INTEGER, post_id INTEGER, to_id INTEGER, from_id INTEGER, date INTEGER, text TEXT, copy_owner_id INTEGER, copy_text TEXT, \"like\" INTEGER, likes_count INTEGER, comments_count INTEGER, reposts_count INTEGER, reposted INTEGER, is_pinned INTEGER, post_type INTEGER, signer_id INTEGER, views INTEGER, data BLOB, UNIQUE (account_id, is_fave, to_id, post_id))",
		"CREATE TABLE news (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, feed INTEGER, type TEXT, source_id INTEGER, post_id INTEGER, date INTEGER, text TEXT, from_id INTEGER, is_comments INTEGER, copy_owner_id INTEGER, copy_text TEXT, comment_count INTEGER, comment_can_post INTEGER, like_count INTEGER, user_like INTEGER, reposts_count INTEGER, user_reposted INTEGER, views INTEGER, signer_id INTEGER, attachments BLOB, statistics BLOB, ad_data TEXT, ad_data_impression TEXT, track_code TEXT, ads_id1 INTEGER, ads_id2 INTEGER, ads_title TEXT, age_restriction TEXT, comments_json TEXT, friend_ids TEXT, friend_first_names TEXT, friend_last_names TEXT, note_titles TEXT, photo_srcs TEXT, photo_ids TEXT, photo_srcs_big TEXT, album_ids TEXT, owner_ids TEXT, photo_widths TEXT, photo_heights TEXT, photo_srcs_tag TEXT, photo_ids_tag TEXT, phototag_srcs_big TEXT, album_ids_tag TEXT, owner_ids_tag TEXT, photo_tag_widths TEXT, photo_tag_heights TEXT)",
		"CREATE TABLE comments (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, content_id INTEGER, content_owner_id INTEGER, comment_type INTEGER, comment_id INTEGER, data BLOB)",
		"CREATE TABLE photos (pid INTEGER, owner_id INTEGER, data BLOB, PRIMARY KEY (pid, owner_id))",
		"CREATE TABLE albums (album_id INTEGER, owner_id INTEGER, title TEXT, description TEXT, size INTEGER, thumb_src TEXT, data BLOB, PRIMARY KEY (album_id, owner_id))",
		"CREATE TABLE album_photos (album_id INTEGER, album_owner_id INTEGER, pid INTEGER, owner_id INTEGER, position INTEGER, PRIMARY KEY (album_id, album_owner_id, pid, owner_id))",
		"CREATE TABLE audios (aid INTEGER, owner_id INTEGER, data BLOB, PRIMARY KEY (aid, owner_id))",
		"CREATE TABLE audio_lists (album_id INTEGER, user_id INTEGER, aid INTEGER, owner_id INTEGER, position INTEGER, PRIMARY KEY (album_id, user_id, aid, owner_id))",
		"CREATE TABLE audio_albums (album_id INTEGER, owner_id INTEGER, data BLOB, PRIMARY KEY (album_id, owner_id))",
		"CREATE TABLE videos (vid INTEGER, owner_id INTEGER, data BLOB, PRIMARY KEY (vid, owner_id))",
		"CREATE TABLE video_albums (album_id INTEGER, album_owner_id INTEGER, vid INTEGER, owner_id INTEGER, position INTEGER, PRIMARY KEY (album_id, album_owner_id, vid, owner_id))",
		"CREATE TABLE docs (doc_id INTEGER, owner_id INTEGER, title TEXT, size INTEGER, url TEXT, ext TEXT, thumb TEXT, data BLOB, PRIMARY KEY (doc_id, owner_id))",
		"CREATE TABLE notes (_id INTEGER PRIMARY KEY, owner_id INTEGER, title TEXT, date INTEGER, comments INTEGER, data BLOB)",
		"CREATE TABLE topics (_id INTEGER PRIMARY KEY, group_id INTEGER, title TEXT, created INTEGER, created_by INTEGER, updated INTEGER, updated_by INTEGER, is_closed INTEGER, is_fixed INTEGER, comments INTEGER)",
		"CREATE TABLE polls (poll_id INTEGER, account_id INTEGER, data BLOB, PRIMARY KEY (poll_id, account_id))",
		"CREATE TABLE fave_users (account_id INTEGER, user_id INTEGER, position INTEGER, PRIMARY KEY (account_id, user_id))",
		"CREATE TABLE fave_groups (account_id INTEGER, group_id INTEGER, position INTEGER, PRIMARY KEY (account_id, group_id))",
		"CREATE TABLE fave_links (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, link_id TEXT, url TEXT, title TEXT, description TEXT, image_src TEXT)",
		"CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER, parent_id INTEGER, account_id INTEGER, type TEXT, data BLOB, content BLOB)",
		"CREATE INDEX attachments_parent ON attachments (kind, parent_id)",
		"CREATE TABLE audio_cache (aid INTEGER, owner_id INTEGER, status INTEGER, position INTEGER, PRIMARY KEY (aid, owner_id))",
		"CREATE TABLE video_cache (vid INTEGER, owner_id INTEGER, status INTEGER, position INTEGER, PRIMARY KEY (vid, owner_id))",
		"CREATE TABLE ad_events (type INTEGER, ads_id1 INTEGER, ads_id2 INTEGER, date INTEGER, PRIMARY KEY (type, ads_id1, ads_id2))",
		"CREATE TABLE countries (_id INTEGER PRIMARY KEY, name TEXT)",
		"CREATE TABLE cities (_id INTEGER PRIMARY KEY, name TEXT)",
	};

	/** Tables emptied by clearCache; the download queues and their audio and video rows stay. */
	private static final String[] CACHE_TABLES = {"users", "communities", "user_groups", "friends",
		"messages", "dialogs", "chats", "chat_members", "wall", "news", "comments", "photos", "albums",
		"album_photos", "audio_lists", "audio_albums", "video_albums", "docs", "notes", "topics",
		"polls", "fave_users", "fave_groups", "fave_links", "attachments", "countries", "cities"};

	/**
	 * Creates the schema on first open; the name and version above decide when Android calls
	 * onCreate or onUpgrade.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : CREATE)
				db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final OpenHelper helper;
	private SQLiteDatabase db;

	public DataHelper(Context context) {
		helper = new OpenHelper(context);
	}

	public DataHelper open() {
		// Must run before any other method; returning this allows new DataHelper(context).open().
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	// ---------------------------------------------------------------- shared helpers

	private interface Work {
		void run();
	}

	/**
	 * Commits only when work returns normally. A thrown exception skips setTransactionSuccessful,
	 * so endTransaction rolls everything back. Transactions begun inside work, such as createNews
	 * inside deleteAndCreateNews, nest in Android's SQLiteDatabase and commit with the outer one.
	 */
	private void inTransaction(Work work) {
		db.beginTransaction();
		try {
			work.run();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Updates the rows matching where, or inserts values when none does. */
	private long upsert(String table, ContentValues values, String where, Object... args) {
		// Returns -1 after an update, so callers such as createOrUpdateMessage and saveWallPost
		// look the row id up themselves; otherwise it returns the inserted row's id. Every row
		// that matches where is updated.
		if (db.update(table, values, where, strings(args)) > 0)
			return -1;
		return db.insert(table, null, values);
	}

	private int delete(String table, String where, Object... args) {
		return db.delete(table, where, strings(args));
	}

	private int update(String table, ContentValues values, String where, Object... args) {
		return db.update(table, values, where, strings(args));
	}

	private Cursor query(String sql, Object... args) {
		return db.rawQuery(sql, strings(args));
	}

	private static String[] strings(Object... args) {
		// Booleans become "1" and "0" to match the 0/1 integers in flag columns;
		// String.valueOf(true) would give "true", which never equals 1. Numbers bound as text
		// still match INTEGER columns, because SQLite applies the column's numeric affinity when
		// comparing.
		String[] res = new String[args.length];
		for (int i = 0; i < args.length; ++i)
			res[i] = args[i] == null ? null : (args[i] instanceof Boolean ? ((Boolean) args[i] ? "1" : "0") : String.valueOf(args[i]));
		return res;
	}

	private boolean exists(String sql, Object... args) {
		Cursor c = query(sql, args);
		try {
			// True when the query yields at least one row.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** The first column of the first row as a long, or def when there is none or it is NULL. */
	private long queryLong(long def, String sql, Object... args) {
		Cursor c = query(sql, args);
		try {
			// An aggregate over no rows still returns one row holding NULL, so the NULL check is
			// what yields def. For example, MAX(position) of an empty list returns def -1, and the
			// caller's +1 then starts at 0.
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : def;
		} finally {
			c.close();
		}
	}

	private String queryString(String sql, Object... args) {
		Cursor c = query(sql, args);
		try {
			// Null both when there is no row and when the value is NULL.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private ArrayList<Long> queryLongs(String sql, Object... args) {
		ArrayList<Long> res = new ArrayList<Long>();
		Cursor c = query(sql, args);
		try {
			// A NULL value reads as 0, since Cursor.getLong returns 0 for NULL.
			while (c.moveToNext())
				res.add(c.getLong(0));
		} finally {
			c.close();
		}
		return res;
	}

	/** Deserializes the first column of every row; the cursor is closed. */
	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> objects(Cursor c) {
		ArrayList<T> res = new ArrayList<T>();
		try {
			while (c.moveToNext()) {
				// A row whose BLOB can't be deserialized is skipped, so the list can be shorter
				// than the row count.
				T o = (T) deserialize(c.getBlob(0));
				if (o != null)
					res.add(o);
			}
		} finally {
			c.close();
		}
		return res;
	}

	private <T> ArrayList<T> objects(String sql, Object... args) {
		return objects(query(sql, args));
	}

	@SuppressWarnings("unchecked")
	private <T> T object(String sql, Object... args) {
		Cursor c = query(sql, args);
		try {
			// Only the first row is read; null when there is none or its BLOB can't be read.
			return c.moveToFirst() ? (T) deserialize(c.getBlob(0)) : null;
		} finally {
			c.close();
		}
	}

	/** "?,?,?" for n values, for IN lists. */
	private static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; ++i)
			sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}

	/** Numbers and booleans (as 1 and 0) of model fields, whatever their Java type. */
	private static Long num(Object o) {
		// For example, 7 gives 7, true gives 1 and "42" gives 42, while null, "" and "abc" give
		// null, which ContentValues stores as NULL.
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof Boolean)
			return (Boolean) o ? 1L : 0L;
		if (o instanceof String && ((String) o).length() > 0) {
			try {
				return Long.parseLong((String) o);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static long num0(Object o) {
		Long l = num(o);
		// Gives 0 where num gives null, so the column holds 0 instead of NULL.
		return l == null ? 0 : l;
	}

	private static String str(Object o) {
		// Null stays null instead of becoming the text "null".
		return o == null ? null : String.valueOf(o);
	}

	public static byte[] serialize(Object o) {
		if (o == null)
			return null;
		// Any failure, such as a field that is not Serializable, is printed and gives null, which
		// stores NULL in the column.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(o);
			out.close();
			return bos.toByteArray();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Object deserialize(byte[] data) {
		if (data == null)
			return null;
		// Any failure, such as a stored object whose class has since changed its serialVersionUID,
		// is printed and gives null; the readers treat that like a missing row.
		try {
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Attachments of a news row, stored by createNews; never null. */
	@SuppressWarnings("unchecked")
	public static ArrayList<Attachment> deserializeAttachments(byte[] data, long account_id) {
		Object o = deserialize(data);
		// A NULL column or any other stored type gives an empty list.
		return o instanceof ArrayList ? (ArrayList<Attachment>) o : new ArrayList<Attachment>();
	}

	/** Ad statistics of a news row, stored by createNews; null when the row has none. */
	@SuppressWarnings("unchecked")
	public static List<String[]> deserializeStats(byte[] data) {
		Object o = deserialize(data);
		// Anything that is not a List, including a NULL column, gives null.
		return o instanceof List ? (List<String[]>) o : null;
	}

	/**
	 * Brings a repost into the older form the screens read: the reposted post from copy_history
	 * gives copy_owner_id, its text and its attachments, and the reposter's own text moves to
	 * copy_text. A post already brought over (copy_owner_id set) is left as it is.
	 */
	public static void repostCompatibilityHack(WallMessage m) {
		// saveWallPost runs this on every store, and the copy_owner_id guard keeps a second run
		// from moving the texts again. Example: a post with text "look" and a link reposts a post
		// of owner 5 with text "hi" and a photo. It ends with copy_owner_id 5, copy_text "look",
		// text "hi" and attachments [photo, link].
		if (m == null || m.copy_owner_id != 0 || m.copy_history == null || m.copy_history.size() == 0)
			return;
		WallMessage original = m.copy_history.get(0);
		if (original == null)
			return;
		// The author of the reposted post, or its wall owner when from_id is 0.
		m.copy_owner_id = original.from_id != 0 ? original.from_id : original.to_id;
		m.copy_text = m.text;
		m.text = original.text;
		// The reposted post's attachments go first and the reposter's own follow; when the
		// reposted post has none, the list is left as it is.
		if (original.attachments != null && original.attachments.size() > 0) {
			ArrayList<Attachment> all = new ArrayList<Attachment>(original.attachments);
			if (m.attachments != null)
				all.addAll(m.attachments);
			m.attachments = all;
		}
	}

	// ---------------------------------------------------------------- attachments

	/**
	 * Replaces the attachments of one wall post or message row. The rows already there are
	 * reused in order, so attachment ids read earlier stay valid when the row is stored again.
	 */
	private void saveAttachments(int kind, long parent_id, long account_id, ArrayList<Attachment> list) {
		// Example: rows 10, 11 and 12 exist. A new list of two overwrites 10 and 11 and deletes
		// 12; a list of four reuses all three and inserts one more. Null entries are skipped
		// without taking a row. ORDER BY _id matches the order fetchAttachments reads them in.
		ArrayList<Long> ids = queryLongs("SELECT _id FROM attachments WHERE kind=? AND parent_id=? ORDER BY _id", kind, parent_id);
		int used = 0;
		if (list != null) {
			for (Attachment a : list) {
				if (a != null)
					saveAttachment(a, kind, parent_id, account_id, used < ids.size() ? ids.get(used++) : null);
			}
		}
		// Rows left over from a longer earlier list are removed.
		for (int i = used; i < ids.size(); ++i)
			delete("attachments", "_id=?", ids.get(i));
	}

	/** Stores one attachment, into the row row_id when given. */
	private void saveAttachment(Attachment a, int kind, long parent_id, long account_id, Long row_id) {
		Message message = a.message;
		WallMessage wall = a.wallMessage;
		// The forwarded message and reposted post are taken off before serializing, so they stay
		// out of the data BLOB, and are put back right after, so the caller's object is unchanged.
		a.message = null;
		a.wallMessage = null;
		ContentValues cv = new ContentValues();
		cv.put("kind", kind);
		cv.put("parent_id", parent_id);
		cv.put("account_id", account_id);
		cv.put("type", a.type);
		cv.put("data", serialize(a));
		// Only one of them goes into content; a message wins when both are set.
		cv.put("content", serialize(message != null ? message : wall));
		a.message = message;
		a.wallMessage = wall;
		if (row_id != null)
			update("attachments", cv, "_id=?", row_id);
		else
			db.insert("attachments", null, cv);
		// An attached audio is also kept in the audios table, so lookups by aid and owner find it.
		if (a.audio != null)
			createOrUpdateAudio(a.audio);
	}

	/**
	 * Attachments of a wall post (kind 0) or message (kind 2) row, with their row ids in id.
	 * Without content the forwarded messages and reposted posts are left out; they are then read by
	 * id through fetchAttachmentBinary and fetchAttachmentsBinaries.
	 */
	public ArrayList<Attachment> fetchAttachments(int kind, long parent_id, long account_id, boolean without_content) {
		ArrayList<Attachment> res = new ArrayList<Attachment>();
		// Rows come back in _id order, the order saveAttachments writes them in.
		Cursor c = query("SELECT _id, data, content FROM attachments WHERE kind=? AND parent_id=? ORDER BY _id", kind, parent_id);
		try {
			while (c.moveToNext()) {
				Attachment a = (Attachment) deserialize(c.getBlob(1));
				if (a == null)
					continue;
				// The row id replaces the attachment's id, and fetchAttachmentBinary takes that
				// id.
				a.id = c.getLong(0);
				if (!without_content) {
					Object content = deserialize(c.getBlob(2));
					// content holds either a message or a post; anything else, or NULL, leaves
					// both fields null.
					if (content instanceof Message)
						a.message = (Message) content;
					else if (content instanceof WallMessage)
						a.wallMessage = (WallMessage) content;
				}
				res.add(a);
			}
		} finally {
			c.close();
		}
		return res;
	}

	/** The serialized forwarded message or reposted post of one attachment row. */
	public byte[] fetchAttachmentBinary(long attachment_id) {
		Cursor c = query("SELECT content FROM attachments WHERE _id=?", attachment_id);
		try {
			// Null when the row is gone or its content is NULL, since getBlob returns null for
			// NULL.
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	public ArrayList<byte[]> fetchAttachmentsBinaries(ArrayList<Long> ids) {
		ArrayList<byte[]> res = new ArrayList<byte[]>();
		for (Long id : ids) {
			byte[] data = fetchAttachmentBinary(id);
			// Ids without content are dropped, so positions in the result need not match positions
			// in ids.
			if (data != null)
				res.add(data);
		}
		return res;
	}

	// ---------------------------------------------------------------- users

	/**
	 * A full write (or a first one) keeps the whole object. A partial write of a known user takes
	 * only the fields every profile request returns into the stored object.
	 */
	public void createOrUpdateUser(User u, boolean full) {
		if (u == null)
			return;
		// A full write skips the read and replaces the row; a partial write of an unknown user
		// stores u as given.
		User stored = full ? null : readUser(u.uid);
		if (stored != null) {
			stored.first_name = u.first_name;
			stored.last_name = u.last_name;
			stored.photo = u.photo;
			stored.photo_medium_rec = u.photo_medium_rec;
			stored.photo_big = u.photo_big;
			// These always take the new values, even null; the three below keep the stored value
			// when the new one is null.
			stored.online = u.online;
			stored.online_mobile = u.online_mobile;
			if (u.domain != null)
				stored.domain = u.domain;
			if (u.sex != null)
				stored.sex = u.sex;
			if (u.birthdate != null)
				stored.birthdate = u.birthdate;
			u = stored;
		}
		writeUser(u);
	}

	private void writeUser(User u) {
		ContentValues cv = new ContentValues();
		cv.put("_id", u.uid);
		cv.put("first_name", u.first_name);
		cv.put("last_name", u.last_name);
		cv.put("photo", u.photo);
		cv.put("photo_medium_rec", u.photo_medium_rec);
		cv.put("photo_big", u.photo_big);
		cv.put("online", num0(u.online));
		cv.put("online_mobile", num0(u.online_mobile));
		cv.put("sex", num(u.sex));
		cv.put("birthdate", u.birthdate);
		cv.put("domain", u.domain);
		cv.put("data", serialize(u));
		// REPLACE on the _id key rewrites the whole row, columns and BLOB alike.
		db.insertWithOnConflict("users", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private User readUser(long uid) {
		return object("SELECT data FROM users WHERE _id=?", uid);
	}

	public void createOrUpdateUsers(final ArrayList<User> users) {
		if (users == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (User u : users)
					createOrUpdateUser(u, false);
			}
		});
	}

	public User fetchUser(long uid) {
		return readUser(uid);
	}

	public User fetchUserFull(long uid) {
		return readUser(uid);
	}

	/** The user with the given short name (domain), or null. */
	public User fetchUserByDomain(String domain) {
		return object("SELECT data FROM users WHERE domain=?", domain);
	}

	/** Sex, birth date, city and country for ad targeting are parts of the stored profile. */
	public User fetchUserTargetingParams(long uid) {
		return readUser(uid);
	}

	/** Those of the given ids that have a stored profile. */
	public ArrayList<Long> fetchUsers(ArrayList<Long> uids) {
		ArrayList<Long> res = new ArrayList<Long>();
		// One lookup per id; null ids are skipped.
		for (Long uid : uids)
			if (uid != null && exists("SELECT 1 FROM users WHERE _id=?", uid))
				res.add(uid);
		return res;
	}

	public void updateUserOnlineStatus(long uid, boolean online) {
		User u = readUser(uid);
		if (u == null)
			return;
		u.online = online;
		writeUser(u);
	}

	/** The listed friends of user_id become online, the user's other friends offline. */
	public void updateUsersOnlineStatus(final ArrayList<Long> online_ids, final long user_id) {
		inTransaction(new Work() {
			public void run() {
				// Example: with friends 1 and 2 and online_ids {2, 3}, 1 goes offline, 2 goes
				// online, and 3, not a friend, goes online. updateUserOnlineStatus skips users
				// without a stored profile.
				for (Long uid : queryLongs("SELECT friend_id FROM friends WHERE user_id=?", user_id))
					updateUserOnlineStatus(uid, online_ids.contains(uid));
				for (Long uid : online_ids)
					if (!isFriend(user_id, uid))
						updateUserOnlineStatus(uid, true);
			}
		});
	}

	public void updateStatus(long uid, String status) {
		User u = readUser(uid);
		if (u == null)
			return;
		// status lives only in the BLOB; no column holds it.
		u.status = status;
		writeUser(u);
	}

	/** counts[0] is the wall post count, counts[1] the notes count. */
	public void updateUserWallCount(long uid, Integer[] counts) {
		User u = readUser(uid);
		if (u == null || counts == null)
			return;
		// A shorter array or a null entry leaves that count as it was.
		if (counts.length > 0 && counts[0] != null)
			u.posts_count = counts[0];
		if (counts.length > 1 && counts[1] != null)
			u.notes_count = counts[1];
		writeUser(u);
	}

	// ---------------------------------------------------------------- friends

	/** Replaces the stored friend list of user_id, in the given order. */
	public void createFriends(final ArrayList<User> friends, final long user_id) {
		if (friends == null)
			return;
		inTransaction(new Work() {
			public void run() {
				// The old list is deleted first, so positions restart at 0 in the given order.
				delete("friends", "user_id=?", user_id);
				int position = 0;
				for (User u : friends) {
					// Each friend's profile is stored as well, so the join in fetchFriends finds
					// it.
					createOrUpdateUser(u, false);
					insertFriend(user_id, u.uid, position++);
				}
			}
		});
	}

	private void insertFriend(long user_id, long friend_id, long position) {
		ContentValues cv = new ContentValues();
		cv.put("user_id", user_id);
		cv.put("friend_id", friend_id);
		cv.put("position", position);
		db.insertWithOnConflict("friends", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A new friend goes to the top of the list. */
	public void createFriend(long user_id, long friend_id) {
		// One below the smallest position sorts first: with positions 0..9 the new friend gets -1.
		// With no friends, MIN is NULL, and def 0 also gives -1.
		insertFriend(user_id, friend_id, queryLong(0, "SELECT MIN(position) FROM friends WHERE user_id=?", user_id) - 1);
	}

	public void deleteFriend(long user_id, long friend_id) {
		delete("friends", "user_id=? AND friend_id=?", user_id, friend_id);
	}

	public boolean isFriend(long user_id, long friend_id) {
		return exists("SELECT 1 FROM friends WHERE user_id=? AND friend_id=?", user_id, friend_id);
	}

	/**
	 * u._id is aliased to _id, the column Android's CursorAdapter needs.
	 */
	private static final String FRIEND_COLUMNS = "u._id AS _id, u.first_name AS first_name, u.last_name AS last_name, u.photo_medium_rec AS photo_medium_rec, u.online AS online, u.online_mobile AS online_mobile, u.birthdate AS birthdate";

	public Cursor fetchFriends(long user_id, String filter, boolean online_first) {
		return fetchFriends(user_id, filter, online_first, 0);
	}

	/**
	 * Friends of user_id whose name contains filter; sex_filter 0 takes all, another value only
	 * that sex. Online friends come first when asked, otherwise the stored order.
	 */
	public Cursor fetchFriends(long user_id, String filter, boolean online_first, int sex_filter) {
		ArrayList<Object> args = new ArrayList<Object>();
		args.add(user_id);
		String sql = "SELECT " + FRIEND_COLUMNS + " FROM friends f JOIN users u ON u._id=f.friend_id WHERE f.user_id=?";
		if (!TextUtils.isEmpty(filter)) {
			// Both name orders match, so "B A" finds first name A with last name B. SQLite's LIKE
			// ignores case only for ASCII letters.
			sql += " AND (u.first_name || ' ' || u.last_name LIKE ? OR u.last_name || ' ' || u.first_name LIKE ?)";
			args.add("%" + filter + "%");
			args.add("%" + filter + "%");
		}
		if (sex_filter != 0) {
			sql += " AND u.sex=?";
			args.add(sex_filter);
		}
		// online DESC puts 1 before 0, and SQLite sorts NULL lowest, so NULL comes after both;
		// ties keep the stored order.
		sql += online_first ? " ORDER BY u.online DESC, f.position" : " ORDER BY f.position";
		return query(sql, args.toArray());
	}

	/**
	 * Only online=1 matches, so a NULL online state is left out.
	 */
	public Cursor fetchOnlineFriends(long user_id) {
		return query("SELECT " + FRIEND_COLUMNS + " FROM friends f JOIN users u ON u._id=f.friend_id WHERE f.user_id=? AND u.online=1 ORDER BY f.position", user_id);
	}

	/** Friends of user_id with a known birth date. */
	public Cursor fetchFriendBirthdays(long user_id) {
		// Both NULL and empty birth dates are left out.
		return query("SELECT " + FRIEND_COLUMNS + " FROM friends f JOIN users u ON u._id=f.friend_id WHERE f.user_id=? AND u.birthdate IS NOT NULL AND u.birthdate<>'' ORDER BY f.position", user_id);
	}

	// ---------------------------------------------------------------- groups

	/** As createOrUpdateUser: a partial write keeps the stored full object and takes the list fields. */
	public void createOrUpdateGroup(Group g, boolean full) {
		if (g == null)
			return;
		// With full false and a stored row, only the list fields below change.
		Group stored = full ? null : readGroup(g.gid);
		if (stored != null) {
			stored.name = g.name;
			stored.photo = g.photo;
			stored.photo_medium = g.photo_medium;
			stored.photo_big = g.photo_big;
			stored.is_closed = g.is_closed;
			// type and members_count keep the stored value when the new one is null.
			if (g.type != null)
				stored.type = g.type;
			if (g.members_count != null)
				stored.members_count = g.members_count;
			g = stored;
		}
		writeGroup(g);
	}

	private void writeGroup(Group g) {
		ContentValues cv = new ContentValues();
		cv.put("_id", g.gid);
		cv.put("name", g.name);
		cv.put("photo", g.photo);
		cv.put("photo_medium", g.photo_medium);
		cv.put("photo_big", g.photo_big);
		// num accepts the field as a Boolean or a number and turns null into NULL.
		cv.put("is_closed", num(g.is_closed));
		cv.put("type", num(g.type));
		cv.put("members_count", num(g.members_count));
		cv.put("start_date", num(g.start_date));
		cv.put("data", serialize(g));
		db.insertWithOnConflict("communities", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private Group readGroup(long gid) {
		return object("SELECT data FROM communities WHERE _id=?", gid);
	}

	public void createOrUpdateGroups(final ArrayList<Group> groups) {
		if (groups == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (Group g : groups)
					createOrUpdateGroup(g, false);
			}
		});
	}

	public void createGroup(Group g) {
		createOrUpdateGroup(g, true);
	}

	public Group fetchGroup(long gid) {
		return readGroup(gid);
	}

	public Group fetchGroupFull(long gid) {
		return readGroup(gid);
	}

	/** Those of the given ids that have a stored group. */
	public ArrayList<Long> fetchGroups(ArrayList<Long> gids) {
		ArrayList<Long> res = new ArrayList<Long>();
		for (Long gid : gids)
			if (gid != null && exists("SELECT 1 FROM communities WHERE _id=?", gid))
				res.add(gid);
		return res;
	}

	public void updateGroupStatus(long gid, String status) {
		Group g = readGroup(gid);
		if (g == null)
			return;
		g.status = status;
		writeGroup(g);
	}

	public void updateGroupWallCount(long gid, Integer count) {
		Group g = readGroup(gid);
		if (g == null || count == null)
			return;
		g.posts_count = count;
		writeGroup(g);
	}

	// ---------------------------------------------------------------- the user's groups

	/**
	 * admin_level as the API gives it: 1 moderator, 2 editor, 3 administrator. An admin without
	 * a level counts as administrator.
	 */
	private static int adminLevel(Boolean is_admin, Integer admin_level) {
		// For example, is_admin null or false gives 0 whatever the level; true with level 2 gives
		// 2; true with no level or 0 gives 3.
		if (is_admin == null || !is_admin)
			return 0;
		return admin_level != null && admin_level > 0 ? admin_level : 3;
	}

	private void insertUserGroup(long user_id, long group_id, int admin_level, long position) {
		ContentValues cv = new ContentValues();
		cv.put("user_id", user_id);
		cv.put("group_id", group_id);
		cv.put("admin_level", admin_level);
		cv.put("position", position);
		db.insertWithOnConflict("user_groups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores a page of the groups of user_id; the first page (clear) replaces the stored list. */
	public void createUserGroups(final ArrayList<Group> groups, final long user_id, final boolean clear) {
		if (groups == null)
			return;
		inTransaction(new Work() {
			public void run() {
				if (clear)
					delete("user_groups", "user_id=?", user_id);
				// Appends after the stored page: with positions 0..19, the next page starts at 20.
				// After clear, MAX is NULL and numbering starts at 0.
				long position = queryLong(-1, "SELECT MAX(position) FROM user_groups WHERE user_id=?", user_id) + 1;
				for (Group g : groups) {
					createOrUpdateGroup(g, false);
					// REPLACE on (user_id, group_id) moves a group that appears again to its new
					// position.
					insertUserGroup(user_id, g.gid, adminLevel(g.is_admin, g.admin_level), position++);
				}
			}
		});
	}

	/** A joined or created group goes to the top of the list. */
	public void createUserGroup(long user_id, long group_id, Boolean is_admin, Integer admin_level) {
		// MIN - 1 sorts first, as in createFriend.
		insertUserGroup(user_id, group_id, adminLevel(is_admin, admin_level),
				queryLong(0, "SELECT MIN(position) FROM user_groups WHERE user_id=?", user_id) - 1);
	}

	public void deleteUserGroup(long user_id, long group_id) {
		delete("user_groups", "user_id=? AND group_id=?", user_id, group_id);
	}

	public boolean isJoinGroup(long group_id, long user_id) {
		// Any membership row counts, whatever its admin level.
		return exists("SELECT 1 FROM user_groups WHERE user_id=? AND group_id=?", user_id, group_id);
	}

	private boolean hasAdminLevel(long user_id, long group_id, int level) {
		// Levels are ordered, so >= grants a level together with every lower one: an administrator
		// (3) also passes the editor and moderator checks.
		return exists("SELECT 1 FROM user_groups WHERE user_id=? AND group_id=? AND admin_level>=?", user_id, group_id, level);
	}

	public boolean isAdminInGroup(long user_id, long group_id) {
		return hasAdminLevel(user_id, group_id, 3);
	}

	public boolean isAdminOrEditorInGroup(long user_id, long group_id) {
		return hasAdminLevel(user_id, group_id, 2);
	}

	public boolean isModerInGroup(long user_id, long group_id) {
		return hasAdminLevel(user_id, group_id, 1);
	}

	/** Groups user_id manages (any admin level), in list order, at most limit of them. */
	public ArrayList<Group> fetchManagedGroups(long user_id, Long limit) {
		// LIMIT -1 means no limit in SQLite; CAST turns the bound text into an integer for LIMIT.
		return objects("SELECT g.data FROM user_groups ug JOIN communities g ON g._id=ug.group_id WHERE ug.user_id=? AND ug.admin_level>=1 ORDER BY ug.position LIMIT CAST(? AS INTEGER)",
				user_id, limit == null ? -1 : limit);
	}

	/**
	 * Groups of user_id: of the given type when set, whose name contains filter; select_group
	 * keeps those the user may post to (editor or above), show_my_groups those the user manages.
	 * Events are sorted by start date when sort_by_date is set. limit null means all.
	 */
	public Cursor fetchUserGroups(long user_id, Integer type, String filter, boolean select_group, boolean show_my_groups, boolean sort_by_date, Long limit) {
		ArrayList<Object> args = new ArrayList<Object>();
		args.add(user_id);
		String sql = "SELECT g._id AS _id, g.name AS name, g.photo AS photo, g.photo_medium AS photo_medium, g.photo_big AS photo_big, g.is_closed AS is_closed, g.type AS type, g.members_count AS members_count, g.start_date AS start_date"
				+ " FROM user_groups ug JOIN communities g ON g._id=ug.group_id WHERE ug.user_id=?";
		if (type != null) {
			sql += " AND g.type=?";
			args.add(type);
		}
		if (!TextUtils.isEmpty(filter)) {
			sql += " AND g.name LIKE ?";
			args.add("%" + filter + "%");
		}
		// Both filters can be set, and the stricter select_group then decides.
		if (select_group)
			sql += " AND ug.admin_level>=2";
		if (show_my_groups)
			sql += " AND ug.admin_level>=1";
		// sort_by_date orders every row by start_date, newest first; rows with a NULL start_date
		// come last.
		sql += sort_by_date ? " ORDER BY g.start_date DESC" : " ORDER BY ug.position";
		// A null limit binds -1, which SQLite reads as no limit.
		sql += " LIMIT CAST(? AS INTEGER)";
		args.add(limit == null ? -1 : limit);
		return query(sql, args.toArray());
	}

	// ---------------------------------------------------------------- messages and dialogs

	private static long threadOf(Message m) {
		Long chat_id = m.chat_id;
		Long uid = m.uid;
		// The same id goes into messages.chat_id and dialogs.thread_id, so the two tables match on
		// it.
		return ThreadIdHelper.makeThreadId(chat_id, uid);
	}

	/**
	 * Stores a message under its account and group. With add_dialog its thread is listed among
	 * the dialogs. Returns true when the message was not stored before.
	 */
	public boolean createOrUpdateMessage(Message m, long account_id, boolean add_dialog, long group_id) {
		if (m == null)
			return false;
		long thread_id = threadOf(m);
		// Attachments are kept out of the data BLOB and stored as rows of their own, then put back
		// on m before returning.
		ArrayList<Attachment> attachments = m.attachments;
		m.attachments = null;
		ContentValues cv = new ContentValues();
		cv.put("account_id", account_id);
		cv.put("group_id", group_id);
		cv.put("message_id", m.mid);
		cv.put("uid", m.uid);
		cv.put("chat_id", thread_id);
		cv.put("date", m.date);
		cv.put("body", m.body);
		cv.put("is_out", num0(m.is_out));
		cv.put("read_state", num0(m.read_state));
		cv.put("important", num0(m.important));
		cv.put("have_attachments", attachments != null && attachments.size() > 0 ? 1 : 0);
		cv.put("action", num(m.action));
		cv.put("action_mid", num(m.action_mid));
		cv.put("action_text", m.action_text);
		cv.put("update_time", num(m.update_time));
		cv.put("data", serialize(m));
		m.attachments = attachments;
		// upsert gives -1 when it updated an existing row, so the row id is read back through the
		// unique key; a new row's id comes from the insert.
		long row = upsert("messages", cv, "account_id=? AND group_id=? AND message_id=?", account_id, group_id, m.mid);
		long id = row != -1 ? row : queryLong(0, "SELECT _id FROM messages WHERE account_id=? AND group_id=? AND message_id=?", account_id, group_id, m.mid);
		saveAttachments(KIND_MESSAGE, id, account_id, attachments);
		// Only chats with a positive chat_id and a title write a chat row; keep_photo true keeps a
		// stored photo when photo_100 is null.
		if (m.chat_id != null && m.chat_id > 0 && m.title != null)
			saveChat(m.chat_id, account_id, m.title, m.photo_100, true);
		if (m.chat_id != null && m.chat_id > 0 && m.chat_members != null)
			for (Long member : m.chat_members)
				createChatMember(m.chat_id, member);
		if (add_dialog)
			ensureChatExists(thread_id, account_id, group_id);
		// True only when the message row was inserted.
		return row != -1;
	}

	/** Stores messages loaded for dialogs and updates; returns true when any was new. */
	public boolean createOrUpdateMessages(final ArrayList<Message> messages, final long account_id, final boolean add_dialog, final long group_id) {
		if (messages == null)
			return false;
		// A one-element array, so the anonymous Work can set the flag.
		final boolean[] changed = {false};
		inTransaction(new Work() {
			public void run() {
				for (Message m : messages)
					if (createOrUpdateMessage(m, account_id, add_dialog, group_id))
						changed[0] = true;
			}
		});
		return changed[0];
	}

	/** Stores a page of one thread's history. */
	public void createOrUpdateMessages(ArrayList<Message> messages, long account_id, long group_id) {
		// Always lists the thread among the dialogs.
		createOrUpdateMessages(messages, account_id, true, group_id);
	}

	/**
	 * Stores the last message of each dialog with its unread count. The first page (clear)
	 * replaces the dialog list, keeping the fixed dialogs.
	 */
	public void createOrUpdateDialogs(final ArrayList<Message> messages, final long account_id, final boolean clear, final long group_id, final Collection<Long> fixed) {
		if (messages == null)
			return;
		inTransaction(new Work() {
			public void run() {
				if (clear) {
					ArrayList<Object> args = new ArrayList<Object>();
					args.add(account_id);
					args.add(group_id);
					String where = "account_id=? AND group_id=?";
					// Example: fixed {7} deletes every dialog of this account and group except
					// thread 7, which keeps its row and unread count.
					if (fixed != null && fixed.size() > 0) {
						where += " AND thread_id NOT IN (" + marks(fixed.size()) + ")";
						args.addAll(fixed);
					}
					delete("dialogs", where, args.toArray());
				}
				for (Message m : messages) {
					createOrUpdateMessage(m, account_id, true, group_id);
					// A missing unread leaves the stored count; a present one sets it, 0 included.
					Long unread = num(m.unread);
					if (unread != null)
						setUnreadCountInChat(threadOf(m), account_id, unread.intValue(), group_id);
				}
			}
		});
	}

	/**
	 * Dialogs of the account (group_id 0) or of a group: the last stored message of each thread
	 * with the partner's name, photo and online state or the chat's title and photo. Hidden threads
	 * are left out; fixed ones come first and have fixed=1.
	 */
	public Cursor fetchDialogs(long account_id, long group_id, Collection<Long> hidden, Collection<Long> fixed) {
		ArrayList<Object> args = new ArrayList<Object>();
		String fixed_column = "0";
		if (fixed != null && fixed.size() > 0) {
			// These placeholders sit in the SELECT list, before those of the WHERE clause, so
			// their values must be bound first.
			fixed_column = "CASE WHEN d.thread_id IN (" + marks(fixed.size()) + ") THEN 1 ELSE 0 END";
			args.addAll(fixed);
		}
		// The correlated subquery picks each thread's newest stored message, with ties broken by
		// message_id. The inner JOIN drops dialogs with no stored message, such as those made only
		// by ensureChatExists. Name, photo and online state come from that message's uid. The chat
		// columns stay NULL for threads without a chats row.
		String sql = "SELECT m._id AS _id, m.message_id AS message_id, m.uid AS uid, d.thread_id AS chat_id, m.date AS date, m.body AS body, m.is_out AS is_out, m.read_state AS read_state, m.have_attachments AS have_attachments, m.action AS action, m.action_mid AS action_mid, m.action_text AS action_text,"
				+ " d.unread_count AS unread_count, u.first_name AS first_name, u.last_name AS last_name, u.photo_medium_rec AS photo_medium_rec, u.online AS online, u.online_mobile AS online_mobile,"
				+ " c.title AS chat_title, c.photo_100 AS chat_photo_100, " + fixed_column + " AS fixed"
				+ " FROM dialogs d JOIN messages m ON m._id=(SELECT _id FROM messages WHERE account_id=d.account_id AND group_id=d.group_id AND chat_id=d.thread_id ORDER BY date DESC, message_id DESC LIMIT 1)"
				+ " LEFT JOIN users u ON u._id=m.uid LEFT JOIN chats c ON c.chat_id=d.thread_id AND c.account_id=d.account_id"
				+ " WHERE d.account_id=? AND d.group_id=?";
		args.add(account_id);
		args.add(group_id);
		if (hidden != null && hidden.size() > 0) {
			sql += " AND d.thread_id NOT IN (" + marks(hidden.size()) + ")";
			args.addAll(hidden);
		}
		// fixed is 1 or 0, so fixed dialogs sort first, then the newest.
		sql += " ORDER BY fixed DESC, m.date DESC, m.message_id DESC";
		return query(sql, args.toArray());
	}

	/** The messages of one thread, newest first; oldest first when reverse_order is set. */
	public Cursor fetchMessagesThread(long message_uid, long chat_id, long account_id, boolean reverse_order, long group_id) {
		String order = reverse_order ? "ASC" : "DESC";
		// order is one of two fixed words, never caller text; the thread id is built the same way
		// createOrUpdateMessage stores it.
		return query("SELECT * FROM messages WHERE account_id=? AND group_id=? AND chat_id=? ORDER BY date " + order + ", message_id " + order,
				account_id, group_id, ThreadIdHelper.makeThreadId(chat_id, message_uid));
	}

	/** One stored message with its attachments and current read, important and text state. */
	public Message fetchMessage(long account_id, long message_id, long group_id) {
		Cursor c = query("SELECT _id, data, read_state, important, body FROM messages WHERE account_id=? AND group_id=? AND message_id=?", account_id, group_id, message_id);
		try {
			if (!c.moveToFirst())
				return null;
			Message m = (Message) deserialize(c.getBlob(1));
			if (m == null)
				return null;
			// These columns override the BLOB, because setMessageReadState, setMessageImportant
			// and updateMessageText change only the columns.
			m.read_state = c.getLong(2) == 1;
			m.important = c.getLong(3) == 1;
			m.body = c.getString(4);
			// The attachments come with their content loaded.
			m.attachments = fetchAttachments(KIND_MESSAGE, c.getLong(0), account_id, false);
			return m;
		} finally {
			c.close();
		}
	}

	public boolean doesMessageExist(long message_id, String text) {
		// Matches any account and group; with text given, the body must match exactly.
		if (text == null)
			return exists("SELECT 1 FROM messages WHERE message_id=?", message_id);
		return exists("SELECT 1 FROM messages WHERE message_id=? AND body=?", message_id, text);
	}

	private void deleteMessageRows(String where, Object... args) {
		// Attachment rows go first, while the message rows that give their parent ids still exist.
		for (Long id : queryLongs("SELECT _id FROM messages WHERE " + where, args))
			delete("attachments", "kind=? AND parent_id=?", KIND_MESSAGE, id);
		delete("messages", where, args);
	}

	public void deleteMessage(long message_id, long account_id, long group_id) {
		deleteMessageRows("account_id=? AND group_id=? AND message_id=?", account_id, group_id, message_id);
	}

	/** Drops a thread's messages and its dialog. */
	public void deleteMessageThread(final long message_uid, final long chat_id, final long account_id, final long group_id) {
		final long thread_id = ThreadIdHelper.makeThreadId(chat_id, message_uid);
		inTransaction(new Work() {
			public void run() {
				// Both deletes commit together.
				deleteMessageRows("account_id=? AND group_id=? AND chat_id=?", account_id, group_id, thread_id);
				delete("dialogs", "account_id=? AND group_id=? AND thread_id=?", account_id, group_id, thread_id);
			}
		});
	}

	public void setMessageReadState(final ArrayList<Long> message_ids, final boolean read, final long account_id, final long group_id) {
		final ContentValues cv = new ContentValues();
		cv.put("read_state", read ? 1 : 0);
		inTransaction(new Work() {
			public void run() {
				// One update per id, all committed together.
				for (Long mid : message_ids)
					update("messages", cv, "account_id=? AND group_id=? AND message_id=?", account_id, group_id, mid);
			}
		});
	}

	/** The peer has read the thread: every outgoing message in it becomes read. */
	public void setMessagesReadState(long thread_id, long account_id, long group_id) {
		ContentValues cv = new ContentValues();
		cv.put("read_state", 1);
		// Only outgoing messages change; incoming ones keep their state.
		update("messages", cv, "account_id=? AND group_id=? AND chat_id=? AND is_out=1", account_id, group_id, thread_id);
	}

	public void setMessageImportant(long message_id, boolean important, long account_id, long group_id) {
		ContentValues cv = new ContentValues();
		cv.put("important", important ? 1 : 0);
		update("messages", cv, "account_id=? AND group_id=? AND message_id=?", account_id, group_id, message_id);
	}

	public void updateMessageText(long message_id, long account_id, long group_id, String text) {
		ContentValues cv = new ContentValues();
		cv.put("body", text);
		update("messages", cv, "account_id=? AND group_id=? AND message_id=?", account_id, group_id, message_id);
	}

	/** Ids of the unread incoming messages of a thread. */
	public ArrayList<Long> getUnreadMessages(long message_uid, long chat_id, long account_id, long group_id) {
		return queryLongs("SELECT message_id FROM messages WHERE account_id=? AND group_id=? AND chat_id=? AND is_out=0 AND read_state=0 ORDER BY message_id",
				account_id, group_id, ThreadIdHelper.makeThreadId(chat_id, message_uid));
	}

	/** Authors and action targets of the stored messages, for loading missing profiles. */
	public ArrayList<Long> getUsersInMessages(long account_id, long group_id) {
		// UNION drops duplicates, and NULL uids and action targets are left out, so each id
		// appears once.
		return queryLongs("SELECT uid FROM messages WHERE account_id=? AND group_id=? AND uid IS NOT NULL UNION SELECT action_mid FROM messages WHERE account_id=? AND group_id=? AND action_mid IS NOT NULL",
				account_id, group_id, account_id, group_id);
	}

	/** Thread id of the newest stored message, 0 when there is none. */
	public long fetchLatestDialog(long account_id, long group_id) {
		// chat_id here holds the thread id.
		return queryLong(0, "SELECT chat_id FROM messages WHERE account_id=? AND group_id=? ORDER BY date DESC, message_id DESC LIMIT 1", account_id, group_id);
	}

	/** Lists the thread among the dialogs, even before any message of it is stored. */
	public void ensureChatExists(long thread_id, long account_id, long group_id) {
		// OR IGNORE on the (account, group, thread) key leaves an existing row and its unread
		// count as they are.
		db.execSQL("INSERT OR IGNORE INTO dialogs (account_id, group_id, thread_id, unread_count) VALUES (?, ?, ?, 0)",
				new Object[] {account_id, group_id, thread_id});
	}

	public void setUnreadCountInChat(long thread_id, long account_id, int count, long group_id) {
		// The row is made first, so the update below has one to change.
		ensureChatExists(thread_id, account_id, group_id);
		ContentValues cv = new ContentValues();
		cv.put("unread_count", count);
		update("dialogs", cv, "account_id=? AND group_id=? AND thread_id=?", account_id, group_id, thread_id);
	}

	public void increaseUnreadCountInChat(long thread_id, long account_id, int delta, long group_id) {
		ensureChatExists(thread_id, account_id, group_id);
		// The row is made first with count 0, so the increment always has a row; a negative delta
		// lowers the count.
		db.execSQL("UPDATE dialogs SET unread_count=unread_count+? WHERE account_id=? AND group_id=? AND thread_id=?",
				new Object[] {delta, account_id, group_id, thread_id});
	}

	// ---------------------------------------------------------------- chats

	private void saveChat(long chat_id, long account_id, String title, String photo_100, boolean keep_photo) {
		ContentValues cv = new ContentValues();
		cv.put("chat_id", chat_id);
		cv.put("account_id", account_id);
		cv.put("title", title);
		// With keep_photo set and a null photo, the column is left out, so an update keeps the
		// stored photo and an insert leaves it NULL. Otherwise the photo is written, and null
		// clears it.
		if (!keep_photo || photo_100 != null)
			cv.put("photo_100", photo_100);
		upsert("chats", cv, "chat_id=? AND account_id=?", chat_id, account_id);
	}

	/** A new chat: its title and photo, and an empty dialog with unread_count messages unread. */
	public void createChat(long chat_id, String title, String photo_100, long account_id, int unread_count, long group_id) {
		// keep_photo false means a null photo_100 clears a stored one.
		saveChat(chat_id, account_id, title, photo_100, false);
		setUnreadCountInChat(chat_id, account_id, unread_count, group_id);
	}

	public CharSequence fetchChatName(long chat_id, long account_id) {
		return queryString("SELECT title FROM chats WHERE chat_id=? AND account_id=?", chat_id, account_id);
	}

	public void updateChatTitle(long chat_id, String title, long account_id) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		update("chats", cv, "chat_id=? AND account_id=?", chat_id, account_id);
	}

	public void updateChatPhoto(long chat_id, String photo_100, long account_id) {
		ContentValues cv = new ContentValues();
		cv.put("photo_100", photo_100);
		update("chats", cv, "chat_id=? AND account_id=?", chat_id, account_id);
	}

	public void createChatMember(long chat_id, long user_id) {
		db.execSQL("INSERT OR IGNORE INTO chat_members (chat_id, user_id) VALUES (?, ?)", new Object[] {chat_id, user_id});
	}

	public void createChatMembers(final long chat_id, final ArrayList<Long> user_ids) {
		if (user_ids == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (Long uid : user_ids)
					createChatMember(chat_id, uid);
			}
		});
	}

	public void recreateChatMembers(final long chat_id, final ArrayList<Long> user_ids) {
		inTransaction(new Work() {
			public void run() {
				// The members are replaced within one transaction, and createChatMembers nests
				// inside it; a null list leaves the chat with no members.
				delete("chat_members", "chat_id=?", chat_id);
				createChatMembers(chat_id, user_ids);
			}
		});
	}

	public void deleteChatMember(long chat_id, long user_id) {
		delete("chat_members", "chat_id=? AND user_id=?", chat_id, user_id);
	}

	/** Stored profiles of the chat's members. */
	public ArrayList<User> fetchChatFullMembers(long chat_id) {
		// The join leaves out members without a stored profile.
		return objects("SELECT u.data FROM chat_members cm JOIN users u ON u._id=cm.user_id WHERE cm.chat_id=? ORDER BY u.first_name, u.last_name", chat_id);
	}

	/** Photos of up to four members, for the chat's combined avatar. */
	public ArrayList<String> fetchChatAvatars(long chat_id) {
		ArrayList<String> res = new ArrayList<String>();
		// Ordered by user id, so the same members give the same four photos each time.
		Cursor c = query("SELECT u.photo_medium_rec FROM chat_members cm JOIN users u ON u._id=cm.user_id WHERE cm.chat_id=? AND u.photo_medium_rec IS NOT NULL ORDER BY cm.user_id LIMIT 4", chat_id);
		try {
			while (c.moveToNext())
				res.add(c.getString(0));
		} finally {
			c.close();
		}
		return res;
	}

	// ---------------------------------------------------------------- wall posts

	private long saveWallPost(WallMessage w, long account_id, boolean fave) {
		// Runs first, so the copy columns below get the repost's values.
		repostCompatibilityHack(w);
		ArrayList<Attachment> attachments = w.attachments;
		// As for messages, attachments are kept out of the BLOB and restored afterwards.
		w.attachments = null;
		ContentValues cv = new ContentValues();
		cv.put("account_id", account_id);
		cv.put("is_fave", fave ? 1 : 0);
		cv.put("post_id", w.id);
		cv.put("to_id", w.to_id);
		cv.put("from_id", w.from_id);
		cv.put("date", w.date);
		cv.put("text", w.text);
		cv.put("copy_owner_id", num(w.copy_owner_id));
		cv.put("copy_text", w.copy_text);
		// The quotes are needed because LIKE is an SQL keyword.
		cv.put("\"like\"", num0(w.user_like));
		cv.put("likes_count", num(w.like_count));
		cv.put("comments_count", num(w.comment_count));
		cv.put("reposts_count", num(w.reposts_count));
		cv.put("reposted", num(w.user_reposted));
		cv.put("is_pinned", num0(w.is_pinned));
		cv.put("post_type", num(w.post_type));
		cv.put("signer_id", num(w.signer_id));
		cv.put("views", w.views);
		cv.put("data", serialize(w));
		w.attachments = attachments;
		String where = "account_id=? AND is_fave=? AND to_id=? AND post_id=?";
		// is_fave is part of the key, so one post can have both a wall row and a fave row; fave
		// binds as "1" or "0".
		long row = upsert("wall", cv, where, account_id, fave, w.to_id, w.id);
		if (row == -1)
			row = queryLong(0, "SELECT _id FROM wall WHERE " + where, account_id, fave, w.to_id, w.id);
		saveAttachments(KIND_WALL, row, account_id, attachments);
		return row;
	}

	private void saveWallPosts(final ArrayList<WallMessage> posts, final long account_id, final boolean fave) {
		if (posts == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (WallMessage w : posts)
					if (w != null)
						saveWallPost(w, account_id, fave);
			}
		});
	}

	private void deleteWallRows(String where, Object... args) {
		for (Long id : queryLongs("SELECT _id FROM wall WHERE " + where, args))
			delete("attachments", "kind=? AND parent_id=?", KIND_WALL, id);
		delete("wall", where, args);
	}

	public void createOrUpdateWallPosts(ArrayList<WallMessage> posts, long account_id) {
		saveWallPosts(posts, account_id, false);
	}

	/** Replaces the stored posts of one wall with its first page. */
	public void recreateWallPosts(final long wall_owner_id, final ArrayList<WallMessage> posts, final long account_id) {
		inTransaction(new Work() {
			public void run() {
				// is_fave=0 leaves the faves of that wall in place.
				deleteWallRows("account_id=? AND is_fave=0 AND to_id=?", account_id, wall_owner_id);
				saveWallPosts(posts, account_id, false);
			}
		});
	}

	private static final String WALL_COLUMNS = "w._id AS _id, w.post_id AS post_id, w.to_id AS to_id, w.from_id AS from_id, w.date AS date, w.text AS text, w.copy_owner_id AS copy_owner_id, w.copy_text AS copy_text, w.\"like\" AS \"like\", w.likes_count AS likes_count, w.comments_count AS comments_count, w.reposts_count AS reposts_count, w.reposted AS reposted, w.is_pinned AS is_pinned, w.post_type AS post_type, w.signer_id AS signer_id, w.views AS views,"
			+ " u.first_name AS first_name, u.last_name AS last_name, u.photo_medium_rec AS photo_medium_rec, g.name AS name, g.photo_medium AS photo_medium"
			+ " FROM wall w LEFT JOIN users u ON u._id=w.from_id LEFT JOIN communities g ON g._id=-w.from_id";

	/**
	 * Posts of one wall in the order they were stored: the first page as the server gave it, then
	 * each page loaded after it (reversed pages when the wall is read from its end).
	 */
	public Cursor fetchWallPosts(long wall_owner_id, long account_id) {
		// _id follows the order in which posts were first stored; a post stored again keeps its
		// old place.
		return query("SELECT " + WALL_COLUMNS + " WHERE w.account_id=? AND w.is_fave=0 AND w.to_id=? ORDER BY w._id", account_id, wall_owner_id);
	}

	/** A stored post with its attachments. */
	public WallMessage fetchWallPostFull(long post_id, long owner_id, long account_id) {
		// ORDER BY is_fave prefers the wall row (0) over a fave copy (1).
		Cursor c = query("SELECT _id, data FROM wall WHERE account_id=? AND to_id=? AND post_id=? ORDER BY is_fave", account_id, owner_id, post_id);
		try {
			if (!c.moveToFirst())
				return null;
			WallMessage w = (WallMessage) deserialize(c.getBlob(1));
			if (w != null)
				w.attachments = fetchAttachments(KIND_WALL, c.getLong(0), account_id, false);
			return w;
		} finally {
			c.close();
		}
	}

	public void deleteWallPost(long post_id, long owner_id) {
		// Deletes the post with its attachments for every account, both on walls and in faves.
		deleteWallRows("to_id=? AND post_id=?", owner_id, post_id);
	}

	/** Audios attached to the stored posts of a wall, newest post first. */
	public ArrayList<Audio> fetchAudiosFromWall(long wall_owner_id) {
		ArrayList<Audio> res = new ArrayList<Audio>();
		// Only attachment rows of kind 0 whose type is 'audio' are read; faves are left out.
		ArrayList<Attachment> list = objects("SELECT a.data FROM attachments a JOIN wall w ON w._id=a.parent_id WHERE a.kind=? AND a.type='audio' AND w.to_id=? AND w.is_fave=0 ORDER BY w.date DESC, a._id",
				KIND_WALL, wall_owner_id);
		for (Attachment a : list)
			if (a.audio != null)
				res.add(a.audio);
		return res;
	}

	/**
	 * Records the user's like of an item: type 1 a photo, 6 a video, any other a wall post of the
	 * owner.
	 */
	public void createOrUpdateWallLike(long owner_id, long item_id, long user_id, boolean like, int type) {
		// Example: type 1 sets user_likes in the stored photo and stores it again. A photo or
		// video that isn't stored changes nothing. For posts, user_id serves as the account, and
		// the counts stay as they are.
		if (type == 1) {
			Photo p = fetchPhotoFull(item_id, owner_id);
			if (p != null) {
				p.user_likes = like;
				createOrUpdatePhoto(p, user_id);
			}
		} else if (type == 6) {
			Video v = fetchVideo(item_id, owner_id);
			if (v != null) {
				v.user_likes = like;
				createOrUpdateVideo(v);
			}
		} else {
			updatePostLikes(item_id, owner_id, null, like, user_id, null, null);
		}
	}

	/**
	 * New like and repost state of a post, in the news and on the walls of the account; null
	 * values stay as they are.
	 */
	public void updatePostLikes(final long post_id, final long owner_id, final Number like_count, final Boolean user_like, final long account_id, final Number reposts_count, final Boolean user_reposted) {
		inTransaction(new Work() {
			public void run() {
				// The news row keeps likes in like_count and user_like, and the wall row in
				// likes_count and "like", so two sets of values are built.
				ContentValues news = new ContentValues();
				if (like_count != null)
					news.put("like_count", like_count.longValue());
				if (user_like != null)
					news.put("user_like", user_like ? 1 : 0);
				if (reposts_count != null)
					news.put("reposts_count", reposts_count.longValue());
				if (user_reposted != null)
					news.put("user_reposted", user_reposted ? 1 : 0);
				if (news.size() > 0)
					update("news", news, "account_id=? AND source_id=? AND post_id=?", account_id, owner_id, post_id);
				ContentValues wall = new ContentValues();
				if (like_count != null)
					wall.put("likes_count", like_count.longValue());
				if (user_like != null)
					wall.put("\"like\"", user_like ? 1 : 0);
				if (reposts_count != null)
					wall.put("reposts_count", reposts_count.longValue());
				if (user_reposted != null)
					wall.put("reposted", user_reposted ? 1 : 0);
				Cursor c = query("SELECT _id, data FROM wall WHERE account_id=? AND to_id=? AND post_id=?", account_id, owner_id, post_id);
				try {
					while (c.moveToNext()) {
						// The BLOB is updated as well as the columns, so fetchWallPostFull shows
						// the new state; the counts are narrowed to int.
						WallMessage w = (WallMessage) deserialize(c.getBlob(1));
						if (w == null)
							continue;
						if (like_count != null)
							w.like_count = like_count.intValue();
						if (user_like != null)
							w.user_like = user_like;
						if (reposts_count != null)
							w.reposts_count = reposts_count.intValue();
						if (user_reposted != null)
							w.user_reposted = user_reposted;
						// A fresh copy for each row, so each row gets its own BLOB.
						ContentValues cv = new ContentValues(wall);
						cv.put("data", serialize(w));
						update("wall", cv, "_id=?", c.getLong(0));
					}
				} finally {
					c.close();
				}
			}
		});
	}

	// ---------------------------------------------------------------- fave posts, users, groups, links

	public void createFavePosts(ArrayList<WallMessage> posts, long account_id) {
		saveWallPosts(posts, account_id, true);
	}

	public void deleteFavePosts(long account_id) {
		deleteWallRows("account_id=? AND is_fave=1", account_id);
	}

	public Cursor fetchFavePosts(long account_id) {
		return query("SELECT " + WALL_COLUMNS + " WHERE w.account_id=? AND w.is_fave=1 ORDER BY w._id", account_id);
	}

	private void insertFave(String table, String column, long account_id, long id, long position) {
		ContentValues cv = new ContentValues();
		cv.put("account_id", account_id);
		cv.put(column, id);
		cv.put("position", position);
		// REPLACE on (account_id, id) moves an entry seen again to its new position.
		db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void createFaveUsers(final ArrayList<User> users, final long account_id) {
		if (users == null)
			return;
		inTransaction(new Work() {
			public void run() {
				// Faves are appended after the stored ones.
				long position = queryLong(-1, "SELECT MAX(position) FROM fave_users WHERE account_id=?", account_id) + 1;
				for (User u : users) {
					createOrUpdateUser(u, false);
					insertFave("fave_users", "user_id", account_id, u.uid, position++);
				}
			}
		});
	}

	public void deleteFaveUsers(long account_id) {
		delete("fave_users", "account_id=?", account_id);
	}

	public Cursor fetchFaveUsers(long account_id) {
		return query("SELECT " + FRIEND_COLUMNS + " FROM fave_users f JOIN users u ON u._id=f.user_id WHERE f.account_id=? ORDER BY f.position", account_id);
	}

	public void createFaveGroups(final ArrayList<Group> groups, final long account_id) {
		if (groups == null)
			return;
		inTransaction(new Work() {
			public void run() {
				long position = queryLong(-1, "SELECT MAX(position) FROM fave_groups WHERE account_id=?", account_id) + 1;
				for (Group g : groups) {
					createOrUpdateGroup(g, false);
					insertFave("fave_groups", "group_id", account_id, g.gid, position++);
				}
			}
		});
	}

	public void deleteFaveGroups(long account_id) {
		delete("fave_groups", "account_id=?", account_id);
	}

	public Cursor fetchFaveGroups(long account_id) {
		return query("SELECT g._id AS _id, g.name AS name, g.photo AS photo, g.photo_medium AS photo_medium, g.photo_big AS photo_big, g.is_closed AS is_closed, g.type AS type, g.members_count AS members_count, g.start_date AS start_date"
				+ " FROM fave_groups f JOIN communities g ON g._id=f.group_id WHERE f.account_id=? ORDER BY f.position", account_id);
	}

	public void createFaveLinks(final ArrayList<Link> links, final long account_id) {
		if (links == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (Link l : links) {
					ContentValues cv = new ContentValues();
					cv.put("account_id", account_id);
					cv.put("link_id", str(l.id));
					cv.put("url", l.url);
					cv.put("title", l.title);
					cv.put("description", l.description);
					cv.put("image_src", l.image_src);
					// fave_links has no key besides _id, so every call adds rows, kept in list
					// order by _id.
					db.insert("fave_links", null, cv);
				}
			}
		});
	}

	public void deleteFaveLinks(long account_id) {
		delete("fave_links", "account_id=?", account_id);
	}

	public Cursor fetchFaveLinks(long account_id) {
		return query("SELECT _id, link_id, url, title, description, image_src FROM fave_links WHERE account_id=? ORDER BY _id", account_id);
	}

	// ---------------------------------------------------------------- news

	private static String join(ArrayList<String> values) {
		// An empty list gives NULL instead of an empty string.
		return values.size() == 0 ? null : TextUtils.join(",", values);
	}

	/** Photo columns of a news row: comma-separated lists, one entry per photo. */
	private static void putPhotos(ContentValues cv, ArrayList<Photo> photos, String srcs, String ids, String srcs_big, String aids, String owners, String widths, String heights) {
		ArrayList<String> s = new ArrayList<String>(), i = new ArrayList<String>(), b = new ArrayList<String>(),
				a = new ArrayList<String>(), o = new ArrayList<String>(), w = new ArrayList<String>(), h = new ArrayList<String>();
		if (photos != null) {
			for (Photo p : photos) {
				// A photo without src or src_big is left out of all seven lists, so entry i of
				// each list belongs to the same photo. For example, photos A and B give photo_ids
				// "idA,idB" and photo_widths "wA,wB".
				if (p == null || p.src == null || p.src_big == null)
					continue;
				s.add(p.src);
				i.add(String.valueOf(p.pid));
				b.add(p.src_big);
				a.add(String.valueOf(num0(p.aid)));
				o.add(String.valueOf(p.owner_id));
				w.add(String.valueOf(num0(p.width)));
				h.add(String.valueOf(num0(p.height)));
			}
		}
		cv.put(srcs, join(s));
		cv.put(ids, join(i));
		cv.put(srcs_big, join(b));
		cv.put(aids, join(a));
		cv.put(owners, join(o));
		cv.put(widths, join(w));
		cv.put(heights, join(h));
	}

	private void saveNewsItem(NewsItem n, long account_id, int feed) {
		ContentValues cv = new ContentValues();
		cv.put("account_id", account_id);
		cv.put("feed", feed);
		cv.put("type", n.type);
		cv.put("source_id", n.source_id);
		cv.put("post_id", n.post_id);
		cv.put("date", n.date);
		cv.put("text", n.text);
		cv.put("from_id", num(n.from_id));
		// Only feed 1 is marked as the comments feed.
		cv.put("is_comments", feed == 1 ? 1 : 0);
		cv.put("copy_owner_id", num(n.copy_owner_id));
		cv.put("copy_text", n.copy_text);
		cv.put("comment_count", num(n.comment_count));
		cv.put("comment_can_post", num(n.comment_can_post));
		cv.put("like_count", num(n.like_count));
		cv.put("user_like", num(n.user_like));
		cv.put("reposts_count", num(n.reposts_count));
		cv.put("user_reposted", num(n.user_reposted));
		cv.put("views", num(n.views));
		cv.put("signer_id", num(n.signer_id));
		// An empty attachment list is stored as NULL; fetchPostNews counts a post with NULL
		// attachments and no repost as a status.
		cv.put("attachments", n.attachments != null && n.attachments.size() > 0 ? serialize(n.attachments) : null);
		// Copied into an ArrayList, so whatever collection the item holds is written as an
		// ArrayList, which deserializeStats reads back as a List.
		cv.put("statistics", n.statistics != null ? serialize(new ArrayList<String[]>(n.statistics)) : null);
		cv.put("ad_data", n.ad_data);
		cv.put("ad_data_impression", n.ad_data_impression);
		cv.put("track_code", n.track_code);
		cv.put("ads_id1", num(n.ads_id1));
		cv.put("ads_id2", num(n.ads_id2));
		cv.put("ads_title", n.ads_title);
		cv.put("age_restriction", n.age_restriction);
		cv.put("comments_json", n.comments_json);
		if (n.friends != null) {
			ArrayList<String> ids = new ArrayList<String>(), first = new ArrayList<String>(), last = new ArrayList<String>();
			for (Long uid : n.friends) {
				ids.add(String.valueOf(uid));
				// Names come from the stored profiles, which createNews writes before the items.
				// An unknown friend gets empty names so the three lists stay aligned; for example,
				// ids "1,2" pair with first names "A," when only friend 1 is stored.
				User u = readUser(uid);
				if (u != null) {
					first.add(u.first_name);
					last.add(u.last_name);
				} else {
					first.add("");
					last.add("");
				}
			}
			cv.put("friend_ids", join(ids));
			cv.put("friend_first_names", join(first));
			cv.put("friend_last_names", join(last));
		}
		if (n.notes != null) {
			ArrayList<String> titles = new ArrayList<String>();
			for (Note note : n.notes)
				titles.add(note.title);
			cv.put("note_titles", join(titles));
		}
		putPhotos(cv, n.photos, "photo_srcs", "photo_ids", "photo_srcs_big", "album_ids", "owner_ids", "photo_widths", "photo_heights");
		putPhotos(cv, n.photo_tags, "photo_srcs_tag", "photo_ids_tag", "phototag_srcs_big", "album_ids_tag", "owner_ids_tag", "photo_tag_widths", "photo_tag_heights");
		// These six columns identify an item, so storing the same page again updates its rows.
		upsert("news", cv, "account_id=? AND feed=? AND type=? AND source_id=? AND post_id=? AND date=?",
				account_id, feed, n.type, n.source_id, n.post_id, n.date);
	}

	/** Adds a page of a news feed (0 the news, 1 the comments feed, other values other lists). */
	public void createNews(final Newsfeed news, final long account_id, final int feed) {
		if (news == null || news.items == null)
			return;
		inTransaction(new Work() {
			public void run() {
				// Profiles and groups are stored before the items, so saveNewsItem finds the
				// friends' names.
				if (news.profiles != null)
					for (User u : news.profiles)
						createOrUpdateUser(u, false);
				if (news.groups != null)
					for (Group g : news.groups)
						createOrUpdateGroup(g, false);
				for (NewsItem n : news.items)
					if (n != null)
						saveNewsItem(n, account_id, feed);
			}
		});
	}

	public void deleteAllNews(long account_id, int feed) {
		delete("news", "account_id=? AND feed=?", account_id, feed);
	}

	/** Replaces a feed with its first page. */
	public void deleteAndCreateNews(final Newsfeed news, final long account_id, final int feed) {
		inTransaction(new Work() {
			public void run() {
				// Both run in one transaction, with createNews nesting inside it.
				deleteAllNews(account_id, feed);
				createNews(news, account_id, feed);
			}
		});
	}

	public void deleteNewsItem(long _id, long account_id) {
		delete("news", "_id=? AND account_id=?", _id, account_id);
	}

	/** Drops the news of a source the user has hidden. */
	public void deleteNewsFromOwnerId(long account_id, long owner_id) {
		delete("news", "account_id=? AND source_id=?", account_id, owner_id);
	}

	/**
	 * A feed of the account, newest first. Text-only posts count as status, other posts as posts;
	 * the flags leave out statuses, photos, posts, videos and new friends.
	 */
	public Cursor fetchPostNews(boolean show_status, boolean show_photo, boolean show_post, boolean show_video, boolean show_friend, long account_id, int feed) {
		// A status is a post with no attachments and no repost; an unset copy_owner_id counts as
		// 0.
		String status = "(n.type='post' AND n.attachments IS NULL AND IFNULL(n.copy_owner_id, 0)=0)";
		String sql = "SELECT n.*, u.first_name AS first_name, u.last_name AS last_name, u.photo AS photo, u.online AS online, g.name AS name, g.photo_medium AS photo_medium"
				+ " FROM news n LEFT JOIN users u ON u._id=n.source_id LEFT JOIN communities g ON g._id=-n.source_id"
				+ " WHERE n.account_id=? AND n.feed=?";
		if (!show_status)
			sql += " AND NOT " + status;
		// Removes posts with attachments or a repost and keeps statuses.
		if (!show_post)
			sql += " AND NOT (n.type='post' AND NOT " + status + ")";
		if (!show_photo)
			sql += " AND n.type NOT IN ('photo', 'photo_tag', 'wall_photo')";
		if (!show_video)
			sql += " AND n.type<>'video'";
		if (!show_friend)
			sql += " AND n.type<>'friend'";
		// _id breaks date ties in storing order.
		sql += " ORDER BY n.date DESC, n._id";
		return query(sql, account_id, feed);
	}

	/** Date of the newest item of the news feed. */
	public long getLastNewsDate(long account_id) {
		return getLastNewsDate2(account_id, 0);
	}

	public long getLastNewsDate2(long account_id, int feed) {
		// MAX over no rows is NULL, which gives 0.
		return queryLong(0, "SELECT MAX(date) FROM news WHERE account_id=? AND feed=?", account_id, feed);
	}

	/** The post of a news row, as the post screen shows it. */
	public WallMessage fetchWallPostFromNews(long news_id, long account_id) {
		Cursor c = query("SELECT * FROM news WHERE _id=? AND account_id=?", news_id, account_id);
		try {
			if (!c.moveToFirst())
				return null;
			WallMessage w = new WallMessage();
			w.id = c.getLong(c.getColumnIndex("post_id"));
			w.to_id = c.getLong(c.getColumnIndex("source_id"));
			w.from_id = c.getLong(c.getColumnIndex("from_id"));
			// A from_id of 0, or NULL read as 0, falls back to the source.
			if (w.from_id == 0)
				w.from_id = w.to_id;
			w.date = c.getLong(c.getColumnIndex("date"));
			w.text = c.getString(c.getColumnIndex("text"));
			w.copy_owner_id = c.getLong(c.getColumnIndex("copy_owner_id"));
			w.copy_text = c.getString(c.getColumnIndex("copy_text"));
			w.signer_id = c.getLong(c.getColumnIndex("signer_id"));
			// An item with no stored attachments gets an empty list.
			w.attachments = deserializeAttachments(c.getBlob(c.getColumnIndex("attachments")), account_id);
			w.comment_count = c.getInt(c.getColumnIndex("comment_count"));
			w.comment_can_post = c.getInt(c.getColumnIndex("comment_can_post")) == 1;
			w.like_count = c.getInt(c.getColumnIndex("like_count"));
			w.user_like = c.getInt(c.getColumnIndex("user_like")) == 1;
			w.reposts_count = c.getInt(c.getColumnIndex("reposts_count"));
			w.user_reposted = c.getInt(c.getColumnIndex("user_reposted")) == 1;
			int views = c.getColumnIndex("views");
			// NULL views stay null instead of 0.
			w.views = c.isNull(views) ? null : c.getInt(views);
			w.ad_data = c.getString(c.getColumnIndex("ad_data"));
			w.track_code = c.getString(c.getColumnIndex("track_code"));
			List<String[]> statistics = deserializeStats(c.getBlob(c.getColumnIndex("statistics")));
			// Copied into an ArrayList, the type the field holds.
			w.statistics = statistics == null ? null : new ArrayList<String[]>(statistics);
			return w;
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- comments

	public void createComment(Comment comment, long content_id, int comment_type, long content_owner_id, long account_id) {
		ContentValues cv = new ContentValues();
		cv.put("account_id", account_id);
		cv.put("content_id", content_id);
		cv.put("content_owner_id", content_owner_id);
		cv.put("comment_type", comment_type);
		cv.put("comment_id", comment.cid);
		cv.put("data", serialize(comment));
		// A plain insert; fetchCommentList returns comments in insert order.
		db.insert("comments", null, cv);
	}

	public ArrayList<Comment> fetchCommentList(long content_id, int comment_type, long content_owner_id, long account_id) {
		return objects("SELECT data FROM comments WHERE content_id=? AND comment_type=? AND content_owner_id=? AND account_id=? ORDER BY _id",
				content_id, comment_type, content_owner_id, account_id);
	}

	public void deleteComments(long content_id, int comment_type, long content_owner_id) {
		// Removes the comments of that content for every account.
		delete("comments", "content_id=? AND comment_type=? AND content_owner_id=?", content_id, comment_type, content_owner_id);
	}

	public void deleteComment(long content_id, int comment_type, long content_owner_id, long comment_id) {
		delete("comments", "content_id=? AND comment_type=? AND content_owner_id=? AND comment_id=?", content_id, comment_type, content_owner_id, comment_id);
	}

	/** New like state of a stored comment; a null count stays as it is. */
	public void updateCommentLikes(long comment_id, long content_id, long content_owner_id, int comment_type, Number like_count, boolean user_like, long account_id) {
		String where = "content_id=? AND comment_type=? AND content_owner_id=? AND account_id=? AND comment_id=?";
		// where serves both the select and the update, so both take the same arguments in the same
		// order.
		Comment c = object("SELECT data FROM comments WHERE " + where, content_id, comment_type, content_owner_id, account_id, comment_id);
		if (c == null)
			return;
		if (like_count != null)
			c.like_count = like_count.intValue();
		// user_like is always set; the count only when given.
		c.user_like = user_like;
		ContentValues cv = new ContentValues();
		cv.put("data", serialize(c));
		update("comments", cv, where, content_id, comment_type, content_owner_id, account_id, comment_id);
	}

	// ---------------------------------------------------------------- photos and albums

	public void createOrUpdatePhoto(Photo p, long account_id) {
		if (p == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("pid", p.pid);
		cv.put("owner_id", num(p.owner_id));
		cv.put("data", serialize(p));
		// REPLACE on (pid, owner_id) overwrites the stored photo.
		db.insertWithOnConflict("photos", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void createOrUpdatePhotos(final ArrayList<Photo> photos, final long account_id) {
		if (photos == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (Photo p : photos)
					createOrUpdatePhoto(p, account_id);
			}
		});
	}

	public Photo fetchPhotoFull(long pid, long owner_id) {
		return object("SELECT data FROM photos WHERE pid=? AND owner_id=?", pid, owner_id);
	}

	public Photo fetchPhoto(long pid, long owner_id, long account_id) {
		return fetchPhotoFull(pid, owner_id);
	}

	public void deletePhoto(long owner_id, long pid) {
		delete("photos", "pid=? AND owner_id=?", pid, owner_id);
		// The photo also leaves every album list it was in.
		delete("album_photos", "pid=? AND owner_id=?", pid, owner_id);
	}

	public void updatePhotoAlbumId(long pid, long owner_id, long aid) {
		Photo p = fetchPhotoFull(pid, owner_id);
		if (p == null)
			return;
		p.aid = aid;
		createOrUpdatePhoto(p, 0);
	}

	public void updatePhotoLikes(long pid, long owner_id, Integer like_count) {
		Photo p = fetchPhotoFull(pid, owner_id);
		if (p == null)
			return;
		p.like_count = like_count;
		createOrUpdatePhoto(p, 0);
	}

	public void updatePhotoText(long pid, long owner_id, String text) {
		Photo p = fetchPhotoFull(pid, owner_id);
		if (p == null)
			return;
		p.phototext = text;
		createOrUpdatePhoto(p, 0);
	}

	/** Adds a photo to the end of an album's list (special albums: -6 profile photos, and so on). */
	public void createAlbumPhoto(long pid, long album_id, long album_owner_id, long owner_id) {
		ContentValues cv = new ContentValues();
		cv.put("album_id", album_id);
		cv.put("album_owner_id", album_owner_id);
		cv.put("pid", pid);
		cv.put("owner_id", owner_id);
		// Appends after the largest position: with 0..4 stored, the photo gets 5. REPLACE on the
		// full key moves a photo that is already listed to the end.
		cv.put("position", queryLong(-1, "SELECT MAX(position) FROM album_photos WHERE album_id=? AND album_owner_id=?", album_id, album_owner_id) + 1);
		db.insertWithOnConflict("album_photos", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void createAlbumPhotos(final ArrayList<Photo> photos, final long album_id, final long album_owner_id) {
		if (photos == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (Photo p : photos)
					if (p != null)
						createAlbumPhoto(p.pid, album_id, album_owner_id, num0(p.owner_id));
			}
		});
	}

	public void deleteAlbumPhoto(long album_id, long album_owner_id, long pid, long owner_id) {
		delete("album_photos", "album_id=? AND album_owner_id=? AND pid=? AND owner_id=?", album_id, album_owner_id, pid, owner_id);
	}

	public void deleteAlbumPhotos(long album_id, long album_owner_id) {
		delete("album_photos", "album_id=? AND album_owner_id=?", album_id, album_owner_id);
	}

	/** The photos of an album in list order, as a cursor with their objects in "data". */
	public Cursor fetchPhotos(long album_id, long album_owner_id, long account_id) {
		// data comes first because getPhotos deserializes column 0.
		return query("SELECT p.data AS data, p.pid AS pid, p.owner_id AS owner_id FROM album_photos ap JOIN photos p ON p.pid=ap.pid AND p.owner_id=ap.owner_id WHERE ap.album_id=? AND ap.album_owner_id=? ORDER BY ap.position",
				album_id, album_owner_id);
	}

	/** The photos of a fetchPhotos cursor; the cursor is closed. */
	public ArrayList<Photo> getPhotos(Cursor cursor) {
		return objects(cursor);
	}

	/** Albums as the API gives them (Album objects); they are added to the stored ones. */
	public void createAlbums(final ArrayList<?> albums) {
		if (albums == null)
			return;
		inTransaction(new Work() {
			public void run() {
				// Entries that are not Album are skipped.
				for (Object o : albums)
					if (o instanceof Album)
						saveAlbum((Album) o);
			}
		});
	}

	private void saveAlbum(Album a) {
		ContentValues cv = new ContentValues();
		cv.put("album_id", num(a.aid));
		cv.put("owner_id", num(a.owner_id));
		cv.put("title", a.title);
		cv.put("description", a.description);
		cv.put("size", num(a.size));
		cv.put("thumb_src", a.thumb_src);
		cv.put("data", serialize(a));
		db.insertWithOnConflict("albums", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateAlbum(Album album) {
		saveAlbum(album);
	}

	public void deleteUserAlbums(long owner_id) {
		// Only album rows go; their photo lists in album_photos stay.
		delete("albums", "owner_id=?", owner_id);
	}

	public void deleteAlbum(long album_id) {
		// Matches the album id under every owner.
		delete("albums", "album_id=?", album_id);
	}

	public Album fetchAlbum(long album_id) {
		// The first album with that id, whatever its owner.
		return object("SELECT data FROM albums WHERE album_id=?", album_id);
	}

	public Album fetchAlbum(long album_id, long owner_id) {
		return object("SELECT data FROM albums WHERE album_id=? AND owner_id=?", album_id, owner_id);
	}

	public Cursor fetchAlbums(long owner_id) {
		// rowid follows insertion order, and a REPLACE gives the row a new rowid, so an updated
		// album moves to the end.
		return query("SELECT album_id, title, description, size, thumb_src FROM albums WHERE owner_id=? ORDER BY rowid", owner_id);
	}

	// ---------------------------------------------------------------- audio

	public void createOrUpdateAudio(Audio a) {
		if (a == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("aid", a.aid);
		cv.put("owner_id", a.owner_id);
		cv.put("data", serialize(a));
		// REPLACE on (aid, owner_id) overwrites the stored record.
		db.insertWithOnConflict("audios", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void createOrUpdateAudios(final ArrayList<Audio> audios) {
		if (audios == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (Audio a : audios)
					createOrUpdateAudio(a);
			}
		});
	}

	public void updateAudio(Audio a) {
		createOrUpdateAudio(a);
	}

	public Audio fetchAudio(long aid, long owner_id) {
		return object("SELECT data FROM audios WHERE aid=? AND owner_id=?", aid, owner_id);
	}

	public Audio fetchAudio(long aid) {
		// The first stored audio with that aid, whatever its owner.
		return object("SELECT data FROM audios WHERE aid=?", aid);
	}

	public boolean audioExists(long aid, long owner_id) {
		return exists("SELECT 1 FROM audios WHERE aid=? AND owner_id=?", aid, owner_id);
	}

	/** Audio list album_id (-1 all audios, other negative values special lists) of user_id. */
	public void createAudiosInList(final ArrayList<Audio> audios, final long album_id, final long user_id) {
		if (audios == null)
			return;
		inTransaction(new Work() {
			public void run() {
				// Appends to the list, as createAlbumPhoto does.
				long position = queryLong(-1, "SELECT MAX(position) FROM audio_lists WHERE album_id=? AND user_id=?", album_id, user_id) + 1;
				for (Audio a : audios) {
					ContentValues cv = new ContentValues();
					cv.put("album_id", album_id);
					cv.put("user_id", user_id);
					cv.put("aid", a.aid);
					cv.put("owner_id", a.owner_id);
					cv.put("position", position++);
					db.insertWithOnConflict("audio_lists", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
		});
	}

	public void deleteAudiosInList(long album_id, long user_id) {
		delete("audio_lists", "album_id=? AND user_id=?", album_id, user_id);
	}

	public void deleteAudioInList(long aid, long album_id, long user_id) {
		delete("audio_lists", "aid=? AND album_id=? AND user_id=?", aid, album_id, user_id);
	}

	public ArrayList<Audio> fetchAudioInList(long album_id, long user_id) {
		// The join drops audios without a stored record.
		return objects("SELECT a.data FROM audio_lists l JOIN audios a ON a.aid=l.aid AND a.owner_id=l.owner_id WHERE l.album_id=? AND l.user_id=? ORDER BY l.position",
				album_id, user_id);
	}

	public AudioAlbum fetchAudioAlbum(long owner_id, long album_id) {
		return object("SELECT data FROM audio_albums WHERE owner_id=? AND album_id=?", owner_id, album_id);
	}

	// ---------------------------------------------------------------- audio download queue

	/**
	 * Queue states: 0 queued, 1 started or retried, 2 downloaded, 3 failed. New entries go to the
	 * end of the queue.
	 */
	private boolean addToQueue(String table, String id_column, long id, long owner_id, int status) {
		ContentValues cv = new ContentValues();
		cv.put(id_column, id);
		cv.put("owner_id", owner_id);
		cv.put("status", status);
		// MAX runs over the whole table, so new entries of any owner go to the end of one queue.
		cv.put("position", queryLong(-1, "SELECT MAX(position) FROM " + table) + 1);
		// CONFLICT_IGNORE keeps an existing entry with its status and place; the result is true
		// only when a row was added.
		return db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/** The list adapters show 1 downloading, 2 downloaded, 3 queued and 0 for anything else. */
	private HashMap<String, Integer> downloadStates(String table, String id_column) {
		HashMap<String, Integer> res = new HashMap<String, Integer>();
		Cursor c = query("SELECT owner_id, " + id_column + ", status FROM " + table);
		try {
			while (c.moveToNext()) {
				int status = c.getInt(2);
				// The key is "owner_id", for example "5_100". Status 0 shows as 3, 3 shows as 0,
				// and 1 and 2 show as they are.
				res.put(c.getLong(0) + "_" + c.getLong(1), status == 0 ? 3 : status == 3 ? 0 : status);
			}
		} finally {
			c.close();
		}
		return res;
	}

	public void addAudioToCache(long aid, long owner_id, Long lyrics_id) {
		addToQueue("audio_cache", "aid", aid, owner_id, 0);
	}

	/** Files found in the cache directory; each pair is {owner_id, aid}. */
	public void addAudiosToCache(final ArrayList<Long[]> ids) {
		inTransaction(new Work() {
			public void run() {
				for (Long[] id : ids)
					addToQueue("audio_cache", "aid", id[1], id[0], 2);
			}
		});
	}

	/** Stores and queues the audios; true when any was not queued yet. */
	public boolean addNewAudiosToCache(final ArrayList<Audio> audios) {
		final boolean[] added = {false};
		inTransaction(new Work() {
			public void run() {
				for (Audio a : audios) {
					// The record is stored even when the audio is already queued.
					createOrUpdateAudio(a);
					if (addToQueue("audio_cache", "aid", a.aid, a.owner_id, 0))
						added[0] = true;
				}
			}
		});
		return added[0];
	}

	public boolean isAudioCached(long aid, long owner_id) {
		return exists("SELECT 1 FROM audio_cache WHERE aid=? AND owner_id=?", aid, owner_id);
	}

	/** Queue state of an audio, -1 when it is not queued. */
	public int getDownloadStatus(long aid, long owner_id) {
		// -1 when no queue row exists; a NULL status also gives -1.
		return (int) queryLong(-1, "SELECT status FROM audio_cache WHERE aid=? AND owner_id=?", aid, owner_id);
	}

	public HashMap<String, Integer> getDownloadStates() {
		return downloadStates("audio_cache", "aid");
	}

	public void setAudioInCacheStatus(long aid, long owner_id, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		update("audio_cache", cv, "aid=? AND owner_id=?", aid, owner_id);
	}

	/** Queued audios in queue order; those without a stored record carry only their ids. */
	private ArrayList<Audio> queuedAudios(String where, Object... args) {
		ArrayList<Audio> res = new ArrayList<Audio>();
		// LEFT JOIN keeps queue rows whose audio record is gone. where is one of the fixed strings
		// from getDownloads or getFirstAudioCacheJob, and its values are bound.
		Cursor c = query("SELECT q.aid, q.owner_id, a.data FROM audio_cache q LEFT JOIN audios a ON a.aid=q.aid AND a.owner_id=q.owner_id" + where + " ORDER BY q.position", args);
		try {
			while (c.moveToNext()) {
				Audio a = (Audio) deserialize(c.getBlob(2));
				if (a == null) {
					a = new Audio();
					// A queued audio without a record becomes a bare Audio with only aid and
					// owner_id, so it still appears in the queue.
					a.aid = c.getLong(0);
					a.owner_id = c.getLong(1);
				}
				res.add(a);
			}
		} finally {
			c.close();
		}
		return res;
	}

	public ArrayList<Audio> getDownloads() {
		return queuedAudios("");
	}

	public Audio getFirstAudioCacheJob(int status) {
		ArrayList<Audio> jobs = queuedAudios(" WHERE q.status=?", status);
		// The whole matching list is loaded and its first entry taken; null when the list is
		// empty.
		return jobs.isEmpty() ? null : jobs.get(0);
	}

	public void removeAudioFromCache(long aid, long owner_id) {
		delete("audio_cache", "aid=? AND owner_id=?", aid, owner_id);
	}

	public void clearAudioCache() {
		// A null where deletes every row.
		delete("audio_cache", null);
	}

	/** The queue takes the order of the list. */
	public void updateOrder(final ArrayList<Audio> audios) {
		inTransaction(new Work() {
			public void run() {
				int position = 0;
				for (Audio a : audios) {
					ContentValues cv = new ContentValues();
					cv.put("position", position++);
					// An audio that isn't queued matches no row and changes nothing.
					update("audio_cache", cv, "aid=? AND owner_id=?", a.aid, a.owner_id);
				}
			}
		});
	}

	// ---------------------------------------------------------------- video

	public void createOrUpdateVideo(Video v) {
		if (v == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("vid", v.vid);
		cv.put("owner_id", v.owner_id);
		cv.put("data", serialize(v));
		db.insertWithOnConflict("videos", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void createOrUpdateVideos(final ArrayList<Video> videos) {
		if (videos == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (Video v : videos)
					createOrUpdateVideo(v);
			}
		});
	}

	public void updateVideo(Video v) {
		createOrUpdateVideo(v);
	}

	public Video fetchVideo(long vid, long owner_id) {
		return object("SELECT data FROM videos WHERE vid=? AND owner_id=?", vid, owner_id);
	}

	public Video fetchVideoDescription(long vid, long owner_id) {
		return fetchVideo(vid, owner_id);
	}

	public boolean videoExists(long vid, long owner_id) {
		return exists("SELECT 1 FROM videos WHERE vid=? AND owner_id=?", vid, owner_id);
	}

	public void deleteVideo(long vid, long owner_id) {
		delete("videos", "vid=? AND owner_id=?", vid, owner_id);
		// The video also leaves every video list.
		delete("video_albums", "vid=? AND owner_id=?", vid, owner_id);
	}

	public void updateVideoLikeCount(long vid, long owner_id, Integer like_count) {
		Video v = fetchVideo(vid, owner_id);
		if (v == null)
			return;
		v.like_count = like_count;
		createOrUpdateVideo(v);
	}

	/** Adds videos to the end of a video list of owner_id (album -3 is the fave videos). */
	public void createVideosInAlbum(final long owner_id, final long album_id, final ArrayList<Video> videos) {
		if (videos == null)
			return;
		inTransaction(new Work() {
			public void run() {
				// Appends to the list; REPLACE moves a repeated video to the end.
				long position = queryLong(-1, "SELECT MAX(position) FROM video_albums WHERE album_id=? AND album_owner_id=?", album_id, owner_id) + 1;
				for (Video v : videos) {
					ContentValues cv = new ContentValues();
					cv.put("album_id", album_id);
					cv.put("album_owner_id", owner_id);
					cv.put("vid", v.vid);
					cv.put("owner_id", v.owner_id);
					cv.put("position", position++);
					db.insertWithOnConflict("video_albums", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
		});
	}

	/** Replaces a video list with its first page. */
	public void DeleteAndCreateVideos(final long owner_id, final long album_id, final ArrayList<Video> videos, long account_id) {
		inTransaction(new Work() {
			public void run() {
				// Clears the list and stores the records, then numbers the page from 0, since the
				// list is now empty.
				delete("video_albums", "album_id=? AND album_owner_id=?", album_id, owner_id);
				createOrUpdateVideos(videos);
				createVideosInAlbum(owner_id, album_id, videos);
			}
		});
	}

	public ArrayList<Video> fetchVideos(long owner_id, long account_id, long album_id) {
		// The join drops videos without a stored record.
		return objects("SELECT v.data FROM video_albums l JOIN videos v ON v.vid=l.vid AND v.owner_id=l.owner_id WHERE l.album_id=? AND l.album_owner_id=? ORDER BY l.position",
				album_id, owner_id);
	}

	// ---------------------------------------------------------------- video download queue (states as for audio)

	public void addVideoToCache(long vid, long owner_id) {
		addToQueue("video_cache", "vid", vid, owner_id, 0);
	}

	/** Files found in the cache directory; each pair is {owner_id, vid}. */
	public void addVideosToCache(final ArrayList<Long[]> ids) {
		inTransaction(new Work() {
			public void run() {
				for (Long[] id : ids)
					addToQueue("video_cache", "vid", id[1], id[0], 2);
			}
		});
	}

	public boolean isVideoCached(long vid, long owner_id) {
		return exists("SELECT 1 FROM video_cache WHERE vid=? AND owner_id=?", vid, owner_id);
	}

	public int getDownloadVideoStatus(long vid, long owner_id) {
		return (int) queryLong(-1, "SELECT status FROM video_cache WHERE vid=? AND owner_id=?", vid, owner_id);
	}

	public HashMap<String, Integer> getDownloadVideoStates() {
		return downloadStates("video_cache", "vid");
	}

	public void setVideoInCacheStatus(long vid, long owner_id, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		update("video_cache", cv, "vid=? AND owner_id=?", vid, owner_id);
	}

	/** Queued videos in queue order; those without a stored record carry only their ids. */
	private ArrayList<Video> queuedVideos(String where, Object... args) {
		ArrayList<Video> res = new ArrayList<Video>();
		Cursor c = query("SELECT q.vid, q.owner_id, v.data FROM video_cache q LEFT JOIN videos v ON v.vid=q.vid AND v.owner_id=q.owner_id" + where + " ORDER BY q.position", args);
		try {
			while (c.moveToNext()) {
				Video v = (Video) deserialize(c.getBlob(2));
				if (v == null) {
					v = new Video();
					v.vid = c.getLong(0);
					v.owner_id = c.getLong(1);
				}
				res.add(v);
			}
		} finally {
			c.close();
		}
		return res;
	}

	public ArrayList<Video> getVideoDownloads() {
		return queuedVideos("");
	}

	public Video getFirstVideoCacheJob(int status) {
		ArrayList<Video> jobs = queuedVideos(" WHERE q.status=?", status);
		return jobs.isEmpty() ? null : jobs.get(0);
	}

	public void removeVideoFromCache(long vid, long owner_id) {
		delete("video_cache", "vid=? AND owner_id=?", vid, owner_id);
	}

	public void clearVideoCache() {
		delete("video_cache", null);
	}

	// ---------------------------------------------------------------- documents

	public void createDoc(Document d) {
		if (d == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("doc_id", d.id);
		cv.put("owner_id", d.owner_id);
		cv.put("title", d.title);
		cv.put("size", num(d.size));
		cv.put("url", d.url);
		cv.put("ext", d.ext);
		cv.put("thumb", d.thumb);
		cv.put("data", serialize(d));
		// REPLACE on (doc_id, owner_id) overwrites the stored document.
		db.insertWithOnConflict("docs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Replaces the stored documents of owner_id. */
	public void createUserDocs(final ArrayList<Document> docs, final long owner_id) {
		if (docs == null)
			return;
		inTransaction(new Work() {
			public void run() {
				// The old documents of this owner are deleted first, inside the same transaction.
				delete("docs", "owner_id=?", owner_id);
				for (Document d : docs)
					createDoc(d);
			}
		});
	}

	public Document fetchDoc(long doc_id, long owner_id) {
		return object("SELECT data FROM docs WHERE doc_id=? AND owner_id=?", doc_id, owner_id);
	}

	public Document fetchDocFull(long doc_id, long owner_id) {
		return fetchDoc(doc_id, owner_id);
	}

	/** Documents of owner_id whose title contains filter, newest first. */
	public Cursor fetchDocs(long owner_id, String filter) {
		// rowid is given as _id for the adapters; a null filter becomes "%%", which matches every
		// non-NULL title.
		return query("SELECT rowid AS _id, doc_id, owner_id, title, size, url, ext, thumb FROM docs WHERE owner_id=? AND title LIKE ? ORDER BY doc_id DESC",
				owner_id, "%" + (filter == null ? "" : filter) + "%");
	}

	public void deleteDoc(long doc_id, long owner_id) {
		delete("docs", "doc_id=? AND owner_id=?", doc_id, owner_id);
	}

	public void updateDocTitle(long doc_id, long owner_id, String title) {
		Document d = fetchDoc(doc_id, owner_id);
		if (d == null)
			return;
		d.title = title;
		// createDoc writes the new title to both the title column and the BLOB.
		createDoc(d);
	}

	// ---------------------------------------------------------------- notes

	public void createNote(Note n) {
		if (n == null)
			return;
		ContentValues cv = new ContentValues();
		// The note id is the primary key, so REPLACE overwrites by nid alone.
		cv.put("_id", n.nid);
		cv.put("owner_id", n.owner_id);
		cv.put("title", n.title);
		cv.put("date", n.date);
		cv.put("comments", n.ncom);
		cv.put("data", serialize(n));
		db.insertWithOnConflict("notes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Replaces the stored notes of user_id. */
	public void createUserNotes(final ArrayList<Note> notes, final long user_id) {
		if (notes == null)
			return;
		inTransaction(new Work() {
			public void run() {
				// Only notes with this owner_id are removed before the new list is written.
				delete("notes", "owner_id=?", user_id);
				for (Note n : notes)
					createNote(n);
			}
		});
	}

	public void deleteNote(long nid) {
		delete("notes", "_id=?", nid);
	}

	public Note fetchNote(long nid) {
		return object("SELECT data FROM notes WHERE _id=?", nid);
	}

	public Cursor fetchNotes(long user_id) {
		return query("SELECT _id, title, date, comments FROM notes WHERE owner_id=? ORDER BY date DESC", user_id);
	}

	// ---------------------------------------------------------------- group topics

	public void createGroupTopic(GroupTopic t) {
		ContentValues cv = new ContentValues();
		cv.put("_id", t.tid);
		cv.put("group_id", t.gid);
		cv.put("title", t.title);
		cv.put("created", t.created);
		cv.put("created_by", t.created_by);
		cv.put("updated", t.updated);
		cv.put("updated_by", t.updated_by);
		cv.put("is_closed", t.is_closed);
		cv.put("is_fixed", t.is_fixed);
		cv.put("comments", t.comments);
		// Topic rows hold only columns, no BLOB; REPLACE on _id overwrites them.
		db.insertWithOnConflict("topics", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void createCroupTopics(final ArrayList<GroupTopic> topics) {
		if (topics == null)
			return;
		inTransaction(new Work() {
			public void run() {
				for (GroupTopic t : topics)
					createGroupTopic(t);
			}
		});
	}

	public void createOrUpdateCroupTopics(ArrayList<GroupTopic> topics) {
		createCroupTopics(topics);
	}

	public void deleteGroupTopic(long topic_id) {
		delete("topics", "_id=?", topic_id);
	}

	public void deleteGroupTopics(long group_id) {
		delete("topics", "group_id=?", group_id);
	}

	/** Topics of a group whose title contains filter, fixed ones first, then by last update. */
	public Cursor fetchGroupTopics(long group_id, String filter) {
		// Fixed topics come first, then the most recently updated; a null filter matches every
		// non-NULL title.
		return query("SELECT * FROM topics WHERE group_id=? AND title LIKE ? ORDER BY is_fixed DESC, updated DESC",
				group_id, "%" + (filter == null ? "" : filter) + "%");
	}

	public String fetchTopicTitle(long topic_id) {
		String title = queryString("SELECT title FROM topics WHERE _id=?", topic_id);
		// An unknown topic gives "" instead of null.
		return title == null ? "" : title;
	}

	private void updateTopic(long topic_id, String column, Object value) {
		ContentValues cv = new ContentValues();
		// The value is bound as text; SQLite stores "1" in an INTEGER column as the integer 1
		// through the column's affinity.
		cv.put(column, str(value));
		update("topics", cv, "_id=?", topic_id);
	}

	/** is_open true opens the topic, false closes it. */
	public void updateTopicCloseFlag(long topic_id, boolean is_open) {
		// The flag is inverted: is_open true stores is_closed 0.
		updateTopic(topic_id, "is_closed", is_open ? 0 : 1);
	}

	public void updateTopicFixedFlag(long topic_id, boolean fixed) {
		updateTopic(topic_id, "is_fixed", fixed ? 1 : 0);
	}

	public void updateTopicTitle(long topic_id, String title) {
		updateTopic(topic_id, "title", title);
	}

	// ---------------------------------------------------------------- polls

	public VkPoll fetchPoll(long poll_id, long account_id) {
		return object("SELECT data FROM polls WHERE poll_id=? AND account_id=?", poll_id, account_id);
	}

	public void updatePoll(VkPoll poll, long account_id) {
		if (poll == null)
			return;
		ContentValues cv = new ContentValues();
		cv.put("poll_id", poll.id);
		cv.put("account_id", account_id);
		cv.put("data", serialize(poll));
		// Stored per account under (poll_id, account_id).
		db.insertWithOnConflict("polls", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---------------------------------------------------------------- countries, cities

	private void saveName(String table, long id, String name) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("name", name);
		// REPLACE on _id, so a second name for the same id overwrites the first.
		db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void createCity(long id, String name) {
		saveName("cities", id, name);
	}

	public String fetchCity(long id) {
		return queryString("SELECT name FROM cities WHERE _id=?", id);
	}

	public void createCountry(long id, String name) {
		saveName("countries", id, name);
	}

	public String fetchCountry(long id) {
		return queryString("SELECT name FROM countries WHERE _id=?", id);
	}

	// ---------------------------------------------------------------- ad events

	/** type 0 an impression, 1 a load. */
	public boolean adEventExists(int type, long ads_id1, long ads_id2) {
		return exists("SELECT 1 FROM ad_events WHERE type=? AND ads_id1=? AND ads_id2=?", type, ads_id1, ads_id2);
	}

	public void createAdEvent(int type, long ads_id1, long ads_id2) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("ads_id1", ads_id1);
		cv.put("ads_id2", ads_id2);
		// Seconds since the epoch, the same unit cleanAdEvents compares with.
		cv.put("date", System.currentTimeMillis() / 1000L);
		db.insertWithOnConflict("ad_events", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void cleanAdEvents() {
		// AD_EVENT_TTL is 30 × 24 × 60 × 60 = 2,592,000 seconds; rows dated earlier than now minus
		// that are deleted.
		delete("ad_events", "date<?", System.currentTimeMillis() / 1000L - AD_EVENT_TTL);
	}

	// ---------------------------------------------------------------- everything

	/** Drops the cached data; the download queues and the records they need stay. */
	public void clearCache() {
		inTransaction(new Work() {
			public void run() {
				// Each table is emptied through a null where.
				for (String table : CACHE_TABLES)
					delete(table, null);
				// Audio and video records stay only while a queue row still names them, since
				// audio_cache and video_cache are not in CACHE_TABLES.
				delete("audios", "NOT EXISTS (SELECT 1 FROM audio_cache q WHERE q.aid=audios.aid AND q.owner_id=audios.owner_id)");
				delete("videos", "NOT EXISTS (SELECT 1 FROM video_cache q WHERE q.vid=videos.vid AND q.owner_id=videos.owner_id)");
			}
		});
	}
}
