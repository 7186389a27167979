// Stand-in for MediaConstraints of WebRTC's Android library (io.github.webrtc-sdk:android), which
// Maven Central serves only as Android native code that cannot load on this JVM. The code sets no
// constraint.
package org.webrtc;

public class MediaConstraints {}
