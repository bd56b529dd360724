package su.normedex.sovietkate.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects contact operations and applies them to the contacts provider as one batch, so a
 * back reference may point at an earlier operation by its index.
 */
public class BatchOperation {
	private final ContentResolver resolver;
	private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

	public BatchOperation(Context context, ContentResolver resolver) {
		this.resolver = resolver;
	}

	public int size() {
		return operations.size();
	}

	public void add(ContentProviderOperation operation) {
		operations.add(operation);
	}

	/**
	 * Applies and clears the queued operations. A failed batch is logged and dropped; the next
	 * sync makes up for it.
	 */
	public void execute() {
		if (operations.size() == 0)
			return;
		try {
			resolver.applyBatch(android.provider.ContactsContract.AUTHORITY, operations);
		} catch (Exception e) {
			Log.e("Kate.BatchOperation", "storing contacts failed", e);
		}
		operations.clear();
	}
}
