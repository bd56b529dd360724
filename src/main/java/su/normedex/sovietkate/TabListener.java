/*
 * Single-method callback that receives a tab name on selection.
 */
package su.normedex.sovietkate;

interface TabListener {
	public void onTabSelected(String name);
}
