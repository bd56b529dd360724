/*
 * Binds a list of Video objects to grid item views for a list or grid widget. getView fills in the
 * title, description, duration and thumbnail for each item. It then shows either download progress
 * (when displayDownloadStates is set) or view and like counts. It also shows a mark for items
 * whose entry in downloadStates is 2. The layout is picked only when a view is first inflated, so
 * a recycled view keeps the layout chosen at that time.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.video_cache.VideoCacheService;

public class VideoListAdapter extends BaseAdapter {
    /**
     * Replaced wholesale by displayNewData; the adapter keeps the caller's list reference rather
     * than its own copy.
     */
    ArrayList<Video> items = new ArrayList<Video>();
    private Activity activity;
    private boolean show_counts_views = false;
    public boolean displayDownloadStates = false;
    /**
     * Keyed by owner_id + "_" + vid and read on every bind: a missing key or 0 shows the cache
     * hint, 1 shows progress, 2 shows the downloaded mark, 3 shows the not-available text, and any
     * other value hides all download texts.
     */
    public HashMap<String, Integer> downloadStates = new HashMap<String, Integer>();

    public VideoListAdapter(Activity context) {
        activity = context;
    }

    /**
     * Reads the Video that getView stored as the thumbnail's tag, and casts the adapter's activity
     * to BaseActivity for playback.
     */
    private View.OnClickListener videoPreviewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Video video = (Video) view.getTag();
            VideoLogic.fetchAndPlay(video.vid, video.owner_id, null, (BaseActivity) activity);
        }
    };

    private void displayDownloadState(View view, Video video) {
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        final LinearLayout progressValues = (LinearLayout) view.findViewById(R.id.download_progress_values);
        final TextView progressValuesSizes = (TextView) view.findViewById(R.id.download_progress_sizes);
        final TextView progressValuesPercents = (TextView) view.findViewById(R.id.download_progress_percents);
        final TextView downloadStateText = (TextView) view.findViewById(R.id.download_state_text);

        // For example, owner_id 5 and vid 7 give the key "5_7", the same format getView uses for
        // the downloaded mark.
        final String downloadKey = video.owner_id + "_" + video.vid;
        int downloadState = 0;
        if (downloadStates.containsKey(downloadKey)) {
            downloadState = downloadStates.get(downloadKey);
        }
        switch (downloadState) {
            case 0: {
                progressBar.setVisibility(View.GONE);
                progressValues.setVisibility(View.GONE);
                downloadStateText.setVisibility(View.VISIBLE);
                downloadStateText.setText(R.string.watch_to_add_to_cache);
            }
            break;

            case 1: {
                progressBar.setVisibility(View.VISIBLE);
                progressValues.setVisibility(View.VISIBLE);
                downloadStateText.setVisibility(View.GONE);
                // Live numbers are written only for the video the cache service is currently
                // downloading; the null check keeps the comparison from running when no download
                // is active.
                if (
                        VideoCacheService.currentDownloadId != null
                                && video.vid == VideoCacheService.currentDownloadId
                        ) {
                    progressBar.setMax(VideoCacheService.currentLength);
                    progressBar.setProgress(VideoCacheService.currentProgress);
                    // Example: progress 512000 and length 1024000 bytes give "500/1000 KB"; the
                    // division truncates to whole kilobytes.
                    progressValuesSizes.setText((VideoCacheService.currentProgress / 1024) + "/" + (VideoCacheService.currentLength / 1024) + " KB");
                    // Multiplying by 100L moves the arithmetic into long, so large byte counts do
                    // not overflow. A zero length yields 0% instead of dividing by zero; 512000 of
                    // 1024000 yields 50%.
                    progressValuesPercents.setText(
                            ""
                                    + (VideoCacheService.currentLength == 0
                                        ? 0L
                                        : (VideoCacheService.currentProgress * 100L / VideoCacheService.currentLength)
                                      )
                                    + "%"
                    );
                }
            }
            break;

            // Handles state 2 and any unknown value; the downloaded mark for state 2 is set
            // separately in getView.
            default: {
                progressBar.setVisibility(View.GONE);
                progressValues.setVisibility(View.GONE);
                downloadStateText.setVisibility(View.GONE);
            }
            break;

            // Placing this case after default is legal Java: a value of 3 still matches here and
            // not the default branch.
            case 3: {
                progressBar.setVisibility(View.GONE);
                progressValues.setVisibility(View.GONE);
                downloadStateText.setVisibility(View.VISIBLE);
                downloadStateText.setText(R.string.cache_not_available);
            }
            break;
        }
    }

    /**
     * Swaps in the new list and asks attached views to rebind.
     */
    public void displayNewData(ArrayList<Video> v) {
        items = v;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the video's vid as the row id.
        return items.get(position).vid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any Throwable while binding is reported, and the view is returned in whatever state
        // binding had reached.
        try {
            if (convertView == null) {
                int res = R.layout.video_grid_object;
                if (displayDownloadStates) {
                    res = R.layout.video_grid_object_downloads;
                }
                convertView = LayoutInflater.from(activity).inflate(res, parent, false);
            }
            final Video video = items.get(position);
            ((TextView) convertView.findViewById(R.id.video_title)).setText(video.title);
            final TextView descriptionTextView = ((TextView) convertView.findViewById(R.id.video_description));
            if (Helper.isNotEmpty(video.description)) {
                descriptionTextView.setText(video.description);
                descriptionTextView.setVisibility(View.VISIBLE);
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }
            ((TextView) convertView.findViewById(R.id.video_duration)).setText(Helper.getDurationTextBySeconds(video.duration));
            // Packs five values for the row into the view's plain tag, alongside the whole Video
            // stored under the R.id.object key.
            convertView.setTag(new Object[]{
                    video.vid, video.owner_id, video.player, Video.getVideoUrl(video.owner_id, video.vid), video.user_likes
            });

            convertView.setTag(R.id.object, video);

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            String imageUrl = video.image;
            // Thumbnail width of 130 dp, converted to pixels and passed to the image loader.
            int width = Helper.getDIP(130.0);
            // Large and extra-large screens load the bigger preview image.
            if (KApplication.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                imageUrl = video.image_big;
            }
            KApplication.getImageLoader().DisplayImage(imageUrl, image, true, width, R.drawable.default_video_preview, false);
            image.setTag(video);
            image.setOnClickListener(videoPreviewClick);

            if (displayDownloadStates) {
                displayDownloadState(convertView, video);
            } else {
                ((TextView) convertView.findViewById(R.id.videoviews)).setText(activity.getText(R.string.views) + ": " + Integer.toString(video.views));

                View likeLayout = convertView.findViewById(R.id.like);
                // Likes appear only after showLikeCounts has been called and only when the count
                // is positive; otherwise the whole block is hidden.
                if (show_counts_views && video.like_count > 0) {
                    likeLayout.setVisibility(View.VISIBLE);
                    TextView likeCount = (TextView) convertView.findViewById(R.id.like_count);
                    ImageView likeImage = (ImageView) convertView.findViewById(R.id.like_image);
                    likeCount.setText(String.valueOf(video.like_count));
                    // user_likes is a boxed value, so null counts as not liked and gets the grey
                    // filter.
                    if (video.user_likes != null && video.user_likes.equals(true)) {
                        likeImage.setColorFilter(ColorTheme.getColorTheme().getLikeColor());
                    } else {
                        likeImage.setColorFilter(0xffBBBBBB);
                    }
                } else {
                    likeLayout.setVisibility(View.GONE);
                }
            }

            // Display download flag
            final View downloadedMarkVideo = convertView.findViewById(R.id.download_mark);
            // Runs for both layouts, so a fully downloaded video (state 2) is marked even when
            // progress is not displayed.
            final String downloadKey = video.owner_id + "_" + video.vid;
            if (
                    downloadStates.containsKey(downloadKey)
                    && downloadStates.get(downloadKey) == 2
            ) {
                downloadedMarkVideo.setVisibility(View.VISIBLE);
            } else {
                downloadedMarkVideo.setVisibility(View.GONE);
            }

        } catch (Throwable t) {
            Helper.reportError(t);
        }
        return convertView;
    }

    /**
     * One-way switch with no notifyDataSetChanged call, so it affects only views bound afterwards.
     */
    public void showLikeCounts() {
        show_counts_views = true;
    }
}
