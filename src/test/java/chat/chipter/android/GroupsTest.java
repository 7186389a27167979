/*
 * Drives group chats in the app for one signed-in account while the other members act through
 * MessagingRepository, the same client the app uses. The static helpers create, act, say, history,
 * groups and role wrap that client for seeding and for checking server state afterwards, and
 * CommunityTest reuses create and act. A typical test creates a group and adds members through
 * act, signs in, launches, opens the group by its title, does one thing through the screens and
 * then reads history or groups to confirm what the server stored. Message actions open through
 * actions, which clicks the time stamp at the end of a bubble.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static chat.chipter.android.MessagingTest.notices;
import static chat.chipter.android.MessagingTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group chats: the owner or a member in the app, the others through the app's own client. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void theGroupsListShowsStatesAndFiltersByTitle() throws Exception {
        JSONObject anna = account("Анна Хори");
        create(anna, "Хор сопрано");
        // The second group is archived straight after creation, giving one active and one archived
        // row to tell apart.
        act(anna, "state", create(anna, "Хор альтів"), "state", "archived");
        signIn(anna);
        launch();
        click("Групи");
        waitText("Хор альтів");
        click("Хор сопрано");
        // Back from the chat, the list must show the archived state and the owner role.
        click("Назад до списку розмов");
        waitText("Архівна група");
        waitText("Власник");
        // Search filters by title: a match keeps only that group and a miss shows the empty
        // message.
        search("Пошук груп", "сопрано");
        waitText("Хор сопрано");
        assertNull(find("Хор альтів"));
        search("Пошук груп", "баси");
        waitText("Нічого не знайдено");
    }

    @Test public void aGroupIsCreatedFromTheGroupsTab() throws Exception {
        JSONObject anna = account("Анна Клуб");
        signIn(anna);
        launch();
        click("Групи");
        click("＋ Створити групу");
        type("Назва групи", "Книжковий клуб");
        click("Створити");
        waitText("1 учасників");
        waitText("Книжковий клуб");
        waitText("Розмова починається з тебе.");
        // A fresh account's only group is the new one, and its creator holds the owner role.
        assertEquals("owner", groups(anna).getJSONObject(0).getString("role"));
    }

    @Test public void theGroupsTabShowsEachGroupOnceAfterOneIsCreated() throws Exception {
        JSONObject anna = account("Анна Вкладка");
        signIn(anna);
        launch();
        click("Групи");
        String hint = "Створіть групу для друзів або приєднайтесь за запрошенням.";
        waitText(hint);
        click("＋ Створити групу");
        type("Назва групи", "Шаховий гурток");
        click("Створити");
        waitText("1 учасників");
        click("Назад до списку розмов");
        click("Групи");
        // The hint vanishing shows the tab reloaded; the title must then occur on exactly one line
        // of the screen's text, so the group is not listed twice.
        waitFor("the cached list replaced", () -> find(hint) == null);
        assertEquals(1, java.util.Arrays.stream(texts().split("\n")).filter("Шаховий гурток"::equals).count());
    }

    @Test public void ownMessagesAreEditedAndDeletedAndTheOwnerDeletesAMembers() throws Exception {
        JSONObject anna = account("Анна Виправлення"), bohdan = account("Богдан Виправлення");
        long group = create(anna, "Виправлення");
        act(anna, "add", group, "user", id(bohdan));
        // History runs oldest first: Bohdan's message at 0, Чорновик at 1, Зайве at 2, which the
        // index checks below rely on.
        say(bohdan, group, "Від Богдана");
        say(anna, group, "Чорновик");
        say(anna, group, "Зайве");
        signIn(anna);
        launch();
        click("Групи");
        click("Виправлення");
        actions("Чорновик");
        clickItem("Редагувати");
        // A blank edit must be refused and leave the stored body unchanged; the notices list is
        // taken before the click and polled for the refusal.
        type("Повідомлення", " ");
        List<String> notices = notices();
        click("Зберегти");
        waitFor("the refusal", () -> notices.contains("Не вдалося оновити. Збережена історія залишається тут; спробуй ще."));
        assertEquals("Чорновик", history(bohdan, group).getJSONArray("messages").getJSONObject(1).getString("body"));
        actions("Чорновик");
        clickItem("Редагувати");
        type("Повідомлення", "Начисто");
        click("Зберегти");
        waitText("Начисто");
        // The owner deletes her own Зайве and Bohdan's message; the second Видалити click confirms
        // the dialog.
        for (String text : new String[]{"Зайве", "Від Богдана"}) {
            actions(text);
            clickItem("Видалити");
            click("Видалити");
            waitFor("\"" + text + "\" deleted", () -> find(text) == null);
        }
        // As Bohdan sees it, indexes 0 and 2 are deleted and index 1 holds the new body flagged
        // edited.
        org.json.JSONArray seen = history(bohdan, group).getJSONArray("messages");
        assertTrue(seen.getJSONObject(0).getBoolean("deleted"));
        assertEquals("Начисто", seen.getJSONObject(1).getString("body"));
        assertTrue(seen.getJSONObject(1).getBoolean("edited"));
        assertTrue(seen.getJSONObject(2).getBoolean("deleted"));
    }

    @Test public void aMemberPostsTextAndAFileThatOpensInTheViewer() throws Exception {
        JSONObject anna = account("Анна Похід"), bohdan = account("Богдан Похід");
        long group = create(anna, "Похід у гори");
        act(anna, "add", group, "user", id(bohdan));
        signIn(anna);
        // The activity is kept because pick needs it to deliver the chosen file.
        Activity activity = launch().get();
        click("Групи");
        click("Похід у гори");
        type("Напиши…", "Беремо намет");
        click("Надіслати повідомлення");
        waitText("Беремо намет");
        click("Додати файл");
        pick(activity, "content://chipter.test.files/list.txt", "list.txt", "text/plain", "Намет, казанок".getBytes(StandardCharsets.UTF_8));
        waitText("📎 list.txt · торкнись, щоб прибрати");
        click("Надіслати повідомлення");
        // The attachment label reads 1 КБ for this body of a few dozen bytes; tapping it opens the
        // viewer with the file's text.
        click("📎 list.txt · 1 КБ");
        waitText("Намет, казанок");
        // The text message and the file message are both stored.
        assertEquals(2, history(bohdan, group).getJSONArray("messages").length());
    }

    @Test public void theOwnerAddsPromotesAndRemovesAMember() throws Exception {
        JSONObject anna = account("Анна Модерація"), bohdan = account("Богдан Модерація");
        long group = create(anna, "Редакція");
        signIn(anna);
        launch();
        click("Групи");
        click("Редакція");
        click("Учасники групи");
        click("Додати учасника");
        type("Точний логін", login(bohdan));
        click("Знайти");
        // An exact login brings a confirmation before the member is added.
        waitText("Додати @" + login(bohdan) + " до групи?");
        click("Підтвердити");
        waitText("2 учасників");
        click("Назад");
        click("Учасники групи");
        click("Дії з учасником " + login(bohdan));
        clickItem("Призначити адміністратором");
        click("Підтвердити");
        // The promotion is checked on the server through role, polling until the members list says
        // admin.
        waitFor("the new admin", () -> "admin".equals(role(anna, group, id(bohdan))));
        click("Назад");
        click("Учасники групи");
        waitText("Адміністратор");
        click("Дії з учасником " + login(bohdan));
        clickItem("Видалити з групи");
        click("Підтвердити");
        waitText("1 учасників");
    }

    @Test public void aMemberLeavesAGroup() throws Exception {
        JSONObject anna = account("Анна Вихід"), bohdan = account("Богдан Вихід");
        long group = create(anna, "Сусіди");
        act(anna, "add", group, "user", id(bohdan));
        signIn(bohdan);
        launch();
        click("Групи");
        click("Сусіди");
        click("Учасники групи");
        click("Вийти з групи");
        waitText("Вийти з групи?");
        click("Підтвердити");
        waitText("Тут поки тихо");
        // Leaving empties the chat screen and removes the group from the leaver's list.
        assertEquals(0, groups(bohdan).length());
    }

    @Test public void theOwnerRenamesTheGroupAndHidesOldHistoryFromNewMembers() throws Exception {
        JSONObject anna = account("Анна Правила");
        long group = create(anna, "Стара назва");
        signIn(anna);
        launch();
        click("Групи");
        click("Стара назва");
        click("Учасники групи");
        click("Назва та правила");
        type("Назва групи", "Нова назва");
        // This toggle turns off full history for new members, stored as since_join; the one saved
        // change takes the settings from version 1 to 2.
        click("Новим учасникам доступна вся історія");
        click("Зберегти");
        waitText("Нова назва");
        JSONObject settings = history(anna, group).getJSONObject("group");
        assertEquals("since_join", settings.getString("history_policy"));
        assertEquals(2, settings.getInt("version"));
    }

    @Test public void anOpenGroupChatShowsAnotherMembersMessageLive() throws Exception {
        JSONObject anna = account("Анна Наживо"), bohdan = account("Богдан Наживо");
        long group = create(anna, "Новини двору");
        act(anna, "add", group, "user", id(bohdan));
        signIn(anna);
        launch();
        click("Групи");
        click("Новини двору");
        waitText("Розмова починається з тебе.");
        // Bohdan's message is sent after the chat is open, so it must arrive while the screen
        // shows, with his login as sender.
        say(bohdan, group, "Завтра суботник");
        waitText("Завтра суботник");
        waitText(login(bohdan));
    }

    @Test public void anEmptyTitleCreatesNothingAndAnUnknownLoginAddsNobody() throws Exception {
        JSONObject anna = account("Анна Порожньо");
        signIn(anna);
        launch();
        click("Групи");
        click("＋ Створити групу");
        // With no title, Create leaves the account with no groups.
        click("Створити");
        assertEquals(0, groups(anna).length());
        long group = create(anna, "Тільки я");
        click("Групи");
        click("Тільки я");
        click("Учасники групи");
        click("Додати учасника");
        type("Точний логін", "nobody_with_this_login");
        click("Знайти");
        // An unknown login shows the failure notice and the member list stays at the owner alone.
        waitText("Не вдалося оновити. Збережена історія залишається тут; спробуй ще.");
        assertEquals(1, history(anna, group).getJSONArray("members").length());
    }

    @Test public void staleSettingsAreRefusedAndAnArchivedGroupLocksTheComposer() throws Exception {
        JSONObject anna = account("Анна Версія");
        long group = create(anna, "Перша назва");
        signIn(anna);
        launch();
        click("Групи");
        click("Перша назва");
        click("Учасники групи");
        click("Назва та правила");
        // Another device saves the settings at version 1 first; the open editor still holds
        // version 1, so its save gets the 409 notice and the screen reloads to the other title.
        act(anna, "settings", group, "title", "З іншого пристрою", "history_policy", "full", "invite_policy", "admins", "version", 1);
        type("Назва групи", "З цього пристрою");
        List<String> notices = notices();
        click("Зберегти");
        waitFor("the 409 notice", () -> notices.contains("Дані змінилися. Оновлюємо, нічого не перезаписано."));
        waitText("З іншого пристрою");
        // Archiving while the chat is open disables the composer field.
        act(anna, "state", group, "state", "archived");
        waitFor("the composer locked", () -> !field("Напиши…").isEnabled());
    }

    /** Opens a message's actions through the time stamp at the end of its bubble. */
    static void actions(String text) {
        // The message text's parent is its bubble; the bubble's last child is taken as the time
        // stamp and clicked, then settle lets the actions menu show.
        ViewGroup bubble = (ViewGroup) waitText(text).getParent();
        bubble.getChildAt(bubble.getChildCount() - 1).performClick();
        settle();
    }

    static void say(JSONObject from, long group, String text) throws Exception {
        // Sends the text as the given member through MessagingRepository, the same path the app's
        // composer uses.
        new MessagingRepository(as(from)).send(MessagingRepository.pending(true, group, 0, text, 0, ""));
    }

    static long create(JSONObject owner, String title) throws Exception {
        // Creation uses group 0; a dashless random UUID, 32 hex characters, serves as the nonce,
        // and the answer's id is the new group.
        return act(owner, "create", 0, "title", title, "nonce", UUID.randomUUID().toString().replace("-", "")).getLong("id");
    }

    /** A group operation as the app sends it, with its arguments as key, value pairs. */
    static JSONObject act(JSONObject account, String operation, long group, Object... arguments) throws Exception {
        JSONObject body = new JSONObject();
        // Arguments alternate key and value; an odd count makes arguments[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < arguments.length; i += 2) body.put((String) arguments[i], arguments[i + 1]);
        return new MessagingRepository(as(account)).groupAction(operation, group, body);
    }

    static JSONObject history(JSONObject account, long group) throws Exception {
        // Returns the group's history object, which the tests read for messages, members and the
        // group settings.
        return new MessagingRepository(as(account)).history(true, group, 0);
    }

    static org.json.JSONArray groups(JSONObject account) throws Exception {
        return new MessagingRepository(as(account)).groups().getJSONArray("groups");
    }

    /**
     * Finds the member's role in the history members list, returning an empty string when the user
     * is not listed; checked failures become AssertionError so the method can sit inside a waitFor
     * condition.
     */
    static String role(JSONObject account, long group, long user) {
        try {
            org.json.JSONArray members = history(account, group).getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getLong("user_id") == user) return members.getJSONObject(i).getString("role");
            }
            return "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
