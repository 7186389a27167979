/*
 * Runnable that carries a signal string with an observer and index, and when run forwards them to
 * ConnectionObserver.handleSignal.
 */
package chat.chipter.android;

final class ConnectionObserverTask7
        implements Runnable {
    private final CallActivity.ConnectionObserver observer;
    private final int index;
    private final String signal;

    ConnectionObserverTask7(
            CallActivity.ConnectionObserver observer,
            int index,
            String signal
    ) {
        this.observer = observer;
        this.index = index;
        // Nothing is parsed or checked here; handleSignal receives the string exactly as passed
        // in.
        this.signal = signal;
    }

    @Override
    public void run() {
        CallActivity.ConnectionObserver
                .handleSignal(
                observer,
                index,
                signal
        );
    }
}
