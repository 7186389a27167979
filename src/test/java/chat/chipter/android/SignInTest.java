/*
 * Covers sign-up with the mailed code, sign-in, sign-out, the stored session and a revoked token,
 * all through MainActivity's screens. Accounts come either from AppDriver or from the sign-up
 * form, and the form's code is read from the server's log by StandIn.code. The revocation tests
 * log the token out through a separate ApiClient. They then expect the app to fall back to its
 * guest screen and show the session-ended toast.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Shares the once-per-JVM server with the other test classes.
     */
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    /**
     * Fills in and submits the sign-up form and returns the e-mail, which StandIn.code needs. The
     * login is "user" plus the nanosecond clock mod 10^9, at most nine digits, e.g.
     * "user123456789". Because the repeated password is passed separately, a test can make the two
     * differ.
     */
    private static String fillSignUp(String password, String repeat) {
        String login = "user" + System.nanoTime() % 1_000_000_000L;
        launch();
        click("Створити акаунт");
        type("Ім’я", "Олена Тест");
        type("Логін", login);
        type("Email", login + "@mail.example");
        type("Пароль", password);
        type("Повтори пароль", repeat);
        // The terms box is ticked before submitting.
        click("Я ознайомився/ознайомилася з умовами та політикою конфіденційності");
        click("Створити акаунт");
        return login + "@mail.example";
    }

    @Test public void signUpWithTheMailedCodeOpensTheFeed() throws Exception {
        String email = fillSignUp(PASSWORD, PASSWORD);
        waitText("Підтвердження пошти");
        // The code is read from the server's log, waiting up to 5 s; if several were printed for
        // this address, the newest one wins.
        type("Код із листа — 6 цифр", StandIn.code(email));
        click("Підтвердити й відкрити стрічку");
        // The Для тебе tab shows that the feed opened.
        waitText("Для тебе");
    }

    @Test public void signInWithLoginAndPassword() throws Exception {
        JSONObject account = account("Ірина Тест");
        launch();
        click("Увійти");
        type("Логін", login(account));
        type("Пароль", PASSWORD);
        click("Увійти");
        waitText("Для тебе");
    }

    @Test public void signOutRevokesTheToken() throws Exception {
        JSONObject account = signIn(account("Марко Тест"));
        launch();
        waitText("Для тебе");
        click("Меню");
        click("Вийти");
        waitText("Рекомендації");
        waitText("Створити акаунт");
        // A fresh client holding the old token proves that the server revoked it, not only that
        // the app forgot it.
        ApiClient api = new ApiClient();
        api.setSession(account.getLong("accountId"), account.getString("accessToken"));
        try {
            api.get("/account/previewApi?op=profile&user=" + account.getLong("accountId"));
            // Reached only if the request with the revoked token succeeds.
            fail("the revoked token still works");
        } catch (ApiClient.ApiException expected) {
            assertEquals(401, expected.status);
        }
    }

    @Test public void signOutLeftByTheStoppedAppFinishesOnReturn() throws Exception {
        signIn(account("Марта Тест"));
        ActivityController<MainActivity> app = launch();
        click("Меню");
        // The Вийти view returned by waitText is clicked directly, and the app is stopped right
        // after, so the sign-out is left to finish while it is stopped.
        waitText("Вийти").performClick();
        app.pause().stop();
        // Lets pending work run while the activity is stopped, before it is started and resumed
        // again.
        settle();
        app.start().resume();
        waitText("Створити акаунт");
    }

    @Test public void reopeningTheAppRestoresTheStoredSession() throws Exception {
        // signIn stores a session before the launch, so the app should open straight onto the
        // feed.
        signIn(account("Петро Тест"));
        launch();
        waitText("Для тебе");
        assertNull(find("Створити акаунт"));
    }

    @Test public void mistakesAreShownAndNothingIsSignedIn() throws Exception {
        fillSignUp(PASSWORD, PASSWORD + "x");
        // Mismatched passwords are caught in the form itself, with no call needed.
        waitText("Паролі не збігаються.");

        String email = fillSignUp(PASSWORD, PASSWORD);
        waitText("Підтвердження пошти");
        // Any six digits other than the mailed code will do: 000000, unless that is the code, in
        // which case 111111 is used.
        type("Код із листа — 6 цифр", StandIn.code(email).equals("000000") ? "111111" : "000000");
        click("Підтвердити й відкрити стрічку");
        // Only part of the rejection message is matched.
        waitContains("Код не прийнято");

        JSONObject account = account("Софія Тест");
        launch();
        click("Увійти");
        type("Логін", login(account));
        type("Пароль", PASSWORD + "-wrong");
        click("Увійти");
        waitText("Не вдалося увійти. Перевір логін, пароль і стан акаунта.");
        // After the wrong password, no feed may appear.
        assertNull(find("Для тебе"));
    }

    @Test public void aRevokedTokenSignsTheAppOut() throws Exception {
        JSONObject account = signIn(account("Олег Тест"));
        launch();
        waitText("Для тебе");
        ApiClient other = new ApiClient();
        other.setSession(account.getLong("accountId"), account.getString("accessToken"));
        // Logs the same token out behind the app's back; the app still holds it.
        other.accountMethod("account.logOut", new java.util.LinkedHashMap<>());
        click("Меню");
        // Opening the settings is where the app is expected to meet the rejected token.
        click("Налаштування");
        waitText("Створити акаунт");
        assertEquals("Сесія завершилася. Увійди знову; очікувані повідомлення збережено для твого акаунта.", toast());
    }

    @Test public void aRevokedTokenOnAV2SendSignsTheAppOut() throws Exception {
        JSONObject account = signIn(account("Ольга Тест")), friend = account("Друг Тест");
        // A message from the friend puts that chat in the app's list, so it can be opened below.
        MessagingTest.say(friend, account, "Привіт");
        launch();
        click("Чати");
        click("Друг Тест");
        type("Напиши…", "Ти тут?");
        // The token is revoked after the text is typed and before it is sent, so the send itself
        // is what meets the dead session.
        as(account).accountMethod("account.logOut", new java.util.LinkedHashMap<>());
        click("Надіслати повідомлення");
        waitText("Створити акаунт");
        assertEquals("Сесія завершилася. Увійди знову; очікувані повідомлення збережено для твого акаунта.", toast());
    }
}
