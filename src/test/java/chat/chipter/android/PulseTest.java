/*
 * Drives the app's Pulse video catalogue through its screens under Robolectric. Each test first
 * creates accounts and publishes videos over the API with StudioTest's publish and video helpers.
 * It then launches MainActivity and clicks, types and waits on the visible Ukrainian labels. The
 * server is started once per JVM and shared by all test classes, so every post text begins with
 * the author's login to keep this test's posts apart from others.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static chat.chipter.android.StudioTest.publish;
import static chat.chipter.android.StudioTest.video;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Pulse catalogue, watching and a video's format. */
@RunWith(RobolectricTestRunner.class)
public class PulseTest {
    /**
     * start returns at once when another class has already started the server, so every test class
     * can call it.
     */
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void browsesAndSearchesPulse() throws Exception {
        JSONObject author = account("Авторка Пульсу"), viewer = account("Глядач Пульсу");
        String tag = login(author);
        // One short and one full video give the Короткі and Повні filters each something to keep
        // and something to drop.
        publish(author, tag + " коротке", video(author, "short"));
        publish(author, tag + " повне", video(author, "long"));
        signIn(viewer);
        launch();
        click("Пульс");
        waitText(tag + " повне");
        // The query is the author's login, which both post texts contain, narrowing the results to
        // this author's two videos.
        type("Знайти відео або автора", tag);
        click("Знайти відео");
        waitText(tag + " коротке");
        click("Повні");
        // The card's subtitle joins the author's name and the format, so this line shows that the
        // full video's card is present.
        waitText("Авторка Пульсу · Повне відео");
        // Under the full-length filter, the short video is expected to be gone.
        assertNull(find(tag + " коротке"));
        click("Короткі");
        waitText(tag + " коротке");
        assertNull(find(tag + " повне"));
    }

    @Test public void aGuestFindsAndWatchesPublicVideos() throws Exception {
        JSONObject author = account("Публічний Автор");
        String tag = login(author);
        publish(author, tag + " для всіх", video(author, "short"));
        // No signIn: the app starts without a session, so this checks that a guest can search for
        // and play a public video.
        launch();
        click("Пульс");
        type("Знайти відео або автора", tag);
        click("Знайти відео");
        // The watch button is chosen by the card's text, because every card carries the same
        // button label.
        clickNear(tag + " для всіх", "▶ Дивитися");
        waitText(tag + " для всіх");
        waitText("Наступне відео");
    }

    @Test public void aSearchWithNoHitsSaysSo() throws Exception {
        JSONObject viewer = account("Шукач Відео");
        signIn(viewer);
        launch();
        click("Пульс");
        // The viewer has published nothing, so a query built from its login is meant to find no
        // video.
        type("Знайти відео або автора", "немає такого " + login(viewer));
        click("Знайти відео");
        waitText("За цим запитом відео не знайдено.");
    }

    @Test public void watchesAVideoAndMovesToTheNext() throws Exception {
        JSONObject author = account("Автор Кліпів"), viewer = account("Глядач Кліпів");
        String tag = login(author);
        publish(author, tag + " перший кліп", video(author, "short"));
        publish(author, tag + " другий кліп", video(author, "short"));
        signIn(viewer);
        launch();
        click("Пульс");
        // No search here: the first clip has to be reachable from the unfiltered catalogue.
        clickNear(tag + " перший кліп", "▶ Дивитися");
        waitText(tag + " перший кліп");
        // A viewer who does not own the clip is expected to get no format-change control.
        assertNull(find("Змінити формат"));
        click("Наступне відео");
        waitText(tag + " другий кліп");
        // Going back from the second clip must return to the first, so the player keeps the order
        // it moved through.
        click("Попереднє відео");
        waitText(tag + " перший кліп");
    }

    /** Whether the library of that format lists a video of the account's. */
    static boolean listed(JSONObject account, String format) {
        try {
            // Asks the library for that format with the owner's login as the query; any item at
            // all counts as listed.
            return as(account).get("/account/videoApi?op=library&format=" + format + "&provider=native&before=0&query="
                    + ApiClient.encode(login(account))).getJSONArray("items").length() > 0;
        } catch (Exception e) {
            // Any failure reads as not listed, so a caller that polls can simply try again instead
            // of failing.
            return false;
        }
    }

    @Test public void theOwnerChangesAVideosFormat() throws Exception {
        JSONObject me = account("Власниця Відео");
        String text = login(me) + " був пульсом";
        publish(me, text, video(me, "short"));
        signIn(me);
        launch();
        // The video is reached from its post in the Нові feed and opened in Pulse, not through the
        // catalogue.
        click("Нові");
        clickNear(text, "Відкрити відео у Пульсі");
        click("Змінити формат");
        clickItem("Повне відео");
        // Polls the server until the video is listed among the full ones, so the catalogue search
        // below already sees the new format.
        waitFor("the video among the long ones", () -> listed(me, "long"));
        click("‹ Каталог відео");
        type("Знайти відео або автора", login(me));
        click("Знайти відео");
        waitText("Власниця Відео · Повне відео");
    }
}
