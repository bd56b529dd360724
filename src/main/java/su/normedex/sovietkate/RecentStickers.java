/*
 * Keeps a most-recent-first list of up to 30 sticker ids in a static cache backed by the app's
 * private file recent_stickers.bin. The cache loads lazily on the first add or get, and each add
 * rewrites the whole file as a run of 4-byte ints. When the file doesn't exist, a fixed default
 * list of ten ids is used.
 */
package su.normedex.sovietkate;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class RecentStickers {
    private static final int MAX_COUNT = 30;
    private static ArrayList<Integer> sticker_ids;

    public static void add(int sticker_id) {
        try {
            if (sticker_ids == null)
                sticker_ids = readFromDisk();

            // The cast makes remove drop the matching value instead of the element at that index.
            // With [5, 7, 9], add(7) removes 7 and then inserts it first, giving [7, 5, 9] with no
            // duplicate.
            sticker_ids.remove((Integer) sticker_id);
            sticker_ids.add(0, sticker_id);

            // Clearing the tail sublist drops the oldest ids; with 31 entries, the one at index 30
            // is removed.
            if (sticker_ids.size() > MAX_COUNT)
                sticker_ids.subList(MAX_COUNT, sticker_ids.size()).clear();

            saveToDisk();
        } catch (Throwable ex) {
            // Any failure, including a failed write, is reported and swallowed, so the in-memory
            // list may be ahead of the file.
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    public static int[] get() {
        if (sticker_ids == null)
            sticker_ids = readFromDisk();

        int[] res = new int[sticker_ids.size()];
        for (int i = 0; i < sticker_ids.size(); i++) {
            res[i] = sticker_ids.get(i);
        }

        return res;
    }

    private static ArrayList<Integer> readFromDisk() {
        ArrayList<Integer> res = new ArrayList<>();
        try {
            File f = new File(KApplication.current.getFilesDir(), "recent_stickers.bin");
            if (f.exists()) {
                DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
                try {
                    // Reads ints until the buffered stream reports no bytes left. If reading fails
                    // partway, the ids read so far are still returned.
                    while (stream.available() > 0)
                        res.add(stream.readInt());
                } finally {
                    stream.close();
                }
            } else {
                res.addAll(Arrays.asList(102, 103, 101, 105, 126, 107, 112, 113, 110, 108));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return res;
    }

    private static void saveToDisk() throws IOException {
        // At most 30 ids of 4 bytes each make 120 bytes, which fits in the 200-byte buffer.
        // MODE_PRIVATE replaces the previous contents of the file.
        DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput("recent_stickers.bin", Context.MODE_PRIVATE), 200));
        for (int id : RecentStickers.sticker_ids)
            stream.writeInt(id);
        stream.close();
    }

    /**
     * Discards the cached list and reloads it from the file.
     */
    public static void reinit() {
        sticker_ids = readFromDisk();
    }
}
