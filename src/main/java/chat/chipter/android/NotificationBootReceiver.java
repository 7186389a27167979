/*
 * After device boot or a replacement of this app's package, starts incoming-call standby unless
 * the "disabled" flag in the notifications-ui preferences is set.
 */
package chat.chipter.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither constant, so the receiver exits
        // early.
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        if (context.getSharedPreferences("notifications-ui", Context.MODE_PRIVATE).getBoolean("disabled", false)) return;
        IncomingCallStandby.startAutomatically(context);
    }
}
