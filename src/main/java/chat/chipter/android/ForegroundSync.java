/*
 * A daemon thread reads the server's call event stream and publishes refresh events to
 * NativeSyncBus. It serves the account and session generation the client had at construction. The
 * loop runs only while not stopped and while the client still reports that same account and
 * generation. It idles while IncomingCallStandbyService is connected and reconnects with backoff
 * after errors. close() stops the loop, closes the live connection and interrupts the thread.
 */
package chat.chipter.android;

/** Поток событий для открытого приложения; close() закрывает соединение. */
final class ForegroundSync implements AutoCloseable {
    private final ApiClient api;
    private final long owner;
    private final long generation;
    private final Thread thread;
    /**
     * These fields are volatile because both the worker thread and close() read and write them.
     */
    private volatile boolean stopped;
    private volatile boolean connected;
    private volatile ApiClient.EventConnection connection;

    ForegroundSync (ApiClient client) {

        api = client;
        owner = client.accountId();
        generation = client.sessionGeneration();
        thread = new Thread(this::run, "Lumo-events");
        thread.setDaemon(true);
        thread.start();
    }

    boolean healthy () {

        // It also counts as healthy when the standby service holds the connection, since this
        // thread then only waits.
        return valid() && (connected || IncomingCallStandbyService.connected);
    }

    private boolean valid () {

        // If owner is not positive this is false, so run exits at once for a client with no
        // account.
        return !stopped && owner > 0
                && api.accountId() == owner && api.sessionGeneration() == generation;
    }

    private void run () {

        int attempt = 0;
        CallEventProtocol protocol = new CallEventProtocol(owner, true);
        String instance = java.util.UUID.randomUUID().toString().replace("-", "");
        while (valid()) {
            try {
                // Пока фоновый сервис подключён, этот поток только ждёт.
                if (IncomingCallStandbyService.connected) {
                    Thread.sleep(1000);
                    continue;
                }
                // Each connect passes the protocol's current cursor and reuses the same random
                // instance id chosen when this thread started.
                connection = api.openCallEvents(protocol.cursor(), instance);
                try {
                    CallEventParser.read(connection.input, new CallEventParser.Sink() {
                        @Override public void event (String event, String id, String data)
                                throws java.io.IOException {
                            // Throwing IOException is how the sink leaves the blocking read; the
                            // finally block then closes the connection.
                            if (!valid() || IncomingCallStandbyService.connected) {
                                throw new java.io.IOException("Stopped or handed over");
                            }
                            CallEventProtocol.Action action =
                                    protocol.accept(event, id, data);
                            if (action == CallEventProtocol.Action.EXPIRED
                                    || action == CallEventProtocol.Action.DISABLED) {
                                // Expired or disabled streams end the loop for good, unlike
                                // RECONNECT, which only reopens the stream.
                                stopped = true;
                                throw new java.io.IOException("Unavailable");
                            }
                            if (action == CallEventProtocol.Action.RECONNECT) {
                                throw new java.io.IOException("Reconnect");
                            }
                            if (action == CallEventProtocol.Action.REFRESH) {
                                // "ready" означает, что поток событий подключён.
                                if (event.equals("ready")) connected = true;
                                NativeSyncBus.publish(owner, event);
                            }
                        }
                        @Override public void retry (int value) { }
                    });
                } finally {
                    connection.close();
                    connection = null;
                    // Backoff resets to zero only if the connection had reached ready before it
                    // dropped.
                    if (connected) attempt = 0;
                    connected = false;
                    protocol.disconnected();
                }
            } catch (ApiClient.ApiException error) {
                connected = false;
                // These statuses stop the thread permanently; other API errors and IO errors fall
                // through to the backoff sleep.
                if (error.status == 401 || error.status == 403
                        || error.status == 404 || error.status == 410
                        || error.status == 415) {
                    stopped = true;
                    return;
                }
            } catch (Exception ignored) {
                connected = false;
            }
            // After close or a session change, continue re-checks valid() and exits without
            // sleeping.
            if (!valid()) continue;
            try {
                // attempt, a 2000 ms base and 0 to 999 ms of random jitter are passed to
                // SelfHostedCallListener.backoff to get the delay.
                Thread.sleep(SelfHostedCallListener.backoff(attempt++, 2000,
                        (long) (Math.random() * 1000)));
            } catch (InterruptedException error) {
                break;
            }
        }
    }

    @Override public void close () {

        stopped = true;
        connected = false;
        // The field is copied to a local because the worker may set it to null at the same time.
        ApiClient.EventConnection current = connection;
        if (current != null) current.close();
        thread.interrupt();
    }
}
