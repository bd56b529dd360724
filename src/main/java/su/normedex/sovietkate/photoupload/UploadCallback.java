/*
 * Receives the photos saved after a message photo upload succeeds.
 */
package su.normedex.sovietkate.photoupload;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Photo;

public interface UploadCallback {
    void success(ArrayList<Photo> photos);
}
