/*
 * Builds the "Сповіщення й дзвінки" settings page and registers it with the host so it can be
 * shown again. A status line is kept current by a listener on the standby preferences. A toggle
 * flips the "disabled" flag in "notifications-ui" and then either stops standby or starts it,
 * first asking for notification permission where Android needs it. Every path through the toggle
 * redraws the page, so the label and the captured flag always match the stored value.
 */
package chat.chipter.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/** Settings page "Сповіщення й дзвінки": background call standby and the full-screen call controls. */
final class IncomingCallStandbyScreen {
    private final MainActivity host;
    private SharedPreferences.OnSharedPreferenceChangeListener follow;

    IncomingCallStandbyScreen(MainActivity host) { this.host = host; }

    void show() {
        host.rememberScreen("call-standby", this::show);
        host.begin("Сповіщення й дзвінки", "Вхідні дзвінки, коли Chipter закрито");
        TextView status = Ui.title(host, IncomingCallStandby.status(host), 16);
        host.content.addView(status, Ui.match());
        // The page follows the service's status while it is shown; the field keeps the listener,
        // which SharedPreferences holds weakly.
        IncomingCallStandby.preferences(host).unregisterOnSharedPreferenceChangeListener(follow);
        // Each show() replaces the previous listener, so only one is registered at a time. A
        // status view from an earlier draw is no longer attached to the window, so it is left
        // alone.
        follow = (preferences, key) -> { if (status.isAttachedToWindow()) status.setText(IncomingCallStandby.status(host)); };
        IncomingCallStandby.preferences(host).registerOnSharedPreferenceChangeListener(follow);
        Ui.gap(host.content, 10);
        host.content.addView(Ui.text(host,
                "Фонове очікування тримає з’єднання з сервером дзвінків Chipter і показує постійне "
                        + "сповіщення, щоб дзвінки надходили й тоді, коли застосунок закрито.",
                14, Ui.MUTED), Ui.match());
        Ui.gap(host.content, 10);
        // The disabled flag also keeps automatic start (app focus, boot) off.
        SharedPreferences preferences = host.getSharedPreferences("notifications-ui", Context.MODE_PRIVATE);
        // With no stored value the flag reads false, so standby counts as on until it is switched
        // off.
        boolean disabled = preferences.getBoolean("disabled", false);
        Button toggle = Ui.button(host, disabled
                ? "Фонове очікування: вимкнено" : "Фонове очікування: увімкнено", false);
        host.content.addView(toggle, Ui.match());
        toggle.setOnClickListener(view -> {
            // Taps are ignored unless the activity is in the foreground and has window focus.
            if (!host.isForeground() || !host.hasWindowFocus()) return;
            // `disabled` is the value captured when the page was drawn. The write stores its
            // inverse, and the branches below still act on the old value: if it was false, standby
            // is stopped; if it was true, it is started.
            preferences.edit().putBoolean("disabled", !disabled).apply();
            if (!disabled) IncomingCallStandby.stop(host);
            else if (Build.VERSION.SDK_INT >= 33 && host.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // MainActivity's result for 7310 starts standby once the permission is granted.
                host.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7310);
            } else if (!IncomingCallStandby.enableFrom(host)) {
                Toast.makeText(host, "Увімкни сповіщення Chipter у налаштуваннях Android.",
                        Toast.LENGTH_LONG).show();
            }
            // Redrawing reads the new flag, so the label and the next click's captured value are
            // updated.
            show();
        });
        // The full-screen call controls get this page's show, so they can redraw it.
        IncomingCallFullScreen.controls(host, this::show);
    }
}
