/*
 * Creates a photo album or edits an existing one, either for the user or for a group given by the
 * oid extra. Two privacy lists, one for viewing the album and one for its comments, start as
 * ["all"]; each is edited in PrivacyItemActivity and routed back by request code 1 or 2. Saving
 * sends the title, the description and the comma-joined privacy values to the session on a worker
 * thread, and callback_save stores the result in the local database and closes the screen. Edit
 * mode needs the su.normedex.sovietkate.aid extra and fills the form from the stored album.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvaza.utils.FriendsListsHelper;

import java.util.ArrayList;
import java.util.Arrays;

import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.api.PrivacyItem;
import su.normedex.sovietkate.session.Callback;

public class NewAlbumActivity extends BaseActivity {
	private Button btn_status_save;
	private Button btn_status_cancel;
	private EditText tb_create_album_title;
	private EditText tb_create_album_description;
	
	// Приватность фотоальбома
	private ArrayList<String> album_privacy = new ArrayList<String>(Arrays.asList("all"));
	
	// Приватность комментариев к фотоальбому
	private ArrayList<String> comments_privacy = new ArrayList<String>(Arrays.asList("all"));

	/**
	 * Album id from the intent; 0 means none, and the edit call is made only when it is nonzero.
	 */
	private long aid=0;
	
	private boolean edit_mode=false;
	
	/**
	 * Null for the user's own albums; it is set from a nonzero oid extra, which also hides the
	 * privacy rows.
	 */
	private Long gid=null;
	/*
	 * Функция вызывает другое активити, в котором приватность устанавливается
	 * */
	private void showPrivacyItemActivity(ArrayList<String> privacy,int requestCode){
		PrivacyItem privacy_item=new PrivacyItem();
		privacy_item.title=getString(R.string.who_can_see);
		// The current list is passed as the starting value with save set to false; the request
		// code decides which list onActivityResult replaces.
		privacy_item.supported_values=new ArrayList<String>(Arrays.asList("all", "friends", "friends_of_friends", "only_me", "some"));
		privacy_item.value=privacy;
		
		Intent intent=new Intent(this,PrivacyItemActivity.class);
		intent.putExtra("privacy_item", privacy_item);
		intent.putExtra("save", false);
		startActivityForResult(intent,requestCode);
		
	}
	
	private View.OnClickListener itemClickListener1=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			showPrivacyItemActivity(album_privacy, 1);
		}
	};
	
	private View.OnClickListener itemClickListener2=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			showPrivacyItemActivity(comments_privacy, 2);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==1 && resultCode==Activity.RESULT_OK){
			// The whole list is replaced by the "value" extra; if that is null, displayPrivacy1
			// returns early and the label keeps its old text.
			album_privacy=(ArrayList<String>)data.getSerializableExtra("value");
			displayPrivacy1();
		}
		if (requestCode==2 && resultCode==Activity.RESULT_OK){
			comments_privacy=(ArrayList<String>)data.getSerializableExtra("value");
			displayPrivacy2();
		}
	}
	
	private View.OnClickListener save_OnClickListerer=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			showProgressBar(true);
			new Thread() {
				@Override
				public void run() {
					// Lists are sent as comma-joined text, e.g. ["friends", "only_me"] becomes
					// "friends,only_me".
					String album_privacy_str=TextUtils.join(",", album_privacy);
					String comments_privacy_str=TextUtils.join(",", comments_privacy);
					
					
					// Editing happens only with edit mode on and a nonzero aid; in every other
					// case a new album is created.
					if (edit_mode && aid!=0){
						// editAlbum takes the group as a negated id, e.g. gid 42 is sent as -42,
						// while createAlbum below gets gid unchanged; null stays null in both
						// calls.
						Long neg_gid=gid!=null ? -gid : null;
						KApplication.session.editAlbum(aid, neg_gid,
								tb_create_album_title.getText().toString(),
								album_privacy_str,
								comments_privacy_str,
								tb_create_album_description.getText().toString(),
								callback_save, NewAlbumActivity.this);				
						
					} else{
						KApplication.session.createAlbum(tb_create_album_title.getText().toString(),
							gid,
							album_privacy_str,
							comments_privacy_str,
							tb_create_album_description.getText().toString(),
							callback_save, NewAlbumActivity.this);
					}
				}
			}.start();
		}
	};
	
	private Callback callback_save = new Callback(NewAlbumActivity.this) {
		
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
		}
		
		@Override
		public void ready(Object data) {
			if (edit_mode){
				// In edit mode the result is a String, and only the value "1" updates the cached
				// album and closes the screen; any other value leaves the screen open.
				String value=(String)data;
				if (value!=null && value.equals("1")){
					Album album=KApplication.db.fetchAlbum(aid);
					if (album!=null){
						album.title=tb_create_album_title.getText().toString();
						album.description=tb_create_album_description.getText().toString();
						// The view privacy is copied only when the stored album already has a
						// privacy object.
						if (album.privacy!=null)
							album.privacy.privacy=album_privacy;
						KApplication.db.updateAlbum(album);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							showProgressBar(false);
							finish();
						}
					});
				}
			
			} else {
				// When creating, the result is the new Album; it is saved through createAlbums as
				// a one-item list, and a null result leaves the screen open.
				final Album album = (Album)data;
				if (album != null) {
					ArrayList<Album> albums=new ArrayList<Album>();
					albums.add(album);
					KApplication.db.createAlbums(albums);
					runOnUiThread(new Runnable() {
						public void run() {
							showProgressBar(false);
							finish();
						}
					});
				}
			}
		}
		
	};
	
	private View.OnClickListener cancel_OnClickListerer=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
		
	};
	
	private void displayPrivacy1(){
		// Guards against a null list coming back from the privacy screen.
		if (album_privacy==null)
			return;

		TextView txt = (TextView)NewAlbumActivity.this.findViewById(R.id.txt_album_privacy);
		txt.setText(PrivacyActivity.getTextByValue(album_privacy));
	}

	private void displayPrivacy2(){
		if (comments_privacy==null)
			return;

		TextView txt = (TextView)NewAlbumActivity.this.findViewById(R.id.txt_album_comments_privacy);
		txt.setText(PrivacyActivity.getTextByValue(comments_privacy));
	}

	private void populateFields(){
		// If no album with this aid is stored, the form stays empty and the privacy labels are
		// drawn later by the background thread started in onCreate.
		Album album=KApplication.db.fetchAlbum(aid);
		if (album!=null){
			tb_create_album_title.setText(album.title);
			tb_create_album_description.setText(album.description);
			if (album.privacy!=null)
				album_privacy=album.privacy.privacy;
			displayPrivacy1();
			displayPrivacy2();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_create_album);

        
        tb_create_album_title=(EditText)findViewById(R.id.tb_create_album_title);
        tb_create_album_description = (EditText)findViewById(R.id.tb_create_album_description);
        btn_status_save=(Button)findViewById(R.id.btn_status_save);
        btn_status_save.setOnClickListener(save_OnClickListerer);
        btn_status_cancel=(Button)findViewById(R.id.btn_status_cancel);
        btn_status_cancel.setOnClickListener(cancel_OnClickListerer);
        
        // Read before edit_mode so that populateFields can look up the album.
        aid=getIntent().getLongExtra("su.normedex.sovietkate.aid", 0);

        long oid=getIntent().getLongExtra("su.normedex.sovietkate.oid", 0);
        if (oid!=0)
        	gid=oid;
        

        // Privacy settings are shown only for the user's own albums
        if (gid==null){
	        View privacyItem=findViewById(R.id.privacy_info1);
	        privacyItem.setOnClickListener(itemClickListener1);
	        
	        privacyItem=findViewById(R.id.privacy_info2);
	        privacyItem.setOnClickListener(itemClickListener2);
        }else{
	        View privacyItem=findViewById(R.id.privacy_info1);
	        privacyItem.setVisibility(View.GONE);
	        
	        privacyItem=findViewById(R.id.privacy_info2);
	        privacyItem.setVisibility(View.GONE);
        }
        
        edit_mode=getIntent().getBooleanExtra("su.normedex.sovietkate.edit_mode", false);
        
        if (edit_mode)
        	populateFields();
        else {
            displayPrivacy1();
            displayPrivacy2();
        }
        
        setHeaderTitle(edit_mode ? R.string.edit_album : R.string.new_album);

		new Thread() {
            @Override
            public void run() {
                // Runs FriendsListsHelper.checkFriendsLists off the UI thread, then redraws both
                // privacy labels on the UI thread once it returns.
                FriendsListsHelper.checkFriendsLists(NewAlbumActivity.this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayPrivacy1();
						displayPrivacy2();
					}
				});

            }
        }.start();
    }
}
