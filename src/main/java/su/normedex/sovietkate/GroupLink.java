/*
 * Holds a link string and domain with an integer index and length.
 */
package su.normedex.sovietkate;

class GroupLink
{
	public String link;
	public String domain;

	public int index;
	public int len;
}
