// Stand-in for Camera1Enumerator of WebRTC's Android library (io.github.webrtc-sdk:android), which
// Maven Central serves only as Android native code that cannot load on this JVM.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}
}
