/*
 * Contract for requesting and releasing audio focus, each with a success flag.
 */
package su.normedex.sovietkate.music;

public interface AudioFocusHelperInterface {
    boolean requestFocus();

    boolean abandonFocus();
}
