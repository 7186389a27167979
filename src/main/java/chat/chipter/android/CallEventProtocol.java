/*
 * Checks each server-sent event for one account and turns it into an Action telling the caller
 * what to do. A "ready" event must come first. It sets the stored position (epoch, sequence) from
 * its cursor. Later events that carry a cursor must keep that epoch, and those whose sequence does
 * not move forward are ignored. Control events are handled even before ready. disconnected()
 * requires a new ready, and clearCursor() also forgets the position so that ready is taken without
 * a replay check.
 */
package chat.chipter.android;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class CallEventProtocol {
    enum Action {NONE, REFRESH, EXPIRED, DISABLED, RECONNECT}

    // epoch (12 hex chars) : account id : sequence number
    private static final Pattern CURSOR = Pattern.compile("([a-f0-9]{12}):([1-9][0-9]{0,14}):(0|[1-9][0-9]{0,14})");
    private final long account;
    private final boolean allEvents;
    private String cursor = "";
    private String epoch = "";
    private long sequence;
    private boolean ready;

    CallEventProtocol(long accountId) {this(accountId, false);}

    CallEventProtocol(long accountId, boolean allNotificationEvents) {
        // The range matches the cursor's account field of at most 15 digits, so any account
        // accepted here can appear in a cursor.
        if (accountId <= 0 || accountId > 999_999_999_999_999L) throw new IllegalArgumentException("Account");
        this.account = accountId;
        this.allEvents = allNotificationEvents;
    }

    // Rejects oversized payloads and nesting deeper than 16 levels before handing them to the JSON parser.
    private static void boundedJson(String data) throws IOException {
        if (data == null || data.length() > 16_384) throw new IOException("Event JSON limit");
        // Brackets inside JSON strings are not counted; escaped tracks a backslash so that a quote
        // written as \" does not end the string.
        boolean string = false;
        boolean escaped = false;
        int depth = 0;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (string) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') string = false;
            } else if (c == '"') string = true;
            else if (c == '{' || c == '[') {
                // The 17th unclosed '{' or '[' fails, for example a '[' nested seventeen deep.
                if (++depth > 16) throw new IOException("Event JSON depth");
            } else if (c == '}' || c == ']') if (--depth < 0) throw new IOException("Event JSON depth");
        }
    }

    private static final class Position {
        final String raw;
        final String epoch;
        final long sequence;

        Position(String raw, String epoch, long sequence) {
            this.raw = raw;
            this.epoch = epoch;
            this.sequence = sequence;
        }
    }

    private Position parse(String raw) throws IOException {
        Matcher match = CURSOR.matcher(raw == null ? "" : raw);
        // Both numeric groups have at most 15 digits, so Long.parseLong cannot overflow.
        if (!match.matches() || Long.parseLong(match.group(2)) != account) throw new IOException("Invalid event cursor");
        return new Position(raw, match.group(1), Long.parseLong(match.group(3)));
    }

    private void position(Position position) {
        cursor = position.raw;
        epoch = position.epoch;
        sequence = position.sequence;
    }

    Action accept(String type, String cursorValue, String json) throws IOException {
        boundedJson(json);
        // Any failure while handling the event is reported as a single generic error.
        try {
            final JSONObject payload = new JSONObject(json);
            // These checks run before the ready check, so these events are accepted even before
            // ready.
            if (type.equals("expired") || type.equals("disabled") || type.equals("reconnect")) {
                // Control events must carry an empty object and no cursor.
                if (payload.length() != 0 || cursorValue != null) throw new IOException("Invalid event control");
                return type.equals("expired") ? Action.EXPIRED : type.equals("disabled") ? Action.DISABLED : Action.RECONNECT;
            }
            if (type.equals("ready")) {
                // user must be a JSON number whose text equals the account: for account 42, user
                // 42 passes, but "42" (a string) and 42.0 fail.
                if (ready || cursorValue != null || !(payload.opt("user") instanceof Number) ||
                        !Long.toString(account).equals(payload.opt("user").toString()) ||
                        !(payload.opt("reset") instanceof Boolean) || !(payload.opt("cursor") instanceof String))
                    throw new IOException("Invalid ready");
                Position candidate = parse(payload.optString("cursor"));
                boolean reset = payload.optBoolean("reset");
                // Unless reset is true or no cursor is held, ready must resume exactly at the
                // stored epoch and sequence, for example stored sequence 7 requires ready sequence
                // 7.
                if (!reset && !cursor.isEmpty() && (!epoch.equals(candidate.epoch) || candidate.sequence != sequence))
                    throw new IOException("Invalid ready replay");
                position(candidate);
                ready = true;
                return Action.REFRESH;
            }
            if (!ready) throw new IOException("Event before ready");
            if (type.equals("sync") && cursorValue != null) throw new IOException("Invalid sync cursor");
            Position eventPosition = cursorValue == null ? null : parse(cursorValue);
            if (eventPosition != null) {
                if (!epoch.equals(eventPosition.epoch))
                    throw new IOException("Cursor epoch changed without reset");
                // A duplicate or older sequence leaves the position unchanged and asks for
                // nothing.
                if (eventPosition.sequence <= sequence) return Action.NONE;
            }
            if (type.equals("call.changed")) {
                if (eventPosition == null || payload.length() != 0) throw new IOException("Invalid call hint");
                position(eventPosition);
                return Action.REFRESH;
            }
            // Any other event with a newer cursor still moves the position forward, even when it
            // causes no refresh.
            if (eventPosition != null) position(eventPosition);
            // Because && binds tighter than ||, sync always refreshes. The message, group, channel
            // and counters events refresh only in all-events mode and only when they carry a
            // cursor.
            if (type.equals("sync") || allEvents && eventPosition != null && (type.startsWith("message.") ||
                    type.startsWith("group.") || type.startsWith("channel.") || type.equals("counters.changed")))
                return Action.REFRESH;
            return Action.NONE;
        } catch (Exception ex) {
            throw new IOException("Invalid event JSON");
        }
    }

    void clearCursor() {
        disconnected();
        cursor = "";
        epoch = "";
        sequence = 0;
    }

    String cursor() {return cursor;}

    /**
     * The cursor is kept, so the next ready must replay from it unless it sets reset.
     */
    void disconnected() {ready = false;}
}
