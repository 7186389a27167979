package chat.chipter.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Process-wide incoming-call state. Ringing calls found on the server get a ticket kept in the
 * "incoming-call" preferences under the session stamp. HTTP runs on one worker thread; state,
 * observers and every callback stay on the main thread.
 */
final class IncomingCallCoordinator {
    interface Result { void complete(boolean ok); }

    interface Observer {
        void incoming(Preview preview, boolean recovered);
        void cleared();
    }

    static final class Preview {
        final IncomingCallRecord call;
        final String stamp;
        final String ticket;

        Preview(IncomingCallRecord call, String stamp, String ticket) {
            this.call = call;
            this.stamp = stamp;
            this.ticket = ticket;
        }
    }

    private static IncomingCallCoordinator instance;
    private final Context context;
    private final SharedPreferences tickets;
    private final SharedPreferences session;
    private final IncomingCallNotifications notifications;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "chipter-incoming-calls");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Observer> observers = new LinkedHashSet<>();
    /** Call ids dismissed here, kept until the call expires, so a refresh does not ring again. */
    private final Map<String, Long> dismissed = new HashMap<>();
    /** Worker thread only: the client and the session stamp it was bound under. */
    private final ApiClient api = new ApiClient();
    private String bound = "";
    private final IncomingCallActions.Transport transport = new IncomingCallActions.Transport() {
        @Override public JSONObject get(String path) throws Exception { return api.get(path); }
        @Override public JSONObject post(String path, JSONObject payload) throws Exception {
            return api.post(path, payload);
        }
    };
    /** Bumped by clear and suspend: results in flight and screen claims made before are dropped. */
    private volatile long generation;
    private volatile boolean suspended;
    private boolean discovering;
    private boolean again;

    private IncomingCallCoordinator(Context context) {
        this.context = context;
        tickets = context.getSharedPreferences("incoming-call", Context.MODE_PRIVATE);
        session = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        notifications = new IncomingCallNotifications(context);
    }

    static synchronized IncomingCallCoordinator get(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new IncomingCallCoordinator(application);
        }
        return instance;
    }

    private static long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** SHA-256 of the stored session's iv and ciphertext, so it changes on every login and logout. */
    String sessionStamp() {
        String iv = session.getString("iv", null);
        String ciphertext = session.getString("ciphertext", null);
        if (iv == null || ciphertext == null) return "";
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                    .digest((iv + ":" + ciphertext).getBytes(StandardCharsets.UTF_8))));
        } catch (Exception unavailable) {
            return "";
        }
    }

    /** The stored call for this ticket, or null when it is unknown, expired or of another session. */
    Preview preview(String ticket) {
        if (ticket == null) return null;
        try {
            JSONObject entry = new JSONObject(tickets.getString(ticket, ""));
            JSONObject json = entry.getJSONObject("call");
            String stamp = entry.getString("stamp");
            IncomingCallRecord call = IncomingCallRecord.parse(json,
                    IncomingCallRecord.positive(json.opt("callee")), seconds(), true);
            return call == null || stamp.isEmpty() || !stamp.equals(sessionStamp())
                    ? null : new Preview(call, stamp, ticket);
        } catch (Exception unknown) {
            return null;
        }
    }

    private IncomingCallTicket ticket(String ticket) {
        Preview preview = preview(ticket);
        return preview == null ? null : new IncomingCallTicket(preview.call, preview.stamp, preview.ticket);
    }

    IncomingCallScreenLease.Authorization claimScreen(String ticket, long now) {
        IncomingCallTicket current = ticket(ticket);
        if (current == null) return null;
        IncomingCallScreenLease.Authorization authorization =
                new IncomingCallScreenLease.Authorization(current, generation, now);
        return authorization.claim(current, sessionStamp(), generation, now, seconds())
                ? authorization : null;
    }

    boolean screenCurrent(IncomingCallScreenLease.Authorization authorization, long now) {
        return authorization != null && authorization.current(ticket(authorization.ticket.ticket),
                sessionStamp(), generation, now, seconds());
    }

    void observe(Observer observer) { observers.add(observer); }

    void unobserve(Observer observer) { observers.remove(observer); }

    private void announce(Preview preview, boolean recovered) {
        for (Observer observer : new ArrayList<>(observers)) observer.incoming(preview, recovered);
    }

    private void cleared() {
        for (Observer observer : new ArrayList<>(observers)) observer.cleared();
    }

    private void remove(String ticket) {
        notifications.cancel(ticket);
        tickets.edit().remove(ticket).apply();
    }

    /** Polling: at most one discovery at a time; may be called from any thread. */
    void refresh() { main.post(() -> discover(false)); }

    /** A server event: a discovery already in flight is followed by a new one. */
    void onServerInvalidation() { main.post(() -> discover(true)); }

    private void discover(boolean invalidated) {
        if (discovering) { again |= invalidated; return; }
        String stamp = sessionStamp();
        if (suspended || stamp.isEmpty()) return;
        discovering = true;
        long expected = generation;
        worker.execute(() -> {
            IncomingCallRecord call = null;
            boolean answered = false;
            try {
                if (bind(stamp)) {
                    JSONObject response = api.get("/account/callApi?op=incoming");
                    answered = Boolean.TRUE.equals(response.opt("ok"));
                    call = IncomingCallRecord.parse(response.optJSONObject("call"),
                            api.accountId(), seconds(), true);
                }
            } catch (Exception failed) {
                answered = false;
            }
            boolean found = answered;
            IncomingCallRecord ringing = call;
            main.post(() -> {
                discovering = false;
                if (found && expected == generation && !suspended && stamp.equals(sessionStamp())) {
                    ring(ringing, stamp);
                }
                if (again) { again = false; discover(true); }
            });
        });
    }

    /** Brings the stored ticket in line with the call the server reports ringing (null: none). */
    private void ring(IncomingCallRecord call, String stamp) {
        long now = seconds();
        dismissed.values().removeIf(expires -> expires <= now);
        if (call != null && dismissed.containsKey(call.id)) call = null;
        // At most one ticket is stored: a new call replaces the previous one.
        Preview kept = null;
        boolean removed = false;
        for (String ticket : tickets.getAll().keySet()) {
            Preview stored = preview(ticket);
            if (kept == null && stored != null && stored.call.sameIdentity(call)) kept = stored;
            else { remove(ticket); removed = true; }
        }
        if (removed) cleared();
        if (call == null) return;
        try {
            if (kept != null && new JSONObject(tickets.getString(kept.ticket, ""))
                    .optBoolean("notified")) return;
            String ticket = kept != null ? kept.ticket : UUID.randomUUID().toString().replace("-", "");
            boolean shown = notifications.show(ticket, call, now);
            if (kept == null || shown) {
                tickets.edit().putString(ticket, new JSONObject().put("stamp", stamp)
                        .put("call", call.json()).put("notified", shown).toString()).apply();
            }
            // Without an Android notification the app's own prompt announces the call; a later
            // successful notification reports it as recovered.
            Preview preview = kept != null ? kept : new Preview(call, stamp, ticket);
            if (!shown) announce(preview, false);
            else if (kept != null) announce(preview, true);
        } catch (Exception ignored) {
        }
    }

    /** Worker thread: binds the client to the stored session that the stamp names. */
    private boolean bind(String stamp) throws Exception {
        if (!stamp.equals(bound)) {
            api.clearSession();
            bound = "";
            JSONObject saved = new SessionStore(context).load();
            if (saved == null || !stamp.equals(sessionStamp())) return false;
            api.setSession(saved.getLong("accountId"), saved.getString("accessToken"));
            bound = stamp;
        }
        return true;
    }

    private boolean current(long expected, String stamp, long callee) {
        return expected == generation && !suspended && stamp.equals(sessionStamp())
                && api.accountId() == callee;
    }

    void validateRinging(String id, long caller, String mode, long callee, String stamp, Result result) {
        check(id, caller, mode, callee, stamp, false, result);
    }

    void decline(String id, long caller, String mode, long callee, String stamp, Result result) {
        check(id, caller, mode, callee, stamp, true, result);
    }

    /** Declines the ticket's call on the server; done always runs once, on the main thread. */
    void declineTicket(String ticket, Runnable done) {
        Preview preview = preview(ticket);
        if (preview == null) { main.post(done); return; }
        decline(preview.call.id, preview.call.caller, preview.call.mode, preview.call.callee,
                preview.stamp, ok -> done.run());
    }

    /** Validates (or rejects) the ringing call with the server; the result comes on the main thread. */
    private void check(String id, long caller, String mode, long callee, String stamp,
                       boolean reject, Result result) {
        long expected = generation;
        String currentStamp = sessionStamp();
        if (suspended || currentStamp.isEmpty() || !currentStamp.equals(stamp)) {
            main.post(() -> result.complete(false));
            return;
        }
        IncomingCallRecord probe = new IncomingCallRecord(id, caller, callee, mode, 0);
        IncomingCallRecord stored = null;
        for (String ticket : tickets.getAll().keySet()) {
            Preview preview = preview(ticket);
            if (preview != null && probe.sameIdentity(preview.call)) stored = preview.call;
        }
        IncomingCallRecord known = stored;
        IncomingCallActions.Current current = () -> current(expected, stamp, callee);
        worker.execute(() -> {
            boolean ok = false;
            try {
                if (bind(stamp)) {
                    IncomingCallRecord call = known;
                    if (call == null) {
                        // No ticket, as for a restored call screen: the server's record is checked.
                        call = IncomingCallRecord.parse(api.get("/account/callApi?id=" + id
                                + "&after=0").optJSONObject("call"), callee, seconds(), true);
                        if (!probe.sameIdentity(call)) call = null;
                    }
                    ok = call != null && (reject
                            ? IncomingCallActions.reject(transport, call, current, IncomingCallCoordinator::seconds)
                            : IncomingCallActions.validate(transport, call, current, IncomingCallCoordinator::seconds) != null);
                }
            } catch (Exception failed) {
                ok = false;
            }
            boolean confirmed = ok;
            main.post(() -> {
                boolean valid = confirmed && current.current();
                if (valid && reject) dismiss(id, stamp);
                result.complete(valid);
            });
        });
    }

    /** Drops the call's ticket and notification and keeps it from ringing again. */
    void dismiss(String id, String stamp) {
        String currentStamp = sessionStamp();
        if (currentStamp.isEmpty() || !currentStamp.equals(stamp)) return;
        long expires = seconds() + 3600;
        boolean removed = false;
        for (String ticket : tickets.getAll().keySet()) {
            Preview stored = preview(ticket);
            if (stored == null || !stored.call.id.equals(id)) continue;
            expires = stored.call.expires;
            remove(ticket);
            removed = true;
        }
        dismissed.put(id, expires);
        if (removed) cleared();
    }

    void clear() {
        generation++;
        for (String ticket : tickets.getAll().keySet()) notifications.cancel(ticket);
        tickets.edit().clear().apply();
        dismissed.clear();
        cleared();
    }

    /** Logout in progress: no discovery and no prompts until resume. */
    void suspend() {
        suspended = true;
        generation++;
    }

    void resume() {
        suspended = false;
        refresh();
    }
}
