/*
 * Manages a popup smile and sticker panel shown at the bottom of an Activity in place of the soft
 * keyboard. init finds the root layout and footer view, wires the smile button and registers a
 * global layout listener. That listener works out whether the soft keyboard is open from how much
 * of the root view lies below the visible frame, and records its height. smileButtonClick builds
 * the PopupWindow on first use, with a ViewPager of pages from getSmilePages, then sizes it to
 * that height and toggles it, expanding the footer when no keyboard covers the bottom. destroy
 * detaches the listener and drops view references; smileButtonClick and the layout listener rely
 * on the fields that init sets.
 */
package su.normedex.sovietkate.smile;

import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elvaza.utils.LeakDetector;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.RecentStickers;
import su.normedex.sovietkate.api.Product;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class SmileKeyboard {
	/** Класс обрабатывает смайл-клавиатуру **/

	/** Детектор показа/скрытия клавиатуры **/
	LayoutListener layoutListener;
	/** Корневой LinearLayout **/
	private LinearLayout parentLayout;
	/** Высота смайл-клавиатуры **/
	private int keyboardHeight;
	/** Признак видимости обычной клавиатуры **/
	private boolean isKeyBoardVisible;
	/** Всплывающее окно для смайл-клавиатуры **/
	private PopupWindow popupWindow;
	/** Пустой виджет для эмуляции нажатия на смайл-клавиатуру.
	 * Необходим, когда нет кнопки для сворачивания смайл-клавиатуры  **/
	private LinearLayout emoticonsCover;
	/**
	 * Activity and listener are held weakly and handed to every SmilePagerAdapter, so the keyboard
	 * does not keep them alive.
	 */
	WeakReference<FragmentActivity> activity;
	WeakReference<SmilePagerAdapter.SmileSelectedListener> listener;
	private View smileButton; //Smile button to close popup
	private View popUpView;
	/**
	 * Set by init; when true, getSmilePages puts sticker pages before the smile pages.
	 */
	boolean show_stickers;
	/** Отображается ли кнопка настройки стикеров **/
	public boolean show_stickers_configure;

	/**
	 * Last measured height gap, compared with the next one to detect the soft keyboard closing.
	 */
	int previousHeightDiffrence = 0;

	public SmileKeyboard() {
		LeakDetector.getInstance().monitorObject(this);
	}

	/**
	 * Runs on every layout pass of the window and derives the soft keyboard state from the part of
	 * the root view hidden below the visible display frame.
	 */
	class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		public void onGlobalLayout() {
			Rect r = new Rect();
			parentLayout.getWindowVisibleDisplayFrame(r);

			// Pixels of the root view hidden below the visible frame; with the soft keyboard
			// closed, only system decoration remains here.
			int heightDiff = parentLayout.getRootView().getHeight() - r.bottom;

			// The stable bottom inset is subtracted so that only the soft keyboard counts toward
			// the gap; getViewInset gives 0 when it cannot read the inset.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //On API 21+ height need to be fixed
				int inset = getViewInset(parentLayout.getRootView());
				heightDiff -= inset;
			}

			// A drop of more than 50 pixels means the keyboard went away, so the popup closes with
			// it. For example, a previous gap of 700 and a current one of 0 gives 700. A rise or a
			// small change leaves the popup open.
			if (previousHeightDiffrence - heightDiff > 50) { //keyboard closing
				if (popupWindow != null)
					popupWindow.dismiss();
			}

			previousHeightDiffrence = heightDiff;

			// Gaps above getDIP(100) count as a visible keyboard, but only gaps not above
			// getDIP(450) update keyboardHeight, so an oversized gap keeps the last good height.
			if (heightDiff > Helper.getDIP(100)) { // 99% of the time the height
				// diff will be due to a
				// keyboard.
				isKeyBoardVisible = true;
				if (heightDiff <= Helper.getDIP(450)) {
					changeKeyboardHeight(heightDiff);
				}

			} else {
				isKeyBoardVisible = false;
			}
		}
	}

	private void addGlobalLayoutListener() {
		layoutListener = new LayoutListener();
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				layoutListener);
	}

	/**
	 * Ignores heights not above getDIP(100), so keyboardHeight keeps its initial getDIP(230) or
	 * the last measured value.
	 */
	private void changeKeyboardHeight(int height) {
		if (height > Helper.getDIP(100))
			keyboardHeight = height;
	}

	/**
	 * Static, and holds the keyboard weakly, so the listener on an EditText does not keep the
	 * SmileKeyboard alive.
	 */
	static class TouchListener implements View.OnTouchListener{
		WeakReference<SmileKeyboard> kb;
		public TouchListener(SmileKeyboard kb){
			this.kb = new WeakReference<>(kb);
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			kb.get().editTouch();
			// Returning false leaves the touch unconsumed, so the EditText still gets focus and
			// its usual touch handling.
			return false;
		}
	}

	/**
	 * Sticker set ids and their sticker ids; in this file only STICKERS_SET_SMILES is read, to
	 * give that set a localized page title.
	 */
	static int STICKERS_SET_FRUITABLES = 4;
	final static int[] STICKERS_FRUITABLES = {134,140,145,136,143,151,148,144,142,137,135,133,138,156,150,153,149,147,141,159,164,161,130,132,160,146,152,139,155,131,154,162,163,158,167,129,166,168,157,165};
	public static int STICKERS_SET_SMILES = 3;
	final static int[] STICKERS_SMILES = {102,103,101,105,126,107,112,113,110,108,111,109,114,115,116,100,119,98,122,117,118,99,125,121,128,104,127,106,120,123,124,97};
	public static int STICKERS_SET_FOOTBALL = 6;
	public final static int[] STICKERS_FOOTBALL = {215,232,231,211,214,218,224,225,209,226,229,223,210,220,222,213,217,227,212,216,219,228,337,338};

	/**
	 * Подготовить и отобразить на экране всплывающее окно для выбора смайлов
	 */
	private void createPopUpView() {
		// Inflated with a null parent, so layout parameters of the root are not applied; the
		// PopupWindow created below gives the view its size.
		popUpView = activity.get().getLayoutInflater().inflate(R.layout.emoticonsview,
				null);

		if(BaseActivity.Theme == R.style.Theme_Vkontakte_Main2)
			popUpView.setBackgroundResource(R.drawable.bg_emoticons_light);

		ViewPager viewPager = (ViewPager)popUpView.findViewById(R.id.pager);
		// Keeps one page on each side of the current page built.
		viewPager.setOffscreenPageLimit(1);
		ArrayList<SmilePagerAdapter.SmilePage> pages = getSmilePages();
		viewPager.setAdapter(new SmilePagerAdapter(activity, listener, show_stickers, pages));
		// Opens on the first regular smile page rather than on a sticker page.
		viewPager.setCurrentItem(getDefaultPage(pages));

		TitlePageIndicator indicator = (TitlePageIndicator) popUpView.findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		indicator.setFooterLineHeight(0);
		indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.None);
		indicator.setSelectedBold(false);
		// Unselected titles are semi-transparent and the selected title is opaque: black on light
		// themes, white otherwise.
		if (ThemeColorsHelper.isLightTheme()) {
			indicator.setTextColor(0x99000000);
			indicator.setSelectedColor(0xFF000000);
		}
		else {
			indicator.setTextColor(0x99FFFFFF);
			indicator.setSelectedColor(0xFFFFFFFF);
		}

		ImageView backspace = (ImageView) popUpView.findViewById(R.id.iv_backspace);
		backspace.setImageResource(ThemeColorsHelper.isLightTheme()?R.drawable.backspace_l:R.drawable.backspace);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener may already have been collected, so each click checks it first.
				if (listener.get() != null)
					listener.get().backspace();
			}
		});

		// The configure button stays hidden in the layout unless init enabled stickers.
		if (show_stickers_configure) {
			ImageView config = (ImageView) popUpView.findViewById(R.id.iv_config);
			config.setImageResource(ThemeColorsHelper.isLightTheme() ? R.drawable.config_l : R.drawable.config);
			config.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener.get() != null)
						listener.get().stickersConfigure();
				}
			});
			config.setVisibility(View.VISIBLE);
		}

		/** Создание всплывающего окна  */
		popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight,
				false);


		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			/** Всплывающее окно скрыто  **/
			@Override
			public void onDismiss() {
				// Collapsing the footer gives back to the content the space that the popup used.
				emoticonsCover.setVisibility(LinearLayout.GONE);
			}
		});
	}

	/**
	 * Returns the index of SMILES page 0, or 0 if there is none. With two sticker sets the list
	 * starts with both sets, then recent stickers, then smiles page 0, so this returns 3.
	 */
	private int getDefaultPage(ArrayList<SmilePagerAdapter.SmilePage> pages) {
		for(int i = 0; i < pages.size(); i++){
			SmilePagerAdapter.SmilePage page = pages.get(i);
			if (page.type == SmilePagerAdapter.SmilePage.Type.SMILES && page.smile_page == 0)
				return i;
		}
		return 0;
	}

	public static int NO_PAGE = -1; //No specific page to select

	/**
	 * Order is sticker sets in reverse of StickerConfig's list, then a recently used stickers page
	 * with set id -1, then SMILES 0, RECENT_SMILES and SMILES 1 to 4. Any failure is reported, and
	 * the pages built so far are returned, possibly none.
	 */
	private ArrayList<SmilePagerAdapter.SmilePage> getSmilePages(){
		ArrayList<SmilePagerAdapter.SmilePage> result = new ArrayList<SmilePagerAdapter.SmilePage>(10);
		try {
			if (show_stickers) { //Pages with stickers
				ArrayList<Product> stickers = StickerConfig.getStickers();
				if (stickers != null) {
					for (int i = stickers.size() - 1; i >= 0; i--) {
						Product product = stickers.get(i);
						String title = product.title;
						if (product.id == STICKERS_SET_SMILES)
							title = KApplication.current.getString(R.string.stickers_set_smiles);
						result.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.STICKERS, product.id, product.sticker_ids, title));
					}
				}
				String sticker_page_title = KApplication.current.getText(R.string.last_used) + " " + KApplication.current.getString(R.string.stickers_set_smiles).toLowerCase();
				result.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.STICKERS, -1, RecentStickers.get(), sticker_page_title)); //Recently used stickers page
			}

			result.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.SMILES, 0));
			result.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.RECENT_SMILES));
			result.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.SMILES, 1));
			result.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.SMILES, 2));
			result.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.SMILES, 3));
			result.add(new SmilePagerAdapter.SmilePage(SmilePagerAdapter.SmilePage.Type.SMILES, 4));
		} catch (Throwable e){
			e.printStackTrace();
			Helper.reportError(e);
		}
		return result;
	}

	/** Возвращает нижний стабильный отступ окна (Android API 21+) */
	public static int getViewInset(View view) {
		// Reads View.mAttachInfo.mStableInsets by reflection. Below API 21, for a null view, for a
		// view not attached, or on any exception, the result is 0.
		if (null == view || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return 0;
		}
		/* View.mAttachInfo.mStableInsets.bottom */
		try {
			Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
			attachInfoField.setAccessible(true);
			Object attachInfo = attachInfoField.get(view);
			if (attachInfo != null) {
				Field stableInsetsField = attachInfo.getClass().getDeclaredField("mStableInsets");
				stableInsetsField.setAccessible(true);
				Rect insets = (Rect)stableInsetsField.get(attachInfo);
				return insets.bottom;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Обновляет высоту footer под смайл-клавиатурой
	 */
	private void updateFooterHeight() {
		// The footer takes the same height as the popup, so the content above it is pushed up by
		// exactly the popup's height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
		emoticonsCover.setLayoutParams(params);
	}
	/** Обработчики событий **/
	public void destroy() {
		// Removing the listener stops layout callbacks into a keyboard whose views are about to be
		// nulled. The smile button's listener is cleared because it refers back to this object.
		if(layoutListener != null)
			parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		layoutListener = null;
		if (popupWindow != null)
			popupWindow.dismiss();
		popupWindow = null;
		emoticonsCover = null;
		parentLayout = null;
		popUpView = null;
        if (smileButton != null)
         	smileButton.setOnClickListener(null);
        smileButton = null;
	}

	/**
	 * Called from TouchListener when the user touches a registered EditText; it closes the popup
	 * so the soft keyboard can take its place.
	 */
	public void editTouch() {
		if (popupWindow == null)
			return;
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();//Кликнули в поле ввода при открытой смайлоклавиатуре
		}
	}

	/**
	 * Инициализация смайл-клавиатуры
	 * 
	 * @param activity
	 *            {@link FragmentActivity} - текующее Activity
	 * @param smileButton
	 *            {@link View} - кнопка для открытия/закрытия смайл-клавиатуры
	 * @param listener
	 *            {@link SmilePagerAdapter.SmileSelectedListener} - слушатель выбора смайла
	 */
	public void init(FragmentActivity activity, View smileButton,
			final SmilePagerAdapter.SmileSelectedListener listener) {
		// Same as the four-argument init with stickers turned off.
		init(activity,smileButton, listener, false);
	}

	public void init(final FragmentActivity activity, View smileButton,
			final SmilePagerAdapter.SmileSelectedListener listener, boolean stickers) {
		this.activity = new WeakReference<>(activity);
		this.listener = new WeakReference<>(listener);
		this.smileButton = smileButton;
		this.show_stickers = stickers;
		// One flag switches on both the sticker pages and the configure button.
		this.show_stickers_configure = stickers;

		parentLayout = (LinearLayout) activity
				.findViewById(R.id.root_layout);

		emoticonsCover = (LinearLayout) activity
				.findViewById(R.id.footer_for_emoticons);
		// Default height until the layout listener measures a real keyboard.
		keyboardHeight = Helper.getDIP(230);
		if (smileButton != null)
			smileButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					smileButtonClick();
				}
			});

		// Must come after the parentLayout lookup, since the listener is attached to that view's
		// ViewTreeObserver.
		addGlobalLayoutListener();
	}

	/** Обработчик нажатия кнопки назад. Если смайлоклавиатура отображена, то она скрывается
	 * @return true если смайлоклавиатура была скрыта **/
	public boolean onKeyDown() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * Настраивает EditText на обработку нажатия для автоматического скрывания смайл-клавиатуры
	 * 
	 * @param editText
	 *            {@link EditText} - поле ввода, на которое распространяется
	 *            действие
	 */
	public void registerEditText(EditText editText) {
		editText.setOnTouchListener(new TouchListener(this));
	}

	/** Обработчик нажатия на кнопку-смайлик **/
	public void smileButtonClick() {
		// The popup is built on the first click only, so later opens reuse the same pages until
		// updatePages rebuilds them.
		if (popupWindow == null) {
			createPopUpView();
		}
		if (!popupWindow.isShowing()) {

			// Height is set on every open because the layout listener may have measured a
			// different keyboard since the popup was created.
			popupWindow.setHeight(keyboardHeight);
			updateFooterHeight();
			// With the soft keyboard up, the popup sits over the keyboard's area and no footer is
			// needed. Otherwise the footer reserves room so the popup does not hide the content.
			if (isKeyBoardVisible) {
				emoticonsCover.setVisibility(LinearLayout.GONE);
			} else {
				emoticonsCover.setVisibility(LinearLayout.VISIBLE);
			}
			popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
		} else {
			popupWindow.dismiss();
		}
		// The listener is told of every click, whether it opened or closed the popup.
		if (listener.get() != null)
			listener.get().smileButtonClick();
	}

	/**
	 * Обновляет смайлы в клавиатуре
	 * @param page_to_select
	 * 			Номер страницы, на которую попытаться перейти.
	 *          Используется когда можно выбрать только одну страницу с набором стикеров.
	 */
	public void updatePages(int page_to_select){
		// Nothing to update before the popup has been built; the first open builds fresh pages
		// anyway.
		if(popUpView == null)
			return;

		ViewPager viewPager = (ViewPager)popUpView.findViewById(R.id.pager);
		ArrayList<SmilePagerAdapter.SmilePage> pages = getSmilePages();
		viewPager.setAdapter(new SmilePagerAdapter(activity, listener, show_stickers, pages));
		// page_to_select is an index into the rebuilt list; NO_PAGE falls back to the default
		// smile page.
		if (page_to_select != NO_PAGE)
			viewPager.setCurrentItem(page_to_select, false);
		else
			viewPager.setCurrentItem(getDefaultPage(pages), false);
	}
}
