/*
 * Builds and shows the action menu for one video, then runs the action the user picks. display()
 * fills a list of MenuItemDetails, each with a numeric code, according to ownership, cache state,
 * favourite state and access key, and shows it in an AlertDialog. The click handler switches on
 * the code of the clicked item and calls the private helpers, VideoLogic or VideoCache, or starts
 * another activity. Server calls for copy, delete and like run on new threads. Local database
 * writes and VideoMenuCallback notifications happen first on the calling thread, so the list can
 * change before the server answers.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.elvaza.utils.AdEvents;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.VideoAlbumsHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.video_cache.VideoCache;

public class VideoMenu
{
	/**
	 * Parsed from the session once, when the menu is built, and used by display() as the target
	 * user when user_id is null.
	 */
	long me=Long.parseLong(KApplication.session.getMid());
	BaseActivity activity;
	BaseFragment fragment;
	VideoMenuCallback callback;
	
	public VideoMenu(BaseActivity activity, BaseFragment fragment, VideoMenuCallback callback)
	{
		this.activity=activity;
		this.fragment=fragment;
		this.callback=callback;
	}
	
	/**
	 * Opens NewMessageActivity with a fixed recipient id, passed as a string, and the video as an
	 * attachment string.
	 */
	private void describeForBlind(long owner_id, long video_id, String accessKey)
	{
		Intent intent=new Intent(activity, NewMessageActivity.class); 
		intent.putExtra("su.normedex.sovietkate.user_id", String.valueOf(-126382977));

		// Attachment format is video<owner>_<id>, with _<key> added only when an access key is
		// present; owner 5, id 7, key "ab" gives "video5_7_ab".
		String attachment="video"+String.valueOf(owner_id)+
				"_"+String.valueOf(video_id);
		if (!TextUtils.isEmpty(accessKey))
		{
			attachment+="_"+accessKey;
		}
		intent.putExtra("su.normedex.sovietkate.video_attachment", attachment);
		
        activity.startActivity (intent);
	}
	
	/**
	 * Builds the same attachment string as describeForBlind and opens MembersActivity in
	 * new-message mode, so the user picks a recipient first.
	 */
	private void sendToFriend (long owner_id, long video_id, String accessKey)
	{
		String s="video" + String.valueOf(owner_id)+"_"+String.valueOf(video_id);
		if(!TextUtils.isEmpty(accessKey)){
			s+="_"+accessKey;
		}

		Intent intent=new Intent();
		intent.setClass(activity, MembersActivity.class);
		intent.putExtra("su.normedex.sovietkate.only_members", false);
		intent.putExtra("su.normedex.sovietkate.new_message", true);
		intent.putExtra("su.normedex.sovietkate.video_attachment", s);
		activity.startActivity(intent);
	}
	
	private void showAlbumsDialogWithCheck(long user_id, long video_id, long owner_id)
	{
		VideoAlbumsHelper.VideoAlbumsCallback callback=new VideoAlbumsHelper.VideoAlbumsCallback()
		{
        	@Override
			public void update()
        	{
        		// Only a VideoFragment host is refreshed after the album change; any other host
        		// gets no refresh.
        		if (fragment!=null && fragment instanceof VideoFragment)
        		{
        			((VideoFragment)fragment).refreshOnUiThread();
        		}
			}
		};
		VideoAlbumsHelper.showAlbumsDialogWithCheck(activity, user_id, video_id, owner_id, callback);
	}

	private void showEditActivity(long owner_id, long video_id)
	{
		Intent intent=new Intent();
		intent.setClass(activity, VideoUploadActivity.class);
		intent.putExtra("su.normedex.sovietkate.video_id", video_id);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		intent.putExtra("su.normedex.sovietkate.is_edit", true);
		// Request code 3 returns the result to the fragment's onActivityResult when a fragment
		// hosts the menu, and to the activity's otherwise.
		if (fragment!=null)
		{
			fragment.startActivityForResult(intent, 3);
		}
		else
		{
			activity.startActivityForResult(intent, 3);
		}
    }

	private void showVideoDetailsActivity(long video_id, long owner_id)
	{
		Intent intent=new Intent(activity, VideoDetailsActivity.class);
		intent.putExtra("su.normedex.sovietkate.video_id", video_id);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		activity.startActivity(intent);
	}

	/**
	 * Copies someone else's video into the current user's videos; the progress bar is turned on
	 * here and turned off in both error and ready.
	 */
	protected void AddVideo(final Long video_id, final Long owner_id)
    {
    	Callback callback_add = new Callback(activity)
    	{
    		@Override
    		public void error(Throwable e)
    		{
    			super.error(e);
    			activity.showProgressBar(false);
    		}
    		
    		@Override
    		public void ready(Object obj)
    		{
    			activity.showProgressBar(false);
    			activity.displayToast(R.string.video_saved);
    		}
    	};

		activity.showProgressBar(true);
    	new Thread()
    	{
    		@Override
			public void run()
    		{
    			KApplication.session.addVideo(video_id, owner_id, null, callback_add, activity);
    		}
    	}.start();
    }
	
	protected void DeleteVideo(final Long video_id, final Long owner_id, long user_id)
    {
    	Callback callback_delete = new Callback(activity)
    	{
    		@Override
    		public void error(Throwable e)
    		{
    			// A FileNotFoundException is only printed; every other error goes to the base
    			// Callback's error handling.
    			if (e instanceof FileNotFoundException)
    			{
    				e.printStackTrace();
    			}
    			else
    			{
        			super.error(e);
    			}
    			activity.showProgressBar(false);
    		}
    		
    		@Override
    		public void ready(Object obj)
    		{
    			String result=(String)obj;
    			activity.showProgressBar(false);
    			// ready casts the result to String, and the success toast appears only when the
    			// server returns exactly "1".
    			if (result.equals("1"))
    			{
    				activity.displayToast(R.string.video_deleted);
    			}
    		}
    	};
    	// The local row is removed and beforeDelete is called before the server request, so the
    	// list drops the item even if the server call then fails.
    	KApplication.db.deleteVideo(video_id, owner_id);
    	if (callback!=null)
    	{
    		callback.beforeDelete(video_id);
    	}

		activity.showProgressBar(true);
    	new Thread()
    	{
    		@Override
			public void run()
    		{
				KApplication.session.deleteVideo(video_id, owner_id, user_id, callback_delete, activity);
    		}
    	}.start();
    }
	
	public void display(Long user_id, final long video_id, final long owner_id, final String accessKey, boolean is_own, final Boolean likes_my, Boolean in_cache,
			final Video video, final String post_ids, final String ad_data, final String track_code)
	{
		// A null user_id means the current user; target_id is the user passed to delete and to the
		// album dialog.
		long target_id=user_id==null ? me : user_id;
		// Items are added in display order; the click handler maps a position back to its code, so
		// reordering items does not change which action runs.
		final ArrayList<MenuItemDetails> items=new ArrayList<MenuItemDetails>();
		items.add(new MenuItemDetails(R.string.play, 8));
		items.add(new MenuItemDetails(R.string.open_in_system_application, 10));
		// A null likes_my leaves out both favourite entries.
		if (likes_my!=null)
		{			
			if(!likes_my)
				items.add(new MenuItemDetails(R.string.add_to_favorites, 1));
			else
				items.add(new MenuItemDetails(R.string.remove_from_favorites, 2));
		}
		items.add(new MenuItemDetails(R.string.video_who_lavabout, 3));
		items.add(new MenuItemDetails(R.string.send_copy_del, 7));
    	items.add(new MenuItemDetails(R.string.send_to_friend, 11));
		items.add(new MenuItemDetails(R.string.share, 9));
		items.add(new MenuItemDetails(R.string.details, 29));
		// Edit needs both conditions: the video is own or cached, and the owner is the current
		// user.
		if (is_own || in_cache)
		{
        	if (owner_id==me)
        	{
        		items.add(new MenuItemDetails(R.string.edit, 12));
        	}
        	items.add(new MenuItemDetails(R.string.create_album, 14));
		}
    	// Delete and the pair copy / add-to-album are mutually exclusive, chosen by the same
    	// own-or-cached test.
    	if(is_own || in_cache)
		{
			items.add(new MenuItemDetails(R.string.delete, 5));
		}
		else
    	{
    		items.add(new MenuItemDetails(R.string.copy_to_my_videos, 4));
    		items.add(new MenuItemDetails(R.string.add_to_album, 30));
    	}
		items.add(new MenuItemDetails(R.string.play_with_other_app, 6));
		// Gallery download entries appear only for videos without an access key; a cached video
		// whose download status is 3 also gets a retry entry.
		if (accessKey==null)
		{
			if (!KApplication.db.isVideoCached(video_id, owner_id))
			{
				items.add(new MenuItemDetails(R.string.download_to_gallery, 25));
			}
			else
			{
				items.add(new MenuItemDetails(R.string.remove_from_gallery, 26));
				if (KApplication.db.getDownloadVideoStatus(video_id, owner_id)==3)
				{
					items.add(new MenuItemDetails(R.string.retry_now, 27));
				}
			}
		}
    	items.add(new MenuItemDetails(R.string.show_instructions, 13));
    	// Read again from the session rather than from the field; it hides the report entry for
    	// the user's own videos and is the user id for case 30.
    	long mid=Long.parseLong(KApplication.session.getMid());
    	if (mid!=owner_id)
    	{
    		items.add(new MenuItemDetails(R.string.report_video, 23));
    	}
    	if(SmileHelper.initBlind(activity))
    	{
    		items.add(new MenuItemDetails("Получить описание", 31));
    	}
        AlertDialog dialog = new AlertDialog.Builder(activity)
                      .setItems(
                        MenuItemDetails.toArray(items), 
                        new DialogInterface.OnClickListener()
                        {
                          @Override
						public void onClick(DialogInterface dialog, int item_num)
                          {
                        	  // item_num indexes items, the same list the dialog was built from,
                        	  // so it always matches an added entry.
                        	  int code=items.get(item_num).code;
							switch(code){
								case 1:
									setLike(true, owner_id, video_id, activity);
									break;
								case 2:
									setLike(false, owner_id, video_id, activity);
									break;
								case 3:
									showLikes(owner_id, video_id);
									break;
								case 4:
									AddVideo(video_id, owner_id);
									break;
								case 5:
									DeleteVideo(video_id, owner_id, target_id);
									break;
								case 6:
									VideoLogic.fetchAndPlayWith(video_id, owner_id, accessKey, activity);
									break;
								case 7:
									Helper.ShowComments(2, video_id, owner_id, activity);
									break;
								case 8:
									VideoLogic.fetchAndPlay(video_id, owner_id, accessKey, activity, false);
									// Ad start is reported only when ad data was passed; post_ids
									// and track_code are sent with it unchanged.
									if (!TextUtils.isEmpty(ad_data))
									{
										AdEvents.reportVideoStart(post_ids, ad_data, track_code);
									}
									break;
								case 9:
									Helper.copyVideoLink(owner_id, video_id, activity);
									break;
								case 10:
									VideoLogic.fetchAndPlay(video_id, owner_id, accessKey, activity, true);
									break;
								case 11:
									// The passed Video, when present, is written to the database
									// before the next screen opens.
									if (video!=null)
									{
										KApplication.db.createOrUpdateVideo(video);
									}
									sendToFriend(owner_id, video_id, accessKey);
									break;
								case 12:
									showEditActivity(owner_id, video_id);
									break;
								case 13:
									VideoLogic.fetchAndShowInstructions(video_id, owner_id, accessKey, activity);
									break;
								case 14:
									showAlbumsDialogWithCheck(target_id, video_id, owner_id);
									break;
								case 23:
									new ReportHelper(activity).showReportVideoDialog(video_id, owner_id);
									break;
								case 25:
									if (video!=null)
									{
										KApplication.db.createOrUpdateVideo(video);
									}
							    	// A result other than 0 (PERMISSION_GRANTED) requests storage
							    	// access with code 100 and returns without queuing the
							    	// download, so the user must pick the entry again after
							    	// granting.
							    	if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")!=0)
							    	{
										ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
										return;
							    	}
									VideoCache.add(video_id, owner_id);
									break;
								case 26:
									VideoCache.remove(video_id, owner_id);
									break;
								case 27:
									VideoCache.retry(video_id, owner_id);
									break;
								case 29:
									if (video!=null)
									{
										KApplication.db.createOrUpdateVideo(video);
									}
									showVideoDetailsActivity(video_id, owner_id);
									break;
								case 30:
									// Unlike case 14, this uses the current user's id rather than
									// target_id, and passes no callback, so no list refresh
									// follows.
									VideoAlbumsHelper.showAlbumsDialogWithCheck(activity, mid, video_id, owner_id, null);
									break;
								case 31:
									describeForBlind(owner_id, video_id, accessKey);
									break;
							}
                          }
                    }
        ).create();
        // Tapping outside the dialog dismisses it without running any action.
        dialog.setCanceledOnTouchOutside(true);
		dialog.show();
    }


	
	/**
	 * Writes the like locally with type 6 and notifies the callback at once; the server call then
	 * runs on a new thread with no result callback, so the local row stays as written whatever the
	 * server replies.
	 */
	protected void setLike(boolean is_like, final Long owner_id, final Long video_id, final Activity activity)
	{
		long mid=Long.parseLong(KApplication.session.getMid());
		KApplication.db.createOrUpdateWallLike(owner_id, video_id, mid, is_like, 6);
		if (callback!=null)
		{
			callback.userLikesChanged(video_id, owner_id, is_like);
		}

		final boolean like=is_like;
		new Thread()
		{
			@Override
			public void run()
			{
				if (like)
				{
					KApplication.session.addLike(owner_id, video_id, "video", null, null, activity);
				}
				else
				{
					KApplication.session.deleteLike(owner_id, "video", video_id, null, activity);
				}
			}
		}.start();
	}
	
	/**
	 * Opens the list of users who liked this item, with item type "video".
	 */
	protected void showLikes(long owner_id, long item_id)
	{
		Intent intent=new Intent();
		intent.setClass(activity, LikesActivity.class);
		intent.putExtra("su.normedex.sovietkate.item_id", item_id);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		intent.putExtra("su.normedex.sovietkate.item_type", "video");
		activity.startActivity(intent);
	}
}
