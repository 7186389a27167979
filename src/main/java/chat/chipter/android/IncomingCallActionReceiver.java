/*
 * Handles the decline button of an incoming-call notification: it acts only on intents carrying a
 * valid ticket and the decline action, then passes the ticket to the coordinator.
 */
package chat.chipter.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class IncomingCallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String ticket = IncomingCallNotifications.ticket(intent);
        if (ticket == null) return;
        if (!IncomingCallNotifications.DECLINE.equals(IncomingCallNotifications.action(intent))) return;
        // goAsync keeps the broadcast alive until declineTicket runs the callback, which calls
        // finish.
        PendingResult result = goAsync();
        IncomingCallCoordinator coordinator = IncomingCallCoordinator.get(context);
        Objects.requireNonNull(result);
        coordinator.declineTicket(ticket, () -> result.finish());
    }
}
