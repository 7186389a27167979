// Stand-in for MediaStream of WebRTC's Android library (io.github.webrtc-sdk:android), which Maven
// Central serves only as Android native code that cannot load on this JVM. Only named in
// PeerConnection.Observer; with Unified Plan no stream is announced.
package org.webrtc;

public class MediaStream {
    private MediaStream() {}
}
