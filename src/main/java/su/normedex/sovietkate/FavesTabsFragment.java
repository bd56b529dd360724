/*
 * Draws the six-button tab strip for the favourites pager and keeps one button selected. A click
 * tells the parent fragment, which must implement TabListener, to switch to the named tab and then
 * marks that button. selectTab does the reverse when the parent's pager changes page. paneButtons
 * is filled in setupButtons and is the set that setActivePaneButton walks. Caption styling for
 * older platform releases is applied after the buttons are set up.
 */
package su.normedex.sovietkate;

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

public class FavesTabsFragment extends Fragment implements TabSelector {

    /**
     * Buttons in pager page order; setActivePaneButton matches against them by identity, not by
     * id.
     */
    private ArrayList<View> paneButtons = new ArrayList<>();

    private void makeTextUpperCase(View view) {

        // On releases below Lollipop, when the current theme is a material one, all six captions
        // are set to bold.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
                ((TextView)view.findViewById(R.id.item_people_caption)).setTypeface(null, Typeface.BOLD);
                ((TextView)view.findViewById(R.id.item_groups_caption)).setTypeface(null, Typeface.BOLD);
                ((TextView)view.findViewById(R.id.item_events_caption)).setTypeface(null, Typeface.BOLD);
                ((TextView)view.findViewById(R.id.item_photos_caption)).setTypeface(null, Typeface.BOLD);
                ((TextView)view.findViewById(R.id.item_posts_caption)).setTypeface(null, Typeface.BOLD);
                ((TextView)view.findViewById(R.id.item_links_caption)).setTypeface(null, Typeface.BOLD);
            }
        }

        // Below Ice Cream Sandwich each caption is replaced by its title text in upper case. The
        // events caption receives the videos title because that button selects the videos tab.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((TextView)view.findViewById(R.id.item_people_caption))
                    .setText(KApplication.current.getText(R.string.fave_people_title).toString().toUpperCase());
            ((TextView)view.findViewById(R.id.item_groups_caption))
                    .setText(KApplication.current.getText(R.string.groups).toString().toUpperCase());
            ((TextView)view.findViewById(R.id.item_events_caption))
                    .setText(KApplication.current.getText(R.string.fave_videos_title).toString().toUpperCase());
            ((TextView)view.findViewById(R.id.item_photos_caption))
                    .setText(KApplication.current.getText(R.string.fave_photos_title).toString().toUpperCase());
            ((TextView)view.findViewById(R.id.item_posts_caption))
                    .setText(KApplication.current.getText(R.string.fave_posts_title).toString().toUpperCase());
            ((TextView)view.findViewById(R.id.item_links_caption))
                    .setText(KApplication.current.getText(R.string.fave_links_title).toString().toUpperCase());
        }
    }

    private void setupButtons(View view) {
        // With a custom colour theme, each button's background is replaced by the theme's tab item
        // drawable.
        if (BaseActivity.IsCustomTheme) {
            view.findViewById(R.id.button_people)
                    .setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            view.findViewById(R.id.button_group)
                    .setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            view.findViewById(R.id.button_photos)
                    .setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            view.findViewById(R.id.button_events)
                    .setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            view.findViewById(R.id.button_posts)
                    .setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            view.findViewById(R.id.button_links)
                    .setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
        }

        view.findViewById(R.id.button_people).setOnClickListener(new View.OnClickListener() {

            // The parent fragment is cast to TabListener, so this strip has to sit inside a
            // fragment implementing it. The parent switches the page first, then the clicked
            // button is marked.
            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("people");
                setActivePaneButton(view);
            }
        });
        view.findViewById(R.id.button_group).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("groups");
                setActivePaneButton(view);
            }
        });
        view.findViewById(R.id.button_photos).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("photos");
                setActivePaneButton(view);
            }
        });
        // button_events and item_events_caption belong to the videos tab.
        view.findViewById(R.id.button_events).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("videos");
                setActivePaneButton(view);
            }
        });
        view.findViewById(R.id.button_posts).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("posts");
                setActivePaneButton(view);
            }
        });
        view.findViewById(R.id.button_links).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                ((TabListener)getParentFragment()).onTabSelected("links");
                setActivePaneButton(view);
            }
        });

        // Same order as the parent's pages: people, groups, photos, videos, posts, links.
        paneButtons.add(view.findViewById(R.id.button_people));
        paneButtons.add(view.findViewById(R.id.button_group));
        paneButtons.add(view.findViewById(R.id.button_photos));
        paneButtons.add(view.findViewById(R.id.button_events));
        paneButtons.add(view.findViewById(R.id.button_posts));
        paneButtons.add(view.findViewById(R.id.button_links));

        // People starts selected, matching page 0 of the pager.
        setActivePaneButton(view.findViewById(R.id.button_people));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filterlayout, container, false);

        // Both steps work on the freshly inflated view before it is returned, so they do not
        // depend on getView.
        setupButtons(view);
        makeTextUpperCase(view);

        return view;
    }

    @Override
    public void selectTab(String name) {
        // Separate ifs, of which at most one matches; an unknown name leaves the selection
        // unchanged. getView must already exist, so this works only after onCreateView.
        if (name.equals("people"))
            setActivePaneButton(getView().findViewById(R.id.button_people));
        if (name.equals("groups"))
            setActivePaneButton(getView().findViewById(R.id.button_group));
        if (name.equals("photos"))
            setActivePaneButton(getView().findViewById(R.id.button_photos));
        if (name.equals("videos"))
            setActivePaneButton(getView().findViewById(R.id.button_events));
        if (name.equals("posts"))
            setActivePaneButton(getView().findViewById(R.id.button_posts));
        if (name.equals("links"))
            setActivePaneButton(getView().findViewById(R.id.button_links));
    }

    /**
     * Every button is deselected except v, so one button is selected when v is in the list; a view
     * not in the list clears them all.
     */
    void setActivePaneButton(View v) {
        for (View button : paneButtons) {
            if (button == v)
                button.setSelected(true);
            else
                button.setSelected(false);
        }
    }

}
