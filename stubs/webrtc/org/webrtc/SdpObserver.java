// Stand-in for SdpObserver of WebRTC's Android library (io.github.webrtc-sdk:android), which
// Maven Central serves only as Android native code that cannot load on this JVM.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onCreateFailure(String error);

    void onSetSuccess();

    void onSetFailure(String error);
}
