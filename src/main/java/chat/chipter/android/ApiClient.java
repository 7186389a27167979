package chat.chipter.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Talks to the service's JSON endpoints and its /api/v2/method forms for one session at a time.
 * JSON endpoints carry the token as a Bearer header; v2 forms also carry accountId and
 * accessToken as fields.
 */
public final class ApiClient implements IncomingCallActions.Transport {
    /**
     * Every path is appended to this origin, and media URLs resolve against it; credentials are
     * never sent anywhere else.
     */
    static final String ORIGIN = "https://app.example";
    private static final int JSON_LIMIT = 2 * 1024 * 1024;
    private static final int MEDIA_LIMIT = 8 * 1024 * 1024;
    private static final String FORM = "application/x-www-form-urlencoded; charset=utf-8";
    private static final Pattern MAX_AGE = Pattern.compile("max-age=([0-9]{1,10})");

    /**
     * A failed call: the HTTP status, or 200 with the v2 error_code when a form reply says
     * "error": true. errorCode is 0 when the server gave none.
     */
    public static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final int errorCode;

        public ApiException(int status, String message) {
            this(status, 0, message);
        }

        public ApiException(int status, int errorCode, String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /**
     * One image reply. data is null when notModified; maxAgeMillis is negative without a max-age;
     * etag and modified are "" when the headers are absent.
     */
    static final class ImageResponse {
        final byte[] data;
        final boolean notModified;
        final boolean noStore;
        final long maxAgeMillis;
        final String etag;
        final String modified;

        ImageResponse(byte[] data, boolean notModified, boolean noStore, long maxAgeMillis,
                String etag, String modified) {
            this.data = data;
            this.notModified = notModified;
            this.noStore = noStore;
            this.maxAgeMillis = maxAgeMillis;
            this.etag = etag;
            this.modified = modified;
        }
    }

    /**
     * An open event stream. close() may be called more than once and from another thread, where
     * it unblocks a pending read.
     */
    final class EventConnection implements SelfHostedCallListener.Stream {
        final InputStream input;
        private final HttpURLConnection connection;
        private final AtomicBoolean closed = new AtomicBoolean();

        EventConnection(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            this.input = connection.getInputStream();
        }

        @Override public InputStream input() { return input; }

        @Override public void close() {
            if (closed.compareAndSet(false, true)) releaseLater(connection);
        }
    }

    /**
     * One credential. Every setSession and clearSession makes a new one, so two sessions are the
     * same only when they are the same object.
     */
    private static final class Session {
        final long accountId;
        final String token;
        final long identity;
        final long generation;

        Session(long accountId, String token, long identity, long generation) {
            this.accountId = accountId;
            this.token = token;
            this.identity = identity;
            this.generation = generation;
        }
    }

    private volatile Session session = new Session(0L, null, 0L, 0L);
    private long identities;
    /**
     * The session a forSession call bound to this thread; requests made under it fail once the
     * client's session is another one.
     */
    private final ThreadLocal<Session> bound = new ThreadLocal<>();
    private final Set<HttpURLConnection> open = ConcurrentHashMap.newKeySet();
    private volatile JsonSnapshotCache snapshots;

    public static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Encodes the map as k=v pairs joined by '&', in map order, with no leading separator.
     */
    public static String query(Map<String, String> values) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (result.length() > 0) result.append('&');
            result.append(encode(value.getKey())).append('=').append(encode(value.getValue()));
        }
        return result.toString();
    }

    public long accountId() { return session.accountId; }

    public boolean hasSession() { return session.accountId > 0L; }

    /**
     * A non-zero serial for each setSession, 0 while signed out.
     */
    public long authIdentity() { return session.identity; }

    public long sessionGeneration() { return session.generation; }

    /**
     * Accepts the same sessions as SessionStore: a positive id and a token of ASCII letters or
     * digits.
     */
    public synchronized void setSession(long accountId, String token) {
        if (accountId <= 0L || token == null || !token.matches("[a-zA-Z0-9]+"))
            throw new IllegalArgumentException("Invalid session");
        session = new Session(accountId, token, ++identities, session.generation + 1);
    }

    /**
     * Safe without a session. The old account's snapshots go with it.
     */
    void clearSession() {
        long old;
        synchronized (this) {
            old = session.accountId;
            session = new Session(0L, null, 0L, session.generation + 1);
        }
        JsonSnapshotCache cache = snapshots;
        if (cache != null && old > 0L) cache.clearOwner(old);
    }

    /**
     * Disconnects every request of this client that is still open, which unblocks its workers.
     * Later requests work as before.
     */
    void cancelRequests() {
        for (HttpURLConnection connection : open) releaseLater(connection);
    }

    /**
     * Runs work bound to the account and generation the caller captured. Throws
     * InterruptedIOException, before or during the work, once the session is another one.
     */
    <T> T forSession(long accountId, long generation, Callable<T> work) throws Exception {
        Session current = session;
        if (current.accountId != accountId || current.generation != generation)
            throw new InterruptedIOException("Session changed");
        Session previous = bound.get();
        bound.set(current);
        try {
            return work.call();
        } finally {
            if (previous == null) bound.remove(); else bound.set(previous);
        }
    }

    /**
     * The session to send with; required means signed in. A thread bound by forSession fails
     * here once the session has moved.
     */
    private Session current(boolean required) throws InterruptedIOException {
        Session value = session;
        Session binding = bound.get();
        if (binding != null && binding != value) throw new InterruptedIOException("Session changed");
        if (required && value.accountId <= 0L) throw new IllegalStateException("No session");
        return value;
    }

    void configureSnapshots(Context context) { snapshots = new JsonSnapshotCache(context); }

    JsonSnapshotCache snapshots() { return snapshots; }

    void invalidateSnapshots() {
        JsonSnapshotCache cache = snapshots;
        if (cache != null) cache.invalidate(accountId());
    }

    @Override public JSONObject get(String path) throws Exception {
        Session credentials = current(true);
        return cached(credentials.accountId, path, credentials);
    }

    /**
     * Sends no credentials even while signed in; its snapshots belong to owner 0.
     */
    JSONObject publicGet(String path) throws Exception {
        return cached(0L, path, null);
    }

    /**
     * A fresh snapshot answers without the network. Otherwise the reply is stored under the
     * stamp taken before the request, and with no network a snapshot up to MAX_AGE old answers
     * a failed request.
     */
    private JSONObject cached(long owner, String path, Session credentials) throws Exception {
        JsonSnapshotCache cache = snapshots;
        if (cache == null || !JsonSnapshotCache.eligible(path)) return send(path, credentials, null);
        JSONObject fresh = cache.read(owner, path, JsonSnapshotCache.freshness(path));
        if (fresh != null) return fresh;
        long stamp = cache.stamp();
        try {
            JSONObject result = send(path, credentials, null);
            cache.write(owner, path, result, stamp);
            return result;
        } catch (IOException failure) {
            JSONObject stale = cache.offline() ? cache.read(owner, path, JsonSnapshotCache.MAX_AGE) : null;
            if (stale == null) throw failure;
            return stale;
        }
    }

    @Override public JSONObject post(String path, JSONObject body) throws Exception {
        return send(path, current(true), "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject form(String path, Map<String, String> fields, boolean authenticated) throws Exception {
        Session credentials = authenticated ? current(true) : null;
        if (credentials != null) fields = signed(fields, credentials);
        return send(path, credentials, FORM, query(fields).getBytes(StandardCharsets.UTF_8));
    }

    JSONObject authenticatedForm(String path, Map<String, String> fields) throws Exception {
        return form(path, fields, true);
    }

    JSONObject accountMethod(String method, Map<String, String> fields) throws Exception {
        return authenticatedForm("/api/v2/method/" + method, fields);
    }

    /**
     * A copy of the fields with the v2 credentials added; callers may pass unmodifiable maps.
     */
    private static Map<String, String> signed(Map<String, String> fields, Session credentials) {
        Map<String, String> result = new LinkedHashMap<>(fields);
        result.put("accountId", Long.toString(credentials.accountId));
        result.put("accessToken", credentials.token);
        return result;
    }

    JSONObject upload(String path, Map<String, String> fields, String name, String mime,
            byte[] data) throws Exception {
        return uploadField(path, fields, name, mime, data, "file");
    }

    /**
     * Multipart POST: the text fields in map order, then the file part. data is streamed as it
     * is, never copied, so the caller can wipe it afterwards.
     */
    JSONObject uploadField(String path, Map<String, String> fields, String name, String mime,
            byte[] data, String field) throws Exception {
        Session credentials = current(true);
        if (path.startsWith("/api/v2/method/")) fields = signed(fields, credentials);
        String boundary = "chipter" + UUID.randomUUID().toString().replace("-", "");
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> value : fields.entrySet()) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(value.getKey()).append("\"\r\n\r\n").append(value.getValue()).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(field).append("\"; filename=\"").append(name).append("\"\r\nContent-Type: ")
                .append(mime).append("\r\n\r\n");
        return send(path, credentials, "multipart/form-data; boundary=" + boundary,
                head.toString().getBytes(StandardCharsets.UTF_8), data,
                ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    JSONObject uploadDirect(String name, String mime, byte[] data) throws Exception {
        return uploadField("/api/v2/method/msg.uploadImg", Collections.emptyMap(), name, mime, data, "file");
    }

    /**
     * Type 0 is the profile photo and any other value the cover (imgType 1).
     */
    JSONObject uploadProfileImage(int type, String name, String mime, byte[] data) throws Exception {
        return uploadField("/api/v2/method/account.uploadImg",
                Collections.singletonMap("imgType", type == 0 ? "0" : "1"), name, mime, data, "file");
    }

    JSONObject uploadPersonalImage(String purpose, String mime, byte[] data) throws Exception {
        return uploadField("/api/v2/method/items.uploadImg", Collections.singletonMap("purpose", purpose),
                mime.equals("image/png") ? "image.png" : "image.jpg", mime, data, "file");
    }

    /**
     * One exchange with the origin; a non-null type makes it a POST of the body parts. Non-2xx
     * statuses, redirects included, throw ApiException with the server's {"error":"code"}; a 2xx
     * reply with "error": true throws ApiException(200, error_code). A successful POST drops the
     * account's snapshots.
     */
    private JSONObject send(String path, Session credentials, String type, byte[]... body)
            throws Exception {
        current(false);
        HttpURLConnection connection = connect(new URL(ORIGIN + path), credentials, "application/json");
        try {
            if (type != null) {
                long length = 0L;
                for (byte[] part : body) length += part.length;
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(length);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream output = connection.getOutputStream()) {
                    for (byte[] part : body) output.write(part);
                }
            }
            int status = connection.getResponseCode();
            String text = new String(read(connection, status, JSON_LIMIT), StandardCharsets.UTF_8);
            current(false);
            if (status < 200 || status > 299) {
                String code = "http_" + status;
                try {
                    code = new JSONObject(text).optString("error", code);
                } catch (Exception ignored) {}
                throw new ApiException(status, code);
            }
            JSONObject result = new JSONObject(text);
            if (Boolean.TRUE.equals(result.opt("error")))
                throw new ApiException(200, result.optInt("error_code"), "api_error");
            if (type != null) invalidateSnapshots();
            return result;
        } finally {
            release(connection);
        }
    }

    byte[] download(String url, int maxBytes) throws Exception {
        return download(url, maxBytes, "*/*");
    }

    /**
     * mime is only the Accept header; the caller checks the bytes. Credentials go along while
     * signed in.
     */
    byte[] download(String url, int maxBytes, String mime) throws Exception {
        return media(url, current(false), mime, maxBytes, "", "").data;
    }

    byte[] image(String url) throws Exception {
        return media(url, current(true), "image/*", MEDIA_LIMIT, "", "").data;
    }

    /**
     * Sends If-None-Match and If-Modified-Since only when the cached values are not empty.
     */
    ImageResponse fetchImage(String path, boolean authenticated, String etag, String modified)
            throws Exception {
        return media(path, authenticated ? current(true) : null, "image/*", MEDIA_LIMIT, etag, modified);
    }

    /**
     * Fetches a media URL of the origin; a relative one resolves against it and another host is
     * refused. A 304 comes back as notModified.
     */
    private ImageResponse media(String url, Session credentials, String accept, int limit,
            String etag, String modified) throws Exception {
        URL target = new URL(new URL(ORIGIN), url);
        if (!origin(target)) throw new IOException("Media origin");
        HttpURLConnection connection = connect(target, credentials, accept);
        try {
            if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            if (!modified.isEmpty()) connection.setRequestProperty("If-Modified-Since", modified);
            int status = connection.getResponseCode();
            boolean notModified = status == 304;
            if (!notModified && (status < 200 || status > 299))
                throw new ApiException(status, "http_" + status);
            byte[] data = notModified ? null : read(connection, status, limit);
            current(false);
            String control = header(connection, "Cache-Control").toLowerCase(Locale.ROOT);
            Matcher age = MAX_AGE.matcher(control);
            return new ImageResponse(data, notModified, control.contains("no-store"),
                    age.find() ? Long.parseLong(age.group(1)) * 1000L : -1L,
                    header(connection, "ETag"), header(connection, "Last-Modified"));
        } finally {
            release(connection);
        }
    }

    /**
     * The video player's headers: the Bearer token only for a URL of the origin while signed in.
     */
    Map<String, String> mediaHeaders(String url) {
        Session current = session;
        try {
            if (current.accountId > 0L && origin(new URL(new URL(ORIGIN), url)))
                return Collections.singletonMap("Authorization", "Bearer " + current.token);
        } catch (MalformedURLException ignored) {}
        return Collections.emptyMap();
    }

    /**
     * Opens the account's event stream; the caller reads it with CallEventParser. There is no
     * read timeout, since close() ends a pending read.
     */
    EventConnection openCallEvents(String cursor, String instance) throws Exception {
        Session credentials = current(true);
        HttpURLConnection connection = connect(new URL(ORIGIN + "/account/callApi?op=events&instance="
                + encode(instance)), credentials, "text/event-stream");
        try {
            connection.setReadTimeout(0);
            if (!cursor.isEmpty()) connection.setRequestProperty("Last-Event-ID", cursor);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new ApiException(status, "http_" + status);
            String type = connection.getContentType();
            if (type == null || !type.startsWith("text/event-stream"))
                throw new ApiException(415, "not_event_stream");
            current(false);
            return new EventConnection(connection);
        } catch (Exception failure) {
            release(connection);
            throw failure;
        }
    }

    /**
     * Https on the origin's host, with no user info and the default port.
     */
    private static boolean origin(URL url) {
        return "https".equals(url.getProtocol()) && "app.example".equals(url.getHost())
                && url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443);
    }

    /**
     * Redirects are not followed, so the token never leaves the origin. The connection is listed
     * in open until release().
     */
    private HttpURLConnection connect(URL url, Session credentials, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(25_000);
        connection.setRequestProperty("User-Agent", "ChipterAndroid/0.1");
        connection.setRequestProperty("Accept", accept);
        if (credentials != null && credentials.accountId > 0L)
            connection.setRequestProperty("Authorization", "Bearer " + credentials.token);
        open.add(connection);
        return connection;
    }

    private void release(HttpURLConnection connection) {
        open.remove(connection);
        connection.disconnect();
    }

    /**
     * For a connection that another thread may be reading: disconnect() waits for that read to
     * return, so it runs on a thread of its own and the caller goes on at once.
     */
    private void releaseLater(HttpURLConnection connection) {
        open.remove(connection);
        new Thread(connection::disconnect, "api-release").start();
    }

    private static String header(HttpURLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        return value == null ? "" : value;
    }

    /**
     * Reads the body, or the error body from 400 up, failing past limit bytes.
     */
    private static byte[] read(HttpURLConnection connection, int status, int limit) throws IOException {
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) return new byte[0];
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                if (output.size() + read > limit) throw new IOException("Response too large");
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        }
    }
}
