/*
 * Keeps hidden chat ids in a static list. The list is loaded lazily from the default shared
 * preferences key "keep_news" as comma-separated text and rewritten there after each add or
 * remove. A PIN string is kept separately under "keep_names". While locked is false, get returns
 * null and isHiddenNow reports nothing as hidden.
 */
package su.normedex.sovietkate;

import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

public class HiddenChats {
	private static ArrayList<Long> hidden_chats;
	static boolean locked = true;
	
	static void add(long chat_id){
		if(hidden_chats==null) initChats();
		// There is no duplicate check: adding 7 twice stores "7,7", and a remove drops only one
		// copy.
		hidden_chats.add(chat_id);
		saveChats();
	}
	static ArrayList<Long> get(){
		if(!locked) return null;
		if(hidden_chats==null) initChats();
		return hidden_chats;
	}
	static String getPin(){
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("keep_names", null);
	}
	private static void initChats() {
		hidden_chats = new ArrayList<Long>();
		String chats_string = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("keep_news", null);
		// Empty segments are skipped, so "3,,9" loads as [3, 9].
		if(!TextUtils.isEmpty(chats_string)){
			String[] chats_strings = chats_string.split(",");
			for(int i=0;i<chats_strings.length;i++){
				if(!TextUtils.isEmpty(chats_strings[i])) 
					hidden_chats.add(Long.parseLong(chats_strings[i]));
			}
		}
	}
	public static boolean isHidden(long chat_id){
		if(hidden_chats == null) initChats();
		return hidden_chats.contains(chat_id);
	}
	public static boolean isHiddenNow(long chat_id){
		if(!locked) return false;
		return isHidden(chat_id);
	}
	static void remove(long chat_id){
		if(hidden_chats==null) initChats();
		// Long.valueOf selects remove(Object); a bare long would be treated as a list index.
		hidden_chats.remove(Long.valueOf(chat_id));
		saveChats();
	}
	private static void saveChats() {
		String chats_string = TextUtils.join(",", hidden_chats);
		Editor e = PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
		e.putString("keep_news", chats_string).commit();
	}
	static void setPin(String pin){
		Editor e = PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
		e.putString("keep_names", pin).commit();
	}
}
