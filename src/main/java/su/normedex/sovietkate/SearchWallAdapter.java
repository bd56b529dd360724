/*
 * Binds wall posts from a search to list rows. displayNewData copies a list of WallMessage into
 * the adapter and refreshes it. getView reuses a row or builds one through getNewView, and
 * fillView then writes the post's fields into the row's NewsItemTag and draws them through
 * NewsCursorAdapter's static helpers and one AttachmentsHelper. The display flags (big photos,
 * collapsing, old style and card style) are read once in the constructor, so a preference change
 * only takes effect in a new adapter. Every row shares the caches, the set of opened posts and the
 * attachments helper, and destroy releases that helper.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvaza.utils.GroupCache;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.util.ArrayList;
import java.util.HashSet;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.db.DataHelper;

public class SearchWallAdapter extends BaseAdapter {
	private BaseActivity activity;

	@SuppressLint("UseSparseArrays")
	GroupCache groupCache = new GroupCache();
	UserCache userCache = new UserCache();

	boolean big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
	boolean collapse_news = true;
	long account_id;

	/**
	 * Passed with each post's creation date to cropLongText on every bind, so its contents persist
	 * across row recycling for as long as the adapter lives.
	 */
	HashSet<Long> open_news = new HashSet<>();

	boolean old_style_news = false;
	boolean card_style_news = false;
	AttachmentsHelper attachmentsHelper;

	/**
	 * Long.parseLong throws if the session id is not a decimal number, so the adapter cannot be
	 * built without a numeric session id.
	 */
	public SearchWallAdapter(BaseActivity activity, int globalSearchIcon) {
		super();
		this.activity = activity;

		account_id = Long.parseLong(KApplication.session.getMid());

		// On the tablet UI attachments get the left pane's minimum width; otherwise the minimum is
		// 0.
		int min_width = 0;
		if (KApplication.isTabletUi)
			min_width = KApplication.LEFT_PANE_PROFILE_MIN_WIDTH;

		// Old style overrides card style: card style alone gives a left margin of 20, card plus
		// old style gives 0, and the right margin is 20 in every case.
		int left_extra_margin = 0;
		if (NewsCursorAdapter.getCardStyleFlag(activity)) {
			left_extra_margin += 20;
		}
		if (NewsCursorAdapter.getOldStyleFlag(activity)) {
			left_extra_margin = 0;
		}
		int right_extra_margin = 20;

		// The helper renders attachments for all rows and is released only through destroy.
		attachmentsHelper = new AttachmentsHelper(this.activity, big_photos,
				min_width, NewsCursorAdapter.getOldStyleFlag(activity),
				left_extra_margin, right_extra_margin, globalSearchIcon);

		// Defaults to collapsing long posts when the preference was never set.
		collapse_news = PreferenceManager
				.getDefaultSharedPreferences(KApplication.current)
				.getBoolean("key_collapse_news", true);

		old_style_news = NewsCursorAdapter.getOldStyleFlag(activity);
		card_style_news = NewsCursorAdapter.getCardStyleFlag(activity);
	}

	/**
	 * Call this only once no more rows will be bound, because fillView dereferences the helper on
	 * every bind.
	 */
	public void destroy() {
		attachmentsHelper.destroy();
		attachmentsHelper = null;
	}

	private ArrayList<WallMessage> items = new ArrayList<>();

	/**
	 * Copies the elements into the adapter's own list instead of keeping the caller's list, so
	 * later changes to that list do not reach the adapter until the next call. A null argument
	 * just empties the list.
	 */
	public void displayNewData(ArrayList<WallMessage> items) {
		this.items.clear();

		if (items != null) {
			for (WallMessage wm : items) {
				this.items.add(wm);
			}
		}
		notifyDataSetChanged();
	}

	public void fillView(View convertView, Context context,
						 final WallMessage wall_data) {
		try {
			// A row that was not built by getNewView carries no tag or holder and is left
			// untouched.
			NewsItemTag news_tag = (NewsItemTag) convertView.getTag();
			if (news_tag == null) {
				return;
			}
			ViewHolder view_holder = news_tag.view_holder;
			if (view_holder == null) {
				return;
			}

			// Runs before anything else is set, because the row may be a recycled view that still
			// shows another post.
			NewsCursorAdapter.hideFields(view_holder);

			// Called before any field of wall_data is read, so every value copied below is the one
			// this call leaves.
			DataHelper.repostCompatibilityHack(wall_data);

			// The tag keeps the post id and wall owner id as strings; they are later put on the
			// like, comment and repost views.
			final String post_id = Long.toString(wall_data.id);
			final String wall_owner_id = Long.toString(wall_data.to_id);
			final String text = wall_data.text;
			final Long post_owner_id = wall_data.from_id;
			final long creation_date = wall_data.date;
			news_tag.date = creation_date;
			news_tag.post_id = post_id;
			news_tag.wall_owner_id = wall_owner_id;
			news_tag.i_like = wall_data.user_like;
			news_tag.text = text;
			news_tag.post_owner_id = post_owner_id;

			// Set user info and photo
			String title = "";
			String image_url = "";
			// Positive sender ids are users fetched from the database. Zero or negative ids are
			// looked up unchanged as groups in the cache. When neither is found, title and image
			// stay empty.
			if (wall_data.from_id > 0) {
				User user = KApplication.db.fetchUser(wall_data.from_id);
				if (user != null) {
					title = user.first_name + " " + user.last_name;
					image_url = user.photo_medium_rec;
				}
			} else {
				Group group = groupCache.get(wall_data.from_id);
				if (group != null) {
					title = group.name;
					image_url = group.photo_medium;
				}
			}
			NewsCursorAdapter.displayProfile(view_holder, title, post_owner_id,
					user_photo_OnClickListener, image_url);

			// Display post body
			View content_part2_layout = convertView
					.findViewById(R.id.ll_posts_news_text_part2);
			// Hidden on every bind; cropLongText receives this view and can show it again for long
			// text.
			content_part2_layout.setVisibility(View.GONE);
			TextView tv_posts_news_text = (TextView) convertView
					.findViewById(R.id.tv_posts_news_text);
			// Order matters here: links are added first, then the text may be cropped, then
			// smileys are substituted into the result.
			if (text == null || text.equals("")) {
				tv_posts_news_text.setVisibility(View.GONE);
			} else {
				tv_posts_news_text.setVisibility(View.VISIBLE);
				SpannableStringBuilder sp1 = new SpannableStringBuilder(text);
				NewsCursorAdapter.spannableLink(sp1, activity, false);
				if (collapse_news) {
					NewsCursorAdapter.cropLongText(sp1, content_part2_layout,
							open_news, creation_date, this, news_tag);
				}
				SpannableStringBuilder sp2 = SmileHelper.getSmiledText(
						activity, sp1);

				// Type 4 is a reply. The label plus ": " is inserted at index 0 and made bold over
				// exactly its length, so a 5-letter label gives a bold span from 0 to 7.
				if (wall_data.post_type == 4) {
					// this is reply, prefix it with a bold label
					String note = activity.getString(R.string.reply) + ": ";
					sp2.insert(0, note);
					sp2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
							0, note.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				tv_posts_news_text.setText(sp2);
			}

			Long copy_owner_id = wall_data.copy_owner_id;
			String copy_text = wall_data.copy_text;

			NewsCursorAdapter.displayRetweet(view_holder, copy_owner_id,
					groupCache, userCache, news_tag, copy_text, false, null);

			news_tag.copy_owner_id = copy_owner_id;
			news_tag.copy_text = copy_text;

			// Display date
			String ago = Helper.getAgo(activity, creation_date);
			view_holder.tv_posts_news_ago.setText(ago);

			// Comments
			int post_type = wall_data.post_type;
			// Only types below 2, which includes -1, get comment, like and repost counts.
			// Postponed (2), suggested (3) and reply (4) rows hide them.
			if (post_type < 2) {
				NewsCursorAdapter.displayCommentsCount(view_holder,
						wall_data.comment_count, false);

				NewsCursorAdapter.displayLikeCount(wall_data.like_count,
						news_tag.i_like, view_holder.likes_view,
						view_holder.tv_posts_news_like_count,
						view_holder.likes_heart, false);

				NewsCursorAdapter.displayRepostsCount(view_holder,
						wall_data.reposts_count, false, wall_data.user_reposted);
			} else {
				// don't show on suggest/postponed/reply
				NewsCursorAdapter.hideCountViews(view_holder);
			}

			news_tag._id = wall_data.id;

			ViewGroup pics_container = (ViewGroup) convertView
					.findViewById(R.id.pics_container);
			ViewGroup link_container = (ViewGroup) convertView
					.findViewById(R.id.link_container);
			// Photos and links are handed both to the holder's containers and to the row's pics
			// and link containers.
			attachmentsHelper.displayAttachments(null, news_tag,
					view_holder, post_id, wall_owner_id, wall_data.attachments,
					activity, view_holder.photo_container,
					view_holder.links_container, pics_container,
					link_container, null);

			// Signer
			Long signer_id = wall_data.signer_id;
			TextView tv_posts_news_from = (TextView) convertView
					.findViewById(R.id.tv_posts_news_from);
			NewsCursorAdapter.displaySigner(signer_id, tv_posts_news_from,
					userCache, null, null, null);

			// post type
			if (post_type == -1) {
				if (view_holder.tv_post_type != null) {
					view_holder.tv_post_type.setVisibility(View.GONE);
				}
				news_tag.publish_date = null; // hide labels
				news_tag.is_suggested = false;
			} else if (post_type == 2) {
				if (view_holder.tv_post_type != null) {
					view_holder.tv_post_type.setVisibility(View.VISIBLE);
					view_holder.tv_post_type.setText(R.string.postponed);
				}
				news_tag.publish_date = creation_date; // show labels
				news_tag.is_suggested = false;
			} else if (post_type == 3) {
				if (view_holder.tv_post_type != null) {
					view_holder.tv_post_type.setVisibility(View.VISIBLE);
					view_holder.tv_post_type.setText(R.string.suggestion);
				}
				news_tag.publish_date = null;
				news_tag.is_suggested = true;
			} else {
				if (view_holder.tv_post_type != null) {
					view_holder.tv_post_type.setVisibility(View.GONE);
				}
				news_tag.publish_date = null; // hide labels
				news_tag.is_suggested = false;
			}

			// Uses the same condition as the counts above. The post id and wall owner id are
			// stored on the like, comment and repost views so their clicks can find the post, and
			// the like view also gets the current like state.
			if (post_type < 2) {
				// create link to wall post on likes, comments and reposts
				view_holder.likes_view.setTag(R.id.post_id, news_tag.post_id);
				view_holder.likes_view.setTag(R.id.wall_owner_id,
						String.valueOf(news_tag.wall_owner_id));
				view_holder.likes_view.setTag(R.id.for_like, news_tag.i_like);
				view_holder.comments_view.setTag(R.id.post_id, news_tag.post_id);
				view_holder.comments_view.setTag(R.id.wall_owner_id,
						String.valueOf(news_tag.wall_owner_id));
				view_holder.reposts_view.setTag(R.id.post_id, news_tag.post_id);
				view_holder.reposts_view.setTag(R.id.wall_owner_id,
						news_tag.wall_owner_id);
				view_holder.reposts_view.setTag(R.id.post_owner_id,
						String.valueOf(news_tag.post_owner_id));
			}

			// Type 4 rows are tagged as "reply"; every other type, including postponed and
			// suggested, is tagged as "post".
			if (post_type == 4) {
				// reply
				news_tag.type = "reply";
			} else {
				// postponed, suggested, regular
				news_tag.type = "post";
			}

			NewsCursorAdapter.displayViews(wall_data.views, view_holder);
		} catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	private View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NewsCursorAdapter.profileClick(v, activity);
		}
	};

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Positions that are negative or past the end give null here, and 0 in getItemId, instead of
	 * throwing.
	 */
	@Override
	public Object getItem(int position) {
		if (position <= -1 || items.size() <= position) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position <= -1 || items.size() <= position) {
			return 0;
		}
		return items.get(position).id;
	}

	/**
	 * Old style picks the reduced-padding layout. The themed card background is applied only in
	 * card style without old style, and only if the layout contains a card view.
	 */
	public View getNewView(Context ctx, ViewGroup parent) {
		int idlayout = R.layout.item_post;
		if (old_style_news)
			idlayout = R.layout.item_post_reduced_padding;
		View rowView = NewsCursorAdapter.createView(ctx, parent, big_photos,
				idlayout);

		if (!old_style_news && card_style_news) {
			View card = rowView.findViewById(R.id.post_card_view);
			if (card != null) {
				int bgid = NewsCursorAdapter.getCardBgByTheme();
				card.setBackgroundResource(bgid);
			}
		}

		return rowView;
	}

	/**
	 * A new row is built only when none is offered for reuse. Errors from building or filling are
	 * reported, and the row is returned as it stands, which is null if building failed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		try {
			if (rowView == null) {
				rowView = getNewView(activity, parent);
			}
			WallMessage stub = items.get(position);
			fillView(rowView, activity, stub);
		} catch (Throwable ex) {
			Helper.reportError(ex);
		}
		return rowView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
