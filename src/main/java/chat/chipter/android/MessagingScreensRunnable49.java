/*
 * Runnable carrying a screens object, JSON data and two strings. Its run method hands all four, in
 * that order, to MessagingScreens.run49; the values are final, so repeated runs use the same
 * arguments.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensRunnable49 implements Runnable {
    public final MessagingScreens screens;
    public final JSONObject data;
    public final String text;
    public final String key;

    public MessagingScreensRunnable49(MessagingScreens screens, JSONObject data, String text, String key) {
        this.screens = screens;
        this.data = data;
        this.text = text;
        this.key = key;
    }

    @Override
    public void run() {
        MessagingScreens.run49(this.screens, this.data, this.text, this.key);
    }
}
