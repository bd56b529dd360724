/*
 * Builds the horizontal strip of friend-section tabs and keeps exactly one of them selected. A
 * click sends the tab's name string to the parent fragment, which must implement TabListener, then
 * marks that button selected and scrolls the strip to it. selectTab does the same marking from a
 * name without notifying the parent. The paneButtons list ties these together: setupButtons fills
 * it and setActivePaneButton flips the selected state across it. setIsMe hides the tabs that do
 * not apply.
 */
package su.normedex.sovietkate;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class FriendsTabsFragment extends Fragment implements TabSelector {
    /**
     * Buttons in strip order; filled by setupButtons and walked by setActivePaneButton to keep a
     * single selection.
     */
    private ArrayList<View> paneButtons = new ArrayList<View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.friends_tabs_layout, container, false);
        setupButtons(v);
        makeTextUpperCase(v);
        return v;
    }

    /**
     * Below API 21 with a material theme the six titles turn bold; then, only below API 14, each
     * title is also replaced by its upper-cased string.
     */
    private void makeTextUpperCase(View v) {
        if (Build.VERSION.SDK_INT < 21 && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {

            ((TextView) v.findViewById(R.id.friendsTab)).setTypeface(null, Typeface.BOLD);
            ((TextView) v.findViewById(R.id.onlineTab)).setTypeface(null, Typeface.BOLD);
            ((TextView) v.findViewById(R.id.mutualTab)).setTypeface(null, Typeface.BOLD);
            ((TextView) v.findViewById(R.id.newFriendRequestsTab)).setTypeface(null, Typeface.BOLD);
            ((TextView) v.findViewById(R.id.outgoingFriendRequestsTab)).setTypeface(null, Typeface.BOLD);
            ((TextView) v.findViewById(R.id.suggestionsTab)).setTypeface(null, Typeface.BOLD);

        }
        // below API 14 the tab titles are upper-cased in code
        if (Build.VERSION.SDK_INT >= 14)
            return;
        ((TextView) v.findViewById(R.id.friendsTab)).setText(KApplication.current.getText(R.string.friends_title).toString().toUpperCase());
        ((TextView) v.findViewById(R.id.onlineTab)).setText(KApplication.current.getText(R.string.online_title).toString().toUpperCase());
        ((TextView) v.findViewById(R.id.mutualTab)).setText(KApplication.current.getText(R.string.mutual_title).toString().toUpperCase());
        ((TextView) v.findViewById(R.id.newFriendRequestsTab)).setText(KApplication.current.getText(R.string.new_requests_title).toString().toUpperCase());
        ((TextView) v.findViewById(R.id.outgoingFriendRequestsTab)).setText(KApplication.current.getText(R.string.outgoing_requests_title).toString().toUpperCase());
        ((TextView) v.findViewById(R.id.suggestionsTab)).setText(KApplication.current.getText(R.string.suggestions_title).toString().toUpperCase());

    }

    /**
     * Scrolls so the button sits Helper.getDIP(32.0) in from the strip's left edge; if that
     * returns 64, a button whose left is 400 scrolls the strip to 336.
     */
    private void scrollToTab(View btn) {
        try {
            int x = btn.getLeft();
            // The root may itself be the scroll view; if not, scroll_panel is looked up inside it.
            View scrollView = getView();
            if (scrollView == null)
                return;
            if (!(scrollView instanceof HorizontalScrollView))
                scrollView = (HorizontalScrollView) scrollView.findViewById(R.id.scroll_panel);
            int dx = Helper.getDIP(32.0);

            ((HorizontalScrollView) scrollView).smoothScrollTo(x - dx, 0);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void setupButtons(View v) {


        // Custom themes give each tab button and the suggestions container the theme's tab
        // background drawable.
        if(BaseActivity.IsCustomTheme) {
            v.findViewById(R.id.btn_all).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.btn_online).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.btn_mutual).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.btn_requests).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.btn_requests_outgoing).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.btn_suggestions).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.suggestionsTabContainer).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
        }

        // Each listener sends a fixed name to the parent first, then updates the selection here;
        // these names must match the strings selectTab compares.
        v.findViewById(R.id.btn_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("All");
                setActivePaneButton(view);
            }
        });
        v.findViewById(R.id.btn_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("Online");
                setActivePaneButton(view);
            }
        });
        v.findViewById(R.id.btn_mutual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("Mutual");
                setActivePaneButton(view);
            }
        });
        v.findViewById(R.id.btn_requests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("Requests");
                setActivePaneButton(view);
            }
        });
        v.findViewById(R.id.btn_requests_outgoing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("RequestsOutgoing");
                setActivePaneButton(view);
            }
        });
        v.findViewById(R.id.btn_suggestions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("Suggestions");
                setActivePaneButton(view);
            }
        });

        // Every tab is added, including ones setIsMe may hide later, so selection always covers
        // all six.
        paneButtons.add(v.findViewById(R.id.btn_all));
        paneButtons.add(v.findViewById(R.id.btn_online));
        paneButtons.add(v.findViewById(R.id.btn_mutual));
        paneButtons.add(v.findViewById(R.id.btn_requests));
        paneButtons.add(v.findViewById(R.id.btn_requests_outgoing));
        paneButtons.add(v.findViewById(R.id.btn_suggestions));

        // The strip starts with All selected.
        setActivePaneButton(v.findViewById(R.id.btn_all));
    }


    @Override
    public void selectTab(String name) {
        // Each check is a separate if; a name outside these six leaves the selection unchanged.
        if (name.equals("All"))
            setActivePaneButton(getView().findViewById(R.id.btn_all));
        if (name.equals("Online"))
            setActivePaneButton(getView().findViewById(R.id.btn_online));
        if (name.equals("Mutual"))
            setActivePaneButton(getView().findViewById(R.id.btn_mutual));
        if (name.equals("Requests"))
            setActivePaneButton(getView().findViewById(R.id.btn_requests));
        if (name.equals("RequestsOutgoing"))
            setActivePaneButton(getView().findViewById(R.id.btn_requests_outgoing));
        if (name.equals("Suggestions"))
            setActivePaneButton(getView().findViewById(R.id.btn_suggestions));
    }

    /**
     * Selects v and deselects every other button by identity, then scrolls to v; a view not in the
     * list leaves all deselected.
     */
    void setActivePaneButton(View v) {
        for (View btn : paneButtons) {
            if (btn == v)
                btn.setSelected(true);
            else
                btn.setSelected(false);
        }
        scrollToTab(v);
    }

    /**
     * Does nothing before the view exists. True hides Mutual; false hides incoming requests,
     * outgoing requests and suggestions. Nothing here makes a hidden tab visible again.
     */
    public void setIsMe(boolean new_state) {
        if (getView() == null)
            return;
        if (new_state == true) {
            getView().findViewById(R.id.btn_mutual).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.btn_requests).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_requests_outgoing).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_suggestions).setVisibility(View.GONE);
        }
    }

}
