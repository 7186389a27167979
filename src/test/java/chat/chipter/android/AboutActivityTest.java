/*
 * Opens the about screen and checks that the app's name and version appear among the texts of its
 * view tree.
 */
package chat.chipter.android;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test public void showsTheAppAndItsVersion() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        String text = texts(activity.getWindow().getDecorView());
        assertTrue(text, text.contains("Chipter для Android"));
        assertTrue(text, text.contains("Версія 0.1"));
    }

    /**
     * Walks the tree depth-first. A TextView adds its text and a newline; a group then adds its
     * children in order.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
