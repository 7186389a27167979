/*
 * Exercises the signed-in feed screens: the New and Following tabs with paging, post editing and
 * deletion, reactions, saving, comments and notifications. Content is seeded through direct API
 * calls with publish, follow and comment, which other test classes reuse, then the app is launched
 * and driven by labels, often placed relative to a post's text with clickNear and near. The two
 * conflict tests change the same item through the API while its editor is open in the app, so the
 * app's later save carries stale state and must be refused with the stale-data toast.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static chat.chipter.android.NativeAppScreens.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed, posts, reactions, saves, comments and notifications. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    /** A text post of the account's, through the publish call the app's post studio makes. */
    static long publish(JSONObject account, String text) throws Exception {
        // Publishes with an empty files array, no formatting and a fresh nonce, returning the id
        // from the answer's post object.
        return as(account).post("/account/postApi45", j("op", "publish", "body", text, "files", new JSONArray(),
                "nonce", NativeAppScreens.nonce(), "formatting", new JSONArray())).getJSONObject("post").getLong("id");
    }

    static void follow(JSONObject account, JSONObject user) throws Exception {
        // active set to true starts following; the target is named by the user's accountId field.
        as(account).post("/account/socialApi", j("op", "follow", "user", user.getLong("accountId"), "active", true));
    }

    @Test public void readsTheFeedsAndTheirNextPages() throws Exception {
        JSONObject author = account("Автор Стрічки"), reader = account("Читач Стрічки");
        String tag = login(author);
        // Twenty-one posts, one more than the first page holds: Following lists posts 21 down to
        // 2, and post 1 shows only after Show more.
        for (int i = 1; i <= 21; i++) publish(author, tag + " допис " + i);
        follow(reader, author);
        signIn(reader);
        launch();
        // The default feed shows the newest post before any tab is chosen.
        waitText(tag + " допис 21");
        click("Підписки");
        waitText(tag + " допис 2");
        assertNull(find(tag + " допис 1"));
        click("Показати ще");
        waitText(tag + " допис 1");
        click("Нові");
        waitText(tag + " допис 21");
    }

    @Test public void aSubscribedChannelsPostIsInFollowing() throws Exception {
        JSONObject owner = account("Власник Каналу"), reader = account("Підписниця Каналу");
        String slug = "feed" + System.nanoTime() % 1_000_000_000L, text = slug + " свіжа новина";
        // The reader subscribes before the post goes out, so the post reaches Following through
        // the subscription alone.
        long channel = ChannelsTest.channel(owner, "Канал " + slug, slug, "public");
        as(reader).post("/channelApi?op=subscribe", j("channel", channel));
        ChannelsTest.publish(owner, channel, text);
        signIn(reader);
        launch();
        click("Підписки");
        waitText(text);
        // The author row opens the channel profile, recognised by its @slug.
        click("Профіль Канал " + slug);
        waitText("@" + slug);
    }

    @Test public void editsAnOwnPost() throws Exception {
        JSONObject me = account("Редактор Допису");
        String text = login(me) + " чернетка";
        publish(me, text);
        signIn(me);
        launch();
        click("Нові");
        clickNear(text, "Редагувати");
        waitText("Редагувати допис");
        type("Чим хочете поділитися?", login(me) + " виправлено");
        // The save is checked twice: the editor gives way to the publication view and the feed
        // then shows the new body.
        click("Зберегти зміни");
        waitText("Публікація");
        waitText(login(me) + " виправлено");
    }

    @Test public void anEditOverAStaleRevisionIsRefused() throws Exception {
        JSONObject me = account("Два Редактори");
        String text = login(me) + " перша версія";
        long post = publish(me, text);
        signIn(me);
        launch();
        click("Нові");
        clickNear(text, "Редагувати");
        type("Чим хочете поділитися?", login(me) + " з телефона");
        // The server's current revision is read and a competing edit saved with it, so the
        // revision the open editor loaded is behind and the app's save is refused.
        JSONObject editor = as(me).get("/account/previewApi?op=postEditor&post=" + post);
        as(me).post("/account/previewApi?op=postEdit", j("post", post, "body", login(me) + " з комп’ютера", "revision", editor.getString("revision")));
        click("Зберегти зміни");
        assertEquals("Дані змінилися. Оновіть і спробуйте ще раз.", toast());
    }

    @Test public void deletesAnOwnPost() throws Exception {
        JSONObject me = account("Автор Видалення");
        String text = login(me) + " зайвий допис";
        publish(me, text);
        signIn(me);
        launch();
        click("Нові");
        clickNear(text, "Видалити допис");
        click("Видалити");
        // Deletion is confirmed in a dialog, then the test waits until no view shows the post's
        // text.
        waitFor("the post to leave the feed", () -> find(text) == null);
    }

    @Test public void reactsAndTakesTheReactionBack() throws Exception {
        JSONObject author = account("Автор Реакцій"), reader = account("Читач Реакцій");
        String text = login(author) + " про реакції";
        publish(author, text);
        signIn(reader);
        launch();
        clickNear(text, "Реакції");
        clickItem("❤");
        // The counter beside the post goes from ❤ 1 after reacting to ♡ 0 after taking the
        // reaction back.
        waitFor("❤ 1", () -> near(text, "❤ 1") != null);
        clickNear(text, "Реакції");
        clickItem("Прибрати реакцію");
        waitFor("♡ 0", () -> near(text, "♡ 0") != null);
    }

    @Test public void savesAPostAndFindsItInSaved() throws Exception {
        JSONObject author = account("Автор Закладок"), reader = account("Читач Закладок");
        String text = login(author) + " варто зберегти";
        publish(author, text);
        signIn(reader);
        launch();
        clickNear(text, "Зберегти допис");
        // ★ beside the post marks it saved; the post must then be listed under Saved in the menu.
        waitFor("★", () -> near(text, "★") != null);
        click("Меню");
        click("Збережене");
        waitText(text);
    }

    @Test public void commentsOnAPostButNotWithBlankText() throws Exception {
        JSONObject author = account("Автор Обговорення"), reader = account("Читач Обговорення");
        String text = login(author) + " обговоримо";
        publish(author, text);
        signIn(reader);
        launch();
        clickNear(text, "Коментарі");
        waitText("Будьте першим, хто залишить коментар.");
        // A body of spaces only is sent first; the real comment after it must be the only one
        // counted, giving ▢ 1 below.
        type("Написати коментар…", "   ");
        click("Надіслати");
        assertEquals("null", toast());
        type("Написати коментар…", "Мій коментар " + login(reader));
        click("Надіслати");
        waitText("Мій коментар " + login(reader));
        waitFor("▢ 1", () -> near(text, "▢ 1") != null);
    }
    /** An own comment on another's post, with its id. */
    static long comment(JSONObject account, long post, String text) throws Exception {
        // Posts a comment on a user post with a fresh nonce and returns the comment id from the
        // answer.
        return as(account).post("/account/updateApi", j("op", "comment", "source", "user_post", "post", post, "body", text,
                "nonce", NativeAppScreens.nonce())).getLong("comment");
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 text, 64 characters for the 32 digest bytes; value & 255
     * turns each signed byte into 0..255 so it prints as exactly two digits.
     */
    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    @Test public void editsAnOwnComment() throws Exception {
        JSONObject author = account("Автор Правок"), reader = account("Читач Правок");
        String text = login(author) + " під коментарі";
        // The reader's comment is made through the API, so the app opens with it ready to edit.
        comment(reader, publish(author, text), "Стара думка");
        signIn(reader);
        launch();
        clickNear(text, "Коментарі");
        click("Редагувати");
        type("Коментар", "Нова думка");
        click("Зберегти");
        waitText("Нова думка");
    }

    @Test public void aCommentChangedMeanwhileIsNotOverwritten() throws Exception {
        JSONObject author = account("Автор Суперечки"), reader = account("Читач Суперечки");
        String text = login(author) + " суперечка";
        long post = publish(author, text), comment = comment(reader, post, "Перша думка");
        signIn(reader);
        launch();
        clickNear(text, "Коментарі");
        click("Редагувати");
        type("Коментар", "Думка з телефона");
        // The competing edit sends as expected the SHA-256 of the body it replaces; once it lands,
        // the app's save, made against the old body, is refused.
        as(reader).post("/account/updateApi", j("op", "editComment", "source", "user_post", "post", post, "comment", comment,
                "body", "Думка з комп’ютера", "expected", sha256("Перша думка")));
        click("Зберегти");
        assertEquals("Дані змінилися. Оновіть і спробуйте ще раз.", toast());
    }

    @Test public void opensANotificationAndMarksItSeen() throws Exception {
        JSONObject author = account("Автор Сповіщень"), reader = account("Читач Сповіщень");
        comment(reader, publish(author, login(author) + " чекає відгуків"), "Відгук читача");
        signIn(author);
        launch();
        click("Меню");
        click("Сповіщення");
        // The reader's comment gives the author a new-comment notification, marked ● while unseen.
        waitContains("Новий коментар");
        click("● Відкрити");
        waitText("Відгук читача");
        click("Меню");
        click("Сповіщення");
        // Once opened, the entry reads Open without the ● mark.
        waitText("Відкрити");
    }
}
