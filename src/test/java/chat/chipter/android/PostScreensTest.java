package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The post composer and the gallery on /api/v2/method (issue 15). The app opens them only from a
 * restored route ("compose-post:", "gallery:"), as Android restarts MainActivity on its saved state;
 * post detail, notifications and the profile grid it hands to NativeAppScreens (FeedTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PostScreensTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    /** MainActivity started again by Android with a saved state whose route is this one. */
    static MainActivity reopen(JSONObject account, String route) throws Exception {
        signIn(account);
        Bundle saved = new Bundle();
        saved.putString("chipter.ui.encrypted.v1", new UiStateCipher(null).seal(account.getLong("accountId"),
                new JSONObject().put("schema", 1).put("selected", "Стрічка").put("route", route)).toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        settle();
        return activity;
    }

    /** A post with a photo, made for the account as the composer makes it. */
    static void photoPost(JSONObject account, String text) throws Exception {
        String image = as(account).uploadPersonalImage("post-image", "image/png", PeopleTest.png()).getString("imgUrl");
        as(account).accountMethod("items.new", Map.of("groupId", "0", "postMode", "0", "rePostId", "0", "postText", text,
                "postImg", image, "feeling", "0"));
    }

    @Test public void composesAPostWithAPhotoAndSendsNoEmptyOne() throws Exception {
        JSONObject me = account("Автор Фото");
        MainActivity activity = reopen(me, "compose-post:0");
        click("Опублікувати");
        assertTrue("an empty post was sent", waitText("Опублікувати").isEnabled());
        type("Що нового?", login(me) + " з фото");
        click("Додати фото");
        pick(activity, "content://chipter.test.files/post.png", "post.png", "image/png", PeopleTest.png());
        waitText("Фото готове до публікації");
        click("Опублікувати");
        waitText("Публікація");
        waitText(login(me) + " з фото");
        ImageView photo = (ImageView) waitText("Фото допису");
        waitFor("the post's photo", () -> photo.getDrawable() != null);
    }

    @Test public void showsAGalleryAndAnItemWithItsComments() throws Exception {
        JSONObject author = account("Фотограф Галереї"), viewer = account("Глядач Галереї");
        String caption = login(author) + " світанок";
        photoPost(author, caption);
        long item = as(author).accountMethod("gallery.get", Map.of("profileId", author.getString("accountId"), "itemId", "0",
                "itemType", "-1")).getJSONArray("items").getJSONObject(0).getLong("id");
        as(author).accountMethod("comments.new", Map.of("itemId", Long.toString(item), "itemType", "4", "replyToUserId", "0",
                "commentText", "Ранкове світло"));
        reopen(viewer, "gallery:" + author.getLong("accountId"));
        click(caption);
        waitText("Ранкове світло");
        ImageView image = (ImageView) waitText("Медіа галереї");
        waitFor("the item's image", () -> image.getDrawable() != null);
        type("Напиши коментар…", "Гарне фото");
        click("Надіслати");
        waitText("Гарне фото");
        waitText("0 вподобань · 2 коментарів");
    }

    @Test public void aTokenRevokedOnTheServerSignsOutAtTheNextV2Request() throws Exception {
        JSONObject me = account("Відкликаний Токен");
        photoPost(me, login(me) + " галерея");
        reopen(me, "gallery:" + me.getLong("accountId"));
        waitText(login(me) + " галерея");
        as(me).accountMethod("account.logOut", new LinkedHashMap<>());
        click(login(me) + " галерея");
        waitText("Створити акаунт");
        assertEquals("Сесія завершилася. Увійди знову; очікувані повідомлення збережено для твого акаунта.", toast());
    }
}
