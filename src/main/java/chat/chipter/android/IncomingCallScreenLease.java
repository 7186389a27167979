package chat.chipter.android;

/** Single-use screen authorization lifecycle for one full-screen attempt. */
final class IncomingCallScreenLease {
    /** Verified ticket reference bound to one owner; it can be claimed only once. */
    static final class Authorization {
        static final long MAX_AGE = 15_000L;

        final IncomingCallTicket ticket;
        final long owner;
        final long validatedAt;
        private boolean claimed;

        Authorization(IncomingCallTicket ticket, long owner, long validatedAt) {
            this.ticket = ticket;
            this.owner = owner;
            this.validatedAt = validatedAt;
        }

        /**
         * Synchronized so concurrent callers cannot both see claimed as false. Nothing resets
         * claimed, so each Authorization succeeds at most once.
         */
        synchronized boolean claim(IncomingCallTicket current, String stamp,
                                   long currentOwner, long now, long minimumExpiry) {
            if (!claimed && current(current, stamp, currentOwner, now, minimumExpiry)) {
                claimed = true;
                return true;
            }
            return false;
        }

        /**
         * Rejects a clock that moved backwards. With validatedAt 1000, now 15999 passes but 16000
         * fails, since the age of 15000 is not below MAX_AGE.
         */
        boolean current(IncomingCallTicket current, String stamp,
                        long currentOwner, long now, long minimumExpiry) {
            // Valid only for the same owner, within MAX_AGE of validation, unexpired and for the same call.
            return ticket != null && owner == currentOwner && validatedAt >= 0
                    && now >= validatedAt && now - validatedAt < MAX_AGE
                    && ticket.call.expires > minimumExpiry
                    && current != null && current.call.expires > minimumExpiry
                    && ticket.ticket.equals(current.ticket) && ticket.stamp.equals(stamp)
                    && current.stamp.equals(stamp) && ticket.call.sameIdentity(current.call);
        }
    }

    final IncomingCallTicket original;
    private long revision;
    private boolean verified;

    IncomingCallScreenLease(IncomingCallTicket original) {
        this.original = original;
    }

    /** True for a well-formed stamp that differs from the previous one. */
    static boolean firstPresentation(String stamp, String previousStamp) {
        // The stamp must be exactly 32 lowercase hex characters. A null previousStamp never equals
        // a stamp, so any well-formed stamp then counts as first.
        return stamp != null && stamp.matches("[a-f0-9]{32}") && !stamp.equals(previousStamp);
    }

    /** Start a new attempt: old activation tokens become stale and the new one starts unverified. */
    long begin() {
        verified = false;
        // The returned value is the token later passed to verify; any later begin or revoke makes
        // it stale.
        return ++revision;
    }

    /** Fresh read-only check that the lease is verified and still matches. */
    boolean live(IncomingCallTicket current, String stamp, long now) {
        return verified && matches(current, stamp, now);
    }

    /** Both tickets must accept each other and describe the same call. */
    boolean matches(IncomingCallTicket current, String stamp, long now) {
        return original != null && current != null
                && original.matches(current.ticket, stamp, now)
                && current.matches(original.ticket, stamp, now)
                && original.call.sameIdentity(current.call);
    }

    /** Permanently prevent any still-pending UI callback from activating. */
    void revoke() {
        verified = false;
        revision++;
    }

    /** Install the verified generation only if the reservation is still current. */
    boolean verify(long activationRevision, IncomingCallTicket current, String stamp,
                   long now, boolean direct) {
        // A mismatch means begin or revoke ran after this activation was reserved, so the existing
        // verified state is left unchanged.
        if (activationRevision != revision) return false;
        // A non-direct activation clears verified even when the tickets match.
        verified = direct && matches(current, stamp, now);
        return verified;
    }

    /** All flags must hold, importance must be high and the revision gap must be positive and at most 3600. */
    static boolean eligible(boolean visibleState, boolean personalMessages, int importance,
                            boolean screenEnabled, long revision, long servicedRevision) {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH. For servicedRevision 1400, revision
        // 5000 is accepted and 5001 is not.
        return visibleState && personalMessages && importance >= 4 && screenEnabled
                && revision > servicedRevision && revision - servicedRevision <= 3_600L;
    }
}
