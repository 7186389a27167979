/*
 * Runnable that captures an observer, an index, a remote VideoTrack and an EGL context, and when
 * run passes all four to ConnectionObserver.addRemoteTrack.
 */
package chat.chipter.android;

final class ConnectionObserverTask1
        implements Runnable {
    private final CallActivity.ConnectionObserver observer;
    private final int index;
    private final org.webrtc.VideoTrack track;
    /**
     * The WebRTC EGL context is not used here; it only travels with the track to addRemoteTrack.
     */
    private final org.webrtc.EglBase.Context context;

    ConnectionObserverTask1(
            CallActivity.ConnectionObserver observer,
            int index,
            org.webrtc.VideoTrack track,
            org.webrtc.EglBase.Context context
    ) {
        this.observer = observer;
        this.index = index;
        this.track = track;
        this.context = context;
    }

    @Override
    public void run() {
        CallActivity.ConnectionObserver
                .addRemoteTrack(
                observer,
                index,
                track,
                context
        );
    }
}
