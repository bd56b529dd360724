package com.elvaza.utils;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.session.Callback;

/**
 * Lets the user pick which of his video albums hold a video: the albums and the ones that already
 * hold it are loaded, shown as a checklist, and on OK the video is added to the newly checked
 * albums and removed from the unchecked ones.
 */
public class VideoAlbumsHelper {

	public interface VideoAlbumsCallback {
		/** Called after the albums were changed. */
		void update();
	}

	/**
	 * @param user_id owner of the albums (the current user)
	 */
	public static void showAlbumsDialogWithCheck(final BaseActivity activity, final long user_id, final long video_id, final long owner_id, final VideoAlbumsCallback callback) {
		activity.showProgressBar(true);
		new Thread() {
			public void run() {
				final Object[] res = new Object[2];
				KApplication.session.getVideoAlbums(user_id, 0, 100, false, new Callback(activity) {
					@Override
					public void ready(Object data) {
						res[0] = data;
					}
				}, activity);
				if (res[0] != null) {
					KApplication.session.getAlbumsByVideo(user_id, video_id, owner_id, new Callback(activity) {
						@Override
						public void ready(Object data) {
							res[1] = data;
						}
					}, activity);
				}
				activity.showProgressBar(false);
				if (res[0] == null || res[1] == null)
					return;
				@SuppressWarnings("unchecked")
				final ArrayList<Album> albums = (ArrayList<Album>) res[0];
				final ArrayList<Long> album_ids = new ArrayList<Long>();
				for (Object id : (List<?>) res[1])
					album_ids.add(((Number) id).longValue());
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (!activity.isFinishing())
							showAlbumsDialog(activity, albums, album_ids, user_id, video_id, owner_id, callback);
					}
				});
			}
		}.start();
	}

	private static void showAlbumsDialog(final BaseActivity activity, final ArrayList<Album> albums, ArrayList<Long> album_ids,
			final long user_id, final long video_id, final long owner_id, final VideoAlbumsCallback callback) {
		if (albums.size() == 0) {
			activity.displayToast(R.string.list_is_empty);
			return;
		}
		final int size = albums.size();
		CharSequence[] items = new CharSequence[size];
		final boolean[] checked = new boolean[size];
		final boolean[] new_checked = new boolean[size];
		for (int i = 0; i < size; i++) {
			items[i] = albums.get(i).title;
			checked[i] = album_ids.contains(albums.get(i).aid);
			new_checked[i] = checked[i];
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.add_to_album)
				.setMultiChoiceItems(items, new_checked.clone(), new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						new_checked[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveAlbums(activity, albums, checked, new_checked, user_id, video_id, owner_id, callback);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private static void saveAlbums(final BaseActivity activity, final ArrayList<Album> albums, final boolean[] checked, final boolean[] new_checked,
			final long user_id, final long video_id, final long owner_id, final VideoAlbumsCallback callback) {
		activity.showProgressBar(true);
		new Thread() {
			public void run() {
				final boolean[] failed = new boolean[1];
				Callback save_callback = new Callback(activity) {
					@Override
					public void ready(Object data) {
					}

					@Override
					public void error(Throwable ex) {
						failed[0] = true;
						super.error(ex);
					}
				};
				for (int i = 0; i < albums.size(); i++) {
					if (new_checked[i] == checked[i])
						continue;
					long album_id = albums.get(i).aid;
					if (new_checked[i])
						KApplication.session.videoAddToAlbum(user_id, album_id, owner_id, video_id, save_callback, activity);
					else
						KApplication.session.removeVideoFromAlbum(user_id, album_id, video_id, owner_id, save_callback, activity);
				}
				activity.showProgressBar(false);
				if (!failed[0])
					activity.displayToast(R.string.video_changes_succes_saved);
				if (callback != null)
					callback.update();
			}
		}.start();
	}
}
