/*
 * Lets the user repost a wall post, optionally with a message and into a group, and then records
 * the new counts locally. createRepostDialog stores the post, owner and group ids in fields,
 * builds the wall object identifier and shows a dialog with a text field. Its positive button
 * calls repostWallPost, which issues the session request from a new thread. When the request
 * completes, repost_callback reads those same fields to update the stored like and repost counts,
 * shows a toast and notifies the optional RepostCallback.
 */
package com.elvaza.utils;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.session.Callback;

public class RepostHelper {
    private BaseActivity activity;
    /**
     * Null means the repost goes to the user's own wall; createRepostDialog sets these three
     * fields and the completion callback reads them later.
     */
    Long group_id;
    long post_id;
    long post_owner_id;

    public interface RepostCallback {
        public void success(WallMessage wall_message);
    }

    /**
     * Held weakly, so the helper does not keep the listener reachable; stays null when no listener
     * was given.
     */
    WeakReference<RepostCallback> callback;

    /**
     * Field initializers run before the constructor body, so activity is still null when this
     * object is built; the constructor hands over the real activity through setActivity.
     */
    private Callback repost_callback = new Callback(activity) {

        @Override
        public void ready(Object result) {
            WallMessage wallMessage = (WallMessage) result;
            // Set to true for the user's own wall, and to null when a group id was given.
            Boolean isThisGroup = group_id == null ? true : null;
            // The session stores mid as a string, so it is parsed here; a non-numeric value would
            // throw NumberFormatException.
            long mid = Long.parseLong(KApplication.session.getMid());
            KApplication.db.updatePostLikes(post_id, post_owner_id, wallMessage.like_count, isThisGroup,
                    mid, wallMessage.reposts_count, group_id == null);
            RepostHelper.this.activity.displayToast(R.string.message_posted);
            // The listener may already have been garbage-collected, so it is called only while the
            // weak reference still returns it.
            if (callback != null && callback.get() != null) {
                callback.get().success(wallMessage);
            }
        }
    };

    public RepostHelper(BaseActivity activity, RepostCallback callback) {
        this.activity = activity;
        repost_callback.setActivity(activity);
        if (callback != null) {
            this.callback = new WeakReference<RepostCallback>(callback);
        }
    }

    /**
     * Sends the request from a new thread; the result comes back through repost_callback rather
     * than as a return value.
     */
    private void repostWallPost(final String wall_object, final String text, final Long group_id) {
        Thread t = new Thread() {

            @Override
            public void run() {
                activity.showProgressBar(true);
                KApplication.session.repostWallPost(wall_object, text, group_id, repost_callback, activity);
                activity.showProgressBar(false);
            }
        };
        t.start();
    }


    /**
     * Returns without doing anything when there is no activity. isAd picks the prefix, so owner 5
     * and post 42 give wall5_42, or wall_ads5_42 for an ad. A negative owner id keeps its minus
     * sign, giving for example wall-5_42.
     */
    public void createRepostDialog(final long post_id, final long post_owner_id, final Long group_id, boolean isAd) {
        if (activity == null) {
            return;
        }
        this.group_id = group_id;
        this.post_id = post_id;
        this.post_owner_id = post_owner_id;
        final String wall_object = (isAd ? "wall_ads" : "wall") + post_owner_id + "_" + post_id;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialog_layout = inflater.inflate(R.layout.post_selector, null);
        final EditText et_message = (EditText) dialog_layout.findViewById(R.id.EditTextNewWallPost);
        et_message.setHint(R.string.message);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.repost_dialog_title)
                .setView(dialog_layout)
                .setPositiveButton(R.string.repost, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String message = et_message.getText().toString();
                        // group_id is the parameter captured when the dialog was built, the same
                        // value stored in the field above.
                        repostWallPost(wall_object, message, group_id);
                    }
                }).setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }


}
