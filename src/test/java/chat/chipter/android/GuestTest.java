/*
 * Checks what a signed-out visitor can do from MainActivity's first screen: page through the
 * public feed, find and read public channels, open a channel from a recommended post, and use the
 * guest menu. Content is seeded by signed-in accounts through helpers of StudioTest, FeedTest and
 * ChannelsTest before launch, and no sign-in happens in the app. The menu test reads dialogs
 * through pick and checks started activities through Robolectric shadows instead of following
 * them.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static chat.chipter.android.NativeAppScreens.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The guest jobs, each from MainActivity's start signed out, over what signed-in accounts published. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    @Test public void readsThePublicFeedPageByPage() throws Exception {
        JSONObject author = account("Автор Для Гостей");
        String tag = login(author), story = tag + " довга історія." + " Далі буде ще більше.".repeat(25);
        // The long story with a photo is published first and 20 short posts after it, so the first
        // page holds the 20 newer posts and the story appears only after Load more.
        StudioTest.publish(author, story, StudioTest.upload(author, "photo", "view.png", "image/png", PeopleTest.png()));
        for (int i = 1; i <= 20; i++) FeedTest.publish(author, tag + " допис " + i);
        launch();
        waitText("Рекомендації");
        waitText(tag + " допис 20");
        assertNull(find(story));
        click("Завантажити ще");
        waitText(story);
        clickNear(story, "Читати далі");
        waitFor("the story expanded", () -> near(story, "Згорнути") != null);
        android.widget.ImageView photo = (android.widget.ImageView) near(story, "Зображення публікації");
        // Asking for the photo's rectangle on screen scrolls it into view before waiting for its
        // drawable.
        photo.requestRectangleOnScreen(new android.graphics.Rect(0, 0, photo.getWidth(), photo.getHeight()), true);
        waitFor("the post's photo, loaded without a session", () -> photo.getDrawable() != null);
    }

    @Test public void findsAndReadsAPublicChannel() throws Exception {
        JSONObject owner = account("Власник Для Гостей");
        String slug = "guest" + System.nanoTime() % 1_000_000_000L;
        long channel = as(owner).post("/channelApi?op=create", j("title", "Відкритий " + slug, "description", "Для всіх",
                "slug", slug, "visibility", "public")).getLong("channel");
        for (int i = 1; i <= 21; i++) as(owner).post("/channelApi?op=publish", j("channel", channel, "body", slug + " новина " + i,
                "file", 0, "nonce", NativeAppScreens.nonce()));
        launch();
        click("Канали");
        // A query with a suffix no slug carries gives the empty-result message before the real
        // search.
        type("Пошук каналів", slug + "_none");
        click("Знайти");
        waitText("Публічних каналів за цим запитом не знайдено.");
        type("Пошук каналів", slug);
        click("Знайти");
        clickNear("Відкритий " + slug, "Читати канал");
        // Twenty-one posts: the first page ends before post 1, which More posts then brings.
        waitText(slug + " новина 21");
        assertNull(find(slug + " новина 1"));
        click("Ще публікації");
        waitText(slug + " новина 1");
    }

    @Test public void opensAChannelFromItsPostInRecommendations() throws Exception {
        String slug = "rec" + System.nanoTime() % 1_000_000_000L;
        JSONObject owner = account("Власник Рекомендацій");
        ChannelsTest.publish(owner, ChannelsTest.channel(owner, "Канал " + slug, slug, "public"), slug + " новина дня");
        launch();
        clickNear(slug + " новина дня", "Відкрити канал");
        waitText("Про Канал " + slug);
    }

    @Test public void theGuestMenuOpensAppearanceCacheAboutAndTheInfoPages() {
        MainActivity activity = launch().get();
        click("Меню");
        pick("Оформлення");
        pick("Світла");
        // The theme choice is stored as light in the appearance preferences.
        assertEquals("light", activity.getSharedPreferences("appearance", 0).getString("theme", ""));
        click("Меню");
        pick("Пам’ять і кеш");
        waitContains("Кеш медіа:");
        click("Меню");
        pick("Про Chipter");
        // About and the info pages are not followed: the test reads each next started intent,
        // first the About activity, then one view intent per page path.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String[][] pages = {{"Конфіденційність", "/privacy"}, {"Умови", "/terms"}, {"Підтримка", "/support"}};
        for (String[] page : pages) {
            click("Меню");
            pick(page[0]);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://info.example" + page[1], view.getDataString());
        }
    }

    /** Picks a row of the newest dialog's list by its label, also one the list has not laid out (below its fold). */
    private static void pick(String label) {
        waitFor("a dialog list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Scans the adapter's items rather than its child views, so rows below the fold count;
        // each row whose label matches is clicked, with a null view.
        for (int i = 0; i < list.getCount(); i++) if (label.contentEquals((CharSequence) list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        settle();
    }
}
