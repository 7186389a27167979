// Stand-in for Camera2Enumerator of WebRTC's Android library (io.github.webrtc-sdk:android), which
// Maven Central serves only as Android native code that cannot load on this JVM.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {}

    public static boolean isSupported(Context context) {
        return true;
    }
}
