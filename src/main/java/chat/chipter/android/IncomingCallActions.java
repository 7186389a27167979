/*
 * Rejects an incoming call in two steps: it first re-fetches the call from the server and checks
 * it against the local ticket, then posts a reject and checks the fields the server echoes back.
 * The server calls, a current() check and the time source are passed in. current() is checked
 * again after each network call, so work stops as soon as it returns false.
 */
package chat.chipter.android;

import org.json.JSONObject;

final class IncomingCallActions {
    interface Transport {
        JSONObject get(String path) throws Exception;

        JSONObject post(String path, JSONObject payload) throws Exception;
    }

    interface Current {
        boolean current();
    }

    interface Clock {
        long seconds();
    }

    static boolean reject(Transport transport, IncomingCallRecord ticket, Current current,
            Clock clock) throws Exception {
        IncomingCallRecord proof = validate(transport, ticket, current, clock);
        // Expiry is checked again against the fetched record, whose expires value may differ from
        // the ticket's.
        if (proof == null || !current.current() || proof.expires <= clock.seconds()) {
            return false;
        }
        JSONObject response = transport.post("/account/callApi",
                new JSONObject().put("op", "reject").put("id", proof.id));
        // Success needs the server to echo the same id, caller, callee and mode with state
        // rejected. Any missing or mismatched field returns false.
        return current.current()
                && Boolean.TRUE.equals(response.opt("ok"))
                && proof.id.equals(response.opt("id"))
                && proof.caller == IncomingCallRecord.positive(response.opt("caller"))
                && proof.callee == IncomingCallRecord.positive(response.opt("callee"))
                && proof.mode.equals(response.opt("mode"))
                && "rejected".equals(response.opt("state"));
    }

    static IncomingCallRecord validate(Transport transport, IncomingCallRecord ticket,
            Current current, Clock clock) throws Exception {
        // Re-parsing the ticket's own JSON in ringing mode applies all of parse's checks to it
        // before any network call.
        if (ticket == null
                || IncomingCallRecord.parse(ticket.json(), ticket.callee, clock.seconds(), true) == null
                || !current.current() || ticket.expires <= clock.seconds()) {
            return null;
        }
        JSONObject response = transport.get("/account/callApi?id=" + ticket.id + "&after=0");
        if (!current.current() || !Boolean.TRUE.equals(response.opt("ok"))) {
            return null;
        }
        IncomingCallRecord proof = IncomingCallRecord.parse(
                response.optJSONObject("call"), ticket.callee, clock.seconds(), true);
        // The server copy is returned only if its id, caller, callee and mode equal the ticket's.
        // Expires may differ.
        return ticket.sameIdentity(proof) ? proof : null;
    }
}
