/*
 * Runnable that defers a call to ConnectionObserver.runWithLatch, carrying an observer, an index
 * and a CountDownLatch captured at construction so the call can be posted and run later.
 */
package chat.chipter.android;

final class ConnectionObserverTask0
        implements Runnable {
    private final CallActivity.ConnectionObserver observer;
    private final int index;
    private final java.util.concurrent.CountDownLatch latch;

    ConnectionObserverTask0(
            CallActivity.ConnectionObserver observer,
            int index,
            java.util.concurrent.CountDownLatch latch
    ) {
        this.observer = observer;
        this.index = index;
        // The latch is passed through untouched; this class never counts it down itself.
        this.latch = latch;
    }

    @Override
    public void run() {
        CallActivity.ConnectionObserver
                .runWithLatch(
                observer,
                index,
                latch
        );
    }
}
