/*
 * Shows the current user's friends from the local database in a filterable list. It works in three
 * modes taken from intent extras: choosing members for a new chat, picking friends for an invite,
 * or just browsing profiles. The checked map is shared with FriendsCursorAdapter and updated by
 * row clicks. The next button then returns the picked ids as a result, opens a single
 * conversation, or starts chat creation with the ids. Typing in the filter reruns the friends
 * query through the adapter's filter provider, which swaps the managed cursor.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckMembersActivity extends BaseActivity {
	private ListView lv_user_list;
	private Button btn_next;
	private EditText filterText;
    private ImageButton btn_clear;
	private long uid;
	private FriendsCursorAdapter check_members_adapter;
	private ScrollPauser pauser = new ScrollPauser();
	private Cursor cursor = null;
	/**
	 * Selected uids, each stored as both key and value. The adapter receives this same map
	 * instance.
	 */
	private HashMap<String, String> checked = new HashMap<>();
	/**
	 * Last constraint the query provider ran with. The text watcher compares against it to skip
	 * filtering the same text again.
	 */
	private CharSequence current_filter = "";
	private boolean new_chat;
	private boolean friends_invite = false;
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// The clicked row view's tag is read as the uid string.
			String str_uid = (String)view.getTag();
			if (new_chat || friends_invite){
				checkUser(str_uid);
			} else {
				Helper.ShowProfile(str_uid, CheckMembersActivity.this);
			}
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
	};
	
	private View.OnClickListener nextClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view){
			// The ids follow HashMap iteration order, not the order in which they were clicked.
			ArrayList<String> user_ids = new ArrayList<>();
			
			for( String uid : checked.values() ){
				user_ids.add(uid);
			}
			// Invite mode returns the ids to the caller even when the list is empty. The other
			// modes need at least one selection.
			if( friends_invite ){
				Intent result = new Intent();
				result.putExtra("su.normedex.sovietkate.user_ids", user_ids);
				setResult(RESULT_OK, result);
				finish();
				return;
			}
			if (user_ids.size() == 0){
				Toast.makeText(CheckMembersActivity.this, CheckMembersActivity.this.getString(R.string.no_members_selected), Toast.LENGTH_SHORT).show();
				return;
			}
			finish();
			// One selection opens a direct conversation with that user; two or more go to chat
			// creation with the full list.
			if (user_ids.size() == 1){
				Helper.showMessages(Long.parseLong(user_ids.get(0)), CheckMembersActivity.this);
			} else {
				Intent intent = new Intent(CheckMembersActivity.this, CreateChatActivity.class);
				intent.putExtra("su.normedex.sovietkate.chat_members", user_ids);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * The button reads chat with exactly one selection and create otherwise. In invite mode it
	 * keeps its done text.
	 */
	private void checkTextForNextButton(){
		if( friends_invite ) return;
		if (checked.size() == 1)
			btn_next.setText(getText(R.string.chat));
		else
			btn_next.setText(getText(R.string.create));
	}
	
	//тип uid пока строковый
	private void checkUser(String uid){
		// Clicking a checked uid always unchecks it, and adding happens only in new-chat mode or
		// in invite mode below the cap. Example: in invite mode with 15 already checked, a new uid
		// is not added, but the list still refreshes.
		if (checked.containsKey(uid))
			checked.remove(uid);
		else
		// friend invites are limited to 15 users
		if (new_chat || (friends_invite && checked.size() < 15)){
			checked.put(uid, uid);
		}
		if (check_members_adapter != null)
			check_members_adapter.notifyDataSetChanged();
		checkTextForNextButton();
	}
	
	private void displayData(){
		try{
			// The first query uses an empty filter. The cursor is managed so the activity
			// lifecycle takes care of it.
			cursor = KApplication.db.fetchFriends(uid, "", false);
			startManagingCursor(cursor);
			check_members_adapter = new FriendsCursorAdapter(this, cursor, checked);
	        
	        check_members_adapter.setFilterQueryProvider(new FilterQueryProvider() {
			    // Each new constraint stops managing the previous cursor, runs a fresh query and
			    // manages the new one. The adapter then switches to the returned cursor.
			    public Cursor runQuery(CharSequence constraint) {
			    	current_filter = constraint;
			    	stopManagingCursor(cursor);
			    	cursor = KApplication.db.fetchFriends(uid, constraint.toString(), false);
					startManagingCursor(cursor);
					return cursor;
				}
			});

            lv_user_list.setAdapter(check_members_adapter);
	        
	    }catch(Exception ex){
	    	Helper.reportError(ex);
	    	displayToast(ex.getMessage());
	    	ex.printStackTrace();
	    }
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s){
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){
			// Skips filtering when the text equals the last constraint the query provider ran
			// with.
			if( (s==null) || s.toString().equals(current_filter) ){return;}
			
			CursorAdapter adapter = (CursorAdapter)lv_user_list.getAdapter();
			adapter.getFilter().filter(s);
			
			if( btn_clear != null ){
				// The clear button is visible only while the filter has text.
				int visibility = (s != null && s.length() > 0 ) ? View.VISIBLE : View.GONE;
				btn_clear.setVisibility(visibility);
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        uid = Long.parseLong(KApplication.session.getMid());
        
        setContentView(R.layout.check_members);

        Intent intent = getIntent();
        friends_invite = intent.getBooleanExtra("su.normedex.sovietkate.friends_invite", false);

        if( friends_invite ){
            setHeaderTitle(R.string.friends_invite);
        }else{
            setHeaderTitle(R.string.select_members);
        }

        new_chat = intent.getBooleanExtra("su.normedex.sovietkate.new_chat", false);
        
        lv_user_list = (ListView)findViewById(R.id.list);
        lv_user_list.setOnItemClickListener(onItemClickListener);
        lv_user_list.setOnScrollListener(scrollListener);
        
        btn_next = (Button)findViewById(R.id.next);
        if( friends_invite ){
            btn_next.setText(R.string.done);
        }else{
            btn_next.setText(R.string.create);
        }
        btn_next.setOnClickListener(nextClickListener);
        // In browse mode the button is hidden, because row clicks open profiles instead of
        // selecting.
        btn_next.setVisibility( (new_chat || friends_invite) ? View.VISIBLE : View.GONE);
        
        filterText = (EditText)findViewById(R.id.filter);
        filterText.addTextChangedListener(filterTextWatcher);
        
        findViewById(R.id.filter_frame).setVisibility(View.VISIBLE);
        
        btn_clear = (ImageButton)findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick(View view){
				filterText.setText("");
			}
        });
        
        displayData();
        
    }
	
	/**
	 * Detaches the adapter and the filter watcher from their views before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (lv_user_list != null)
			lv_user_list.setAdapter(null);
		if (filterText != null)
			filterText.removeTextChangedListener(filterTextWatcher);
		super.onDestroy();
	}
}
