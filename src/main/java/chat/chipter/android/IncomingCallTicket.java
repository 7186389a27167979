package chat.chipter.android;

/** One stored incoming call: the call, the session stamp it was found under, and its ticket. */
final class IncomingCallTicket {
    final IncomingCallRecord call;
    final String stamp;
    final String ticket;

    IncomingCallTicket(IncomingCallRecord call, String stamp, String ticket) {
        this.call = call;
        this.stamp = stamp;
        this.ticket = ticket;
    }

    /** Same ticket under the same non-empty session stamp, and the call not expired at now (seconds). */
    boolean matches(String ticket, String stamp, long now) {
        return this.ticket.equals(ticket) && stamp != null && !stamp.isEmpty()
                && this.stamp.equals(stamp) && call.expires > now;
    }
}
