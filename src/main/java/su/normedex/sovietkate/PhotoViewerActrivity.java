/*
 * Shows a swipeable list of photos, passed in as intent extras, inside a ContentLayout fed by a
 * PhotoViewerAdapter, with an info panel for the photo on screen: its position, caption, likes,
 * comments and tag counts. When a swipe settles, onFinishedScroll replaces currentPhoto, redraws
 * the panel and removes any tag overlay, and refreshCounts fetches fresh counts once per photo id
 * on a background thread. Menu items, the share dialog and the panel buttons either open other
 * activities or start session calls on new threads; the callbacks update the local database,
 * currentPhoto and toasts. Tag overlays follow photoTagsState and are placed from the zoomed
 * image's matrix, so any zoom, scroll or touch hides them and they are redrawn afterwards.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.PhotoTag;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.imagezoom.ImageViewTouchBase;
import su.normedex.sovietkate.theme.ColorTheme;

public class PhotoViewerActrivity extends BaseActivity implements ContentLayout.ViewChangeListener {

	/**
	 * Request codes for startActivityForResult. onActivityResult checks them next to the literal
	 * codes 1 (tag placement in SinglePhotoViewer) and 11 (group chosen for a repost).
	 */
	private final int REQUEST_PHOTO_EDIT = 12;
	private final int REQUEST_PHOTO_MOVE = 13;

	/**
	 * Photo that the panel, the menu and every action work on. onCreate sets it from the start
	 * position and onFinishedScroll replaces it with the Photo tagged on the settled screen view.
	 * It stays null when the intent carried no photo list, and fillMenuItems and
	 * onPrepareOptionsMenu check for that.
	 */
	private Photo currentPhoto;

	/**
	 * Tags of one photo. They count as valid only while the pid of the first tag equals
	 * currentPhoto.pid, and both tag_callback and showPhotoTags check this before the tags are
	 * used.
	 */
	private ArrayList<PhotoTag> photoTags;

	private ContentLayout content_layout;

	private RelativeLayout fl_tags_placeholder;
	private LinearLayout ll_placeholder_info, ll_counters, ll_zoom_buttons;
	private ImageButton btn_likes, btn_comments, btn_tags;
	private TextView tv_description, tv_likes_count, tv_comments_count, tv_tags_count;
	private ImageView iv_liked_marker, iv_comments_marker, iv_tags_marker;

	private PhotoViewerAdapter photo_viewer_adapter;

	/**
	 * When set, comments are opened or written with comment_type 1 instead of 0.
	 */
	private boolean is_graffiti = false;

	/**
	 * Let the shown list be a slice of a larger album. The offset moves the displayed index and
	 * the total replaces the screen count in displayPhotoInfo, for example offset 20, total 100
	 * and third screen give "23/100".
	 */
	private int info_position_offset, info_total_count;

	/**
	 * Owner id from the intent. It is the owner whose albums are offered for a move, a fallback
	 * when a photo has no owner_id, and one of the two signs checked to treat counts as group
	 * counts.
	 */
	long owner_id;
	/**
	 * Set by the intent that openHighQuality sends. It makes the adapter call setHighQuality,
	 * hides the counters panel and leaves out the high quality menu item.
	 */
	boolean high_quality;
	/**
	 * True when the current photo's src contains "story". Stories get no menu button and no
	 * counters row.
	 */
	boolean is_story;

	/**
	 * All setup runs inside one catch for Throwable, so a failure leaves a partly built screen
	 * instead of a crash. On OutOfMemoryError the image loader's memory cache is cleared as well.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			// Fullscreen is requested on every device except the three models isMeizu matches.
			if (!isMeizu()) 
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

			no_translucent_status = true;
			setContentView(R.layout.activity_photo_viewer);
			setTitle(R.string.title_photo_viewer);

			content_layout = (ContentLayout) findViewById(R.id.content_layout);

			tv_description = (TextView) findViewById(R.id.tv_description);
			tv_description.setOnClickListener(details_OnClickListerer);

			ll_placeholder_info = (LinearLayout) findViewById(R.id.ll_placeholder_info);

			ll_zoom_buttons = (LinearLayout) findViewById(R.id.ll_zoom_buttons);

			fl_tags_placeholder = (RelativeLayout) findViewById(R.id.fl_tags_placeholder);

			ImageView iv_zoom_left = (ImageView) findViewById(R.id.iv_zoom_left);
			ImageView iv_zoom_center = (ImageView) findViewById(R.id.iv_zoom_center);
			ImageView iv_zoom_right = (ImageView) findViewById(R.id.iv_zoom_right);

			iv_zoom_left.setOnClickListener(zoom_leftListener);
			iv_zoom_center.setOnClickListener(zoom_centerListener);
			iv_zoom_right.setOnClickListener(zoom_rightListener);

			btn_likes = (ImageButton) findViewById(R.id.btn_likes);
			btn_comments = (ImageButton) findViewById(R.id.btn_comments);
			btn_tags = (ImageButton) findViewById(R.id.btn_tags);

			btn_likes.setOnClickListener(likes_OnClickListerer);
			btn_likes.setOnLongClickListener(likes_OnLongClickListerer);
			btn_comments.setOnClickListener(comments_OnClickListerer);
			btn_comments.setOnLongClickListener(comments_OnLongClickListerer);
			btn_tags.setOnClickListener(tags_OnClickListerer);

			findViewById(R.id.btn_share).setOnClickListener(share_OnClickListerer);

			tv_likes_count = (TextView) findViewById(R.id.tv_likes_count);
			tv_comments_count = (TextView) findViewById(R.id.tv_comments_count);
			tv_tags_count = (TextView) findViewById(R.id.tv_tags_count);
			iv_liked_marker = (ImageView) findViewById(R.id.iv_liked_marker);
			iv_comments_marker = (ImageView) findViewById(R.id.iv_comments_marker);
			iv_tags_marker = (ImageView) findViewById(R.id.iv_tags_marker);
			ll_counters = (LinearLayout) findViewById(R.id.ll_counters);

			findViewById(R.id.btn_location).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Helper.openMap(currentPhoto.lat, currentPhoto.lon, PhotoViewerActrivity.this);
				}
			});					

			ArrayList<Photo> photos = new ArrayList<Photo>();

			// The intent gives the first screen, but a saved state overrides it with the screen
			// stored by onSaveInstanceState, so after recreation the same photo is shown again.
			int position = getIntent().getIntExtra("su.normedex.sovietkate.position", 0);
			high_quality = getIntent().getBooleanExtra("high_quality", false);
			Bundle bundle = savedInstanceState;
			if (bundle != null) {
				position = bundle.getInt("position");
				if (bundle.getBoolean("panels_visible"))
					showPlaceholderInfo(View.VISIBLE);
			}
			photos = (ArrayList<Photo>) getIntent().getSerializableExtra("su.normedex.sovietkate.photos");
			info_position_offset = getIntent().getIntExtra("su.normedex.sovietkate.info_position_offset", 0);
			info_total_count = getIntent().getIntExtra("su.normedex.sovietkate.info_total_count", 0);
			is_graffiti = getIntent().getBooleanExtra("su.normedex.sovietkate.is_graffiti", false);		
			owner_id = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);

			// Without a photo list the method returns early and leaves the adapter and
			// currentPhoto null. Later methods that check for null keep the activity usable,
			// though empty.
			if (photos == null)
				return;

			photo_viewer_adapter = new PhotoViewerAdapter(photos, this);
			if (high_quality)
				photo_viewer_adapter.setHighQuality();
			photo_viewer_adapter.setOnZoomingListener(zooming_listener);
			content_layout.setAdapter(photo_viewer_adapter);
			content_layout.setCurrentScreen(position);

			// The start photo is read at the same index that was given to setCurrentScreen. An
			// index outside the list throws here and ends up in the outer catch.
			currentPhoto = photos.get(position);

			is_story = (currentPhoto.src != null && currentPhoto.src.contains("story"));

			if (!is_story)
				setupMenuButton();

			// The listener is attached only after the first screen has been selected, so later
			// swipes reach onFinishedScroll and the first photo is set up directly below.
			content_layout.setViewChangeListener(this);		

			// The panel is first shown, then showHideInfoPanels applies the stored preference over
			// it, and displayPhotoInfo fills the text and starts the first count refresh.
			showPlaceholderInfo(View.VISIBLE);
			showZoomButtons();
			showHideInfoPanels();
			displayPhotoInfo();

			// When the first photo's caption has one of the isGraffiti prefixes, the whole viewer
			// gets a white background instead of the layout's own.
			if (photos.size() > 0 && photos != null)
				if (isGraffiti(photos.get(0).phototext)) 				
					findViewById(R.id.root_view).setBackgroundColor(Color.WHITE);

		} catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
			if (ex instanceof OutOfMemoryError) {
				KApplication.getImageLoader().clearMemoryCache();				
			}
		}	

	}

	/**
	 * Builds the menu for the photo now on screen. Each item id is a code handled in
	 * onOptionsItemSelected, and the third argument sets the order. Items that need a server photo
	 * id are added only when pid is not 0, and ExtraFeatures.hideItemsInPhotoMenu runs last, after
	 * every item has been added.
	 */
	@Override
	protected boolean fillMenuItems(Menu menu) {

		if (currentPhoto == null)
			return false;

		if (currentPhoto.pid != 0)
			menu.add(0, 8, 1001, R.string.likes);

		menu.add(0, 3, 1009, R.string.save_photo_to_sdcard).setIcon(android.R.drawable.ic_menu_save);

		if (currentPhoto.pid != 0)
			menu.add(0, 26, 1011, R.string.menu_item_send).setIcon(android.R.drawable.ic_menu_send);

		if (isMeOrFriend())
			menu.add(0, 11, 10015, R.string.send_in_mail);

		if (canEdit(currentPhoto))
			menu.add(0, 12, 10017, R.string.edit_photo);

		if (currentPhoto.pid != 0) {
			menu.add(0, 13, 10019, R.string.copy_photo_link_to_clipboard);	
			menu.add(0, 14, 10021, R.string.users_wall);

			menu.add(0, 27, 10022, R.string.photo_details);
		}

		// Item 35 is offered only for a photo owned by the session user that sits in album id -6.
		if (currentPhoto.owner_id != null && isMy(Long.parseLong(currentPhoto.owner_id)) && currentPhoto.aid == -6)
			menu.add(0, 35, 10023, R.string.make_main_photo);

		menu.add(0, 4, 10024, R.string.set_as).setIcon(android.R.drawable.ic_menu_set_as);	

		// The show or hide details item appears only when tapping the photo does not toggle the
		// panels already (key_photo_click is false). Its label follows the current preference
		// value.
		if (isPhotoClickEnabled() == false) {
			if (getInfoPanelsFlag())
				menu.add(0, 15, 10025, R.string.hide_photo_details);
			else
				menu.add(0, 15, 10025, R.string.show_photo_details);
		}

		if (currentPhoto.owner_id != null && isMy(Long.parseLong(currentPhoto.owner_id)) == false)
			menu.add(0, 24, 1027, R.string.save_this_photo).setIcon(android.R.drawable.ic_menu_save);

		if (canDelete(currentPhoto))
			menu.add(0, 29, 1029, R.string.delete_photo).setIcon(android.R.drawable.ic_menu_delete);

		if (currentPhoto.owner_id != null && isMy(Long.parseLong(currentPhoto.owner_id)) == false)
			menu.add(0, 34, 10033, R.string.report_photo);			

		menu.add(0, 38, 10043, R.string.photo_search);

		if (high_quality == false && currentPhoto.pid != 0)
			menu.add(0, 39, 10053, R.string.high_quality);		

		// The description request item (Russian label) is added only when isBlind reports an
		// accessibility mode.
		if (isBlind())
			menu.add(0, 40, 10053, "Получить описание");	

		ExtraFeatures.hideItemsInPhotoMenu(menu);

		return true;
	}

	/**
	 * The menu is cleared and rebuilt each time it is prepared, so after a swipe it matches the
	 * new currentPhoto and not the photo on screen when the menu was first made.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (currentPhoto == null)
			return super.onPrepareOptionsMenu(menu);
		fillMenuItems(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On API 14 and later only touch exploration counts. On older versions any enabled
	 * accessibility service makes this return true.
	 */
	boolean isBlind() {

		AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
    	if (Build.VERSION.SDK_INT >= 14) {
    		return am.isTouchExplorationEnabled();
    	} else {
    		return am.isEnabled();
    	}
	}

	/**
	 * Compares Build.MODEL with three fixed model strings. If the comparison throws, the catch
	 * returns false, so fullscreen is applied then.
	 */
	static boolean isMeizu() {
		try {
			if (Build.MODEL.equals("M040") || Build.MODEL.equals("M353") || Build.MODEL.equals("M351"))
				return true;
			return false;
		} catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}

	}
	
	/**
	 * Each request code is checked on its own, and only RESULT_OK results are acted on. The data
	 * intent is read only in those branches.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 1 comes back from openSinglePhotoViewer after a tag has been placed. If the overlay
		// is on, the cached tags are cleared and showPhotoTags(true) fetches them again, so the
		// new tag is drawn.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (photoTagsState > 0) {
				if (photoTags != null)
					photoTags.clear();
				showPhotoTags(true);
			}
		}

		// The edit screen returns the new caption. It is stored only on the local currentPhoto and
		// shown again. This method sends nothing to the server.
		if (requestCode == REQUEST_PHOTO_EDIT && resultCode == RESULT_OK) {
			String new_description = data.getStringExtra("su.normedex.sovietkate.photo_caption");
			currentPhoto.phototext = new_description;
			displayPhotoInfo();
		}

		// Only a positive album id starts a move. A missing extra gives 0 and nothing happens.
		if (requestCode == REQUEST_PHOTO_MOVE && resultCode == RESULT_OK) {
			long aid = data.getLongExtra("su.normedex.sovietkate.aid", 0);
			if (aid > 0)
				moveToAlbum(aid);
		}

		// The group picker returns a positive id, and it is negated to become the wall owner, so
		// group 42 gives owner -42 for the wall post.
		if (requestCode == 11 && resultCode == RESULT_OK) {
			long group_id = data.getLongExtra("group_id", 0);
			showWallPostForCurrentPhoto(group_id * -1);
		}
	}

	/**
	 * Saves the current screen and whether the info panel is visible, which onCreate reads back.
	 * After onDestroy has set content_layout to null nothing is saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (content_layout == null)
			return;
		outState.putInt("position", content_layout.getCurrentScreen());
		outState.putBoolean("panels_visible", ll_placeholder_info.getVisibility() == View.VISIBLE);
	}

	/**
	 * Redraws the counters row from currentPhoto's fields. The row is hidden when there is no
	 * photo, when pid is 0 and in high quality mode. Otherwise the info panels preference and
	 * is_story decide whether it shows.
	 */
	private void displayCounts() {
		if (currentPhoto == null || currentPhoto.pid == 0 || high_quality) {
			ll_counters.setVisibility(View.GONE);
			return;
		}
		ll_counters.setVisibility(getInfoPanelsFlag() && !is_story ? View.VISIBLE : View.GONE);

		// A count is shown only when it is set and greater than 0. Null and 0 both hide the number
		// but keep the button.
		if (currentPhoto.like_count != null && currentPhoto.like_count > 0) {
			tv_likes_count.setText(String.valueOf(currentPhoto.like_count));
			tv_likes_count.setVisibility(View.VISIBLE);
		} else {
			tv_likes_count.setVisibility(View.GONE);
		}

		// The like marker takes the theme's like color only when user_likes is exactly true. Null
		// and false both give white.
		iv_liked_marker.setColorFilter(currentPhoto.user_likes != null && currentPhoto.user_likes ? ColorTheme.getColorTheme().getLikeColor() : Color.WHITE);

		if (currentPhoto.comments_count != null && currentPhoto.comments_count > 0) {
			tv_comments_count.setText(String.valueOf(currentPhoto.comments_count));
			tv_comments_count.setVisibility(View.VISIBLE);
			btn_comments.setEnabled(true);
			iv_comments_marker.setImageResource(R.drawable.ic_comment);
		} else {
			tv_comments_count.setVisibility(View.GONE);
			btn_comments.setEnabled(true);
			iv_comments_marker.setImageResource(R.drawable.ic_comment);
		}

		// With no tags the tags button is disabled, so tags_OnClickListerer cannot toggle the
		// overlay for that photo.
		if (currentPhoto.tags_count != null && currentPhoto.tags_count > 0) {
			btn_tags.setEnabled(true);
			iv_tags_marker.setVisibility(View.VISIBLE);
			tv_tags_count.setText(String.valueOf(currentPhoto.tags_count)); 
			tv_tags_count.setVisibility(View.VISIBLE);
		} else {
			btn_tags.setEnabled(false);
			iv_tags_marker.setVisibility(View.GONE);
			tv_tags_count.setVisibility(View.GONE);
		}	

	}	

	/**
	 * Builds the position label in one of three ways. With both offset and total it is
	 * screen+offset+1 over total, for example screen 2, offset 20, total 100 give "23/100". With
	 * only a total it is screen+1 over total, for example "3/100". Otherwise the adapter's screen
	 * count is used. An offset without a total falls through to the last case.
	 */
	private void displayPhotoInfo() {
		String screen_number = "";
		if (info_position_offset > 0 && info_total_count > 0)
			screen_number = String.valueOf(content_layout.getCurrentScreen() + info_position_offset + 1) + "/" + String.valueOf(info_total_count);
		else 
			if (info_total_count > 0) {
				screen_number = String.valueOf(content_layout.getCurrentScreen() + 1) + "/" + String.valueOf(info_total_count);
			}
			else
				screen_number = String.valueOf(content_layout.getCurrentScreen() + 1) + "/" + String.valueOf(content_layout.getScreenCount());

		// A single photo with no caption hides the description. A single photo with a caption
		// shows the caption alone. A list always shows the position, with the caption after it
		// when there is one.
		tv_description.setVisibility(View.VISIBLE);
		if (content_layout.getScreenCount() == 1 && Helper.empty(currentPhoto.phototext))
			tv_description.setVisibility(View.GONE);
		else	
			if (content_layout.getScreenCount() == 1 && Helper.isNotEmpty(currentPhoto.phototext))
				tv_description.setText(currentPhoto.phototext);
			else
				if (Helper.isNotEmpty(currentPhoto.phototext))
					tv_description.setText(screen_number + " " + currentPhoto.phototext);
				else
					tv_description.setText(screen_number);

		// The location button shows only when the photo has a latitude, which the map listener in
		// onCreate passes to Helper.openMap.
		findViewById(R.id.btn_location).setVisibility(currentPhoto.lat == null ? View.GONE : View.VISIBLE);

		// Cached counts are drawn at once, and refreshCounts may then fetch newer ones in the
		// background, which counters_callback draws again.
		displayCounts();
		refreshCounts();
	}

	/**
	 * Opens a new message to a fixed recipient id with the photo as an attachment string
	 * "photo<owner>_<pid>", plus "_<access_key>" when a key exists. For example owner 5, pid 77
	 * and key "ab" give "photo5_77_ab".
	 */
	private void describeForBlind() {
		Intent intent = new Intent(this, NewMessageActivity.class);
		intent.putExtra("su.normedex.sovietkate.user_id", String.valueOf(-126382977));

		String attachment =  "photo" + currentPhoto.owner_id + "_" + String.valueOf(currentPhoto.pid);

		if (!TextUtils.isEmpty(currentPhoto.access_key))
			attachment += "_" + currentPhoto.access_key;

		intent.putExtra("su.normedex.sovietkate.photo_attachment", attachment);
		startActivity(intent);
	}

	/**
	 * Asks first, in a Russian dialog, before describeForBlind sends the request. Close or a tap
	 * outside the dialog does nothing.
	 */
	private void describeForBlindPrompt() {
		String msg = "Возможность для людей с проблемами зрения получить описание этого фото или видео";

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("Опиши мне")
		.setMessage(msg)
		.setPositiveButton("Отправить запрос волонтёру", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				describeForBlind();
			}
		})
		.setNegativeButton(R.string.close, null)
		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Deletion goes only through this confirmation. The photo is captured when the dialog is
	 * built, so a swipe while the dialog is open does not change which photo is deleted.
	 */
	private void confirmDeletePhoto(final Photo photo) {
		DialogInterface.OnClickListener click_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletePhoto(photo);
			}
		};

		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.confirm_delete_photo).setPositiveButton(R.string.do_delete, click_listener).setNegativeButton(R.string.cancel, null).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * The local database copy is removed only for positive owner ids, while the server delete runs
	 * on a new thread for any owner. owner_id must parse, and canDelete, which guards the menu
	 * item, already requires it to be non-null.
	 */
	private void deletePhoto(Photo photo) {
		final long owner_id = Long.parseLong(photo.owner_id), pid = photo.pid;

		if (owner_id > 0)
			KApplication.db.deletePhoto(owner_id, photo.pid);

		new Thread() {
			@Override
			public void run() {
				KApplication.session.deletePhoto(owner_id, pid, callback_delete, PhotoViewerActrivity.this);
			}
		}.start();
	}

	/**
	 * The edited caption returns through onActivityResult under REQUEST_PHOTO_EDIT.
	 */
	private void photoEdit() {
		Intent intent = new Intent();
		intent.setClass(this, PhotoEditActivity.class);
		intent.putExtra("su.normedex.sovietkate.pid", currentPhoto.pid);
		intent.putExtra("su.normedex.sovietkate.owner_id", currentPhoto.owner_id);
		startActivityForResult(intent, REQUEST_PHOTO_EDIT);
	}

	/**
	 * The chosen group comes back under request code 11 and is posted to through
	 * showWallPostForCurrentPhoto.
	 */
	private void repostToGroup() {
		Intent intent = new Intent();
		intent.setClass(this, GroupsActivity2.class);
		intent.putExtra("su.normedex.sovietkate.select_group", true);
		startActivityForResult(intent, 11);		
	}

	/**
	 * Offers the albums of the activity's owner_id, not of the photo's owner, and the chosen album
	 * returns under REQUEST_PHOTO_MOVE.
	 */
	private void showAlbums() {
		Intent intent = new Intent();
		intent.setClass(this, AlbumsActivity2.class);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		intent.putExtra("su.normedex.sovietkate.select_for_move", true);
		startActivityForResult(intent, REQUEST_PHOTO_MOVE);
	}

	/**
	 * The photo is captured when the call starts, so a swipe before the answer arrives does not
	 * redirect the local update. Only a result of 1 changes the database.
	 */
	private void moveToAlbum(final long target_album_id) {
		final Photo photo = currentPhoto;
		final su.normedex.sovietkate.session.Callback move_callback = new su.normedex.sovietkate.session.Callback(this) {
			@Override
			public void ready(Object result) {
				Integer res = (Integer)result;
				if (res != null && res == 1) {
					// move in local db
					KApplication.db.deleteAlbumPhoto(photo.aid, owner_id, photo.pid, Long.parseLong(photo.owner_id));
					photo.aid = target_album_id;
					KApplication.db.updatePhotoAlbumId(photo.pid, Long.parseLong(photo.owner_id), photo.aid);
					KApplication.db.createAlbumPhoto(photo.pid, target_album_id, owner_id, Long.parseLong(photo.owner_id));						
					displayToast(R.string.photo_moved);					
				}
			}
		};

		final long user_id = owner_id;

		new Thread() {
			@Override
			public void run() {
				KApplication.session.movePhoto(user_id, target_album_id, photo.pid, move_callback, PhotoViewerActrivity.this);
			}
		}.start();			
	}

	/**
	 * The flag is stored as the string "1" or "0", with "1" as the default, and is flipped here.
	 * commit writes at once, so the getInfoPanelsFlag call that follows in setShowHideInfoPanels
	 * already sees the new value.
	 */
	private void changeInfoPanelsFlag() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String value = preferences.getString("key_info_panels", "1");
		value = value.equals("1") == true ? "0" : "1";

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("key_info_panels", value);
		editor.commit();

	}

	private void setShowHideInfoPanels() {
		changeInfoPanelsFlag();
		showHideInfoPanels();
	}

	/**
	 * Applies the stored flag to both panels. The counters row also stays hidden for stories
	 * whatever the flag says.
	 */
	private void showHideInfoPanels() {
		boolean visible = getInfoPanelsFlag();
		ll_counters.setVisibility(visible && !is_story ? View.VISIBLE : View.GONE);
		ll_placeholder_info.setVisibility(visible == false ? View.GONE : View.VISIBLE);
	}

	private boolean getInfoPanelsFlag() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String value = preferences.getString("key_info_panels", "1");
		return value.equals("1");
	}

	private void showPlaceholderInfo(int visibility) {
		ll_placeholder_info.setVisibility(visibility);
	}

	/**
	 * Photo ids whose counts have already been fetched in this activity. Entries are never
	 * removed, so swiping back to a photo does not fetch again.
	 */
	private HashMap<Long, Boolean> updated_counts = new HashMap<Long, Boolean>();

	/**
	 * Fetches counts for currentPhoto unless pid is 0 or already in updated_counts. The thread
	 * reads currentPhoto when it runs, and updatePhotoCounts drops any answer whose pid no longer
	 * matches the photo on screen.
	 */
	private void refreshCounts() {
		if (currentPhoto.pid == 0)
			return;

		if (updated_counts.containsKey(currentPhoto.pid))
			return;

		new Thread() {
			@Override
			public void run() {
				// The id has the form "<owner>_<pid>", plus "_<access_key>" when a key exists. For
				// example "-5_12_k1".
				String id =  currentPhoto.owner_id + "_" + String.valueOf(currentPhoto.pid);
				if (!TextUtils.isEmpty(currentPhoto.access_key))
					id += "_" + currentPhoto.access_key;

				if (KApplication.session == null)
					return;

				long owner_id_long = Helper.isNotEmpty(currentPhoto.owner_id) ? Long.parseLong(currentPhoto.owner_id) : 0;
				// Counts are requested in group form when either the activity's owner or the
				// photo's owner is negative.
				boolean is_group = PhotoViewerActrivity.this.owner_id < 0 || owner_id_long < 0;
				KApplication.session.getPhotoCountsByIdWithExecute(id, is_group, counters_callback, PhotoViewerActrivity.this);
			}
		}.start();		
	}

	/**
	 * Copies the fetched counters onto currentPhoto only if it is still the same photo, and marks
	 * the pid so refreshCounts skips it from now on.
	 */
	private void updatePhotoCounts(Photo photo) {
		if (currentPhoto.pid != photo.pid)
			return;

		currentPhoto.user_likes = photo.user_likes;
		currentPhoto.like_count = photo.like_count;
		currentPhoto.comments_count = photo.comments_count;
		currentPhoto.can_comment = photo.can_comment;
		currentPhoto.tags_count = photo.tags_count;
		currentPhoto.user_id = photo.user_id;

		updated_counts.put(photo.pid, true);
	}	

	/**
	 * Uses the photo's owner when it has one. Otherwise it uses the activity's owner_id, and 0
	 * when both are missing.
	 */
	private void ShowCommentsActivity() {
		if (currentPhoto == null)
			return;

		long owner_id_long = 0;

		if (currentPhoto.owner_id != null)
			owner_id_long = Long.parseLong(currentPhoto.owner_id);
		else
			if (PhotoViewerActrivity.this.owner_id != 0)
				owner_id_long = PhotoViewerActrivity.this.owner_id;

		int comment_type = is_graffiti ? 1 : 0;
		Helper.ShowComments(comment_type, Long.valueOf(currentPhoto.pid), owner_id_long, this);
	}

	private void ShowNewCommentActivity() {
		Intent intent = new Intent();
		intent.setClass(this, NewCommentActivity.class);
		intent.putExtra("su.normedex.sovietkate.pid", String.valueOf(currentPhoto.pid));
		if (currentPhoto.owner_id != null)
			intent.putExtra("su.normedex.sovietkate.owner_id", currentPhoto.owner_id);
		int comment_type = is_graffiti ? 1 : 0;
		intent.putExtra("su.normedex.sovietkate.comment_type", comment_type);
		startActivity(intent);
	}

	/**
	 * When the photo has a server id, it is written to the local database under the session user
	 * before the details screen opens. The poster id comes from user_id, where the value 100 is
	 * treated like a missing id.
	 */
	private void showPhotoDetailsActivity() {

		if (currentPhoto.pid != 0) {
			long user_id = Long.parseLong(KApplication.session.getMid());
			KApplication.db.createOrUpdatePhoto(currentPhoto, user_id);
		}

		long user_id = Helper.isNotEmpty(currentPhoto.user_id) ? Long.parseLong(currentPhoto.user_id) : 0;

		if (user_id == 100)
			user_id = 0;

		// fall back to the photo owner
		if (user_id == 0)
			user_id = currentPhoto.owner_id != null ? Long.parseLong(currentPhoto.owner_id) : owner_id;

		Intent intent = new Intent();
		intent.setClass(this, PhotoDetailsActivity.class);	    
		intent.putExtra("su.normedex.sovietkate.photo_owner_id", user_id);
		intent.putExtra("su.normedex.sovietkate.photo_id", currentPhoto.pid);
		intent.putExtra("su.normedex.sovietkate.album_id", currentPhoto.aid);
		intent.putExtra("su.normedex.sovietkate.owner_id", currentPhoto.owner_id);
		startActivity(intent);
	}

	/**
	 * Preference that makes a single tap on the photo toggle the info panels. It defaults to true.
	 */
	private boolean isPhotoClickEnabled() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("key_photo_click", true);	
	}

	/**
	 * Copies the cached full-size image to the shared temp file and offers it through
	 * ACTION_ATTACH_DATA. If the copy fails, the cache file itself is offered. From API 24 on a
	 * FileProvider content Uri replaces the file Uri, and the read grant flag lets the receiving
	 * app open it.
	 */
	private void SetAs() {

		File file = KApplication.getImageLoader().getCacheFile(currentPhoto.src_big);

		Uri uri = Uri.fromFile(file);
		try {
			File tempf = getTempFile();
			copyFile(file, tempf);
			uri = Uri.fromFile(tempf);
			file = tempf;
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		}

		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(PhotoViewerActrivity.this, 
					"su.normedex.sovietkate.provider", file);
		}

		Intent intent=new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(uri,"image/jpg");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("mimeType", "image/jpg");
		startActivity(Intent.createChooser(intent,"Set As"));	

	}

	/**
	 * Same copy and Uri steps as SetAs, but the file goes out through ACTION_SEND as EXTRA_STREAM,
	 * without a chooser.
	 */
	private void sharePhoto() {
		File file = KApplication.getImageLoader().getCacheFile(currentPhoto.src_big);
		Uri uri = Uri.fromFile(file);
		try {
			File tempf = getTempFile();
			copyFile(file, tempf);
			uri = Uri.fromFile(tempf);
			file = tempf;
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		}

		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(PhotoViewerActrivity.this, 
					"su.normedex.sovietkate.provider", file);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpg");
		intent.putExtra(Intent.EXTRA_STREAM, uri);

		startActivity(intent);
	}

	/**
	 * Always the same file name in the external cache directory, so each share or set-as call
	 * overwrites the previous copy.
	 */
	public static File getTempFile() {
		File file = new File(KApplication.current.getExternalCacheDir(), "image.jpg");
		return file;
	}

	/**
	 * Closes the output before the input, and closes both even when the copy throws. The
	 * IOException still reaches the caller, which then falls back to the original file.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		FileInputStream inputStream = new FileInputStream(src);
		try {
			FileOutputStream outputStream = new FileOutputStream(dst);
			try {
				Helper.CopyStream(inputStream, outputStream);
			} finally {
				Helper.closeStream(outputStream);
			}
		} finally {
			Helper.closeStream(inputStream);
		}
	}

	/**
	 * Saves the photo to the local database under the session user, then opens the member picker
	 * in new-message mode with the attachment string in the same form describeForBlind builds.
	 */
	private void sendToFriend() {

		if (currentPhoto == null)
			return;

		long user_id = Long.parseLong(KApplication.session.getMid());
		KApplication.db.createOrUpdatePhoto(currentPhoto, user_id);

		String attachment = "photo" + currentPhoto.owner_id + "_" + String.valueOf(currentPhoto.pid);

		if (TextUtils.isEmpty(currentPhoto.access_key) == false)
			attachment += "_" + currentPhoto.access_key;

		Intent intent = new Intent();
		intent.setClass(this, MembersActivity.class);
		intent.putExtra("su.normedex.sovietkate.only_members", false);
		intent.putExtra("su.normedex.sovietkate.new_message", true);
		intent.putExtra("su.normedex.sovietkate.photo_attachment", attachment);
		startActivity(intent);

	}

	private void shareTo() {

		if (currentPhoto == null)
			return;

		Helper.sharePhoto(currentPhoto.owner_id, String.valueOf(currentPhoto.pid), this);
	}

	/**
	 * Asks the server to copy the photo, with its access key, into the user's albums.
	 * photo_copy_callback shows a toast once a new id comes back.
	 */
	private void saveToMyAlbum() {
		new Thread() {
			@Override
			public void run() {
				KApplication.session.photoCopy(Long.parseLong(currentPhoto.owner_id), currentPhoto.pid, currentPhoto.access_key, photo_copy_callback, PhotoViewerActrivity.this);
			}
		}.start();			

	}

	/**
	 * Each entry keeps its own code, so the switch stays right when the repost entry is left out
	 * for album id -3 and the positions shift.
	 */
	private void showShareDialog() {

		final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();

		menus.add(new MenuItemDetails(R.string.send, 10));
		if (currentPhoto.aid != -3)
			menus.add(new MenuItemDetails(R.string.repost_image, 25));
		menus.add(new MenuItemDetails(R.string.repost_to_group, 37));
		menus.add(new MenuItemDetails(R.string.share_to_other_soc_network, 22));
		menus.add(new MenuItemDetails(R.string.share_this_photo, 28));

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					switch (menus.get(which).code) {
					case 10:
						sendToFriend();
						break;

					case 25:
						showWallPostForCurrentPhoto(0);
						break;
					case 28:
						sharePhoto();
						break;
					case 22:
						shareTo();
						break;
					case 37:
						repostToGroup();
						break;
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);					
				}
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * A group_id of 0 sends no owner extra. A nonzero id, which is negative when it comes from
	 * onActivityResult, is passed as the wall owner.
	 */
	private void showWallPostForCurrentPhoto(long group_id) {
		Intent intent = new Intent();
		intent.setClass(this, WallPostActivity.class);
		if (group_id != 0)
			intent.putExtra("su.normedex.sovietkate.owner_id", group_id);
		intent.putExtra("su.normedex.sovietkate.photo", currentPhoto);
		startActivity(intent);        		
	}

	/**
	 * Applies to the image in the current screen only when it is an ImageViewTouchBase. The left,
	 * center and right buttons pass 1, 0 and -1.
	 */
	private void setZoom(int zoom) {
		View view = content_layout.getCurrentScreenView().findViewById(R.id.image);
		if (view instanceof ImageViewTouchBase) {
			ImageViewTouchBase iv = (ImageViewTouchBase) view;
			iv.setZoom(zoom);
		}
	}

	@Override
	public void onVerticalSwipe() {
		if (isFinishing())
			return;
		finish();
	}

	/**
	 * Takes the new photo from the settled view's tag, redraws the panel (which may start a count
	 * fetch) and resets the tag overlay to off, so tags never carry over to the next photo.
	 */
	@Override
	public void onFinishedScroll(View new_screen_view) {
		currentPhoto = (Photo)content_layout.getCurrentScreenView().getTag();
		displayPhotoInfo();

		clearPhotoTags();
		photoTagsState = 0;
	}

	/**
	 * Tags are removed while the pages move because their positions belong to the old matrix.
	 */
	@Override
	public void onScroll() {
		hidePhotoTags();
	}

	private View.OnClickListener zoom_leftListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setZoom(1);
		}
	};

	private View.OnClickListener zoom_centerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setZoom(0);
		}
	};

	private View.OnClickListener zoom_rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			setZoom(-1);
		}
	};

	/**
	 * On zoom the overlay is removed and a redraw is scheduled, since tag positions come from the
	 * zoom matrix. A single tap toggles the panels only when the preference allows it.
	 */
	private PhotoViewerAdapter.OnPhotoZoomingListener zooming_listener = new PhotoViewerAdapter.OnPhotoZoomingListener() {

		@Override
		public void onPhotoZoomed(boolean is_zooming) {
			content_layout.is_zooming = is_zooming;
			hidePhotoTags();
			postRunShowPhotoTags();
		}

		@Override
		public void onSingleTap() {
			if (isPhotoClickEnabled())
				setShowHideInfoPanels();
		}
	};

	/**
	 * Overlay mode: 0 means off and 2 means markers with clickable names. OnPhotoTags moves
	 * between these two values and onFinishedScroll resets it to 0.
	 */
	private int photoTagsState = 0;

	/**
	 * Created together with the activity, so it posts to the main thread. onDestroy removes all
	 * its pending redraws.
	 */
	private Handler handlerTimer = new Handler();

	/**
	 * Redraws the tags 350 ms after a zoom or touch ends without fetching them again. Nothing is
	 * scheduled while the overlay is off.
	 */
	private void postRunShowPhotoTags() {
		if (photoTagsState == 0)
			return;

		handlerTimer.postDelayed(new Runnable() {
			@Override
			public void run() {
				showPhotoTags(false);
			}
		}, 350);
	}

	/**
	 * Keeps the fetched tags only when they belong to the photo now on screen. A list for another
	 * photo or an empty list clears photoTags. On error it shows a long toast instead.
	 */
	private su.normedex.sovietkate.session.Callback tag_callback = new su.normedex.sovietkate.session.Callback(this) {
		@Override
		public void ready(Object result) {
			if (result != null) {
				ArrayList<PhotoTag> result_tags = (ArrayList<PhotoTag>)result;
				if (result_tags != null && result_tags.size() > 0 && currentPhoto.pid == result_tags.get(0).pid)		
					photoTags = result_tags;
				else
					photoTags = null;
			}
			showPhotoTagsUI();
		}

		@Override
		public void error(Throwable ex) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(PhotoViewerActrivity.this, 2131625268, Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	/**
	 * The zoom-buttons key is migrated first, so reading key2_show_zoom_buttons sees the upgraded
	 * setting. The buttons stay hidden by default.
	 */
	private void showZoomButtons() {
		Settings.upgradeZoomButtonsKey(PhotoViewerActrivity.this);
		boolean has_key_value = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key2_show_zoom_buttons", false);
		ll_zoom_buttons.setVisibility(has_key_value ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adding 2 and wrapping past 2 makes the state go 0, 2, 0. Turning it on draws the tags and
	 * fetches them when none are cached.
	 */
	private void OnPhotoTags() {
		photoTagsState += 2;
		if (photoTagsState > 2)
			photoTagsState = 0;

		if (photoTagsState == 0)
			hidePhotoTags();					
		else showPhotoTags(true);
	}

	/**
	 * The owner id is passed as null when the photo has none. The result goes to tag_callback.
	 */
	private void getPhotoTags() {
		new Thread() {
			@Override
			public void run() {
				Long uid = currentPhoto.owner_id != null ? Long.parseLong(currentPhoto.owner_id) : null;
				KApplication.session.getPhotoTagsById(currentPhoto.pid, uid, tag_callback, PhotoViewerActrivity.this);
			}
		}.start();					
	}

	/**
	 * The session callback may arrive off the UI thread, so the redraw is posted to it. The false
	 * argument stops a second fetch when the answer held no tags for this photo.
	 */
	private void showPhotoTagsUI() {
		if (isFinishing())
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showPhotoTags(false);
			}
		});
	}

	/**
	 * Removes old markers first and draws nothing while the overlay is off. If the cached tags are
	 * missing or belong to another photo, a fetch starts only when force_fetch is true. Otherwise
	 * the method returns, and tag_callback redraws later.
	 */
	private void showPhotoTags(boolean force_fetch) {

		hidePhotoTags();

		if (photoTagsState == 0)
			return;

		if (photoTags == null || photoTags.size() == 0 || currentPhoto.pid != photoTags.get(0).pid) {
			if (force_fetch)
				getPhotoTags();
			return;
		}

		RelativeLayout content_view = (RelativeLayout) content_layout.getCurrentScreenView();

		View graphics_view = content_view.findViewById(R.id.image);
		if (graphics_view == null) {
			return;
		}

		ImageViewTouchBase image_view = (ImageViewTouchBase) graphics_view;

		// The overlay is hidden on touch down and redrawn after touch up. Returning false leaves
		// the gesture to the image view for panning and zooming.
		image_view.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					hidePhotoTags();
				else 
					if (event.getAction() == MotionEvent.ACTION_UP)
						postRunShowPhotoTags();
				return false;
			}
		});

		final Object[] values = image_view.getValues();

		final double[] drawable_size = (double[]) values[0];

		// An image with no measured size yet gives no positions, so no tags are drawn.
		if (drawable_size[0] == 0 || drawable_size[1] == 0)
			return;

		final double[] bitmap_size = (double[]) values[1];

		final float[] matrix_values = (float[]) values[2];

		// values[2] is read as Android Matrix values, with scale at 0 and 4 and translation at 2
		// and 5. Tag coordinates count as percent of the bitmap. For example bitmap width 1000 and
		// scale 0.5 give kx 5, so tag.x 20 with offset 40 lands at 140 px, and x2 30 gives a
		// marker 50 px wide.
		final double kx = (double)(matrix_values[0] * bitmap_size[0]) / 100;
		final double ky = (double)(matrix_values[4] * bitmap_size[1]) / 100;

		final double x_offset = matrix_values[2];
		final double y_offset = matrix_values[5];

		for (PhotoTag tag : photoTags) {
			double x = tag.x * kx + x_offset;
			double y = tag.y * ky + y_offset;

			int w = (int) ((tag.x2 - tag.x) * kx);
			int h = (int) ((tag.y2 - tag.y) * ky);

			// Tags whose corner lies past the image's size, or more than 50 px off the left or
			// top, are skipped.
			if (x > drawable_size[0] || x < -50 || y > drawable_size[1] || y < -50)
				continue;

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = (int) x;
			params.topMargin = (int) y;

			View tag_view = getLayoutInflater().inflate(R.layout.photo_tag, null);

			// Names are shown and clickable only in mode 2. In other modes only the marker
			// rectangle is drawn.
			if (photoTagsState == 2) {
				tag_view.findViewById(R.id.tv_name).setVisibility(View.VISIBLE);
				((TextView)tag_view.findViewById(R.id.tv_name)).setText(tag.tagged_name);
				((TextView)tag_view.findViewById(R.id.tv_name)).setTag(tag);
				((TextView)tag_view.findViewById(R.id.tv_name)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PhotoTag tag = (PhotoTag)v.getTag();
						if (tag != null)
							onClickByPhotoTag(tag);						
					}
				});
			}

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(w, h);
			tag_view.findViewById(R.id.iv_marker).setLayoutParams(params2);

			fl_tags_placeholder.addView(tag_view, params);
		}
	}

	/**
	 * Unlike hidePhotoTags, this also empties the cached list, so the next photo has to fetch its
	 * own tags.
	 */
	private void clearPhotoTags() {
		fl_tags_placeholder.removeAllViews();
		if (photoTags != null)
			photoTags.clear();
	}

	private void hidePhotoTags() {
		if (fl_tags_placeholder.getChildCount() > 0) {
			fl_tags_placeholder.removeAllViews();
		}
	}
	
	/**
	 * Opens the single-photo screen to place a tag. Its RESULT_OK under code 1 reloads the tags in
	 * onActivityResult.
	 */
	private void openSinglePhotoViewer() {
		Intent intent = new Intent();
		intent.setClass(this, SinglePhotoViewer.class);
		intent.putExtra("su.normedex.sovietkate.put_tag", true);
		intent.putExtra("su.normedex.sovietkate.photo", currentPhoto);
		startActivityForResult(intent, 1);
	}

	/**
	 * Any caption that starts with one of these four prefixes counts, and a null caption does not.
	 */
	static boolean isGraffiti(String phototext) {
		return phototext != null && (phototext.startsWith("GRAF_") || phototext.startsWith("graffiti") || phototext.startsWith("stickers_") || phototext.startsWith("tg"));
	}

	/**
	 * Needs a nonzero pid, an owner and a row in the local database. Then any negative owner is
	 * allowed, and a positive owner only when it equals the session user. Any exception is
	 * reported and gives false.
	 */
	public static boolean canDelete(Photo photo) {
		try {
			if (photo.pid == 0)
				return false;

			if (photo.owner_id == null)
				return false;

			Photo photo_db = KApplication.db.fetchPhotoFull(photo.pid, Long.parseLong(photo.owner_id));

			if (photo_db == null)
				return false;

			long owner_id = Long.parseLong(photo.owner_id);
			if (owner_id < 0)
				return true;

			long user_id = Long.parseLong(KApplication.session.getMid());
			boolean is_my_photo = owner_id == user_id;

			return is_my_photo;

		} catch (Exception ex) {
			Helper.reportError(ex, photo != null ? "pid=" + photo.pid : null);
			return false;
		}
	}

	/**
	 * Same checks as canDelete, and in addition the stored row must not be in album id -6. The
	 * database row's aid is checked, not the passed photo's.
	 */
	public static boolean canEdit(Photo photo) {
		try {
			if (photo.pid == 0)
				return false;

			if (photo.owner_id == null)
				return false;

			Photo photo_db = KApplication.db.fetchPhotoFull(photo.pid, Long.parseLong(photo.owner_id));
			if (photo_db == null)
				return false;
		
			if (photo_db.aid == -6)
				return false;

			long owner_id = Long.parseLong(photo.owner_id);
			long user_id = Long.parseLong(KApplication.session.getMid());

			if (owner_id < 0)
				return true;

			boolean is_my_photo = owner_id == user_id;

			return is_my_photo;

		} catch (Exception ex) {
			Helper.reportError(ex, photo != null ? "pid=" + photo.pid : null);
			return false;
		}
	}	

	/**
	 * True only for a stored photo in a non-negative album whose owner is the session user or a
	 * friend in the local database. Any parse or lookup failure gives false.
	 */
	private boolean isMeOrFriend() {
		try {
			if (currentPhoto.pid == 0)
				return false;

			if (currentPhoto.owner_id == null)
				return false;

			Photo photo_db = KApplication.db.fetchPhotoFull(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id));
			if (photo_db == null)
				return false;

			if (photo_db.aid < 0)
				return false;
			
			long owner_id = Long.parseLong(currentPhoto.owner_id);
			long user_id = Long.parseLong(KApplication.session.getMid());

			boolean me_or_friend = owner_id == user_id || KApplication.db.isFriend(user_id, owner_id);

			return me_or_friend;

		} catch (Exception ex) {
			Helper.reportError(ex, currentPhoto != null ? "pid=" + currentPhoto.pid: null);
			return false;
		}
	}

	private boolean isMy(long uid) {
		long user_id = Long.parseLong(KApplication.session.getMid());
		return user_id == uid;
	}

	/**
	 * Album id -15 offers only a move, -7 offers only caption editing, and any other album offers
	 * both. The meaning of position 0 therefore depends on is_saved_photos_album_final.
	 */
	private void showEditDialog() {

		boolean is_saved_photos_album = currentPhoto.aid == -15;
		boolean is_my_photos_album = currentPhoto.aid == -7;

		CharSequence items[] = new CharSequence[(!is_saved_photos_album && !is_my_photos_album) ? 2 : 1];

		if (is_saved_photos_album) {
			items[0] = getText(R.string.move_to_album);
		} else {
			items[0] = getText(R.string.edit_caption);
			if (!is_my_photos_album)
				items[1] = getText(R.string.move_to_album);
		}

		final boolean is_saved_photos_album_final = is_saved_photos_album;
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.edit_photo)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					switch (which) {
					case 0:
						// edit the caption or move to an album
						if (is_saved_photos_album_final)
							showAlbums();						
						else
							photoEdit();
						break;
					case 1:
						// move to an album
						showAlbums();
						break;
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);					
				}
			}
		})

		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The direct link offers a size choice only when xbig or xxbig exists. Otherwise size 0 is
	 * copied, which falls back to src_big.
	 */
	private void showCopyPhotoLinkDialog() {
		final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();

		menus.add(new MenuItemDetails(R.string.copy_this_photo_link_to_clipboard, 13));
		menus.add(new MenuItemDetails(R.string.copy_direct_photo_link, 30));

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.copy_photo_link_to_clipboard)
		.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					switch (menus.get(which).code) {

					case 13: // скопировать ссылку на фото
						Helper.copyPhotoLink(currentPhoto, PhotoViewerActrivity.this, null);
						break;

					case 30: // скопировать ссылку на фото - вариант 2
						if ((currentPhoto.src_xbig != null && !currentPhoto.src_xbig.equals("")) ||
								(currentPhoto.src_xxbig != null && !currentPhoto.src_xxbig.equals("")))
							selectPhotoSize(false);
						else
							copyDirectPhotoLink(0);
						break;


					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		})
		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}	

	/**
	 * Index 1, 2 or 3 picks xbig, xxbig or xxxbig when that address is non-empty. Every other
	 * index, and any missing size, gives src_big, so index 3 with an empty xxxbig copies src_big.
	 */
	private void copyDirectPhotoLink(int size_index) {
		String address = null;
		if (size_index == 1 && currentPhoto.src_xbig != null && currentPhoto.src_xbig.length() > 0)
			address = currentPhoto.src_xbig;
		else
			if (size_index == 2 && currentPhoto.src_xxbig != null && currentPhoto.src_xxbig.length() > 0)
				address = currentPhoto.src_xxbig;
			else 
				if (size_index == 3 && currentPhoto.src_xxxbig != null && currentPhoto.src_xxxbig.length() > 0)
					address = currentPhoto.src_xxxbig;
				else
					address = currentPhoto.src_big;

		Helper.copyText(address, this);
	}

	/**
	 * The offered list depends on the largest size that exists, and the tapped position is passed
	 * on unchanged as the size index to PhotoSaver or to copyDirectPhotoLink.
	 */
	private void selectPhotoSize(final boolean is_save) {
		int array_id = currentPhoto.src_xxxbig != null && !currentPhoto.src_xxxbig.equals("") ? R.array.photo_sizes_full : currentPhoto.src_xxbig != null && !currentPhoto.src_xxbig.equals("") ? R.array.photo_sizes2 : R.array.photo_sizes;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_photo_size);
		builder.setItems(array_id, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (is_save)
					savePhotoToSD(which);
				else
					copyDirectPhotoLink(which);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();		
	}

	/**
	 * The stored size is parsed from a string, and any value other than 4 goes straight to
	 * PhotoSaver. With 4 the user chooses when larger sizes exist, and otherwise size 0 is saved.
	 * A non-numeric value throws from Integer.valueOf.
	 */
	private void savePhotoToSD() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int save_photo_size = Integer.valueOf(preferences.getString("key_size_saved_photo", "0"));

		if (save_photo_size != 4) {
			savePhotoToSD(save_photo_size);
			return;
		}

		if ((currentPhoto.src_xbig != null && !currentPhoto.src_xbig.equals("")) ||
				(currentPhoto.src_xxbig != null && !currentPhoto.src_xxbig.equals("")))
			selectPhotoSize(true);
		else
			savePhotoToSD(0);		            
	}

	private void savePhotoToSD(int download_more_size) {
		PhotoSaver.savePhoto(getApplicationContext(), currentPhoto, download_more_size);
	}

	/**
	 * Everyone else is sent straight to the tagged user's profile. owner_id is unboxed here, so a
	 * tag without an owner throws.
	 */
	private void onClickByPhotoTag(PhotoTag tag) {
		long user_id = Long.parseLong(KApplication.session.getMid());
		// the tagged user, the one who placed the tag or the photo owner may manage the tag
		if (tag.uid == user_id || tag.placer_id == user_id || tag.owner_id.longValue() == user_id)
			showPhotoTagDialog(tag);
		else
			openProfile(String.valueOf(tag.uid));
	}

	/**
	 * Entries keep their own codes, which the switch reads through the menus list rather than the
	 * tapped position.
	 */
	private void showPhotoTagDialog(final PhotoTag pt) {

		final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();

		menus.add(new MenuItemDetails(R.string.open_profile2, 0));
		menus.add(new MenuItemDetails(R.string.delete_position, 1));

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(pt.tagged_name)
		.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					switch (menus.get(which).code) {
					case 0: // Открыть профиль
						openProfile(String.valueOf(pt.uid));
						break;
					case 1: // Удалить опознание
						deletePhotoTag(pt);
						break;
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		})
		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * After the server confirms, the tag is removed from the cached list and tags_count becomes
	 * the number of tags left. The UI redraw is posted to the main thread and skipped while
	 * finishing. The markers are redrawn only when the overlay is on.
	 */
	private void deletePhotoTag(final PhotoTag pt) {
		final su.normedex.sovietkate.session.Callback remove_callback = new su.normedex.sovietkate.session.Callback(this) {

			@Override
			public void ready(Object result) {
				if (photoTags != null) {
					photoTags.remove(pt);
					currentPhoto.tags_count = photoTags.size();
				}
				if (isFinishing())
					return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (photoTagsState != 0)
							showPhotoTags(false);
						displayCounts();
					}
				});
			}

			@Override
			public void error(Throwable ex) {
				super.error(ex);
			}
		};

		new Thread() {
			@Override
			public void run() {
				KApplication.session.removePhotoTag(pt.owner_id, pt.pid, pt.tag_id, remove_callback, PhotoViewerActrivity.this);
			}
		}.start();

	}

	private void openProfile(String user_id) {
		Intent intent = new Intent();
		intent.setClass(this, ProfileInfoActivity.class);
		intent.putExtra("su.normedex.sovietkate.user_id", user_id);
		startActivity(intent);
	}

	/**
	 * Prefers the poster's id, where the value 100 counts as missing, then the photo owner, then
	 * the activity owner. A positive id opens a profile, a negative id opens a group, and 0 opens
	 * nothing.
	 */
	private void openPhotoOwner() {
		try {
			long user_id = Helper.isNotEmpty(currentPhoto.user_id) ? Long.parseLong(currentPhoto.user_id) : 0;
			if (user_id == 100)
				user_id = 0;

			// fall back to the photo owner
			if (user_id == 0)
				user_id = currentPhoto.owner_id != null ? Long.parseLong(currentPhoto.owner_id) : owner_id; 

			if (user_id > 0)
				openProfile(String.valueOf(user_id));
			else
				if (user_id < 0)
					openGroup(user_id);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * Dispatches the ids set in fillMenuItems, and unmatched ids go to the superclass. Saving
	 * first checks the storage permission and requests it with code 1, and
	 * onRequestPermissionsResult then repeats the save.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			ShowCommentsActivity();
			return true;
		case 2:
			ShowNewCommentActivity();
			return true;
		case 3:
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return true;
			}
			savePhotoToSD();
			return true;    
		case 4:
			SetAs();
			return true;    			
		case 6:
			like();
			return true;    
		case 7:
			unlike();
			return true;
		case 8:
			wholikes();
			return true;
		case 9:
			OnPhotoTags();
			return true;
		case 11:
			openSinglePhotoViewer();
			return true;
		case 12:
			showEditDialog();
			return true;
		case 13:
			showCopyPhotoLinkDialog();
			return true;
		case 14:
			openPhotoOwner();
			return true;
		case 15:
			setShowHideInfoPanels();
			return true;
		case 24:
			saveToMyAlbum();
			return true;
		case 26:
			showShareDialog();
			return true;
		case 27:
			showPhotoDetailsActivity();
			return true;
		case 29:
			confirmDeletePhoto(currentPhoto);
			return true;
		case 34:
			new ReportHelper(this).showReportPhotoDialog(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id));
			return true;
		case 35:
			makeMainProfilePhoto();
			return true;
		case 38:
			chooseSearchEngine();
			return true;
		case 39:
			openHighQuality();
			return true;
		case 40:
			describeForBlindPrompt();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the storage request under code 1 is handled, and the save starts again only when the
	 * first result was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 1)
			return;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			savePhotoToSD();
	}

	/**
	 * Starts a new viewer with only the current photo and high_quality set. No position extra is
	 * sent, so it opens at index 0.
	 */
	private void openHighQuality() {
		Intent intent = new Intent();
		intent.setClass(this, PhotoViewerActrivity.class);		
		ArrayList<Photo> photos = new ArrayList<>();
		photos.add(currentPhoto);
		intent.putExtra("su.normedex.sovietkate.photos", photos);
		intent.putExtra("high_quality", true);		
		startActivity(intent);
	}

	/**
	 * Items carry codes 1 and 0, and the click reads the code rather than the position.
	 */
	private void chooseSearchEngine() {
		final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();

		menus.add(new MenuItemDetails("Yandex", 1));
		menus.add(new MenuItemDetails("Google", 0));

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int code = menus.get(which).code;
				if (code == 0)
					searchInGoogle();
				if (code == 1)
					searchInYandex();
			}
		})
		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The full-size address is URL-encoded as a query parameter of the Yandex reverse image search
	 * page, and encoding failures are reported rather than thrown.
	 */
	private void searchInYandex() {
		try {
			String url = "https://yandex.ru/images/search?url=" + URLEncoder.encode(currentPhoto.src_big, "utf-8") + "&rpt=imageview";
			Helper.openUrlInBrowser(url, this);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * Same encoding, for Google's search-by-image page.
	 */
	private void searchInGoogle() {
		try {
			String url = "http://www.google.com/searchbyimage?image_url=" + URLEncoder.encode(currentPhoto.src_big, "utf-8");
			Helper.openUrlInBrowser(url, this);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * The server returns the id of the new copy, and a null id shows no toast.
	 */
	private su.normedex.sovietkate.session.Callback photo_copy_callback = new su.normedex.sovietkate.session.Callback(this) {
		@Override
		public void ready(Object result) {
			Long new_pid = (Long)(result);
			onSuccessPhotoCopy(new_pid);
		}
	};    


	private void onSuccessPhotoCopy(Long result) {
		if (result == null || isFinishing())
			return;
		displayToast(R.string.photo_coppied_to_album);
	}

	/**
	 * Pending tag redraws are cancelled first so they never reach detached views. Then the adapter
	 * is released and unhooked, and content_layout is nulled, which onSaveInstanceState checks.
	 */
	@Override
	protected void onDestroy() {
		handlerTimer.removeCallbacksAndMessages(null);
		if (photo_viewer_adapter != null) {
			photo_viewer_adapter.Destroy();
			photo_viewer_adapter = null;
		}
		if (content_layout != null) {
			content_layout.setAdapter(null);
			content_layout.setViewChangeListener(null);
			content_layout = null;
		}
		super.onDestroy();
	}

	/**
	 * Ignores empty answers and answers with pid 0. updatePhotoCounts then drops answers for a
	 * photo that has since been swiped away. Errors are only printed.
	 */
	private su.normedex.sovietkate.session.Callback counters_callback = new su.normedex.sovietkate.session.Callback(this) {
		@Override
		public void ready(Object result) {
			final Photo photo = (Photo)result;
			if (photo == null)
				return;
			if (photo.pid == 0)
				return;

			updatePhotoCounts(photo);
			displayCountsInUiThread(photo);
		}

		@Override
		public void error(Throwable ex) {
			ex.printStackTrace();
		}
	};

	private void wholikes() {
		Intent intent = new Intent();
		intent.setClass(this, LikesActivity.class);
		intent.putExtra("su.normedex.sovietkate.item_id", currentPhoto.pid);
		intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(currentPhoto.owner_id));
		intent.putExtra("su.normedex.sovietkate.item_type", "photo");
		startActivity(intent);
	}

	/**
	 * Redraws from currentPhoto on the UI thread, and does nothing while the activity is
	 * finishing.
	 */
	private void displayCountsInUiThread(final Photo photo) {
		if (isFinishing())
			return;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayCounts();						
			}
		});					
	}

	/**
	 * Updates the state before the server answers: the flag is set and the count, when set, goes
	 * up by 1 at once. The callback then stores the result in the database. A photo without an
	 * owner is not liked at all.
	 */
	private void like() {
		if (currentPhoto.owner_id == null)
			return;

		currentPhoto.user_likes = true;
		if (currentPhoto.like_count != null)
			currentPhoto.like_count++;

		final Photo photo = currentPhoto;
		final su.normedex.sovietkate.session.Callback like_callback = likeSavedCallback(photo, true);

		new Thread() {
			@Override
			public void run() {
				KApplication.session.addLike(Long.parseLong(photo.owner_id), photo.pid, "photo", photo.access_key, like_callback, PhotoViewerActrivity.this);
			}
		}.start();			

	}

	/**
	 * Mirror of like: the flag is cleared and the count lowered before deleteLike runs on its own
	 * thread.
	 */
	private void unlike() {		
		currentPhoto.user_likes = false;
		if (currentPhoto.like_count != null)
			currentPhoto.like_count--;

		final Photo photo = currentPhoto;
		final su.normedex.sovietkate.session.Callback unlike_callback = likeSavedCallback(photo, false);

		new Thread() {
			@Override
			public void run() {
				KApplication.session.deleteLike(Long.parseLong(photo.owner_id), "photo", photo.pid, unlike_callback, PhotoViewerActrivity.this);
			}
		}.start();			

	}

	/**
	 * Persists the like state and count of the given photo, which may no longer be the one shown
	 * when the answer arrives.
	 */
	private su.normedex.sovietkate.session.Callback likeSavedCallback(final Photo photo, final boolean liked) {
		return new su.normedex.sovietkate.session.Callback(this) {
			@Override
			public void ready(Object result) {
				// The count stored is whatever the captured Photo holds when the answer arrives,
				// including any later change made for it in like or unlike.
				long user_id = Long.parseLong(KApplication.session.getMid());
				KApplication.db.createOrUpdateWallLike(Long.parseLong(photo.owner_id), photo.pid, user_id, liked, 1);

				if (photo.like_count != null)
					KApplication.db.updatePhotoLikes(photo.pid, Long.parseLong(photo.owner_id), photo.like_count);
			}
		};
	}

	/**
	 * Only shows a toast. The deleted photo stays in the adapter's list until the viewer is
	 * reopened.
	 */
	private su.normedex.sovietkate.session.Callback callback_delete = new su.normedex.sovietkate.session.Callback(this) {
		@Override
		public void ready(Object result) {
			displayToast(R.string.photo_deleted);
		}
	};	


	/**
	 * Toggles by the current flag, where null counts as not liked, and calls displayCounts right
	 * away so the changed flag and count show before the server answers.
	 */
	private View.OnClickListener likes_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (currentPhoto == null)
				return;

			if (currentPhoto.user_likes != null && currentPhoto.user_likes)
				unlike();
			else
				like();

			displayCounts();

		}
	};

	/**
	 * Opens the list of likers only when there is at least one like. Otherwise it returns false,
	 * so the long press is not consumed.
	 */
	private View.OnLongClickListener likes_OnLongClickListerer = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (currentPhoto != null && currentPhoto.like_count != null && currentPhoto.like_count > 0) {
				wholikes();
				return true;
			}
			return false;
		}
	};

	private View.OnClickListener details_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showPhotoDetailsActivity();
		}
	};

	private View.OnClickListener comments_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowCommentsActivity();
		}
	};
	
	/**
	 * Opens a new comment only when can_comment is exactly true.
	 */
	private View.OnLongClickListener comments_OnLongClickListerer = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (currentPhoto != null && currentPhoto.can_comment != null && currentPhoto.can_comment) {
				ShowNewCommentActivity();
				return true;
			}
			return false;
		}
	};

	/**
	 * The tags button works only when the photo reports at least one tag.
	 */
	private View.OnClickListener tags_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentPhoto != null && currentPhoto.tags_count != null && currentPhoto.tags_count > 0)
				OnPhotoTags();
		}
	};

	private View.OnClickListener share_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showShareDialog();
		}
	};
	
	/**
	 * Receives a negative owner id and negates it, so owner -42 opens group 42.
	 */
	private void openGroup(long group_id) {
		Intent intent = new Intent(this, GroupActivity.class);
		intent.putExtra("su.normedex.sovietkate.group_id", group_id * -1);
		startActivity(intent);
	}
	
	/**
	 * On a result of 1 it shows a toast and at once caches the user with src_big as photo_200.
	 * Then it fetches the real photo_200 from the server and overwrites the cached user with it.
	 */
	private void makeMainProfilePhoto() {
		Thread thread = new Thread() {
			public void run() {

				su.normedex.sovietkate.session.Callback o = new su.normedex.sovietkate.session.Callback(PhotoViewerActrivity.this) {
					
					@Override
					public void ready(Object result) {
						int result_int = (Integer)result;
						if (result_int != 1)
							return;
						displayToast(R.string.profile_photo_changed);
						// обновляем кэш
						User user = new User();
						user.uid = Long.parseLong(KApplication.session.getMid());
						user.photo_200 = currentPhoto.src_big;
						KApplication.db.createOrUpdateUser(user, false);
						ArrayList<Long> ids = new ArrayList<Long>();
						ids.add(Long.parseLong(KApplication.session.getMid()));
						KApplication.session.getProfiles(ids, null, "photo_200", null, new su.normedex.sovietkate.session.Callback(PhotoViewerActrivity.this) {
							@Override
							public void ready(Object result) {
								ArrayList<User> users = (ArrayList<User>)result;
								KApplication.db.createOrUpdateUser(users.get(0), false);								
							}
						}, PhotoViewerActrivity.this);
					}
				};
				
				KApplication.session.makeMainProfilePhoto(currentPhoto.pid, o, PhotoViewerActrivity.this);

			}
		};
		thread.start();
	}		
	

}
