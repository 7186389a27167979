/*
 * Decides whether an incoming-call notification may carry a full-screen screen, and builds the
 * settings controls for that choice. allowed combines the user's stored preference, notification
 * availability, the incoming channel's importance and the platform permission. It passes these,
 * with the expiry and current time, to IncomingCallScreenLease.eligible. controls adds an
 * explanation and a toggle stored in the call-ui preferences. On API 34 and later it also adds a
 * button to the system full-screen-intent settings. It calls render after each toggle so the
 * caller can redraw.
 */
package chat.chipter.android;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

final class IncomingCallFullScreen {
    private IncomingCallFullScreen() {
    }

    static boolean allowed(Context context, long expires, long now) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(
                IncomingCallNotifications.CHANNEL);
        // A channel that does not exist is passed as IMPORTANCE_NONE.
        return IncomingCallScreenLease.eligible(enabled(context),
                new IncomingCallNotifications(context).available(),
                channel == null ? NotificationManager.IMPORTANCE_NONE : channel.getImportance(),
                platformAllowed(context), expires, now);
    }

    static void controls(MainActivity activity, Runnable render) {
        Ui.gap(activity.content, 20);
        activity.content.addView(Ui.text(activity,
                "Екран вхідного виклику показує лише загальний виклик Chipter, без профілю "
                        + "чи повідомлень. Android вирішує, чи відкривати його поверх блокування; "
                        + "на розблокованому телефоні може лишитися банер. «Відповісти» може вимагати "
                        + "звичайного розблокування. Якщо доступ вимкнений, звичайне сповіщення залишається.",
                14, Ui.MUTED), Ui.match());
        Ui.gap(activity.content, 10);
        Button toggle = Ui.button(activity, enabled(activity)
                ? "Екран вхідного: увімкнено" : "Екран вхідного: вимкнено", false);
        activity.content.addView(toggle, Ui.match());
        toggle.setOnClickListener(view -> {
            // Clicks are ignored unless the activity is in the foreground and has window focus.
            if (!activity.isForeground() || !activity.hasWindowFocus()) return;
            // Stores the inverse of the current value, so each press flips the flag. render then
            // rebuilds the screen, and with it the button label.
            activity.getSharedPreferences("call-ui", Context.MODE_PRIVATE)
                    .edit().putBoolean("incomingScreen", !enabled(activity)).apply();
            render.run();
        });
        Ui.gap(activity.content, 10);
        TextView status = Ui.text(activity, platformAllowed(activity)
                ? "Android дозволяє повноекранні виклики. Налаштування сповіщень і «Не турбувати» "
                + "залишаються чинними."
                : "Android не дозволяє повноекранні виклики. Сповіщення працює без відкриття екрана.",
                13, Ui.MUTED);
        activity.content.addView(status, Ui.match());
        // The settings page for this permission exists only from API 34. A phone with no handler
        // for it shows a toast instead.
        if (Build.VERSION.SDK_INT >= 34) {
            Button settings = Ui.button(activity,
                    "Доступ до повноекранних викликів Android", false);
            activity.content.addView(settings, Ui.match());
            settings.setOnClickListener(view -> {
                if (!activity.isForeground() || !activity.hasWindowFocus()) return;
                try {
                    activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (ActivityNotFoundException error) {
                    Toast.makeText(activity,
                            "Ці налаштування недоступні на цьому телефоні.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    static boolean enabled(Context context) {
        // Defaults to true, so the full-screen screen stays on until the user turns it off.
        return context.getSharedPreferences("call-ui", Context.MODE_PRIVATE)
                .getBoolean("incomingScreen", true);
    }

    /**
     * On API 34 and later, this asks NotificationManager.canUseFullScreenIntent. Below API 29 it
     * always allows. From 29 to 33 it checks the USE_FULL_SCREEN_INTENT permission. A
     * RuntimeException from any of these is treated as not allowed.
     */
    static boolean platformAllowed(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                return context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
            }
            return Build.VERSION.SDK_INT < 29
                    || context.checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
