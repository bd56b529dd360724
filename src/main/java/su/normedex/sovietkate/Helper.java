/*
 * Static helpers shared across the app: they launch screens through explicit intents with extras,
 * build vk.com links to copy or share, format dates, ages, sizes and durations, and send sampled
 * error and event reports. Most helpers catch Throwable and pass it to reportError, which drops
 * most reports in release builds. openUrl sends a link to openVK_COMlink, which parses it with
 * VkLinkParser and opens the matching screen; it falls back to the browser when no case handles
 * the link. getPhotoById, resolveScreenName and getUserIdFromLink show the progress bar and run a
 * session call on a new thread, and their Callback hides the bar again. The static date formats,
 * the cached year start and the cached display scale are shared by every caller.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.ErrorAgent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elvaza.utils.InstagramHelper;
import com.elvaza.utils.Patterns;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.ScaleBitmapDrawable;
import com.elvaza.utils.TimeFix;
import com.elvaza.utils.UploadProgressListener;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.WrongResponseCodeException;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.ScreenNameInfo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.links.VkLink;
import su.normedex.sovietkate.links.VkLinkParser;
import su.normedex.sovietkate.links.VkLinkType;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.session.Callback;

public class Helper {
	
	// SharedPreference name
	private final static String PREFERENCE_UNIQUE_ID = "PREF_UNIQUE_ID";
	
	/**
	 * Prefix for every link built by the copy and share helpers. The field is public and not
	 * final, so if it is reassigned, every link built after that uses the new prefix.
	 */
	public static String VK_BASE_URL = "https://vk.com/";

	/**
	 * The shared formatters below are built once when the class loads, so they keep the default
	 * locale from that moment. Because "H" does not pad the hour, sdf_time renders 9:05 rather
	 * than 09:05.
	 */
	public final static DateFormat sdf = DateFormat.getDateInstance(DateFormat.LONG);
	public final static DateFormat sdf_date_time = new SimpleDateFormat("dd MMM yyyy H:mm");
	public final static DateFormat sdf_date_time_no_year = new SimpleDateFormat("dd MMM H:mm");
	public final static DateFormat sdf_date = new SimpleDateFormat("dd MMM yyyy");
	public final static DateFormat sdf_date_no_year = new SimpleDateFormat("dd MMM");
	public final static DateFormat sdf_time = new SimpleDateFormat("H:mm");

	/**
	 * Epoch milliseconds of 1 January, 00:00 local time, of the year in which thisYear first ran.
	 * Zero means thisYear has not computed it yet.
	 */
	private static long year_start_long;


	/**
	 * Same copy as below, with no progress callback.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		CopyStream(is, os, null);
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
	 * owns both. The listener receives the running byte total after each write. For example, a
	 * 2500-byte stream read in full chunks reports 1024, then 2048, then 2500.
	 */
	public static void CopyStream(InputStream is, OutputStream os, UploadProgressListener listener) throws IOException {
		final int buffer_size=1024;
	    byte[] bytes=new byte[buffer_size];
	    int count=0;
	    int total=0;
	    while(true)
	    {
	    	count=is.read(bytes, 0, buffer_size);
	        if(count==-1)
	            break;
	        os.write(bytes, 0, count);
	        total+=count;
	        if (listener!=null)
	        	listener.publishProgress(total);
	    }
	}

	/**
	 * Opens PhotosActivity for one album. The owner is passed as a string and the album as a long,
	 * under the package-prefixed extra keys.
	 */
	public static void ShowAlbum(String uid, long aid, Context context) {
		Intent intent = new Intent(); 
		intent.setClass(context, PhotosActivity.class);
		intent.putExtra("su.normedex.sovietkate.uid", uid);
		intent.putExtra("su.normedex.sovietkate.aid", aid);
		context.startActivity(intent);
	}
	
	/**
	 * The ShowComments overloads fill in defaults, last_page=false and can_post=true, and all of
	 * them end in the six-argument version.
	 */
	public static void ShowComments(int comment_type, Long pid, long owner_id, Context context){
		ShowComments(comment_type, pid, owner_id, context, true);
	}
	public static void ShowComments(int comment_type, Long pid, long owner_id, Context context, boolean can_post){
		ShowComments(comment_type, pid, owner_id, false, context, can_post);
	}
	public static void ShowComments(int comment_type, Long pid, long owner_id, boolean last_page, Context context){
		ShowComments(comment_type, pid, owner_id, last_page, context, true);
	}
	public static void ShowComments(int comment_type, Long pid, long owner_id, boolean last_page, Context context, boolean can_post){
		Intent intent = new Intent(); 
		intent.setClass(context, CommentsActivity.class);
		intent.putExtra("su.normedex.sovietkate.current_photo_pid", pid);
		intent.putExtra("su.normedex.sovietkate.current_owner_id", owner_id);
		intent.putExtra("su.normedex.sovietkate.comment_type", comment_type);
		intent.putExtra("last_page", last_page);
		intent.putExtra("can_post", can_post);
		context.startActivity(intent);
	}
	
	/**
	 * A null pid returns without starting anything. The three NewCommentActivity launchers in this
	 * class differ only in comment_type: 1 here, 0 for photos and 2 for videos.
	 */
	public static void ShowCreateComment(String pid, String owner_id, Activity activity){
		if (pid==null)
			return;
		Intent intent = new Intent(); 
		intent.setClass(activity, NewCommentActivity.class);
		intent.putExtra("su.normedex.sovietkate.pid", pid);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		intent.putExtra("su.normedex.sovietkate.comment_type", 1);
		activity.startActivity(intent);
	}
	
	public static void ShowProfile(long user_id, Activity activity) {
		ShowProfile(Long.toString(user_id), activity);
	}
	public static void ShowProfile(String user_id, Activity activity) {
		Intent intent = new Intent(); 
		intent.setClass(activity, ProfileInfoActivity.class);
		intent.putExtra("su.normedex.sovietkate.user_id", user_id);
		activity.startActivity(intent);
	}

	public static void showWallPost(Long post_id, Long owner_id, Context context){
		showWallPost(post_id, owner_id, false, false, context);
	}
	public static void showWallPost(Long post_id, Long owner_id, boolean is_suggested, boolean dont_refresh, Context context){
		showWallPost(post_id, owner_id, is_suggested, dont_refresh, context, 0, false);
	}
	public static void showWallPost(Long post_id, Long owner_id, boolean is_suggested, boolean dont_refresh, Context context, long _id, boolean close_comments){
		Intent intent = new Intent(); 
		intent.setClass(context, WallMessageActivity.class);
		intent.putExtra("post_id", post_id);
		intent.putExtra("owner_id", owner_id);
		intent.putExtra("dont_refresh", dont_refresh);
		intent.putExtra("is_suggested", is_suggested);
		intent.putExtra("su.normedex.sovietkate._id", _id);
		intent.putExtra("close_comments", close_comments);
		context.startActivity(intent);		
	}
	
	/**
	 * Returns the drawable id used as the avatar placeholder. The round variant is used when round
	 * avatars are enabled; otherwise the square stub is used.
	 */
	public static int getAvaStubId() {
		if (ImageLoader.roundAvatarsEnabled())
			return 2131231224;
		return getSquareStubId();
	}

	public static int getSquareStubId() {
		return 2131231034;
	}
	
	public static void showCreatePhotoComment(String pid, String owner_id, Activity activity){
		if (pid==null)
			return;
		Intent intent = new Intent(); 
		intent.setClass(activity, NewCommentActivity.class);
		intent.putExtra("su.normedex.sovietkate.pid", pid);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		intent.putExtra("su.normedex.sovietkate.comment_type", 0);
		activity.startActivity(intent);
	}
	
	public static void showCreateVideoComment(String pid, String owner_id, Activity activity){
		if (pid==null)
			return;
		Intent intent = new Intent(); 
		intent.setClass(activity, NewCommentActivity.class);
		intent.putExtra("su.normedex.sovietkate.pid", pid);
		intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
		intent.putExtra("su.normedex.sovietkate.comment_type", 2);
		activity.startActivity(intent);
	}

	/**
	 * The phone string is appended to "tel:" as given. Any failure to start the dialer is reported
	 * and swallowed, so the caller never sees an exception.
	 */
	public static void onDial(Context c, String phone) {
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			c.startActivity(intent);
		} catch (Throwable e) {
			reportError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * The ActivityNotFoundException handler must come before the Throwable one. A device with no
	 * app for the send intent gets a toast instead of an error report.
	 */
	public static void onEmail(Context context, String email, String subject, String text) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(context.getApplicationContext(), 2131624830, Toast.LENGTH_SHORT).show();
		} catch (Throwable e) {
			reportError(e);
			e.printStackTrace();
		}
	}

	/**
	 * The title extra is added only when it is non-empty, so WebActivity sees it as absent rather
	 * than as an empty string.
	 */
	static void showWebActivity(String url, String title, Context context) {
		Intent intent = new Intent(); 
		intent.setClass(context, WebActivity.class);
		intent.putExtra("su.normedex.sovietkate.url", url);
		if (isNotEmpty(title))
			intent.putExtra("su.normedex.sovietkate.title", title);
		context.startActivity(intent);		
	}
	
	public static void showMessages(Long uid, Context context){
		Intent intent = new Intent(); 
		intent.setClass(context, MessageThreadActivity.class);
		intent.putExtra("su.normedex.sovietkate.message_uid", uid);
		context.startActivity(intent);
	}
	
	public static void showGroup(long gid, Activity activity){
		Intent intent = new Intent(); 
		intent.setClass(activity, GroupActivity.class);
		intent.putExtra("su.normedex.sovietkate.group_id", gid);
		activity.startActivity(intent);		
	}

	/**
	 * -1000 is the album id for "all photos". copyPhotoAlbumLink turns the same value into a
	 * photos<uid> link.
	 */
	public static void showAllPhotos(Activity activity, String uid){
		Intent intent = new Intent(); 
		intent.setClass(activity, PhotosActivity.class);
		intent.putExtra("su.normedex.sovietkate.aid", -1000L);
		intent.putExtra("su.normedex.sovietkate.uid", uid);
		activity.startActivity(intent);				
	}

	/**
	 * The single menu entry is identified by its code 6 rather than by its position. Failures
	 * while building or showing the dialog are reported.
	 */
	public static void createCopyTextContextMenu(final String text, final Context context){
		try{
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			menuItems.add(new MenuItemDetails(2131624104, 6));
			
			AlertDialog dialog = new AlertDialog.Builder(context)
			.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int position) {
					if (menuItems.get(position).code == 6)
						copyText(text, context);
				}
			})
			.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} catch (Throwable ex) {
			ex.printStackTrace();
			reportError(ex);
		}
	}

	/**
	 * The copy-text entry exists only when the text is non-empty, so menu positions shift. onClick
	 * therefore dispatches by code. With empty text, position 0 is code 8, which copies the post
	 * link.
	 */
	public static void createCopyContextMenu(final String text, final String wall_owner_id, final String post_id, final Context context){
		ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
		if (isNotEmpty(text))
			menus.add(new MenuItemDetails(2131624104, 7));
		menus.add(new MenuItemDetails(2131624404, 8));

		final ArrayList<MenuItemDetails> menuItems = menus;
		AlertDialog dialog = new AlertDialog.Builder(context)
		.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int position) {
				try{
					switch (menuItems.get(position).code){
					case 7:
						copyText(text, context);
						break;
					case 8:
						copyPostLink(wall_owner_id, post_id, context);
						break;
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					reportError(ex);
				}
			}
		})
		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * The full text goes to the clipboard, and only the toast is shortened. Text longer than 55
	 * characters is shown as its first 54 characters plus "...", so a 100-character text appears
	 * as 57 characters.
	 */
	public static void copyText(String text, Context context){
		try{
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
			if (text!=null && text.length()>55)
				text = text.substring(0, 54) + "...";
			Toast.makeText(context.getApplicationContext(), context.getString(2131625253) + ": " + text, Toast.LENGTH_LONG).show();	
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	/**
	 * Builds <base>id<uid>. The copy*Link helpers below all follow the same pattern: build a URL
	 * from VK_BASE_URL, pass it to copyText, and report any failure.
	 */
	public static void copyProfileLink(String uid, Context context){
		try{
			copyText(VK_BASE_URL + "id" + uid, context);
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	public static void copyGroupLink(long gid, Context context){
		try{
			copyText(VK_BASE_URL + "club" + String.valueOf(gid), context);
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	/**
	 * Produces links of the form doc<uid>_<did>; copyVideoLink below builds video<uid>_<vid> the
	 * same way.
	 */
	public static void copyDocLink(long uid, long did, Context context){
		try{
			copyText(VK_BASE_URL + "doc" + String.valueOf(uid) + "_" + String.valueOf(did), context);
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	public static void copyVideoLink(long uid, long vid, Context context){
		try{
			copyText(VK_BASE_URL + "video" + String.valueOf(uid) + "_" + String.valueOf(vid), context);
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	/**
	 * The minus sign is added here, so gid is expected to be positive. For example, tid 5 and gid
	 * 10 give <base>topic-10_5.
	 */
	public static void copyGroupTopicLink(long tid, long gid, Context context){
		try{
			copyText(VK_BASE_URL + "topic-" + String.valueOf(gid) + "_" + String.valueOf(tid), context);
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	/**
	 * uid and pid are strings and are joined as given. For example, "-1" and "7" give
	 * <base>wall-1_7.
	 */
	public static void copyPostLink(String uid, String pid, Context context){
		try{
			copyText(VK_BASE_URL + "wall" + uid + "_" + pid, context);
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * A null photo is ignored. A non-empty message_id adds a tag query. For example, owner 1, pid
	 * 2 and message 3 give <base>photo1_2?tag=3.
	 */
	public static void copyPhotoLink(Photo photo, Context context, String message_id){
		if (photo==null)
			return;
		try{
			String link = VK_BASE_URL + "photo" + photo.owner_id + "_" + String.valueOf(photo.pid);
			if (message_id!=null && message_id.length()>0)
				link+="?tag=" + message_id;
			copyText(link, context);
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Negative ids select special albums: -1 becomes tag<uid>, -6, -7 and -15 become album<uid>
	 * with suffix _0, _00 and _000, and -1000 becomes photos<uid>. Any other value gives
	 * album<uid>_<pid>. For example, pid -6 with uid 5 gives album5_0. The id is cast to int only
	 * so that it can be switched on.
	 */
	public static void copyPhotoAlbumLink(long pid, long uid, Context context){
		try{
			String link;
			switch ((int)pid){
			case -1:
				link = VK_BASE_URL + "tag" + uid;
				break;
			case -6:
				link = VK_BASE_URL + "album" + uid + "_0";
				break;
			case -7:
				link = VK_BASE_URL + "album" + uid + "_00";
				break;
			case -15:
				link = VK_BASE_URL + "album" + uid + "_000";
				break;
			case -1000:
				link = VK_BASE_URL + "photos" + uid;
				break;
			default:
				link = VK_BASE_URL + "album" + uid + "_" + pid;
				break;
			}
			copyText(link, context);
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns "" unless the birthday has exactly three dot-separated parts, which is the
	 * day.month.year form. Parse errors, and the exception getAge throws for future dates, are
	 * reported and also give "".
	 */
	public static String getStringAge(String birthday, Context context){
		String age_str = "";
		try {
			String[] bdm_array = birthday.split("\\."); //birthday.split("."); - doesn't work, as . is special char
			if (bdm_array.length==3){
				int day = Integer.parseInt(bdm_array[0]);
				// The month is made 0-based because getAge passes it straight to Calendar.set.
				int month = Integer.parseInt(bdm_array[1])-1;
				int bd_year = Integer.parseInt(bdm_array[2]);
				int age = getAge(bd_year, month, day);
				
				// Picks one of three word forms for "years". 11 to 14 always take the default
				// form. Otherwise a last digit of 1 takes one form and a last digit of 2 to 4
				// takes another. For example, 21 takes the last-digit-1 form, 12 the default form
				// and 23 the 2-to-4 form. The result looks like " (21 <word>)".
				int year_word_id = 2131624711;
				if (age != 11 && age != 12 && age != 13 && age != 14) {
					if (age%10==1)
						year_word_id = 2131624713;
					else if (age%10==2 || age%10==3 || age%10==4)
						year_word_id = 2131624712;
				}
				age_str = " ("+age+" " + context.getString(year_word_id) +")";
			}
		}catch (Throwable ex){
			reportError(ex);
			ex.printStackTrace();
		}
		return age_str;
	}

	/**
	 * Expects a 0-based month. Today's year, month and day are read before cal.set reuses the same
	 * calendar. The month and day are then read back instead of using the arguments, because the
	 * calendar normalizes out-of-range dates, for example 31 April to 1 May.
	 */
	public static int getAge(int _year, int _month, int _day) {
		GregorianCalendar cal = new GregorianCalendar();
		int y, m, d, a;

		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(_year, _month, _day);
		// The year difference drops by one when this year's birthday is still ahead. For example,
		// on 10 March 2024, a birth date of 11 March 2000 gives 24 - 1 = 23.
		a = y - cal.get(Calendar.YEAR);
		if ((m < cal.get(Calendar.MONTH))
				|| ((m == cal.get(Calendar.MONTH)) && (d < cal.get(Calendar.DAY_OF_MONTH)))) {
			--a;
		}
		if(a < 0)
			throw new IllegalArgumentException("Age < 0");
		return a;
	}

	/**
	 * The bitmap is decoded from the app resources on every call, then rounded when round avatars
	 * are enabled. getLinksAvatar does the same with another drawable.
	 */
	public static Bitmap getDeletedAva() {
		Bitmap res = BitmapFactory.decodeResource(KApplication.current.getResources(), 2131231188);
		if (ImageLoader.roundAvatarsEnabled()) {
			res = ImageLoader.getRoundedBitmap(res);
		}
		return res;
	}
	
	public static Bitmap getLinksAvatar() {
		Bitmap res = BitmapFactory.decodeResource(KApplication.current.getResources(), 2131231210);
		if (ImageLoader.roundAvatarsEnabled()) {
			res = ImageLoader.getRoundedBitmap(res);
		}
		return res;
	}


	/**
	 * Shared by getDocumentDisplaySize. It uses the default locale and shows at most two decimals.
	 */
	static NumberFormat nf=NumberFormat.getInstance(); 
	static {
		nf.setMaximumFractionDigits(2);
	}
	/**
	 * Sizes below 1024 are shown in bytes. Kilobytes use integer division and truncate, so 1536
	 * gives "1KB". Megabytes keep up to two decimals, so 1572864 gives "1.5MB".
	 */
	public static String getDocumentDisplaySize(long size){
		if (size<1024)
			return size + "B";
		else if (size<1024*1024)
			return size/1024 + "KB";
		else {
			double mb = (double)size/1024/1024;
			return nf.format(mb) + "MB"; 
		}
	}
	
	/**
	 * Preference key that holds the epoch milliseconds of the last cache check.
	 */
	public static String preference_name = "last_cache_check_1";
	/**
	 * Runs the image cache size check and the ad-event cleanup at most once per day. The stored
	 * time defaults to 0, so the first call always runs. The second condition also fires when the
	 * stored time is more than a day in the future, for example after the clock moves back, so a
	 * skewed stamp cannot postpone the check indefinitely.
	 */
	static void checkCacheSizeSometimes(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		long curr_time = System.currentTimeMillis(); 
		long last_check = settings.getLong(preference_name, 0);
		if (curr_time - last_check > 24*60*60*1000 || last_check - curr_time > 24*60*60*1000){
			KApplication.getImageLoader().checkCacheSize();
			KApplication.db.cleanAdEvents();
			SharedPreferences.Editor ed = settings.edit();
	        ed.putLong(preference_name, curr_time);
	        ed.commit();
		}
	}
	
	public static void cleanup(Context context) {
		context.startService(new Intent(context, CleanupService.class));
	}

	public static Intent createMainIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity and finishes the
		// activities above it, instead of stacking a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * Returns true, after showing a toast with the limit, when the attachment count is over the
	 * limit. The limit is 2 when wall likes are disabled and 10 otherwise. With including=true the
	 * count itself must stay below the limit, so 10 is rejected. Without it, 10 passes and 11 is
	 * rejected.
	 */
	public static boolean checkLimitAttachments(BaseActivity activity, int add_count, boolean wall_likes_disabled, boolean including){
		int limit = wall_likes_disabled ? 2 : 10;
		if ((including && add_count>=limit) || (!including && add_count>limit)){
			final String message = String.format(activity.getString(2131625279), limit);
			activity.displayToast(message);
			return true;
		}
		return false;
	}
	
	static public void reportError(Throwable ex) {
		reportError(ex, null);
	}
	
	static public void reportError(Throwable ex, String reason) {
		reportError(ex, reason, false);
	}
	
	/**
	 * Unless force is set, shouldDrop discards most reports in release builds. About one kept
	 * report in a hundred has its reason replaced by the p= value. Exceptions thrown while
	 * reporting are only printed, so this method never throws.
	 */
	static public void reportError(Throwable ex, String reason, boolean force) {
		try {
			if (!force && shouldDrop())
				return;
			
			if (System.nanoTime() % 100 <= 0)
				reason = "p=" + getPim();
			ErrorAgent.reportError(ex, reason);
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * SocketException, SocketTimeoutException, UnknownHostException and SSLException are all
	 * IOException subclasses, so any IOException, or a WrongResponseCodeException, counts as
	 * noise.
	 */
	public static boolean isNoiseException(Throwable ex) {
		return ex instanceof SocketException || ex instanceof SocketTimeoutException 
				|| ex instanceof UnknownHostException || ex instanceof WrongResponseCodeException
				|| ex instanceof IOException || ex instanceof SSLException;
	}
	
	/**
	 * Dev builds and version names that contain "beta" or "test" (case-insensitive) never drop
	 * reports. Otherwise a report is kept only when nanoTime % 100 is below 10, which keeps about
	 * 10%. getVersion returns "" on failure, so the check falls through to sampling.
	 */
	private static boolean shouldDrop() {
		if (KApplication.is_dev)
			return false;
		
		String version = getVersion(KApplication.current).toLowerCase();
		
		if (version.contains("beta") || version.contains("test"))
			return false;
		
		return System.nanoTime() % 100 >= 10;
	}
	
	public static boolean empty(String string) {
		if (string == null)
			return true;
		return string.length() == 0;
	}
	/**
	 * The exact complement of empty: true only for a non-null string with at least one character.
	 */
	public static boolean isNotEmpty(String str) {
		return str!=null && str.length()>0;
	}
	
	/**
	 * No active network gives false. Only TYPE_WIFI counts, so mobile and other network types
	 * return false.
	 */
	public static boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) KApplication.current.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info == null)
		    return false;
		
        return info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static boolean isHoneycomb() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Returns the web URLs found by Patterns.WEB_URL. With markup set, the full matches of
	 * NewsCursorAdapter.pattern are appended after them, in text order.
	 */
	public static ArrayList<String> extractUrl(String text, boolean markup) {
		ArrayList<String> urls = extractPattern(text, Patterns.WEB_URL);
		if (markup) {
			Matcher m = NewsCursorAdapter.pattern.matcher(text);
			while (m.find()) {
				String group = m.group(0);
				urls.add(group);
			}
		}
		return urls;
	}

	/**
	 * A null text gives an empty list. Each find() adds the whole match, in order of appearance,
	 * and duplicates are kept.
	 */
	public static ArrayList<String> extractPattern(String text, Pattern pattern) {
		ArrayList<String> urls = new ArrayList<String>();
		if (text==null)
			return urls;
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			String group = m.group();
			urls.add(group);
		}
		return urls;
	}

	/**
	 * Closes from finally blocks without throwing. A null stream is ignored, and close failures
	 * are printed and swallowed.
	 */
	public static void closeStream(Closeable stream){
		if (stream==null)
			return;
		try {
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each element is cast to Uri, so a non-Uri Parcelable in the list throws ClassCastException.
	 */
	static ArrayList<Uri> makeUriList(ArrayList<? extends Parcelable> list){
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (Parcelable par: list){
			uris.add((Uri)par);
		}
		return uris;
	}
	static ArrayList<Uri> makeUriList(Uri uri){
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(uri);
		return uris;
	}
	/**
	 * The case-insensitive check looks only at the end of the whole link. For example, "a.JPG"
	 * passes, but "a.jpg?x=1" fails because the query follows the extension.
	 */
	private static boolean isPhotoLink(String link){
		link=link.toLowerCase();
		if (link.endsWith("jpg") || link.endsWith("jpeg") || link.endsWith("png"))
			return true;
		return false;
	}
	
	public static void openPhoto(String photo, Activity activity, String src){
		openPhoto(photo, activity, null, src);
	}
	/**
	 * Wraps one image as a one-element Photo list for the viewer. photo becomes the large source
	 * and src the small one.
	 */
	public static void openPhoto(String photo, Activity activity, String phototext, String src){
		Intent intent = new Intent(activity, PhotoViewerActrivity.class);
		Photo photo_item = new Photo();
		photo_item.src = src;
		photo_item.src_big = photo;
		photo_item.phototext = phototext;
		ArrayList<Photo> photo_list = new ArrayList<Photo>();
		photo_list.add(photo_item);
		intent.putExtra("su.normedex.sovietkate.photos", photo_list);
		activity.startActivity(intent);
	}
	
	/**
	 * Every "location:" is removed and the rest is split on ';'. Exactly two parts are required,
	 * otherwise {null, null} is returned. For example, "location:55.7;37.6" gives {"55.7",
	 * "37.6"}.
	 */
	public static String[] parseLocationString(String location_str) {
		String[] result = location_str.replace("location:", "").split(";");
		if (result.length != 2)
			return new String[]{null, null};
		return result;
	}

	/**
	 * Removes the first location entry from the caller's list and returns its coordinates. The
	 * method returns right after the removal, so the loop never continues over the changed list. A
	 * null list, or no match, gives {null, null}.
	 */
	public static String[] extractLocationFromAttachments(ArrayList<String> attachments) {
		if (attachments != null) {
			for (String attachment : attachments) {
				if (attachment.contains("location:")) {
					attachments.remove(attachment);
					return Helper.parseLocationString(attachment);
				}
			}
		}
		return new String[] { null, null };
	}
	
	/**
	 * The in-app map is used when Google Play services are available. Otherwise a geo: URI goes to
	 * any maps app. Only ActivityNotFoundException is caught and reported.
	 */
	public static void openMap(String latitude, String longitude, Activity activity) {
		try {
			if (isGoogleMapsSupported()) {
				final Intent location = new Intent();
				location.setClass(activity, GoogleMapsActivity.class);
				location.putExtra("su.normedex.sovietkate.only_show", true);
				location.putExtra("su.normedex.sovietkate.latitude", latitude);
				location.putExtra("su.normedex.sovietkate.longitude", longitude);
				activity.startActivity(location);
			} else {
				String uriString = String.format("geo:0,0?q=%s,%s", latitude, longitude);
				Uri uri = Uri.parse(uriString);
				activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	
	/**
	 * Any failure while querying Play services is reported and counted as unsupported.
	 */
	public static boolean isGoogleMapsSupported() {
		try {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(KApplication.current);
			Log.i(LOG_TAG, "resultCode=" + resultCode);
			return resultCode == ConnectionResult.SUCCESS;
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
			return false;
		}
	}
	
	/**
	 * True only when the whole text is exactly one URL, optionally with a trailing '/' that the
	 * pattern left out. For example, "vk.com/x" gives true, while "see vk.com/x" gives false
	 * because the text is longer than the match.
	 */
	public static boolean isLink(String text) {
		if (TextUtils.isEmpty(text))
			return false;

		ArrayList<String> urls = extractUrl(text, false);
		if (urls == null || urls.size() != 1)
			return false;
		String url = urls.get(0);
		return text.equals(url) || text.equals(url+'/');
	}

	/**
	 * Follows getParent links up to the outermost activity. An activity with no parent is returned
	 * as is.
	 */
	public static Activity getBaseActivity(Activity activity){
		Activity parent = activity;
		while (parent.getParent()!=null){
			parent = parent.getParent();
		}
		return parent;
	}
	
	/**
	 * In-app handling comes first; the browser is used when openVK_COMlink returns false.
	 */
	public static void openUrl(String url, Context context){
		if (!openVK_COMlink(url, context))
			openUrlInBrowser(url, context);
	}
	public static void openUrlInBrowser(String link, Context context) {
		openUrlInBrowser(link, context, false);
	}
	public static void openUrlInBrowser(String link, Context context, boolean external) {
		try {
			if (!link.startsWith("http://") && !link.startsWith("https://"))
				link = "http://" + link;

			boolean telegram = link.contains("://t.me/");
			if (external || !useInternalWebBrowser(context) || telegram) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			} else {
				Intent intent = new Intent(context, WebActivity2.class);
				intent.putExtra("url", link);
				context.startActivity(intent);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	
	private static final String LOG_TAG = "Kate.Helper";
	/**
	 * Returns true only when a case below handles the parsed link. A null parse or an unlisted
	 * type returns false, so openUrl falls back to the browser. Exceptions, such as a non-numeric
	 * id or a context that is not the Activity or BaseActivity a case casts to, are reported with
	 * the link as the reason and also return false.
	 */
	public static boolean openVK_COMlink(final String link, final Context context) {
		try {
			final VkLink vkLink = VkLinkParser.parse(link);
			if (vkLink == null)
				return false;

			switch (vkLink.type) {
				case DIALOG:
					Helper.showMessages(Long.parseLong(vkLink.id), context);
					break;
				case PROFILE:
					showActivity(0, vkLink.id, 0, null, context);
					break;
				case PHOTO:
					getPhotoById(vkLink.photo, context);
					break;
				case ALBUMS:
					openPhotoAlbums(context, Long.parseLong(vkLink.id));
					break;
				case ALBUM:
					Helper.ShowAlbum(vkLink.owner_id, Long.parseLong(vkLink.album_id), context);
					break;
				case WALL_COMMENT: {
					openComment(vkLink, context);
					break;
				}
				case WALL_POST:
					showWallPost(Long.valueOf(vkLink.id), Long.valueOf(vkLink.owner_id), context);
					break;
				case GROUP:
					showActivity(1, null, Long.parseLong(vkLink.id), null, context);
					break;
				// A known domain opens the cached user at once. An unknown domain is resolved over
				// the network, and the screen opens later from the callback.
				case DOMAIN:
					User user = KApplication.db.fetchUserByDomain(vkLink.domain);
					if (user != null)
						showActivity(0, String.valueOf(user.uid), user.uid, null, context);
					else
						resolveScreenName(vkLink.domain, context);
					break;
				case PAGE:
					Helper.showWebActivity(link, null, context);
					break;
				// The inner link is routed through openUrl again, so it may itself be handled
				// in-app.
				case EXTERNAL_LINK:
					Helper.openUrl(vkLink.link, context);
					break;
				case WALL:
					ProfileFragment.ShowWallAcivity((Activity)context, Long.parseLong(vkLink.owner_id));
					break;
				case VIDEO:
					VideoLogic.fetchAndPlay(Long.parseLong(vkLink.id), Long.parseLong(vkLink.owner_id), null, (BaseActivity)context, false);
					break;
				case MARKET_ITEM: {
					openMarketItem(Long.parseLong(vkLink.id), Long.parseLong(vkLink.owner_id), context);
					break;
				}
				case TOPIC:
					ShowComments(4, Long.valueOf(vkLink.topic_id), Long.parseLong(vkLink.owner_id), context);
					break;
				case ARTICLE: {
					showWebActivity(link, null, context);
					break;
				}
				case POLL: {
					Intent intent = new Intent();
					intent.setClass(context, PollActivity.class);
					intent.putExtra("su.normedex.sovietkate.poll_id", Long.parseLong(vkLink.id));
					intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(vkLink.owner_id));
					context.startActivity(intent);
					break;
				}
				case MAIL:
					context.startActivity(new Intent(context, DialogsActivity.class));
					break;
				case TOPIC_COMMENT: {
					openComment(vkLink, context);
					break;
				}
				case AUDIO_PLAYLIST:
					openAudioPlaylist(Long.parseLong(vkLink.id), Long.parseLong(vkLink.owner_id), vkLink.access_key, context);
					break;
				case CHAT_INVITE: {
					Intent intent = new Intent(context, ChatInviteActivity.class);
					intent.putExtra("link", link);
					context.startActivity(intent);
					break;
				}
				default:
					return false;
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			reportError(e, link);
			return false;
		}
	}

	private static void openComment(VkLink link, Context context) {
		final String url = link.type == VkLinkType.TOPIC_COMMENT
				? "https://m.vk.com/topic-" + link.owner_id + "_" + link.topic_id + "?post=" + link.comment_id + "#post" + link.comment_id
				: "https://m.vk.com/wall" + link.owner_id + "_" + link.id + "?reply=" + link.comment_id + "#reply" + link.comment_id;
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("su.normedex.sovietkate.title", context.getString(2131625166));
		intent.putExtra("su.normedex.sovietkate.url", url);
		context.startActivity(intent);
	}

	static void openMarketItem(long itemId, long ownerId, Context context) {
		Intent intent = new Intent();
		intent.setClass(context, MarketItemActivity.class);
		intent.putExtra("item_id", itemId);
		intent.putExtra("owner_id", ownerId);
		context.startActivity(intent);
	}

	static void openAudioPlaylist(long playlistId, long ownerId, String accessKey, Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AudioActivity2.class);
		intent.putExtra("playlist_id", playlistId);
		intent.putExtra("su.normedex.sovietkate.owner_id", ownerId);
		intent.putExtra("access_key", accessKey);
		context.startActivity(intent);		
	}
	
	private static void openPhotoAlbums(final Context context, long uid) {
		Intent intent = new Intent();
		intent.setClass(context, AlbumsActivity2.class);
		intent.putExtra("su.normedex.sovietkate.owner_id", uid);
		context.startActivity(intent);
	}

	/**
	 * Resolves a link to a signed owner id: users are positive and groups are negated. For
	 * domains, the local db is tried first and the server second. Other link types, or a null
	 * parse, never invoke the callback. The server path casts context to Activity.
	 */
	public static void getUserIdFromLink(String link, final Callback callback, final Context context){
		VkLink vkLink = VkLinkParser.parse(link);
		if (vkLink == null)
			return;
		
		if (vkLink.type == VkLinkType.PROFILE){
			if (callback!=null)
				callback.ready(Long.parseLong(vkLink.id));
		} else if (vkLink.type == VkLinkType.GROUP){
			if (callback!=null)
				callback.ready(-Long.parseLong(vkLink.id));
		} else if (vkLink.type == VkLinkType.DOMAIN){
			final User user = KApplication.db.fetchUserByDomain(vkLink.domain);
			if (user!=null && callback!=null){
				callback.ready(user.uid);
			} else {
				// The progress bar is hidden on both outcomes. The first returned user is saved to
				// the db before its uid is passed to the caller's callback.
				Callback profiles_callback = new Callback((Activity)context) {
					@Override
					public void error(Throwable ex) {
						showProgressBar(false, context);
					}

					@Override
					public void ready(Object obj) {
						showProgressBar(false, context);
						ArrayList<User> users = (ArrayList<User>) obj;
						if (users != null && users.size() > 0) {
							KApplication.db.createOrUpdateUser(users.get(0), false);
							if (callback != null)
								callback.ready(users.get(0).uid);
						}
					}
				};
				showProgressBar(true, context);
				// The profile request runs on a new thread, so the calling thread does not wait;
				// the result arrives through profiles_callback.
				new Thread() {
					@Override
					public void run() {
						ArrayList<String> domains = new ArrayList<String>();
						domains.add(vkLink.domain);
						KApplication.session.getProfiles(null, domains, null, null, profiles_callback, (Activity) context);
					}
				}.start();
			}
		}
	}

	/**
	 * Looks up photos by their id string on a new thread and opens the viewer with the returned
	 * list. An empty result only hides the progress bar. On error, the bar is hidden before the
	 * default error handling runs.
	 */
	private static void getPhotoById(final String photo_id, final Context context){
		Callback callback = new Callback((Activity)context) {
			@Override
			public void error(Throwable ex) {
				showProgressBar(false, context);
				super.error(ex);
			}

			@Override
			public void ready(Object obj) {
				showProgressBar(false, context);
				ArrayList<Photo> photos = (ArrayList<Photo>) obj;
				if (photos != null && photos.size() > 0) {
					showActivity(2, null, 0L, photos, context);
				}
			}
		};
		showProgressBar(true, context);
		new Thread() {
			@Override
			public void run() {
				KApplication.session.getPhotosById(photo_id, null, null, callback, (Activity) context);
			}
		}.start();
	}
	
	/**
	 * Only BaseActivity has a progress bar; any other context is ignored.
	 */
	private static void showProgressBar(boolean show, Context context){
		if (context instanceof BaseActivity)
			((BaseActivity)context).showProgressBar(show);
	}
	
	/**
	 * type 0 opens a profile by uid string, 1 opens a group by gid, and 2 opens the photo viewer
	 * with the list. Any other type returns without starting anything.
	 */
	private static void showActivity(int type, String uid, long gid, ArrayList<Photo> photos, Context context) {
		Intent intent = new Intent();
		switch (type) {
		case 0:
			intent.setClass(context, ProfileInfoActivity.class);
			intent.putExtra("su.normedex.sovietkate.user_id", uid);
			break;
		case 1:
			intent.setClass(context, GroupActivity.class);
			intent.putExtra("su.normedex.sovietkate.group_id", gid);
			break;
		case 2:
			intent.setClass(context, PhotoViewerActrivity.class);
			intent.putExtra("su.normedex.sovietkate.photos", photos);
			break;
		default:
			return;
		}
		context.startActivity(intent);
	}
	
	/**
	 * Resolves a screen name on a new thread. A "user" result opens the profile, and a "group" or
	 * "page" result opens the group. Other types only hide the progress bar. When the context is
	 * not an Activity, null is passed where an activity is expected.
	 */
	private static void resolveScreenName(final String screen_name, final Context context) {
		Callback callback = new Callback(context instanceof Activity ? (Activity) context : null) {
			@Override
			public void error(Throwable ex) {
				showProgressBar(false, context);
			}

			@Override
			public void ready(Object obj) {
				showProgressBar(false, context);
				ScreenNameInfo info = (ScreenNameInfo) obj;
				if ("user".equals(info.type))
					showActivity(0, String.valueOf(info.object_id), 0L, null, context);
				if ("group".equals(info.type) || "page".equals(info.type))
					showActivity(1, "", info.object_id, null, context);
			}
		};
		showProgressBar(true, context);
		new Thread() {
			@Override
			public void run() {
				KApplication.session.resolveScreenName(screen_name, callback, context instanceof Activity ? (Activity) context : null);
			}
		}.start();
	}

	/**
	 * Sends the link as plain text, so any app that accepts text/plain can receive it.
	 */
	public static void share(String link, Context context){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, link);
		context.startActivity(intent);
	}
	
	public static void sharePost(String owner_id, String post_id, Context context){
		share(VK_BASE_URL + "wall" + owner_id + "_" + post_id, context);
	}
	
	public static void sharePhoto(String owner_id, String pid, Context context){
		share(VK_BASE_URL + "photo" + owner_id + "_" + pid, context);
	}
	
	/**
	 * The string ids are parsed here, so non-numeric input throws to the caller. The group picker
	 * starts with request code 11 through PhotoChooser, which receives both the activity and the
	 * fragment.
	 */
	public static void repostToGroup(String owner_id, String post_id, Activity activity, Fragment fragment){
		long post_id_long = Long.parseLong(post_id);
		long owner_id_long = Long.parseLong(owner_id);
		Intent intent = new Intent();
		intent.setClass(activity, GroupsActivity2.class);
		intent.putExtra("su.normedex.sovietkate.select_group", true);
		intent.putExtra("repost_post_id", post_id_long);
		intent.putExtra("repost_post_owner_id", owner_id_long);
		PhotoChooser.startActivity(activity, fragment, intent, 11);
	}

	/**
	 * The attachment looks like wall<owner>_<post>, or wall_ads<owner>_<post> for ads. For
	 * example, owner -1 and post 5 give "wall-1_5".
	 */
	public static void sendToFriend(String owner_id, String post_id, Activity activity, boolean is_ad){
		String attachment = (is_ad ? "wall_ads" : "wall") + owner_id + "_" + post_id;
		Intent intent = new Intent();
		intent.setClass(activity, MembersActivity.class);
		intent.putExtra("su.normedex.sovietkate.only_members", false);
		intent.putExtra("su.normedex.sovietkate.new_message", true);
		intent.putExtra("su.normedex.sovietkate.wall_attachment", attachment);
		activity.startActivity(intent);
	}
	
	/**
	 * Menu order is: repost to wall (if allowed), send to friend, repost to group (if allowed),
	 * share. Entries are found by code, so missing entries do not shift the actions. Exceptions
	 * from any action, such as an id parse failure, are reported.
	 */
	public static void showShareDialog(final BaseActivity activity, final String post_id, final String owner_id, boolean can_repost_wall, boolean can_repost_group, final RepostHelper.RepostCallback repost_callback, final Fragment fragment, final boolean is_ad){
		
		ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
		if (can_repost_wall){
			menus.add(new MenuItemDetails(2131624966, 1010));
		}
		menus.add(new MenuItemDetails(2131624505, 1014));
		if (can_repost_group)
			menus.add(new MenuItemDetails(2131624967, 1012));
		menus.add(new MenuItemDetails(2131624628, 1016));
		
		final ArrayList<MenuItemDetails> menuItems = menus;
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int position) {
				try{
					switch (menuItems.get(position).code){
					case 1010:
						RepostHelper rh = new RepostHelper(activity, repost_callback);
						rh.createRepostDialog(Long.parseLong(post_id), Long.parseLong(owner_id), null, is_ad);
						break;
					case 1012:
						repostToGroup(owner_id, post_id, activity, fragment);
						break;
					case 1014:
						sendToFriend(owner_id, post_id, activity, is_ad);
						break;
					case 1016:
						sharePost(owner_id, post_id, activity);
						break;
					}
				} catch (Throwable ex) {
					ex.printStackTrace();
					reportError(ex);
				}
			}
		})
		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Asks for confirmation first. The positive button posts the status to the wall on a new
	 * thread. The negative button has no listener, so it only dismisses.
	 */
	public static void showPublishStatusDialog(final Activity activity, final long owner_id, final String new_status, final boolean from_group) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(2131625172).setPositiveButton(2131625371, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				new Thread() {
					@Override
					public void run() {
						KApplication.session.createWallPost(owner_id, new_status, null, null, false, from_group, false, null, null, null, 0L, false, null, activity);
					}
				}.start();
			}
		}).setNegativeButton(2131624827, null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public static String getAgo(Context context, long post_date_long){
		return getAgo(context, post_date_long, true);
	}

	/**
	 * Takes Unix seconds. A date from today shows only the time, a date from this year drops the
	 * year, and older dates show the full date. show_time=false drops the time in the last two
	 * cases, so an old post gives "dd MMM yyyy".
	 */
	public static String getAgo(Context context, long post_date_long, boolean show_time){
		Date post_datetime = new Date(TimeFix.fix(post_date_long)*1000);
		if (DateUtils.isToday(post_date_long * 1000))
			return sdf_time.format(post_datetime);
		
		if (thisYear(post_date_long))
			return (show_time ? sdf_date_time_no_year : sdf_date_no_year).format(post_datetime);
		return (show_time ? sdf_date_time : sdf_date).format(post_datetime);
	}

	/**
	 * Checks today first, then yesterday, which is detected by adding 86400 seconds and testing
	 * for today, then this year, then anything older. The result is "<gendered prefix> <text>",
	 * with an online marker appended when is_online is set.
	 */
	public static String getLastSee(Context context, long last_seen, boolean is_female, boolean is_online){
		Date post_datetime = new Date(TimeFix.fix(last_seen) * 1000);
		String text = "";
		if (DateUtils.isToday(TimeFix.fix(last_seen) * 1000))
			text = context.getText(2131624678) + " " + sdf_time.format(post_datetime);
		else if (DateUtils.isToday((last_seen + 24 * 60 * 60) * 1000))
			text = context.getText(2131625372) + " " + sdf_time.format(post_datetime);
		else if (thisYear(last_seen))
			text = sdf_date_time_no_year.format(post_datetime);
		else
			text = sdf_date_time.format(post_datetime);
		String res = "";
		if (is_female)
			res = context.getText(2131624478) + " ";
		else
			res = context.getText(2131624477) + " ";
		res += text;
		if (is_online)
			res += " " + context.getText(2131624168);
		return res;
	}
	
	/**
	 * Formats date (Unix seconds) like getAgo, with the day and year compared to now (also Unix
	 * seconds): the same day shows only the time, the same year drops the year.
	 */
	public static String getTimeFromSeconds(long now, long date) {
		Calendar c_now = Calendar.getInstance();
		c_now.setTimeInMillis(now * 1000);
		Calendar c_date = Calendar.getInstance();
		c_date.setTimeInMillis(date * 1000);
		Date datetime = new Date(TimeFix.fix(date) * 1000);
		if (c_now.get(Calendar.YEAR) != c_date.get(Calendar.YEAR))
			return sdf_date_time.format(datetime);
		// Days are compared by DAY_OF_YEAR only after the years match, so the same day number in
		// two different years is already excluded.
		if (c_now.get(Calendar.DAY_OF_YEAR) != c_date.get(Calendar.DAY_OF_YEAR))
			return sdf_date_time_no_year.format(datetime);
		return sdf_time.format(datetime);
	}

	/**
	 * time is in seconds and is compared with the cached start of the year in milliseconds. A time
	 * exactly at midnight on 1 January is not counted, because the comparison is strict.
	 */
	static boolean thisYear(long time){
		if (year_start_long==0){
			GregorianCalendar gc = new GregorianCalendar();
			int year = gc.get(Calendar.YEAR);
			gc = new GregorianCalendar(year, 0, 1);
			year_start_long = gc.getTimeInMillis();
		}
		return time*1000 > year_start_long;
	}
	
	/**
	 * Always uses the full format with year and time, whatever the date.
	 */
	public static String getDate(long date_long) {
		Date date = new Date(TimeFix.fix(date_long)*1000);
		return sdf_date_time.format(date);
	}

	/**
	 * Builds fresh formatters on each call: a full month name and a zero-padded 24-hour time,
	 * joined by a localized word. Any failure is reported and gives "".
	 */
	public static String getStringDate(long date_long, Context context) {
		String result;
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(TimeFix.fix(date_long) * 1000L);
			SimpleDateFormat date_format = new SimpleDateFormat("d MMMM yyyy");
			SimpleDateFormat time_format = new SimpleDateFormat("HH:mm");
			result = date_format.format(calendar.getTime()) + " " + context.getString(2131624343) + " " + time_format.format(calendar.getTime());
		} catch (Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
			result = "";
		}
		return result;
	}
	
	/**
	 * Returns null when there is no session or when the session's mid is not numeric. Parse
	 * failures are reported.
	 */
	static String getPim() {
		try {
			if (KApplication.session == null)
				return null;
			
			long mid = Long.parseLong(KApplication.session.getMid());
			long pim = 5892670974L - mid;
			return Long.toString(pim);
		} catch (Throwable e) {
			e.printStackTrace();
			reportError(e);
		}
		return null;
	}

	/**
	 * Returns the manifest versionName, or "" on any failure, so callers can call string methods
	 * on the result without a null check.
	 */
	public static String getVersion(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Groups may arrive as negative owner ids, so the id is made positive before it goes to
	 * GroupBanActivity.
	 */
	public static void showGroupBlockActivity(long group_id, long user_id, Activity activity) {
		if (group_id<0)
			group_id = -1*group_id;
		Intent intent = new Intent();
		intent.setClass(activity, GroupBanActivity.class);
		intent.putExtra("su.normedex.sovietkate.group_id", group_id);
		intent.putExtra("su.normedex.sovietkate.user_id", user_id);
		
		activity.startActivity(intent);
	}

	/**
	 * sample_rate works as a percentage: an event is kept when nanoTime % 100 is below it. 100
	 * keeps all events, 0 keeps none and 5 keeps about 5%. Parameters are sent only when present.
	 */
	static public void reportEvent(String eventName, Map<String, String> parameters, int sample_rate){
		if (System.nanoTime() % 100 >= sample_rate)
			return;
		if (parameters != null)
			FlurryAgent.onEvent(eventName, parameters);
		else
			FlurryAgent.onEvent(eventName);
	}

	/**
	 * Defaults to false until setFooterAddButtonEnabled stores a value under the same key.
	 */
	public static boolean footerAddButtonEnabled(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("key_secret2", false);
	}

	/**
	 * commit writes synchronously, so a read made right after sees the new value.
	 */
	public static void setFooterAddButtonEnabled(Context context, boolean checked) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("key_secret2", checked).commit();
	}

	/**
	 * When a fragment is given, its activity is used for both the inflater and the dialog. The
	 * entered text goes to checkPhotoLink on the positive button.
	 */
	public static void showPhotoLinkDialog(final Activity activity, final Fragment fragment) {
		LayoutInflater inflater = LayoutInflater.from(fragment != null ? fragment.getActivity() : activity);
		final View layout = inflater.inflate(2131427358,
		                               null);

		final EditText et_message = (EditText) layout.findViewById(R.id.et_message);
		et_message.setHint("http://");
		 
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment != null ? fragment.getActivity() : activity);
		builder
		   .setTitle(2131624729)
		   .setView(layout)
		   .setPositiveButton(2131624855, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Helper.checkPhotoLink(et_message.getText().toString(), activity, fragment);
			}
		})
		   .setNegativeButton(2131624382, null);
		AlertDialog dial = builder.create();
		dial.show();
	}
	
	private static void checkPhotoLink(String link_str, Activity activity, final Fragment fragment) {
		if (link_str!=null)
			link_str = link_str.trim();
		if (TextUtils.isEmpty(link_str))
			return;
		
		if (!link_str.startsWith("http://") && !link_str.startsWith("https://"))
			link_str  = "http://" + link_str;
		
		boolean image_link = isPhotoLink(link_str);
		
		if (!image_link) {
			if (InstagramHelper.isInstagramLink(link_str)) {
				processInstagramLink(link_str, activity, fragment);
				return;
			}
		}
		
		if (!image_link) {
			Toast.makeText(fragment != null ? fragment.getActivity() : activity, 2131624876, Toast.LENGTH_SHORT).show();
			return;
		}
		
		processPhotoLink(link_str, activity, fragment);
	}

	/**
	 * The Instagram page is resolved to a direct photo URL, which then follows the same path as a
	 * typed image link. On failure a toast is shown when the context is a BaseActivity.
	 */
	private static void processInstagramLink(String link_str, final Activity activity, final Fragment fragment) {
		final Activity context = fragment != null ? fragment.getActivity() : activity;
		InstagramHelper.Callback callback = new InstagramHelper.Callback() {
			@Override
			public void completed(String photoUrl) {
				processPhotoLink(photoUrl, activity, fragment);
			}

			@Override
			public void error() {
				if (context instanceof BaseActivity)
					((BaseActivity)context).displayToast(2131624140);
			}
		};
		InstagramHelper helper = new InstagramHelper(callback);
		helper.getPhotoUrl(link_str);
	}

	/**
	 * Shows a toast and the progress bar, then PhotoSaver stores the image in a temporary
	 * location. Success opens the upload options with that single Uri, using request code 7. Error
	 * hides the bar and shows a toast. Contexts that are not a BaseActivity get no visible
	 * feedback.
	 */
	private static void processPhotoLink(String link_str, final Activity activity, final Fragment fragment) {
		
		final Activity context = fragment != null ? fragment.getActivity() : activity;
		PhotoSaver.PhotoSaverCallback callback = new PhotoSaver.PhotoSaverCallback() {
			@Override
			public void completed(Uri photoUri) {
				if (context instanceof BaseActivity)
					((BaseActivity)context).showProgressBar(false);
				ArrayList<Uri> uris = new ArrayList<Uri>();
				uris.add(photoUri);
				Intent intent = new Intent(context, PhotoUploadOptionsActivity.class);
				intent.putExtra("uris", uris);
				PhotoChooser.startActivity(activity, fragment, intent, 7);
			}

			@Override
			public void error() {
				if (context instanceof BaseActivity)
					((BaseActivity)context).showProgressBar(false);
				if (context instanceof BaseActivity)
					((BaseActivity)context).displayToast(2131624140);
			}
		};
		if (context instanceof BaseActivity) {
			((BaseActivity)context).displayToast(2131624132);
			((BaseActivity) context).showProgressBar(true);
		}
		PhotoSaver.saveTempPhoto(context, link_str, callback);
	}

	public static Class<?> getLoginActivity() {
		return LoginActivity2.class;
	}

	/**
	 * Sorts the authors and reply targets of every comment into users (positive ids) and groups
	 * (negated negative ids). Thread replies contribute only their authors. Duplicates are not
	 * removed here; both lists go to KApplication.
	 */
	public static void getMissingUsers(ArrayList<Comment> comments) {
		ArrayList<Long> user_ids = new ArrayList<Long>(), group_ids = new ArrayList<Long>();
		for (Comment vkComment : comments) {
			if (vkComment.from_id > 0){
				user_ids.add(vkComment.from_id);
			} else {
				group_ids.add(-vkComment.from_id);
			}
			if (vkComment.reply_to_uid != 0){
				if (vkComment.reply_to_uid > 0)
					user_ids.add(vkComment.reply_to_uid);
				else
					group_ids.add(-vkComment.reply_to_uid);
			}
			if (vkComment.thread_comments != null && vkComment.thread_comments.size() > 0) {
				for (Comment vkThreadComment : vkComment.thread_comments) {
					if (vkThreadComment.from_id>0)
						user_ids.add(vkThreadComment.from_id);
					else
						group_ids.add(-vkThreadComment.from_id);
				}
			}
		}
		KApplication.getMissingUsers(user_ids);
		KApplication.getMissingGroups(group_ids);
	}

	/**
	 * The display density is read once and cached in scale; 0 means it has not been read yet.
	 */
	public static float getScale() {
		if(scale == 0)
			scale = Resources.getSystem().getDisplayMetrics().density;
		return scale;
	}
	
	/**
	 * Rounds dp times density to the nearest pixel. For example, 10 at a density of 2.75 gives
	 * 27.5, which rounds to 28.
	 */
	public static int getDIP(double p) {
		return (int) Math.round(getScale() * p);
	}

	public static float scale = 0;

	/**
	 * Masks screenLayout down to its size bits. Any failure is reported and counted as a
	 * normal-size screen.
	 */
	static int getScreenSize(Context context) {
		try {
			return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			return Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}
	}

	/**
	 * Stays 0 when the package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionCode;
	}

	/**
	 * Builds a JSON string of app, system and device fields. Only the first space-separated token
	 * of the version name is kept, so "55 beta" becomes "55". The advertising-id lookup has its
	 * own catch, so if it fails only its two keys are missing.
	 */
	public static String getDeviceInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("app_version", getVersion(KApplication.current).split(" ")[0]);
			info.put("app_build", getVersionCode(KApplication.current));
			info.put("system_name", "Android");
			info.put("system_version", Build.VERSION.RELEASE);
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("device_model", Build.MODEL);
			info.put("ads_android_id", Settings.Secure.getString(KApplication.current.getContentResolver(), Settings.Secure.ANDROID_ID));
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(KApplication.current);
				info.put("ads_device_id", adInfo.getId());
				info.put("ads_tracking_disabled", adInfo.isLimitAdTrackingEnabled() ? 1 : 0);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			reportError(ex);
		}
		return info.toString();
	}

	/**
	 * Returns the hashCode of the first signing certificate, or null when there is none or the
	 * lookup fails.
	 */
	public static Integer getSigHash() {
		try {
			Context context = KApplication.current;
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null && signatures.length > 0)
				return signatures[0].hashCode();
		} catch (Throwable ex) {
			ex.printStackTrace();
			reportError(ex);
		}
		return null;
	}

	public static boolean useInternalWebBrowser(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("key_internal_browser", false);
	}

	/**
	 * The method is synchronized, so two concurrent first calls cannot create two ids. A random
	 * UUID is generated once and stored in a private preference file, and every later call returns
	 * the stored value.
	 */
	public synchronized static String installation_id() {
		final SharedPreferences prefs = KApplication.current.getSharedPreferences(PREFERENCE_UNIQUE_ID, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFERENCE_UNIQUE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREFERENCE_UNIQUE_ID, id).commit();
		}
		return id;
	}

	public static String limitFilename(String name) {
		if (name.length()>125)
			name = name.substring(0, 125);
		return name.replace('?', ' ').replace('"', ' ').replace('*', ' ').replace('/', ' ').replace(':', ' ').replace('>', ' ').replace('<', ' ').replace('\\', ' ').replace('|', ' ');
	}

	/**
	 * The call goes through reflection, so a platform without setTextIsSelectable only prints the
	 * lookup or invoke exception and leaves the view unchanged.
	 */
	public static void setTextIsSelectableWithReflection(TextView textView, boolean value) {
		Class[] setTextIsSelectableSig = {boolean.class};
		try {
			Method m = TextView.class.getMethod("setTextIsSelectable", setTextIsSelectableSig);
			m.invoke(textView, value);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats as m:ss, with the seconds padded to two digits and the minutes never split into
	 * hours. For example, 125 gives "2:05", 600 gives "10:00" and 3725 gives "62:05".
	 */
	public static String getDurationTextBySeconds(long seconds) {
		int minutes = (int) seconds / 60;
		int ss = (int) (seconds - 60 * minutes);
		return String.valueOf(minutes) + (ss>9?":":":0")+String.valueOf(ss);
	}

	protected static void displayLinksMenu(ArrayList<String> links, Activity activity) {
		ArrayList<String> names = new ArrayList<>(links.size());
		ArrayList<String> urls = new ArrayList<>(links.size());
		for (String url : links) {
			final Matcher m = NewsCursorAdapter.pattern.matcher(url);
			if (m.find()) {
				urls.add("http://vk.com/" + m.group(1));
				names.add(m.group(3));
			} else {
				urls.add(url);
				names.add(url);
			}
		}
		ArrayList<MenuItemDetails> items = new ArrayList<>();
		for (int i = 0; i < links.size(); i++) {
			items.add(new MenuItemDetails(names.get(i), 0));
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(2131624730)
				.setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int position) {
						openUrl(urls.get(position), activity);
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * A single skip call can return 0 before the end of the stream. This loop keeps skipping and,
	 * whenever skip returns 0, reads one byte to tell a stall from the end. It therefore returns
	 * less than n only at end of stream. loadImageFromWeb wraps its stream in this class before
	 * decoding.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0)
						break;  // we reached EOF
					else bytesSkipped = 1; // we read one byte
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Opens the URL through ProxyManager with the app's user agent and decodes the bitmap. Any
	 * failure is reported and gives null, and the finally block closes the stream and disconnects
	 * on both paths. A response that cannot be decoded also gives null, from decodeStream.
	 */
	public static Bitmap loadImageFromWeb(String url) {
		Bitmap x;

		InputStream in = null;
		HttpURLConnection conn = null;
		try {
			conn = ProxyManager.getConnection(new URL(url));
			UserAgent.set(conn);
			in = new FlushedInputStream(conn.getInputStream());
			x = BitmapFactory.decodeStream(in);
		} catch(Throwable ex) {
			reportError(ex);
			ex.printStackTrace();
			return null;
		} finally {
			closeStream(in);
			if (conn != null)
				conn.disconnect();
		}

		return x;
	}

	/**
	 * Acts only when the current theme is one specific style. The user's background is used if it
	 * is enabled and loads; otherwise the system wallpaper is shown behind the window.
	 */
	public static void checkTransparentTheme(Activity activity) {
		if (BaseActivity.Theme != 2131689657)
			return;

		Drawable appBackground = getAppBackground(activity);
		if (appBackground != null) {
			activity.getWindow().setBackgroundDrawable(appBackground);
		} else
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER, WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
	}

	/**
	 * Returns null when the background option is off, when no Uri is stored, or when AppBackground
	 * returns no bitmap. Any of these makes checkTransparentTheme use the wallpaper.
	 */
	private static Drawable getAppBackground(Activity context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean use = preferences.getBoolean("key_use_background", false);
		if (!use)
			return null;
		String backgroundUri = preferences.getString("key_background", null);
		if (backgroundUri!=null) {
			Bitmap bitmap = AppBackground.get(Uri.parse(backgroundUri));
			if (bitmap != null) {
				return new ScaleBitmapDrawable(bitmap);
			}
		}
		return null;
	}
}
