/*
 * Fills a ListView from a list of comment rows and page-status rows. A comment row uses the
 * post_comment layout with avatar, name, text, likes, date, attachments and a reply line.
 * Empty-page, loading-page and show-all-replies rows use comment_page. Names and avatars come from
 * the user and group caches, with positive ids for users and negative ids for groups. The static
 * parseProfileLinks(Comment) fills a comment's reply fields from mention markup in its text, and
 * removeProfileLinks strips that markup. Destroy clears the activity and releases the attachments
 * helper.
 */
package su.normedex.sovietkate;

import android.app.Activity;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.normedex.sovietkate.api.Comment;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.data.PageCommentList;
import su.normedex.sovietkate.data.PageCommentList.CommentData;

public class CommentListAdapter extends BaseAdapter{
    private Activity activity;
    /**
     * Held by reference and read on every call, so changes to the list show up in the rows after
     * the adapter is notified.
     */
    ArrayList<PageCommentList.CommentData> list;

    UserCache userCache = new UserCache();
    GroupCache groupCache = new GroupCache();
    /**
     * Read once here from NewsCursorAdapter; a later change to that setting does not affect this
     * adapter.
     */
    boolean big_photos;

    /**
     * Matches mention markup. For "[id123:bp-45_678|Name]", group 1 is "id", group 2 is "123",
     * group 3 is ":bp-45_678", group 4 is "678" and group 5 is "Name". Without the ":bp-" part,
     * groups 3 and 4 are null. The lazy group 5 stops at the first "]".
     */
    private static String pattern_string = "\\[(id|club)(\\d*)(:bp-\\d*_(\\d*))?\\|(.*?)\\]";
    private static Pattern pattern = Pattern.compile(pattern_string);
    /**
     * Prefix for avatar content descriptions, followed by the shown name.
     */
    String hint;

    AttachmentsHelper attachmentsHelper;


    public CommentListAdapter(ArrayList<PageCommentList.CommentData> list, BaseActivity a){
        activity = a;
        this.list = list;
        big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
        // The helper receives the same indent that getView applies to grouped replies.
        attachmentsHelper = new AttachmentsHelper(a, big_photos, 0+getGroupedOffset(), true, 0, 21, 8);
        attachmentsHelper.linkMargins = false;
        hint = KApplication.current.getString(R.string.profile_with_colon) + " ";
    }

    public void Destroy(){
        activity = null;
        attachmentsHelper.destroy();
    }

    /**
     * Indent in dip for rows with a positive offset: 30 on tablets, 20 otherwise.
     */
    int getGroupedOffset(){
        if (KApplication.isTablet) return 30;
        return 20;
    }

    /**
     * Replaces each mention with its display text, e.g. "hi [club5|Page]" becomes "hi Page". Null
     * or empty input comes back unchanged; on an error it is reported and the text replaced so far
     * is returned.
     */
    public static String removeProfileLinks(String message){
        try {
            if (TextUtils.isEmpty(message)) return message;

            Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                String src = matcher.group(0);
                // String.replace swaps every copy of the same markup at once, while the matcher
                // keeps scanning the original string, so later matches of already replaced text
                // change nothing.
                message = message.replace(src, matcher.group(5));
            }
        }catch (Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
        return message;
    }

    /**
     * Produces the same plain text as removeProfileLinks.
     */
    public static String parseProfileLinks(String message){
        try {
            if (TextUtils.isEmpty(message)) return message;

            Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                String src = matcher.group(0);
                message = message.replace(src, matcher.group(5));
            }
        }catch (Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
        return message;
    }

    /**
     * Only mentions that have the ":bp-" part count as replies; plain mentions are skipped. The
     * last reply mention ends up in reply_to_uid, reply_to_cid and reply_to_user_name. Each
     * earlier reply mention is moved into replyCids and replyUsers when a later one is found, if
     * it had a nonzero cid and a name.
     */
    public static void parseProfileLinks(Comment comment){
        try {
            if (TextUtils.isEmpty(comment.message)) return;

            boolean have_reply = false;
            Matcher matcher = pattern.matcher(comment.message);
            while (matcher.find()) {
                String link = matcher.group(3);
                if (!TextUtils.isEmpty(link)) {
                    // On the first reply match have_reply is still false, so nothing is moved; the
                    // two lists are created only when a second reply appears.
                    if (have_reply){
                        if (comment.replyCids==null) {
                            comment.replyCids = new ArrayList<String>();
                            comment.replyUsers = new ArrayList<String>();
                        }
                        if (comment.reply_to_cid != 0 && comment.reply_to_user_name!=null) {
                            comment.replyCids.add(Long.toString(comment.reply_to_cid));
                            comment.replyUsers.add(comment.reply_to_user_name);
                        }
                    }

                    // An empty id, as in "[id:bp-1_2|Name]", makes parseLong throw; the catch
                    // reports it and stops, and fields set by earlier matches stay in place.
                    comment.reply_to_uid = Long.parseLong(matcher.group(2));
                    if ("club".equals(matcher.group(1))) {
                        // Groups are stored as negative ids, e.g. "club5" gives -5; getView and
                        // the avatar click listener rely on this sign.
                        comment.reply_to_uid *= -1;
                    }
                    if (!TextUtils.isEmpty(matcher.group(4))) {
                        comment.reply_to_cid = Long.parseLong(matcher.group(4));
                    }
                    comment.reply_to_user_name = matcher.group(5);
                    have_reply = true;
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled views apart by layout: 0 for comments, 1 for every
        // page-status row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (list.get(position).type==CommentData.ItemType.COMMENT) return 0;
        else return 1;
    }

    public View getView(int position, View inView, ViewGroup parent){
        View vi = inView;

        final int type = getItemViewType(position);

        final CommentData cd  = list.get(position);

        // A recycled view already has the right layout for this type, because getItemViewType
        // separates them.
        if(inView == null){
            if (type==0) vi = LayoutInflater.from(activity).inflate(R.layout.post_comment, parent, false);
            else vi = LayoutInflater.from(activity).inflate(R.layout.comment_page, parent, false);
        }

        String user_name = "";
        String first_name = "";

        // Any error while filling a row is reported and the partly filled view is still returned,
        // so one bad row does not stop the list.
        try {
            if (list.get(position).type == CommentData.ItemType.COMMENT) {

                final Comment comment = cd.comment;
                final Long user_id = comment.from_id;

                ImageView iv = (ImageView) vi.findViewById(R.id.comment_icon);
                // Deleted comments get a fixed label and avatar. Positive ids are looked up in
                // userCache and the rest in groupCache; a cache miss leaves the name empty and
                // shows the stub avatar.
                if (comment.deleted){
                    user_name = activity.getString(R.string.deleted);
                    iv.setImageBitmap(Helper.getDeletedAva());
                }else
                if (user_id > 0) {
                    User user = userCache.get(user_id);
                    if (user != null) {
                        KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, iv, true, 90, Helper.getAvaStubId(), true);
                        first_name = user.first_name;
                        user_name = first_name + " " + user.last_name;
                    } else {
                        iv.setImageResource(Helper.getAvaStubId());
                    }
                } else {
                    Group group = groupCache.get(user_id);
                    if (group != null) {
                        user_name = group.name;
                        KApplication.getImageLoader().DisplayImage(group.photo_medium, iv, true, 90, Helper.getAvaStubId(), true);
                    } else {
                        iv.setImageResource(Helper.getAvaStubId());
                    }
                }
                TextView name = (TextView) vi.findViewById(R.id.commented_name);
                name.setText(user_name);
                iv.setContentDescription(hint+user_name);


                TextView commented_text = (TextView) vi.findViewById(R.id.commented_text);
                String message = comment.message;
                SpannableStringBuilder message_buffer = new SpannableStringBuilder(message);
                Linkify.addWebLinks(message_buffer);
                NewsCursorAdapter.spannableLink(message_buffer, activity, false);
                commented_text.setText(SmileHelper.getSmiledText(activity, message_buffer));
                // Visibility is set both ways because a recycled view may have been hidden for an
                // earlier row.
                if (TextUtils.isEmpty(message)) {
                    commented_text.setVisibility(View.GONE);
                } else {
                    commented_text.setVisibility(View.VISIBLE);
                }

                // Deleted comments get no click listener and no stored id, so a recycled view
                // keeps no id from an earlier row.
                if (comment.deleted){
                    iv.setOnClickListener(null);
                    iv.setTag(R.id.comment_open_user_id, null);
                }else{
                    iv.setOnClickListener(user_photo_OnClickListener);
                    iv.setTag(R.id.comment_open_user_id, user_id);
                }


                TextView vl = (TextView)vi.findViewById(R.id.like_btn_text);
                View v = vi.findViewById(R.id.light_bar);
                ImageView iv_like_btn = (ImageView) vi.findViewById(R.id.like_btn_image);
                int likes_count = comment.like_count;
                boolean user_likes = comment.user_like;
                NewsCursorAdapter.displayLikeCount(likes_count, user_likes, v, vl, iv_like_btn, true);

                Long cid = comment.cid;
                // The CommentTag on the row exposes the comment's id, author and text to other
                // handlers; user_name holds only the first name, which is empty for groups and
                // deleted comments.
                CommentTag tag = new CommentTag();
                tag.comment_id = cid;
                tag.user_id = user_id;
                tag.user_name = first_name;
                tag.message = message;
                tag.like = user_likes;
                tag.comment = comment;
                vi.setTag(tag);


                TextView date = (TextView)vi.findViewById(R.id.date_today_yestoday);
                long current_date = comment.date;
                date.setText(Helper.getAgo(activity, current_date));

                //attachments
                ViewGroup photo_list = (ViewGroup)vi.findViewById(R.id.photos);
                LinearLayout container = (LinearLayout)vi.findViewById(R.id.for_link);
                ViewGroup audio_list = (ViewGroup)vi.findViewById(R.id.audios);
                ViewGroup doc_list = (ViewGroup)vi.findViewById(R.id.docs);

                attachmentsHelper.displayAttachments(null, null, null, null, null, comment.attachments, activity, photo_list, container, audio_list, doc_list, null);


                //reply
                TextView reply_text = (TextView) vi.findViewById(R.id.comment_reply);
                // A nonzero reply_to_uid, set by parseProfileLinks, marks a reply. The name is
                // looked up fresh in the caches instead of using reply_to_user_name, so a cache
                // miss shows only the label.
                if (comment.reply_to_uid!=0){
                    String reply_to_user_name = "";
                    if (comment.reply_to_uid >0){
                        User user = userCache.get(comment.reply_to_uid);
                        if (user != null) {
                            reply_to_user_name = user.first_name + " " + user.last_name;
                        }
                    }else{
                        Group group = groupCache.get(comment.reply_to_uid);
                        if (group != null) {
                            reply_to_user_name = group.name;
                        }
                    }
                    reply_text.setText(activity.getText(R.string.comment) + ": " + reply_to_user_name);
                    reply_text.setVisibility(View.VISIBLE);
                }else{
                    reply_text.setVisibility(View.GONE);
                }

                // Rows with a positive offset are indented as grouped replies; padding is reset to
                // 0 otherwise because the view may be recycled.
                if (cd.offset>0) vi.setPadding(Helper.getDIP(getGroupedOffset()),0,0,0);
                else vi.setPadding(0, 0, 0, 0);

            }else if (list.get(position).type == CommentData.ItemType.EMPTY_PAGE){
                TextView label_page_number = (TextView) vi.findViewById(R.id.label_page_number);
                // page_number is zero-based, so the label shows it plus one, e.g. 0 shows page 1.
                label_page_number.setText(activity.getString(R.string.label_empty_page, cd.page_number+1));
            }
            else if (list.get(position).type == CommentData.ItemType.LOADING_PAGE){
                    TextView label_page_number = (TextView) vi.findViewById(R.id.label_page_number);
                    label_page_number.setText(activity.getString(R.string.label_loading_page, cd.page_number + 1));
            }
            else if (list.get(position).type==CommentData.ItemType.SHOW_ALL_REPLIES){
                TextView label_page_number = (TextView) vi.findViewById(R.id.label_page_number);
                label_page_number.setText(R.string.show_all_replies);
            }
        }catch (Throwable t){
            t.printStackTrace();
            Helper.reportError(t);
        }

        return vi;
    }

    View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long uid = (Long)v.getTag(R.id.comment_open_user_id);
            // Positive ids open a profile; otherwise the id is negated to get the group id, e.g.
            // -5 opens group 5.
            if (uid > 0) NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
            else NewsCursorAdapter.ShowGroup(-uid, activity);
        }
    };


}
