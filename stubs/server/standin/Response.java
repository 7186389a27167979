// Part of the stand-in for the app's server, which can't be had (README, stubs/): one reply, and
// the Failure a handler throws to answer with it at once.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Response {
    final int status;
    final String type;
    final byte[] body;
    final Map<String, List<String>> headers = new LinkedHashMap<>();

    /** type may be null for a reply without a body. */
    Response(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    static Response json(Object value) {
        return json(200, value);
    }

    static Response json(int status, Object value) {
        return new Response(status, "application/json; charset=utf-8",
                Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON endpoint's failure: {"error":"<code>"} with the status. */
    static Response error(int status, String code) {
        return json(status, Json.obj("error", code));
    }

    /** A /api/v2/method failure: HTTP 200 {"error":true,"error_code":N}; 101 is a bad token. */
    static Response methodError(int code) {
        return json(Json.obj("error", true, "error_code", code));
    }

    static Response html(int status, String page) {
        return new Response(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Response redirect(int status, String location) {
        return new Response(status, null, new byte[0]).header("Location", location);
    }

    Response header(String name, String value) {
        headers.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    static Failure fail(int status, String code) {
        return new Failure(error(status, code));
    }

    static final class Failure extends RuntimeException {
        final Response response;

        Failure(Response response) {
            super(null, null, false, false);
            this.response = response;
        }
    }
}
