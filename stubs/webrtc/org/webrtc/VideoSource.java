// Stand-in for VideoSource (and CapturerObserver) of WebRTC's Android library
// (io.github.webrtc-sdk:android), which Maven Central serves only as Android native code that
// cannot load on this JVM. No frame is captured, so its observer is told of none.
package org.webrtc;

public class VideoSource {
    public interface CapturerObserver {}

    private final CapturerObserver observer = new CapturerObserver() {};

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {}
}
