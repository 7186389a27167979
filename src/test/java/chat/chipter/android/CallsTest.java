/*
 * Drives the app's call flows under Robolectric against the StandIn server. A second account is
 * played by a Party that runs its own NativeCallSession over its own ApiClient. Each test signs in
 * one account through AppDriver, launches the app and acts through visible texts, while the other
 * side's state and connection strings are polled with waitFor. CallActivity is opened through
 * call(), which creates a NativeCallService and registers its binder so the activity's bind
 * reaches it. The field service keeps that instance for tests that deliver intents to it or read
 * its flags. Whatever a test opens is added to open and closed after it, newest first.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import chat.chipter.android.calls.NativeCallService;
import chat.chipter.android.calls.NativeCallSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

/**
 * Calls between two signed-in accounts: the app under test is one party, and the other party is
 * the app's own NativeCallSession over its own ApiClient, as NativeCallService runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Robolectric's application for this test; permissions, started services and notifications are
     * read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sessions and service teardown hooks opened during a test; close() runs them in reverse order
     * of registration.
     */
    private final List<AutoCloseable> open = new ArrayList<>();
    /**
     * The NativeCallService last created by call(); tests deliver intents to it and read its
     * private front field.
     */
    private NativeCallService service;

    /**
     * Started once for the class; every account used here is created on it.
     */
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Before public void permissions() {
        // Granted before each test, so the flows below run as though those permissions were
        // already given.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT);
    }

    /**
     * Newest first, so a party's last request can still reach a stream being closed. The app's
     * incoming calls are suspended first, as sign-out does: a discovery still in flight must not
     * take away the next test's ring.
     */
    @After public void close() throws Exception {
        IncomingCallCoordinator.get(app).suspend();
        for (int i = open.size() - 1; i >= 0; i--) open.get(i).close();
    }

    @Test public void anAudioCallFromAConversationRingsTheOtherAccount() throws Exception {
        // The caller is signed in to the app; the callee exists only on the server.
        JSONObject anna = signIn(account("Анна Дзвінок")), boris = account("Борис Дзвінок");
        // A message from the callee gives the caller a conversation to open from the chats tab.
        MessagingTest.say(boris, anna, "Зателефонуй");
        MainActivity main = start(launch()).get();
        click("Чати");
        click("Борис Дзвінок");
        click("Аудіодзвінок");
        // The conversation's call button starts CallActivity, and call() opens that started intent
        // bound to a fresh service.
        call(shadowOf(main).getNextStartedActivity());
        click("Почати виклик");
        waitText("Виклик…");
        // The callee's own client asks the server for its incoming call, so the ring is checked at
        // the server, not in the app.
        JSONObject ringing = new Party(boris).api.get("/account/callApi?op=incoming").getJSONObject("call");
        assertEquals(id(anna), ringing.getLong("caller"));
        assertEquals("audio", ringing.getString("mode"));
    }

    /** Android lets this app open full-screen calls (Robolectric's NotificationManager never does). */
    @Implements(NotificationManager.class)
    public static class FullScreenAllowed extends ShadowNotificationManager {
        @Implementation protected boolean canUseFullScreenIntent() { return true; }
    }

    @Config(shadows = FullScreenAllowed.class)
    @Test public void anIncomingCallRingsAndTheFullScreenScreenDeclinesIt() throws Exception {
        // Here the roles swap: the callee is signed in, and the caller is a Party outside the app.
        JSONObject anna = account("Анна Дзвінок"), boris = signIn(account("Борис Дзвінок"));
        start(launch());
        // ring() returns only once the caller's session reports "ringing".
        Party caller = new Party(anna).ring(boris, "video");
        Notification ring = ringing();
        assertNotNull("full-screen screen allowed", ring.fullScreenIntent);
        // The full-screen PendingIntent is opened by hand: its saved intent builds the
        // incoming-call screen as the system would launch it.
        start(Robolectric.buildActivity(IncomingCallScreenActivity.class,
                shadowOf(ring.fullScreenIntent).getSavedIntent()).setup());
        waitText("Вхідний відеодзвінок Chipter");
        click("Відхилити");
        // The decline reaches the caller through the server, so its state is polled rather than
        // asserted at once.
        waitFor("the call rejected", () -> caller.state.equals("rejected"));
    }

    @Test public void answeringConnectsBothSides() throws Exception {
        JSONObject anna = account("Анна Дзвінок"), boris = signIn(account("Борис Дзвінок"));
        start(launch());
        Party caller = new Party(anna).ring(boris, "audio");
        // Tapping the ring's body opens CallActivity with the ringing call's intent.
        call(shadowOf(ringing().contentIntent).getSavedIntent());
        waitText("Вхідний виклик");
        click("Прийняти");
        waitText("На зв’язку");
        // The connection comes from the caller's session listener and the state from its call
        // updates; both are checked after the app shows it is connected.
        waitFor("the caller connected", () -> caller.connection.equals("connected"));
        assertEquals("accepted", caller.state);
        // Accepting must also remove the incoming-call notification.
        assertNull("the ring is dismissed", notification(IncomingCallNotifications.ID));
    }

    @Test public void declineFromTheCallScreen() throws Exception {
        JSONObject anna = account("Анна Дзвінок"), boris = signIn(account("Борис Дзвінок"));
        start(launch());
        Party caller = new Party(anna).ring(boris, "audio");
        call(shadowOf(ringing().contentIntent).getSavedIntent());
        waitText("Вхідний виклик");
        click("Відхилити");
        waitText("Виклик відхилено");
        waitFor("the call rejected", () -> caller.state.equals("rejected"));
    }

    @Test public void declineFromTheNotificationAction() throws Exception {
        JSONObject anna = account("Анна Дзвінок"), boris = signIn(account("Борис Дзвінок"));
        start(launch());
        Party caller = new Party(anna).ring(boris, "audio");
        // The decline action is read from the notification extras under the call-style decline key
        // and fired directly, with no screen opened.
        PendingIntent decline = ringing().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        decline.send();
        waitFor("the call rejected", () -> caller.state.equals("rejected"));
        // The rejection at the server and the removal of the ring are awaited separately, since
        // they arrive independently.
        waitFor("the ring gone", () -> notification(IncomingCallNotifications.ID) == null);
    }

    @Test public void hangingUpEndsTheCallOnBothSides() throws Exception {
        JSONObject anna = signIn(account("Анна Дзвінок")), boris = account("Борис Дзвінок");
        // connected() leaves the caller's CallActivity in front, so the hang-up click below lands
        // on its screen.
        Party callee = connected(anna, boris);
        click("Завершити");
        waitText("Виклик завершено");
        waitFor("the callee ended", () -> callee.state.equals("ended"));
    }

    @Test public void hangingUpFromTheOngoingCallNotification() throws Exception {
        JSONObject anna = signIn(account("Анна Дзвінок")), boris = account("Борис Дзвінок");
        Party callee = connected(anna, boris);
        // The ongoing-call notification, posted under 7301, must carry the hang-up action first.
        Notification ongoing = notification(7301);
        assertEquals("Завершити", String.valueOf(ongoing.actions[0].title));
        // Android delivers the action's service intent to the running service.
        service.onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(), 0, 2);
        waitText("Виклик завершено");
        waitFor("the callee ended", () -> callee.state.equals("ended"));
    }

    @Test public void microphoneCameraSwitchAndSpeakerChangeTheSession() throws Exception {
        JSONObject anna = signIn(account("Анна Дзвінок")), boris = account("Борис Дзвінок");
        // As in the audio test, a message creates the conversation to call from.
        MessagingTest.say(boris, anna, "Покажи");
        MainActivity main = start(launch()).get();
        click("Чати");
        click("Борис Дзвінок");
        click("Відеодзвінок");
        call(shadowOf(main).getNextStartedActivity());
        click("Почати виклик");
        waitText("Виклик…");
        // Waiting for the speaker label means the call controls are shown before any of them is
        // pressed.
        waitText("Динамік");
        click("Змінити камеру");
        // The camera switch is checked through the service's private front flag, read by front().
        waitFor("the back camera", () -> !front());
        click("Мікрофон");
        // Each control is confirmed by the label it changes to.
        waitText("Без звуку");
        click("Камера");
        waitText("Камера вимк.");
        click("Динамік");
        waitText("Автовихід");
    }

    @Test public void theStandbyPageTurnsBackgroundStandbyOffAndOn() throws Exception {
        // The caller account is used only at the end, to ring the signed-in callee through
        // standby.
        JSONObject anna = account("Анна Дзвінок"), boris = signIn(account("Борис Дзвінок"));
        start(launch());
        click("Меню");
        click("Налаштування");
        click("Сповіщення й дзвінки");
        // The toggle's label carries the current state; turning it off also shows a confirmation
        // text.
        click("Фонове очікування: увімкнено");
        waitText("Фонове очікування: вимкнено");
        waitText("Фонове очікування вимкнено");
        // Services started so far are dropped, so the next read returns the one this toggle
        // starts.
        shadowOf(app).clearStartedServices();
        click("Фонове очікування: вимкнено");
        waitText("Фонове очікування: увімкнено");
        // The started intent is run as a foreground service; its connected flag is static on the
        // service class.
        standby(shadowOf(app).getNextStartedService());
        waitFor("standby connected", () -> IncomingCallStandbyService.connected);
        waitText("З’єднано · фонове очікування ввімкнено");
        // The standby notification's text must match the text shown on the page.
        assertEquals("З’єднано · фонове очікування ввімкнено",
                notification(IncomingCallStandbyService.ID).extras.getString(Notification.EXTRA_TEXT));
        // A ring at this point must still produce the incoming-call notification.
        new Party(anna).ring(boris, "audio");
        ringing();
    }

    @Test public void afterBootStandbyStartsUnlessTurnedOff() throws Exception {
        signIn(account("Борис Дзвінок"));
        // With an account signed in and standby not turned off, the boot broadcast must start the
        // standby service with its START action.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallStandbyService.class.getName(), started.getComponent().getClassName());
        assertEquals(IncomingCallStandby.START, started.getAction());
        // commit() writes synchronously, so the second boot already sees standby turned off.
        app.getSharedPreferences("notifications-ui", 0).edit().putBoolean("disabled", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // getNextStartedService consumed the first start, so null here means the second boot
        // started nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void callingYourselfIsRefused() throws Exception {
        JSONObject anna = signIn(account("Анна Дзвінок"));
        MainActivity main = start(launch()).get();
        // The call screen is opened for the account's own id; the test expects the busy text and a
        // disabled start button.
        main.startCall(id(anna), "Анна Дзвінок", "audio");
        call(shadowOf(main).getNextStartedActivity());
        waitText("Інший виклик уже активний");
        assertFalse(find("Почати виклик").isEnabled());
    }

    @Test public void answeringACallNoLongerRingingStartsNothing() throws Exception {
        JSONObject anna = account("Анна Дзвінок"), boris = signIn(account("Борис Дзвінок"));
        start(launch());
        Party caller = new Party(anna).ring(boris, "audio");
        call(shadowOf(ringing().contentIntent).getSavedIntent());
        waitText("Вхідний виклик");
        // The caller ends the call while the callee's screen still shows it ringing; the loop
        // below waits with no time limit for "ended".
        caller.session.hangup(false);
        while (!caller.state.equals("ended")) sleep(25);
        // Tapped before this screen learns of the end: the server's check refuses it.
        find("Прийняти").performClick();
        // The refusal text says the microphone and camera stayed off, and the service must not
        // have been explicitly started.
        waitText("Виклик змінився або екран неактивний. Мікрофон і камера не ввімкнені.");
        assertFalse(service.explicitlyStarted());
    }

    @Test public void aTicketOfAnotherSessionGivesNoPreviewAndDecliningItStillFinishes() throws Exception {
        JSONObject anna = account("Анна Дзвінок"), boris = signIn(account("Борис Дзвінок"));
        start(launch());
        Party caller = new Party(anna).ring(boris, "audio");
        // The ticket is taken from the ring's content intent and previewed while the session that
        // received it is still signed in.
        String ticket = IncomingCallNotifications.ticket(shadowOf(ringing().contentIntent).getSavedIntent());
        IncomingCallCoordinator calls = IncomingCallCoordinator.get(app);
        assertNotNull(calls.preview(ticket));
        // Signing in again replaces the session, so the same ticket no longer belongs to it and
        // gives no preview.
        signIn(boris);
        assertNull(calls.preview(ticket));
        boolean[] done = {false};
        // The completion must still run for a foreign ticket; the one-element array lets the
        // lambda set the flag.
        calls.declineTicket(ticket, () -> done[0] = true);
        waitFor("done", () -> done[0]);
        // No decline was sent for the old session's ticket, so the caller is still ringing.
        assertEquals("ringing", caller.state);
    }

    /** Anna calls Boris from the app, Boris answers as the other party, and both connect. */
    private Party connected(JSONObject anna, JSONObject boris) throws Exception {
        MainActivity main = start(launch()).get();
        // The caller starts the call straight from MainActivity, so no conversation is needed.
        main.startCall(id(boris), "Борис Дзвінок", "audio");
        call(shadowOf(main).getNextStartedActivity());
        click("Почати виклик");
        waitText("Виклик…");
        Party callee = new Party(boris);
        // The callee learns the call id from the server's incoming query and follows that call.
        callee.join(callee.api.get("/account/callApi?op=incoming").getJSONObject("call").getString("id"));
        waitFor("the callee sees the ring", () -> callee.state.equals("ringing"));
        // The callee accepts only after its session has seen the ring; then both sides must report
        // connected.
        callee.session.accept();
        waitText("На зв’язку");
        waitFor("the callee connected", () -> callee.connection.equals("connected"));
        return callee;
    }

    /** Opens the CallActivity the app started, bound as Android binds it to a NativeCallService. */
    private void call(Intent intent) {
        service = Robolectric.buildService(NativeCallService.class).create().get();
        // Copied so the cleanup destroys this service even if a later call() replaces the field.
        NativeCallService bound = service;
        open.add(bound::onDestroy);
        // The binder is registered before the activity is built, so the activity's bindService
        // call reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NativeCallService.class), service.onBind(intent));
        start(Robolectric.buildActivity(CallActivity.class, intent).setup());
    }

    /** The activity in front, with window focus. */
    private <T extends android.app.Activity> ActivityController<T> start(ActivityController<T> controller) {
        // Window focus is given first, then AppDriver.settle runs, before the test acts on the
        // activity.
        controller.windowFocusChanged(true);
        settle();
        return controller;
    }

    /** Runs the standby service as Android runs a started foreground service. */
    private void standby(Intent intent) {
        // create() then startCommand(0, 1), as a started service receives its intent.
        IncomingCallStandbyService standby = Robolectric.buildService(IncomingCallStandbyService.class, intent)
                .create().startCommand(0, 1).get();
        open.add(standby::onDestroy);
    }

    private Notification ringing() {
        // The notification may be posted some time after the ring arrives, so it is polled before
        // it is read.
        waitFor("the incoming call notification", () -> notification(IncomingCallNotifications.ID) != null);
        return notification(IncomingCallNotifications.ID);
    }

    private Notification notification(int id) {
        // Read from Robolectric's shadow of the notification manager; null when nothing is posted
        // under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private boolean front() {
        try {
            // The field is private, so it is read by reflection; a missing field becomes an
            // AssertionError and fails the test.
            java.lang.reflect.Field front = NativeCallService.class.getDeclaredField("front");
            front.setAccessible(true);
            return front.getBoolean(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The other party: its own ApiClient signed in as that account, plus the listener that records
     * what its NativeCallSession reports.
     */
    private final class Party implements NativeCallSession.Listener {
        final ApiClient api = new ApiClient();
        /**
         * Volatile because the test's polling loops read values written from the session's
         * callbacks, which need not run on the test thread.
         */
        volatile String state = "", connection = "new";
        NativeCallSession session;

        Party(JSONObject account) throws Exception {
            // The account JSON from AppDriver supplies the id and token the client uses.
            api.setSession(account.getLong("accountId"), account.getString("accessToken"));
        }

        /** Follows the call of this id, or with "" the call it starts itself. */
        Party join(String callId) {
            // Mutations go out as POSTs with the JSON body. Reads become a GET whose query holds
            // each key of data in order, with its value as a string. For {"op":"incoming"} that is
            // callApi? followed by op=incoming, as ApiClient.query renders it.
            session = new NativeCallSession(app, new NativeCallSession.Transport() {
                @Override public long userId() { return api.accountId(); }
                @Override public JSONObject request(JSONObject data, boolean mutation) throws Exception {
                    if (mutation) return api.post("/account/callApi", data);
                    LinkedHashMap<String, String> query = new LinkedHashMap<>();
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        query.put(key, data.optString(key));
                    }
                    return api.get("/account/callApi?" + ApiClient.query(query));
                }
            }, this, callId);
            // The session is closed in close() along with everything else.
            open.add(session);
            return this;
        }

        Party ring(JSONObject callee, String mode) throws Exception {
            join("").session.start(id(callee), mode);
            // Waits at most AppDriver's TIMEOUT; if it runs out, the assertEquals below fails and
            // shows the last state seen.
            long end = System.currentTimeMillis() + TIMEOUT;
            while (!state.equals("ringing") && System.currentTimeMillis() < end) sleep(25);
            assertEquals("ringing", state);
            return this;
        }

        /**
         * Only the call's state string is kept; video tracks and errors are ignored.
         */
        @Override public void onCall(JSONObject call) { state = call.optString("state"); }
        @Override public void onLocalVideo(VideoTrack track, EglBase.Context context) {}
        @Override public void onRemoteVideo(VideoTrack track, EglBase.Context context) {}
        @Override public void onConnection(String value) { connection = value; }
        @Override public void onError(String error) {}
    }
}
