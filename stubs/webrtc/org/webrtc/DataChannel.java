// Stand-in for DataChannel of WebRTC's Android library (io.github.webrtc-sdk:android), which Maven
// Central serves only as Android native code that cannot load on this JVM. The stand-in's peer
// opens none.
package org.webrtc;

public class DataChannel {
    private DataChannel() {}

    public void close() {}
}
