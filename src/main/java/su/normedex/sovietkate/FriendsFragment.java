/*
 * Shows a user's friends from the local database in a filterable list and refreshes them from the
 * session on background threads. A tap opens a profile, returns a picked id to the caller, or,
 * with checkboxes, opens a message composer that carries the attachments passed in the arguments.
 * onCreate reads the arguments, opens the shared cursor through fetchData and starts a refresh.
 * onCreateView wraps that cursor in FriendsCursorAdapter, whose filter provider swaps the cursor
 * field. Network callbacks store friends and requery the cursor on the UI thread, while picking a
 * friends list replaces the cursor with one built from the fetched users.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.utils.FriendsListsHelper;
import com.elvaza.utils.ScrollPauser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import su.normedex.sovietkate.api.FriendsList;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ColorTheme;

public class FriendsFragment extends BaseFragment {

	/**
	 * Id of the user whose friends are shown, taken from the arguments or the session's own id; it
	 * stays null when that string does not parse as a long.
	 */
	Long user_id=null;
	/**
	 * Receives every scroll state change through scrollListener.
	 */
	ScrollPauser pauser=new ScrollPauser();
	private ListView lv_user_list;
	private ImageButton btn_clear;
	
	private FrameLayout ll_friend_search;
	/**
	 * With select_user alone a tap returns the id to the caller; with new_message as well, rows
	 * get checkboxes and taps open the composer; with neither, a tap opens the profile.
	 */
	private boolean select_user=false;
	private boolean new_message=false;
	/**
	 * enable_me_item is the request from the arguments; me_item_enabled turns true only after
	 * addMeItem has added the header, and while true every list position is one ahead of its
	 * cursor row.
	 */
	private boolean enable_me_item = false;
	private boolean me_item_enabled = false;
	/**
	 * Passed to every fetchFriends query.
	 */
	boolean online_first=false;
	/**
	 * Forwarded messages, attachments and shared content are read once in onCreate and handed on
	 * unchanged to NewMessageActivity in showCompose.
	 */
	private long[] forward_messages;
	private String photo_attachment;
	private String wall_attachment;
	private String audio_attachment;
	private String video_attachment;
	private String doc_attachment;
	private Uri shared_photo;
	ArrayList<Uri> uris_shared;
	private String shared_text;
    private String audio_playlist;
	
	/**
	 * True when the shown user is the session's own id; it gates the friends lists menu, the
	 * delete menu item, filling the lists map and the throttled refresh.
	 */
	private boolean isMe=false;

    /**
     * Stays null until callback_friendsLists stores a result, and showFriendsListsDialog fetches
     * it while null.
     */
    private ArrayList<FriendsList> friendsList=null;
	/**
	 * Friends list currently shown; null means the whole stored friend list.
	 */
	private Integer list_id=null;
	
	private FriendsCursorAdapter notes;
	
	EditText filterText;  
	
	/**
	 * Builds the recipient set from the values of checked, which hold user ids as strings, so a
	 * set keeps one copy of each id. With nothing checked it shows a toast and stops.
	 */
	OnClickListener sendClick=new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checked.size()==0){
				((BaseActivity)getActivity()).displayToast(R.string.choose_recipients);
				return;
			}
			Set<Long> users=new HashSet<Long>();
			for (Map.Entry<String, String> row : checked.entrySet()) {
				users.add(Long.parseLong(row.getValue()));
			}
			showCompose(0,users);
		}
	};
	
	/**
	 * On success it writes the users to the database under user_id, requeries the cursor and sends
	 * a local friend_list_updated broadcast. For the own list it also fills the lists map.
	 */
	private Callback callback=new Callback(getActivity()){
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			}
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {			
			showProgressBar(false);
			ArrayList<User> friends=(ArrayList<User>)data;
			KApplication.db.createFriends(friends, user_id);
			requeryInUiThread(friends.size());
    		Intent intent=new Intent("friend_list_updated");
    		LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(intent);
    		if (isMe)
    			FriendsListsHelper.fillListsMap(friends);
		}};
	
		
	/**
	 * Shared by click handling, filtering and requery; a replacement stops managing the old cursor
	 * and starts managing the new one.
	 */
	Cursor cursor = null;
	/**
	 * Last filter text used by a filter provider; refetch reuses it, and the text watcher ignores
	 * text equal to it.
	 */
	CharSequence current_filter="";
	/**
	 * Filled by the adapter in compose mode; keys are the adapter's, values are user ids as
	 * strings.
	 */
	private HashMap<String, String> checked = new HashMap<String, String>();
	
	
	/**
	 * With the me header present, position 0 picks the own id, and every other position is
	 * decremented to reach the cursor row; for example tapping position 2 reads cursor row 1.
	 */
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
	    	try{
    		if (me_item_enabled && position == 0) {
    			// me item
                long my_id = Long.parseLong(KApplication.session.getMid());
                selectUserAndFinish(my_id);
	    		return;
	    	}
	    	if (me_item_enabled)
	    		position--;
	    	
			if (cursor==null)
				return;
			// The row's _id column is the friend's user id used by each branch below.
			cursor.moveToPosition(position);
			long id=cursor.getLong(cursor.getColumnIndex("_id"));
			if (select_user && !new_message)
				selectUserAndFinish(id);
			else if (select_user && new_message) 
				showCompose(id, null);
			else
				Helper.ShowProfile(id,getActivity());
	    	}
	    	catch (Throwable ex){
	    		// Errors in click handling are reported and printed, not rethrown, so a bad row
	    		// does not crash the list.
	    		ex.printStackTrace();
	    		Helper.reportError(ex);
	    	}
	    }
    };
    /**
     * The row's tag holds the profile id as a string. Menu entries carry codes 1 to 4 and the
     * handler switches on the code rather than the index, so leaving out delete for other users'
     * lists shifts nothing.
     */
    private OnClickListener itemMenuClickListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			final String profile_id = (String) v.getTag();
			ArrayList<MenuItemDetails> menuItems=new ArrayList<MenuItemDetails>();
			menuItems.add(new MenuItemDetails(R.string.Messages,1));
			menuItems.add(new MenuItemDetails(R.string.Write,2));
			menuItems.add(new MenuItemDetails(R.string.link,3));
			if (isMe)
				menuItems.add(new MenuItemDetails(R.string.delete,4));
			final ArrayList<MenuItemDetails> menu=menuItems;
			AlertDialog dlg = new AlertDialog.Builder(Helper.getBaseActivity(getActivity()))
	        	.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {		           
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(menu.get(which).code){
						case 1:
							Helper.showMessages(Long.parseLong(profile_id),getActivity());
							break;
						case 2:
							ProfileFragment.showNewMessage(profile_id, getActivity());
							break;
						case 3:
							Helper.copyProfileLink(profile_id, getActivity());
							break;
						case 4:
							showDeleteDialog(Long.parseLong(profile_id));
							break;
						}						
					}
	        	}).create(); 
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}		
	};
	
    /**
     * Sends each text change to the adapter's filter, which runs the current FilterQueryProvider.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, 
                int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, 
                int before, int count) {
            // Skips text equal to the last applied filter, so repeating the same text does not run
            // another query.
            if (s==null || s.toString().equals(current_filter)) return;
            // Once a header is added, the ListView returns a HeaderViewListAdapter, so the
            // CursorAdapter has to be unwrapped first.
            if (me_item_enabled)
            	((CursorAdapter)((HeaderViewListAdapter)lv_user_list.getAdapter())
            		.getWrappedAdapter()).getFilter().filter(s);
            else
            	((CursorAdapter)lv_user_list.getAdapter())
            		.getFilter().filter(s);
            // The clear button shows only while the filter text is non-empty.
            if(btn_clear!=null){
            	btn_clear.setVisibility(
            			s== null || s.length() == 0?View.GONE:View.VISIBLE);            
            }
        }

    };
	/**
	 * Sex filter passed to fetchFriends by refetch and the filter providers; showFilterDialog sets
	 * it.
	 */
	int sex_filter=0;
	
	/**
	 * Only the scroll state matters here; it goes to the pauser.
	 */
	private OnScrollListener scrollListener=new OnScrollListener(){
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}	
	};
	
	/**
	 * Registered in onStart for the new_messages action; each broadcast requeries the current
	 * cursor.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
        	Log.i("Kate.FriendsListActivity","Broadcast received");
        	// refresh list
        	requeryInUiThread(null);
        }
    };
    
    /**
     * A null result becomes an empty list, so the follow-up showFriendsListsDialog call builds the
     * dialog instead of fetching again. The dialog is posted to the UI thread only while the
     * activity exists and is not finishing.
     */
    private Callback callback_friendsLists=new Callback(getActivity()){
		public void error(Throwable ex) {
			showProgressBar(false);
			super.error(ex);
		}
		@SuppressWarnings("unchecked")
		public void ready(Object data) {
			friendsList=(ArrayList<FriendsList>)data;
			showProgressBar(false);
			if (friendsList==null)
				friendsList=new ArrayList<FriendsList>();
			final Activity activity=getActivity();
			if (activity!=null && !activity.isFinishing())
	        	activity.runOnUiThread(new Runnable(){
	        		@Override
	        		public void run() {
	        			showFriendsListsDialog();
	        		}
	        	});
		}};
    
    /**
     * Users fetched for one friends list are shown directly as an in-memory cursor and not written
     * to the database.
     */
    private Callback by_ListId_callback=new Callback(getActivity()){
		public void error(Throwable ex) {
			super.error(ex);
			showProgressBar(false);
			}
		@SuppressWarnings("unchecked")
		public void ready(Object data) {			
			showProgressBar(false);
			final ArrayList<User> friends=(ArrayList<User>)data;
			diplayListInUiThread(friends);
		}};
    
	/**
	 * Request 1 is the composer started by showCompose; when it returns, the host activity
	 * finishes whatever the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 1:
			getActivity().finish();
			break;
		}
    }
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session the arguments are not read and no cursor is opened.
		if (KApplication.session == null) return;
		String uid_s = getArguments().getString("su.normedex.sovietkate.user_id");
		online_first=getArguments().getBoolean("online_first",false);
		select_user=getArguments().getBoolean("su.normedex.sovietkate.select_user",false);
		new_message=getArguments().getBoolean("su.normedex.sovietkate.new_message",false);
		forward_messages=getArguments().getLongArray("su.normedex.sovietkate.forward_messages");
		photo_attachment=getArguments().getString("su.normedex.sovietkate.photo_attachment");
		wall_attachment=getArguments().getString("su.normedex.sovietkate.wall_attachment");
		audio_attachment=getArguments().getString("su.normedex.sovietkate.audio_attachment");
		video_attachment=getArguments().getString("su.normedex.sovietkate.video_attachment");
		doc_attachment=getArguments().getString("su.normedex.sovietkate.doc_attachment");
		enable_me_item = getArguments().getBoolean("su.normedex.sovietkate.enable_me", false);
		shared_photo = getArguments().getParcelable("shared_photo");
		uris_shared = (ArrayList<Uri>)getArguments().getSerializable("shared_photos");
		shared_text = getArguments().getString("shared_text");
        audio_playlist = getArguments().getString("su.normedex.sovietkate.audio_playlist");
		// A missing user id argument means the own friend list.
		if (uid_s == null) uid_s = KApplication.session.getMid();
		// A parse failure is reported with the raw value and leaves user_id null.
		try{
	        user_id = Long.parseLong(uid_s);
		}
		catch(Throwable ex){
			Helper.reportError(ex,"uid="+uid_s);
			ex.printStackTrace();
		}
        
        
        // The cursor is opened here so that onCreateView can wrap it before any refresh completes.
        fetchData();
        // The own list refreshes at most every five minutes through refreshInThreadSometimes;
        // other users' lists refresh on every creation.
        if (KApplication.session.getMid().equals(uid_s)) {
        	isMe=true;
        	refreshInThreadSometimes();
        }
        else
        	refreshInThread();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v=inflater.inflate(R.layout.users_list_layout, container, false);
		ll_friend_search = (FrameLayout) v.findViewById(R.id.ll_friend_search);
        lv_user_list=(ListView) v.findViewById(R.id.lv_user_list);
        lv_user_list.setOnItemClickListener(onItemClickListener);
        lv_user_list.setOnScrollListener(scrollListener);

        if (MainActivity.isHeaderScrollEnabled())
            ViewCompat.setNestedScrollingEnabled(lv_user_list, true);
        filterText = (EditText) v.findViewById(R.id.users_list_input_search);
        filterText.addTextChangedListener(filterTextWatcher);
        
        // The header is added before displayData sets the adapter, since ListView on older Android
        // versions accepts header views only before an adapter is set.
        if (enable_me_item)
        	addMeItem(inflater);
        displayData();
        btn_clear = (ImageButton)v.findViewById(R.id.users_list_btn_clear);
        // Clearing the text goes through the text watcher and filters again with an empty string.
        btn_clear.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			filterText.setText("");
			}
		});
        // Compose mode shows the bottom bar whose send button runs sendClick.
        if(select_user && new_message)
        {
        	View btnLayout=v.findViewById(R.id.lLayout_bottom_btn);
        	btnLayout.setVisibility(View.VISIBLE);
        	if(BaseActivity.IsCustomTheme)
				btnLayout.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
        	
        	View btnSend=v.findViewById(R.id.users_list_btn_send);
        	btnSend.setOnClickListener(sendClick);	
        }
		return v;
	}

    /**
     * Builds the header from the drawer item layout with the own photo and online mark and tags it
     * with the own id. Any failure, such as the own user missing from the database, is reported
     * and leaves me_item_enabled false, so positions stay unshifted.
     */
    private void addMeItem(LayoutInflater inflater) {
        try {
            String mid = KApplication.session.getMid();
            final User user = KApplication.db.fetchUser(Long.parseLong(mid));

            ViewGroup view_me = (ViewGroup) inflater.inflate(
                    R.layout.drawer_list_item, lv_user_list, false);
            TextView tv= (TextView) view_me.findViewById(R.id.drawer_list_item_txt_icon);
            tv.setText(R.string.me);
            
            view_me.setTag(mid);

            ImageView iv = (ImageView) view_me.findViewById(R.id.ivProfilePhoto);
            KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, iv, true, 90, Helper.getAvaStubId(), true);
            View online_view = view_me.findViewById(R.id.ivOnline);
            online_view.setVisibility(user.online ? View.VISIBLE : View.GONE);
            
            lv_user_list.addHeaderView(view_me, null, true);
            me_item_enabled = true;
        } catch (Exception e) {
            Helper.reportError(e);
        }
    }
    
    /**
     * Toggles the search bar between visible and gone.
     */
    private void showHideFilter() {
		if (this.ll_friend_search != null)
			ll_friend_search
			.setVisibility(this.ll_friend_search.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				
	}
    
	
	/**
	 * The friends lists entry (505) appears only for the own list; the sex filter entry (506)
	 * appears for any list.
	 */
	@Override
	protected boolean fillMenuItems(Menu menu) {
		if (isMe)
			menu.add(0, 505, 505, R.string.friends_lists);
	    menu.add(0, 506, 505, R.string.filter);
	    return true;
	}
	
	
	/**
	 * Builds the dialog items as: index 0 for all friends, then the built-in list names, then from
	 * index 6 the user's lists without ids 25 to 29. For lists with ids 3, 27 and 10, k ends at 2
	 * and the dialog shows 8 items, with list 3 at index 6 and list 10 at index 7.
	 */
	private void showFriendsListsDialog(){
        if (friendsList==null){
        	getFriendsList();
        }
        else {
        	AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        	builder.setTitle(R.string.friends_lists);
        	String[] built_lists=getResources().getStringArray(R.array.built_lists);
        	CharSequence[] items=new  CharSequence[friendsList.size()+6];
        	items[0]=getActivity().getString(R.string.friends_lists_all);
        	for (int i=0;i<built_lists.length;i++)
        		items[i+1]=built_lists[i];
        	int k=0;
	        if (friendsList!=null)
	        for (int i=0;i<friendsList.size();i++){
	        	if (friendsList.get(i).lid >= 25 && friendsList.get(i).lid <= 29) continue;//исключаем дублирование списков при отображении
	        	items[k+6]=friendsList.get(i).name;
	        	k++;
	        }
	        // The work array is sized for every list, so it is cut to the k entries that were
	        // kept.
	        CharSequence[] out_items=new  CharSequence[k+6];
	        for (int i=0;i<out_items.length;i++)
	        	out_items[i]=items[i];   
        	builder.setItems(out_items,new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeLists(which);
				}});
        	AlertDialog dlg = builder.create();
    		dlg.show();
        }
	}
	
	/**
	 * Index 0 means the whole list (null list id); 1 to 5 map to the fixed list ids 28, 29, 27,
	 * 25, 26 in the order the dialog shows the built-in lists; from 6 on the index counts the
	 * entries of friendsList shown by the dialog, which skips lists 25 to 29.
	 */
	private void changeLists(int which){
		Integer new_lid=null;
		if (which>0){
			if (which==1)
				new_lid =  28;
			else if (which==2)
				new_lid =  29;
			else if (which==3)
				new_lid =  27;
			else if (which==4)
				new_lid =  25;
			else if (which==5)
				new_lid =  26;
			else if (friendsList!=null && friendsList.size()+6>which){
				// k counts down over the lists the dialog kept. With lists 3, 27 and 10 and which
				// 7, k starts at 1: list 3 lowers it to 0, list 27 is skipped, and list 10 is
				// chosen.
				int k=which-6;
				for (FriendsList fl : friendsList) {
					if (fl.lid >= 25 && fl.lid <= 29) continue;
					if (k-- == 0) {
						new_lid = fl.lid;
						break;
					}
				}
			}
		}
		// Nothing happens when the choice is unchanged; a list id fetches that list from the
		// network, while null reloads the whole stored list.
		if (new_lid!=list_id){
			list_id = new_lid;
			if (list_id!=null)
				getByListIdInThread();
			else
				diplayFriendsList(null,true);			
		}
		
	}
	
	/**
	 * list_id is read when the thread runs, so it reflects the latest choice.
	 */
	public void getByListIdInThread(){
		new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.getFriendsByLid(user_id,"first_name,last_name,photo_100,online", list_id,
                		by_ListId_callback, getActivity());
            }
        }.start();
	}
	
	/**
	 * The friends lists are loaded on a background thread, and callback_friendsLists then shows
	 * the dialog.
	 */
	private void getFriendsList(){
		showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.friendsLists(null,false,
                		callback_friendsLists, getActivity());
            }
        }.start();
	}
	
	
	/**
	 * The refresh button ignores the five-minute throttle.
	 */
	protected void onRefreshButton() {
		refreshInThread();		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch(item.getItemId()){
		case 506:
			showFilterDialog();
			return true;
		case 505:
			showFriendsListsDialog();
			return true;
		case 502:
			showHideFilter();
			return true;	
		default:return super.onOptionsItemSelected(item);
		}
	}
	
	
	
	
	/**
	 * Dialog order is female, male, all; after the choice, refetch queries again with the current
	 * filter text and the new sex filter.
	 */
	private void showFilterDialog(){
		final CharSequence[] items = new  CharSequence[]{
				getText(R.string.sex_female),
				getText(R.string.sex_male),
				getText(R.string.sex_all)};
    	AlertDialog dlg = new AlertDialog.Builder(Helper.getBaseActivity(getActivity())).setTitle(R.string.filter_sex)
    	.setItems(items, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			// Dialog order is female, male, all, which maps to sex_filter values 1, 2 and 0; 0
    			// applies no sex filter.
    			switch (item){
    			case 0:
    				sex_filter=1;
    				break;
    			case 1:
    				sex_filter=2;
    				break;
    			case 2:
    				sex_filter=0;
    				break;
    			
    			}
    			refetch();
    		}
    	}).create(); 
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();		
	}
	
    
	/**
	 * The timestamp is saved only when a refresh starts. With a refresh 3 minutes ago nothing
	 * happens; after 6 minutes one runs. A missing preference reads as 0, so the first call always
	 * refreshes.
	 */
	void refreshInThreadSometimes(){ //обновляем, только если прошло больше 5 минут с последнего обновления
		long last_refresh = getLastRefreshDate();
		long now = System.currentTimeMillis();
		if (now - last_refresh > 5*60*1000){
			refreshInThread();
			setLastRefreshedDate(now);
		}
	}
	
    private long getLastRefreshDate() {
    	String key = getPrefName();
    	return PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(key, 0);
    }
	
	/**
	 * The key includes the session's own id, so each account keeps its own refresh time.
	 */
	private static String getPrefName() {
		return "last_friends_1_"+KApplication.session.getMid();
	}
	
	/**
	 * Static and based on the application context, so it works without a fragment; commit writes
	 * synchronously.
	 */
	public static void setLastRefreshedDate(long date) {
		String key = getPrefName();
		SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
		editor.putLong(key, date);
		editor.commit();
	}
	
	/**
	 * Requests sex along with the other fields, which getByListIdInThread does not ask for.
	 */
	public void refreshInThread(){
        new Thread() {
            @Override
            public void run() {
            	showProgressBar(true);
                KApplication.session.getFriends(user_id, "first_name,last_name,photo_100,online,sex", callback, getActivity());
            }
        }.start();
	}
	
	/**
	 * Asks for confirmation; only the positive button deletes.
	 */
	private void showDeleteDialog(final long friend_id)
	{
    	AlertDialog.Builder aDialog= new AlertDialog.Builder(getActivity());
        aDialog.setMessage(R.string.friend_delete).setTitle(R.string.delete)
        		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int id) 
        			{
        				deleteFriend(friend_id);
        			}
        		})
        		.setNegativeButton(R.string.no,null);
        AlertDialog dlg=aDialog.create();
        dlg.show();
        return;
	}
	
	/**
	 * A result of 1 removes the friend from the own stored list, shows a toast and requeries. Any
	 * other result only hides the progress bar.
	 */
	private void deleteFriend(final long friend_id){
		Callback delete_friend_callback=new Callback(getActivity()){
			@Override
			public void error(Throwable ex) {
				showProgressBar(false);
				super.error(ex);
			}

			@Override
			public void ready(Object data) {
				showProgressBar(false);
				Long res=(Long)data;
				if(res==1)
				{
					long uid = Long.parseLong(KApplication.session.getMid());
					KApplication.db.deleteFriend(uid,friend_id);
					displayToast(R.string.deleted);
					requeryInUiThread(null);
				}
			}
		};
		showProgressBar(true);
		new Thread() {
            @Override
            public void run() {
                KApplication.session.deleteFriend(friend_id,delete_friend_callback,getActivity());
            }
        }.start();	
	}
	
	/**
	 * Detaches the adapter and the text watcher so that neither keeps working after the fragment
	 * is destroyed.
	 */
	@Override
	public void onDestroy() {
		
		if (lv_user_list != null)
			lv_user_list.setAdapter(null);
		if (filterText != null)
			filterText.removeTextChangedListener(filterTextWatcher);
		notes = null;
		super.onDestroy();
	}
	
	
	/**
	 * First load with an empty filter and without the sex argument.
	 */
	private void fetchData(){
		cursor = KApplication.db.fetchFriends(user_id, "",online_first);
		startManagingCursor(cursor);	
	}
	
	/**
	 * Queries again with the current filter text and sex filter. changeCursor makes the adapter
	 * use the new cursor and closes the old one.
	 */
	private void refetch(){
		stopManagingCursor(cursor);
		cursor = KApplication.db.fetchFriends(user_id,current_filter.toString(),online_first,sex_filter);
		startManagingCursor(cursor);
		notes.changeCursor(cursor);
	}
	
	/**
	 * Posts to the UI thread only while the activity exists and is not finishing.
	 */
	private void diplayListInUiThread(final ArrayList<User> friends){
		if (getActivity()==null) return;
		if (!getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	diplayFriendsList(friends,false);
            }});
	}
	/**
	 * With all set, the cursor is a database query; otherwise it is a UserCursor over the given
	 * users. The filter provider is replaced to match: a database query, or a case-insensitive
	 * substring match on first name, last name and nickname, so "an" keeps "Anna".
	 */
	private void diplayFriendsList(final ArrayList<User> friends,final boolean all){
		if (cursor!=null) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		if(all)
			cursor = KApplication.db.fetchFriends(user_id, "",online_first,sex_filter);
		else
			cursor = new UserCursor(friends);
		startManagingCursor(cursor);
		if (notes!=null)
			notes.changeCursor(cursor);
		notes.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence new_filter) {
				current_filter = new_filter;
		        stopManagingCursor(cursor);
		        if(all)
		        	cursor=KApplication.db.fetchFriends(user_id,new_filter.toString(),online_first,sex_filter);
		        else{
		        	ArrayList<User> tmp=new ArrayList<User>();
		        	String lower_filter=new_filter.toString().toLowerCase();
		        	for(User user:friends){
		        		if(user.first_name.toLowerCase().contains(lower_filter) || user.last_name.toLowerCase().contains(lower_filter) || (user.nickname != null && user.nickname.toLowerCase().contains(lower_filter)))
		        			tmp.add(user);
		        	}
		        	cursor = new UserCursor(tmp);
		        }
		        startManagingCursor(cursor);
		        return cursor;
		        }});
	}
	
	
	/**
	 * count is used only in the error report.
	 */
	private void requeryInUiThread(final Integer count) {
		if (getActivity()==null) return;
		if (cursor == null) return;
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// The cursor can be closed or replaced between posting and running, so a closed
            	// cursor or finishing activity skips the requery.
            	if (cursor.isClosed() || getActivity().isFinishing()) return;            	
            	try {
	                cursor.requery();
            	} catch (Throwable e) {
            		e.printStackTrace();
            		if (count != null)
	            		Helper.reportError(e, "count="+String.valueOf(count));
            		else
	            		Helper.reportError(e);
				}
            } });
	}
	
	/**
	 * Compose mode builds the adapter with the checked map and clickable checkboxes; other modes
	 * build it with the row menu listener.
	 */
	private void displayData(){
		try {
			if (select_user && new_message)
				notes = new FriendsCursorAdapter(getActivity(), cursor, checked);
			else
				notes = new FriendsCursorAdapter(getActivity(), cursor, itemMenuClickListener);
			if (select_user && new_message)
				notes.clickable_checkboxes=true;
			notes.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence new_filter) {
					current_filter = new_filter;
					stopManagingCursor(cursor);
					cursor = KApplication.db.fetchFriends(user_id,
							new_filter.toString(), online_first,sex_filter);
					startManagingCursor(cursor);
					return cursor;
				}
			});
            lv_user_list.setAdapter(notes);
		} catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * A single-element set collapses to one recipient: the set {42} sends user_id "42" as a string
	 * instead of a user_ids set. The composer starts with request code 1, which onActivityResult
	 * handles.
	 */
	private void showCompose(long user_id, Set<Long> some_users){
    	if (some_users!=null && some_users.size()==1) {
    		Long[] ids = (Long[]) some_users.toArray(new Long[some_users.size()]);
    		user_id = ids[0];
    		some_users = null;
    	}
		Intent intent=new Intent(getActivity(),NewMessageActivity.class);
		if (some_users!=null)
			intent.putExtra("su.normedex.sovietkate.user_ids", (Serializable)some_users);
		else
			intent.putExtra("su.normedex.sovietkate.user_id", String.valueOf(user_id));
		if (forward_messages!=null)
			intent.putExtra("su.normedex.sovietkate.forward_messages", forward_messages);
		intent.putExtra("su.normedex.sovietkate.photo_attachment", photo_attachment);
		intent.putExtra("su.normedex.sovietkate.wall_attachment", wall_attachment);
		intent.putExtra("su.normedex.sovietkate.audio_attachment", audio_attachment);
		intent.putExtra("su.normedex.sovietkate.video_attachment", video_attachment);
		intent.putExtra("su.normedex.sovietkate.doc_attachment", doc_attachment);
		intent.putExtra("shared_photo", shared_photo);
		intent.putExtra("shared_photos", uris_shared);
		intent.putExtra("shared_text", shared_text);
        intent.putExtra("su.normedex.sovietkate.audio_playlist", audio_playlist);
        startActivityForResult(intent, 1);
	}
	
	
	/**
	 * Returns the chosen id to the caller as member_id and finishes the host activity.
	 */
	private void selectUserAndFinish(long id){
		Intent intent = new Intent();
		intent.putExtra("su.normedex.sovietkate.member_id", id);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();		
	}
	
    /**
     * Registration here pairs with unregistration in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        getActivity().registerReceiver(mIntentReceiver, new IntentFilter("su.normedex.sovietkate.intent.action.new_messages"));
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(mIntentReceiver);
    }
	
}
