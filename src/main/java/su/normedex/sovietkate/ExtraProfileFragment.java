/*
 * Shows a user's extended profile: free-text interests, relatives grouped by kinship, social
 * connections and phone numbers. onCreate reads the user id and takes a cached User from the local
 * database, then starts a background profile request the first time the fragment is created.
 * onCreateView binds every view and renders whatever user is held at that moment. The network
 * callback replaces the shared user field, asks for the relatives' missing profiles and re-renders
 * on the UI thread. Tapping a connection row opens a dialog whose choice is routed, by the integer
 * type stored on the row, to onConnectionsSelect.
 */
package su.normedex.sovietkate;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.Linkify;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Relative;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class ExtraProfileFragment extends BaseFragment {
    /**
     * Each free-text section has a title view and a value view; both are made visible together,
     * and only when the field has text.
     */
    private TextView tv_profile_activities_title;
    private TextView tv_profile_interests_title;
    private TextView tv_profile_music_title;
    private TextView tv_profile_movies_title;
    private TextView tv_profile_tv_title;
    private TextView tv_profile_books_title;
    private TextView tv_profile_games_title;
    private TextView tv_profile_quotes_title;
    private TextView tv_profile_about_title;
    private TextView tv_profile_activities;
    private TextView tv_profile_interests;
    private TextView tv_profile_music;
    private TextView tv_profile_movies;
    private TextView tv_profile_tv;
    private TextView tv_profile_books;
    private TextView tv_profile_games;
    private TextView tv_profile_quotes;
    private TextView tv_profile_about;
    private TextView tv_profile_grandparents_title;
    private TextView tv_profile_grandchildren_title;
    private TextView tv_profile_parents_title;
    private TextView tv_profile_siblings_title;
    private TextView tv_profile_children_title;
    private TextView tv_profile_connections_title;
    private TextView tv_profile_contacts_title;
    /**
     * Each relatives, connections or contacts container is paired with a title view and is cleared
     * and refilled on every render, so rows never pile up.
     */
    private LinearLayout grandparents_container;
    private LinearLayout children_container;
    private LinearLayout parents_container;
    private LinearLayout siblings_container;
    private LinearLayout grandchildren_container;
    private LinearLayout connections_container;
    private LinearLayout contacts_container;
    /**
     * Id of the profile being shown, read from the fragment arguments and sent as the only id in
     * each profile request.
     */
    private long uid;

    /**
     * Written by the network callback off the UI thread and read by displayUserInfo and
     * onConnectionsSelect; it may be null until a cached or fetched profile exists.
     */
    private User user;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the "su.normedex.sovietkate.user_id" argument is absent, getLong returns 0, and that
        // id is then used for the lookup and the request.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        uid = args.getLong("su.normedex.sovietkate.user_id");
        // Cached copy so onCreateView can show something before the network answers; it may be
        // null.
        user = KApplication.db.fetchUser(uid);
        // A null savedInstanceState means first creation; on recreation no request is started and
        // the cached user is shown instead.
        if (savedInstanceState == null) {
            refreshInThread();
        }
    }

    /**
     * Receives the result of refreshInThread's getProfiles call; both paths turn off the progress
     * bar and the loading text, posting the latter to the UI thread.
     */
    private Callback callback_profile = new Callback(getActivity()) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
            hideLoadingTextInUIThread();
        }

        @Override
        public void ready(Object data) {
            showProgressBar(false);
            hideLoadingTextInUIThread();
            // The data is expected to be a list of users; a null or empty list keeps the current
            // user and does not redraw.
            ArrayList<User> users = (ArrayList<User>) data;
            if (users == null || users.size() == 0) {
                return;
            }
            // Only the first user is used, since the request asks for a single id.
            user = users.get(0);
            //check for missed users
            if (user.relatives != null && user.relatives.size() > 0) {
                ArrayList<Long> missed = new ArrayList<Long>();
                // Relatives with an id of 0 or less carry only a name and are skipped; the others
                // are handed to KApplication.getMissingUsers, while getUserView falls back to the
                // relative's own name for any id not found in the database.
                for (Relative r : user.relatives) {
                    if (r.id > 0) {
                        missed.add(r.id);
                    }
                }
                KApplication.getMissingUsers(missed);
            }
            // The callback may run on a worker thread, so rendering goes through the UI-thread
            // helper.
            displayUserInfoOnUiThread();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view must be bound before displayUserInfo runs at the end, because it dereferences
        // these fields without null checks.
        View v = inflater.inflate(R.layout.fragment_extra_profile, container, false);

        tv_profile_activities_title = (TextView) v.findViewById(R.id.tv_profile_activities_title);
        tv_profile_activities = (TextView) v.findViewById(R.id.tv_profile_activities);

        tv_profile_interests_title = (TextView) v.findViewById(R.id.tv_profile_interests_title);
        tv_profile_interests = (TextView) v.findViewById(R.id.tv_profile_interests);

        tv_profile_music_title = (TextView) v.findViewById(R.id.tv_profile_music_title);
        tv_profile_music = (TextView) v.findViewById(R.id.tv_profile_music);

        tv_profile_movies_title = (TextView) v.findViewById(R.id.tv_profile_movies_title);
        tv_profile_movies = (TextView) v.findViewById(R.id.tv_profile_movies);

        tv_profile_tv_title = (TextView) v.findViewById(R.id.tv_profile_tv_title);
        tv_profile_tv = (TextView) v.findViewById(R.id.tv_profile_tv);

        tv_profile_books_title = (TextView) v.findViewById(R.id.tv_profile_books_title);
        tv_profile_books = (TextView) v.findViewById(R.id.tv_profile_books);

        tv_profile_games_title = (TextView) v.findViewById(R.id.tv_profile_games_title);
        tv_profile_games = (TextView) v.findViewById(R.id.tv_profile_games);

        tv_profile_quotes_title = (TextView) v.findViewById(R.id.tv_profile_quotes_title);
        tv_profile_quotes = (TextView) v.findViewById(R.id.tv_profile_quotes);

        tv_profile_about_title = (TextView) v.findViewById(R.id.tv_profile_about_title);
        tv_profile_about = (TextView) v.findViewById(R.id.tv_profile_about);


        tv_profile_grandparents_title = (TextView) v.findViewById(R.id.tv_profile_grandparents_title);
        grandparents_container = (LinearLayout)v.findViewById(R.id.grandparents_container);

        tv_profile_parents_title = (TextView) v.findViewById(R.id.tv_profile_parents_title);
        parents_container = (LinearLayout)v.findViewById(R.id.parents_container);

        tv_profile_siblings_title = (TextView) v.findViewById(R.id.tv_profile_siblings_title);
        siblings_container = (LinearLayout)v.findViewById(R.id.siblings_container);

        tv_profile_children_title = (TextView) v.findViewById(R.id.tv_profile_children_title);
        children_container = (LinearLayout)v.findViewById(R.id.children_container);
        tv_profile_grandchildren_title = (TextView) v.findViewById(R.id.tv_profile_grandchildren_title);
        grandchildren_container = (LinearLayout)v.findViewById(R.id.grandchildren_container);

        tv_profile_connections_title = (TextView) v.findViewById(R.id.tv_profile_connections_title);
        connections_container = (LinearLayout)v.findViewById(R.id.connections_container);

        tv_profile_contacts_title = (TextView) v.findViewById(R.id.tv_profile_contacts_title);
        contacts_container = (LinearLayout)v.findViewById(R.id.contacts_container);



        // Renders the cached user at once; a later fetch renders again through
        // displayUserInfoOnUiThread.
        displayUserInfo();
        return v;
    }


    /**
     * Makes sections visible only for data that is present and never hides a section, so
     * visibility is only ever raised here. Each text value gets a click listener that offers
     * copying.
     */
    private void displayUserInfo() {
        if(user == null){
            return;
        }
        if(user.activities!=null && user.activities.length()>0){
            tv_profile_activities_title.setVisibility(View.VISIBLE);
            tv_profile_activities.setVisibility(View.VISIBLE);
            tv_profile_activities.setText(user.activities);
            tv_profile_activities.setOnClickListener(textClickListener);
        }
        if(user.interests!=null && user.interests.length()>0){
            tv_profile_interests_title.setVisibility(View.VISIBLE);
            tv_profile_interests.setVisibility(View.VISIBLE);
            tv_profile_interests.setText(user.interests);
            tv_profile_interests.setOnClickListener(textClickListener);
        }
        if(user.music!=null && user.music.length()>0){
            tv_profile_music_title.setVisibility(View.VISIBLE);
            tv_profile_music.setVisibility(View.VISIBLE);
            tv_profile_music.setText(user.music);
            tv_profile_music.setOnClickListener(textClickListener);
        }
        if(user.movies!=null && user.movies.length()>0){
            tv_profile_movies_title.setVisibility(View.VISIBLE);
            tv_profile_movies.setVisibility(View.VISIBLE);
            tv_profile_movies.setText(user.movies);
            tv_profile_movies.setOnClickListener(textClickListener);
        }
        if(user.tv!=null && user.tv.length()>0){
            tv_profile_tv_title.setVisibility(View.VISIBLE);
            tv_profile_tv.setVisibility(View.VISIBLE);
            tv_profile_tv.setText(user.tv);
            tv_profile_tv.setOnClickListener(textClickListener);
        }
        if(user.books!=null && user.books.length()>0){
            tv_profile_books_title.setVisibility(View.VISIBLE);
            tv_profile_books.setVisibility(View.VISIBLE);
            tv_profile_books.setText(user.books);
            tv_profile_books.setOnClickListener(textClickListener);
        }
        if(user.games!=null && user.games.length()>0){
            tv_profile_games_title.setVisibility(View.VISIBLE);
            tv_profile_games.setVisibility(View.VISIBLE);
            tv_profile_games.setText(user.games);
            tv_profile_games.setOnClickListener(textClickListener);
        }
        if(user.quotes!=null && user.quotes.length()>0){
            tv_profile_quotes_title.setVisibility(View.VISIBLE);
            tv_profile_quotes.setVisibility(View.VISIBLE);
            tv_profile_quotes.setText(user.quotes);
            tv_profile_quotes.setOnClickListener(textClickListener);
        }
        if(user.about!=null && user.about.length()>0){
            tv_profile_about_title.setVisibility(View.VISIBLE);
            tv_profile_about.setVisibility(View.VISIBLE);
            tv_profile_about.setText(user.about);
            tv_profile_about.setOnClickListener(textClickListener);
        }

        // Relatives are sorted by exact type string into five lists. For example, [parent A,
        // sibling B, a relative with some other type C] gives parents [A] and siblings [B], and C
        // is not shown. The five type strings differ, so each relative lands in at most one list.
        if(user.relatives!=null){
            ArrayList<Relative> grandparents = new ArrayList<Relative>();
            ArrayList<Relative> parents = new ArrayList<Relative>();
            ArrayList<Relative> siblings = new ArrayList<Relative>();
            ArrayList<Relative> children = new ArrayList<Relative>();
            ArrayList<Relative> grandchildren = new ArrayList<Relative>();
            for(Relative r : user.relatives){
                if("grandparent".equals(r.type)){
                    grandparents.add(r);
                }
                if("parent".equals(r.type)){
                    parents.add(r);
                }
                if("sibling".equals(r.type)){
                    siblings.add(r);
                }
                if("child".equals(r.type)){
                    children.add(r);
                }
                if("grandchild".equals(r.type)){
                    grandchildren.add(r);
                }
            }
            // An empty group keeps its title and container as they were, so only groups with
            // members are revealed.
            if(grandparents.size()>0){
                tv_profile_grandparents_title.setVisibility(View.VISIBLE);
                grandparents_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(grandparents_container, grandparents);
            }
            if(parents.size()>0){
                tv_profile_parents_title.setVisibility(View.VISIBLE);
                parents_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(parents_container, parents);
            }
            if(siblings.size()>0){
                tv_profile_siblings_title.setVisibility(View.VISIBLE);
                siblings_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(siblings_container, siblings);
            }
            if(children.size()>0){
                tv_profile_children_title.setVisibility(View.VISIBLE);
                children_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(children_container, children);
            }
            if(grandchildren.size()>0){
                tv_profile_grandchildren_title.setVisibility(View.VISIBLE);
                grandchildren_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(grandchildren_container, grandchildren);
            }
        }


        // The section is revealed if at least one of the six connection fields is non-empty, and
        // rows are added in a fixed order whose type codes 0 to 5 are decoded by
        // onConnectionsSelect.
        if(!TextUtils.isEmpty(user.twitter) || !TextUtils.isEmpty(user.facebook) ||
                !TextUtils.isEmpty(user.skype) || !TextUtils.isEmpty(user.livejournal) || !TextUtils.isEmpty(user.instagram) || !TextUtils.isEmpty(user.site)
                ){
            tv_profile_connections_title.setVisibility(View.VISIBLE);
            connections_container.setVisibility(View.VISIBLE);
            // Cleared first so that rendering again after a fetch replaces the rows instead of
            // appending duplicates.
            connections_container.removeAllViews();
            if (!TextUtils.isEmpty(user.twitter)) {
                View v=getConnectionView(user.twitter, user.twitter, "Twitter", 0);
                if (v != null)
                    connections_container.addView(v, getUserLayoutParams());
            }
            if (!TextUtils.isEmpty(user.facebook)) {
                // Facebook shows facebook_name as its label, but the row's tag, which is used for
                // opening and copying, holds the facebook value.
                View v=getConnectionView(user.facebook,user.facebook_name,"Facebook", 1);
                if (v != null)
                    connections_container.addView(v, getUserLayoutParams());
            }
            if (!TextUtils.isEmpty(user.skype)) {
                View v=getConnectionView(user.skype,user.skype,"Skype", 2);
                if (v != null)
                    connections_container.addView(v, getUserLayoutParams());
            }
            if (!TextUtils.isEmpty(user.livejournal)) {
                View v=getConnectionView(user.livejournal,user.livejournal,"Livejournal", 3);
                if (v != null)
                    connections_container.addView(v, getUserLayoutParams());
            }
            if (!TextUtils.isEmpty(user.instagram)) {
                View v=getConnectionView(user.instagram,user.instagram,"Instagram", 4);
                if (v != null)
                    connections_container.addView(v, getUserLayoutParams());
            }
            if (!TextUtils.isEmpty(user.site)) {
                // Type 5 makes getConnectionView turn the site text into clickable links.
                View v=getConnectionView(user.site,user.site, getString(R.string.web_site), 5);
                if (v != null)
                    connections_container.addView(v, getUserLayoutParams());
            }
        }

        // The mobile phone comes before the home phone; both use type 6, which onConnectionsSelect
        // routes to the dialer and not to a browser.
        if(!TextUtils.isEmpty(user.home_phone) || !TextUtils.isEmpty(user.mobile_phone)){
            tv_profile_contacts_title.setVisibility(View.VISIBLE);
            contacts_container.setVisibility(View.VISIBLE);
            contacts_container.removeAllViews();
            if (!TextUtils.isEmpty(user.mobile_phone)) {
                View v=getConnectionView(user.mobile_phone,user.mobile_phone, getString(R.string.mobile_phone), 6);
                if (v != null)
                    contacts_container.addView(v, getUserLayoutParams());
            }
            if (!TextUtils.isEmpty(user.home_phone)) {
                View v=getConnectionView(user.home_phone,user.home_phone, getString(R.string.home_phone), 6);
                if (v != null)
                    contacts_container.addView(v, getUserLayoutParams());
            }
        }
    }

    /**
     * Rendering touches views, so it is posted to the UI thread; it is skipped if the fragment is
     * detached (null activity) or the activity is finishing.
     */
    private void displayUserInfoOnUiThread() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayUserInfo();
            }
        });
    }


    /**
     * Replaces the container's rows with one row per relative, keeping list order.
     */
    private void fillRelativesContainer(LinearLayout cont, ArrayList<Relative> relatives){
        cont.removeAllViews();
        for(Relative r : relatives){
            View v=getUserView(r);
            if(v!=null){
                cont.addView(v, getUserLayoutParams());
            }
        }
    }

    /**
     * Builds one tappable row. Three tags carry the data for connectionClickListener: the plain
     * tag holds the raw value to open or copy, the tag keyed by R.id.text_social_name holds the
     * label used as the dialog title, and the tag keyed by R.id.text_social_user_name holds the
     * boxed type code. The view ids serve only as tag keys.
     */
    private View getConnectionView(String value,String name,String socialName, int type){
        View v;
        LayoutInflater lf = LayoutInflater.from(getActivity());
        v = lf.inflate(R.layout.profile_extra_item, null, false);

        TextView text_social_name=(TextView)v.findViewById(R.id.text_social_name);
        text_social_name.setText(socialName);

        TextView text_social_user_name=(TextView)v.findViewById(R.id.text_social_user_name);
        text_social_user_name.setText(name);

        v.setOnClickListener(connectionClickListener);
        v.setTag(value);
        v.setTag(R.id.text_social_name, socialName);
        v.setTag(R.id.text_social_user_name, type);

        // Only the web-site type gets special treatment: the plain label is overwritten with a
        // spannable whose web addresses are linked, and LinkMovementMethod lets those links
        // respond to taps inside the text.
        switch(type){
            case 5:

                SpannableStringBuilder spn = new SpannableStringBuilder(name);
                Linkify.addWebLinks(spn);
                NewsCursorAdapter.spannableLink(spn, getActivity(), true);
                text_social_user_name.setText(spn);
                text_social_user_name.setMovementMethod(LinkMovementMethod.getInstance());
                break;
        }

        return v;
    }


    /**
     * A fresh object on each call, since every added child receives its own LayoutParams: full
     * width, wrap height, zero margins.
     */
    private LinearLayout.LayoutParams getUserLayoutParams(){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0,0,0,0);
        return lp;
    }


    /**
     * The local user shadows the field and is the relative's own record. A positive id found in
     * the database gives the full name, the avatar loaded through the image loader with the stub
     * as placeholder, and a tap that opens that profile. Otherwise the row shows the relative's
     * name and the stub image with no click handler, so userClickListener never sees a row without
     * a tag.
     */
    private View getUserView(Relative r){
        View v;

        LayoutInflater lf = LayoutInflater.from(getActivity());
        v = lf.inflate(R.layout.profile_relative_item, null, false);
        User user = null;
        if(r.id>0){
            user = KApplication.db.fetchUser(r.id);
        }
        TextView textView = (TextView) v.findViewById(R.id.tv_name_relative);
        ImageView ava = (ImageView)v.findViewById(R.id.image_avatar);
        if(user!=null){
            textView.setText(user.first_name + " " + user.last_name);
            KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, ava, true, 90, Helper.getAvaStubId(), true);
            v.setOnClickListener(userClickListener);
            v.setTag(String.valueOf(user.uid));
        }
        else{
            textView.setText(r.name);
            ava.setImageResource(Helper.getAvaStubId());
        }

        return v;
    }

    /**
     * Clicking any free-text value offers its current text for copying through Helper's context
     * menu.
     */
    private View.OnClickListener textClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tv = (TextView)view;
            if (tv != null)
                Helper.createCopyTextContextMenu(tv.getText().toString(), getActivity());
        }
    };
    /**
     * The tag is the relative's uid as a string, set in getUserView.
     */
    private View.OnClickListener userClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String id=(String)view.getTag();
            if (id != null) {
                Helper.ShowProfile(id, getActivity());
            }
        }
    };


    /**
     * Reads back the three tags set by getConnectionView. The type tag is unboxed from Integer, so
     * every view using this listener must carry it, which getConnectionView ensures.
     */
    private View.OnClickListener connectionClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String id=(String)view.getTag();
            final String name=(String)view.getTag(R.id.text_social_name);
            final int type=(Integer)view.getTag(R.id.text_social_user_name);


            // Item 0 opens the connection and item 1 copies it; the dialog maps any index other
            // than 0 to copying.
            CharSequence items[] = new CharSequence[]{getText(R.string.open_web_page),getText(R.string.copy_text)};

            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(name)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(which==0)
                                onConnectionsSelect(id,type);
                            else {

                                // Copies the raw tag value, such as the bare handle, not a built
                                // URL.
                                Helper.copyText(id, getActivity());

                            }

                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    private void onConnectionsSelect(String value,int type){
        String url=null;
        switch(type){
            case 0://twitter
                url="https://www.twitter.com/"+value;
                break;
            case 1://facebook
                url="http://www.facebook.com/"+value;
                break;
            case 3://livejournal
                url="http://"+value+".livejournal.com/";
                break;
            case 4://instagram
                url="http://instagram.com/_u/"+value;
                break;
            // Ignores the value argument and takes the first URL extracted from the current user's
            // site text; if none is found, url stays null and nothing opens.
            case 5://web site
                ArrayList<String> a_url = Helper.extractUrl(user.site, false);
                if (a_url.size() > 0) {
                    url = a_url.get(0);
                }
                break;
            case 6://phone
                Helper.onDial(getActivity(), value);
                break;

            case 2://skype
                // Opens a VIEW intent with the skype: scheme; if no installed app handles it, the
                // error is caught and a short toast is shown.
                try {
                    Intent sky = new Intent("android.intent.action.VIEW");

                    sky.setData(Uri.parse("skype:" + value));

                    getActivity().startActivity(sky);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Ошибка. Приложение Skype не установлено.", Toast.LENGTH_SHORT).show();

                }
                break;
        }
        if (url != null) {
            Helper.openUrlInBrowser(url, getActivity());
        }
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Turns on the progress bar, then calls session.getProfiles on a new thread for the single
     * uid, asking for the extra profile fields in the "nom" name case. The result comes back
     * through callback_profile, which turns the progress bar off. Anything thrown inside the
     * thread is reported and logged there instead of escaping it.
     */
    void refreshInThread() {
        showProgressBar(true);

        Thread t = new Thread() {
            public void run() {
                try {
                    ArrayList<Long> uids = new ArrayList<Long>();
                    uids.add(uid);
                    KApplication.session.getProfiles(uids, null, "activities,interests,music,movies,tv,books,games,quotes,about,relatives,connections,site,contacts", "nom", callback_profile, getActivity());
                } catch (Throwable ex) {
                    Helper.reportError(ex);
                    ex.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Guarded like displayUserInfoOnUiThread; removes the loading placeholder (GONE) from the
     * fragment's view on the UI thread.
     */
    private void hideLoadingTextInUIThread() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getView().findViewById(R.id.textViewLoading).setVisibility(View.GONE);
            }
        });
    }
}
