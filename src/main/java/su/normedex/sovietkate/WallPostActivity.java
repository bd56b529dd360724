/*
 * Composes a new wall post or edits an existing one, on the user's own wall, another user's wall,
 * or a community wall (a negative owner id). onCreate reads the owner, post, publish date and
 * flags from intent extras, then fills the text field from a shared intent or from the stored
 * post. Attachments are gathered into two static lists from child activities returned through
 * onActivityResult, from option dialogs, from shared content and from photo uploads. Save sends
 * the text and lists to the session on a background thread, and callback_save finishes the
 * activity on success. The settings dialog's item order depends on the owner's sign and on edit
 * mode, and must match in three places.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.MyLocation;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.photoupload.WallUploader;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.smile.SmilePagerAdapter;

public class WallPostActivity extends BaseActivity{

	/**
	 * Wall owner id; a negative value is a community, whose group record is looked up as
	 * -owner_id. An extra of 0 is replaced in onCreate by the session's own id.
	 */
	private long owner_id;
	/**
	 * Nonzero when an existing post is opened; edit_post is derived from it, and it is also passed
	 * to createWallPost when a suggested post is published.
	 */
	private long post_id;
	private String post_text;
	/**
	 * Local database key of the post being edited; showPost uses it to fetch the stored
	 * attachments.
	 */
	private long _id;
	private boolean only_friends = false;
	/**
	 * Starts true in onCreate when the community record has can_see_all_posts false; for a new
	 * community post the settings dialog can change it.
	 */
	private boolean from_group = false;
	private boolean signed = false;
	/**
	 * Last location handed to updateLocation; the attachment string is built from it.
	 */
	private Location geo_location = null;
	
	private boolean edit_post = false;
	/**
	 * is_suggest only picks the success toast text; is_suggested sends an edit through the create
	 * path and forces signed on.
	 */
	private boolean is_suggest = false;
	private boolean is_suggested = false;
	private boolean close_comments = false;
	
	private EditText tb_new_post_text;
	private Button btn_save;
	
	private ImageButton btn_post_settings;
	private ImageButton btn_add_attachment;
	private ImageButton btn_attachments;
	private ImageButton add_smile;
	
	private TextView tv_attachments_count;
	private View ff_attachments_count_placeholder;
	
	private TextView counter;
	
	/**
	 * Boxed so null can mean publish now; the value is in seconds, as updatePublishDateLayout
	 * multiplies it by 1000 before formatting.
	 */
	private Long publish_date;
	private LinearLayout ll_publish_date;
	private TextView tb_publish_date;
	private ImageButton ib_publish_date_clear;
	
	/**
	 * Static, so these lists outlive any one activity instance; onCreate and a successful save
	 * clear them. Most additions append a string here and a type tag or object to
	 * attachments_objects at the same time.
	 */
	static ArrayList<String> attachments=new ArrayList<String>();
	static ArrayList<Object> attachments_objects=new ArrayList<Object>();

	/**
	 * Returns early when called before the views are bound or the list is missing; the count badge
	 * is hidden when the list is empty, and the limit check runs with both flags false on every
	 * refresh.
	 */
	private void UpdateAttachmentsCount(){
		if (tv_attachments_count==null || attachments==null) return;
		tv_attachments_count.setText(String.valueOf(attachments.size()));
		ff_attachments_count_placeholder.setVisibility(attachments.size()>0 ? View.VISIBLE : View.GONE);

		Helper.checkLimitAttachments(this, attachments.size(), false, false);
	}

	/**
	 * Turns stored attachments into the id strings the save call takes, plus a tag per entry; for
	 * example a photo with owner_id 5 and pid 7 becomes "photo5_7". An attachment of an unknown
	 * type, or whose payload field is null, is skipped in both lists.
	 */
	public static void attachmentsToStrings(ArrayList<Attachment> src, ArrayList<String> att_strings, ArrayList<Object> att_objects) {
		for (Attachment att:src){
			if (att.type.equals("audio") && att.audio!=null){
				att_strings.add("audio"+String.valueOf(att.audio.owner_id)+"_"+String.valueOf(att.audio.aid));
				att_objects.add("audio");
			}
			else if (att.type.equals("video") && att.video!=null){
				att_strings.add("video"+String.valueOf(att.video.owner_id)+"_"+String.valueOf(att.video.vid));
				att_objects.add("video");
			}
			else if (att.type.equals("photo") && att.photo!=null){
				att_strings.add("photo"+att.photo.owner_id+"_"+String.valueOf(att.photo.pid));
				att_objects.add("photo");
			}
			else if (att.type.equals("geo") && att.geo!=null){
				// Same "location:lat;lon" form that updateLocation builds, with the same
				// "location" tag, so updateLocation will not add a second one.
				att_strings.add("location:"+att.geo.lat+";"+att.geo.lon);
				att_objects.add("location");
			}
			else if (att.type.equals("link") && att.link!=null){
				att_strings.add(att.link.url);
				att_objects.add("link");
			}
			else if (att.type.equals("doc") && att.document!=null){
				att_strings.add("doc"+String.valueOf(att.document.owner_id)+"_"+String.valueOf(att.document.id));
				att_objects.add("doc");
			}
			else if (att.type.equals("poll") && att.poll!=null){
				att_strings.add("poll"+String.valueOf(att.poll.owner_id)+"_"+String.valueOf(att.poll.id));
				att_objects.add("poll");
			}
			else if (att.type.equals("album") && att.album!=null){
				att_strings.add("album"+String.valueOf(att.album.owner_id)+"_"+String.valueOf(att.album.aid));
				att_objects.add("album");
			}
			else if (att.type.equals("wall") && att.wallMessage!=null){
				att_strings.add("wall"+att.wallMessage.to_id+"_"+att.wallMessage.id);
				// Wall posts keep the message object itself in the second list, not a tag string.
				att_objects.add(att.wallMessage);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wall_post);
		setHeaderTitle(R.string.new_post_title);
		setupMenuButton();
		
		// Without a session the activity closes before any later line parses the session id.
		if (KApplication.session==null){
			finish();
			return;
		}
		
		// The static lists may still hold entries from an earlier instance, so they are emptied
		// before anything new is added.
		attachments.clear();
		attachments_objects.clear();
		
		tb_new_post_text=(EditText)findViewById(R.id.tb_new_post_text);
		tb_new_post_text.addTextChangedListener(new TextChangedListener()); 
		btn_save=(Button)findViewById(R.id.btn_save);
		
		btn_post_settings=(ImageButton)findViewById(R.id.btn_post_settings);
		
		btn_save.setOnClickListener(save_OnClickListerer);
		btn_post_settings.setOnClickListener(settings_OnClickListerer);
		
		add_smile = (ImageButton) findViewById(R.id.add_smile);
		
		tv_attachments_count=(TextView)findViewById(R.id.tv_attachments_count);
		ff_attachments_count_placeholder=findViewById(R.id.ff_attachments_count_placeholder);
		
		//my wall
		owner_id=getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
		if (owner_id==0){
			owner_id=Long.parseLong(KApplication.session.getMid());
		}
		//Editing post
		post_id=getIntent().getLongExtra("su.normedex.sovietkate.post_id", 0);
		post_text=getIntent().getStringExtra("su.normedex.sovietkate.post_text");
		
		// An extra of 0 means no scheduled date; only a positive value is stored, so the field
		// otherwise stays null.
		Long publish_date=getIntent().getLongExtra("su.normedex.sovietkate.publish_date", 0);
		if (publish_date>0)
			this.publish_date=publish_date;
		
		_id=getIntent().getLongExtra("su.normedex.sovietkate._id", 0);
		edit_post=post_id>0;
		is_suggest=getIntent().getBooleanExtra("su.normedex.sovietkate.is_suggest", false);
		is_suggested=getIntent().getBooleanExtra("su.normedex.sovietkate.is_suggested", false);
		signed=getIntent().getBooleanExtra("signed", false);
		close_comments=getIntent().getBooleanExtra("close_comments", false);
		// For owner -42 the group 42 is fetched; when no record is found from_group stays false.
		if (owner_id<0){
			Group g=KApplication.db.fetchGroupFull(-owner_id);
			if (g!=null){
				if (!g.can_see_all_posts){
					from_group=true;
				}
			}
		}

		btn_add_attachment=(ImageButton)findViewById(R.id.btn_add_attachment);
		btn_add_attachment.setOnClickListener(add_attachment_OnClickListerer);
		
		btn_attachments=(ImageButton)findViewById(R.id.btn_attachments);
		btn_attachments.setOnClickListener(attachments_OnClickListerer);
		
		// Runs after owner_id is final, since the button visibility depends on it.
		checkForMyWall();
		
		// Shared content is read before the count refresh so a shared link shows in the badge.
		displaySharedContent();
		UpdateAttachmentsCount();
		
		// A suggested post is always sent signed and gets its own title; showPost then fills the
		// text and stored attachments.
		if (edit_post){
			if (is_suggested){
				signed=true;
				setHeaderTitle(R.string.edit_suggest_activity_title);
			}
			showPost();
		}
		
		// The counter is bound only after showPost or shared text may have set the field, and the
		// text listener returns while it is null, so prefilled text shows no count until the next
		// edit.
		counter=(TextView)findViewById(R.id.counter);
		
		ll_publish_date=(LinearLayout) findViewById(R.id.ll_publish_date);
		ll_publish_date.setOnClickListener(publish_dater_OnClickListerer);
		tb_publish_date=(TextView) findViewById(R.id.tb_publish_date);
		ib_publish_date_clear=(ImageButton) findViewById(R.id.ib_publish_date_clear);
		ib_publish_date_clear.setOnClickListener(publish_date_clear_OnClickListerer);
		// Needs btn_save and the date views already bound, since it changes both.
		updatePublishDateLayout();
		
		//share photo
		Photo photo=(Photo)getIntent().getSerializableExtra("su.normedex.sovietkate.photo");
		if (photo!=null){
			String attached_photo_id=String.valueOf(photo.pid);
			Log.i("Kate.WallPostActivity", String.format("attached_photo_id=%s owner_id=%s", attached_photo_id, photo.owner_id));
			String attached_photo_id_string="photo"+photo.owner_id+"_"+attached_photo_id;
			attachments.add(attached_photo_id_string);
			attachments_objects.add("photo");
		}
		
		// A playlist string is attached as given, with its own tag.
		String audio_playlist=getIntent().getStringExtra("su.normedex.sovietkate.audio_playlist");
		if (!TextUtils.isEmpty(audio_playlist)){
			attachments.add(audio_playlist);
			attachments_objects.add("audio_playlist");
		}
		
		// The smile keyboard is tied to the add_smile button and types into the post field through
		// smileSelectedListener.
		smileKeyboard = new SmileKeyboard();
		smileKeyboard.init(this, add_smile, smileSelectedListener);
		smileKeyboard.registerEditText(tb_new_post_text);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		fillMenuItems(menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the user's own wall gets menu item 1, which onOptionsItemSelected turns into export
	 * dialog 0.
	 */
	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (isMe()){
			menu.add(Menu.NONE, 1, 1003, R.string.select_accounts).setIcon(android.R.drawable.ic_menu_upload);
		}
			
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		case 1:
			showDialog(0);
			return true;
		}
	}
	
	/**
	 * Child screens such as AttachmentsActivity can change the static list while this one is
	 * paused, so the badge is refreshed on each return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UpdateAttachmentsCount();
	}
	
	/**
	 * Validates the draft, moves matching links out of the text, locks the UI and posts on a
	 * worker thread.
	 */
	private View.OnClickListener save_OnClickListerer = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			String text=tb_new_post_text.getText().toString();
			// Only a completely empty text with no attachments is rejected; whitespace-only text
			// passes.
			if (text.equals("") &&  attachments.size()==0){
				Toast.makeText(getApplicationContext(), R.string.input_post_text, Toast.LENGTH_LONG).show();
				return;
			}

			// Runs on the UI thread before the worker starts, so the links it moves into
			// attachments are part of the list the worker sends.
			final String finalText = findAttachmentsInsideText(text);

			// The controls stay disabled until callback_save reports: error re-enables them,
			// success finishes the activity.
			disableFieldAndButtonsInUI(true);
			showProgressBar(true);
			Thread t=new Thread(){
				public void run() {
					// Index 0 and 1 of the result are passed as the two location arguments of the
					// save call.
					String[] fixed_location=Helper.extractLocationFromAttachments(attachments);
					// New posts and suggested posts go through createWallPost, with the export
					// string only on the user's own wall; plain edits go through editWallPost with
					// 0L in the slot after the location.
					if (!edit_post || is_suggested){
						//New post
						String export=null;
						if (isMe())
							export=getExportString();
						
						KApplication.session.createWallPost(owner_id, finalText, attachments, export, only_friends, from_group, signed, fixed_location[0], fixed_location[1], publish_date, post_id, close_comments, callback_save, WallPostActivity.this);
						MessageThreadFragment.onlineWarning(WallPostActivity.this);
						MessageThreadFragment.setOffline();
					}
					else{
						//Edit existing post
						KApplication.session.editWallPost(owner_id, post_id, finalText, attachments, fixed_location[0], fixed_location[1], 0L, publish_date, signed, close_comments, callback_save, WallPostActivity.this);
					}
				}
			};
			t.start();
		}
	};
	
	/**
	 * Each link found in the text that contains "youtube.com/watch" and is not yet attached is cut
	 * from the text and added to attachments only, with no entry in attachments_objects; the
	 * trimmed text is what gets posted.
	 */
	private String findAttachmentsInsideText(String text) {
		ArrayList<String> links = Helper.extractUrl(text, false);
		for (String l : links){
			if (l.contains("youtube.com/watch") && !attachmentsContain(l)){
				text = text.replace(l, "");
				attachments.add(l);
			}
		}
		return text;
	}
	
	/**
	 * Exact string match, so the same link written differently counts as new.
	 */
	private boolean attachmentsContain(String link){
		for (String l : attachments){
			if (l.equals(link)) return true;
		}
		return false;
	}
	
	/**
	 * Shared by both save paths. error re-enables the form so the user can retry; ready shows the
	 * toast for the post type, returns RESULT_OK to the caller and empties the static lists.
	 */
	su.normedex.sovietkate.session.Callback callback_save=new su.normedex.sovietkate.session.Callback(this){
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
			disableFieldAndButtonsInUI(false);
		}
		
		public void ready(Object response) {
			showProgressBar(false);
			runOnUiThread(new Runnable() {
				public void run() {
					// Creates and suggested-post publishes get the add or suggest toast, chosen by
					// is_suggest; plain edits get the save toast.
					if (!edit_post || is_suggested){
						if (is_suggest)
							Toast.makeText(getApplicationContext(), R.string.suggest_success, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getApplicationContext(), R.string.post_add_success, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(getApplicationContext(), R.string.post_save_success, Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
					attachments.clear();
					attachments_objects.clear();
				}
			});
		}
	};
	
	/**
	 * Returns when the views are not bound or the activity is closing; the change is posted to the
	 * UI thread, so the save worker and the callbacks can call it.
	 */
	private void disableFieldAndButtonsInUI(final boolean disable){
		if (btn_save==null) return;
		if (isFinishing()) return;			
		runOnUiThread(new Runnable() {
			public void run() {
				btn_save.setEnabled(!disable);
				btn_post_settings.setEnabled(!disable);
				btn_attachments.setEnabled(!disable);
				btn_add_attachment.setEnabled(!disable);
				add_smile.setEnabled(!disable);
				tb_new_post_text.setEnabled(!disable);
			}
		});
	}
	
	private View.OnClickListener add_attachment_OnClickListerer = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			createAddAttachmentDialog();
		}
	};
	
	/**
	 * On OK, reads checked rows 0 and 1 of the export dialog and stores them as preferences, which
	 * getExportString reads at save time.
	 */
	DialogInterface.OnClickListener exportListener=new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			ListView user_choice=((AlertDialog)dialog).getListView();
			saveExportValues(user_choice.isItemChecked(0), user_choice.isItemChecked(1));
		}
	};
	
	/**
	 * Opens the attachments screen with the flag false, marking these as wall rather than message
	 * attachments.
	 */
	private View.OnClickListener attachments_OnClickListerer = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(WallPostActivity.this, AttachmentsActivity.class);
			intent.putExtra("su.normedex.sovietkate.is_message_attachments", false);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener settings_OnClickListerer = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			showDialog(1);
		}
	};

	/**
	 * Photos picked from an album are already on the server, so their id strings are attached
	 * directly; device files go to the upload options screen first.
	 */
	private PhotoChooser.Callback photoChooserCallback=new PhotoChooser.Callback() {
		
		@Override
		public void selectedFromAlbum(ArrayList<String> album_attachments) {
			for (String a:album_attachments){
				attachments.add(a);
				attachments_objects.add("photo");
			}
			Toast.makeText(getApplicationContext(), R.string.photo_upload_success_wall, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void selected(ArrayList<Uri> uri) {
			editPhotoBeforeUpload(uri);
		}
		
		@Override
		public void canceled() {
		}
	};
	
	/**
	 * Used for one-file uploads (request codes 7 and 8); the attachment is added on the UI thread
	 * by photoAttachmentsUploaded.
	 */
	protected UploadCallback uploadCallback=new UploadCallback(){
		
		public void success(ArrayList<Photo> photos) {
			photoAttachmentsUploaded(photos);
			displayToast(R.string.photo_upload_success_wall);
		}
	};
	
	/**
	 * Forwards a picked smile to addSmile and a backspace key to the post field.
	 */
	SmilePagerAdapter.SmileSelectedListener smileSelectedListener = new SmilePagerAdapter.SmileSelectedListener() {
		public void selected(String text) {
			addSmile(text);
		}
		@Override
		public void backspace() {
			SmileHelper.sendBackspace(tb_new_post_text);
		}
	};
	
	/**
	 * Inserts at the selection end, converting smile codes in the string into image spans before
	 * insertion.
	 */
	private void addSmile(String s) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(s);
		SmileHelper.insertSmiles(this, s, ssb, false);
		tb_new_post_text.getText().insert(tb_new_post_text.getSelectionEnd(), ssb);
	}
	
	/**
	 * Only the first uploaded photo is attached, as "photo{owner}_{pid}" with the Photo object as
	 * its tag; the lists are changed on the UI thread and AttachmentsActivity is told about the
	 * change.
	 */
	private void photoAttachmentsUploaded(ArrayList<Photo> photo_array){
		if (photo_array.size()>0){
			final Photo uploaded_photo=photo_array.get(0);
			final String attachment="photo"+uploaded_photo.owner_id+"_"+uploaded_photo.pid;
			runOnUiThread(new Runnable() {
				public void run() {
					attachments.add(attachment);
					attachments_objects.add(uploaded_photo);
					AttachmentsActivity.attachmentsChanged();
					UpdateAttachmentsCount();
				}
			});
		}
	}
	
	/**
	 * Dialog 0 is export and 1 is post settings; these managed dialogs are built once, and
	 * onPrepareDialog resets their checks before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 0:
			return createExportDialog();
		case 1:
			return createSettingsDialog();
		default:
			return null;
		}
	}
	
	private View.OnClickListener publish_dater_OnClickListerer  = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showPublishDateActivity();
		}
	};
	
	private View.OnClickListener publish_date_clear_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			publish_date=null;
			updatePublishDateLayout();
		}
	};
	
	/**
	 * Loads the current values into the dialog rows each time it is shown, so a cancelled earlier
	 * edit does not linger.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		if (id==0){
			ListView user_choice=((AlertDialog)dialog).getListView();
			boolean[] values=getExportValues();
			user_choice.setItemChecked(0,values[0]);
			user_choice.setItemChecked(1,values[1]);
		}
		if (id==1){
			ListView user_choice=((AlertDialog)dialog).getListView();
			// Row order: community edit is signed, close comments; community new is from group,
			// signed, close comments; personal edit is close comments; personal new is only
			// friends, close comments. createSettingsDialog and its listener use the same order.
			if (owner_id<0){
				if (edit_post){
					user_choice.setItemChecked(0,signed);
					user_choice.setItemChecked(1,close_comments);
				}
				else{
					user_choice.setItemChecked(0,from_group);
					user_choice.setItemChecked(1,signed);
					user_choice.setItemChecked(2,close_comments);
				}
			}
			else{
				if (edit_post){
					user_choice.setItemChecked(0,close_comments);
				}
				else{
					user_choice.setItemChecked(0,only_friends);
					user_choice.setItemChecked(1,close_comments);
				}
			}
		}
	}
	
	/**
	 * Checked states start null here and are set from preferences in onPrepareDialog.
	 */
	private Dialog createExportDialog() {
		CharSequence[] items = {"Twitter", "Facebook"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.select_accounts);
		builder.setMultiChoiceItems(items, null, null);
		builder.setPositiveButton(R.string.ok, exportListener);
		builder.setNegativeButton(R.string.cancel, null);
		
		return builder.create();
	}
	
	private Dialog createSettingsDialog() {
		// The default two-slot array serves the two-row cases; the one-row and three-row cases
		// replace it.
		CharSequence[] items_array = new CharSequence[2]; 
		if (owner_id<0){
			if (edit_post){
				items_array[0]=getText(R.string.signed);
				items_array[1]=getText(R.string.close_comments);
			}
			else{
				items_array=new CharSequence[]{getText(R.string.post_from_group), getText(R.string.signed), getText(R.string.close_comments)};
			}
		}
		else{
			if (edit_post){
				items_array=new CharSequence[]{getText(R.string.close_comments)};
			}
			else{
				items_array[0]=getText(R.string.only_friends);
				items_array[1]=getText(R.string.close_comments);
			}
		}
			
		// Copies row states back into the fields only on the positive button; cancel leaves the
		// fields unchanged.
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {				
				ListView user_choice=((AlertDialog)dialog).getListView();
				if (owner_id<0){
					if (edit_post){
						signed=user_choice.isItemChecked(0);
						close_comments=user_choice.isItemChecked(1);
					}
					else{
						from_group=user_choice.isItemChecked(0);
						signed=user_choice.isItemChecked(1);
						close_comments=user_choice.isItemChecked(2);
					}
				}
				else{
					if (edit_post){
						close_comments=user_choice.isItemChecked(0);
					}
					else{
						only_friends=user_choice.isItemChecked(0);
						close_comments=user_choice.isItemChecked(1);
					}
				}					
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.setMultiChoiceItems(items_array, null, null)
			.setTitle(R.string.post_settings)
			.setPositiveButton(R.string.store, listener)
			.setNegativeButton(R.string.cancel, null)
			.create();

		return alert;
	}
	
	/**
	 * Formats the scheduled time after TimeFix.fix, seconds to milliseconds, and switches the save
	 * button to its scheduled label; with no date the row is hidden and the normal label is
	 * restored.
	 */
	@SuppressLint("SimpleDateFormat")
	private void updatePublishDateLayout(){
		if (publish_date!=null){
			SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy HH:mm");
			String date = getString(R.string.publish_date)+": "+formatter.format(new Date(TimeFix.fix(publish_date)*1000L));
			tb_publish_date.setText(date);
			ll_publish_date.setVisibility(View.VISIBLE);
			btn_save.setText(R.string.wall_put);
		}
		else{
			ll_publish_date.setVisibility(View.GONE);
			btn_save.setText(R.string.wall_post);
		}
	}
	
	/**
	 * Only positive owners are checked: another user's wall hides the settings button, while
	 * community walls leave it as the layout set it.
	 */
	private void checkForMyWall(){
		if (owner_id>0){
			//my wall
			if (isMe()){
				btn_post_settings.setVisibility(View.VISIBLE);
			}
			else
				btn_post_settings.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only one location attachment is allowed: when a "location" tag exists the new fix is kept in
	 * the field but not attached. The lists are changed on the UI thread since location results
	 * can arrive off it.
	 */
	private void updateLocation(final Location l){
		geo_location=l;
		if (geo_location!=null){
			if (attachments_objects.contains("location")) return;
			final String attached_location="location:"+geo_location.getLatitude()+";"+geo_location.getLongitude();
			if (!isFinishing())
				runOnUiThread(new Runnable() {
					public void run() {
						attachments.add(attached_location);
						attachments_objects.add("location");
						
						AttachmentsActivity.attachmentsChanged();
						UpdateAttachmentsCount();	
					}
				});
		}
	}

	/**
	 * Builds a Location from the map screen's strings; a string that does not parse throws, and
	 * onActivityResult's catch reports it.
	 */
	private void updateLocation(final String lat, final String lon){
		Location location = new Location("network");
		location.setLatitude(Double.parseDouble(lat));
		location.setLongitude(Double.parseDouble(lon));
		
		updateLocation(location);
	}
	
	/**
	 * Asks MyLocation for a fix once; the result is dropped when the activity is closing or the
	 * location is null.
	 */
	private void getLocation(){
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
			@Override
			public void gotLocation(final Location l){
				if (isFinishing()) return;
				if (l!=null){
					updateLocation(l);
				}
			}
		};
		MyLocation myLocation = new MyLocation(this);
		myLocation.getLocation(locationResult);
	}

	/**
	 * Where the map screen is supported the user picks a point there; otherwise the device fix is
	 * used.
	 */
	private void getLocationWithCheck(){
		if (Helper.isGoogleMapsSupported())
			showGoogleMapsActivity();
		else
			getLocation();
	}

	/**
	 * Request code 1 matches the permission request for location in createAddAttachmentDialog;
	 * only the first result is checked, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getLocationWithCheck();
				}
				break;
			}
		}
	}

	/**
	 * Each row carries a code handled in the switch below; the publishing row appears only on a
	 * community wall or the user's own wall, and only while no date is set.
	 */
	private void createAddAttachmentDialog(){
		final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
		menuItems.add(new MenuItemDetails(R.string.photo_gallery, 100));
		menuItems.add(new MenuItemDetails(R.string.audio, 101));
		menuItems.add(new MenuItemDetails(R.string.video, 102));
		menuItems.add(new MenuItemDetails(R.string.add_tag, 109));
		menuItems.add(new MenuItemDetails(R.string.paint_image_menu, 103));
		menuItems.add(new MenuItemDetails(R.string.location, 104));
		menuItems.add(new MenuItemDetails(R.string.add_poll, 108));
		menuItems.add(new MenuItemDetails(R.string.attach_docs, 106));

		// scheduled publishing is offered on a community's wall or on the user's own wall
		if ((owner_id < 0) || isMe()) {
			if (publish_date == null) menuItems.add(new MenuItemDetails(R.string.publishing, 107));
		}
		
		final AlertDialog alert = new AlertDialog.Builder(this)
		.setTitle(R.string.add_attachment)
		.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				int code = menuItems.get(item).code;

				// The attachment limit is checked for every choice except 107 and 109, which set a
				// date or insert a mention into the text rather than add an attachment; when the
				// check returns true the choice is dropped.
				if (code != 107)
					if (code != 109)
						if (Helper.checkLimitAttachments(WallPostActivity.this, attachments.size(), false, true))
							return;

				switch (code) {
					case 100:
						// Passes whether the wall is a community, plus owner_id, to the photo
						// chooser.
						PhotoChooser.requestPhoto(WallPostActivity.this, null, true, true, owner_id < 0, owner_id);
						break;
					case 101:
						createAttachAudioDialog();
						break;
					case 102:
						createAttachVideoDialog();
						break;
					case 103:
						Intent paintIntent = new Intent(WallPostActivity.this, PaintActivity.class);
						startActivityForResult(paintIntent, 8);
						break;
					case 104:
						// Without coarse location permission a request goes out with code 1, and
						// onRequestPermissionsResult continues on grant.
						if (ContextCompat.checkSelfPermission(WallPostActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(WallPostActivity.this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
						}
						else{
							getLocationWithCheck();
						}
						break;
					case 106:
						// On a community wall the user picks between their own documents and the
						// community's; elsewhere their own list opens directly.
						if (owner_id<0)
							createAttachDocsDialog();
						else
							showDocsActivity(false);
						break;
					case 107:
						showPublishDateActivity();
						break;
					case 108:
						showCreatePollActivity();
						break;
					case 109:
						showFriendsActivityForSelect();
						break;
				}
			}
		})
		.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Codes 0 and 2 open the user's audio or search; code 3, offered only on community walls,
	 * opens the community's audio.
	 */
	private void createAttachAudioDialog(){
		final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
		menuItems.add(new MenuItemDetails(R.string.your_audio, 0));
		menuItems.add(new MenuItemDetails(R.string.search_audio, 2));
		if (owner_id<0){
			menuItems.add(new MenuItemDetails(R.string.members_audio, 3));
		}
		final AlertDialog alert = new AlertDialog.Builder(this)
		.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (menuItems.get(item).code) {
				case 0:
					showAudioActivity(false);
					break;
				case 2:
					showSearchActivity(false);
					break;
				case 3:
					showAudioActivity(true);
					break;
				}
			}
		})
		.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Opens the audio list in select mode with request code 0, for the wall owner or for the
	 * session user.
	 */
	private void showAudioActivity(boolean use_owner){
		Intent intent = new Intent();
		intent.setClass(this, AudioActivity2.class);
		if (use_owner)
			intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		else
			intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(KApplication.session.getMid()));
		intent.putExtra("su.normedex.sovietkate.select_audio", true);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Video search returns with request code 6, audio search with 4; onActivityResult tells them
	 * apart by these codes.
	 */
	private void showSearchActivity(boolean movie){
		Intent intent = new Intent();
		intent.setClass(this, SearchActivity.class);
		if (movie){
			intent.putExtra("su.normedex.sovietkate.select_video", true);
			startActivityForResult(intent, 6);
		}
		else{
			intent.putExtra("su.normedex.sovietkate.select_audio", true);
			startActivityForResult(intent, 4);
		}
	}
	
	/**
	 * Code 0 opens the user's documents, code 1 the wall owner's.
	 */
	private void createAttachDocsDialog(){
		final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
		menuItems.add(new MenuItemDetails(R.string.attach_docs, 0));
		menuItems.add(new MenuItemDetails(R.string.members_audio, 1));
		
		final AlertDialog alert = new AlertDialog.Builder(this)
		.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (menuItems.get(item).code) {
					case 0:
						showDocsActivity(false);
						break;
					case 1:
						showDocsActivity(true);
						break;
				}
			}
		})
		.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Documents come back with request code 9 as a doc id and owner id.
	 */
	private void showDocsActivity(boolean use_owner){
		Intent intent=new Intent(this, DocsActivity2.class);
		if (use_owner)
			intent.putExtra("owner_id", owner_id);
		else
			intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
		intent.putExtra("select", true);
		startActivityForResult(intent, 9);
	}

	/**
	 * The chosen member returns with request code 13 and is inserted into the text as a mention.
	 */
	private void showFriendsActivityForSelect(){
		Intent intent = new Intent();
		intent.setClass(this, MembersActivity.class);
		intent.putExtra("su.normedex.sovietkate.only_members", true);
		startActivityForResult(intent, 13);
	}
	
	/**
	 * The poll is created for owner_id and comes back with request code 12.
	 */
	private void showCreatePollActivity(){
		Intent intent = new Intent();
		intent.setClass(this, PollCreateActivity.class);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		startActivityForResult(intent, 12);
	}
	
	private void showGoogleMapsActivity(){
		Intent intent = new Intent();
		intent.setClass(this, GoogleMapsActivity.class);
		startActivityForResult(intent, GoogleMapsActivity.CHOOSE_LOCATION);
	}
	
	/**
	 * Codes 0 and 2 open the user's or the community's videos through attachVideo; code 1 opens
	 * video search.
	 */
	private void createAttachVideoDialog(){
		final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
		menuItems.add(new MenuItemDetails(R.string.your_video, 0));
		menuItems.add(new MenuItemDetails(R.string.search_video, 1));
		if (owner_id<0){
			menuItems.add(new MenuItemDetails(R.string.members_audio, 2));
		}
		final AlertDialog alert = new AlertDialog.Builder(this)
		.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (menuItems.get(item).code) {
				case 0:
					attachVideo(false);
					break;
				case 1:
					showSearchActivity(true);
					break;
				case 2:
					attachVideo(true);
					break;
				}
			}
		})
		.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Video lists return with request code 3, carrying video_id and owner_id.
	 */
	private void attachVideo(boolean use_owner){
		Intent intent = new Intent();
		intent.setClass(this, VideoActivity2.class);
		if (use_owner)
			intent.putExtra("su.normedex.sovietkate.user_id", owner_id);
		else
			intent.putExtra("su.normedex.sovietkate.user_id", Long.parseLong(KApplication.session.getMid()));
		intent.putExtra("su.normedex.sovietkate.select_video", true);
		startActivityForResult(intent, 3);
	}
	
	/**
	 * Joins the enabled export targets with a comma: both on gives both names, only the second
	 * gives its name alone, and none gives an empty string rather than null.
	 */
	private String getExportString(){
		boolean[] values=getExportValues();
		String export="";
		if (values[0]){
			export+="twitter";
		}
		if (values[1]){
			if (!export.equals("")) export+=",";
			export+="facebook";
		}
		return export;
	}
	
	/**
	 * Both targets default to on when no preference has been saved.
	 */
	private boolean[] getExportValues(){
		boolean[] ret={true, true};
		SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(this);
		ret[0]=p.getBoolean("export_twitter", true);
		ret[1]=p.getBoolean("export_facebook", true);
		return ret;
	}
	
	/**
	 * commit writes synchronously, so the next getExportValues call sees the new values.
	 */
	private void saveExportValues(boolean twitter, boolean facebook){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean("export_twitter", twitter);
		editor.putBoolean("export_facebook", facebook);
		editor.commit();
	}
	
	/**
	 * Zero also counts as the user's own wall; otherwise the id is compared as a string with the
	 * session id.
	 */
	private boolean isMe(){
		return owner_id==0 || Long.toString(owner_id).equals(KApplication.session.getMid());
	}
	
	/**
	 * Shows the discard dialog as a side effect and returns true so the caller stops; a draft with
	 * only attachments is not guarded.
	 */
	private boolean thereIsText() {
		if (!tb_new_post_text.getText().toString().equals("")){
			showCancelConfirmDialog();
			return true;
		}
		return false;
	}
	
	/**
	 * Back is swallowed while the confirm dialog asks whether to drop typed text.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (thereIsText()) return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onGoHome() {
		if (thereIsText()) return;
		super.onGoHome();
	}
	
	/**
	 * Yes closes the activity; No or a touch outside keeps the draft.
	 */
	private void showCancelConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.post_comment_confirmation)
		.setPositiveButton(R.string.dialog_cancel_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		})
		.setNegativeButton(R.string.dialog_cancel_no, null);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * The options screen returns the URIs with resize and rotation choices under request code 7.
	 */
	private void editPhotoBeforeUpload(ArrayList<Uri> uri) {
		Intent photoUploadOptionsIntent = new Intent(this, PhotoUploadOptionsActivity.class);
		photoUploadOptionsIntent.putExtra("uris", uri);
		startActivityForResult(photoUploadOptionsIntent, 7);
	}
	
	/**
	 * Uploads several photos one after another: index starts at -1, and each success attaches the
	 * photo on the UI thread and moves to the next URI. Non-image URIs are skipped, the chain
	 * stops when the activity is closing, and the notification is cancelled after the last one.
	 */
	class MultiUploader{
		ArrayList<Uri> uris;
		int index=-1;
		int resizeOption;
		public MultiUploader(ArrayList<Uri> uris, int resizeOption){
			this.uris=uris;
			this.resizeOption=resizeOption;
		}
		
		protected UploadCallback cyclicUploadCallback = new UploadCallback() {
			@Override
			public void success(final ArrayList<Photo> new_photos) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						photoAttachmentsUploaded(new_photos);
						uploadNextPhoto();
					}
				});
			}
		};
		
		private void uploadNextPhoto(){
			index++;
			if (index>=uris.size()){
				displayToast(R.string.photo_upload_success_wall);
				PhotoUploadNotification.cancel();
				return;
			}
			if (isFinishing()) return;
			String title = getText(R.string.processing_photo) + " " + (index+1) + "/" + uris.size();
			Uri uri = uris.get(index);
			String mimeType = getContentResolver().getType(uri);
			Log.i("Kate.WallPostActivity", "type=" + mimeType);
			if (mimeType!=null && mimeType.startsWith("image/")){
				WallUploader uploader=new WallUploader(WallPostActivity.this, uri, owner_id, resizeOption, cyclicUploadCallback, null, title);
				// The shared notification must stay up between files, so each uploader leaves it
				// and the chain cancels it at the end.
				uploader.cancel_notification=false;
				uploader.upload();
			}
			else{
				uploadNextPhoto();
			}
		}
		
		public void start(){
			displayToast(R.string.uploading_photo);
			uploadNextPhoto();
		}
	}
	
	/**
	 * Each block below fires only for its own request code with RESULT_OK; PhotoChooser handles
	 * its codes first. Any exception is reported instead of crashing, and the badge is refreshed
	 * at the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);
			
			if (requestCode==0 && resultCode==RESULT_OK){
				// A comma-separated "audios" extra attaches several tracks; otherwise a single
				// audio id and owner id pair is used.
				String audios=data.getStringExtra("audios");
			    if (audios!=null && audios.length()>0) {
			    	for (String a : audios.split(",")) {
			    		attachments.add(a);
						attachments_objects.add("audio");
			    	}
			    } else {
			    	Long audio_id=data.getLongExtra("audio_id", 0);
					// This local owner_id shadows the field, so the wall owner is not changed by a
					// result.
					Long owner_id=data.getLongExtra("owner_id", 0);
					Log.i("Kate.WallPostActivity", "attached_audio_id="+audio_id+" attached_owner_id="+owner_id);
					String attached_audio_id="audio"+owner_id+"_" + audio_id;
					attachments.add(attached_audio_id);
					attachments_objects.add("audio");
			    }
				Toast.makeText(getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
			}
			
			if (requestCode==4 && resultCode==RESULT_OK){
				String audios=data.getStringExtra("audios");
			    if (audios!=null && audios.length()>0) {
			    	for (String a : audios.split(",")) {
			    		attachments.add(a);
						attachments_objects.add("audio");
			    	}
			    } else {
			    	Long audio_id=data.getLongExtra("audio_id", 0);
					Long owner_id=data.getLongExtra("owner_id", 0);
					Log.i("Kate.WallPostActivity", "attached_audio_id="+audio_id+" attached_audio_owner_id="+owner_id);
					String attached_audio_id="audio"+owner_id+"_" + audio_id;
					attachments.add(attached_audio_id);
					attachments_objects.add("audio");
			    }
				Toast.makeText(getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
			}
			
			if (requestCode==6 && resultCode==RESULT_OK){
				Long video_id=data.getLongExtra("video_id", 0);
				Long owner_id=data.getLongExtra("owner_id", 0);
				Log.i("Kate.WallPostActivity", "attached_video_id="+video_id+" attached_video_owner_id="+owner_id);
				String attached_video_id="video"+owner_id+"_" + video_id;
				attachments.add(attached_video_id);
				attachments_objects.add("video");
				Toast.makeText(getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
			}
			
			if (requestCode==3 && resultCode==RESULT_OK){
				Long video_id=data.getLongExtra("video_id", 0);
				Long owner_id=data.getLongExtra("owner_id", 0);
				Log.i("Kate.WallPostActivity", "attached_video_id = " + video_id + " attached_owner_id" + owner_id);
				String attached_video_id="video"+owner_id+"_" + video_id;
				attachments.add(attached_video_id);
				attachments_objects.add("video");
				Toast.makeText(getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
			}
			
			if (requestCode == 7 && resultCode == RESULT_OK) {
				ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
				// The resize option defaults to 2; rotation is passed only for a single file, as
				// MultiUploader takes no rotation.
				int resizeOption = data.getIntExtra("resize_option", 2);
				int rotation = data.getIntExtra("rotate", 0);
				displayToast(R.string.uploading_photo);
				if (uris.size() == 1) {
					WallUploader uploader = new WallUploader(WallPostActivity.this, uris.get(0), owner_id, resizeOption, uploadCallback, rotation, null);
					uploader.upload();
				} else {
					MultiUploader multiUploader = new MultiUploader(uris, resizeOption);
					multiUploader.start();
				}
			}

			if (requestCode == 8 && resultCode == RESULT_OK) {
			    Uri uri=Uri.parse(data.getStringExtra("uri"));
				displayToast(R.string.uploading_photo);
				// A painted image is uploaded with resize option 0 and no rotation.
				WallUploader uploader=new WallUploader(this, uri, owner_id, 0, uploadCallback, 0, null);
				uploader.upload();
			}
			
			if (requestCode == 9 && resultCode == RESULT_OK) {
				Long doc_id=data.getLongExtra("doc_id", 0);
				Long owner_id=data.getLongExtra("owner_id", 0);
				String attached_doc_id="doc"+owner_id+"_" + doc_id;
				attachments.add(attached_doc_id);
				attachments_objects.add("doc");
			}

			// The map result is read only when the map screen is supported.
			if (Helper.isGoogleMapsSupported() && requestCode == GoogleMapsActivity.CHOOSE_LOCATION && resultCode == RESULT_OK) {
				updateLocation(data.getStringExtra("latitude"), data.getStringExtra("longitude"));
			}
			
			// A returned date of 0 leaves the current value; the layout is refreshed either way.
			if (requestCode == 11 && resultCode == RESULT_OK) {
				Long publish_date=data.getLongExtra("publish_date", 0);
				if (publish_date>0)
					this.publish_date=publish_date;
				updatePublishDateLayout();
			}
			
			if (requestCode==12 && resultCode==RESULT_OK){
				Long poll_id=data.getLongExtra("poll_id", 0);
				Long owner_id=data.getLongExtra("owner_id", 0);
				String attached_poll_id="poll"+owner_id+"_" + poll_id;
				attachments.add(attached_poll_id);
				attachments_objects.add("poll");
			}
			
			if (requestCode==13 && resultCode==RESULT_OK){
				Long member_id=data.getLongExtra("su.normedex.sovietkate.member_id", 0);
				// For member 5 after the text "Hello" with the cursor at the end, the char before
				// is 'o', so " *id5" is inserted with a leading space; the stored name follows in
				// parentheses, or a single space when the user is not in the database.
				if (member_id!=null & member_id>0){
					Editable text=tb_new_post_text.getText();
					int cursorPosition=tb_new_post_text.getSelectionEnd();
					String id = (text.length() == 0 || cursorPosition <= 0 || text.charAt(cursorPosition - 1) == ' ') ? "*id" + member_id : " *id" + member_id;
					User user = KApplication.db.fetchUser(member_id);
					//the mention is followed by the member's name, if known, and a space
					text.insert(cursorPosition, id + (user != null ? " (" + user.first_name + " " + user.last_name + ") " : " "));
				}
			}
			
			UpdateAttachmentsCount();
		}
		catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	/**
	 * A null text becomes empty; smiles are rendered, the cursor goes to the end, and the post's
	 * stored attachments are appended through attachmentsToStrings. A failure is reported, and the
	 * badge is refreshed regardless.
	 */
	private void showPost(){
		try{
			if (post_text == null)
				post_text = "";

			SpannableStringBuilder ssb = new SpannableStringBuilder(post_text);
			SmileHelper.insertSmiles(this, post_text, ssb, false);
			tb_new_post_text.setText(ssb);
			tb_new_post_text.setSelection(post_text.length(), post_text.length());
			Long mid = Long.parseLong(KApplication.session.getMid());
			ArrayList<Attachment> att = KApplication.db.fetchAttachments(0, _id, mid, false);
			attachmentsToStrings(att, attachments, attachments_objects);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		UpdateAttachmentsCount();
	}
	
	/**
	 * Passes the current date, which may be null, and expects the choice back under request code
	 * 11.
	 */
	private void showPublishDateActivity(){
		Intent intent=new Intent();
		intent.setClass(this, PublishDateActivity.class);
		intent.putExtra("su.normedex.sovietkate.publish_date", publish_date);
		startActivityForResult(intent, 11);
	}
	
	/**
	 * Only ACTION_SEND intents are read; image types start an upload, other non-text types are
	 * ignored, and a null type is treated as text.
	 */
	private void displaySharedContent(){
		try{
			if (blocked) return;
			
			Intent intent = getIntent();
			String action = intent.getAction();
			if(action!=null && action.equals(Intent.ACTION_SEND)){
				String type = intent.getType();
				Bundle extras=intent.getExtras();
				if (type!=null && !type.startsWith("text/")){
					if (type.startsWith("image/")){ 
						displaySharedImage(extras);
					}
					return;
				}
				displaySharedText(extras);
			}
		}
		catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	/**
	 * The single shared stream is wrapped in a list and sent to the upload options screen.
	 */
	private void displaySharedImage(Bundle extras){
		Object image=extras.get(Intent.EXTRA_STREAM);
		Uri uri=(Uri)image;
		
		ArrayList<Uri> uris=Helper.makeUriList(uri);
		editPhotoBeforeUpload(uris);
	}
	
	/**
	 * A text that is only a link becomes a link attachment, with the subject, if present, as the
	 * post text; other text is kept and its first link is attached.
	 */
	private void displaySharedText(Bundle extras){	
		Object o = null;
		if (extras != null)
			o = extras.get(Intent.EXTRA_TEXT);
		String text=null;
		if (o != null) text = o.toString();
		
		if (text != null) {
			if (Helper.isLink(text)){
				Object subject = null;
			    if (extras != null)
			    	subject = extras.get(Intent.EXTRA_SUBJECT);
				tb_new_post_text.setText((subject != null) ? subject.toString() : text);
				attachments.add(fixHttpString(text));
				attachments_objects.add("link");
			} else {
				tb_new_post_text.setText(text);
				extractLinkFromSharedText(text);
			}
		}
	}
	
	private String fixHttpString(String link){
		if (!link.startsWith("http"))
			return "http://" + link;
		else
			return link;
	}
	
	/**
	 * Only the first link found in the text is attached.
	 */
	private void extractLinkFromSharedText(String text) {
		ArrayList<String> links = Helper.extractUrl(text, false);
		if (links != null && links.size() > 0) {
			attachments.add(fixHttpString(links.get(0)));
			attachments_objects.add("link");
		}
	}
	
	/**
	 * Shows how far past 29035 characters the text is: 29040 characters displays "-5"; at or under
	 * the limit the counter is hidden.
	 */
	class TextChangedListener implements TextWatcher{
			
		@Override
		public void afterTextChanged(Editable s) {
			if (counter==null) return;
			int l = s.toString().length();
			if (l>29035){
				counter.setVisibility(View.VISIBLE);
				counter.setText(Integer.toString(29035-l));
			}
			else{
				counter.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
	}
}
