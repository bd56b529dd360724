/*
 * Shows details for one photo read from the local database: caption with links, upload date, owner
 * name and album title. The ids come from intent extras, with owner_id as a string parsed to long.
 * A positive photo_owner_id is a user and a negative one is a group stored under the negated id. A
 * missing owner is fetched once on a background thread, and the display is then retried on the UI
 * thread. The album title arrives through a session callback.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.elvaza.utils.Linkify;
import com.elvaza.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;

public class PhotoDetailsActivity extends BaseActivity {
	private TextView tv_phototext;
	private TextView tv_upload_data_label;
	private TextView tv_upload_data;
	private TextView tv_sender_label;
	private TextView tv_sender;
	private TextView tv_album;
	private long photo_owner_id;
	private long photo_id;
	private long photo_album_id;
	private String owner_id;
	private boolean owner_requested;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.photo_details);

		setHeaderTitle(R.string.details_photo);

		tv_phototext = (TextView) findViewById(R.id.tv_photo_phototext);
		tv_upload_data_label = (TextView) findViewById(R.id.tv_upload_data_label);
		tv_upload_data = (TextView) findViewById(R.id.tv_upload_data);
		tv_sender_label = (TextView) findViewById(R.id.tvsender_label);
		tv_sender = (TextView) findViewById(R.id.tvsender);
		tv_sender.setOnClickListener(sender_OnClickListener);
		tv_album= (TextView) findViewById(R.id.tv_album);
		tv_album.setOnClickListener(album_OnClickListener);

		photo_owner_id = getIntent().getLongExtra("su.normedex.sovietkate.photo_owner_id", 0);
		photo_id = getIntent().getLongExtra("su.normedex.sovietkate.photo_id", 0);
		photo_album_id = getIntent().getLongExtra("su.normedex.sovietkate.album_id", 0);
		owner_id = getIntent().getStringExtra("su.normedex.sovietkate.owner_id");

		displayData();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void displayData(){
		try{
			// A null or non-numeric owner_id makes parseLong throw. The catch below then reports
			// it, shows the message as a toast and skips the rest of the screen.
			Photo photo=KApplication.db.fetchPhotoFull(photo_id, Long.parseLong(owner_id));
			if(photo!=null && photo.phototext!=null && photo.phototext.length()>0) {
				tv_phototext.setVisibility(View.VISIBLE);
				SpannableStringBuilder ssb=new SpannableStringBuilder(photo.phototext);
				Linkify.addWebLinks(ssb);
				NewsCursorAdapter.spannableLink(ssb, this, true);
				tv_phototext.setText(ssb);
				tv_phototext.setMovementMethod(LinkMovementMethod.getInstance());
			}

			if(photo!=null && photo.created>0) {
				tv_upload_data_label.setVisibility(View.VISIBLE);
				tv_upload_data.setVisibility(View.VISIBLE);
				SimpleDateFormat sdf = new SimpleDateFormat(ExtraFeatures.getDateForPhoto());
				// created is treated as seconds and scaled to milliseconds for Date.
				String date=sdf.format(new Date(TimeFix.fix(photo.created)*1000L));
				tv_upload_data.setText(date);
			}

			// 0 means no owner was passed, so the sender row stays hidden.
			if (photo_owner_id != 0)
				displayPhotoOwner();

			displayAlbum();
		}
		catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}
	}


	private View.OnClickListener sender_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The sign picks the target. For example, -123 opens group 123, because openGroup
			// negates the id.
			if (photo_owner_id > 0)
				openProfile(String.valueOf(photo_owner_id));
			else if (photo_owner_id < 0)
				openGroup(photo_owner_id);
		}
	};

	private View.OnClickListener album_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Helper.ShowAlbum(String.valueOf(owner_id), photo_album_id, PhotoDetailsActivity.this);
		}
	};

	private void openProfile(String user_id) {
		Intent intent = new Intent();
		intent.setClass(this, ProfileInfoActivity.class);
		intent.putExtra("su.normedex.sovietkate.user_id", user_id);
		startActivity(intent);
	}

	private void openGroup(long group_id_) {
		Intent intent = new Intent(this, GroupActivity.class);
		intent.putExtra("su.normedex.sovietkate.group_id", group_id_*-1);
		startActivity(intent);
	}

	private void showSenderName(String full_name) {
		tv_sender_label.setVisibility(View.VISIBLE);
		tv_sender.setVisibility(View.VISIBLE);
		tv_sender.setText(full_name);
	}
	
	private void displayPhotoOwner() {
		if(photo_owner_id>0){
			User user=KApplication.db.fetchUser(photo_owner_id);
			// The flag allows only one fetch. If the user is still absent when displayPhotoOwner
			// reruns after the fetch, nothing more happens, so there is no retry loop.
			if (user!=null) showSenderName(user.first_name+" "+user.last_name);
			else if (!owner_requested) { owner_requested=true; getUserInThread(); }
		}else{
			// Groups are stored under the positive id, so -123 looks up 123.
			Group group=KApplication.db.fetchGroup(photo_owner_id*(-1));
			if(group!=null) showSenderName(group.name);
			else if (!owner_requested) { owner_requested=true; getGroupInThread(); }
		}
	}
	
	private void getUserInThread() {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<Long> ids=new ArrayList<Long>();
				ids.add(photo_owner_id);
				KApplication.getMissingUsers(ids);
				displayPhotoOwnerInUIThread();
			}
		}).start();
	}
	
	private void getGroupInThread() {
		new Thread(new Runnable() {
			public void run() {
				ArrayList<Long> ids=new ArrayList<Long>();
				ids.add(photo_owner_id*(-1));
				KApplication.getMissingGroups(ids);
				displayPhotoOwnerInUIThread();
			}
		}).start();
	}
	
	/**
	 * Called from worker threads. A finishing activity skips the UI update.
	 */
	private void displayPhotoOwnerInUIThread(){
		if (isFinishing()) return;
		runOnUiThread(new Runnable() {
			public void run() {
				displayPhotoOwner();
			}
		});
	}
	
	private void displayAlbum(){
		if (owner_id!=null) {
			// Only positive album ids and the three listed negative ids trigger the lookup. Any
			// other value leaves the album row hidden.
			if(photo_album_id >0|| photo_album_id ==-7 || photo_album_id ==-6 || photo_album_id ==-15){
			tv_album.setVisibility(View.VISIBLE); getAlbumInThread();
			}
		}
	}

	private void updateAlbumTitleOnUiThread(final String title_)
	{
		if (isFinishing()) return;
		
		final String atitle = getText(R.string.album)+": "+title_;
		runOnUiThread(new Runnable() {
			public void run() {
				tv_album.setText(atitle);
			}
		});
	}
	
	/**
	 * The progress bar is hidden on both the error and success paths. Only the first album
	 * returned supplies the title.
	 */
	private su.normedex.sovietkate.session.Callback album_callback = new su.normedex.sovietkate.session.Callback(this){
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
		public void ready(Object obj){
			showProgressBar(false);
			ArrayList<Album> a =(ArrayList<Album>) obj;
			if(a!=null && a.size()>0) updateAlbumTitleOnUiThread(a.get(0).title);
		}
	};


	/**
	 * The progress bar is shown before the request is made on a worker thread. album_callback
	 * hides it again.
	 */
	private void getAlbumInThread() {
		showProgressBar(true);
		new Thread(){
			public void run(){
				ArrayList<Long> album_ids= new ArrayList<Long>();
				album_ids.add(photo_album_id);
				KApplication.session.getAlbums(Long.parseLong(owner_id), album_ids, null, null, null, album_callback, PhotoDetailsActivity.this);
			}
		}.start();
	}
	
}
