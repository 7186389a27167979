/*
 * Keeps the opt-in state for background call standby in the "call-standby" preferences and starts
 * or stops IncomingCallStandbyService to match it. Opting in stores the session stamp from
 * IncomingCallCoordinator, and optedIn holds only while that stamp still matches, so
 * sessionChanged disables standby once the session moves on. enableFrom and startAutomatically
 * both require notificationsAvailable and write enabled, session, client and status before
 * starting the foreground service. status combines the stored status with the service's running
 * flag to choose the message shown to the user.
 */
package chat.chipter.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.UUID;

/** User lifecycle and UI state for the standby service. */
final class IncomingCallStandby {
    static final String CHANNEL = "chipter-call-standby-v1";
    static final String START = "chat.chipter.android.STANDBY_START";
    static final String STOP = "chat.chipter.android.STANDBY_STOP";

    private IncomingCallStandby() {
    }

    static boolean isRunning() {
        return IncomingCallStandbyService.running;
    }

    /**
     * Called before every availability check so that getNotificationChannel(CHANNEL) finds a
     * channel; re-creating an existing channel keeps the importance the user chose.
     */
    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Очікування дзвінків", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Постійне видиме сповіщення, поки Chipter слухає власний сервер дзвінків");
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static boolean notificationsAvailable(Context context) {
        channel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // All four checks must pass: notifications enabled for the app, POST_NOTIFICATIONS granted
        // on API 33 and later (earlier versions have no such runtime grant), the standby channel
        // not set to IMPORTANCE_NONE, and IncomingCallNotifications reporting itself available.
        return manager.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && manager.getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE
                && new IncomingCallNotifications(context).available();
    }

    /** Start only from a live activity that currently has window focus. */
    static boolean enableFrom(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()
                || !notificationsAvailable(activity)) return false;
        String stamp = stamp(activity);
        // An empty stamp or a failed commit aborts before the service starts; commit writes
        // synchronously and returns false on failure, and the client id is a random UUID with its
        // dashes removed.
        if (stamp.isEmpty() || !preferences(activity).edit()
                .putBoolean("enabled", true).putString("session", stamp)
                .putString("client", UUID.randomUUID().toString().replace("-", ""))
                .putString("status", "CONNECTING").commit()) return false;
        try {
            activity.startForegroundService(new Intent(activity, IncomingCallStandbyService.class)
                    .setAction(START));
            return true;
        } catch (RuntimeException error) {
            disable(activity, "UNAVAILABLE");
            return false;
        }
    }

    /** Enable standby without user interaction when a session exists and notifications are allowed. */
    static boolean startAutomatically(Context context) {
        // A disabled flag in the notifications-ui preferences blocks automatic start even when
        // notifications are available.
        if (context.getSharedPreferences("notifications-ui", Context.MODE_PRIVATE)
                .getBoolean("disabled", false) || !notificationsAvailable(context)) return false;
        try {
            if (new SessionStore(context).load() == null) return false;
            String stamp = stamp(context);
            if (stamp.isEmpty()) return false;
            // The commit result is ignored here, so the service still starts if the write failed.
            preferences(context).edit().putBoolean("enabled", true)
                    .putString("session", stamp)
                    .putString("client", UUID.randomUUID().toString().replace("-", ""))
                    .putString("status", "CONNECTING").commit();
            context.startForegroundService(new Intent(context, IncomingCallStandbyService.class)
                    .setAction(START));
            return true;
        } catch (Exception error) {
            // Unlike enableFrom, a failure only overwrites status, leaving enabled and session in
            // place.
            preferences(context).edit().putString("status", "UNAVAILABLE").apply();
            return false;
        }
    }

    static void stop(Context context) {
        disable(context, "STOPPED");
        // Clears the coordinator in addition to the standby preferences.
        IncomingCallCoordinator.get(context).clear();
    }

    static void disable(Context context, String status) {
        // clear removes enabled, session and client before status is written, so optedIn turns
        // false at once; stopService is issued only while the service reports itself running.
        preferences(context).edit().clear().putString("status", status).commit();
        if (IncomingCallStandbyService.running) {
            context.stopService(new Intent(context, IncomingCallStandbyService.class));
        }
    }

    static boolean optedIn(Context context) {
        SharedPreferences preferences = preferences(context);
        String stamp = stamp(context);
        // An empty current stamp never counts as opted in, even if the stored session is also
        // empty.
        return preferences.getBoolean("enabled", false) && !stamp.isEmpty()
                && stamp.equals(preferences.getString("session", ""));
    }

    static boolean ownsDiscovery() {
        return IncomingCallStandbyService.connected;
    }

    /** Stops standby when the current session no longer matches the opted-in one. */
    static void sessionChanged(Context context) {
        if (!optedIn(context)) disable(context, "STOPPED");
    }

    static String stamp(Context context) {
        return IncomingCallCoordinator.get(context).sessionStamp();
    }

    static String status(Context context) {
        SharedPreferences preferences = preferences(context);
        // Blocked notifications take priority over any stored status.
        if (optedIn(context) && !notificationsAvailable(context)) {
            return "Сповіщення вимкнено · очікування недоступне";
        }
        String value = preferences.getString("status", "STOPPED");
        // When opted in but the service is not running, a stored CONNECTED, CONNECTING or
        // RECONNECTING value is stale, so the user is told that standby stopped.
        if (optedIn(context) && !isRunning() && Arrays.asList(
                "CONNECTED", "CONNECTING", "RECONNECTING").contains(value)) {
            return "Очікування зупинено · увімкни знову";
        }
        // STOPPED and any unrecognised value fall through to the default message.
        switch (value) {
            case "CONNECTED":
                return "З’єднано · фонове очікування ввімкнено";
            case "CONNECTING":
                return "Під’єднання до сервера…";
            case "RECONNECTING":
                return "Немає з’єднання · повторюємо підключення";
            case "EXPIRED":
                return "Сервер не дозволив очікування · перевір сесію та доступ";
            case "DISABLED":
                return "Сервер вимкнув фонове очікування";
            case "UNAVAILABLE":
                return "Фонове очікування недоступне";
            default:
                return "Фонове очікування вимкнено";
        }
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("call-standby", Context.MODE_PRIVATE);
    }
}
