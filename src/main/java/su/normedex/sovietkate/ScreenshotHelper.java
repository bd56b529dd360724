package su.normedex.sovietkate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves a picture of what the screen shows (the conversation) as a PNG in the photo save folder.
 */
public class ScreenshotHelper {

	public static void makeScreenshot(Activity activity) {
		if (activity == null)
			return;
		FileOutputStream out = null;
		try {
			View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));

			String name = "screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
			File file = new File(PhotoSaver.getSaveDir(), name);
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			bitmap.recycle();

			new PhotoSaver.MyMediaScannerClient(activity.getApplicationContext(), file.getAbsolutePath());
			Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.photo_save_to) + "\n" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			Toast.makeText(activity.getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		} finally {
			Helper.closeStream(out);
		}
	}
}
