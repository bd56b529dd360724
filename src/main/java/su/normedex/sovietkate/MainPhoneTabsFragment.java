package su.normedex.sovietkate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

/**
 * Phone tab bar. Taps go to the host activity through TabListener, one button at a time is shown
 * as selected, and a badge shows the new-message count.
 */
public class MainPhoneTabsFragment extends Fragment implements TabSelector {
    TabListener listener;
    TextView messagesCounter;
    private ArrayList<View> paneButtons = new ArrayList<View>();

    private Counter.CounterListener messagesCounterListener = new Counter.CounterListener() {
        @Override
        public void changed(int new_value) {
            displayMessagesCounter(new_value);
        }
    };

    /**
     * The counter can report changes from any thread, so the badge is only touched on the UI
     * thread. A count of 0 hides the badge rather than showing "0". Needs the fragment to be
     * attached, because getActivity() is dereferenced.
     */
    private void displayMessagesCounter(final int new_value) {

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

    private boolean friendsButtonEnabled() {
        String friendsKey = getString(R.string.key_friends_button);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);

        // Defaults to false, so the friends button appears only after the preference has been
        // switched on.
        boolean result = sp.getBoolean(friendsKey, false);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.pane_phone_tabs, container, false);

        messagesCounter = (TextView) view.findViewById(R.id.messages);
        messagesCounter.setBackgroundDrawable(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));

        setupButtons(view);

        // The counter keeps a single listener, so this replaces any listener set before it;
        // onDestroy clears it. The current value is pushed at once so the badge is correct before
        // the next change.
        KApplication.newMessageCounter.listener = messagesCounterListener;
        displayMessagesCounter(KApplication.newMessageCounter.getValue());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);

        // The news tab is shown unless the preference has been explicitly turned off.
        boolean news_tab_enabled = sp.getBoolean("key_news_tab", true);
        if (!news_tab_enabled) {
            view.findViewById(R.id.tab_news_button).setVisibility(View.GONE);
        }

        if (friendsButtonEnabled()) {
            // This only ever makes the button visible. Hiding it depends on the layout.
            view.findViewById(R.id.tab_friends_button).setVisibility(View.VISIBLE);
        }

        makeTextUpperCase(view);

        return view;
    }

    private void makeTextUpperCase(View view) {
        // Tab labels are bolded only for a Material theme on API levels below 21.
        if (android.os.Build.VERSION.SDK_INT < 21 && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
            // should be BOLD
            ((TextView)view.findViewById(R.id.tab_news_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)view.findViewById(R.id.tab_messages_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)view.findViewById(R.id.tab_friends_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)view.findViewById(R.id.tab_profile_text)).setTypeface(null, Typeface.BOLD);
        }

        // On API 14 and above the labels keep their resource text as is.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            return;
        }

        // for older versions convert all to upper case

        ((TextView)view.findViewById(R.id.tab_news_text)).setText(KApplication.current.getText(R.string.title_news).toString().toUpperCase());
        ((TextView)view.findViewById(R.id.tab_messages_text)).setText(KApplication.current.getText(R.string.title_messages).toString().toUpperCase());
        ((TextView)view.findViewById(R.id.tab_friends_text)).setText(KApplication.current.getText(R.string.ttl_friends).toString().toUpperCase());
        ((TextView)view.findViewById(R.id.tab_profile_text)).setText(KApplication.current.getText(R.string.ttl_myprofile).toString().toUpperCase());

    }

    private void setupButtons(View view) {
        if (BaseActivity.IsCustomTheme) {
            // images
            view.findViewById(R.id.tab_news_button).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            view.findViewById(R.id.tab_profile_button).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            view.findViewById(R.id.tab_messages_button).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            view.findViewById(R.id.tab_friends_button).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
        }

        view.findViewById(R.id.tab_news_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while there is no listener. The highlight moves only after the
                // tag has been passed on.
                if (listener != null) {
                    listener.onTabSelected("PostsNewsActivityTab");
                    setActivePaneButton(v);
                }
            }
        });

        view.findViewById(R.id.tab_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabSelected("ProfileTab");
                    setActivePaneButton(v);
                }
            }
        });

        view.findViewById(R.id.tab_messages_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabSelected("MessagesTab");
                    setActivePaneButton(v);
                }
            }
        });

        view.findViewById(R.id.tab_friends_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabSelected("FriendsTab");
                    setActivePaneButton(v);
                }
            }
        });

        // Only these four buttons take part in highlighting. News starts out selected.
        paneButtons.add(view.findViewById(R.id.tab_news_button));
        paneButtons.add(view.findViewById(R.id.tab_profile_button));
        paneButtons.add(view.findViewById(R.id.tab_messages_button));
        paneButtons.add(view.findViewById(R.id.tab_friends_button));

        setActivePaneButton(view.findViewById(R.id.tab_news_button));
    }

    @Override
    public void onDestroy() {
        // Detach from the shared counter so it stops calling into a destroyed fragment.
        KApplication.newMessageCounter.listener = null;

        super.onDestroy();
    }

    /**
     * Exactly one listed button ends up selected. A view that is not in paneButtons leaves every
     * button unselected.
     */
    void setActivePaneButton(View activeButton) {
        for (View button : paneButtons) {
            if (button == activeButton)
                button.setSelected(true);
            else
                button.setSelected(false);
        }
    }

    /**
     * Syncs the highlight when the tab changed elsewhere. Unknown tags are ignored. Needs the view
     * to exist (getView() non-null), and tag must not be null.
     */
    @Override
    public void selectTab(String tag) {
        if (tag.equals("PostsNewsActivityTab"))
            setActivePaneButton(getView().findViewById(R.id.tab_news_button));

        if (tag.equals("MessagesTab"))
            setActivePaneButton(getView().findViewById(R.id.tab_messages_button));

        if (tag.equals("ProfileTab"))
            setActivePaneButton(getView().findViewById(R.id.tab_profile_button));

        if (tag.equals("FriendsTab"))
            setActivePaneButton(getView().findViewById(R.id.tab_friends_button));
    }
}
