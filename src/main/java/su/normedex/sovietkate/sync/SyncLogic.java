/*
 * Mirrors a social-network user's friend list into the Android contacts provider under this app's
 * account type, and manages that sync account. sync downloads friends and optionally keeps only
 * those with a usable phone. It then diffs them against existing raw contacts, keyed by SOURCE_ID,
 * and queues deletes and inserts on one shared BatchOperation. After that it updates names,
 * phones, birthdays and photos for each matched friend. The account helpers find accounts by a
 * "user_id" user-data value, which ensureAccountExists writes when it creates the account. sync
 * later runs under that account.
 */
package su.normedex.sovietkate.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import su.normedex.sovietkate.BirthdayHelper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.SyncActivity;
import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.User;

@TargetApi(5)
public class SyncLogic {
    /**
     * The RawContacts SYNC2 column stores the photo URL last written for a contact, so sync can
     * skip re-downloading a photo whose URL has not changed.
     */
    private static String PhotoUrlColumn = android.provider.ContactsContract.RawContacts.SYNC2;

    /**
     * True only if an account of this app's type carries a "user_id" user-data value equal to
     * user_id.
     */
    public static boolean accountExists(String user_id, Context ctx) {
        Account account = findAccount(AccountManager.get(ctx), user_id);
        return account != null;
    }

    /**
     * Queues an insert for each friend whose uid has no raw contact yet. The return value tells
     * sync whether the batch must be executed and the raw contacts re-fetched, so the new rows get
     * ids before they are updated.
     */
    private static boolean addMissingFriends(String account_name, ArrayList<User> friends,
          BatchOperation batchOperation, HashMap<Long, RawContactInfo> uid_to_rawcontact, Context ctx) {
        boolean was_changed = false;
        for (User friend : friends) {
            if (!uid_to_rawcontact.containsKey(friend.uid)) {
                addRawContact(account_name, batchOperation, friend, ctx);
                was_changed = true;
            }
        }
        return was_changed;
    }

    /**
     * Calls ContentResolver.addPeriodicSync through reflection, so the class can still load and
     * run on platform levels that lack the method. There the NoSuchMethodException is caught and
     * printed, and no periodic sync is scheduled. Every exception is only printed, never rethrown,
     * so account setup continues either way.
     */
    private static void addPeriodicSyncCompat(Account account, long seconds) {
        try {
            Method method = ContentResolver.class.getMethod("addPeriodicSync", Account.class, String.class, Bundle.class, long.class);
            if (method != null) {
                // The receiver is null because addPeriodicSync is static; the extras Bundle is
                // empty.
                method.invoke(null, account, "com.android.contacts", new Bundle(), seconds);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues only the raw contact and its custom profile row. Name, phones and birthday are added
     * later by updateContact, once the raw contact exists and has an id.
     */
    private static void addRawContact(String account_name, BatchOperation batchOperation, User friend, Context ctx) {
        // Read before the insert is added, so this value is the position that insert will take in
        // the batch. withValueBackReference below uses it to fill RAW_CONTACT_ID with the id the
        // insert produces.
        int raw_contact_backreference = batchOperation.size();

        ContentValues cv1 = new ContentValues();
        // The uid is stored as a decimal string; fetchRawContacts parses it back with
        // Long.parseLong to key its map.
        cv1.put(android.provider.ContactsContract.RawContacts.SOURCE_ID, Long.toString(friend.uid));
        cv1.put(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, "su.normedex.sovietkate.account");
        cv1.put(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, account_name);

        batchOperation.add(
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValues(cv1).build());

        ContentValues cv = new ContentValues();
        // The custom profile row holds the uid in DATA1, the app name in DATA2 and a localized
        // label in DATA3.
        cv.put(android.provider.ContactsContract.Data.DATA1, friend.uid);
        cv.put(android.provider.ContactsContract.Data.DATA2, ctx.getString(R.string.app_name));
        cv.put(android.provider.ContactsContract.Data.DATA3, ctx.getString(R.string.sync_sign_on_site));
        cv.put(android.provider.ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.su.normedex.sovietkate.profile");
        batchOperation.add(ContentProviderOperation.newInsert(ContactOperations.addCallerIsSyncAdapterParameter(android.provider.ContactsContract.Data.CONTENT_URI))
                .withValues(cv)
                .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, raw_contact_backreference)
                .build());

    }

    /**
     * Gives deleteRemovedFriends constant-time membership tests on uids; duplicate uids collapse
     * to one entry.
     */
    private static HashSet<Long> createFriendSet(List<User> friends) {
        HashSet<Long> friend_set = new HashSet<Long>();
        for (User friend : friends) {
            friend_set.add(friend.uid);
        }
        return friend_set;
    }

    /**
     * Builds a yyyy-MM-dd string, with "-" in place of a missing year. For example, year 1990,
     * month 3 and day 7 give "1990-03-07"; no year with the same month and day gives "--03-07". A
     * null input returns null.
     */
    private static String dateToString(BirthdayHelper.DateInfo dateInfo) {
        if (dateInfo == null) return null;
        String str = "";
        if (dateInfo.year == null) {
            str += '-';
        } else {
            str += Integer.toString(dateInfo.year);
        }
        str += String.format("-%02d-%02d", dateInfo.month, dateInfo.day);
        return str;
    }

    /**
     * Deletes a RawContact, and all data belonging to that RawContact, from a List of operations
     *
     * @param batchOperation the current list of operations. New operations are added to this list
     */
    private static void deleteRawContact(BatchOperation batchOperation, String sync_id) {
        // The selection matches RawContacts._ID, and deleteRemovedFriends passes the raw contact's
        // row id here, not its uid.
        batchOperation.add(ContentProviderOperation.newDelete(ContactOperations.addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
                .withSelection(RawContacts._ID + " = ?", new String[]{sync_id}).build());
    }

    /**
     * Deletes all RawContacts created by our app.
     */
    public static void deleteRawContacts(String user_id, Context ctx) {
        // Unlike the batched deletes, this deletes immediately. It matches every raw contact with
        // this app's account type and the found account's name, and it does nothing when no
        // account matches user_id.
        Account account = findAccount(AccountManager.get(ctx), user_id);
        if (account == null) return;

        ContentResolver contentResolver = ctx.getContentResolver();
        contentResolver.delete(ContactOperations.addCallerIsSyncAdapterParameter(android.provider.ContactsContract.RawContacts.CONTENT_URI),
                android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE + "='su.normedex.sovietkate.account'" +
                        " AND " + android.provider.ContactsContract.RawContacts.ACCOUNT_NAME + "=?", new String[]{account.name});
    }

    /**
     * Deletes removed friends
     *
     * @param friend_set         hash set of current friends uids
     * @param batchOperation     the current list of operations. New operations are added to this list
     * @param uid_to_rawcontacts hash map containing collection of RawContactInfo for friends
     */
    private static void deleteRemovedFriends(HashSet<Long> friend_set, BatchOperation batchOperation,
                                             HashMap<Long, RawContactInfo> uid_to_rawcontacts) {
        // Any existing raw contact whose uid is missing from the current friend set is queued for
        // deletion. This includes friends dropped by the phone filter in sync.
        for (Map.Entry<Long, RawContactInfo> entry : uid_to_rawcontacts.entrySet()) {
            if (!friend_set.contains(entry.getKey())) {
                deleteRawContact(batchOperation, java.lang.Long.toString(entry.getValue().id));
            }
        }
    }

    /**
     * Sync type 0 fetches the whole friend list in one call. Any other type fetches each checked
     * group separately, sleeping 300 ms before each request, and concatenates the results. The
     * field list asks for names, birth date, photo URLs and contacts.
     */
    private static ArrayList<User> downloadFriends(Long uid, SyncActivity.SyncSettings settings) throws MalformedURLException, IOException, JSONException, KException, InterruptedException {
        ArrayList<User> friends = new ArrayList<User>();

        if (settings.sync_type == 0) {
            friends = KApplication.session.api.getFriends(
                    uid,
                    "first_name,last_name,bdate,photo_100,contacts,photo_200_orig,photo_400_orig",
                    null,
                    null,
                    null
            );
        } else {
            for (Integer gid : settings.checkedGroups) {
                Thread.sleep(300);
                friends.addAll(KApplication.session.api.getFriends(
                        uid,
                        "first_name,last_name,bdate,photo_100,contacts,photo_200_orig,photo_400_orig",
                        gid,
                        null,
                        null)
                );
            }
            // The per-group lists are simply appended, so a uid returned for two groups would
            // appear twice; removeDuplicates keeps the first occurrence.
            friends = removeDuplicates(friends);
        }
        return friends;
    }

    /**
     * Obtain the sync account and request a sync. If no account can be found, one is created.
     *
     * @param user_id Id of the app user
     * @param context Application context
     * @param name    App user name
     * @return Name of application's account (existing or created)
     */
    public static String ensureAccountExists(String user_id, Context context, String name) {
        AccountManager accountManager = AccountManager.get(context);
        final Account availableAccounts = findAccount(accountManager, user_id);

        // For an existing account, only an expedited manual sync is requested, and the account's
        // current name is returned. This may differ from the name argument.
        if (availableAccounts != null) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(availableAccounts, android.provider.ContactsContract.AUTHORITY, settingsBundle);
            return availableAccounts.name;
        }

        // A new account gets the "user_id" user data here; findAccount relies on it to locate the
        // account later.
        final Account account = new Account(name, "su.normedex.sovietkate.account");
        AccountManager.get(context).addAccountExplicitly(account, "123", null);
        accountManager.setUserData(account, "user_id", user_id);

        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        // This Settings row makes the account's ungrouped contacts visible and marks the account
        // to be synced.
        cv.put(Settings.ACCOUNT_TYPE, "su.normedex.sovietkate.account");
        cv.put(Settings.ACCOUNT_NAME, name);
        cv.put(Settings.UNGROUPED_VISIBLE, 1);
        cv.put(Settings.SHOULD_SYNC, 1);
        resolver.insert(Settings.CONTENT_URI, cv);

        ContentResolver.setSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY, true);
        // 60 * 60 * 24 = 86400 seconds, so the periodic sync runs once a day where
        // addPeriodicSyncCompat succeeds.
        addPeriodicSyncCompat(account, 60 * 60 * 24);
        ContentResolver.setIsSyncable(account, android.provider.ContactsContract.AUTHORITY, 1);
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one.
        Handler handler = new Handler();   // trigger sync manually
        // After 5000 ms an expedited manual sync is requested for the new account, instead of
        // waiting for the automatic or periodic schedule.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle settingsBundle = new Bundle();
                settingsBundle.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                settingsBundle.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
                settingsBundle.putBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(account, android.provider.ContactsContract.AUTHORITY, settingsBundle);
            }
        }, 5000);

        return account.name;
    }

    /**
     * Maps each uid, parsed from SOURCE_ID, to its raw contact id and stored photo URL. Rows are
     * limited to this app's account type and the given account name. If two rows share a uid, the
     * later one overwrites the earlier one in the map.
     */
    private static HashMap<Long, RawContactInfo> fetchRawContacts(ContentResolver resolver, String account_name) {
        HashMap<Long, RawContactInfo> uid_to_rawcontact = new HashMap<Long, RawContactInfo>();
        Cursor c = resolver.query(android.provider.ContactsContract.RawContacts.CONTENT_URI,
                new String[]{android.provider.ContactsContract.RawContacts._ID, android.provider.ContactsContract.RawContacts.SOURCE_ID, PhotoUrlColumn},
                android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE + "='su.normedex.sovietkate.account'" +
                        " AND " + android.provider.ContactsContract.RawContacts.ACCOUNT_NAME + "=?",
                new String[]{account_name}, null);
        try {
            while (c.moveToNext()) {
                // Projection order is _ID, SOURCE_ID, then PhotoUrlColumn, so indexes 0, 1 and 2
                // refer to those columns.
                long uid = Long.parseLong(c.getString(1));
                RawContactInfo rci = new RawContactInfo();
                rci.id = c.getLong(0);
                rci.photo_url = c.getString(2);
                uid_to_rawcontact.put(uid, rci);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return uid_to_rawcontact;

    }

    /**
     * Scans every account of this app's type and returns the first whose "user_id" user data
     * equals user_id. Accounts without that data are skipped.
     */
    private static Account findAccount(AccountManager accountManager, String user_id) {
        Account[] av = accountManager.getAccountsByType("su.normedex.sovietkate.account");
        for (Account a : av) {
            String data = accountManager.getUserData(a, "user_id");
            if (data != null && data.equals(user_id)) return a;
        }
        return null;
    }

    /**
     * Values 1 and 2 select larger photos in sync. 0, the default, and any other value select
     * photo_medium_rec.
     */
    public static int getPhotoSize() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getInt("sync_photo_size", 0);
    }

    /**
     * Accepts 3 to 20 characters drawn only from digits, '+', space, parentheses, '-' and '.'. For
     * example, "+7 (912) 345-67-89" has 18 allowed characters and passes. "12" is too short, and
     * "ext. 5" fails on the letter 'e'.
     */
    public static boolean isRealPhone(String phone) {
        if (phone == null || phone.length() < 3 || phone.length() > 20) return false;
        for (int i = 0; i < phone.length(); ++i) {
            char c = phone.charAt(i);
            if (c != '+' && (c < '0' || c > '9') && c != ' ' && c != ')' && c != '(' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }

    public static void removeAccount(String user_id, Context ctx) {
        AccountManager accountManager = AccountManager.get(ctx);
        Account account = findAccount(accountManager, user_id);
        // Passing null callback and handler means removal runs asynchronously and its result is
        // not checked.
        if (account != null) accountManager.removeAccount(account, null, null);
    }

    /**
     * Keeps the first User for each uid and preserves the original order.
     */
    private static ArrayList<User> removeDuplicates(ArrayList<User> list) {
        ArrayList<User> new_list = new ArrayList<User>();
        HashSet<Long> uids = new HashSet<Long>();
        for (User u : list) {
            if (uids.contains(u.uid)) continue;
            new_list.add(u);
            uids.add(u.uid);
        }
        return new_list;
    }

    /**
     * Modifies the given User objects: each phone that fails isRealPhone is set to null. Only
     * users left with at least one phone are returned. The nulled phones are what updateContact
     * later writes.
     */
    private static ArrayList<User> removeUsersWithoutPhone(ArrayList<User> users) {
        ArrayList<User> new_users = new ArrayList<User>(users.size());
        for (User user : users) {
            if (!isRealPhone(user.home_phone)) user.home_phone = null;
            if (!isRealPhone(user.mobile_phone)) user.mobile_phone = null;
            if (user.home_phone != null || user.mobile_phone != null) {
                new_users.add(user);
            }
        }
        return new_users;
    }

    public static void setPhotoSize(int size) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        prefs.edit().putInt("sync_photo_size", size).commit();
    }

    /**
     * Download the user's friends and make sure that contacts exist
     * for each one.
     *
     * @param context        The context
     * @param account_name   The name of the sync account
     * @param uid_as_string  The uid of the user whose friends are synced
     * @throws InterruptedException
     * @throws KException
     * @throws JSONException
     * @throws IOException
     * @throws MalformedURLException
     */
    public static void sync(Context context, String account_name, String uid_as_string) throws MalformedURLException, IOException, JSONException, KException, InterruptedException {
        // Throws NumberFormatException if uid_as_string is not a decimal long.
        Long uid = Long.parseLong(uid_as_string);
        SyncActivity.SyncSettings settings = SyncActivity.readSettings(context);

        Log.i("Kate.SyncLogic", "downloading friends");
        ArrayList<User> friends = downloadFriends(uid, settings);

        // The downloaded friends are stored in the app database only for the full-friend-list sync
        // type, before the phone filter trims the list.
        if (settings.sync_type == 0) {
            Log.i("Kate.SyncLogic", "saving friends to database");
            KApplication.db.createFriends(friends, uid);
        }

        if (settings.with_phones_only) {
            friends = removeUsersWithoutPhone(friends);
        }

        HashSet<Long> friend_set = createFriendSet(friends);

        Log.i("Kate.SyncLogic", "syncing with contacts");
        ContentResolver contentResolver = context.getContentResolver();
        final BatchOperation batchOperation = new BatchOperation(context, contentResolver);

        // This snapshot drives both the deletes and the inserts that follow.
        HashMap<Long, RawContactInfo> uid_to_rawcontact = fetchRawContacts(contentResolver, account_name);

        // Deletes are queued before inserts on the same batch, so they run together with the
        // inserts when that batch is executed.
        deleteRemovedFriends(friend_set, batchOperation, uid_to_rawcontact);

        if (addMissingFriends(account_name, friends, batchOperation, uid_to_rawcontact, context)) {
            batchOperation.execute();
            // Re-fetched after the inserts are executed, so newly added friends have raw contact
            // ids for the update loop below.
            uid_to_rawcontact = fetchRawContacts(contentResolver, account_name);
        }

        for (User friend : friends) {
            RawContactInfo raw_contact = uid_to_rawcontact.get(friend.uid);

            // A friend with no raw contact after the re-fetch is skipped.
            if (raw_contact == null) continue;

            updateContact(context, contentResolver, account_name, friend, raw_contact.id, batchOperation);

            String photo_url = null;
            // The default branch comes first but still handles every value other than 1 and 2,
            // including 0. Size 2 falls back to photo_big when no 400px original URL is present.
            switch (getPhotoSize()) {
                default:
                    photo_url = friend.photo_medium_rec;
                    break;
                case 1:
                    photo_url = friend.photo_big;
                    break;
                case 2:
                    photo_url = friend.photo_400_orig;
                    if (TextUtils.isEmpty(photo_url)) photo_url = friend.photo_big;
                    break;
            }

            // The photo is only replaced when the chosen URL differs from the one recorded in
            // SYNC2, so unchanged photos are not downloaded again.
            if (photo_url != null && !photo_url.equals(raw_contact.photo_url)) {
                updateContactPhoto(batchOperation, raw_contact.id, photo_url, context);
            }

        }

        // Runs whatever update operations remain queued after the loop.
        batchOperation.execute();

        Log.i("Kate.SyncLogic", "done");
    }

    /**
     * Update the local contact database with changes as they
     * appear on the server
     *
     * @param context         the context
     * @param resolver        the content resolver
     * @param account_name    the name of the sync account
     * @param friend          the user whose contact is updated
     * @param raw_contact_id  the id of the RawContact to update
     * @param batchOperation  the current list of operations. New operations are added to this list
     */
    private static void updateContact(Context context, ContentResolver resolver, String account_name, User friend,
                                      long raw_contact_id, BatchOperation batchOperation) {

        // Stays null when the friend has no birth date text or BirthdayHelper cannot parse it.
        String birthdate = null;
        if (!TextUtils.isEmpty(friend.birthdate)) {
            BirthdayHelper.DateInfo dateInfo = BirthdayHelper.parseDateInfo(friend.birthdate);
            if (dateInfo != null) {
                birthdate = dateToString(dateInfo);
            }
        }

        String old_first_name = null;
        String old_last_name = null;
        String old_mobile_phone = null;
        String old_home_phone = null;
        String old_birthday = null;

        // Projection indexes: 0 _ID, 1 MIMETYPE, 2 DATA1, 3 DATA2, 4 DATA3. For names, DATA2 and
        // DATA3 are the given and family name. For phones and events, DATA1 is the value and DATA2
        // the type.
        Cursor contactCursor = resolver.query(android.provider.ContactsContract.Data.CONTENT_URI,
                new String[]{android.provider.ContactsContract.Data._ID, android.provider.ContactsContract.Data.MIMETYPE,
                        android.provider.ContactsContract.Data.DATA1, android.provider.ContactsContract.Data.DATA2, android.provider.ContactsContract.Data.DATA3}, android.provider.ContactsContract.Data.RAW_CONTACT_ID + "=?",
                new String[]{String.valueOf(raw_contact_id)}, null);
        // Operations for existing rows and new rows both go through this object onto the shared
        // batch.
        ContactOperations contactOp = ContactOperations.updateExistingContact(context, raw_contact_id, batchOperation);
        try {
            while (contactCursor.moveToNext()) {
                final long id = contactCursor.getLong(0);
                final String mimeType = contactCursor.getString(1);
                final Uri uri = ContentUris.withAppendedId(android.provider.ContactsContract.Data.CONTENT_URI, id);

                // Each existing row found is updated in place, and the old_* variable it sets
                // stops the matching add after the loop.
                if (mimeType.equals(android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    old_last_name = contactCursor.getString(4);
                    old_first_name = contactCursor.getString(3);
                    contactOp.updateName(uri, old_first_name, old_last_name, friend.first_name, friend.last_name);
                } else if (mimeType.equals(android.provider.ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    String event_type = contactCursor.getString(3);
                    // Event rows store their type as text in DATA2, so the birthday type constant
                    // is compared as a string; other event types are left untouched.
                    if (Integer.toString(android.provider.ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY).equals(event_type)) {
                        old_birthday = contactCursor.getString(2);
                        contactOp.updateBirthday(uri, old_birthday, birthdate);
                    }
                } else if (mimeType.equals(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    final int phone_type = contactCursor.getInt(3);
                    if (phone_type == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        old_mobile_phone = contactCursor.getString(2);
                        contactOp.updatePhone(old_mobile_phone, friend.mobile_phone, uri);
                    } else if (phone_type == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                        old_home_phone = contactCursor.getString(2);
                        contactOp.updatePhone(old_home_phone, friend.home_phone, uri);
                    }
                }
            }
        } finally {
            contactCursor.close();
        }

        // Kinds with no existing row are added after the cursor is read. For example, a contact
        // that has a name but no home phone row gets only an addPhone with TYPE_HOME here.
        if (old_first_name == null && old_last_name == null) {
            contactOp.addName(friend.first_name, friend.last_name);
        }

        if (old_mobile_phone == null) {
            contactOp.addPhone(friend.mobile_phone, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }

        if (old_home_phone == null) {
            contactOp.addPhone(friend.home_phone, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        }

        // A birthday row is added only when none exists and a parsed date is available.
        if (old_birthday == null && !TextUtils.isEmpty(birthdate)) {
            contactOp.addBirthday(birthdate);
        }
    }

    /**
     * Download a user's image and update the contact with the picture
     *
     * @param batchOperation the current list of operations. New operations are added to this list
     * @param rawContactId   the id of RawContact
     * @param photo_url      the URL of the photo
     */

    private static void updateContactPhoto(BatchOperation batchOperation, long rawContactId, String photo_url, Context ctx) {
        // Any existing photo rows for this raw contact are queued for deletion before the new one
        // is inserted, so the contact keeps at most the photo added here.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(android.provider.ContactsContract.Data.CONTENT_URI);
        builder.withSelection(android.provider.ContactsContract.Data.RAW_CONTACT_ID + " = '" + rawContactId + "'" +
                " AND " + android.provider.ContactsContract.Data.MIMETYPE + " = '" + android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null);
        batchOperation.add(builder.build());
        if (photo_url != null && photo_url.length() > 0) {
            try {
                byte[] image_data = KApplication.getImageLoader().getImageBytes(photo_url);
                Log.i("Kate.SyncLogic", "photo size " + image_data.length + " bytes");
                // If the download returns no bytes, only the delete stays queued. SYNC2 is not
                // updated, so the URL still differs on the next sync and the photo is fetched
                // again.
                if (image_data.length > 0) {
                    builder = ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI);
                    builder.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    builder.withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    builder.withValue(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO, image_data);
                    batchOperation.add(builder.build());

                    // The URL is recorded in SYNC2 alongside the photo insert; sync compares
                    // against this value to skip unchanged photos.
                    builder = ContentProviderOperation.newUpdate(android.provider.ContactsContract.RawContacts.CONTENT_URI);
                    builder.withSelection(android.provider.ContactsContract.RawContacts._ID + " = '" + rawContactId + "'", null);
                    builder.withValue(PhotoUrlColumn, photo_url);
                    batchOperation.add(builder.build());
                    // execute() is called on the same batch that sync and updateContact fill, once
                    // for each photo written.
                    batchOperation.execute();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Holds the RawContacts _ID and the SYNC2 photo URL for one existing raw contact, as read by
     * fetchRawContacts.
     */
    private static class RawContactInfo {
        public Long id;
        public String photo_url;
    }
}
