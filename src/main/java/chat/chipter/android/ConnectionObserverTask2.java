/*
 * Runnable that snapshots four boolean flags with an observer and index, and when run hands them
 * in the same order to ConnectionObserver.updateMediaFlags.
 */
package chat.chipter.android;

final class ConnectionObserverTask2
        implements Runnable {
    private final CallActivity.ConnectionObserver observer;
    private final int index;
    /**
     * The flags are told apart only by position: flag1 through flag4 go to updateMediaFlags in
     * that order, so the constructor's argument order must match that method's parameters.
     */
    private final boolean flag1;
    private final boolean flag2;
    private final boolean flag3;
    private final boolean flag4;

    ConnectionObserverTask2(
            CallActivity.ConnectionObserver observer,
            int index,
            boolean flag1,
            boolean flag2,
            boolean flag3,
            boolean flag4
    ) {
        this.observer = observer;
        this.index = index;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
    }

    @Override
    public void run() {
        CallActivity.ConnectionObserver
                .updateMediaFlags(
                observer,
                index,
                flag1,
                flag2,
                flag3,
                flag4
        );
    }
}
