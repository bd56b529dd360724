/*
 * Shows one user's profile. onCreate takes the target user id from an intent extra, or, when the
 * intent carries a data URI, from the DATA1 column of that query's first row. It then places a
 * header fragment in the left container. On tablet UI, onTabSelected builds each tab's fragment on
 * first use, passing the id in its arguments, and swaps tabs into content_view by hiding the old
 * one, so every tab keeps its state. Menu, option and refresh calls go first to the header
 * fragment, then to the current tab; after recreation the tab fields are looked up again by tag.
 */
package su.normedex.sovietkate;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvaza.utils.ScreenOrientationHelper;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.User;

/**
 * Activity for displaying a user's profile
 *
 */
public class ProfileInfoActivity extends BaseActivity implements KTabActivity, ProfileActivityCallback{
    /**
	 * Currently visible fragment (information, audio recordings, video recordings etc)
	 */
	BaseFragment currentFragment=null;
    /**
	 * Fragment for information tab
	 */
	BaseFragment infoFragment;
    /**
	 * Fragment for wall tab
	 */
	BaseFragment wallFragment;
    /**
	 * Fragment for notes tab
	 */
	BaseFragment notesFragment;
    /**
	 * Fragment for extra info tab
	 */
	BaseFragment extraFragment;
    /**
	 * Fragment for user groups tab
	 */
	BaseFragment groupsFragment;
    /**
	 * Fragment for photoalbums tab
	 */
	BaseFragment photoAlbumsFragment;
    /**
	 * Fragment for audio tab
	 */
	BaseFragment audioFragment;
    /**
	 * Fragment for videos tab
	 */
	BaseFragment videoFragment;
    /**
	 * Fragment for user videos tab
	 */
	BaseFragment userVideoFragment;
    /**
	 * Fragment for docs tab
	 */
	BaseFragment docsFragment;
    /**
	 * Fragment for friends tab
	 */
	BaseFragment friendsFragment;
    /**
	 * Fragment for followers tab
	 */
	BaseFragment followersFragment;
    /**
	 * Fragment for subscriptions tab
	 */
	BaseFragment subscriptionsFragment;
    /**
	 * Fragment for gifts tab
	 */
	BaseFragment giftsFragment;
    /**
	 * UID of the user whose profile we are viewing
	 */
	String uid_str;
    /**
	 * Fragment for displaying common user info (name, avatar etc)
	 */
	private BaseFragment fragment;

    
	/**
	 * After recreation these fields start out null, while the fragment manager has re-added every
	 * fragment that showFragment added under a tag. Looking them up with the same tag strings lets
	 * onTabSelected reuse them instead of adding duplicates. The strings here must match the tags
	 * used in onTabSelected.
	 */
	private void restoreFragmentReferences() {
        FragmentManager mgr=getSupportFragmentManager();
		infoFragment=(BaseFragment)mgr.findFragmentByTag("info");
		wallFragment=(BaseFragment)mgr.findFragmentByTag("wall");
		notesFragment=(BaseFragment)mgr.findFragmentByTag("notes");
		extraFragment=(BaseFragment)mgr.findFragmentByTag("extra");
		groupsFragment=(BaseFragment)mgr.findFragmentByTag("groups");
		photoAlbumsFragment=(BaseFragment)mgr.findFragmentByTag("photoalbums");
		audioFragment=(BaseFragment)mgr.findFragmentByTag("audio");
		videoFragment=(BaseFragment)mgr.findFragmentByTag("video");
		userVideoFragment=(BaseFragment)mgr.findFragmentByTag("uservideo");
		docsFragment=(BaseFragment)mgr.findFragmentByTag("docs");
		friendsFragment=(BaseFragment)mgr.findFragmentByTag("friends");
		followersFragment=(BaseFragment)mgr.findFragmentByTag("followers");
		subscriptionsFragment=(BaseFragment)mgr.findFragmentByTag("subscriptions");
		giftsFragment=(BaseFragment)mgr.findFragmentByTag("gifts");
		restoreCurrentFragment(infoFragment, wallFragment, notesFragment, extraFragment, groupsFragment,
				photoAlbumsFragment, audioFragment, videoFragment, userVideoFragment, docsFragment,
				friendsFragment, followersFragment, subscriptionsFragment, giftsFragment);
	}

	/**
	 * Keeps the fragment that is both added and not hidden. Null entries, meaning tabs never
	 * opened, are skipped. If several qualify, the last one in argument order wins because each
	 * match overwrites the field. If none qualify, currentFragment keeps its previous value.
	 */
	private void restoreCurrentFragment(BaseFragment... frags) {
		for(BaseFragment f:frags)
			if(f!=null && f.isAdded() && !f.isHidden())
				currentFragment=f;
	}

	private void setContainerMargin(){
		// Called only for the phone layout with an opaque header; it moves the left container down
		// by header_height so the header does not cover it. The cast requires the container's
		// parent in R.layout.profile to be a FrameLayout. The params object is changed in place,
		// which works because onCreate runs before the first layout pass.
		int height=(int) getResources().getDimension(R.dimen.header_height);
		View v=findViewById(R.id.profile_left_container);
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)v.getLayoutParams();
		layout.topMargin=height;
	}

	private void setLeftPaneWidthByOrientation(int orientation){
		// Only the tablet layout has a resizable left pane; its parent must be a LinearLayout for
		// the cast below. Landscape gets the MAX constant and every other orientation, including
		// undefined, gets the MIN constant, each passed through Helper.getDIP.
		if(! KApplication.isTabletUi) return;
		View left_pane=findViewById(R.id.profile_left_container);
		if(left_pane==null) return;
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) left_pane.getLayoutParams();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lp.width = Helper.getDIP(KApplication.LEFT_PANE_PROFILE_MAX_WIDTH);
		} else {
			lp.width = Helper.getDIP(KApplication.LEFT_PANE_PROFILE_MIN_WIDTH);
		}
	}
	
    /**
     * Called when the Activity is starting. This is where most initialization should go.
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	try{
        	// The extra is the default. A data URI replaces it only when the query returns at
        	// least one row; an empty or null cursor leaves the extra's value. managedQuery ties
        	// the cursor's lifecycle to this activity.
        	uid_str = getIntent().getStringExtra("su.normedex.sovietkate.user_id");
        	if(getIntent().getData() != null){
				Cursor cursor = managedQuery(getIntent().getData(), null, null, null, null);
				if(cursor != null && cursor.moveToNext()){
					uid_str = cursor.getString(cursor.getColumnIndex("DATA1"));
				}
			}

    		// The tablet layout must provide content_view, where showFragment places the tab
    		// fragments; the phone layout shows only the header fragment.
    		setContentView(KApplication.isTabletUi?R.layout.profile_activity:R.layout.profile);
    		setupMenuButton();
        	setupRefreshButton();
    		if(ProfileFragment.isTransparentHeader()){
    			setHeaderTitle("");
    		}else{
    			setHeaderTitle(R.string.user_profile);
    		}
    		if(!ProfileFragment.isTransparentHeader() && !KApplication.isTabletUi)
    			setContainerMargin();
    		if(ProfileFragment.isTransparentHeader()){
    			View profile_top=findViewById(R.id.profile_top);
        		// mutate() gives this view its own copy of the drawable's state, so later changes
        		// to this background do not affect other views that share the same resource.
        		profile_top.setBackgroundDrawable(profile_top.getBackground().mutate());
    		}
    		if(ProfileFragment.isTransparentHeader()){//Hide divider to have no white line in the top
    			findViewById(R.id.header_sooper).setVisibility(View.GONE);
    		}

    		// Only a fresh start adds the header fragment. On recreation the manager has already
    		// restored it into the container, so adding it again would stack a second copy; it is
    		// found by container id instead.
    		if(savedInstanceState==null){
            	FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				if(KApplication.isTabletUi) fragment=new ProfileLeftFragment();
				else fragment=new ProfileFragment();
            	Bundle fill_arguments = new Bundle();
            	fill_arguments.putString("su.normedex.sovietkate.user_id", uid_str);//Target uid is here
            	fragment.setArguments(fill_arguments);
            	ft.add(R.id.profile_left_container, fragment);
            	ft.commitAllowingStateLoss();
        	}else{
        		fragment=(BaseFragment)getSupportFragmentManager().findFragmentById(R.id.profile_left_container);
        	}
        	// References must be restored before selecting "info", so that a restored info
        	// fragment is reused rather than created again. Example: the user was on the wall tab,
        	// so restoreCurrentFragment sets currentFragment to the wall fragment, and
        	// onTabSelected("info") then hides it and shows info. After recreation the info tab is
        	// always the one shown.
        	if(KApplication.isTabletUi) restoreFragmentReferences();
            if(KApplication.isTabletUi) onTabSelected("info");
            // Sets the initial width from the current orientation, because onConfigurationChanged
            // only reports later changes.
            setLeftPaneWidthByOrientation(new ScreenOrientationHelper().getOrientation(KApplication.current));
    	}catch(OutOfMemoryError error){
    		error.printStackTrace();
    		Helper.reportError(error);
    		KApplication.getImageLoader().memoryCache.clear();
    		finish();
    	}
    }
    
    
    @Override
    public void displayRefreshState(){
        showProgressBar(getRefreshState());
    }
    
    
    /**
     * Fill menu items
	 */
	@Override
	protected boolean fillMenuItems(Menu menu){
		// Header items are added first and tab items second; ExtraFeatures then works on the
		// combined menu, so it can hide items from either source.
		if(fragment!=null) fragment.fillMenuItems(menu);
		if(currentFragment!=null) currentFragment.fillMenuItems(menu);
		ExtraFeatures.hideItemsInProfileMenu(menu);
		return true;
	}

    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The header fragment gets the first chance at the item; a true result from either
		// fragment stops the dispatch before it reaches the superclass.
		if (fragment!=null) {
			if (fragment.onOptionsItemSelected(item)) {
				return true;
			}
		}
		if (currentFragment!=null) {
			if (currentFragment.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared and refilled each time it is prepared, so its items always follow
    	// the tab that is current at that moment.
    	menu.clear();
        super.onPrepareOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

	/**
	 * Switching to the tab that is already current does nothing. A fragment is added with its tag
	 * only the first time, which is what lets restoreFragmentReferences find it later.
	 * currentFragment is updated immediately, even though the transaction itself runs
	 * asynchronously.
	 */
	private void showFragment(BaseFragment fragment,String tag) {
		//It uses hide command so that fragment instance is preserved, and its data as well
		if(currentFragment==fragment) return;
        FragmentManager fm=getSupportFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		if(currentFragment!=null)
			ft.hide(currentFragment);
		if(!fragment.isAdded())
			ft.add(R.id.content_view, fragment,tag);
		else
			ft.show(fragment);
		ft.commitAllowingStateLoss();
		currentFragment=fragment;
	}

	/**
	 * Unlike the other creators, this one also stores the result in infoFragment and passes the id
	 * as a String. The others parse uid_str with Long.parseLong, so the id must be a decimal
	 * number or they throw NumberFormatException.
	 */
	private BaseFragment createInfoFragment(){
		infoFragment=new ProfileInfoFragment();
    	Bundle fill_arguments = new Bundle();
    	fill_arguments.putString("su.normedex.sovietkate.user_id", uid_str);//Target uid is here
    	infoFragment.setArguments(fill_arguments);
    	return infoFragment;
    }

	private BaseFragment createWallFragment(){
		BaseFragment frag=new WallFragment();
    	Bundle fill_arguments = new Bundle();
    	fill_arguments.putLong("su.normedex.sovietkate.user_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(fill_arguments);
    	return frag;
    }
    
	private BaseFragment createNotesFragment(){
		BaseFragment frag=new NotesFragment();
    	Bundle fill_arguments = new Bundle();
    	fill_arguments.putLong("su.normedex.sovietkate.user_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(fill_arguments);
    	return frag;
    }

	private BaseFragment createExtraFragment(){
		BaseFragment frag=new ExtraProfileFragment();
    	Bundle fill_arguments = new Bundle();
    	fill_arguments.putLong("su.normedex.sovietkate.user_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(fill_arguments);
    	return frag;
    }

	private BaseFragment createGroupsFragment(){
		BaseFragment frag=new GroupsFragment();
    	Bundle fill_arguments = new Bundle();
    	fill_arguments.putLong("su.normedex.sovietkate.user_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(fill_arguments);
    	return frag;
    }

	/**
	 * The albums, audio and docs fragments read the id under an owner key rather than the user_id
	 * key; docs uses the bare "owner_id" name.
	 */
	private BaseFragment createPhotoAlbumsFragment(){
		BaseFragment frag=new AlbumsFragment();
    	Bundle args = new Bundle();
    	args.putLong("su.normedex.sovietkate.owner_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(args);
    	return frag;
    }

	private BaseFragment createAudioFragment(){
		BaseFragment frag=new AudioFragment();
    	Bundle args = new Bundle();
    	args.putLong("su.normedex.sovietkate.owner_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(args);
    	return frag;
    }

	private BaseFragment createVideoFragment(){
		BaseFragment frag=new VideoFragment();
    	Bundle args = new Bundle();
    	args.putLong("su.normedex.sovietkate.user_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(args);
    	return frag;
    }

	/**
	 * Uses the same class as the video tab and differs only by the user_videos flag set to true.
	 */
	private BaseFragment createUserVideoFragment(){
		BaseFragment frag=new VideoFragment();
    	Bundle args = new Bundle();
    	args.putLong("su.normedex.sovietkate.user_id", Long.parseLong(uid_str));//Target uid is here
    	args.putBoolean("su.normedex.sovietkate.user_videos", true);
    	frag.setArguments(args);
    	return frag;
    }

	private BaseFragment createDocsFragment(){
		BaseFragment frag=new DocsFragment();
		Bundle args = new Bundle();
    	args.putLong("owner_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(args);
    	return frag;
    }

	/**
	 * The friends fragment receives the id as a String, not a long.
	 */
	private BaseFragment createFriendsFragment(){
		BaseFragment frag=new FriendsActivity();
		Bundle args = new Bundle();
    	args.putString("su.normedex.sovietkate.user_id", uid_str);//Target uid is here
    	frag.setArguments(args);
    	return frag;
    }

	private BaseFragment createGiftsFragment(){
		BaseFragment frag=new GiftsFragment();
		Bundle args = new Bundle();
    	args.putLong("su.normedex.sovietkate.user_id", Long.parseLong(uid_str));//Target uid is here
    	frag.setArguments(args);
    	return frag;
    }
    
	/**
	 * One class serves two tabs: true builds the followers list and false builds the subscriptions
	 * list.
	 */
	private BaseFragment createFollowersFragment(boolean followers){
		BaseFragment frag=new FollowersFragment();
    	Bundle args = new Bundle();
    	args.putLong("su.normedex.sovietkate.user_id", Long.parseLong(uid_str));//Target uid is here
    	args.putBoolean("su.normedex.sovietkate.followers", followers);
    	frag.setArguments(args);
    	return frag;
    }

    
    boolean getRefreshState(){
    	// On the phone layout the header ProfileFragment holds the whole screen's state. On
    	// tablet, the info tab reports the header fragment's state, since the header fragment does
    	// the loading for that tab. Any other tab reports its own state, and having no tab at all
    	// gives false.
    	if(fragment!=null && fragment instanceof ProfileFragment) return fragment.refreshState;
		if(currentFragment==null) return false;
		if(currentFragment==infoFragment) return fragment!=null?fragment.refreshState:false;
		else return currentFragment.refreshState;
    }

    
    @Override
    protected void onRefreshButton(){
    	// Routing matches getRefreshState: on the phone layout the header fragment refreshes, on
    	// the info tab the left header refreshes, and otherwise the current tab refreshes.
    	if(fragment!=null && fragment instanceof ProfileFragment) fragment.onRefreshButton();
    	else {
    		if(currentFragment==infoFragment) {
    			if(fragment!=null) fragment.onRefreshButton();
    			return;
    		}
    		if(currentFragment==null) return;
    		currentFragment.onRefreshButton();
    	}
    }
    
	@Override
	public void onTabSelected(String tag) {
        // An unknown tag changes no fragment; only the progress display is updated.
        if(tag.equals("info")) {
			if(infoFragment==null)
				infoFragment=createInfoFragment();
			showFragment(infoFragment,"info");
		}else if(tag.equals("wall")) {
			if(wallFragment==null)
				wallFragment=createWallFragment();
			showFragment(wallFragment,"wall");
		}else if(tag.equals("notes")) {
			if(notesFragment==null)
				notesFragment=createNotesFragment();
			showFragment(notesFragment,"notes");
		}else if(tag.equals("extra")) {
			if(extraFragment==null)
				extraFragment=createExtraFragment();
			showFragment(extraFragment,"extra");
		}else if(tag.equals("groups")) {
			if(groupsFragment==null)
				groupsFragment=createGroupsFragment();
			showFragment(groupsFragment,"groups");
		}else if(tag.equals("photoalbums")) {
			if(photoAlbumsFragment==null)
				photoAlbumsFragment=createPhotoAlbumsFragment();
			showFragment(photoAlbumsFragment,"photoalbums");
		}else if(tag.equals("audio")) {
			if(audioFragment==null)
				audioFragment=createAudioFragment();
			showFragment(audioFragment,"audio");
		}else if(tag.equals("video")) {
			if(videoFragment==null)
				videoFragment=createVideoFragment();
			showFragment(videoFragment,"video");
		}else if(tag.equals("uservideo")) {
			if(userVideoFragment==null)
				userVideoFragment=createUserVideoFragment();
			showFragment(userVideoFragment,"uservideo");
		}else if(tag.equals("docs")) {
			if(docsFragment==null)
				docsFragment=createDocsFragment();
			showFragment(docsFragment,"docs");
		}else if(tag.equals("friends")) {
			if(friendsFragment==null)
				friendsFragment=createFriendsFragment();
			showFragment(friendsFragment,"friends");
		}else if(tag.equals("followers")) {
			if(followersFragment==null)
				followersFragment=createFollowersFragment(true);
			showFragment(followersFragment,"followers");
		}else if(tag.equals("subscriptions")) {
			if(subscriptionsFragment==null)
				subscriptionsFragment=createFollowersFragment(false);
			showFragment(subscriptionsFragment,"subscriptions");
		}else if(tag.equals("gifts")) {
			if(giftsFragment==null)
				giftsFragment=createGiftsFragment();
			showFragment(giftsFragment,"gifts");
		}
        // Syncs the progress bar with the newly shown tab's refresh state.
        displayRefreshState();
	}



	@Override
	public void onUserRefreshed(User u) {
		// The cast holds because infoFragment is only ever created as, or restored from, a
		// ProfileInfoFragment.
		if(infoFragment!=null)
			((ProfileInfoFragment)infoFragment).userRefreshed(u);
		
	}



	@Override
	public void onAvatarChanged() {
		// The cast holds only for the tablet header, ProfileLeftFragment; on the phone layout the
		// header field holds a ProfileFragment.
		if(fragment!=null)
			((ProfileLeftFragment)fragment).refreshInThread();
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Applies the left pane width again for the new orientation, using the same rule as at
		// creation.
		setLeftPaneWidthByOrientation(newConfig.orientation);
	}
    
}
