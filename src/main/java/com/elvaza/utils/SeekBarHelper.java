/*
 * Tints a SeekBar's progress and thumb with a colour that ThemeColorsHelper derives from the given
 * colour. For the progress drawable it finds the LayerDrawable, either directly or as the current
 * state of a StateListDrawable, and filters its top layer; in any other case it filters the whole
 * drawable. The thumb is tinted in place from API 16 on, and below that it is replaced with a
 * tinted material thumb. Any failure is reported rather than thrown.
 */
package com.elvaza.utils;

import android.annotation.TargetApi;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.design.R;
import android.widget.SeekBar;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class SeekBarHelper {

    public static void setSeekBarColor(SeekBar seekBar, int color) {
        try {
            int seekBarColor = ThemeColorsHelper.getSeekBarColor(color);
            Drawable progress = seekBar.getProgressDrawable();
            if (progress != null) {
                LayerDrawable layerDrawable = null;
                if (progress instanceof LayerDrawable) {
                    layerDrawable = (LayerDrawable) progress;
                } else if (progress instanceof StateListDrawable) {
                    StateListDrawable stateListDrawable = (StateListDrawable) progress;
                    Drawable current = stateListDrawable.getCurrent();
                    // Only the state shown now is tinted; the list's other states keep their
                    // colours.
                    if (current != null && current instanceof LayerDrawable) {
                        layerDrawable = (LayerDrawable) current;
                    }
                }
                if (layerDrawable != null) {
                    int count = layerDrawable.getNumberOfLayers();
                    // The last layer is the progress fill. SRC_IN keeps its shape and replaces its
                    // colour.
                    layerDrawable.getDrawable(count - 1).setColorFilter(seekBarColor, Mode.SRC_IN);
                    // Before API 21 a three-layer drawable also gets its middle layer tinted,
                    // which in the usual background, secondary progress, progress order is the
                    // secondary progress.
                    if (android.os.Build.VERSION.SDK_INT < 21 && count == 3) {
                        layerDrawable.getDrawable(1).setColorFilter(seekBarColor, Mode.SRC_IN);
                    }
                } else {
                    progress.setColorFilter(seekBarColor, Mode.SRC_IN);
                }

            }

            // SeekBar.getThumb exists only from API 16, so older versions load a fresh thumb and
            // set it instead.
            if (android.os.Build.VERSION.SDK_INT > 15) {
                Drawable thumb = SeekBarThumbHelper.getThumb(seekBar);
                if (thumb != null) {
                    thumb.setColorFilter(seekBarColor, Mode.SRC_IN);
                }
            } else {
                Drawable thumb = seekBar.getContext().getResources().getDrawable(R.drawable.abc_seekbar_thumb_material);
                thumb.setColorFilter(seekBarColor, Mode.SRC_IN);
                seekBar.setThumb(thumb);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    @TargetApi(16)
    static class SeekBarThumbHelper {
        public static Drawable getThumb(SeekBar seekBar) {
            return seekBar.getThumb();
        }
    }
}
