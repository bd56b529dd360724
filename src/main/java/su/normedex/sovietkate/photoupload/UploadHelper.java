/*
 * Shrinks a picked image and re-encodes it as a JPEG temp file before upload. resampleImage sniffs
 * the first bytes for WebP and turns the resize option into a pixel limit via getResizeSize. It
 * then reads only the bounds, decodes with subsampling, rescales exactly and writes a quality 90
 * JPEG. Each read opens a fresh stream, and any failure hands back the original uri.
 */
package su.normedex.sovietkate.photoupload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import su.normedex.sovietkate.Helper;

public class UploadHelper {
    /**
     * Compares bytes 8 to 11 with the ASCII tag WEBP that a WebP file carries after its RIFF size.
     * A file under 12 bytes leaves those bytes zero, and an error is reported; both cases give
     * false.
     */
    private static boolean checkWebp(Context context, Uri uri){
        InputStream stream=null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            byte[] buf = new byte[12];
            stream.read(buf);
            if(buf[8]==0x57 && buf[9]==0x45 && buf[10]==0x42 && buf[11]==0x50) {
                return true;
            }
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
        finally {
            Helper.closeStream(stream);
        }
        return false;
    }

    /**
     * Option 1 gives 1280 px and option 2 gives 600 px; any other value, including 0, throws.
     */
    public static int getResizeSize(int resize_option){
        int resize_size;
        switch(resize_option){
            case 1:
                resize_size = 1280;
                break;
            case 2:
                resize_size = 600;
                break;
            default:
                throw new IllegalArgumentException("Incorrect resize_option value");
        }
        return resize_size;
    }

    // WebP input is always re-encoded as JPEG, even when no resize was requested
    static Uri resampleImage(Context context, Uri uri, int resize_option){
        boolean is_webp = checkWebp(context, uri);
        Log.i("Kate.UploadHelper", "is_webp="+is_webp);
        if(is_webp && resize_option==0)
            resize_option=1;
        if(resize_option==0)
            return uri;

        //get image size
        InputStream stream=null;
        InputStream stream1=null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, o);
            Helper.closeStream(stream);
            Log.i("Kate.UploadHelper", "size=" + o.outHeight + " " + o.outWidth);
            double image_width = o.outWidth;
            double image_height = o.outHeight;
            int resize_size = getResizeSize(resize_option);
            // WebP continues even when it is small, so it still gets converted.
            if(!is_webp && (image_width<=resize_size && image_height<=resize_size))
                return uri;
            double fValue = Math.max(image_width, image_height);
            double factor = fValue / (double) resize_size;
            // Sample size is the floor of the ratio, at least 1: 4000x3000 against 1280 gives
            // factor 3.125 and scale 3.
            int scale = (int)Math.floor(factor);
            if(scale<1)
                scale=1;
            // For the 600 limit the sample size drops by one (factor 6.67 gives 5, not 6), so the
            // decoded bitmap stays larger than the target before the filtered rescale.
            if(resize_size<800 && scale>1)
                scale--;
            Log.i("Kate.UploadHelper", "factor="+factor+" scale="+scale);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize=scale;

            stream1 = context.getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(stream1, null, options);
            Helper.closeStream(stream1);
            Log.i("Kate.UploadHelper", "after scale width=" + bm.getWidth() + " height=" + bm.getHeight());

            // Dividing both sides by one factor keeps the aspect ratio: 4000x3000 divided by 3.125
            // is 1280x960.
            if(factor>1){
                int new_height = (int)(image_height/factor);
                int new_width = (int)(image_width/factor);
                try {
                    bm = Bitmap.createScaledBitmap (bm, new_width, new_height, true);
                } catch (Throwable th) {
                    // keep the subsampled bitmap if scaling fails
                }
            }

            File output_file = PhotoChooser.getTempFile();
            FileOutputStream out = new FileOutputStream(output_file);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            uri = Uri.fromFile(output_file);
        }
        catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        finally{
            Helper.closeStream(stream);
            Helper.closeStream(stream1);
        }
        return uri;
    }
}
