package su.normedex.sovietkate;

/**
 * ActivityCounter used to determine the number of visible activities.
 */

public class ActivityCounter {

    /**
     * Not synchronized and not bounded. A decrement without a matching increment drives it below
     * zero.
     */
    private static int visibleActivityCount = 0;

    public static void increment() {
        visibleActivityCount++;
    }

    public static void decrement() {
        visibleActivityCount--;
    }

    public static int getVisibleCount() {
        return visibleActivityCount;
    }
}
