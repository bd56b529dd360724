/*
 * One history row: display title, avatar URL, user or group id, and a HistoryAdapter type code.
 */
package su.normedex.sovietkate.history;

public class HistoryItem {

	public String title;
	public long content_id;
	public String image_url;
	public int type;
}
