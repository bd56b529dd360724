/*
 * Posts a video file as a multipart form with OkHttp and returns the server's JSON reply. Content
 * Uris are resolved to file paths through the media store. needHttpClient tells callers when this
 * path applies: only on API level 10 with an https URL.
 */
package su.normedex.sovietkate.photoupload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.UploadProgressDisplayerToNotification;

public class HttpClientUploader {

	/**
	 * Reads the media store's data column for the Uri; getColumnIndexOrThrow throws if the column
	 * is absent, and the cursor is closed in every case.
	 */
	static String getRealPathFromURI(Context context, Uri contentUri) {
	    Cursor cursor = null;
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	static boolean needHttpClient(String url) {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 && url.startsWith("https");
	}
	
	static JSONObject upload(Uri uri, String uploadServerUrl, UploadProgressDisplayerToNotification displayer) throws IOException, JSONException {
		File sourceFile = uriToFile(uri);
        Log.i("Kate.HttpClientUploader", "file=" + sourceFile);
        // The progress total is the file's length in bytes.
        displayer.setTotalAmount(sourceFile.length());
        
        RequestBody formBody = new MultipartBuilder()
		    .type(MultipartBuilder.FORM)
		    .addFormDataPart("video_file", sourceFile.getName(), RequestBody.create(MediaType.parse("video/mpeg"), sourceFile))
		    .build();
        
        Request request = new Request.Builder()
        .url(uploadServerUrl)
        .post(formBody)
        .build();
        
        OkHttpClient client = new OkHttpClient();
        // execute is synchronous and blocks the calling thread until the server answers.
        Response response = client.newCall(request).execute();
		// OkHttp treats codes 200 to 299 as successful. Any other status closes the body and
		// throws IOException; otherwise the whole body is parsed as one JSON object.
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("Unexpected code " + response);
		}
        
		String responseText = response.body().string();
		JSONObject res = new JSONObject(responseText);
		return res;
	}

	private static File uriToFile(Uri uri) {
		if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
		    return new File(uri.getPath());
		else
			return new File(getRealPathFromURI(KApplication.current, uri));
	}
}
