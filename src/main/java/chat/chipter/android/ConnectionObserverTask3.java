/*
 * Runnable that holds a JSONObject with an observer and index and, when run, delivers that object
 * to ConnectionObserver.handleEvent.
 */
package chat.chipter.android;

import org.json.JSONObject;

final class ConnectionObserverTask3
        implements Runnable {
    private final CallActivity.ConnectionObserver observer;
    private final int index;
    private final JSONObject data;

    ConnectionObserverTask3(
            CallActivity.ConnectionObserver observer,
            int index,
            JSONObject data
    ) {
        this.observer = observer;
        this.index = index;
        // Only the reference is stored, so any change made to the object before run executes is
        // what handleEvent sees.
        this.data = data;
    }

    @Override
    public void run() {
        CallActivity.ConnectionObserver
                .handleEvent(
                observer,
                index,
                data
        );
    }
}
