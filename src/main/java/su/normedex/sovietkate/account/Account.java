/*
 * Holds one signed-in account: its id, access token, display name, photo, push flag and a token
 * per group id. parse and save convert it to and from JSON with the same keys, storing group
 * tokens as an array of objects with group_id and token.
 */
package su.normedex.sovietkate.account;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	public String mid;
	public String access_token;
	public String user_name;
	public String profile_photo;
	public boolean push_registered = false;
	/**
	 * Maps group id to that group's token; when parsed JSON repeats a group id, the later entry
	 * wins.
	 */
	public HashMap<Long, String> group_tokens = new HashMap<Long, String>();
	
	public static Account parse(JSONObject o) throws JSONException{
		Account account = new Account();
		// mid and access_token are required, and getString throws JSONException when either is
		// missing; the other fields are optional and default to empty or false.
		account.mid = o.getString("mid");
		account.access_token = o.getString("access_token");
		account.user_name = o.optString("user_name");
		account.profile_photo = o.optString("profile_photo");
		account.push_registered = o.optBoolean("push_registered");
		
		JSONArray tokens = o.optJSONArray("group_tokens");
		if(tokens != null){
			for(int i = 0; i < tokens.length(); ++i){
				JSONObject item = tokens.getJSONObject(i);
				long group_id = item.getLong("group_id");
				String token = item.getString("token");
				account.group_tokens.put(group_id, token);
			}
		}
		return account;
	}
	
	public JSONObject save() throws JSONException{
		JSONObject j = new JSONObject();
		j.put("mid", mid);
		j.put("access_token", access_token);
		j.put("user_name", user_name);
		j.put("profile_photo", profile_photo);
		j.put("push_registered", push_registered);
		
		JSONArray tokens = new JSONArray();
		for (Map.Entry<Long, String> entry : this.group_tokens.entrySet()) {
			JSONObject token = new JSONObject();
			token.put("group_id", entry.getKey());
			token.put("token", entry.getValue());
		    tokens.put(token);
		}
		j.put("group_tokens", tokens);
		
		return j;
	}
	
	@Override
    public String toString() {
		// Shows the user name when it is set and non-empty, otherwise the account id.
		if(user_name != null && user_name.length() > 0){
			return user_name;
		}
		return mid;
	}

}
