/*
 * Runs one audio or video call over a WebRTC peer connection, together with Android audio focus,
 * routing and an optional camera. start builds the factory, peer, microphone track and, for video,
 * a capturer and video track, then claims audio focus and turns the microphone on last.
 * createDescription, setRemote and addRemoteIce carry signaling; they throw "cancelled" until
 * start has created the peer. Connection failure or focus loss calls interruptCapture, which mutes
 * everything for good. close disposes everything and restores the saved audio settings. Shared
 * state is guarded by cameraOperationLock and the instance monitor, always taken in that order.
 */
package chat.chipter.android.calls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Owns the native WebRTC resources of a single call.
 */
public final class NativeCallEngine implements AutoCloseable {
    /**
     * Callbacks can arrive on WebRTC, camera, audio-focus and main-executor threads as well as on
     * the caller's thread, so implementations must not assume one thread.
     */
    public interface Listener {
        /** Receives a locally generated ICE candidate as JSON with candidate, sdpMid and sdpMLineIndex. */
        void onIce(JSONObject candidate);

        /**
         * Receives the local camera track once video setup finishes in start, and null during
         * close so views can drop it.
         */
        void onLocalVideo(VideoTrack track);

        /**
         * Receives a remote video track from onTrack only in video mode, and null during close.
         */
        void onRemoteVideo(VideoTrack track);

        /**
         * Receives the peer connection state name in lower case, for example "connected" or
         * "failed".
         */
        void onConnection(String state);

        /**
         * Receives short reason codes such as "signal", "camera", "camera_switch",
         * "connection_failed" and "audio_focus_lost".
         */
        void onError(String reason);

        /**
         * Called after each change of microphone, camera, speaker or lens; reportMediaState stops
         * calling it once closed is set.
         */
        default void onMediaState(boolean microphone, boolean camera, boolean speaker, boolean frontFacing) {}

        /**
         * Called inside close after the peer is closed but before anything is disposed; returning
         * false leaves the EGL base unreleased.
         */
        default boolean beforeClose() {
            return true;
        }
    }

    private final Context context;
    private final Listener listener;
    /**
     * Either "audio" or "video", set only after start has validated it.
     */
    private String mode;
    private PeerConnectionFactory factory;
    private EglBase egl;
    /**
     * Volatile because interruptCapture and the observers read these from callback threads.
     */
    private volatile JavaAudioDeviceModule audioModule;
    private PeerConnection peer;
    private AudioSource audioSource;
    private volatile AudioTrack audioTrack;
    private VideoSource videoSource;
    private volatile VideoTrack videoTrack;
    private CameraVideoCapturer camera;
    private SurfaceTextureHelper texture;
    private AudioFocusRequest focus;
    private AudioManager audio;
    /**
     * The three saved audio values are captured in start before any change and written back in
     * close.
     */
    private int oldMode;
    private boolean oldSpeaker;
    private AudioDeviceInfo oldCommunicationDevice;
    private AudioManager.OnCommunicationDeviceChangedListener routeListener;
    /**
     * Both flags make checkActive throw; closed is set once in closeLocked, interrupted by
     * interruptCapture or a failed start, and neither is ever cleared.
     */
    private volatile boolean closed;
    private volatile boolean interrupted;
    private volatile boolean microphoneEnabled;
    private volatile boolean cameraEnabled;
    private volatile boolean speakerSelected;
    private volatile boolean frontFacing = true;
    /**
     * True while startCapture is in effect; written under cameraOperationLock in start,
     * setCameraEnabled, close and the queued stop task.
     */
    private boolean cameraRunning;
    /**
     * Taken before the instance monitor on every path that holds both, which keeps the two locks
     * from deadlocking.
     */
    private final Object cameraOperationLock = new Object();
    /**
     * One worker, so interruptCapture can queue a blocking stop without waiting; close shuts it
     * down, after which submissions are rejected.
     */
    private final ExecutorService cameraShutdown = Executors.newSingleThreadExecutor();

    public NativeCallEngine(Context context, Listener listener) {
        // Keeps the application context so the engine does not hold on to a shorter-lived context
        // that was passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Both cases throw the same "cancelled" message, so callers cannot tell a close from an
     * interruption.
     */
    private void checkActive() throws Exception {
        if (closed || interrupted) throw new Exception("cancelled");
    }

    /** Enables the captured video only if the supplier still allows it; synchronized with close(). */
    private boolean enablePreparedVideo(BooleanSupplier canStartCamera)
            throws Exception {
        // Holding the monitor means close cannot run between the checks and the enabling; the
        // supplier is asked again because starting capture took time. A false return tells start
        // to stop capture again.
        synchronized (this) {
            checkActive();
            if (!canStartCamera.getAsBoolean()) return false;
            if (!videoTrack.setEnabled(true)) throw new Exception("camera");
            cameraEnabled = true;
            return true;
        }
    }

    /**
     * Mutes microphone and camera and stops camera capture in the background, used when audio focus or the
     * connection is lost.
     */
    private void interruptCapture() {
        // Runs only once: the early return makes a second loss or failure a no-op.
        synchronized (this) {
            if (closed || interrupted) return;
            interrupted = true;
            cameraEnabled = microphoneEnabled = false;
            if (audioModule != null) audioModule.setAudioRecordEnabled(false);
            if (audioTrack != null) audioTrack.setEnabled(false);
            if (videoTrack != null) videoTrack.setEnabled(false);
            // Reports microphone and camera as off.
            reportMediaState();
            try {
                // The stop runs on the executor because this thread holds the monitor; taking
                // cameraOperationLock here would reverse the lock order. The task waits until any
                // camera operation in progress ends. If close has already shut the executor down,
                // the rejection is ignored because close has stopped the camera itself.
                cameraShutdown.execute(() -> {
                    synchronized (cameraOperationLock) {
                        if (camera != null && cameraRunning) {
                            try {
                                camera.stopCapture();
                            } catch (InterruptedException ignored) {
                                Thread.currentThread().interrupt();
                            }
                            cameraRunning = false;
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) {}
        }
    }

    /**
     * Reads the volatile flags without a lock, so a report can mix values from concurrent changes.
     */
    private void reportMediaState() {
        if (closed) return;
        listener.onMediaState(microphoneEnabled, cameraEnabled, speakerSelected, frontFacing);
    }

    /**
     * A JSON null sdpMid becomes a null mid; a missing sdpMLineIndex or candidate makes getInt or
     * getString throw. A rejected candidate throws "ice_candidate".
     */
    public void addRemoteIce(JSONObject c) throws Exception {
        if (closed || peer == null) throw new Exception("cancelled");
        if (!peer.addIceCandidate(
                new IceCandidate(c.isNull("sdpMid") ? null : c.optString("sdpMid"),
                        c.getInt("sdpMLineIndex"), c.getString("candidate"))))
            throw new Exception("ice_candidate");
    }

    @Override
    public void close() {
        // The camera lock is taken before the engine lock, in the same order as the camera paths.
        synchronized (cameraOperationLock) {
            // closeLocked also takes cameraOperationLock again; this is reentrant because this
            // thread already holds it.
            closeLocked();
        }
    }

    private synchronized void closeLocked() {
        // A second call returns at once, so close is idempotent.
        if (closed) return;
        closed = true;
        // Sending and recording stop before anything is disposed.
        cameraEnabled = microphoneEnabled = false;
        if (audioModule != null) audioModule.setAudioRecordEnabled(false);
        if (peer != null) peer.setAudioRecording(false);
        if (videoTrack != null) videoTrack.setEnabled(false);
        if (audioTrack != null) audioTrack.setEnabled(false);
        // A running capture is stopped before the capturer is disposed; cameraRunning is cleared
        // either way.
        synchronized (cameraOperationLock) {
            if (camera != null) {
                if (cameraRunning) {
                    try {
                        camera.stopCapture();
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                    }
                }
                cameraRunning = false;
                camera.dispose();
                camera = null;
            }
        }
        // A stop task still queued finds camera null and does nothing.
        cameraShutdown.shutdown();
        // The peer is closed before beforeClose runs and disposed after it. Tracks, sources, the
        // texture helper and the audio module are then released, with the factory disposed after
        // the objects it created.
        if (peer != null) peer.close();
        // The listener decides whether the EGL context is released at the end.
        boolean releaseEgl = listener.beforeClose();
        if (peer != null) {
            peer.dispose();
            peer = null;
        }
        if (videoTrack != null) {
            videoTrack.dispose();
            videoTrack = null;
        }
        if (audioTrack != null) {
            audioTrack.dispose();
            audioTrack = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (audioModule != null) {
            audioModule.release();
            audioModule = null;
        }
        // Undoes start's routing: the route listener is removed, then the old communication device
        // is restored on API 31 and later, or the old speakerphone flag on older releases. Then
        // the old mode is restored and focus is given up.
        if (audio != null) {
            if (Build.VERSION.SDK_INT >= 31 && routeListener != null) {
                audio.removeOnCommunicationDeviceChangedListener(routeListener);
                routeListener = null;
            }
            if (Build.VERSION.SDK_INT >= 31) {
                audio.clearCommunicationDevice();
                if (oldCommunicationDevice != null) audio.setCommunicationDevice(oldCommunicationDevice);
            } else {
                audio.setSpeakerphoneOn(oldSpeaker);
            }
            audio.setMode(oldMode);
            if (focus != null) audio.abandonAudioFocusRequest(focus);
            audio = null;
        }
        // Views are told to drop their tracks before the EGL base they render with can be
        // released.
        listener.onLocalVideo(null);
        listener.onRemoteVideo(null);
        if (egl != null && releaseEgl) {
            egl.release();
            egl = null;
        }
    }

    /**
     * Blocks twice, each time up to SdpResult's 12 seconds: once for creation and once for setting
     * the local description. A close between the two steps throws "cancelled". The result is a
     * JSON object such as {"type":"offer","sdp":"..."}.
     */
    public JSONObject createDescription(boolean offer) throws Exception {
        if (closed || peer == null) throw new Exception("cancelled");
        SdpResult createResult = new SdpResult();
        if (offer) peer.createOffer(createResult, new MediaConstraints());
        else peer.createAnswer(createResult, new MediaConstraints());
        SessionDescription description = createResult.await();
        if (closed) throw new Exception("cancelled");
        SdpResult localResult = new SdpResult();
        peer.setLocalDescription(localResult, description);
        localResult.await();
        return new JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description);
    }

    /**
     * Null before start and after close has released the EGL base.
     */
    public EglBase.Context eglContext() {
        return egl == null ? null : egl.getEglBaseContext();
    }

    public boolean hasRemoteDescription() {
        return !closed && peer != null && peer.getRemoteDescription() != null;
    }

    /**
     * Starts or stops camera capture on the caller thread.
     */
    public boolean setCameraEnabled(boolean enabled) throws Exception {
        // cameraOperationLock is held throughout, but the monitor is held only around state
        // checks. The blocking startCapture or stopCapture therefore runs without it, and
        // toggleMicrophone and setSpeaker are not held up. Returns false when the call has no
        // camera, and the current state when nothing changes.
        synchronized (cameraOperationLock) {
            final CameraVideoCapturer currentCamera;
            final VideoTrack currentTrack;
            synchronized (this) {
                if (closed || interrupted || camera == null || videoTrack == null) return false;
                if (enabled == cameraEnabled) return enabled;
                currentCamera = camera;
                currentTrack = videoTrack;
                // Stop sending frames before capture stops.
                if (!enabled) {
                    currentTrack.setEnabled(false);
                    cameraEnabled = false;
                }
            }
            // Capture is fixed at 640 by 480 at 30 frames per second, the same as in start.
            if (enabled) currentCamera.startCapture(640, 480, 30);
            else currentCamera.stopCapture();
            cameraRunning = enabled;
            boolean stopAfterClose = false;
            synchronized (this) {
                // close cannot run here because this thread holds cameraOperationLock, but
                // interruptCapture needs only the monitor and may have set interrupted during the
                // capture call. If that happened while enabling, capture is stopped again and the
                // track stays off. Example: enabling while focus is lost returns false.
                if (closed || interrupted) stopAfterClose = enabled;
                else if (enabled) {
                    currentTrack.setEnabled(true);
                    cameraEnabled = true;
                }
            }
            if (stopAfterClose) {
                currentCamera.stopCapture();
                cameraRunning = false;
            }
            reportMediaState();
            // Returns the flag as it ends up, not the requested value.
            return cameraEnabled;
        }
    }

    /**
     * Only "offer" and "answer" are accepted; any other type throws "signal". Blocks for up to 12
     * seconds.
     */
    public void setRemote(JSONObject c) throws Exception {
        if (closed || peer == null) throw new Exception("cancelled");
        String type = c.getString("type");
        if (!type.equals("offer") && !type.equals("answer")) throw new Exception("signal");
        SdpResult r = new SdpResult();
        peer.setRemoteDescription(r, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
                c.getString("sdp")));
        r.await();
    }

    /**
     * Holds the monitor, so it cannot run during closeLocked or interruptCapture. Returns false
     * before start and after close.
     */
    public synchronized boolean setSpeaker(boolean enabled) {
        if (audio == null || closed) return false;
        if (Build.VERSION.SDK_INT >= 31) {
            if (enabled) {
                // Picks the first built-in speaker listed; clearing the device sends audio back to
                // the default route. This branch reports success without reading the route back;
                // routeListener later sets speakerSelected from the device actually in use.
                for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices())
                    if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        audio.setCommunicationDevice(d);
                        break;
                    }
            } else audio.clearCommunicationDevice();
            speakerSelected = enabled;
            reportMediaState();
            return true;
        }
        // Older releases read the flag back and change speakerSelected only when the change took
        // effect.
        audio.setSpeakerphoneOn(enabled);
        boolean active = audio.isSpeakerphoneOn() == enabled;
        if (active) {
            speakerSelected = enabled;
            reportMediaState();
        }
        return active;
    }

    /**
     * Starts the camera for video calls by default.
     */
    public void start(String callMode, List<PeerConnection.IceServer> iceServers) throws Exception {
        start(callMode, iceServers, true);
    }

    /**
     * Wraps the fixed choice in a supplier so both overloads share the main start.
     */
    public void start(String callMode, List<PeerConnection.IceServer> iceServers, boolean startCamera)
            throws Exception {
        start(callMode, iceServers, () -> startCamera);
    }

    /**
     * Creates native WebRTC resources and starts camera capture only if the supplier allows it.
     */
    public void start(String callMode, List<PeerConnection.IceServer> iceServers, BooleanSupplier canStartCamera)
            throws Exception {
        // Holds the error so close and the rethrow happen after the lock block ends.
        Exception failure = null;
        synchronized (cameraOperationLock) {
        checkActive();
        // peer is set by a start that succeeded, so a second start throws "call_update", as does
        // any mode other than "audio" or "video".
        if (closed || peer != null || !"audio".equals(callMode) && !"video".equals(callMode))
            throw new Exception("call_update");
        // Microphone permission is always required; camera permission only for video.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || callMode.equals("video")
                && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            throw new Exception("permission");
        mode = callMode;
        // Any failure during setup marks the engine interrupted; everything is released after the lock is left.
        try {
        // checkActive between steps lets a close or interruption during setup stop it early; the
        // catch then releases what was built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false).createInitializationOptions());
        checkActive();
        egl = EglBase.create();
        audioModule = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();
        // Recording stays off until the end of start, so nothing is captured while setup can still
        // fail.
        audioModule.setAudioRecordEnabled(false);
        checkActive();
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioModule)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan is what lets tracks be attached with addTrack and received through onTrack.
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peer = factory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate c) {
                // Candidates are sent as the same JSON shape that addRemoteIce reads, with a null
                // mid as JSON null.
                if (closed) return;
                try {
                    listener.onIce(new JSONObject().put("candidate", c.sdp)
                            .put("sdpMid", c.sdpMid == null ? JSONObject.NULL : c.sdpMid).put("sdpMLineIndex",
                                    c.sdpMLineIndex));
                } catch (Exception ignored) {
                    // A failure to build the JSON is reported as "signal" and that candidate is
                    // dropped.
                    listener.onError("signal");
                }
            }

            @Override
            public void onTrack(RtpTransceiver t) {
                MediaStreamTrack track = t.getReceiver().track();
                // Audio tracks and video in audio mode are not passed on.
                if (!closed && mode.equals("video") && track instanceof VideoTrack)
                    listener.onRemoteVideo((VideoTrack) track);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState s) {
                if (closed) return;
                listener.onConnection(s.name().toLowerCase(Locale.ROOT));
                // Failure both mutes capture and tells the listener; other states are only
                // forwarded.
                if (s == PeerConnection.PeerConnectionState.FAILED) {
                    interruptCapture();
                    listener.onError("connection_failed");
                }
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState state) {}

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {}

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

            @Override
            public void onAddStream(MediaStream stream) {}

            @Override
            public void onRemoveStream(MediaStream stream) {}

            @Override
            public void onDataChannel(DataChannel dc) {
                // Any data channel opened by the remote side is closed at once.
                dc.close();
            }

            @Override
            public void onRenegotiationNeeded() {}
        });
        checkActive(); if (peer == null) throw new Exception("peer");
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("chipter-audio", audioSource);
        // The audio track stays disabled until the end of start.
        audioTrack.setEnabled(false); microphoneEnabled = false; checkActive();
        peer.addTrack(audioTrack, Collections.singletonList("chipter"));
        if (mode.equals("video")) {
            CameraVideoCapturer.CameraEventsHandler events = new CameraVideoCapturer.CameraEventsHandler() {
                @Override public void onCameraError(String error) { if (!closed) listener.onError("camera"); }
                @Override public void onCameraDisconnected() { if (!closed) listener.onError("camera"); }
                @Override public void onCameraFreezed(String error) { if (!closed) listener.onError("camera"); }
                @Override public void onCameraOpening(String name) {}
                @Override public void onFirstFrameAvailable() {}
                @Override public void onCameraClosed() {}
            };
            // Camera2 is used where the device supports it, otherwise Camera1 with texture capture
            // off.
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(context)
                    ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
            // A front lens is preferred; if none yields a capturer, the next loop takes the first
            // lens that does, and frontFacing records which one was chosen.
            for (String name : enumerator.getDeviceNames())
                if (enumerator.isFrontFacing(name) && (camera = enumerator.createCapturer(name, events)) != null) {
                    frontFacing = enumerator.isFrontFacing(name); break;
                }
            if (camera == null) for (String name : enumerator.getDeviceNames())
                if ((camera = enumerator.createCapturer(name, events)) != null) {
                    frontFacing = enumerator.isFrontFacing(name); break;
                }
            if (camera == null) throw new Exception("camera");
            // Frames are delivered on the helper's thread, using the shared EGL context.
            texture = SurfaceTextureHelper.create("ChipterCamera", egl.getEglBaseContext());
            videoSource = factory.createVideoSource(false); checkActive();
            camera.initialize(texture, context, videoSource.getCapturerObserver());
            videoTrack = factory.createVideoTrack("chipter-video", videoSource);
            videoTrack.setEnabled(false); cameraEnabled = false; checkActive();
            peer.addTrack(videoTrack, Collections.singletonList("chipter"));
        }
        checkActive(); audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Saved before focus, mode or routing change, so close can restore them.
        oldMode = audio.getMode(); oldSpeaker = audio.isSpeakerphoneOn();
        if (Build.VERSION.SDK_INT >= 31) oldCommunicationDevice = audio.getCommunicationDevice();
        // Transient focus for voice communication; a full or transient loss interrupts capture for
        // the rest of the call and reports "audio_focus_lost".
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(change -> { if (!closed && (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) { interruptCapture(); listener.onError("audio_focus_lost"); } })
                .build();
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new Exception("audio_focus");
        // Switching to communication mode happens only after focus is granted; a refusal throws
        // "audio_focus" and close restores the saved mode.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 31) {
            // Keeps speakerSelected in line with whatever device the system actually routes to,
            // including changes the user makes elsewhere.
            routeListener = device -> {
                if (closed) return;
                speakerSelected = device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                reportMediaState();
            };
            audio.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), routeListener);
        }
        boolean headphone = false;
        // Detects wired, USB, Bluetooth SCO or BLE headsets among the current outputs.
        for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            if (d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) headphone = true;
        // The speaker is used only for video with no headset. Example: a video call with a wired
        // headset, or any audio call, calls setSpeaker(false).
        checkActive(); setSpeaker(mode.equals("video") && !headphone);
        if (mode.equals("video")) {
            // The supplier is asked before capture starts and again inside enablePreparedVideo; a
            // false answer the second time stops capture, leaving the track off.
            checkActive(); if (canStartCamera.getAsBoolean()) {
                // cameraRunning is set right after startCapture so close or interruptCapture knows
                // to stop capture if a later step fails.
                camera.startCapture(640, 480, 30); cameraRunning = true;
                // Capture runs, but the track is only enabled if the supplier still allows it.
                if (!enablePreparedVideo(canStartCamera)) { camera.stopCapture(); cameraRunning = false; }
            }
            listener.onLocalVideo(videoTrack);
        }
        // Enabling the microphone under the monitor means a close or interruption that already
        // happened throws here instead of turning recording on.
        synchronized (this) {
            checkActive();
            audioTrack.setEnabled(true); microphoneEnabled = true;
            audioModule.setAudioRecordEnabled(true);
        }
        reportMediaState();
        } catch (Exception e) {
            // Marking interrupted under the monitor stops callbacks from changing the state before
            // close runs.
            synchronized (this) { interrupted = true; }
            failure = e;
        }
        }
        // close releases everything built so far and restores audio; the original error is then
        // rethrown.
        if (failure != null) {
            close();
            throw failure;
        }
    }

    /** Toggles camera capture together with sending its frames. */
    public boolean toggleCamera() throws Exception {
        // Asks for the opposite of the current flag and returns the state setCameraEnabled ends
        // in.
        return setCameraEnabled(!cameraEnabled);
    }

    /** Switches between exposed Android camera lenses without recreating the WebRTC peer connection. */
    public void switchCamera() {
        // Works only while capture is running; the new lens arrives later through the handler,
        // which updates frontFacing and reports it.
        synchronized (cameraOperationLock) {
            if (closed || interrupted || camera == null || !cameraRunning) return;
            camera.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override public void onCameraSwitchDone(boolean face) {
                    frontFacing = face;
                    reportMediaState();
                }
                @Override public void onCameraSwitchError(String error) { if (!closed) listener.onError("camera_switch"); }
            });
        }
    }

    /** Enables or mutes the microphone track already attached to the WebRTC sender. */
    public synchronized boolean toggleMicrophone() {
        // Flips only the track's enabled flag, leaving audio-module recording on; returns the new
        // state, or false when the call is closed, interrupted or not started.
        if (closed || interrupted || audioTrack == null) return false;
        boolean enabled = !microphoneEnabled;
        audioTrack.setEnabled(enabled); microphoneEnabled = enabled;
        reportMediaState();
        return enabled;
    }

    /**
     * No-op base, so SdpResult overrides only the four callbacks it needs.
     */
    private static class SdpObserverAdapter implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription d) {}
        @Override public void onCreateFailure(String e) {}
        @Override public void onSetSuccess() {}
        @Override public void onSetFailure(String e) {}
    }

    /**
     * Turns WebRTC's callback results into one future: a description on create success, null on
     * set success, and a failure with message "sdp".
     */
    private static final class SdpResult extends SdpObserverAdapter {
        final CompletableFuture<SessionDescription> future = new CompletableFuture<>();
        @Override public void onCreateSuccess(SessionDescription d) { future.complete(d); }
        @Override public void onCreateFailure(String e) { future.completeExceptionally(new Exception("sdp")); }
        /** onSetSuccess yields null because WebRTC does not return another data object. */
        @Override public void onSetSuccess() { future.complete(null); }
        @Override public void onSetFailure(String e) { future.completeExceptionally(new Exception("sdp")); }
        /**
         * Blocks for up to 12 seconds; a timeout throws TimeoutException, and an SDP failure
         * throws ExecutionException wrapping the "sdp" error.
         */
        SessionDescription await() throws Exception {
            // Waits at most 12 seconds for the result.
            return future.get(12, TimeUnit.SECONDS);
        }
    }
}
