/*
 * Builds the list rows for album comments. Each row shows the author's avatar and name from the
 * user or group cache, linkified text with smileys, likes, the date, attachments, any reply target
 * and a thumbnail of the commented photo. The adapter keeps its own copy of the comments, and
 * displayData replaces it. Photos come from a map shared with the activity. Every row is tagged
 * with a CommentTag that the activity reads on click. Destroy releases the attachment helper and
 * the activity reference.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.utils.GroupCache;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.User;

public class AlbumCommentsAdapter extends BaseAdapter {
    private ArrayList<Comment> mItems;
    /**
     * The map shared with the activity is not copied, so photos added later appear when rows are
     * rebound.
     */
    private HashMap<Long, Photo> mPhotos;
    private AttachmentsHelper attachmentsHelper;
    private UserCache userCache = new UserCache();
    private GroupCache groupCache = new GroupCache();
    private String hint;
    private BaseActivity mActivity;
    /**
     * The big-photos setting is read once, when the adapter is created.
     */
    private boolean big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();

    public AlbumCommentsAdapter(BaseActivity activity, HashMap<Long, Photo> photos) {
        mActivity = activity;
        mItems = new ArrayList<Comment>();
        mPhotos = photos;
        // Attachments are sized 155 on tablets and 95 otherwise.
        int attachment_dimension=KApplication.isTablet?155:95;
        attachmentsHelper=new AttachmentsHelper(mActivity, big_photos, 0, true, 0, attachment_dimension, 8);
        attachmentsHelper.linkMargins=false;
        // The prefix is joined with the author's name to build the avatar content description.
        hint = KApplication.current.getString(R.string.user_avatar_hint) + " ";
    }

    public void Destroy() {
        // The activity detaches this adapter from its list before calling Destroy.
        mActivity=null;
        attachmentsHelper.destroy();
    }

    public void displayData(ArrayList<Comment> list){
        // Copies the given comments into a fresh list; a null list leaves the adapter empty.
        mItems.clear();
        if(list!=null)
            mItems.addAll(list);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        // Positions past the end give null here and -1 from getItemId.
        if(position<mItems.size())
            return mItems.get(position);
        else
            return null;
    }

    public long getItemId(int position) {
        if(position<mItems.size())
            return mItems.get(position).cid;
        else
            return -1;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        // Recycled row views are reused, and only new rows are inflated.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.attachmentsrow_album_comments, parent, false);
        }
        try {
            ImageView iv_image = (ImageView) rowView.findViewById(R.id.iv_image);
            TextView tv_name = (TextView) rowView.findViewById(R.id.tv_name);
            TextView tv_text = (TextView) rowView.findViewById(R.id.tv_text);

            Comment msg = (Comment) getItem(position);
            String name="";
            Long from_id = msg.from_id;
            // A positive from_id is looked up as a user and any other value as a group, using the
            // id unchanged. If the author is not cached, the stub avatar and an empty name are
            // shown.
            if(from_id>0) {
                User u = userCache.get(from_id);
                if(u!=null) {
                    KApplication.getImageLoader().DisplayImage(u.photo_medium_rec, iv_image, true, 90, Helper.getAvaStubId(), true);
                    name = u.first_name + " " + u.last_name;
                }else{
                    iv_image.setImageResource(Helper.getAvaStubId());
                }
            }else{
                Group g = groupCache.get(from_id);
                if(g!=null) {
                    name = g.name;
                    KApplication.getImageLoader().DisplayImage(g.photo_medium, iv_image, true, 90, Helper.getAvaStubId(), true);
                }else{
                    iv_image.setImageResource(Helper.getAvaStubId());
                }
            }
            tv_name.setText(name);
            iv_image.setContentDescription(hint + name);

            String text=msg.message;
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            // Link spans are added before smileys are parsed, so both end up in the text.
            Linkify.addWebLinks(sb);
            NewsCursorAdapter.spannableLink(sb, mActivity, false);
            tv_text.setText(SmileHelper.getSmiledText(mActivity, sb)); //парсим смайлики
            // Comments with empty text hide the text view, so the row collapses.
            if(TextUtils.isEmpty(text)){
                tv_text.setVisibility(View.GONE);
            }else{
                tv_text.setVisibility(View.VISIBLE);
            }
            iv_image.setOnClickListener(user_photo_OnClickListener);
            // Stores the author id so the avatar click listener can choose between a profile and a
            // group.
            iv_image.setTag(R.id.tag_from_id, msg.from_id);

            TextView tv_like_count = (TextView) rowView.findViewById(R.id.tv_like_count);
            View v_like = rowView.findViewById(R.id.v_like);
            ImageView iv_like = (ImageView) rowView.findViewById(R.id.iv_like);
            NewsCursorAdapter.displayLikeCount(msg.like_count, msg.user_like, v_like, tv_like_count, iv_like, true);
            Long comment_id = msg.cid;
            // Carries the id, the text, the like state and the Comment object itself for the
            // activity's menu.
            CommentTag commentTag = new CommentTag();
            commentTag.comment_id = comment_id;
            commentTag.message = text;
            commentTag.like = msg.user_like;
            commentTag.comment = msg;
            rowView.setTag(commentTag);

            TextView tv_date=(TextView)rowView.findViewById(R.id.tv_date);
            long date=msg.date;
            tv_date.setText(Helper.getAgo(mActivity, date));

            ViewGroup attachments_container = (ViewGroup)rowView.findViewById(R.id.attachments_container);
            LinearLayout ll_attach_and_repost = (LinearLayout) rowView.findViewById(R.id.ll_attach_and_repost);
            ViewGroup links_container = (ViewGroup)rowView.findViewById(R.id.links_container);
            ViewGroup media_container = (ViewGroup)rowView.findViewById(R.id.media_container);
            attachmentsHelper.displayAttachments(null, null, null, null, null, msg.attachments, mActivity, attachments_container, ll_attach_and_repost, links_container, media_container, null);


            TextView tv_reply = (TextView)rowView.findViewById(R.id.tv_reply);
            // A reply_to_uid of 0 means the comment is not a reply; a positive value is a user and
            // a negative value is a group. An uncached target leaves the name blank.
            if(msg.reply_to_uid!=0) {
               //имя отвечаемого
               String reply_name="";
               if(msg.reply_to_uid>0) {
                   User uu = userCache.get(msg.reply_to_uid);
                   if(uu!=null)
                       reply_name = uu.first_name + " " + uu.last_name;
               }else{
                   Group g = groupCache.get(msg.reply_to_uid);
                   if(g!=null)
                       reply_name = g.name;
               }
               tv_reply.setText(mActivity.getText(R.string.reply_to_full) + ": " + reply_name);
               tv_reply.setVisibility(View.VISIBLE);
            }else
               tv_reply.setVisibility(View.GONE);




            ImageView iv_photo = (ImageView) rowView.findViewById(R.id.iv_photo);
            Photo photo = null;
            // Without a cached photo, the stub is shown and the tag and listener are cleared, so a
            // recycled row cannot open a previous row's photo.
            if(mPhotos.containsKey(msg.pid))
                photo = mPhotos.get(msg.pid);
            if (photo != null) {
                // Thumbnails are sized 260 on tablets and 130 otherwise.
                int imsize = KApplication.isTablet ? 260 : 130;
                KApplication.getImageLoader().DisplayImage(photo.src_big, iv_photo, true, imsize, R.drawable.photo_stub, false);
                iv_photo.setTag(photo);
                iv_photo.setOnClickListener(photoClickListener);
            } else {
                iv_photo.setImageResource(R.drawable.photo_stub);
                iv_photo.setTag(null);
                iv_photo.setOnClickListener(null);
            }
        } catch(Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return rowView;
    }

    private View.OnClickListener user_photo_OnClickListener=new View.OnClickListener() {
        public void onClick(View view) {
            Long from_id = (Long)view.getTag(R.id.tag_from_id);
            // Positive ids open a user profile; for a negative id, the group page opens with the
            // id negated.
            if(from_id>0)
                NewsCursorAdapter.ShowProfile(Long.toString(from_id), mActivity);
            else
                NewsCursorAdapter.ShowGroup(-from_id, mActivity);
        }
    };

    private View.OnClickListener photoClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            // The Photo object was stored as the view's tag in getView.
            NotificationsAdapter.photoClick(v, mActivity);
        }
    };

}
