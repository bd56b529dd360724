/*
 * Shows the account's stories in a grid, loaded on a background thread and put in a new adapter on
 * the UI thread. A tap opens a photo story in the photo viewer or a video story in the video
 * player; a long press on one's own story offers delete or likes. The add button goes through
 * PhotoChooser, then PhotoUploadOptionsActivity with request code 7, then StoryPhotoUploader. A
 * finished delete or upload reloads the list through refreshInThread.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.Story;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.StoryPhotoUploader;
import su.normedex.sovietkate.photoupload.StoryUploadCallback;
import su.normedex.sovietkate.session.Callback;

public class StoriesActivity extends BaseActivity {

	private GridView lv_list;
	private StoriesAdapter adapter;
	ArrayList<Story> games;
	
	private Callback game_callback = new Callback(this) {
		@Override
		public void ready(Object data) {
			final ArrayList<Story> new_games = (ArrayList<Story>) data;
			// Owner profiles are requested before the grid is filled, so rows can show names and
			// avatars once loaded.
			getMissingUsers(new_games);
			showProgressBar(false);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// games and the adapter are swapped together on the UI thread, so click
					// handlers index the same list the grid shows.
					games = new_games;
					adapter = new StoriesAdapter(games, StoriesActivity.this);
					lv_list.setAdapter(adapter);
				}
			});
		}
	};
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view,
				int position, long id) {
			Story post = games.get(position);
			openStory(post);
		}
	};

	Callback callback_delete = new Callback(this) {
		@Override
		public void ready(Object data) {
			refreshInThread();
		}
	};

	private void refreshInThread() {
		showProgressBar(true);
		new Thread() {
			public void run() {
				showProgressBar(true);
				KApplication.session.getStories(game_callback, StoriesActivity.this);
			}
		}.start();
	}

	/**
	 * Positive owner ids are users; others are groups, negated, so owner -15 asks for group 15 and
	 * owner 0 for group 0.
	 */
	public static void getMissingUsers(ArrayList<Story> posPosts) {
		ArrayList<Long> new_users = new ArrayList<Long>();
		ArrayList<Long> new_groups = new ArrayList<Long>();
		
		for (Story m: posPosts)
		{
			if (m.owner_id > 0)
			{
				new_users.add(m.owner_id);
			}
			else
			{
				new_groups.add(-m.owner_id);
			}
		}
		KApplication.getMissingUsers(new_users);
		KApplication.getMissingGroups(new_groups);
	}
	
	private OnItemLongClickListener photo_long_click_listener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int position, long arg3) {
			final Story story = games.get(position);
			
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			// The session id is compared with the owner, so both menu items appear only for the
			// account's own stories; for others the long click is consumed with no dialog.
			long account_id = Long.parseLong(KApplication.session.getMid());
			if (story.owner_id == account_id) 
			{
				menuItems.add(new MenuItemDetails(R.string.delete, 3));
			}
			if (story.owner_id == account_id) 
			{
				menuItems.add(new MenuItemDetails(R.string.view_likes, 4));
			}
			if (menuItems.size() == 0) return true;
			
			AlertDialog dialog = new AlertDialog.Builder(StoriesActivity.this)
			.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index in menuItems, so codes are looked up there rather than by
					// fixed dialog positions.
					switch (menuItems.get(which).code)
					{
					case 3:
						new Thread() {
							public void run() {
								KApplication.session.deleteStory(story.owner_id, story.id, callback_delete, StoriesActivity.this);
							}
						}.start();
						break;
					case 4:
						Intent intent2 = new Intent();
						intent2.setClass(StoriesActivity.this, LikesActivity.class);
						intent2.putExtra("story_id", story.id);
						intent2.putExtra("su.normedex.sovietkate.owner_id", story.owner_id);
						startActivity(intent2);
						break;
					}
				}
			})
			.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stories);

		setupRefreshButton();
		setupAddButton();
		
		lv_list = (GridView) findViewById(R.id.gv_list);
		lv_list.setOnItemClickListener(onItemClickListener);
		lv_list.setOnItemLongClickListener(photo_long_click_listener);
		setHeaderTitle(R.string.stories);
		refreshInThread();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// PhotoChooser sees every result first and handles its own requests; code 7 is the
			// options screen.
			PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);
			if (requestCode == 7 && resultCode == RESULT_OK)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
				// Missing extras default to quality 2 and rotation 0, and only the first chosen
				// uri is uploaded.
				int quality = data.getIntExtra("resize_option", 2);
				int rotation = data.getIntExtra("rotate", 0);
				String prompt = getString(R.string.uploading_photoss);
				displayToast(R.string.uploading_with_rotation);
				new StoryPhotoUploader(this, uris.get(0), quality, uploadCallback, prompt, rotation).upload();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
		@Override
		public void selected(final ArrayList<Uri> uris) {
			displayUploadOptions(uris);
		}

		@Override
		public void selectedFromAlbum(ArrayList<String> posParsedUploadLinks) {
		}
		
		@Override
		public void canceled() {
		}
	};
	protected StoryUploadCallback uploadCallback = new StoryUploadCallback() {
		@Override
		public void success(Story uploadResult) {
			refreshInThread();
		}
	};
	private void displayUploadOptions(ArrayList<Uri> uris)
	{
		Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
		intent.putExtra("uris", uris);
		intent.putExtra("show_caption", true);
		startActivityForResult(intent, 7);
	}
	
	@Override
	protected void onAddButton() {
		PhotoChooser.requestPhoto(this, null, false, false, false, null);
	}
	
	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}
	
	@Override
	protected void onDestroy() {
		// The adapter is released and detached before the base class cleans up.
		if (adapter != null) 
			adapter.Destroy();
		adapter = null;
		lv_list.setAdapter(null);
		super.onDestroy();
	}
	
	private void openStory(Story story)
	{
		// Both checks run, so a story with both a photo and a video starts both screens.
		if (story.photo != null) openPhoto(story);
		if (story.video != null) openVideo(story);
	}
	
	private void openPhoto(Story story)
	{
		Intent intent2 = new Intent();
		intent2.setClass(StoriesActivity.this, PhotoViewerActrivity.class);
		ArrayList<Photo> posPhotos = new ArrayList<Photo>();
		// The viewer gets every photo story in grid order and starts at this one; indexOf finds it
		// by equals.
		for (Story p : games)
		{
			if (p.photo != null) posPhotos.add(p.photo);
		}
		intent2.putExtra("su.normedex.sovietkate.photos", posPhotos);
		intent2.putExtra("su.normedex.sovietkate.position", posPhotos.indexOf(story.photo));
		intent2.putExtra("su.normedex.sovietkate.info_position_offset", 0);
		intent2.putExtra("su.normedex.sovietkate.info_total_count", posPhotos.size());
		startActivity(intent2);
	}

	private void openVideo(Story story) {
		Intent intent = new Intent();
		intent.setClass(this, VideoViewActivity.class);
		String url = getVideoUrl(story.video);
		intent.putExtra("video_url", url);
		startActivity(intent);
	}
	
	String getVideoUrl(Video video) {
		// Tries 480, 720, 360, 240, then 1080, returning the first non-empty url, or an empty
		// string if none is set.
		if (!TextUtils.isEmpty(video.mp4_480))
			return video.mp4_480;
		if (!TextUtils.isEmpty(video.mp4_720))
			return video.mp4_720;
		if (!TextUtils.isEmpty(video.mp4_360))
			return video.mp4_360;
		if (!TextUtils.isEmpty(video.mp4_240))
			return video.mp4_240;
		if (!TextUtils.isEmpty(video.mp4_1080))
			return video.mp4_1080;
		return "";
	}
}
