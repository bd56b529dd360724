/*
 * Downloads an APK through the system DownloadManager into the public Downloads directory and
 * opens the package installer once that download finishes. downloadDoc enqueues the request,
 * stores its id in download_id and only then registers the completion receiver. The receiver
 * queries that id and, on success, passes the local URI to startInstallation. An instance tracks
 * one download at a time, since a second call overwrites download_id.
 */
package com.elvaza.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;

public class DownloadManagerUpdateHelper {

    /**
     * Zero until downloadDoc enqueues. Each new call replaces it.
     */
    long download_id;
    /**
     * ACTION_DOWNLOAD_COMPLETE fires for every finished download, hence the filter by download_id.
     * The receiver unregisters once its download succeeds, fails or is no longer listed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(download_id);
                    DownloadManager manager = (DownloadManager) KApplication.current.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = manager.query(query);
                    try {
                    // An empty cursor means the download is no longer listed, so the receiver
                    // unregisters. A status other than success or failure leaves it registered for
                    // a later broadcast.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            startInstallation(uriString);
                            KApplication.current.unregisterReceiver(receiver);
                        } else if (DownloadManager.STATUS_FAILED == status) {
                            KApplication.current.unregisterReceiver(receiver);
                        }
                    } else {
                        KApplication.current.unregisterReceiver(receiver);
                    }
                    } finally {
                        // The cursor is closed on every path, including when installation or
                        // unregistering throws.
                        c.close();
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    };

    private void startInstallation(String uriString) {
        Uri uri = Uri.parse(uriString);
        if ("file".equals(uri.getScheme()) && Build.VERSION.SDK_INT>=24) {
            File file = new File(uri.getPath());
            uri = FileProvider.getUriForFile(KApplication.current, "su.normedex.sovietkate.provider", file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the activity is started from the application context. The
        // read grant lets the installer open a content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        KApplication.current.startActivity(intent);
    }

    public void downloadDoc(String url, String name) {
        try {
            DownloadManager manager = (DownloadManager) KApplication.current.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            File downloadedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
            // Any earlier file with the same name in Downloads is deleted first, so the new
            // download targets that exact path. The result of delete is ignored.
            downloadedFile.delete();

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                DownloadManagerHelper.setNotificationVisibilityWithReflection(request, DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            request.setMimeType("application/vnd.android.package-archive");

            download_id = manager.enqueue(request);
            // Registering after enqueue means download_id is already set when the receiver handles
            // a broadcast.
            KApplication.current.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
}
