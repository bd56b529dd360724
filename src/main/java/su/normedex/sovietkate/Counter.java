/*
 * Keeps a non-negative count persisted in the default shared preferences under the key given to
 * the constructor, which loads it. Every change goes through setValue, which clamps values below
 * zero to 0, commits the value at once and passes it to the listener if one is set.
 */
package su.normedex.sovietkate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Counter {
    private String pref_name;
    private int value;

    public CounterListener listener;

    public Counter(String pref_name) {
        super();
        this.pref_name = pref_name;

        load();
    }

    private void load() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(KApplication.current);

        value = sp.getInt(pref_name, 0);
    }

    private void save() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(KApplication.current);

        sp.edit().putInt(pref_name, value).commit();
    }

    public void decrease(int old) {
        setValue(value - old);
    }

    public int getValue() {
        return value;
    }

    public void increase(int old) {
        setValue(value + old);
    }

    public void setValue(int old) {
        // Example: a value of 3 decreased by 5 gives -2, which is stored as 0.
        this.value = old >= 0 ? old : 0;

        save();

        if (listener != null) {
            listener.changed(value);
        }
    }

    public static abstract interface CounterListener {
        public void changed(int old);
    }
}
