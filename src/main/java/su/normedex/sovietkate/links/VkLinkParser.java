/*
 * Sorts a link string into a VkLink through a fixed chain of checks. parse first rejects paths it
 * does not handle, using substring or whole-string regex tests. It then tries each private parseX
 * method in turn and returns the first non-null result, so the order decides which kind wins when
 * several patterns match. Each parseX runs one static pattern, compiled once at class load, with
 * find, so a match may sit anywhere in the string. It then copies capture groups into a new
 * VkLink.
 */
package su.normedex.sovietkate.links;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VkLinkParser {
    /**
     * Group 9 is the photo id as owner_item, with an optional leading minus; e.g.
     * vk.com/feed?z=photo-1_2 yields -1_2. The earlier groups only let the host and path prefix
     * vary.
     */
    private static String pattern_string_photo = "(vk)?(vkontakte)?\\.(com)?(ru)?/(\\w)*(\\-)?(\\d)*(\\?z=)?photo(-?\\d*_\\d*)";
    private static Pattern pattern_photo = Pattern.compile(pattern_string_photo);

    /**
     * Groups 2 to 4 are the minus sign, owner digits and album digits; parseAlbum rebuilds the
     * signed owner id from the first two.
     */
    private static String pattern_string_album = "(vk.com|vkontakte.ru)/album(\\-)?(\\d*)_(\\d*)";
    private static Pattern pattern_album = Pattern.compile(pattern_string_album);

    /**
     * Captures the signed owner id after /photos; parsePhotos reports it as an album with a fixed
     * album id.
     */
    private static String pattern_string_photos = "(?:vk.com|vkontakte.ru)/photos(-?\\d*)";
    private static Pattern pattern_photos = Pattern.compile(pattern_string_photos);

    private static String pattern_string_profile_id = "^(?:https?://)?(?:www\\.)?(?:m\\.)?(?:new\\.)?(?:vk.com|vkontakte.ru)/id(\\d+)$";
    private static Pattern pattern_profile_id = Pattern.compile(pattern_string_profile_id);

    /**
     * Group 6 is the numeric id after club, event or public; the trailing $ requires the digits to
     * end the string.
     */
    private static String pattern_string_group_id = "(vk)?(vkontakte)?\\.(com)?(ru)?/(club|event|public)(\\d+)$";
    private static Pattern pattern_group_id = Pattern.compile(pattern_string_group_id);

    /**
     * Groups 2 and 3 are owner and topic digits, the owner without the minus the pattern requires;
     * group 4 appears only with ?post=.
     */
    private static String pattern_string_topic = "(vk.com|vkontakte.ru)/topic\\-(\\d*)_(\\d*)(?:\\?post=(\\d*))?";
    private static Pattern pattern_topic = Pattern.compile(pattern_string_topic);

    /**
     * Captures the first path segment of word characters and dots, so it matches almost any
     * remaining vk.com path; parse tries it near the end as a catch-all.
     */
    private static String pattern_string_domain = "^(?:https?://)?(?:www\\.)?(?:m\\.)?(?:new\\.)?(?:vk.com|vkontakte.ru)/([\\w\\.]+)";
    private static Pattern pattern_domain = Pattern.compile(pattern_string_domain);

    /**
     * Captures the segment after the short host; it would also capture join from an invite link,
     * so parseChatInvite has to run before parseVkMe.
     */
    private static String pattern_string_me = "^(?:https?://)?vk.me/([\\w\\.]+)";
    private static Pattern pattern_me = Pattern.compile(pattern_string_me);

    /**
     * The optional prefix lets vk.com/feed?w=wall-1_2 match as well as vk.com/wall-1_2?reply=3;
     * group 1 is the signed owner, group 2 the post and group 3 the reply.
     */
    private static String pattern_string_wall_post = "(?:vk.com|vkontakte.ru)/(?:[\\w\\.\\d]+\\?(?:[\\w=&]+)?w=)?wall(\\-?\\d*)_(\\d*)(?:\\?reply=(\\d*))?";
    private static Pattern pattern_wall_post = Pattern.compile(pattern_string_wall_post);

    /**
     * Group 3 keeps the owner with its required minus and group 4 is the page id; the optional
     * word?w= part admits overlay links such as feed?w=page-1_2.
     */
    private static String pattern_string_page1 = "(vk.com|vkontakte.ru)/(\\w+\\?w=)?page(\\-\\d+)_(\\d+)";
    private static Pattern pattern_page1 = Pattern.compile(pattern_string_page1);

    /**
     * Group 2 is the negative owner id and group 3 is everything after p=, which is the
     * URL-encoded page title.
     */
    private static String pattern_string_page2 = "(vk.com|vkontakte.ru)/pages\\?oid=(\\-\\d+)&p=(.+)";
    private static Pattern pattern_page2 = Pattern.compile(pattern_string_page2);

    /**
     * The greedy .* makes group 3 everything after the last to= in the string, including any
     * parameters that follow it.
     */
    private static String pattern_string_away = "vk\\.com/away(\\.php)?\\?(.*)to=(.+)";
    private static Pattern pattern_away = Pattern.compile(pattern_string_away);

    /**
     * Group 5 is the signed peer id after im?sel=, because the four optional host groups come
     * first.
     */
    private static String pattern_string_dialog = "(vk)?(vkontakte)?\\.(com)?(ru)?/im\\?sel=(-?\\d+)";
    private static Pattern pattern_dialog = Pattern.compile(pattern_string_dialog);

    /**
     * Group 1 is the signed owner id; unlike most patterns here, only the vk.com host is accepted.
     */
    private static String pattern_string_albums = "vk\\.com/albums(\\-?\\d+)";
    private static Pattern pattern_albums = Pattern.compile(pattern_string_albums);

    /**
     * Needs at least one digit after wall; on wall-1_2 it would match wall-1, which is why
     * parseWallPost runs earlier.
     */
    private static String pattern_string_wall = "(?:vk.com|vkontakte.ru)/wall(\\-?\\d+)";
    private static Pattern pattern_wall = Pattern.compile(pattern_string_wall);

    /**
     * Groups 1 and 2 are the signed owner and video id; both use *, so either may be empty.
     */
    private static String pattern_string_video = "(?:m\\.)?(?:vk.com|vkontakte.ru)/video(\\-?\\d*)_(\\d*)";
    private static Pattern pattern_video = Pattern.compile(pattern_string_video);

    private static String pattern_string_market_item = "(?:m\\.)?(?:vk.com|vkontakte.ru)/product(\\-?\\d*)_(\\d*)";
    private static Pattern pattern_market_item = Pattern.compile(pattern_string_market_item);

    /**
     * Needs some path text before act= or z=; group 3, the access hash, is null when &access_hash=
     * is absent.
     */
    private static String pattern_string_playlist = "(?:vk\\.com)/.+(?:act=|z=)audio_playlist(\\-?\\d*)_(\\d*)(?:&access_hash=(\\w+))?";
    private static Pattern pattern_playlist = Pattern.compile(pattern_string_playlist);

    private static String pattern_string_poll = "(?:m\\.)?(?:vk.com|vkontakte.ru)/poll(\\-?\\d*)_(\\d*)";
    private static Pattern pattern_poll = Pattern.compile(pattern_string_poll);

    /**
     * No capture groups; a match only makes parseChatInvite return a bare CHAT_INVITE.
     */
    private static String pattern_string_chat_invite = "(?:https?://)?vk.me/join/[\\w]+";
    private static Pattern pattern_chat_invite = Pattern.compile(pattern_string_chat_invite);

    /**
     * Returns null for links outside the three hosts, for rejected paths, and when no parser
     * matches. The host tests are plain substring checks, so the host may appear anywhere in the
     * string. A null link throws NullPointerException at the first contains call.
     */
    public static VkLink parse(String link) {
        if (!link.contains("vk.com") && !link.contains("vkontakte.ru") && !link.contains("vk.me")) {
            return null;
        }
        if (link.contains("vk.com/images")) {
            return null;
        }
        if (link.contains("vk.com/search")) {
            return null;
        }
        // Feed links are rejected unless they open a photo, wall post or page overlay, which later
        // parsers extract.
        if (link.contains("vk.com/feed") &&
            !link.contains("?z=photo") &&
            !link.contains("w=wall") &&
            !link.contains("?w=page")
            ) {
            return null;
        }
        // Audio paths are rejected, except for playlist links, which parseAudioPlaylist handles.
        if (link.contains("vk.com/audio") && !link.contains("audio_playlist")) {
            return null;
        }
        if (link.contains("vk.com/friends")) {
            return null;
        }
        if (link.contains("vk.com/blog/")) {
            return null;
        }
        if (link.contains("vk.com/settings")) {
            return null;
        }
        if (link.contains("vk.com/market-")) {
            return null;
        }
        // Pattern.matches must cover the whole string, hence the leading and trailing .*.
        if (Pattern.matches(".*vk.com/app\\d.*", link)) {
            return null;
        }
        if (Pattern.matches(".*vk.com/story-?\\d*_\\d*.*", link)) {
            return null;
        }
        if (Pattern.matches(".*vk.com/doc-?\\d.*", link)) {
            return null;
        }
        if (link.endsWith("vk.com/support")) {
            return null;
        }
        // Restore is rejected only as the last segment or with a query; other paths beginning with
        // restore still reach the parsers.
        if (link.endsWith("vk.com/restore") || link.contains("vk.com/restore?")) {
            return null;
        }
        // Only a trailing bare page is rejected; page-1_2 forms still reach parsePage.
        if (link.endsWith("vk.com/page")) {
            return null;
        }
        if (link.contains("vk.com/board")) {
            return null;
        }
        if (link.contains("vk.com/login")) {
            return null;
        }
        if (link.contains("vk.com/fave")) {
            return null;
        }
        if (link.contains("vk.com/bugs?") || link.endsWith("vk.com/bugs")) {
            return null;
        }
        if (link.contains("vk.com/bugtracker?") || link.endsWith("vk.com/bugtracker")) {
            return null;
        }
        if (Pattern.matches(".*vk.com/note\\d.*", link)) {
            return null;
        }
        if (link.contains("vk.com/dev/")) {
            return null;
        }
        // This test does not look for the host, so any link with /page and act=edit is rejected.
        if (link.contains("/page") && link.contains("act=edit")) {
            return null;
        }
        if (link.endsWith("vk.com/stickers") || link.contains("vk.com/stickers?tab=")) {
            return null;
        }
        if (link.contains("vk.com/video_ext.php")) {
            return null;
        }

        VkLink vkLink;

        // Mail and a bare im both map to MAIL with no fields set; im followed by sel= is handled
        // later as a dialog.
        if (link.endsWith("vk.com/mail")) {
            return new VkLink(VkLinkType.MAIL);
        }
        if (link.endsWith("vk.com/im") || link.endsWith("vkontakte.ru/im")) {
            return new VkLink(VkLinkType.MAIL);
        }

        // From here each parser is tried in order and the first match wins; e.g. vk.com/wall-1_2
        // is taken by parseWallPost before parseWall or parseDomain can claim it.
        vkLink = parsePage(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parsePhoto(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseAlbum(link);
        if (vkLink != null) {
            return vkLink;
        }

        // Only bare id addresses pass the anchored pattern; id links with extra text fall through
        // to later parsers.
        vkLink = parseProfileById(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseGroupById(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseTopic(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseWallPost(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseAway(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseAudioPlaylist(link);
        if (vkLink != null) {
            return vkLink;
        }

        // Must be before domain parsing
        if (link.contains("/im?sel")) {
            // The substring guard means the dialog regex only runs on links that contain im?sel.
            vkLink = parseDialog(link);
            if (vkLink != null) {
                return vkLink;
            }
        }

        vkLink = parseAlbums(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseWall(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseVideo(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parsePhotos(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseMarketItem(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseArticle(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parsePoll(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseChatInvite(link);
        if (vkLink != null) {
            return vkLink;
        }

        // Domain parsing is the catch-all for vk.com and vkontakte.ru paths, so every specific
        // parser must come before it.
        vkLink = parseDomain(link);
        if (vkLink != null) {
            return vkLink;
        }

        vkLink = parseVkMe(link);
        if (vkLink != null) {
            return vkLink;
        }

        // Reached when nothing matches, e.g. vk.com/ with an empty path, since the domain pattern
        // needs at least one character.
        return null;
    }

    private static VkLink parseAlbum(String link) {
        Matcher matcher = pattern_album.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.ALBUM);

        // Group 2 is the optional minus, put back onto the owner digits; e.g. album-5_7 gives
        // owner -5 and album 7.
        String minus = matcher.group(2);
        vkLink.owner_id = matcher.group(3);
        if (minus != null) {
            vkLink.owner_id = '-' + vkLink.owner_id;
        }

        vkLink.album_id = matcher.group(4);

        // Special album ids written as zeros
        if (vkLink.album_id.equals("0")) {
            vkLink.album_id = Long.toString(-6L);
        }
        if (vkLink.album_id.equals("00")) {
            vkLink.album_id = Long.toString(-7L);
        }
        if (vkLink.album_id.equals("000")) {
            vkLink.album_id = Long.toString(-15L);
        }

        return vkLink;
    }

    private static VkLink parseAlbums(String link) {
        Matcher matcher = pattern_albums.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.ALBUMS);
        vkLink.id = matcher.group(1);

        return vkLink;
    }

    private static VkLink parseArticle(String link) {
        // Only the vk.com/@ marker is checked, and no fields are filled.
        if (!link.contains("vk.com/@")) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.ARTICLE);
        return vkLink;
    }

    private static VkLink parseAudioPlaylist(String link) {
        Matcher matcher = pattern_playlist.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.AUDIO_PLAYLIST);
        vkLink.owner_id = matcher.group(1);
        vkLink.id = matcher.group(2);
        // Left null when the link has no &access_hash= part.
        vkLink.access_key = matcher.group(3);
        return vkLink;
    }

    private static VkLink parseAway(String link) {
        Matcher matcher = pattern_away.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.EXTERNAL_LINK);
        vkLink.link = URLDecoder.decode(matcher.group(3));
        return vkLink;
    }

    private static VkLink parseChatInvite(String link) {
        Pattern pattern = pattern_chat_invite;
        Matcher matcher = pattern.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.CHAT_INVITE);
        return vkLink;
    }

    private static VkLink parseDialog(String link) {
        Pattern pattern = pattern_dialog;
        Matcher matcher = pattern.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.DIALOG);
        vkLink.id = matcher.group(5);
        return vkLink;
    }

    private static VkLink parseDomain(String link) {
        Matcher matcher = pattern_domain.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.DOMAIN);
        // The captured segment may contain dots but stops at a slash or query, so vk.com/name?x=1
        // gives name.
        vkLink.domain = matcher.group(1);

        return vkLink;
    }

    private static VkLink parseGroupById(String link) {
        Matcher matcher = pattern_group_id.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.GROUP);
        vkLink.id = matcher.group(6);

        return vkLink;
    }

    private static VkLink parseMarketItem(String link) {
        Pattern pattern = pattern_market_item;
        Matcher matcher = pattern.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.MARKET_ITEM);
        vkLink.owner_id = matcher.group(1);
        vkLink.id = matcher.group(2);
        return vkLink;
    }

    private static VkLink parsePage(String link) {
        // The w= form is tried first; both forms give PAGE, but the second stores the title in
        // domain instead of an id in id.
        Matcher matcher = pattern_page1.matcher(link);
        if (matcher.find()) {
            VkLink vkLink = new VkLink(VkLinkType.PAGE);
            vkLink.owner_id = matcher.group(3);
            vkLink.id = matcher.group(4);
            return vkLink;
        }
        matcher = pattern_page2.matcher(link);
        if (matcher.find()) {
            VkLink vkLink = new VkLink(VkLinkType.PAGE);
            vkLink.owner_id = matcher.group(2);
            // Decoding happens before the replace, so encoded underscores also become spaces; e.g.
            // p=My_Page%21 gives My Page!.
            vkLink.domain = URLDecoder.decode(matcher.group(3)).replace("_", " ");
            return vkLink;
        }
        return null;
    }

    private static VkLink parsePhoto(String link) {
        Matcher matcher = pattern_photo.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        String photo_id = matcher.group(9);

        VkLink vkLink = new VkLink(VkLinkType.PHOTO);
        vkLink.photo = photo_id;
        return vkLink;
    }

    private static VkLink parsePhotos(String link) {
        Matcher matcher = pattern_photos.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.ALBUM);
        vkLink.owner_id = matcher.group(1);
        // The album id is always the fixed value -1000, since the link carries no album number.
        vkLink.album_id = Long.toString(-1000L);

        return vkLink;
    }

    private static VkLink parsePoll(String link) {
        Pattern pattern = pattern_poll;
        Matcher matcher = pattern.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.POLL);
        vkLink.owner_id = matcher.group(1);
        vkLink.id = matcher.group(2);
        return vkLink;
    }

    private static VkLink parseProfileById(String link) {
        Matcher matcher = pattern_profile_id.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.PROFILE);
        vkLink.id = matcher.group(1);

        return vkLink;
    }

    private static VkLink parseTopic(String link) {
        Matcher matcher = pattern_topic.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.TOPIC);
        vkLink.owner_id = matcher.group(2);
        // The owner here is the unsigned digits, unlike parseWallPost, which keeps the sign.
        vkLink.topic_id = matcher.group(3);

        // A ?post= suffix switches the type to TOPIC_COMMENT; e.g. topic-1_2?post=3 gives owner 1,
        // topic 2 and comment 3.
        if (matcher.group(4) != null) {
            vkLink.type = VkLinkType.TOPIC_COMMENT;
            vkLink.comment_id = matcher.group(4);
        }

        return vkLink;
    }

    private static VkLink parseVideo(String link) {
        Pattern pattern = pattern_video;
        Matcher matcher = pattern.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.VIDEO);
        vkLink.owner_id = matcher.group(1);
        vkLink.id = matcher.group(2);
        return vkLink;
    }

    private static VkLink parseVkMe(String link) {
        Matcher matcher = pattern_me.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        // Short links reuse the DOMAIN type, so callers get the same shape as for a vk.com/name
        // link.
        VkLink vkLink = new VkLink(VkLinkType.DOMAIN);
        vkLink.domain = matcher.group(1);

        return vkLink;
    }

    private static VkLink parseWall(String link) {
        Matcher matcher = pattern_wall.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.WALL);
        // Keeps the optional minus; e.g. vk.com/wall-1 gives owner -1.
        vkLink.owner_id = matcher.group(1);

        return vkLink;
    }

    private static VkLink parseWallPost(String link) {
        Matcher matcher = pattern_wall_post.matcher(link);
        if (!matcher.find()) {
            return null;
        }

        VkLink vkLink = new VkLink(VkLinkType.WALL_POST);
        vkLink.owner_id = matcher.group(1);
        vkLink.id = matcher.group(2);

        // A reply= suffix turns the result into WALL_COMMENT; e.g. wall-1_2?reply=3 gives owner
        // -1, post 2 and comment 3.
        if (matcher.group(3) != null) {
            vkLink.type = VkLinkType.WALL_COMMENT;
            vkLink.comment_id = matcher.group(3);
        }

        return vkLink;
    }
}
