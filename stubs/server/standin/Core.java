// Part of the stand-in for the app's server, which can't be had (README, stubs/): the core
// endpoints. The HTML sign-in, sign-up and e-mail code flow on https://messenger.example (cookie
// session, then the API token in the home page's c4-config), the profile, bootstrap and
// account.logOut.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Core {
    private static final String COOKIE = "_session";
    /** A post whose authenticity_token is not its session's. */
    private static final String EXPIRED = "<p class=\"message error\">The form has expired. Reload the page.</p>";

    static void register(Router router) {
        router.on("/login", request -> form(request, false));
        router.on("/signup", request -> form(request, true));
        router.on("/verify", Core::verify);
        router.on("/", Core::home);
        router.on("/account/previewApi", "profile", Core::profile);
        router.on("/account/nativeAppApi", "bootstrap", Core::bootstrap);
        router.method("account.logOut", Core::logOut);
    }

    /** The login or sign-up page, and its form post; a success starts a new signed-in session. */
    private static Response form(Request request, boolean register) {
        Store.Session session = Store.sessions.get(request.cookie(COOKIE));
        if (request.method.equals("GET")) {
            if (session == null) session = open(0);
            return cookie(Response.html(200, form(register, session, "")), session);
        }
        Map<String, String> fields = request.form();
        if (session == null || !session.csrf.equals(fields.get("authenticity_token"))) {
            return Response.html(422, page(EXPIRED));
        }
        Store.Account account;
        if (register) {
            String fullname = fields.getOrDefault("fullname", "").trim();
            String username = fields.getOrDefault("username", "").trim();
            String email = fields.getOrDefault("email", "").trim();
            String password = fields.getOrDefault("password", "");
            String problem = fullname.isEmpty() || fullname.codePointCount(0, fullname.length()) > 80
                    || fullname.matches("(?s).*[\\x00-\\x1f<>].*") ? "Name: 1 to 80 characters, no markup."
                    : !username.matches("[A-Za-z][A-Za-z0-9_]{4,24}") ? "Login: 5 to 25 Latin letters, digits or _, a letter first."
                    : email.getBytes(StandardCharsets.UTF_8).length > 64 || !email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
                    ? "Enter a valid e-mail address."
                    : password.codePointCount(0, password.length()) < 12 || password.getBytes(StandardCharsets.UTF_8).length > 72
                    || password.indexOf(0) >= 0 ? "Password: 12 characters or more, 72 bytes at most."
                    : Store.account(username) != null || Store.account(email) != null ? "This login or e-mail is already used."
                    : null;
            if (problem != null) return Response.html(200, form(true, session, problem));
            account = Store.create(fullname, username, email, password);
            issue(account);
        } else {
            account = Store.account(fields.getOrDefault("user_username", "").trim());
            if (account == null || !account.password.equals(fields.get("user_password"))) {
                return Response.html(200, form(false, session, "Wrong login or password."));
            }
            Store.Code code = Store.codes.get(account.id);
            if (!account.verified && (code == null || code.expires <= Store.now())) issue(account);
        }
        Store.sessions.remove(session.id);
        return cookie(Response.redirect(303, account.verified ? "/" : "/verify"), open(account.id));
    }

    /** The e-mail code page while the session's account waits for its code; redirects otherwise. */
    private static Response verify(Request request) {
        Store.Session session = Store.sessions.get(request.cookie(COOKIE));
        Store.Account account = session == null ? null : Store.accounts.get(session.account);
        if (account == null) return Response.redirect(303, "/login");
        if (account.verified) return Response.redirect(303, "/");
        if (request.method.equals("GET")) return verification(session, account, false);
        Map<String, String> fields = request.form();
        if (!session.csrf.equals(fields.get("authenticity_token"))) {
            return Response.html(422, page(EXPIRED));
        }
        Store.Code code = Store.codes.get(account.id);
        if ("code".equals(fields.get("verify_action"))) {
            if (code == null || code.expires <= Store.now() || !code.value.equals(fields.get("verification_code"))) {
                return verification(session, account, true);
            }
            account.verified = true;
            Store.codes.remove(account.id);
            return Response.redirect(303, "/");
        }
        if ("resend".equals(fields.get("verify_action")) && (code == null || code.resend <= Store.now())) issue(account);
        return verification(session, account, false);
    }

    /** The home page; for a signed-in session its c4-config holds the user and the session's API token. */
    private static Response home(Request request) {
        Store.Session session = Store.sessions.get(request.cookie(COOKIE));
        Store.Account account = session == null ? null : Store.accounts.get(session.account);
        if (account == null) return Response.redirect(302, "/login");
        if (!account.verified) return Response.redirect(302, "/verify");
        if (!Store.tokens.containsKey(session.token)) session.token = Store.mint(account.id);
        return Response.html(200, page("<script id=\"c4-config\" type=\"application/json\">"
                + Json.write(Json.obj("user", account.id, "accessToken", session.token)) + "</script>"));
    }

    private static Response profile(Request request) {
        request.account();
        Store.Account user = Store.accounts.get(request.number("user"));
        if (user == null) throw Response.fail(404, "not_found");
        return Response.json(Json.obj("ok", true, "profile", user.profile()));
    }

    /** The release this server runs; "web56" is the market. */
    private static Response bootstrap(Request request) {
        request.account();
        return Response.json(Json.obj("ok", true,
                "release", Json.obj("channel", "stable", "build", "0.1", "features", Json.list("web56"))));
    }

    private static Response logOut(Request request) {
        request.formAccount();
        Store.revoke(request.form().get("accessToken"));
        return Response.json(Json.obj("error", false));
    }

    /** A new code for the account, "sent" by printing it where a test or a person reads it. */
    private static void issue(Store.Account account) {
        Store.Code code = new Store.Code();
        Store.codes.put(account.id, code);
        System.out.println("verification code for " + account.email + ": " + code.value);
    }

    private static Store.Session open(long account) {
        Store.Session session = new Store.Session();
        session.account = account;
        Store.sessions.put(session.id, session);
        return session;
    }

    private static Response cookie(Response response, Store.Session session) {
        return response.header("Set-Cookie", COOKIE + "=" + session.id + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    }

    private static String form(boolean register, Store.Session session, String problem) {
        String action = register ? "/signup?locale=uk" : "/login?locale=uk";
        String fields = register
                ? "<input name=\"fullname\"><input name=\"username\"><input name=\"email\" type=\"email\">"
                + "<input name=\"password\" type=\"password\">"
                : "<input name=\"user_username\"><input name=\"user_password\" type=\"password\">"
                + "<input name=\"remember\" type=\"checkbox\" value=\"1\">";
        return page((problem.isEmpty() ? "" : "<p class=\"message error\">" + escape(problem) + "</p>")
                + "<form method=\"post\" action=\"" + action + "\">"
                + "<input type=\"hidden\" name=\"authenticity_token\" value=\"" + session.csrf + "\">"
                + fields + "<button>" + (register ? "Sign up" : "Sign in") + "</button></form>");
    }

    private static Response verification(Store.Session session, Store.Account account, boolean refused) {
        Store.Code code = Store.codes.get(account.id);
        long remaining = code == null ? 0 : Math.max(0, code.expires - Store.now());
        long cooldown = code == null ? 0 : Math.max(0, code.resend - Store.now());
        int at = account.email.lastIndexOf('@');
        String masked = account.email.substring(0, Math.min(2, at)) + "***" + account.email.substring(at);
        return Response.html(200, page("<div class=\"verify\" data-remaining=\"" + remaining + "\" data-cooldown=\"" + cooldown + "\">"
                + "<p>We sent a code to <strong>" + escape(masked) + "</strong>.</p>"
                + (refused ? "<p class=\"message error\">The code was not accepted or has expired.</p>" : "")
                + "<form method=\"post\" action=\"/verify?locale=uk\">"
                + "<input type=\"hidden\" name=\"authenticity_token\" value=\"" + session.csrf + "\">"
                + "<input name=\"verification_code\" inputmode=\"numeric\">"
                + "<button name=\"verify_action\" value=\"code\">Confirm</button>"
                + "<button name=\"verify_action\" value=\"resend\">Send again</button></form></div>"));
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html lang=\"uk\"><head><meta charset=\"utf-8\"><title>Chipter</title></head><body>"
                + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
