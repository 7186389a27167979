/*
 * Covers people search, profiles with their tabs and paging, follows, follower, following and
 * friend lists, profile editing with photo and cover, privacy audiences and the community level.
 * Each test makes fresh accounts, sets up posts, follows and settings through the API or the
 * helpers shared with FeedTest, then signs one account in and drives the app by visible labels.
 * Privacy tests sign in a second account and launch again within the same test, to see the first
 * account's profile as an outsider would.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static chat.chipter.android.FeedTest.follow;
import static chat.chipter.android.FeedTest.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profiles, follows, relations and the profile, privacy and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Runs once, before the first test of the class, ahead of every account and API call the tests
     * make.
     */
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void findsPeopleByNameOrLogin() throws Exception {
        JSONObject me = account("Шукач Людей"), wanted = account("Знайдена Особа");
        signIn(me);
        launch();
        click("Знайти людину");
        // The search runs on the keyboard's search action and finds the person by login alone.
        type("Ім’я або логін", login(wanted)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click("Знайдена Особа");
        waitText("@" + login(wanted));
        click("Назад");
        // Prefixing another word to a login makes a query that matches nobody.
        type("Ім’я або логін", "немає " + login(me)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitText("Нікого не знайдено");
    }

    @Test public void viewsAProfileWithItsTabsAndOlderPosts() throws Exception {
        JSONObject author = account("Профільна Авторка"), reader = account("Гість Профілю");
        String tag = login(author);
        // Twenty-one posts put older ones behind the "Показати ще" button, so the first post is
        // reached by paging.
        for (int i = 1; i <= 21; i++) publish(author, tag + " запис " + i);
        signIn(reader);
        launch();
        click("Профіль Профільна Авторка");
        waitText("@" + tag);
        waitText(tag + " запис 21");
        click("Показати ще");
        waitText(tag + " запис 1");
        click("Фото");
        waitText("Поки немає публікацій.");
        click("Дописи");
        waitText(tag + " запис 1");
    }

    @Test public void followsAndUnfollowsButNotOneself() throws Exception {
        JSONObject author = account("Цікава Людина"), reader = account("Новий Підписник");
        publish(author, login(author) + " вітаю");
        signIn(reader);
        launch();
        click("Профіль Цікава Людина");
        click("Підписатися");
        // A count and its label share one view's text, joined by a newline.
        waitText("1\nПідписники");
        click("Відписатися");
        waitText("0\nПідписники");
        waitText("Підписатися");
        click("Меню");
        click("Мій профіль");
        waitText("Редагувати профіль");
        // The own profile offers editing and never a follow button.
        assertNull(find("Підписатися"));
    }

    @Test public void listsFollowersFollowingAndFriends() throws Exception {
        JSONObject me = account("Центр Кола"), friend = account("Взаємна Подруга"), fan = account("Тихий Шанувальник");
        // The mutual pair and the one-way fan give this account 2 followers, 1 friend and 1
        // followed account.
        follow(me, friend);
        follow(friend, me);
        follow(fan, me);
        signIn(me);
        launch();
        click("Меню");
        click("Мій профіль");
        click("2\nПідписники");
        waitText("Тихий Шанувальник");
        waitText("Взаємна Подруга");
        click("Меню");
        click("Мій профіль");
        click("1\nДрузі");
        waitText("Взаємна Подруга");
        assertNull(find("Тихий Шанувальник"));
        click("Взаємна Подруга");
        // The friend's following list must contain this account, which follows back.
        click("1\nПідписки");
        waitText("Центр Кола");
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x6 bitmap, encoded as PNG through Android's Bitmap under Robolectric.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test public void editsTheProfileWithPhotoAndCover() throws Exception {
        JSONObject me = account("Стара Назва");
        signIn(me);
        MainActivity activity = launch().get();
        click("Меню");
        click("Налаштування");
        click("Редагувати профіль");
        // Saving with nothing changed only shows the no-changes toast.
        click("Зберегти зміни");
        assertEquals("Немає нових змін.", toast());
        type("Про себе", "Люблю гори");
        click("Зберегти зміни");
        waitFor("the saved profile", () -> "Профіль збережено.".equals(toast()));
        click("Змінити фото профілю");
        pick(activity, "content://chipter.test.files/image.png", "image.png", "image/png", png());
        // The photo change is confirmed on the server by a non-empty photo field.
        waitFor("the new photo", () -> !profile(me).optString("photo").isEmpty());
        click("Змінити обкладинку");
        pick(activity, "content://chipter.test.files/image.png", "image.png", "image/png", png());
        waitFor("the new cover", () -> find("Твоя обкладинка") instanceof ImageView && ((ImageView) find("Твоя обкладинка")).getDrawable() != null);
        assertEquals("Люблю гори", field("Про себе").getText().toString());
    }

    static JSONObject profile(JSONObject account) {
        try {
            // Reads the profile through the account's own client; checked exceptions become an
            // AssertionError, so it works inside waitFor.
            return as(account).get("/account/previewApi?op=profile&user=" + account.getLong("accountId")).getJSONObject("profile");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test public void keepsTheFriendsListToFriends() throws Exception {
        JSONObject me = account("Приватна Особа"), stranger = account("Сторонній Гість");
        publish(me, login(me) + " відкритий допис");
        signIn(me);
        launch();
        click("Меню");
        click("Налаштування");
        click("Приватність");
        click("Список друзів, Усі. Змінити аудиторію");
        // Narrowing the friends list to mutual friends makes the same list answer a stranger with
        // code 403.
        clickItem("Лише взаємні друзі");
        click("Зберегти приватність");
        waitText("Список друзів, Лише взаємні друзі. Змінити аудиторію");
        signIn(stranger);
        launch();
        click("Профіль Приватна Особа");
        click("0\nДрузі");
        waitText("Не вдалося виконати запит. Код: 403");
    }

    @Test public void aboutMeIsKeptToFriendsWhileInfoIsLeftToThem() throws Exception {
        JSONObject me = account("Скромна Особа"), other = account("Цікавий Сусід");
        publish(me, login(me) + " привіт усім");
        // The status is set through the API, and this account follows the other, so a single
        // follow back makes them mutual friends.
        as(me).post("/account/previewApi?op=profileSettings", new JSONObject().put("status", "Таємне хобі"));
        follow(me, other);
        signIn(me);
        launch();
        click("Меню");
        click("Налаштування");
        click("Приватність");
        click("Інформація про мене, Усі. Змінити аудиторію");
        clickItem("Лише взаємні друзі");
        click("Зберегти приватність");
        waitText("Інформація про мене, Лише взаємні друзі. Змінити аудиторію");
        signIn(other);
        launch();
        click("Профіль Скромна Особа");
        waitText("@" + login(me));
        // Until the visitor follows back, the friends-only status stays hidden; following makes it
        // appear.
        assertNull(find("Таємне хобі"));
        click("Підписатися");
        waitText("Таємне хобі");
    }

    @Test public void theCommunityLevelShowsOnTheProfileOnlyWhileShown() throws Exception {
        signIn(account("Рівень Спільноти"));
        launch();
        levelInProfile("Показувати");
        click("✦ Новачок");
        waitText("Рівні спільноти");
        // The level dialog lists the conditions, and closing it returns to the profile.
        waitText("7 днів · 5 підписників · 2 друзів · 3 активних днів");
        click("Готово");
        levelInProfile("Приховати");
        waitText("Редагувати профіль");
        // With the level hidden, no text on the profile contains the level mark.
        assertFalse(texts(), texts().contains("✦"));
    }

    /** Answers Моє коло's "Рівень у профілі" with the choice, then opens the own profile. */
    private static void levelInProfile(String choice) {
        // Each call opens the drawer anew, since the level dialog closes it.
        click("Меню");
        click("Моє коло");
        click("Рівень у профілі");
        click(choice);
        click("Меню");
        click("Мій профіль");
    }

    @Test public void theSettingsHubShowsWhoIsSignedIn() throws Exception {
        JSONObject me = account("Власниця Налаштувань");
        signIn(me);
        launch();
        click("Меню");
        click("Налаштування");
        waitText("Власниця Налаштувань");
        waitText("@" + login(me));
    }
}
