/*
 * Finds how many degrees a photo must be rotated and produces a rotated copy. getOrientation picks
 * the source by URI scheme: EXIF tags for file URIs and the media store's orientation column for
 * content URIs. fixOrientation(Uri, int) decodes the image, rotates it through the Bitmap overload
 * and writes it to PhotoChooser's temp file as a JPEG. Errors are reported through Helper and end
 * in a neutral result: 0 degrees, the unrotated bitmap or the original URI.
 */
package com.elvaza.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.photoupload.PhotoChooser;

public class PhotoOrientationHelper {

    /**
     * Rotates by the given degrees into a new filtered bitmap, and 0 returns the same instance. On
     * failure the unrotated input comes back, so the result alone does not show whether rotation
     * happened.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, int orientation) {
        try {
            if (orientation == 0)
                return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return bitmap;
    }
    
    /**
     * @param orientation градусы
     * @return uri на новый файл, либо исходный uri при ошибке
     */
    public static Uri fixOrientation(Uri uri, int orientation){
        InputStream is=null;
        try {
            is=KApplication.current.getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(is, null, null);
            // An undecodable stream is reported with the URI text, and the finally block still
            // closes the stream.
            if (b==null){
                Helper.reportError(new Exception(uri!=null?uri.toString():"uri is null"));
                return uri;
            }
            Helper.closeStream(is);
            b = fixOrientation(b, orientation);
            
            // Even with orientation 0 the image is re-encoded as JPEG at quality 90 into the temp
            // file, so on success the returned URI points at that file, not at the source.
            File f = PhotoChooser.getTempFile();

            FileOutputStream fOut = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.close();
            return Uri.fromFile(f);                
        }catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }  
        finally{
            Helper.closeStream(is);
        }
        return uri;
    }

    /**
     * @return градусы
     */
    public static int getOrientation(Uri uri){
        try {
            // Schemes other than file and content give 0. A URI without a scheme makes equals
            // throw, which the catch below also turns into 0.
            if (uri.getScheme().equals("file"))
                return getOrientationFromFile(uri);
            if (uri.getScheme().equals("content"))
                return getOrientationFromProvider(KApplication.current, uri);
        }catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }   
        return 0;
    }
    
    public static int getOrientationFromFile(Uri uri) throws IOException{
        String fileName = new File(uri.getPath()).getAbsolutePath();
        ExifInterface ef = new android.media.ExifInterface(fileName);
        int orientation = ef.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Log.i("Kate.PhotoOrientationHelper", "Orientation from file=" + orientation);
        // Only the three pure-rotation EXIF values map to degrees. Normal, missing (defaulted to
        // normal), mirrored and transposed values all give 0.
        switch (orientation) {
                case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
        } 
        return 0;
    }
    
    public static int getOrientationFromProvider(Context context, Uri photoUri){
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

            int orientation = 0;
            // An empty result leaves 0; otherwise the column value is returned as it is, already
            // in degrees.
            if (cursor.moveToFirst()) {
                orientation = cursor.getInt(0);
            }
            Log.i("Kate.PhotoOrientationHelper", "Orientation from ContentProvider=" + orientation);
            return orientation;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }        
    }
    
    

}
