/*
 * Keeps an in-memory list of recently viewed users and groups, at most 100 entries. Users and
 * groups share one map in insertion order, where a revisit is moved to the newest end, the oldest
 * entries are dropped when the list is full, and getHistory returns entries newest first.
 */
package su.normedex.sovietkate.history;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;

public class History {

	@SuppressLint("UseSparseArrays")
	private static LinkedHashMap<Long, HistoryItem> mItems = new LinkedHashMap<Long, HistoryItem>();
	/**
	 * Highest number of entries kept; trim removes from the oldest end.
	 */
	private static int HISTORY_SIZE = 100; 
		
	public static ArrayList<HistoryItem> getHistory() {
		ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();
		Iterator<Long> iter = mItems.keySet().iterator();
		while (iter.hasNext()) {
			// Inserting at index 0 reverses the map's oldest-first order.
			items.add(0, mItems.get(iter.next()));
		}		
		return items;
	}

	public static void addUser(User user) {
		
		if (user == null) {
			return;
			}
		
		HistoryItem item = new HistoryItem();
		item.title = user.first_name + " " + user.last_name;
		item.content_id = user.uid;
		item.image_url = user.photo_medium_rec;			
		item.type = HistoryAdapter.USER;
		
		put(Long.valueOf(user.uid), item);
	}

	public static void addGroup(Group group) {
		
		if (group == null) {
			return;
			}
		
		HistoryItem item = new HistoryItem();
		item.title = group.name;
		item.content_id = group.gid;
		item.image_url = group.photo_medium;			
		item.type = HistoryAdapter.GROUP;
		
		// Negating the group id keeps group keys apart from user keys in the shared map, so group
		// 5 is stored under -5. content_id still holds the positive id.
		put(Long.valueOf(group.gid * -1L), item);
	}
	
	private static void put(Long key, HistoryItem value) {
		try {
			// A LinkedHashMap put on an existing key keeps the old position, so the key is removed
			// first to move the entry to the newest end.
			if (mItems.containsKey(key)) {
				mItems.remove(key);
			}			
			
			mItems.put(key, value);
			
			trim();
			} catch (Throwable e) {
					   e.printStackTrace();
					   Helper.reportError(e);
					   }
		}
	
	/**
	 * Removes the eldest entry, then calls itself again until the size is back within
	 * HISTORY_SIZE.
	 */
	private static void trim() {
		if (mItems.size() > HISTORY_SIZE) {
			Iterator<Long> iter = mItems.keySet().iterator();
			if (iter.hasNext()) {
				Long key = iter.next();
				mItems.remove(key);
				}
			trim();
			}
		}

	public static void clearHistory() {
		mItems.clear();			
		}
	
	}
