package chat.chipter.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

final class IncomingCallNotifications {
    /**
     * Every call notification is posted under this one ID, so a new post replaces the previous one
     * and cancel removes whatever is shown.
     */
    static final int ID = 7302;
    static final String CHANNEL = "chipter-incoming-call-v1";
    static final String OPEN = "open";
    static final String ANSWER = "answer";
    static final String DECLINE = "decline";
    private final Context context;
    private final NotificationManager manager;

    IncomingCallNotifications(Context context) {
        this.context = context;
        manager = context.getSystemService(NotificationManager.class);
    }

    /**
     * Returns the action path segment only after ticket() has validated the whole URI, so a
     * malformed intent yields null.
     */
    static String action(Intent intent) {
        if (ticket(intent) == null) return null;
        return intent.getData().getLastPathSegment();
    }

    /**
     * Creating a channel whose ID already exists does not reset the importance or sound the user
     * has changed.
     */
    private void channel() {
        NotificationChannel incoming = new NotificationChannel(CHANNEL,
                "Вхідні дзвінки", NotificationManager.IMPORTANCE_HIGH);
        incoming.setDescription("Сповіщення про перевірені вхідні дзвінки Chipter");
        incoming.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        incoming.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        incoming.enableVibration(true);
        manager.createNotificationChannel(incoming);
    }

    /**
     * All pending intents share request code 0, so they are told apart by target class and data
     * URI, which holds the ticket and action. FLAG_ONE_SHOT lets this one fire only once.
     */
    private PendingIntent fullScreen(String ticket, int mode) {
        return PendingIntent.getActivity(context, 0, fullScreenIntent(context, ticket)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                mode | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Intent fullScreenIntent(Context context, String ticket) {
        return intent(context, ticket, OPEN).setClass(context, IncomingCallScreenActivity.class);
    }

    /**
     * Decline targets the broadcast receiver, and every other action targets CallActivity. The
     * ticket becomes the URI authority and the action its single path segment.
     */
    static Intent intent(Context context, String ticket, String action) {
        Class<?> target = DECLINE.equals(action)
                ? IncomingCallActionReceiver.class : CallActivity.class;
        return new Intent(context, target).setData(new Uri.Builder()
                .scheme("chipter-incoming").authority(ticket).appendPath(action).build());
    }

    /**
     * The broadcast-versus-activity choice must match how the intent was first created, because
     * cancel looks the same PendingIntent up again through this method.
     */
    private PendingIntent pending(String ticket, String action, int mode) {
        Intent intent = intent(context, ticket, action);
        if (!DECLINE.equals(action)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (DECLINE.equals(action)) {
            return PendingIntent.getBroadcast(context, 0, intent,
                    mode | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getActivity(context, 0, intent,
                mode | PendingIntent.FLAG_IMMUTABLE);
    }

    static String ticket(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Rejects any URI except the chipter-incoming scheme with a 32-character lowercase hex
        // authority, exactly one path segment and no query or fragment. For example, 32 hex digits
        // followed by /answer yields the hex string, while uppercase hex or a second segment
        // yields null.
        if (data == null || !"chipter-incoming".equals(data.getScheme())
                || data.getAuthority() == null
                || !data.getAuthority().matches("[a-f0-9]{32}")
                || data.getQuery() != null || data.getFragment() != null
                || data.getPathSegments().size() != 1) {
            return null;
        }
        String action = data.getLastPathSegment();
        return OPEN.equals(action) || ANSWER.equals(action) || DECLINE.equals(action)
                ? data.getAuthority() : null;
    }

    boolean available() {
        // channel() runs first, so the channel exists and the getNotificationChannel lookup below
        // does not return null.
        channel();
        if (!manager.areNotificationsEnabled() || (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        NotificationChannel incoming = manager.getNotificationChannel(CHANNEL);
        return incoming.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    void cancel(String ticket) {
        // The visible notification is removed even when ticket is null. The pending intents and
        // the stored presentation are cleared only for a known ticket.
        manager.cancel(ID);
        if (ticket == null) return;
        // FLAG_NO_CREATE returns an existing PendingIntent or null, so only intents that were
        // actually created get cancelled.
        PendingIntent fullScreen = fullScreen(ticket, PendingIntent.FLAG_NO_CREATE);
        if (fullScreen != null) fullScreen.cancel();
        SharedPreferences presentation = context.getSharedPreferences(
                "full-screen-incoming", Context.MODE_PRIVATE);
        // Clears the remembered full-screen ticket only when it belongs to this call, leaving
        // another call's record in place.
        if (ticket.equals(presentation.getString("ticket", ""))) {
            presentation.edit().clear().apply();
        }
        String[] actions = {OPEN, ANSWER, DECLINE};
        for (String action : actions) {
            PendingIntent pending = pending(ticket, action, PendingIntent.FLAG_NO_CREATE);
            if (pending != null) pending.cancel();
        }
    }

    boolean show(String ticket, IncomingCallRecord record, long now) {
        if (!available()) return false;
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for the same ticket and action,
        // replacing its extras instead of making a new one.
        PendingIntent open = pending(ticket, OPEN, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent answer = pending(ticket, ANSWER, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent decline = pending(ticket, DECLINE, PendingIntent.FLAG_UPDATE_CURRENT);
        // The timeout converts seconds to milliseconds with a floor of 1 ms. For example, expires
        // 1000 and now 970 give 30000 ms.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_call_status)
                .setContentTitle(record.mode.equals("video") ? "Вхідний відеодзвінок" : "Вхідний аудіодзвінок")
                .setContentText("Chipter · торкніться, щоб відкрити")
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_call_status)
                        .setContentTitle("Chipter")
                        .setContentText("Вхідний виклик")
                        .build())
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(Math.max(1L, (record.expires - now) * 1000L));
        // CallStyle exists from API 31. Older versions get plain decline and answer actions
        // instead.
        if (Build.VERSION.SDK_INT >= 31) {
            Person caller = new Person.Builder().setName("Співрозмовник Chipter")
                    .setImportant(true).build();
            builder.setStyle(Notification.CallStyle.forIncomingCall(caller, decline, answer)
                    .setIsVideo(record.mode.equals("video")));
        } else {
            builder.addAction(new Notification.Action.Builder(null, "Відхилити", decline).build());
            builder.addAction(new Notification.Action.Builder(null, "Відповісти", answer).build());
        }
        SharedPreferences presentation = context.getSharedPreferences(
                "full-screen-incoming", Context.MODE_PRIVATE);
        // The ticket stored after the last successful full-screen post is passed, with this
        // ticket, to IncomingCallScreenLease.firstPresentation.
        boolean fullScreen = IncomingCallFullScreen.allowed(context, record.expires, now)
                && IncomingCallScreenLease.firstPresentation(ticket,
                presentation.getString("ticket", ""));
        if (fullScreen) {
            builder.setFullScreenIntent(
                    fullScreen(ticket, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }
        try {
            manager.notify(ID, builder.build());
            // The ticket is recorded only after notify succeeds, so a failed post does not count
            // as a presentation.
            if (fullScreen) {
                presentation.edit().putString("ticket", ticket).apply();
            }
            return true;
        } catch (SecurityException ignored) {
            // Retry without the full-screen intent before giving up
            if (!fullScreen) return false;
            try {
                // The fallback post leaves the presentation preferences untouched, since it
                // carries no full-screen intent.
                builder.setFullScreenIntent(null, false);
                manager.notify(ID, builder.build());
                return true;
            } catch (SecurityException ignoredAgain) {
                return false;
            }
        }
    }
}
