// Stand-in for CameraEnumerator of WebRTC's Android library (io.github.webrtc-sdk:android), which
// Maven Central serves only as Android native code that cannot load on this JVM. It offers a front
// and a back camera; neither captures.
package org.webrtc;

public interface CameraEnumerator {
    default String[] getDeviceNames() {
        return new String[] {"front", "back"};
    }

    default boolean isFrontFacing(String deviceName) {
        return deviceName.equals("front");
    }

    default CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraVideoCapturer(this, deviceName);
    }
}
