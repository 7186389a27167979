// Stand-in for EglBase of WebRTC's Android library (io.github.webrtc-sdk:android), which Maven
// Central serves only as Android native code that cannot load on this JVM. Nothing is drawn, so it
// holds no EGL context, only the value the code hands around.
package org.webrtc;

public class EglBase {
    public static class Context {
        private Context() {}
    }

    private final Context context = new Context();

    private EglBase() {}

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {}
}
