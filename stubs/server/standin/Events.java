// Part of the stand-in for the app's server, which can't be had (README, stubs/): each account's
// event log and its server-sent event stream, GET /account/callApi?op=events.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Events {
    /** Fixed for this server's life: a cursor from another run is answered with a reset. */
    static final String EPOCH = Store.hex(6);
    private static final Pattern CURSOR = Pattern.compile("([a-f0-9]{12}):([1-9][0-9]{0,14}):(0|[1-9][0-9]{0,14})");
    private static final long KEEP_ALIVE = 15_000;
    /** Account → its events {type, data}; the event at index i has seq i + 1. */
    private static final Map<Long, List<String[]>> LOG = new HashMap<>();
    /** Account → count of sync nudges, which are not logged. */
    private static final Map<Long, Long> SYNCS = new HashMap<>();

    static void register(Router router) {
        router.stream("/account/callApi", "events", Events::stream);
    }

    /** Logs an event with the account's next seq and wakes its streams. */
    static void publish(long account, String type, Map<String, Object> data) {
        synchronized (Router.LOCK) {
            LOG.computeIfAbsent(account, key -> new ArrayList<>()).add(new String[]{type, Json.write(data)});
            Router.LOCK.notifyAll();
        }
    }

    /** Sends `sync` (no id) to the account's open streams. */
    static void sync(long account) {
        synchronized (Router.LOCK) {
            SYNCS.merge(account, 1L, Long::sum);
            Router.LOCK.notifyAll();
        }
    }

    private static String cursor(long account, int seq) {
        return EPOCH + ":" + account + ":" + seq;
    }

    /**
     * ready first (reset:false and the client's cursor when it can be replayed, else reset:true and
     * the head), then the events after it with their ids, sync nudges, ":" keep-alives, and
     * expired once the token is revoked.
     */
    private static Response stream(Request request) throws Exception {
        if (!request.header("Accept").contains("text/event-stream")) return Response.error(415, "event_stream_required");
        long account;
        String token = request.token();
        int sent;
        boolean reset;
        long syncs;
        synchronized (Router.LOCK) {
            account = request.account().id;
            if (!request.param("instance").matches("[a-f0-9]{32}")) return Response.error(400, "bad_instance");
            String last = request.header("Last-Event-ID");
            Matcher cursor = CURSOR.matcher(last);
            if (!last.isEmpty() && (!cursor.matches() || Long.parseLong(cursor.group(2)) != account)) {
                return Response.error(400, "bad_cursor");
            }
            int head = LOG.computeIfAbsent(account, key -> new ArrayList<>()).size();
            reset = last.isEmpty() || !cursor.group(1).equals(EPOCH) || Long.parseLong(cursor.group(3)) > head;
            sent = reset ? head : Integer.parseInt(cursor.group(3));
            syncs = SYNCS.getOrDefault(account, 0L);
        }
        HttpExchange exchange = request.exchange;
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            StringBuilder frames = new StringBuilder("event: ready\ndata: ")
                    .append(Json.write(Json.obj("user", account, "reset", reset, "cursor", cursor(account, sent)))).append("\n\n");
            while (true) {
                boolean expired;
                synchronized (Router.LOCK) {
                    List<String[]> log = LOG.get(account);
                    long until = System.currentTimeMillis() + KEEP_ALIVE;
                    long wait;
                    while (frames.length() == 0 && log.size() == sent && syncs == SYNCS.getOrDefault(account, 0L)
                            && Store.tokens.containsKey(token) && (wait = until - System.currentTimeMillis()) > 0) {
                        Router.LOCK.wait(wait);
                    }
                    expired = !Store.tokens.containsKey(token);
                    for (; !expired && sent < log.size(); sent++) {
                        frames.append("id: ").append(cursor(account, sent + 1)).append("\nevent: ").append(log.get(sent)[0])
                                .append("\ndata: ").append(log.get(sent)[1]).append("\n\n");
                    }
                    if (!expired && syncs != SYNCS.getOrDefault(account, 0L)) {
                        syncs = SYNCS.getOrDefault(account, 0L);
                        frames.append("event: sync\ndata: {}\n\n");
                    }
                }
                if (expired) frames.append("event: expired\ndata: {}\n\n");
                output.write((frames.length() == 0 ? ":\n\n" : frames.toString()).getBytes(StandardCharsets.UTF_8));
                output.flush();
                frames.setLength(0);
                if (expired) return null;
            }
        } catch (IOException closed) {
            return null;
        }
    }
}
