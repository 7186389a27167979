/*
 * Runs one one-to-one audio or video call over a request/response transport. A single-thread
 * scheduled worker polls the call every two seconds, and start, accept, retries and termination
 * run as tasks queued on that same worker. The volatile flags actionGeneration and cancelledStart
 * let a later user action stop earlier queued ones, and mediaGeneration lets callbacks from a
 * replaced engine be ignored. Each poll checks the returned call through render. Once the call is
 * accepted and media is authorized, the poll sends the caller's offer, drains local ICE candidates
 * and applies remote signals in sequence order, tracked by after. Termination requests stay in
 * pendingTermination until a poll confirms them, and close sends a final end before shutting the
 * worker down.
 */
package chat.chipter.android.calls;

import android.content.Context;

import chat.chipter.android.ApiClient;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public final class NativeCallSession implements AutoCloseable {
    /**
     * Callbacks for the UI. The engine's media, connection and error callbacks reach it only while
     * their media generation is current and the session is open. beforeMediaClose is handed to the
     * engine as its beforeClose hook.
     */
    public interface Listener {
        void onCall(JSONObject call);
        void onLocalVideo(VideoTrack track, EglBase.Context context);
        void onRemoteVideo(VideoTrack track, EglBase.Context context);
        default void onMediaState(boolean hasAudio, boolean hasVideo, boolean audioLive, boolean videoLive) {
        }
        void onConnection(String state);
        default boolean beforeMediaClose() {
            return true;
        }
        void onError(String error);
    }
    /**
     * userId is the local user, compared with a call's caller and callee fields. The mutation flag
     * is true for requests that change server state and false for reads such as polls and ICE
     * configuration.
     */
    public interface Transport {
        long userId();
        JSONObject request(JSONObject data, boolean mutation) throws Exception;
    }
    private final Context context;
    private final Transport transport;
    private final Listener listener;
    /**
     * A single thread, so polls and queued actions never overlap. The non-volatile signalling
     * fields below are read and written only from tasks on this thread.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Candidates gathered by the engine, each stored with its own nonce. They wait here until poll
     * sends them. At most 100 can queue; beyond that the task fails with ice_limit.
     */
    private final ArrayDeque<JSONObject> localIce = new ArrayDeque<>();
    /**
     * Remote candidates that arrive before a remote description is set. They are flushed right
     * after setRemote, and a 101st buffered candidate raises ice_limit.
     */
    private final ArrayDeque<JSONObject> remoteIce = new ArrayDeque<>();
    private final Object cameraControlLock = new Object();
    private volatile NativeCallEngine engine;
    private volatile JSONObject call;
    private volatile boolean closed;
    /**
     * prepareMedia waits on this, for up to eight seconds, before building a new engine.
     * disposeMedia replaces it for each engine it closes.
     */
    private volatile CompletableFuture<Void> mediaClose = CompletableFuture.completedFuture(null);
    private volatile boolean cameraAllowed = true;
    /**
     * Incremented by start, accept and hangup. A queued action compares the value it captured, so
     * only the most recent action goes ahead.
     */
    private volatile int actionGeneration;
    private volatile boolean cancelledStart;
    private volatile boolean startSubmitted;
    private volatile boolean acceptSubmitted;
    /**
     * Set once media exists for a call this session started or accepted. Poll exchanges offers,
     * answers and ICE only while this is true.
     */
    private volatile boolean authorizedMedia;
    private volatile int mediaGeneration;
    private volatile JSONObject pendingStart;
    private volatile JSONObject pendingTermination;
    private final Object lock = new Object();
    /**
     * Guarded by cameraControlLock and incremented by suspendCamera. A queued toggle captured
     * before a suspension therefore no longer matches and is skipped.
     */
    private long cameraEpoch;
    /**
     * Highest signal sequence already handled, sent with each poll as a cursor. It is reset to 0
     * when a new call id is rendered or a new engine is prepared.
     */
    private long after;
    private boolean offered;
    /**
     * The nonce, target and mode of the start this session created. When no call id was given,
     * render accepts only a call that matches all three.
     */
    private String ownedStartNonce;
    private long ownedStartTarget;
    private String ownedStartMode;
    private JSONObject pendingOffer;
    /**
     * The answer built for the offer at pendingAnswerSeq. Keeping it means a failed send is
     * retried with the same description and nonce, and the offer is not applied a second time.
     */
    private JSONObject pendingAnswer;
    private long pendingAnswerSeq;
    /**
     * An empty value means the session learns its call through start. Otherwise it is the only
     * call id that render accepts.
     */
    private final String expectedCallId;
    public NativeCallSession(Context context, Transport transport, Listener listener) {
        this(context, transport, listener, "");
    }
    public NativeCallSession(Context context, Transport transport, Listener listener, String callId) {
        // Rejects null, and any id that is neither empty nor exactly 32 lowercase hex characters.
        // For example, a 32-character id with uppercase letters throws.
        if (callId == null || !(callId.isEmpty() || callId.matches("[a-f0-9]{32}"))) {
            throw new IllegalArgumentException("call id");
        }
        expectedCallId = callId;
        // Keeps the application context, which lives as long as the process, for building engines.
        this.context = context.getApplicationContext();
        this.transport = transport;
        this.listener = listener;
        // Polling starts right away. Each run goes through safe, so a thrown exception is reported
        // instead of cancelling the fixed-delay schedule.
        worker.scheduleWithFixedDelay(() -> safe(this::poll), 0, 2, TimeUnit.SECONDS);
    }
    /**
     * Queues a call to user in mode. If this session already owns an active call with the same
     * target, mode and nonce, and media has not been authorized yet, start only prepares media for
     * it. Otherwise it builds one start request with a fresh nonce and reuses it if start is
     * called again with the same arguments.
     */
    public void start(long user, String mode) {
        int operation = ++actionGeneration;
        cancelledStart = false;
        submit(() -> {
            if (operation != actionGeneration || cancelledStart) {
                return;
            }
            boolean preparing = false;
            try {
                if (call != null && !terminal(call)) {
                    // Any other non-terminal call makes a new start fail with busy. That includes
                    // one this session started but already has media for.
                    if (authorizedMedia || call.optLong("caller") != transport.userId() || call.optLong("callee") != user
                            || !mode(call).equals(mode) || ownedStartNonce == null
                            || !ownedStartNonce.equals(call.optString("requestNonce"))) {
                        throw new Exception("busy");
                    }
                    // The active call is the one this session started; only media is missing.
                    preparing = true;
                    prepareMedia(mode);
                    if (!closed) {
                        authorizedMedia = true;
                    }
                    return;
                }
                // For example, calling yourself, passing a user id of 0 or passing the mode
                // "screen" all fail with invalid.
                if (user <= 0 || user == transport.userId() || (!mode.equals("audio") && !mode.equals("video"))) {
                    throw new Exception("invalid");
                }
                if (pendingStart == null) {
                    startSubmitted = false;
                    acceptSubmitted = false;
                    ownedStartTarget = user;
                    ownedStartMode = mode;
                    ownedStartNonce = nonce();
                    pendingStart = object("op", "start", "user", user, "mode", mode, "nonce", ownedStartNonce);
                } else if (pendingStart.getLong("user") != user || !pendingStart.getString("mode").equals(mode)) {
                    throw new Exception("call_update");
                }
                preparing = true;
                prepareMedia(mode);
                // prepareMedia blocks on network and engine setup, so a hangup or newer action may
                // have arrived meanwhile. In that case the new media is dropped.
                if (closed || cancelledStart || operation != actionGeneration) {
                    disposeMedia(); return;
                }
                authorizedMedia = true;
                // Set before the request is sent, because the server may create the call even if
                // the response fails. hangup keeps a submitted pendingStart, and close and
                // retryStart act on it.
                startSubmitted = true;
                var result = request(pendingStart, true);
                // A hangup during the request means the call that was just created is ended at
                // once.
                if (closed || cancelledStart) {
                    endLateStart(result);
                    pendingStart = null; return;
                }
                render(result);
                pendingStart = null;
            } catch (Exception exception) {
                // Media is disposed only if this action began preparing it. The exception is then
                // rethrown so safe can report it.
                if (preparing) {
                    disposeMedia();
                    authorizedMedia = false;
                }
                throw exception;
            }
        });
    }
    /**
     * Resends the same submitted start request, with the same nonce, after a failure. Unlike
     * start, it disposes media on any exception.
     */
    public void retryStart() {
        submit(() -> {
            try {
            if (pendingStart == null || !startSubmitted || cancelledStart) {
                return;
            }
            prepareMedia(pendingStart.getString("mode"));
            if (closed) {
                return;
            }
            authorizedMedia = true;
            var result = request(pendingStart, true);
            if (closed || cancelledStart) {
                endLateStart(result);
            } else {
                render(result);
            }
            pendingStart = null;
            } catch (Exception exception) {
                disposeMedia();
                authorizedMedia = false;
                throw exception;
            }
        });
    }
    /**
     * Accepts the current call. Only its callee may do so, and only while the call is not
     * terminal.
     */
    public void accept() {
        int operation = ++actionGeneration;
        cancelledStart = false;
        submit(() -> {
            if (operation != actionGeneration || cancelledStart) {
                return;
            }
            boolean preparing = false;
            try {
            final var current = call;
            if (current == null || terminal(current) || current.getLong("callee") != transport.userId()) {
                throw new Exception("call_update");
            }
            var mode = mode(current);
            // If an engine already exists, prepareMedia returns at once and a failure here leaves
            // that engine in place.
            preparing = engine == null;
            prepareMedia(mode);
            if (closed || cancelledStart || operation != actionGeneration) {
                disposeMedia();
                return;
            }
            authorizedMedia = true;
            acceptSubmitted = true;
            var answered = request(object("op", "accept", "id", current.getString("id"), "mode", mode), true);
            if (!closed) {
                render(answered);
            }
            } catch (Exception exception) {
                if (preparing) {
                    disposeMedia();
                    authorizedMedia = false;
                }
                throw exception;
            }
        });
    }
    /**
     * Runs on the caller's thread. It invalidates queued start and accept tasks and disposes media
     * at once. A start that was never sent is dropped, while a sent one is kept so its call can
     * still be ended. A ringing call becomes a reject when rejectRinging is true; every other
     * non-terminal call becomes an end, which poll keeps retrying until it is confirmed.
     */
    public void hangup(boolean rejectRinging) {
        final var current = call;
        actionGeneration++;
        cancelledStart = true;
        if (!startSubmitted) {
            pendingStart = null;
        }
        disposeMedia();
        authorizedMedia = false;
        if (current == null || terminal(current)) {
            return;
        }
        try {
            pendingTermination = object("op", rejectRinging && current.optString("state")
                    .equals("ringing") ? "reject" : "end", "id", current.getString("id"));
            submit(this::confirmTermination);
        } catch (Exception ignored) {
        }
    }
    /**
     * Returns false when there is no engine. Otherwise it returns the engine's own result.
     */
    public boolean setSpeaker(boolean enabled) {
        final var current = engine;
        return current != null && current.setSpeaker(enabled);
    }
    /**
     * Clears cameraAllowed and advances the epoch under the camera lock, so a toggle already
     * queued sees the change and does nothing. An error from the engine is ignored.
     */
    public void suspendCamera() {
        synchronized (cameraControlLock) {
            cameraAllowed = false;
            cameraEpoch++;
            final var current = engine;
            if (current != null) {
                try {
                    current.setCameraEnabled(false);
                } catch (Exception ignored) {
                }
            }
        }
    }
    /**
     * Allows the camera again, then toggles on the worker. The toggle happens only if nothing
     * closed, suspended or replaced the engine between queueing and running.
     */
    public void toggleCamera() {
        synchronized (cameraControlLock) {
            final var current = engine;
            if (closed || cancelledStart || current == null) {
                return;
            }
            cameraAllowed = true;
            final var epoch = cameraEpoch;
            final var generation = mediaGeneration;
            submit(() -> {
                synchronized (cameraControlLock) {
                    // Skip the toggle if the camera was suspended or the engine replaced meanwhile.
                    if (!closed && !cancelledStart && cameraAllowed && epoch == cameraEpoch
                        && generation == mediaGeneration && current == engine) {
                    current.toggleCamera();
                    }
                }
            });
        }
    }
    public void switchCamera() {
        final var current = engine;
        if (current != null) {
            current.switchCamera();
        }
    }
    public void toggleMicrophone() {
        final var current = engine;
        if (current != null) {
            current.toggleMicrophone();
        }
    }
    @Override
    public void close() {
        // Closing happens once. active is read before closed is set, because every path below
        // depends on it.
        synchronized (lock) {
            if (closed) {
                return;
            }
            var active = authorizedMedia || startSubmitted || acceptSubmitted;
            closed = true;
            final var current = call;
            disposeMedia();
            // Queued directly rather than through submit or safe, both of which skip work once
            // closed is true. Precedence: a pending termination is sent first, and a 409 on a
            // reject is retried as an end. Next comes an end for an active call. Last, a submitted
            // start is replayed and then ended. Errors are ignored, and shutting the worker down
            // in finally stops the polling.
            worker.execute(() -> {
                try {
                    if (pendingTermination != null) {
                        var termination = pendingTermination;
                        try {
                            request(termination, true);
                        } catch (ApiClient.ApiException exception) {
                            if (exception.status != 409 || !termination.optString("op").equals("reject")) {
                                throw exception;
                            }
                            request(object("op", "end", "id", termination.getString("id")), true);
                        }
                    } else if (active && current != null && !terminal(current)) {
                        request(object("op", "end", "id", current.getString("id")), true);
                    } else if (pendingStart != null && startSubmitted) {
                        endLateStart(request(pendingStart, true));
                    }
                } catch (Exception ignored) {
                } finally {
                    worker.shutdown();
                }
            });
        }
    }
    interface Work {
        void run() throws Exception;
    }
    /**
     * Tasks are dropped after close, and also when the executor rejects them once it has shut
     * down.
     */
    private void submit(Work task) {
        if (closed) {
            return;
        }
        try {
            worker.execute(() -> safe(task));
        } catch (RejectedExecutionException ignored) {
        }
    }
    /**
     * Always advances mediaGeneration, even when no engine exists, so callbacks and queued tasks
     * of older media stop acting. The field is cleared before close runs, so other threads stop
     * using the engine. The finally block completes mediaClose even if close throws.
     */
    private void disposeMedia() {
        synchronized (lock) {
            mediaGeneration++;
            final var current = engine;
            engine = null;
            if (current == null) {
                return;
            }
            var completion = new CompletableFuture<Void>();
            mediaClose = completion;
            try {
                current.close();
                completion.complete(null);
            } finally {
                completion.complete(null);
            }
        }
    }
    /**
     * A 401 or 403 from the API tears the session down and reports authentication_required. Any
     * other failure is reported unless the session has closed. The message expired, which render
     * throws, becomes call_expired; every other failure becomes call_request_failed.
     */
    private void safe(Work task) {
        if (closed) {
            return;
        }
        try {
            task.run();
        } catch (Exception exception) {
            if (exception instanceof ApiClient.ApiException api
                && (api.status == 401 || api.status == 403)) {
                disposeMedia();
                authorizedMedia = false;
                listener.onError("authentication_required");
                close();
                return;
            }
            if (closed) {
                return;
            }
            listener.onError(exception.getMessage() != null && exception.getMessage().equals("expired")
                ? "call_expired" : "call_request_failed");
        }
    }
    private void poll() throws Exception {
        // Confirming a pending termination takes the place of a normal poll, until that
        // termination succeeds.
        if (pendingTermination != null) {
            confirmTermination();
            return;
        }
        if (call == null && pendingStart == null && expectedCallId.isEmpty()) {
            return;
        }
        final var current = call;
        // A call in a terminal state is no longer polled.
        if (current != null && terminal(current)) {
            return;
        }
        // An expired call loses its media locally and is reported. The poll still asks the server
        // for its current state.
        if (current != null && current.optLong("expires") < System.currentTimeMillis() / 1000) {
            disposeMedia();
            authorizedMedia = false;
            listener.onError("call_expired");
        }
        var data = request(object("id", call == null ? expectedCallId : call.getString("id"),
            "after", after), false);
        if (closed || data.isNull("call")) {
            return;
        }
        final var next = data.getJSONObject("call");
        // While a start is outstanding, a returned call with this user as caller must carry the
        // start's nonce. If the user hung up meanwhile, that call is ended instead of shown.
        if (pendingStart != null && next.optLong("caller") == transport.userId()) {
            if (!next.optString("requestNonce").equals(pendingStart.getString("nonce"))) {
                throw new Exception("call_update");
            }
            if (cancelledStart) {
                endLateStart(next); pendingStart = null;
                return;
            }
            if (!mode(next).equals(pendingStart.getString("mode"))) {
                throw new Exception("call_update");
            }
            pendingStart = null;
        }
        render(next);
        final var engineReference = engine;
        // Signalling happens only for an accepted call with authorized media and a live engine.
        if (terminal(next) || !next.optString("state").equals("accepted")
            || !authorizedMedia || engineReference == null) {
            return;
        }
        var id = next.getString("id");
        // Only the caller sends an offer, and only once. pendingOffer keeps the first description
        // and nonce, so a failed send is retried unchanged, and offered is set only after the send
        // succeeds.
        if (next.getLong("caller") == transport.userId() && !offered) {
            if (pendingOffer == null) {
                pendingOffer = object("op", "signal", "id", id, "kind", "offer", "payload",
                    engineReference.createDescription(true), "nonce", nonce());
            }
            request(pendingOffer, true);
            if (closed) {
                return;
            }
            offered = true; pendingOffer = null;
        }
        // Candidates are sent in order and removed only after their request succeeds. A failure
        // therefore resends the same candidate and nonce on the next poll.
        while (!localIce.isEmpty() && !closed) {
            request(object("op", "signal", "id", id, "kind", "ice",
                "payload", localIce.peek().getJSONObject("payload"), "nonce", localIce.peek().getString("nonce")), true);
            localIce.remove();
        }
        final JSONArray signals = data.optJSONArray("signals");
        if (signals == null) {
            return;
        }
        // Signals with seq no greater than after were already handled. after moves forward only
        // after a signal is fully processed, so a failure replays that signal on the next poll.
        for (var index = 0; index < signals.length() && !closed; index++) {
            var signal = signals.getJSONObject(index);
            var sequence = signal.getLong("seq");
            if (sequence <= after) {
                continue;
            }
            var kind = signal.getString("kind");
            var payload = signal.getJSONObject("payload");
            if (kind.equals("ice")) {
                if (engineReference.hasRemoteDescription()) {
                    engineReference.addRemoteIce(payload);
                } else {
                    if (remoteIce.size() >= 100) {
                        throw new Exception("ice_limit");
                    }
                    remoteIce.add(payload);
                }
            } else {
                // A prepared answer with a matching sequence means the offer was applied earlier
                // and only sending its answer failed, so setRemote is skipped.
                if (pendingAnswer == null || pendingAnswerSeq != sequence) {
                    // The callee may only receive an offer and the caller only an answer. For a
                    // caller getting an offer, both sides of the equality are true, so it throws
                    // signal. Any other kind also throws.
                    if ((!kind.equals("offer") && !kind.equals("answer")) || kind.equals("offer")
                        == (next.getLong("caller") == transport.userId())) {
                        throw new Exception("signal");
                    }
                    engineReference.setRemote(payload);
                    while (!remoteIce.isEmpty()) {
                        engineReference.addRemoteIce(remoteIce.peek());
                        remoteIce.remove();
                    }
                    if (kind.equals("offer")) {
                        pendingAnswerSeq = sequence;
                        pendingAnswer = object("op", "signal", "id", id, "kind", "answer",
                            "payload", engineReference.createDescription(false), "nonce", nonce());
                    }
                }
                // The answer is cleared only after it has been sent successfully.
                if (kind.equals("offer")) {
                    request(pendingAnswer, true);
                    pendingAnswer = null;
                }
            }
            after = sequence;
        }
    }
    /**
     * Returns the call's mode, or throws call_update unless it is audio or video.
     */
    private static String mode(JSONObject next) throws Exception {
        var mode = next.getString("mode");
        if (!mode.equals("audio") && !mode.equals("video")) {
            throw new Exception("call_update");
        }
        return mode;
    }
    /**
     * Validates a server call before storing and publishing it. The checks are: mode, membership,
     * known state, expiry, ownership of a started call, id format and expected id, no switch away
     * from a different live call, and no mode change on the same call. Any failure throws without
     * changing call.
     */
    private void render(JSONObject next) throws Exception {
        mode(next);
        var id = next.getString("id");
        if (next.getLong("caller") != transport.userId()
            && next.getLong("callee") != transport.userId()) {
            throw new Exception("call_update");
        }
        if (!Arrays.asList("ringing", "accepted", "ended", "rejected", "timeout").contains(next.getString("state"))) {
            throw new Exception("call_update");
        }
        // A non-terminal call whose expires time, in epoch seconds, is already past loses its
        // media. It throws expired, which safe reports as call_expired.
        if (!terminal(next) && next.getLong("expires") < System.currentTimeMillis() / 1000) {
            disposeMedia();
            authorizedMedia = false;
            throw new Exception("expired");
        }
        if (expectedCallId.isEmpty() && (next.optLong("caller") != transport.userId()
            || next.optLong("callee") != ownedStartTarget || !mode(next).equals(ownedStartMode)
            || ownedStartNonce == null || !ownedStartNonce.equals(next.optString("requestNonce")))) {
            throw new Exception("call_update");
        }
        if (!id.matches("[a-f0-9]{32}") || (!expectedCallId.isEmpty() && !expectedCallId.equals(id))) {
            throw new Exception("call_update");
        }
        if (call != null && !call.getString("id").equals(id) && !terminal(call)) {
            throw new Exception("call_update");
        }
        if (call != null && call.getString("id").equals(id) && !mode(call).equals(mode(next))) {
            disposeMedia();
            throw new Exception("call_update");
        }
        // A new call id restarts signalling from sequence 0, with no offer sent, no pending answer
        // and no buffered ICE.
        if (call == null || !call.optString("id").equals(id)) {
            after = 0; offered = false; pendingAnswer = null;
            pendingOffer = null; remoteIce.clear();
        }
        call = next;
        listener.onCall(next);
        // Once a call reaches a terminal state, its media is released after the listener has seen
        // it.
        if (terminal(next)) {
            authorizedMedia = false;
            disposeMedia();
        }
    }
    /**
     * Sends the pending termination and clears it only after the response renders successfully. A
     * 409 on a reject changes the same object to an end without rethrowing, so the next poll sends
     * an end.
     */
    private void confirmTermination() throws Exception {
        final var termination = pendingTermination;
        try {
            if (termination == null) {
                return;
            }
            var result = request(termination, true);
            if (closed) {
                return;
            }
            render(result);
            pendingTermination = null;
        } catch (ApiClient.ApiException exception) {
            // A rejected reject is retried as an end on the next attempt.
            if (exception.status != 409 || !termination.optString("op").equals("reject")) {
                throw exception;
            }
            termination.put("op", "end");
        }
    }
    /**
     * Ends a call that a cancelled start created. If the end fails, it becomes the pending
     * termination, which poll retries. If the result has no id, nothing is kept.
     */
    private void endLateStart(JSONObject result) {
        JSONObject end = null;
        try {
            end = object("op", "end", "id", result.getString("id"));
            request(end, true);
        } catch (Exception ignored) {
            // A failed end is kept as the pending termination so poll retries it.
            if (end != null) {
                pendingTermination = end;
            }
        }
    }
    private JSONObject request(JSONObject data, boolean mutation) throws Exception {
        return transport.request(data, mutation);
    }
    /**
     * Does nothing if an engine exists. It waits up to eight seconds for the previous engine's
     * close, then fetches ICE servers and validates them against the user id and the current epoch
     * second.
     */
    private void prepareMedia(String mode) throws Exception {
        if (engine != null) {
            return;
        }
        mediaClose.get(8, TimeUnit.SECONDS);
        var configuration = request(object("op", "ice"), false);
        List<PeerConnection.IceServer> servers = IceConfigValidator.validate(configuration,
            transport.userId(), System.currentTimeMillis() / 1000);
        if (closed || cancelledStart) {
            return;
        }
        // A new engine renegotiates from the start. The generation is taken before creation so
        // every callback can check it, and all signalling state is cleared.
        final var generation = ++mediaGeneration;
        localIce.clear();
        remoteIce.clear();
        pendingAnswer = null;
        pendingOffer = null;
        offered = false;
        after = 0;
        // Callbacks from an engine of an older media generation are ignored.
        final var created = new NativeCallEngine(context, new NativeCallEngine.Listener() {
            @Override
            public boolean beforeClose() {
                return listener.beforeMediaClose();
            }

            @Override
            public void onIce(JSONObject candidate) {
                // Each candidate gets its nonce when it is queued on the worker. Candidates from
                // an engine of an older generation, or arriving after disposal, are dropped.
                if (closed) {
                    return;
                }
                submit(() -> {
                    if (generation != mediaGeneration || engine == null) {
                        return;
                    }
                    if (localIce.size() >= 100) {
                        throw new Exception("ice_limit");
                    }
                    localIce.add(object("payload", candidate, "nonce", nonce()));
                });
            }
            @Override
            public void onLocalVideo(VideoTrack value) {
                if (closed || generation != mediaGeneration) {
                    return;
                }
                // The EGL context is read from the current engine field and can be null if media
                // was disposed in between.
                listener.onLocalVideo(value, engine == null ? null:engine.eglContext());
            }
            @Override
            public void onRemoteVideo(VideoTrack value) {
                if (closed || generation != mediaGeneration) {
                    return;
                }
                listener.onRemoteVideo(value, engine == null ? null:engine.eglContext());
            }
            @Override
            public void onMediaState(boolean hasAudio, boolean hasVideo,
                boolean audioReceived, boolean videoReceived) {
                if (!closed && generation == mediaGeneration) {
                    listener.onMediaState(hasAudio, hasVideo, audioReceived, videoReceived);
                }
            }
            @Override
            public void onConnection(String state) {
                if (!closed && generation == mediaGeneration) {
                    listener.onConnection(state);
                }
            }
            @Override
            public void onError(String error) {
                if (!closed && generation == mediaGeneration) {
                    listener.onError(error);
                    // Every engine error except camera_switch hangs up the call on the worker, but
                    // only while this engine's generation is still current.
                    if (!error.equals("camera_switch")) {
                        submit(() -> {
                            if (generation == mediaGeneration) {
                                hangup(false);
                            }
                        });
                    }
                }
            }
        });
        // The engine is published under the lock only if no close or hangup happened during
        // creation. Otherwise it is closed here.
        boolean discard = true;
        synchronized (lock) {
            if (!closed && !cancelledStart) {
                engine = created;
                discard = false;
            }
        }
        if (discard) {
            created.close();
            return;
        }
        try {
            // The camera supplier is checked by the engine and turns false after a suspend, close
            // or hangup.
            created.start(mode, servers, () -> cameraAllowed && !closed && !cancelledStart);
            if (!cameraAllowed) {
                created.setCameraEnabled(false);
            }
            if (closed || cancelledStart) {
                disposeMedia();
            }
        } catch (Exception exception) {
            synchronized (lock) {
                // On a start failure, the field is cleared only if it still holds this engine.
                // Then the exception propagates.
                if (engine == created) {
                    engine = null;
                }
                created.close();
            }
            throw exception;
        }
    }
    private static String nonce() {
        // A random UUID without hyphens, which is 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
    /**
     * Expects alternating String keys and values, so the argument count must be even. For example,
     * object("op", "ice") gives {"op":"ice"}.
     */
    private static JSONObject object(Object... pairs) throws Exception {
        var value = new JSONObject();
        for (var index = 0; index < pairs.length; index += 2) {
            value.put((String) pairs[index], pairs[index + 1]);
        }
        return value;
    }
    private static boolean terminal(JSONObject value) {
        // A missing state reads as an empty string, which counts as not terminal.
        var state = value.optString("state");
        return state.equals("ended") || state.equals("rejected") || state.equals("timeout");
    }
}
