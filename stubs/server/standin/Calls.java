// Part of the stand-in for the app's server, which can't be had (README, stubs/): the endpoints of
// calls, /account/callApi except op=events (Events). Their state lives here, in static fields.
// No media passes here: the two parties' offer, answer and ICE signals wait in their call until
// the other party's poll fetches them.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Calls {
    /** Seconds a call rings before it times out. */
    private static final long RING = 60;

    private static final class Call {
        final String id = Store.hex(16);
        long caller;
        long callee;
        String mode;
        String state = "ringing";
        long expires = Store.now() + RING;
        String nonce;
        /** {seq, sender, kind, payload}, seq = index + 1. */
        final List<Object[]> signals = new ArrayList<>();
        final Set<String> nonces = new HashSet<>();

        boolean live() {
            return state.equals("ringing") || state.equals("accepted");
        }

        /** The call object; the request nonce goes to its caller only. */
        Map<String, Object> json(long viewer) {
            Map<String, Object> call = Json.obj("id", id, "caller", caller, "callee", callee, "mode", mode,
                    "state", state, "expires", expires);
            if (viewer == caller) call.put("requestNonce", nonce);
            return call;
        }
    }

    private static final Map<String, Call> calls = new LinkedHashMap<>();
    /** caller + ":" + nonce → call id, so a resent start returns the same call. */
    private static final Map<String, String> starts = new HashMap<>();

    static void register(Router router) {
        router.on("/account/callApi", Calls::poll);
        router.on("/account/callApi", "ice", Calls::ice);
        router.on("/account/callApi", "start", Calls::start);
        router.on("/account/callApi", "accept", Calls::accept);
        router.on("/account/callApi", "reject", Calls::reject);
        router.on("/account/callApi", "end", Calls::end);
        router.on("/account/callApi", "signal", Calls::signal);
        router.on("/account/callApi", "incoming", Calls::incoming);
        Thread timer = new Thread(() -> {
            while (true) {
                synchronized (Router.LOCK) {
                    timeouts();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }, "call-timeouts");
        timer.setDaemon(true);
        timer.start();
    }

    /** Ringing calls past their expiry time out. */
    private static void timeouts() {
        for (Call call : calls.values()) {
            if (call.state.equals("ringing") && call.expires <= Store.now()) change(call, "timeout");
        }
    }

    private static void change(Call call, String state) {
        call.state = state;
        Events.publish(call.caller, "call.changed", Json.obj());
        Events.publish(call.callee, "call.changed", Json.obj());
    }

    /** ICE servers for the next media start, valid for a little over an hour. */
    private static Response ice(Request request) {
        request.account();
        long now = Store.now();
        return Response.json(Json.obj("ok", true, "issuedAt", now, "expires", now + 4000, "iceServers", Json.list(
                Json.obj("urls", Json.list("stun:stun.chipter.chat:3478")),
                Json.obj("urls", Json.list("turn:turn.chipter.chat:3478?transport=udp",
                        "turns:turn.chipter.chat:5349?transport=tcp")))));
    }

    private static Response start(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        long user = Json.lng(body.get("user"));
        String mode = Json.str(body.get("mode"));
        String nonce = Json.str(body.get("nonce"));
        timeouts();
        if (!nonce.matches("[a-f0-9]{32}") || !mode.equals("audio") && !mode.equals("video")) {
            throw Response.fail(400, "bad_request");
        }
        String known = starts.get(me + ":" + nonce);
        if (known != null) return reply(calls.get(known), me);
        if (user == me) throw Response.fail(400, "self_call");
        if (!Store.accounts.containsKey(user)) throw Response.fail(404, "not_found");
        for (Call other : calls.values()) {
            if (other.live() && (other.caller == me || other.callee == me || other.caller == user || other.callee == user)) {
                throw Response.fail(409, "busy");
            }
        }
        Call call = new Call();
        call.caller = me;
        call.callee = user;
        call.mode = mode;
        call.nonce = nonce;
        calls.put(call.id, call);
        starts.put(me + ":" + nonce, call.id);
        change(call, "ringing");
        return reply(call, me);
    }

    /**
     * The call with the other party's signals after `after`; with no id, the account's live
     * outgoing call, for a caller whose start reply was lost.
     */
    private static Response poll(Request request) {
        long me = request.account().id;
        if (!request.method.equals("GET")) throw Response.fail(400, "bad_request");
        timeouts();
        Call call = null;
        if (request.param("id").isEmpty()) {
            for (Call other : calls.values()) if (other.caller == me && other.live()) call = other;
        } else {
            call = party(request.param("id"), me);
        }
        List<Object> signals = new ArrayList<>();
        if (call != null) {
            for (Object[] signal : call.signals) {
                if ((long) signal[0] > request.number("after") && (long) signal[1] != me) {
                    signals.add(Json.obj("seq", signal[0], "kind", signal[2], "payload", signal[3]));
                }
            }
        }
        return Response.json(Json.obj("ok", true, "call", call == null ? null : call.json(me), "signals", signals));
    }

    private static Response accept(Request request) {
        long me = request.account().id;
        timeouts();
        Call call = party(Json.str(request.json().get("id")), me);
        if (call.callee != me || !call.mode.equals(request.json().get("mode"))) throw Response.fail(409, "conflict");
        if (call.state.equals("accepted")) return reply(call, me);
        if (!call.state.equals("ringing")) throw Response.fail(409, "not_ringing");
        call.expires = Store.now() + 3600;
        change(call, "accepted");
        return reply(call, me);
    }

    private static Response reject(Request request) {
        long me = request.account().id;
        timeouts();
        Call call = party(Json.str(request.json().get("id")), me);
        if (call.callee != me || !call.state.equals("ringing")) throw Response.fail(409, "not_ringing");
        change(call, "rejected");
        return reply(call, me);
    }

    /** Ends a live call; a call already over is returned as it is. */
    private static Response end(Request request) {
        long me = request.account().id;
        timeouts();
        Call call = party(Json.str(request.json().get("id")), me);
        if (call.live()) change(call, "ended");
        return reply(call, me);
    }

    /** Offer from the caller, answer from the callee, ICE from both; a resent nonce is kept once. */
    @SuppressWarnings("unchecked")
    private static Response signal(Request request) {
        long me = request.account().id;
        Map<String, Object> body = request.json();
        Call call = party(Json.str(body.get("id")), me);
        String kind = Json.str(body.get("kind"));
        String nonce = Json.str(body.get("nonce"));
        if (!(body.get("payload") instanceof Map) || !nonce.matches("[a-f0-9]{32}")
                || !(kind.equals("ice") || kind.equals("offer") && me == call.caller || kind.equals("answer") && me == call.callee)) {
            throw Response.fail(400, "bad_request");
        }
        if (!call.state.equals("accepted")) throw Response.fail(409, "not_accepted");
        if (call.nonces.add(nonce)) {
            call.signals.add(new Object[]{(long) call.signals.size() + 1, me, kind, (Map<String, Object>) body.get("payload")});
        }
        return Response.json(Json.obj("ok", true));
    }

    /** The newest call ringing for this account, or null. */
    private static Response incoming(Request request) {
        long me = request.account().id;
        timeouts();
        Call ringing = null;
        for (Call call : calls.values()) if (call.callee == me && call.state.equals("ringing")) ringing = call;
        return Response.json(Json.obj("ok", true, "call", ringing == null ? null : ringing.json(me)));
    }

    /** The call of this id with the account as a party; 404 otherwise (403 would end the client's session). */
    private static Call party(String id, long me) {
        Call call = calls.get(id);
        if (call == null || call.caller != me && call.callee != me) throw Response.fail(404, "not_found");
        return call;
    }

    private static Response reply(Call call, long me) {
        Map<String, Object> json = call.json(me);
        json.put("ok", true);
        return Response.json(json);
    }
}
