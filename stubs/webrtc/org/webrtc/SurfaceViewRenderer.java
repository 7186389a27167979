// Stand-in for SurfaceViewRenderer of WebRTC's Android library (io.github.webrtc-sdk:android),
// which Maven Central serves only as Android native code that cannot load on this JVM. A plain
// SurfaceView: no frame reaches it and nothing is drawn.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoTrack.VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

    public void setMirror(boolean mirror) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void release() {}
}
