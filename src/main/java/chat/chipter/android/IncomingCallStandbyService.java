/*
 * Runs the foreground service that keeps the call event stream open while the user is opted in.
 * onStartCommand goes foreground at once, handles the notification's stop action, loads the saved
 * session and starts one SelfHostedCallListener. The listener opens streams through the transport
 * and reports to the observer. The observer stores each state as "status", re-posts the
 * notification and switches standby off on expired, disabled or unavailable states. The static
 * running and connected flags and the session-preference listener are set while the listener runs
 * and cleared in onDestroy.
 */
package chat.chipter.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Foreground standby: while the user is opted in it keeps the server event stream open, so
 * incoming calls ring with the app closed.
 */
public final class IncomingCallStandbyService extends Service {
    /**
     * The same id is used for startForeground and for notify, so each state change replaces the
     * one ongoing notification.
     */
    static final int ID = 7303;
    /**
     * Both flags are volatile, so writes from the listener's callbacks are seen by other threads.
     */
    static volatile boolean running;
    static volatile boolean connected;
    private final ApiClient api = new ApiClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private SelfHostedCallListener listener;
    /**
     * The transport sets this when a stream opens, and cancel reads it, possibly from another
     * thread.
     */
    private volatile ApiClient.EventConnection connection;
    /** Held in a field, since preferences keep change listeners only weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener sessionChanges =
            (preferences, key) -> IncomingCallStandby.sessionChanged(this);

    private final SelfHostedCallListener.Transport transport = new SelfHostedCallListener.Transport() {
        @Override public SelfHostedCallListener.Stream open(String lastEventId) throws Exception {
            try {
                // The stored "client" value is sent with the request and is empty when none is
                // saved.
                connection = api.openCallEvents(lastEventId, IncomingCallStandby
                        .preferences(IncomingCallStandbyService.this).getString("client", ""));
                return connection;
            } catch (ApiClient.ApiException failure) {
                // API errors are turned into HttpFailure carrying the same HTTP status. Other
                // exceptions pass through unchanged.
                throw new SelfHostedCallListener.HttpFailure(failure.status);
            }
        }

        // The listener treats the stream as wanted only while the user stays opted in.
        @Override public boolean valid() {
            return IncomingCallStandby.optedIn(IncomingCallStandbyService.this);
        }

        @Override public void cancel() {
            // Closing through a local copy means the connection checked for null is the same one
            // that gets closed.
            ApiClient.EventConnection current = connection;
            if (current != null) current.close();
        }
    };

    private final SelfHostedCallListener.Observer observer = new SelfHostedCallListener.Observer() {
        /** An open MainActivity takes events through the bus and refreshes calls itself. */
        @Override public void event(String type) {
            if (NativeSyncBus.foreground()) NativeSyncBus.publish(api.accountId(), type);
            else refresh();
        }

        @Override public void refresh() {
            IncomingCallCoordinator.get(IncomingCallStandbyService.this).onServerInvalidation();
        }

        // The state goes into the preferences the settings page follows, so an open status line
        // refreshes.
        @Override public void state(SelfHostedCallListener.State state) {
            IncomingCallStandby.preferences(IncomingCallStandbyService.this).edit()
                    .putString("status", state.name()).apply();
            connected = state == SelfHostedCallListener.State.CONNECTED;
            getSystemService(NotificationManager.class).notify(ID, notification());
            if (state == SelfHostedCallListener.State.EXPIRED
                    || state == SelfHostedCallListener.State.DISABLED
                    || state == SelfHostedCallListener.State.UNAVAILABLE) {
                // Disabling is posted to the main looper instead of running in the listener's
                // callback.
                main.post(() -> IncomingCallStandby.disable(IncomingCallStandbyService.this, state.name()));
            }
        }
    };

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground at once, whatever follows.
        IncomingCallStandby.channel(this);
        // This runs before any early return, so every start command first calls startForeground.
        startForeground(ID, notification());
        if (intent != null && IncomingCallStandby.STOP.equals(intent.getAction())) {
            // The notification's off action: the same as switching standby off in settings.
            getSharedPreferences("notifications-ui", MODE_PRIVATE).edit()
                    .putBoolean("disabled", true).apply();
            IncomingCallStandby.stop(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // When a listener is already running, later start commands change nothing.
        if (listener != null) return START_STICKY;
        try {
            // The session is read only when opted in. If not opted in, no session is set and the
            // check below disables standby. A failed load clears any session.
            JSONObject saved = IncomingCallStandby.optedIn(this) ? new SessionStore(this).load() : null;
            if (saved != null) api.setSession(saved.getLong("accountId"), saved.getString("accessToken"));
        } catch (Exception unavailable) {
            api.clearSession();
        }
        if (!api.hasSession()) {
            IncomingCallStandby.disable(this, "STOPPED");
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        // The listener is registered only once a session exists, and onDestroy removes it.
        getSharedPreferences("session", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sessionChanges);
        listener = new SelfHostedCallListener(api.accountId(), transport, observer, true);
        listener.start();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // The listener is removed before the stream listener is closed and the flags reset.
        getSharedPreferences("session", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(sessionChanges);
        if (listener != null) listener.close();
        running = false;
        connected = false;
        super.onDestroy();
    }

    private Notification notification() {
        // Tapping the notification opens MainActivity with the STANDBY_SETTINGS action. The
        // "Вимкнути" button sends the STOP action back to onStartCommand.
        PendingIntent settings = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setAction("chat.chipter.android.STANDBY_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, IncomingCallStandbyService.class).setAction(IncomingCallStandby.STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, IncomingCallStandby.CHANNEL)
                .setSmallIcon(R.drawable.ic_call_status)
                .setContentTitle("Chipter очікує дзвінки")
                .setContentText(IncomingCallStandby.status(this))
                .setContentIntent(settings)
                .addAction(new Notification.Action.Builder(null, "Вимкнути", stop).build())
                .setOngoing(true)
                .build();
    }
}
