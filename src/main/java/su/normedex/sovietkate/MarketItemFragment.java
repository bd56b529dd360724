/*
 * Shows one market item: its photos, title, description with web links, price, the owning group's
 * wiki link and contact button, and a like counter with a comments button. The item either arrives
 * serialized in the arguments or, when it is absent, is fetched on a background thread by owner
 * and item id. That same thread also requests the owning group when the local database has no
 * contact id for it. Both callbacks redraw through displayDataOnUiThread, which reruns displayData
 * on the current view. A like flips the local item state at once and sends the add or delete
 * request on its own thread.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.utils.Linkify;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.MarketItem;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.theme.ColorTheme;

public class MarketItemFragment extends BaseFragment {
    MarketItem item;
    long item_id = 0;
    long owner_id = 0;

    /**
     * Receives the getMarketItem result and keeps its first entry. An empty list leaves item as it
     * was. It then hides the progress bar and redraws.
     */
    Callback callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object data) {
            ArrayList<MarketItem> items = (ArrayList<MarketItem>) data;
            if (items.size() > 0) {
                item = items.get(0);
            }

            showProgressBar(false);
            displayDataOnUiThread();
        }
    };

    /**
     * Stores the first returned group in the local database and redraws, because displayData reads
     * the wiki and contact fields from that database and not from this result. An empty result
     * changes nothing.
     */
    Callback groupCallback = new Callback(getActivity()) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object data) {
            ArrayList<Group> groups = (ArrayList<Group>) data;
            if (groups.size() == 0) {
                return;
            }
            Group group = groups.get(0);
            KApplication.db.createOrUpdateGroup(group, false);

            displayDataOnUiThread();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The field initializer called getActivity() before the fragment was attached, when it had
        // no activity to return, so the callback gets it here.
        callback.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These arguments are set by MarketItemActivity from its intent extras.
        item = (MarketItem) getArguments().getSerializable("item");
        item_id = getArguments().getLong("item_id", 0);
        owner_id = getArguments().getLong("owner_id", 0);

        // Fetches only with no item passed and both ids nonzero. A zero id (the default when an
        // extra is missing) disables the request.
        if (item == null && item_id != 0 && owner_id != 0) {
            refreshOnThread();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.market_item, container, false);
        setButtonsBg(v, new int[] { R.id.btn_contact });
        // While a fetch is pending, item is null and the view keeps its layout defaults until the
        // callback redraws it.
        if (item != null) {
            displayData(v);
        }

        return v;
    }

    /**
     * Binds item to the view. The main photo uses the first photo's src_big, or thumb_photo when
     * there are no photos. The remaining photos become 80dp thumbnails in the strip. Each tap
     * passes its own index to the viewer. For example, with 3 photos the main image is index 0 and
     * the strip shows 1 and 2.
     */
    private void displayData(View v) {
        try {
            ImageView iv = (ImageView) v.findViewById(R.id.iv_photo);
            String photo_url = item.thumb_photo;
            if (item.photos != null && item.photos.size() > 0) {
                photo_url = item.photos.get(0).src_big;
            }
            KApplication.getImageLoader().DisplayImage(photo_url, iv, false, 400, 400, AttachmentsHelper.getResIdForNoPhoto4(), false, true, false);
            iv.setOnClickListener(new PhotoClick(0));
            iv.setBackgroundResource(AttachmentsHelper.getResIdForNoPhoto4());

            LinearLayout photos = (LinearLayout) v.findViewById(R.id.photos);
            // displayData can run several times on one view (onCreateView, then each callback), so
            // the strip is cleared first to avoid duplicate thumbnails.
            photos.removeAllViews();
            if (item.photos != null) {
                for (int i = 1; i < item.photos.size(); i++) {
                    Photo photo = item.photos.get(i);
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Helper.getDIP(80), Helper.getDIP(80));
                    lp.setMargins(0, 0, Helper.getDIP(4), 0);
                    photos.addView(imageView, lp);
                    KApplication.getImageLoader().DisplayImage(photo.src, imageView, true, 100, AttachmentsHelper.getResIdForNoPhoto4(), false);
                    imageView.setOnClickListener(new PhotoClick(i));
                }
            }
            // With zero or one photo the strip would be empty, so its holder is hidden.
            if (item.photos == null || item.photos.size() <= 1) {
                View it_rsc_holder = v.findViewById(R.id.it_rsc_holder);
                it_rsc_holder.setVisibility(View.GONE);
            }

            TextView tv_title = (TextView) v.findViewById(R.id.title);
            tv_title.setText(item.title);

            TextView tv_description = (TextView) v.findViewById(R.id.tv_description);
            SpannableStringBuilder str_builder = new SpannableStringBuilder(item.description);
            Linkify.addWebLinks(str_builder);
            tv_description.setText(str_builder);
            tv_description.setMovementMethod(LinkMovementMethod.getInstance());

            TextView tv_price = (TextView) v.findViewById(R.id.tv_price);
            tv_price.setText(item.price_text);

            final TextView tv_wiki = (TextView) v.findViewById(R.id.tv_wiki);
            // The group lookup uses the negated owner id, the same form refreshOnThread passes to
            // getGroups.
            final Group group = KApplication.db.fetchGroupFull(-item.owner_id);
            if (group != null && group.market_wiki != null) {
                tv_wiki.setVisibility(View.VISIBLE);
                tv_wiki.setText(group.market_wiki.title);
                tv_wiki.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The page address joins the item's owner id and the wiki page id with an
                        // underscore.
                        Helper.showWebActivity("http://m.vk.com/page" + item.owner_id + "_" + group.market_wiki.id, group.market_wiki.title, getActivity());
                    }
                });
            }
            else {
                tv_wiki.setVisibility(View.GONE);
            }

            // market_contact_id is a boxed value, so it is checked for null before being compared
            // with zero. A zero id hides the contact button just as a missing one does.
            if (group != null && group.market_contact_id != null && group.market_contact_id != 0) {
                View contact_holder = v.findViewById(R.id.contact_holder);
                contact_holder.setVisibility(View.VISIBLE);
                v.findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MessageThreadActivity.class);
                        intent.putExtra("su.normedex.sovietkate.message_uid", group.market_contact_id);
                        startActivity(intent);
                    }
                });
            }
            else {
                View contact_holder = v.findViewById(R.id.contact_holder);
                contact_holder.setVisibility(View.GONE);
            }

            // The like and comment views are captured here, so updateLikedMarker stays a no-op
            // until the first successful bind.
            v.findViewById(R.id.btn_like).setOnClickListener(likes_OnClickListerer);
            iv_liked_marker = (ImageView) v.findViewById(R.id.iv_liked_marker);
            tv_likes_count = (TextView) v.findViewById(R.id.tv_likes_count);
            btn_comments=(ImageButton)v.findViewById(R.id.btn_comments);
            btn_comments.setOnClickListener(comments_OnClickListerer);

            updateLikedMarker();

        } catch (Exception ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Callbacks arrive on worker threads, and the response may come after the activity is
     * finishing or the view is gone. Both cases are checked before displayData touches views.
     */
    private void displayDataOnUiThread() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = getView();
                    if (v == null) {
                        return;
                    }
                    displayData(v);
                }
            });
        }
    }

    /**
     * The request id is owner and item joined by an underscore, e.g. owner -5 and item 12 give
     * "-5_12". The progress bar is shown on the calling thread before the network work moves to a
     * new thread.
     */
    private void refreshOnThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                String item_ids_list = owner_id + "_" + item_id;
                KApplication.session.getMarketItem(item_ids_list, callback, getActivity());

                // When the database already holds a nonzero contact id for the group, the extra
                // getGroups request is skipped. Otherwise the group is fetched with "market"
                // fields.
                Group group = KApplication.db.fetchGroupFull(-owner_id);
                if (group != null && group.market_contact_id != null && group.market_contact_id != 0) {
                    return;
                }
                ArrayList<Long> uids = new ArrayList<Long>();
                uids.add(-owner_id);
                KApplication.session.getGroups(uids, "market", groupCallback, getActivity());
            }
        }.start();
    }

    /**
     * Opens the photo viewer with the whole photo list and the tapped position.
     */
    class PhotoClick implements View.OnClickListener {
        int index;

        public PhotoClick(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PhotoViewerActrivity.class);
            intent.putExtra("su.normedex.sovietkate.photos", item.photos);
            intent.putExtra("su.normedex.sovietkate.position", index);
            startActivity(intent);
        }
    }

    ImageView iv_liked_marker;
    private TextView tv_likes_count;
    private ImageButton btn_comments;


    /**
     * The request is sent for the opposite of the current state, and then the local count and flag
     * are flipped and redrawn. For example, count 3 with user_likes false sends an add and shows 4
     * as liked.
     */
    private View.OnClickListener likes_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (item == null)
                return;
            setLike(item.owner_id, item.id, !item.user_likes);
            updateLikeCount();
            updateLikedMarker();
        }
    };

    private View.OnClickListener comments_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (item == null) return;
            // 5 is the comments type for market items
            Helper.ShowComments(5,item.id, item.owner_id, getActivity(), item.can_comment);
        }
    };
    /**
     * Runs the add or delete request on a new thread. ready in callback_like does nothing, so the
     * on-screen state already set by updateLikeCount stays as it is.
     */
    void setLike(final Long owner_id, final long product_id, final boolean like) {
        final Callback callback_like = new Callback(getActivity()) {
            @Override
            public void ready(Object data) {
            }
        };
        new Thread() {
            @Override
            public void run() {
                if (like) {
                    KApplication.session.addLike(owner_id, product_id, "market", null, callback_like, getActivity());
                } else {
                    KApplication.session.deleteLike(owner_id, "market", product_id, callback_like, getActivity());
                }
            }
        }.start();
    }

    /**
     * Adjusts the count by the old state before flipping it, so it must run exactly once per
     * toggle. Liked 4 becomes unliked 3.
     */
    private void updateLikeCount() {
        if (item == null)
            return;
        if (item.user_likes) {
            item.like_count--;
        } else {
            item.like_count++;
        }
        item.user_likes = !item.user_likes;
    }
    /**
     * The count is hidden at zero. The marker is tinted with the theme's like color when liked and
     * grey otherwise.
     */
    private void updateLikedMarker() {
        if (item == null || iv_liked_marker == null)
            return;
        if (item.like_count > 0) {
            tv_likes_count.setText(String.valueOf(item.like_count));
            tv_likes_count.setVisibility(View.VISIBLE);
        } else {
            tv_likes_count.setVisibility(View.GONE);
        }
        iv_liked_marker.setColorFilter(item.user_likes ? ColorTheme.getColorTheme().getLikeColor() : 0xffbbbbbb);
    }
}
