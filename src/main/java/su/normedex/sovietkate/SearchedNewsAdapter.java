/*
 * Backs a list of news search results. Each Newsfeed page passed to the constructor or addData
 * appends its items to one growing list and puts its profiles and groups into two maps keyed by
 * id. getView builds or reuses a row, then reads author, repost owner and online state from those
 * maps: a positive author id is a user, and a non-positive one is looked up as a group under its
 * negated id. Attachment rendering goes to AttachmentsHelper, and text, counter and click handling
 * go to static NewsCursorAdapter helpers. destroy drops the activity and the helper.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import su.normedex.sovietkate.api.Attachment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.NewsItem;
import su.normedex.sovietkate.api.Newsfeed;
import su.normedex.sovietkate.api.User;

public class SearchedNewsAdapter extends BaseAdapter {
    /**
     * Used for inflating rows, loading strings and handling avatar clicks; destroy sets it to
     * null.
     */
    private Activity activity;
    /**
     * Grows with every page in arrival order and is never cleared, so a list position is an index
     * into this list.
     */
    private ArrayList<NewsItem> items = new ArrayList<>();
    private AttachmentsHelper attachmentsHelper;
    /**
     * Keyed by uid; a later page holding the same uid replaces the earlier entry.
     */
    private HashMap<Long, User> user_cache = new HashMap<>();
    /**
     * Keyed by the positive gid, so callers negate negative owner or author ids before looking up,
     * e.g. -123 becomes key 123.
     */
    private HashMap<Long, Group> group_cache = new HashMap<>();

    /**
     * Read once when the adapter is created and passed to AttachmentsHelper; later changes to the
     * setting do not reach this adapter.
     */
    private boolean big_photos=NewsCursorAdapter.shouldDisplayBigPhotos();
    private boolean collapse_news=true;

    /**
     * Shared by every row and passed to NewsCursorAdapter.cropLongText together with each item's
     * date.
     */
    HashSet<Long> open_news=new HashSet<>();

    public SearchedNewsAdapter(Activity activity, Newsfeed newsfeed)
    {
        this.activity=activity;
        // The first page is loaded without notifyDataSetChanged because no list is observing the
        // adapter yet.
        addDataInternal(newsfeed);
        // The activity is cast to BaseActivity, so the adapter needs a BaseActivity subclass or
        // the constructor throws ClassCastException.
        attachmentsHelper =new AttachmentsHelper((BaseActivity) activity,big_photos,0,false,0,20,3);
        collapse_news=NewsCursorAdapter.isCollapseNewsEnabled();
    }
    public void addData(Newsfeed newsfeed)
    {
        // Notifying makes the list read getCount again and show the appended page.
        addDataInternal(newsfeed);
        notifyDataSetChanged();
    }
    private void addDataInternal(Newsfeed newsfeed)
    {
        // A null page is ignored, and each null part of a non-null page is skipped on its own.
        if (newsfeed==null) return;
        if (newsfeed.items!=null) items.addAll(newsfeed.items);
        if (newsfeed.profiles!=null){
            for (User user: newsfeed.profiles){
                user_cache.put(user.uid, user);
            }
        }
        if (newsfeed.groups!=null){
            for (Group group: newsfeed.groups){
                group_cache.put(group.gid, group);
            }
        }
    }

    /**
     * Call at most once: a second call dereferences the helper this one sets to null.
     */
    public void destroy()
    {
        activity=null;
        attachmentsHelper.destroy();
        attachmentsHelper=null;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the list is empty; getView then returns the row
        // unbound.
        if (items.size()==0) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (items.size()==0) return 0;
        // The row id is post_id even for reply items, whose own id is comment_id.
        return items.get(position).post_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // холдер хранит ссылки на элементы разметки, а тег view - это NewsItemTag. Он в свою очередь хранит холдер, id, тип, текст сообщения, владельца и тд
        ViewHolder holder;
        try {
            // New rows get their views looked up once and stored in a holder inside a NewsItemTag
            // set as the view's tag; reused rows take the holder back from that tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.i_news, parent, false);

                holder = new ViewHolder();
                NewsItemTag item_tag=new NewsItemTag();
                holder.tv_posts_news_user_name = (TextView) convertView.findViewById(R.id.tv_posts_news_user_name);
                holder.tv_posts_news_ago = (TextView) convertView.findViewById(R.id.tv_posts_news_ago);
                holder.tv_posts_news_text = (TextView) convertView.findViewById(R.id.tv_posts_news_text);
                holder.img_posts_news_user_photo = (ImageView) convertView.findViewById(R.id.img_user_photo);
                holder.img_photos_news_graffiti = (ImageView) convertView.findViewById(R.id.img_photos_news_graffiti);
                holder.tv_posts_news_like_count = (TextView) convertView.findViewById(R.id.tv_posts_news_like_count);
                holder.tv_posts_news_comments_count = (TextView) convertView.findViewById(R.id.tv_posts_news_comments_count);
                holder.comments_view = convertView.findViewById(R.id.comments_view);
                holder.views_container = convertView.findViewById(R.id.views_container);
                holder.views_text=(TextView) convertView.findViewById(R.id.views_text);

                holder.photo_container = (ViewGroup) convertView.findViewById(R.id.photo_container);
                holder.links_container = (LinearLayout) convertView.findViewById(R.id.links_container);

                holder.likes_view = convertView.findViewById(R.id.likes_view);
                holder.likes_heart = (ImageView) convertView.findViewById(R.id.likes_heart);
                holder.original_name = (TextView) convertView.findViewById(R.id.original_name);
                holder.original_name_layout = convertView.findViewById(R.id.original_name_layout);
                holder.copy_text =(TextView) convertView.findViewById(R.id.copy_text);
                holder.reposts_view=convertView.findViewById(R.id.reposts_view);
                holder.repost_icon=(ImageView) convertView.findViewById(R.id.repost_icon);
                holder.tv_reposts_count=(TextView) convertView.findViewById(R.id.tv_reposts_count);

                item_tag.view_holder=holder;
                convertView.setTag(item_tag);
            } else {
                NewsItemTag item_tag =(NewsItemTag)convertView.getTag();
                holder =  item_tag.view_holder;
            }

            NewsItem item = (NewsItem) getItem(position);
            if (item == null) return convertView;

            User user=null;
            String user_name=null;
            String user_photo=null;

            // Only positive ids are looked up as users; group authors are resolved from
            // group_cache inside displayProfile.
            if(item.from_id>0)
                user = user_cache.get(item.from_id);

            if (user != null) {
                user_name = user.first_name + " " + user.last_name;
                user_photo=user.photo;
            }

            // Read again because the item_tag made for a new row is local to the inflate branch.
            NewsItemTag item_tag =(NewsItemTag)convertView.getTag();

            displayProfile(holder, user_name, item.from_id, user_photo_OnClickListener,user_photo);
            displayRetweet(holder, item.copy_owner_id, item_tag, item.copy_text);

            View show_all_button=convertView.findViewById(R.id.show_all_button);
            // Hidden on every bind so a recycled row never keeps the button; cropLongText may show
            // it again for long text.
            show_all_button.setVisibility(View.GONE);

            if (item.text != null && item.text.length() > 0) {

                SpannableStringBuilder span_str = new SpannableStringBuilder(item.text);
                NewsCursorAdapter.spannableLink(span_str, activity, false);

                // Replies are never cropped. Cropping runs before the reply prefix is inserted, so
                // the prefix is added to the already cropped text and is never cut off.
                if (collapse_news&&!item.type.equals("reply"))
                    NewsCursorAdapter.cropLongText(span_str, show_all_button, open_news, item.date, this, item_tag);

                if(item.type.equals("reply")) {
                    String reply_str=activity.getString(R.string.reply) +": ";
                    span_str.insert(0, reply_str);
                    // The bold span covers only the inserted prefix, from 0 to its length.
                    span_str.setSpan(new StyleSpan(Typeface.BOLD), 0, reply_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.tv_posts_news_text.setVisibility(View.VISIBLE);
                holder.tv_posts_news_text.setText(span_str);
            } else {
                holder.tv_posts_news_text.setVisibility(View.GONE);
            }
            String ago_string = Helper.getAgo(activity, item.date);
            holder.tv_posts_news_ago.setText(ago_string);


            NewsCursorAdapter.displayCommentsCount(holder, item.comment_count, true);

            item_tag.i_like=item.user_like;
            NewsCursorAdapter.displayLikeCount(item.like_count, item_tag.i_like, holder.likes_view, holder.tv_posts_news_like_count, holder.likes_heart, true);
            NewsCursorAdapter.displayRepostsCount(holder, item.reposts_count, true, item.user_reposted);

            // The tag holds ids as strings; SearchedNewsClickHelper parses them back with
            // Long.parseLong.
            item_tag.user_id=String.valueOf(item.from_id);
            item_tag.post_id=String.valueOf(item.post_id);
            item_tag.wall_owner_id=String.valueOf(item.source_id);
            item_tag.type=item.type;
            item_tag.text=item.text;
            item_tag.date=item.date;
            // Posts and copies keep post_id, and every other type keeps comment_id, e.g. a reply
            // with post_id 10 and comment_id 55 gets _id 55, which the click helper puts into its
            // browser link.
            if ("post".equals(item_tag.type)||"copy".equals(item_tag.type))
                item_tag._id=item.post_id;
            else item_tag._id=item.comment_id;

            ArrayList<Attachment> attachments = item.attachments;

            ViewGroup attachments1=(ViewGroup)convertView.findViewById(R.id.attachments1);
            ViewGroup attachments2=(ViewGroup)convertView.findViewById(R.id.attachments2);

            attachmentsHelper.displayAttachments(null, item_tag, holder, String.valueOf(item.post_id), String.valueOf(item.from_id), attachments, activity, holder.photo_container, holder.links_container, attachments1, attachments2, null);


            displayOnlineState(convertView, item.from_id);

            View threads_counter=convertView.findViewById(R.id.threads_counter);
            threads_counter.setVisibility(View.GONE);

            NewsCursorAdapter.displayViews(item.views, holder);
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
        return convertView;
    }

    private void displayOnlineState(View v, long from_id)
    {
        User user=user_cache.get(from_id);
        View vOnline= v.findViewById(R.id.img_online);
        vOnline.setVisibility(user!=null && user.online ? View.VISIBLE: View.GONE);
    }
/**
 * Both owner fields are cleared first so a recycled row's tag never keeps the previous item's
 * repost owner. A negative id is a group found under its negated id, a positive id is a user, and
 * an owner missing from the maps still shows the name layout with an empty name.
 */
public void displayRetweet(ViewHolder holder, Long copy_owner_id, NewsItemTag tag, String copy_text){
    tag.copy_owner_group=null;
    tag.copy_owner_user=null;
    if (copy_owner_id!=null&&copy_owner_id!= 0L) {
        String original_name = "";

        if (copy_owner_id < 0) {
            Group copy_owner_group = group_cache.get(copy_owner_id * -1);
            if (copy_owner_group != null)
                original_name = copy_owner_group.name;
            tag.copy_owner_group = copy_owner_group;
        } else {
            User copy_owner_user = user_cache.get(copy_owner_id);
            if (copy_owner_user != null)
                original_name = copy_owner_user.first_name + " " + copy_owner_user.last_name;
            tag.copy_owner_user = copy_owner_user;
        }
        holder.original_name.setText(original_name);
        holder.original_name_layout.setVisibility(View.VISIBLE);
    } else holder.original_name_layout.setVisibility(View.GONE);
    // Shown only for non-empty text; null and "" both hide the view.
    if (copy_text!=null&&copy_text.length()!=0){
        holder.copy_text.setVisibility(View.VISIBLE);
        holder.copy_text.setText(copy_text);
    } else holder.copy_text.setVisibility(View.GONE);
}

/**
 * A positive id shows the passed name and photo, which are null when the user was not in the page.
 * Zero or negative ids are looked up as groups; a missing group leaves a blank name and the stub
 * avatar. The id is stored on the avatar under R.id.img_user_photo for the click listener.
 */
public void displayProfile(ViewHolder holder, String user_name, long from_id, View.OnClickListener user_photo_OnClickListener, String user_photo){
    if (from_id>0) {
        holder.tv_posts_news_user_name.setText(user_name);
            KApplication.getImageLoader().DisplayImage(user_photo, holder.img_posts_news_user_photo, true, 90, Helper.getAvaStubId(), true);
    }
        else
        {
        Group group = group_cache.get(from_id * -1);
        if (group != null) {
            holder.tv_posts_news_user_name.setText(group.name);
            KApplication.getImageLoader().DisplayImage(group.photo_medium, holder.img_posts_news_user_photo, true, 90, Helper.getAvaStubId(), true);
        }
        else
            {
            holder.tv_posts_news_user_name.setText("");
            holder.img_posts_news_user_photo.setImageResource(Helper.getAvaStubId());
            }
        }
        holder.img_posts_news_user_photo.setOnClickListener(user_photo_OnClickListener);
    holder.img_posts_news_user_photo.setTag(R.id.img_user_photo,from_id);
}

    /**
     * Saves the clicked author from the maps to the local database before
     * NewsCursorAdapter.profileClick runs, e.g. a tag of -50 saves group 50. A missing tag returns
     * before profileClick is called.
     */
    private View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long from_id=(Long)v.getTag(R.id.img_user_photo);
            if(from_id!=null&&from_id>0){
                User user=user_cache.get(from_id);
                if (user!=null) KApplication.db.createOrUpdateUser(user, false);
            }
            else if (from_id==null) return;
            else {
                Group group=group_cache.get(from_id*-1);
                if (group!=null) KApplication.db.createOrUpdateGroup(group, false);
            }
            NewsCursorAdapter.profileClick(v,activity);
        }
    };
}
