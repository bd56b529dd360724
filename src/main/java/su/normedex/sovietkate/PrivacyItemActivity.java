/*
 * Lets the user edit one privacy setting passed in the "privacy_item" extra. A spinner picks the
 * type, and two containers list allowed and denied friends or friend lists chosen through
 * FriendsListsActivity. Every edit rewrites privacyItem.value, whose first entry is read as the
 * type, and then updateUiPrivacyValue rebuilds the visible rows from that list. On Done,
 * getValueForSave joins the list into a comma-separated string. That string is either handed back
 * to the caller (when the "save" extra is false) or sent on a background thread through
 * KApplication.session.setPrivacySettings, whose callback finishes the screen or unlocks the UI.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvaza.utils.FriendsListsHelper;
import com.elvaza.utils.PrivacyHelper;

import java.util.ArrayList;
import java.util.Arrays;

import su.normedex.sovietkate.api.PrivacyItem;
import su.normedex.sovietkate.api.User;

public class PrivacyItemActivity extends BaseActivity {
    
    /**
     * The setting being edited; its value list is changed in place by the spinner and the add and
     * remove handlers, and is the only source for both rendering and saving.
     */
    private PrivacyItem privacyItem;
    private Spinner sp_privacy_value;
    private View fl_button_bg;
    private View tv_denied_to;
    private View fl_button_bg2;
    private LinearLayout friends_container;
    private LinearLayout friends_container2;
    private Button btn_pick_friends_lists;
    private Button btn_pick_friends_lists2;
    private Button btn_done;
    private Button btn_cancel;
    
    /**
     * Set by fillSpinnerByValue when exactly two values are supported; in that case the denied
     * section is hidden and exception entries are left out of the saved string.
     */
    private boolean twoOptions = false;
    
    /**
     * Comes from the "save" extra and defaults to true; when false, save() returns the value
     * through setResult instead of calling the session.
     */
    boolean save = true;
    
    

    


    /** Called when the activity is first created. */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_item);        
        
        setHeaderTitle(R.string.privacy_item_header);
        setButtonsBg();
        
        privacyItem = (PrivacyItem)getIntent().getSerializableExtra("privacy_item");
        save = getIntent().getBooleanExtra("save", true);
        // Without the extra there is nothing to edit, so the activity closes before any view is
        // looked up.
        if(privacyItem == null){
            finish();
            return;
        }
        
        ((TextView)findViewById(R.id.tv_item_title)).setText(privacyItem.title);
                
        sp_privacy_value = findViewById(R.id.sp_privacy_value);
        
        // Must run before setSelection, because the adapter defines the positions and this call
        // also sets twoOptions, which updateUiPrivacyValue reads later.
        fillSpinnerByValue();
        
        sp_privacy_value.setSelection(getIndexByPrivacyValue());
        
        sp_privacy_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                valueChangeBySpinner(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {                
            }
        });
        
        fl_button_bg = findViewById(R.id.fl_button_bg);
        tv_denied_to = findViewById(R.id.tv_denied_to);
        fl_button_bg2 = findViewById(R.id.fl_button_bg2);
        friends_container = findViewById(R.id.friends_container);
        friends_container2 = findViewById(R.id.friends_container2);
        
        btn_pick_friends_lists = findViewById(R.id.btn_pick_friends_lists);
        btn_pick_friends_lists.setOnClickListener(friendsClickListener);
        btn_pick_friends_lists2 = findViewById(R.id.btn_pick_friends_lists2);
        btn_pick_friends_lists2.setOnClickListener(friendsClickListener2);
        
        btn_done = findViewById(R.id.btn_done);        
        btn_done.setOnClickListener(doneClickListener);
        
        btn_cancel = findViewById(R.id.btn_cancel);        
        btn_cancel.setOnClickListener(cancelClickListener);
        
        // The first render has to come after every container and button field above is bound,
        // because updateUiPrivacyValue and the fill methods use them.
        updateUiPrivacyValue();
    }   

    
    /**
     * Labels are built in supported_values order, so spinner position i always maps to
     * supported_values.get(i); getValueByPosition depends on that mapping.
     */
    private void fillSpinnerByValue() {
        
        twoOptions = privacyItem.supported_values.size() == 2;
        
        String item[] = new String[privacyItem.supported_values.size()];
        for(int i = 0; i< privacyItem.supported_values.size(); i++){
            item[i] =  getStringByType(privacyItem.supported_values.get(i));
        }    
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
             android.R.layout.simple_spinner_item,
             item);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_privacy_value.setAdapter(adapter);
    }
    
        


    /**
     * Looks up the first value entry in supported_values (null when value is empty). If that entry
     * is not a supported type, for example a user id, the position of "some" is used instead.
     */
    private int getIndexByPrivacyValue() {
        String value = privacyItem.value.size() > 0 ? privacyItem.value.get(0) : null;
        int index = privacyItem.supported_values.indexOf(value);
        if(index == -1){
            index = privacyItem.supported_values.indexOf("some");
        }
        return index;
    }
    
    

    
    /**
     * Unknown codes fall back to the spinner_some label, the same as "some" itself; the two
     * friends_of_friends codes share one label.
     */
    private String getStringByType(String str){
        int resId = R.string.spinner_some;
        if("all".equals(str)){
            resId = R.string.spinner_all;
        }
        else if("friends".equals(str)){
            resId = R.string.spinner_friends;
        }
        else if("friends_of_friends".equals(str)
                || "friends_of_friends_only".equals(str)){
            resId = R.string.spinner_friends_of_friends;
        }
        else if("only_me".equals(str)){
            resId = R.string.spinner_only_me;
        }
        else if("nobody".equals(str)){
            resId = R.string.spinner_nobody;
        }
        else if("some".equals(str)){
            resId = R.string.spinner_some;
        }
        return getString(resId);
    }
    
    /**
     * Replaces the whole value list with the rebuilt one, then redraws both sections for the new
     * type.
     */
    private void valueChangeBySpinner(int position){
        privacyItem.value = getValueByPosition(position);
        updateUiPrivacyValue();
    }
    
    /**
     * The chosen type goes first, except for "some", which adds no type entry. After it come every
     * old entry that PrivacyHelper.isType does not flag, so picked ids and exceptions survive a
     * type change while the old type entry is dropped.
     */
    private ArrayList<String> getValueByPosition(int position){
        ArrayList<String> valueArray = new ArrayList<String>();
        String selectedType = privacyItem.supported_values.get(position);
        if(!selectedType.equals("some")){
            valueArray.add(selectedType);
        }
        for(String value:privacyItem.value){
            if(PrivacyHelper.isType(value)){
                continue;
            }
            valueArray.add(value);
        }
        return valueArray;        
    }
    
    
    private void updateUiPrivacyValue(){
        
        // The first entry is treated as the type; an empty list passes null to PrivacyHelper.
        String typeString = privacyItem.value.size() > 0 ? privacyItem.value.get(0) : null;
        boolean showAllowedFriends = PrivacyHelper.showAllowedFriends(typeString);
        
        fl_button_bg.setVisibility(showAllowedFriends ? View.VISIBLE : View.GONE);
        friends_container.setVisibility(showAllowedFriends ? View.VISIBLE : View.GONE);
        
        
        // A container is refilled only when it is visible, so hidden sections keep their old rows
        // until they are shown again.
        if(showAllowedFriends){
            fillFriendsContainer();
        }
        
        
        // Two-option settings never show the denied section, whatever the type says.
        boolean showDeniedFriends = PrivacyHelper.showDeniedFriends(typeString) && !twoOptions;
        
        tv_denied_to.setVisibility(showDeniedFriends ? View.VISIBLE : View.GONE);
        fl_button_bg2.setVisibility(showDeniedFriends ? View.VISIBLE : View.GONE);
        friends_container2.setVisibility(showDeniedFriends ? View.VISIBLE : View.GONE);
        
        
        if(showDeniedFriends){
            fillFriendsContainer2();
        }
    }
    
    /**
     * Builds a row for a friends list. It returns null when FriendsListsHelper has no name for the
     * id (the id is cast to int), and callers then skip the row.
     */
    private View getListView(long listId, boolean denied) {
        String list_title = FriendsListsHelper.getFriendsListName((int) listId);
        
        View view = LayoutInflater.from(this).inflate(R.layout.list_selected_item,
                null, false);
        
        if(view == null || list_title == null){
            return null;
        }
        
        TextView tv_title = view.findViewById(R.id.tv_title);
        ImageView iv_ava = view.findViewById(R.id.imageView);
        ImageView btn_del_friend = view.findViewById(R.id.btn_del_friend);
        
        tv_title.setText(list_title);
        
        iv_ava.setImageResource(R.drawable.def_list_list);
        
        btn_del_friend.setOnClickListener(deleteUserClickListener);
        // Tag format is "list_id:<id>", plus ":denied_to" on the denied side;
        // deleteUserClickListener splits it on ':' and reads 2 or 3 parts.
        String tag = "list_id:" + String.valueOf(listId);
        btn_del_friend.setTag(denied ? tag + ":denied_to" : tag);
        
        return view;
        
    }
    
    /**
     * Builds a row for a user from the local KApplication.db cache. It returns null when the user
     * is not stored there, so such an id stays in the value list but gets no row.
     */
    private View getUserView(long user_id, boolean denied) {
        User user = KApplication.db.fetchUser(user_id);
        
        View view = LayoutInflater.from(this).inflate(R.layout.list_selected_item,
                null, false);
        
        if(user == null || view == null){
            return null;
        }
        
        TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
        ImageView iv_ava = (ImageView)view.findViewById(R.id.imageView);
        ImageView btn_del_friend = (ImageView)view.findViewById(R.id.btn_del_friend);
        
        tv_title.setText(user.first_name + " " + user.last_name);
        
        KApplication.getImageLoader().DisplayImage(user.photo_medium_rec,
                iv_ava, true, 90, Helper.getAvaStubId(), true);
        
        btn_del_friend.setOnClickListener(deleteUserClickListener);
        
        // Same tag scheme as list rows, but with "user_id", which is how the delete handler tells
        // users from lists.
        String tag = "user_id:" + String.valueOf(user_id);
        btn_del_friend.setTag(denied ? tag + ":denied_to" : tag);
        
        return view;
        
    }
    
    /**
     * Rows span the container's width, take their own height and have no margins.
     */
    private LinearLayout.LayoutParams getUserLayoutParams() {
        LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT );
        layout_params.setMargins(0, 0, 0, 0);
        return layout_params;
    }
    
    /**
     * Clears and rebuilds the allowed container. Type entries and exceptions are skipped; list
     * entries become list rows, and other entries become user rows only when getId0 yields a
     * positive id.
     */
    private void fillFriendsContainer(){
        friends_container.removeAllViews();
        for(String val:privacyItem.value){
            if(PrivacyHelper.isType(val) || PrivacyHelper.isExcept(val)){
                continue;
            }
            long id0 = PrivacyHelper.getId0(val);
            View user_view;
            if(PrivacyHelper.isList(val)){
                user_view = getListView(id0, false);
                if(user_view != null){
                    friends_container.addView(user_view, getUserLayoutParams());
                }
            } else if(id0 > 0){
                user_view = getUserView(id0, false);
                if(user_view != null){
                    friends_container.addView(user_view, getUserLayoutParams());
                }
            }
        }
        
    }
    
    /**
     * Mirror of fillFriendsContainer that keeps only the entries PrivacyHelper.isExcept flags,
     * with rows tagged as denied.
     */
    private void fillFriendsContainer2(){
        friends_container2.removeAllViews();
        for(String val:privacyItem.value){
            if(PrivacyHelper.isType(val) || !PrivacyHelper.isExcept(val)){
                continue;
            }
            long id0 = PrivacyHelper.getId0(val);
            View user_view;
            if(PrivacyHelper.isList(val)){
                user_view = getListView(id0, true);
                if(user_view != null){
                    friends_container2.addView(user_view, getUserLayoutParams());
                }
            } else if(id0 > 0){
                user_view = getUserView(id0, true);
                if(user_view != null){
                    friends_container2.addView(user_view, getUserLayoutParams());
                }
            }
        }
        
    }
    
    
    
    private View.OnClickListener doneClickListener = new View.OnClickListener() {        
        @Override
        public void onClick(View v) {
            save();
        }
    };
    
    /**
     * Skips leading exceptions and returns true at the first type or non-exception entry. It
     * returns false for an empty list or one made only of exceptions, for example ["-12"], which
     * save() rejects.
     */
    public boolean checkForSome() {
        for(String value:privacyItem.value){
            if(PrivacyHelper.isType(value)){
                return true;
            }
            if(PrivacyHelper.isExcept(value)){
                continue;
            }
            return true;
        }
        return false;
    }



    public void save(){
        String str_value = getValueForSave();
        
        // Blocks saving when nothing but exceptions is set or the joined string is empty, and
        // shows a hint asking for a user.
        if(!checkForSome() || TextUtils.isEmpty(str_value)){
            displayToast(R.string.privacy_item_need_user);
            return;
        }
        
        if(!save){
            Intent intent = new Intent();
            // Splits the string back into a list for the caller, for example "12,list4,-7" becomes
            // ["12","list4","-7"].
            intent.putExtra("value", new ArrayList<String>(Arrays.asList(str_value.split(","))));
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        
        // Locking the controls first means a second tap on Done cannot start another request while
        // this one runs.
        disableUi(true);  
        showProgressBar(true);
        
        // The session call runs off the main thread; its callback can arrive on a non-UI thread,
        // which is why the success and failure paths go through runOnUiThread.
        new Thread(){
            public void run(){
                showProgressBar(true);        
                KApplication.session.setPrivacySettings(
                        privacyItem.key, str_value, callback, PrivacyItemActivity.this);
            }
        }.start();
    }

    
    /**
     * Passing true disables the spinner, both picker buttons, Done and Cancel; passing false
     * enables them again.
     */
    private void disableUi(boolean locked){
        sp_privacy_value.setEnabled(!locked);
        btn_pick_friends_lists.setEnabled(!locked);
        btn_pick_friends_lists2.setEnabled(!locked);
        btn_done.setEnabled(!locked);
        btn_cancel.setEnabled(!locked);
    }
    
    
    /**
     * If the type allows named friends, joins every non-type, non-exception entry; otherwise the
     * type string alone is used. Exceptions are then appended when the denied section applies. For
     * example, ["12","list4","-7"] with both sections shown gives "12,list4,-7".
     */
    private String getValueForSave(){
        String str_value = "";
        String typeString = privacyItem.value.size() > 0 ? privacyItem.value.get(0) : null;
        if(PrivacyHelper.showAllowedFriends(typeString)){
            for(String value:privacyItem.value){
                if(PrivacyHelper.isType(value) || PrivacyHelper.isExcept(value)){
                    continue;
                }
                if(str_value.length() > 0){
                    str_value += ",";
                }
                str_value += value;
            }
        } else {
            str_value = typeString;
        }
        
        // Uses the same condition as the denied section in updateUiPrivacyValue, so only
        // exceptions the user could see are saved.
        if(PrivacyHelper.showDeniedFriends(typeString) && !twoOptions){
            for(String value:privacyItem.value){
                if(PrivacyHelper.isType(value) || !PrivacyHelper.isExcept(value)){
                    continue;
                }
                if(str_value.length() > 0){
                    str_value += ",";
                }
                str_value += value;
            }
        }
        return str_value;
    }
    
    
    /**
     * A non-empty result list counts as success; an empty or null result only unlocks the UI so
     * the user can retry. Errors are also reported through Helper.reportError before unlocking.
     */
    private su.normedex.sovietkate.session.Callback callback = new su.normedex.sovietkate.session.Callback(this){
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object resultObj){
            showProgressBar(false);
            ArrayList<String> result = (ArrayList<String>)resultObj;
            if(result != null && result.size() > 0){
                successInUiThread();
            } else {
                enableUiInUiThread();
            }
        }
        
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            Helper.reportError(ex);
            showProgressBar(false);
            enableUiInUiThread();
        }
        
    };
    
    private void successInUiThread() {
        displayToast(R.string.privacy_item_updated);
        // Once the activity is already finishing, the result and finish call are skipped.
        if (isFinishing()){
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
    
    /**
     * Re-enables the controls on the UI thread unless the activity is already closing.
     */
    private void enableUiInUiThread() {
        if(isFinishing()){
            return;
        }
        runOnUiThread(new Runnable(){
            public void run() {
                disableUi(false);                
            }
        });
    }
    


    /**
     * Request code 1 marks the allowed side and 2 the denied side; onActivityResult routes picker
     * results by these codes.
     */
    private View.OnClickListener friendsClickListener = new View.OnClickListener() {        
        @Override
        public void onClick(View v) {
            showFriendsAndLists(1);
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode, data);
        // The picker returns either a member_id or a list_id, and a positive member_id takes
        // priority. For example, member_id 0 and list_id 5 gives addUserOrList("5", false, false).
        if(requestCode==1 && resultCode==RESULT_OK){
            long member_id = data.getLongExtra("su.normedex.sovietkate.member_id", 0);
            int list_id = data.getIntExtra("su.normedex.sovietkate.list_id", 0);
            
            addUserOrList(member_id > 0 ? String.valueOf(member_id) : String.valueOf(list_id), member_id > 0 , false);
            
        }
        if(requestCode==2 && resultCode==RESULT_OK){
            long member_id = data.getLongExtra("su.normedex.sovietkate.member_id", 0);
            int list_id = data.getIntExtra("su.normedex.sovietkate.list_id", 0);
            addUserOrList(member_id > 0 ? String.valueOf(member_id) : String.valueOf(list_id), member_id > 0 , true);
        }
    }

    /**
     * Removes any existing allowed and denied form of the same id before appending, so the id ends
     * up once and on one side only. Users are stored as "<id>" or "-<id>", lists as "list<id>" or
     * "-list<id>". For example, picking user 12 as denied while "12" is present removes "12" and
     * adds "-12".
     */
    private void addUserOrList(String id, boolean user, boolean denied) {
        String value = String.valueOf(id);
        if(denied){
            if(user){
                if(privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
                value = "-" + value;
                if(privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
            } else{
                String listValue = "list" + value;
                if(privacyItem.value.contains(listValue)){
                    privacyItem.value.remove(listValue);
                }
                value = "-" + listValue;
                if(privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
            }
        } else {
            if(user){
                if(privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
                if(privacyItem.value.contains("-" + value)){
                    privacyItem.value.remove("-" + value);
                }
            } else{
                value = "list" + id;
                if(privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
                if(privacyItem.value.contains("-" + value)){
                    privacyItem.value.remove("-" + value);
                }
            }
        }
        // New entries are appended at the end, so a type entry at position 0 keeps its place.
        privacyItem.value.add(value);
        updateUiPrivacyValue();
    }
    


    /**
     * The picked member or list comes back in onActivityResult under the same requestCode.
     */
    private void showFriendsAndLists(int requestCode) {
        Intent intent = new Intent(this, FriendsListsActivity.class);
        startActivityForResult(intent,requestCode);
    }
    
    /**
     * Reads the tag set in getListView or getUserView: two parts for allowed rows, three for
     * denied ones. Any kind other than "user_id" is treated as a list.
     */
    private View.OnClickListener deleteUserClickListener = new View.OnClickListener() {        
        @Override
        public void onClick(View v) {
            String tag = (String)v.getTag();
            if(TextUtils.isEmpty(tag)) return;
            String[] tag_params = tag.split(":");
            if(tag_params.length > 1){
                String id = tag_params[1];
                boolean user = "user_id".equals(tag_params[0]);
                boolean denied = tag_params.length == 3;
                removeUserOrList(id, user, denied);
            }
        }
    };
    
    /**
     * Rebuilds the exact stored form of the entry (for example "-list4" for a denied list) and
     * removes it. If it is absent, nothing changes, but the UI is still redrawn.
     */
    private void removeUserOrList(String id, boolean user, boolean denied) {
        String value;
        if(denied){
            if(user){
                value = "-" + id;
                if(privacyItem.value != null && privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
            } else {
                value = "-list" + id;
                if(privacyItem.value != null && privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
            }
        } else {
            if(user){
                value = String.valueOf(id);
                if(privacyItem.value != null && privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
            } else {
                value = "list" + id;
                if(privacyItem.value != null && privacyItem.value.contains(value)){
                    privacyItem.value.remove(value);
                }
            }
        }
        updateUiPrivacyValue();
    }



    private View.OnClickListener friendsClickListener2 = new View.OnClickListener() {        
        @Override
        public void onClick(View v) {
            showFriendsAndLists(2);
        }
    };
    
    /**
     * Closes without setResult, so the caller receives the default cancelled result and the edited
     * value is discarded.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {        
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
