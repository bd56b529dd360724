/*
 * Lets an object tell its registered listeners that it changed. Each listener is added only once,
 * and fireOnChange calls every listener's onChange while holding the object's lock.
 */
package su.normedex.sovietkate.data;

import java.util.ArrayList;

public class NotifyObject {
    
    public static abstract class EventsListener {
        
        public abstract void onChange();
    }
    
    private final ArrayList<EventsListener> listeners = new ArrayList<>();
    
    public synchronized void addEventsListener(EventsListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
    
    public final synchronized void fireOnChange() {
        if (!listeners.isEmpty()) {
            // Listeners are copied to an array first, so onChange runs over a fixed snapshot of
            // the list.
            EventsListener[] events = new EventsListener[listeners.size()];
            listeners.toArray(events);
            
            for (int i = 0; i < events.length; i++)
                events[i].onChange();
        }
    }
}
