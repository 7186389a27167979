// Stand-in for MediaStreamTrack of WebRTC's Android library (io.github.webrtc-sdk:android), which
// Maven Central serves only as Android native code that cannot load on this JVM. No media flows,
// so enabling a track always succeeds and changes nothing.
package org.webrtc;

public class MediaStreamTrack {
    MediaStreamTrack() {}

    public boolean setEnabled(boolean enable) {
        return true;
    }

    public void dispose() {}
}
