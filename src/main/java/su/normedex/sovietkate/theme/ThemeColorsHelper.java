/*
 * Maps theme resource ids to built-in palettes, resource ids and derived colors through static
 * lookups, while each instance holds the editable colors of one theme. The constructor fills
 * defaults (one slot, or two for the three material themes), then overlays colors saved under
 * key_id via ThemeSettingsHelper; setColors overwrites slots and writes them back. Longer input
 * arrays are cut to the slot count. Several statics read BaseActivity.Theme or the ColorTheme
 * singleton instead of only their argument, so their result follows that global state.
 */
package su.normedex.sovietkate.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.KApplication;

public class ThemeColorsHelper {

	/**
	 * Index 0 is the default for the first editable slot, and getDefaultColor callers may read
	 * indexes 1 and 2; the last three palettes add index 3, the default for the second slot of
	 * material themes.
	 */
	private static final int[] DEFAULT_LIGHT_THEME_COLORS = { 0xFF3F9FE0, 0xFFEEEEEE, 0xFFA8DFF4 };

	private static final int[] DEFAULT_HOLO_THEME_COLORS = { 0xFF020202, 0xFF1F2021, 0xFF2B7A96 };

	private static final int[] DEFAULT_OLD_LIGHT_THEME_COLORS = { 0xFF43678E, 0xFFEEEEEE, 0xFFC0CDDC };

	private static final int[] DEFAULT_DARK_THEME_COLORS = { 0xFF000000, 0xFF0B0B0B, 0xFF191919 };

	private static final int[] DEFAULT_PINK_THEME_COLORS = { 0xFFFF6CBB, 0xFFF2E5EC, 0xFFFFB6DD };

	private static final int[] DEFAULT_GREEN_THEME_COLORS = { 0xFF0B160B, 0xFF101510, 0xFF33382F };

	private static final int[] DEFAULT_LIGHT_GREEN_THEME_COLORS = { 0xFF037103, 0xFF0F3A03, 0xFF3F6135 };

	private static final int[] DEFAULT_ORANGE_THEME_COLORS = { 0xFFFF7400, 0xFFF7E8E1, 0xFFF2CFB1 };

	private static final int[] DEFAULT_METAL_THEME_COLORS = { 0xFF465864, 0xFF313E40, 0xFF818B8C };

	private static final int[] DEFAULT_COFFEE_THEME_COLORS = { 0xFF331709, 0xFF0F0805, 0xFF663716 };

	private static final int[] DEFAULT_INDIGO_THEME_COLORS = { 0xFF2196F3, 0xFFEEEEEE, 0xFFD9D9D9, 0xFFFF4081 };

	private static final int[] DEFAULT_MATERIAL_DARK_THEME_COLORS = { 0xFF2196F3, 0xFFEEEEEE, 0xFFD9D9D9, 0xFFFF4081 };

	private static final int[] DEFAULT_TRANSPARENT_THEME_COLORS = { 0x60000000, 0x60000000, 0x60000000, 0xFFFF4081 };

	/**
	 * Reallocated by every setDefaultColors call; getThemeColors returns this same array, so later
	 * setColors writes show through earlier results until the next reset.
	 */
	private int[] THEME_COLORS;

	public ThemeColorsHelper(int theme, String key_id) {
		setDefaultColors(theme);
		loadThemeFromSettings(key_id);
	}

	/**
	 * get default color of theme
	 * 
	 * @param theme
	 *            id
	 * @param colorNumber
	 * @return color
	 */
	public static int getDefaultColor(int theme, int colorNumber) {
		// Any id not listed falls back to the light palette; colorNumber must be 0 to 2, or 0 to 3
		// for the indigo, material dark and transparent palettes, or the array access throws.
		switch (theme) {
		case 2131689631:// STYLE_COFFEE
			return DEFAULT_COFFEE_THEME_COLORS[colorNumber];
		case 2131689633:// STYLE_DARK
			return DEFAULT_DARK_THEME_COLORS[colorNumber];
		case 2131689635:// STYLE_GREEN
			return DEFAULT_GREEN_THEME_COLORS[colorNumber];
		case 2131689637:// STYLE_HOLO
			return DEFAULT_HOLO_THEME_COLORS[colorNumber];
		case 2131689639:// STYLE_INDIGO
			return DEFAULT_INDIGO_THEME_COLORS[colorNumber];
		case 2131689643:// STYLE_GREEN_LIGHT
			return DEFAULT_LIGHT_GREEN_THEME_COLORS[colorNumber];
		case 2131689645:// STYLE_MATERIAL_DARK
			return DEFAULT_MATERIAL_DARK_THEME_COLORS[colorNumber];
		case 2131689647:// STYLE_METAL
			return DEFAULT_METAL_THEME_COLORS[colorNumber];
		case 2131689649:// STYLE_OLD_LIGHT
			return DEFAULT_OLD_LIGHT_THEME_COLORS[colorNumber];
		case 2131689651:// STYLE_ORANGE
			return DEFAULT_ORANGE_THEME_COLORS[colorNumber];
		case 2131689653:// STYLE_PINK
			return DEFAULT_PINK_THEME_COLORS[colorNumber];
		case 2131689657:// STYLE_TRANSPARENT
			return DEFAULT_TRANSPARENT_THEME_COLORS[colorNumber];
		default:// STYLE_LIGHT
			return DEFAULT_LIGHT_THEME_COLORS[colorNumber];
		}
	}

	/**
	 * Retuns editable color count
	 * 
	 * @param theme
	 * @return
	 */
	public static int getEditableColorCount(int theme) {
		int count = 1;

		if (isMaterial(theme)) {
			count = 2;
		}

		return count;
	}

	/**
	 * gets action button backround for current theme
	 * 
	 * @return id of backround drawable
	 */
	public static int getFloatingActionButtonBg() {
		// Reads BaseActivity.Theme, not a parameter; indigo, material dark and transparent share
		// one image id, as do the two green styles, and unlisted themes get the final fallback id.
		switch (BaseActivity.Theme) {
		case 2131689631:// STYLE_COFFEE
			return 2131231090;
		case 2131689635:// STYLE_GREEN
		case 2131689643:// STYLE_GREEN_LIGHT
			return 2131231091;
		case 2131689639:// STYLE_INDIGO
			return 2131231092;
		case 2131689645:// STYLE_MATERIAL_DARK
			return 2131231092;
		case 2131689649:// STYLE_OLD_LIGHT
			return 2131231093;
		case 2131689651:// STYLE_ORANGE
			return 2131231094;
		case 2131689653:// STYLE_PINK
			return 2131231095;
		case 2131689657:// STYLE_TRANSPARENT
			return 2131231092;
		}

		return 2131231089;

	}

	/**
	 * gets notify backround color
	 * 
	 * @return color
	 */
	public static int getNotifyBgColor(int theme) {

		// Three themes get fixed colors first; a material theme then takes slot 1 of the
		// ColorTheme singleton, which follows the singleton's theme rather than this argument, and
		// anything else gets palette entry 0.
		if (theme == 2131689637) {
			return 0xFF3F9FE0;
		}

		if (theme == 2131689633) {
			return 0xFF43678E;
		}

		if (theme == 2131689635) {
			return 0xFF037103;
		}
		if (isMaterial(theme)) {
			return ColorTheme.getColorTheme().Colors()[1];
		}

		return getDefaultColor(theme, 0);
	}

	/**
	 * get Seekbar color by current theme
	 * 
	 * @return color
	 */
	public static int getSeekBarColor(int theme) {
		// Takes slot 1 for material themes, else slot 0, from the singleton; only an unedited
		// default is swapped, e.g. STYLE_HOLO still at 0xFF020202 becomes 0xFF3F9FE0, while a
		// user-chosen color passes through.
		int colorIndex = 0;

		if (isMaterial(theme)) {
			colorIndex = 1;
		}

		int primary_color = ColorTheme.getColorTheme().Colors()[colorIndex];

		if (theme == 2131689637 && primary_color == DEFAULT_HOLO_THEME_COLORS[0]) {
			primary_color = 0xFF3F9FE0;
		}

		if (theme == 2131689633 && primary_color == DEFAULT_DARK_THEME_COLORS[0]) {
			primary_color = 0xFF3F9FE0;
		}

		if (theme == 2131689635 && primary_color == DEFAULT_GREEN_THEME_COLORS[0]) {
			primary_color = 0xFF018201;
		}

		return primary_color;
	}

	/**
	 * Returns Tablet tab item text color
	 * 
	 * @return selector color
	 */
	public static ColorStateList getTabletTabItemTextColor(int theme) {
		// Activated gives white; any state without activated gives greyTextColor, which is black
		// for light themes and light grey otherwise.
		int greyTextColor = Color.LTGRAY;
		if (isLightTheme()) {
			greyTextColor = Color.BLACK;
		}
		int[][] states = new int[][] { new int[] { android.R.attr.state_activated }, // activated
				new int[] { -android.R.attr.state_activated }, // not activated
				new int[] { android.R.attr.state_pressed }, // pressed
				new int[] { android.R.attr.state_activated, android.R.attr.state_pressed } };

		int[] colors = new int[] {  Color.WHITE,
				greyTextColor, greyTextColor, greyTextColor };

		return new ColorStateList(states, colors);
	}

	/**
	 * gets text color by current theme
	 * 
	 * @return color
	 */
	public static int getTextColorByTheme(Context context) {
		if (isLightTheme()) {
			return context.getResources().getColor(2131099852);
		} else {
			return context.getResources().getColor(2131099844);
		}
	}

	/**
	 * Returns if theme is light
	 * 
	 * @return true if theme is light
	 */
	public static boolean isLightTheme() {
		// Compares BaseActivity.Theme with five fixed ids and takes no argument, so it can
		// disagree with a theme passed to the other methods.
		return BaseActivity.Theme == 2131689641
				|| BaseActivity.Theme == 2131689649
				|| BaseActivity.Theme == 2131689653
				|| BaseActivity.Theme == 2131689651
				|| BaseActivity.Theme == 2131689639;
	}

	/**
	 * Returns true if theme is indigo, material_dark or transparent
	 * 
	 * @param theme
	 * @return
	 */
	public static boolean isMaterial(int theme) {
		// These three ids are the ones whose palettes have a fourth entry, which setDefaultColors
		// reads for the second slot.
		return (theme == 2131689639
				|| theme == 2131689645
				|| theme == 2131689657);
	}

	/**
	 * 
	 * Return Themes colors
	 * 
	 * @return array to of color
	 */
	public int[] getThemeColors() {
		return THEME_COLORS;
	}

	/**
	 * Tells the theme to update
	 */
	public void loadThemeFromSettings(String key_id) {
		// A null result (nothing saved) keeps the defaults; otherwise only the shorter of the two
		// lengths is copied, so three saved colors on a one-slot theme set slot 0 and drop the
		// rest.
		int[] c = ThemeSettingsHelper.getThemeColors(KApplication.current,
				key_id);
		if (c != null) {
			int l = THEME_COLORS.length;
			if (c.length < l) {
				l = c.length;
			}
			for (int i = 0; i < l; i++) {
				THEME_COLORS[i] = c[i];
			}
		}
	}

	/**
	 * Tells the theme to save
	 */
	public void saveThemeFromSettings() {
		// ThemeSettingsHelper stores the semicolon-joined values under the key built from the
		// current key_theme preference, not from the key_id used when loading.
		ThemeSettingsHelper.setThemeColors(KApplication.current, THEME_COLORS);
	}

	/**
	 * Set Theme Colors
	 */
	public void setColors(int[] colors) {
		// A null array changes nothing and saves nothing; otherwise slots are overwritten up to
		// the shorter length and the whole array is then persisted.
		if (colors != null) {
			int l = THEME_COLORS.length;
			if (colors.length < l) {
				l = colors.length;
			}
			for (int i = 0; i < l; i++) {
				THEME_COLORS[i] = colors[i];
			}

			saveThemeFromSettings();
		}
	}

	/* RESET THEME COLOR */
	public void setDefaultColors(int theme) {
		// A fresh array replaces the old one, so arrays returned earlier by getThemeColors keep
		// their old values.
		int count = getEditableColorCount(theme);

		THEME_COLORS = new int[count];
		THEME_COLORS[0] = getDefaultColor(theme, 0);

		if (isMaterial(theme)) {
			THEME_COLORS[1] = getDefaultColor(theme, 3);
		}
	}

}
