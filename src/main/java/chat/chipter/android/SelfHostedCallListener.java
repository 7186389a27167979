/*
 * Keeps one background thread reading a server event stream for an account and turns what it reads
 * into observer callbacks and connection states. start() launches run(), which opens the transport
 * with the protocol's resume cursor, feeds each parsed event to CallEventProtocol and acts on the
 * action it returns. After any failure it retries with backoff, or it stops for good on a terminal
 * state. close() stops the loop from another thread, and the shared stopped flag plus the
 * synchronized callbacks keep late events from reaching the observer once it returns.
 */
package chat.chipter.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

final class SelfHostedCallListener implements AutoCloseable {

    enum State { CONNECTING, CONNECTED, RECONNECTING, UNAVAILABLE, EXPIRED, DISABLED, STOPPED }

    interface Delay { void await(long millis) throws InterruptedException; }

    interface Stream extends AutoCloseable {
        InputStream input();
        @Override void close();
    }

    interface Transport {
        Stream open(String lastEventId) throws Exception;
        boolean valid();
        void cancel();
    }

    interface Observer {
        default void event(String type) { refresh(); }
        void refresh();
        void state(State state);
    }

    private final Transport transport;
    private final Observer observer;
    private final CallEventProtocol protocol;
    private final Delay delay;
    private final AtomicBoolean stopped = new AtomicBoolean();
    private int retry = 2_000;
    private Thread thread;

    SelfHostedCallListener(long accountId, Transport transport, Observer observer) {
        this(accountId, transport, observer, millis -> Thread.sleep(millis));
    }

    SelfHostedCallListener(long accountId, Transport transport, Observer observer, Delay delay) {
        this(accountId, transport, observer, delay, false);
    }

    SelfHostedCallListener(long accountId, Transport transport, Observer observer, boolean secure) {
        this(accountId, transport, observer, millis -> Thread.sleep(millis), secure);
    }

    SelfHostedCallListener(long accountId, Transport transport, Observer observer, Delay delay, boolean secure) {
        this.transport = transport; this.observer = observer; this.delay = delay;
        this.protocol = new CallEventProtocol(accountId, secure);
    }

    /**
     * The loop and the event sink check this before doing work, so a closed listener, an
     * invalidated transport or an interrupted thread ends reading at the next event or retry.
     */
    private boolean active() {
        return !stopped.get() && transport.valid() && !Thread.currentThread().isInterrupted();
    }

    // Exponential backoff from the server retry hint (at least 2s), capped at 60s, plus up to 1s of jitter.
    static long backoff(int failures, int retry, long jitter) {
        // Example: failures 1, hint 3000, jitter 400 gives 3000*2+400 = 6400 ms; a hint of 500 is
        // raised to 2000; failures 5 gives 64000+jitter, which the cap cuts to 60000 with no
        // jitter.
        return Math.min(60_000L, (long) Math.max(2_000, retry) * (1 << Math.min(5, Math.max(0, failures))) + Math.max(0L, Math.min(1_000L, jitter)));
    }

    /**
     * These share close()'s lock and recheck stopped inside it, so no observer call can begin
     * after close() has returned.
     */
    private synchronized void refresh() { if (!stopped.get() && transport.valid()) observer.refresh(); }
    private synchronized void dispatch(String event) { if (!stopped.get() && transport.valid()) observer.event(event); }
    private synchronized void state(State value) { if (!stopped.get() && transport.valid()) observer.state(value); }

    private void run() {
        int failures = 0;
        boolean cursorRejected = false;
        try {
            while (active()) {
                state(failures == 0 ? State.CONNECTING : State.RECONNECTING);
                // A one-element array lets the anonymous sink record a terminal state that the
                // loop reads after the stream ends.
                final State[] terminal = {null};
                long startedAt = System.nanoTime();
                try (Stream stream = transport.open(protocol.cursor())) {
                    // close() may have run while open() was blocked, so the fresh stream is
                    // dropped without reading.
                    if (!active()) return;
                    CallEventParser.read(stream.input(), new CallEventParser.Sink() {
                        @Override public void event(String type, String identifier, String data)
                                throws java.io.IOException {
                            // Throwing ends CallEventParser.read; the generic catch below swallows
                            // it and the loop exits on its active() check.
                            if (!active()) throw new java.io.IOException("Listener stopped");
                            CallEventProtocol.Action action = protocol.accept(type, identifier, data);
                            if (action == CallEventProtocol.Action.REFRESH) {
                                if (type.equals("ready")) state(State.CONNECTED);
                                dispatch(type);
                            }
                            if (action == CallEventProtocol.Action.EXPIRED || action == CallEventProtocol.Action.DISABLED) {
                                terminal[0] = action == CallEventProtocol.Action.EXPIRED ? State.EXPIRED : State.DISABLED;
                                throw new java.io.IOException("Listener revoked");
                            }
                            if (action == CallEventProtocol.Action.RECONNECT)
                                throw new java.io.IOException("Server reconnect");
                        }
                        @Override public void retry(int milliseconds) { retry = milliseconds; }
                    });
                } catch (HttpFailure http) {
                    // 401 and 403 end as EXPIRED, and redirects and the listed statuses end as
                    // UNAVAILABLE; any other status leaves terminal unset and is retried.
                    if (http.status == 401 || http.status == 403) terminal[0] = State.EXPIRED;
                    else if (http.status == 404 || http.status == 410 || http.status == 415 || http.status == 501 || (http.status >= 300 && http.status < 400)) terminal[0] = State.UNAVAILABLE;
                    // A first 400 drops the resume cursor and retries; a second one gives up.
                    else if (http.status == 400) { if (cursorRejected) terminal[0] = State.UNAVAILABLE; else { cursorRejected = true; protocol.clearCursor(); } }
                } catch (Exception ignored) {
                } finally { protocol.disconnected(); }
                if (!active()) return;
                State fixed = terminal[0];
                if (fixed != null) { state(fixed); return; }
                // A connection that stayed up for 30s resets the backoff.
                if (System.nanoTime() - startedAt >= 30_000_000_000L) failures = 0;
                state(State.RECONNECTING);
                // The post-increment makes the first wait use exponent 0, and Math.random()*1001
                // gives jitter from 0 to 1000 ms; an interrupt during the wait is restored and
                // ends the loop.
                try { delay.await(backoff(failures++, retry, (long) (Math.random() * 1_001))); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return; }
            }
        } finally { transport.cancel(); }
    }

    synchronized void start() {
        // Only the first call creates a thread; calls after close() or a second start() do
        // nothing.
        if (thread == null && !stopped.get()) { thread = new Thread(this::run, "chipter-incoming-events"); thread.start(); }
    }

    @Override public synchronized void close() {
        // compareAndSet makes repeated close() calls no-ops, and the interrupt wakes a thread
        // waiting in the default Thread.sleep delay.
        if (stopped.compareAndSet(false, true)) { transport.cancel(); if (thread != null) thread.interrupt(); }
    }

    /**
     * Carries the HTTP status out of the try block in run(), which maps it to a terminal state or
     * a retry.
     */
    static final class HttpFailure extends java.io.IOException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpFailure(int status) { super("Event HTTP failure"); this.status = status; }
    }
}
