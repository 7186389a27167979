// Stand-in for CameraVideoCapturer of WebRTC's Android library (io.github.webrtc-sdk:android),
// which Maven Central serves only as Android native code that cannot load on this JVM. It captures
// nothing; switching takes the enumerator's next camera and reports on the texture helper's thread.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {
        void onCameraError(String error);

        void onCameraDisconnected();

        void onCameraFreezed(String error);

        void onCameraOpening(String deviceName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    private final CameraEnumerator enumerator;
    private volatile String deviceName;
    private volatile SurfaceTextureHelper helper;

    CameraVideoCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, VideoSource.CapturerObserver observer) {
        this.helper = helper;
    }

    public void startCapture(int width, int height, int framerate) {}

    public void stopCapture() throws InterruptedException {}

    public void switchCamera(CameraSwitchHandler handler) {
        helper.execute(() -> {
            String[] names = enumerator.getDeviceNames();
            deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
            handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
        });
    }

    public void dispose() {}
}
