/*
 * Holds one incoming call, parsed and checked from server JSON: its id, caller, callee, mode and
 * expiry in seconds. It also has helpers to write the call back to JSON and to compare two calls'
 * identity.
 */
package chat.chipter.android;

import org.json.JSONObject;

final class IncomingCallRecord {
    final String id;
    final long caller;
    final long callee;
    final String mode;
    final long expires;

    IncomingCallRecord(String id, long caller, long callee, String mode, long expires) {
        this.id = id;
        this.caller = caller;
        this.callee = callee;
        this.mode = mode;
        this.expires = expires;
    }

    /**
     * Returns null unless the id is 32 lowercase hex characters, the mode is audio or video, the
     * caller is positive and not the current user, and the call expires within the next 3600
     * seconds. With ringing set, the callee must also equal currentUser and the state must be
     * ringing. For example, now 1000 accepts expires from 1001 to 4600.
     */
    static IncomingCallRecord parse(JSONObject body, long currentUser, long now, boolean ringing) {
        if (body == null || currentUser <= 0) return null;
        Object id = body.opt("id");
        Object mode = body.opt("mode");
        long caller = positive(body.opt("caller"));
        long expires = positive(body.opt("expires"));
        // Without ringing, callee is not read and the current user is used.
        long explicitCallee = ringing ? positive(body.opt("callee")) : currentUser;
        if (!(id instanceof String) || !((String) id).matches("[a-f0-9]{32}")
                || !(mode instanceof String) || (!mode.equals("audio") && !mode.equals("video"))
                || caller <= 0 || caller == currentUser
                || explicitCallee != currentUser
                || expires <= now || expires - now > 3600) {
            return null;
        }
        if (ringing && !"ringing".equals(body.opt("state"))) return null;
        return new IncomingCallRecord((String) id, caller, currentUser, (String) mode, expires);
    }

    /**
     * Accepts an Integer, a Long or a string of up to 19 digits with no sign or leading zero.
     * Anything else, including text above Long.MAX_VALUE that fails parsing, gives 0.
     */
    static long positive(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)
                && !(value instanceof String)) return 0;
        String text = value.toString();
        if (!text.matches("[1-9][0-9]{0,18}")) return 0;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Always writes state ringing, so parse(json(), callee, now, true) accepts the result while
     * the call is unexpired.
     */
    JSONObject json() throws Exception {
        return new JSONObject().put("id", id).put("caller", caller).put("callee", callee)
                .put("mode", mode).put("expires", expires).put("state", "ringing");
    }

    /**
     * Ignores expires, so a record re-fetched with a different expiry still counts as the same
     * call.
     */
    boolean sameIdentity(IncomingCallRecord other) {
        return other != null && id.equals(other.id) && caller == other.caller
                && callee == other.callee && mode.equals(other.mode);
    }
}
