/*
 * Holds a tab's string id, an int title (0 when the one-argument constructor is used), and a
 * fragment field that starts null.
 */
package su.normedex.sovietkate.tabs;

import su.normedex.sovietkate.BaseFragment;

public class TabInfo {
	public BaseFragment fragment;
	public String id;
	public int title;

	public TabInfo(String id) {
		this.id = id;
	}

	public TabInfo(String id, int title) {
		this.id = id;
		this.title = title;
	}

}
