/*
 * Checks the UI state that MainActivity saves. The selected tab must survive recreation. A saved
 * state whose encrypted data has one bit flipped is thrown away, leaving the default Стрічка tab.
 * The emoji picker must show its emoji, also on a screen 300dp wide.
 */
package chat.chipter.android;

import static chat.chipter.android.AppDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UiStateTest {
    @Test public void theSelectedTabSurvivesRecreation() throws Exception {
        signIn(account("Стан Тест"));
        ActivityController<MainActivity> app = launch();
        click("Групи");
        // recreate rebuilds the activity from its saved state, which must record the selected tab.
        app.recreate();
        settle();
        assertTrue(described("Групи").isSelected());
        click("Пульс");
        app.recreate();
        settle();
        assertTrue(described("Пульс").isSelected());
    }

    @Test public void aTamperedStateIsDropped() throws Exception {
        signIn(account("Стан Тест"));
        ActivityController<MainActivity> app = launch();
        click("Групи");
        Bundle saved = new Bundle();
        app.saveInstanceState(saved);
        // The saved UI state is a JSON object under this key, with its sealed bytes Base64-encoded
        // in its data field.
        JSONObject sealed = new JSONObject(saved.getString("chipter.ui.encrypted.v1"));
        byte[] data = Base64.decode(sealed.getString("data"), Base64.NO_WRAP);
        // Flipping the lowest bit of the first byte must make the sealed data fail to open.
        data[0] ^= 1;
        saved.putString("chipter.ui.encrypted.v1", sealed.put("data", Base64.encodeToString(data, Base64.NO_WRAP)).toString());
        app.pause().stop().destroy();
        // Builds a new activity from the tampered bundle.
        Robolectric.buildActivity(MainActivity.class).setup(saved);
        settle();
        // With the state dropped, the app falls back to the Стрічка tab instead of Групи.
        assertTrue(described("Стрічка").isSelected());
        assertFalse(described("Групи").isSelected());
    }

    @Test public void theEmojiPickerShowsTheShippedEmoji() throws Exception {
        signIn(account("Емодзі Тест"));
        launch();
        click("＋ Створити допис");
        click("☺");
        waitText("Емодзі");
        click("Смайли");
        click("Усмішка");
        waitText("😀");
    }

    /**
     * A 300dp-wide screen checks that the picker still fits and works when narrow.
     */
    @Config(qualifiers = "w300dp")
    @Test public void theEmojiPickerFitsANarrowScreen() throws Exception {
        signIn(account("Емодзі Вузько"));
        launch();
        click("＋ Створити допис");
        click("☺");
        click("Смайли");
        waitText("😀");
    }
}
