/*
 * Each instance holds one raw contact id and a batch that callers share. The add methods queue
 * inserts of new data rows tied to that id. The update methods queue an update or delete of an
 * existing row's uri only when the value changed. Nothing reaches the provider until the caller
 * executes the batch, so rows queued for several contacts can go out as one batch.
 */
package su.normedex.sovietkate.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

/**
 * Queues the data rows (name, phones, birthday) of one existing raw contact into a batch: adds
 * rows that are missing, updates changed ones and deletes those whose value is gone. All writes
 * are marked as coming from the sync adapter, so the contacts are not flagged as changed by the
 * user.
 */
public class ContactOperations {
	private final long rawContactId;
	private final BatchOperation batchOperation;

	private ContactOperations(long rawContactId, BatchOperation batchOperation) {
		this.rawContactId = rawContactId;
		this.batchOperation = batchOperation;
	}

	public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperation) {
		return new ContactOperations(rawContactId, batchOperation);
	}

	/**
	 * Keeps the uri's path and existing parameters and appends CALLER_IS_SYNCADAPTER=true.
	 */
	public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	/**
	 * One row holds both parts, so a single given part is enough; the missing part is stored as it
	 * was passed, possibly null.
	 */
	public void addName(String firstName, String lastName) {
		if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))
			return;
		batchOperation.add(newInsert(StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, firstName)
				.withValue(StructuredName.FAMILY_NAME, lastName)
				.build());
	}

	/**
	 * phoneType is stored as given, expected to be one of the Phone.TYPE constants.
	 */
	public void addPhone(String phone, int phoneType) {
		if (TextUtils.isEmpty(phone))
			return;
		batchOperation.add(newInsert(Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, phone)
				.withValue(Phone.TYPE, phoneType)
				.build());
	}

	/**
	 * @param birthday "yyyy-MM-dd", or "--MM-dd" without a year
	 */
	public void addBirthday(String birthday) {
		if (TextUtils.isEmpty(birthday))
			return;
		// The string is stored unparsed, so the caller must supply one of the documented forms.
		batchOperation.add(newInsert(Event.CONTENT_ITEM_TYPE)
				.withValue(Event.START_DATE, birthday)
				.withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
				.build());
	}

	public void updateName(Uri uri, String oldFirstName, String oldLastName, String firstName, String lastName) {
		// TextUtils.equals counts two nulls as equal, so a name that stays missing queues nothing;
		// an emptied name is written as empty values rather than deleting the row.
		if (TextUtils.equals(oldFirstName, firstName) && TextUtils.equals(oldLastName, lastName))
			return;
		batchOperation.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri))
				.withValue(StructuredName.GIVEN_NAME, firstName)
				.withValue(StructuredName.FAMILY_NAME, lastName)
				.build());
	}

	public void updatePhone(String oldPhone, String phone, Uri uri) {
		updateValue(uri, Phone.NUMBER, oldPhone, phone);
	}

	public void updateBirthday(Uri uri, String oldBirthday, String birthday) {
		updateValue(uri, Event.START_DATE, oldBirthday, birthday);
	}

	//an emptied value removes its row
	private void updateValue(Uri uri, String column, String oldValue, String value) {
		// Old null and new "" are not equal here, so that pair falls through and queues a delete.
		if (TextUtils.equals(oldValue, value))
			return;
		if (TextUtils.isEmpty(value))
			batchOperation.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri)).build());
		else
			batchOperation.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri)).withValue(column, value).build());
	}

	/**
	 * Starts a data-table insert already bound to this raw contact and mime type; callers add the
	 * type's columns and build it.
	 */
	private ContentProviderOperation.Builder newInsert(String mimeType) {
		return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(Data.CONTENT_URI))
				.withValue(Data.RAW_CONTACT_ID, rawContactId)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
