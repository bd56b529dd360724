/*
 * Base activity that every screen builds on; it applies the user's chosen theme and keeps app-wide
 * state in step as screens come and go. In onCreate it reads the theme from default shared
 * preferences, using the night or day key, and caches it in static fields. It applies that theme
 * before the superclass call, then handles fullscreen, the block check, status bar color, text
 * scale and locale. onStart and onStop keep a count of visible activities; when the count reaches
 * zero, long polling stops at once or later, playback may pause, and the theme cache resets if the
 * activity is finishing. Optional header views are looked up by id in the setup methods, so those
 * must run after the layout is set. Their clicks go to overridable hooks.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.elvaza.utils.BackgroundMusicCounter;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.NightThemeHelper;
import com.elvaza.utils.TaskDescriptionWrapper;
import com.elvaza.utils.TranslucentStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;
import su.normedex.sovietkate.theme.ThemeSettingsHelper;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
	/**
	 * Style resource of the current theme, shared by all activities; -1 means GetTheme has not
	 * loaded it yet, and onStop puts it back to -1 when the last visible activity finishes.
	 */
	public static int Theme=-1;	
	public static boolean IsCustomTheme=false;
	/**
	 * Numeric string last read by GetTheme; it also decides IsCustomTheme through
	 * ThemeSettingsHelper.
	 */
	public static String theme_id="11";
	
	/**
	 * Sends a THEME analytics event for a sample of calls only: it returns unless
	 * System.nanoTime() modulo 1000 is below 10, so roughly 10 of every 1000 calls report. Any
	 * failure is reported and swallowed so theme loading goes on.
	 */
	private static void reportTheme(int theme)
	{
		try
		{
			if (System.nanoTime()%1000 >= 10)
			{
				return;
			}
			Map<String, String> flurryParams = new TreeMap<String, String>();
			flurryParams.put("theme", Integer.toString(theme));
			TargetingParams targeting_params=getTargetingParams();
			if (targeting_params!=null)
			{
				if (targeting_params.age!=null)
					flurryParams.put("age", Integer.toString(targeting_params.age));
				if (targeting_params.gender!=null)
					flurryParams.put("gender", Integer.toString(targeting_params.gender));				
			}
			FlurryAgent.onEvent("THEME", flurryParams);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * Builds the age and gender pair once from the signed-in user's database row and caches it for
	 * the process. Without a session it returns null and caches nothing, so a call after login can
	 * fill it. The cache object is stored before the lookup, so if the lookup throws, the empty
	 * object stays cached.
	 */
	static TargetingParams getTargetingParams()
	{
		if (targeting_params_cache!=null)
			return targeting_params_cache;
		if (KApplication.session == null)
		{
			return null;
		}
		targeting_params_cache=new TargetingParams();
		try
		{
			User user=KApplication.db.fetchUserTargetingParams(Long.parseLong(KApplication.session.getMid()));
			if (user!=null)
			{
				if (!TextUtils.isEmpty(user.birthdate))
				{
					BirthdayHelper.DateInfo di=BirthdayHelper.parseDateInfo(user.birthdate);
					// Age is current year minus birth year, counting calendar years only; a parsed
					// year of 5 or less is treated as unknown.
					if (di!=null && di.year!=null && di.year > 5)
					{
						targeting_params_cache.age = Calendar.getInstance().get(Calendar.YEAR) - di.year;
					}
				}
				// Gender is copied even when no usable birthdate was found.
				targeting_params_cache.gender=user.sex;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e);
		}
		return targeting_params_cache;
	}

	/**
	 * Does nothing once Theme is set. Otherwise it picks the night or day preference key and its
	 * default, parses the stored number and maps it with GetThemeByValue. Example: day mode with
	 * nothing saved gives "10", which maps to AppTheme8.
	 */
	public static void GetTheme(Context context)
	{
		if (Theme!=-1)
			return;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String key;
		String default_theme;
		// ночные темы, если включена опция
		if (NightThemeHelper.isNight(context))
		{
			key="key_night_theme";
			default_theme="11";
		}
		else
		{
			key="key_theme";
			default_theme="10";
		}
		theme_id=settings.getString(key, default_theme);
		int val=Integer.valueOf(theme_id);
		reportTheme(val);
		Theme=GetThemeByValue(val);
		IsCustomTheme=ThemeSettingsHelper.getIsCustomTheme(theme_id,context);
	}
	
	/**
	 * The stored numbers 1 to 12 don't follow the style names (1 gives AppTheme7, 11 gives
	 * AppTheme14); any other value, including 0 or negatives, falls back to AppTheme.
	 */
	public static int GetThemeByValue(int val)
	{
	
		switch (val)
		{
		case 1:
			return R.style.AppTheme7;
		case 2:
			return R.style.AppTheme15;
		case 3:
			return R.style.AppTheme9;
		case 4:
			return R.style.AppTheme13;
		case 5:
			return R.style.AppTheme17;
		case 6:
			return R.style.AppTheme16;
		case 7:
			return R.style.AppTheme4;
		case 8:
			return R.style.AppTheme10;
		case 9:
			return R.style.AppTheme18;
		case 10:
			return R.style.AppTheme8;
		case 11:
			return R.style.AppTheme14;
		case 12:
			return R.style.AppTheme19;
		}
		return R.style.AppTheme;

	}

	/**
	 * Posts to the UI thread, so worker threads can call it; the toast is built with the
	 * application context.
	 */
	public static void displayToast(final CharSequence text, final Activity activity)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast=Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}	
	
	public void displayToast(int text)
	{
		displayToast(getText(text));
	}	
	
	void displayToast(CharSequence text)
	{
		displayToast(text, this);
	}
	
	public void newWallPost()
	{
		startActivity(new Intent(this, WallPostActivity.class));
	}
	
	 SmileKeyboard smileKeyboard;
	 boolean no_translucent_status=false;
	
	 /**
	  * The smile keyboard sees every key first; when it reports the key handled, the event is
	  * consumed and default handling such as back does not run.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     if (smileKeyboard!=null)
	    	 if (smileKeyboard.onKeyDown())
	    		 return true;
	     return super.onKeyDown(keyCode, event);
	 }
 
    /**
     * Stored value is a percentage defaulting to 100, turned into a factor: 120 becomes 1.2f.
     * Errors are reported and ignored so activity creation continues.
     */
    public static void scaleText(Context context)
    {
    	try
    	{
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    	int size=settings.getInt((String)context.getText(R.string.key_scale_text), 100);
	    	ScaleTextView.setGlobalScale((float)size/100.0f);
    	}
    	catch (Throwable e)
    	{
    		Helper.reportError(e);
    		e.printStackTrace();
    	}
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to come before super.onCreate for the window and later views to use the
		// theme.
		GetTheme(this);
		setTheme(Theme);     
        super.onCreate(savedInstanceState);
        
        // Runs before the subclass's setContentView, which reads the no_translucent_status flag
        // set here.
        setFullScreen();
        
        // A blocked activity finishes and opens BlockActivity, but the rest of onCreate still runs
        // on this finishing instance.
        if (getBlockFlag())
        {
        	blocked=true;
        	finish();
        	startBlockActivity();
        }
        
        setStatusBarBg(this);
        
        Helper.checkTransparentTheme(this);
        
        // Custom themes on API 21 and up also set the task description shown in recents.
        if (IsCustomTheme)
        {
        	if (Build.VERSION.SDK_INT >= 21)
        	{
        		 TaskDescriptionWrapper.setTaskDescription(this);
        	}
        }
        
        scaleText(this);
        
        reportActivityCreate();

        LeakDetector.getInstance().monitorObject(this);
        
        ForceLocale.changeLocale(this);
        
        fixNavBarColor();
	}

	/**
	 * Only on API 21 and up with a dark theme: forces a black navigation bar for a fixed list of
	 * device models, matched exactly against Build.MODEL; every other device keeps the theme's
	 * color.
	 */
	private void fixNavBarColor()
	{
        if (Build.VERSION.SDK_INT < 21)
        	return;
        if (ThemeColorsHelper.isLightTheme())
        	return;
        
        boolean enable=false;
        
        if (Build.MODEL.equals("SM-G950F"))
        	enable=true;
        if (Build.MODEL.equals("Redmi 5"))
        	enable=true;
        if (Build.MODEL.equals("Redmi Note 5"))
        	enable=true;
        if (Build.MODEL.equals("SM-G965F"))
        	enable=true;
        if (Build.MODEL.equals("SM-N950F"))
        	enable=true;
        if (Build.MODEL.equals("SM-N950U1"))
        	enable=true;
        if (Build.MODEL.equals("COL-L29"))
        	enable=true;
        if (Build.MODEL.equals("ONEPLUS A5010"))
        	enable=true;
        
        if (!enable)
        	return;
        getWindow().setNavigationBarColor(Color.BLACK);
	}


	public void onLowMemory()
	{
		Log.i("Kate.BaseActivity", "onLowMemory");
		// The image loader's memory cache is dropped before the default low-memory handling.
		KApplication.getImageLoader().clearMemoryCache();
		super.onLowMemory();
	}
	
	/**
	 * Divides each RGB channel by 1.3, truncating through the compound assignment; Color.rgb makes
	 * the result opaque. Example: (200, 100, 50) becomes (153, 76, 38). On any error the input
	 * color comes back unchanged.
	 */
	private static int makeDarker(int color)
	{
    	try
    	{
    		float ratio=1.3f;
    		int r = Color.red(color);
	        int g = Color.green(color);
	        int b = Color.blue(color);

        	r/=ratio;
        	g/=ratio;
        	b/=ratio;

			int result_color=Color.rgb(r,g,b);
			return result_color;
    	}
    	catch (Throwable e)
    	{
    		e.printStackTrace();
    		Helper.reportError(e);
    		return color;
    	}
	}

	/**
	 * Acts only for custom themes on API 21 and up: the header background color, unless it is the
	 * default, is darkened and used as the status bar color.
	 */
	public static void setStatusBarBg(Activity activity)
	{
		if (!IsCustomTheme)
			return;
        if (Build.VERSION.SDK_INT < 21)
        	return;
		int color=ColorTheme.getColorTheme().getHeaderBgColor();
		if (color==0x60000000) //default headerbg
			return;
		int color_dark=makeDarker(color);
		setStatusBarColorWithReflection(activity.getWindow(),color_dark);
	}
	
	
	/**
	 * setStatusBarColor(int) is found and called by reflection; if lookup or invocation fails, the
	 * exception is printed and the bar stays as it was.
	 */
	private static void setStatusBarColorWithReflection(Window window,int color)
	{
		Class<?>[] class_params=new Class<?>[1];
		class_params[0]=int.class;
		try {
			Method setStatusBarColor=Window.class.getMethod("setStatusBarColor", class_params);
			Object[] params=new Object[1];
			params[0]=color;
			setStatusBarColor.invoke(window, params);
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}  
	}
	
	/**
	 * Boxed fields so null means unknown; reportTheme adds each one only when it is non-null.
	 */
	static class TargetingParams
	{
		Integer age;
		Integer gender;
	}
	
	/**
	 * Filled by getTargetingParams and never cleared in this class.
	 */
	private static TargetingParams targeting_params_cache;

	/**
	 * Runs from setContentView, so each layout's top panel gets the custom header color; the
	 * bottom line image is swapped only when the style is AppTheme10.
	 */
	public void setBgForColorTheme()
	{
		if (!IsCustomTheme)
			return;
		View root=findViewById(R.id.topPanel);
		if (root!=null)
		{
			root.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
		}
		if (Theme == R.style.AppTheme10)
		{
			ImageView bottom_line=(ImageView)findViewById(R.id.bottom_line);
			if (bottom_line!=null)
			{
				bottom_line.setImageDrawable(ColorTheme.getColorTheme().getHeaderBottomLineDrawable());
			}
		}
	}
	
	protected void setButtonsBg()
	{
        if (!IsCustomTheme)
        	return;
		// Three fixed view ids handed to BaseFragment.setButtonsBg, searched from the decor view
		// down.
		int[] buttonRes = new int[] { 2131296545,
									  2131296546,
									  2131296547
									};
		BaseFragment.setButtonsBg(getWindow().getDecorView(), buttonRes);
	}

	/**
	 * Theme colors are applied after inflating, since findViewById needs the layout. On API 19
	 * only, the status bar is made translucent unless fullscreen set no_translucent_status.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		setBgForColorTheme();
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
		{
			if (!no_translucent_status)
				TranslucentStatus.makeTranslucentStatus(this, IsCustomTheme);
		}
	}
	
    /**
     * Set in onCreate when the block flag is on.
     */
    boolean blocked=false;
    
	private boolean getBlockFlag()
	{
		return BlockActivity.getBlockFlag(this);
	}
	
	private void startBlockActivity()
	{
		Intent intent=new Intent(this, BlockActivity.class);
		// The intent this activity was started with travels along in the "first_intent" extra.
		intent.putExtra("first_intent", this.getIntent());
		startActivity(intent);
	}

	@Override
	protected void onDestroy()
	{
		// Exceptions from super.onDestroy are reported and swallowed so the cleanup below still
		// runs.
		try {
			super.onDestroy();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		if (smileKeyboard!=null)
			smileKeyboard.destroy();
		smileKeyboard=null;
		// Cancels a delayed long-poll stop posted through this instance's handler.
		handler.removeCallbacks(longPollStopper);
		handler=null;
	}

	/**
	 * Static cache for getShowMenuFlag, which depends only on the SDK level (11 or higher); the
	 * context argument is unused.
	 */
	private static Boolean show_menu=null; 
	static boolean getShowMenuFlag(Context context)
	{
		return Build.VERSION.SDK_INT >= 11;
	}
	
	public boolean showMenuButton()
	{
		if (show_menu!=null)		
			return show_menu;
		show_menu=getShowMenuFlag(this);
		return show_menu;
	}

	protected void setupMenuButton()
	{
		if (!showMenuButton())
			return;
		View buttonSearch=findViewById(R.id.menu_button);
		if (buttonSearch==null)
			return;
		buttonSearch.setVisibility(View.VISIBLE);
		buttonSearch.setOnClickListener(new MenuOnClickListener());
	}

	/**
	 * Tries a popup menu anchored at the button; it falls back to the system options menu when
	 * fillMenuItems returns false, as the default does, or when building the popup throws.
	 */
	@TargetApi(11)
	class MenuOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			if (!showPopupMenu(v))
				openOptionsMenu();
		}

		protected boolean showPopupMenu(View v)
		{
			try {
				PopupMenu popup = new PopupMenu(BaseActivity.this, v);
				Menu menu=popup.getMenu();
				if (!fillMenuItems(menu))
					return false;
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Popup clicks go to onOptionsItemSelected, so subclasses handle both
						// menus in one place.
						return onOptionsItemSelected(item);
					}
				});
				popup.show();
				return true;
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
			return false;
		}
	}

	/**
	 * Shows the header search button if the layout has one; clicks go to onSearchButton, which
	 * opens SearchActivity by default.
	 */
	public void setupSearchButton()
	{
		View buttonSearch=findViewById(R.id.search_button);
		if (buttonSearch==null)
			return;
		buttonSearch.setVisibility(View.VISIBLE);
		OnClickListener search_click=new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchButton();
			}
		};
		buttonSearch.setOnClickListener(search_click);
	}

	protected void setHeaderTitle(String title)
	{
		TextView tv=(TextView) findViewById(R.id.title);
		if (tv!=null)
			tv.setText(title);
	}

	/**
	 * Sets both the header TextView and the activity's own title.
	 */
	protected void setHeaderTitle(int title)
	{
		setHeaderTitle(getString(title));
		setTitle(title);
	}

	/**
	 * Keeps the button view and sets setupedRefreshButton so progress updates can hide and show
	 * it.
	 */
	public void setupRefreshButton()
	{
		fl_refresh_button=findViewById(R.id.refresh_button);
		if (fl_refresh_button==null)
			return;
		fl_refresh_button.setVisibility(View.VISIBLE);
		OnClickListener search_click=new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefreshButton();
			}
		};
		fl_refresh_button.setOnClickListener(search_click);
		setupedRefreshButton=true;
	}

	private View pb_header_progress;
	/**
	 * Written by showProgressBar on any thread and read by progressBarRunnable on the UI thread.
	 */
	boolean refreshState=false;
	Handler handler=new Handler();
	
	/**
	 * Finds the header progress view the first time and keeps it. It shows the progress view while
	 * refreshState is true and swaps it with the refresh button, so only one of the two is
	 * visible.
	 */
	Runnable progressBarRunnable=new Runnable()
	{
		@Override
		public void run() {
			if (pb_header_progress==null)
			{
				pb_header_progress=findViewById(R.id.pb_header_progress);
			}
			if (pb_header_progress!=null)
			{
				pb_header_progress.setVisibility(refreshState ? View.VISIBLE : View.GONE);
			}
			hideRefreshButtonByProgress();
		}			
	};
	
	/**
	 * The runnable reads refreshState when it runs, so after rapid calls only the latest value is
	 * applied.
	 */
	public void showProgressBar(boolean val)
	{
		refreshState=val;
		this.runOnUiThread(progressBarRunnable);
	}
	
	private boolean setupedRefreshButton=false;
	private View fl_refresh_button=null;
	
	/**
	 * No-op until setupRefreshButton has found a button.
	 */
	private void hideRefreshButtonByProgress()
	{
		if (!setupedRefreshButton)
			return;
		if (fl_refresh_button==null)
			return;
		fl_refresh_button.setVisibility(refreshState?View.GONE:View.VISIBLE);
	}
	
	
	View.OnClickListener playerClick=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(BaseActivity.this,PlayerActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Shows the header player button and opens PlayerActivity on click.
	 */
	protected void setupPlayerButton()
	{
		View player_button=findViewById(R.id.player_button);
		player_button.setVisibility(View.VISIBLE);
		player_button.setOnClickListener(playerClick);
	}

	/**
	 * One static Runnable shared by all activities; running it stops the app-wide long poll.
	 */
	private static Runnable longPollStopper=new Runnable() {
		
		@Override
		public void run() {
			KApplication.longPoll.stop();
		}
	};
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Reloads the static theme fields if a finishing activity reset them in onStop while this
		// one was hidden.
		GetTheme(this);
		
		ActivityCounter.increment();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		// Header clicks are wired once per instance, and only when goHomeOnHeaderClick is still
		// true, so subclasses must clear that flag before onStart.
		if (!header_flag)
		{
			header_flag=true;
			if (goHomeOnHeaderClick)
				setHeaderClick();
		}
		
		KApplication.longPoll.start();
		
		// Cancels a delayed stop that this instance's handler posted in an earlier onStop.
		handler.removeCallbacks(longPollStopper);
		
		BackgroundMusicCounter.backgroundStop();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		ActivityCounter.decrement();
		FlurryAgent.onEndSession(this);
		// The block check runs only when the last visible activity is finishing.
		if (ActivityCounter.getVisibleCount()==0 && isFinishing())
		{
			BlockActivity.checkAlwaysBlock(this);
		}
		if (ActivityCounter.getVisibleCount()==0)
		{
			// When finishing, long polling stops at once; when the app only went to the
			// background, the stop is delayed.
			if (isFinishing())
			{
				KApplication.longPoll.stop();				
			}
			else
			{
				stopLongpollDelayed(); //завершаем ожидание longpoll через несколько минут
			}
			if (isFinishing())
			{
				// Clearing Theme makes the next GetTheme reread preferences.
				Theme=-1;
				ColorTheme.reset();
			}
		}
		
		if (ActivityCounter.getVisibleCount()==0)
		{
			BackgroundMusicCounter.backgroundStart();
			// When the background music counter reaches its limit and the player's state is 0, a
			// "pause" action is sent to PlaybackService.
			if (BackgroundMusicCounter.isLimit())
			{
				Player ps=PlaybackService.player;
				if (ps!=null && ps.state==0)
				{
					Intent intent=new Intent(this, PlaybackService.class);
					intent.setAction("pause");
					startService(intent);
					BackgroundMusicCounter.toast();
				}
					
			}
			
		}
		if (ActivityCounter.getVisibleCount()==0)
		{
			// Cache file counters are saved each time the visible count falls to zero.
			CacheFileCounter.saveToDisk();
		}
	}

	/**
	 * Below API 19 nothing is scheduled and long polling keeps running; otherwise the stop fires
	 * after 10*60*1000 = 600000 ms unless this instance's onStart or onDestroy removes it.
	 */
	private void stopLongpollDelayed() {
		if (Build.VERSION.SDK_INT < 19)
			return;
		handler.postDelayed(longPollStopper,10*60*1000);
	}

	boolean header_flag=false;
	/**
	 * Subclasses set this to false before onStart to leave the home button and title without click
	 * handling.
	 */
	protected boolean goHomeOnHeaderClick=true;
	
	protected void onGoHome()
	{
		goHome(this);
	}	
	
	/**
	 * Both the home button and the title call onGoHome, which subclasses may override.
	 */
	private void setHeaderClick()
	{
		View.OnClickListener goHome=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onGoHome();
			}
		};
		View view=findViewById(R.id.home_button);
		if (view!=null)
			view.setOnClickListener(goHome);
		view=findViewById(R.id.title);
		if (view!=null)
			view.setOnClickListener(goHome);
	}

	protected void hideHomeButton()
	{
		View view=findViewById(R.id.home_button);
		if (view!=null)
			view.setVisibility(View.GONE);
	}
	
	@Override
    protected void onResume()
	{
		super.onResume();
	}
	
	 @Override
    protected void onPause()
	 {
		 super.onPause();
	}
	 
	 public static void goSearch(Activity activity)
	 {
  		Intent intent=new Intent(activity,SearchActivity.class);
  		activity.startActivity(intent);
	 }
	 
	 /**
	  * Finishes the current activity, then starts the main intent built by Helper.
	  */
	 public static void goHome(Activity activity)
	 {
		 activity.finish();
		 
		 activity.startActivity(Helper.createMainIntent(activity));
	 }
	 
	 protected void onSearchButton()
	 {
		 goSearch(this);
	 }
	 
	 /**
	  * Empty hook; subclasses that call setupRefreshButton override it.
	  */
	 protected void onRefreshButton()
	 {
		 
	 }

	 protected void onAlbumsButton() 
	 {
		 
	}

	 protected void onAddButton() 
	 {
		 
	}
	
	 /**
	  * Subclasses fill the popup and return true; the default false makes the menu button open the
	  * options menu.
	  */
	 protected boolean fillMenuItems(Menu menu)
	 {
		return false; 
	 }

	public void setupAlbumsButton()
	{
		View button=findViewById(R.id.albums_button);
		if (button==null)
			return;
		button.setVisibility(View.VISIBLE);
		OnClickListener search_click=new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAlbumsButton();
			}
		};
		button.setOnClickListener(search_click);
	}		

	public void setupAddButton()
	{
		View button=findViewById(R.id.add_button);
		if (button==null)
			return;
		button.setVisibility(View.VISIBLE);
		OnClickListener search_click=new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddButton();
			}
		};
		button.setOnClickListener(search_click);
	}

	public void setupComposeButton()
	{
		View button=findViewById(R.id.compose_button);
		if (button==null)
			return;
		button.setVisibility(View.VISIBLE);
		OnClickListener edit_click=new OnClickListener() {
			@Override
			public void onClick(View v) {
				onComposeButton();
			}
		};
		button.setOnClickListener(edit_click);
	}

	/**
	 * Default compose action opens WallPostActivity.
	 */
	protected void onComposeButton()
	{
		newWallPost();
	}

	/**
	 * Replaces the header title with a 48dp spinner placed in header_spinner_container.
	 * selected_id is an adapter position, and 0 is skipped because a new Spinner already starts
	 * there. Any failure is reported and the header stays as it was.
	 */
	public void setupFilterSpinner(ArrayList<String> spinner_objects, AdapterView.OnItemSelectedListener selectListener, int selected_id)
	{
		try
		{
			LinearLayout container=(LinearLayout)findViewById(R.id.header_spinner_container);
			if (container==null)
				return;
			container.setVisibility(View.VISIBLE);
			container.removeAllViews();
			
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,Helper.getDIP(48.0));
					
			Spinner fs=new Spinner(this);
			
			fs.setBackgroundResource(R.drawable.abc_spinner_mtrl_am_alpha);
					
			container.addView(fs, params);
			View title=findViewById(R.id.title);
			if (title!=null)
				title.setVisibility(View.GONE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_black_item,spinner_objects);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fs.setAdapter(adapter);
			fs.setOnItemSelectedListener(selectListener);
			if (selected_id != 0)
				fs.setSelection(selected_id);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}			
		
	}
	
	@Override
	public void onBackPressed()
	{
		try
		{
			super.onBackPressed();
		}
		catch (IllegalStateException ex)
		{
			// An IllegalStateException or NullPointerException from default back handling is
			// reported with the class name, and the activity finishes instead.
			Helper.reportError(ex,this.getClass().getSimpleName());
			finish();
		}	
		catch (NullPointerException ex)
		{
			Helper.reportError(ex,this.getClass().getSimpleName());
			finish();
		}		
	}
	
	/**
	 * Reads "key_fullscreen" (default false); when set, the window goes fullscreen and
	 * no_translucent_status stops setContentView from making the status bar translucent.
	 */
	private void setFullScreen()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean fullscreen=settings.getBoolean("key_fullscreen", false);
		if (fullscreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (fullscreen)
			no_translucent_status=true;
	}
	
	private void reportActivityCreate()
	{
		try
		{
			// Sampling: only nanoTime residues 99995 to 99999 of 100000 send the event, about 5 in
			// every 100000 creations.
			if (System.nanoTime()%100000 >= 99995)
			{
				Map<String, String> flurryParams = new TreeMap<String, String>();
				flurryParams.put("screen", this.getClass().getName());
				FlurryAgent.onEvent("ACTIVITY_CREATE_1", flurryParams);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
}
