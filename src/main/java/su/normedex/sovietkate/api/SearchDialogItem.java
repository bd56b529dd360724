/*
 * One dialog search hit, tagged by SDIType, with a field for each kind of match.
 */
package su.normedex.sovietkate.api;

public class SearchDialogItem
{
	public SDIType type;
	public String str_type;

	public User user;
	public Message chat;
	public String email;
	public Group group;

	public enum SDIType {
		USER,
		CHAT,
		EMAIL,
		GROUP
	}
}
