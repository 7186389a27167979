/*
 * Drives the community page of groups and channels through the app on a Robolectric runner, and
 * calls the community operations directly for server rules the screens cannot show. Accounts,
 * groups and channels are seeded first, through GroupsTest's create and act and through the local
 * post and poll helpers. Each UI test then signs in, launches the app and clicks by visible label.
 * The private status helper turns a refused call into its HTTP code, so the last test can check a
 * run of 400, 403 and 409 answers on one poll whose version it follows step by step.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static chat.chipter.android.GroupsTest.act;
import static chat.chipter.android.GroupsTest.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The groups tab and the community page of a group or channel: polls, pins, description and rules. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * Prefix of every community operation; the operation name is appended to it, as in POLLS +
     * "close".
     */
    private static final String POLLS = "/account/communityApi?op=";

    /**
     * Runs once before the class's tests, which share what earlier tests leave behind, so each
     * test works on its own freshly named accounts and groups.
     */
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void theGroupsTabListsMyGroupsAndOpensACommunityPage() throws Exception {
        JSONObject anna = signIn(account("Анна Сад"));
        launch();
        click("Групи");
        // The empty-tab hint is awaited before the group exists; after creating it through the API
        // the test leaves the tab and returns before looking for the community page.
        waitText("Створіть групу для друзів або приєднайтесь за запрошенням.");
        create(anna, "Сад на даху");
        click("Стрічка");
        click("Групи");
        click("Опитування й правила");
        waitText("Сад на даху");
        waitText("＋ Створити опитування");
        waitText("Опитувань поки немає.");
    }

    @Test public void aPollIsCreatedVotedOnAndClosed() throws Exception {
        JSONObject anna = signIn(account("Анна Кіно"));
        create(anna, "Кіноклуб");
        launch();
        click("Групи");
        click("Опитування й правила");
        click("＋ Створити опитування");
        type("Питання", "Що дивимось?");
        // One option padded with blank lines is refused with a toast, while the same text with a
        // second option line is then accepted.
        type("Варіанти — кожен з нового рядка", "Комедію\n\n");
        click("Створити");
        waitFor("the refusal", () -> toast().equals("Не вдалося зберегти. Перевірте дані та повторіть дію."));
        type("Варіанти — кожен з нового рядка", "Комедію\n\nДраму");
        click("Створити");
        // A second vote moves rather than adds: after voting Comedy then Drama, Drama reads ✓ 1
        // and Comedy is back to 0.
        click("Комедію · 0");
        waitText("✓ Комедію · 1");
        click("Драму · 0");
        waitText("✓ Драму · 1");
        waitText("Комедію · 0");
        click("Завершити опитування");
        // Closing shows the total of one vote with the finished mark, and the voted option stays
        // on screen but disabled.
        waitText("1 голосів · Завершено");
        assertFalse(find("✓ Драму · 1").isEnabled());
    }

    @Test public void aChannelSubscriberSeesThePinAndVotesWithoutManaging() throws Exception {
        JSONObject owner = account("Власниця Каналу"), reader = account("Читач Каналу");
        // nanoTime modulo 10^9 gives a slug suffix of up to nine digits, distinct between tests
        // running against the same server.
        String slug = "poll" + System.nanoTime() % 1_000_000_000L;
        long channel = post(owner, "/channelApi?op=create", "title", "Вечірні новини", "description", "", "slug", slug,
                "visibility", "public").getLong("channel");
        long pinned = post(owner, "/channelApi?op=publish", "channel", channel, "body", "Читайте правила", "file", 0,
                "nonce", NativeAppScreens.nonce()).getLong("post");
        // The post is pinned and the poll opened before the reader subscribes, so the reader meets
        // both the first time the page opens.
        post(owner, "/channelApi?op=pin", "channel", channel, "post", pinned);
        poll(owner, "channel", channel, "Коли ефір?", "О сьомій", "О восьмій");
        post(reader, "/channelApi?op=subscribe", "channel", channel);
        signIn(reader);
        launch();
        click("Канали");
        type("Знайти канал", slug);
        click("Знайти");
        click("Вечірні новини");
        click("Опитування та інформація");
        waitText("Закріплені повідомлення");
        waitText("Читайте правила");
        click("О восьмій · 0");
        waitText("✓ О восьмій · 1");
        // A subscriber may vote but gets neither the create control nor the close control.
        assertNull(find("＋ Створити опитування"));
        assertNull(find("Завершити опитування"));
    }

    @Test public void aGroupsDescriptionAndRulesAreEditedAtTheVersionRead() throws Exception {
        JSONObject anna = signIn(account("Анна Опис")), bohdan = account("Богдан Опис");
        long group = create(anna, "Велоклуб");
        act(anna, "add", group, "user", id(bohdan));
        act(anna, "role", group, "user", id(bohdan), "role", "admin");
        launch();
        click("Групи");
        click("Опитування й правила");
        click("Редагувати опис і правила");
        type("Опис групи", "Катаємось щосуботи");
        type("Правила", "Шолом обов’язковий");
        click("Зберегти");
        waitText("Шолом обов’язковий");
        click("Групи");
        waitText("Катаємось щосуботи");
        click("Опитування й правила");
        click("Редагувати опис і правила");
        // Anna's first save moved the profile from version 1 to 2; Bohdan, made admin above, now
        // writes at version 2 while Anna's reopened editor still holds 2, so her save is refused
        // with the stale-data toast.
        post(bohdan, POLLS + "profile", "id", group, "description", "Катаємось щонеділі", "rules", "", "version", 2);
        click("Зберегти");
        waitFor("the stale notice", () -> toast().equals("Дані змінилися. Оновіть і спробуйте ще раз."));
    }

    @Test public void pollsAndProfilesKeepTheirRules() throws Exception {
        JSONObject anna = account("Анна Правила"), bohdan = account("Богдан Правила"), stranger = account("Чужий Правила");
        long group = create(anna, "Хор");
        act(anna, "add", group, "user", id(bohdan));
        String nonce = NativeAppScreens.nonce();
        // This one body is reused below and put mutates it, so the later creates send the same
        // nonce with the new question.
        JSONObject blank = NativeAppScreens.j("scope", "group", "id", group, "question", " ", "options",
                new org.json.JSONArray().put("Так").put("Ні"), "nonce", nonce);
        // A question made of a single space is refused with 400.
        assertEquals(400, status(bohdan, "create", blank));
        long poll = as(bohdan).post(POLLS + "create", blank.put("question", "Співаємо?")).getJSONObject("poll").getLong("id");
        // Repeating the create with the same nonce returns the first poll's id instead of making a
        // second poll; the count of one poll at the end confirms it.
        assertEquals(poll, as(bohdan).post(POLLS + "create", blank).getJSONObject("poll").getLong("id"));
        // Bohdan, a plain member, may create polls but is refused when editing the profile.
        assertEquals(403, status(bohdan, "profile", NativeAppScreens.j("id", group, "description", "", "rules", "", "version", 1)));
        assertEquals(403, status(stranger, "vote", NativeAppScreens.j("poll", poll, "choice", 0)));
        // The new poll is at version 1, so closing at version 2 conflicts; closing at 1 then
        // succeeds, after which a vote also gets 409.
        assertEquals(409, status(anna, "close", NativeAppScreens.j("poll", poll, "version", 2)));
        post(anna, POLLS + "close", "poll", poll, "version", 1);
        assertEquals(409, status(bohdan, "vote", NativeAppScreens.j("poll", poll, "choice", 0)));
        assertEquals(1, as(anna).get(POLLS + "info&scope=group&id=" + group).getJSONArray("polls").length());
    }

    /**
     * Builds the body from alternating key, value arguments and posts it for the account,
     * returning the parsed answer.
     */
    private static JSONObject post(JSONObject account, String path, Object... body) throws Exception {
        return as(account).post(path, NativeAppScreens.j(body));
    }

    /**
     * Creates a poll in the given scope with a fresh nonce; the answer is discarded.
     */
    private static void poll(JSONObject author, String scope, long id, String question, String... options) throws Exception {
        post(author, POLLS + "create", "scope", scope, "id", id, "question", question,
                "options", new org.json.JSONArray(options), "nonce", NativeAppScreens.nonce());
    }

    /** The HTTP status a community operation is refused with. */
    private static int status(JSONObject account, String op, JSONObject body) throws Exception {
        // Reports 200 when the call returns and otherwise the status carried by ApiException; any
        // other exception propagates and fails the test.
        try {
            as(account).post(POLLS + op, body);
            return 200;
        } catch (ApiClient.ApiException refused) {
            return refused.status;
        }
    }
}
