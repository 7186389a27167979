// Stand-in for SurfaceTextureHelper of WebRTC's Android library (io.github.webrtc-sdk:android),
// which Maven Central serves only as Android native code that cannot load on this JVM. It keeps
// only its thread, on which the camera reports back.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SurfaceTextureHelper {
    private final ExecutorService thread;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadExecutor(task -> {
            Thread named = new Thread(task, threadName);
            named.setDaemon(true);
            return named;
        });
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    void execute(Runnable task) {
        thread.execute(task);
    }

    public void dispose() {
        thread.shutdown();
    }
}
