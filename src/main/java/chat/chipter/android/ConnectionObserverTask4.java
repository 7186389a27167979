/*
 * Runnable that captures a text string with an observer and index and, when executed, passes all
 * three to ConnectionObserver.handleText.
 */
package chat.chipter.android;

final class ConnectionObserverTask4
        implements Runnable {
    private final CallActivity.ConnectionObserver observer;
    private final int index;
    private final String text;

    ConnectionObserverTask4(
            CallActivity.ConnectionObserver observer,
            int index,
            String text
    ) {
        this.observer = observer;
        this.index = index;
        // No check is made here; a null text reaches handleText unchanged.
        this.text = text;
    }

    @Override
    public void run() {
        CallActivity.ConnectionObserver
                .handleText(
                observer,
                index,
                text
        );
    }
}
