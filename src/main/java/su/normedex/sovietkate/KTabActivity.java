/*
 * Interface with one method, displayRefreshState, for implementing activities.
 */
package su.normedex.sovietkate;

public interface KTabActivity {
	public void displayRefreshState();
}
