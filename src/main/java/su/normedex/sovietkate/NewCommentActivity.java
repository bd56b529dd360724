/*
 * Lets the user write a new comment, or edit an existing one, on a photo, wall post, video, note,
 * group topic or market item, with optional attachments, smiles and stickers. onCreate reads the
 * target ids, the comment type and any reply info from the Intent, prefills the text, and in edit
 * mode loads the serialized Comment. Picker screens report back through onActivityResult, which
 * appends to the two static parallel lists attachments and attachments_objects. send() runs
 * createComment or editComment on a background thread; callback_save or callback_save2 then either
 * finishes the activity or unlocks the UI. The static lists are cleared in onCreate, after a
 * successful save and in onDestroy, so one screen's attachments are not carried into the next.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.SmileHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.photoupload.WallUploader;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.smile.SmilePagerAdapter;

public class NewCommentActivity extends BaseActivity{

	/**
	 * Filled only for group topic comments (type 4), where index i of replyCids belongs to index i
	 * of replyUsers. onCreate uses them to prefix the text with names, and send() uses them to
	 * turn "name," into "[post<cid>|name],".
	 */
	ArrayList<String> replyCids = null;
	ArrayList<String> replyUsers = null;

	private EditText tb_new_comment_text;
	/**
	 * Assigned in send() and read later by the background thread, so it holds the final, rewritten
	 * message rather than the raw field text.
	 */
	private String text="";
	/**
	 * Attachment ids built as type + owner + "_" + id, for example "audio10_20". Each add made
	 * directly in this class is paired with one add to attachments_objects, so both lists keep the
	 * same order. Being static, the list outlives the activity and must be cleared explicitly.
	 */
	static ArrayList<String> attachments =new ArrayList<String>();
	/**
	 * вложения в виде объектов
	 */
	static ArrayList<Object> attachments_objects=new ArrayList<Object>();
    private TextView tv_attachments_count;
    private View ff_attachments_count_placeholder;
	/**
	 * Parsed from the "pid" extra. It is the id of the item being commented on, whatever
	 * comment_type is.
	 */
	private Long content_id;
	private Long owner_id;
	private boolean edit;
	/**
	 * Id of the comment being edited. It is read from the Intent and used only when edit is true.
	 */
	private long cid;
	/**
	 * 0 photo, 1 wall post, 2 video, 3 note, 4 group topic, 5 market item, matching the branches
	 * in createComment and editComment.
	 */
	private int comment_type;
	private Long reply_to_cid;
	private String reply_to_user_name;
	private ImageButton btn_add_attachment;
	private ImageButton btn_attachments;
    private ImageButton btn_post_settings;
    private Button btn_new_comment_save;
    /**
     * Set only by the settings dialogs. createComment reads it; editComment receives it but does
     * not pass it on.
     */
    private Long from_group=null; //1 — от имени группы, 0 — от имени пользователя; для комментария на стене — id выбранной группы или null
    private ImageButton add_smile;

	/**
	 * A plain save sends with no sticker. Stickers go through the smile keyboard listener instead.
	 */
	private View.OnClickListener save_OnClickListerer = new View.OnClickListener() {
		public void onClick(View view) {
            send(null);
		}
	};


	/**
	 * Used for edits, where the session reports a Boolean. On true it finishes with RESULT_OK. The
	 * lists are cleared after finish() still runs, because finish() only schedules the close.
	 */
	private Callback callback_save2 = new Callback(this) {

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			disableFieldAndButtonsInUI(false);
		}

		@Override
		public void ready(Object data) {
            Boolean new_comment_posted=(Boolean)data;

			if (new_comment_posted) {
				runOnUiThread(new Runnable(){
					public void run() {
						showProgressBar(false);
						setResult(RESULT_OK);

						finish();
						attachments.clear();attachments_objects.clear();
					}});
			} else {//разблокировать UI
				showProgressBar(false);
				disableFieldAndButtonsInUI(false);
			}
		}
	};

	/**
	 * Dispatches on comment_type to the matching session call and passes the static attachments
	 * list. Only the wall call gets from_group as it is (a group id or null, from
	 * createGroupsDialog). The others get a boolean that is true only when from_group equals 1: 1L
	 * gives true, while 0L or null give false. Note comments send no reply id, attachments or
	 * sticker. Topic comments negate owner_id, so owner -123 becomes group 123. Any other type
	 * calls nothing.
	 */
	public static void createComment(int comment_type, Long owner_id,Long content_id,String text,Long reply_to_cid,Long from_group,Integer sticker_id, Callback callback,Activity activity){
		boolean from_group_bool=false;
		if (from_group!=null && from_group==1)
			from_group_bool=true;

		if (comment_type==1){ //коммент к записи на стене
			KApplication.session.createWallComment(owner_id, content_id, text,reply_to_cid,attachments,from_group,sticker_id,callback,activity);
		}else if (comment_type==0){ //коммент к фотографии
			KApplication.session.createPhotoComment(content_id, owner_id, text, reply_to_cid, attachments, from_group_bool,sticker_id,callback,activity);
		}else if (comment_type==3){ //коммент к заметке
			KApplication.session.createNoteComment(content_id, owner_id, text, callback,activity);
		}else if (comment_type==2){ //коммент к видео
			KApplication.session.createVideoComment(content_id, owner_id, text, reply_to_cid, attachments, from_group_bool,sticker_id, callback,activity);
		}else if (comment_type==4){ //коммент к топику в группе
			KApplication.session.createGroupTopicComment(-owner_id, content_id, text, attachments,from_group_bool,sticker_id, callback,activity);
		}else if (comment_type==5){ //коммент к товару
			KApplication.session.createMarketComment(owner_id, content_id, text,reply_to_cid,attachments, from_group_bool, sticker_id, callback,activity);
		}
	}

	/**
	 * Same dispatch as createComment, with the comment id cid added. reply_to_cid and from_group
	 * are accepted but not used by any branch. As in createComment, topic edits pass -owner_id.
	 */
	public static void editComment(int comment_type, Long owner_id,Long content_id,String text,Long reply_to_cid,Long from_group, Callback callback,Activity activity,long cid){
		if (comment_type==1){ //коммент к записи на стене
			KApplication.session.editWallComment(cid, owner_id, text, attachments, callback,activity);
		}else if (comment_type==0){ //коммент к фотографии
			KApplication.session.editPhotoComment(cid, content_id, owner_id, text, attachments, callback,activity);
		}else if (comment_type==3){ //коммент к заметке
			KApplication.session.editNoteComment(cid, owner_id, text,  callback,activity);
		}else if (comment_type==2){ //коммент к видео
			KApplication.session.editVideoComment(cid, owner_id, text, attachments, callback,activity);
		}else if (comment_type==4){ //коммент к топику в группе
			KApplication.session.editGroupTopicComment(cid, -owner_id, content_id, text, attachments, callback,activity);
		}else if (comment_type==5) { //коммент к товару
            KApplication.session.editMarketComment(cid, owner_id, text, attachments, callback, activity);
        }
	}

    /**
     * Used for new comments. The session returns either one Long id or a list of ids. With exactly
     * two ids, for example [555, 444], the result Intent carries comment_id=555 and
     * parent_comment_id=444; otherwise only RESULT_OK is set. An empty list unlocks the UI so the
     * user can retry.
     */
    private Callback callback_save = new Callback(this){

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			disableFieldAndButtonsInUI(false);
		}

        @Override
		public void ready(Object data) {
            final ArrayList<Long> ids=new ArrayList<Long>();
            if (data instanceof ArrayList<?>){
                // Raw cast: the list elements are taken to be Long ids, because they are later
                // read with ids.get(0) as Long extras.
                ids.addAll((ArrayList)data);
            }else
                ids.add((Long)data);

			if (ids.size()>0) {
                runOnUiThread(new Runnable(){
					public void run() {
						showProgressBar(false);
                        if (ids.size()==2){
                            Intent data=new Intent();
                            data.putExtra("comment_id",ids.get(0));
                            data.putExtra("parent_comment_id",ids.get(1));
                            setResult(RESULT_OK, data);
                        }else
                            setResult(RESULT_OK);

                        finish();
                        attachments.clear();attachments_objects.clear();
					}});
			} else {//разблокировать UI
				showProgressBar(false);
				disableFieldAndButtonsInUI(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_comment_activity);
        setHeaderTitle(R.string.add_comment);
        // A previous instance may have left entries in the static lists, so they are emptied
        // before anything is added.
        attachments.clear();attachments_objects.clear();
		tb_new_comment_text=(EditText) findViewById(R.id.tb_new_comment_text);

		btn_new_comment_save=(Button) findViewById(R.id.btn_new_comment_save);
		btn_new_comment_save.setOnClickListener(save_OnClickListerer);
		tv_attachments_count=(TextView) findViewById(R.id.tv_new_comment_attachments_count);

        ff_attachments_count_placeholder=findViewById(R.id.ff_attachments_count_placeholder);
		btn_add_attachment=(ImageButton) findViewById(R.id.btn_add_attachment);
		btn_add_attachment.setOnClickListener(add_attachment_OnClickListerer);
		btn_attachments=(ImageButton) findViewById(R.id.btn_attachments);
		btn_attachments.setOnClickListener(attachments_OnClickListerer);
        btn_post_settings=(ImageButton) findViewById(R.id.btn_post_settings);
        add_smile=(ImageButton) findViewById(R.id.btn_add_smile);

        // The "pid" and "owner_id" extras are required strings. Long.parseLong throws
        // NumberFormatException if either is missing.
        content_id=Long.parseLong(getIntent().getStringExtra("su.normedex.sovietkate.pid"));
		owner_id=Long.parseLong(getIntent().getStringExtra("su.normedex.sovietkate.owner_id"));
        comment_type=getIntent().getIntExtra("su.normedex.sovietkate.comment_type",0);

		String reply_to_cid_str=getIntent().getStringExtra("su.normedex.sovietkate.reply_to_cid");
		if (reply_to_cid_str!=null)
			reply_to_cid=Long.parseLong(reply_to_cid_str);

		reply_to_user_name=getIntent().getStringExtra("su.normedex.sovietkate.reply_to_user_name");
		if (comment_type==4){
			replyCids=getIntent().getStringArrayListExtra("su.normedex.sovietkate.replyCids");
			replyUsers=getIntent().getStringArrayListExtra("su.normedex.sovietkate.replyUsers");
		}
        String text=getIntent().getStringExtra("text");
        if (text==null)
            text="";
		// Builds a reply prefix. For example, replyUsers ["Ann","Bob"], reply_to_user_name "Carl"
		// and text "hi" give "Ann, Bob, Carl, hi". Null or empty entries in replyUsers are
		// skipped.
		if (reply_to_user_name!=null){
			String reply_to_user_name_str="";
			if (replyUsers!=null){
				for (String s:replyUsers)
					if (s!=null && s.length()>0)
						reply_to_user_name_str+=s+", ";
			}
			reply_to_user_name_str+=reply_to_user_name+", ";
            text=reply_to_user_name_str+text;
		}

        tb_new_comment_text.setText(text);
        // Places the cursor after the prefix so typing continues the reply.
        tb_new_comment_text.setSelection(text.length());
        // Renders smile codes already in the prefilled text as images inside the editable.
        SmileHelper.insertSmiles(this, text, tb_new_comment_text.getText(), false);

		// Read after the prefill: in edit mode fillForEdit replaces that text with the stored
		// message.
		edit=getIntent().getBooleanExtra("su.normedex.sovietkate.edit",false);
		cid=getIntent().getLongExtra("su.normedex.sovietkate.cid",0);
		if (edit)
			setHeaderTitle(R.string.edit_comment);

		// The attach button is shown for every comment type except notes (3), which createComment
		// sends without attachments.
		if (comment_type==4 || comment_type==1 || comment_type==0 || comment_type==2 || comment_type==5){
			btn_add_attachment.setVisibility(View.VISIBLE);
        }

        // && binds tighter than ||, so the settings button shows for a new non-note comment on a
        // group page (owner_id negative), or for any new topic or wall comment.
        if (comment_type!=3 && !edit && owner_id<0 || (comment_type==4 && !edit) || (comment_type==1 && !edit)) { //настройки групп/admin-editor
            btn_post_settings.setVisibility(View.VISIBLE);
            btn_post_settings.setOnClickListener(settings_OnClickListerer);
        }

        // Must run after the views are bound and edit is read, because it writes into the text
        // field and the attachment badge.
        fillForEdit();
		smileKeyboard=new SmileKeyboard();
		// The last argument is false only for note comments.
		smileKeyboard.init(this,add_smile,listener,(comment_type!=3));
		smileKeyboard.registerEditText(tb_new_comment_text);
	}

	/**
	 * Request code 7: PhotoUploadOptionsActivity returns "uris", "resize_option" and "rotate",
	 * which onActivityResult uses to start the upload.
	 */
	private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
		Intent data=new Intent(this,PhotoUploadOptionsActivity.class);
		data.putExtra("uris",uris);
		startActivityForResult(data,7);
	}

    /**
     * Selecting a sticker sends the comment at once through send(stickerId), together with
     * whatever text is typed.
     */
    SmilePagerAdapter.SmileSelectedListener listener=new SmilePagerAdapter.SmileSelectedListener() {
        @Override
        public void selected(String text) {
            addSmile(text);
        }

        @Override
        public void backspace() {
            SmileHelper.sendBackspace(tb_new_comment_text);
        }

        @Override
        public void stickerSelected(Integer stickerId) {
            send(stickerId);
        }

        @Override
        public void stickersConfigure() {
            showMyStickersActivity();
        }
    };

    /**
     * Renders the smile into its own span builder, then inserts it at the selection end. Any
     * selected text is kept, not replaced.
     */
    private void addSmile(String text) {
        SpannableStringBuilder ssb=new SpannableStringBuilder(text);
        SmileHelper.insertSmiles(this, text, ssb, false);
        tb_new_comment_text.getText().insert(tb_new_comment_text.getSelectionEnd(), ssb);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is offered to PhotoChooser first, which may call photoChooserCallback. The
		// request-code branches below then run independently.
		PhotoChooser.onActivityResult(NewCommentActivity.this,requestCode, resultCode, data, photoChooserCallback);
		// Code 0 comes from AudioActivity2 (own or group audio). A comma-separated "audios" extra
		// is added id by id as given. Otherwise one id is built, for example owner 10 and id 20
		// give "audio10_20".
		if(requestCode==0 && resultCode==RESULT_OK){
            String aids=data.getStringExtra("audios");
            if (aids!=null && aids.length()>0){
                for (String aid:aids.split(",")){
                    attachments.add(aid);
                    attachments_objects.add("audio");
                }
            }else {
                Long attached_audio_id = data.getLongExtra("audio_id", 0);
                Long attached_audio_owner_id = data.getLongExtra("owner_id", 0);
                Log.i("Kate.NewCommentActivity", "attached_audio_id=" + attached_audio_id + " attached_owner_id=" + attached_audio_owner_id);
                String audio = "audio" + attached_audio_owner_id + "_" + attached_audio_id;
                attachments.add(audio);
                attachments_objects.add("audio");
            }
			Toast.makeText(getApplicationContext(), R.string.added_audio_attachment, Toast.LENGTH_LONG).show();
		}
		// Code 4 is the audio search result, handled the same way as code 0.
		if(requestCode==4 && resultCode==RESULT_OK){
            String aids=data.getStringExtra("audios");
            if (aids!=null && aids.length()>0){
                for (String aid:aids.split(",")){
                    attachments.add(aid);
                    attachments_objects.add("audio");
                }
            }else {
                Long attached_audio_id = data.getLongExtra("audio_id", 0);
                Long attached_audio_owner_id = data.getLongExtra("owner_id", 0);
                Log.i("Kate.NewCommentActivity", "attached_audio_id=" + attached_audio_id + " attached_audio_owner_id=" + attached_audio_owner_id);
                String audio = "audio" + attached_audio_owner_id + "_" + attached_audio_id;
                attachments.add(audio);
                attachments_objects.add("audio");
            }
			Toast.makeText(getApplicationContext(), R.string.added_audio_attachment, Toast.LENGTH_LONG).show();
		}
		// Code 6 is a video picked in search; code 3 below is one picked in VideoActivity2. Owner
		// -5 and id 7 give "video-5_7".
		if (requestCode==6 && resultCode==RESULT_OK){
            Long attached_video_id = data.getLongExtra("video_id", 0);
            Long attached_video_owner_id = data.getLongExtra("owner_id", 0);
            Log.i("Kate.NewCommentActivity", "attached_video_id=" + attached_video_id + " attached_video_owner_id=" + attached_video_owner_id);
            String video = "video" + attached_video_owner_id + "_" + attached_video_id;
            attachments.add(video);
            attachments_objects.add("video");
            Toast.makeText(getApplicationContext(), R.string.added_video_attachment, Toast.LENGTH_LONG).show();
        }
        if (requestCode==3 && resultCode==RESULT_OK){
            Long attached_video_id = data.getLongExtra("video_id", 0);
            Long attached_video_owner_id = data.getLongExtra("owner_id", 0);
            Log.i("Kate.NewCommentActivity", "attached_video_id = " + attached_video_id + " attached_owner_id" + attached_video_owner_id);
            String video = "video" + attached_video_owner_id + "_" + attached_video_id;
            attachments.add(video);
            attachments_objects.add("video");
            Toast.makeText(getApplicationContext(), R.string.added_video_attachment, Toast.LENGTH_LONG).show();
        }
        // Code 7 starts uploads. A single uri goes straight to WallUploader with the chosen
        // rotation. Several uris go to MultiUploader, which uploads them one after another and
        // passes no rotation.
        if(requestCode==7 && resultCode==RESULT_OK){
			final ArrayList<Uri> uris=(ArrayList<Uri>)data.getSerializableExtra("uris");
			// Defaults apply when the options screen omits them: resize option 2 and no rotation.
			int resize_option=data.getIntExtra("resize_option",2);

			//повернуть на заданный угол
			int rotate=data.getIntExtra("rotate", 0);

			displayToast(R.string.uploading);
			if(uris.size()==1){
                new WallUploader(this, uris.get(0), owner_id, resize_option,uploadCallback, rotate, null).upload();
			}else{
				new MultiUploader(uris,resize_option).start();
			}
		}
        // Code 9 is a document from DocsActivity2. It is added without a toast, unlike audio and
        // video.
        if (requestCode==9 && resultCode==RESULT_OK){
            Long did=data.getLongExtra("doc_id",0);
            String doc="doc"+ data.getLongExtra("owner_id", 0) + "_" + did;
            attachments.add(doc);
            attachments_objects.add("doc");
        }
        // Code 10 returns from MyStickersActivity and is handled whatever the resultCode. Missing
        // data falls back to SmileKeyboard.NO_PAGE.
        if (requestCode==10){
            int page= SmileKeyboard.NO_PAGE;
            if (data!=null){
                page=data.getIntExtra("index",SmileKeyboard.NO_PAGE);
            }
            smileKeyboard.updatePages(page);
        }
		// Runs after every result, canceled ones included, so the badge matches the list.
		UpdateAttachmentsCount();
	}

	/**
	 * Shows the attachment count and hides the badge placeholder when it is zero. It then calls
	 * Helper.checkLimitAttachments with comment_type != 4 and false as its last two arguments,
	 * where the add dialog passes true.
	 */
	private void UpdateAttachmentsCount(){
		if (tv_attachments_count==null)
			return;
		if (attachments==null)
			return;

		tv_attachments_count.setText(String.valueOf(attachments.size()));
        ff_attachments_count_placeholder.setVisibility((attachments.size()>0) ? View.VISIBLE : View.GONE);

		Helper.checkLimitAttachments(this, attachments.size(), comment_type!=4, false);
	}

	private View.OnClickListener add_attachment_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createAddAttachmentDialog();
		}
	};

	/**
	 * Opens the attachment list without expecting a result. That screen is refreshed through
	 * AttachmentsActivity.attachmentsChanged() when photos arrive.
	 */
	private View.OnClickListener attachments_OnClickListerer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(NewCommentActivity.this, AttachmentsActivity.class);
			intent.putExtra("su.normedex.sovietkate.comment_attachments", true);
			startActivity(intent);
		}
	};

	/**
	 * The item codes 100, 101, 102 and 106 select the handler, not the list position. The limit
	 * check runs before any choice and aborts the dialog action when it returns true.
	 */
	private void createAddAttachmentDialog()
	{
		MenuItemDetails mi;
		final ArrayList<MenuItemDetails> menuItems=new ArrayList<MenuItemDetails>();

		mi=new MenuItemDetails(R.string.photo, 100);
        menuItems.add(mi);

        mi=new MenuItemDetails(R.string.audio, 101);
        menuItems.add(mi);

		mi=new MenuItemDetails(R.string.video, 102);
		menuItems.add(mi);

		mi=new MenuItemDetails(R.string.doc, 106);
		menuItems.add(mi);

        AlertDialog ad=new AlertDialog.Builder(this)
                .setTitle(R.string.attach)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Helper.checkLimitAttachments(NewCommentActivity.this, attachments.size(), comment_type != 4, true))
                            return;

                        MenuItemDetails mi = menuItems.get(which);
                        int code = mi.code;
                        switch (code) {
                            case 100:
                                // Passes owner_id < 0 and the owner id, so the chooser knows
                                // whether the comment is on a group page.
                                PhotoChooser.requestPhoto(NewCommentActivity.this, null, true, true,owner_id<0, owner_id);
                                break;
                            case 101:
                                createAttachAudioDialog();
                                break;
                            case 102:
                                createAttachVideoDialog();
                                break;
                            case 106:
                                // On a group page the user first chooses between their own
                                // documents and the group's; otherwise their own documents open
                                // directly.
                                if (owner_id<0)
                                    createAttachDocsDialog();
                                else
                                    showDocsActivity(false);
                                break;
                        }

                    }
                })
                .create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
	}

    /**
     * Code 0 lists the current user's documents and code 1 lists the group's.
     */
    private void createAttachDocsDialog(){
        MenuItemDetails mi;
        final ArrayList<MenuItemDetails> menuItems=new ArrayList<>();
        mi=new MenuItemDetails(R.string.doc, 0);menuItems.add(mi);
        mi=new MenuItemDetails(R.string.in_group, 1);menuItems.add(mi);

        AlertDialog ad=new AlertDialog.Builder(this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MenuItemDetails mi = menuItems.get(which);
                        switch (mi.code){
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
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

	/**
	 * Codes are matched rather than positions, because the group item (code 3) is added only when
	 * owner_id is negative. Own audio returns as code 0 and search as code 4.
	 */
	private void createAttachAudioDialog() {
		MenuItemDetails mi;
        final ArrayList<MenuItemDetails> menuItems=new ArrayList<>();

		mi=new MenuItemDetails(R.string.own_items, 0);menuItems.add(mi);

		mi=new MenuItemDetails(R.string.search_items, 2);menuItems.add(mi);

        if (owner_id<0){
            mi=new MenuItemDetails(R.string.in_group, 3);menuItems.add(mi);
        }

		AlertDialog ad=new AlertDialog.Builder(this)
				.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MenuItemDetails mi = menuItems.get(which);
						switch (mi.code) {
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
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}

	/**
	 * Same pattern as the audio menu: 0 own videos, 1 search, 2 group videos (group pages only).
	 */
	private void createAttachVideoDialog() {
		MenuItemDetails mi;
		final ArrayList<MenuItemDetails> menuItems=new ArrayList<>();

		mi=new MenuItemDetails(R.string.own_video_items, 0);menuItems.add(mi);
		mi=new MenuItemDetails(R.string.search_video_items, 1);menuItems.add(mi);

        if (owner_id<0){
            mi=new MenuItemDetails(R.string.in_group, 2);menuItems.add(mi);
        }

		AlertDialog ad=new AlertDialog.Builder(NewCommentActivity.this)
				.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MenuItemDetails mi = menuItems.get(which);
						switch (mi.code) {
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
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}

    /**
     * The owner is the page's group (owner_id) or the current user's id from the session. The pick
     * returns as request code 9.
     */
    private void showDocsActivity(boolean show_group_docs) {
        Intent data=new Intent(this,DocsActivity2.class);
        if (show_group_docs)
            data.putExtra("owner_id", owner_id);
        else
            data.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
        data.putExtra("select",true);
        startActivityForResult(data, 9);
    }

	/**
	 * Does nothing unless editing. For topic replies it turns stored mentions back into the
	 * "[post<cid>|name]," form that send() produces. For example, "[id12:bp-34_56|Ann], hi"
	 * becomes "[post56|Ann], hi". Names and cids are quoted so regex characters match literally,
	 * and each pattern replaces only its first match.
	 */
	private void fillForEdit() {
		if (!edit)
			return;

		Comment comment=(Comment)getIntent().getSerializableExtra("su.normedex.sovietkate.comment");
		if (comment!=null){
            if (comment_type==4 && comment.reply_to_uid>0) { //коммент в группе
                if (comment.replyCids != null && comment.replyCids.size() > 0) {
                    // The loop bound is replyUsers.size(), and replyCids is indexed in parallel
                    // with it.
                    for (int ind = 0; ind < comment.replyUsers.size(); ind++) {
                        String replyCid = comment.replyCids.get(ind);
                        String reply_to_user_name = comment.replyUsers.get(ind);
                        //заменяем [id…:bp-…_cid|имя], на [postcid|имя],
                        comment.message = comment.message.replaceFirst("\\[(id|club)\\d*:bp-\\d*_" + Pattern.quote(replyCid) + "\\|" + Pattern.quote(reply_to_user_name) + "\\],", Matcher.quoteReplacement("[post" + replyCid + "|" + reply_to_user_name + "],"));
                    }
                }//if
                // The main reply target is rewritten last, after the additional addressees.
                comment.message = comment.message.replaceFirst("\\[(id|club)\\d*:bp-\\d*_" + Pattern.quote(String.valueOf(comment.reply_to_cid)) + "\\|" + Pattern.quote(String.valueOf(comment.reply_to_user_name)) + "\\],", Matcher.quoteReplacement("[post" + comment.reply_to_cid + "|" + comment.reply_to_user_name + "],"));
            }//if

            SpannableStringBuilder s2=new SpannableStringBuilder(comment.message);
            SmileHelper.insertSmiles(this, comment.message, s2, false);
			tb_new_comment_text.setText(s2);
            tb_new_comment_text.setSelection(tb_new_comment_text.length());

            // Existing attachments are converted into both static lists, so a save sends them
            // again unless the user removes them.
            if (comment.attachments != null && comment.attachments.size() > 0) {
                WallPostActivity.attachmentsToStrings(comment.attachments, attachments, attachments_objects);
                UpdateAttachmentsCount();
            }
		}
	}

	/**
	 * A chosen video returns as request code 3. The list shown belongs to the group or to the
	 * current user.
	 */
	private void attachVideo(boolean group_videos) {
		Intent intent=new Intent();
		intent.setClass(this, VideoActivity2.class);
        if (group_videos)
            intent.putExtra("su.normedex.sovietkate.user_id", owner_id);
        else
            intent.putExtra("su.normedex.sovietkate.user_id", Long.parseLong(KApplication.session.getMid()));

		intent.putExtra("su.normedex.sovietkate.select_video", true);
		startActivityForResult(intent, 3);
	}

    /**
     * A chosen audio returns as request code 0.
     */
    private void showAudioActivity(boolean group_audios){
		Intent intent=new Intent();
		intent.setClass(this, AudioActivity2.class);
        if (group_audios)
            intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
        else
            intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(KApplication.session.getMid()));

        intent.putExtra("su.normedex.sovietkate.select_audio", true);
		startActivityForResult(intent, 0);
	}

    /**
     * Search returns video picks as code 6 and audio picks as code 4, so onActivityResult can tell
     * them apart.
     */
    private void showSearchActivity(boolean searchVideo) {
        Intent intent=new Intent();
        intent.setClass(this, SearchActivity.class);
        if (searchVideo) {
            intent.putExtra("su.normedex.sovietkate.select_video", true);
            startActivityForResult(intent, 6);
        }else {
            intent.putExtra("su.normedex.sovietkate.select_audio", true);
            startActivityForResult(intent, 4);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when onConfirmCancel shows its dialog; with an empty field the
		// activity closes normally.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if (onConfirmCancel())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Если был введён текст, показывает диалог подтверждения закрытия активности
	 * (при ответе "да" вызывает finish()) и возвращает true. Иначе возвращает false.
	 */
	private boolean onConfirmCancel() {
		// Only the text is checked, so attachments alone do not trigger the prompt. A reply prefix
		// from onCreate counts as text.
		if (!tb_new_comment_text.getText().toString().equals("")){
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(R.string.unsaved_data)
		               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   NewCommentActivity.this.finish();
		                   }
		               })
		               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
		        return true;
		}
		return false;
	}

    /**
     * Загружает фотографии на сервер по очереди
     */
    class MultiUploader{
        /**
         * Starts at -1 so that the first increment in uploadNextPhoto points at uri 0.
         */
        int index=-1;
        ArrayList<Uri> uris;
        int resize_option;
        public MultiUploader(ArrayList<Uri> uris, int resize_option){
            this.uris=uris;
            this.resize_option=resize_option;
        }

        /**
         * Chains uploads: after each success it records the photo, then starts the next one on the
         * UI thread. The next upload does not begin until the previous success arrives.
         */
        protected UploadCallback cyclicUploadCallback= new UploadCallback(){
            @Override
            public void success(ArrayList<Photo> new_photos) {
                final ArrayList<Photo> p=new_photos;
                runOnUiThread(new Runnable(){
                    public void run() {
                        photoAttachmentsUploaded(p);
                        uploadNextPhoto();
                    }});

            }
        };
        /**
         * Advances to the next uri. It stops past the end or when the activity is finishing. It
         * skips uris whose content type is null or not "image/..." by recursing. The progress
         * title reads, for example, "3/5" for the third of five.
         */
        private void uploadNextPhoto(){
            index++;
            if (index>=uris.size())
                return;

            if (isFinishing())
                return; //activity was canceled

            String uploading_title=getText(R.string.upload_photos_label)+" "+(index+1)+"/"+uris.size();
            Uri uri=uris.get(index);
            String type=getContentResolver().getType(uri);

            Log.i("Kate.NewCommentActivity","type="+type);

            if (type==null || !type.startsWith("image/")){
                uploadNextPhoto();
                return;
            }
            new WallUploader(NewCommentActivity.this,uri,owner_id,resize_option,cyclicUploadCallback,null,uploading_title).upload();
        }

        public void start(){
            uploadNextPhoto();
        }
    }

    /**
     * Used for the single-photo upload from request code 7.
     */
    protected UploadCallback uploadCallback= new UploadCallback(){
	    @Override
	    public void success(ArrayList<Photo> new_photos) {
	    	photoAttachmentsUploaded(new_photos);
	    }
    };

    /**
     * New photos go through the options screen first. Photos already in an album are added
     * directly as ids with the "photo" marker.
     */
    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback(){

        @Override
        public void canceled() {
        }

        @Override
		public void selected(ArrayList<Uri> uris) {
            editPhotoBeforeUpload(uris);
        }

        @Override
		public void selectedFromAlbum(ArrayList<String> aids) {
			for(String aid:aids){
				attachments.add(aid);
                attachments_objects.add("photo");
			}
            Toast.makeText(getApplicationContext(), R.string.added_photo_attachment, Toast.LENGTH_LONG).show();
        }
    };
	
	/**
	 * Only the first returned photo is used. Owner 7 and pid 99 give "photo7_99". The list update
	 * is posted to the UI thread because the callback may come from the upload thread.
	 */
	private void photoAttachmentsUploaded(ArrayList<Photo> data){
		if (data.size()==0)
			return;

		Photo uploaded_photo=(Photo)data.get(0);
		final String attachment = "photo" + uploaded_photo.owner_id + "_" + uploaded_photo.pid;
        final Photo p=uploaded_photo;
		runOnUiThread(new Runnable(){
			public void run() {
				attachments.add(attachment);
				attachments_objects.add(p);

				AttachmentsActivity.attachmentsChanged();//если она открыта - обновляем
				UpdateAttachmentsCount();
				
				Toast.makeText(getApplicationContext(), R.string.added_photo_attachment, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void send(final Integer sticker_id){
        text=tb_new_comment_text.getText().toString();
		// A sticker can be sent with empty text and no attachments; otherwise at least text or one
		// attachment is required.
		if (text.equals("") && attachments.size()==0 && sticker_id==null){
			Toast.makeText(getApplicationContext(), R.string.enter_comment_text, Toast.LENGTH_LONG).show();
			return;
		}

        //в комментарии в группе "имя," заменяется на ссылку вида "[postcid|имя],"
		if (comment_type==4 && reply_to_cid!=null && reply_to_user_name!=null && reply_to_user_name.length()>0){
			if (replyCids!=null && replyUsers!=null){
				for (int ind=0;ind<replyUsers.size();ind++){
					String replyCid=replyCids.get(ind);
					String reply_to_user_name=replyUsers.get(ind);
					text=text.replace(reply_to_user_name+",", "[post"+replyCid+"|"+reply_to_user_name+"],");
			}}
			text=text.replace(reply_to_user_name+",", "[post"+reply_to_cid+"|"+reply_to_user_name+"],");
		}

		// The UI is locked before the thread starts. The callbacks unlock it on error or on an
		// empty or false result.
		disableFieldAndButtonsInUI(true);
		showProgressBar(true);
		// The session call runs off the UI thread. Edits report to callback_save2 and new comments
		// to callback_save, because the two return different data.
		new Thread() {
			public void run() {
                if (edit)
                    editComment(comment_type, owner_id, content_id, text, reply_to_cid, from_group, callback_save2,NewCommentActivity.this,cid);
                else
                    createComment(comment_type,owner_id,content_id,text,reply_to_cid,from_group,sticker_id,callback_save,NewCommentActivity.this);
			}
		}.start();
	}

	/**
	 * Wall comments get the group picker. Other types get one "from group" checkbox, whose OK
	 * button sets from_group to 1L or 0L; Cancel leaves it unchanged.
	 */
	private Dialog createSettingsDialog() {
		if (comment_type==1)//комментарий на стене
            return createGroupsDialog();

        CharSequence[] values={getText(R.string.from_group)};
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView list = ((AlertDialog) dialog).getListView();
                from_group = list.isItemChecked(0)?1L:0L;
            }
        };

		AlertDialog dlg=new AlertDialog.Builder(this)
				.setMultiChoiceItems(values, null, null)
		        .setTitle(R.string.add_comment_description)
		        .setPositiveButton(R.string.ok, onOk)
		        .setNegativeButton(R.string.cancel, null)
		        .create();
		return dlg;
	}

    /**
     * Builds the list: the user, then the current group if the user administers or edits it, then
     * up to 50 managed groups from the local database. Picking index 0 sets from_group to null,
     * meaning the comment is posted as the user; any other index stores that group's gid.
     */
    private Dialog createGroupsDialog(){
        final long mid=Long.parseLong(KApplication.session.getMid());
        final ArrayList<Group> groups=KApplication.db.fetchManagedGroups(Long.parseLong(KApplication.session.getMid()), 50L);
        addCurrentGroup(mid, groups);

        Group me_group=new Group();
        User user= KApplication.db.fetchUser(mid);
        me_group.name=user.first_name+" "+user.last_name;

        // Putting the user at index 0 is what makes which==0 mean null. It also pushes the current
        // group to index 1.
        groups.add(0, me_group); //"Я" группа в начале списка

        CharSequence[] values = new CharSequence[groups.size()];
        for (int ind = 0; ind < groups.size(); ind++) {
            Group group = groups.get(ind);
            values[ind] = group.name;
        }

        AlertDialog dlg=new AlertDialog.Builder(this)
                .setTitle(R.string.from_group)
                .setSingleChoiceItems(values, getSelectedIndex(groups), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        from_group = (which==0) ? null : groups.get(which).gid;
                        dialog.dismiss();
                    }

                })
                .create();
        return dlg;
    }

    /**
     * Returns the index of a group whose gid equals from_group, or 0 when from_group is null or
     * nothing matches. The list must already contain the user entry at index 0.
     */
    private int getSelectedIndex(ArrayList<Group> groups){
        if (from_group==null)
            return 0;

        int selected_index=0;
        for (Group group:groups){
            if (group.gid==from_group){
                selected_index=groups.indexOf(group);
            }
        }
        return selected_index;
    }

    /**
     * On a group page (negative owner_id, for example -42 meaning group 42) where the user is
     * admin or editor, puts that group first. It then removes the first later copy so it is not
     * listed twice.
     */
    private void addCurrentGroup(long mid, ArrayList<Group> groups) {
        if (owner_id<0){
            if (KApplication.db.isAdminOrEditorInGroup(mid, -owner_id)){
                groups.add(0,KApplication.db.fetchGroup(-owner_id));

                //удаляем данную группу из списка чтобы не было дубля
                for (int ind=1;ind<groups.size();ind++){
                    Group group=groups.get(ind);
                    if (group.gid==-owner_id){
                        groups.remove(ind);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Dialog id 1 is requested by the settings button through showDialog(1). The framework caches
     * a managed dialog after its first creation.
     */
    @Override
    protected Dialog onCreateDialog (int id){
		switch (id) {
		case 1:
			return createSettingsDialog();
		default:
			return null;
		}
	}

	private View.OnClickListener settings_OnClickListerer = new View.OnClickListener() {
        public void onClick(View view) {
            showDialog(1);
        }
    };

	/**
	 * Если disable равен true, блокирует поля и кнопки, иначе разблокирует.
	 */
	private void disableFieldAndButtonsInUI(final boolean disable) {
		if (btn_new_comment_save==null)
			return;
		if (isFinishing())
			return;
		runOnUiThread(new Runnable(){
			public void run() {
				btn_new_comment_save.setEnabled(!disable);
				btn_post_settings.setEnabled(!disable);
				btn_attachments.setEnabled(!disable);
				btn_add_attachment.setEnabled(!disable);
				tb_new_comment_text.setEnabled(!disable);
				add_smile.setEnabled(!disable);
			}});
	}

	/**
	 * Clears the static lists so a closed screen's attachments are not sent from the next one.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		attachments.clear();attachments_objects.clear();
	}

	/**
	 * Returns as request code 10, which refreshes the smile keyboard pages.
	 */
	private void showMyStickersActivity(){
        Intent intent=new Intent();
        intent.setClass(this, MyStickersActivity.class);
        startActivityForResult(intent, 10);
    }
}
