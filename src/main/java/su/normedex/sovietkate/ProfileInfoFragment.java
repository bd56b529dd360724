/*
 * Shows one user's profile details in a fragment and drives the actions offered on that profile.
 * onCreateView reads the user id from the arguments, loads the cached full user from the local
 * database, fills the views, and starts a background friend-status query whose callback adjusts
 * the add-friend and follower views. userRefreshed later takes a server copy of the user, keeps
 * fields the database copy lacks, reloads the database copy and redraws, fetching city and country
 * names through the session when the database has none. Menus, dialogs and activity results handle
 * friends, blacklist, favorites, wall subscriptions, status and avatar upload; avatar upload
 * chains chooser, upload options (request 0), square crop (request 4) and upload.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.utils.FriendsListsHelper;
import com.elvaza.utils.OnlineNotificationsHelper;
import com.elvaza.utils.RegistrationDate;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.WallSubscriptions;

import java.util.ArrayList;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.City;
import su.normedex.sovietkate.api.Country;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.history.History;
import su.normedex.sovietkate.photoupload.AvatarUploader;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.photoupload.UploadCallback;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class ProfileInfoFragment extends BaseFragment {

	/**
	 * Raw id string from the arguments; uid is its parsed value and stays null if parsing fails,
	 * yet most actions pass uid on unchecked.
	 */
	private String uid_str;
	Long uid;
	/**
	 * Resolved place names, null while unknown; displayCity and displayCountry show the place
	 * region only for non-null names.
	 */
	private String city;
	private String country;
    /**
     * status_audio and can_write_private_message are filled only by userRefreshed, so they stay
     * null until the first refresh.
     */
    private Audio status_audio;
    private Integer can_write_private_message;
    private LinearLayout replies_region;
	private User u;
	
	private TextView tv_profile_info_user_name;
	private TextView tv_profile_info_sex;
	private TextView tv_profile_info_relation;
	private TextView tv_profile_info_id;
	private TextView tv_profile_info_country;
	private TextView tv_profile_info_rate;
	private TextView tv_profile_info_birthday;
	private TextView tv_profile_info_university;
	

	private LinearLayout ll_profile_place_region;
	private LinearLayout ll_profile_education_region;
	private LinearLayout add_friend_region;
	private LinearLayout ll_profile_edit_region;
	private ImageView imv_profile_info_user_photo;

	ProfileActivityCallback listener;

    /**
     * Deactivation marker from the last refresh; while non-empty the subscribe menu item is not
     * offered.
     */
    String deactivated = null;
    private boolean is_me;
    /**
     * Set by is_friend_callback when the server reports status 1, cleared when a delete request
     * returns 2; controls the decline-follower menu item.
     */
    private boolean is_follower = false;
    /**
     * Null until refreshed; only the value 1 switches the menu to the remove-from-blacklist item,
     * so null and 0 both offer adding.
     */
    private Integer blacklisted_by_me;

    /**
     * Partner data copied in userRefreshed; displayUser appends the partner link only while
     * relation_partner_id is non-null.
     */
    public Long relation_partner_id;
    public String relation_partner_first_name;
    public String relation_partner_last_name;

    /**
     * Null hides both favorite menu items; 1 offers removal, any other value offers adding.
     */
    private Integer is_favorite;

    /**
     * Takes the first city in the returned list, caches its name in the database under the user's
     * city id and redraws; a null or empty list leaves city null and draws nothing.
     */
    Callback callback_city=new Callback(getActivity()) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object data) {
    		
    		ArrayList<City> a=(ArrayList<City>)data;
    		if (a != null 
    				&& a.size() > 0)
    		{
    			city = a.get(0).name;
    			KApplication.db.createCity(u.city, city);
    			displayUserOnUiThread();
    		}		
        } 
    };
    

    /**
     * Same as callback_city for the country: the first name is cached under the user's country id,
     * then the view is redrawn on the UI thread.
     */
    Callback callback_country=new Callback(getActivity()) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object data) {
        	ArrayList<Country> a=((ArrayList<Country>)data);
    		if (a != null && a.size() > 0)
    		{
				country = a.get(0).name;
        		KApplication.db.createCountry(u.country, country);				
        		displayUserOnUiThread();
    		}
        } 
    };
	
	/**
	 * Returns the inflated layout without any data when no user id argument is given. Any
	 * Throwable is reported and swallowed, and an OutOfMemoryError also clears the image loader's
	 * memory cache; v is null if inflation itself failed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		View v=null;
		try
		{
			v=inflater.inflate(R.layout.profile_info, container, false);
	        
	        Bundle b = getArguments();			
			uid_str = b.getString("su.normedex.sovietkate.user_id");
			ExtraFeatures.saveTabletProfileInstance(this);
			if (uid_str == null)
				return v;
			// A bad id is only reported; execution goes on with uid null, so the database lookup
			// and later actions receive null.
			try{
			 uid = Long.parseLong(uid_str);
			} catch (Throwable ex)
			{
				Helper.reportError(ex, "uid_str="+uid_str);
				ex.printStackTrace();
			}
			// is_me is a string comparison, so the argument must match the session id text
			// exactly; it must be set before initUiFields, which shows the edit or friend regions
			// by it.
			is_me = uid_str.equals(KApplication.session.getMid());
			
			initUiFields(v);
			
			// The cached user and cached place names are loaded before the first display, so the
			// profile shows immediately without waiting for the network.
			u = KApplication.db.fetchUserFull(uid);
			fetchCityAndCountry();
			displayUser(u, v);
			// Friend status and history are only relevant for other users' profiles.
			if (!is_me)
			{				
				getIsFriendInThread();
				History.addUser(u);
			}
		} catch (Throwable ex)
		{
			Helper.reportError(ex);
			ex.printStackTrace();
			if (ex instanceof OutOfMemoryError)
				KApplication.getImageLoader().clearMemoryCache();
		}
		return v;
	}

    /**
     * Requests the country name only when the user has a non-zero country id and no name was found
     * in the database; callback_country fills it in. Dereferences u, so the user must already be
     * loaded.
     */
    private void getCountryIfMissing() {
        if (u.country != null
                && u.country != 0
                && this.country==null)
        {
            ArrayList<Long> countries=new ArrayList<Long>();
            countries.add((long) u.country);
            KApplication.session.getCountries(countries, this.callback_country, getActivity());
        }
    }

    /**
     * Mirror of getCountryIfMissing for the city, answered by callback_city.
     */
    private void getCityIfMissing() {
        if (u.city != null && u.city != 0 && this.city==null)
        {					
            ArrayList<Long> cities=new ArrayList<Long>();
            cities.add((long) u.city);				            
            KApplication.session.getCities(cities,this.callback_city, getActivity());
        }
    }

    /**
     * Names come from the database only; a city id of 0 counts as no city, while any non-null
     * country id, 0 included, is looked up. Fields are reset to null when there is no id so an
     * earlier name is not shown for the current snapshot.
     */
    private void fetchCityAndCountry() {
        if (u == null) return;
        if (u.city != null && u.city != 0)
            this.city = KApplication.db.fetchCity(u.city);
        else this.city=null;
        if (u.country != null)
            this.country = KApplication.db.fetchCountry(u.country);
        else this.country=null;
    }

    /**
     * Runs the session query off the UI thread; the answer reaches is_friend_callback, which posts
     * its view changes back with runOnUiThread.
     */
    private void getIsFriendInThread() {
		new Thread(){
			public void run() {
				KApplication.session.isFriend(uid, null, is_friend_callback, getActivity());
			}
		}.start();

	}

	/**
	 * Binds the views and click listeners once per layout; displayUser depends on these fields
	 * being set.
	 */
	private void initUiFields(View v) {
		imv_profile_info_user_photo = (ImageView) v.findViewById(R.id.imv_profile_info_user_photo);
		imv_profile_info_user_photo.setOnClickListener(photoClick);
		
		tv_profile_info_user_name = (TextView) v.findViewById(R.id.tv_profile_info_user_name);		
		tv_profile_info_sex = (TextView) v.findViewById(R.id.tv_profile_info_user_sex);
		tv_profile_info_relation = (TextView) v.findViewById(R.id.tv_profile_info_relation);		
		tv_profile_info_country = (TextView) v.findViewById(R.id.tv_profile_info_country);
		tv_profile_info_rate = (TextView) v.findViewById(R.id.tv_profile_info_rate);
		tv_profile_info_birthday= (TextView) v.findViewById(R.id.tv_profile_info_birthday);
		tv_profile_info_id= (TextView) v.findViewById(R.id.tv_profile_info_id);
		tv_profile_info_university= (TextView) v.findViewById(R.id.tv_profile_info_university);
		

		ll_profile_place_region = (LinearLayout) v.findViewById(R.id.ll_profile_place_region);
		ll_profile_education_region= (LinearLayout) v.findViewById(R.id.ll_profile_education_region);
		add_friend_region=(LinearLayout) v.findViewById(R.id.add_friend_region);
        replies_region=(LinearLayout) v.findViewById(R.id.replies_region);
        ll_profile_edit_region = (LinearLayout) v.findViewById(R.id.ll_profile_edit_region);
		ll_profile_edit_region.setOnClickListener(Edit_ClickListener);
		tv_profile_info_id.setOnClickListener(profileIdClickListener);
		
		// Birthday, place and education start hidden; displayUser only ever makes them visible, so
		// they appear only when their data exists.
		setVisibleBirthdayRegion(false);
		setVisiblePlaceRegion(false);
		setVisibleEducationRegion(false);
		
		// Replies and add-friend belong to other users' profiles, the edit region only to the
		// user's own.
		setVisibleFriendsRegionsRegion(!is_me);
		setVisibleEditRegion(is_me);
		
		if (!is_me)
		{
			// First guess at the add-friend button from the local friends table, corrected later
			// by the server answer in displayFriendStatus2.
			displayFriendStatus(v);
			add_friend_region.setOnClickListener(friendClickListener);
		}
        replies_region.setOnClickListener(repliesClickListener);
		
		View ll_status_region= v.findViewById(R.id.ll_status_region);
		ll_status_region.setOnClickListener(statusClickListener);
	}
	
	private void setVisibleEditRegion(boolean b) {
		ll_profile_edit_region.setVisibility(b?View.VISIBLE:View.GONE);
	}
	
	private void setVisibleBirthdayRegion(boolean b) {
		tv_profile_info_birthday.setVisibility(b?View.VISIBLE:View.GONE);
	}
	
	private void setVisiblePlaceRegion(boolean b) {
		ll_profile_place_region.setVisibility(b?View.VISIBLE:View.GONE);
	}
	
	private void setVisibleEducationRegion(boolean b) {
		ll_profile_education_region.setVisibility(b?View.VISIBLE:View.GONE);
	}

	/**
	 * One flag drives both the replies region and the add-friend region.
	 */
	private void setVisibleFriendsRegionsRegion(boolean b) {
        replies_region.setVisibility(b?View.VISIBLE:View.GONE);
		add_friend_region.setVisibility(b?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Safe to call repeatedly (onStart, refresh, city and country callbacks). It stops early when
	 * no view exists or fields are not bound yet, and still writes the id line when the user is
	 * missing.
	 */
	private void displayUser(User u, View v) {
		if (v == null) return;
		if (tv_profile_info_id == null) return;

		tv_profile_info_id.setText("id: "+uid_str);
		
		if (u == null) return;
		ExtraFeatures.replaceNameToNick(u);
		// Missing sex counts as male; the flag only picks gendered last-seen wording.
		boolean is_male= u.sex==null ||  u.sex==2;
		// Exactly one online icon shows for an online user: the mobile one when online_mobile is
		// true, otherwise the plain one; both are hidden when offline.
		if (u.online)
		{
			TextView tv_last_seen = (TextView) v.findViewById(R.id.tv_last_seen);
			tv_last_seen.setText(R.string.online);
			boolean is_online_mobile = u.online_mobile && u.online;
			v.findViewById(R.id.imv_online_mobile).setVisibility(is_online_mobile?View.VISIBLE:View.GONE);
			boolean is_online = !u.online_mobile && u.online;
			v.findViewById(R.id.imv_online).setVisibility(is_online?View.VISIBLE:View.GONE);

		} else
		{
			
			// A last_seen of 0 or less means the time is unknown.
			if (u.last_seen > 0)				
				((TextView) v.findViewById(R.id.tv_last_seen)).setText(Helper.getLastSee(getActivity(),
						u.last_seen, is_male, u.online_mobile));
			else
				((TextView) v.findViewById(R.id.tv_last_seen)).setText(R.string.unknown);

			v.findViewById(R.id.imv_online).setVisibility(View.GONE);
			v.findViewById(R.id.imv_online_mobile).setVisibility(View.GONE);
		}
		String photo=u.photo_200;
		// Prefers the 200-pixel photo and falls back to the big one when that is empty.
		if (TextUtils.isEmpty(photo))photo=u.photo_big;
		KApplication.getImageLoader().DisplayImage(photo, imv_profile_info_user_photo, true
				,200,ProfileFragment.getBigAvaStubId(),true);

		String name;
		// With a nickname it goes between the names, e.g. "Ann", "Kit", "Lee" gives "Ann Kit Lee".
		if (u.nickname != null && !u.nickname.equals(""))
			name=u.first_name+" "+u.nickname+" "+u.last_name;
		else
			name=u.first_name+" "+u.last_name;
		// Two spaces are appended and the badge image replaces only the last one, keeping one
		// space before it; for "Ann Lee" (7 chars) the text becomes 9 chars and the span covers
		// index 8 to 9.
		if (u.verified!=null && u.verified == 1){
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(name).append("  ");
			int verifiedid = ThemeColorsHelper.isLightTheme()? R.drawable.verified:R.drawable.verified_dark;
			builder.setSpan(new ImageSpan(getActivity(), verifiedid, ImageSpan.ALIGN_BASELINE), builder.length()-1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_profile_info_user_name.setText(builder);
		} else {
			tv_profile_info_user_name.setText(name);
		}
		
		String sex_string=getSex(u.sex);
		if (!sex_string.equals(""))
		{
			tv_profile_info_sex.setText(sex_string);
			tv_profile_info_sex.setVisibility(View.VISIBLE);
		}
		else
			tv_profile_info_sex.setVisibility(View.GONE);
		
		// Visibility is decided from the bare relation text, so the partner link appears only when
		// there is a relation label to attach it to.
		String relation_string = getRelation(u.relation,u.sex);
		tv_profile_info_relation.setVisibility(relation_string!=null && !relation_string.equals("")?View.VISIBLE:View.GONE);
		// The partner name is the tail of the combined text, so its start is total length minus
		// name length; e.g. a 20-char relation, 5-char joining word, a space and "Ann Lee" give 33
		// chars, bold link over 26 to 33. The tag carries the partner id to
		// relation_partner_ClickListener; on any error the plain relation text is shown instead.
		if (relation_partner_id!=null){
			try {
				String relation_in=getRelationIn(u.relation, u.sex);
				String rel_person=relation_partner_first_name+" "+relation_partner_last_name;
				relation_string=relation_string+relation_in+" "+rel_person;
				SpannableString span = new SpannableString(relation_string);
				int rel_person_start = relation_string.length() - rel_person.length();
                int rel_person_end = relation_string.length();
                span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), rel_person_start, rel_person_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		        span.setSpan(new URLSpanNoUnderline("http://vk.com/id"+relation_partner_id), rel_person_start,
						rel_person_end,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		        tv_profile_info_relation.setText(span);
		        tv_profile_info_relation.setTag(relation_partner_id);
		        tv_profile_info_relation.setOnClickListener(relation_partner_ClickListener);
		        
			} catch  (Throwable ex){
				tv_profile_info_relation.setText(relation_string);
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		} else {
			tv_profile_info_relation.setText(relation_string);
		}
		// The header shows only for a positive last_seen, but its text is set in every case.
		TextView tv_last_seen_header = (TextView) v.findViewById(R.id.tv_last_seen_header);
		tv_last_seen_header.setVisibility(u.last_seen > 0?View.VISIBLE:View.GONE);
		tv_last_seen_header.setText(Helper.getLastSee(getActivity(),
				u.last_seen, is_male, u.online_mobile));
		
		// Both methods write the same "country, city" text to one view, so calling them in either
		// order gives the same result.
		displayCity(u);
		
		displayCountry(u);
		
		// A missing or zero rate hides the line.
		if (u.rate != null && u.rate > 0){			
			String rate_string=getText(R.string.rate)+ " " + Integer.toString(u.rate);
			tv_profile_info_rate.setText(rate_string);
			tv_profile_info_rate.setVisibility(View.VISIBLE);			
		}else
			tv_profile_info_rate.setVisibility(View.GONE);

		// The helper's age text is appended right after the date.
		if (u.birthdate != null && u.birthdate.length() > 0){
			String birthday_string=getText(R.string.birthday)+" "+u.birthdate+ Helper.getStringAge(u.birthdate, getActivity());
			tv_profile_info_birthday.setText(birthday_string);
			setVisibleBirthdayRegion(true);
		} 
		
		// Line breaks are stripped from the university name; with a graduation year the faculty is
		// appended, e.g. "State Univ", 2010, "Physics" gives "State Univ '2010, Physics".
		if (u.university_name != null && !u.university_name.equals("")){
			String cleaned_u_name = u.university_name.replace("\r\n", "");
			String univ_name=cleaned_u_name;
			if (u.graduation != null && !u.graduation.equals(""))
				univ_name=cleaned_u_name+" '"+Integer.toString(u.graduation)+", "+u.faculty_name;
			tv_profile_info_university.setText(univ_name);
			setVisibleEducationRegion(true);	
		}

		// An empty status hides the whole status region; the audio icon inside depends on
		// status_audio from the last refresh.
		View ll_header_region = v.findViewById(R.id.ll_status_region);
		if (u.status == null || u.status.equals("")){
			ll_header_region.setVisibility(View.GONE);
		} else {
			ll_header_region.setVisibility(View.VISIBLE);		


			((TextView) v.findViewById(R.id.tv_status_text)).setText(
					SmileHelper.getSmiledText(getActivity(), u.status));

			View status_audio_image=v.findViewById(R.id.status_audio_image);
			if (status_audio!=null){
				status_audio_image.setVisibility(View.VISIBLE);
			} else {
				status_audio_image.setVisibility(View.GONE);
			}
		}
		// Replies are hidden on your own profile or when the server sent 0. For other users a null
		// value, meaning the profile was not refreshed yet, leaves them visible.
		replies_region.setVisibility(!is_me && (can_write_private_message == null || can_write_private_message != 0)?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Writes "country, city" or the country alone and reveals the place region; does nothing while
	 * the country name is unknown.
	 */
	private void displayCountry(User u) {
		if (country != null){
			if (city != null)
				tv_profile_info_country.setText(country+", "+city);
			else
				tv_profile_info_country.setText(country);
			
			setVisiblePlaceRegion(true);
		}			
	}

	/**
	 * Writes "country, city" or the city alone and reveals the place region; does nothing while
	 * the city name is unknown.
	 */
	private void displayCity(User u) {
		if (city != null)
		{
			if (country != null)
				tv_profile_info_country.setText(country+", "+city);
			else
				tv_profile_info_country.setText(city);
						
			setVisiblePlaceRegion(true);
		}			
	}

	/**
	 * Code 1 is female and 2 male; null and any other code give "", which hides the sex line.
	 */
	private String getSex(Integer u_sex) {
		if (u_sex == null)
			return "";
		
		if (u_sex == 1)
		{
			return getText(R.string.sex)+" "+getText(R.string.female);
		} else
		if (u_sex == 2)
		{
			return getText(R.string.sex)+" "+getText(R.string.male);
		} else
			return "";		
	}

	/**
	 * Maps relation codes 1 to 8 to a "marital status" label, using gendered wording where it
	 * exists and neutral wording for unknown sex (null or 0). Code 2 with a known partner uses the
	 * "in relationship with" wording so the appended partner name reads on. A gendered code with
	 * any other sex value, and codes outside 1 to 8, fall through to "".
	 */
	private String getRelation(Integer u_relation,Integer u_sex) {
		if (u_relation == null)
			return "";
		if (u_relation == 1) 
		{
			if (u_sex == null || u_sex == 0){
				return getText(R.string.marital_status)+" "+getText(R.string.single);
			}
			if (u_sex == 1)
			{
				return getText(R.string.marital_status)+" "+getText(R.string.not_married);
			}
			if (u_sex == 2) {
				return getText(R.string.marital_status)+" "+getText(R.string.not_married_m);
			}
		}
        if (u_relation == 2) {
            if (u_sex==null || u_sex==0) return getText(R.string.marital_status)+" "+getText(R.string.has_partner);
            else if (relation_partner_id!=null)return getText(R.string.marital_status)+" "+getText(R.string.in_relationship_with);
            else if (u_sex==1) return getText(R.string.marital_status)+" "+getText(R.string.has_partner_f);
            else if (u_sex==2) return getText(R.string.marital_status)+" "+getText(R.string.has_partner_m);
        }
        if (u_relation == 3) {
            if (u_sex==null || u_sex==0) return getText(R.string.marital_status)+" "+getText(R.string.engaged);
            else if (u_sex==1) return getText(R.string.marital_status)+" "+getText(R.string.engaged_f);
            else if (u_sex==2) return getText(R.string.marital_status)+" "+getText(R.string.engaged_m);
        }
        if (u_relation == 4) {
            if (u_sex==null || u_sex==0) return getText(R.string.marital_status)+" "+getText(R.string.married);
            else if (u_sex==1) return getText(R.string.marital_status)+" "+getText(R.string.married_f);
            else if (u_sex==2) return getText(R.string.marital_status)+" "+getText(R.string.married_m);
        }
        if (u_relation == 5) {
            return getText(R.string.marital_status)+" "+getText(R.string.active_search);
        }
        if (u_relation == 6) {
            return getText(R.string.marital_status)+" "+getText(R.string.complicated_relations);
        }
        if (u_relation == 7) {
            if (u_sex==null || u_sex==0) return getText(R.string.marital_status)+" "+getText(R.string.civil_union);
            else if (u_sex==1) return getText(R.string.marital_status)+" "+getText(R.string.civil_union_f);
            else if (u_sex==2) return getText(R.string.marital_status)+" "+getText(R.string.civil_union_m);
        }
        if (u_relation == 8) {
            return getText(R.string.marital_status)+" "+getText(R.string.in_open_relationships);
        }

        return "";
	}

	/**
	 * Joining word placed between the relation label and the partner's name; unknown sex or an
	 * unlisted code yields "", leaving only a space before the name.
	 */
	private String getRelationIn(Integer u_relation,Integer u_sex) {
		if (u_relation == null || u_sex==null || u_sex==0)
			return "";
        if (u_relation == 2) {
            return " "+getText(R.string.with);
        }
        if (u_relation == 3) {
            return " "+getText(R.string.to);
        }
        if (u_relation == 4) {
            if (u_sex==1) return " "+getText(R.string.to_f);
            else if (u_sex==2) return " "+getText(R.string.to_m);
        }
        if (u_relation == 7) {
            return " "+getText(2131624602);
        }

        return "";
	}

	    /**
	     * Tapping the avatar opens the avatar dialog.
	     */
	    private View.OnClickListener photoClick = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            showAvatarDialog();
	        }
	    };
	    
	    private View.OnClickListener Edit_ClickListener = new View.OnClickListener()
	    {

			@Override
			public void onClick(View v) {			
				showOptionsDialog();
			}	    	
	    };
	    
	    /**
	     * Own profile without status audio opens the status editor; any profile with status audio
	     * opens the audio menu for that single track; otherwise a non-empty status opens a
	     * copy-text menu.
	     */
	    private View.OnClickListener statusClickListener = new View.OnClickListener()
	    {

			@Override
			public void onClick(View v) {			
				if (is_me && status_audio==null)
					showStatusAcivity();
				else if (status_audio!=null){
                    ArrayList<Audio> al=new ArrayList<Audio>();
                    al.add(status_audio);
					new AudioClickHelper((BaseActivity)getActivity(),null).CreateContextMenu(status_audio,false, al,false,10);
				} else if (u !=null && u.status!=null && !u.status.equals(""))
                    Helper.createCopyTextContextMenu(u.status, getActivity());

			}	    	
	    };
	    
	    /**
	     * Replaces the cached avatar album (album id -6) for this user: old links are deleted
	     * first so removed photos do not stay listed, photos are stored under the current account,
	     * then linked to the album again.
	     */
	    private Callback avatars_photos_callback = new Callback(getActivity()) {
	        @SuppressWarnings("unchecked")
	        @Override
	        public void ready(Object data) {
	            ArrayList<Photo> list = (ArrayList<Photo>)data;
	    		long mid = Long.parseLong(KApplication.session.getMid());
	            KApplication.db.deleteAlbumPhotos(-6L, uid);    	        
	    		KApplication.db.createOrUpdatePhotos(list, mid);
	    		KApplication.db.createAlbumPhotos(list, -6L, uid);
	        } 
	    };
	    
	    /**
	     * Items carry codes 1 and 2 and the switch works on the code, so the list order can change
	     * freely. The avatar album download starts right after the dialog is shown, refreshing the
	     * cache that showProfileImage reads.
	     */
	    protected void showAvatarDialog() {
	        ArrayList<MenuItemDetails> menuItems= new ArrayList<MenuItemDetails>();
	        menuItems.add(new MenuItemDetails(R.string.profile_photo, 1));
	        menuItems.add(new MenuItemDetails(R.string.photos_albums, 2));
	        
	        AlertDialog ad = new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.avatar)
	        .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                MenuItemDetails desc_code= menuItems.get(which);
	                switch (desc_code.code)
	                {
	                case 1:
	                    showProfileImage();
	                break;
	                case 2:
	                    showAvatarsAlbum();
	                break;
	                }
	                
	            }
	        }).create();
	        
	        ad.setCanceledOnTouchOutside(true);
	        ad.show();
	        downloadAvatarsAlbum();
	    }
	    
	    /**
	     * Edit profile is listed first though its code is 3; change avatar starts the photo
	     * chooser, whose result returns through onActivityResult.
	     */
	    protected void showOptionsDialog() {
	        ArrayList<MenuItemDetails> menuItems= new ArrayList<MenuItemDetails>();
	        menuItems.add(new MenuItemDetails(R.string.edit_profile, 3));
	        menuItems.add(new MenuItemDetails (R.string.change_avatar, 1));
	        menuItems.add(new MenuItemDetails (R.string.change_status, 2));	        
	        AlertDialog ad = new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.options)
	        .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                MenuItemDetails desc_code= menuItems.get(which);
	                switch (desc_code.code){
	                case 1:
	                	PhotoChooser.requestPhoto(getActivity(), ProfileInfoFragment.this, false, false, false, null);
	                	break;
	                case 2:
	                	showStatusAcivity();
	                	break;
	                case 3:
	                	showEditProfileAcivity(getActivity());
	                	break;
	                }
	            }
	        }).create();
	        
	        ad.setCanceledOnTouchOutside(true);
	        ad.show();
	    }
	    
	    private View.OnClickListener repliesClickListener = new View.OnClickListener()
	    {
	        @Override
	   	    public void onClick(View v) {			
	            showMessageThread();
	        }       
	    };

	    /**
	     * Opens the message thread with uid passed as a Long extra.
	     */
	    protected void showMessageThread() {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MessageThreadActivity.class);		
			intent.putExtra("su.normedex.sovietkate.message_uid", uid);
			startActivity(intent);
		}
	    
	    /**
	     * Chooses delete or add by the local friends table, not by the last server status.
	     */
	    private View.OnClickListener friendClickListener = new View.OnClickListener()
	    {
	        @Override
	   	    public void onClick(View v) {			
	            if (isFriend())	
	                showDeleteDialog();
                else
                    showAddDialog();
	        }       
	    };
	    
	    /**
	     * Result 1 means the friend was removed: the local row is deleted and the button redrawn
	     * from the table. Result 2 is the follower-decline outcome: a toast, is_follower cleared
	     * and the add region shown as status 0. Other results only hide the progress bar.
	     */
	    private Callback delete_friend_callback = new Callback(getActivity()) {

	        @Override
	        public void ready(Object data) {
	            showProgressBar(false);	        	
	            Long l=(Long)data;
				if (l==1L){
		    		long mid = Long.parseLong(KApplication.session.getMid());
		    		KApplication.db.deleteFriend(mid, uid);
		    		displayToast(R.string.deleted);
		    		displayFriendStatusOnUiThread();	                
				} else 
				if (l==2L){
		    		displayToast(2131625308);
					is_follower=false;		    		
		            displayFriendStatusOnUiThread2(0);	                
				}		          	        
	        } 
	        
	        @Override
	        public void error(Throwable error) {
	            showProgressBar(false);
	            super.error(error);
	        }

	    };  
	    
	    /**
	     * Only result 1 produces a toast; the local friends table is not changed here.
	     */
	    private Callback add_friend_callback = new Callback(getActivity()) {

	        @Override
	        public void ready(Object data) {
	            showProgressBar(false);	        	
	            if ((Long)data==1L)
	            {    
	            	displayToast(R.string.confirmed);
	            }
	        } 
	        
	        @Override
	        public void error(Throwable error) {
	            showProgressBar(false);
	            super.error(error);
	        }

	    };  
	    
	/**
	 * Needs the loaded user; opens the user's web profile by uid in the browser.
	 */
	protected void showProfileFromBrowser()
	{
		if (u == null) return;
		Helper.openUrlInBrowser("http://vk.com/id" + u.uid, getActivity());
	}

    /**
     * The text typed into the dialog is sent as the friend request message when the positive
     * button is pressed.
     */
    private void showAddDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View textEntryView = inflater.inflate(R.layout.add_friend, null);
        final EditText et_message=(EditText) textEntryView.findViewById(R.id.et_pin_code);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add).setView(textEntryView).setPositiveButton(
        		2131625371, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	addFriend(et_message.getText().toString());
                }
            }).setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Confirmation step before deleteFriend; cancel does nothing.
     */
    private void showDeleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_friend).setTitle(R.string.delete).setPositiveButton(
        		2131625371, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	deleteFriend();
                }
            }).setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }
   

    /**
     * Parses the session id on each call, which throws if it is not numeric; a null uid returns
     * false instead of querying.
     */
    private boolean isFriend() {
		long mid = Long.parseLong(KApplication.session.getMid());
		
		if (uid == null) return false;
		return KApplication.db.isFriend(mid, uid);		
	}

	/**
	 * Shows progress, then calls the server on a background thread; delete_friend_callback hides
	 * the progress on success or error. Also used to decline a follower.
	 */
	private void deleteFriend() {
		showProgressBar(true);
		new Thread()
		{
			public void run() {
				KApplication.session.deleteFriend(uid, delete_friend_callback, getActivity());
				
			}
		}.start();
		
	}
	

    /**
     * Same pattern as deleteFriend, with add_friend_callback hiding the progress.
     */
    private void addFriend(String message) {
 		showProgressBar(true);  			
 		new Thread()
 		{
 			public void run() {
                KApplication.session.addFriend(uid, message, add_friend_callback, getActivity());
 			}
 		}.start();
 	}
 

	/**
	 * Request code 1; onActivityResult offers to publish the returned status.
	 */
	private void showStatusAcivity() {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), StatusActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 2; an OK result tells the host activity that the avatar changed. The activity
     * is used only to build the intent; the result comes back to this fragment.
     */
    public void showEditProfileAcivity(Activity act){
    	 Intent intent = new Intent();
         intent.setClass(act, EditProfileActivity.class);
         startActivityForResult(intent, 2);
    }

	/**
	 * Fetches the avatar album (-6) of this user on a background thread; avatars_photos_callback
	 * stores it.
	 */
	private void downloadAvatarsAlbum() {
		new Thread()
		{
			public void run() {
				KApplication.session.getPhotos(uid, -6L, null, null, true,
						avatars_photos_callback, getActivity());		
			}
		}.start();
	}

	/**
	 * The host activity must implement ProfileActivityCallback, otherwise the cast throws;
	 * listener receives avatar-change notices.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (ProfileActivityCallback) activity;
	}

	/**
	 * Reloads the cached user each time the fragment starts, picking up database changes made
	 * while other screens were in front.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (uid != null){
			u = KApplication.db.fetchUserFull(uid);
			displayUser(u, getView());
		}

	}
	

	private void showAvatarsAlbum() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), PhotosActivity.class);	
		intent.putExtra("su.normedex.sovietkate.aid", -6L);
		intent.putExtra("su.normedex.sovietkate.uid", uid_str);
		startActivity(intent);		
	}

	/**
	 * Needs the big photo URL. Shows the cached avatar album, or when that is empty a one-photo
	 * list built from the big avatar, so the viewer never receives an empty list.
	 */
	private void showProfileImage() {

        if (u==null || u.photo_big == null) return;
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotoViewerActrivity.class);
		long mid = Long.parseLong(KApplication.session.getMid());
        ArrayList<Photo> aa=KApplication.db.getPhotos(KApplication.db.fetchPhotos(-6L, uid, mid));
        if (aa==null) aa = new ArrayList<Photo>();
        if (aa.size()==0) {
            Photo p = new Photo();
            p.src_big= u.photo_big;
            aa.add(p);
        }
        
        intent.putExtra("su.normedex.sovietkate.photos", aa);
        startActivity(intent);
	}

	/**
	 * Every result is first handed to PhotoChooser, which reports picks to photoChooserCallback
	 * and so starts request 0. The avatar chain runs 0 (upload options) to 4 (square crop) to
	 * AvatarUploader, whose success notifies the listener. Request 1 carries a new status and 2 an
	 * edited profile.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {		
		PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, imageReturnedIntent, photoChooserCallback);
		 // Only the first chosen URI is used; resize option defaults to 2 and rotation to 0 when
		 // absent.
		 if (requestCode == 0 && resultCode==Activity.RESULT_OK) //from PhotoUploadOptionsActivity
	     {
			@SuppressWarnings("unchecked")
			ArrayList<Uri> uris = (ArrayList<Uri>) imageReturnedIntent
					.getSerializableExtra("uris");
			int resize_option = imageReturnedIntent.getIntExtra(
					"resize_option", 2);
			int rotate = imageReturnedIntent.getIntExtra("rotate", 0);

			startSquareCrop(uris.get(0), resize_option, rotate);

		}
		// The status is published only when the editor returned non-empty text.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && imageReturnedIntent != null)
		{

			String new_status = imageReturnedIntent.getStringExtra("new_status");
			if (Helper.isNotEmpty(new_status))
				Helper.showPublishStatusDialog(getActivity(), uid, new_status, false);
		}

        if (requestCode == 2 && resultCode == Activity.RESULT_OK )
		{
			listener.onAvatarChanged();
		}

        // The crop string from the viewer is handed to the uploader together with the same resize
        // and rotate options.
        if (requestCode == 4 && resultCode==Activity.RESULT_OK)
        {
            Uri uri = (Uri) imageReturnedIntent.getParcelableExtra("uri");
            int resize_option = imageReturnedIntent.getIntExtra("resize_option", 2);
            int rotate = imageReturnedIntent.getIntExtra("rotate", 0);
            String x_y_w = imageReturnedIntent.getStringExtra("x_y_w");            
        	new AvatarUploader(getActivity(),uri,resize_option,uploadCallback,rotate)
        	.setSquareCrop(x_y_w).upload();

        }
        
	}

    /**
     * Opens the single photo viewer in crop mode with request code 4, carrying the options through
     * to the upload step.
     */
    private void startSquareCrop(Uri uri, int resize_option, int rotate) {
        
        Intent intent = new Intent(getActivity(), SinglePhotoViewer.class);
        intent.putExtra("uri", uri);
        intent.putExtra("resize_option", resize_option);
        intent.putExtra("rotate", rotate);
        intent.putExtra("crop", true);
        startActivityForResult(intent, 4);
        
    }

    /**
     * Only fresh picks continue to the upload options screen; album picks and cancel are ignored.
     */
    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
		@Override
		public void selected(ArrayList<Uri> uris) {
			editPhotoBeforeUpload(uris);
		}

		@Override
		public void selectedFromAlbum(ArrayList<String> paths) {

		}

		@Override
		public void canceled() {

		}
	};


    /**
     * A successful upload reports the avatar change to the host activity.
     */
    protected UploadCallback uploadCallback=new UploadCallback() {
		public void success(ArrayList<Photo> result) {
			listener.onAvatarChanged();
		}
	};
	
	/**
	 * Request code 0; its OK result continues to the square crop.
	 */
	private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
		Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
		intent.putExtra("uris", uris);
		this.startActivityForResult(intent, 0);
	}

	/**
	 * Enables the options menu for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Item ids match the cases in onOptionsItemSelected and the third argument sets the order.
	 * Items about another person appear only when the profile is not the user's own. isFriend
	 * reads the local table once per build; blacklist, favorite and subscribe items depend on
	 * values set by refreshes and earlier actions.
	 */
	@Override
	protected boolean fillMenuItems(Menu menu) {
		menu.add(0, 35, 3900,
				R.string.copy_id_to_clipboard);

		boolean is_friend = isFriend();
		
		if (!is_me && is_friend)
			menu.add(0, 34, 1012,
					R.string.delete);
		
		if (!is_me){
            if(blacklisted_by_me!=null && blacklisted_by_me==1)
                menu.add(0, 37, 6000,
                        R.string.blacklist);
            else
                menu.add(0, 36, 6000,
                        R.string.add_to_blacklist);
		}

		menu.add(0, 1000, 5000,
				R.string.profile_open_browser);
		
		
		if (!is_me)
		{
			if (OnlineNotificationsHelper.isEnabledUser(getActivity(), uid))
				menu.add(0, 1007, 5005, R.string.online_notifications_enabled);		
			else
				menu.add(0, 1005, 5005, R.string.online_notifications_disabled);
		}
		
		
		if (is_follower)
			menu.add(0, 1019, 7009, R.string.decline_follower);	
		if (!is_me)
			menu.add(0, 1013, 7013, R.string.report_spam);
        if (!is_me && is_friend)
            menu.add(0, 1021, 7021, R.string.friend_list);
		if (!is_me && is_favorite!=null) {
            if (is_favorite == 1) menu.add(0, 1024, 7023, R.string.remove_favorite);
            else menu.add(0, 1023, 7023, R.string.add_to_favorite);
		}
        if (!is_me) {
            // Subscribe shows when not subscribed or when regular refresh is off, so a subscribed
            // user with refresh off gets subscribe again, which turns refresh back on; unsubscribe
            // needs both subscribed and refresh on.
            if (!WallSubscriptions.getInstance().subscribed(uid) || !UpdateService.regularRefreshEnabled()){
                if (TextUtils.isEmpty(deactivated)) {
                    menu.add(0, 1025, 7024, R.string.subscribe);
                }
            } else menu.add(0, 1026, 7024, R.string.unsubscribe);
        }
		if (!is_me)
			menu.add(0, 1027, 7025, R.string.send_gift);
		menu.add(0, 1028, 7035, R.string.registration_date);
        menu.add(0, 1029, 7045, R.string.mention);

        return true;
	}

	/**
	 * Unmatched ids go to ExtraFeatures.onClickNickItem and then to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
		case 34:
			showDeleteDialog();
			return true;
		case 1000:
			showProfileFromBrowser();		
			return true;
		case 35:
			Helper.copyProfileLink(uid_str, getActivity());
			return true;
        case 36:
            addToBlackList();
            return true;
        case 37:
            removeFromBlackList();
            return true;
        // A toast warns when the user is not a friend, but notifications are enabled regardless.
        case 1005:
            if (!isFriend())
                displayToast(R.string.is_not_friend);
            OnlineNotificationsHelper.setEnabledUser (getActivity(), uid, true);
		    return true;
	    case 1007:
            OnlineNotificationsHelper.setEnabledUser (getActivity(), uid, false);
		    return true;
	    case 1019:
            deleteFriend();
		    return true;
        case 1013:
            ReportHelper rh= new ReportHelper(getActivity());
            rh.showReportUserDialog(uid);
            return true;
        case 1021:
            FriendsListsHelper.showFriendsListsDialogWithCheck((BaseActivity)getActivity(), uid);
            return true;
        case 1023:
            faveAddUser();
            return true;
        case 1024:
            faveRemoveUser();
            return true;
        // uid.longValue() requires a parsed id; subscribing also makes sure regular refresh is on,
        // and unsubscribing turns it off when required.
        case 1025:
            WallSubscriptions.getInstance().subscribe(uid.longValue());
            WallSubscriptions.ensureRegularRefreshEnabled();
            displayToast(R.string.message_subscribe);
            return true;
        case 1026:
            WallSubscriptions.getInstance().unsubscribe(uid);
            WallSubscriptions.disableRegularRefreshIfRequired();
            displayToast(R.string.message_unsubscribe);
            return true;
        case 1027:
            ProfileFragment.sendGift(uid_str, getActivity());
            return true;
        case 1028:
            RegistrationDate.getAndShow((BaseActivity)getActivity(), uid_str);
            return true;
        case 1029:
            ProfileFragment.showMentions(getActivity(), uid_str);
            return true;
		}
		
		ExtraFeatures.onClickNickItem(item, this);
		
		return super.onOptionsItemSelected(item);
	}

    /**
     * The local flag changes only on success, so the next menu build offers the matching blacklist
     * item.
     */
    private void addToBlackList() {
        BlackListActivity.AddToBlackList(uid_str, getActivity(), new BlackListActivity.BlackListCallback() {
            @Override
            public void onCompleted(boolean success) {
                if (success)blacklisted_by_me=1;
            }
        });
    }

    private void removeFromBlackList() {
        BlackListActivity.removeFromBlackList(uid_str, getActivity(), new BlackListActivity.BlackListCallback() {
            @Override
            public void onCompleted(boolean success) {
                if (success)blacklisted_by_me=0;
            }
        });
    }

    /**
     * No refresh action of its own.
     */
    @Override
	protected void onRefreshButton() {

	}
	/**
	 * Copies the id line's whole text, "id: " prefix included.
	 */
	private View.OnClickListener profileIdClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			TextView tv_id = (TextView)v;
			if (tv_id != null)
			    Helper.createCopyTextContextMenu(tv_id.getText().toString(), getActivity());
		}
	}; 
	
	/**
	 * Reads the partner id that displayUser stored as the view's tag; the local uid hides the
	 * field of the same name.
	 */
	private View.OnClickListener relation_partner_ClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Long uid=(Long) v.getTag();
			if (uid != null)
				Helper.ShowProfile(String.valueOf(uid),getActivity());
		}
	}; 

	/**
	 * Status 1 marks a follower. Status 3 adds a local friends row when missing, so isFriend-based
	 * menus and dialogs agree with the server. A null answer changes nothing.
	 */
	private Callback is_friend_callback=new Callback(getActivity()){

		@Override
		public void ready(Object data) {
			Integer friend_status=(Integer) data;
			if (friend_status!=null){
				is_follower=friend_status==1;				
				
				if (friend_status==3)
				{
					long mid = Long.parseLong(KApplication.session.getMid());
					if (!KApplication.db.isFriend(mid, uid))
						KApplication.db.createFriend(mid, uid);
				}
				displayFriendStatusOnUiThread2(friend_status);
			}			
		}
	};

    /**
     * A new callback per call; the answer is ignored once the fragment is detached. Result 1 sets
     * is_favorite so the next menu offers removal.
     */
    private void faveAddUser(){
        Callback fave_add_user_callback = new Callback(getActivity()){
            @Override
            public void error(Throwable ex){
                showProgressBar(false);
            }
            @Override
            public void ready(Object o){
                if (getActivity()==null) return;
                showProgressBar(false);
                Integer result = (Integer) o;
                if (result != null) {
                    if (result == 1) {
                        is_favorite=1;
                        displayToast(R.string.add_to_favorite_yes);
                    }
                }
            }
        };
        showProgressBar(true);
        new Thread(){
            @Override
            public void run() {
                KApplication.session.faveAddUser (uid, fave_add_user_callback, getActivity());
            }
        }.start();
    }

    /**
     * Mirror of faveAddUser; result 1 sets is_favorite to 0 and shows a toast.
     */
    private void faveRemoveUser(){
        Callback fave_remove_user_callback = new Callback(getActivity()){
            @Override
            public void error(Throwable ex){
                showProgressBar(false);
            }
            @Override
            public void ready(Object o){
                if (getActivity()==null) return;
                showProgressBar(false);
                Integer result = (Integer) o;
                if (result != null) {
                    if (result == 1) {
                        is_favorite=0;
                        displayToast(2131625244);
                    }
                }
            }
        };
        showProgressBar(true);
        new Thread(){
            @Override
            public void run() {
                KApplication.session.faveRemoveUser (uid, fave_remove_user_callback, getActivity());
            }
        }.start();
    }

	/**
	 * Callers run on background threads; nothing happens once the fragment is detached.
	 */
	private void displayFriendStatusOnUiThread(){
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				displayFriendStatus(getView());
				
			}
		});       
	}

	/**
	 * Same as displayFriendStatusOnUiThread but redraws from a server status code.
	 */
	private void displayFriendStatusOnUiThread2(final int friend_status){
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
	            displayFriendStatus2(getView(),friend_status);
			}
		});       
	}
	
	/**
	 * Add-friend stays visible unless the local table lists the user as a friend.
	 */
	private void displayFriendStatus(View view) {
		boolean is_friend = isFriend();
		if (is_friend)
			add_friend_region.setVisibility(View.GONE);
		else
			add_friend_region.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Add-friend shows for status 0 and 2. The follower region shows for 1 and 2 with matching
	 * text; it needs the view, while the add region is updated even without one.
	 */
	private void displayFriendStatus2(View view, int friend_status) {
		
		// 0 - no relation, 1 - follower, 2 - request sent, 3 - friend
		boolean can_add = 
				friend_status==2 
				|| friend_status==0;
		if (can_add)
			add_friend_region.setVisibility(View.VISIBLE);
		else
			add_friend_region.setVisibility(View.GONE);
		
		if (view==null) return;
		LinearLayout follower_request_region = (LinearLayout) view.findViewById(R.id.follower_request_region);
		TextView tv_status = (TextView) view.findViewById(R.id.tv_status);
		boolean is_follower_or_requested = friend_status==1 ||
				friend_status==2;
		if (is_follower_or_requested)
		{
			follower_request_region.setVisibility(View.VISIBLE);
			tv_status.setText(friend_status==1?
					R.string.status_confirmed:R.string.status_want_friend);
		}
		else
			follower_request_region.setVisibility(View.GONE);
	}

	/**
	 * Copies fields only the server copy carries (partner, status audio, favorite, messaging,
	 * blacklist) before redrawing, so displayUser sees them. Partner names are kept when the id is
	 * null, but are not displayed then. The database copy replaces u; place names are read from
	 * the database before any network request, which is made only for names still missing.
	 */
	public void userRefreshed(User u) {
		checkDeactivated(u.deactivated);
		deactivated=u.deactivated;
		relation_partner_id = u.relation_partner_id;
        if (u.relation_partner_id!=null){
            relation_partner_first_name = u.relation_partner_first_name;
            relation_partner_last_name = u.relation_partner_last_name;
        }
        status_audio = u.status_audio;
        is_favorite = u.is_favorite;
        can_write_private_message=u.can_write_private_message;
        blacklisted_by_me = u.blacklisted_by_me;
        User user = KApplication.db.fetchUserFull(uid);
        this.u=user;
        fetchCityAndCountry();
		displayUserOnUiThread();
        getCityIfMissing();
        getCountryIfMissing();
		showProgressBar(false);
	}

	/**
	 * Only "deleted" and "banned" produce a toast; any other value is silent.
	 */
	private void checkDeactivated(String str) {
		if (Helper.empty(str)) return;
		if ("deleted".equals(str)) displayToast(R.string.user_deleted);
		else
		if ("banned".equals(str)) displayToast(R.string.user_banned);
	}

	/**
	 * Posts a redraw of the current u to the UI thread for background callbacks; nothing happens
	 * once detached.
	 */
	private void displayUserOnUiThread() {
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				displayUser(u, getView());
				
			}
		});
	}
	/**
	 * Keeps the link's colour and click target but drops the underline, used for the partner's
	 * name.
	 */
	private class URLSpanNoUnderline extends URLSpan {
		  public URLSpanNoUnderline(String url) { super(url); }
		  @Override public void updateDrawState(TextPaint ds) {
		    super.updateDrawState(ds);
		    ds.setUnderlineText(false);
		  }
		}
}
