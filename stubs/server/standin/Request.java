// Part of the stand-in for the app's server, which can't be had (README, stubs/): one request, its
// body read as JSON, form or multipart on demand, and the account its credentials name.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {
    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, String> query;
    final byte[] body;
    private Map<String, Object> json;
    private Map<String, String> form;
    private List<Part> parts;

    /** One part of a multipart body; filename is null for a plain field. */
    static final class Part {
        final String name;
        final String filename;
        final String type;
        final byte[] data;

        Part(String name, String filename, String type, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        query = decode(exchange.getRequestURI().getRawQuery());
        try (InputStream input = exchange.getRequestBody()) {
            body = input.readAllBytes();
        }
    }

    /** "" when absent. */
    String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** A query parameter, "" when absent. */
    String param(String name) {
        return query.getOrDefault(name, "");
    }

    /** A query parameter as a number, 0 when absent or not a number. */
    long number(String name) {
        return Json.lng(param(name));
    }

    String cookie(String name) {
        for (String line : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : line.split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).trim().equals(name)) return pair.substring(equals + 1).trim();
            }
        }
        return "";
    }

    /** The body as a JSON object; a body that is not one is answered 400. */
    @SuppressWarnings("unchecked")
    Map<String, Object> json() {
        if (json == null) {
            try {
                json = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
            } catch (ClassCastException e) {
                throw Response.fail(400, "bad_request");
            }
        }
        return json;
    }

    /** The fields of a urlencoded body, or the plain fields of a multipart one. */
    Map<String, String> form() {
        if (form == null) {
            String type = header("Content-Type");
            form = new LinkedHashMap<>();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form = decode(new String(body, StandardCharsets.UTF_8));
            } else {
                for (Part part : parts()) {
                    if (part.filename == null) form.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    /** The multipart part of that name, null when absent. */
    Part part(String name) {
        for (Part part : parts()) if (name.equals(part.name)) return part;
        return null;
    }

    /** The op a path dispatches by: the query's, else the JSON or form body's. */
    String op() {
        if (query.containsKey("op")) return query.get("op");
        if (header("Content-Type").startsWith("application/json")) {
            try {
                return Json.str(json().get("op"));
            } catch (RuntimeException notJson) {
                return "";
            }
        }
        return form().getOrDefault("op", "");
    }

    /** The token of "Authorization: Bearer <token>", "" when there is none. */
    String token() {
        String value = header("Authorization");
        return value.startsWith("Bearer ") ? value.substring(7).trim() : "";
    }

    /** The account of the Bearer token; a missing or revoked token is answered 401. */
    Store.Account account() {
        Long id = Store.tokens.get(token());
        if (id == null) throw Response.fail(401, "unauthorized");
        return Store.accounts.get(id);
    }

    /** The account of the v2 form fields accountId and accessToken; else 200 with error_code 101. */
    Store.Account formAccount() {
        Long id = Store.tokens.get(form().getOrDefault("accessToken", ""));
        if (id == null || !id.toString().equals(form().get("accountId"))) {
            throw new Response.Failure(Response.methodError(101));
        }
        return Store.accounts.get(id);
    }

    private static Map<String, String> decode(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private List<Part> parts() {
        if (parts != null) return parts;
        parts = new ArrayList<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(header("Content-Type"));
        if (!header("Content-Type").startsWith("multipart/form-data") || !boundary.find()) return parts;
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = find(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = find(data, delimiter, start);
            int split = find(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || split < 0 || split > next) break;
            String head = new String(data, start, split - start, StandardCharsets.UTF_8);
            parts.add(new Part(attribute(head, "(?i)[;\\s]name=\"([^\"]*)\""),
                    attribute(head, "(?i)[;\\s]filename=\"([^\"]*)\""),
                    attribute(head, "(?im)^content-type:\\s*(\\S+)"),
                    Arrays.copyOfRange(data, split + 4, next)));
            at = next;
        }
        return parts;
    }

    private static String attribute(String head, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int find(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
