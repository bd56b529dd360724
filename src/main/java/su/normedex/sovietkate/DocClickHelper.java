/*
 * Shows and handles the actions for a single document: a plain tap goes straight to openDoc with
 * download set, while createContextMenu builds a variable list of MenuItemDetails and dispatches
 * the chosen entry by its code. Delete and rename change the local KApplication.db row and the
 * server through KApplication.session on a background thread, then report back through
 * DocClickHelperCallback. Renaming runs showEditDocDialog first and then editDoc, which keeps the
 * progress bar on from before the request until either its error or its ready callback. Every path
 * that lower-cases the title needs a non-null title.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.elvaza.utils.DownloadManagerHelper;

import java.util.ArrayList;

import su.normedex.sovietkate.session.Callback;

public class DocClickHelper {

    /**
     * Lets the hosting screen refresh its list after a local change; both methods may be skipped,
     * because callback can be null.
     */
    public interface DocClickHelperCallback {
        void docDeleted();
        void docEdited();
    }

    private BaseActivity context;
    private DocClickHelperCallback callback;

    public DocClickHelper(BaseActivity context, DocClickHelperCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Tap handler: passes download=true and no access key, so images and GIFs open in viewers and
     * everything else is downloaded.
     */
    public void click(String url, String title, String ext, long doc_id, long owner_id, String preview_url) {
        openDoc(url, title, ext, true, doc_id, owner_id, null, preview_url);
    }

    public void click(String url, String title, String ext, long doc_id, long owner_id, String access_key, String preview_url) {
        openDoc(url, title, ext, true, doc_id, owner_id, access_key, preview_url);
    }

    public boolean createContextMenu(long doc_id, long owner_id, String url, String title, String ext, boolean edit, String access_key, String preview_url) {

        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add( new MenuItemDetails(R.string.label_download, 1));
        menuItems.add( new MenuItemDetails(R.string.label_open, 2));
        // "Add" appears only when the document's owner differs from the id parsed from the
        // session's getMid(); the parse throws if getMid() is not numeric.
        if (owner_id != Long.parseLong(KApplication.session.getMid())) {
            menuItems.add(new MenuItemDetails(R.string.label_add, 5));
        }
        menuItems.add(new MenuItemDetails(R.string.label_copy_link, 4));
        menuItems.add(new MenuItemDetails(R.string.label_send, 7));
        // Edit and Delete are appended last and only when the caller passes edit=true.
        if (edit) {
            menuItems.add(new MenuItemDetails(R.string.label_edit, 6));
            menuItems.add(new MenuItemDetails(R.string.label_delete, 3));
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(context)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list's order changes with the conditions above, so the clicked
                        // position is mapped back to the item's fixed code rather than switched on
                        // directly.
                        switch (menuItems.get(which).code) {
                            case 1:
                                new DownloadManagerHelper().downloadDoc(url, fixTitle(title, ext), ext, context);
                                break;
                            case 2:
                                // Open passes download=false, so non-image, non-GIF documents go
                                // to the browser instead of the download manager.
                                openDoc(url, title, ext, false, doc_id, owner_id, access_key, preview_url);
                                break;
                            case 3:
                                deleteDoc(doc_id, owner_id);
                                break;
                            case 4:
                                Helper.copyDocLink(owner_id, doc_id, context);
                                break;
                            case 5:
                                GifViewActivity.addToMyDocs(owner_id, doc_id, access_key, context);
                                break;
                            case 6:
                                showEditDocDialog(doc_id, owner_id, title);
                                break;
                            case 7:
                                GifViewActivity.sendToFriend(owner_id, doc_id, access_key, context);
                                break;
                        }
                    }
                });

        if (menuItems.size() > 0) {
            AlertDialog dialog = adb.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        return menuItems.size() > 0;
    }

    private Callback callback_delete = new Callback(this.context) {
        @Override
        public void ready(Object obj) {
        }
    };

    private void deleteDoc(final long doc_id, final long owner_id) {
        // The local row is removed and the listener notified before the server call starts, so the
        // list updates at once whatever the server replies.
        KApplication.db.deleteDoc(doc_id, owner_id);
        if (callback != null) callback.docDeleted();
        new Thread(){
            public void run() {
                // Runs off the UI thread; callback_delete's ready does nothing, so the server's
                // answer is not used.
                KApplication.session.deleteDoc(doc_id, owner_id, callback_delete, context);
            }
        }.start();
    }

    private void editDoc(final long owner_id, final long doc_id, final String title) {
        Callback edit_callback = new Callback(context) {
            @Override
            public void error(Throwable e) {
                super.error(e);
                context.showProgressBar(false);
            }

            @Override
            public void ready(Object obj) {
                // ready is expected to receive a Boolean; the local title changes only when it is
                // true, and the progress bar is hidden either way.
                boolean success = (Boolean) obj;
                if (success) {
                    KApplication.db.updateDocTitle(doc_id, owner_id, title);
                    if (callback != null) callback.docEdited();
                }
                context.showProgressBar(false);
            }
        };
        context.showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.editDoc(owner_id, doc_id, title, null, edit_callback, context);
            }
        }.start();
    }

    private String fixTitle(String title, String ext) {
        // Appends ".gif" to GIF documents whose title lacks it, case-insensitively: title "clip",
        // ext "gif" gives "clip.gif"; "Clip.GIF" is returned unchanged.
        if ("gif".equalsIgnoreCase(ext) && ! title.toLowerCase().endsWith(".gif")) {
            return title + ".gif";
        }
        return title;
    }

    // Images open in the photo viewer, GIFs in the GIF viewer; other documents are downloaded or opened in the browser
    private void openDoc(String url, String title, String ext, boolean download, long doc_id, long owner_id, String access_key, String preview_url) {
        if (download) {
            // An image is recognised by either the title suffix or ext. Example: title "scan", ext
            // "JPG" opens the photo viewer in both branches.
            if (title.toLowerCase().endsWith(".jpg") || title.toLowerCase().endsWith(".png") || title.toLowerCase().endsWith(".jpeg") ||
                    "jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext)) {
                Helper.openPhoto(url, context, title, preview_url);
            } else {
                // Example: title "report.pdf", ext "pdf" is downloaded under its own title; from
                // the menu's Open (download=false) the same document opens its URL in the browser.
                if (!"gif".equalsIgnoreCase(ext) && !title.toLowerCase().endsWith(".gif")) {
                    new DownloadManagerHelper().downloadDoc(url, fixTitle(title, ext), ext, context);
                } else {
                    GifViewActivity.startGifActivity(context, title, url, doc_id, owner_id, access_key);
                }
            }
        } else {
            if (title.toLowerCase().endsWith(".jpg") || title.toLowerCase().endsWith(".png") || title.toLowerCase().endsWith(".jpeg") ||
                    "jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext)) {
                Helper.openPhoto(url, context, title, preview_url);
            } else if (!"gif".equalsIgnoreCase(ext) && !title.toLowerCase().endsWith(".gif")) {
                Helper.openUrlInBrowser(url, context);
            } else {
                GifViewActivity.startGifActivity(context, title, url, doc_id, owner_id, access_key);
            }
        }
    }

    private void showEditDocDialog(final long doc_id, final long owner_id, String title) {
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_message, null);
        final EditText et_message = (EditText) layout.findViewById(R.id.et_message);
        et_message.setHint(R.string.edit_doc_title_hint);
        // The current title is prefilled with the cursor placed at its end; a null title leaves
        // only the hint.
        if (title != null) {
            et_message.setText(title);
            et_message.setSelection(title.length(), title.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.edit_doc_title)
                .setView(layout)
                .setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String text = et_message.getText().toString();
                        if (Helper.isNotEmpty(text)) {
                            // Titles longer than 128 characters are cut to their first 128 before
                            // the request; text that Helper.isNotEmpty rejects only shows a toast
                            // and sends nothing.
                            if (text.length() > 128) text = text.substring(0, 128);
                            editDoc(owner_id, doc_id, text);
                        } else {
                            context.displayToast(R.string.error_short_text);
                        }
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
