// Replacement for felipecsl's GifImageView (not served): an ImageView that decodes the GIF bytes it
// is given with Android's own decoder (android.graphics.Movie) and shows its frames, one every 40 ms,
// between startAnimation and stopAnimation. Where Movie decodes nothing, it shows the first frame
// as BitmapFactory decodes it.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView implements Runnable {
    private static final int FRAME_MS = 40;
    private Movie movie;
    private Bitmap frame;
    private boolean animating;
    private long start;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            movie = null;
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }
        frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        start = System.currentTimeMillis();
        showFrame(0);
        if (animating)
            post(this);
    }

    public void startAnimation() {
        if (animating)
            return;
        animating = true;
        start = System.currentTimeMillis();
        post(this);
    }

    public void stopAnimation() {
        animating = false;
        removeCallbacks(this);
    }

    public void clear() {
        stopAnimation();
        movie = null;
        frame = null;
        setImageBitmap(null);
    }

    @Override
    public void run() {
        if (!animating || movie == null)
            return;
        int duration = movie.duration();
        showFrame(duration > 0 ? (int) ((System.currentTimeMillis() - start) % duration) : 0);
        postDelayed(this, FRAME_MS);
    }

    private void showFrame(int time) {
        movie.setTime(time);
        frame.eraseColor(0);
        movie.draw(new Canvas(frame), 0, 0);
        setImageBitmap(frame);
    }
}
