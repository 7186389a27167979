/*
 * Exercises direct chats end to end with two fresh accounts per test. The partner's side is driven
 * through MessagingRepository over that account's ApiClient: sending, reading, editing and
 * fetching history. The other account is signed into the app, which is walked through the chat
 * list, people search, composer, photo picker and message actions by visible labels. Outcomes are
 * checked on screen, through ticks, notices and retry rows, and against the chat history as the
 * partner sees it through the same repository, so a message is counted as delivered only if the
 * server holds it. The static helpers wrap these repository calls, screen scans and a PNG built on
 * the JVM side.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static chat.chipter.android.FeedTest.follow;
import static chat.chipter.android.FeedTest.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** Direct chats: two accounts, the one under test in the app, its partner through the app's own client. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Runs once, before the first test of the class, ahead of every account and repository call
     * the tests make.
     */
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void inboxShowsUnreadChatsAndSearchesThem() throws Exception {
        JSONObject anna = account("Анна Інбокс"), bohdan = account("Богдан Інбокс"), vira = account("Віра Інбокс");
        say(bohdan, anna, "Привіт, Анно!");
        say(vira, anna, "Добрий день");
        signIn(anna);
        launch();
        click("Чати");
        // texts() joins view texts with newlines, so the preview followed by "1" on its own line
        // is the unread badge of one message.
        waitFor("an unread badge", () -> texts().contains("Привіт, Анно!\n1\n"));
        // The lowercase query still finds the capitalised name, and the other sender drops out of
        // the results.
        search("Пошук у чатах", "богдан");
        waitText("Богдан Інбокс");
        assertNull(find("Віра Інбокс"));
        search("Пошук у чатах", "нікого такого");
        waitText("Нічого не знайдено");
        waitText("Спробуй інший запит.");
    }

    @Test public void aNewConversationStartsWithAPersonFoundByLogin() throws Exception {
        JSONObject anna = account("Анна Нова"), bohdan = account("Богдан Нова");
        signIn(anna);
        launch();
        click("Чати");
        click("Нова розмова");
        type("Ім’я або логін", login(bohdan));
        click("Знайти");
        waitText("Обери співрозмовника");
        // Candidates are listed as the display name, " · @" and the login.
        clickItem("Богдан Нова · @" + login(bohdan));
        waitText("Розмова починається з тебе.");
        waitText("Богдан Нова");
    }

    @Test public void aReplyIsSentAndConfirmed() throws Exception {
        JSONObject anna = account("Анна Відповідь"), bohdan = account("Богдан Відповідь");
        say(bohdan, anna, "Як справи?");
        signIn(anna);
        launch();
        click("Чати");
        click("Богдан Відповідь");
        waitText("Як справи?");
        type("Напиши…", "Усе добре");
        click("Надіслати повідомлення");
        // (?s) lets the pattern span lines; a time, two spaces and a single tick mark a message
        // the server accepted.
        waitFor("the sent tick", () -> texts().matches("(?s).*Усе добре\n\\d\\d:\\d\\d  ✓\n.*"));
        assertNull(find("Повторити"));
        JSONArray history = history(bohdan, anna);
        // Index 0 is the partner's question and index 1 the reply; a length of exactly two shows
        // it was sent once.
        assertEquals("Усе добре", history.getJSONObject(1).getString("body"));
        assertEquals(2, history.length());
    }

    @Test public void readingMarksThePeersMessagesSeenAndTheirReadShowsTwoTicks() throws Exception {
        JSONObject anna = account("Анна Прочитано"), bohdan = account("Богдан Прочитано");
        say(bohdan, anna, "Ти тут?");
        signIn(anna);
        launch();
        click("Чати");
        click("Богдан Прочитано");
        waitText("Ти тут?");
        // Merely opening the chat must mark the partner's message seen; optJSONObject gives null
        // while the row is absent, and seen treats that as false.
        waitFor("the peer's message marked seen", () -> seen(history(bohdan, anna).optJSONObject(0)));
        type("Напиши…", "Так, тут");
        click("Надіслати повідомлення");
        waitFor("the sent tick", () -> texts().matches("(?s).*Так, тут\n\\d\\d:\\d\\d  ✓\n.*"));
        JSONObject data = new MessagingRepository(as(bohdan)).history(false, id(anna), 0);
        // The partner reads up to the id of the reply at index 1, which turns its single tick into
        // two.
        new MessagingRepository(as(bohdan)).read(false, data.getLong("chat"), data.getJSONArray("messages").getJSONObject(1).getLong("id"));
        waitFor("two ticks", () -> texts().matches("(?s).*Так, тут\n\\d\\d:\\d\\d  ✓✓\n.*"));
    }

    @Test public void aPickedPhotoIsUploadedAndSent() throws Exception {
        JSONObject anna = account("Анна Фото"), bohdan = account("Богдан Фото");
        say(bohdan, anna, "Покажи кота");
        signIn(anna);
        Activity activity = launch().get();
        click("Чати");
        click("Богдан Фото");
        click("Додати фото");
        // The picked content Uri carries a file name, a MIME type and the bytes of a small PNG.
        pick(activity, "content://chipter.test.files/cat.png", "cat.png", "image/png", png());
        waitText("📎 cat.png · торкнись, щоб прибрати");
        click("Надіслати повідомлення");
        waitFor("the photo at the peer", () -> history(bohdan, anna).length() == 2);
        // The stored image path must be a hex name with a .png suffix.
        assertTrue(history(bohdan, anna).getJSONObject(1).getString("imgUrl").matches("/chat_images/[a-f0-9]+\\.png"));
        waitText("Фото · торкнись, щоб відкрити");
    }

    @Test public void aReceivedPhotoLoadsAndOpensInTheViewer() throws Exception {
        JSONObject anna = account("Анна Перегляд"), bohdan = account("Богдан Перегляд");
        String image = as(bohdan).uploadDirect("sea.png", "image/png", png()).getString("imgUrl");
        // The partner uploads directly and then sends a text message that carries the returned
        // image path.
        new MessagingRepository(as(bohdan)).send(MessagingRepository.pending(false, id(anna), 0, "Море", 0, image));
        signIn(anna);
        launch();
        click("Чати");
        click("Богдан Перегляд");
        View thumbnail = waitText("Фото · торкнись, щоб відкрити");
        // The thumbnail counts as loaded once its drawable is a BitmapDrawable; only then is it
        // clicked to open the viewer.
        waitFor("the thumbnail", () -> ((ImageView) thumbnail).getDrawable() instanceof BitmapDrawable);
        thumbnail.performClick();
        waitText("Закрити");
        waitText("Фото");
    }

    @Test public void aStrangersMessageIsRefusedWhileMessagesAreFromFriendsOnly() throws Exception {
        JSONObject anna = account("Анна Незнайома"), bohdan = account("Богдан Закритий");
        // The partner turns off messages from everyone, and publishes a post so his profile can be
        // opened from the feed.
        as(bohdan).post("/account/previewApi?op=profileSettings", new JSONObject().put("allowMessages", false));
        publish(bohdan, login(bohdan) + " питайте");
        signIn(anna);
        launch();
        click("Профіль Богдан Закритий");
        click("Написати");
        type("Напиши…", "Можна питання?");
        click("Надіслати повідомлення");
        waitContains("Надсилання не підтверджено.");
        // The refused send is queued with a retry, and the server holds nothing.
        assertEquals(0, history(bohdan, anna).length());
        // Following each other makes the two friends, so retrying the queued message now goes
        // through.
        follow(anna, bohdan);
        follow(bohdan, anna);
        click("Повторити");
        waitFor("the queue empty", () -> find("Повторити") == null);
        assertEquals("Можна питання?", history(bohdan, anna).getJSONObject(0).getString("body"));
    }

    @Test public void anOwnMessageIsEditedThenDeleted() throws Exception {
        JSONObject anna = account("Анна Правка"), bohdan = account("Богдан Правка");
        say(anna, bohdan, "Зустріч о п’ятій");
        signIn(anna);
        launch();
        click("Чати");
        click("Богдан Правка");
        messageActions();
        clickItem("Редагувати");
        type("Повідомлення", "Зустріч о шостій");
        click("Зберегти");
        // An edited message gets " · змінено" after its time and keeps its tick.
        waitFor("the edit", () -> texts().matches("(?s).*Зустріч о шостій\n\\d\\d:\\d\\d · змінено  ✓\n.*"));
        messageActions();
        clickItem("Видалити");
        waitText("Видалити повідомлення?");
        click("Видалити");
        waitText("Повідомлення видалено");
        JSONObject row = history(bohdan, anna).getJSONObject(0);
        // A deleted message stays in history as a row flagged deleted, with an empty body.
        assertTrue(row.getBoolean("deleted"));
        assertEquals("", row.getString("body"));
    }

    @Test public void anEditOfAMessageChangedElsewhereIsRefused() throws Exception {
        JSONObject anna = account("Анна Конфлікт"), bohdan = account("Богдан Конфлікт");
        say(anna, bohdan, "Перша версія");
        signIn(anna);
        launch();
        click("Чати");
        click("Богдан Конфлікт");
        messageActions();
        clickItem("Редагувати");
        JSONObject data = new MessagingRepository(as(anna)).history(false, id(bohdan), 0);
        // The same message is changed through the API after the edit dialog opened, so the app's
        // save hits stale data.
        new MessagingRepository(as(anna)).mutate(false, id(bohdan), data.getLong("chat"),
                data.getJSONArray("messages").getJSONObject(0), "edit", "З іншого пристрою");
        type("Повідомлення", "З цього пристрою");
        // The watchers are attached before saving, because the refresh after the failure clears
        // the notice quickly.
        List<String> notices = notices();
        click("Зберегти");
        waitFor("the 409 notice", () -> notices.contains("Дані змінилися. Оновлюємо, нічого не перезаписано."));
        waitContains("З іншого пристрою");
        // The server keeps the other device's text; the app's edit overwrote nothing.
        assertEquals("З іншого пристрою", history(bohdan, anna).getJSONObject(0).getString("body"));
    }

    @Test public void anUnconfirmedSendIsRetriedOnceAndAnotherIsDropped() throws Exception {
        JSONObject anna = account("Анна Черга"), bohdan = account("Богдан Черга");
        JSONObject accepted = MessagingRepository.pending(false, id(bohdan), 0, "Вже на сервері", 0, "");
        JSONObject queued = MessagingRepository.pending(false, id(bohdan), 0, "Лише в черзі", 0, "");
        // Only this message reaches the server; both go into the outbox, so one is a repeat and
        // the other exists only locally.
        new MessagingRepository(as(anna)).send(accepted);
        signIn(anna);
        MessageOutbox outbox = new MessageOutbox(RuntimeEnvironment.getApplication());
        // The outbox is filled after sign-in and before launch, so the chat opens with both rows
        // pending.
        outbox.add(id(anna), accepted);
        outbox.add(id(anna), queued);
        launch();
        click("Чати");
        click("Богдан Черга");
        // A long press on a queued row offers to drop it from the queue.
        longClick("Лише в черзі");
        waitText("Прибрати з черги?");
        click("Прибрати");
        waitFor("the dropped row gone", () -> find("Лише в черзі") == null);
        click("Повторити");
        waitFor("the queue empty", () -> find("Повторити") == null);
        JSONArray history = history(bohdan, anna);
        // Retrying the accepted message must not store it twice: the server holds one row and the
        // outbox ends empty.
        assertEquals(1, history.length());
        assertEquals("Вже на сервері", history.getJSONObject(0).getString("body"));
        assertEquals(0, outbox.load(id(anna)).length());
    }

    @Test public void aDraftSurvivesTheAppBeingRecreated() throws Exception {
        JSONObject anna = account("Анна Чернетка"), bohdan = account("Богдан Чернетка");
        say(bohdan, anna, "Привіт");
        signIn(anna);
        ActivityController<MainActivity> app = launch();
        click("Чати");
        click("Богдан Чернетка");
        type("Напиши…", "Ще не надіслано");
        // Recreating the activity must bring back the open chat and the unsent draft in the
        // composer.
        app.recreate();
        waitFor("the draft back in the composer", () -> field("Напиши…") != null
                && "Ще не надіслано".contentEquals(field("Напиши…").getText()));
        waitText("Богдан Чернетка");
    }

    @Test public void composerAndPickerMistakesSendNothing() throws Exception {
        JSONObject anna = account("Анна Помилки"), bohdan = account("Богдан Помилки");
        say(bohdan, anna, "Пиши");
        signIn(anna);
        Activity activity = launch().get();
        click("Чати");
        click("Богдан Помилки");
        click("Додати фото");
        // A file Uri with no name, type or bytes is refused with a hint to use the system picker.
        pick(activity, "file:///sdcard/cat.png", null, null, null);
        waitText("Обери файл через системний засіб Android.");
        // A whitespace-only message sends nothing.
        type("Напиши…", "   ");
        click("Надіслати повідомлення");
        // The composer keeps at most 4000 characters, so 4001 typed characters leave 4000.
        assertEquals(4000, type("Напиши…", "я".repeat(4001)).length());
        click("Додати фото");
        // A GIF is not accepted as an attachment.
        pick(activity, "content://chipter.test.files/anim.gif", "anim.gif", "image/gif", "GIF89a".getBytes());
        waitContains("Прикріплення не підтверджено.");
        click("Додати фото");
        // A file one byte over 5 MiB is not accepted either.
        pick(activity, "content://chipter.test.files/huge.png", "huge.png", "image/png", new byte[5 * 1024 * 1024 + 1]);
        waitContains("Прикріплення не підтверджено.");
        assertNull(find("Повторити"));
        // None of the attempts queued or sent anything: the only message in history is the
        // partner's.
        assertEquals(1, history(bohdan, anna).length());
    }

    @Test public void peopleSearchIgnoresAnEmptyQueryAndSaysWhenNobodyMatches() throws Exception {
        signIn(account("Анна Нікого"));
        launch();
        click("Чати");
        click("Нова розмова");
        // An empty query closes the search without showing any candidates.
        click("Знайти");
        assertNull(find("Обери співрозмовника"));
        click("Нова розмова");
        type("Ім’я або логін", "нема-такої-людини");
        click("Знайти");
        waitText("Нікого не знайдено.");
    }

    /** A direct message from one account to another, sent as the app sends it. */
    static void say(JSONObject from, JSONObject to, String text) throws Exception {
        // Builds a pending message with MessagingRepository.pending and sends it at once, without
        // the app's outbox.
        new MessagingRepository(as(from)).send(MessagingRepository.pending(false, id(to), 0, text, 0, ""));
    }

    /** The messages of the chat between the two, as the first sees them. */
    static JSONArray history(JSONObject viewer, JSONObject peer) {
        // Checked exceptions become an AssertionError, so this can be called inside waitFor
        // conditions.
        try {
            return new MessagingRepository(as(viewer)).history(false, id(peer), 0).getJSONArray("messages");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Treats a null row or a row with no seen flag as unseen.
     */
    static boolean seen(JSONObject row) { return row != null && row.optBoolean("seen"); }

    static void search(String hint, String query) {
        // Types the query and fires the keyboard's search action, then settles so the results are
        // shown.
        type(hint, query).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    /** Opens the actions of the newest own message through its time stamp. */
    static void messageActions() {
        // Every window is scanned, and the last shown view whose description starts with the
        // actions label wins, as the newest message.
        View stamp = null;
        for (View root : roots()) for (View view : all(root)) {
            if (view.isShown() && String.valueOf(view.getContentDescription()).startsWith("Дії з повідомленням")) stamp = view;
        }
        assertFalse("no own message with actions", stamp == null);
        stamp.performClick();
        settle();
    }

    /** Every text the screen's status lines show from now on (the refresh after a failure clears its notice). */
    static List<String> notices() {
        List<String> shown = new ArrayList<>();
        for (View root : roots()) for (View view : all(root)) {
            // Views are matched by their simple class name, and only those on screen now get a
            // watcher; each text change is appended to the list.
            if (view.getClass().getSimpleName().equals("StatusText")) ((TextView) view).addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) { shown.add(text.toString()); }
            });
        }
        return shown;
    }

    static byte[] png() throws Exception {
        // A 40x30 RGB image with one coloured pixel, encoded through ImageIO on the JVM rather
        // than by Android's Bitmap.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0x2a9d8f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
