/*
 * Receives a document upload's result: success must be implemented, while error is optional and
 * empty by default.
 */
package su.normedex.sovietkate.photoupload;

import java.io.File;

import su.normedex.sovietkate.api.Document;

public abstract class DocUploadCallback {
	public void error(File file){}
	public abstract void success(Document doc);
}
