/*
 * Binds news-feed rows from a database cursor into list item views, one row per post, photo batch,
 * friend list, note or ad. newView inflates a layout chosen by preferences and caches child views
 * in a ViewHolder inside a NewsItemTag. bindView reads the cursor columns, renders the text
 * (links, group mentions, hashtags, emoticons), the author, the repost, the counters, attachments,
 * comments and the ad title. bindView also stores ids on the tag and on child views so the shared
 * click listeners can act later. Expanded long posts are kept in open_news and parsed attachments
 * in attachments_cache, and both survive view recycling until notifyDataSetChanged clears the
 * cache.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.utils.AdEvents;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.LocalLinkMovementMethod;
import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.SpamHelper;
import com.elvaza.utils.UserCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.db.DataHelper;
import su.normedex.sovietkate.theme.ColorTheme;

/**
 * Extends CursorAdapter, so newView creates the row view once and bindView refills it each time it
 * is reused. Every visibility and tag set for one type of row must therefore be reset for the
 * others.
 */
public class NewsCursorAdapter extends CursorAdapter {
	BaseActivity activity;
	AttachmentsHelper attachmentsHelper;
	long account_id;
	/**
	 * This field initializer runs after super(a, c) and before the constructor body, so big_photos
	 * is already set when it is passed to AttachmentsHelper.
	 */
	boolean big_photos = shouldDisplayBigPhotos();
	/**
	 * Parsed attachments keyed by the cursor row's _id, so deserialization is skipped on rebinds.
	 * notifyDataSetChanged empties it.
	 */
	HashMap<Long, ArrayList<Attachment>> attachments_cache = new HashMap<Long, ArrayList<Attachment>>();
	boolean collapse_news = true;
	/**
	 * Character limit for collapsed post text, used by cropLongText when collapsing is enabled.
	 */
	public static int MAX_TEXT_LENGTH = 280;
	/**
	 * Keys of posts the user expanded with "read more". bindView passes the row's date as the key,
	 * so cropLongText skips any row whose date is in this set.
	 */
	HashSet<Long> open_news = new HashSet<Long>();
	boolean old_style_news = false;
	boolean is_clickable_count_views = true;
	boolean card_style_news = false;
	/**
	 * Held weakly and read only when the share dialog opens, where fragment.get() may return null.
	 */
	WeakReference<Fragment> fragment;

	GroupCache groupCache = new GroupCache();
	UserCache userCache= new UserCache();

	public NewsCursorAdapter(BaseActivity a, Cursor c, Fragment fragment) {
		super(a, c);
		activity = a;
		this.fragment = new WeakReference<Fragment>(fragment);
		// The account id comes from the session's mid string, and parseLong throws if that string
		// is not numeric.
		account_id = Long.parseLong(KApplication.session.getMid());
		// Paddings given to AttachmentsHelper: tablet UI adds the news left-pane width, and card
		// style adds 20 unless old style is on, which instead adds 12 of graffiti padding.
		int tablet_padding = KApplication.isTabletUi ? KApplication.LEFT_PANE_NEWS_MIN_WIDTH : 0;
		int card_style_padding = getCardStyleFlag(activity) ? 20 : 0;
		int padding = getOldStyleFlag(activity) ? 0 : card_style_padding;
		int graff_padding = getOldStyleFlag(activity) ? 12 : 0;
		attachmentsHelper = new AttachmentsHelper(activity, big_photos, tablet_padding, getOldStyleFlag(activity), padding, graff_padding, 3);
		// Preferences are read once here, so a change to the collapse, old-style or card-style
		// setting shows only in a new adapter.
		collapse_news = isCollapseNewsEnabled();
		old_style_news = getOldStyleFlag(activity);
		card_style_news = getCardStyleFlag(activity);
	}


	/**
	 * Opens GroupActivity for a positive group id. profileClick passes the negated owner id, so
	 * owner -42 opens group 42.
	 */
	public static void ShowGroup(Long group_id, Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, GroupActivity.class);
		intent.putExtra("su.normedex.sovietkate.group_id", group_id);
		activity.startActivity(intent);
	}

	/**
	 * Releases the attachments helper and the activity reference. Any bind or click after this
	 * runs on null references.
	 */
	public void destroy(){
		attachmentsHelper.destroy();
		attachmentsHelper = null;
		activity = null;
	}
	/**
	 * Opens ProfileInfoActivity with the user id passed as a String extra, unlike ShowGroup, which
	 * passes a Long.
	 */
	protected static void ShowProfile(String profile_id, Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, ProfileInfoActivity.class);
		intent.putExtra("su.normedex.sovietkate.user_id", profile_id);
		activity.startActivity(intent);
	}

	/**
	 * Builds the span for one group mention. Only when is_zc is true is the span clickable and
	 * opens the link. Otherwise a URLSpan is returned instead.
	 */
	private static ClickableSpan createLinkSpan(final Activity activity, final GroupLink group_link, boolean is_zc, final List<String[]> statistics, final String post_ids, final String ad_data, final String track_code){
		if (!is_zc)
			return new URLSpan("");
		return new ClickableSpan() {
			@Override
			public void onClick(View view) {
				// The captured activity may be gone by the time the span is clicked, so the click
				// is ignored then.
				if (activity ==null)
					return;
				Helper.openVK_COMlink(group_link.link, activity);
				// Ad click statistics are sent only for rows that carry ad data. For regular posts
				// ad_data is null and nothing is reported.
				if (!TextUtils.isEmpty(ad_data))
					AdEvents.reportPostLinkClick(statistics, post_ids, ad_data,track_code,group_link.link);
			}
		};
	}

	/**
	 * Inflates the row without attaching it to parent, as adapters require, and stores every
	 * looked-up child in a ViewHolder wrapped in a NewsItemTag set as the view tag. Later binds
	 * then avoid findViewById for these children. Fields missing from a layout stay null, which is
	 * why several users check views_container and tv_post_type for null.
	 */
	public static View createView(Context context, ViewGroup parent, boolean big_photos, int resource) {
		View view = LayoutInflater.from(context).inflate(resource, parent, false);

		ViewHolder view_holder = new ViewHolder();
		view_holder.tv_posts_news_user_name = (TextView) view.findViewById(R.id.tv_posts_news_user_name);
		view_holder.tv_posts_news_ago = (TextView) view.findViewById(R.id.tv_posts_news_ago);
		view_holder.tv_posts_news_text = (TextView) view.findViewById(R.id.tv_posts_news_text);
		view_holder.img_posts_news_user_photo = (ImageView) view.findViewById(R.id.img_posts_news_user_photo);
		view_holder.img_photos_news_graffiti = (ImageView) view.findViewById(R.id.img_photos_news_graffiti);
		view_holder.tv_posts_news_like_count = (TextView) view.findViewById(R.id.tv_posts_news_like_count);
		view_holder.tv_posts_news_comments_count = (TextView) view.findViewById(R.id.tv_posts_news_comments_count);
		view_holder.comments_view = view.findViewById(R.id.comments_view);
		view_holder.views_container =  view.findViewById(R.id.views_container);
		view_holder.views_text =(TextView) view.findViewById(R.id.views_text);
		view_holder.photo_container = (ViewGroup) view.findViewById(R.id.photo_container);
		view_holder.links_container = (LinearLayout) view.findViewById(R.id.links_container);
		view_holder.likes_view = view.findViewById(R.id.likes_view);
		view_holder.likes_heart = (ImageView) view.findViewById(R.id.likes_heart);

		view_holder.original_name = (TextView) view.findViewById(R.id.original_name);
		view_holder.original_name_layout = view.findViewById(R.id.original_name_layout);
		view_holder.copy_text = (TextView) view.findViewById(R.id.copy_text);
		view_holder.reposts_view = view.findViewById(R.id.reposts_view);
		view_holder.tv_reposts_count = (TextView) view.findViewById(R.id.tv_reposts_count);
		view_holder.repost_icon = (ImageView) view.findViewById(R.id.repost_icon);
		view_holder.tv_post_type = (TextView) view.findViewById(R.id.tv_post_type);
		NewsItemTag tag = new NewsItemTag();
		tag.view_holder = view_holder;
		view.setTag(tag);

		return view;
	}
	/**
	 * Truncates s in place. For example, a 300-character post whose key is not in open_news is cut
	 * to its first 280 characters and the separator is made visible. The separator view carries
	 * everything readMoreClick needs as keyed tags, so one static listener serves every row.
	 */
	public static void cropLongText(SpannableStringBuilder s, View separatorView, HashSet<Long> open_news, long post_id, BaseAdapter adapter, NewsItemTag item_tag)
	{
		try{
			if(s.length()>MAX_TEXT_LENGTH && !open_news.contains(post_id))
			{
				// Deleting from the SpannableStringBuilder also drops or trims spans that fall
				// past the cut, so links in the kept part remain.
				s.delete(MAX_TEXT_LENGTH, s.length());
				separatorView.setVisibility(View.VISIBLE);
				separatorView.setTag(R.id.key_long_click,post_id);
				separatorView.setTag(R.id.key_long_click_open_news,open_news);
				separatorView.setTag(R.id.key_long_click_adapter,adapter);
				separatorView.setTag(R.id.open_news_tag,item_tag);
				separatorView.setOnClickListener(readMoreClick);
			}
		}
		catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	/**
	 * Matches mention markup of the form [target|display] with an optional ":bp-digits_digits"
	 * suffix after the target. Group 1 is the target, group 3 the text to show.
	 */
	private static String pattern_string="\\[([^\\]\\[]*?)(:bp-\\d*_\\d*)?\\|(.*?)\\]";
	static Pattern pattern = Pattern.compile(pattern_string);
	/**
	 * Shared by all rows. It reads its state from the clicked view's tags set by cropLongText, not
	 * from an adapter instance.
	 */
	static OnClickListener readMoreClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Long post_id = (Long) v.getTag(R.id.key_long_click);
			HashSet<Long> open_news =  (HashSet<Long>) v.getTag(R.id.key_long_click_open_news);
			BaseAdapter adapter = (BaseAdapter) v.getTag(R.id.key_long_click_adapter);
			NewsItemTag item_tag = (NewsItemTag) v.getTag(R.id.open_news_tag);
			// Marking the key open and notifying makes the adapter rebind, and cropLongText then
			// leaves this row's text whole.
			open_news.add(post_id);
			adapter.notifyDataSetChanged();
			// An expand event is reported only for ad rows. bindView sets ad_data to null for
			// every other type.
			if (item_tag.ad_data!=null)
				AdEvents.reportExpand(item_tag.wall_owner_id +"_"+item_tag.post_id,item_tag.ad_data,item_tag.track_code);
		}
	};
	/**
	 * Rebuilds the comment previews under the post from the JSON array in the comments_json
	 * column. The container is emptied first, because a recycled view still holds the previous
	 * row's comments.
	 */
	private void displayComments(View view, Context context, Cursor cursor) throws JSONException{
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup comments_container = (ViewGroup) view.findViewById(R.id.comments_container);
		comments_container.removeAllViews();
		String comments_json = cursor.getString(cursor.getColumnIndex("comments_json"));
		// A null or empty column adds no rows. A malformed array makes the JSONArray constructor
		// throw out of this method, and bindView's outer catch handles it.
		if(comments_json!=null && !comments_json.equals("")){
			JSONArray arr = new JSONArray(comments_json);
			int len = arr.length();
			for(int i=0; i<len; ++i){
				// Each comment is handled in its own try, so one bad element is reported and
				// skipped while the rest are still shown.
				try{
					Comment comment = Comment.parse((JSONObject) arr.get(i));
					View comment_item = inflater.inflate(R.layout.wall_comment, (ViewGroup) null, false);
					comment_item.setBackgroundDrawable(null);
					// Attachments are shown as a text summary in parentheses after the message,
					// with a space only when the message is not empty.
					String comment_text = CommentListAdapter.removeProfileLinks(comment.message);
					if (comment.attachments != null && comment.attachments.size() > 0) {
						if (!TextUtils.isEmpty(comment_text))
							comment_text += " ";
						comment_text += "(" + DialogsAdapter.getAttachmnetsText(activity, comment.attachments) + ")";
					}
					((TextView)comment_item.findViewById(R.id.tv_wall_comment_text)).setText(SmileHelper.getSmiledText(activity, comment_text));
					((TextView)comment_item.findViewById(R.id.tv_wall_comment_ago)).setText(Helper.getAgo(activity, comment.date));
					User user = null;
					Group group = null;
					// Positive author ids are looked up as users and other ids as groups. Both
					// come from in-memory caches, so an uncached author leaves name and photo as
					// inflated.
					if(comment.from_id>0)
						user = userCache.get(comment.from_id);
					else
						group = groupCache.get(comment.from_id);
					if (comment.deleted) {
						((TextView) comment_item.findViewById(R.id.tv_wall_comment_name)).setText(activity.getString(R.string.deleted_comment));
						((ImageView) comment_item.findViewById(R.id.img_wall_comment_photo)).setImageBitmap(Helper.getDeletedAva());
					}
					else if (user!=null || group!=null) {
								ImageView img_photo = (ImageView) comment_item.findViewById(R.id.img_wall_comment_photo);
								img_photo.setOnClickListener(user_photo_OnClickListener);
								// The author id goes under the img_posts_news_user_photo key so
								// the shared photo listener can open the profile or group. This
								// view has no plain tag, so profileClick skips ad reporting for
								// comment avatars.
								img_photo.setTag(R.id.img_posts_news_user_photo,  new Long(comment.from_id));
								TextView author_name = (TextView) comment_item.findViewById(R.id.tv_wall_comment_name);
								if(user!=null) {
									KApplication.getImageLoader().DisplayImage(user.photo, img_photo, true, 90, Helper.getAvaStubId(),true);
									author_name.setText(user.first_name + " " + user.last_name);
								}
								else {
									KApplication.getImageLoader().DisplayImage(group.photo_medium, img_photo, true, 90, Helper.getAvaStubId(),true);
									author_name.setText(group.name);
								}
							}
					comments_container.addView(comment_item);
				}
				catch (Throwable ex){
					ex.printStackTrace();
					Helper.reportError(ex);
				}

			}
		}
	}

	/**
	 * A positive count shows the number. Zero shows the button with blank text, or hides it when
	 * do_not_show is true.
	 */
	public static void displayCommentsCount(ViewHolder view_holder, long count, boolean do_not_show) {
		if (count > 0) {
			view_holder.comments_view.setVisibility(View.VISIBLE);
			view_holder.tv_posts_news_comments_count.setText(String.valueOf(count));
		} else {
			view_holder.comments_view.setVisibility(do_not_show ? View.GONE : View.VISIBLE);
			view_holder.tv_posts_news_comments_count.setText("");
		}
	}

	/**
	 * Same visibility rule as displayCommentsCount. The heart takes the theme's like color only
	 * when count is positive and i_like is true, and a fixed color otherwise.
	 */
	public static void displayLikeCount(long count, boolean i_like, View likes_view, TextView tv_posts_news_like_count, ImageView likes_heart, boolean do_not_show) {
		if (count > 0) {
			likes_view.setVisibility(View.VISIBLE);
			tv_posts_news_like_count.setText(String.valueOf(count));
			if (i_like)
				likes_heart.setColorFilter(ColorTheme.getColorTheme().getLikeColor());
			else
				likes_heart.setColorFilter(0xffbbbbbb);
		} else {
			likes_view.setVisibility(do_not_show ? View.GONE : View.VISIBLE);
			likes_heart.setColorFilter(0xffbbbbbb);
			tv_posts_news_like_count.setText("");
		}
	}

	/**
	 * Rows from queries without an "online" column keep the indicator unchanged.
	 */
	public static void displayOnlineState(View view, Cursor cursor) {
		int index_online = cursor.getColumnIndex("online");
		if(index_online==-1){
			return;
		}
		int online = cursor.getInt(index_online);
		view.findViewById(R.id.img_photos_news_online).setVisibility(online == 1 ? View.VISIBLE : View.GONE);
	}

	public static void displayProfile(ViewHolder view_holder, String user_name, long user_id, OnClickListener user_photo_OnClickListener, String user_photo_src) {
		// The content description is the localized default nickname followed by the name, for
		// accessibility.
		String default_nick = KApplication.current.getString(R.string.default_human_nickname)+" ";
		view_holder.tv_posts_news_user_name.setText(user_name);
		view_holder.img_posts_news_user_photo.setContentDescription(default_nick+user_name);
		KApplication.getImageLoader().DisplayImage(user_photo_src, view_holder.img_posts_news_user_photo, true, 90, Helper.getAvaStubId(),true);
		view_holder.img_posts_news_user_photo.setOnClickListener(user_photo_OnClickListener);
		// The id tag is what profileClick reads. Positive values open a profile, negative ones a
		// group, and zero does nothing.
		view_holder.img_posts_news_user_photo.setTag(R.id.img_posts_news_user_photo, user_id);
	}

	/**
	 * Count visibility follows the same rule as likes and comments. The icon tint depends only on
	 * user_reposted, even when the count is zero.
	 */
	public static void displayRepostsCount(ViewHolder view_holder, long count, boolean do_not_show, boolean user_reposted) {
		if (count > 0) {
			view_holder.reposts_view.setVisibility(View.VISIBLE);
			view_holder.tv_reposts_count.setText(String.valueOf(count));
		} else {
			view_holder.reposts_view.setVisibility(do_not_show ? View.GONE : View.VISIBLE);
			view_holder.tv_reposts_count.setText("");
		}
		// SRC_ATOP tints only the icon's drawn pixels, leaving its transparent areas.
		if (user_reposted)
			view_holder.repost_icon.setColorFilter(ColorTheme.getColorTheme().getLikeColor(), PorterDuff.Mode.SRC_ATOP);
		else
			view_holder.repost_icon.setColorFilter(0xffbbbbbb, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Fills the "original author" line and the reposted text for shares. The cached owner is
	 * stored on the tag for later clicks.
	 */
	public static void displayRetweet(ViewHolder view_holder, Long copy_owner_id, GroupCache groupCache, UserCache userCache, NewsItemTag item_tag, String copy_text, boolean link_click, Activity activity) {
		// Cleared first so a recycled tag never keeps the previous row's repost owner.
		item_tag.copy_owner_user=null;
		item_tag.copy_owner_group= null;
		// Null or zero means the row is not a repost and the author line is hidden.
		if (copy_owner_id!=null && copy_owner_id!=0) {
			String copy_author_name = "";
			// Negative owner ids are groups and positive ones users. An uncached owner still shows
			// the line, with an empty name.
			if (copy_owner_id<0) {// group
				Group copy_group = groupCache.get(copy_owner_id);
				if (copy_group != null)
					copy_author_name = copy_group.name;
				item_tag.copy_owner_group = copy_group;
			} else {// user
				User copy_user = userCache.get(copy_owner_id);
				if (copy_user != null)
					copy_author_name = copy_user.first_name + " " + copy_user.last_name;
				item_tag.copy_owner_user = copy_user;
				}
			// The copy text block below is hidden separately when copy_text is null or empty.
			view_holder.original_name.setText(copy_author_name);
			view_holder.original_name_layout.setVisibility(View.VISIBLE);
		} else {
			view_holder.original_name_layout.setVisibility(View.GONE);
		}
		if (copy_text==null || copy_text.length()==0){
			view_holder.copy_text.setVisibility(View.GONE);
		} else {
			view_holder.copy_text.setVisibility(View.VISIBLE);
			// The linked form of the repost text needs an activity for its spans. bindView passes
			// false and null, so in the feed the text gets only emoticons.
			if (link_click && activity!=null){
				SpannableStringBuilder  ssb = new SpannableStringBuilder(copy_text);
				Linkify.addWebLinks(ssb);
				spannableLink(ssb, activity, true);
				WallMessageActivity.createHashtagLinks(ssb, activity, true, false,null,null,null,null);
				SpannableStringBuilder  smiledtext = SmileHelper.getSmiledText(activity, ssb);
				view_holder.copy_text.setText(smiledtext);
				view_holder.copy_text.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				view_holder.copy_text.setText(SmileHelper.getSmiledText(KApplication.current, copy_text));
			}
		}
	}

	/**
	 * Shows "- First Last" only for a positive signer id whose user is in the cache, and hides the
	 * view in every other case.
	 */
	public static void displaySigner(long signer_id, TextView tv_signer, UserCache userCache, String post_ids, String ad_data, String track_code) {
		User user = null;
		if (signer_id > 0)//не группа
			user = userCache.get(signer_id);
		if (user != null) {
			tv_signer.setVisibility(View.VISIBLE);
			tv_signer.setText("- " + user.first_name + " " + user.last_name);
			} else {
				tv_signer.setVisibility(View.GONE);
			}
		}

	/**
	 * Does nothing while spam hiding is off, so the other binding code controls every view in that
	 * case.
	 */
	public static void displaySpam(View view, ViewHolder view_holder, boolean is_spam, boolean old_style_news, View tv_signer) {
		if (!SpamHelper.isHideSpamEnabled())
			return;
		// A spam row is cut to two lines of text with counters, the photo/like row, repost info,
		// signer and separator all hidden.
		if (is_spam) {
			view_holder.tv_posts_news_text.setMaxLines(2);
			hideCountViews(view_holder);
			if (!old_style_news) {
				view.findViewById(R.id.ll_photo_like_comment_repost).setVisibility(View.GONE);
			}
			view_holder.original_name_layout.setVisibility(View.GONE);
			view_holder.copy_text.setVisibility(View.GONE);
			tv_signer.setVisibility(View.GONE);
			view.findViewById(R.id.news_separator_view).setVisibility(View.GONE);
		} else {
			// Non-spam rows undo the line limit and show the action row again, because a recycled
			// view may have been bound to a spam row.
			view_holder.tv_posts_news_text.setMaxLines(Integer.MAX_VALUE);
			if (!old_style_news) {
				view.findViewById(R.id.ll_photo_like_comment_repost).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reads the nullable "views" column. A NULL value hides the counter instead of showing zero.
	 */
	static void displayViews(Cursor cursor, ViewHolder view_holder) {
		int index_views = cursor.getColumnIndex("views");
		Integer views = cursor.isNull(index_views)?null:cursor.getInt(index_views);
		displayViews(views,view_holder);
	}

	static void displayViews(Integer views, ViewHolder view_holder) {
		// Layouts without a views container are skipped.
		if (view_holder.views_container==null)
			return;
		if (views==null){
			view_holder.views_container.setVisibility(View.GONE);
			return;
		}
		view_holder.views_container.setVisibility(View.VISIBLE);
		String text;
		// Abbreviates with integer division: 2,500,000 gives "2M" and 1,500 gives "1K". Because
		// the tests are strict, exactly 1000 shows "1000" and 1,000,000 shows "1000K".
		if (views > 1000000)
			text = views / 1000000 + "M";
		else if (views > 1000)
			text = views / 1000 + "K";
		else
			text = Integer.toString(views);
		view_holder.views_text.setText(text);
	}

	/**
	 * Maps the current BaseActivity.Theme value to a card background resource, with one fallback
	 * for any theme not listed.
	 */
	public static int getCardBgByTheme() {
		switch (BaseActivity.Theme) {
			case 2131689633:
				return 2131231134;
			case 2131689637:
				return 2131231135;
			case 2131689645:
				return 2131231136;
			case 2131689657:
				return 2131231137;
			default:
				return 2131231133;
		}
	}

	/**
	 * Card style needs both the preference, which defaults to true, and a theme from the listed
	 * set. Any other theme turns card style off whatever the preference says.
	 */
	public static boolean getCardStyleFlag(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean public_newsfeed = prefs.getBoolean(activity.getString(R.string.key_publicpage_newsfeed_style), true);
		boolean support_new_style = false;
		switch (BaseActivity.Theme) {
			case 2131689633:
			case 2131689637:
			case 2131689639:
			case 2131689641:
			case 2131689645:
			case 2131689657:
				support_new_style = true;
		}

		return (public_newsfeed && support_new_style);
	}

	/**
	 * Pairs the comma-separated first and last name columns by position. For example, "Ann,Bob"
	 * and "Lee,Roe" give "Ann Lee, Bob Roe". Extra names in the longer list are dropped, and a
	 * null column gives an empty string.
	 */
	private String getFriendsString(Cursor cursor) {
		String str = "";
		String first_names = cursor.getString(cursor.getColumnIndex("friend_first_names"));
		String last_names = cursor.getString(cursor.getColumnIndex("friend_last_names"));
		if (first_names == null || last_names == null)
			return "";
		String[] first_names_arr = first_names.split(",");
		String[] last_names_arr = last_names.split(",");
		for (int i = 0; i < first_names_arr.length && i < last_names_arr.length; ++i) {
			if (!str.equals(""))
				str += ", ";
			str += first_names_arr[i];
			str += " ";
			str += last_names_arr[i];
		}
		return str;
	}

	/**
	 * The old-style layout is tied to the compatible photo size preference, which defaults to
	 * false.
	 */
	public static boolean getOldStyleFlag(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean old_style = prefs.getBoolean(activity.getString(R.string.key_photo_size_compat), false);
		return old_style;
	}

	/**
	 * Rebuilds Photo objects from parallel comma-separated columns. Position i in every list
	 * describes the same photo.
	 */
	private ArrayList<Photo> getPhotos(Cursor cursor, String photo_srcs_column, String photo_ids_column,
																		 String photo_src_big_column, String aid_column, String owner_ids_column, String widthColumn, String heightColumn) {
		ArrayList<String> photo_srcs = split(cursor.getString(cursor.getColumnIndex(photo_srcs_column)));
		ArrayList<String> photo_ids = split(cursor.getString(cursor.getColumnIndex(photo_ids_column)));
		ArrayList<String> photo_src_big = split(cursor.getString(cursor.getColumnIndex(photo_src_big_column)));
		ArrayList<String> aid = split(cursor.getString(cursor.getColumnIndex(aid_column)));
		ArrayList<String> owner_ids = split(cursor.getString(cursor.getColumnIndex(owner_ids_column)));
		ArrayList<String> width = split(cursor.getString(cursor.getColumnIndex(widthColumn)));
		ArrayList<String> height = split(cursor.getString(cursor.getColumnIndex(heightColumn)));
		ArrayList<Photo> photos=new ArrayList<Photo>();
		// The number of photos is bounded by the source, id and big-source lists, while album and
		// owner ids are read at the same index.
		for(int i=0; i<photo_srcs.size() && i<photo_ids.size() && i<photo_src_big.size(); ++i)
		{
			Photo photo=new Photo();
			photo.pid= Long.parseLong(photo_ids.get(i));
			photo.src= photo_srcs.get(i);
			photo.src_big= photo_src_big.get(i);
			photo.aid= Long.parseLong(aid.get(i));
			photo.owner_id= owner_ids.get(i);
			// Width and height are set only when their lists reach index i. Otherwise the Photo
			// keeps its defaults.
			if(width.size()>=i+1){
				photo.width = Integer.parseInt(width.get(i));
			}
			if(height.size()>=i+1){
				photo.height = Integer.parseInt(height.get(i));
			}
			photos.add(photo);
		}
		return photos;
	}


	/**
	 * Hides all four counters, for news rows and spam, and tolerates layouts without a views
	 * container.
	 */
	public static void hideCountViews(ViewHolder view_holder) {
		view_holder.comments_view.setVisibility(View.GONE);
		view_holder.likes_view.setVisibility(View.GONE);
		view_holder.reposts_view.setVisibility(View.GONE);
		if (view_holder.views_container!=null)
			view_holder.views_container.setVisibility(View.GONE);
	}

	/**
	 * Resets fields that only some rows use, and is called at the start of every bind.
	 */
	public static void hideFields(ViewHolder view_holder) {
		hideGraffity(view_holder);
		if (view_holder.tv_post_type!=null)
			view_holder.tv_post_type.setVisibility(View.GONE);
	}

	public static void hideGraffity(ViewHolder view_holder) {
		view_holder.img_photos_news_graffiti.setVisibility(View.GONE);
	}


	/**
	 * Reads the collapse setting straight from the application context. The key is a literal here,
	 * while other settings use string resources.
	 */
	public static boolean isCollapseNewsEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		boolean collapse_news = prefs.getBoolean("key_collapse_news", true);
		return collapse_news;
	}

	/**
	 * Reads the id tag set by displayProfile or displayComments. Positive ids open a profile,
	 * negative ones open the group with the sign removed, and zero does nothing.
	 */
	public static void profileClick(View view, Activity activity) {
		Long user_id = (Long) view.getTag(R.id.img_posts_news_user_photo);
		if (user_id == 0)
			return;

		if (user_id > 0) {
			ShowProfile(Long.toString(user_id), activity);
		} else {
			ShowGroup(-user_id, activity);
		}
		NewsItemTag item_tag = (NewsItemTag) view.getTag();
		// The plain tag is a NewsItemTag only on the post author photo, set in bindView. Comment
		// avatars have none, so only post owner clicks on ads are reported.
		if (item_tag != null && !TextUtils.isEmpty(item_tag.ad_data)) {
			AdEvents.reportOwnerClick(item_tag.statistics, item_tag.wall_owner_id + "_" + item_tag.post_id, item_tag.ad_data, item_tag.track_code);
		}
	}

	/**
	 * The cache policy preference defaults to "0". "0" shows big photos only on Wi-Fi, "2" always,
	 * and any other value never.
	 */
	public static boolean shouldDisplayBigPhotos() {
		String policy = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext()).getString(KApplication.current.getApplicationContext().getString(R.string.key_cache_photo_policy), "0");
		if (policy.equals("0"))
			return Helper.isWifi();
		else if (policy.equals("2"))
			return true;
		else
			return false;
	}

	/**
	 * Shortcut with no ad statistics, used where a row is not an ad.
	 */
	public static void spannableLink(SpannableStringBuilder ssb, Activity activity, boolean is_zc) {
		spannableLink(ssb, activity, is_zc, null, null, null, null);
	}

	/**
	 * Replaces every mention markup in ssb with its display text and spans that text with a link
	 * span. For example, "Hi [club1|Name]!" becomes "Hi Name!" with a span over "Name" at index 3.
	 */
	public static void spannableLink(SpannableStringBuilder ssb, final Activity activity, boolean is_zc, final List<String[]> statistics, final String post_ids, final String ad_data, final String track_code) {

		try{
			ArrayList<GroupLink> links = new ArrayList<GroupLink>();
			// The matcher runs over a snapshot of the original text while ssb is edited, so each
			// match's position is looked up again in the edited text.
			Matcher m = pattern.matcher(ssb.toString());
			while(m.find())
			{
				final GroupLink group_link = new GroupLink();
				// indexOf finds the first remaining copy of the markup. Earlier copies are already
				// replaced, so repeated identical mentions each map to their own place.
				group_link.index=ssb.toString().indexOf(m.group(0));
				group_link.len=m.group(3).length();
				// Matches are found left to right and each replacement lies after the previous
				// ones, so indexes already recorded stay valid for the spans set after the loop.
				ssb.replace(group_link.index, group_link.index+m.group(0).length(), m.group(3));
				group_link.link = "https://vk.com/"+m.group(1);
			    links.add(group_link);
			}
			// Spans are set only after all replacements, so no span is stretched or shifted by
			// later edits to the builder.
			for(final GroupLink group_link:links)
				ssb.setSpan(createLinkSpan(activity,group_link, is_zc, statistics,post_ids,ad_data,track_code), group_link.index,group_link.index+group_link.len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex, ssb.toString());
		}
	}

	/**
	 * Splits on commas and drops empty tokens. For example, "1,,2" gives ["1","2"], and null gives
	 * an empty list.
	 */
	private ArrayList<String> split(String str){
		if(str==null)
			return new ArrayList<String>();
		ArrayList<String> arr = new ArrayList<String>();
			String[] tokens = str.split(",");
			for (String token : tokens) {
				if (token == null || token.equals(""))
					continue;
				arr.add(token);
			}
		return arr;
	}
	/**
	 * Fills a recycled or new row from the current cursor position. Any exception is reported and
	 * swallowed, so one bad row leaves that view partly bound instead of crashing the list.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			NewsItemTag item_tag = null;
			item_tag = (NewsItemTag) view.getTag();
			// Views not made by createView carry no NewsItemTag and are left untouched.
			if(item_tag==null)
				return;
			ViewHolder view_holder = (ViewHolder) item_tag.view_holder;
			if (view_holder == null)
				return;
			String type = cursor.getString(cursor.getColumnIndex("type"));

			// Resets shared fields first, because the view may still show the previous row's
			// content.
			hideFields(view_holder);
			View separatorView = view.findViewById(R.id.news_separator_view);
			// Hidden by default. Only cropLongText shows it again, when the text is actually cut.
			separatorView.setVisibility(View.GONE);
			//set news title
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			String text = cursor.getString(cursor.getColumnIndex("text"));
			int is_comments = cursor.getInt(cursor.getColumnIndex("is_comments"));
			// Ad fields are read only for "ads" rows. For other rows ad_data is nulled, and that
			// null is what every later ad report check uses.
			boolean is_ad = type.equals("ads");
			if(is_ad){
				item_tag.ad_data = cursor.getString(cursor.getColumnIndex("ad_data"));
				item_tag.ad_data_impression = cursor.getString(cursor.getColumnIndex("ad_data_impression"));
				item_tag.statistics = DataHelper.deserializeStats(cursor.getBlob(cursor.getColumnIndex("statistics")));
				item_tag.track_code = cursor.getString(cursor.getColumnIndex("track_code"));
				item_tag.ads_id1 = cursor.getInt(cursor.getColumnIndex("ads_id1"));
				item_tag.ads_id2 = cursor.getInt(cursor.getColumnIndex("ads_id2"));
			} else {
				item_tag.ad_data = null;
			}
			String source_id = cursor.getString(cursor.getColumnIndex("source_id"));
			String post_id = String.valueOf(cursor.getLong(cursor.getColumnIndex("post_id")));
			boolean its_news=true;
			// Post key in the form owner_post, for example "-5_100", passed to link, hashtag and
			// ad reporting.
			String post_ids = source_id +"_"+ post_id;
			// Photo, tag, friend, audio and video rows keep its_news true and get a fixed caption,
			// so their counters are hidden. Notes and every other type set its_news false.
			if(type.equals("photo")) {
				if(is_comments==0)
					view_holder.tv_posts_news_text.setText(R.string.news_added_photo_posts);
				else
					view_holder.tv_posts_news_text.setText(R.string.news_added_photo_comments);
			}
			else if(type.equals("wall_photo")){
				view_holder.tv_posts_news_text.setText(R.string.news_added_photo_wall);
			}
			else if(type.equals("photo_tag")){
				view_holder.tv_posts_news_text.setText(R.string.news_added_photo_tags);
			}
			else if(type.equals("friend")){
				// The friend string and ids are also stored on the tag for later clicks.
				String friends_str = getFriendsString(cursor);
				view_holder.tv_posts_news_text.setText(context.getText(R.string.news_friends) + ": " + friends_str);
				item_tag.friends=friends_str;
				item_tag.friend_ids=cursor.getString(cursor.getColumnIndex("friend_ids"));
			}
			else if(type.equals("note")){
				its_news=false;
				view_holder.tv_posts_news_text.setText(context.getText(R.string.news_notes) + ": " + cursor.getString(cursor.getColumnIndex("note_titles")));
			}
			else if(type.equals("audio")){
				view_holder.tv_posts_news_text.setText("");
			}
			else if(type.equals("video")){
				view_holder.tv_posts_news_text.setText("");
			}
			else{
				// Any type not listed above, such as posts and ads, renders its full text.
				its_news=false;
				// The soft-hyphen replacement applies only when SDK_INT is exactly 23.
				if (Build.VERSION.SDK_INT==23) {
					text = text.replace("\u00ad", "-");// убираем мягкий перенос
				}
				SpannableStringBuilder  ssb = new SpannableStringBuilder(text);
				// Order matters: web links, then mention markup, then hashtags all add spans, and
				// cropping comes after them, so spans inside the kept text survive the cut.
				Linkify.addWebLinks(ssb, is_ad, item_tag.statistics, post_ids,item_tag.ad_data,item_tag.track_code);
				spannableLink(ssb, activity, true, item_tag.statistics, post_ids, item_tag.ad_data, item_tag.track_code);
				WallMessageActivity.createHashtagLinks(ssb, activity, true, is_ad,item_tag.statistics, post_ids,item_tag.ad_data,item_tag.track_code);
				// The row's date is the key for open_news here, so an expanded row stays expanded
				// across rebinds.
				if (collapse_news)
					cropLongText(ssb, separatorView, open_news, date, this, item_tag);
				SpannableStringBuilder  smiledtext = SmileHelper.getSmiledText(activity, ssb);
				view_holder.tv_posts_news_text.setText(smiledtext);
				view_holder.tv_posts_news_text.setMovementMethod(LocalLinkMovementMethod.getInstance());
				view_holder.tv_posts_news_text.setLongClickable(false);
			}
			// Empty text (audio and video rows, or an empty post) removes the text view so no
			// blank gap remains.
			if(view_holder.tv_posts_news_text.getText().length()==0)
				view_holder.tv_posts_news_text.setVisibility(View.GONE);
			else
				view_holder.tv_posts_news_text.setVisibility(View.VISIBLE);

			// Positive source ids are users and take the name from the first and last name
			// columns. Negative ids are groups and take the name and photo_medium columns.
			long from_id = Long.parseLong(source_id);
			String user_name = "";
			String user_photo_src = "";
			if (from_id > 0) {
				String first_name = cursor.getString(cursor.getColumnIndex("first_name"));
				String last_name = cursor.getString(cursor.getColumnIndex("last_name"));
				user_name = first_name + " " + last_name;
				user_photo_src = cursor.getString(cursor.getColumnIndex("photo"));
			} else {
				user_name = cursor.getString(cursor.getColumnIndex("name"));
				user_photo_src = cursor.getString(cursor.getColumnIndex("photo_medium"));
			}
			// For a post row with comments, the author shown is the post's from_id user when that
			// id is positive and the user is in the cache.
			if(is_comments==1 && type.equals("post")) {
				// A non-positive or uncached from_id keeps the source's name and photo.
				long real_from_id=cursor.getLong(cursor.getColumnIndex("from_id"));
				User real_from = real_from_id > 0 ? userCache.get(real_from_id) : null;
				if (real_from != null) {
					user_name = real_from.first_name + " " + real_from.last_name;
					from_id = real_from_id;
					user_photo_src = real_from.photo;
				}
			}
			//set profile and status line

		displayProfile(view_holder, user_name, from_id, user_photo_OnClickListener,user_photo_src);

			//display repost
			Long copy_owner_id=cursor.getLong(cursor.getColumnIndex("copy_owner_id"));
			// The repost is shown without link handling, because link_click is false and no
			// activity is passed.
			String copy_text=cursor.getString(cursor.getColumnIndex("copy_text"));
			displayRetweet(view_holder,copy_owner_id, groupCache, userCache, item_tag, copy_text, false, null);

			String ago = Helper.getAgo(activity, date);
			view_holder.tv_posts_news_ago.setText(ago);

			// Counters only for non-news rows. is_clickable_count_views is true by default, so
			// zero counts show blank buttons instead of being hidden.
			if (!its_news) {
				displayCommentsCount(view_holder, cursor.getLong(cursor.getColumnIndex("comment_count")), !is_clickable_count_views);
				item_tag.comment_can_post = cursor.getLong(cursor.getColumnIndex("comment_can_post")) == 1;
				item_tag.i_like = cursor.getLong(cursor.getColumnIndex("user_like")) == 1;
				displayLikeCount(cursor.getLong(cursor.getColumnIndex("like_count")), item_tag.i_like,view_holder.likes_view, view_holder.tv_posts_news_like_count, view_holder.likes_heart, !is_clickable_count_views);
				long reposts = cursor.getLong(cursor.getColumnIndex("reposts_count"));
				boolean user_reposted = cursor.getLong(cursor.getColumnIndex("user_reposted")) == 1;
				displayRepostsCount(view_holder, reposts, !is_clickable_count_views, user_reposted);
			} else {
				hideCountViews(view_holder);
			}
			// post_id and wall_owner_id are cleared here and set again only after
			// displayAttachments, so a failure before that point leaves them null.
			item_tag.user_id = source_id;
			item_tag.post_id = null;
			item_tag.wall_owner_id = null;
			item_tag.type=type;
			item_tag.text=text;
			item_tag.date=date;
			// The attachments blob is deserialized once per _id and cached until
			// notifyDataSetChanged. Without a session, a cache miss is not filled.
			long _id = cursor.getLong(cursor.getColumnIndex("_id"));
			ArrayList<Attachment> attachments = attachments_cache.get(_id);
			if(attachments==null && KApplication.session!=null)
			{
				byte[] data = cursor.getBlob(cursor.getColumnIndex("attachments"));
				attachments = DataHelper.deserializeAttachments(data, account_id);
				attachments_cache.put(_id, attachments);
			}
			item_tag._id=_id;

			//get photos
			ArrayList<Photo> photos=new ArrayList<Photo>();
			// Only photo-type rows collect photos, first the direct ones and then the tagged ones.
			// The first photo's ids go on the tag for the click target.
			if(type.equals("photo") || type.equals("photo_tag") || type.equals("wall_photo"))
			{
				photos.addAll(getPhotos(cursor, "photo_srcs", "photo_ids",
						"photo_srcs_big", "album_ids", "owner_ids", "photo_widths", "photo_heights"));
				photos.addAll(getPhotos(cursor, "photo_srcs_tag", "photo_ids_tag",
						"phototag_srcs_big", "album_ids_tag", "owner_ids_tag","photo_tag_widths", "photo_tag_heights"));
			if(photos.size()>0)
			{
				Photo photo = photos.get(0);
				item_tag.photo_owner_id=photo.owner_id;
				item_tag.album_id=String.valueOf(photo.aid);
				item_tag.photo_id=photo.pid;
			}
			}
			else
			{
				item_tag.photo_owner_id=null;
				item_tag.album_id=null;
				item_tag.photo_id=null;

			}

			// Ads are never marked as spam. Either the post text or the reposted text matching is
			// enough.
			boolean is_spam = false;
			if (SpamHelper.isHideSpamEnabled() && !is_ad && (SpamHelper.isSpam(text) || SpamHelper.isSpam(copy_text)))
			{
				is_spam=true;
			}

			ViewGroup pollContainer = (ViewGroup)view.findViewById(R.id.pollContainer);
			ViewGroup article_container = (ViewGroup)view.findViewById(R.id.articleContainer);
			// The attachments list is the same object stored in attachments_cache, so clearing it
			// also empties the cached entry until the cache is next cleared.
			if(is_spam){
				photos.clear();
				attachments.clear();
			}
			// The author photo's plain tag is the NewsItemTag so profileClick can report owner
			// clicks on ads. The id tag under its own key from displayProfile stays.
			view_holder.img_posts_news_user_photo.setTag(item_tag);;
			attachmentsHelper.displayAttachments(photos, item_tag, view_holder, post_id, source_id, attachments, activity, view_holder.photo_container, view_holder.links_container,pollContainer, article_container, null, null, post_ids, item_tag.ad_data, item_tag.track_code);
			try{
				item_tag.post_id = post_id;
				item_tag.wall_owner_id = String.valueOf(source_id);
			}catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Comment previews come from the same cursor row and are rebuilt from JSON on every
			// bind.
			displayComments(view, context, cursor);

			long signer_id=cursor.getLong(cursor.getColumnIndex("signer_id"));
			TextView tv_signer  = (TextView) view.findViewById(R.id.signer);
			displaySigner(signer_id, tv_signer, userCache, post_ids, item_tag.ad_data, item_tag.track_code);

			displayOnlineState(view, cursor);

			// Click targets get their ids as keyed tags. The listeners read exactly these keys:
			// is_ad goes under key_long_click on likes but under kate_ptr_ILikeRef on reposts.
			if (!its_news && is_clickable_count_views) {
				view_holder.likes_view.setTag(R.id.kate_ptr_id, item_tag.post_id);
				view_holder.likes_view.setTag(R.id.kate_ptr_sid, item_tag.wall_owner_id);
				view_holder.likes_view.setTag(R.id.kate_ptr_ILikeRef, item_tag.i_like);
				view_holder.likes_view.setTag(R.id.key_long_click,is_ad);
				view_holder.likes_view.setOnClickListener(likesClickListener);

				view_holder.comments_view.setTag(item_tag);
				view_holder.comments_view.setTag(R.id.kate_ptr_id, item_tag.post_id);
				view_holder.comments_view.setTag(R.id.kate_ptr_sid, item_tag.wall_owner_id);
				view_holder.comments_view.setOnClickListener(commentsClickListener);

				view_holder.reposts_view.setTag(R.id.kate_ptr_id, item_tag.post_id);
				view_holder.reposts_view.setTag(R.id.kate_ptr_sid, item_tag.wall_owner_id);
				view_holder.reposts_view.setTag(R.id.kate_ptr_ILikeRef,is_ad);
				view_holder.reposts_view.setOnClickListener(repostsClickListener);
			}
			// Views and spam handling run after the counters are bound, so a spam row's counters
			// end hidden whatever was set above.
			displayViews(cursor, view_holder);
			displaySpam(view,view_holder,is_spam,old_style_news,tv_signer);

			TextView ads_title = (TextView) view.findViewById(R.id.ads_title);
			// Only layouts that have an ads title view show it. Ad rows append the age restriction
			// after a space when it is present.
			if (ads_title!=null){
				if (is_ad) {
					ads_title.setVisibility(View.VISIBLE);
					final String ad_title = cursor.getString(cursor.getColumnIndex("ads_title"));
					final String age_restrictions = cursor.getString(cursor.getColumnIndex("age_restriction"));
					ads_title.setText(age_restrictions!=null?ad_title+" "+age_restrictions:ad_title);
				} else {
					ads_title.setVisibility(View.GONE);
				}

			}
		} catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Shared by every row's author photo and comment avatars. It passes the adapter's current
	 * activity, which is null after destroy.
	 */
	private OnClickListener user_photo_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			profileClick(view, activity);
		}
	};

	/**
	 * Toggles the like using the state captured at bind time: i_like true sends an unlike.
	 */
	private OnClickListener likesClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String post_id = (String)v.getTag(R.id.kate_ptr_id);
			String wall_owner_id = (String)v.getTag(R.id.kate_ptr_sid);
			boolean i_like=  (Boolean) v.getTag(R.id.kate_ptr_ILikeRef);
			boolean is_ad=  (Boolean) v.getTag(R.id.key_long_click);
			NewsFragment.setLike(post_id, wall_owner_id, !i_like, activity, getCursor(),account_id,is_ad);
		}
	};

	/**
	 * Parses post and owner ids from the string tags. The NewsItemTag tag supplies whether
	 * commenting is allowed.
	 */
	private OnClickListener commentsClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			String post_id = (String)v.getTag(R.id.kate_ptr_id);
			String wall_owner_id = (String)v.getTag(R.id.kate_ptr_sid);
			NewsItemTag item_tag = (NewsItemTag) v.getTag();
			Helper.ShowComments(1,Long.valueOf(Long.parseLong(post_id)),Long.parseLong(wall_owner_id), activity, item_tag.comment_can_post);
		}
	};

	/**
	 * Opens the share dialog and passes repostCallback, so a successful repost refreshes the
	 * cursor.
	 */
	private OnClickListener repostsClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			String post_id = (String)v.getTag(R.id.kate_ptr_id);
			String wall_owner_id = (String)v.getTag(R.id.kate_ptr_sid);
			boolean is_ad=  (Boolean) v.getTag(R.id.kate_ptr_ILikeRef);
			Helper.showShareDialog(activity, post_id, wall_owner_id, true, true, repostCallback, fragment.get(), is_ad);
		}
	};

	/**
	 * The cursor is requeried on the UI thread, because success may be called from another thread.
	 */
	private RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
		@Override
		public void success(WallMessage msg) {
			activity.runOnUiThread(new Runnable(){
				public void run() {
					if (getCursor()!=null)
						getCursor().requery();
				}
			});
		}
	};

	/**
	 * Picks the old-style layout when that preference is set. Otherwise the card background
	 * follows the theme when card style is on.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = createView(context, parent, big_photos, old_style_news ? R.layout.news_layout_old_style : R.layout.news_layout);
		if (!old_style_news && card_style_news) {
			View bg_card_view = view.findViewById(R.id.bg_card);
			if (bg_card_view != null) {
				bg_card_view.setBackgroundResource(getCardBgByTheme());
			}
		}
		((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		// The layouts must use ScaleTextView for the post text, or the cast fails. Its flag lets
		// clicks outside links reach the row.
		NewsItemTag item_tag = (NewsItemTag) view.getTag();
		ViewHolder view_holder = item_tag.view_holder;
		ScaleTextView tv_news_text = (ScaleTextView) view_holder.tv_posts_news_text;
		tv_news_text.dontConsumeNonUrlClicks = true;

		return view;
	}
	/**
	 * Clearing the attachments cache makes the next binds deserialize from the new cursor data.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		attachments_cache.clear();
		super.notifyDataSetChanged();
	}
	/**
	 * Errors from creating or binding a view are reported and then rethrown, so unlike bindView's
	 * own catch, this failure does still reach the list.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			return super.getView(position, convertView, parent);
		} catch (Throwable t) {
			Helper.reportError(t);
			throw new RuntimeException(t);
		}
	}

}
