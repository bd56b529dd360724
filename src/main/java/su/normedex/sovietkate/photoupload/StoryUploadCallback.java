/*
 * Receives the story parsed after a story photo upload finishes.
 */
package su.normedex.sovietkate.photoupload;

import su.normedex.sovietkate.api.Story;

public interface StoryUploadCallback {
    void success(Story story);
}
