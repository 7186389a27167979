// Stand-in for IceCandidate of WebRTC's Android library (io.github.webrtc-sdk:android), which
// Maven Central serves only as Android native code that cannot load on this JVM.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
