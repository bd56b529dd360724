/*
 * Receives the outcome of a video upload: the saved video id, or failure.
 */
package su.normedex.sovietkate.photoupload;

public interface VideoUploadCallback {
	public void success(long video_id);
	public void fail();
}
