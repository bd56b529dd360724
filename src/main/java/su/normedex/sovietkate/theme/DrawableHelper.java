/*
 * Builds drawables from colors passed in: rounded fills for buttons and notification badges, a
 * flat color line, a tinted floating button image, and state-list selectors for phone and tablet
 * tab items. All methods are static and each call returns a new drawable; the only shared state is
 * the fixed button corner radius.
 */
package su.normedex.sovietkate.theme;

import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;

/**
 * Helper to handle drawable backgrounds
 */
public class DrawableHelper {

	/**
	 * Radius in pixels, repeated eight times because RoundRectShape takes an x and a y radius for
	 * each of the four corners.
	 */
	private static float bradius = 3;
	private static float[] button_arr_radius = { bradius, bradius, bradius, bradius,
			bradius, bradius, bradius, bradius };

	public static Drawable getButtonBgDrawable(int color) {
		RoundRectShape rr = new RoundRectShape(button_arr_radius, null, null);
		ShapeDrawable textDrawable = new ShapeDrawable(rr);
		textDrawable.getPaint().setColor(color);
		return textDrawable;
	}

	@SuppressWarnings("deprecation")
	public static Drawable getFloatingActionButtonBgDrawable(int colour) {
		// The image id comes from ThemeColorsHelper, which picks it from BaseActivity.Theme rather
		// than from an argument; SRC_ATOP paints the color only over the image's opaque pixels.
		Drawable d = KApplication.current.getApplicationContext().getResources().getDrawable(ThemeColorsHelper.getFloatingActionButtonBg());
		d.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
		return d;
	}

	public static Drawable getHeaderBottomLineDrawable(int color) {
		return new ColorDrawable(color);
	}

	public static Drawable getNotifyBg(int bgColor, boolean big) {
		// Badge corners use Helper.getDIP(9), or Helper.getDIP(13) when big, cast to int and
		// applied to every corner.
		int r = (int) Helper.getDIP(9);
		if (big) {
			r = (int) Helper.getDIP(13);
		}
		float[] notify_arr_raduis = { r, r, r, r, r, r, r, r };
		RoundRectShape rr = new RoundRectShape(notify_arr_raduis, null, null);
		ShapeDrawable textDrawable = new ShapeDrawable(rr);
		textDrawable.getPaint().setColor(bgColor);
		return textDrawable;
	}

	/**
	 * Layer 0 fills with primaryColor and layer 1, inset from the bottom by bottomPixSize, covers
	 * the rest, so the primary color shows as a strip along the bottom edge.
	 */
	public static Drawable getTabItemBgDrawable(int mainColor, int lineColor, int primaryColor, boolean isMaterial,
			int dop) {
		// regular background
		ColorDrawable regCrd = new ColorDrawable(mainColor);
		ShapeDrawable colorDrawable = new ShapeDrawable(new RectShape());
		colorDrawable.getPaint().setColor(mainColor);

		// pressed background
		ShapeDrawable background = new ShapeDrawable(new RectShape());
		background.getPaint().setColor(lineColor);

		ShapeDrawable background2 = new ShapeDrawable(new RectShape());
		background2.getPaint().setColor(lineColor);

		int bottomPixSize = Helper.getDIP((!isMaterial ? 6 : 2));

		// Top color line
		ShapeDrawable topColorLines = new ShapeDrawable(new RectShape());
		topColorLines.getPaint().setColor(primaryColor);

		Drawable selectedDrawable[] = { topColorLines, colorDrawable };
		LayerDrawable pressedStateBackground = new LayerDrawable(selectedDrawable);

		// With a positive dop the primary layer starts dop - bottomPixSize pixels from the top, so
		// a translucent mainColor does not reveal it above that row; for dop 50 and a 6 pixel
		// strip it starts at row 44. A dop of 0 skips this.
		if(dop>0){
			pressedStateBackground.setLayerInset(0, 0, dop-bottomPixSize, 0, 0);
		}

		pressedStateBackground.setLayerInset(1, 0, 0, 0, bottomPixSize);

		Drawable selectedDrawable3[] = { topColorLines, background2 };
		LayerDrawable selectedPressedStateBackground = new LayerDrawable(selectedDrawable3);

		if(dop>0){
			selectedPressedStateBackground.setLayerInset(0, 0, dop-bottomPixSize, 0, 0);
		}
		selectedPressedStateBackground.setLayerInset(1, 0, 0, 0, bottomPixSize);

		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so the selected-and-pressed
		// pair must precede the single states and the wildcard must come last.
		stateListDrawable.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed },
				selectedPressedStateBackground);
		stateListDrawable.addState(
				new int[] { android.R.attr.state_selected }, pressedStateBackground);
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, background);
		stateListDrawable.addState(StateSet.WILD_CARD, regCrd);

		return stateListDrawable;
	}

	/**
	 * The annotation declares API 11, which state_activated needs. Activated-and-pressed and
	 * pressed use activateColor, activated alone uses primaryColor, and any other state gets
	 * ColorDrawable(0), which is fully transparent.
	 */
	@TargetApi(11)
	public static Drawable getTabletTabItemBgDrawable(int grayColor, int activateColor, int primaryColor) {

		// pressed background
		ColorDrawable regCrd = new ColorDrawable(activateColor);

		ColorDrawable otherCrd = new ColorDrawable(primaryColor);

		ColorDrawable trCrd = new ColorDrawable(0);

		StateListDrawable stateListDrawable = new StateListDrawable();

		// Selected tab item
		stateListDrawable.addState(
				new int[]{android.R.attr.state_activated, android.R.attr.state_pressed },
				regCrd);
		stateListDrawable.addState(new int[]{android.R.attr.state_activated}, otherCrd);
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, regCrd);
		stateListDrawable.addState(StateSet.WILD_CARD, trCrd);

		return stateListDrawable;
	}

}
