/*
 * A two-button tab bar ("All" and "Online") that passes each tap to the host activity through
 * TabListener. It keeps exactly one button in the selected state. selectTab lets the host move
 * that highlight without going through the listener. Label styling depends on the platform version
 * and the theme.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class RepliesTabsFragment extends Fragment implements TabSelector {
	TabListener listener;
	private ArrayList<View> paneButtons = new ArrayList<View>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TabListener, or this cast throws ClassCastException.
		listener = (TabListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_replies_tabs, container,
				false);
		setupButtons(v);
		makeTextUpperCase(v);
		return v;
	}
	
	private void makeTextUpperCase(View v){
		// Before Lollipop, a material theme gets bold labels on both tabs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && ThemeColorsHelper.isMaterial(BaseActivity.Theme)){
			((TextView)v.findViewById(R.id.tv_tab_all)).setTypeface(null, Typeface.BOLD);
			((TextView)v.findViewById(R.id.tv_tab_online)).setTypeface(null, Typeface.BOLD);
		}
		// From Ice Cream Sandwich on, the method stops here, so labels are upper-cased in code
		// only on older versions.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;
		((TextView)v.findViewById(R.id.tv_tab_all)).setText(KApplication.current.getText(R.string.All).toString().toUpperCase());
		((TextView)v.findViewById(R.id.tv_tab_online)).setText(KApplication.current.getText(R.string.Online).toString().toUpperCase());
	}

	private void setupButtons(View v) {
		// Custom themes replace the default tab background on both buttons.
		if (BaseActivity.IsCustomTheme){
			v.findViewById(R.id.button_pane_all).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
			v.findViewById(R.id.button_pane_online).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
		}
		
		v.findViewById(R.id.button_pane_all).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onTabSelected("All");
						setActivePaneButton(v);
					}
				});

		v.findViewById(R.id.button_pane_online).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onTabSelected("Online");
						setActivePaneButton(v);
					}
				});

		// The list is filled only here, after the listeners are set. That way setActivePaneButton
		// can see both buttons, and "All" starts out selected.
		paneButtons.add(v.findViewById(R.id.button_pane_all));
		paneButtons.add(v.findViewById(R.id.button_pane_online));
		setActivePaneButton(v.findViewById(R.id.button_pane_all));
	}

	/**
	 * Buttons are matched by reference. A view that is not in paneButtons leaves every button
	 * deselected.
	 */
	void setActivePaneButton(View v) {
		for (View b : paneButtons) {
			if (b == v) {
				b.setSelected(true);
			} else {
				b.setSelected(false);
			}
		}
	}
	
	@Override
	public void selectTab(String s) {
		if (s.equals("All"))
			setActivePaneButton(getView().findViewById(R.id.button_pane_all));
		if (s.equals("Online"))
			setActivePaneButton(getView().findViewById(R.id.button_pane_online));
	}
}
