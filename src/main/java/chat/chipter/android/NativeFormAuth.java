/*
 * Signs in or registers by posting the site's own HTML forms over HTTPS, keeping cookies in a
 * private jar rather than the process-wide cookie handler. authenticate() fetches the form,
 * extracts its authenticity token, posts the credentials and follows the single redirect by hand.
 * It then reads the account id and access token from a JSON script on the home page and checks
 * them against the profile endpoint through ApiClient. When the redirect leads to the email-code
 * page, it throws VerificationRequired with waiting set, so the cookies survive. The caller then
 * drives verification() until it returns the session, and close() discards the cookies.
 */
package chat.chipter.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Submits the site's server-rendered login/registration forms and email-code challenge directly.
 */
final class NativeFormAuth {
    /**
     * Prefix for every request path; trusted() checks scheme, host and port separately on each
     * built URI.
     */
    private static final String ORIGIN = "https://messenger.example";
    /**
     * The three alternatives capture a double-quoted, single-quoted or unquoted value in groups 2,
     * 3 and 4; for example, type=hidden fills only group 4 with hidden.
     */
    private static final java.util.regex.Pattern ATTR = java.util.regex.Pattern.compile(
            "([a-zA-Z_:][a-zA-Z0-9_:.-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    /**
     * Thrown instead of returned while an email code is pending; flow is the same instance whose
     * cookies hold the half-finished session, so the caller must keep it for verification() or
     * call close() to drop it.
     */
    static final class VerificationRequired extends Exception {
        final NativeFormAuth flow;
        final JSONObject state;

        VerificationRequired(NativeFormAuth flow, JSONObject state) {
            super("email_verification_required");
            this.flow = flow;
            this.state = state;
        }
    }

    /**
     * A null store selects the default in-memory store; ACCEPT_ORIGINAL_SERVER keeps only cookies
     * whose domain matches the responding host, and request() copies them into headers itself.
     */
    private final CookieManager cookies =
            new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    private final java.util.function.BooleanSupplier cancelled;
    /**
     * True only between a thrown VerificationRequired and close(); it keeps authenticate's finally
     * from clearing cookies and is required by verification().
     */
    private boolean waiting;

    NativeFormAuth(java.util.function.BooleanSupplier cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Returns error false, accountId, accessToken and a one-member account array; failures surface
     * as ApiException reason codes, VerificationRequired, or InterruptedIOException on
     * cancellation.
     */
    JSONObject authenticate(boolean register, Map<String, String> values) throws Exception {
        ApiClient authenticated = new ApiClient();
        Map<String, String> body = new LinkedHashMap<>();
        try {
            // The same path serves the GET and the POST, so the form is submitted to the page that
            // rendered it.
            String path = register ? "/signup?locale=uk" : "/login?locale=uk";
            Response page = request("GET", path, null);
            if (page.status != 200) {
                throw new ApiClient.ApiException(page.status, "auth_form_unavailable");
            }
            // A captcha cannot be solved from here, so the flow stops with 403 before any
            // credentials are posted.
            if (page.body.contains("g-recaptcha")
                    || page.body.contains("name=\"recaptcha_token\"")) {
                throw new ApiClient.ApiException(403, "additional_verification_required");
            }
            body.put("authenticity_token", csrf(page.body));
            if (register) {
                for (String name : new String[]{"fullname", "username", "email", "password"}) {
                    body.put(name, values.get(name));
                }
            } else {
                body.put("user_username", values.get("username"));
                body.put("user_password", values.get("password"));
                body.put("remember", "0");
            }
            Response submitted = request("POST", path, body);
            // Credentials leave the map as soon as they are sent; the finally clears it again for
            // paths that throw before this point.
            body.clear();
            // Success is a redirect; any other status, including 200, counts as rejection.
            if (submitted.status != 302 && submitted.status != 303) {
                throw new ApiClient.ApiException(submitted.status,
                        register ? "registration_rejected" : "login_rejected");
            }
            // The Location header is resolved against the submitted page, so a relative redirect
            // such as /verify becomes an absolute URI on the same origin.
            URI next = trusted(URI.create(ORIGIN + path).resolve(submitted.location));
            // Only these landing paths count as a completed or pending login; any other path is
            // rejected.
            if (!next.getPath().equals("/") && !next.getPath().equals("/preview")
                    && !next.getPath().equals("/verify")
                    && !next.getPath().equals("/account/messages")
                    && !next.getPath().equals("/account/wall")) {
                throw new ApiClient.ApiException(submitted.status, "unexpected_auth_redirect");
            }
            // The code page is fetched again: 200 means a code is needed, and a redirect means the
            // session is already verified and the flow falls through to the home page.
            if (next.getPath().equals("/verify")) {
                Response verification = request("GET", "/verify?locale=uk", null);
                if (verification.status == 200) {
                    // Set before throwing so the finally leaves the cookie jar intact for
                    // verification().
                    waiting = true;
                    throw new VerificationRequired(this,
                            verificationState(verification.body));
                }
                if (verification.status != 302 && verification.status != 303) {
                    throw new ApiClient.ApiException(verification.status,
                            "verification_unavailable");
                }
            }
            Response home = request("GET", "/?lang=uk", null);
            if (home.status != 200) {
                throw new ApiClient.ApiException(home.status, "session_unavailable");
            }
            JSONObject config = config(home.body);
            long account = config.optLong("user", 0L);
            String accessToken = config.optString("accessToken", "");
            // optLong defaults to 0 when user is missing, and the token must be exactly 32
            // lowercase hex characters.
            if (account <= 0L || !accessToken.matches("[a-f0-9]{32}")) {
                throw new ApiClient.ApiException(401, "session_unavailable");
            }
            // Cancellation is checked before the token is handed to ApiClient, so a cancel during
            // the page loads never reaches the profile call.
            check();
            authenticated.setSession(account, accessToken);
            JSONObject profileReply = authenticated.get(
                    "/account/previewApi?op=profile&user=" + account);
            JSONObject profile = profileReply.getJSONObject("profile");
            // The profile id must equal the config's user, tying the token to that account.
            if (profile.optLong("id", 0L) != account) {
                throw new ApiClient.ApiException(401, "session_identity_mismatch");
            }
            check();
            JSONObject member = new JSONObject()
                    .put("id", account).put("state", 0)
                    .put("fullname", profile.optString("name"))
                    .put("username", profile.optString("login"))
                    .put("lowPhotoUrl", profile.optString("photo"));
            return new JSONObject().put("error", false).put("accountId", account)
                    .put("accessToken", accessToken).put("account", new JSONArray().put(member));
        } finally {
            // Clears cookies on every exit except a pending verification, and always drops the
            // token from the per-call ApiClient.
            body.clear();
            if (!waiting) close();
            authenticated.clearSession();
        }
    }

    /**
     * After this, verification() fails with 401 until a new authenticate() reaches the code page.
     */
    void close() {
        waiting = false;
        cookies.getCookieStore().removeAll();
    }

    /**
     * remaining and resend default to 0, and the last data-remaining or data-cooldown attribute
     * wins, capped at 1800; data-cooldown="60" gives resend 60, and data-remaining="999999" gives
     * 1800. At most six digits keeps parseInt within range.
     */
    private static JSONObject verificationState(String html) throws Exception {
        JSONObject result = new JSONObject().put("needsVerification", true)
                .put("remaining", 0).put("resend", 0);
        java.util.regex.Matcher timer = java.util.regex.Pattern
                .compile("data-(remaining|cooldown)=['\"]([0-9]{1,6})['\"]").matcher(html);
        while (timer.find()) {
            result.put(timer.group(1).equals("remaining") ? "remaining" : "resend",
                    Math.min(1800, Integer.parseInt(timer.group(2))));
        }
        // Only a masked address with three asterisks before the @ is taken, and only the first
        // one.
        java.util.regex.Matcher email = java.util.regex.Pattern.compile(
                "<strong>([^<>]{1,100}\\*{3}@[^<>]{1,150})</strong>").matcher(html);
        if (email.find()) {
            result.put("email", email.group(1));
        }
        // An error marker in the markup becomes a fixed user-facing message.
        if (html.contains("message error")) {
            result.put("message", "Код не прийнято або час його дії завершився. "
                    + "Перевір код чи запроси новий.");
        }
        return result;
    }

    /**
     * synchronized serialises status polls and submissions on one instance; each call re-reads the
     * page to get a fresh token and to notice a session that is already verified.
     */
    synchronized JSONObject verification(String intent, String code) throws Exception {
        if (!waiting) {
            throw new ApiClient.ApiException(401, "verification_unavailable");
        }
        Response page = request("GET", "/verify?locale=uk", null);
        if (page.status == 302 || page.status == 303) {
            return verifiedSession();
        }
        if (page.status != 200) {
            throw new ApiClient.ApiException(page.status, "verification_unavailable");
        }
        // status only reads the page and never posts.
        if (intent.equals("status")) {
            return verificationState(page.body);
        }
        if (!intent.equals("resend") && !intent.equals("code")) {
            throw new IllegalArgumentException("Verification action");
        }
        // The code must be exactly six ASCII digits; the exception text is the user-facing
        // message.
        if (intent.equals("code") && !code.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("Введи шість цифр із листа.");
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("authenticity_token", csrf(page.body));
        form.put("verify_action", intent);
        if (intent.equals("code")) {
            form.put("verification_code", code);
        }
        Response verified;
        try {
            verified = request("POST", "/verify?locale=uk", form);
        } finally {
            form.clear();
        }
        // After a post, only a redirect to the root path counts as success.
        if (verified.status == 302 || verified.status == 303) {
            URI next = trusted(URI.create(ORIGIN).resolve(verified.location));
            if (!next.getPath().equals("/")) {
                throw new ApiClient.ApiException(401, "verification_redirect");
            }
            return verifiedSession();
        }
        if (verified.status != 200) {
            throw new ApiClient.ApiException(verified.status, "verification_rejected");
        }
        // A 200 re-renders the code page, for example after a wrong code, and is returned as state
        // while waiting stays true, so the caller can retry.
        return verificationState(verified.body);
    }

    /**
     * Repeats the session read from authenticate() but calls close() only on success, so a failure
     * leaves the pending verification open.
     */
    private JSONObject verifiedSession() throws Exception {
        ApiClient authenticated = new ApiClient();
        try {
            Response home = request("GET", "/?lang=uk", null);
            if (home.status != 200) {
                throw new ApiClient.ApiException(401, "email_verification_required");
            }
            JSONObject config = config(home.body);
            long account = config.optLong("user");
            String accessToken = config.optString("accessToken");
            if (account <= 0L || !accessToken.matches("[a-f0-9]{32}")) {
                throw new ApiClient.ApiException(401, "session_unavailable");
            }
            authenticated.setSession(account, accessToken);
            JSONObject profileReply = authenticated.get(
                    "/account/previewApi?op=profile&user=" + account);
            JSONObject profile = profileReply.getJSONObject("profile");
            if (profile.optLong("id") != account) {
                throw new ApiClient.ApiException(401, "session_identity_mismatch");
            }
            JSONObject member = new JSONObject()
                    .put("id", account).put("state", 0)
                    .put("fullname", profile.optString("name"))
                    .put("username", profile.optString("login"))
                    .put("lowPhotoUrl", profile.optString("photo"));
            close();
            return new JSONObject().put("error", false).put("accountId", account)
                    .put("accessToken", accessToken).put("account", new JSONArray().put(member));
        } finally {
            authenticated.clearSession();
        }
    }

    /**
     * Scans every input tag and returns the first authenticity_token value of 32–256 characters
     * from letters, digits, _ and -; a shorter value such as abc is skipped, and the scan
     * continues.
     */
    static String csrf(String html) throws Exception {
        java.util.regex.Matcher field = java.util.regex.Pattern
                .compile("<input\\b[^>]*>", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(html);
        while (field.find()) {
            Map<String, String> attribute = attributes(field.group());
            if ("authenticity_token".equals(attribute.get("name"))) {
                String token = attribute.get("value");
                if (token != null && token.matches("[a-zA-Z0-9_-]{32,256}")) {
                    return token;
                }
            }
        }
        throw new ApiClient.ApiException(403, "csrf_unavailable");
    }

    /**
     * Takes the first script whose id and type match exactly, since attribute names are lowercased
     * but values are not. The lazy body stops at the first closing tag, and a malformed body
     * propagates as a JSON parse exception.
     */
    static JSONObject config(String html) throws Exception {
        java.util.regex.Matcher script = java.util.regex.Pattern.compile(
                "<script\\b([^>]*)>(.*?)</script\\s*>",
                java.util.regex.Pattern.CASE_INSENSITIVE
                        | java.util.regex.Pattern.DOTALL).matcher(html);
        while (script.find()) {
            Map<String, String> attribute = attributes(script.group(1));
            if ("c4-config".equals(attribute.get("id"))
                    && "application/json".equals(attribute.get("type"))) {
                return new JSONObject(script.group(2));
            }
        }
        throw new ApiClient.ApiException(401, "session_config_unavailable");
    }

    /**
     * Names are lowercased and values are kept raw, with no entity decoding; a repeated name keeps
     * its last value.
     */
    private static Map<String, String> attributes(String tag) {
        Map<String, String> result = new LinkedHashMap<>();
        java.util.regex.Matcher matcher = ATTR.matcher(tag);
        while (matcher.find()) {
            String name = matcher.group(1).toLowerCase(Locale.ROOT);
            String value = matcher.group(2);
            if (value == null) {
                value = matcher.group(3);
            }
            if (value == null) {
                value = matcher.group(4);
            }
            result.put(name, value);
        }
        return result;
    }

    /**
     * Requires https, the exact host, no user info, and an absent or 443 port, and returns the
     * same URI; the path is checked by the callers.
     */
    static URI trusted(URI uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !"messenger.example".equalsIgnoreCase(uri.getHost())
                || uri.getRawUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
            throw new IllegalArgumentException("Untrusted auth origin");
        }
        return uri;
    }

    /**
     * Reads the interrupt flag without clearing it.
     */
    private void check() throws java.io.InterruptedIOException {
        if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new java.io.InterruptedIOException("Auth request cancelled");
        }
    }

    /**
     * Performs one round trip without following redirects, so callers can inspect Location; body
     * and location come back as empty strings when absent.
     */
    private Response request(String method, String path, Map<String, String> form)
            throws Exception {
        check();
        URI uri = trusted(URI.create(ORIGIN + path));
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", "ChipterAndroid/0.1");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            connection.setRequestProperty("Cache-Control", "no-store");
            // CookieManager returns header names mapped to values; empty lists are skipped so no
            // blank Cookie header is sent.
            for (Map.Entry<String, List<String>> cookie
                    : cookies.get(uri, Collections.emptyMap()).entrySet()) {
                if (!cookie.getValue().isEmpty()) {
                    connection.setRequestProperty(cookie.getKey(),
                            String.join("; ", cookie.getValue()));
                }
            }
            if (form != null) {
                // The encoded form bytes are zeroed after writing, so the credential copy does not
                // outlive the request.
                byte[] payload = ApiClient.query(form).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=utf-8");
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Referer", uri.toString());
                // Checked again before the body is sent, the last point before credentials go out.
                check();
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                java.util.Arrays.fill(payload, (byte) 0);
            }
            int status = connection.getResponseCode();
            // Cookies are stored for every status, including the login redirect that carries the
            // new session cookie.
            cookies.put(uri, connection.getHeaderFields());
            String location = connection.getHeaderField("Location");
            String body = "";
            // For a status of 400 or more, getInputStream would throw, so the error stream is read
            // instead; it may be null.
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (stream != null) {
                try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                        check();
                        // The 2 MiB limit is checked before each chunk is written: at 2,095,000
                        // bytes, an 8192-byte chunk would reach 2,103,192 and throws.
                        if (output.size() + read > 2 * 1024 * 1024) {
                            throw new ApiClient.ApiException(status, "response_too_large");
                        }
                        output.write(chunk, 0, read);
                    }
                    body = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            // A cancel that arrives during the read is reported instead of returning the response.
            check();
            return new Response(status, body, location == null ? "" : location);
        } finally {
            connection.disconnect();
        }
    }

    private static final class Response {
        final int status;
        final String body;
        final String location;

        Response(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }
}
