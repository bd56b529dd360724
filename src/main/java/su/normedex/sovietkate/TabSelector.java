/*
 * Single-method interface for selecting a tab by its name.
 */
package su.normedex.sovietkate;

interface TabSelector {
	public void selectTab(String name);
}
