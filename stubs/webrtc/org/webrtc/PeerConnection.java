// Stand-in for PeerConnection of WebRTC's Android library (io.github.webrtc-sdk:android), which
// Maven Central serves only as Android native code that cannot load on this JVM. No media or
// network flows: it writes SDP text for the tracks added, hands out one local host candidate per
// media line, announces the remote tracks, and reports CONNECTED once both descriptions are set.
// Results reach the observers on the factory's signaling thread, as in the library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Runs offer-answer signaling as plain state on the factory's thread; of the observer's callbacks
 * only onIceCandidate, onTrack and onConnectionChange ever fire, while the library also reports
 * signaling, gathering and ICE connection states.
 */
public class PeerConnection {
    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onConnectionChange(PeerConnectionState state);

        void onTrack(RtpTransceiver transceiver);
    }

    /**
     * Declared without constants, unlike the library's enum, which lists states such as STABLE;
     * nothing here ever reports one.
     */
    public enum SignalingState {}

    public enum IceConnectionState {}

    public enum IceGatheringState {}

    /**
     * Only three constants; the library's enum also has NEW, DISCONNECTED and CLOSED.
     */
    public enum PeerConnectionState { CONNECTING, CONNECTED, FAILED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** Nothing is sent over the network, so the servers go unused. */
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private final ExecutorService signaling;
    private final Observer observer;
    private final long session = new Random().nextLong() >>> 1;
    private final int port = 49152 + new Random().nextInt(16384);
    /** "audio" or "video" for each added track, in the order of the offer's media lines. */
    private final List<String> kinds = new CopyOnWriteArrayList<>();
    private volatile SessionDescription local, remote;
    private volatile boolean closed;
    private int remoteTracks;
    private boolean connected;

    PeerConnection(ExecutorService signaling, Observer observer) {
        this.signaling = signaling;
        this.observer = observer;
    }

    /**
     * Returns nothing and ignores the stream ids, where the library returns an RtpSender; only the
     * track's kind is kept.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        kinds.add(track instanceof VideoTrack ? "video" : "audio");
    }

    public void createOffer(SdpObserver result, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed) result.onCreateFailure("closed");
            else result.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(kinds)));
        });
    }

    /** Answers the remote offer with the same media lines. */
    public void createAnswer(SdpObserver result, MediaConstraints constraints) {
        signaling.execute(() -> {
            SessionDescription offer = remote;
            if (closed || offer == null || offer.type != SessionDescription.Type.OFFER)
                result.onCreateFailure("no remote offer");
            else result.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds(offer))));
        });
    }

    public void setLocalDescription(SdpObserver result, SessionDescription description) {
        signaling.execute(() -> {
            if (closed) {
                result.onSetFailure("closed");
                return;
            }
            local = description;
            result.onSetSuccess();
            List<String> lines = kinds(description);
            for (int mid = 0; mid < lines.size() && !closed; mid++)
                observer.onIceCandidate(new IceCandidate(String.valueOf(mid), mid,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
            connect();
        });
    }

    public void setRemoteDescription(SdpObserver result, SessionDescription description) {
        signaling.execute(() -> {
            if (closed) {
                result.onSetFailure("closed");
                return;
            }
            remote = description;
            // Each new remote media line brings a receiving track.
            List<String> lines = kinds(description);
            for (; remoteTracks < lines.size() && !closed; remoteTracks++)
                observer.onTrack(new RtpTransceiver(lines.get(remoteTracks).equals("video") ? new VideoTrack() : new AudioTrack()));
            result.onSetSuccess();
            connect();
        });
    }

    public SessionDescription getRemoteDescription() {
        return remote;
    }

    /** Candidates are accepted once the remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // Only checks state; the library hands the candidate to its ICE agent.
        return !closed && remote != null;
    }

    /**
     * Ignored, whereas the library switches audio recording on or off.
     */
    public void setAudioRecording(boolean recording) {}

    public void close() {
        closed = true;
    }

    /**
     * Only marks the connection closed; the library also frees its native object.
     */
    public void dispose() {
        close();
    }

    private void connect() {
        if (connected || closed || local == null || remote == null) return;
        connected = true;
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        if (!closed) observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private String sdp(List<String> lines) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < lines.size(); mid++)
            sdp.append("m=").append(lines.get(mid)).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:")
                    .append(mid).append("\r\na=sendrecv\r\n");
        return sdp.toString();
    }

    private static List<String> kinds(SessionDescription description) {
        List<String> lines = new ArrayList<>();
        for (String line : description.description.split("\r?\n"))
            if (line.startsWith("m=")) lines.add(line.substring(2, line.indexOf(' ') < 0 ? line.length() : line.indexOf(' ')));
        return lines;
    }
}
