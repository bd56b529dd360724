/*
 * Builds one list row per attachment chunk, a string that getView classifies by keyword (links
 * first, then "audio_playlist", then other keywords in a fixed order) into an integer type. The
 * matched keyword is stripped by getChunkDataByType, and the remainder is split on "_" into an
 * owner id and an attachment id. When both parse, the ids are looked up in KApplication.db to fill
 * the title, subtitle, duration and thumbnail. Otherwise the row shows a fixed label for location,
 * forwarded messages, link or poll. getStubByType supplies the placeholder icon shown before any
 * thumbnail loads.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Album;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.api.AudioAlbum;
import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.Video;

public class AttachmentsAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Raw attachment chunks. Each row's position indexes this list, and its size is the row count.
     */
    private ArrayList<String> attachments;
    /**
     * Read by the same position as attachments, but only as a fallback source of a Photo when the
     * database has no record for a photo chunk.
     */
    private ArrayList<Object> attachments_objects;

    /**
     * These keywords are matched as substrings in getView and removed from the chunk in
     * getChunkDataByType, so both methods must keep the same type numbers.
     */
    private final String photo_str = "photo";
    private final String audio_str = "audio";
    private final String video_str = "video";
    private final String location_str = "location:";
    private final String wall_str = "wall";
    private final String forward_messages_str = NewMessageActivity.FORWARD_MESSAGES_PREFIX;
    private final String doc_str = "doc";
    private final String poll_str = "poll";
    private final String link_str = "link";
    private final String album_str = "album";
    private final String audio_playlist_str = "audio_playlist";

    public AttachmentsAdapter(Activity activity, ArrayList<String> attachments, ArrayList<Object> attachments_objects){
        this.attachments = attachments;
        this.activity = activity;
        this.attachments_objects = attachments_objects;
    }

    /**
     * Removes every occurrence of the type's keyword, leaving the id part. Link type 7 and
     * unmatched type -1 return the chunk unchanged. For example, "photo-1_2" becomes "-1_2".
     */
    private String getChunkDataByType(String chunk, int type) {
        if (type == 0) {
            return chunk.replace(photo_str, "");
        } else if (type == 1) {
            return chunk.replace(audio_str, "");
        } else if (type == 2) {
            return chunk.replace(video_str, "");
        } else if (type == 3) {
            return chunk.replace(location_str, "");
        } else if (type == 4) {
            return chunk.replace(wall_str, "");
        } else if (type == 5) {
            return chunk.replace(forward_messages_str, "");
        } else if (type == 6) {
            return chunk.replace(doc_str, "");
        } else if (type == 8) {
            return chunk.replace(poll_str, "");
        } else if (type == 9) {
            return chunk.replace(album_str, "");
        }  else if (type == 10) {
            return chunk.replace(audio_playlist_str, "");
        }

        return chunk;
    }

    /**
     * Maps a type to a placeholder icon. Audio and audio playlist share the themed audio icon. Any
     * other value, including -1, yields 0.
     */
    private int getStubByType(int type) {
        if (type == 0)
            return R.drawable.photo_default;
        else if (type == 1)
            return AudioListAdapter.getAudioIconByTheme(true);
        else if (type == 10)
            return AudioListAdapter.getAudioIconByTheme(true);
        else if (type == 2)
            return R.drawable.photo_default;
        else if (type == 3)
            return R.drawable.location_map;
        else if (type == 4)
            return R.drawable.photo_default;
        else if (type == 5)
            return R.drawable.photo_default;
        else if (type == 6)
            return R.drawable.file_icon;
        else if (type == 7)
            return R.drawable.link_icon;
        else if (type == 8)
            return R.drawable.stats_bars;
        else if (type == 9)
            return R.drawable.photo_default;

        return 0;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object getItem(int position) {
        // A position equal to the list size returns null instead of throwing, even though getCount
        // never counts that extra position.
        if (position == attachments.size())
            return null;
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for that extra position, matching getItem.
        if (position == attachments.size())
            return -1;
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.song_list_item_one_line, parent, false);
        }

        String chunk = this.attachments.get(position);

        // Stays -1 when no keyword matches. The row then shows the raw chunk as its title with no
        // icon resource.
        int type = -1;

        // The order of these checks matters. "audio_playlist" contains "audio", so it must be
        // tested before it. Since the checks look for substrings, any other chunk holding an
        // earlier keyword takes that type. Links are tested first, so a keyword in a URL is ignored.
        if (chunk.startsWith("http") || chunk.equals(link_str))
            type = 7;
        else if (chunk.contains(audio_playlist_str))
            type = 10;
        else if (chunk.contains(photo_str))
            type = 0;
        else if (chunk.contains(audio_str))
            type = 1;
        else if (chunk.contains(video_str))
            type = 2;
        else if (chunk.contains(location_str))
            type = 3;
        else if (chunk.contains(wall_str))
            type = 4;
        else if (chunk.contains(forward_messages_str))
            type = 5;
        else if (chunk.contains(doc_str))
            type = 6;
        else if (chunk.contains(poll_str))
            type = 8;
        else if (chunk.contains(album_str))
            type = 9;

        String chunkData = getChunkDataByType(chunk, type);
        // Example: "photo-1_2" is stripped to "-1_2" and split into ["-1", "2"], giving owner_id
        // -1 and attachment_id 2.
        String[] elems = chunkData.split("_");

        Long owner_id = null;
        Long attachment_id = null;

        // Location and poll chunks are never parsed as ids. For other types, both leading parts
        // must parse as longs, otherwise both ids stay null and the row falls through to the fixed
        // labels in the else branch.
        if ((type != 3) && elems.length >= 2 && type != 8) {
            try {
                owner_id = Long.parseLong(elems[0]);
                attachment_id = Long.parseLong(elems[1]);
            } catch (Exception e) {
                owner_id = null; attachment_id = null;
            }
        }

        ImageView icon = (ImageView)convertView.findViewById(R.id.audio_icon);
        // Every field is reset here because convertView may be a recycled row still holding an
        // earlier attachment's text and image.
        icon.setImageResource(getStubByType(type));

        TextView title = (TextView)convertView.findViewById(R.id.title);
        title.setText(chunk);
        TextView artist = (TextView)convertView.findViewById(R.id.artist);
        artist.setText("");
        TextView duration = (TextView)convertView.findViewById(R.id.duration);
        duration.setText("");

        String image_url = null;

        if (owner_id != null && attachment_id != null){
            if (type == 0) {
                title.setText(activity.getText(R.string.blog_post_image));
                // A database hit supplies the caption and image URL. On a miss, the URL comes from
                // the parallel attachments_objects entry.
                Photo photo = KApplication.db.fetchPhotoFull(attachment_id, owner_id);

                if (photo != null) {
                    artist.setText(photo.phototext);
                    image_url = photo.src;
                }
                else {
                    try {
                        // A missing index or an entry that is not a Photo throws here. The
                        // exception is swallowed, so image_url stays null and the stub icon
                        // remains.
                        image_url = ((Photo)attachments_objects.get(position)).src;
                    } catch (Exception e) {}
                }
            } else if (type == 1){
                Audio audio = KApplication.db.fetchAudio(attachment_id, owner_id);
                if (audio != null) {
                    title.setText(audio.title);
                    artist.setText(audio.artist);
                    // A duration of zero or less leaves the duration field blank.
                    if (audio.duration > 0)
                        duration.setText(Helper.getDurationTextBySeconds(audio.duration));
                }
                else {
                    title.setText(activity.getText(R.string.audio));
                }
            } else if (type == 2){
                Video video = KApplication.db.fetchVideo(attachment_id, owner_id);
                if (video != null){
                    title.setText(video.title);
                    artist.setText(video.description);
                    if (video.duration > 0)
                        duration.setText(Helper.getDurationTextBySeconds(video.duration));
                    image_url = video.image;
                }
                else {
                    title.setText(activity.getText(R.string.video));
                }
            } else if (type == 4){
                title.setText(activity.getText(R.string.wall_post));
            } else if (type == 6){
                title.setText(R.string.document);
                Document doc = KApplication.db.fetchDoc(attachment_id, owner_id);
                if (doc != null){
                    artist.setText(doc.title);
                } else {
                    artist.setText("");
                }
            } else if (type == 9){
                Album album = KApplication.db.fetchAlbum(attachment_id, owner_id);
                if (album != null) {
                    title.setText(album.title);
                    artist.setText(album.description);
                } else {
                    title.setText(activity.getText(R.string.album));
                    artist.setText("");
                }
            }  else if (type == 10){
                // Unlike the other fetch calls, this one takes the owner id first and the playlist
                // id second.
                AudioAlbum playlist = KApplication.db.fetchAudioAlbum(owner_id, attachment_id);
                if (playlist != null) {
                    title.setText(playlist.title);
                    artist.setText(activity.getText(R.string.audio_playlist));
                } else {
                    title.setText(activity.getText(R.string.audio_playlist));
                }
            }
            // Only photo and video rows can set image_url. All other rows keep their stub icon.
            if (image_url != null){
                KApplication.getImageLoader().DisplayImage(image_url, icon, true,
                        90, R.drawable.photo_default, false);
            }
        } else {
            // Reached when the ids did not parse, including every location, poll and link chunk.
            if (type == 3){
                title.setText(activity.getText(R.string.location));
                artist.setText("");
            } else if (type == 5){
                // Appends the stripped chunk data in parentheses after the label.
                title.setText(activity.getText(R.string.forwarded_messages) + "(" + chunkData + ")");
                artist.setText("");
            } else if (type == 7){
                title.setText(activity.getText(R.string.link_url));
                // The subtitle shows the full original chunk, which for links is the URL itself.
                artist.setText(this.attachments.get(position));
            } else if (type == 8){
                title.setText(activity.getText(R.string.polls));
                artist.setText("");
            }
        }

        return convertView;
    }
}
