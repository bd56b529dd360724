package su.normedex.sovietkate.theme;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.KApplication;

/**
 * Singleton class to ColorTheme
 */
public class ColorTheme {

	private int theme;

	// ThemeColorsHelper instance
	private ThemeColorsHelper colorHelper;

	private static ColorTheme colorTheme;

	ColorTheme(int theme) {
		this.theme = theme;
		// The saved colors are looked up under BaseActivity.theme_id, not under the numeric theme.
		colorHelper = new ThemeColorsHelper(theme, BaseActivity.theme_id);
	}

	/**
	 * Built once from the theme resolved at first use and kept until reset() clears it;
	 * updateTheme() swaps the theme in place.
	 */
	public static ColorTheme getColorTheme() {
		if (colorTheme == null) {

			BaseActivity.GetTheme(KApplication.current);
			int theme = BaseActivity.Theme;

			colorTheme = new ColorTheme(theme);

		}
		return colorTheme;
	}

	/**
	 * Returns notiication backround color
	 * 
	 * @return notification backround color
	 */
	private int getNotifyBgColor(boolean bold) {
		// The bold color is the editable primary: index 1 on material themes, whose color array
		// has two entries, else index 0.
		if (bold) {
			int primary_color;
			if (ThemeColorsHelper.isMaterial(theme)) {
				primary_color = Colors()[1];
			} else {
				primary_color = Colors()[0];
			}
			return primary_color;
		}

		return ThemeColorsHelper.getNotifyBgColor(theme);
	}

	/* Reset singleton instance */
	public static void reset() {
		colorTheme = null;
	}

	/**
	 * 
	 * Return Themes colors
	 * 
	 * @return array to of color
	 */
	public int[] Colors() {
		return colorHelper.getThemeColors();
	}

	/**
	 * get button backround
	 * 
	 * @return drawable with backround
	 */
	public Drawable getButtonBgDrawable() {
		return DrawableHelper.getButtonBgDrawable(Colors()[0]);
	}

	/**
	 * get actionbutton backround drawable
	 * 
	 * @return drawable with backround
	 */
	public Drawable getFloatingActionButtonBgDrawable() {
		int primary_color = Colors()[0];
		if (ThemeColorsHelper.isMaterial(theme)) {
			primary_color = Colors()[1];
		}
		return DrawableHelper.getFloatingActionButtonBgDrawable(primary_color);
	}

	/**
	 * Returns header backround color
	 * 
	 * @return color of header
	 */
	public int getHeaderBgColor() {
		return Colors()[0];
	}

	/**
	 * Returns header bottom line colorized drawable
	 * 
	 * @return colorized drawable
	 */
	public Drawable getHeaderBottomLineDrawable() {
		return DrawableHelper.getHeaderBottomLineDrawable(Colors()[0]);
	}

	public int getLikeColor() {
		return ExtraFeatures.getLikeColor();
	}

	/**
	 * get notification backround color
	 * 
	 * @return drawable with notification background
	 */
	public Drawable getNotifyBg(boolean select, boolean big) {
		return DrawableHelper.getNotifyBg(getNotifyBgColor(select), big);
	}

	/**
	 * get tab item background drawable
	 * 
	 * @return selector drawable
	 */
	public Drawable getTabItemBgDrawable() {

		boolean isMaterial = ThemeColorsHelper.isMaterial(theme);

		int mainColor = Colors()[0];
		if (isMaterial) {
			mainColor = Colors()[0];
		} else {
			// Non-material tabs take the fixed default color at index 1 instead of the
			// user-editable one.
			mainColor = ThemeColorsHelper.getDefaultColor(theme, 1);
		}

		// pressed background
		int lineColor = ThemeColorsHelper.getDefaultColor(theme, 2);

		int primaryColor = Colors()[0];
		if (isMaterial) {
			primaryColor = Colors()[1];
		}

		// Only for the theme ThemeColorsHelper labels STYLE_TRANSPARENT is a dimension passed in
		// pixels as dop, which limits the primary color band; other themes pass 0.
		return DrawableHelper.getTabItemBgDrawable(mainColor, lineColor, primaryColor, isMaterial, (theme == 2131689657 ? (int) KApplication.current
				.getResources().getDimension(2131165355) : 0));
	}

	/**
	 * get tab item background drawable
	 * 
	 * @return selector drawable
	 */
	public Drawable getTabletTabItemBgDrawable() {

		// mainColor
		int mainColor = Colors()[0];
		int grayColor = ThemeColorsHelper.getDefaultColor(theme, 1);
		int activateColor = ThemeColorsHelper.getDefaultColor(theme, 2);
		return DrawableHelper.getTabletTabItemBgDrawable(grayColor, activateColor, mainColor);
	}

	/**
	 * get Tablet tab item text color
	 * 
	 * @return selector color
	 */
	public ColorStateList getTabletTabItemTextColor() {
		return ThemeColorsHelper.getTabletTabItemTextColor(theme);
	}

	/* RESET THEME COLOR */
	public void resetColor() {
		colorHelper.setDefaultColors(theme);
	}

	/**
	 * Set Theme Colors
	 */
	public void setColors(int[] colors) {
		colorHelper.setColors(colors);
	}

	/**
	 * Tells the theme to update
	 */
	public void updateTheme(int theme, String theme_id) {
		this.theme = theme;
		colorHelper = new ThemeColorsHelper(theme, theme_id);
	}

}
