// Stand-in for RtpTransceiver (and RtpReceiver) of WebRTC's Android library
// (io.github.webrtc-sdk:android), which Maven Central serves only as Android native code that
// cannot load on this JVM.
package org.webrtc;

public class RtpTransceiver {
    public static class RtpReceiver {
        private final MediaStreamTrack track;

        private RtpReceiver(MediaStreamTrack track) {
            this.track = track;
        }

        public MediaStreamTrack track() {
            return track;
        }
    }

    private final RtpReceiver receiver;

    RtpTransceiver(MediaStreamTrack track) {
        receiver = new RtpReceiver(track);
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
