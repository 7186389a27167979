/*
 * Runnable that captures an observer, an index, a remote VideoTrack and an EGL context, and when
 * run passes all four to ConnectionObserver.removeRemoteTrack.
 */
package chat.chipter.android;

final class ConnectionObserverTask5
        implements Runnable {
    private final CallActivity.ConnectionObserver observer;
    private final int index;
    private final org.webrtc.VideoTrack track;
    private final org.webrtc.EglBase.Context context;

    ConnectionObserverTask5(
            CallActivity.ConnectionObserver observer,
            int index,
            org.webrtc.VideoTrack track,
            org.webrtc.EglBase.Context context
    ) {
        // The fields match ConnectionObserverTask1; only the target method differs, so removal
        // receives the same kind of track and context.
        this.observer = observer;
        this.index = index;
        this.track = track;
        this.context = context;
    }

    @Override
    public void run() {
        CallActivity.ConnectionObserver
                .removeRemoteTrack(
                observer,
                index,
                track,
                context
        );
    }
}
