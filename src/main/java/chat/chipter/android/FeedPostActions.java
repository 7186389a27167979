/*
 * Keeps the like, comment and share controls under each personal feed post in step with the
 * server: it reads per-post counts and the user's own like into a small LRU cache, and sends a
 * reaction only after a fresh, complete read. create builds a Row bound to a Key of account, auth
 * identity, navigation identity and post. A main-thread tick, rescheduled every 180 ms while rows
 * exist, drops stale rows, renders visible ones and queues reads; pump starts those reads under a
 * per-instance cap and a process-wide permit semaphore. Reactions reserve a slot in a process-wide
 * table keyed by account and post, and while a write runs or its result is unknown, entries stay
 * cleared, uncertain and unread. Epoch counters and the table's generation let late callbacks see
 * that scope, lifecycle or write ownership changed, and drop their results.
 */
package chat.chipter.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedPostActions {
    /**
     * MAX_CACHE bounds both the summary cache and the process reservation table; MAX_QUEUE caps
     * pending read keys; MAX_READS caps in-flight reads per instance and process-wide permits;
     * MAX_WRITES caps concurrently ACTIVE reservations.
     */
    static final int MAX_CACHE = 32, MAX_QUEUE = 6, MAX_READS = 2, MAX_WRITES = 2;
    /**
     * A summary at least this old is stale: needsRead asks for a new read, render treats it as not
     * fresh, and toggle turns a tap on it into a retry.
     */
    static final long CACHE_TTL_MS = 30_000L;

    /**
     * Static, so every FeedPostActions in the process draws from the same MAX_READS permits; the
     * per-instance reads map alone would only cap one instance.
     */
    private static final Semaphore PROCESS_READ_PERMITS = new Semaphore(MAX_READS);

    /**
     * Process-wide registry of reaction writes keyed by account and post only, so a write from one
     * binding blocks reads and writes for that post from any other binding. Every method is
     * synchronized on the class, and each change bumps generation so cached entries notice it in
     * entryFor.
     */
    private static final class ProcessMutations {
        /**
         * A reservation stays here while ACTIVE and, after an unknown outcome, as UNKNOWN until
         * clearInactive removes it or a new reserve replaces it.
         */
        private static final Map<ProcessOwner, ProcessReservation> owners = new LinkedHashMap<>();
        private static long generation;

        /**
         * Returns null when canReserve refuses. Otherwise the put replaces any earlier UNKNOWN
         * reservation for the same account and post with a fresh ACTIVE one.
         */
        static synchronized ProcessReservation reserve(Key key) {
            if (!canReserve(key)) return null;
            ProcessOwner owner = new ProcessOwner(key);
            ProcessReservation reservation = new ProcessReservation(owner);
            owners.put(owner, reservation);
            generation++;
            return reservation;
        }
        /**
         * The identity check makes a late finish from a replaced or removed reservation a no-op,
         * so it cannot remove its successor. ACK and NOT_SENT drop the row; UNKNOWN keeps it as
         * UNKNOWN unless clearInactive flagged it while it was active.
         */
        static synchronized void finish(ProcessReservation reservation, int outcome) {
            if (owners.get(reservation.owner) != reservation) return;
            if (outcome != Mutation.UNKNOWN || reservation.clearWhenFinished) {
                owners.remove(reservation.owner);
            } else {
                reservation.state = ProcessReservation.UNKNOWN;
            }
            generation++;
        }
        /**
         * Lookups build a new ProcessOwner and rely on its value equality on account and post.
         */
        static synchronized boolean active(Key key) {
            ProcessReservation reservation = owners.get(new ProcessOwner(key));
            return reservation != null && reservation.state == ProcessReservation.ACTIVE;
        }
        static synchronized boolean unknown(Key key) {
            ProcessReservation reservation = owners.get(new ProcessOwner(key));
            return reservation != null && reservation.state == ProcessReservation.UNKNOWN;
        }
        /**
         * Example: with MAX_WRITES at 2 and two ACTIVE reservations for other posts, a third post
         * is refused. A new owner also needs fewer than MAX_CACHE rows, while an owner already
         * present as UNKNOWN may reserve even in a full table, because the put replaces its row
         * instead of adding one.
         */
        static synchronized boolean canReserve(Key key) {
            ProcessReservation own = owners.get(new ProcessOwner(key));
            if (own != null && own.state == ProcessReservation.ACTIVE) return false;
            int active = 0;
            for (ProcessReservation p : owners.values()) {
                if (p.state == ProcessReservation.ACTIVE) active++;
            }
            return active < MAX_WRITES && (own != null || owners.size() < MAX_CACHE);
        }
        /**
         * Drops UNKNOWN reservations of this account at once. ACTIVE ones are only flagged, so
         * finish removes them later instead of leaving them UNKNOWN. Generation moves here only if
         * something was removed.
         */
        static synchronized void clearInactive(long account) {
            if (account <= 0) return;
            boolean removed = false;
            Iterator<ProcessReservation> iterator = owners.values().iterator();
            while (iterator.hasNext()) {
                ProcessReservation reservation = iterator.next();
                if (reservation.owner.account != account) continue;
                if (reservation.state == ProcessReservation.ACTIVE) {
                    reservation.clearWhenFinished = true;
                } else {
                    iterator.remove();
                    removed = true;
                }
            }
            if (removed) generation++;
        }
        static synchronized long generation() { return generation; }
    }

    /**
     * Raised by Summary.parse when the server answers but the post is not usable; readSucceeded
     * shows it as an unavailable post instead of a failed read.
     */
    static final class Unavailable extends Exception {}

    /**
     * Value key of account and post only, so auth and navigation changes still map to the same
     * process-wide reservation.
     */
    private static final class ProcessOwner {
        final long account, post;
        ProcessOwner(Key key) {
            account = key.account;
            post = key.post;
        }
        @Override public boolean equals(Object object) {
            if (!(object instanceof ProcessOwner)) return false;
            ProcessOwner other = (ProcessOwner) object;
            return account == other.account && post == other.post;
        }
        @Override public int hashCode() { return Objects.hash(account, post); }
    }

    /**
     * state is ACTIVE from reserve until finish, then UNKNOWN if the outcome could not be
     * confirmed; clearWhenFinished is set by clearInactive.
     */
    private static final class ProcessReservation {
        static final int ACTIVE = 0, UNKNOWN = 1;
        final ProcessOwner owner;
        int state = ACTIVE;
        boolean clearWhenFinished;
        ProcessReservation(ProcessOwner owner) { this.owner = owner; }
    }

    /**
     * Identity of cache entries and rows. auth and navigation are included, so a new session or
     * navigation gets fresh entries even for the same post.
     */
    static final class Key {
        final long account, auth, navigation, post;
        Key(long account, long auth, long navigation, long post) {
            this.account = account; this.auth = auth; this.navigation = navigation; this.post = post;
        }
        @Override public boolean equals(Object object) {
            if (!(object instanceof Key)) return false;
            Key other = (Key) object;
            return account == other.account && auth == other.auth && navigation == other.navigation
                    && post == other.post;
        }
        @Override public int hashCode() { return Objects.hash(account, auth, navigation, post); }
    }

    /**
     * Key of the per-instance mutations map. It leaves out navigation, so one write per account,
     * auth and post is tracked across navigation changes.
     */
    static final class MutationOwner {
        final long account, auth, post;
        MutationOwner(Key key) { account = key.account; auth = key.auth; post = key.post; }
        @Override public boolean equals(Object object) {
            if (!(object instanceof MutationOwner)) return false;
            MutationOwner other = (MutationOwner) object;
            return account == other.account && auth == other.auth && post == other.post;
        }
        @Override public int hashCode() { return Objects.hash(account, auth, post); }
    }

    /**
     * Each boxed field is null when the server value fails exact parsing; complete() requires
     * every field except canonicalUrl.
     */
    static final class Summary {
        final Long likes, comments, reposts;
        final Boolean myLike;
        final Integer myLikeType; final String canonicalUrl;
        Summary(Long likes, Long comments, Long reposts, Boolean myLike, Integer myLikeType, String canonicalUrl) {
            this.likes = likes; this.comments = comments; this.reposts = reposts;
            this.myLike = myLike; this.myLikeType = myLikeType; this.canonicalUrl = canonicalUrl;
        }
        boolean complete() {
            return likes != null && comments != null && reposts != null && myLike != null && myLikeType != null;
        }
        /**
         * Example: items [{"id":42,"likesCount":3,...}] for post 42 parses, and "id":"42" does too
         * because strings are accepted. A missing items array is a JSONException, counted as a
         * failure. Zero or two rows, a wrong id, or removeAt with anything other than an exact 0
         * raise Unavailable.
         */
        static Summary parse(long post, JSONObject object) throws Exception {
            JSONArray items = object.optJSONArray("items");
            if (items == null) throw new JSONException("Missing personal post rows");
            if (items.length() != 1) throw new Unavailable();
            JSONObject item = items.optJSONObject(0);
            if (item == null || !Long.valueOf(post).equals(exactNonnegativeLong(item.opt("id")))) {
                throw new Unavailable();
            }
            if (item.has("removeAt") && !Long.valueOf(0L).equals(exactNonnegativeLong(item.opt("removeAt")))) {
                throw new Unavailable();
            }
            // A myLikeType above Integer.MAX_VALUE becomes null, making the summary incomplete
            // instead of wrapping in intValue.
            Long type = exactNonnegativeLong(item.opt("myLikeType"));
            return new Summary(exactNonnegativeLong(item.opt("likesCount")),
                    exactNonnegativeLong(item.opt("commentsCount")), exactNonnegativeLong(item.opt("rePostsCount")),
                    exactFlag(item.opt("myLike")),
                    type != null && type <= Integer.MAX_VALUE ? Integer.valueOf(type.intValue()) : null,
                    canonicalUrl(post, item.opt("fromUserUsername")));
        }
    }

    /**
     * Mutable per-Key state touched only on the main thread. revision grows on each invalidate, so
     * an in-flight Read can see that its result belongs to older state. processGeneration records
     * the table generation at the last reset. fingerprint identifies the feed payload this entry
     * was built for.
     */
    static final class Entry {
        Summary summary; long readAt, revision; boolean readWanted = true;
        /**
         * failed means the last read errored, was incomplete or followed an unknown write;
         * unavailable means the server hid the post; uncertain means a write is active or unknown;
         * manualReconcile marks a user-requested re-read after an unknown outcome;
         * manuallyReviewed means that read came back complete.
         */
        boolean failed, unavailable, uncertain, manuallyReviewed, manualReconcile;
        long processGeneration;
        String fingerprint;
        Entry(String fingerprint) { this.fingerprint = fingerprint; }
    }

    /**
     * Access-ordered (third argument true), so get refreshes recency and removeEldestEntry evicts
     * the least recently used entry once size exceeds MAX_CACHE.
     */
    static final class SummaryCache extends LinkedHashMap<Key, Entry> {
        SummaryCache() { super(MAX_CACHE + 1, 0.75f, true); }
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Entry> eldest) {
            return size() > MAX_CACHE;
        }
    }

    static final class ReadQueue {
        final ArrayDeque<Key> keys = new ArrayDeque<>();
        /**
         * A key already queued reports true without a second copy; a full queue reports false.
         * contains is a linear scan bounded by MAX_QUEUE.
         */
        boolean offer(Key key) {
            if (keys.contains(key)) return true;
            if (keys.size() >= MAX_QUEUE) return false;
            keys.addLast(key);
            return true;
        }
        void clear() { keys.clear(); }
    }

    /**
     * The row is held weakly so pending network work does not keep a dropped Row alive. epoch
     * snapshots requestEpoch for comparison in callbacks.
     */
    private abstract static class Request {
        final Key key; Entry entry; final WeakReference<Row> owner; final long epoch;
        Future<?> future;
        Request(Key key, Entry entry, Row owner, long epoch) {
            this.key = key; this.entry = entry; this.owner = new WeakReference<>(owner); this.epoch = epoch;
        }
    }

    /**
     * started settles a race between the worker and cancelRequests, since only one side wins the
     * compare-and-set. holdsSlot makes the permit release happen once. revision,
     * manualReconciliation and processGeneration are creation-time snapshots that readSucceeded
     * compares.
     */
    static final class Read extends Request {
        final AtomicBoolean started = new AtomicBoolean();
        final AtomicBoolean holdsSlot = new AtomicBoolean(true);
        final long revision; final boolean manualReconciliation; final long processGeneration;
        Read(Key key, Entry entry, Row owner, long epoch) {
            super(key, entry, owner, epoch);
            revision = entry.revision;
            manualReconciliation = entry.manualReconcile;
            processGeneration = ProcessMutations.generation();
        }
    }

    /**
     * outcome is NOT_SENT if the worker never reached the network, ACK on an acknowledged
     * reaction, and UNKNOWN when the call was attempted but not acknowledged. Worker-written
     * fields are volatile; finalized is touched only on the main thread.
     */
    static final class Mutation extends Request {
        static final int NOT_SENT = 0, ACK = 1, UNKNOWN = 2;
        final AtomicBoolean started = new AtomicBoolean();
        final MutationOwner actor; final ProcessReservation reservation;
        volatile boolean networkAttempted, finished;
        volatile int outcome = NOT_SENT; boolean finalized;
        Mutation(Key key, Entry entry, Row owner, long epoch, ProcessReservation reservation) {
            super(key, entry, owner, epoch);
            actor = new MutationOwner(key);
            this.reservation = reservation;
        }
    }

    private final MainActivity host;
    /**
     * Tick, finish and pump callbacks run on the UI thread, so the instance maps below are only
     * touched there and need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so views the feed drops can be collected; the tick prunes cleared references.
     */
    private final ArrayList<WeakReference<Row>> rows = new ArrayList<>();
    private final SummaryCache cache = new SummaryCache();
    private final ReadQueue queue = new ReadQueue();
    private final Map<Key, Read> reads = new LinkedHashMap<>();
    /**
     * At most one mutation per MutationOwner. Removed in mutationWorkerFinished, or in
     * clearPrivateMemory once finished.
     */
    private final Map<MutationOwner, Mutation> mutations = new LinkedHashMap<>();
    private final Semaphore readPermits = PROCESS_READ_PERMITS;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            tickScheduled = false;
            // While inactive or in the background the tick does not reschedule; onStart, create or
            // a row attach restarts it.
            if (!active || !host.isForeground()) return;
            if (!scopeCurrent()) { close(); return; }
            Iterator<WeakReference<Row>> iterator = rows.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next().get();
                // A row once attached and now detached counts as gone, but a row never attached is
                // kept, so freshly created rows survive until they reach the window.
                if (row == null || !bindingCurrent(row) || row.wasAttached && !row.root.isAttachedToWindow()) {
                    iterator.remove();
                    continue;
                }
                if (row.root.isAttachedToWindow()) row.wasAttached = true;
                if (visible(row)) {
                    Entry entry = entryFor(row);
                    render(row);
                    // Only visible rows whose entry needs a read and whose owner allows one are
                    // queued; a key already reading is skipped.
                    if (needsRead(entry) && canRead(row.key, entry)
                            && !reads.containsKey(row.key)) queue.offer(row.key);
                }
            }
            pump();
            scheduleTick();
        }
    };

    /**
     * Scope captured by create; a zero account means unbound, because scopeCurrent requires
     * account > 0. mountEpoch makes rows from before a close stale.
     */
    private long account, auth, navigation, mountEpoch;
    /**
     * Volatile because requireRequest reads it on worker threads; onStart, onStop and close bump
     * it to orphan older callbacks.
     */
    private volatile long requestEpoch;
    private volatile boolean active; private boolean tickScheduled;

    FeedPostActions(MainActivity host) {
        this.host = host;
        this.active = host.isForeground();
    }

    /**
     * Needs a user_post payload whose id equals post, else IllegalArgumentException. A changed
     * scope triggers a full close before the new scope is captured. A reused key with an unchanged
     * fingerprint keeps its cached summary, so a post scrolled back into view can show counts
     * without a new read.
     */
    View create(long post, JSONObject itemPayload) {
        if (itemPayload == null || post <= 0
                || !"user_post".equals(itemPayload.optString("source_type"))
                || !Long.valueOf(post).equals(exactNonnegativeLong(itemPayload.opt("id")))) {
            throw new IllegalArgumentException("Personal feed binding required");
        }
        if (!scopeCurrent()) {
            // close zeroes the scope and bumps mountEpoch, so every older row fails bindingCurrent
            // before the new scope is read below.
            close();
            account = host.api.accountId();
            auth = host.api.authIdentity();
            navigation = host.navigationIdentity();
            active = host.isForeground();
        }
        Key key = new Key(account, auth, navigation, post);
        String fingerprint = fingerprint(itemPayload);
        Entry entry = cache.get(key);
        if (entry == null) {
            entry = new Entry(fingerprint);
            resetForOwner(key, entry);
            cache.put(key, entry);
        } else if (!entry.fingerprint.equals(fingerprint)) {
            entry.fingerprint = fingerprint;
            // A changed payload fingerprint discards counts read for the old payload.
            resetForOwner(key, entry);
        }
        Row row = new Row(key, mountEpoch, fingerprint);
        rows.add(new WeakReference<>(row));
        render(row); scheduleTick();
        return row.root;
    }

    /**
     * The epoch bump drops callbacks begun before stop. Every cached entry is then reset, so
     * visible rows read again and uncertain flags match the current table.
     */
    void onStart() {
        if (!scopeCurrent()) { close(); return; }
        requestEpoch++;
        active = host.isForeground();
        for (Map.Entry<Key, Entry> item : cache.entrySet()) {
            resetForOwner(item.getKey(), item.getValue());
        }
        scheduleTick();
    }

    /**
     * Keeps scope, cache and rows but cancels work, empties the queue and blanks the controls, so
     * onStart can resume against the same binding.
     */
    void onStop() {
        active = false;
        requestEpoch++;
        handler.removeCallbacks(tick); tickScheduled = false; cancelRequests(); queue.clear();
        for (WeakReference<Row> reference : rows) {
            Row row = reference.get();
            if (row != null) { row.visible = false; clearRow(row); }
        }
    }

    /**
     * Full teardown: mountEpoch makes existing rows stale, and the zeroed scope forces the next
     * create to rebind.
     */
    void close() {
        active = false; requestEpoch++; mountEpoch++;
        handler.removeCallbacks(tick);
        tickScheduled = false; cancelRequests();
        for (WeakReference<Row> reference : rows) {
            Row row = reference.get(); if (row != null) { row.visible = false; clearRow(row); }
        }
        rows.clear(); cache.clear(); queue.clear();
        navigation = account = auth = 0;
    }

    void clearPrivateMemory() {
        // Captured before close zeroes account; when unbound it falls back to the API's current
        // account, and clearInactive ignores a non-positive value.
        long clearAccount = account > 0 ? account : host.api.accountId();
        close();
        ProcessMutations.clearInactive(clearAccount);
        // Only finished mutations are dropped; running ones stay so their posted
        // mutationWorkerFinished can still finalize them.
        Iterator<Mutation> iterator = mutations.values().iterator();
        while (iterator.hasNext()) if (iterator.next().finished) iterator.remove();
    }

    /**
     * False when unbound, or when the session, account, auth identity or navigation identity
     * changed since create captured them.
     */
    private boolean scopeCurrent() {
        return account > 0 && host.api.hasSession() && host.api.accountId() == account
                && host.api.authIdentity() == auth && host.navigationIdentity() == navigation;
    }

    /**
     * Beyond scope, the row must come from the current mount and carry the current account, auth
     * and navigation.
     */
    private boolean bindingCurrent(Row row) {
        return row.mount == mountEpoch && scopeCurrent() && row.key.account == account
                && row.key.auth == auth && row.key.navigation == navigation;
    }

    /**
     * Also stores attached and visible on the row, which requireRequest reads from worker threads.
     * getGlobalVisibleRect returns false for a view clipped fully off screen.
     */
    private boolean visible(Row row) {
        boolean value = active && host.isForeground() && bindingCurrent(row)
                && row.root.isAttachedToWindow() && row.root.isShown() && row.root.getGlobalVisibleRect(new Rect());
        row.attached = row.root.isAttachedToWindow(); row.visible = value;
        return value;
    }

    /**
     * Several rows can share one key when the same post is bound twice; the first visible one
     * wins.
     */
    private Row visibleRow(Key key) {
        for (WeakReference<Row> reference : rows) {
            Row row = reference.get();
            if (row != null && row.key.equals(key) && visible(row)) return row;
        }
        return null;
    }

    /**
     * Rebuilds an entry the LRU evicted, using the row's fingerprint. It resets the entry when the
     * process generation moved, for example after another instance reserved or finished a write,
     * dropping a summary read before that change.
     */
    private Entry entryFor(Row row) {
        Entry entry = cache.get(row.key);
        if (entry == null) {
            entry = new Entry(row.fingerprint);
            resetForOwner(row.key, entry);
            cache.put(row.key, entry);
        } else if (entry.processGeneration != ProcessMutations.generation()) {
            resetForOwner(row.key, entry);
        }
        return entry;
    }

    /**
     * Bumping revision makes in-flight reads for this entry discard their results. uncertain and
     * processGeneration are left to the caller.
     */
    private static void invalidate(Entry entry) {
        entry.revision++; entry.summary = null; entry.readAt = 0;
        entry.readWanted = true; entry.failed = false; entry.unavailable = false;
        entry.manualReconcile = false; entry.manuallyReviewed = false;
    }

    /**
     * With an active writer no read is wanted; with an unknown outcome the entry is also failed,
     * so needsRead stays false until the user asks for a retry.
     */
    private void resetForOwner(Key key, Entry entry) {
        invalidate(entry);
        entry.uncertain = ownerActive(key) || ownerUnknown(key);
        entry.processGeneration = ProcessMutations.generation();
        if (ownerActive(key) || ownerUnknown(key)) {
            entry.readWanted = false;
            entry.failed = ownerUnknown(key);
        }
    }

    /**
     * failed and unavailable wait for an explicit retry. Otherwise a read runs when requested or
     * once a summary passes the TTL; an entry with no summary and readWanted false does not read.
     */
    private boolean needsRead(Entry entry) {
        if (entry.failed || entry.unavailable) return false;
        if (entry.readWanted) return true;
        return entry.summary != null && SystemClock.elapsedRealtime() - entry.readAt >= CACHE_TTL_MS;
    }

    /**
     * The local unfinalized check covers the gap between the worker's ProcessMutations.finish and
     * the mutationWorkerFinished it posts to the main thread.
     */
    private boolean ownerActive(Key key) {
        Mutation mutation = mutationFor(key);
        return ProcessMutations.active(key) || mutation != null && !mutation.finalized;
    }

    private boolean ownerUnknown(Key key) {
        return ProcessMutations.unknown(key);
    }

    private boolean canRead(Key key, Entry entry) {
        // Reads wait for an active writer; an unknown outcome is only re-read on manual request.
        return !ownerActive(key) && (!ownerUnknown(key) || entry.manualReconcile);
    }

    private boolean canReserve(Key key) {
        return ProcessMutations.canReserve(key);
    }

    /**
     * Called on the worker thread, so it uses only the synchronized process table, not the
     * main-thread mutations map.
     */
    private boolean ownerActiveSnapshot(Read read) {
        return ProcessMutations.active(read.key);
    }

    private Mutation mutationFor(Key key) {
        return mutations.get(new MutationOwner(key));
    }

    /**
     * Main thread only, and effective once per mutation: replaced, unfinished or already finalized
     * ones are ignored. Every cached key with the same account, auth and post is reset regardless
     * of navigation, and re-read unless the outcome is still unknown.
     */
    private void mutationWorkerFinished(Mutation mutation) {
        if (mutations.get(mutation.actor) != mutation || !mutation.finished || mutation.finalized) return;
        mutation.finalized = true;
        // Read before removal, so the choice follows the state that finish left in the process
        // table.
        boolean unknown = ProcessMutations.unknown(mutation.key);
        mutations.remove(mutation.actor);
        ArrayList<Key> affected = new ArrayList<>();
        for (Key key : cache.keySet()) {
            if (mutation.actor.equals(new MutationOwner(key))) affected.add(key);
        }
        for (Key key : affected) {
            resetForOwner(key, cache.get(key));
            if (!unknown) queue.offer(key);
            renderVisible(key);
        }
        // References are dropped so the finished request holds neither entry, row nor future.
        mutation.entry = null;
        mutation.owner.clear();
        mutation.future = null;
        if (active) { pump(); scheduleTick(); }
    }

    /**
     * The compare-and-set keeps the worker's normal path, its catch and cancelRequests from
     * releasing twice. The posted pump lets a waiting key use the freed permit.
     */
    private void releaseReadSlot(Read read) {
        if (read.holdsSlot.compareAndSet(true, false)) {
            readPermits.release();
            handler.post(() -> { if (active) pump(); });
        }
    }

    /**
     * A read not yet started is claimed here, so its worker throws at once, and its permit is
     * released here. An unstarted mutation is claimed, recorded as NOT_SENT and finished
     * synchronously; a running one is left to its finally block.
     */
    private void cancelRequests() {
        for (Read read : reads.values()) {
            if (read.future != null) read.future.cancel(true);
            if (read.started.compareAndSet(false, true)) releaseReadSlot(read);
        }
        for (Mutation mutation : new ArrayList<>(mutations.values())) {
            if (mutation.finished) { mutationWorkerFinished(mutation); continue; }
            if (mutation.future != null) mutation.future.cancel(true);
            if (mutation.started.compareAndSet(false, true)) {
                mutation.outcome = Mutation.NOT_SENT;
                ProcessMutations.finish(mutation.reservation, mutation.outcome);
                mutation.finished = true;
                mutationWorkerFinished(mutation);
            }
        }
        // Cleared even with workers still running; their callbacks fail the epoch check, and
        // finish ignores them by identity.
        reads.clear();
    }

    /**
     * Queued keys without a visible row are dropped first. availablePermits is only a hint:
     * tryAcquire decides, and on a lost race the key is requeued and pump stops until a release
     * posts another pump.
     */
    private void pump() {
        if (!active || !host.isForeground() || !scopeCurrent()) return;
        Iterator<Key> queued = queue.keys.iterator();
        while (queued.hasNext()) if (visibleRow(queued.next()) == null) queued.remove();
        while (reads.size() < MAX_READS && readPermits.availablePermits() > 0
                && !queue.keys.isEmpty()) {
            Key key = queue.keys.removeFirst();
            Row row = visibleRow(key);
            if (row == null || reads.containsKey(key)) continue;
            Entry entry = entryFor(row);
            if (!needsRead(entry) || !canRead(key, entry)) continue;
            if (!readPermits.tryAcquire()) { queue.offer(key); return; }
            Read read = new Read(key, entry, row, requestEpoch);
            reads.put(key, read);
            // The worker claims started, rechecks the binding and that no writer is active, then
            // releases its permit as soon as the response arrives, before main-thread callbacks.
            // Any throw also releases.
            read.future = host.runRequest(() -> {
                try {
                    if (!read.started.compareAndSet(false, true)) throw new InterruptedIOException("Canceled feed read");
                    requireRequest(read);
                    if (ownerActiveSnapshot(read)) throw new InterruptedIOException("Reaction worker still active");
                    JSONObject response = host.api.authenticatedForm("/api/v2/method/item.get",
                            form("itemId", key.post));
                    releaseReadSlot(read);
                    return response;
                } catch (Throwable error) {
                    releaseReadSlot(read); throw error;
                }
            }, object -> readSucceeded(read, object), error -> readFailed(read, error));
        }
    }

    /**
     * Discarded when the binding is stale or the entry was invalidated after the read began. If
     * the generation moved or a writer appeared meanwhile, the response may predate that write, so
     * the entry is reset instead of filled.
     */
    private void readSucceeded(Read read, JSONObject object) {
        finish(read);
        if (!callbackCurrent(read) || read.revision != read.entry.revision) { pump(); return; }
        if (read.processGeneration != ProcessMutations.generation()
                || ownerActive(read.key) || ownerUnknown(read.key) && !read.manualReconciliation) {
            resetForOwner(read.key, read.entry); renderVisible(read.key); scheduleTick(); pump(); return;
        }
        try {
            Summary summary = Summary.parse(read.key.post, object);
            read.entry.summary = summary; read.entry.readAt = SystemClock.elapsedRealtime();
            // An incomplete summary is kept for its counts but marked failed, so the heart stays
            // disabled and the status offers a retry.
            read.entry.readWanted = false; read.entry.failed = !summary.complete();
            read.entry.unavailable = false;
            read.entry.uncertain = ownerUnknown(read.key);
            // Set only when a user-requested read after an unknown outcome came back complete; it
            // re-enables the heart despite uncertain.
            read.entry.manuallyReviewed = read.manualReconciliation && summary.complete()
                    && read.entry.uncertain;
            read.entry.manualReconcile = false;
        } catch (Unavailable unavailable) {
            read.entry.summary = null; read.entry.readWanted = false;
            read.entry.unavailable = true; read.entry.failed = false;
        } catch (Exception error) {
            read.entry.summary = null; read.entry.readWanted = false;
            read.entry.failed = true; read.entry.manualReconcile = false;
        }
        renderVisible(read.key); pump();
    }

    /**
     * Marks the entry failed only while the callback is current and the revision unchanged; pump
     * continues either way.
     */
    private void readFailed(Read read, Exception ignored) {
        finish(read);
        if (callbackCurrent(read) && read.revision == read.entry.revision) {
            read.entry.summary = null; read.entry.readWanted = false;
            read.entry.failed = true; renderVisible(read.key);
        }
        pump();
    }

    private void finish(Read read) { if (reads.get(read.key) == read) reads.remove(read.key); }

    /**
     * The cache must still map the key to the same Entry object, so an evicted and rebuilt entry
     * is not written by an older request.
     */
    private boolean callbackCurrent(Request request) {
        Row row = request.owner.get();
        return active && request.epoch == requestEpoch && row != null && canAct(row)
                && row.key.equals(request.key)
                && cache.get(request.key) == request.entry;
    }

    /**
     * Runs on worker threads before the network call and reads the row's attached and visible
     * snapshots instead of touching views. InterruptedIOException lets the error path treat
     * staleness like a cancel.
     */
    private void requireRequest(Request request) throws InterruptedIOException {
        Row row = request.owner.get();
        if (!active || !host.isForeground() || request.epoch != requestEpoch || !scopeCurrent()
                || row == null || row.mount != mountEpoch || !row.attached || !row.visible) {
            throw new InterruptedIOException("Stale feed binding");
        }
    }

    private boolean canAct(Row row) { return visible(row) && !host.isFinishing(); }

    /**
     * Keeps a single pending tick, and none while inactive or without rows.
     */
    private void scheduleTick() {
        if (!active || tickScheduled || rows.isEmpty()) return;
        tickScheduled = true;
        handler.postDelayed(tick, 180L);
    }

    /**
     * Acts only on a fresh, complete summary that is not uncertain, or was manually reviewed;
     * otherwise the tap becomes a retry. reserve may still lose a race and return null, and then
     * nothing happens.
     */
    private void toggle(Row row) {
        if (!canAct(row) || ownerActive(row.key) || !canReserve(row.key)) return;
        Entry entry = entryFor(row);
        if (entry.summary == null || !entry.summary.complete() || entry.failed || entry.unavailable
                || entry.uncertain && !entry.manuallyReviewed || entry.readWanted || reads.containsKey(row.key)
                || SystemClock.elapsedRealtime() - entry.readAt >= CACHE_TTL_MS) {
            retry(row); return;
        }
        ProcessReservation reservation = ProcessMutations.reserve(row.key);
        if (reservation == null) return;
        Mutation mutation = new Mutation(row.key, entry, row, requestEpoch, reservation);
        mutations.put(mutation.actor, mutation); queue.keys.remove(row.key);
        // No optimistic state: the entry is cleared and marked uncertain until a fresh read.
        invalidate(entry); entry.uncertain = true;
        renderVisible(row.key);
        // The started check sits outside the try, so a worker claimed by cancelRequests does not
        // finish the reservation a second time. networkAttempted is set just before the call, so
        // any later throw maps to UNKNOWN.
        mutation.future = host.runRequest(() -> {
                if (!mutation.started.compareAndSet(false, true)) throw new InterruptedIOException("Canceled reaction worker");
                try {
                    requireRequest(mutation);
                    mutation.networkAttempted = true;
                    JSONObject response = host.api.authenticatedForm("/api/v2/method/reactions.make",
                            form("itemId", mutation.key.post, "reaction", 0));
                    // Only an error field that is exactly Boolean false counts as acknowledged; a
                    // missing field or any other value throws.
                    if (!Boolean.FALSE.equals(response.opt("error"))) throw new JSONException("Reaction acknowledgement");
                    mutation.outcome = Mutation.ACK; return response;
                } finally {
                    if (mutation.outcome != Mutation.ACK) {
                        mutation.outcome = mutation.networkAttempted ? Mutation.UNKNOWN : Mutation.NOT_SENT;
                    }
                    ProcessMutations.finish(mutation.reservation, mutation.outcome);
                    mutation.finished = true;
                    handler.post(() -> mutationWorkerFinished(mutation));
                }
            }, object -> {}, error -> {});
    }

    /**
     * Skipped while a writer is active. After an unknown outcome it sets manualReconcile, which
     * lets canRead allow the re-read.
     */
    private void retry(Row row) {
        if (!canAct(row) || ownerActive(row.key)) return;
        Entry entry = entryFor(row); invalidate(entry);
        entry.uncertain = ownerUnknown(row.key); entry.manualReconcile = entry.uncertain;
        queue.offer(row.key); render(row); pump();
    }

    private void open(Row row) { if (canAct(row)) host.openPersonalPost(row.key.post); }

    /**
     * Falls back to opening the post when no summary, no shareable link, or a failed or
     * unavailable entry is present.
     */
    private void share(Row row) {
        if (!canAct(row)) return;
        Entry entry = cache.get(row.key);
        Summary summary = entry == null ? null : entry.summary;
        if (summary == null || summary.canonicalUrl.isEmpty() || entry.failed || entry.unavailable) { open(row); return; }
        Intent send = new Intent(Intent.ACTION_SEND); send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, summary.canonicalUrl);
        host.startActivity(Intent.createChooser(send, "Поділитися дописом"));
    }

    /**
     * The heart is enabled only when live, fresh, with no write or read in flight, not uncertain
     * unless reviewed, complete, and reservable. Status text follows a priority: active write,
     * unavailable, unknown outcome, failed, then uncertain.
     */
    private void render(Row row) {
        Entry entry = cache.get(row.key);
        Summary summary = entry == null ? null : entry.summary;
        boolean live = active && host.isForeground() && bindingCurrent(row);
        boolean mutationActive = ownerActive(row.key);
        boolean readActive = reads.containsKey(row.key);
        boolean stateUnknown = ownerUnknown(row.key);
        boolean fresh = entry != null && !entry.failed && !entry.unavailable && !entry.readWanted
                && SystemClock.elapsedRealtime() - entry.readAt < CACHE_TTL_MS;
        // Liked needs both myLike true and myLikeType 0.
        boolean liked = summary != null && Boolean.TRUE.equals(summary.myLike) && Integer.valueOf(0).equals(summary.myLikeType);
        row.heart.update(summary == null ? null : summary.likes, liked,
                liked ? "Прибрати вподобання" : "Вподобати",
                mutationActive ? "Попередня дія ще виконується"
                : stateUnknown ? "Попередній результат невідомий"
                : summary == null ? "Кількість невідома" : "");
        row.comments.update(summary == null ? null : summary.comments, false, "Відкрити коментарі",
                summary == null ? "Кількість невідома" : "");
        row.share.update(summary == null ? null : summary.reposts, false,
                "Поділитися дописом; поширень",
                summary == null || summary.canonicalUrl.isEmpty() ? "Відкрити допис для поширення" : "");
        row.heart.root.setEnabled(live && fresh && !mutationActive && !readActive
                && (!entry.uncertain || entry.manuallyReviewed)
                && summary != null
                && summary.complete() && canReserve(row.key));
        row.comments.root.setEnabled(live);
        row.share.root.setEnabled(live);
        String status = mutationActive ? "Чекаємо завершення реакції…"
                : entry != null && entry.unavailable
                ? (stateUnknown ? "Допис недоступний · Відкрити · Результат реакції невідомий"
                : "Допис недоступний · Відкрити")
                : stateUnknown
                ? (entry != null && entry.manuallyReviewed
                ? "Попередній результат невідомий · Стан перевірено"
                : readActive ? "Перевіряємо поточний стан…"
                : "Реакцію не підтверджено · Перевірити")
                : entry != null && entry.failed
                ? (entry.uncertain ? "Реакцію не підтверджено · Перевірити"
                : "Дані недоступні · Спробувати ще")
                : (mutationActive || entry != null && entry.uncertain)
                ? "Перевіряємо реакцію…" : "";
        // An empty status hides the view, and it is disabled while a write or read is in flight.
        row.status.setText(status); row.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        row.status.setEnabled(live && !mutationActive && !readActive);
        row.status.setContentDescription(status);
    }

    private void renderVisible(Key key) {
        for (WeakReference<Row> reference : rows) {
            Row row = reference.get();
            if (row != null && row.key.equals(key) && visible(row)) render(row);
        }
    }

    /**
     * Shows placeholder counts and disables every control, so a stopped or closed row offers no
     * stale data.
     */
    private void clearRow(Row row) {
        row.heart.update(null, false, "Вподобати", "Дані не перевірено");
        row.comments.update(null, false, "Відкрити коментарі", "Дані не перевірено");
        row.share.update(null, false, "Поділитися дописом", "Дані не перевірено");
        row.heart.root.setEnabled(false); row.comments.root.setEnabled(false); row.share.root.setEnabled(false);
        row.status.setText(""); row.status.setVisibility(View.GONE); row.status.setEnabled(false);
    }

    /**
     * Expects alternating name and value arguments; values become strings through String.valueOf,
     * and insertion order is kept.
     */
    private static Map<String, String> form(Object... values) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) map.put((String) values[i], String.valueOf(values[i + 1]));
        return map;
    }

    /**
     * SHA-256 over twelve named fields. A zero byte follows each name and each value, so shifting
     * characters between neighbouring fields changes the digest. A missing field hashes as "null"
     * through String.valueOf. The result is 64 lowercase hex characters.
     */
    static String fingerprint(JSONObject item) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String field : new String[] {"source_type", "id", "author", "body", "image", "created",
                    "url", "likesCount", "commentsCount", "rePostsCount", "myLike", "myLikeType"}) {
                String value = String.valueOf(item.opt(field));
                digest.update(field.getBytes(StandardCharsets.UTF_8)); digest.update((byte) 0);
                digest.update(value.getBytes(StandardCharsets.UTF_8)); digest.update((byte) 0);
            }
            StringBuilder builder = new StringBuilder(64);
            // Masking with 255 turns the signed byte into 0 to 255, so -1 prints as "ff".
            for (byte value : digest.digest()) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
            return builder.toString();
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * Takes integral Numbers or strings, rejecting Float and Double. The pattern forbids signs,
     * leading zeros and decimals, so "007" and "1.0" give null while "42" gives 42. Up to 19
     * digits pass the pattern, and anything above Long.MAX_VALUE fails parseLong and gives null.
     */
    static Long exactNonnegativeLong(Object value) {
        if ((!(value instanceof Number) && !(value instanceof String)) || value instanceof Float || value instanceof Double) return null;
        String text = value.toString();
        if (!text.matches("0|[1-9][0-9]{0,18}")) return null;
        try { long parsed = Long.parseLong(text); return parsed >= 0 ? parsed : null; }
        catch (NumberFormatException ignored) { return null; }
    }

    /**
     * A Boolean passes as is; the numbers 0 and 1, also as strings, map to false and true;
     * anything else, such as 2 or the string "true", gives null.
     */
    static Boolean exactFlag(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        Long number = exactNonnegativeLong(value);
        if (Long.valueOf(0L).equals(number)) return Boolean.FALSE;
        if (Long.valueOf(1L).equals(number)) return Boolean.TRUE;
        return null;
    }

    /**
     * Returns empty when post is not positive or the username is not a 1 to 100 character string
     * without surrounding whitespace, control characters or slash, backslash, question mark or
     * hash; otherwise it builds the link with the encoded username.
     */
    static String canonicalUrl(long post, Object value) {
        if (post <= 0 || !(value instanceof String)) return "";
        String username = (String) value;
        if (username.isEmpty() || username.length() > 100 || !username.equals(username.trim())) return "";
        for (int i = 0; i < username.length(); i++) {
            char ch = username.charAt(i);
            if (Character.isISOControl(ch) || "/\\?#".indexOf(ch) >= 0) return "";
        }
        return "https://feed.example/" + ApiClient.encode(username) + "/post/" + post;
    }

    /**
     * Inner class whose listeners call the outer instance's methods. mount is captured at create,
     * so a later close makes the row stale.
     */
    final class Row {
        final Key key; final long mount; final String fingerprint;
        final LinearLayout root = Ui.column(host); final Control heart, comments, share;
        final TextView status;
        /**
         * Volatile because requireRequest reads them on worker threads.
         */
        volatile boolean attached, visible;
        /**
         * Separates rows that were never attached from detached ones when the tick prunes.
         */
        boolean wasAttached;
        Row(Key key, long mount, String fingerprint) {
            this.key = key; this.mount = mount; this.fingerprint = fingerprint;
            heart = new Control("heart"); comments = new Control("chat"); share = new Control("share");
            status = Ui.text(host, "", 12, Ui.MUTED);
            LinearLayout actions = Ui.row(host); actions.setMinimumHeight(Ui.dp(host, 48));
            actions.addView(heart.root, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            actions.addView(comments.root, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            actions.addView(share.root, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(actions, Ui.match());
            status.setMinHeight(Ui.dp(host, 48)); status.setGravity(Gravity.CENTER_VERTICAL);
            status.setFocusable(true); root.addView(status, Ui.match()); status.setVisibility(View.GONE);
            heart.root.setOnClickListener(view -> toggle(this));
            comments.root.setOnClickListener(view -> open(this));
            share.root.setOnClickListener(view -> share(this));
            // A tap on the status opens the post when it is unavailable and retries otherwise.
            status.setOnClickListener(view -> { Entry entry = cache.get(key); if (entry != null && entry.unavailable) open(this); else retry(this); });
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                    attached = true; wasAttached = true;
                    // Attaching restarts the tick when none is pending and the binding is current.
                    if (bindingCurrent(Row.this)) scheduleTick();
                }
                @Override public void onViewDetachedFromWindow(View view) { attached = false; visible = false; }
            });
        }
    }

    /**
     * An icon and count laid out in a row, reported to accessibility as a button; disabling also
     * dims it to 0.48 alpha.
     */
    private final class Control {
        final LinearLayout root; final FrameLayout iconBox; final TextView count;
        final String icon; Boolean iconSelected;
        Control(String icon) {
            this.icon = icon;
            root = new LinearLayout(host) {
                @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    info.setClassName(Button.class.getName());
                }
                @Override public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled); setAlpha(enabled ? 1f : 0.48f);
                }
            };
            iconBox = new FrameLayout(host); count = Ui.text(host, "…", 13, Ui.MUTED);
            root.setOrientation(LinearLayout.HORIZONTAL); root.setGravity(Gravity.CENTER);
            root.setMinimumHeight(Ui.dp(host, 48)); root.setMinimumWidth(Ui.dp(host, 48)); root.setFocusable(true);
            root.setPadding(Ui.dp(host, 4), 0, Ui.dp(host, 4), 0);
            root.addView(iconBox, new LinearLayout.LayoutParams(Ui.dp(host, 22), Ui.dp(host, 22)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = Ui.dp(host, 7); count.setSingleLine(true); count.setEllipsize(TextUtils.TruncateAt.END);
            root.addView(count, params); iconBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            count.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        /**
         * Icon, tint and background are rebuilt only when selection changes, always on the first
         * call since iconSelected starts null. A null number shows the placeholder, and the text
         * and description setters are skipped when unchanged.
         */
        void update(Long number, boolean selected, String label, String state) {
            int tint = selected ? Ui.MINT : Ui.MUTED;
            if (iconSelected == null || iconSelected != selected) {
                iconSelected = selected; iconBox.removeAllViews();
                iconBox.addView(Ui.icon(host, icon, tint, 22), new FrameLayout.LayoutParams(-1, -1));
                count.setTextColor(tint); root.setSelected(selected);
                root.setBackground(Ui.shape(host, selected ? Ui.SOFT : Color.TRANSPARENT, 18));
            }
            String value = number == null ? "…" : Long.toString(number);
            if (!TextUtils.equals(count.getText(), value)) count.setText(value);
            String description = label + (number == null ? "" : " · " + number)
                    + (state.isEmpty() ? "" : " · " + state);
            if (!TextUtils.equals(root.getContentDescription(), description)) {
                root.setContentDescription(description);
            }
        }
    }
}
