/*
 * Offers the sources a photo can be attached from and returns the picks through a Callback.
 * requestPhoto builds a menu whose items carry codes, and each code launches a picker with its own
 * request code: 1001 for the system gallery, 1002 for the camera, 1003 for the internal gallery
 * and 1004 for albums. The host activity or fragment must pass its activity results to this
 * class's onActivityResult, which maps the request code back to selected, selectedFromAlbum or
 * canceled. For the camera, the target file path is kept in shared preferences between launch and
 * result.
 */
package su.normedex.sovietkate.photoupload;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import su.normedex.sovietkate.AlbumsActivity2;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.MenuItemDetails;
import su.normedex.sovietkate.PhotoChooserBucketsActivity;
import su.normedex.sovietkate.PhotoSaver;
import su.normedex.sovietkate.R;

public class PhotoChooser {
    /**
     * Receives results for a picker launched from here. selected gets device images as Uris: one
     * from the gallery or camera, any number from the internal gallery. selectedFromAlbum gets the
     * strings returned by the albums screen. canceled is called for any non-OK result.
     */
    public interface Callback {
        void selected(ArrayList<Uri> photo_sizes);
        void selectedFromAlbum(ArrayList<String> attachmens);
        void canceled();
    }

    public static void requestPhoto(final Activity activity, final android.support.v4.app.Fragment fragment, boolean gallery_internal_enabled, boolean show_from_album, boolean show_from_group_album, final Long group_id)
    {
        final ArrayList<MenuItemDetails> menu_items=new ArrayList<>();
        // Each item stores its code, and the click handler switches on the code at the clicked
        // index, so items can be added or hidden without shifting the mapping. The gallery entry
        // is code 2 (internal) only when both the caller and the user preference allow it;
        // otherwise it is code 0 (system picker).
        if(gallery_internal_enabled && internalGalleryEnabled())
            menu_items.add(new MenuItemDetails(R.string.upload_gallery, 2));
        else
            menu_items.add(new MenuItemDetails(R.string.upload_gallery, 0));
        if(show_from_album)
            menu_items.add(new MenuItemDetails(R.string.upload_from_album, 3));
        if(show_from_group_album)
            menu_items.add(new MenuItemDetails(R.string.upload_from_group_album, 4));
        menu_items.add(new MenuItemDetails(R.string.upload_gallery_camera, 1));
        menu_items.add(new MenuItemDetails(R.string.upload_from_site, 5));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setItems(MenuItemDetails.toArray(menu_items),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(menu_items.get(which).code)
                        {
                            case 0:
                                chooseFromGallery(activity,fragment);
                                reportPhotoAttachment("gallery");
                                break;
                            case 1:
                                getFromCamera(activity,fragment);
                                reportPhotoAttachment("camera");
                                break;
                            case 2:
                                chooseFromInternalGallery(activity, fragment);
                                reportPhotoAttachment("internal gallery");
                                break;
                            case 3:
                                startAlbumsActivity (activity, fragment, false, null);
                                reportPhotoAttachment("my albums");
                                break;
                            case 4:
                                startAlbumsActivity (activity, fragment, true, group_id);
                                reportPhotoAttachment("group albums");
                                break;
                            case 5:
                                Helper.showPhotoLinkDialog(activity,fragment);
                                reportPhotoAttachment("from site");
                                break;
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Only a small sample of events is reported
    private static void reportPhotoAttachment(String type) {
        // The condition holds only when the last three decimal digits of the nanosecond clock are
        // 999.
        if(System.nanoTime()%1000==999)
        {
            Map<String,String> params=new TreeMap<>();
            params.put("type",type);
            FlurryAgent.onEvent("PHOTO_ATTACHMENT", params);
        }
    }

    public static void startAlbumsActivity(Activity activity, android.support.v4.app.Fragment fragment, boolean attach_from_group_enabled, Long group_id)
    {
        Intent data = new Intent(activity, AlbumsActivity2.class);
        // The albums screen opens on the given group's albums or, otherwise, on the current
        // user's, whose id is parsed from the session's mid string. select_mode makes it return
        // picks under request code 1004.
        if(attach_from_group_enabled)
            data.putExtra("su.normedex.sovietkate.owner_id", group_id);
        else
            data.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(KApplication.session.getMid()));
        data.putExtra("su.normedex.sovietkate.select_mode", true);
        startActivity(activity, fragment, data, 1004);
    }

    public static void chooseFromGallery(Activity activity, android.support.v4.app.Fragment fragment) {
        try
        {
            // Any app that handles ACTION_GET_CONTENT for images may answer; if none is installed,
            // the error is reported and nothing is shown.
            Intent data=new Intent(Intent.ACTION_GET_CONTENT);
            data.setType("image/*");
            startActivity(activity, fragment, data,1001);
        }
        catch(ActivityNotFoundException ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }


    public static void chooseFromInternalGallery(Activity activity, android.support.v4.app.Fragment fragment)
    {
        try
        {
            // Without storage permission, the system prompt is shown with request code 100 and
            // this call returns without opening the picker.
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return;
            }

            Intent im =new Intent(activity, PhotoChooserBucketsActivity.class);
            startActivity(activity, fragment,im,1003);
        }
        catch(ActivityNotFoundException ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Wraps a single Uri so that gallery and camera results use the same list form as multi-select
     * results.
     */
    static ArrayList<Uri> makeArray(Uri uri)
    {
        ArrayList<Uri> photo_sizes=new ArrayList<Uri>();
        photo_sizes.add(uri);
        return photo_sizes;
    }

    /**
     * Each branch tests a separate request code, so a code not launched from here falls through
     * without calling the callback.
     */
    public static Uri onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, Callback callback) {
        Uri result=null;

        if(requestCode==1004)
        {
            if (resultCode == Activity.RESULT_OK) {
                callback.selectedFromAlbum(data.getStringArrayListExtra("selected_photos"));
            } else {
                callback.canceled();
            }
        }
        if(requestCode==1003)
        {
            if (resultCode == Activity.RESULT_OK) {
                // The internal gallery returns Parcelables under selected_photos, which
                // arrayToArray converts to Uris.
                callback.selected(arrayToArray(data.getParcelableArrayListExtra("selected_photos")));
            } else {
                callback.canceled();
            }
        }

        if(requestCode==1001)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                callback.selected(makeArray(data.getData()));
            }
            else
            {
                callback.canceled();
            }

        }
        if (requestCode==1002)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                printDebugInfo (data);

                //check saved uri
                File file=new File(getSavedUniquePath());
                if(file.exists())
                {
                    try
                    {
                        // With saving to the gallery turned on, the media scanner is pointed at
                        // the new file; if that throws, the error is reported and the same file is
                        // still passed to the callback.
                        if(saveCameraPhotoToGalley())
                            new PhotoSaver.MyMediaScannerClient(KApplication.current,file.getAbsolutePath());
                        callback.selected(makeArray(Uri.fromFile(file)));
                    }
                    catch (Throwable ex)
                    {
                        Helper.reportError(ex);
                        ex.printStackTrace();
                        callback.selected(makeArray(Uri.fromFile(file)));
                    }

                }
                else
                {
                    callback.selected(makeArray(data.getData()));
                }
            }
            else
            {
                callback.canceled();
            }
        }
        return result;
    }

    /**
     * Every element is cast to Uri, so a Parcelable of a different type throws ClassCastException.
     */
    private static ArrayList<Uri> arrayToArray(ArrayList<Parcelable> array) {
        ArrayList<Uri> result=new ArrayList<Uri>();
        for(Parcelable p:array){
            result.add((Uri)p);
        }
        return result;
    }

    public static File getTempFile() {
        // This is a fixed temp target in the uploads folder of the external cache. The folder is
        // created if needed, and every capture reuses the same image.tmp name.
        File dir=new File(KApplication.current.getExternalCacheDir(),"uploads/");
        dir.mkdirs();
        return new File(dir,"image.tmp");
    }



    static void printDebugInfo (Intent data)
    {
        try
        {
            Log.i("Kate.PhotoChooser","BRAND="+Build.BRAND);
            Log.i("Kate.PhotoChooser","PRODUCT="+Build.PRODUCT);
            Log.i("Kate.PhotoChooser","DEVICE="+Build.DEVICE);
            Log.i("Kate.PhotoChooser","data="+data);
            if(data!=null)
                System.out.println("Kate:PhotoChooser:data.getData()="+data.getData());
        }
        catch (Exception ex0)
        {
            ex0.printStackTrace();
        }
    }

    private static void saveUniquePath(String path) {
        // commit writes synchronously, so the path is stored before the camera is launched and
        // survives if this process is killed while the camera app runs.
        KApplication.current
                .getSharedPreferences("file_for_camera",Context.MODE_PRIVATE).edit()
                .putString("file_for_camera", path).commit();
    }

    private static String getSavedUniquePath() {
        return KApplication.current
                .getSharedPreferences("file_for_camera",Context.MODE_PRIVATE)
                .getString("file_for_camera",null);
    }

    public static void getFromCamera(Activity activity, android.support.v4.app.Fragment fragment) {
        // Without mounted external storage, neither the gallery folder nor the external cache can
        // take the photo, so only a toast is shown.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(activity.getApplicationContext(), R.string.memory_sdcard_error, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            File fileimage=getUniqueFile();
            // When camera photos are not kept, the temp file is deleted first. Otherwise a
            // leftover image from an earlier capture would pass the file.exists check in
            // onActivityResult and be taken as the new result.
            if(!saveCameraPhotoToGalley())
            {
                fileimage=getTempFile();
                fileimage.delete();
            }
            saveUniquePath(fileimage.getAbsolutePath());
            android.content.Intent intent = new android.content.Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            Uri fileuri=Uri.fromFile(fileimage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileuri = FileProvider.getUriForFile(activity, "su.normedex.sovietkate.provider", fileimage);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileuri);
            startActivity(activity, fragment, intent,1002);


        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

    }

    static boolean saveCameraPhotoToGalley()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Keeping camera photos in the gallery is off unless the user turned it on.
        return prefs.getBoolean("camera_save_1", false);
    }

    public static boolean internalGalleryEnabled()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // The internal gallery is offered by default unless the user turned it off.
        return prefs.getBoolean("key_internal_gallery", true);
    }

    static File getUniqueFile() {
        File dir=PhotoSaver.getSaveDir();
        // Names follow yyyyMMdd_HHmmss.jpg in the default locale and time zone, so two captures
        // within the same second map to the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = timeStamp + ".jpg";
        return new File(dir,fileName);

    }

    public static void startActivity(Activity activity, android.support.v4.app.Fragment fragment, Intent data, int requestCode)
    {
        // When a fragment is given, it launches the picker, so the result arrives in the
        // fragment's onActivityResult rather than the activity's.
        if(fragment!=null)
            fragment.startActivityForResult(data, requestCode);
        else
            activity.startActivityForResult(data, requestCode);
    }
}
