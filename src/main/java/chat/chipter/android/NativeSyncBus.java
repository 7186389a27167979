/*
 * Process-wide registry of listeners for (cursor, payload) events, where publish calls every
 * registered listener in turn on the caller's thread.
 */
package chat.chipter.android;

import java.util.concurrent.CopyOnWriteArraySet;

final class NativeSyncBus {
    interface Listener { void event(long cursor, String payload); }
    /**
     * A copy-on-write set lets publish iterate while listeners are added or removed, and adding
     * the same listener twice keeps one entry.
     */
    private static final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    static void add(Listener listener) { listeners.add(listener); }
    static void remove(Listener listener) { listeners.remove(listener); }
    /**
     * Registration doubles as the foreground signal: true while at least one listener is
     * registered.
     */
    static boolean foreground() { return !listeners.isEmpty(); }
    static void publish(long cursor, String payload) {
        for (Listener listener : listeners) listener.event(cursor, payload);
    }
}
