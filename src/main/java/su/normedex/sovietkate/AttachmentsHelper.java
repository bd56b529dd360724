/*
 * Turns a list of post or message attachments into Android views and wires their clicks.
 * displayAttachments sorts each attachment into a bucket: photos, videos and previewable docs go
 * to displayPhotos, which runs calculateMosaic and places views in an AbsoluteLayout. Audio goes
 * to displayAudios, gifts to displayGifts, stickers to displayStickers, and forwarded messages are
 * either expanded or collapsed into a caption; everything else becomes a caption row. Click
 * listeners read back the view tags set during display to open viewers, menus or playback, and
 * some also report ad events. The constructor registers playerCallback with PlaybackService and
 * works out available_width once. A repeating one-second handler task refreshes play icons, so
 * destroy must be called when the host activity goes away.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.elvaza.utils.AdEvents;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.SeekBarHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.UserCache;
import com.elvaza.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.api.Geo;
import su.normedex.sovietkate.api.Gift;
import su.normedex.sovietkate.api.Graffiti;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Link;
import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.api.Page;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.Sticker;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.api.VkPoll;

/**
 * Holds a reference to its BaseActivity until destroy, along with recycled view pools, the
 * voice-message player and the link-preview map. All of these are shared by every container it
 * binds.
 */
public class AttachmentsHelper {
	/**
	 * Pixel width the mosaic and gift sizing may fill. It is set once in the constructor from the
	 * shorter display side minus margins and pane offsets.
	 */
	public int    available_width;
	/**
	 * When false, displayAttachments zeroes the margins of the caption container. This assumes its
	 * layout params are LinearLayout params.
	 */
	public boolean linkMargins = true;
	
	/**
	 * Selects src_big over src and the big preview box in getPreviewSize.
	 */
	boolean big_photos;
	BaseActivity activity;
	AudioClickHelper audioHelper;
	/**
	 * The initial true is replaced in the constructor by the "key_mosaic" preference, which also
	 * defaults to true.
	 */
	private   boolean mosaic_enabled = true;
	int left_pane_offset;
	/**
	 * Maps a link's preview Photo to its Link. displayPhotos uses it to send that photo's click to
	 * the URL, and isSnippet uses it to tell snippet clicks from plain link clicks.
	 */
	private HashMap<Photo, Link> linkPreviews = new HashMap<Photo, Link>();

	/**
	 * Registering playerCallback here ties this instance to PlaybackService until destroy removes
	 * it. The source value is only passed on to the audio click helper.
	 */
	public AttachmentsHelper(BaseActivity _activity, boolean _big_photos, int _left_pane_offset, boolean _calculate_big_photo_size, int right_pane_offset, int global_margin, int _source){
		activity = _activity;
		LeakDetector.getInstance().monitorObject(this);
		audioHelper = new AudioClickHelper(activity,null);
		PlaybackService.addCallback(playerCallback);
		big_photos = _big_photos;
		left_pane_offset = _left_pane_offset;
		mosaic_enabled = isMosaicEnabled();
		// Must come after left_pane_offset is assigned, because calculateBigPhotoSize reads that
		// field rather than a parameter.
		calculateBigPhotoSize(_activity, _calculate_big_photo_size, right_pane_offset, global_margin);
		source = _source;
	}
	/**
	 * Starts from the shorter display side so the result is the same in portrait and landscape. It
	 * then subtracts every margin through Helper.getDIP. Example: on a 720x1280 display with
	 * _calculate_big_photo_size set on a phone, the width is 720 - getDIP(global_margin) -
	 * getDIP(45) - getDIP(left_pane_offset) - getDIP(right_pane_offset).
	 */
	private void calculateBigPhotoSize(BaseActivity _activity, boolean _calculate_big_photo_size, int right_pane_offset, int global_margin) {
		Display dis = _activity.getWindowManager().getDefaultDisplay();
		Log.i("Kate.AttachmentsHelper", "width="+dis.getWidth()+" height="+dis.getHeight());
		available_width = dis.getWidth() < dis.getHeight() ? dis.getWidth():dis.getHeight();
		available_width -=Helper.getDIP(global_margin);
		if (_calculate_big_photo_size){
			// Tablets flagged as Honeycomb reserve 70 instead of 45 for the surrounding chrome.
			if (KApplication.isTablet && KApplication.isHoneycomb)
				available_width -=Helper.getDIP(70);
			else
				available_width -=Helper.getDIP(45);
		}
		available_width -=Helper.getDIP(left_pane_offset);
		available_width -=Helper.getDIP(right_pane_offset);
	}
	/**
	 * Unregisters the callback first so later player events do not reach this helper. It then
	 * drops the activity and players, stops the tick and empties the view pools. The instance
	 * should not be used afterwards.
	 */
	public void destroy(){
		PlaybackService.removeCallback(playerCallback);
		activity = null;
		audioHelper.destroy();
		audioHelper = null;
		voicePlayer = null;
		// Without this the task would keep re-posting itself every second, because its finally
		// block always schedules the next run.
		handler.removeCallbacks(task);
		videoPool.clear();
		docPool.clear();
		photoPool.clear();
		audioPool.clear();

		seekBarChangeListener = null;
	}
	
	/**
	 * The tag is the "id,owner" string written by displayNote. parts[0] goes in as the note id and
	 * parts[1] as the owner uid. A null tag or any other part count does nothing.
	 */
	public static void noteClick(View v, Activity activity){
		String text = (String) v.getTag();
		if (text != null){
			String[] parts = text.split(",");
			if (parts.length == 2){
				ShowNoteActivity(parts[1], parts[0], activity);
			}
		}
	}

	/**
	 * These are static and mutable, so a change affects every helper instance and every
	 * getPreviewSize call.
	 */
	public static int big_photo_width_px = 604;
	public static int small_photo_width_px = 130;
	
	/**
	 * The gaps between mosaic cells, horizontally and between rows. They are computed once when
	 * the class loads.
	 */
	private static int hor_margin = Helper.getDIP(1);
	private static int vert_margin = Helper.getDIP(1);

	/**
	 * A true result means the forwarded messages are shown as one collapsed caption instead of
	 * expanded rows. That happens with more than 10 messages, any attachment lacking a message
	 * body, any message with its own attachments, or any exception. An empty list returns false.
	 */
	private boolean cantExpand(ArrayList<Attachment> attachments) {
		try {
			if (attachments.size() > 10) return true;
			for ( Attachment a : attachments) {
				if (a.message == null) return true;
				if (a.message.attachments != null && a.message.attachments.size() > 0)
					return true;
			}
		} catch (Throwable ex) {
			return true;
		}
		return false;
	}

	/**
	 * Width over height, falling back to 1.5 when either side is 0 so nothing divides by zero.
	 * Example: 800x600 gives 1.333.
	 */
	private static float getRatio(int w, int h) {
		if (w != 0 && h!=0)
			return (float) w / (float) h;
		return 1.5F;		
	}
	
	/**
	 * Caps how far a mosaic row or gift may be enlarged, stepped by display scale. Example: scale
	 * 3.5 gives 4.025, 2.5 gives 2.3, 1.5 gives 1.5, and 1.0 gives 1.
	 */
	private static float getMaxPhotoScale(float scale){
		float result = 1;
		if (scale >= 3)
			result = scale*1.15f;
		else if (scale >= 2)
			result = 2.3f;
		else if (scale >= 1.3){
				result = 1.5f;
		}
		return result;
	} 
	/**
	 * Works in two passes and mutates the given PhotoPlace objects. The first pass gives each
	 * place a base size and appends it to the last row or a new row. The second pass makes each
	 * row one height, stretches it toward available_width, and assigns x and y. The returned rows
	 * keep the input order of places.
	 */
	static public ArrayList<PhotoRow> calculateMosaic(ArrayList<PhotoPlace> places, boolean big_photos, int available_width, boolean mosaic_enabled, float scale) {
		float max_photo_scale = getMaxPhotoScale(scale);
		
		int avilable_width_calculate = available_width;
		ArrayList<PhotoRow> result = new ArrayList<PhotoRow>();
		result.add(new PhotoRow());
		for (int i=0;i<places.size();i++){
			PhotoPlace place = places.get(i);
			PhotoRow current_row = result.get(result.size()-1);
			// The first row accepts at most two items and later rows at most three.
			int max_row_image_count=result.size()==1?2:3;			
			// With exactly three places, a video, a doc or a non-vertical photo met while still on
			// the first row caps that row at one item.
			if (places.size()==3 && result.size()==1 && (place.type != 0 || !isVertical(place.photo))) max_row_image_count=1;
			
			// Once a row holds two items, a video caps it at two, so the video may be pushed to a
			// new row.
			if (current_row.photos.size()==2 && place.type==1)
				max_row_image_count=2;
			int dims[] = null;
			
			//подгоняем размер картинки под лэйаут
			if (place.type == 0){
				int width = place.photo.width;
				int height = place.photo.height;
				place.ratio = getRatio(width, height);
				dims = getPreviewSize(big_photos, place.ratio, width, height);
			}
			else if (place.type==1){
				dims = new int[]{320,240};				
			}
			else {
				if (PhotoViewerActrivity.isGraffiti(place.doc.title)){
					dims = new int[]{130,130};
				} else {
					dims = new int[]{400,300};
				}
			}			
			place.width = dims[0];
			place.height = dims[1];
			
			int current_row_width = current_row.getWidth();
			// A new row starts only when three things hold: the row has reached its item count,
			// its width times the scale cap already reaches the available width, and this is not
			// the last place. So with mosaic on, the last place always joins the current row.
			boolean create_new_row = current_row.photos.size() >= max_row_image_count && current_row_width*max_photo_scale >= avilable_width_calculate && i!=places.size()-1;
			// With mosaic off, the OR with true forces every place into its own row. The initial
			// row then stays empty, and the layout pass neither sizes it nor moves y for it.
			if (mosaic_enabled)
				create_new_row = create_new_row || false;
			else
				create_new_row = create_new_row || true;
			if (create_new_row){
				current_row = new PhotoRow();
				result.add(current_row);
			}
			current_row.photos.add(place);			
		}
		int y =0;
		int h = 0;
		for (int l=0;l<result.size();l++){
			PhotoRow l1 = result.get(l);
			//приводим все фотографии в строке к одной высоте
			int min_height = 700;
			for (PhotoPlace photo : l1.photos) {
				min_height = min_height > photo.height ? photo.height : min_height;
			}
			float ratio0 = 0;
			for (PhotoPlace photo : l1.photos) {
				// Example: 400x300 and 320x240 in one row give a min_height of 240. The first
				// item's ratio0 is 1.25, so it becomes 320x240.
				ratio0 = (float) photo.height / min_height;
				photo.height = min_height;
				photo.width = Math.round((float) photo.width / ratio0);
			}

			//находим общую ширину всех фотографий в строке
			int current_row_width = 0;
			for (PhotoPlace ii: l1.photos){
				current_row_width += ii.width;
			}
			// The factor that fits the row, minus the gaps between its items, into the available
			// width. It is capped at max_photo_scale so small images are not blown up too far.
			// Example: available 600, two widths of 320 and hor_margin 2 give (600-2)/640 = 0.934,
			// and each width becomes ceil(298.9) = 299.
			float line_to_screen_ratio = (float)(avilable_width_calculate - hor_margin*(l1.photos.size()-1))/current_row_width;
			if (line_to_screen_ratio >= max_photo_scale) 
				line_to_screen_ratio = max_photo_scale;
			for (PhotoPlace ii: l1.photos){
				// Rounding up with ceil can leave the row a pixel or two wider than the computed
				// width.
				ii.width=(int) Math.ceil( ((float)ii.width)*line_to_screen_ratio);
				ii.height=(int) Math.ceil(((float)ii.height)*line_to_screen_ratio);
			}		
			int x = 0,w=0;
			// Each x is the previous item's x plus its width, plus hor_margin after the first.
			// Each y is the previous row's y plus its height, plus vert_margin for every row but
			// the first.
			for (int i=0;i<l1.photos.size();i++){
				PhotoPlace photo = l1.photos.get(i);
				photo.x = x+w;
				if (i != 0) photo.x += hor_margin;
				x = photo.x;
				w = photo.width;				
				photo.y = y+h;
				if (l!=0)
					photo.y += vert_margin;
			}
			// Items in a row share one height after normalizing, so the first item stands for the
			// whole row when advancing y.
			if (l1.photos.size() > 0){
				y = l1.photos.get(0).y;
				h = l1.photos.get(0).height;
			}
		}
		return result;
	}
	
	int source;
	/**
	 * Returns the placeholder drawable id matching BaseActivity.Theme, falling back to the default
	 * branch for themes not listed. Gifts, stickers, photos and docs all pass it to the image
	 * loader.
	 */
	public static int getResIdForNoPhoto4(){
		switch (BaseActivity.Theme) {
		case 2131689631:
			return 2131231035;
		case 2131689633:
			return 2131231036;
		case 2131689635:
			return 2131231037;
		case 2131689637:
			return 2131231038;
		case 2131689643:
			return 2131231037;
		case 2131689645:
			return 2131231038;
		case 2131689647:
			return 2131231039;
		case 2131689651:
			return 2131231040;
		case 2131689653:
			return 2131231041;
		case 2131689657:
			return 2131231207;
		default:
			return 2131231034;
		}
	}
	/**
	 * Reads the poll id, owner id and topic id tags written by displayPollAttachment and passes
	 * them to PollActivity as extras.
	 */
	View.OnClickListener pollClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Long poll_id = (Long) v.getTag(2131296308);
			Long owner_id =(Long) v.getTag(2131296258);
			Long topic_id = (Long) v.getTag(2131296260);
			final Intent intent = new Intent();
			intent.setClass(activity, PollActivity.class);
			intent.putExtra("su.normedex.sovietkate.poll_id", poll_id);
			intent.putExtra("su.normedex.sovietkate.owner_id", owner_id);
			intent.putExtra("su.normedex.sovietkate.topic_id", topic_id);
			activity.startActivity(intent);
		}
	};
	View.OnClickListener videoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			videoClick(v);
		}
	};
	/**
	 * Opens the URL from the view's main tag, then reports an ad event only when the ad_data tag
	 * is non-empty. A URL that belongs to a link preview in linkPreviews is reported as a snippet
	 * click, and any other as an attached-link click. displayLink, displayPage and displayPhotos
	 * set these tags.
	 */
	View.OnClickListener linkClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String url = (String) v.getTag();
			Helper.openUrl(url, activity);
			String post_ids = ((String) v.getTag(2131296258));
			String ad_data = ((String) v.getTag(R.id.ad_data));
			String track_code = ((String) v.getTag(R.id.track_code));
			if (!TextUtils.isEmpty(ad_data)) {
				if (!isSnippet(url)){
					AdEvents.reportAttachedLinkClick(post_ids, ad_data,track_code,url);
				} else {
					AdEvents.reportSnippetClick(post_ids, ad_data,track_code,url);
				}
			}			
		}
	};
	/**
	 * Any failure, such as a missing Geo tag, is printed and reported rather than thrown.
	 */
	View.OnClickListener geoClickListener = new View.OnClickListener() {
		public void onClick(View button) {
			try {
				Geo place = (Geo) button.getTag();
				Helper.openMap(place.lat, place.lon, activity);			
			} catch (Throwable tr){
				tr.printStackTrace();
				Helper.reportError(tr,null);
			}
		}
	};
	View.OnClickListener albumClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View button) {
			Album album = (Album) button.getTag();
			Helper.ShowAlbum(Long.toString(album.owner_id), album.aid, activity);
		}
	};
	/**
	 * Caption rows for documents open the document context menu. Previewed documents in the mosaic
	 * use documentWithPreviewClickListener instead, which opens the document directly and shows
	 * this menu only on long press.
	 */
	View.OnClickListener documentClickListener = new View.OnClickListener() {
		public void onClick(View button) {
			try {
				Document doc = (Document) button.getTag();
				DocClickHelper helper = new DocClickHelper(activity, null);
				helper.createContextMenu(doc.id, doc.owner_id, doc.url, doc.title, doc.ext, false, doc.access_key, doc.thumb);			
			} catch (Throwable tr){
				tr.printStackTrace();
				Helper.reportError(tr,null);
			}
		}
	};
	View.OnClickListener documentWithPreviewClickListener = new View.OnClickListener() {
		public void onClick(View button) {
			try {						
				Document doc = (Document) button.getTag();
				DocClickHelper helper = new DocClickHelper(activity, null);
				helper.click(doc.url, doc.title, doc.ext, doc.id, doc.owner_id, doc.access_key, doc.thumb);				
			} catch (Throwable tr){
				tr.printStackTrace();
				Helper.reportError(tr,null);
			}
		}
	};

	/**
	 * Returns true so the long press is consumed and no click fires after it.
	 */
	private View.OnLongClickListener documentWithPreviewLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View button) {
			try {				
				Document doc = (Document) button.getTag();
				DocClickHelper helper = new DocClickHelper(activity, null);
				helper.createContextMenu(doc.id, doc.owner_id, doc.url, doc.title, doc.ext, false, doc.access_key, doc.thumb);
			} catch (Throwable tr){
				tr.printStackTrace();
				Helper.reportError(tr,null);
			}
			return true;
		}
	};
	
	View.OnClickListener giftClickListener = new View.OnClickListener() {
		public void onClick(View button) {
			try {
				Gift gift = (Gift) button.getTag();
				Helper.openPhoto(gift.thumb_256, activity, gift.thumb_256);
			} catch (Throwable tr){
				tr.printStackTrace();
				Helper.reportError(tr,null);
			}
		}
	};
	/**
	 * Prefers the stored attachment id. Without one it passes the wall post id and owner, and with
	 * neither the activity starts with no extras.
	 */
	View.OnClickListener wallMessageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new Intent(activity, WallMessageActivity.class);
				Attachment msg = (Attachment) v.getTag();
				if (msg.id != 0) intent.putExtra("attachment_id", msg.id);
				else if (msg.wallMessage != null) {
					intent.putExtra("post_id", msg.wallMessage.id);
					intent.putExtra("owner_id", msg.wallMessage.to_id);
				}
				activity.startActivity(intent);
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex,null);
			}
		}
	};
	View.OnClickListener wallCommentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Attachment attachment = (Attachment) v.getTag();
				// The reply URL is built from the post's owner id, post id and the comment's cid.
				// A missing comment or post throws and is reported.
				String url = "http://vk.com/wall"+attachment.comment.post.to_id+"_"+attachment.comment.post.id+"?reply="+attachment.comment.cid;
				Intent i1 = new Intent(activity, WebActivity.class);
				i1.putExtra("su.normedex.sovietkate.title", activity.getString(R.string.wall_reply_title));
		        i1.putExtra("su.normedex.sovietkate.url", url);
				activity.startActivity(i1);			
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex,null);
			} 
		}
	};
	/**
	 * The tag is the forwarded Attachment list set by displayForwardMessages or
	 * displayMessagesExpanded. If the first entry has no message body, the messages are loaded
	 * from stored binaries by attachment id. Otherwise they are taken from the attachments
	 * themselves.
	 */
	View.OnClickListener forwardedMessageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Intent i = new Intent(activity,ForwardedMessagesActivity.class);
				@SuppressWarnings("unchecked")
				ArrayList<Attachment> data = (ArrayList<Attachment>) v.getTag();
				ArrayList<Message> messages;
				if (data.size() > 0 && data.get(0).message == null)
					messages = fetchMessageAttachments(data);
				else
					messages = attachmenttsToMessages(data);
				i.putExtra("messages", messages);
				activity.startActivity(i);
			} catch (Throwable exc) {
				exc.printStackTrace();
				Helper.reportError(exc,null);
			}
		}
	};
	private View.OnClickListener attached_photo_ClickListener = new View.OnClickListener() {
		public void onClick(final View v) {				
			attachedPhotoClick(v,activity);
		}
	};
	
	View.OnClickListener notesClickListener = new View.OnClickListener() {
		public void onClick(View v){
			noteClick(v, activity);
		}
	};
	
	/**
	 * Marks every message read as a side effect, mutating the attachments' own Message objects.
	 */
	private ArrayList<Message> attachmenttsToMessages(ArrayList<Attachment> data) {
		ArrayList<Message> result = new ArrayList<Message>();
		for (Attachment a : data) {
			result.add(a.message);
			a.message.read_state=true;
		}
		return result;
	}
	
	/**
	 * Entries that fail to deserialize are skipped, so the result can be shorter than data and is
	 * in whatever order the database returns.
	 */
	private ArrayList<Message> fetchMessageAttachments(ArrayList<Attachment> data) {
		ArrayList<Message> result = new ArrayList<Message>();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Attachment a : data) {
			ids.add(Long.valueOf(a.id));
		}
		for (byte[] bytes : KApplication.db.fetchAttachmentsBinaries(ids)) {
			Message message = ForwardedMessagesActivity.deserialize(bytes);
			if (message == null)
				continue;
			message.read_state = true;
			result.add(message);
		}
		return result;
	}
	
	/**
	 * Gives a square side of 256 times min(width/256, the scale cap). Example: width 600 at scale
	 * 2 gives a ratio of 2.34, capped to 2.3, so the side is 588.
	 */
	static public int[] getImageViewSizeGift(int width, float scale) {
		double max_photo_scale = getMaxPhotoScale(scale);
		double ratio = (double) width / 256;
		if (ratio >= max_photo_scale)
			ratio = max_photo_scale;
		int result = (int) (256 * ratio);
		return new int[]{result, result};
	}
	/**
	 * Landscape and square images fix the width to the box and derive the height from ratio;
	 * portrait images fix the height and derive the width. An image smaller than the box in both
	 * dimensions keeps its own size. Example, big mode: 1200x800 (ratio 1.5) becomes 604x402,
	 * 600x900 becomes 402x604, and 300x200 stays 300x200.
	 */
	static int[] getPreviewSize(boolean big, float ratio, int w, int h) {
		int thumb_w_big = big_photo_width_px;
		int thumb_h_big = (int) ((float) big_photo_width_px / ratio);
		if (h > w){
			thumb_h_big = big?big_photo_width_px:small_photo_width_px;
			thumb_w_big = (int) ((float) (big?big_photo_width_px:small_photo_width_px)*ratio);
		}
		int thumb_w_small = small_photo_width_px;
		int thumb_h_small = (int) ((float) small_photo_width_px / ratio);
		if (h > w){
			thumb_h_small = small_photo_width_px;
			thumb_w_small = (int) ((float) small_photo_width_px*ratio);
		}
		if (w != 0 && h!=0 && w < thumb_w_big && h < thumb_h_big){
			thumb_w_big = w;
			thumb_h_big = h;
		}
		if (w != 0 && h!=0 && w < thumb_w_small && h < thumb_h_small){
			thumb_w_small = w;
			thumb_h_small = h;
		}
		return new int[] { big?thumb_w_big:thumb_w_small, big?thumb_h_big:thumb_h_small };
	}
	
	
	/**
	 * The tag array holds photo id, owner id, big source and an optional "is_graffiti" marker, as
	 * built by displayGraffiti. With fewer than three entries nothing opens. The photo id must
	 * parse as a long.
	 */
	public static void attachedPhotoClick(View v,Activity activity){
		String[] info = (String[]) v.getTag(R.id.attached_photo_info);					
		if (info != null && info.length >=3){
			Photo p = new Photo();
			p.pid = Long.parseLong(info[0]);
			p.owner_id = info[1];
			p.src_big = info[2];
			ArrayList<Photo> photos = new ArrayList<Photo>();
			photos.add(p);
			Intent intent1 = new Intent();
			intent1.setClass(activity, PhotoViewerActrivity.class);
			intent1.putExtra("su.normedex.sovietkate.position", 0);
			intent1.putExtra("su.normedex.sovietkate.photos", photos);
			if (info.length == 4 && info[3].equals("is_graffiti"))
				intent1.putExtra("su.normedex.sovietkate.is_graffiti", true);
			activity.startActivity(intent1);
		}		
	}
	View.OnClickListener photoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			photoClick(v,activity);
		}

	};

	private static boolean isVertical(Photo photo) {
		if (photo.height > photo.width)
			return true;
		return false;
	}

	public static boolean downloadVoiceEnabled(){
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("download_voice", false);	
	}
	
	/**
	 * Replaces each tagged photo with its database copy when one exists, but keeps the access key
	 * from the tagged photo. The list is the same object tagged on every photo of the container,
	 * so the replacement persists for later clicks. The position tag selects the starting photo,
	 * and an ad event follows only when ad_data is non-empty.
	 */
	public static void photoClick(View v, final Activity activity) {
		@SuppressWarnings("unchecked")
		ArrayList<Photo> photos = (ArrayList<Photo>) v.getTag(2131296267);
		// The session's own id is needed because fetchPhoto is keyed by photo, owner and current
		// user.
		final long uid = Long.parseLong(KApplication.session.getMid());

		for (int i=0;i<photos.size();i++){
			long photo_id = photos.get(i).pid;
			long owner_id = Long.parseLong(photos.get(i).owner_id);
			Photo db_photo = KApplication.db.fetchPhoto(photo_id, owner_id, uid);
			if (db_photo != null){
				db_photo.access_key = photos.get(i).access_key;
				photos.set(i, db_photo);
			}
		}				
		int position = (Integer) v.getTag(2131296260);
		Intent intent1 = new Intent();
		intent1.setClass(activity, PhotoViewerActrivity.class);
		intent1.putExtra("su.normedex.sovietkate.position", position);
		intent1.putExtra("su.normedex.sovietkate.photos", photos);
		activity.startActivity(intent1);
		String post_ids = ((String) v.getTag(2131296258));
		String ad_data = ((String) v.getTag(R.id.ad_data));
		String track_code = ((String) v.getTag(R.id.track_code));
		if (!TextUtils.isEmpty(ad_data)) {
			AdEvents.reportPhotoOpen(post_ids, ad_data,track_code);
		}		
	}

	boolean isMosaicEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_mosaic", true);
	}
	
	/**
	 * Linear scan over all link previews collected by this helper, comparing URLs exactly.
	 */
	private boolean isSnippet(String url) {
		for (Map.Entry<Photo, Link> entry : linkPreviews.entrySet()) {
			if (url.equals(entry.getValue().url))
				return true;
		}
		return false;
	}
	
	public static void ShowNoteActivity(String uid, String nid, Activity a){
		Intent i = new Intent();
		i.setClass(a, NoteActivity.class);
		i.putExtra("su.normedex.sovietkate.uid", uid);
		i.putExtra("su.normedex.sovietkate.nid", nid);
		a.startActivity(i);		
	}
	/**
	 * Reads the tags displayPhotos writes on a video container. Post ids are read from the key
	 * displayPhotos uses for them on video containers, which differs from the key used on photo
	 * and play views.
	 */
	void videoClick(View v) {
		Long vid = (Long) v.getTag(2131296308);
		Long oid = (Long) v.getTag(2131296258);
		String access_key = (String) v.getTag(2131296260);
		Video video = (Video) v.getTag();
        String post_ids = (String) v.getTag(2131296267);
        String ad_data = (String) v.getTag(R.id.ad_data);
        String track_code = (String) v.getTag(R.id.track_code);
		VideoMenu vm = new VideoMenu(activity, null, null);
		vm.display(null, vid, oid, access_key, false, false, false, video, post_ids, ad_data, track_code);
	}
	
	/**
	 * The play overlay skips the menu and fetches and plays the video at once. It reports a video
	 * start only when ad_data is non-empty.
	 */
	private View.OnClickListener videoPlayClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Video video = (Video) v.getTag();
			VideoLogic.fetchAndPlay(video.vid, video.owner_id, video.access_key, activity);
            String post_ids = (String) v.getTag(2131296258);
            String ad_data = (String) v.getTag(R.id.ad_data);
            String track_code = (String) v.getTag(R.id.track_code);
			if (!TextUtils.isEmpty(ad_data)) {
				AdEvents.reportVideoStart(post_ids, ad_data,track_code);
			}			
		}
	};

	/**
	 * Flattens newlines to spaces. A post text under 70 characters that has attachments gets their
	 * summary appended in parentheses. The whole message is then cut to 70 characters plus "...",
	 * so a 65-character text with a summary ends up truncated.
	 */
	public void displayWallMessage(TextView caption, Attachment msg,Activity activity){
		String message = "";
		if (msg.wallMessage != null){
			message = msg.wallMessage.text.replace('\n', ' ');
			if (message.length()<70 && msg.wallMessage.attachments != null && msg.wallMessage.attachments.size()>0){
				String atts = DialogsAdapter.getAttachmnetsText(activity,msg.wallMessage.attachments);
				message += " ("+atts+")";
			}
		}		
		if (message.length() > 70)
			message = message.substring(0, 70)+"...";
		caption.setText(activity.getString(R.string.wall_message_caption)+": "+message);		
		caption.setTag(msg);
		caption.setOnClickListener(wallMessageClickListener);		
		caption.setVisibility(View.VISIBLE);
	}
	
	public void displayWallComment(TextView caption, Attachment attachment, Activity activity){
		String message = attachment.comment.message.replace('\n', ' ');		
		if (message.length() > 70)
			message = message.substring(0, 70)+"...";
		caption.setText(activity.getString(R.string.wall_reply_title)+": "+message);		
		caption.setTag(attachment);
		caption.setOnClickListener(wallCommentClickListener);		
		caption.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Reuses existing children and adds ImageViews with AbsoluteLayout params, so the container
	 * must be an AbsoluteLayout. Every sticker is a getDIP(128) square at 0,0. On API 16 and later
	 * a click downloads the sticker's animation JSON on a new thread, parses it with Lottie, and
	 * plays it three more times on the UI thread. An empty or failed download does nothing.
	 */
	public void displayStickers(ViewGroup stickers_container, ArrayList<Sticker> stickers, final Activity activity){
		stickers_container.setVisibility(View.VISIBLE);
		for (int i=stickers_container.getChildCount();i<stickers.size();i++){
			ImageView gift = new ImageView(activity);
			gift.setScaleType(ImageView.ScaleType.FIT_START);
			gift.setContentDescription(KApplication.current.getText(2131625086));
			stickers_container.addView(gift,new AbsoluteLayout.LayoutParams(1,1,1,1));					
		}
		int height = Helper.getDIP(128);
		for (int i=0;i<stickers.size();i++){
			final ImageView gift = (ImageView) stickers_container.getChildAt(i);
			final Sticker item = stickers.get(i);
			AbsoluteLayout.LayoutParams p = (android.widget.AbsoluteLayout.LayoutParams) gift.getLayoutParams();
			p.width = height;
			p.height = height;
			p.x = 0;
			p.y = 0;
			gift.requestLayout();
			gift.setVisibility(View.VISIBLE);
			// Below API 16 stickers get no click listener and are made non-clickable, so no
			// animation is attempted.
			if (Build.VERSION.SDK_INT < 16)
				gift.setClickable(false);
			else
				gift.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
							new Thread(){
								public void run(){
									final String url = "https://vk.com/images/stickers/"+item.id+"/animation.json";
									((BaseActivity)activity).showProgressBar(true);
									final String json = getServerResponse(url);
									((BaseActivity)activity).showProgressBar(false);									
									if (TextUtils.isEmpty(json))
										return;
									final LottieComposition comp = LottieComposition.Factory.fromJsonSync(json);
									activity.runOnUiThread(new Runnable() {										
										@Override
										public void run() {
											LottieDrawable lottieDrawable = new LottieDrawable();
											lottieDrawable.setComposition(comp);
											gift.setImageDrawable(lottieDrawable);
											lottieDrawable.setRepeatCount(3);
											lottieDrawable.playAnimation();											
										}
									});
								}
							}.start();						
					}
				});
			// Picks the smallest source at least as large as the view. Example: if getDIP(128) is
			// 256 pixels, 256 > 128 selects photo_256.
			String image_big_url = item.photo_64;
			if (height > 64)
				image_big_url = item.photo_128;
			if (height > 128)
				image_big_url = item.photo_256;
			int photo_id = getResIdForNoPhoto4();
			KApplication.getImageLoader().DisplayImage(image_big_url, gift, true,height,height,photo_id,true,false, false);
		}
		// Children left over from an earlier, longer sticker list are hidden and their bitmaps
		// cleared.
		for (int i=stickers.size();i<stickers_container.getChildCount();i++){
			ImageView gift =  (ImageView) stickers_container.getChildAt(i);
			gift.setVisibility(View.GONE);
			gift.setImageBitmap(null);
		}		
	}
	
	/**
	 * Reuses children and adds only missing ones with LinearLayout params, so the container must
	 * be a LinearLayout. Every gift gets the same square size from getImageViewSizeGift, and
	 * surplus children are hidden and cleared.
	 */
	public void displayGifts(ViewGroup gifts_container, ArrayList<Gift> gifts, Activity activity){
		for (int i=gifts_container.getChildCount();i<gifts.size();i++){
			ImageView gift = new ImageView(activity);
			gift.setScaleType(ImageView.ScaleType.FIT_START);
			gift.setContentDescription("\u041f\u043e\u0434\u0430\u0440\u043e\u043a");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1,1);
			int margin = Helper.getDIP(3);
			params.setMargins(0,margin,0,margin);
			gifts_container.addView(gift,params);
		}
		int[] size = getImageViewSizeGift(available_width, Helper.getScale());
		for (int i=0;i<gifts_container.getChildCount();i++){
			ImageView gift_view = (ImageView) gifts_container.getChildAt(i);
			if (i < gifts.size()){
				Gift gift = gifts.get(i);
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) gift_view.getLayoutParams();
				p.width = size[0];
				p.height = size[1];
				gift_view.requestLayout();
				gift_view.setVisibility(View.VISIBLE);
				gift_view.setOnClickListener(giftClickListener);
				gift_view.setTag(gift);
				int photo_id = getResIdForNoPhoto4();
				KApplication.getImageLoader().DisplayImage(gift.thumb_256, gift_view, true, size[0], size[1], photo_id, true, false, false);
			} else {
				gift_view.setVisibility(View.GONE);
				gift_view.setImageBitmap(null);
			}
		}
	}
	
	/**
	 * The info array is what attachedPhotoClick reads. Its fourth element "is_graffiti" makes the
	 * viewer open in graffiti mode.
	 */
	public void displayGraffiti(NewsItemTag holder, ViewHolder viewHolder, String src, String src_big, String graffiti_id, String graffiti_owner_id){
		viewHolder.img_photos_news_graffiti.setVisibility(View.VISIBLE);
		String[] info = {graffiti_id, graffiti_owner_id, src_big, "is_graffiti"};
		holder.is_graffiti = true;
		viewHolder.img_photos_news_graffiti.setTag(R.id.attached_photo_info, info);
		viewHolder.img_photos_news_graffiti.setOnClickListener(attached_photo_ClickListener);
		KApplication.getImageLoader().DisplayImage(src, viewHolder.img_photos_news_graffiti, true, 180, 2131231222, false);
	}
	
	/**
	 * Fetches a URL through ProxyManager with 5-second connect and read timeouts and returns the
	 * body as a string. A response code of -1, or any throwable (including the IOException
	 * HttpURLConnection throws for error statuses), returns null. The connection is disconnected
	 * in every case.
	 */
	private static String getServerResponse(String urlString){
		HttpURLConnection urlConnection = null;
		try {
			final URL url = new URL(urlString);
			urlConnection = ProxyManager.getConnection(url);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			UserAgent.set(urlConnection);
	    	if (urlConnection.getResponseCode() == -1)
	    		return null;
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String answer = Utils.convertStreamToString(in);
			return answer;
		}
		catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
	}	
	
	/**
	 * Clicking the container itself opens the whole forwarded list. Rows are inflated only for
	 * missing children, and surplus ones are hidden. Each row shows the sender's avatar, name and
	 * time, and the body with smiles.
	 */
	public void displayMessagesExpanded(final ViewGroup container, ArrayList<Attachment> attachments, Activity activity) {
		long t1 = System.nanoTime();
		container.setTag(attachments);
		container.setOnClickListener(forwardedMessageClickListener);
		for (int i=container.getChildCount();i<attachments.size();i++){
			final View view = LayoutInflater.from(activity).inflate(
					R.layout.message_row_expanded, container, false);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = Helper.getDIP(3);
			p.setMargins(margin, 0, margin, 0);			
			container.addView(view, p);
		}
		for (int i=0;i<container.getChildCount();i++){
			ViewGroup current_view = (ViewGroup) container.getChildAt(i);
			if (i < attachments.size()){
				Message message = attachments.get(i).message;
				current_view.setVisibility(View.VISIBLE);
				long uid;
				// Outgoing messages show the current session user, and incoming ones show
				// message.uid.
				if (message.is_out)
					uid = Long.parseLong(KApplication.session.getMid());
				else
					uid = message.uid;
				ImageView ava = (ImageView) current_view.findViewById(R.id.avatar);
				String photo = null;
				String name = null;
				// Ids that User.isVirtualUser flags are looked up in groupCache rather than
				// userCache. A cache miss leaves photo and name null, so the row shows the stub
				// avatar and only the time.
				if (!User.isVirtualUser(uid)){
					User u = userCache.get(uid);
					if (u != null){
						photo = u.photo_medium_rec;
						name = u.first_name+" "+u.last_name;
					}
				} else {
					Group grp = groupCache.get(uid);
					if (grp != null){
						photo = grp.photo_medium;
						name = grp.name;
					}
				}
				KApplication.getImageLoader().DisplayImage(photo, ava, true, 90, Helper.getAvaStubId(), true);
				
				String ago = Helper.getAgo(activity,message.date);
				TextView info = (TextView) current_view.findViewById(R.id.time);
				if (!TextUtils.isEmpty(name)){
					ago = name+", "+ago;
				}
				info.setText(ago);
				TextView body = (TextView) current_view.findViewById(R.id.text);
				CharSequence text = SmileHelper.getSmiledText(KApplication.current, message.body);
				body.setText(text);
			} else {
				current_view.setVisibility(View.GONE);
			}
		}
		long t2 = System.nanoTime();
		// Logs the binding time in milliseconds, skipped for empty lists.
		if (attachments.size() > 0){
			Log.i("Kate.AttachmentsHelper", "displayMessagesExpanded="+(t2-t1)/1000000+" ms");
		}
	}
	/**
	 * A non-empty title replaces the URL in the label. The URL and ad fields are stored as tags
	 * for linkClickListener.
	 */
	public void displayLink(TextView caption, String url, String title, Activity activity,String post_ids, String ad_data,String track_code){
		String link_template = activity.getText(R.string.link_template).toString();
		String label = link_template + ": " + url;
		if (title != null && !title.equals(""))
			label = link_template + ": " + title;
		caption.setText(label);
		caption.setTag(url);		
		caption.setTag(2131296258,post_ids);
		caption.setTag(R.id.ad_data,ad_data);
		caption.setTag(R.id.track_code,track_code);
		caption.setOnClickListener(linkClickListener);
		caption.setVisibility(View.VISIBLE);				
	}
	public void displayAlbum(TextView caption, Album album,Activity activity){
		caption.setText(activity.getText(R.string.album_caption)+": " + album.title);
		caption.setTag(album);
		caption.setOnClickListener(albumClickListener);
		caption.setVisibility(View.VISIBLE);		
	}
	public void displayForwardMessages(TextView caption, ArrayList<Attachment> messages,Activity activity) {
		caption.setText(activity.getString(R.string.forwarded_messages_mini));
		caption.setTag(messages);
		caption.setOnClickListener(forwardedMessageClickListener);
		caption.setVisibility(View.VISIBLE);
	}
	public void displayGeo(TextView caption, Geo geo,final Activity activity){
		caption.setText(activity.getText(R.string.location).toString());
		caption.setTag(geo);
		caption.setOnClickListener(geoClickListener);
		caption.setVisibility(View.VISIBLE);		
	}
	public void displayDocument(TextView caption, Document doc,Activity activity){
		String size = Helper.getDocumentDisplaySize(doc.size);
		caption.setText(activity.getString(R.string.document)+": " + doc.title+" ("+size+")");
		caption.setTag(doc);
		caption.setOnClickListener(documentClickListener);
		caption.setVisibility(View.VISIBLE);		
	}
	/**
	 * Builds the page URL from the group id and page id and routes it through linkClickListener
	 * like a link.
	 */
	public void displayPage(TextView caption, Page page,Activity activity, String post_ids, String ad_data,String track_code){
		caption.setText(activity.getString(R.string.page)+": " + page.title);
		caption.setTag("http://vk.com/page-"+page.group_id+"_"+page.id);		
		caption.setTag(2131296258,post_ids);
		caption.setTag(R.id.ad_data,ad_data);
		caption.setTag(R.id.track_code,track_code);
		caption.setOnClickListener(linkClickListener);
		caption.setVisibility(View.VISIBLE);
	}
	/**
	 * Stores ids as tags for pollClickListener; topic_id is stored as given.
	 */
	public void displayPollAttachment(TextView caption, VkPoll poll, Activity activity){
		caption.setVisibility(View.VISIBLE);
		caption.setText(activity.getText(R.string.attachment_poll)+": " + poll.question);
		caption.setOnClickListener(pollClickListener);
		caption.setTag(2131296308,Long.valueOf(poll.id));
		caption.setTag(2131296258,Long.valueOf(poll.owner_id));
		caption.setTag(2131296260,poll.topic_id);
	}
	/**
	 * The "id,owner" tag format must match the split in noteClick.
	 */
	public void displayNote(TextView caption, Long id, String owner_id, String title,Activity activity){
		caption.setVisibility(View.VISIBLE);
		caption.setText(activity.getText(R.string.note)+": " + title);
		caption.setTag(id+","+owner_id);
		caption.setOnClickListener(notesClickListener);
	}

	/**
	 * Toggles one voice message. Clicking the voice that voicePlayer currently holds in state 0
	 * pauses it and stops the tick. Otherwise the click pauses main playback if it is in state 0
	 * and makes this audio the voice. It then plays from a cached file when a proxy is on, the API
	 * is 10 or lower, or the download preference is set, and streams the URL in all other cases.
	 */
	class VoicePlayClickListener implements View.OnClickListener{
		Audio audio;
		public VoicePlayClickListener(Audio a){ audio = a;}
		@Override
		public void onClick(View view) {
			long aid = 0;
			long oid = 0;
			if (voice != null){
				aid = voice.aid;
				oid = voice.owner_id;
			}
			if (voicePlayer!=null && voicePlayer.state==0 && aid == audio.aid && oid == audio.owner_id){
				getVoicePlayer().pause();
				handler.removeCallbacks(task);
			}
			else {
				if (PlaybackService.player != null && PlaybackService.player.state==0)
					pauseAudio();
				voice = audio;
				if (ProxyManager.getEnabled() || Build.VERSION.SDK_INT <= 10
						|| downloadVoiceEnabled()){
					final String path = audio.url;
					if (TextUtils.isEmpty(path))
						return;
					// The cache file is chosen by the image loader from the URL. A missing file is
					// downloaded off the UI thread, and playback is posted back to the UI thread.
					final File gif_file = KApplication.getImageLoader().getCacheFile(path);
					if (!gif_file.exists()){
						new Thread(new Runnable(){
							@Override
							public void run(){
								try {
									activity.showProgressBar(true);
									KApplication.getImageLoader().downloadImage(path, gif_file, null);
									// destroy may have cleared activity while the download ran, so
									// playback is skipped then.
									if (activity == null)
										return;
									activity.showProgressBar(false);
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run(){
											getVoicePlayer().play(gif_file.getAbsolutePath());
											if (voiceOverSpeakerphoneEnabled())
												activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
										}
									});
								} catch (Throwable e) {
									e.printStackTrace();
									if (!Helper.isNoiseException(e))
										Helper.reportError(e);
									if (activity != null)
										activity.showProgressBar(false);
								}	
							}
						}).start();
					}
					else {
						getVoicePlayer().play(gif_file.getAbsolutePath());
						if (voiceOverSpeakerphoneEnabled())
							activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					}
				} else {
					getVoicePlayer().play(audio.url);
					if (voiceOverSpeakerphoneEnabled())
						activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				}
				// Removing before posting keeps exactly one tick chain running after repeated
				// clicks.
				handler.removeCallbacks(task);					
				handler.postDelayed(task, 1000);																	
			}
		}		
	}
	
	/**
	 * Toggles main playback for this track. When a wall owner id is given, the play queue is
	 * replaced with that wall's stored audios if any exist; failures leave the passed list in
	 * place. An audio start is reported only when ad_data is non-empty.
	 */
	class AudioPlayClickListener implements View.OnClickListener{
		ArrayList<Audio> audios;
		Audio audio;
		Long wall_owner_id;
		String post_ids;
		String ad_data;
		String track_code;
		public AudioPlayClickListener(ArrayList<Audio> audios, Audio audio, Long wall_owner_id, String post_ids, String ad_data, String track_code){
			this.audios = audios;
			this.audio = audio;
			this.wall_owner_id = wall_owner_id;
			this.post_ids = post_ids;
			this.ad_data = ad_data;
			this.track_code = track_code;
		}
		@Override
		public void onClick(View view) {
			long aid = 0, oid = 0;
			if (PlaybackService.episode != null){
				aid = PlaybackService.episode.aid;
				oid = PlaybackService.episode.owner_id;
			}
			if (PlaybackService.player != null && PlaybackService.player.state==0 && aid == audio.aid && oid == audio.owner_id){
				pauseAudio();
			} else {
				// A MiniPlayer found under that id is activated before playback starts. None found
				// is fine.
				MiniPlayer player = (MiniPlayer) activity.findViewById(2131296788);
				if (player != null)
					player.setActive(true);
				if (wall_owner_id != null){
					try {
						ArrayList<Audio> wall_audios = KApplication.db.fetchAudiosFromWall(wall_owner_id);
						if (wall_audios.size() > 0)
							audios = wall_audios;
					} catch (Throwable e) {
						e.printStackTrace();
						Helper.reportError(e);
					}
				}
				audioHelper.fetchAndPlayAudio(audio, activity, audios, source);
				if (!TextUtils.isEmpty(ad_data))
					AdEvents.reportAudioStart(post_ids, ad_data, track_code);
			}
		}
	}
	
	/**
	 * Row clicks pass the row's tagged audio, together with the whole list, to the audio click
	 * helper.
	 */
	class AudioClickListener implements View.OnClickListener{
		ArrayList<Audio> audios;
		String post_ids;
		String ad_data;
		String track_code;
		public AudioClickListener(ArrayList<Audio> audios, String post_ids, String ad_data, String track_code){
			this.audios = audios;
			this.post_ids = post_ids;
			this.ad_data = ad_data;
			this.track_code = track_code;
		}
		@Override
		public void onClick(View view) {
			Audio audio = (Audio) view.getTag();
			audioHelper.click(audio, audios, source, post_ids, ad_data, track_code);
		}
	}
	
	/**
	 * The voice message last started. Listeners and status refresh compare against it by aid and
	 * owner_id.
	 */
	private Audio voice;
	private Player voicePlayer;
	
	/**
	 * Attached only when voice downloading is enabled. It seeks only when the released bar is
	 * tagged with the voice currently held in state 0 by voicePlayer.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Audio a = (Audio) seekBar.getTag();
			int progress = seekBar.getProgress();
			long voice_aid = 0, voice_oid = 0;
			if (voice != null){
				voice_aid = voice.aid;
				voice_oid = voice.owner_id;
			}
			if (voicePlayer!=null && voicePlayer.state==0 && voice_aid == a.aid && voice_oid == a.owner_id)
				voicePlayer.seek(progress);
		}
	};

	public static boolean voiceOverSpeakerphoneEnabled(){
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("voice_speakerphone",false);		
	}
	/**
	 * Created lazily with the shared playerCallback. Each call reapplies the voice-call stream
	 * when the speakerphone preference is on and no wired headset is plugged in.
	 */
	private Player getVoicePlayer(){
		if (voicePlayer == null){
			voicePlayer = new Player(playerCallback);
		}
		if (voiceOverSpeakerphoneEnabled()){
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			if (!audioManager.isWiredHeadsetOn()){
				voicePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			}
		}
		return voicePlayer;
	}
	
	
	/**
	 * Rows detached from any audio container wait here and are reused by later displayAudios calls
	 * on any container.
	 */
	LinkedList<View> audioPool = new LinkedList<View>();	
	/**
	 * Moves every current child into the pool and empties the container. It then takes one row per
	 * audio from the pool, or inflates one, so the later loop only ever sees visible rows. Newly
	 * inflated rows are added to audioViews so the tick can refresh them.
	 */
	public void displayAudios(ViewGroup audios_container, ArrayList<Audio> audios, Activity activity_, Long wall_owner_id,String post_ids, String ad_data,String track_code){
		for (int i=0;i<audios_container.getChildCount();i++){
			View v = audios_container.getChildAt(i);
			audioPool.add(v);
			v.setTag(null);
		}
		
		audios_container.removeAllViews();
		
		for (int i=audios_container.getChildCount();i<audios.size();i++){
			View audio_row_ = audioPool.poll();
			if (audio_row_ == null){
				audio_row_ = LayoutInflater.from(activity_).inflate(R.layout.audio_row, audios_container, false);
				audioViews.add((ViewGroup)audio_row_);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = Helper.getDIP(3);
			params.setMargins(margin,margin,margin,margin);
			audios_container.addView(audio_row_,params);

		}
		long aid = 0, oid = 0;
		if (PlaybackService.episode != null){
			aid = PlaybackService.episode.aid;
			oid = PlaybackService.episode.owner_id;
		}
		for (int i=0;i<audios_container.getChildCount();i++){
			ViewGroup v = (ViewGroup) audios_container.getChildAt(i);
			if (i < audios.size()){
				Audio audio = audios.get(i);
				v.setVisibility(View.VISIBLE);				
				v.setTag(audio);
				
				// A positive aid is a regular track: its row and play button get audio listeners,
				// and the artist is shown. A negative aid is a voice message: title and artist
				// become the voice label, the artist line is hidden, and the seek bar is shown. An
				// aid of 0 gets no row listener, a voice play listener and no seek bar.
				if (audio.aid > 0)
					v.setOnClickListener(new AudioClickListener(audios, post_ids,  ad_data, track_code));
				else
					v.setOnClickListener(null);
				
				if (audio.aid < 0){
					audio.title = activity_.getString(R.string.voice_message);
					audio.artist = activity_.getString(R.string.voice_message);
				}
				
				TextView tv_artist = (TextView) v.findViewById(R.id.artist);
				tv_artist.setText((audio.isPodcast()?activity_.getString(R.string.podcast)+": "+audio.artist:audio.artist));
				tv_artist.setVisibility(audio.aid > 0?View.VISIBLE:View.GONE);
				TextView tv_title = (TextView) v.findViewById(R.id.title);
				tv_title.setText(audio.title+ " ("+Helper.getDurationTextBySeconds(audio.duration)+")");
				ImageView play = (ImageView) v.findViewById(2131296396);
				if (audio.aid > 0)
					play.setOnClickListener(new AudioPlayClickListener(audios, audio, wall_owner_id, post_ids,  ad_data, track_code));
				else
					play.setOnClickListener(new VoicePlayClickListener(audio));
				SeekBar seekBar = (SeekBar) v.findViewById(R.id.seek);
				if (audio.aid < 0){
					seekBar.setVisibility(View.VISIBLE);
					if (downloadVoiceEnabled()){
						seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
						seekBar.setTag(audio);						
					}
					else {
						// Without the download preference the seek bar swallows every touch
						// through tl, so it only displays progress.
						seekBar.setOnTouchListener(tl );
					}					
					if (Build.VERSION.SDK_INT > 10)
						SeekBarHelper.setSeekBarColor(seekBar,BaseActivity.Theme);
				}
				else
					seekBar.setVisibility(View.GONE);
				displayAudioStatus(v,aid,oid);
			} else {
				v.setVisibility(View.GONE);
				v.setTag(null);
			}
		}		
	}
	
	/**
	 * Every audio row this helper ever inflated, whether displayed or pooled. Pooled rows have a
	 * null tag, so displayAudioStatus returns early for them.
	 */
	ArrayList<ViewGroup> audioViews = new ArrayList<ViewGroup>();
	
	View.OnTouchListener tl = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent arg1) {
			return true;
		}
	};
	
	
	/**
	 * Shows the pause icon when the row matches the current PlaybackService episode with player
	 * state 0 or 3, or matches the voice with voicePlayer state 0 or 3; any other case shows the
	 * play icon. Seek progress is set only for the voice in states 0, 3 or 1, and is reset to 0
	 * otherwise.
	 */
	void displayAudioStatus(ViewGroup v, long aid, long oid){
		final Audio a = (Audio) v.getTag();
		if (a == null)
			return;
		
		ImageView play = (ImageView) v.findViewById(2131296396);
		long voice_aid = 0, voice_oid = 0;
		if (voice != null){
			voice_aid = voice.aid;
			voice_oid = voice.owner_id;
		}
		if ((a.aid == aid && a.owner_id == oid && PlaybackService.player != null && (PlaybackService.player.state==0 || PlaybackService.player.state == 3)) ||							
			(a.aid == voice_aid && a.owner_id == voice_oid &&
			voicePlayer!=null && (voicePlayer.state==0 || voicePlayer.state == 3))
			) {
			play.setImageResource(AudioListAdapter.getAudioIconByTheme(false));
			play.setContentDescription(activity.getText(R.string.audio_pause));
		} else {
			play.setImageResource(AudioListAdapter.getAudioIconByTheme(true));
			play.setContentDescription(activity.getText(R.string.audio_play));
		}				
				
		ProgressBar seek = (ProgressBar) v.findViewById(R.id.seek);
		if (a.aid == voice_aid && a.owner_id == voice_oid && voicePlayer!=null &&
				(voicePlayer.state==0
				 || voicePlayer.state == 3
				 || voicePlayer.state == 1))
		{
			// The bar's maximum is the voice's duration and its progress is the player's current
			// position.
			seek.setMax((int)voice.duration);
			seek.setProgress(voicePlayer.getCurrentPosition());
		}
		else 
			seek.setProgress(0);	
	}
	
	/**
	 * Passed both to PlaybackService and to voicePlayer, so events from either player refresh
	 * every audio row.
	 */
	Player.PlayerCallback playerCallback = new Player.PlayerCallback(){
		@Override
		public void onCompletion() {
			displayAudioPlayersStates();			
			Log.i("Kate.AttachmentsHelper", "onCompletion");
		}
		@Override
		public void onError() {
			displayAudioPlayersStates();			
			Log.i("Kate.AttachmentsHelper", "onError");
		}
		@Override
		public void onNextEpisode() {
			displayAudioPlayersStates();			
		}
		@Override
		public void onPrepared() {
			displayAudioPlayersStates();			
			Log.i("Kate.AttachmentsHelper", "onPrepared");
		}
		@Override
		public void onStartBuffering() {
			displayAudioPlayersStates();			
		}
		@Override
		public void onStateChanged() {
			displayAudioPlayersStates();			
		}		
	};
	
	/**
	 * Returns at once after destroy or while the activity is finishing, which keeps the tick and
	 * late player events harmless.
	 */
	private void displayAudioPlayersStates() {
		if (activity == null || activity.isFinishing())
			return;
		long aid = 0, oid = 0;
		if (PlaybackService.episode != null){
			aid = PlaybackService.episode.aid;
			oid = PlaybackService.episode.owner_id;
		}		
		for (ViewGroup v:audioViews){
			displayAudioStatus(v, aid, oid);			
		}		
	}
	
	/**
	 * Created when the helper is constructed, so it posts to the looper of the constructing
	 * thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Re-posts in finally so a failing refresh does not stop the one-second cycle. Only destroy or
	 * the removeCallbacks calls in the voice listener end it.
	 */
	Runnable task = new Runnable() {
		@Override
		public void run() {
			try {
				displayAudioPlayersStates();
			} finally {
				handler.postDelayed(task, 1000);
			}
		}
	};
	
	/**
	 * Pauses main playback by sending the "pause" action to PlaybackService rather than calling
	 * its player directly.
	 */
	private void pauseAudio(){
		Intent intent = new Intent(activity,PlaybackService.class);
		intent.setAction("pause");
		activity.startService(intent);
		Log.i("Kate.AttachmentsHelper", "pauseAudio");
	}
		
	/**
	 * Recycled mosaic views, sorted by their photo_type tag: "v" for videos, "d" for docs and "p"
	 * for photos.
	 */
	LinkedList<View> videoPool = new LinkedList<View>();
	LinkedList<View> docPool = new LinkedList<View>();
	LinkedList<ImageView> photoPool = new LinkedList<ImageView>();
	
	/**
	 * Cancels pending image loads for each old child and returns it to the pool its photo_type tag
	 * names. Children without a type, such as sticker views, are dropped. The container is cleared
	 * and the places are built in the order photos, videos, then docs. The mosaic is computed and
	 * each place is bound to a pooled or new view at its computed position and size.
	 */
	public void displayPhotos(ViewGroup container, ArrayList<Photo> photos, ArrayList<Video> videos,ArrayList<Document> docs, Activity activity, String post_ids, String ad_data, String track_code) {
		container.setVisibility((photos.size() > 0 || videos.size() > 0 || docs.size()>0) ?View.VISIBLE:View.GONE );
		for (int i=0;i<container.getChildCount();i++){
			View v = container.getChildAt(i);			
			KApplication.getImageLoader().photosQueue.Clean(v);
			if ("v".equals(v.getTag(R.id.photo_type))){
				videoPool.add(v);
			}
			if ("d".equals(v.getTag(R.id.photo_type))){
				docPool.add(v);
			}
			if ("p".equals(v.getTag(R.id.photo_type))){
				photoPool.add((ImageView) v);
			}
		}
		container.removeAllViews();
		ArrayList<PhotoPlace> list = new ArrayList<PhotoPlace>();
		for (Photo ph:photos){
			list.add(new PhotoPlace(ph));
		}
		for (Video video:videos){
			list.add(new PhotoPlace(video));
		}
		for (Document doc:docs){
			list.add(new PhotoPlace(doc));
		}
		ArrayList<PhotoRow> rows = calculateMosaic(list,big_photos,available_width,mosaic_enabled, Helper.getScale());
		int photo_index = 0;
		for (PhotoRow row:rows){
			for (PhotoPlace p:row.photos){
				if (p.type == 0){
					ImageView photo = photoPool.poll();
					if (photo == null){
						photo = new ImageView(activity);
						photo.setTag(R.id.photo_type, "p");
					}
					photo.setScaleType(ImageView.ScaleType.FIT_START);		
					photo.setContentDescription(KApplication.current.getText(R.string.photo_description));			
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(1,1,1,1);					
					params.width = p.width;
					params.height = p.height;
					params.x = p.x;
					params.y = p.y;
					container.addView(photo,params);
					photo.setVisibility(View.VISIBLE);
					photo.setTag(2131296258, post_ids);
					photo.setTag(R.id.ad_data, ad_data);
					photo.setTag(R.id.track_code, track_code);
					// A link preview photo opens its URL through linkClickListener instead of the
					// viewer. It still advances photo_index.
					boolean linkPhoto = linkPreviews.containsKey(p.photo);
					if (!linkPhoto){
						// Places keep list order and photos come first, so photo_index equals this
						// photo's index in photos. photoClick uses it as the viewer's start
						// position.
						photo.setTag(2131296260, photo_index);
						photo.setTag(2131296267, photos);
						photo.setOnClickListener(photoClickListener);
					} else {
						String url =  linkPreviews.get(p.photo).url;
						photo.setTag(url);
						photo.setOnClickListener(linkClickListener);
					}
					String src = big_photos?p.photo.src_big:p.photo.src;
					int photo_id = getResIdForNoPhoto4();
					KApplication.getImageLoader().DisplayImage(src,photo, true,p.width,p.height,photo_id,true,false, false);
					photo_index++;
				}
				if (p.type == 1){
					View video_container = videoPool.poll();
					if (video_container == null){
						video_container = LayoutInflater.from(activity).inflate(
								R.layout.video_frame, container, false);
						video_container.setTag(R.id.photo_type, "v");
					}
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(1,1,1,1);					
					params.width = p.width;
					params.height = p.height;
					params.x = p.x;
					params.y = p.y;
					container.addView(video_container, params);					
					
					Video video = p.video;
					ImageView image = (ImageView) video_container.findViewById(R.id.image);
					TextView title = (TextView) video_container.findViewById(R.id.title);
					FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) image.getLayoutParams();
					imageParams.width = p.width;
					imageParams.height = p.height;
					image.requestLayout();
					FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) title.getLayoutParams();
					titleParams.width = p.width;
					title.requestLayout();
					
					
					// The duration label and title are refreshed on every bind because the
					// container may be a recycled view from another video.
					final String duration = Helper.getDurationTextBySeconds(video.duration);
					((TextView)video_container.findViewById(R.id.duration)).setText(duration);
					title.setText(video.title);
					
					KApplication.getImageLoader().DisplayImage(video.image_big,image, true,p.width,p.height,R.drawable.sovietkate_camera_video_68, true, false, false);
					video_container.setTag(2131296267, post_ids);
					video_container.setTag(R.id.ad_data, ad_data);
					video_container.setTag(R.id.track_code, track_code);
					video_container.setOnClickListener(videoClickListener);
					video_container.setTag(video);
					video_container.setTag(2131296308, Long.valueOf(video.vid));
					video_container.setTag(2131296258, Long.valueOf(video.owner_id));
					video_container.setTag(2131296260, video.access_key);	
					View play = video_container.findViewById(2131296840);
					play.setOnClickListener(videoPlayClick);
					play.setTag(video);
					play.setTag(2131296258, post_ids);
					play.setTag(R.id.ad_data, ad_data);
					play.setTag(R.id.track_code, track_code);					
				}
				if (p.type == 2){
					View doc_container = docPool.poll();
					if (doc_container == null){
						doc_container = LayoutInflater.from(activity).inflate(
								R.layout.message_attachment_doc, container, false);
						doc_container.setTag(R.id.photo_type, "d");
					}
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(1,1,1,1);					
					params.width = p.width;
					params.height = p.height;
					params.x = p.x;
					params.y = p.y;
					container.addView(doc_container, params);					
					
					Document doc = p.doc;
					ImageView image = (ImageView) doc_container.findViewById(R.id.image);
					TextView title = (TextView) doc_container.findViewById(R.id.title);
					FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) image.getLayoutParams();
					imageParams.width = p.width;
					imageParams.height = p.height;
					image.requestLayout();
					FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) title.getLayoutParams();
					titleParams.width = p.width;
					title.requestLayout();
					
					
					final String size = Helper.getDocumentDisplaySize(doc.size);
					title.setText(doc.title+" ("+size+")");
					// Graffiti documents hide the title and preview the document URL itself. Other
					// documents prefer thumb_o and fall back to thumb.
					if (PhotoViewerActrivity.isGraffiti(doc.title)){
						title.setVisibility(View.GONE);
					}
					
					
					final String thumb = TextUtils.isEmpty(doc.thumb_o)?doc.thumb:doc.thumb_o;
					String preview = PhotoViewerActrivity.isGraffiti(doc.title)?doc.url:thumb;
					int resId = getResIdForNoPhoto4();

					KApplication.getImageLoader().DisplayImage(preview,image, true, p.width, p.height, resId, true, false, false);
					doc_container.setOnClickListener(documentWithPreviewClickListener);
					doc_container.setOnLongClickListener(documentWithPreviewLongClickListener);
					doc_container.setTag(doc);					
				}				
			}
		}
	}
	
	/**
	 * Convenience overload with no wall owner id and no ad tracking fields.
	 */
	public void displayAttachments(
			ArrayList<Photo> initial_photos,NewsItemTag holder,ViewHolder viewHolder,String graffiti_id, String graffiti_owner_id,
			ArrayList<Attachment> attachments, Activity activity,
			ViewGroup photos, ViewGroup message_attachments,
			ViewGroup audios_container, ViewGroup gifts_items,ViewGroup messages) {
		displayAttachments(initial_photos, holder, viewHolder, graffiti_id, graffiti_owner_id, attachments, activity, photos, message_attachments, audios_container, gifts_items, messages, null,null,null,null);
	}
	
	/**
	 * Sorts attachments into buckets and calls each display method, then fills one caption row per
	 * leftover attachment. Initial photos come first. A link with a preview photo joins the mosaic
	 * only while no photo has been collected yet, and it also gets a caption. Docs reach the
	 * mosaic only when they have a thumb; the rest become captions.
	 */
	public void displayAttachments(
			ArrayList<Photo> initial_photos,NewsItemTag holder,ViewHolder viewHolder,String graffiti_id, String graffiti_owner_id,
			ArrayList<Attachment> attachments, Activity activity,
			ViewGroup photos_container, ViewGroup message_attachments, 
			ViewGroup audios_container, ViewGroup gifts_items, ViewGroup messages,Long wall_owner_id,String post_ids, String ad_data, 
			String track_code) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		if (initial_photos != null)
			photos.addAll(initial_photos);
		ArrayList<Graffiti> graffities = new ArrayList<Graffiti>();
		ArrayList<Attachment> attached_messages = new ArrayList<Attachment>();
		ArrayList<Object> attachments_to_show = new ArrayList<Object>(); 
		ArrayList<Audio> audios = new ArrayList<Audio>();
		ArrayList<Video> videos = new ArrayList<Video>();
		ArrayList<Document> docs = new ArrayList<Document>();
		ArrayList<Gift> gifts = new ArrayList<Gift>();
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();
		if (attachments != null){
			for (Attachment a : attachments) {
				if (a.type.equals("photo") || a.type.equals("posted_photo"))
					photos.add(a.photo);
				else if (a.type.equals("link") && a.link.photo != null && photos.isEmpty()){
					photos.add(a.link.photo);
					linkPreviews.put(a.link.photo, a.link);
					attachments_to_show.add(a);
				}
				else if(a.type.equals("graffiti"))
					graffities.add(a.graffiti);	
				else if(a.type.equals("message"))
					attached_messages.add(a);
				else if(a.type.equals("audio") && a.audio != null)
					audios.add(a.audio);
				else if (a.type.equals("video") && a.video != null){
					videos.add(a.video);
				} else if (a.type.equals("doc") && !TextUtils.isEmpty(a.document.thumb)){
					docs.add(a.document);					
				}
				else if (a.type.equals("gift") ){
					gifts.add(a.gift);					
				}
				else if (a.type.equals("sticker") ){
					stickers.add(a.sticker);
				}
				else
					attachments_to_show.add(a);
			}
		}
		// With no messages container, attached messages are neither expanded nor captioned.
		if (messages != null){
			if (cantExpand(attached_messages)){
				attachments_to_show.add(attached_messages);
				messages.setVisibility(View.GONE);
			} else {
				displayMessagesExpanded(messages, attached_messages, activity);
				messages.setVisibility(View.VISIBLE);
			}
		}
		displayPhotos(photos_container, photos,videos,docs,activity, post_ids,
                ad_data, track_code);
		displayAudios(audios_container,audios,activity, wall_owner_id, post_ids, ad_data, track_code);		
		displayGifts(gifts_items, gifts, activity);
		// Stickers go into the photos container after displayPhotos has refilled it.
		if (stickers.size() > 0)
			displayStickers(photos_container, stickers, activity);
		// Only the first graffiti is shown.
		if (graffities.size() > 0){
			Graffiti graffiti = graffities.get(0);
			displayGraffiti(holder, viewHolder, graffiti.src, graffiti.src_big, graffiti_id, graffiti_owner_id);
		}
		// Caption rows are only ever added, never removed, and each child is cast to TextView. The
		// message_attachment layout must therefore have a TextView root; rows beyond the current
		// count are hidden below.
		int needs_views = attachments_to_show.size() - message_attachments.getChildCount();
		for (int i=0;i<needs_views;i++){
			View v = LayoutInflater.from(activity).inflate(R.layout.message_attachment, message_attachments, false);
			message_attachments.addView(v);
		}
		for (int i=0;i<message_attachments.getChildCount();i++){
			TextView caption = (TextView)message_attachments.getChildAt(i);
			if (i < attachments_to_show.size()){
				caption.setVisibility(View.VISIBLE);
				Object o = attachments_to_show.get(i);
				if (o instanceof Attachment){
					Attachment a = (Attachment) o;
					if (a.type.equals("link"))
						displayLink(caption, a.link.url, a.link.title, activity,post_ids,ad_data,track_code);
					if (a.type.equals("note"))
						displayNote(caption, a.note.nid, Long.toString(a.note.owner_id), a.note.title, activity);
					if (a.type.equals("poll"))
						displayPollAttachment(caption, a.poll, activity);
					if (a.type.equals("geo"))
						displayGeo(caption, a.geo, activity);
					if (a.type.equals("doc"))
						displayDocument(caption, a.document, activity);
					if (a.type.equals("wall"))
						displayWallMessage(caption, a, activity);
					if (a.type.equals("page"))
						displayPage(caption, a.page ,activity, post_ids, ad_data, track_code);
					if (a.type.equals("album"))
						displayAlbum(caption,a.album,activity);
					if (a.type.equals("wall_reply"))
						displayWallComment(caption,a,activity);
					
				}
				// A list entry is the collapsed forwarded-message group that cantExpand sent to
				// the captions.
				if (o instanceof ArrayList<?>)
					displayForwardMessages(caption, (ArrayList<Attachment>) o, activity);				
			} else {
				caption.setVisibility(View.GONE);
			}
		}
		// Zeroing the margins assumes message_attachments sits in a LinearLayout.
		if (!linkMargins){
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) message_attachments.getLayoutParams();
			p.setMargins(0,0,0,0);
			message_attachments.requestLayout();
		}
	}
	/**
	 * Per-instance caches that displayMessagesExpanded uses to look up sender names and avatars.
	 */
	UserCache userCache = new UserCache();
	GroupCache groupCache = new GroupCache();
}
