/*
 * Success callback holding a string fixed at construction. It forwards screens, that string and
 * the received JSONObject to MessagingScreens.result68, letting any exception escape.
 */
package chat.chipter.android;

import org.json.JSONObject;

public final class MessagingScreensResult68 implements MainActivity.Result {
    public final MessagingScreens screens;
    public final String text;

    public MessagingScreensResult68(MessagingScreens screens, String text) {
        this.screens = screens;
        this.text = text;
    }

    @Override
    public void accept(JSONObject value) throws Exception {
        MessagingScreens.result68(this.screens, this.text, value);
    }
}
