package su.normedex.sovietkate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.theme.ColorTheme;

/**
 * Tablet tab pane with more destinations than the phone bar. The highlight uses setActivated,
 * which needs API 11, hence the HONEYCOMB target.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainTabletTabsFragment extends Fragment implements TabSelector {
    TabListener listener;
    TextView messagesCounter;
    private ArrayList<View> paneButtons = new ArrayList<View>();

    private Counter.CounterListener messagesCounterListener = new Counter.CounterListener() {
        @Override
        public void changed(int new_value) {
            displayMessagesCounter(new_value);
        }
    };

    private void displayMessagesCounter(final int new_value) {

        // The counter can report from any thread, so UI work is posted to the UI thread. A count
        // of 0 hides the badge.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (new_value != 0) {
                    messagesCounter.setText(Integer.toString(new_value));
                    messagesCounter.setVisibility(View.VISIBLE);
                } else {
                    messagesCounter.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement TabListener, or attaching throws ClassCastException.
        listener = (TabListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pane_tablet_tabs, container, false);

        messagesCounter = (TextView) view.findViewById(R.id.messages);
        messagesCounter.setBackgroundDrawable(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));

        setupButtons(view);

        // Replaces any listener already on the shared counter; onDestroy clears it. The current
        // value is shown at once.
        KApplication.newMessageCounter.listener = messagesCounterListener;
        displayMessagesCounter(KApplication.newMessageCounter.getValue());

        ExtraFeatures.hideItemsOnDashboard(view);

        return view;
    }

    private void setupButtons(View view) {
        final View tabNews = view.findViewById(R.id.tab_news_button);
        tabNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("PostsNewsActivityTab");
                setActivePaneButton(v);
            }
        });

        final View tabProfile = view.findViewById(R.id.tab_profile_button);
        tabProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A profile tap leaves the current highlight unchanged.
                listener.onTabSelected("ProfileTab");
            }
        });

        final View tabMessages = view.findViewById(R.id.tab_messages_button);
        tabMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("MessagesTab");
                setActivePaneButton(v);
            }
        });

        final View tabFriends = view.findViewById(R.id.tab_friends_button);
        tabFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("FriendsTab");
                // The friends highlight moves only when KApplication.isTabletUi is set.
                if (KApplication.isTabletUi) {
                    setActivePaneButton(v);
                }
            }
        });

        final View tabComments = view.findViewById(R.id.tab_comments_button);
        tabComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("CommentsTab");
                setActivePaneButton(v);
            }
        });

        final View tabReplies = view.findViewById(R.id.tab_replies_button);
        tabReplies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("RepliesTab");
                setActivePaneButton(v);
            }
        });

        final View tabFaves = view.findViewById(R.id.tab_faves_button);
        tabFaves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("FavesTab");
                setActivePaneButton(v);
            }
        });

        final View tabGroups = view.findViewById(R.id.tab_groups_button);
        tabGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("GroupsTab");
                setActivePaneButton(v);
            }
        });

        final View tabAudio = view.findViewById(R.id.tab_audio_button);
        tabAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("AudioTab");
                setActivePaneButton(v);
            }
        });

        final View tabVideo = view.findViewById(R.id.tab_video_button);
        tabVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTabSelected("VideoTab");
                setActivePaneButton(v);
            }
        });

        final View tabStories = view.findViewById(R.id.tab_stories_button);
        tabStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stories tap leaves the current highlight unchanged.
                listener.onTabSelected("StoriesTab");
            }
        });

        // Custom theme only. Every tab gets the same padding: setPadding takes left, top, right,
        // bottom, so each tab gets left 20, top 11, right 5, bottom 11 dp. The casts below require
        // each of these buttons to be a TextView in the layout, or they throw ClassCastException.
        if (BaseActivity.IsCustomTheme) {
            int dip20 = Helper.getDIP(20.0);
            int dip_top10 = Helper.getDIP(11.0);
            int dip_left5 = Helper.getDIP(5.0);
            int dip_bottom10 = Helper.getDIP(11.0);

            // image backgrounds
            tabNews.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabProfile.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabStories.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabMessages.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabFriends.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabComments.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabReplies.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabFaves.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabVideo.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabGroups.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            tabAudio.setBackgroundDrawable(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());

            // text paddings
            tabNews.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabProfile.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabStories.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabMessages.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabFriends.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabComments.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabReplies.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabFaves.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabVideo.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabGroups.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);
            tabAudio.setPadding(dip20, dip_top10, dip_left5, dip_bottom10);

            // text colors
            ((TextView)tabNews).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabProfile).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabStories).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabMessages).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabFriends).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabComments).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabReplies).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabFaves).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabVideo).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabGroups).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView)tabAudio).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
        }

        // Nine buttons take part in highlighting; profile and stories do not.
        // selectTab("ProfileTab") therefore passes a view that is not listed, which clears every
        // highlight.
        paneButtons.add(view.findViewById(R.id.tab_news_button));
        paneButtons.add(view.findViewById(R.id.tab_messages_button));
        paneButtons.add(view.findViewById(R.id.tab_friends_button));

        paneButtons.add(view.findViewById(R.id.tab_comments_button));
        paneButtons.add(view.findViewById(R.id.tab_replies_button));
        paneButtons.add(view.findViewById(R.id.tab_groups_button));
        paneButtons.add(view.findViewById(R.id.tab_audio_button));
        paneButtons.add(view.findViewById(R.id.tab_faves_button));
        paneButtons.add(view.findViewById(R.id.tab_video_button));

        // News starts out activated.
        setActivePaneButton(view.findViewById(R.id.tab_news_button));
    }

    @Override
    public void onDestroy() {
        // Stop the shared counter from calling into this destroyed fragment.
        KApplication.newMessageCounter.listener = null;

        super.onDestroy();
    }

    /**
     * Exactly one listed button is activated. An unlisted view deactivates all of them.
     */
    void setActivePaneButton(View activeButton) {
        for (View button : paneButtons) {
            if (button == activeButton)
                button.setActivated(true);
            else
                button.setActivated(false);
        }
    }

    /**
     * Only these four tags move the highlight; other tags are ignored. Needs getView() to be
     * non-null and tag to be non-null.
     */
    @Override
    public void selectTab(String tag) {
        if (tag.equals("PostsNewsActivityTab"))
            setActivePaneButton(getView().findViewById(R.id.tab_news_button));

        if (tag.equals("FriendsTab"))
            setActivePaneButton(getView().findViewById(R.id.tab_friends_button));

        if (tag.equals("MessagesTab"))
            setActivePaneButton(getView().findViewById(R.id.tab_messages_button));

        if (tag.equals("ProfileTab"))
            setActivePaneButton(getView().findViewById(R.id.tab_profile_button));
    }
}
