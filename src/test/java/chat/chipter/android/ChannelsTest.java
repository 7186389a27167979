/*
 * Exercises the channel features through the app's screens. Each test first prepares its channels,
 * posts and policies directly at the StandIn server as other accounts, then acts as the signed-in
 * account. Addresses come from unique(), so each test works with a fresh slug, and
 * openFromSearch() reaches a channel the way a reader does. Results are checked both on screen and
 * by reading the server back through api(), which uses the app's ApiClient for the given account.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.style.StyleSpan;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel jobs, each from the signed-in "Канали" tab. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * Started once for the class; the accounts and channels here are created on it.
     */
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void browseAndSearchTheDirectory() throws Exception {
        JSONObject owner = account("Власник");
        String tag = unique("dir");
        // Twenty-one channels share the tag, more than the first page shows as this test expects,
        // so the oldest appears only after loading more.
        for (int i = 1; i <= 21; i++) channel(owner, "Канал " + i, tag + "_" + i, "public");
        signIn(account("Читач"));
        launch();
        click("Канали");
        type("Знайти канал", tag);
        click("Знайти");
        waitText("Канал 21");
        // The newest is listed first, and the first channel stays absent until more are loaded.
        assertNull(find("Канал 1"));
        click("Показати ще");
        waitText("Канал 1");
        // A tag with no matches must show the empty-result text.
        type("Знайти канал", tag + "_none");
        click("Знайти");
        waitText("Каналів за цим запитом поки немає.");
    }

    @Test public void createAChannel() throws Exception {
        signIn(account("Авторка"));
        String slug = unique("new");
        launch();
        click("Канали");
        click("＋ Створити канал");
        type("Назва каналу", "Новини двору");
        type("Опис", "Що відбувається поруч");
        // An address with a leading digit is expected to be refused; the correct slug is then
        // typed over it.
        type("Адреса: latin_username", "1" + slug);
        click("Створити");
        waitFor("the address refused", () -> toast().startsWith("Перевір назву, опис і адресу"));
        type("Адреса: latin_username", slug);
        click("Створити");
        // The created channel's page shows its address, its description and, for the owner, the
        // new-post button.
        waitText("@" + slug);
        waitText("Що відбувається поруч");
        waitText("＋ Новий допис");
    }

    @Test public void openAChannelAndReadItsPostsWithPaging() throws Exception {
        JSONObject owner = account("Редактор");
        String slug = unique("read");
        long channel = channel(owner, "Хроніка", slug, "public");
        // Twenty-one posts, so the oldest is off the first page until earlier posts are loaded.
        for (int i = 1; i <= 21; i++) publish(owner, channel, "Допис номер " + i);
        signIn(account("Читач"));
        openFromSearch(slug, "Хроніка");
        waitText("Допис номер 21");
        assertNull(find("Допис номер 1"));
        click("Попередні дописи");
        waitText("Допис номер 1");
    }

    @Test public void searchAChannelPageByPage() throws Exception {
        JSONObject owner = account("Архіваріус");
        String slug = unique("find");
        long channel = channel(owner, "Архів", slug, "public");
        // A post without the search word; it must not appear among the results.
        publish(owner, channel, "Інший запис");
        for (int i = 1; i <= 21; i++) publish(owner, channel, "Знахідка " + i);
        signIn(account("Шукач"));
        openFromSearch(slug, "Архів");
        type("Знайти допис у каналі", "Знахідка");
        click("Пошук у каналі");
        waitText("Знахідка 21");
        click("Попередні дописи");
        waitText("Знахідка 1");
        assertNull(find("Інший запис"));
    }

    @Test public void publishEditAndDeleteAPostWithAFile() throws Exception {
        JSONObject owner = signIn(account("Авторка"));
        String slug = unique("post");
        long channel = channel(owner, "Майстерня", slug, "public");
        MainActivity activity = openFromSearch(slug, "Майстерня");
        click("＋ Новий допис");
        click("Опублікувати");
        // With nothing typed, publishing leaves the editor open and the server history empty.
        assertTrue("an empty post is not sent", find("Опублікувати") != null
                && api(owner, "/channelApi?op=history&channel=" + channel).getJSONArray("posts").length() == 0);
        type("Поділися думкою…", "Перший допис");
        click("Додати фото або файл");
        byte[] notes = "План на тиждень\n".getBytes(StandardCharsets.UTF_8);
        // AppDriver.pick answers the document picker with this content URI, name, type and bytes.
        pick(activity, "content://chipter.test.files/plan.txt", "plan.txt", "text/plain", notes);
        waitText("Файл готовий до публікації");
        click("Опублікувати");
        waitText("Перший допис");
        click("⇩ plan.txt");
        // saveDocument answers the save dialog and collects what the app writes, which is compared
        // byte for byte below.
        java.io.ByteArrayOutputStream saved = saveDocument(activity);
        waitFor("the file saved", () -> toast().equals("Файл збережено в обране місце."));
        assertArrayEquals(notes, saved.toByteArray());
        click("⋯ Дії з дописом");
        clickItem("Редагувати");
        type("Поділися думкою…", "Виправлений допис");
        click("Зберегти");
        waitText("Виправлений допис");
        click("⋯ Дії з дописом");
        clickItem("Видалити");
        // Deleting the only post leaves the empty-channel text.
        click("Підтвердити");
        waitText("Публікацій поки немає.");
    }

    @Test public void subscribeUnsubscribeAndFavourite() throws Exception {
        JSONObject owner = account("Власник");
        String slug = unique("sub");
        channel(owner, "Прогулянки", slug, "public");
        signIn(account("Читач"));
        openFromSearch(slug, "Прогулянки");
        click("Підписатися");
        // The owner counts as a subscriber, so one reader makes 2 and leaving makes 1 again.
        waitText("2 підписників");
        click("♫ Сповіщення ввімкнено");
        waitText("♫ Сповіщення вимкнено");
        click("☆ Додати в обране");
        waitText("★ В обраному");
        // The favourite is reached again from the channels tab's favourites list.
        click("Канали");
        click("Обране");
        click("Прогулянки");
        click("Ви підписані");
        waitText("1 підписників");
        waitText("Підписатися");
    }

    @Test public void inviteByLinkAndJoinWithTheToken() throws Exception {
        JSONObject owner = signIn(account("Власниця"));
        String slug = unique("club");
        channel(owner, "Закритий клуб", slug, "private");
        MainActivity activity = launch().get();
        click("Канали");
        click("Мої");
        click("Закритий клуб");
        click("Додаткові дії");
        click("Створити запрошення");
        click("Створити");
        // The link is read from the app's share intent; its token must be 64 lowercase hex digits.
        String link = shared(activity);
        assertTrue(link, link.matches("https://talkbox\\.example/\\?channel=" + slug + "&invite=[a-f0-9]{64}"));

        // A second account takes the invite; it first tries to create a channel at the owner's
        // address, a step nothing here asserts.
        signIn(account("Гість"));
        launch();
        click("Канали");
        click("＋ Створити канал");
        type("Назва каналу", "Свій клуб");
        type("Адреса: latin_username", slug);
        click("Створити");
        click("Оновити");
        click("Приєднатися за запрошенням");
        // Inserting a character before the token makes the link invalid, and the app refuses it
        // with a toast.
        type("Посилання або код запрошення", link.replace("invite=", "invite=X"));
        click("Приєднатися");
        waitFor("the bad link refused", () -> toast().equals("Встав коректне посилання Talkbox або код запрошення."));
        click("Приєднатися за запрошенням");
        type("Посилання або код запрошення", link);
        click("Приєднатися");
        waitText("Закритий клуб");
        waitText("Ви підписані");
    }

    @Test public void manageMembersAndTheirPermissions() throws Exception {
        JSONObject owner = signIn(account("Власник"));
        JSONObject member = account("Учасниця");
        String slug = unique("team");
        long channel = channel(owner, "Команда", slug, "public");
        // The member subscribes at the server, so the owner's member list contains it.
        api(member, "/channelApi?op=subscribe", "channel", channel);
        launch();
        click("Канали");
        click("Мої");
        click("Команда");
        click("Додаткові дії");
        click("Учасники й адміністратори");
        click(login(member));
        clickItem("Налаштувати права");
        clickItem("Публікувати дописи");
        clickItem("Закріплювати дописи");
        click("Зберегти");
        waitText("Адміністратор");
        // After the two granted rights are saved, the channel as the member sees it reports
        // exactly 1 | 32, that is 33.
        assertEquals(1 | 32, api(member, "/channelApi?op=history&channel=" + channel).getJSONObject("channel").getInt("permissions"));
        click(login(member));
        clickItem("Видалити учасника");
        click("Підтвердити");
        // The removal is confirmed both in the list and by the member no longer being subscribed.
        waitFor("the member removed", () -> find(login(member)) == null);
        assertTrue(!api(member, "/channelApi?op=history&channel=" + channel).getJSONObject("channel").getBoolean("subscribed"));
    }

    @Test public void channelRulesAndReports() throws Exception {
        JSONObject owner = signIn(account("Модератор"));
        JSONObject reader = account("Читач");
        String slug = unique("mod");
        long channel = channel(owner, "Під наглядом", slug, "public");
        launch();
        click("Канали");
        click("Мої");
        click("Під наглядом");
        click("Скарги");
        // The reports page of a new channel shows no open reports.
        waitText("Відкритих скарг немає.");
        click("Канали");
        click("Мої");
        click("Під наглядом");
        click("Правила й доступ");
        type("Правила каналу", "Без реклами");
        click("Зберегти");
        waitText("＋ Новий допис");
        // The saved rules are read back as another account through the studio info endpoint.
        assertEquals("Без реклами", api(reader, "/account/channelStudioApi?op=info&channel=" + channel)
                .getJSONObject("policy").getString("rules"));
    }

    @Test public void shareAChannel() throws Exception {
        String slug = unique("share");
        channel(account("Власник"), "Поділись мною", slug, "public");
        signIn(account("Читач"));
        MainActivity activity = openFromSearch(slug, "Поділись мною");
        click("Поділитися каналом");
        // The shared text is the channel's public link, built from its slug.
        assertEquals("https://messenger.example/?channel=" + slug, shared(activity));
    }

    /** Both kinds of stale write: the rules (toast) and a post edit (dialog); nothing is overwritten. */
    @Test public void staleVersionsAreRefusedWithTheChangedDataTexts() throws Exception {
        JSONObject owner = signIn(account("Власник"));
        String slug = unique("stale");
        long channel = channel(owner, "Версії", slug, "public");
        // The post and the policy both start at version 1 on the server.
        long post = publish(owner, channel, "Стара версія");
        openFromSearch(slug, "Версії");
        click("Правила й доступ");
        // The policy changes at the server while the rules page still holds version 1, so saving
        // from the page is a stale write.
        api(owner, "/account/channelStudioApi?op=policy", "channel", channel, "version", 1, "reactionMode", "public",
                "commentMode", "public", "category", "general", "rules", "Інші правила");
        type("Правила каналу", "Мої правила");
        click("Зберегти");
        // A stale rules save is reported by a toast.
        waitFor("the 409 toast", () -> toast().equals("Дані змінилися. Оновіть і спробуйте ще раз."));
        click("Канали");
        click("Мої");
        click("Версії");
        click("⋯ Дії з дописом");
        clickItem("Редагувати");
        // The same for the post: the server edit moves it past the version the editor opened.
        api(owner, "/channelApi?op=edit", "channel", channel, "post", post, "version", 1, "body", "Нова версія");
        type("Поділися думкою…", "Моя версія");
        click("Зберегти");
        // A stale post edit shows a dialog text instead of saving.
        waitText("Онови допис перед повторним редагуванням.");
        JSONObject history = api(owner, "/channelApi?op=history&channel=" + channel);
        // The server still holds the API's edits, so neither stale write overwrote anything.
        assertEquals("Нова версія", history.getJSONArray("posts").getJSONObject(0).getString("body"));
        assertEquals("Інші правила", api(owner, "/account/channelStudioApi?op=info&channel=" + channel)
                .getJSONObject("policy").getString("rules"));
    }

    @Test public void reactSaveAndCommentOnAChannelPost() throws Exception {
        JSONObject owner = account("Власник");
        // Putting the slug in the post text makes it unique to this test, so near() finds the
        // right post.
        String slug = unique("talk"), text = "Що скажете про " + slug + "?";
        publish(owner, channel(owner, "Обговорення", slug, "public"), text);
        signIn(account("Читач"));
        openFromSearch(slug, "Обговорення");
        // clickNear and near act on the controls next to the post with this text.
        clickNear(text, "Реакції");
        clickItem("♥");
        waitFor("♥ 1", () -> near(text, "♥ 1") != null);
        clickNear(text, "Зберегти допис");
        waitFor("★", () -> near(text, "★") != null);
        clickNear(text, "Коментарі");
        type("Написати коментар…", "Цікаво");
        click("Надіслати");
        waitText("Цікаво");
        // The post's comment counter rises to 1 once the comment is sent.
        waitFor("▢ 1", () -> near(text, "▢ 1") != null);
        click("Меню");
        // The saved post must appear in the saved list opened from the menu.
        click("Збережене");
        waitText(text);
    }

    @Test public void theOwnerOpensACommentOnAChannelPostFromNotifications() throws Exception {
        JSONObject owner = signIn(account("Власниця"));
        long post = publish(owner, channel(owner, "Відгуки", unique("notice"), "public"), "Чекаю відгуків");
        // The reader comments through the update API, which gives the owner a notification to
        // open.
        as(account("Читач")).post("/account/updateApi", NativeAppScreens.j("op", "comment", "source", "channel_post",
                "post", post, "body", "Чудовий допис", "nonce", NativeAppScreens.nonce()));
        launch();
        click("Меню");
        click("Сповіщення");
        click("● Відкрити");
        waitText("Чудовий допис");
    }

    @Test public void editingABoldChannelPostKeepsTheBold() throws Exception {
        JSONObject owner = signIn(account("Авторка"));
        String slug = unique("bold");
        long channel = channel(owner, "Оголошення", slug, "public");
        // One bold span over the first six characters.
        JSONArray bold = new JSONArray().put(NativeAppScreens.j("type", "bold", "start", 0, "length", 6));
        api(owner, "/channelApi?op=publish", "channel", channel, "body", "Увага: збори о сьомій", "file", 0,
                "nonce", NativeAppScreens.nonce(), "formatting", bold);
        openFromSearch(slug, "Оголошення");
        click("⋯ Дії з дописом");
        clickItem("Редагувати");
        // Editing must rebuild that span in the editor: exactly one StyleSpan over 0 to 6.
        waitFor("the bold in the editor", () -> field("Поділися думкою…").getText().getSpans(0, 6, StyleSpan.class).length == 1);
        click("Зберегти");
        waitText("＋ Новий допис");
        JSONObject post = api(owner, "/channelApi?op=history&channel=" + channel).getJSONArray("posts").getJSONObject(0);
        // Saving without changes still makes version 2, and the formatting sent back must equal
        // the original.
        assertEquals(2, post.getInt("version"));
        assertEquals(bold.toString(), post.getJSONArray("formatting").toString());
    }

    /** Comments for subscribers: a reader who is not subscribed is asked to subscribe first, and may comment then. */
    @Test public void commentsForSubscribersAskAReaderToSubscribe() throws Exception {
        JSONObject owner = account("Власник");
        String slug = unique("subs");
        long channel = channel(owner, "Для своїх", slug, "public");
        // Comment mode "subscribers" limits comments to subscribers; the rules are left empty.
        api(owner, "/account/channelStudioApi?op=policy", "channel", channel, "version", 1, "reactionMode", "public",
                "commentMode", "subscribers", "category", "general", "rules", "");
        publish(owner, channel, "Лише для підписників");
        signIn(account("Читач"));
        openFromSearch(slug, "Для своїх");
        clickNear("Лише для підписників", "Коментарі");
        waitText("Підпишіться на канал, щоб коментувати.");
        // The comment field is absent until the reader subscribes.
        assertNull(field("Написати коментар…"));
        click("Підписатися");
        type("Написати коментар…", "Тепер я з вами");
        click("Надіслати");
        waitText("Тепер я з вами");
    }

    private static MainActivity openFromSearch(String slug, String name) {
        MainActivity activity = launch().get();
        click("Канали");
        type("Знайти канал", slug);
        click("Знайти");
        click(name);
        // The channel page is recognised by its "@" address.
        waitText("@" + slug);
        return activity;
    }

    private static String unique(String prefix) {
        // Example: a nanoTime of 12_345_678_901_234 gives "dir678901234"; the remainder keeps at
        // most nine digits.
        return prefix + System.nanoTime() % 1_000_000_000L;
    }

    static long channel(JSONObject owner, String title, String slug, String visibility) throws Exception {
        // Returns the new channel's id; the description is derived from the title.
        return api(owner, "/channelApi?op=create", "title", title, "description", "Про " + title, "slug", slug,
                "visibility", visibility).getLong("channel");
    }

    static long publish(JSONObject owner, long channel, String body) throws Exception {
        // Each publish sends a fresh nonce and returns the new post's id.
        return api(owner, "/channelApi?op=publish", "channel", channel, "body", body, "file", 0,
                "nonce", NativeAppScreens.nonce()).getLong("post");
    }

    /** The account's request straight to the server through the app's own client: a GET without a body. */
    private static JSONObject api(JSONObject account, String path, Object... body) throws Exception {
        ApiClient client = as(account);
        // The varargs are passed to NativeAppScreens.j as alternating keys and values, as every
        // call here lists them.
        return body.length == 0 ? client.get(path) : client.post(path, NativeAppScreens.j(body));
    }
}
