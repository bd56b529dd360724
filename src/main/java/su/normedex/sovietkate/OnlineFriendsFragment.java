/*
 * Shows the online friends of the user whose id comes in the fragment arguments, as a list backed
 * by a local database cursor. The cursor is fetched in onCreate and bound to the list in
 * onCreateView. A refresh sends the session request on a worker thread, and its callback stores
 * the returned online ids in the database and then requeries that same cursor on the UI thread. A
 * local broadcast received while the fragment is started also triggers a requery.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class OnlineFriendsFragment extends BaseFragment {
	private ListView lv_user_list;
	/**
	 * Id whose friends are listed; it is also compared with the session's own id to decide whether
	 * removing a friend is offered.
	 */
	long user_id;
	/**
	 * Each refresh or broadcast requeries this cursor in place rather than replacing it, so the
	 * adapter bound in displayData keeps working on it.
	 */
	Cursor cursor;
	
	Callback callback = new Callback( getActivity() ) {

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar( false );
		}

		@Override
		public void ready(Object result) {
			// The result holds the ids of friends now online. Unknown users are requested first,
			// then the database marks online status for user_id's friends against this list, and
			// the requery makes the rows show it.
			ArrayList<Long> list = (ArrayList<Long>)result;
			
			KApplication.getMissingUsers( list );
			
			KApplication.db.updateUsersOnlineStatus( list, user_id );
			
			showProgressBar( false );
			requeryInUiThread();
		}
		
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows carry the profile id string as their tag; a row without a tag is ignored.
			String profile_id = (String) view.getTag();
			if ( profile_id != null )
				Helper.ShowProfile( profile_id, getActivity() );			
		}
	};
	private View.OnClickListener itemMenuClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final String profile_id = (String) v.getTag();
			ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			menuItems.add( new MenuItemDetails( R.string.show_messages, 1 ) );
			menuItems.add( new MenuItemDetails( R.string.write_message, 2 ) );
			menuItems.add( new MenuItemDetails( R.string.copy_profile_link, 3 ) );
			// Removing a friend is offered only on the session user's own list, e.g. session id 42
			// and user_id 42; any other list shows three entries.
			long user_id = Long.parseLong( KApplication.session.getMid() );
			if ( OnlineFriendsFragment.this.user_id == user_id )
				menuItems.add( new MenuItemDetails( R.string.label_delete_friend, 4 ) );				
			final ArrayList<MenuItemDetails> menuItems2 = menuItems;
			AlertDialog d = (AlertDialog) new AlertDialog.Builder( Helper.getBaseActivity(getActivity()) ).setItems( MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is a position in the shown list, so the code is read from that same
					// list; the switch stays right whether or not option 4 was added.
					int code = menuItems2.get(which).code;
					switch( code ) {
					case 1:
						Helper.showMessages( Long.parseLong( profile_id ), getActivity() );	
						break;
					case 2:
						ProfileFragment.showNewMessage( profile_id, getActivity() );
						break;
					case 3:
						Helper.copyProfileLink( profile_id, getActivity() );				
						break;
					case 4:	
						showDeleteDialog( Long.parseLong(profile_id) );
						break;
					}						
				}
			
			}).create();
			d.setCanceledOnTouchOutside( true );
			d.show();						
		}
	};
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  requeryInUiThread();
		  }
	 };

	/**
	 * The callback hides the progress bar shown below. A result of 1 counts as success: the
	 * friendship is removed locally for the session user, a toast is shown and the cursor
	 * requeried; any other result only hides the bar.
	 */
	private void deleteFriend( final long friend_id ) {
		Callback delete_friend_callback = new Callback( getActivity() ) {

			@Override
			public void error(Throwable e) {				
				showProgressBar( false );
				super.error(e);
			}

			@Override
			public void ready(Object result) {
				showProgressBar( false );
				if ( (Long)result == 1 ) {
					long user_id = Long.parseLong( KApplication.session.getMid() );
					KApplication.db.deleteFriend( user_id, friend_id );
					displayToast( R.string.friend_deleted );
					requeryInUiThread();
				}				
			}
			
		};
		
		showProgressBar( true );
		
		Thread t = new Thread() {

			@Override
			public void run() {
				KApplication.session.deleteFriend( friend_id, delete_friend_callback, getActivity() );
				
			}
			
		};
		t.start();
	}

	
	/**
	 * Any failure while binding is reported and shown as a toast rather than thrown.
	 */
	private void displayData() {
		try {
			FriendsCursorAdapter dataAdapter = new FriendsCursorAdapter(getActivity(), cursor, itemMenuClickListener);
			lv_user_list.setAdapter( dataAdapter );
		}catch( Exception ex ) {
			Helper.reportError( ex );
			displayToast( ex.getMessage() );			
			ex.printStackTrace();
		}			
	}

	private void fetchData() {
		cursor = KApplication.db.fetchOnlineFriends( user_id );
		startManagingCursor( cursor );		
	}
	
	
	private void requeryInUiThread() {
		final Activity a = getActivity();
		if ( a == null )
			return;
		// Returns before fetchData has run.
		if ( cursor == null )
			return;
		a.runOnUiThread( new Runnable() {

			@Override
			public void run() {
				// Checked again here because the cursor or activity can change before the runnable
				// reaches the UI thread.
				if ( cursor.isClosed() || a.isFinishing() )
					return; 
				cursor.requery();				
			}
			
		});
	}
	
	private void showDeleteDialog(final long friend_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_delete_user_message)
			.setTitle(R.string.label_delete_friend)
			.setPositiveButton(R.string.word_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteFriend( friend_id );
				}
			})
			.setNegativeButton(R.string.word_no, null );
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected boolean fillMenuItems( Menu menu ) {
		menu.add( 0, 23, 500, R.string.word_refresh);
		return true;
	}	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu( true );
		// Precondition: the arguments must hold the id as a decimal string under this key, or
		// parsing throws. The cursor is fetched here so it exists before onCreateView binds it.
		user_id = Long.parseLong(  getArguments().getString( "su.normedex.sovietkate.user_id" ) );
		fetchData();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.user_list, container, false );
		view.findViewById( R.id.ll_search ).setVisibility( View.GONE );
		lv_user_list = (ListView) view.findViewById( R.id.lv_user_list );
		lv_user_list.setOnItemClickListener( onItemClickListener );
		displayData();
		return view;
	}
	
	@Override
	public void onDestroy() {
		// lv_user_list is null when no view was ever created.
		if ( lv_user_list != null )
			lv_user_list.setAdapter( null );
		super.onDestroy();
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		case 23:
			refreshInThread();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}	

	@Override
	public void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance( KApplication.current ).registerReceiver(
				mMessageReceiver, new IntentFilter("friend_list_updated" ));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance( KApplication.current ).unregisterReceiver(mMessageReceiver);
	}	
	
	/**
	 * callback receives the result or error and hides the progress bar shown here.
	 */
	public void refreshInThread() {
		showProgressBar( true );
		Thread t = new Thread() {
			
			@Override
			public void run() {
				KApplication.session.getOnlineFriends( user_id, callback, getActivity() );
			}
			
		};
		t.start();
	}	

}
