/*
 * Shows a lock-screen-capable incoming-call screen for the ticket named in the launching intent,
 * with every media control disabled, and lets the user answer or decline only while that ticket
 * still checks out as current. onCreate builds a lease from the coordinator's preview and gets an
 * authorization, either reused from a configuration change or newly claimed; onStart then runs
 * validate, which arms an expiry timer and a validation deadline and asks the coordinator to
 * confirm the ringing call asynchronously. A generation counter is bumped on each stop, close, new
 * intent and validation pass, so delayed and asynchronous callbacks can tell when they are stale.
 * Preference changes, a five-second watch loop and both timers all lead to closeScreen once the
 * ticket no longer matches.
 */
package chat.chipter.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

public final class IncomingCallScreenActivity extends Activity {
    private IncomingCallCoordinator coordinator;
    private IncomingCallScreenLease lease;
    private IncomingCallScreenLease.Authorization authorization;
    private CallPresentation presentation;
    private SharedPreferences incoming;
    private SharedPreferences sessions;
    private SharedPreferences settings;
    /**
     * Callbacks capture this value and do nothing if it has moved on by the time they run.
     */
    private long generation;
    /**
     * Blocks a second answer or decline; validate and a cancelled unlock reset it.
     */
    private boolean answering;
    /**
     * Starts true so that callbacks arriving before onStart are ignored.
     */
    private boolean stopped = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Fires for any key in the three stores; the generation captured here stops a change seen
     * before a stop or a new pass from closing a later screen.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (preferences, key) -> {
        long expected = generation;
        main.post(() -> { if (!stopped && expected == generation && !current()) closeScreen(); });
    };
    private final Runnable expiry = () -> { if (!stopped) closeScreen(); };
    /**
     * Closes the screen if validateRinging has not confirmed the call before the deadline set in
     * validate.
     */
    private final Runnable validationDeadline = () -> { if (!stopped) closeScreen(); };
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            if (!current()) closeScreen();
            else {
                // While the call stays current, the loop reschedules itself every five seconds;
                // refresh is only requested when the window has focus and standby does not own
                // discovery.
                if (hasWindowFocus() && !IncomingCallStandby.ownsDiscovery()) coordinator.refresh();
                main.postDelayed(this, 5000);
            }
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        CallPresentation.styleWindow(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The show-when-locked state stays off until an authorization has been obtained and
        // showWindow runs.
        clearWindow();
        coordinator = IncomingCallCoordinator.get(this);
        String ticketId = IncomingCallNotifications.ticket(getIntent());
        IncomingCallCoordinator.Preview preview = ticketId == null ? null : coordinator.preview(ticketId);
        // A plain finish is enough here because no lease, timer or listener exists yet.
        if (preview == null || !"open".equals(IncomingCallNotifications.action(getIntent()))) { finish(); return; }
        lease = new IncomingCallScreenLease(new IncomingCallTicket(preview.call, preview.stamp, preview.ticket));
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof IncomingCallScreenLease.Authorization) {
            IncomingCallScreenLease.Authorization candidate = (IncomingCallScreenLease.Authorization) retained;
            // A retained authorization is reused only if it belongs to the same ticket and the
            // coordinator still accepts it at this moment; otherwise a fresh claim is made below.
            if (candidate.ticket.ticket.equals(ticketId) && coordinator.screenCurrent(candidate, SystemClock.elapsedRealtime())) authorization = candidate;
        }
        if (authorization == null) authorization = coordinator.claimScreen(ticketId, SystemClock.elapsedRealtime());
        if (authorization == null || !current()) { closeScreen(); return; }
        showWindow();

        presentation = new CallPresentation(this, preview.call.mode, preview.call.id,
                () -> "Chipter",
                () -> new View(this),
                () -> new View(this),
                button -> {
                    button.setContentDescription("Закрити екран вхідного виклику");
                    button.setOnClickListener(v -> closeScreen());
                });
        // Media controls stay disabled on this screen; accept and end are enabled only after
        // validateRinging succeeds.
        presentation.mic.setEnabled(false);
        presentation.camera.setEnabled(false);
        presentation.output.setEnabled(false);
        presentation.switchCamera.setEnabled(false);
        presentation.start.setVisibility(android.view.View.GONE);
        presentation.accept.setEnabled(false);
        presentation.end.setEnabled(false);
        presentation.state.setText("Перевіряємо вхідний виклик…");
        presentation.hint.setText("Мікрофон і камера вимкнені. «Відповісти» може вимагати розблокування телефона.");
        presentation.accept.setOnClickListener(v -> answer());
        presentation.end.setOnClickListener(v -> decline());
        // Returning false from onPreDraw cancels the draw, so a frame is skipped whenever sync
        // returns true and drawn when it returns false.
        presentation.callChrome.getViewTreeObserver().addOnPreDrawListener(() ->
                !presentation.sync(true, "ringing", false, false, false, false));

        incoming = getSharedPreferences("incoming-call", MODE_PRIVATE);
        sessions = getSharedPreferences("session", MODE_PRIVATE);
        settings = getSharedPreferences("call-ui", MODE_PRIVATE);
        // The listener is registered only after the early exits, which is why onDestroy
        // null-checks each store before unregistering.
        incoming.registerOnSharedPreferenceChangeListener(changes);
        sessions.registerOnSharedPreferenceChangeListener(changes);
        settings.registerOnSharedPreferenceChangeListener(changes);
    }

    @Override protected void onDestroy() {
        clearWindow();
        if (lease != null) lease.revoke();
        // The generation bump voids pending async results, and removing every message stops all
        // timers.
        generation++;
        main.removeCallbacksAndMessages(null);
        if (incoming != null) incoming.unregisterOnSharedPreferenceChangeListener(changes);
        if (sessions != null) sessions.unregisterOnSharedPreferenceChangeListener(changes);
        if (settings != null) settings.unregisterOnSharedPreferenceChangeListener(changes);
        super.onDestroy();
    }

    // The screen is reused only for the same ticket with an "open" action;
    // any other intent recreates the Activity.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        clearWindow();
        if (lease != null) lease.revoke();
        generation++;
        answering = false;
        main.removeCallbacks(expiry);
        main.removeCallbacks(validationDeadline);
        main.removeCallbacks(watch);
        String ticketId = IncomingCallNotifications.ticket(intent);
        if (lease != null && ticketId != null && ticketId.equals(lease.original.ticket)
                && "open".equals(IncomingCallNotifications.action(intent))) {
            // Same ticket again: revalidate while started, which closes the
            // screen if the call is no longer current.
            setIntent(intent);
            // While stopped, validation is left to onStart.
            if (stopped) return;
            validate();
            return;
        }
        setIntent(intent);
        // The new onCreate discards a retained authorization whose ticket differs from the new
        // intent's ticket.
        recreate();
    }

    /**
     * Hands the authorization to the instance created after a configuration change, where onCreate
     * checks it again.
     */
    @Override public Object onRetainNonConfigurationInstance() { return authorization; }
    @Override protected void onStart() {
        super.onStart();
        stopped = false;
        validate();
    }
    @Override protected void onStop() {
        // After a stop, the lease is revoked and the timers are gone, so the next onStart must
        // verify or re-claim the authorization.
        stopped = true;
        clearWindow();
        if (lease != null) lease.revoke();
        generation++;
        main.removeCallbacks(expiry);
        main.removeCallbacks(validationDeadline);
        main.removeCallbacks(watch);
        super.onStop();
    }

    private void validate() {
        answering = false;
        long pass = ++generation;
        long started = SystemClock.elapsedRealtime();
        // A new claim is made only when the existing authorization is no longer accepted.
        if (!coordinator.screenCurrent(authorization, started)) {
            authorization = coordinator.claimScreen(lease == null ? null : lease.original.ticket, started);
        }
        if (authorization == null || !current()) { closeScreen(); return; }
        showWindow();
        presentation.accept.setEnabled(false);
        presentation.end.setEnabled(false);
        long epoch = lease.begin();
        long nowSeconds = System.currentTimeMillis() / 1000;
        main.removeCallbacks(expiry);
        // expires is in seconds: a call expiring 30 s from now gives 30000 ms, and one already
        // past is clamped to 1 ms, so it closes at once.
        main.postDelayed(expiry, Math.max(1, (lease.original.call.expires - nowSeconds) * 1000L));
        main.removeCallbacks(validationDeadline);
        // The 15 s budget counts from validatedAt: if that was 4000 ms ago, 11000 ms remain, and
        // anything older than 15 s fires after 1 ms.
        main.postDelayed(validationDeadline, Math.max(1,
                15000L - (started - authorization.validatedAt)));
        IncomingCallRecord call = lease.original.call;
        coordinator.validateRinging(call.id, call.caller, call.mode, call.callee, lease.original.stamp,
                authoritative -> {
                    // The result is dropped if a newer pass, a stop or finishing has superseded
                    // this validation.
                    if (stopped || pass != generation || isFinishing() || isDestroyed()) return;
                    // Verification combines the epoch from begin, a freshly rebuilt ticket, the
                    // session stamp, the current time and the coordinator's authoritative answer.
                    if (!current() || !lease.verify(epoch, ticket(), coordinator.sessionStamp(),
                            System.currentTimeMillis() / 1000, authoritative)) { closeScreen(); return; }
                    main.removeCallbacks(validationDeadline);
                    main.removeCallbacks(watch);
                    main.postDelayed(watch, 5000);
                    presentation.state.setText(call.mode.equals("video")
                            ? "Вхідний відеодзвінок Chipter" : "Вхідний аудіодзвінок Chipter");
                    presentation.accept.setEnabled(true);
                    presentation.end.setEnabled(true);
                });
    }

    /**
     * Rebuilt from the coordinator's current preview on every call, so it becomes null once the
     * coordinator drops the ticket.
     */
    private IncomingCallTicket ticket() {
        if (lease == null) return null;
        IncomingCallCoordinator.Preview preview = coordinator.preview(lease.original.ticket);
        return preview == null ? null : new IncomingCallTicket(preview.call, preview.stamp, preview.ticket);
    }

    /**
     * Current means the lease matches the live ticket and session, and full-screen display is
     * still allowed until the call's expiry.
     */
    private boolean current() {
        if (lease == null || !lease.matches(ticket(), coordinator.sessionStamp(),
                System.currentTimeMillis() / 1000)) return false;
        // The lease must match and the full-screen presentation must still be allowed.
        return IncomingCallFullScreen.allowed(this, lease.original.call.expires,
                System.currentTimeMillis() / 1000);
    }
    /**
     * Stricter than current; it is checked before acting on accept, decline or an unlock result.
     */
    private boolean live() {
        return !stopped && !isFinishing() && !isDestroyed() && current()
                && lease.live(ticket(), coordinator.sessionStamp(), System.currentTimeMillis() / 1000);
    }

    private void showWindow() {
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * The window flags are cleared on every version, because onCreate and showWindow may have set
     * them directly on the window.
     */
    private void clearWindow() {
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void answer() {
        // Requiring window focus ignores taps while another window has focus.
        if (answering || !hasWindowFocus() || !live()) return;
        answering = true;
        presentation.accept.setEnabled(false);
        long pass = generation;
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // With the keyguard locked, the answer is forwarded only after dismissal succeeds;
        // cancellation, error or a thrown exception all go to unlockCancelled.
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            presentation.hint.setText("Розблокуй телефон для відповіді. До завершення розблокування медіа не запускається.");
            try {
                keyguard.requestDismissKeyguard(this, new android.app.KeyguardManager.KeyguardDismissCallback() {
                    @Override public void onDismissSucceeded() { forwardAnswer(pass); }
                    @Override public void onDismissCancelled() { unlockCancelled(pass); }
                    @Override public void onDismissError() { unlockCancelled(pass); }
                });
            } catch (RuntimeException failure) { unlockCancelled(pass); }
        } else forwardAnswer(pass);
    }

    private void forwardAnswer(long pass) {
        // Everything is checked again, because unlocking can take long enough for the call or the
        // screen state to change.
        if (pass != generation || !answering || stopped) return;
        if (!live()) { closeScreen(); return; }
        Intent answerIntent = IncomingCallNotifications.intent(this, lease.original.ticket,
                "answer");
        // The lock-screen state is cleared and the lease revoked before the launch, and finish
        // runs in every case, even if startActivity throws.
        clearWindow();
        lease.revoke();
        generation++;
        try { startActivity(answerIntent); }
        catch (RuntimeException launchFailure) { /* the screen closes either way */ }
        finally { finish(); }
    }

    private void unlockCancelled(long pass) {
        // Accept comes back only if no newer pass has started and the call is still live.
        if (pass != generation || !live()) return;
        answering = false;
        presentation.accept.setEnabled(true);
        presentation.hint.setText("Розблокування не завершено. Мікрофон і камера вимкнені.");
    }

    private void decline() {
        if (answering || !hasWindowFocus() || !live()) return;
        presentation.accept.setEnabled(false);
        presentation.end.setEnabled(false);
        answering = true;
        // Declining gives up the lock-screen state and the lease at once; the close then waits for
        // the coordinator's completion unless a stop or newer pass happens first.
        clearWindow();
        lease.revoke();
        long pass = ++generation;
        coordinator.declineTicket(lease.original.ticket, () -> { if (pass == generation && !stopped) closeScreen(); });
    }

    private void closeScreen() {
        // Clears the window, revokes the lease, invalidates pending callbacks and cancels the
        // timers before finishing.
        clearWindow();
        if (lease != null) lease.revoke();
        generation++;
        main.removeCallbacks(expiry);
        main.removeCallbacks(validationDeadline);
        main.removeCallbacks(watch);
        finish();
    }
}
