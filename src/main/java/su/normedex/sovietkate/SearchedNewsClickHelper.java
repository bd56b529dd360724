/*
 * Handles taps on search result rows using the NewsItemTag that SearchedNewsAdapter fills.
 * newsItemClick opens posts and copies straight in WallMessageActivity and shows a menu for any
 * other type. Menu entries carry codes 3, 4 and 5, which the dialog listener maps to copying the
 * text, opening the item in a browser, or opening the post through showWallPostFromNews.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import su.normedex.sovietkate.api.WallMessage;

public class SearchedNewsClickHelper {
    private static void createContextMenuSearchedNewsItem(final NewsItemTag tag, final SearchActivity activity){
        final ArrayList<MenuItemDetails> menus=new ArrayList<>();
        // The menu differs per tag: the open entry needs a non-empty post_id and the browser entry
        // appears only for replies.
        if (!Helper.empty(tag.post_id))  menus.add(new MenuItemDetails(R.string.open_in_new,5));
        menus.add(new MenuItemDetails(R.string.copy_text, 3));
        if (tag.type.equals("reply")) menus.add(new MenuItemDetails(R.string.open_in_browser, 4));

        if (menus.size()==0)return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // which is a position in this tag's list, so it is mapped back to a
                            // code; e.g. for a reply with a post_id, position 2 is code 4.
                            int code = menus.get(which).code;
                            switch (code) {
                                case 3:
                                    Helper.copyText(tag.text, activity);
                                    break;
                                case 4:
                                    Helper.openUrlInBrowser("http://m.vk.com/wall" + tag.wall_owner_id + "_" + String.valueOf(tag._id), activity);
                                    break;
                                case 5:
                                    showWallPostFromNews(tag, activity, false);
                                    break;
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            Helper.reportError(ex);
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }
    public static void newsItemClick(final NewsItemTag tag, final SearchActivity activity){
        if (tag==null||activity==null)
            return;
        // type must not be null here, since equals is called on it.
        if (tag.type.equals("post")||tag.type.equals("copy")) {
            showWallPostFromNews(tag, activity, true);
            return;
        }
        SearchedNewsClickHelper.createContextMenuSearchedNewsItem(tag, activity);
    }

    private static void showWallPostFromNews(NewsItemTag tag, Activity activity, boolean open_in_this){
        Intent intent = new Intent();
        intent.setClass(activity, WallMessageActivity.class);
        WallMessage post=new WallMessage();
        // The string ids come from SearchedNewsAdapter; a value that is not a number throws
        // NumberFormatException.
        post.id=Long.parseLong(tag.post_id);
        // Opening in this screen addresses the post by author id and passes the text along;
        // otherwise it uses the wall owner id taken from the item's source_id.
        if (open_in_this){
            post.to_id=Long.parseLong(tag.user_id);
            post.text=tag.text;
        }
        else post.to_id=Long.parseLong(tag.wall_owner_id);
        intent.putExtra("post", post);
        intent.putExtra("cache_post", false);
        activity.startActivity(intent);
    }
}
