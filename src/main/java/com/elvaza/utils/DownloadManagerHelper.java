/*
 * Queues a document download through the system DownloadManager into a documents folder on
 * external storage, once write permission is held. downloadDoc builds the request, sets its
 * destination, title, completion notification and, when the extension maps to one, a MIME type. It
 * then enqueues the request and shows a long toast naming the download folder. The static
 * reflection helper is also used by the update downloader.
 */
package com.elvaza.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;

public class DownloadManagerHelper{

     /**
      * Returns null for a null or empty extension, or when MimeTypeMap knows no type for it. The
      * caller then leaves the request's MIME type unset.
      */
     private String getMimeType(String ext){
        String type = null;

        if(ext != null && ext.length()!=0) {

            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type =  mime.getMimeTypeFromExtension(ext);
        }

        return type;
    }

    /**
     * Looks up setNotificationVisibility by reflection, so calling code does not link to the
     * method directly. Any reflection failure is printed and the request keeps its default
     * visibility.
     */
    static void setNotificationVisibilityWithReflection(DownloadManager.Request req, int visibility) {
        Method method = null;
        try {
            method = DownloadManager.Request.class.getMethod("setNotificationVisibility", int.class);
            method.invoke(req, visibility);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void downloadDoc(String url, String name, String ext, Activity activity) {
        try {
            // Without storage permission the method requests it with request code 100 and returns.
            // Nothing is queued, so the caller must call again after the grant.
            if (ContextCompat.checkSelfPermission(KApplication.current,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return;
            }

            DownloadManager downloadManager = (DownloadManager) KApplication.current.getSystemService(Context.DOWNLOAD_SERVICE);

            // On SDK 10 and lower the URL is switched from https to http before the request is
            // built.
            if(android.os.Build.VERSION.SDK_INT<=10){
                url = url.replace("https://","http://");
           }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            // Creates the documents folder under external storage before the request is pointed
            // into it.
            File root = new File(Environment.getExternalStorageDirectory()+ ExtraFeatures.getFolderDocs());
            if(!root.exists()){
                root.mkdirs();
            }
            request.setDestinationInExternalPublicDir(ExtraFeatures.getFolderDocs(), name);
            request.setTitle(name);

            if (android.os.Build.VERSION.SDK_INT >= 11) {
                DownloadManagerHelper.setNotificationVisibilityWithReflection(request, DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            String mime = getMimeType(ext);
            if(mime != null) {
                request.setMimeType(mime);
            }
            downloadManager.enqueue(request);
            String path = KApplication.current.getApplicationContext().getString(R.string.folder_to_downloads) + " KateDownloads";
            Toast toast;
            toast = Toast.makeText(KApplication.current.getApplicationContext(), path, Toast.LENGTH_LONG);
            toast.show();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

}
