package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void signUpWithTheMailedCodeOpensTheFeed() throws Exception {
        String login = "user" + System.nanoTime() % 1_000_000_000L;
        launch();
        click("Створити акаунт");
        type("Ім’я", "Олена Тест");
        type("Логін", login);
        type("Email", login + "@mail.example");
        type("Пароль", "correct-horse-battery");
        type("Повтори пароль", "correct-horse-battery");
        click("Я ознайомився/ознайомилася з умовами та політикою конфіденційності");
        click("Створити акаунт");
        waitText("Підтвердження пошти");
        type("Код із листа — 6 цифр", StandIn.code(login + "@mail.example"));
        click("Підтвердити й відкрити стрічку");
        waitText("Стрічка");
        waitText("Для тебе");
    }

    @Test public void reopeningTheAppRestoresTheStoredSession() throws Exception {
        signIn(account("Петро Тест"));
        launch();
        waitText("Для тебе");
        assertTrue(find("Створити акаунт") == null);
    }
}
