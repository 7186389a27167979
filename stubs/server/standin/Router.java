// Part of the stand-in for the app's server, which can't be had (README, stubs/): finds the
// handler of each request by path, path and op, or v2 method name, and writes its reply.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Router implements HttpHandler {
    /** Returns the reply, or null when the handler has answered the exchange itself. */
    interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** Every handler runs holding this lock, so the stores need no other locking; streams wait on it. */
    static final Object LOCK = new Object();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> streams = new HashSet<>();

    /** A path whatever its op; a later registration of the same key replaces the earlier one. */
    void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** A path with this op (query op, else the JSON or form body's op); wins over the path alone. */
    void on(String path, String op, Handler handler) {
        routes.put(path + "?op=" + op, handler);
    }

    /** A form method of /api/v2/method/, e.g. "account.logOut". */
    void method(String name, Handler handler) {
        on("/api/v2/method/" + name, handler);
    }

    /** Like on(path, op, …), but the handler runs without the lock and takes it only while it reads state. */
    void stream(String path, String op, Handler handler) {
        on(path, op, handler);
        streams.add(path + "?op=" + op);
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            String key = request.path + "?op=" + request.op();
            if (!routes.containsKey(key)) key = request.path;
            // A file under a folder registered with its trailing slash ("/chat_images/") goes to the folder's handler.
            String folder = request.path.substring(0, request.path.lastIndexOf('/') + 1);
            if (!routes.containsKey(key) && folder.length() > 1) key = folder;
            Handler handler = routes.get(key);
            if (handler == null) {
                response = Response.error(404, "not_found");
            } else if (streams.contains(key)) {
                response = handler.handle(request);
            } else {
                synchronized (LOCK) {
                    response = handler.handle(request);
                }
            }
        } catch (Response.Failure failure) {
            response = failure.response;
        } catch (IllegalArgumentException malformed) {
            response = Response.error(400, "bad_request");
        } catch (Exception error) {
            error.printStackTrace();
            response = Response.error(500, "server_error");
        }
        try {
            if (response != null) send(exchange, response);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Response response) throws IOException {
        if (response.type != null) exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.getResponseHeaders().putAll(response.headers);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(response.body);
            }
        }
    }
}
