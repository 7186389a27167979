/*
 * Click listener that keeps one ConnectionObserver and, on every click, passes that observer and
 * the clicked view to the static ConnectionObserver.onViewClick.
 */
package chat.chipter.android;

final class ConnectionObserverClickListener
        implements android.view.View.OnClickListener {
    private final CallActivity.ConnectionObserver observer;

    ConnectionObserverClickListener(
            CallActivity.ConnectionObserver observer
    ) {
        this.observer = observer;
    }

    @Override
    public void onClick(android.view.View view) {
        CallActivity.ConnectionObserver
                .onViewClick(observer, view);
    }
}
