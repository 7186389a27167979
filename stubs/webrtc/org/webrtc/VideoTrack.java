// Stand-in for VideoTrack (and VideoSink) of WebRTC's Android library
// (io.github.webrtc-sdk:android), which Maven Central serves only as Android native code that
// cannot load on this JVM. No frame flows, so sinks are accepted and never fed.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    public interface VideoSink {}

    VideoTrack() {}

    public void addSink(VideoSink sink) {}

    public void removeSink(VideoSink sink) {}
}
