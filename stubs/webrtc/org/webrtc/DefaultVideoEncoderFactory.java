// Stand-in for DefaultVideoEncoderFactory of WebRTC's Android library
// (io.github.webrtc-sdk:android), which Maven Central serves only as Android native code that
// cannot load on this JVM. No video is encoded.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean vp8Hardware, boolean h264HighProfile) {}
}
