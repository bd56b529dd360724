/*
 * Kinds of link the parser recognizes; each parse result's type field holds one of these.
 */
package su.normedex.sovietkate.links;

public enum VkLinkType {
    PHOTO,
    ALBUM,
    PROFILE,
    GROUP,
    TOPIC,
    DOMAIN,
    WALL_POST,
    PAGE,
    ALBUMS,
    DIALOG,
    EXTERNAL_LINK,
    WALL,
    MAIL,
    VIDEO,
    WALL_COMMENT,
    TOPIC_COMMENT,
    AUDIO_PLAYLIST,
    ARTICLE,
    MARKET_ITEM,
    POLL,
    CHAT_INVITE
}
