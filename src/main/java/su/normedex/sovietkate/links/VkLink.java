/*
 * Mutable result holder: the parser sets type and fills only the string fields that kind of link
 * uses, leaving the others null.
 */
package su.normedex.sovietkate.links;

public class VkLink {
    public VkLinkType type;

    public String id;
    public String topic_id;
    public String owner_id;
    public String comment_id;
    public String album_id;
    public String photo;
    public String link;
    public String domain;
    public String access_key;

    public VkLink(VkLinkType type) {
        this.type = type;
    }
}
