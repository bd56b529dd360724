/*
 * Checks that ThreadIdHelper packs a dialog's peer into one thread id and reads it back: user 5
 * with no chat gives -5, peer -5 with chat 0 gives -1000000005, and chat 7 gives 7.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThreadIdHelperTest {

    @Test
    public void mapsUsersGroupsAndChatsToThreadIdsAndBack() {
        long user = ThreadIdHelper.makeThreadId(null, 5L);
        assertEquals(-5, user);
        assertTrue(ThreadIdHelper.isUser(user));
        assertEquals(5, ThreadIdHelper.getUserId(user));
        assertEquals(0, ThreadIdHelper.getChatId(user));

        // A negative peer such as -5 is pushed a billion further down, yet getUserId still returns
        // -5.
        long group = ThreadIdHelper.makeThreadId(0L, -5L);
        assertEquals(-1000000005, group);
        assertEquals(-5, ThreadIdHelper.getUserId(group));

        long chat = ThreadIdHelper.makeThreadId(7L, 5L);
        assertEquals(7, chat);
        assertFalse(ThreadIdHelper.isUser(chat));
        assertEquals(7, ThreadIdHelper.getChatId(chat));
        assertEquals(0, ThreadIdHelper.getUserId(chat));
    }
}
