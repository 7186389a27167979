// Stand-in for DefaultVideoDecoderFactory of WebRTC's Android library
// (io.github.webrtc-sdk:android), which Maven Central serves only as Android native code that
// cannot load on this JVM. No video is decoded.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {}
}
