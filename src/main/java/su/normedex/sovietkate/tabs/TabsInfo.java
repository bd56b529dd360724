/*
 * Keeps TabInfo entries in insertion order: add appends, get reads by position, and getTabIndex
 * searches by id.
 */
package su.normedex.sovietkate.tabs;

import java.util.ArrayList;

public class TabsInfo {

	private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	public TabsInfo() {

	}

	public void add(String tabId) {
		TabInfo tab = new TabInfo(tabId);
		tabs.add(tab);
	}

	public void add(String tabId, int title) {
		TabInfo tab = new TabInfo(tabId, title);
		tabs.add(tab);
	}

	public TabInfo get(int index) {
		return tabs.get(index);
	}

	/**
	 * Linear scan, so a repeated id resolves to its first index; -1 means no tab matched and must
	 * be checked before passing the result to get.
	 */
	public int getTabIndex(String id) {
		for (int tabIndex = 0; tabIndex < tabs.size(); tabIndex++) {
			if (tabs.get(tabIndex).id.equals(id)) {
				return tabIndex;
			}
		}
		return -1;
	}
	
	public int size() {
		return tabs.size();
	}
	

}
