/*
 * Shows a group conversation's members, title and photo, and lets the user rename it, add members,
 * rejoin it, and change or delete its photo. onCreate reads the chat id and draws members from the
 * local database. It then starts background requests for the member list and the chat record,
 * whose callbacks write results to KApplication.db and redraw through requeryOnUiThread and
 * showMembers. The members list is shared state: a server refresh replaces it, while
 * addMemberToChat appends to it before the server answers. A photo goes through PhotoChooser, then
 * PhotoUploadOptionsActivity (request 0), then AvatarUploader; a picked member comes back from
 * MembersActivity as request 1.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Chat;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.photoupload.AvatarUploader;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ColorTheme;

public class EditChatActivity extends BaseActivity{
	private ListView lv_members_list;
	private LinearLayout ll_buttons, ll_buttons2;
	private TextView header_text, tv_chat_name;
	private Button btn_chat_edit, btn_add_member, btn_return_to_conversation, btn_change_photo;
	/**
	 * Set from the chat record, after an upload and after a deletion; it decides whether the photo
	 * menu offers the delete entry.
	 */
	private boolean has_chat_photo = false;

	private long chat_id, account_id;
	private ChatMembersAdapter adapter;

	/**
	 * Null until first shown; showMembers fills it from the database only while it is null,
	 * otherwise it reuses what the callbacks or addMemberToChat stored.
	 */
	private ArrayList<User> members;
	/**
	 * Holds the name typed in the rename dialog so that chatEdit sends, and chat_edit_callback
	 * stores, the same value.
	 */
	private String title;

	/**
	 * Receives the server's member list, stores the users and member rows, asks for missing
	 * inviter profiles and reorders the list before redrawing.
	 */
	private Callback callback_users = new Callback(this) {
		@Override
		public void ready(Object obj) {
			showProgressBar(false);
			ArrayList<User> users = (ArrayList<User>) obj;
			if (users != null) {
				ArrayList<Long> ids = new ArrayList<Long>();
				for (User user : users){
					// The current account is left out of the stored member rows; showMembers
					// appends it separately when it reads from the database.
					if (user.uid != account_id){
						ids.add(user.uid);
					}
				}
				
				KApplication.db.createOrUpdateUsers(users);
				KApplication.db.recreateChatMembers(chat_id, ids);

				// A second pass collects the invited_by ids so the profiles of the inviting users
				// can be fetched if they are not stored yet.
				ids = new ArrayList<Long>();
				for (User user : users){
					if (user.invited_by != null){
						ids.add(user.invited_by);
					}
				}
				KApplication.getMissingUsers(ids);

				// move the current account to the end of the list
				for(int i = 0; i<users.size(); i++){ 
					User user = users.get(i);

					if (user.uid == account_id){
						// The break ends the loop at once, so the shifted indices are never
						// revisited; for example [me, A, B] becomes [A, B, me].
						users.remove(i);
						users.add(user);
						break;
					}
				}
				
				// A non-null list makes showMembers draw it instead of rereading the database.
				members = users;
				requeryOnUiThread();
			}
		}

		@Override
		public void error(Throwable e) {
			showProgressBar(false);
		}
	};

	/**
	 * Stores the chat's photo and switches to the left-conversation view when the server marks the
	 * account as left or kicked; both flags are boxed, so each is null-checked before it is
	 * compared with 1.
	 */
	private Callback chat_callback = new Callback(this) {
		@Override
		public void ready(Object obj) {
			Chat chat = (Chat) obj;
			if (chat != null){
				has_chat_photo = Helper.isNotEmpty(chat.photo_100);
				KApplication.db.updateChatPhoto(chat_id, chat.photo_100, account_id);
			}

			if (chat != null && (chat.left != null && chat.left == 1
					|| chat.kicked != null && chat.kicked == 1)){
				showYouAreLeftTheConversation(true);
			}
		}

		@Override
		public void error(Throwable e) {
		}
	};
	private View.OnClickListener chat_edit_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showEditDialog();
		}
	};

	private View.OnClickListener add_member_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(EditChatActivity.this, MembersActivity.class);
			startActivityForResult(intent, 1);
		}
	};

	/**
	 * A response of 1 counts as success and saves the new title locally; any other value, or an
	 * error, restores the stored name and shows a toast.
	 */
	private Callback chat_edit_callback = new Callback(this) {
		@Override
		public void ready(Object obj) {
			if ((Integer) obj == 1){
				KApplication.db.updateChatTitle(chat_id, title, account_id);
			}
			else{
				errorEditChatName();
			}
		}

		@Override
		public void error(Throwable e) {
			errorEditChatName();
			e.printStackTrace();
		}
	};

	/**
	 * Whether the add succeeds or fails, the member list is refetched; on success the
	 * left-conversation view is cleared, which is how rejoining restores the normal screen.
	 */
	private Callback add_member_listener = new Callback(this) {
		@Override
		public void ready(Object obj) {

			refreshInThread();
			
			showYouAreLeftTheConversation(false);
		}

		@Override
		public void error(Throwable e) {
			super.error(e);
			refreshInThread();
		}
	};
	
	private AdapterView.OnItemClickListener member_click_listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			// The id and name come from the row view's tags, not from members by position.
			String user_id = (String) view.getTag();
			String user_name = (String) view.getTag(R.id.full_user_name);
			showProfile(user_id, user_name);
		}
	};

	private View.OnClickListener return_to_conversation_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Rejoining is done by adding the current account back to the chat.
			addMemberToChat(account_id);
		}
	};

	private View.OnClickListener change_photo_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showRequestPhotoDialog();
		}
	};

	/**
	 * Only picked URIs are handled; they go to the options screen before any upload.
	 */
	private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
		
		@Override
		public void selectedFromAlbum(ArrayList<String> path) {
		}
		
		@Override
		public void selected(ArrayList<Uri> uris) {
			editPhotoBeforeUpload(uris);
		}
		
		@Override
		public void canceled() {}
	};
	
	/**
	 * After an upload the chat record is refetched so the stored photo matches the server.
	 */
	protected UploadCallback uploadCallback = new UploadCallback() {
		@Override
		public void success(ArrayList<Photo> photos) {
			has_chat_photo = true;
			getChatInThread();
			displayToast(R.string.chat_photo_changed);
		}
	};
	/**
	 * A non-null response counts as a successful deletion; the progress bar is hidden on every
	 * path.
	 */
	private Callback delete_chat_photo_listener = new Callback(EditChatActivity.this) {
		public void ready(Object obj) {
			Long respond = (Long) obj;
			if (respond != null){
				has_chat_photo = false;
				KApplication.db.updateChatPhoto(chat_id, null, account_id);
				displayToast(R.string.chat_photo_deleted);
			}
			showProgressBar(false);
		};
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		};
	};

	/**
	 * The server call runs on a background thread while the database and members are updated at
	 * once, so the new member appears before confirmation; add_member_listener then reloads the
	 * real list. The new member is recorded as invited by the current account. members must be
	 * non-null, which holds once showMembers has run in onCreate.
	 */
	private void addMemberToChat(final long uid) {
		new Thread(){
			@Override
			public void run() {
				KApplication.session.addUserToChat(chat_id, uid, add_member_listener, EditChatActivity.this);
			}
		}.start();
		
		KApplication.db.createChatMember(chat_id, uid);
		User user = KApplication.db.fetchUser(uid);
		user.invited_by = account_id;
		members.add(user);
		showMembers();
	}

	private void chatEdit(){
		new Thread(){
			@Override
			public void run() {
				KApplication.session.chatEdit(chat_id, title, chat_edit_callback, EditChatActivity.this);           
			}
		}.start();
	}
	
	private void deleteChatPhoto() {
		showProgressBar(true);
		
		new Thread(){
			@Override
			public void run() {
				KApplication.session.deleteChatPhoto(chat_id, delete_chat_photo_listener, EditChatActivity.this);           
			}
		}.start();
	}

	/**
	 * Request code 0 routes the options screen's result to the upload branch of onActivityResult.
	 */
	private void editPhotoBeforeUpload(ArrayList<Uri> uris){
		Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
		intent.putExtra("uris", uris);
		startActivityForResult(intent, 0);
	}

	/**
	 * Called from callback threads, so the work is posted to the UI thread; getChatName puts back
	 * the stored name over the title that the dialog set early.
	 */
	private void errorEditChatName(){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				getChatName();
				Toast.makeText(EditChatActivity.this, R.string.error_edit_chat_name, Toast.LENGTH_LONG).show();				
			}
		});
	}

	private void getChatInThread(){
		new Thread(){
			@Override
			public void run() {
				KApplication.session.getChat(chat_id, null, chat_callback, EditChatActivity.this);
			}
		}.start();
	}

	/**
	 * When the database has no name, the current text is kept.
	 */
	private void getChatName() {
		CharSequence chat_name = KApplication.db.fetchChatName(chat_id, account_id);
		if (chat_name != null){
			tv_chat_name.setText(chat_name);
		}
	}

	private void prepareHeader() {
		// -1 clears the header until a member count is known.
		setHeaderText(-1);
	}
	/**
	 * Runs on the calling thread; refreshInThread wraps it to keep the request off the UI thread.
	 */
	private void refresh() {
		showProgressBar(true);
		KApplication.session.getChatUsers(chat_id, "online, photo_100", callback_users, this);
	}

	private void refreshInThread(){
		new Thread(){
			@Override
			public void run() {
				refresh();
			}
		}.start();
	}

	/**
	 * The title view is updated before the server confirms, and errorEditChatName reverts it on
	 * failure. The field is filled after show() with the cursor at the end, and the keyboard
	 * request is posted with a 20 ms delay.
	 */
	private void showEditDialog(){
		View customLayout = LayoutInflater.from(this).inflate(R.layout.rename_dialog_layout, null);
		final EditText et_message = (EditText) customLayout.findViewById(R.id.edittext);

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.name_of_the_conversation)
		.setView(customLayout)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				title = et_message.getText().toString();
				tv_chat_name.setText(title);
				chatEdit();
			}
		})
		.setNegativeButton(R.string.cancel, null);

		android.support.v7.app.AlertDialog dialog = builder.create();

		dialog.show();
		String text_to_edit = tv_chat_name.getText().toString();
		et_message.setText(text_to_edit);
		et_message.setSelection(text_to_edit.length());
		//Show keyboard
		et_message.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_message, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 20);
	}

	/**
	 * With no list loaded, builds one from the stored members plus the current account at the end,
	 * since stored rows exclude it, so the header count includes the account. A new adapter is
	 * made on every call, and any exception is reported and shown as a toast.
	 */
	private void showMembers(){
		try{

			if (members == null){
				members = KApplication.db.fetchChatFullMembers(chat_id);
				members.add(KApplication.db.fetchUserFull(account_id));
			}
			setHeaderText(members.size());
			adapter = new ChatMembersAdapter(members, this, chat_id);
			lv_members_list.setAdapter(adapter);
			getChatName();
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(getApplicationContext(),
					e.getMessage(), Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		} 
	}
	private void showProfile(String user_id, String full_name) {
		Intent intent = new Intent();
		intent.setClass(this, ProfileInfoActivity.class);
		intent.putExtra("su.normedex.sovietkate.user_id", user_id);
		intent.putExtra("su.normedex.sovietkate.user_name", full_name);
		startActivity(intent);
	}

	/**
	 * true hides the member list and first button row and shows the second row; false restores
	 * them but leaves the header text for showMembers to set.
	 */
	private void showYouAreLeftTheConversation(final boolean show){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (show){
					header_text.setText(getString(R.string.you_are_left_the_conversation));
				}
				lv_members_list.setVisibility(show ? View.GONE : View.VISIBLE);
				ll_buttons.setVisibility(show ? View.GONE : View.VISIBLE);
				ll_buttons2.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	/**
	 * Every result first goes to PhotoChooser, which reports gallery or camera picks through
	 * photoChooserCallback. Request 0 uploads only the first URI, with resize option 2 and
	 * rotation 0 by default; request 1 ignores a missing or zero member id.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);
		
		if(requestCode == 0 && resultCode == RESULT_OK){
			ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
			int resize_option = data.getIntExtra("resize_option", 2);
			int rotate = data.getIntExtra("rotate", 0);
			new AvatarUploader(this, uris.get(0), resize_option, uploadCallback, rotate).uploadForChat(chat_id);
		}
		
		if(requestCode == 1 && resultCode == RESULT_OK){
			long member_id = data.getLongExtra("su.normedex.sovietkate.member_id", 0);
			if (member_id > 0){
				addMemberToChat(member_id);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.edit_chat_activity);
			setTitle(R.string.friends_list);
			setButtonsBg();
			setButtonsBg2();
			header_text = (TextView) findViewById(R.id.header_text);
			lv_members_list = (ListView) findViewById(R.id.lv_members_list);
			lv_members_list.setOnItemClickListener(member_click_listener);
			ll_buttons = (LinearLayout) findViewById(R.id.ll_buttons);
			ll_buttons2 = (LinearLayout) findViewById(R.id.ll_buttons2);
			tv_chat_name = (TextView) findViewById(R.id.title);
			btn_chat_edit = (Button) findViewById(R.id.btn_chat_edit);
			btn_add_member = (Button) findViewById(R.id.btn_add_member);
			btn_chat_edit.setOnClickListener(chat_edit_click_listener);
			btn_add_member.setOnClickListener(add_member_click_listener);
			
			btn_return_to_conversation = (Button) findViewById(R.id.btn_return_to_conversation);
			btn_return_to_conversation.setOnClickListener(return_to_conversation_click_listener);
			
			btn_change_photo = (Button) findViewById(R.id.btn_change_photo);
			btn_change_photo.setOnClickListener(change_photo_click_listener);
			

			Intent intent = getIntent();
			// A chat id of 0 means none was supplied, and the activity closes.
			chat_id = intent.getLongExtra("su.normedex.sovietkate.chat_id", 0);
			account_id = Long.parseLong(KApplication.session.getMid());

			if (chat_id == 0){
				finish();
				return;
			}
			
			// The header is cleared, cached members are drawn right away, and two background
			// requests then refresh the members and the chat state.
			prepareHeader();
			showMembers();
			refreshInThread();
			getChatInThread();
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
		} 
	}
	/**
	 * Lets callbacks running on other threads redraw the member list.
	 */
	public void requeryOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showMembers();
			}
		});
	}

	/**
	 * Applies only with a custom theme, and only if the layout has title_bar2.
	 */
	protected void setButtonsBg2() {
		if(!IsCustomTheme){
			return;
		}

		View view = findViewById(R.id.title_bar2);
		if (view != null){
			view.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
		}
	}

	/**
	 * A negative count clears the text. For example 5 to 20 use the plural form, 11 included;
	 * otherwise the last digit decides: 21 takes the singular (n1 = 1), 23 the 2-3-4 form, and 0
	 * or 25 the plural.
	 */
	protected void setHeaderText(int users_count){
		if (users_count < 0){
			header_text.setText("");
		}
		else{
			// pick the plural form for the participant count
			int n1 = users_count % 10;
			if (users_count > 4 && users_count < 21){
				header_text.setText(String.valueOf(users_count) + " " + getText(R.string.participants));
			}
			else if (n1 == 1){
				header_text.setText(String.valueOf(users_count) + " " + getText(R.string.participant));
			}
			else if (n1 > 1 && n1 < 5){
				header_text.setText(String.valueOf(users_count) + " " + getText(R.string.participants_2_3_4));
			}
			else{
				header_text.setText(String.valueOf(users_count) + " " + getText(R.string.participants));
			}
		}
	}
	
	/**
	 * Each item carries a code, and the handler switches on the tapped item's code rather than its
	 * position, so the delete entry (code 2), added only when has_chat_photo is set, maps
	 * correctly. Gallery and camera results return through onActivityResult.
	 */
	public void showRequestPhotoDialog(){
		final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
		menuItems.add(new MenuItemDetails(R.string.choose_from_gallery, 0));
		menuItems.add(new MenuItemDetails(R.string.take_a_new_photo, 1));
		if(has_chat_photo){
			menuItems.add(new MenuItemDetails(R.string.delete_photo, 2));
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setItems(MenuItemDetails.toArray(menuItems),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (menuItems.get(which).code) {
				case 0:
					PhotoChooser.chooseFromGallery(EditChatActivity.this, null); 
					break;
				case 1:
					PhotoChooser.getFromCamera(EditChatActivity.this, null);
					break;
				case 2:
					deleteChatPhoto();
					break;
				}
			}
		}).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
