/*
 * Tests the post studio: attaching a photo, video, audio and file, the four-attachment limit, a
 * pick left unfinished, the kept draft, and a reader paging through photos and saving a file. The
 * static helpers upload, video and publish create content over the API without the UI. PulseTest
 * reuses video and publish, and the reader test uses upload and publish to prepare its post. Each
 * UI test then launches MainActivity signed in and checks the labels and toasts the app shows.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static chat.chipter.android.NativeAppScreens.j;
import static chat.chipter.android.PeopleTest.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/** The post studio, its draft, and a post's photos and files. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    /** A small MP4-looking clip; the app sends video bytes without decoding them. */
    static final byte[] CLIP = "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1);

    /** An upload of the account's through postApi45 (kind photo, audio or file), as the studio makes it. */
    static JSONObject upload(JSONObject account, String kind, String name, String mime, byte[] data) throws Exception {
        // Sends a multipart request with op=upload and the kind, with the bytes in the part named
        // "file". The reply's file object carries the id that publish needs.
        return as(account).uploadField("/account/postApi45", NativePostStudio.fields("op", "upload", "kind", kind), name, mime, data, "file")
                .getJSONObject("file");
    }

    /** A finished video upload of the account's in that format, in one chunk. */
    static JSONObject video(JSONObject account, String format) throws Exception {
        // One nonce ties together the three calls below: begin, then the chunk, then finish.
        String nonce = NativeAppScreens.nonce();
        // begin declares the full size as CLIP.length, so the single chunk at offset 0 below
        // completes the upload.
        as(account).post("/account/videoUploadApi", j("op", "begin", "nonce", nonce, "name", "clip.mp4", "bytes", CLIP.length));
        as(account).uploadField("/account/videoUploadApi", NativePostStudio.fields("nonce", nonce, "offset", "0"), "chunk.bin",
                "application/octet-stream", CLIP, "file");
        // finish fixes the format, short or long, and returns the file object with its id.
        return as(account).post("/account/videoUploadApi", j("op", "finish", "nonce", nonce, "format", format)).getJSONObject("file");
    }

    /** A post of the account's with these uploads; returns the post id. */
    static long publish(JSONObject account, String text, JSONObject... files) throws Exception {
        JSONArray ids = new JSONArray();
        // The ids are kept in the order the uploads were passed.
        for (JSONObject file : files) ids.put(file.getLong("id"));
        // Each publish gets a fresh nonce, and an empty formatting array publishes the text as it
        // is.
        return as(account).post("/account/postApi45", j("op", "publish", "body", text, "files", ids,
                "nonce", NativeAppScreens.nonce(), "formatting", new JSONArray())).getJSONObject("post").getLong("id");
    }

    @Test public void publishesAPostWithPhotoVideoAudioAndFile() throws Exception {
        JSONObject me = account("Авторка Вкладень");
        signIn(me);
        Activity activity = launch().get();
        click("＋ Створити допис");
        type("Чим хочете поділитися?", login(me) + " з вкладеннями");
        click("Фото");
        pick(activity, "content://chipter.test.files/sea.png", "sea.png", "image/png", png());
        // The photo is listed under a name beginning "photo.", not under the picked name sea.png.
        waitContains("📎 photo.");
        click("Відео");
        pick(activity, "content://chipter.test.files/clip.mp4", "clip.mp4", "video/mp4", CLIP);
        // After a video pick the app offers a choice, and this test takes the Пульс item.
        clickItem("Пульс");
        waitText("📎 clip.mp4");
        click("Аудіо");
        pick(activity, "content://chipter.test.files/song.mp3", "song.mp3", "audio/mpeg", "ID3 пісня".getBytes(StandardCharsets.UTF_8));
        waitText("📎 song.mp3");
        click("Файл");
        pick(activity, "content://chipter.test.files/notes.txt", "notes.txt", "text/plain", "Нотатки".getBytes(StandardCharsets.UTF_8));
        waitText("📎 notes.txt");
        // A fifth pick is refused with the toast about the four-attachment limit.
        click("Файл");
        assertEquals("До допису можна додати 4 вкладення.", toast());
        click("Опублікувати");
        waitText(login(me) + " з вкладеннями");
        // The published post shows the photo, a link into Pulse for the video, and download
        // buttons for the audio and the file.
        waitText("Фото допису");
        waitText("Відкрити відео у Пульсі");
        waitText("⇩ song.mp3");
        waitText("⇩ notes.txt");
    }

    @Test public void publishesAfterLeavingAnUnfinishedUpload() throws Exception {
        JSONObject me = account("Автор Перерви");
        signIn(me);
        Activity activity = launch().get();
        click("＋ Створити допис");
        click("Фото");
        // The photo is picked and then the studio is left at once with Back, so its upload is left
        // unfinished.
        answerPick(activity, "content://chipter.test.files/left.png", "left.png", "image/png", png());
        activity.onBackPressed();
        click("＋ Створити допис");
        type("Чим хочете поділитися?", login(me) + " після перерви");
        click("Опублікувати");
        // A new studio with only text must still publish despite the abandoned upload.
        waitFor("the post published", () -> "Допис опубліковано".equals(toast()));
    }

    @Test public void keepsTheDraftAndClearsIt() throws Exception {
        JSONObject me = account("Автор Чернетки");
        signIn(me);
        ActivityController<MainActivity> app = launch();
        click("＋ Створити допис");
        type("Чим хочете поділитися?", "Думка на потім");
        // The activity is fully destroyed, so the draft has to come back from storage rather than
        // from the live view.
        app.pause().stop().destroy();
        launch();
        click("＋ Створити допис");
        waitFor("the kept draft", () -> "Думка на потім".equals(field("Чим хочете поділитися?").getText().toString()));
        click("Очистити чернетку");
        // Confirms the clear in the dialog.
        click("Очистити");
        assertEquals("", field("Чим хочете поділитися?").getText().toString());
        click("Опублікувати");
        // An empty post is refused with a toast and is not sent.
        assertEquals("Напишіть текст або додайте файл.", toast());
    }

    @Test public void opensThePhotosAndSavesAFile() throws Exception {
        JSONObject author = account("Авторка Альбому"), reader = account("Читач Альбому");
        byte[] notes = "Список: намет, казанок".getBytes(StandardCharsets.UTF_8);
        // The post carries two photos and a file, so the reader sees a photo counter and one
        // download button.
        publish(author, login(author) + " альбом", upload(author, "photo", "a.png", "image/png", png()),
                upload(author, "photo", "b.png", "image/png", png()), upload(author, "file", "list.txt", "text/plain", notes));
        signIn(reader);
        Activity activity = launch().get();
        waitText(login(author) + " альбом");
        // The counter starts at 1 of 2, and the next control moves it to 2 of 2.
        waitText("1 / 2");
        click("Наступне фото");
        waitText("2 / 2");
        click("Фото допису");
        click("Закрити фото");
        click("⇩ list.txt");
        // Captures the bytes the app writes to the chosen document location.
        ByteArrayOutputStream saved = saveDocument(activity);
        waitFor("the saved file", () -> "Файл збережено в обране місце.".equals(toast()));
        // The saved bytes must equal the uploaded notes exactly.
        assertArrayEquals(notes, saved.toByteArray());
    }
}
