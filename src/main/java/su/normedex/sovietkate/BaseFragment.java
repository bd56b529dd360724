/*
 * Owns a list of database cursors and ties them to the fragment lifecycle, and offers shared
 * helpers for toasts, the swipe-to-refresh indicator, themed button backgrounds and the host
 * activity's progress display. Subclasses register cursors with startManagingCursor. onStop and
 * hiding deactivate them, onStart and unhiding requery them once more than 200 ms have passed
 * since onCreate, and onDestroy closes and forgets them. Each access to the cursor list is
 * synchronized on the list itself. showProgressBar records refreshState for getRefreshState,
 * forwards it to the activity, and also stops the swipe spinner when progress ends.
 */
package su.normedex.sovietkate;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.elvaza.utils.LeakDetector;

import java.util.ArrayList;

import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class BaseFragment extends Fragment {

    /**
     * Last value passed to showProgressBar, read back by getRefreshState.
     */
    boolean refreshState = false;
    /**
     * Nanosecond timestamp taken in onCreate. While it is 0 the 200 ms checks pass at once.
     */
    long create_time = 0;

    /**
     * Set by initSwipeRefreshLayout and cleared in onDestroy; null means there is no swipe
     * indicator to update.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Cursors owned by this fragment; the list is also the lock for every access to it.
     */
    ArrayList<Cursor> managedCursors = new ArrayList<Cursor>();

    public BaseFragment() {
        LeakDetector.getInstance().monitorObject(this);
    }

    private void deactivateManagedCursors() {
        synchronized (managedCursors) {
            for (Cursor cursor : managedCursors) {
                cursor.deactivate();
            }
        }
    }

    /**
     * Any failure while requerying is caught and reported, so one bad cursor cannot break onStart
     * or onHiddenChanged.
     */
    private void requeryManagedCursors() {
        try {
            Log.i("Kate.BaseFragment","requeryManagedCursors size="+managedCursors.size());
            synchronized (managedCursors) {
                // More than five registered cursors is reported as an error, but the requery still
                // runs for all of them.
                if (managedCursors.size() > 5) {
                    Helper.reportError(new Exception("Too much cursors managed in " + getClass()));
                }

                for (Cursor cursor: managedCursors) {
                    cursor.requery();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Gives each view with one of the ids in cc the theme's button background. It does nothing
     * unless a custom theme is active, and ids not found under view are skipped.
     */
    public static void setButtonsBg(View view, int[] cc) {
        if (!BaseActivity.IsCustomTheme) return;
        for (int i=0; i<cc.length; i++) {
            View v = view.findViewById(cc[i]);
            if (v != null) v.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
        }
    }

    /**
     * getText throws IllegalStateException when the fragment is not attached, and the toast is
     * then dropped without notice.
     */
    void displayToast(int res) {
        try {
            displayToast(getText(res));
        } catch (IllegalStateException e) {
        }
    }

    void displayToast(CharSequence string) {
        displayToast(string.toString());
    }

    void displayToast(final String string) {
        // Checked both here and again on the UI thread, because the fragment may detach between
        // posting the Runnable and running it.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                Toast toast = Toast.makeText(getActivity().getApplicationContext(), string, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * By default no menu items are added; subclasses override this to add theirs.
     */
    protected boolean fillMenuItems(Menu menu) {
        return false;
    }

    boolean getRefreshState() {
        return refreshState;
    }


    @Override
    public void onStop() {
        super.onStop();
        deactivateManagedCursors();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing and clearing under the lock keeps other synchronized callers from adding or
        // requerying cursors during teardown.
        synchronized (managedCursors) {
            for (Cursor cursor : managedCursors) {
                cursor.close();
            }
            managedCursors.clear();
        }
        swipeRefreshLayout = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            deactivateManagedCursors();
        } else {
            // Skipped when unhidden within 200 ms of onCreate. For example, unhiding 150 ms after
            // creation does no requery.
            if ((System.nanoTime() - create_time) > 200000000 /*200ms*/) requeryManagedCursors();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        create_time = System.nanoTime();
    }


    @Override
    public void onStart() {
        super.onStart();
        // The same 200 ms guard means the first onStart right after onCreate does not requery the
        // cursors just opened.
        if ((System.nanoTime() - create_time) > 200000000 /*200ms*/) requeryManagedCursors();
    }

    public void hideSwipeRefreshIndicator() {
        if (getActivity() == null || swipeRefreshLayout == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the UI thread, since onDestroy may have nulled the field after the
                // post.
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    protected void initSwipeRefreshLayout(View v) {
        // The layout passed in must contain R.id.swipeRefreshLayout, because the result is used
        // without a null check.
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshButton();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(ThemeColorsHelper.getNotifyBgColor(BaseActivity.Theme));
        // The light theme takes its spinner background from a resource. Other themes use a fixed
        // color only when ThemeColorsHelper reports a non-light theme; otherwise the default
        // stays.
        if (BaseActivity.Theme == R.style.LightTheme) {
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(
                    R.color.light_theme_progress_bg));
        }else{
            if (!ThemeColorsHelper.isLightTheme()){
                swipeRefreshLayout.setProgressBackgroundColorSchemeColor(0xff333333);
            }
        }
    }

    protected void setButtonsBg(View view) {
        if (!BaseActivity.IsCustomTheme) return;
        int[] cc = new int[]{R.id.button1, R.id.button2};
        setButtonsBg(view, cc);
    }

    protected void onRefreshButton() {
    }

    protected void jumpTop() {
    }

    protected void showProgressBar(boolean display) {
        // Stored before the activity check, so getRefreshState is correct even while detached.
        refreshState = display;
        if (getActivity() == null) return;
        FragmentActivity activity = getActivity();
        // KTabActivity reads the state back itself through displayRefreshState, while a plain
        // BaseActivity is given the flag directly.
        if (activity instanceof KTabActivity) {
            ((KTabActivity) activity).displayRefreshState();
        } else if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgressBar(refreshState);
        }

        // Turning progress off also stops a pull-to-refresh spinner; turning it on leaves the
        // swipe indicator alone.
        if (!display) hideSwipeRefreshIndicator();
    }

    /**
     * Registered cursors are deactivated, requeried and finally closed by the lifecycle methods.
     * stopManagingCursor takes a cursor out of that handling.
     */
    protected void startManagingCursor(Cursor cursor) {
        synchronized (managedCursors){
            managedCursors.add(cursor);
        }
    }

    protected void stopManagingCursor(Cursor cursor) {
        synchronized (managedCursors){
            managedCursors.remove(cursor);
        }
    }
}
