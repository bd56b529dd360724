/*
 * Checks VkLinkParser.parse on vk.com URLs: a wall link gives WALL_POST with its signed owner and
 * id, a reply parameter makes it WALL_COMMENT, idN gives PROFILE and a z=photo parameter gives
 * PHOTO, while another host or an unhandled vk.com path gives null.
 */
package su.normedex.sovietkate.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VkLinkParserTest {

    @Test
    public void tellsWallPostFromProfileAndPhoto() {
        VkLink post = VkLinkParser.parse("https://vk.com/wall-12_345");
        assertEquals(VkLinkType.WALL_POST, post.type);
        assertEquals("-12", post.owner_id);
        assertEquals("345", post.id);

        VkLink reply = VkLinkParser.parse("https://vk.com/wall7_8?reply=9");
        assertEquals(VkLinkType.WALL_COMMENT, reply.type);
        assertEquals("9", reply.comment_id);

        VkLink profile = VkLinkParser.parse("https://vk.com/id42");
        assertEquals(VkLinkType.PROFILE, profile.type);
        assertEquals("42", profile.id);

        // The photo comes from the z query parameter of a feed link, and owner and id stay one
        // string, "-5_6".
        VkLink photo = VkLinkParser.parse("https://vk.com/feed?z=photo-5_6");
        assertEquals(VkLinkType.PHOTO, photo.type);
        assertEquals("-5_6", photo.photo);
    }

    @Test
    public void ignoresLinksItCannotOpen() {
        assertNull(VkLinkParser.parse("https://example.com/wall1_2"));
        assertNull(VkLinkParser.parse("https://vk.com/audio"));
        assertNull(VkLinkParser.parse("https://vk.com/video_ext.php?oid=1&id=2"));
    }
}
